/*
 * Shows a single event album: a header with its title, description and date, and a two-column grid
 * of its images that tapping opens full screen in GalleryActivity. Where the data comes from
 * depends on mainDelegate.bln_Pagination. When it is set, the album comes from the "data" extra or
 * an EVENTALBUM_SINGLE request, and the images from the stored "event_images_view" value.
 * Otherwise a background ProcessTask finds the album in the cached "EVENT_ALBUM" list, and if that
 * cache is empty the list is first fetched and stored. Every image is parsed into
 * jsonArray_AllData, but only 24 at a time are copied into jsonArray_EventImages, the list the
 * grid adapter reads. The next page is added when the last loaded cell becomes fully visible.
 */
package com.galvitia.c2c.EventAlbum;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvitia.c2c.Content.Community_ReadMore_Activity;
import com.galvitia.c2c.Gallery.GalleryActivity;
import com.galvitia.c2c.R;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.jpardogo.android.googleprogressbar.library.ChromeFloatingCirclesDrawable;

import jp.wasabeef.recyclerview.animators.ScaleInAnimator;
import jp.wasabeef.recyclerview.adapters.ScaleInAnimationAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server calls made with ZRService report back here through onTaskDone or onError. Both of them
 * call dismissLoading first, so the loading overlay and the pull-to-refresh spinner are hidden
 * once a request ends.
 */
public class eventalbumContentActivity extends AppCompatActivity implements ZRService.OnTaskDoneListener {

    public eventalbumContentActivity() {
    }

    private AppDelegate mainDelegate = null;

    /**
     * Holds the live instance for access from outside the class. It is set in onCreate and cleared
     * in onDestroy.
     */
    public static Activity self = null;
    private RelativeLayout rl_Loading, rl_Endless;
    private ProgressBar pager_loading;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private GridLayoutManager mLayoutManager;
    private Handler handler = null;
    private TextView tv_Title;
    private String NAME = "";

    private SwipeRefreshLayout swipeView;
    private ScrollView scrollView;
    private String strFrom_ID = "", strUnit_ID = "", Album_ID = "";
    private ImageView img_Back;

    private Intent intent;

    private TextView tv_title, tv_description, tv_date, tv_ReadMore_Label;
    private JSONObject jsonObject_album;

    /**
     * Guards the endless-scroll trigger: the scroll listener sets it to false after asking for a
     * page, and hidePaginationLoading sets it back to true, so repeated scroll events cannot queue
     * the same page twice.
     */
    private boolean endless_loading = true;
    /**
     * Set to true once the final page has been copied, after which the scroll listener stops
     * requesting pages; reloadData sets it back to false for a fresh list.
     */
    private boolean bln_Finished = false;
    /**
     * intStartItem is the number of the next page to copy, where page 0 is the one reloadData
     * loads, intOnePage is the page size and intTotalImage is the length of the full list.
     */
    private int intStartItem = 1, intOnePage = 24, intTotalImage = 0;
    /**
     * The loaded prefix of jsonArray_AllData, the only list that CardAdapter binds and counts.
     */
    private JSONArray jsonArray_EventImages = null;
    /**
     * Every image object of the current album; the gallery opened on tap receives paths and
     * descriptions from this full list, not from the loaded prefix.
     */
    private JSONArray jsonArray_AllData = null;
    /**
     * Starts as the album_id extra and is the id that a pull-to-refresh requests again in
     * pagination mode.
     */
    private String strLastID = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eventalbum_content);

        // Registers this screen as the application's current activity before init runs any request
        // that may need it.
        mainDelegate = ((AppDelegate) getApplication());
        mainDelegate.activity = this;

        self = this;

        init();
        // Scrolls the ScrollView back to its top 500 ms after init, once the views have been laid
        // out; any failure is only logged.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (scrollView != null) {
                        scrollView.scrollTo(0, scrollView.getTop());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, 500);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs the same analytics event each time the screen returns to the foreground, not only
        // when it is created.
        mainDelegate.sendFirebaseLogEvent("Community", "Community Details");
    }

    @Override
    protected void onDestroy() {
        // Clears the static reference only if it still points to this instance, so a newer
        // instance that has already replaced it keeps its reference.
        if (self == this) {
            self = null;
        }
        super.onDestroy();
    }

    private void init() {
        rl_Endless = (RelativeLayout) findViewById(R.id.rl_Endless);
        rl_Loading = (RelativeLayout) findViewById(R.id.rl_Loading);
        pager_loading = (ProgressBar) findViewById(R.id.pager_loading);

        intent = getIntent();
        if (intent != null) {
            // Album_ID stays "" when the extra is missing, and so does strLastID, which then keeps
            // its "0" default only if the extra is absent.
            if (intent.hasExtra("album_id")) {
                Album_ID = intent.getStringExtra("album_id");
                strLastID = intent.getStringExtra("album_id");
            }

            // In pagination mode the header needs an album object. It comes from the "data" extra
            // when present; otherwise it is fetched over the network, and without a connection the
            // screen closes at once.
            if (mainDelegate.bln_Pagination) {
                try {
                    if (intent.hasExtra("data")) {
                        jsonObject_album = new JSONObject(intent.getStringExtra("data"));
                    } else {
                        if (mainDelegate.function.isConnect(this)) {
                            showLoading();
                            requestSingleCommunity(Album_ID);
                        } else {
                            Exit_Activity();
                        }
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        rl_Loading = (RelativeLayout) findViewById(R.id.rl_Loading);
        // An empty click listener makes the loading overlay consume taps, so the views beneath it
        // cannot be used while it is visible.
        rl_Loading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        swipeView = (SwipeRefreshLayout) findViewById(R.id.swipeView);
        // A refresh fetches again the same source that first filled the screen: the single album
        // by strLastID in pagination mode, or the whole album list otherwise. Offline, the spinner
        // is stopped here because no callback will stop it.
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mainDelegate.function.isConnect(eventalbumContentActivity.this)) {
                    if (mainDelegate.bln_Pagination) {
                        requestSingleCommunity(strLastID);
                    } else {
                        requestEvent_Album();
                    }
                } else {
                    mainDelegate.function.noConnection(eventalbumContentActivity.this, 2);

                    if (swipeView != null && swipeView.isRefreshing()) {
                        swipeView.setRefreshing(false);
                    }
                }
            }
        });

        scrollView = (ScrollView) findViewById(R.id.scrollView);

        img_Back = (ImageView) findViewById(R.id.img_Back);

        // Every app value except COMMUDESK gets the dark back arrow; COMMUDESK keeps the drawable
        // set in the layout.
        if (!mainDelegate.APP.equals("COMMUDESK")) {
            img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
        }

        img_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
            }
        });

        tv_Title = (TextView) findViewById(R.id.tv_Title);
        tv_Title.setTypeface(mainDelegate.getSemibold());

        // Tapping the toolbar title scrolls the grid smoothly back to the first image.
        tv_Title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRecyclerView.smoothScrollToPosition(0);
            }
        });

        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setTypeface(mainDelegate.getSemibold());

        tv_description = (TextView) findViewById(R.id.tv_description);
        tv_description.setTypeface(mainDelegate.getRegular());
        tv_date = (TextView) findViewById(R.id.tv_date);
        tv_date.setTypeface(mainDelegate.getRegular());
        tv_ReadMore_Label = (TextView) findViewById(R.id.tv_ReadMore_Label);
        tv_ReadMore_Label.setTypeface(mainDelegate.getSemibold());

        // Passes the header's current texts, including the already formatted date, to the
        // read-more screen rather than the raw album JSON.
        tv_ReadMore_Label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(eventalbumContentActivity.this, Community_ReadMore_Activity.class);
                    intent.putExtra("Title", tv_title.getText().toString());
                    intent.putExtra("Date", tv_date.getText().toString());
                    intent.putExtra("Description", tv_description.getText().toString());

                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.recycleDocument);
        mRecyclerView.setHasFixedSize(true);

        // Two images per row; the paging arithmetic below counts items, not rows.
        mLayoutManager = new GridLayoutManager(this, 2);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Pull-to-refresh is allowed only when the first visible child's top is at or
                // below the list's top edge, that is, the grid is scrolled fully up, and the
                // scroll has no horizontal movement. An empty grid counts as being at the top.
                int topRowVerticalPosition =
                        (mRecyclerView == null || mRecyclerView.getChildCount() == 0) ?
                                0 : mRecyclerView.getChildAt(0).getTop();
                swipeView.setEnabled((dx == 0 && topRowVerticalPosition >= 0));
            }
        });

        // New cells scale in with a slight overshoot, and move animations run for 3000 ms.
        mRecyclerView.setItemAnimator(new ScaleInAnimator(new OvershootInterpolator(1f)));
        mRecyclerView.getItemAnimator().setMoveDuration(3000);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Converts the zero-based position of the last fully visible cell into a count and
                // compares it with the loaded count. For example, with 24 loaded, position 23
                // gives 24 and the next page is requested.
                if (!bln_Finished) {
                    if (mLayoutManager != null) {
                        int lastItem = mLayoutManager.findLastCompletelyVisibleItemPosition() + 1;
                        int sizeOfPageItem = mAdapter.getItemCount();

                        if (endless_loading && lastItem >= sizeOfPageItem) {
                            // Passes the current page number, which addMoreItem uses as the start
                            // page of the copy.
                            loadMore(intStartItem);
                            endless_loading = false;
                        }
                    }
                }
            }
        });

        // The tapped position indexes the loaded prefix, which lines up with jsonArray_AllData
        // because pages are copied in order from index 0. The click does nothing until
        // jsonObject_album is set.
        mRecyclerView.addOnItemTouchListener(new AppDelegate.RecyclerItemClickListener(eventalbumContentActivity.this, mRecyclerView, new AppDelegate.RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                try {
                    if (jsonObject_album != null) {
                        JSONArray arrayData = new JSONArray();
                        JSONArray jsonArray_descriptions = new JSONArray();

                        for (int i = 0; i < jsonArray_AllData.length(); i++) {
                            // Every image must have both "file_path" and "description"; a missing
                            // key throws and the gallery is not opened.
                            arrayData.put(jsonArray_AllData.getJSONObject(i).getString("file_path"));
                            jsonArray_descriptions.put(jsonArray_AllData.getJSONObject(i).getString("description"));
                        }

                        Intent intent = new Intent(eventalbumContentActivity.this, GalleryActivity.class);
                        intent.putExtra("DATA", arrayData.toString());
                        intent.putExtra("POSITION", position + "");
                        intent.putExtra("description", jsonArray_descriptions.toString());
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }));

        // processEvent_album needs mRecyclerView and the header views found above, because
        // reloadData sets the adapter and fills the header texts.
        processEvent_album();
        customProgressBar();
    }

    private void loadMore(final int intLastIndex) {
        // Without an adapter there is no list to extend, so no page is copied and the footer
        // spinner is not shown.
        if (mAdapter == null) return;
        rl_Endless.setVisibility(View.VISIBLE);
        // The copy waits 500 ms while the footer spinner shows; it runs on the main thread, so the
        // adapter is changed there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                addMoreItem(intLastIndex);
            }
        }, 500);
    }

    private void addMoreItem(int intLastIndex) {
        try {

            int intTake = (intOnePage);
            //if no more than one page of images remains, take the rest and stop paging
            if (intTotalImage - (intLastIndex * intOnePage) <= intOnePage) {
                intTake = intTotalImage - (intLastIndex * intOnePage);
                bln_Finished = true;
            }
            // Example with 60 images: page 1 copies indices 24 to 47, then page 2 has 60 - 48 = 12
            // left, so it copies 48 to 59 and sets bln_Finished. With 10 images, page 1 gives a
            // take of -14, so intLast is 10, the loop starts at 24 and copies nothing, and paging
            // simply stops.
            int intLast = (intLastIndex * intOnePage) + intTake;
            for (int i = (intLastIndex * intOnePage); i < intLast; i++) {
                JSONObject jsonObject = new JSONObject(jsonArray_AllData.get(i).toString());
                jsonArray_EventImages.put(jsonObject);
            }
            if (mRecyclerView != null) {
                // Notifies the animation wrapper that was set on the RecyclerView; it reads the
                // same jsonArray_EventImages through mAdapter.
                mRecyclerView.getAdapter().notifyDataSetChanged();
            }
            // Advances to the next page only when the copy succeeds; after an exception the page
            // number stays the same and the footer and loading views are left as they are.
            intStartItem++;
            hidePaginationLoading();
            dismissLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hidePaginationLoading() {
        // Hides the footer spinner and re-arms endless_loading; onError calls it too, so a failed
        // request does not leave paging locked.
        if (rl_Endless.getVisibility() == View.VISIBLE) {
            rl_Endless.setVisibility(View.GONE);
        }
        endless_loading = true;
    }

    private void customProgressBar() {
        if (pager_loading != null) {
            // Keeps the old drawable's bounds, because the new drawable would otherwise be drawn
            // with no size.
            Rect bounds = pager_loading.getIndeterminateDrawable().getBounds();

            pager_loading.setIndeterminateDrawable(getProgressDrawable());
            pager_loading.getIndeterminateDrawable().setBounds(bounds);
        }
    }

    private int[] getProgressDrawableColors() {
        // Reads four colours from the default SharedPreferences, keyed by string resources; any
        // colour that is not stored falls back to the matching colour resource.
        int[] colors = new int[4];
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        colors[0] = prefs.getInt(getString(R.string.firstcolor_pref_key), getResources().getColor(R.color.darkpurple));
        colors[1] = prefs.getInt(getString(R.string.secondcolor_pref_key), getResources().getColor(R.color.darkblue));
        colors[2] = prefs.getInt(getString(R.string.thirdcolor_pref_key), getResources().getColor(R.color.darkorange));
        colors[3] = prefs.getInt(getString(R.string.fourthcolor_pref_key), getResources().getColor(R.color.darkgreen));

        return colors;
    }

    private Drawable getProgressDrawable() {
        // The floating-circles animation cycles through the four colours in the order given.
        return new ChromeFloatingCirclesDrawable.Builder(this)
                .colors(getProgressDrawableColors())
                .build();
    }

    private void processProperty() {
        String data = mainDelegate.function.getData("CURRENT_PROPERTY");
        if (!data.equals("")) {
            try {
                JSONArray jsonArray_data = new JSONArray(data);
                if (jsonArray_data.length() > 0) {
                    JSONObject jsonObject = new JSONObject(jsonArray_data.getJSONObject(0).toString());
                    if (jsonObject.has("property_id")) {
                        strFrom_ID = jsonObject.get("property_id").toString();
                        strUnit_ID = jsonObject.get("property_unit_id").toString();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void processEvent_album() {
        // In pagination mode the grid is rebuilt at once from "event_images_view". Otherwise a
        // non-empty cached album list is searched on a background thread, and an empty cache
        // triggers a fetch whose success handler stores the list and calls this method again.
        if (mainDelegate.bln_Pagination) {
            reloadData(mainDelegate.function.getData("event_images_view"));
        } else {
            String data = mainDelegate.function.getData("EVENT_ALBUM");
            if (!data.equals("")) {
                new ProcessTask(data).execute();
            } else {
                if (mainDelegate.function.isConnect(eventalbumContentActivity.this)) {
                    requestEvent_Album();
                } else {
                    mainDelegate.function.noConnection(this, 2);
                }
            }
        }
    }

    private void requestEvent_Album() {
        // With an empty token no request is made, so no callback arrives to stop a refresh spinner
        // that is already running.
        if (!mainDelegate.TOKEN.equals("")) {
            try {
                JSONObject input = new JSONObject();
                input.put("api_token", mainDelegate.TOKEN);

                // The endpoint name taken from htAppInfo also comes back as fileName in
                // onTaskDone, and that is how the response is routed to the album-list branch.
                new ZRService(true, mainDelegate.LINK,
                        mainDelegate.function.htAppInfo.get("EVENT_ALBUM").toString(),
                        input, (ZRService.OnTaskDoneListener) this).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onTaskDone(String fileName, String result) {
        dismissLoading();
        try {
            // Any parse failure falls through to the catch block, which shows the exception text
            // in an alert. A "noprocess" key makes the response be ignored, and a top-level
            // "error" key is shown in a dialog that only closes.
            JSONObject jsonObject = new JSONObject(result.toString());
            if (!jsonObject.has("noprocess")) {
                if (jsonObject.has("error")) {
                    MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(this);
                    alertDialog.setTitle("Alert");
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage(jsonObject.get("error").toString());
                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                } else {
                    if (jsonObject.has("Data")) {
                        // A handled response needs both "Data" and "AppData"; AppData is itself a
                        // JSON string and is parsed a second time.
                        JSONObject appServerObject = new JSONObject(result);
                        if (appServerObject.has("AppData")) {
                            JSONObject jsonObject_ = new JSONObject(appServerObject.getString("AppData"));
                            if (jsonObject_.has("error_code") && jsonObject_.get("error_code").toString().length() > 0) {
                                // Codes 22, 401 and 21 end the session. The stored login is always
                                // cleared and the logout dialog appears. If the response carries no
                                // message or the first message is blank, the Session_Expired text
                                // is used.
                                if (jsonObject_.get("error_code").toString().equals("22") ||
                                        jsonObject_.get("error_code").toString().equals("401") ||
                                        jsonObject_.get("error_code").toString().equals("21")) {
                                    mainDelegate.function.updateData("CCP_LOGIN", "");

                                    String alertMessage = "";
                                    if (jsonObject_.has("message")) {
                                        JSONArray jsonArray_message = new JSONArray(jsonObject_.get("message").toString());
                                        if (jsonArray_message.length() > 0) {
                                            alertMessage = jsonArray_message.get(0).toString();
                                        }
                                    }
                                    if (alertMessage.equals(""))
                                        alertMessage = getString(R.string.Session_Expired);

                                    mainDelegate.alertDialog1(this, "Alert", alertMessage, "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            mainDelegate.processLogout(null, eventalbumContentActivity.this);
                                        }
                                    });

                                    return;
                                }
                            }

                            // The album-list response stops the refresh spinner before its status
                            // is checked, whatever the outcome.
                            if (fileName.equals(mainDelegate.function.htAppInfo.get("EVENT_ALBUM").toString())) {
                                JSONObject appServerObject_Child = new JSONObject(result);
                                if (appServerObject_Child.has("AppData")) {
                                    if (swipeView != null && swipeView.isRefreshing()) {
                                        swipeView.setRefreshing(false);
                                    }
                                    jsonObject_ = new JSONObject(appServerObject_Child.get("AppData").toString());
                                    if (jsonObject_.has("status")) {
                                        if (jsonObject_.get("status").toString().equals("success")) {
                                            // The list is stored under "EVENT_ALBUM" and then read
                                            // back by processEvent_album, so the cache and the
                                            // screen stay in step. In pagination mode that call
                                            // reloads from "event_images_view" instead.
                                            mainDelegate.function.updateData("EVENT_ALBUM", appServerObject_Child.get("Data").toString());

                                            processEvent_album();
                                        } else {
                                            if (jsonObject_.has("message")) {
                                                // "message" is expected to hold a JSON array as
                                                // text; its first entry is shown, or an empty alert
                                                // when the array is empty. Without a "message" key a
                                                // failed status shows nothing.
                                                JSONArray jsonArray_message = new JSONArray(jsonObject_.get("message").toString());
                                                if (jsonArray_message.length() > 0) {
                                                    mainDelegate.alertDialog(this, jsonArray_message.get(0).toString());
                                                } else {
                                                    mainDelegate.alertDialog(this, "");
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (fileName.equals(mainDelegate.function.htAppInfo.get("EVENTALBUM_SINGLE").toString())) {
                                JSONObject appServerObject_Child = new JSONObject(result);
                                if (appServerObject_Child.has("AppData")) {
                                    jsonObject_ = new JSONObject(appServerObject_Child.get("AppData").toString());
                                    if (jsonObject_.has("status")) {
                                        if (jsonObject_.get("status").toString().equals("success")) {
                                            if (appServerObject_Child.has("Data")) {
                                                JSONObject list = new JSONObject(appServerObject_Child.get("Data").toString());
                                                if (list.has("event_albums")) {
                                                    // The fetched album replaces the header source, and
                                                    // intStartItem is reset to 1 before reloadData so it
                                                    // copies the first page again. An album without
                                                    // "event_images" gives an empty grid.
                                                    jsonObject_album = new JSONObject(list.get("event_albums").toString());

                                                    JSONArray jsonArray_Images = new JSONArray();

                                                    if (jsonObject_album.has("event_images")) {
                                                        jsonArray_Images = new JSONArray(jsonObject_album.get("event_images").toString());
                                                    }

                                                    intStartItem = 1;
                                                    reloadData(jsonArray_Images.toString());
                                                }
                                            }
                                        } else {
                                            if (jsonObject_.has("message")) {
                                                JSONArray jsonArray_message = new JSONArray(jsonObject_.get("message").toString());
                                                if (jsonArray_message.length() > 0) {
                                                    mainDelegate.alertDialog(this, jsonArray_message.get(0).toString());
                                                } else {
                                                    mainDelegate.alertDialog(this, "");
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
        } catch (Exception e) {
            e.printStackTrace();
            dismissLoading();
            mainDelegate.alertDialog(this, e.toString());
        }
    }

    public void onError(String fileName, String error) {
        // Both loaders are cleared before the alert, so a failed request leaves the screen usable.
        // Only the error text "500" gets its own message; any other error gets the general
        // connection message.
        dismissLoading();
        hidePaginationLoading();
        if (error.equals("500")) {
            mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR3));
        } else {
            mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR1));
        }
    }

    private void showLoading() {
        // Changes visibility only from GONE, so an overlay that was set INVISIBLE stays as it is.
        if (rl_Loading.getVisibility() == View.GONE) rl_Loading.setVisibility(View.VISIBLE);
    }

    private void dismissLoading() {
        // Also stops the pull-to-refresh spinner, so a single call ends both kinds of loading
        // display.
        if (rl_Loading.getVisibility() == View.VISIBLE) rl_Loading.setVisibility(View.GONE);
        if (swipeView != null && swipeView.isRefreshing()) {
            swipeView.setRefreshing(false);
        }
    }

    private void requestSingleCommunity(String Album_ID) {
        try {
            JSONObject input = new JSONObject();
            input.put("api_token", mainDelegate.TOKEN);
            // The token is sent even when it is empty; unlike requestEvent_Album, this method does
            // not check it.
            input.put("id", Album_ID);

            new ZRService(true, mainDelegate.LINK,
                    mainDelegate.function.htAppInfo.get("EVENTALBUM_SINGLE").toString(),
                    input, (ZRService.OnTaskDoneListener) this).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void reloadData(String data) {
        try {
            // Always starts from an empty visible list. An empty or null argument falls back to
            // the stored "event_images_view". Only when intStartItem is 1 is the total recounted,
            // bln_Finished reset and the first page copied, for example 10 of 10 or 24 of 60.
            jsonArray_EventImages = new JSONArray();
            if (data == null || data.equals("")) {
                jsonArray_AllData = new JSONArray(mainDelegate.function.getData("event_images_view"));
            } else {
                jsonArray_AllData = new JSONArray(data);
            }

            if (intStartItem == 1) {
                intTotalImage = jsonArray_AllData.length();
                bln_Finished = false;

                int intNoOfLoadData = intOnePage;
                if (jsonArray_AllData.length() < intOnePage) {
                    intNoOfLoadData = jsonArray_AllData.length();
                }

                for (int i = 0; i < intNoOfLoadData; i++) {
                    JSONObject jsonObject = new JSONObject(jsonArray_AllData.get(i).toString());
                    jsonArray_EventImages.put(jsonObject);
                }
            }

            // A new adapter is set on every reload, so the grid redraws from position 0 with the
            // scale-in animation.
            mAdapter = new CardAdapter();
            mRecyclerView.setAdapter(new ScaleInAnimationAdapter(mAdapter));

            if (jsonObject_album != null) {
                tv_title.setText(jsonObject_album.getString("name"));
                tv_description.setText(jsonObject_album.getString("description"));
                // Parses the time as "yyyy-MM-dd hh:mm:ss" and shows it as "dd MMM yyy", with day,
                // short month name and year. A missing "name", "description" or "event_datetime"
                // throws, and the texts set before that key stay as they are.
                tv_date.setText(mainDelegate.function.parseDate(jsonObject_album.getString("event_datetime"), "yyyy-MM-dd hh:mm:ss", "dd MMM yyy"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the screen with the same slide-out animation as the back arrow.
        // Other keys return false without calling the superclass, so they are reported as
        // unhandled.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            Exit_Activity();
            return true;
        }

        return false;
    }

    /**
     * Searches the cached album list off the main thread. It returns "DONE" when an album's "id"
     * string equals Album_ID, "FAIL" when none matches, and null when the JSON cannot be parsed.
     */
    private class ProcessTask extends AsyncTask<String, Void, String> {

        private String strEvent_album = "";

        public ProcessTask(String strEvent_album) {
            this.strEvent_album = strEvent_album;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute already runs on the main thread, so the overlay is shown before
            // doInBackground starts.
            runOnUiThread(() -> {
                showLoading();
            });
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                JSONArray jsonArray_album;

                JSONObject json_Data = new JSONObject(strEvent_album);
                // Sets jsonObject_album from the worker thread; onPostExecute reads it only after
                // doInBackground returns.
                jsonArray_album = json_Data.getJSONArray("event_albums");

                for (int i = 0; i < jsonArray_album.length(); i++) {
                    JSONObject jsonObject = jsonArray_album.getJSONObject(i);
                    if (jsonObject.getString("id").equals(Album_ID)) {
                        jsonObject_album = jsonObject;
                        return "DONE";
                    }
                }
                return "FAIL";
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            dismissLoading();
            // A parse failure only hides the loading overlay; the header and grid are left as they
            // were.
            if (result == null) {
                return;
            }

            try {
                if (result.equals("DONE")) {
                    // An album found without "event_images" leaves the header and grid unchanged.
                    if (jsonObject_album.has("event_images")) {
                        intStartItem = 1;
                        reloadData(jsonObject_album.get("event_images").toString());
                    }
                } else {
                    // When no album matches, the grid is emptied. The header is still filled if
                    // jsonObject_album was already set, from the "data" extra or an earlier load.
                    if (jsonObject_album != null) {
                        tv_title.setText(jsonObject_album.getString("name"));
                        tv_description.setText(jsonObject_album.getString("description"));
                        tv_date.setText(mainDelegate.function.parseDate(jsonObject_album.getString("event_datetime"), "yyyy-MM-dd hh:mm:ss", "dd MMM yyy"));
                    }

                    jsonArray_EventImages = new JSONArray();
                    mAdapter = new CardAdapter();
                    mRecyclerView.setAdapter(new ScaleInAnimationAdapter(mAdapter));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds cells from jsonArray_EventImages, the loaded prefix, not from the full image list.
     */
    public class CardAdapter extends RecyclerView.Adapter<ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(eventalbumContentActivity.this).inflate(R.layout.recycle_event_album2, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            try {
                JSONObject jsonObject = new JSONObject(jsonArray_EventImages.get(position).toString());
                // An empty description hides the caption. From 14 characters up it is cut to 14
                // and followed by "...", so a description of exactly 14 characters also gets the
                // ellipsis. Example: an 18-character text becomes its first 14 characters plus
                // "...".
                if (jsonObject.getString("description").length() == 0) {
                    holder.tv_name.setVisibility(View.GONE);
                    holder.tv_name.setText("");
                } else {
                    if (jsonObject.getString("description").length() >= 14) {
                        holder.tv_name.setVisibility(View.VISIBLE);
                        holder.tv_name.setText(jsonObject.getString("description").substring(0, 14) + "...");
                    } else {
                        holder.tv_name.setVisibility(View.VISIBLE);
                        holder.tv_name.setText(jsonObject.getString("description").toString());
                    }
                }

                // The layout has a date view, but cells never show a date.
                holder.tv_date.setVisibility(View.GONE);

                String file_path = jsonObject.getString("file_path");

                // Only the SKYWORLD app passes a drawable resource as the last argument; every
                // other app passes 0.
                if (mainDelegate.APP.equals("SKYWORLD")) {
                    mainDelegate.function.download_Image(eventalbumContentActivity.this, file_path, holder.im_image, R.drawable.sidemenu_bg_skyworld);
                } else {
                    mainDelegate.function.download_Image(eventalbumContentActivity.this, file_path, holder.im_image, 0);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            try {
                // Reports 0 until reloadData has created the list, so a grid with no data shows no
                // cells.
                if (jsonArray_EventImages != null) {
                    return jsonArray_EventImages.length();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return 0;
        }
    }

    /**
     * Looks up the cell's views once, when the holder is created, so binding does not have to
     * search the layout again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_name, tv_date, tv_caption;
        private ImageView im_image;

        public ViewHolder(View v) {
            super(v);

            im_image = (ImageView) v.findViewById(R.id.im_image);
            tv_name = (TextView) v.findViewById(R.id.tv_name);
            tv_date = (TextView) v.findViewById(R.id.tv_date);
            tv_caption = (TextView) v.findViewById(R.id.tv_caption);
        }
    }

    private void Exit_Activity() {
        // Closes the screen with the same slide animation as the back arrow; init also uses it
        // when an album must be fetched while offline.
        finish();
        overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
    }
}
