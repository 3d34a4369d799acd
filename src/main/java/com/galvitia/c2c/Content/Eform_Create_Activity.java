/*
 * Lists the e-form templates the signed-in resident may create for the current property, and opens
 * the fill-in screen for the row tapped. On start, processProperty reads the cached property id
 * and role, then loadData either asks the server through ZRService or parses the cached "EFORM"
 * response. Server replies arrive in onTaskDone, which on success stores the raw response under
 * "EFORM" and calls processData. Parsing therefore always reads from that cache. ProcessTask
 * parses off the UI thread into its own list, and onPostExecute swaps that list into ArrayForm and
 * attaches a fresh FormAdapter.
 */
package com.galvitia.c2c.Content;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvitia.c2c.R;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Taps on list rows are handled by the click listener that FormAdapter.getView sets on each row's
 * content view. The empty onItemClick does not handle them.
 */
public class Eform_Create_Activity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, ZRService.OnTaskDoneListener {
    private AppDelegate mainDelegate;
    private ImageView img_Back;
    private RelativeLayout rl_TopBar, rl_Loading;
    private ListView list_Digital;
    private TextView tv_nodata;
    private Button btn_Refresh;
    private SwipeRefreshLayout swipeView;
    /**
     * Rows shown by FormAdapter. ProcessTask always fills id, name, title, description and
     * configuration, and adds property_id only when it is non-empty. onPostExecute replaces the
     * whole list rather than editing it.
     */
    private ArrayList<HashMap> ArrayForm = null;
    private FormAdapter mAdapter = null;
    /**
     * strFrom_ID and strRole come from the cached current property in processProperty, and
     * ProcessTask filters on both. strFrom_ID is also the PROPERTY_ID fallback when a form has no
     * property_id of its own.
     */
    private String strProperty = "", strFrom_ID = "", strRole;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.digital_create_activity);
        // The application object is cast to AppDelegate, which supplies the token, link, cache
        // helpers, ACL check and dialogs used on this screen.
        mainDelegate = (AppDelegate) getApplication();
        mainDelegate.activity = this;
        // init wires the views and ends by calling processProperty, which starts the first load.
        init();
    }

    private void init() {
        ArrayForm = new ArrayList<HashMap>();

        rl_Loading = findViewById(R.id.rl_Loading);
        // Registering a listener makes the loading overlay clickable, so taps on it are consumed
        // rather than reaching the list underneath. onClick takes no action for its id.
        rl_Loading.setOnClickListener(this);

        tv_nodata = findViewById(R.id.tv_nodata);
        rl_TopBar = findViewById(R.id.rl_TopBar);
        // Tapping the top bar closes the screen the same way as the back key.
        rl_TopBar.setOnClickListener(this);
        img_Back = findViewById(R.id.img_Back);
        // The layout's back icon is kept only when the delegate's APP value is COMMUDESK. Any
        // other value gets the dark back drawable.
        if (!mainDelegate.APP.equals("COMMUDESK")) {
            img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));

        }
        // Only this button's visibility is managed here. It is shown together with tv_nodata
        // whenever no forms are listed.
        btn_Refresh = findViewById(R.id.btn_Refresh);

        list_Digital = findViewById(R.id.list_Digital);
        list_Digital.setOnItemClickListener(this);
        ArrayForm = new ArrayList<HashMap>();

        // pull down to refresh
        swipeView = findViewById(R.id.swipeView);
        swipeView.setColorSchemeResources(R.color.colorPrimary1);
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When online, pull-to-refresh always asks the server and skips the cache. The
                // spinner stops in dismissLoading once onTaskDone or onError runs.
                if (mainDelegate.function.isConnect(Eform_Create_Activity.this)) {
                    requestForm();
                } else {
                    Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), R.string.CONNECTION_ERROR1, Snackbar.LENGTH_LONG);
                    snackbar.show();

                    // When offline, no request is made, so nothing would end the refresh. A
                    // delayed runnable clears the spinner after 1000 ms instead.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (swipeView != null && swipeView.isRefreshing()) {
                                swipeView.setRefreshing(false);
                            }
                        }
                    }, 1000);
                }
            }
        });
        list_Digital.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // only allow pull to refresh when the list is scrolled to the top
                int topRowVerticalPosition =
                        (list_Digital == null || list_Digital.getChildCount() == 0) ?
                                0 : list_Digital.getChildAt(0).getTop();
                swipeView.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });

        // Must run before any load, because ProcessTask reads strFrom_ID and strRole while
        // filtering.
        processProperty();
    }

    /**
     * When online, a fresh fetch is preferred and the cache is parsed only after the reply is
     * stored. When offline, the cached copy is used directly.
     */
    private void loadData() {
        if (mainDelegate.function.isConnect(this)) {
            showLoading();
            requestForm();
        } else {
            processData();
        }
    }

    private void processData() {
        // An empty string from the cache is treated as nothing stored. In that case the screen
        // fetches if online, or shows the delegate's no-connection notice otherwise.
        String strData = mainDelegate.function.getData("EFORM");

        if (strData.equals("")) {
            // check internet connection
            if (mainDelegate.function.isConnect(this)) {
                showLoading();
                requestForm();
            } else {
                mainDelegate.function.noConnection(this, 2);
            }
        } else {
            // A cached response is parsed in the background, and the list is rebuilt in
            // onPostExecute.
            ProcessTask task = new ProcessTask(strData);
            task.execute();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // The top bar is the only view given a behaviour here.
            case R.id.rl_TopBar:
                Exit_Activity();
                break;
        }
    }

    private void requestForm() {
        try {
            // process json object
            JSONObject params = new JSONObject();
            // The request body carries only the session token.
            params.put("api_token", mainDelegate.TOKEN);

            // process service
            String strLink = mainDelegate.LINK;
            // The htAppInfo "EFORM" value is passed as the process name. ZRService hands it back
            // in onTaskDone, where it is matched to recognise this reply. An exception here, such
            // as a missing entry, is only printed, and no request is sent.
            ZRService task = new ZRService(true, strLink, mainDelegate.function.htAppInfo.get("EFORM").toString(),
                    params, Eform_Create_Activity.this);
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the shared bln_finish flag is set, it is cleared before finishing, so the flag
        // closes only one screen. The analytics event below is still sent, because finish does not
        // return from onResume.
        if (mainDelegate.bln_finish) {
            mainDelegate.bln_finish = false;
            finish();
        }
        // log google analytic
        mainDelegate.sendFirebaseLogEvent("eForm", "Create eForm");
    }

    private void processProperty() {
        // CURRENT_PROPERTY holds a JSON array, and only its first element is read. For example,
        // [{"property_id":"12","occupant_role":"joint"}] gives strFrom_ID "12" and strRole
        // "owner".
        String strData = mainDelegate.function.getData("CURRENT_PROPERTY");
        if (!strData.equals("")) {
            try {
                JSONArray array = new JSONArray(strData);
                if (array.length() > 0) {
                    JSONObject jsonOBJ = new JSONObject(array.getJSONObject(0).toString());
                    if (jsonOBJ.has("property_id")) {
                        strFrom_ID = jsonOBJ.get("property_id").toString();
                        // If occupant_role is missing, get throws after strFrom_ID has been set.
                        // strRole then stays null, so ProcessTask can only match forms whose
                        // access_type is "all".
                        strRole = jsonOBJ.get("occupant_role").toString();
                        if (strRole.equals("joint")) {
                            strRole = "owner";
                        }
                    }
                }
            } catch (Exception ex) {
                // Parse failures are printed, and loading still continues through loadData below.
                ex.printStackTrace();
            }
        }
        loadData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through Exit_Activity so that leaving uses the slide-right animation.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            Exit_Activity();
            return true;
        } else {
            return false;
        }
    }

    private void Exit_Activity() {
        finish();
        // Called right after finish, so the slide-right pair is used as this screen closes. It
        // mirrors the push-left pair used when a form is opened.
        overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
    }

    /**
     * Reads the outer ArrayForm on every call rather than holding its own copy. getCount reports 0
     * while ArrayForm is null.
     */
    public class FormAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if (ArrayForm != null)
                return ArrayForm.size();
            else
                return 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the row's map. Row code indexes ArrayForm directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row and ignores convertView. ViewHolder only groups the
            // new row's views, and each row's click listener captures its own position.
            ViewHolder holder = new ViewHolder();
            View rowView = LayoutInflater.from(Eform_Create_Activity.this).inflate(R.layout.list_create_digital_item, null);
            holder.rl_Content = rowView.findViewById(R.id.rl_Content);
            holder.tv_Name = rowView.findViewById(R.id.tv_Name);
            holder.tv_Name.setTypeface(mainDelegate.getSemibold());
            if (ArrayForm.get(position).containsKey("name"))
                holder.tv_Name.setText(ArrayForm.get(position).get("name").toString());
            // tv_Description shows the form's title. The stored description value is not displayed
            // in the list.
            holder.tv_Description = rowView.findViewById(R.id.tv_Description);
            holder.tv_Description.setTypeface(mainDelegate.getRegular());
            if (ArrayForm.get(position).containsKey("title")) {
                // Titles longer than 100 characters are cut to their first 100 and "..." is
                // appended. For example, a 130-character title displays as 103 characters.
                if (ArrayForm.get(position).get("title").toString().length() > 100) {
                    holder.tv_Description.setText(ArrayForm.get(position).get("title").toString().substring(0, 100) + "...");
                } else {
                    holder.tv_Description.setText(ArrayForm.get(position).get("title").toString());
                }
            }
            holder.rl_Content.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // check resident ACLs
                    boolean blnCheck = mainDelegate.ResidentACLsChecking(Eform_Create_Activity.this, "EFORM_SUB_MGMT", "create");
                    if (blnCheck) {
                        try {
                            // process screen
                            Intent intent = new Intent(Eform_Create_Activity.this, Eform_Form_Activity.class);
                            // id and configuration are always present in the map, possibly as "",
                            // so these lookups find a value. PROPERTY_ID falls back to strFrom_ID
                            // when the form carries no property_id. EDIT "NO" is passed on every
                            // launch from this list.
                            intent.putExtra("CONFIG", ArrayForm.get(position).get("configuration").toString());
                            intent.putExtra("PROPERTY_ID", ArrayForm.get(position).containsKey("property_id") ?
                                    ArrayForm.get(position).get("property_id").toString() : strFrom_ID);
                            intent.putExtra("FORM_ID", ArrayForm.get(position).get("id").toString());
                            intent.putExtra("EDIT", "NO");
                            startActivity(intent);
                            // Pairs with the slide-right exit animation used in Exit_Activity.
                            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        mainDelegate.alertDialog1(Eform_Create_Activity.this, "Alert", getString(R.string.block), "OK",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                    }
                }
            });

            return rowView;
        }

        class ViewHolder {
            RelativeLayout rl_Content;
            TextView tv_Name, tv_Description;
        }
    }

    @Override
    public void onTaskDone(String process, String response) {
        try {
            // The overlay and any pull spinner are cleared before the reply is inspected, so both
            // stop even if parsing fails.
            dismissLoading();
            JSONObject jsonOBJ = new JSONObject(response);
            // A reply containing a noprocess key is ignored entirely.
            if (!jsonOBJ.has("noprocess")) {
                // process error
                if (jsonOBJ.has("error")) {
                    // A top-level error key is shown as-is in a dialog that cannot be cancelled by
                    // tapping outside.
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(Eform_Create_Activity.this);
                    builder.setTitle("Alert");
                    builder.setCancelable(false);
                    builder.setMessage(jsonOBJ.get("error").toString());
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).show();
                } else if (jsonOBJ.has("Data")) {
                    // convert ccp string to json
                    JSONObject jObjectData = new JSONObject(response);
                    if (jObjectData.has("AppData")) {
                        // AppData is itself parsed as JSON from its string form.
                        JSONObject jObjectAppData = new JSONObject(jObjectData.getString("AppData"));
                        // process check logout
                        if (jObjectAppData.has("error_code")) {
                            if (jObjectAppData.get("error_code").toString().length() > 0) {
                                // Error codes 22, 401 and 21 clear the cached CCP_LOGIN. The
                                // dialog's OK button then calls processLogout, and the return
                                // skips the list handling.
                                if (jObjectAppData.get("error_code").toString().equals("22") ||
                                        jObjectAppData.get("error_code").toString().equals("401") ||
                                        jObjectAppData.get("error_code").toString().equals("21")) {
                                    // clear login data
                                    mainDelegate.function.updateData("CCP_LOGIN", "");
                                    String strMessage = "";
                                    if (jObjectAppData.has("message")) {
                                        // process json array object message
                                        JSONArray array = new JSONArray(jObjectAppData.get("message").toString());
                                        // Only the first message is shown. A missing or empty
                                        // array falls back to the Session_Expired string.
                                        if (array.length() > 0) {
                                            // Only the first message is used. A missing or empty
                                            // array falls back to the Session_Expired string.
                                            strMessage = array.get(0).toString();
                                        }
                                    }
                                    // process show message
                                    if (strMessage.equals("")) {
                                        strMessage = getString(R.string.Session_Expired);
                                    }
                                    mainDelegate.alertDialog1(Eform_Create_Activity.this, "Alert", strMessage, "OK",
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    // process logout
                                                    mainDelegate.processLogout(null, Eform_Create_Activity.this);
                                                }
                                            });
                                    return;
                                }
                            }
                        }

                        // Only replies tagged with the same process name that requestForm sent are
                        // handled here.
                        if (process.equals(mainDelegate.function.htAppInfo.get("EFORM").toString())) {
                            JSONObject jObjectData1 = new JSONObject(response);
                            if (jObjectData1.has("AppData")) {
                                JSONObject jObjectAppData1 = new JSONObject(jObjectData1.get("AppData").toString());
                                if (jObjectAppData1.has("status")) {
                                    if (jObjectAppData1.get("status").toString().equals("success")) {
                                        // The whole raw response is stored, and processData reads
                                        // it back from the cache, so ProcessTask only ever parses
                                        // cached data.
                                        mainDelegate.function.updateData("EFORM", response);
                                        processData();
                                    } else if (jObjectAppData1.has("message")) {
                                        JSONArray array = new JSONArray(jObjectAppData1.get("message").toString());
                                        if (array.length() > 0) {
                                            // When status is not success, the first message is
                                            // shown, or an empty alert if the array is empty. A
                                            // non-success status with no message key shows
                                            // nothing.
                                            mainDelegate.alertDialog(Eform_Create_Activity.this, array.get(0).toString());
                                        } else {
                                            mainDelegate.alertDialog(Eform_Create_Activity.this, "");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A malformed reply, or any other exception here, is reported to the user with the
            // exception text.
            e.printStackTrace();
            dismissLoading();
            mainDelegate.alertDialog(Eform_Create_Activity.this, e.toString());
        }
    }

    @Override
    public void onError(String process, String error) {
        dismissLoading();
        // Error "500" gets CONNECTION_ERROR3. Every other error value gets CONNECTION_ERROR1.
        if (error.equals("500")) {
            mainDelegate.alertDialog(Eform_Create_Activity.this, getString(R.string.CONNECTION_ERROR3));
        } else {
            mainDelegate.alertDialog(Eform_Create_Activity.this, getString(R.string.CONNECTION_ERROR1));
        }
    }

    /**
     * Collects forms into its own arrayData so that ArrayForm is not changed off the UI thread.
     * onPostExecute assigns arrayData to ArrayForm.
     */
    private class ProcessTask extends AsyncTask<String, Void, String> {
        private String strForm = "";
        private ArrayList<HashMap> arrayData = null;

        public ProcessTask(String str) {
            strForm = str;

            // strProperty is reset for each parse, so a property name from an earlier parse does
            // not carry over.
            strProperty = "";
            arrayData = new ArrayList<HashMap>();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute already runs on the UI thread, so runOnUiThread runs showLoading
            // immediately.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoading();
                }
            });
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The expected shape is a Data array of properties. Each property has an eforms
                // array of access groups, and each group has an eform_configs array of forms.
                JSONObject jObject = new JSONObject(strForm);
                if (jObject.has("Data")) {
                    JSONArray array_data = new JSONArray(jObject.get("Data").toString());
                    if (array_data.length() > 0) {
                        for (int j = 0; j < array_data.length(); j++) {
                            JSONObject jsonDataOBJ = new JSONObject(array_data.getJSONObject(j).toString());
                            // check one property
                            if (jsonDataOBJ.has("property_id") && jsonDataOBJ.get("property_id").toString().equals(strFrom_ID)) {
                                if (jsonDataOBJ.has("property_name") && jsonDataOBJ.get("property_name").toString().length() > 0) {
                                    // Both branches assign, so the last non-empty property_name
                                    // among matching entries is the one kept.
                                    if (strProperty.equals("")) {
                                        strProperty = jsonDataOBJ.get("property_name").toString();
                                    } else {
                                        if (!strProperty.equals("")) {
                                            strProperty = jsonDataOBJ.get("property_name").toString();
                                        }
                                    }
                                }

                                if (jsonDataOBJ.has("eforms") && jsonDataOBJ.get("eforms").toString().length() > 0) {
                                    JSONArray array_temp = new JSONArray(jsonDataOBJ.get("eforms").toString());
                                    if (array_temp.length() > 0) {
                                        for (int k = 0; k < array_temp.length(); k++) {
                                            JSONObject jsonOBJ = new JSONObject(array_temp.getJSONObject(k).toString());

                                            if (jsonOBJ.has("access_type")) {
                                                // access_type is lowercased and strRole is not. For
                                                // example, with strRole "owner", a group marked
                                                // "Owner" matches, "ALL" matches, and "tenant" is
                                                // skipped.
                                                if ((jsonOBJ.getString("access_type").toLowerCase().equals("all")) || (jsonOBJ.getString("access_type").toLowerCase().equals(strRole))) {
                                                    // eform_configs is read with getJSONArray. A group
                                                    // lacking it throws, the exception is caught below,
                                                    // and doInBackground returns null, which leaves the
                                                    // current list as it was.
                                                    for (int count = 0; count < jsonOBJ.getJSONArray("eform_configs").length(); count++) {
                                                        JSONObject jsonTempOBJ = jsonOBJ.getJSONArray("eform_configs").getJSONObject(count);
                                                        if (jsonTempOBJ.has("status")) {
                                                            // Only configs whose status is exactly "publish" are
                                                            // listed.
                                                            if (jsonTempOBJ.getString("status").equals("publish")) {
                                                                HashMap map = new HashMap();
                                                                // Defaults of "" for id, name, title, description
                                                                // and configuration mean the adapter and click
                                                                // handler always find these keys. property_id is
                                                                // added only when it is non-empty, which lets the
                                                                // click handler fall back to strFrom_ID.
                                                                map.put("id", "");
                                                                if (jsonTempOBJ.has("id")) {
                                                                    if (jsonTempOBJ.get("id").toString().length() > 0) {
                                                                        map.put("id", jsonTempOBJ.get("id").toString());
                                                                    }
                                                                }

                                                                if (jsonTempOBJ.has("property_id")) {
                                                                    if (jsonTempOBJ.get("property_id").toString().length() > 0) {
                                                                        map.put("property_id", jsonTempOBJ.get("property_id").toString());
                                                                    }
                                                                }

                                                                map.put("name", "");
                                                                if (jsonTempOBJ.has("name")) {
                                                                    if (jsonTempOBJ.get("name").toString().length() > 0) {
                                                                        map.put("name", jsonTempOBJ.get("name").toString());
                                                                    }
                                                                }
                                                                map.put("title", "");
                                                                if (jsonTempOBJ.has("title")) {
                                                                    if (jsonTempOBJ.get("title").toString().length() > 0) {
                                                                        map.put("title", jsonTempOBJ.get("title").toString());
                                                                    }
                                                                }
                                                                map.put("description", "");
                                                                if (jsonTempOBJ.has("description")) {
                                                                    if (jsonTempOBJ.get("description").toString().length() > 0) {
                                                                        map.put("description", jsonTempOBJ.get("description").toString());
                                                                    }
                                                                }
                                                                map.put("configuration", "");
                                                                if (jsonTempOBJ.has("configuration")) {
                                                                    if (jsonTempOBJ.get("configuration").toString().length() > 0) {
                                                                        map.put("configuration", jsonTempOBJ.get("configuration").toString());
                                                                    }
                                                                }

                                                                arrayData.add(map);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // The result is DONE when at least one form was collected. It is NODATA
                        // when none were collected or when the Data array is empty.
                        if (arrayData == null) {
                            return "NODATA";
                        } else {
                            if (arrayData != null) {
                                if (arrayData.size() == 0) {
                                    return "NODATA";
                                } else {
                                    return "DONE";
                                }
                            }
                        }
                    } else {
                        return "NODATA";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached when there is no Data key or parsing threw. onPostExecute then leaves the
            // screen unchanged.
            return null;
        }

        @Override
        protected void onPostExecute(String strStatus) {
            // Loading indicators are cleared even when the result is null.
            dismissLoading();
            if (strStatus == null)
                return;

            // The parsed list replaces ArrayForm. For NODATA, and for an empty list, the refresh
            // button and no-data text are shown. A filled list hides them.
            ArrayForm = arrayData;
            if (strStatus.equals("NODATA")) {
                if (btn_Refresh.getVisibility() == View.GONE) {
                    btn_Refresh.setVisibility(View.VISIBLE);
                }
                if (tv_nodata.getVisibility() == View.GONE) {
                    tv_nodata.setVisibility(View.VISIBLE);
                }
            } else {
                if (ArrayForm != null && ArrayForm.size() > 0) {
                    if (btn_Refresh.getVisibility() == View.VISIBLE) {
                        btn_Refresh.setVisibility(View.GONE);
                    }
                    if (tv_nodata.getVisibility() == View.VISIBLE) {
                        tv_nodata.setVisibility(View.GONE);
                    }
                } else {
                    if (btn_Refresh.getVisibility() == View.GONE) {
                        btn_Refresh.setVisibility(View.VISIBLE);
                    }
                    if (tv_nodata.getVisibility() == View.GONE) {
                        tv_nodata.setVisibility(View.VISIBLE);
                    }
                }
            }
            // A new adapter is attached on every completed parse, so the list redraws from the new
            // ArrayForm.
            mAdapter = new FormAdapter();
            list_Digital.setAdapter(mAdapter);
        }
    }

    private void showLoading() {
        // Only changes GONE to VISIBLE. An overlay in any other state is left as it is.
        if (rl_Loading.getVisibility() == View.GONE) {
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    private void dismissLoading() {
        // Also stops the pull-to-refresh spinner, so one call ends both indicators after a reply,
        // an error or a parse.
        if (rl_Loading.getVisibility() == View.VISIBLE) {
            rl_Loading.setVisibility(View.GONE);
        }

        if (swipeView != null && swipeView.isRefreshing()) {
            swipeView.setRefreshing(false);
        }
    }
}
