/*
 * Shows the event albums for the user's current property in a two-column grid and opens an album's
 * detail screen when a card is tapped. When the delegate's bln_Pagination flag is off, one request
 * returns every album and the reply is cached whole under EVENT_ALBUM. When it is on, albums
 * arrive in pages keyed by the last listed id and are cached per property. Every reply comes back
 * through onTaskDone, which stores the data and rebuilds jsonArray_Event, the one list that the
 * adapter, the search box and the tap handler all read by position. processProperty must set the
 * property id before any list is built, because the visibility rules compare albums against it.
 * Opened album ids are kept in storage as one string of "+id+" tokens, and cards whose id is not
 * in it are tinted as unread.
 */
package com.galvitia.c2c.EventAlbum;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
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
 * Implements the ZRService listener, so the full-list, paged and single-album requests all report
 * back through onTaskDone or onError on this activity.
 */
public class eventlbumActivity extends AppCompatActivity implements ZRService.OnTaskDoneListener {

    /**
     * Static handle to the live instance; onDestroy clears it only while it still points at this
     * instance.
     */
    public static Activity self;
    private AppDelegate mainDelegate = null;

    private ImageView img_Back;
    private RecyclerView mRecyclerView;
    /**
     * Holds the bare CardAdapter, while the recycler holds it wrapped in a
     * ScaleInAnimationAdapter. For that reason change notifications go through
     * mRecyclerView.getAdapter().
     */
    private RecyclerView.Adapter mAdapter;
    /**
     * rl_Loading is the full-screen loading overlay; rl_Endless is the footer shown while a
     * further page loads.
     */
    private RelativeLayout activity_eventlbum,rl_Endless,rl_Loading;
    private ProgressBar pager_loading;
    private ScrollView sv_Content;
    private SwipeRefreshLayout swipeView;
    private EditText et_search;
    private TextView tv_nodata;
    /**
     * The list currently on screen. processEvent_album or processData_Pagination rebuild it, and a
     * search replaces it with its results. The adapter and the click handler index into it by
     * position, so all of them must read the same array.
     */
    private JSONArray jsonArray_Event;
    private GridLayoutManager mLayoutManager;
    /**
     * strLastID is the id of the last listed album and is sent as from_id. The value "0" marks a
     * first-page request: its reply overwrites the cache and restarts the list. strFrom_ID is the
     * current property id that the visibility rules test against.
     */
    private String strLastID = "0",NAME = "",strFrom_ID = "",strUnit_ID = "";
    /**
     * endless_loading is true while a scroll may start another page load and false while one is
     * running. bln_Finished turns true after an empty page and stops further loads.
     * bln_ReloadListing asks the next list rebuild to set a fresh adapter instead of notifying the
     * old one.
     */
    private boolean endless_loading = true,bln_Finished = false, bln_ReloadListing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_eventlbum);

        // The delegate and the static handle are set before init, because init ends by building
        // the list and may start requests whose replies come back here.
        mainDelegate = (AppDelegate)getApplication();
        mainDelegate.activity = this;
        self = this;
        init();
        // Runs on the root layout only after init has bound every view.
        mainDelegate.function.setupUI(eventlbumActivity.this,activity_eventlbum);

    }

    private void init() {
        activity_eventlbum = (RelativeLayout) findViewById(R.id.activity_eventlbum);
        rl_Endless = (RelativeLayout) findViewById(R.id.rl_Endless);
        pager_loading = (ProgressBar) findViewById(R.id.pager_loading);
        sv_Content = (ScrollView) findViewById(R.id.sv_Content);
        rl_Loading = (RelativeLayout) findViewById(R.id.rl_Loading);
        // An empty listener still makes the overlay clickable, so taps on it are used up instead
        // of reaching the list underneath while loading.
        rl_Loading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        swipeView = (SwipeRefreshLayout)findViewById(R.id.swipeView);
        // Pull to refresh. In paged mode the cursor is reset to "0", so the reply replaces both
        // the cache and the list; otherwise the whole list is fetched again. When offline, the
        // spinner is stopped here because no reply will come to stop it.
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mainDelegate.function.hideKeyboard(eventlbumActivity.this);
                if (mainDelegate.function.isConnect(eventlbumActivity.this)) {
                    if (mainDelegate.bln_Pagination) {
                        resetLastID();
                        requestCommunity_Pagination(strLastID);
                    } else {
                        requestEvent_Album();
                    }
                } else {
                    mainDelegate.function.noConnection(eventlbumActivity.this,2);
                    if(swipeView != null) {
                        if(swipeView.isRefreshing()) {
                            swipeView.setRefreshing(false);
                        }
                    }
                }
            }
        });

        img_Back = (ImageView) findViewById(R.id.img_Back);
        // For any APP value other than the one compared here, the back arrow is swapped for the
        // dark variant.
        if(!mainDelegate.APP.equals("COMMUDESK")) {
            img_Back.setImageDrawable(ContextCompat.getDrawable(eventlbumActivity.this, R.drawable.dark_back_btn2x));
        }
        img_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
            }
        });

        et_search = (EditText) findViewById(R.id.et_search);
        et_search.setTypeface(mainDelegate.getRegular());
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Clearing the query brings back the full list after a 200 ms delay, with the
                    // overlay shown meanwhile. In paged mode the cached pages are processed again,
                    // and resetLastID makes processData_Pagination start from an empty list with a
                    // new adapter. In full-list mode processData rebuilds from the EVENT_ALBUM
                    // cache.
                    if(s.toString().length()==0) {
                        showLoading();
                        mainDelegate.function.hideKeyboard(eventlbumActivity.this);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if(mainDelegate.bln_Pagination) {
                                        String data = mainDelegate.function.getData("EVENTALBUM_PAGE_" + mainDelegate.getMyPropertyID());
                                        JSONArray jsonArray = new JSONArray(data);
                                        if(jsonArray.length() > 0) {
                                            resetLastID();
                                        }
                                        processData_Pagination(jsonArray);
                                    } else {
                                        dismissLoading();
                                        processData();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        },200);
                    } else {
                        // A non-empty query filters the full source again on every keystroke, not
                        // the previous result. That source is the cached pages in paged mode, or
                        // the list that processEvent_album rebuilds otherwise. Cached pages are
                        // searched as stored, without the property rules that
                        // processData_Pagination applies.
                        JSONArray jsonArray = new JSONArray();
                        JSONArray jsonArrayTotal;
                        if(mainDelegate.bln_Pagination) {
                            String data = mainDelegate.function.getData("EVENTALBUM_PAGE_" + mainDelegate.getMyPropertyID());
                            jsonArrayTotal = new JSONArray(data);
                        } else {
                            processEvent_album();
                            jsonArrayTotal = jsonArray_Event;
                        }
                        if(jsonArrayTotal.length() > 0) {
                            for(int i = 0; i < jsonArrayTotal.length() ; i++) {
                                JSONObject jsonObject = new JSONObject(jsonArrayTotal.get(i).toString());
                                boolean check1 = false,check2 = false;
                                // An album matches when its non-empty name contains the query,
                                // ignoring case; for example, "gala" matches "Annual GALA Night".
                                // The date is tried only when the name fails.
                                if(jsonObject.has("name") && jsonObject.get("name").toString().length() > 0 && (jsonObject.get("name").toString().toLowerCase().contains(s.toString().toLowerCase()) || jsonObject.get("name").toString().toLowerCase().equals(s.toString().toLowerCase()))) {
                                    check1 = true;
                                }
                                if(check1 == false) {
                                    if(jsonObject.has("event_datetime") && jsonObject.get("event_datetime").toString().length() > 0) {
                                        // The event time is formatted exactly as the card shows
                                        // it, so users can search by what they see, such as a
                                        // month abbreviation.
                                        String strDate = mainDelegate.function.parseDate(jsonObject.get("event_datetime").toString(),"yyyy-MM-dd hh:mm:ss","dd MMM yyy");
                                        if(strDate.toLowerCase().contains(s.toString().toLowerCase()) || strDate.toLowerCase().equals(s.toString().toLowerCase())){
                                            check2 = true;
                                        }
                                    }
                                }
                                if(check1 || check2) {
                                    jsonArray.put(jsonObject);
                                }
                            }
                        }
                        // The results replace jsonArray_Event, so card binding and taps use
                        // positions in the filtered list. A new adapter is set because the array
                        // object has changed.
                        jsonArray_Event = jsonArray;
                        // No results shows tv_nodata and sv_Content together, and any result hides
                        // both, the same pairing that noData and haveData use.
                        if(jsonArray_Event != null && jsonArray_Event.length() == 0) {
                            if (tv_nodata.getVisibility() == View.GONE) {
                                tv_nodata.setVisibility(View.VISIBLE);
                            }
                            if (sv_Content.getVisibility() == View.GONE) {
                                sv_Content.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (tv_nodata.getVisibility() == View.VISIBLE) {
                                tv_nodata.setVisibility(View.GONE);
                            }
                            if (sv_Content.getVisibility() == View.VISIBLE) {
                                sv_Content.setVisibility(View.GONE);
                            }
                        }
                        mAdapter = new CardAdapter();
                        mRecyclerView.setAdapter(new ScaleInAnimationAdapter(mAdapter));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        tv_nodata = (TextView) findViewById(R.id.tv_nodata);
        tv_nodata.setTypeface(mainDelegate.getRegular());

        mRecyclerView = (RecyclerView) findViewById(R.id.recycleDocument);
        // The grid's size doesn't depend on its contents, so the recycler can skip relayout when
        // items change.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new GridLayoutManager(eventlbumActivity.this,2);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The endless-scroll listener is attached only in paged mode; in full-list mode every
        // album arrives in one reply.
        if(mainDelegate.bln_Pagination) {
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // A load starts only when more pages may exist and none is running. Example:
                    // with 10 cards and position 9 as the last fully visible one, 9 + 1 >= 10
                    // calls loadMore. endless_loading then stays false until hidePaginationLoading
                    // sets it back, so further scroll events send no second request.
                    if (bln_Finished == false) {
                        if (endless_loading) {
                            if (mLayoutManager != null) {
                                int totalItemCount = mAdapter.getItemCount();
                                int pastVisiblesItems = mLayoutManager.findLastCompletelyVisibleItemPosition();
                                if ((pastVisiblesItems + 1) >= totalItemCount) {
                                    if (mainDelegate.function.isConnect(eventlbumActivity.this)) {
                                        loadMore();
                                        endless_loading = false;
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
        // Cards scale in with a slight overshoot when added; moves are animated over 3000 ms.
        mRecyclerView.setItemAnimator(new ScaleInAnimator(new OvershootInterpolator(1f)));
        mRecyclerView.getItemAnimator().setMoveDuration(3000);
        // The album id at the tapped position of jsonArray_Event is passed as album_id. In paged
        // mode the album's JSON also goes along as "data", with its images moved into storage by
        // checkEventImage.
        mRecyclerView.addOnItemTouchListener(new AppDelegate.RecyclerItemClickListener(this, mRecyclerView, new AppDelegate.RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                try {
                    Intent intent = new Intent(eventlbumActivity.this, eventalbumContentActivity.class);
                    intent.putExtra("album_id", jsonArray_Event.getJSONObject(position).getString("id"));

                    if(mainDelegate.bln_Pagination) {
                        JSONObject jsonObject = checkEventImage(position);
                        intent.putExtra("data", jsonObject.toString());
                    }

                    // Marks the album as opened by appending "+id+" to the stored string; for
                    // example, "+4++9+" becomes "+4++9++12+" after id 12 is tapped. The plus signs
                    // separate ids, so looking for "+1+" does not match "+12+". Only a non-empty
                    // string is extended; the list replies seed it first.
                    if (!mainDelegate.function.getData("Readed_EVENT_ALBUM").equals("")) {
                        String strAlbumID = mainDelegate.function.getData("Readed_EVENT_ALBUM");
                        if (!strAlbumID.contains("+" + jsonArray_Event.getJSONObject(position).getString("id") + "+")) {
                            strAlbumID = strAlbumID + "+" + jsonArray_Event.getJSONObject(position).getString("id") + "+";
                            mainDelegate.function.updateData("Readed_EVENT_ALBUM", strAlbumID);
                        }
                    }
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }));

        // processProperty comes last because it builds the list, which needs the recycler, layout
        // manager and search box set up above.
        customProgressBar();
        processProperty();
    }

    /**
     * Returns a copy of the album at position. Its event_images array is written to storage under
     * event_images_view, and the copy's event_images is set to an empty array before the copy is
     * passed on. A parse failure is only printed, and the return value is then whatever was built
     * so far, which may be null.
     */
    private JSONObject checkEventImage(int position) {
        JSONObject jsonObject = null;
        try {
            JSONArray jsonArrayImage = new JSONArray();
            jsonObject = new JSONObject(jsonArray_Event.get(position).toString());
            if(jsonObject.has("event_images")) {
                JSONArray jsonArray_Image = new JSONArray(jsonObject.get("event_images").toString());
                mainDelegate.function.updateData("event_images_view",jsonArray_Image.toString());
            }
            jsonObject.put("event_images",jsonArrayImage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mainDelegate.sendFirebaseLogEvent("Community","");
    }

    @Override
    protected void onDestroy() {
        // Only clears the static handle while it still refers to this instance, so a newer
        // instance that took its place keeps its own reference.
        if (self == this) {
            self = null;
        }
        super.onDestroy();
    }

    /**
     * Reads the current property from storage as a JSON array whose first entry carries
     * property_id and property_unit_id. If storage is empty or the entry lacks property_id,
     * strFrom_ID stays "". processData runs after this in every case.
     */
    private void processProperty() {
        String strLogin = mainDelegate.function.getData("CURRENT_PROPERTY");
        if (!strLogin.equals("")) {
            try {
                JSONArray jsonArrayLogin = new JSONArray(strLogin);
                if (jsonArrayLogin.length() > 0) {
                    JSONObject jsonObject = new JSONObject(jsonArrayLogin.getJSONObject(0).toString());
                    if (jsonObject.has("property_id")) {
                        strFrom_ID = jsonObject.get("property_id").toString();
                        strUnit_ID = jsonObject.get("property_unit_id").toString();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        processData();
    }

    /**
     * Chooses where the list comes from. In paged mode that is storage under EVENTALBUM_PAGE_ plus
     * the property id, then a first-page request when online, then the no-data view. In full-list
     * mode it is the cached EVENT_ALBUM reply, then a fresh request when online. Replies cache
     * their data and call this again, so the second pass takes the cached path.
     */
    private void processData() {
        if (mainDelegate.bln_Pagination) {
            // While online, the banner fetch returns early, so the list itself is not built on
            // this call.
            // The banner album comes as the extras fromBanner/fromBanner_value (Timeline_Fragment,
            // MainActivity); they are removed so that later calls build the list.
            if (getIntent().getBooleanExtra("fromBanner", false) && !getIntent().getStringExtra("fromBanner_value").equals("")) {
                getIntent().removeExtra("fromBanner");
                if (mainDelegate.function.isConnect(eventlbumActivity.this)) {
                    showLoading();
                    requestSingleCommunity(getIntent().getStringExtra("fromBanner_value"));
                    return;
                }
            }
            String data = mainDelegate.function.getData("EVENTALBUM_PAGE_" + mainDelegate.getMyPropertyID());
            if (!data.equals("")) {
                try {
                    JSONArray jsonArray = new JSONArray(data);
                    processData_Pagination(jsonArray);
                } catch (Exception e) {
                    // A stored page cache that fails to parse shows the no-data view instead of
                    // being fetched again.
                    noData();
                    e.printStackTrace();
                }
            } else {
                if (mainDelegate.function.isConnect(eventlbumActivity.this)) {
                    resetLastID();
                    showLoading();
                    requestCommunity_Pagination(strLastID);
                } else {
                    mainDelegate.function.noConnection(eventlbumActivity.this,2);
                    noData();
                }
            }
        } else {
            // In full-list mode, being offline with no cache only shows the connection notice; the
            // list stays as it was.
            if (mainDelegate.function.getData("EVENT_ALBUM").equals("")) {
                if (mainDelegate.function.isConnect(eventlbumActivity.this)) {
                    showLoading();
                    requestEvent_Album();// request data
                } else {
                    mainDelegate.function.noConnection(eventlbumActivity.this,2);
                }
            } else {
                processEvent_album();
            }
        }
    }

    /**
     * Rebuilds jsonArray_Event from the event_albums of the cached full reply. Client albums
     * marked "selected" are kept only for listed properties, those marked "excepted" only for
     * unlisted ones, and those with any other for_type always. Property albums are kept only when
     * by_type_id is the current property, and any other by_type is dropped.
     */
    private void processEvent_album() {
        String strEvent_Album = mainDelegate.function.getData("EVENT_ALBUM");
        if(!strEvent_Album.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(strEvent_Album);
                JSONArray jsonArray_DataEvent = jsonObject.getJSONArray("event_albums");
                jsonArray_Event = new JSONArray();
                for(int i = 0 ; i < jsonArray_DataEvent.length() ;i++) {
                    JSONObject jsonObject_Data = jsonArray_DataEvent.getJSONObject(i);
                    if(jsonObject_Data.getString("by_type").equals("client")) {
                        if(jsonObject_Data.getString("for_type").equals("selected")) {
                            // The id is wrapped in quotes, so "1" does not match "12". For
                            // example, with for_property_ids ["3","12"] and property 12, the text
                            // contains "\"12\"" and the album is kept.
                            if(jsonObject_Data.get("for_property_ids").toString().contains("\"" + strFrom_ID + "\"")){
                                jsonArray_Event.put(jsonObject_Data);
                            }
                        } else if(jsonObject_Data.getString("for_type").equals("excepted")) {
                            if(!jsonObject_Data.get("for_property_ids").toString().contains("\"" + strFrom_ID +"\"")){
                                jsonArray_Event.put(jsonObject_Data);
                            }
                        } else {
                            jsonArray_Event.put(jsonObject_Data);
                        }
                    } else if(jsonObject_Data.getString("by_type").equals("property")) {
                        if(jsonObject_Data.getString("by_type_id").equals(strFrom_ID)){
                            jsonArray_Event.put(jsonObject_Data);
                        }
                    }
                }

                if(jsonArray_Event != null && jsonArray_Event.length() == 0) {
                    if (tv_nodata.getVisibility() == View.GONE) {
                        tv_nodata.setVisibility(View.VISIBLE);
                    }
                    if (sv_Content.getVisibility() == View.GONE) {
                        sv_Content.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv_nodata.getVisibility() == View.VISIBLE) {
                        tv_nodata.setVisibility(View.GONE);
                    }
                    if (sv_Content.getVisibility() == View.VISIBLE) {
                        sv_Content.setVisibility(View.GONE);
                    }
                }
                // A new adapter is set each time because jsonArray_Event is a new array.
                mAdapter = new CardAdapter();
                mRecyclerView.setAdapter(new ScaleInAnimationAdapter(mAdapter));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // When the screen was opened from a banner in full-list mode, the banner's album opens
        // right after the list is built, with fromBanner_value as album_id, and is marked as read.
        // Removing fromBanner makes this happen only once, since search and refresh call this
        // method again.
        if(getIntent()!= null && getIntent().hasExtra("fromBanner")) {
            Intent intent = new Intent(eventlbumActivity.this, eventalbumContentActivity.class);
            if(getIntent().hasExtra("fromBanner_value")) {
                intent.putExtra("album_id",getIntent().getStringExtra("fromBanner_value"));
                if (!mainDelegate.function.getData("Readed_EVENT_ALBUM").equals("")) {
                    String strAlbumID = mainDelegate.function.getData("Readed_EVENT_ALBUM");
                    if (!strAlbumID.contains("+" + getIntent().getStringExtra("fromBanner_value") + "+")) {
                        strAlbumID = strAlbumID + "+" + getIntent().getStringExtra("fromBanner_value") + "+";
                        mainDelegate.function.updateData("Readed_EVENT_ALBUM", strAlbumID);
                    }
                }
            }
            getIntent().removeExtra("fromBanner");
            startActivity(intent);
        }
    }

    /**
     * Asks for the whole album list; nothing is sent without a token. The reply's first argument
     * in onTaskDone is compared with this same htAppInfo entry to choose the full-list branch.
     */
    private void requestEvent_Album() {
        if(!mainDelegate.TOKEN.equals("")) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("api_token", mainDelegate.TOKEN);
                ZRService service = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("EVENT_ALBUM").toString(), jsonObject, eventlbumActivity.this);
                service.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles every reply, dismissing the overlay first whatever the outcome. A reply with
     * "noprocess" is ignored and one with "error" shows its text in a dialog. Only a reply
     * carrying "Data" reaches the session check and the branches for each endpoint, and replies
     * with none of these keys are ignored. Any parse failure ends in an alert showing the
     * exception text.
     */
    @Override
    public void onTaskDone(String s, String response) {
        JSONObject jsonObject;

        dismissLoading();
        try {
            jsonObject = new JSONObject(response.toString());
            if(jsonObject.has("noprocess")){

            } else if(jsonObject.has("error")){
                MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this);
                dialog.setTitle("Alert");
                dialog.setCancelable(false);
                dialog.setMessage(jsonObject.get("error").toString());
                dialog.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                     dialog.dismiss();
                    }
                }).show();
            } else if(jsonObject.has("Data")) {
                JSONObject jsonObjectData = new JSONObject(response);
                if(jsonObjectData.has("AppData")) {
                    jsonObject = new JSONObject(jsonObjectData.getString("AppData"));
                    if(jsonObject.has("error_code") && jsonObject.get("error_code").toString().length() > 0) {
                        // Codes 22, 401 and 21 end the session. The stored login is cleared and
                        // the endpoint handling below is skipped. If no "message" is present, the
                        // dialog shows the Session_Expired text.
                        if(jsonObject.get("error_code").toString().equals("22") || jsonObject.get("error_code").toString().equals("401") || jsonObject.get("error_code").toString().equals("21")) {
                            mainDelegate.function.updateData("CCP_LOGIN","");
                            String strMessage = "";
                            if(jsonObject.has("message")) {
                                JSONArray jsonArray = new JSONArray(jsonObject.get("message").toString());
                                if(jsonArray.length() > 0) {
                                    strMessage = jsonArray.get(0).toString();
                                }
                            }
                            if(strMessage.equals("")) {
                                strMessage = getString(R.string.Session_Expired);
                            }
                            mainDelegate.alertDialog1(this, "Alert", strMessage, "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    mainDelegate.processLogout(null,eventlbumActivity.this);
                                }
                            });
                            return;
                        }
                    }
                }
                // Full-list reply: the pull-to-refresh spinner is stopped. On success the Data
                // object is cached under EVENT_ALBUM, and processData then finds that cache and
                // builds the list.
                if (s.equals(mainDelegate.function.htAppInfo.get("EVENT_ALBUM").toString())) {
                    JSONObject jsonObject_Data = new JSONObject(response);
                    if (jsonObject_Data.has("AppData")) {

                        if (swipeView != null) {
                            if (swipeView.isRefreshing()) {
                                swipeView.setRefreshing(false);
                            }
                        }

                        JSONObject jsonObject_AppData = new JSONObject(jsonObject_Data.get("AppData").toString());
                        if (jsonObject_AppData.has("status")) {
                            if (jsonObject_AppData.get("status").toString().equals("success")) {
                                mainDelegate.function.updateData("EVENT_ALBUM",jsonObject_Data.get("Data").toString());
                                String strAlbumID = "";
                                // When no read list exists yet, it is seeded with every album id
                                // in this reply. Albums present at the first load therefore show
                                // as read, and only albums added later are tinted.
                                if(mainDelegate.function.getData("Readed_EVENT_ALBUM").equals("")) {
                                    JSONArray jsonArray = null;
                                    JSONObject jsonObject_Albums = new JSONObject(jsonObject_Data.get("Data").toString());
                                    if(jsonObject_Albums.has("event_albums")) {
                                        jsonArray = new JSONArray(jsonObject_Albums.get("event_albums").toString());
                                    }
                                    if(jsonArray != null) {
                                        for(int i = 0; i < jsonArray.length(); i++) {
                                            strAlbumID = strAlbumID + "+" + jsonArray.getJSONObject(i).getString("id") + "+";
                                        }
                                    }
                                    mainDelegate.function.updateData("Readed_EVENT_ALBUM",strAlbumID);
                                }

                                processData();
                            } else {
                                if (jsonObject_AppData.has("message")) {
                                    JSONArray arrayMessage = new JSONArray(jsonObject_AppData.get("message").toString());
                                    if (arrayMessage.length() > 0) {
                                        // The first message is lowercased and stripped of spaces
                                        // before it is compared with Invalid_Token, so the
                                        // server's spacing and case don't matter. A match clears
                                        // the stored login and logs out when OK is tapped; any
                                        // other text is shown as is, and an empty message array
                                        // shows an empty alert.
                                        if (arrayMessage.get(0).toString().toLowerCase().replace(" ", "").equals(getString(R.string.Invalid_Token))) {
                                            mainDelegate.function.updateData("CCP_LOGIN","");
                                            mainDelegate.alertDialog1(eventlbumActivity.this, "Alert", "Session has expired. Please Re-Log In", "OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    mainDelegate.processLogout(null,eventlbumActivity.this);
                                                }
                                            });
                                        } else {
                                            mainDelegate.alertDialog(eventlbumActivity.this, arrayMessage.get(0).toString());
                                        }
                                    } else {
                                        mainDelegate.alertDialog(eventlbumActivity.this, "");
                                    }
                                }
                            }
                        }
                    }
                }  else if (s.equals(mainDelegate.function.htAppInfo.get("EVENTALBUM_PAGE").toString())) {
                    JSONObject jsonObject_Data = new JSONObject(response);
                    if (jsonObject_Data.has("AppData")) {
                        JSONObject jsonObject_AppData = new JSONObject(jsonObject_Data.get("AppData").toString());
                        if (jsonObject_AppData.has("status")) {
                            if (jsonObject_AppData.get("status").toString().equals("success")) {
                                if (jsonObject_Data.has("Data")) {
                                    JSONObject jsonObject_NewData = new JSONObject(jsonObject_Data.get("Data").toString());
                                    if (jsonObject_NewData.has("event_albums")) {
                                        JSONArray jsonArray = new JSONArray(jsonObject_NewData.get("event_albums").toString());

                                        if (jsonArray.length() > 0) {
                                            if (strLastID.equals("0")) {
                                                mainDelegate.function.updateData("EVENTALBUM_PAGE_" + mainDelegate.getMyPropertyID(), jsonArray.toString());
                                            } else {
                                                saveData_Pagination(jsonArray);
                                            }
                                        } else {
                                            bln_Finished = true;
                                            hidePaginationLoading();
                                        }
                                        // Runs for empty pages too, so the footer and overlay are
                                        // always hidden. After an empty later page the list is
                                        // unchanged; after an empty first page it becomes empty
                                        // and the no-data view shows.
                                        processData_Pagination(jsonArray);

                                        String strAlbumID = "";
                                        // Seeds an absent read list with the ids of this page
                                        // only, so those albums start out as read.
                                        if(mainDelegate.function.getData("Readed_EVENT_ALBUM").equals("")) {
                                            if (jsonArray != null) {
                                                for (int i = 0; i < jsonArray.length(); i++) {
                                                    strAlbumID = strAlbumID + "+" + jsonArray.getJSONObject(i).getString("id") + "+";
                                                }
                                            }
                                            mainDelegate.function.updateData("Readed_EVENT_ALBUM", strAlbumID);
                                        }
                                    }
                                }
                            } else {
                                if (jsonObject_AppData.has("message")) {
                                    JSONArray arrayMessage = new JSONArray(jsonObject_AppData.get("message").toString());
                                    if (arrayMessage.length() > 0) {
                                        // Same token check as in the full-list branch.
                                        if (arrayMessage.get(0).toString().toLowerCase().replace(" ", "").equals(getString(R.string.Invalid_Token))) {
                                            mainDelegate.function.updateData("CCP_LOGIN","");
                                            mainDelegate.alertDialog1(eventlbumActivity.this, "Alert", "Session has expired. Please Re-Log In", "OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    mainDelegate.processLogout(null,eventlbumActivity.this);
                                                }
                                            });
                                        } else {
                                            mainDelegate.alertDialog(eventlbumActivity.this, arrayMessage.get(0).toString());
                                        }
                                    } else {
                                        mainDelegate.alertDialog(eventlbumActivity.this, "");
                                    }
                                }
                            }
                        }
                    }
                }  else if (s.equals(mainDelegate.function.htAppInfo.get("EVENTALBUM_SINGLE").toString())) {
                    // Single-album reply for a banner. The album opens at once with its JSON as
                    // "data" and its id as album_id, then processData builds the list behind it.
                    // fromBanner was removed before this request, so that second processData call
                    // does not ask for the album again.
                    JSONObject jsonObject_Data = new JSONObject(response);
                    if (jsonObject_Data.has("AppData")) {
                        JSONObject jsonObject_AppData = new JSONObject(jsonObject_Data.get("AppData").toString());
                        if (jsonObject_AppData.has("status")) {
                            if (jsonObject_AppData.get("status").toString().equals("success")) {
                                if (jsonObject_Data.has("Data")) {
                                    JSONObject jsonObject_NewData = new JSONObject(jsonObject_Data.get("Data").toString());
                                    if (jsonObject_NewData.has("event_albums")) {
                                        JSONObject jsonObject_eventAlbums = new JSONObject(jsonObject_NewData.get("event_albums").toString());
                                        try {
                                            Intent intent = new Intent(eventlbumActivity.this, eventalbumContentActivity.class);
                                            intent.putExtra("data",jsonObject_eventAlbums.toString());
                                            // The album screen shows the images stored under event_images_view.
                                            mainDelegate.function.updateData("event_images_view", jsonObject_eventAlbums.optString("event_images", "[]"));
                                            if(jsonObject_eventAlbums.has("id")) {
                                                intent.putExtra("album_id", jsonObject_eventAlbums.get("id").toString());
                                                if (!mainDelegate.function.getData("Readed_EVENT_ALBUM").equals("")) {
                                                    String strAlbumID = mainDelegate.function.getData("Readed_EVENT_ALBUM");
                                                    if (!strAlbumID.contains("+" + jsonObject_eventAlbums.get("id").toString() + "+")) {
                                                        strAlbumID = strAlbumID + "+" + jsonObject_eventAlbums.get("id").toString() + "+";
                                                        mainDelegate.function.updateData("Readed_EVENT_ALBUM", strAlbumID);
                                                    }
                                                }
                                            }
                                            startActivity(intent);
                                            processData();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } else {
                                if (jsonObject_AppData.has("message")) {
                                    JSONArray arrayMessage = new JSONArray(jsonObject_AppData.get("message").toString());
                                    if (arrayMessage.length() > 0) {
                                        // Same token check as in the full-list branch.
                                        if (arrayMessage.get(0).toString().toLowerCase().replace(" ", "").equals(getString(R.string.Invalid_Token))) {
                                            mainDelegate.function.updateData("CCP_LOGIN","");
                                            mainDelegate.alertDialog1(eventlbumActivity.this, "Alert", "Session has expired. Please Re-Log In", "OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    mainDelegate.processLogout(null,eventlbumActivity.this);
                                                }
                                            });
                                        } else {
                                            mainDelegate.alertDialog(eventlbumActivity.this, arrayMessage.get(0).toString());
                                        }
                                    } else {
                                        mainDelegate.alertDialog(eventlbumActivity.this, "");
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
            mainDelegate.alertDialog(eventlbumActivity.this, e.toString());
        }

    }

    /**
     * Transport failure: the overlay, the refresh spinner and the endless footer are all reset,
     * and endless_loading is armed again, so a later scroll can retry. The code "500" picks
     * CONNECTION_ERROR3 and anything else picks CONNECTION_ERROR1.
     */
    @Override
    public void onError(String s, String s1) {
        dismissLoading();
        hidePaginationLoading();
        if(s1.equals("500")) {
            mainDelegate.alertDialog(eventlbumActivity.this,getString(R.string.CONNECTION_ERROR3));
        } else {
            mainDelegate.alertDialog(eventlbumActivity.this,getString(R.string.CONNECTION_ERROR1));
        }
    }

    private void showLoading() {
        if (rl_Loading.getVisibility() == View.GONE) {
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also stops pull-to-refresh, so every path that dismisses the overlay ends a refresh as well.
     */
    private void dismissLoading() {
        if (rl_Loading.getVisibility() == View.VISIBLE) {
            rl_Loading.setVisibility(View.GONE);
        }
        if(swipeView != null) {
            if(swipeView.isRefreshing()) {
                swipeView.setRefreshing(false);
            }
        }
    }

    /**
     * Binds cards straight from jsonArray_Event by position; a new instance is made whenever that
     * array is replaced.
     */
    public class CardAdapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(eventlbumActivity.this).inflate(R.layout.recycle_event_album,parent,false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            try {
                final JSONObject jsonObject_Data = jsonArray_Event.getJSONObject(position);
                // The read or unread tint is applied only once a read list exists; before that the
                // card background is left unchanged.
                if (!mainDelegate.function.getData("Readed_EVENT_ALBUM").equals("")) {
                    if (mainDelegate.function.getData("Readed_EVENT_ALBUM").contains("+" + jsonObject_Data.get("id").toString() + "+")) {
                        holder.cardview_room.setBackgroundColor(getResources().getColor(R.color.white));
                    } else {
                        holder.cardview_room.setBackgroundColor(getResources().getColor(R.color.unread));
                    }
                }
                // Names of 50 or more characters show their first 50 followed by "..."; a
                // 60-character name shows 50 characters plus "...", and a name of exactly 50 also
                // gains "...".
                if(jsonObject_Data.getString("name").length() >= 50) {
                    holder.tv_name.setText(jsonObject_Data.getString("name").substring(0,50) + "...");
                } else {
                    holder.tv_name.setText(jsonObject_Data.getString("name"));
                }
                holder.tv_date.setText(mainDelegate.function.parseDate(jsonObject_Data.getString("event_datetime"),"yyyy-MM-dd hh:mm:ss","dd MMM yyy"));
                String strURL = "";
                // The cover is the first image flagged isThumbnail "1", otherwise the first image.
                // With no images the URL stays "". The image is loaded resized to 900 by 900.
                for (int i = 0; i < jsonObject_Data.getJSONArray("event_images").length(); i++) {
                    JSONObject jsonObject = jsonObject_Data.getJSONArray("event_images").getJSONObject(i);
                    if (jsonObject.getString("isThumbnail").equals("1")) {
                        strURL = jsonObject.getString("file_path");
                        break;
                    }
                }
                if(strURL.equals("") && jsonObject_Data.getJSONArray("event_images").length() > 0) {
                    strURL = jsonObject_Data.getJSONArray("event_images").getJSONObject(0).getString("file_path");
                }
                mainDelegate.function.download_Image_centerInside_Resize(eventlbumActivity.this,strURL,holder.im_image,900,900);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Before the first list is built the array is null, which gives zero cards.
            return jsonArray_Event != null ? jsonArray_Event.length() : 0;
        }
    }

    /**
     * Holds a card's views; fonts are set once per holder, not on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView im_image;
        private TextView tv_name,tv_date;
        private RelativeLayout cardview_room;

        public ViewHolder(View v) {
            super(v);
            im_image = (ImageView) v.findViewById(R.id.im_image);
            tv_name = (TextView) v.findViewById(R.id.tv_name);
            tv_name.setTypeface(mainDelegate.getRegular());
            tv_date = (TextView) v.findViewById(R.id.tv_date);
            tv_date.setTypeface(mainDelegate.getRegular());
            cardview_room = (RelativeLayout) v.findViewById(R.id.cardview_room);
        }
    }

    /**
     * Asks for the next page after 500 ms while showing the endless footer, and checks the
     * connection again when the delay ends. When offline, it hides the footer and arms
     * endless_loading again so a later scroll can retry. Does nothing before the first adapter
     * exists.
     */
    private void loadMore() {
        if(mAdapter == null) {
            return;
        }
        if(mainDelegate.function.isConnect(eventlbumActivity.this)) {
            rl_Endless.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(mainDelegate.function.isConnect(eventlbumActivity.this)) {
                        requestCommunity_Pagination(strLastID);
                    } else {
                        hidePaginationLoading();
                    }
                }
            }, 500);
        } else {
            hidePaginationLoading();
        }
    }

    /**
     * Sends the token, the page size int_limit, the cursor as from_id and the property id. A
     * cursor of "0" asks for the first page, whose reply replaces the stored cache.
     */
    private void requestCommunity_Pagination(String Last_COMPANY_DIRECTORY_ID) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("api_token", mainDelegate.TOKEN);
            jsonObject.put("limit", mainDelegate.int_limit);
            jsonObject.put("from_id", Last_COMPANY_DIRECTORY_ID);
            jsonObject.put("property_id",mainDelegate.getMyPropertyID());
            ZRService service = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("EVENTALBUM_PAGE").toString(),jsonObject,eventlbumActivity.this);
            service.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for one album by id; its reply is handled in the EVENTALBUM_SINGLE branch of
     * onTaskDone.
     */
    private void requestSingleCommunity(String strID) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("api_token", mainDelegate.TOKEN);
            jsonObject.put("id", strID);
            ZRService service = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("EVENTALBUM_SINGLE").toString(),jsonObject,eventlbumActivity.this);
            service.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Arms endless_loading again. Every page load must end here, or scrolling never requests
     * another page.
     */
    private void hidePaginationLoading() {
        if (rl_Endless.getVisibility() == View.VISIBLE) {
            rl_Endless.setVisibility(View.GONE);
        }
        endless_loading = true;
    }

    /**
     * Swaps in the floating-circles drawable and copies over the old drawable's bounds, so the
     * spinner keeps its size.
     */
    private void customProgressBar() {
        if(pager_loading != null) {
            Rect bounds = pager_loading.getIndeterminateDrawable().getBounds();
            pager_loading.setIndeterminateDrawable(getProgressDrawable());
            pager_loading.getIndeterminateDrawable().setBounds(bounds);
        }
    }

    /**
     * Four colours, each read from default shared preferences with a colour resource as the
     * fallback.
     */
    private int[] getProgressDrawableColors() {
        int[] colors = new int[4];
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        colors[0] = prefs.getInt(getString(R.string.firstcolor_pref_key),getResources().getColor(R.color.darkpurple));
        colors[1] = prefs.getInt(getString(R.string.secondcolor_pref_key),getResources().getColor(R.color.darkblue));
        colors[2] = prefs.getInt(getString(R.string.thirdcolor_pref_key),getResources().getColor(R.color.darkorange));
        colors[3] = prefs.getInt(getString(R.string.fourthcolor_pref_key),getResources().getColor(R.color.darkgreen));
        return colors;
    }

    private Drawable getProgressDrawable() {
        return new ChromeFloatingCirclesDrawable.Builder(this).colors(getProgressDrawableColors()).build();
    }

    /**
     * Prepares a first-page load: the cursor becomes "0", paging is enabled again, and the next
     * rebuild sets a new adapter.
     */
    private void resetLastID() {
        bln_ReloadListing = true;
        bln_Finished = false;
        endless_loading = true;
        strLastID = "0";
    }

    private void noData() {
        if (tv_nodata.getVisibility() == View.GONE) {
            tv_nodata.setVisibility(View.VISIBLE);
        }
        if (sv_Content.getVisibility() == View.GONE) {
            sv_Content.setVisibility(View.VISIBLE);
        }
    }

    private void haveData() {
        if (tv_nodata.getVisibility() == View.VISIBLE) {
            tv_nodata.setVisibility(View.GONE);
        }
        if (sv_Content.getVisibility() == View.VISIBLE) {
            sv_Content.setVisibility(View.GONE);
        }
    }

    /**
     * Merges a page into jsonArray_Event. A cursor of "0", or no list yet, starts from an empty
     * list, so a first page or a reload replaces the list instead of adding to it. Albums whose id
     * is already listed are skipped, and the rest must pass the same property rules as
     * processEvent_album. A null array does nothing, not even hiding the loaders.
     */
    private void processData_Pagination(JSONArray jsonArray_Data) {
        if(jsonArray_Event == null || strLastID.equals("0")) {
            jsonArray_Event = new JSONArray();
        }
        if (jsonArray_Data != null) {
            try {
                for (int k = 0; k < jsonArray_Data.length(); k++) {
                    boolean bln_NewData = true;
                    JSONObject jsonObject_NewData = new JSONObject(jsonArray_Data.get(k).toString());
                    // Albums without an "id" skip the duplicate check and go straight to the
                    // property rules.
                    if (jsonObject_NewData.has("id")) {
                        if (jsonArray_Event != null && jsonArray_Event.length() > 0) {
                            for (int i = 0; i < jsonArray_Event.length(); i++) {
                                JSONObject jsonObject_Old = new JSONObject(jsonArray_Event.get(i).toString());
                                if (jsonObject_Old.has("id")) {
                                    if (jsonObject_NewData.get("id").toString().equals(jsonObject_Old.get("id").toString())) {
                                        bln_NewData = false;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if(bln_NewData == true) {
                        if(jsonObject_NewData.getString("by_type").equals("client")) {
                            if(jsonObject_NewData.getString("for_type").equals("selected")) {
                                if(jsonObject_NewData.get("for_property_ids").toString().contains("\"" + strFrom_ID + "\"")){
                                    jsonArray_Event.put(jsonObject_NewData);
                                }
                            } else if(jsonObject_NewData.getString("for_type").equals("excepted")) {
                                if(!jsonObject_NewData.get("for_property_ids").toString().contains("\"" + strFrom_ID +"\"")){
                                    jsonArray_Event.put(jsonObject_NewData);
                                }
                            } else {
                                jsonArray_Event.put(jsonObject_NewData);
                            }
                        } else if(jsonObject_NewData.getString("by_type").equals("property")) {
                            if(jsonObject_NewData.getString("by_type_id").equals(strFrom_ID)){
                                jsonArray_Event.put(jsonObject_NewData);
                            }
                        }
                    }
                }

                if(jsonArray_Event != null && jsonArray_Event.length() > 0) {
                    haveData();
                    if (et_search.isEnabled() == false) {
                        et_search.setEnabled(true);
                    }
                    try {
                        // The next cursor is the id of the last album in the displayed list, not
                        // of the last one in the reply.
                        JSONObject jsonObject = new JSONObject(jsonArray_Event.get(jsonArray_Event.length() - 1).toString());
                        if (jsonObject.has("id")) {
                            strLastID = jsonObject.get("id").toString();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    noData();
                    // With an empty list, the search is cleared and disabled. setText("") fires
                    // the search watcher's empty-query path, which reloads from the cache after
                    // 200 ms.
                    if (et_search.getText().toString().length() > 0) {
                        et_search.setText("");
                    }
                    et_search.setEnabled(false);
                }

                // Later pages reuse the adapter and notify it. A reset, or the first build, sets a
                // new adapter and clears bln_ReloadListing.
                if (!bln_ReloadListing && mAdapter != null) {
                    if (mRecyclerView != null) {
                        mRecyclerView.getAdapter().notifyDataSetChanged();
                    }
                } else {
                    bln_ReloadListing = false;
                    mAdapter = new CardAdapter();
                    mRecyclerView.setAdapter(new ScaleInAnimationAdapter(mAdapter));
                }
                hidePaginationLoading();
                dismissLoading();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds a later page to the stored pages, skipping ids already stored. Items without "id" are
     * not added. Nothing is added while the stored array is empty, because additions happen only
     * inside the comparison with existing entries. The whole array is written back even when
     * nothing changed.
     */
    private void saveData_Pagination(JSONArray jsonArray_NewData) {
        try {
            if(jsonArray_NewData != null) {
                if (jsonArray_NewData.length() > 0) {
                    JSONArray jsonArrayTotal;
                    String strLouge = mainDelegate.function.getData("EVENTALBUM_PAGE_" + mainDelegate.getMyPropertyID());
                    if (!strLouge.equals("")) {
                        jsonArrayTotal = new JSONArray(strLouge);
                    } else {
                        jsonArrayTotal = new JSONArray();
                    }

                    for (int k = 0; k < jsonArray_NewData.length(); k++) {
                        JSONObject jsonObject_NewData = new JSONObject(jsonArray_NewData.get(k).toString());

                        if (jsonObject_NewData.has("id")) {
                            if (jsonArrayTotal.length() > 0) {
                                boolean bln_NewData = true;
                                for (int i = 0; i < jsonArrayTotal.length(); i++) {
                                    JSONObject jsonObject_Old = new JSONObject(jsonArrayTotal.get(i).toString());
                                    if (jsonObject_Old.has("id")) {
                                        if (jsonObject_NewData.get("id").toString().equals(jsonObject_Old.get("id").toString())) {
                                            bln_NewData = false;
                                            break;
                                        }
                                    }
                                }
                                if (bln_NewData) {
                                    jsonArrayTotal.put(jsonObject_NewData);
                                }
                            }
                        }

                    }
                    mainDelegate.function.updateData("EVENTALBUM_PAGE_" + mainDelegate.getMyPropertyID(), jsonArrayTotal.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** handling hard button */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key leaves the screen like the back arrow, with the same slide animation; other
        // keys return false.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            Exit_Activity();
            return true;
        }
        return false;
    }

    /**
     * Finishes with the slide-right transition used by the back arrow.
     */
    private void Exit_Activity() {
        finish();
        overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
    }
}
