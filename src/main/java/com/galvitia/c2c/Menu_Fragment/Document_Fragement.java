/*
 * Shows the current property unit's documents in a two-column grid, filtered by one of three
 * categories ("general", "agm", "unit"), and downloads and opens a document file when its card is
 * tapped. Loading is cache-first: processData parses the stored "DOCUMENT" JSON in ProcessTask,
 * and only requests it from the server when nothing is stored. The server reply comes back through
 * onTaskDone, which stores it and calls processData again, so the list is always built from the
 * stored copy. ProcessTask filters by strFrom_ID, strUnit_ID and strtype, which processProperty
 * and the tab handlers set, and then replaces Array_Document and the adapter on the UI thread. The
 * loading overlay rl_Loading is shown and hidden through showLoading and dismissLoading by every
 * path, including the download thread.
 */
package com.galvitia.c2c.Menu_Fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvitia.c2c.R;
import com.galvitia.c2c.Webview.Webview_Activity;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import jp.wasabeef.recyclerview.animators.ScaleInAnimator;
import jp.wasabeef.recyclerview.adapters.ScaleInAnimationAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ZRService.OnTaskDoneListener because requestDocument passes this fragment to
 * ZRService, so server replies and failures arrive in onTaskDone and onError.
 */
public class Document_Fragement extends Fragment implements ZRService.OnTaskDoneListener {
    /**
     * Application object cast to AppDelegate; it supplies stored key/value data, connectivity
     * checks, fonts and dialogs, and holds the load_Documents_listing and Refresh_Document flags
     * that onResume reads.
     */
    private AppDelegate mainDelegate;
    private View view;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Rows shown by CardAdapter and read by position in the tap handler; each row map holds string
     * values under fixed keys. ProcessTask.onPostExecute replaces the whole list rather than
     * editing it.
     */
    private ArrayList<HashMap> Array_Document = null;
    private RelativeLayout rl_Loading;
    private ProgressDialog pDialog = null;
    private TextView tv_nodata, tv_propertyName, tv_1, tv_2, tv_3, tv_for;
    private Button btn_Refresh;
    private LinearLayout ll_noInternet;

    /**
     * User name from stored "CCP_NAME", printed on every document card.
     */
    private String NAME = "";
    /**
     * Ids of the current property and unit, set by processProperty. While strFrom_ID is empty,
     * ProcessTask matches no property, because it skips entries whose property_id is empty, and
     * the list ends up empty.
     */
    private String strFrom_ID = "", strUnit_ID = "";

    private Handler handler = null;
    private SwipeRefreshLayout swipeView;
    /**
     * Category name matched against each documents entry's "name"; the three tabs set it, and the
     * default "general" is the category of tv_1.
     */
    private String strtype = "general";
    /**
     * Written on the ProcessTask background thread with the mime type of the last parsed item that
     * has one; each row also keeps its own copy under "file_mime_type".
     */
    private String file_mime_type = "";

    /**
     * True between onResume and onStop; the delayed refresh posted in onResume checks it so no
     * request is sent after the fragment has stopped.
     */
    private boolean bln_Active = false;
    /**
     * Written by the download thread: maxSize takes the reported content length (-1 when the
     * server does not send one) and fileSize counts the bytes written so far.
     */
    private long fileSize, maxSize;
    private boolean bln_Cancel = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.document_fragement, container, false);
        // Needs the application class to be AppDelegate; the hosting activity is then recorded on
        // that shared object.
        mainDelegate = (AppDelegate) getActivity().getApplication();
        mainDelegate.activity = getActivity();
        // init must run after mainDelegate is set, because it reads fonts and stored data through
        // it and ends by starting the first load.
        init();

        mainDelegate.sendAnalyticsTraker(getActivity(), "Document");

        return view;
    }

    /**
     * Binds the views and wires the tabs, pull-to-refresh, scroll and tap handling, then calls
     * processProperty, which resolves the current property and unit and triggers the first
     * processData.
     */
    private void init() {

        handler = new Handler();

        rl_Loading = (RelativeLayout) view.findViewById(R.id.rl_Loading);
        // The empty click listener makes the overlay consume taps, so the grid and tabs under it
        // can't be touched while loading is shown.
        rl_Loading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycleDocument);
        mRecyclerView.setHasFixedSize(true);

        // use a two-column grid layout manager
        mLayoutManager = new GridLayoutManager(getActivity(), 2);
        mRecyclerView.setLayoutManager(mLayoutManager);

        tv_nodata = (TextView) view.findViewById(R.id.tv_nodata);
        tv_nodata.setTypeface(mainDelegate.getRegular());

        Array_Document = new ArrayList<>();

        // Read once here; a change to the stored name only appears after the view is created
        // again.
        NAME = mainDelegate.function.getData("CCP_NAME").toString();
        btn_Refresh = (Button) view.findViewById(R.id.btn_Refresh);

        tv_propertyName = view.findViewById(R.id.tv_propertyName);
        tv_1 = view.findViewById(R.id.tv_1);
        tv_2 = view.findViewById(R.id.tv_2);
        tv_3 = view.findViewById(R.id.tv_3);
        tv_for = view.findViewById(R.id.tv_for);
        // Each tab highlights itself, restores the other two to their unselected look, sets
        // strtype and calls processData. With a cached response this only re-filters the stored
        // JSON; for example, tapping tv_2 lists only the contents of the documents entry named
        // "agm".
        tv_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_1.setBackground(getResources().getDrawable(R.drawable.btn_corner_left_selected));
                mainDelegate.function.setTextColor(getActivity(), tv_1, R.color.white);

                mainDelegate.function.setTextColor(getActivity(), tv_2, R.color.colorPrimary1);
                tv_2.setBackground(getResources().getDrawable(R.drawable.bg_border_leftright_primary));

                mainDelegate.function.setTextColor(getActivity(), tv_3, R.color.colorPrimary1);
                tv_3.setBackground(getResources().getDrawable(R.drawable.btn_corner_right));
                strtype = "general";
                processData();
            }
        });
        tv_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_2.setBackground(getResources().getDrawable(R.drawable.bg_border_primary_selected));
                mainDelegate.function.setTextColor(getActivity(), tv_2, R.color.white);

                mainDelegate.function.setTextColor(getActivity(), tv_1, R.color.colorPrimary1);
                tv_1.setBackground(getResources().getDrawable(R.drawable.btn_corner_left));

                mainDelegate.function.setTextColor(getActivity(), tv_3, R.color.colorPrimary1);
                tv_3.setBackground(getResources().getDrawable(R.drawable.btn_corner_right));
                strtype = "agm";
                processData();
            }
        });
        tv_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_3.setBackground(getResources().getDrawable(R.drawable.btn_corner_right_selected));
                mainDelegate.function.setTextColor(getActivity(), tv_3, R.color.white);

                mainDelegate.function.setTextColor(getActivity(), tv_2, R.color.colorPrimary1);
                tv_2.setBackground(getResources().getDrawable(R.drawable.bg_border_leftright_primary));

                mainDelegate.function.setTextColor(getActivity(), tv_1, R.color.colorPrimary1);
                tv_1.setBackground(getResources().getDrawable(R.drawable.btn_corner_left));
                strtype = "unit";
                processData();
            }
        });

        // Assign SwipeView
        swipeView = view.findViewById(R.id.swipeView);
        swipeView.setColorSchemeResources(R.color.colorPrimary1);
        // Online, the refresh sends a new request, and the spinner stops when dismissLoading runs
        // from onTaskDone or onError. Offline, a snackbar is shown and the spinner is stopped
        // after 1000 ms, since no reply will ever stop it.
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mainDelegate.function.isConnect(getActivity())) {
                    requestDocument();
                } else {
                    Snackbar.make(getView(), R.string.CONNECTION_ERROR1, Snackbar.LENGTH_SHORT).show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (swipeView != null && swipeView.isRefreshing()) {
                                swipeView.setRefreshing(false);
                            }
                        }
                    }, 1000);
                }
            }
        });

        // Pull-to-refresh is allowed only when the grid sits at its top and the scroll has no
        // horizontal part, so the pull gesture does not compete with scrolling the list.
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Top of the first attached child, or 0 when no child exists; for example,
                // scrolled down so that child's top is -40 gives a negative value and swipe is
                // disabled.
                int topRowVerticalPosition = (mRecyclerView == null || mRecyclerView.getChildCount() == 0) ? 0 : mRecyclerView.getChildAt(0).getTop();
                swipeView.setEnabled((dx == 0) && (topRowVerticalPosition >= 0));
            }
        });

        // Items scale in using an overshoot interpolator with tension 1, and moves are animated
        // over 3000 ms.
        mRecyclerView.setItemAnimator(new ScaleInAnimator(new OvershootInterpolator(1f)));
        mRecyclerView.getItemAnimator().setMoveDuration(3000);
        // Only rows with TYPE "1" react to a tap. The file name is the last path segment of the
        // link. If that file already exists in the app's external files directory it is opened
        // directly; otherwise it is downloaded when online. Any exception, such as a position
        // outside the list, is caught and only logged.
        mRecyclerView.addOnItemTouchListener(new AppDelegate.RecyclerItemClickListener(getActivity(), mRecyclerView, new AppDelegate.RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                try {
                    if (Array_Document.get(position).get("TYPE").toString().equals("1")) {
                        String link = Array_Document.get(position).get("filename").toString();
                        if (link != null && !link.equals("")) {

                            String file_extension = Array_Document.get(position).get("file_extension").toString();
                            // Everything after the last '/', for example "abc.pdf" from
                            // ".../docs/abc.pdf"; a link without '/' gives the whole link.
                            String strFile = link.substring(link.lastIndexOf('/') + 1, link.length());

                            // downloadNewPDF saves into this same directory, so a link whose name
                            // already contains ".pdf" is downloaded once and opened from disk on
                            // later taps.
                            final String current_file = getActivity().getExternalFilesDir(null).getAbsolutePath() + File.separator + strFile;
                            File file = new File(current_file);
                            if (file.exists()) {
                                try {
                                    dismissLoading();
                                    mainDelegate.openNewPDF(getActivity(), strFile);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                if (mainDelegate.function.isConnect(getActivity())) {
                                    // The overlay is hidden again by the download thread, through
                                    // runOnUiThread, on success and on failure.
                                    showLoading();
                                    downloadNewPDF(link, strFile);
                                } else {
                                    mainDelegate.function.noConnection(getActivity(), 2);
                                }
                            }
                        } else {
                            Toast.makeText(getActivity(), "Not available.", Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }));

        processProperty();
    }

    /**
     * Handles two cross-screen flags. load_Documents_listing requests immediately with the overlay
     * and clears both flags. Refresh_Document requests after 1.5 s, rechecks connectivity and
     * bln_Active when the delay ends, and clears the flag only when the request was sent. If the
     * device is offline, both flags stay set, so the next resume tries again.
     */
    @Override
    public void onResume() {
        super.onResume();
        bln_Active = true;

        if (mainDelegate.load_Documents_listing) {
            if (mainDelegate.function.isConnect(getActivity())) {
                showLoading();
                mainDelegate.load_Documents_listing = false;
                mainDelegate.Refresh_Document = false;
                requestDocument();
            }
        } else {
            if (mainDelegate.Refresh_Document) {
                if (mainDelegate.function.isConnect(getActivity())) {
                    // request documents again after 1.5 sec
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mainDelegate.function.isConnect(getActivity()) && bln_Active) {
                                requestDocument();
                                mainDelegate.Refresh_Document = false;
                            }
                        }
                    }, 1500);
                }
            }
        }

        mainDelegate.sendFirebaseLogEvent("Document", "");
    }

    /**
     * Reads the stored "CURRENT_PROPERTY" JSON array and uses only its first element. If
     * "property_id" is present but "property_unit_id" or "property_name" is not, get throws after
     * strFrom_ID has been set, and the catch leaves the later fields unchanged. processData runs
     * whatever the parse outcome.
     */
    private void processProperty() {

        String strData = mainDelegate.function.getData("CURRENT_PROPERTY");
        if (!strData.equals("")) {
            try {
                JSONArray jsonArray = new JSONArray(strData);
                if (jsonArray.length() > 0) {
                    JSONObject mObject = new JSONObject(jsonArray.getJSONObject(0).toString());
                    if (mObject.has("property_id")) {
                        strFrom_ID = mObject.get("property_id").toString();
                        strUnit_ID = mObject.get("property_unit_id").toString();

                        tv_propertyName.setText(mObject.get("property_name").toString());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        processData();
    }

    /**
     * Cache-first load. An empty cache leads to a request, and onTaskDone stores the reply and
     * calls back here, so the second pass takes the ProcessTask branch. Offline with no cache,
     * only the no-connection notice is shown. Once a response is cached, tab changes never reach
     * the network; only pull-to-refresh and the onResume flags do.
     */
    private void processData() {
        String data_Document = mainDelegate.function.getData("DOCUMENT");
        if (data_Document.equals("")) {
            if (mainDelegate.function.isConnect(getActivity())) {
                showLoading();
                requestDocument();
            } else {
                mainDelegate.function.noConnection(getActivity(), 2);
            }
        } else {
            new ProcessTask(data_Document).execute();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        bln_Active = false;
    }

    /**
     * Turns the cached response into row maps off the UI thread. It returns "DONE" after a walk of
     * a non-empty Data array, "EMPTY" when Data is an empty array, and null when there is no Data
     * key or any parse step throws.
     */
    private class ProcessTask extends AsyncTask<String, Void, String> {
        private String strDocument = "";
        private ArrayList<HashMap> arrayData;

        public ProcessTask(String strDocument) {
            this.strDocument = strDocument;
            arrayData = new ArrayList<>();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute already runs on the UI thread, where runOnUiThread runs the Runnable at
            // once.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoading();
                }
            });
        }

        /**
         * Walks Data[] to the property whose property_id equals strFrom_ID, then its
         * property_units[] to the unit whose property_unit_id equals strUnit_ID, then its
         * documents[] to the entry whose name equals strtype, and makes one row per item of that
         * entry's contents[]. At each level only the first match is used.
         */
        @Override
        protected String doInBackground(String... string) {
            String status = null;
            try {

                JSONArray jPropertys;
                JSONArray jPropertysUnit;
                JSONObject jProEachObject;

                JSONArray jEachFloorArrartObject;

                JSONObject jUnitFirstObject;

                JSONObject jEachResponse = new JSONObject(strDocument);
                // Without a Data key the status stays null, so onPostExecute only hides loading
                // and keeps the previous list and adapter.
                if (jEachResponse.has("Data")) {

                    jPropertys = new JSONArray(jEachResponse.get("Data").toString());
                    // An empty Data array yields "EMPTY", which shows the refresh button and the
                    // no-data text.
                    if (jPropertys.length() > 0) {

                        for (int i = 0; i < jPropertys.length(); i++) {
                            JSONObject jProFirstObject = jPropertys.getJSONObject(i);
                            jProEachObject = new JSONObject(jProFirstObject.toString());

                            if (jProEachObject.has("property_id") && jProEachObject.get("property_id").toString().length() > 0) {
                                if (jProEachObject.get("property_id").toString().equals(strFrom_ID)) {
                                    // units of the current property
                                    if (jProEachObject.has("property_units")) {
                                        jPropertysUnit = new JSONArray(jProEachObject.get("property_units").toString());
                                        for (int k = 0; k < jPropertysUnit.length(); k++) {
                                            // getString throws if a unit before the match lacks
                                            // "property_unit_id"; that aborts the whole parse and
                                            // the status becomes null.
                                            if (jPropertysUnit.getJSONObject(k).getString("property_unit_id").equals(strUnit_ID)) {
                                                // documents
                                                JSONObject documentObject = jPropertysUnit.getJSONObject(k);
                                                if (documentObject.has("documents")) {
                                                    jEachFloorArrartObject = new JSONArray(documentObject.get("documents").toString());
                                                    if (jEachFloorArrartObject.length() > 0) {
                                                        for (int j = 0; j < jEachFloorArrartObject.length(); j++) {
                                                            jUnitFirstObject = jEachFloorArrartObject.getJSONObject(j);
                                                            // A documents entry without "name", or a matching
                                                            // one without "contents", throws and aborts the
                                                            // parse in the same way.
                                                            if (jUnitFirstObject.getString("name").equals(strtype)) {

                                                                JSONArray jArray = jEachFloorArrartObject.getJSONObject(j).getJSONArray("contents");
                                                                for (int l = 0; l < jArray.length(); l++) {

                                                                    JSONObject json = jArray.getJSONObject(l);

                                                                    // Each key is first set to "" so the adapter and tap
                                                                    // handler can call toString on it; the source value
                                                                    // is copied only when its text is non-empty. A JSON
                                                                    // null is copied as the text "null", because
                                                                    // JSONObject.NULL prints that way.
                                                                    HashMap map = new HashMap();
                                                                    JSONObject jItemObject = new JSONObject(json.toString());
                                                                    // TYPE "1" marks a document row; both the tap
                                                                    // handler and onBindViewHolder branch on this value.
                                                                    map.put("TYPE", "1");

                                                                    map.put("id", "");
                                                                    if (jItemObject.has("id")) {
                                                                        if (jItemObject.get("id").toString().length() > 0) {
                                                                            map.put("id", jItemObject.get("id").toString());
                                                                        }
                                                                    }

                                                                    map.put("user_id", "");
                                                                    if (jItemObject.has("user_id")) {
                                                                        if (jItemObject.get("user_id").toString().length() > 0) {
                                                                            map.put("user_id", jItemObject.get("user_id").toString());
                                                                        }
                                                                    }

                                                                    map.put("property_id", "");
                                                                    if (jItemObject.has("property_id")) {
                                                                        if (jItemObject.get("property_id").toString().length() > 0) {
                                                                            map.put("property_id", jItemObject.get("property_id").toString());
                                                                        }
                                                                    }

                                                                    map.put("filename", "");
                                                                    if (jItemObject.has("filename")) {
                                                                        if (jItemObject.get("filename").toString().length() > 0) {
                                                                            map.put("filename", jItemObject.get("filename").toString());
                                                                        }
                                                                    }

                                                                    map.put("title", "");
                                                                    if (jItemObject.has("title")) {
                                                                        if (jItemObject.get("title").toString().length() > 0) {
                                                                            map.put("title", jItemObject.get("title").toString());
                                                                        }
                                                                    }

                                                                    map.put("access_type_label", "");
                                                                    if (jItemObject.has("access_type_label")) {
                                                                        if (jItemObject.get("access_type_label").toString().length() > 0) {
                                                                            map.put("access_type_label", jItemObject.get("access_type_label").toString());
                                                                        }
                                                                    }

                                                                    map.put("version", "");
                                                                    if (jItemObject.has("version")) {
                                                                        if (jItemObject.get("version").toString().length() > 0) {
                                                                            map.put("version", jItemObject.get("version").toString());
                                                                        }
                                                                    }

                                                                    map.put("updated_at", "");
                                                                    if (jItemObject.has("updated_at")) {
                                                                        if (jItemObject.get("updated_at").toString().length() > 0) {
                                                                            map.put("updated_at", jItemObject.get("updated_at").toString());
                                                                        }
                                                                    }

                                                                    map.put("file_extension", "");
                                                                    if (jItemObject.has("file_extension")) {
                                                                        if (jItemObject.get("file_extension").toString().length() > 0) {
                                                                            map.put("file_extension", jItemObject.get("file_extension").toString());
                                                                        }
                                                                    }

                                                                    map.put("file_mime_type", "");
                                                                    if (jItemObject.has("file_mime_type")) {
                                                                        if (jItemObject.get("file_mime_type").toString().length() > 0) {
                                                                            file_mime_type = jItemObject.get("file_mime_type").toString();
                                                                            map.put("file_mime_type", file_mime_type);
                                                                        }
                                                                    }

                                                                    arrayData.add(map);
                                                                }
                                                                // Stops after the first category whose name matches,
                                                                // even if a later entry has the same name.
                                                                break;
                                                            }
                                                        }
                                                        break;
                                                    }
                                                }

                                                // The unit loop ends at the first unit with the
                                                // matching id, whether or not that unit has a
                                                // documents array.
                                                break;
                                            }
                                        }
                                    }

                                    // The property loop ends at the first property with the
                                    // matching id, even when none of its units matched.
                                    break;
                                }
                            }
                        }
                        // "DONE" is set even when nothing matched; onPostExecute then sees an
                        // empty list and shows the no-data text.
                        status = "DONE";
                    } else {
                        status = "EMPTY";
                    }
                }

            } catch (Exception e) {
                // Any JSON error lands here and leaves status null.
                e.printStackTrace();
            }

            return status;
        }

        /**
         * Always hides loading first. A null result keeps the old list on screen; otherwise
         * arrayData becomes the list (empty for "EMPTY") and the refresh button and no-data text
         * are toggled to match.
         */
        @Override
        protected void onPostExecute(String result) {
            // DISMISS DIALOG
            dismissLoading();
            if (result == null) {
                return;
            }
            // Assigned before the new adapter is built, because CardAdapter reads the outer
            // Array_Document field directly.
            Array_Document = arrayData;
            if (result.equals("EMPTY")) {
                if (btn_Refresh.getVisibility() == View.GONE) {
                    btn_Refresh.setVisibility(View.VISIBLE);
                }
                if (tv_nodata.getVisibility() == View.GONE) {
                    tv_nodata.setVisibility(View.VISIBLE);
                }
            } else if (result.equals("DONE")) {
                if (btn_Refresh.getVisibility() == View.VISIBLE) {
                    btn_Refresh.setVisibility(View.GONE);
                }
                if (Array_Document.size() == 0) {
                    if (tv_nodata.getVisibility() == View.GONE) {
                        tv_nodata.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv_nodata.getVisibility() == View.VISIBLE) {
                        tv_nodata.setVisibility(View.GONE);
                    }
                }
            }

            // instantiate our adapter
            mAdapter = new CardAdapter();

            // wrap the adapter so items scale in
            ScaleInAnimationAdapter animatedAdapter = new ScaleInAnimationAdapter(mAdapter);
            mRecyclerView.setAdapter(animatedAdapter);

        }
    }

    /**
     * Builds an intent for Webview_Activity from a row of Array_Document. The name sent as both
     * "LINK" and "File" is the last path segment's first piece after splitting on "." with
     * mainDelegate.function.Split. It stays "" when the link has no '/'. A bad position or missing
     * key is caught and logged.
     */
    public void showPdf(String link, String file_extension, int position) {
        try {
            // Webview_Activity
            String strFile = "";
            if (link.contains("/")) {
                String strName = link.substring(link.lastIndexOf('/') + 1, link.length());
                String[] splits = mainDelegate.function.Split(strName, ".");
                if (splits != null && splits.length > 0) {
                    strFile = splits[0];
                }
            }
            Log.d("PDF_ZR", strFile);
            Intent i = new Intent(getActivity(), Webview_Activity.class);
            i.putExtra("TITLE", Array_Document.get(position).get("title").toString());
            i.putExtra("LINK", strFile);
            i.putExtra("File", strFile);
            i.putExtra("file_extension", file_extension);
            i.putExtra("file_mime_type", Array_Document.get(position).get("file_mime_type").toString());
            mainDelegate.sendFirebaseLogEvent("Document", "View Document");

            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the rows of the outer Array_Document by position. Because it reads that field
     * directly, replacing the list needs a new adapter, as onPostExecute does, or a change
     * notification.
     */
    public class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder> {
        /**
         * Provide a reference to the views for each data item
         * Complex data items may need more than one view per item, and
         * you provide access to all the views for a data item in a view holder
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            /**
             * Views and fonts are looked up once per holder, and the holder is reused as rows
             * scroll.
             */
            public TextView tv_documentName, tv_tenantName, tv_DateTime, tv_Version, tv_for, tv_propertyName;
            public CardView cardview_docuemnt;

            public ViewHolder(View v) {
                super(v);

                cardview_docuemnt = (CardView) v.findViewById(R.id.cardview_document);
                // Turns off the extra padding CardView can add so content does not overlap its
                // rounded corners.
                cardview_docuemnt.setPreventCornerOverlap(false);

                tv_documentName = (TextView) v.findViewById(R.id.tv_documentName);
                tv_tenantName = (TextView) v.findViewById(R.id.tv_tenantName);
                tv_DateTime = (TextView) v.findViewById(R.id.tv_DateTime);
                tv_Version = (TextView) v.findViewById(R.id.tv_Version);
                tv_for = (TextView) v.findViewById(R.id.tv_for);
                tv_propertyName = (TextView) v.findViewById(R.id.tv_propertyName);

                tv_documentName.setTypeface(mainDelegate.getSemibold());
                tv_tenantName.setTypeface(mainDelegate.getRegular());
                tv_DateTime.setTypeface(mainDelegate.getRegular());
                tv_Version.setTypeface(mainDelegate.getRegular());
                tv_propertyName.setTypeface(mainDelegate.getRegular());
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // inflate the document card view
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_document, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // TYPE "0" rows show only a property name from "property_name" and hide the card; all
            // other rows show the document card.
            if (Array_Document.get(position).get("TYPE").toString().equals("0")) {
                holder.tv_propertyName.setVisibility(View.VISIBLE);
                holder.tv_propertyName.setText(Array_Document.get(position).get("property_name").toString());
                holder.cardview_docuemnt.setVisibility(View.GONE);

            } else {
                holder.cardview_docuemnt.setVisibility(View.VISIBLE);
                holder.tv_documentName.setText(Array_Document.get(position).get("title").toString());
                holder.tv_for.setText(Array_Document.get(position).get("access_type_label").toString());
                holder.tv_tenantName.setText(NAME);
                // Converts the stored "yyyy-MM-dd HH:mm:ss" text into "dd MMM yyyy, hh:mm a"
                // through mainDelegate.function.parseDate.
                String strDate = mainDelegate.function.parseDate(Array_Document.get(position).get("updated_at").toString(), "yyyy-MM-dd HH:mm:ss", "dd MMM yyyy, hh:mm a");

                // The replacements turn the lowercase "a.m."/"p.m." markers that some locales
                // print into AM/PM. replaceAll takes a regex, so each dot matches any single
                // character.
                strDate = strDate.replaceAll("p.m.", "PM");
                strDate = strDate.replaceAll("a.m.", "AM");
                holder.tv_DateTime.setText(strDate);
                holder.tv_Version.setText("Version : " + Array_Document.get(position).get("version").toString());
            }
        }

        @Override
        public int getItemCount() {
            // Returns 0 while the list is null, so the grid can exist before any parse.
            return Array_Document != null ? Array_Document.size() : 0;
        }
    }

    /**
     * Hides loading, then routes the reply. Replies with "noprocess" are ignored. "error" shows a
     * non-cancelable alert. With "Data", an AppData error_code of 22, 401 or 21 clears
     * "CCP_LOGIN", shows the server's first message (or Session_Expired) and logs out on OK.
     * Otherwise a document reply with status "success" is cached and parsed. A reply with neither
     * "error" nor "Data" does nothing beyond hiding loading.
     */
    @Override
    public void onTaskDone(String strCase, String responseData) {
        String responseObjct = responseData;

        JSONObject json_main;

        try {
            dismissLoading();
            JSONObject object = new JSONObject(responseObjct);
            if (!object.has("noprocess")) {
                if (object.has("error")) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                    builder.setTitle("Alert");
                    builder.setCancelable(false);
                    builder.setMessage(object.get("error").toString());
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();

                } else if (object.has("Data")) {
                    String strmessage = "";
                    json_main = new JSONObject(responseObjct);

                    if (json_main.has("AppData")) {
                        JSONObject json_first = new JSONObject(json_main.getString("AppData"));
                        if (json_first.has("error_code") && json_first.get("error_code").toString().length() > 0) {
                            if (json_first.get("error_code").toString().equals("22") || json_first.get("error_code").toString().equals("401") || json_first.get("error_code").toString().equals("21")) {
                                mainDelegate.function.updateData("CCP_LOGIN", "");
                                if (json_first.has("message")) {
                                    JSONArray jmessage = new JSONArray(json_first.get("message").toString());
                                    if (jmessage.length() > 0) {
                                        strmessage = jmessage.get(0).toString();
                                    }
                                }
                                if (strmessage.equals("")) {
                                    strmessage = getString(R.string.Session_Expired);
                                }
                                mainDelegate.alertDialog1(getActivity(), "Alert", strmessage, "OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        mainDelegate.processLogout(null, getActivity());
                                    }
                                });
                                return;
                            }
                        }
                    }

                    // The same htAppInfo "DOCUMENT" value that requestDocument sends, so only
                    // replies to that request reach this branch.
                    if (strCase.equals(mainDelegate.function.htAppInfo.get("DOCUMENT").toString())) {

                        JSONObject json_document = new JSONObject(responseObjct);
                        if (json_document.has("AppData")) {
                            JSONObject jsonAppsdata = new JSONObject(json_document.get("AppData").toString());
                            if (jsonAppsdata.has("status")) {
                                if (jsonAppsdata.get("status").toString().equals("success")) {

                                    // Builds the read-marker string only while none is stored. It
                                    // collects every content id of the current unit across all
                                    // categories, each wrapped as "+id+"; for example, ids 5 and 9
                                    // give "+5++9+". If no unit matches, "" is stored, and the
                                    // check runs again on the next successful reply.
                                    if (mainDelegate.function.getData("Readed_DOCUMENT").equals("")) {
                                        String str_Reading = "";
                                        JSONArray json_docArray = json_document.getJSONArray("Data");
                                        for (int i = 0; i < json_docArray.length(); i++) {
                                            JSONObject json_first = json_docArray.getJSONObject(i);
                                            // Matches against mainDelegate.getCurrentProperty
                                            // rather than strFrom_ID and strUnit_ID, and uses
                                            // getString/getJSONArray, so a missing key throws into
                                            // the catch below and shows its text.
                                            if (json_first.getString("property_id").equals(mainDelegate.getCurrentProperty("property_id"))) {
                                                // documents
                                                for (int k = 0; k < json_first.getJSONArray("property_units").length(); k++) {
                                                    if (json_first.getJSONArray("property_units").getJSONObject(k).getString("property_unit_id").equals(mainDelegate.getCurrentProperty("property_unit_id"))) {
                                                        str_Reading = "";
                                                        for (int j = 0; j < json_first.getJSONArray("property_units").getJSONObject(k).getJSONArray("documents").length(); j++) {
                                                            JSONObject json_second = json_first.getJSONArray("property_units").getJSONObject(k).getJSONArray("documents").getJSONObject(j);
                                                            for (int l = 0; l < json_second.getJSONArray("contents").length(); l++) {
                                                                str_Reading = str_Reading + "+" + json_second.getJSONArray("contents").getJSONObject(l).getString("id") + "+";
                                                            }
                                                        }

                                                        break;
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                        mainDelegate.function.updateData("Readed_DOCUMENT", str_Reading);
                                    }

                                    // Stored before processData, because processData reads this
                                    // key; with the cache still empty it would send another
                                    // request instead of parsing.
                                    mainDelegate.function.updateData("DOCUMENT", responseObjct);
                                    processData();

                                } else {
                                    // On a non-success status the first server message is shown;
                                    // with an empty message array the alert gets the still-empty
                                    // strmessage.
                                    if (jsonAppsdata.has("message")) {

                                        JSONArray jsonMessageArray = new JSONArray(jsonAppsdata.get("message").toString());
                                        if (jsonMessageArray.length() > 0) {
                                            strmessage = jsonMessageArray.get(0).toString();
                                            mainDelegate.alertDialog(getActivity(), strmessage);
                                        } else {
                                            mainDelegate.alertDialog(getActivity(), strmessage);
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            dismissLoading();
            // Parse failures are shown to the user as the exception text.
            mainDelegate.alertDialog(getActivity(), e.toString());
        }
    }

    /**
     * Parameter order is (response, strCase), the reverse of onTaskDone; a strCase of "500" gets
     * CONNECTION_ERROR3 and every other value gets CONNECTION_ERROR1.
     */
    @Override
    public void onError(String response, String strCase) {
        dismissLoading();
        if (strCase.equals("500")) {
            mainDelegate.alertDialog(getActivity(), getString(R.string.CONNECTION_ERROR3));
        } else {
            mainDelegate.alertDialog(getActivity(), getString(R.string.CONNECTION_ERROR1));
        }
    }

    /**
     * Sends only the api_token to the DOCUMENT endpoint; callers show the overlay themselves when
     * they want it. Exceptions are only logged, and then no reply arrives to hide loading.
     */
    private void requestDocument() {
        try {
            JSONObject jsonNew = new JSONObject();
            jsonNew.put("api_token", mainDelegate.TOKEN);
            new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("DOCUMENT").toString(), jsonNew, this).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns without acting once the fragment has no activity, so late callbacks after detach
     * don't touch the views.
     */
    private void showLoading() {
        if (getActivity() == null) {
            return;
        }

        if (rl_Loading.getVisibility() == View.GONE) {
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also stops the pull-to-refresh spinner, so every path that ends a request ends the refresh
     * gesture too.
     */
    private void dismissLoading() {
        if (getActivity() == null) {
            return;
        }

        if (rl_Loading.getVisibility() == View.VISIBLE) {
            rl_Loading.setVisibility(View.GONE);
        }

        if (swipeView != null && swipeView.isRefreshing()) {
            swipeView.setRefreshing(false);
        }
    }

    /**
     * Downloads the link on a new thread into the app's external files directory and then opens it
     * with openNewPDF. ".pdf" is appended only when the name does not contain it anywhere, so
     * "a.pdf.bak" is kept as it is.
     */
    private void downloadNewPDF(final String downloadLink, final String fileName) {
        try {

            final String finalNamePdf;
            if (!fileName.contains(".pdf")) {
                finalNamePdf = fileName + ".pdf";
            } else {
                finalNamePdf = fileName;
            }
            // The network and file work runs off the main thread; only the overlay change is
            // posted back with runOnUiThread.
            Thread t = new Thread(new Runnable() {
                public void run() {
                    HttpURLConnection urlConnection = null;
                    HttpsURLConnection httpsURLConnection = null;
                    InputStream inputStream = null;
                    try {
                        URL url = new URL(downloadLink);

                        if (downloadLink.contains("http://")) {
                            urlConnection = (HttpURLConnection) url.openConnection();
                            urlConnection.connect();
                            maxSize = urlConnection.getContentLength();
                            inputStream = urlConnection.getInputStream();
                        } else if (downloadLink.contains("https://")) {
                            httpsURLConnection = (HttpsURLConnection) url.openConnection();
                            httpsURLConnection.connect();
                            maxSize = httpsURLConnection.getContentLength();
                            inputStream = httpsURLConnection.getInputStream();
                        }

                        fileSize = 0;

                        String PATH = "";
                        // getActivity() returns null if the fragment was detached during the
                        // download, which throws here and ends in the outer catch.
                        PATH = getActivity().getExternalFilesDir(null).toString();
                        File file = new File(PATH);
                        file.mkdir();
                        File outputFile = new File(file, finalNamePdf);

                        try {
                            // Failure to create the file is only logged; the FileOutputStream
                            // below then either creates it or throws into the outer catch.
                            outputFile.createNewFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
                        boolean blnDone = false;
                        try {
                            // Copies in 1 MiB chunks until read returns -1 at end of stream.
                            byte[]  buffer = new byte[1024 * 1024];
                            int bufferLength = 0;
                            while ((bufferLength = inputStream.read(buffer)) > 0) {
                                fileOutputStream.write(buffer, 0, bufferLength);
                                fileSize += bufferLength;
                            }
                            // Set only after the full copy, so the finally block deletes a partly
                            // written file and the exists check in the tap handler never opens a
                            // truncated download.
                            blnDone = true;
                        } finally {
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (urlConnection != null) {
                                urlConnection.disconnect();
                            }
                            if (httpsURLConnection != null) {
                                httpsURLConnection.disconnect();
                            }
                            try {
                                fileOutputStream.close();
                            } finally {
                                if (!blnDone) {
                                    outputFile.delete();
                                }
                            }
                        }
                        // Views may only be changed on the UI thread, so hiding the overlay is
                        // posted there.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoading();
                            }
                        });
                        // Opens the saved file by its final name, including any appended ".pdf".
                        mainDelegate.openNewPDF(getActivity(), finalNamePdf);
                    } catch (final Exception e) {
                        // Failure path: releases the stream and connection and hides loading when
                        // the fragment still has an activity, without showing any message.
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                        if (httpsURLConnection != null) {
                            httpsURLConnection.disconnect();
                        }
                        e.printStackTrace();
                        // The activity is read once into a local so the null check and the posted
                        // call use the same instance.
                        final Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissLoading();
                                }
                            });
                        }
                    }
                }
            });
            t.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
