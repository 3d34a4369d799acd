/*
 * Lists the bookable facility groups of the user's current property and starts BookingActivity for
 * a chosen facility. init wires the views, processProperty reads the property id from stored
 * "CURRENT_PROPERTY", and refreshFACILITY_V2 either sends the FACILITY_V2 request through
 * ZRService or falls back to the stored reply. onTaskDone stores a successful reply under
 * "FACILITY_V2", then processData_New filters it into jsonArray_Data, which Facillity_G_Adapter
 * shows in lv_Facility_grouping. Tapping a group with one facility opens booking directly; tapping
 * a larger group puts its facilities in jsonArray_Data2 and swaps to lv_Facility, backed by
 * FacillityAdapter. The back button steps out of the map view, then the facility list, before
 * finishing.
 */
package com.galvitia.c2c.MyBooking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvitia.c2c.Content.BookingActivity;
import com.galvitia.c2c.R;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.galvitia.c2c.utils.TouchImageView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import dev.dworks.libs.astickyheader.SimpleSectionedListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on the info panel, its close icon and the back button, and receives the replies
 * of the ZRService request started in requestFacility_V2.
 */
public class Add_MyBooking_Activity2 extends AppCompatActivity implements View.OnClickListener, ZRService.OnTaskDoneListener {

    /**
     * Set in onCreate and cleared in onDestroy only while it still refers to this instance, so a
     * newer instance is not cleared by an older one being destroyed.
     */
    public static Activity self = null;
    private AppDelegate mainDelegate = null;
    private RelativeLayout rl_Content, rl_backBtn, rl_Loading;
    private RelativeLayout rl_map;
    private TextView tv_Title;
    private TextView tv_no_img;
    private ImageView img_Back, img_Close;
    private LinearLayout ll_noInternet;
    private TextView tv_nodata;
    private Button btn_Refresh;
    private SwipeRefreshLayout swipeView;
    /**
     * Property id taken from the first stored property; remains empty if none is stored, and only
     * Data entries whose property_id equals it are shown.
     */
    private String strFrom_ID = "";
    private String strUnit_ID = "";
    private TextView tv_Info, tv_Info_Title;
    private WebView wv_Content;
    private TouchImageView img_map_image;
    private ListView list_Booking, lv_Facility, lv_Facility_grouping;
    /**
     * Rows for BookingAdapter; each map must hold image, name, operating_hours_from,
     * operating_hours_to and description, since every value is read with toString.
     */
    private ArrayList<HashMap> Array_Facility = null;
    private ArrayList<SimpleSectionedListAdapter.Section> ArrayHeader = null;
    private BookingAdapter mAdapter = null;
    /**
     * Replaced with a new adapter each time a group with several facilities is tapped.
     */
    private FacillityAdapter mAdapter_New = null;
    /**
     * Created on the first load only; later loads call notifyDataSetChanged, which works because
     * getCount and getView read jsonArray_Data afresh.
     */
    private Facillity_G_Adapter mAdapter_G = null;
    private String strProperty = "";
    /**
     * jsonArray_Data holds the current property's groups that have at least one facility, and is
     * rebuilt by each load. jsonArray_Data2 holds the facilities of the last tapped group and is
     * indexed by lv_Facility positions.
     */
    private JSONArray jsonArray_Data = null, jsonArray_Data2 = null;
    private String D_group_id = "";

    /**
     * Stores this instance in the AppDelegate and in self, then init builds the screen and starts
     * the first load.
     */
    @Override
    @SuppressLint("Recycle")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.add_mybooking_activity);
        this.mainDelegate = ((AppDelegate) this.getApplication());
        this.mainDelegate.activity = this;
        self = this;
        init();
    }

    /**
     * Looks up views and sets fonts, registers list, refresh and scroll listeners, logs the page
     * view, then loads data. processProperty must run before refreshFACILITY_V2 because the
     * filtering that follows compares against strFrom_ID.
     */
    private void init() {
        rl_Loading = (RelativeLayout) findViewById(R.id.rl_Loading);
        // A click listener makes the overlay consume touches, so rows below it cannot be tapped
        // while it is visible; onClick has no case for it.
        rl_Loading.setOnClickListener(this);
        tv_nodata = (TextView) findViewById(R.id.tv_nodata);
        btn_Refresh = (Button) findViewById(R.id.btn_Refresh);
        rl_backBtn = (RelativeLayout) findViewById(R.id.rl_backBtn);
        rl_backBtn.setOnClickListener(this);
        rl_Content = (RelativeLayout) findViewById(R.id.rl_Content);
        rl_Content.setOnClickListener(this);
        tv_Title = (TextView) findViewById(R.id.tv_Title);
        tv_Title.setTypeface(this.mainDelegate.getRegular());
        // img_Back is only looked up for apps other than "COMMUDESK", so it stays null in that
        // app.
        if (!this.mainDelegate.APP.equals("COMMUDESK")) {
            img_Back = (ImageView) findViewById(R.id.img_Back);
            img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
        }
        rl_map = (RelativeLayout) findViewById(R.id.rl_map);
        tv_Info = (TextView) findViewById(R.id.tv_Info);
        tv_no_img = (TextView) findViewById(R.id.tv_no_img);
        tv_Info.setTypeface(this.mainDelegate.getSemibold());
        tv_Info_Title = (TextView) findViewById(R.id.tv_Info_Title);
        tv_Info_Title.setTypeface(this.mainDelegate.getSemibold());
        wv_Content = (WebView) findViewById(R.id.wv_Content);
        img_map_image = (TouchImageView) findViewById(R.id.img_map_image);
        img_Close = (ImageView) findViewById(R.id.img_Close);
        img_Close.setOnClickListener(this);
        lv_Facility = (ListView) findViewById(R.id.lv_Facility);
        lv_Facility_grouping = (ListView) findViewById(R.id.lv_Facility_grouping);
        // The group list is shown first; lv_Facility only appears after a group with several
        // facilities is tapped.
        lv_Facility_grouping.setVisibility(View.VISIBLE);
        list_Booking = (ListView) findViewById(R.id.list_Booking);
        ArrayHeader = new ArrayList<>();
        Array_Facility = new ArrayList<>();
        // Positions here index jsonArray_Data2, the facilities of the group that was last tapped.
        lv_Facility.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The overlay is shown at once and the work runs 200 ms later on the main thread;
                // every path in run, including the catch, hides it again.
                showLoading();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Parsing the element's text gives a separate JSONObject, so nothing
                            // done here changes jsonArray_Data2.
                            JSONObject jsonObject = new JSONObject(jsonArray_Data2.getJSONObject(position).toString());
                            if (jsonObject != null) {
                                // Each extra is first set to "" and then overwritten when the key
                                // exists, so BookingActivity always gets a string for every key.
                                Intent intent = new Intent(Add_MyBooking_Activity2.this, BookingActivity.class);
                                intent.putExtra("ID", "");
                                if (jsonObject.has("id")) {
                                    intent.putExtra("ID", jsonObject.get("id").toString());
                                }
                                intent.putExtra("operating_hours_from", "");
                                if (jsonObject.has("operating_hours_from")) {
                                    intent.putExtra("operating_hours_from", jsonObject.get("operating_hours_from").toString());
                                }
                                intent.putExtra("operating_hours_to", "");
                                if (jsonObject.has("operating_hours_to")) {
                                    intent.putExtra("operating_hours_to", jsonObject.get("operating_hours_to").toString());
                                }
                                intent.putExtra("min_days_booking", "");
                                if (jsonObject.has("min_days_booking")) {
                                    intent.putExtra("min_days_booking", jsonObject.get("min_days_booking").toString());
                                }
                                intent.putExtra("agreement", "");
                                if (jsonObject.has("agreement")) {
                                    intent.putExtra("agreement", jsonObject.get("agreement").toString());
                                }
                                // Stays true unless some entry of booking_date_slot has a
                                // non-empty timeslot array. For
                                // [{"timeslot":[]},{"timeslot":["a"]}] the first entry is passed
                                // over, the second sets false and the labelled break stops the
                                // scan; a missing key or [] keeps it true.
                                boolean bln_noslot = true;
                                intent.putExtra("DATETIME", "");
                                if (jsonObject.has("booking_date_slot")) {
                                    // DATETIME carries the raw booking_date_slot JSON text, not a
                                    // parsed value.
                                    intent.putExtra("DATETIME", jsonObject.get("booking_date_slot").toString());
                                    // If booking_date_slot is not JSON array text, this throws;
                                    // the catch hides the overlay and nothing opens.
                                    JSONArray jsonArray = new JSONArray(jsonObject.get("booking_date_slot").toString());
                                    if (jsonArray != null && jsonArray.length() > 0) {
                                        Loop1:
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject jsonObject1 = new JSONObject(jsonArray.getJSONObject(i).toString());
                                            if (jsonObject1.has("timeslot")) {
                                                JSONArray jsonArray1 = new JSONArray(jsonObject1.get("timeslot").toString());
                                                if (jsonArray1 != null && jsonArray1.length() > 0) {
                                                    bln_noslot = false;
                                                    break Loop1;
                                                }
                                            }
                                        }
                                    }
                                }
                                intent.putExtra("NAME", "");
                                if (jsonObject.has("name")) {
                                    intent.putExtra("NAME", jsonObject.get("name").toString());
                                }
                                intent.putExtra("PICTURE", "");
                                if (jsonObject.has("picture")) {
                                    intent.putExtra("PICTURE", jsonObject.get("picture").toString());
                                }
                                dismissLoading();
                                // A facility with no time slot at all never opens BookingActivity;
                                // the user gets an alert instead.
                                if (bln_noslot) {
                                    mainDelegate.alertDialog(Add_MyBooking_Activity2.this, "No booking is required for this facility.\nClick 'i' for more info.");
                                } else {
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                                }
                            }
                        } catch (Exception e) {
                            dismissLoading();
                            e.printStackTrace();
                        }
                    }
                }, 200);
            }
        });
        // Positions here index jsonArray_Data, the filtered group list.
        lv_Facility_grouping.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                showLoading();
                try {
                    // getJSONArray throws if the group has no facilities key, which ends in the
                    // catch; groups kept by processData_New always had a non-empty one.
                    JSONObject jsonObject = new JSONObject(jsonArray_Data.getJSONObject(position).toString());
                    jsonArray_Data2 = new JSONArray();
                    // jsonArray_Data2 is replaced before the count check, so it points at this
                    // group's facilities on both branches.
                    jsonArray_Data2 = jsonObject.getJSONArray("facilities");
                    // A single-facility group builds the same extras as the lv_Facility listener
                    // from facilities[0], but runs at once rather than after a 200 ms delay.
                    if (jsonObject.getJSONArray("facilities").length() == 1) {
                        JSONObject jsonObject2 = new JSONObject(jsonArray_Data.getJSONObject(position).getJSONArray("facilities").getJSONObject(0).toString());
                        if (jsonObject2 != null) {
                            Intent intent = new Intent(Add_MyBooking_Activity2.this, BookingActivity.class);
                            intent.putExtra("ID", "");
                            if (jsonObject2.has("id")) {
                                intent.putExtra("ID", jsonObject2.get("id").toString());
                            }
                            intent.putExtra("operating_hours_from", "");
                            if (jsonObject2.has("operating_hours_from")) {
                                intent.putExtra("operating_hours_from", jsonObject2.get("operating_hours_from").toString());
                            }
                            intent.putExtra("operating_hours_to", "");
                            if (jsonObject2.has("operating_hours_to")) {
                                intent.putExtra("operating_hours_to", jsonObject2.get("operating_hours_to").toString());
                            }
                            intent.putExtra("min_days_booking", "");
                            if (jsonObject2.has("min_days_booking")) {
                                intent.putExtra("min_days_booking", jsonObject2.get("min_days_booking").toString());
                            }
                            intent.putExtra("agreement", "");
                            if (jsonObject2.has("agreement")) {
                                intent.putExtra("agreement", jsonObject2.get("agreement").toString());
                            }
                            boolean bln_noslot = true;
                            intent.putExtra("DATETIME", "");
                            if (jsonObject2.has("booking_date_slot")) {
                                intent.putExtra("DATETIME", jsonObject2.get("booking_date_slot").toString());
                                JSONArray jsonArray = new JSONArray(jsonObject2.get("booking_date_slot").toString());
                                if (jsonArray != null && jsonArray.length() > 0) {
                                    Loop1:
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject1 = new JSONObject(jsonArray.getJSONObject(i).toString());
                                        if (jsonObject1.has("timeslot")) {
                                            JSONArray jsonArray1 = new JSONArray(jsonObject1.get("timeslot").toString());
                                            if (jsonArray1 != null && jsonArray1.length() > 0) {
                                                bln_noslot = false;
                                                break Loop1;
                                            }
                                        }
                                    }
                                }
                            }
                            intent.putExtra("NAME", "");
                            if (jsonObject2.has("name")) {
                                intent.putExtra("NAME", jsonObject2.get("name").toString());
                            }
                            intent.putExtra("PICTURE", "");
                            if (jsonObject2.has("picture")) {
                                intent.putExtra("PICTURE", jsonObject2.get("picture").toString());
                            }
                            dismissLoading();
                            if (bln_noslot) {
                                mainDelegate.alertDialog(Add_MyBooking_Activity2.this, "No booking is required for this facility.\nClick 'i' for more info.");
                            } else {
                                startActivity(intent);
                                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                            }
                        }
                    } else {
                        // The overlay is hidden first, so it is already gone if getString throws
                        // for a group without a name.
                        dismissLoading();
                        tv_Title.setText(jsonObject.getString("name"));
                        // A new adapter over jsonArray_Data2, then the lists swap visibility;
                        // rl_backBtn reverses the swap.
                        mAdapter_New = new FacillityAdapter();
                        lv_Facility.setAdapter(mAdapter_New);
                        if (lv_Facility_grouping.getVisibility() == View.VISIBLE) {
                            lv_Facility_grouping.setVisibility(View.GONE);
                        }
                        if (lv_Facility.getVisibility() == View.GONE) {
                            lv_Facility.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    dismissLoading();
                    e.printStackTrace();
                }
            }
        });
        // Pull-to-refresh sends the request without showLoading; the swipe spinner is the only
        // indicator, and dismissLoading in onTaskDone or onError stops it.
        swipeView = (SwipeRefreshLayout) findViewById(R.id.swipeView);
        swipeView.setColorSchemeResources(R.color.colorPrimary1);
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mainDelegate.function.isConnect(Add_MyBooking_Activity2.this)) {
                    requestFacility_V2();
                } else {
                    // Offline, a snackbar is shown and the spinner is stopped after 1000 ms, as no
                    // request will end it.
                    Snackbar.make(findViewById(android.R.id.content), R.string.CONNECTION_ERROR1, Snackbar.LENGTH_LONG).show();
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
        // Both lists share one swipeView, so each list enables refresh only while it is scrolled
        // to its very top.
        lv_Facility.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The first visible row's top edge; with no rows it counts as 0. Scrolled 10 px
                // into row 0 gives -10, so refresh is disabled and a downward drag scrolls the
                // list instead.
                int topRowVerticalPosition = (lv_Facility == null || lv_Facility.getChildCount() == 0) ? 0 : lv_Facility.getChildAt(0).getTop();
                swipeView.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });
        lv_Facility_grouping.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int topRowVerticalPosition = (lv_Facility_grouping == null || lv_Facility_grouping.getChildCount() == 0) ? 0 : lv_Facility_grouping.getChildAt(0).getTop();
                swipeView.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });
        // Logs the page view through the AppDelegate.
        this.mainDelegate.sendFirebaseLogEvent("MyBooking Page", "Add MyBooking Page");
        processProperty();
        refreshFACILITY_V2();
    }

    /**
     * Reads only the first element of the stored CURRENT_PROPERTY array, since the loop bound is
     * 1. strFrom_ID keeps its old value when the store is empty, the array is empty, property_id
     * is missing or parsing fails.
     */
    private void processProperty() {
        String strData = this.mainDelegate.function.getData("CURRENT_PROPERTY");
        if (!strData.equals("")) {
            try {
                JSONArray ccp = new JSONArray(strData);
                if (ccp != null && ccp.length() > 0) {
                    for (int i = 0; i < 1; i++) {
                        JSONObject jsonProperty = new JSONObject(ccp.getJSONObject(i).toString());
                        if (jsonProperty != null) {
                            if (jsonProperty.has("property_id")) {
                                strFrom_ID = jsonProperty.get("property_id").toString();
                            }
                        }
                    }
                }
            } catch (Exception je) {
                je.printStackTrace();
            }
        }
    }

    /**
     * Online, the overlay is shown and the request sent; offline, the AppDelegate's no-connection
     * handling runs with code 2 and the stored reply is shown.
     */
    private void refreshFACILITY_V2() {
        if (this.mainDelegate.function.isConnect(Add_MyBooking_Activity2.this)) {
            showLoading();
            requestFacility_V2();
        } else {
            this.mainDelegate.function.noConnection(Add_MyBooking_Activity2.this, 2);
            noInternet();
        }
    }

    /**
     * Shows the stored reply with the same filtering as processData_New, but never sends a request
     * when nothing is stored.
     */
    private void noInternet() {
        String strData = mainDelegate.function.getData("FACILITY_V2");
        // Reset before parsing, so a failed or empty parse leaves no groups from an earlier load.
        jsonArray_Data = new JSONArray();
        if (!strData.equals("")) {
            try {
                JSONObject jsonobject = new JSONObject(strData);
                if (jsonobject != null) {
                    if (jsonobject.has("Data")) {
                        JSONArray jsonArray = new JSONArray(jsonobject.get("Data").toString());
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                // getString throws for an entry without property_id, which ends
                                // the whole parse in the catch with only the groups found so far
                                // kept.
                                if (jsonObject.getString("property_id").equals(strFrom_ID)) {
                                    JSONArray jsonArray1 = jsonObject.getJSONArray("facility_groups");
                                    if (jsonArray1 != null && jsonArray1.length() > 0) {
                                        for (int j = 0; j < jsonArray1.length(); j++) {
                                            // getJSONArray throws rather than returning null for a
                                            // group without facilities, which stops the parse.
                                            // Empty groups are dropped: groups A with two
                                            // facilities, B with none and C with one give [A, C].
                                            if (jsonArray1.getJSONObject(j).getJSONArray("facilities") != null) {
                                                if (jsonArray1.getJSONObject(j).getJSONArray("facilities").length() > 0) {
                                                    jsonArray_Data.put(jsonArray1.getJSONObject(j));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // With no groups left, the no-data text and refresh button are shown; otherwise
                // both are hidden.
                if (jsonArray_Data != null) {
                    if (jsonArray_Data.length() > 0) {
                        btn_Refresh.setVisibility(View.GONE);
                        tv_nodata.setVisibility(View.GONE);
                    } else {
                        btn_Refresh.setVisibility(View.VISIBLE);
                        tv_nodata.setVisibility(View.VISIBLE);
                    }
                }
                // The adapter is attached once; later loads only notify it, since it reads the
                // reassigned jsonArray_Data field directly.
                if (mAdapter_G == null) {
                    mAdapter_G = new Facillity_G_Adapter();
                    lv_Facility_grouping.setAdapter(mAdapter_G);
                } else {
                    mAdapter_G.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds jsonArray_Data from the stored FACILITY_V2 reply for the property in strFrom_ID, with
     * the same rules as noInternet. It differs only when nothing is stored: online it shows the
     * overlay and requests again, offline it runs the no-connection handling.
     */
    private void processData_New() {
        String strData = mainDelegate.function.getData("FACILITY_V2");
        jsonArray_Data = new JSONArray();
        if (!strData.equals("")) {
            try {
                JSONObject jsonobject = new JSONObject(strData);
                if (jsonobject != null) {
                    if (jsonobject.has("Data")) {
                        JSONArray jsonArray = new JSONArray(jsonobject.get("Data").toString());
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                if (jsonObject.getString("property_id").equals(strFrom_ID)) {
                                    JSONArray jsonArray1 = jsonObject.getJSONArray("facility_groups");
                                    if (jsonArray1 != null && jsonArray1.length() > 0) {
                                        for (int j = 0; j < jsonArray1.length(); j++) {
                                            if (jsonArray1.getJSONObject(j).getJSONArray("facilities") != null) {
                                                if (jsonArray1.getJSONObject(j).getJSONArray("facilities").length() > 0) {
                                                    jsonArray_Data.put(jsonArray1.getJSONObject(j));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (jsonArray_Data != null) {
                    if (jsonArray_Data.length() > 0) {
                        btn_Refresh.setVisibility(View.GONE);
                        tv_nodata.setVisibility(View.GONE);
                    } else {
                        btn_Refresh.setVisibility(View.VISIBLE);
                        tv_nodata.setVisibility(View.VISIBLE);
                    }
                }
                if (mAdapter_G == null) {
                    mAdapter_G = new Facillity_G_Adapter();
                    lv_Facility_grouping.setAdapter(mAdapter_G);
                } else {
                    mAdapter_G.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (mainDelegate.function.isConnect(Add_MyBooking_Activity2.this)) {
                showLoading();
                requestFacility_V2();
            } else {
                mainDelegate.function.noConnection(Add_MyBooking_Activity2.this, 2);
            }
        }
    }

    /**
     * Runs after onCreate too, so on first open with a stored reply the overlay shown by
     * refreshFACILITY_V2 is hidden here while the request is still running.
     */
    @Override
    public void onResume() {
        super.onResume();
        // ll_noInternet is looked up here but not read in this class.
        ll_noInternet = (LinearLayout) findViewById(R.id.ll_noInternet);
        String strData = this.mainDelegate.function.getData("FACILITY_V2");
        if (!strData.equals("")) {
            dismissLoading();
        }
        // With bln_Booking set, a fresh request is sent and onTaskDone finishes the screen after
        // storing it; offline the screen finishes at once.
        if (this.mainDelegate.bln_Booking) {
            if (this.mainDelegate.function.isConnect(Add_MyBooking_Activity2.this)) {
                showLoading();
                requestFacility_V2();
            } else {
                Exit_Activity();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (self == this) {
            self = null;
        }
        super.onDestroy();
    }

    /**
     * Tapping the info panel or its close icon hides the panel. The back button steps out one
     * level at a time: map view, then facility list back to groups, then finishing the activity.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_Content:
                rl_Content.setVisibility(View.GONE);
                break;
            case R.id.img_Close:
                rl_Content.setVisibility(View.GONE);
                break;
            case R.id.rl_backBtn:
                if (rl_map.getVisibility() == View.VISIBLE) {
                    rl_map.setVisibility(View.GONE);
                    swipeView.setVisibility(View.VISIBLE);
                    // The title is reset because opening a map can set it to the facility's name.
                    tv_Title.setText("Facility");
                } else {
                    if (lv_Facility.getVisibility() == View.VISIBLE) {
                        tv_Title.setText("Facility");
                        lv_Facility.setVisibility(View.GONE);
                        lv_Facility_grouping.setVisibility(View.VISIBLE);
                    } else {
                        Exit_Activity();
                    }
                }
                break;
        }
    }

    /**
     * Sends the token to the FACILITY_V2 endpoint from htAppInfo; onTaskDone recognises the reply
     * by comparing taskName with that same htAppInfo value. A failure while building the request
     * is only logged, so the overlay stays up.
     */
    private void requestFacility_V2() {
        try {
            JSONObject entityjsonobject = new JSONObject();
            entityjsonobject.put("api_token", this.mainDelegate.TOKEN);
            ZRService imgservice = new ZRService(true,
                    this.mainDelegate.LINK, this.mainDelegate.function.htAppInfo.get("FACILITY_V2").toString(),
                    entityjsonobject, Add_MyBooking_Activity2.this);
            imgservice.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With the info panel open, Back only closes it. Otherwise Back finishes at once, without the
     * map and list steps that rl_backBtn takes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            if (rl_Content.getVisibility() != View.VISIBLE) {
                Exit_Activity();
                return true;
            } else {
                rl_Content.setVisibility(View.GONE);
            }
        }
        return false;
    }

    /**
     * Finishes with the slide-right exit animation; used by both back paths and by the bln_Booking
     * flow.
     */
    private void Exit_Activity() {
        finish();
        overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
    }

    /**
     * Parses the reply and, for a successful FACILITY_V2 reply, stores it and redraws the groups.
     * Error replies show a dialog, and the session error codes log the user out.
     */
    @Override
    public void onTaskDone(String taskName, String response) {
        // Runs first, so every reply, including error replies, hides the overlay and stops the
        // swipe spinner.
        dismissLoading();
        try {
            JSONObject jsonMainNode = new JSONObject(response.toString());
            // A reply holding "noprocess" is ignored apart from hiding the overlay.
            if (!jsonMainNode.has("noprocess")) {
                // A top-level "error" is shown as a dialog and nothing is stored.
                if (jsonMainNode.has("error")) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(Add_MyBooking_Activity2.this);
                    builder.setTitle("Alert");
                    builder.setCancelable(false);
                    builder.setMessage(jsonMainNode.get("error").toString());
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                } else {
                    // Without a top-level "Data" key, nothing further happens.
                    if (jsonMainNode.has("Data")) {
                        JSONObject jsonobject = new JSONObject(response);
                        if (jsonobject != null) {
                            if (jsonobject.has("AppData")) {
                                JSONObject jsonData = new JSONObject(jsonobject.getString("AppData"));
                                if (jsonData.has("error_code")) {
                                    if (jsonData.get("error_code").toString().length() > 0) {
                                        // Error codes 22, 401 and 21 clear CCP_LOGIN and return
                                        // here, so the facility part of the response is never
                                        // processed. The logout dialog appears whether or not
                                        // AppData has a message key.
                                        if (jsonData.get("error_code").toString().equals("22") ||
                                                jsonData.get("error_code").toString().equals("401") ||
                                                jsonData.get("error_code").toString().equals("21")) {
                                            mainDelegate.function.updateData("CCP_LOGIN", "");
                                            String strError = "";
                                            if (jsonData.has("message")) {
                                                // The message is read as a JSON array and its first
                                                // element shown; with no usable message the
                                                // Session_Expired text is used.
                                                JSONArray jsonError = new JSONArray(jsonData.get("message").toString());
                                                if (jsonError != null && jsonError.length() > 0) {
                                                    strError = jsonError.get(0).toString();
                                                }
                                            }
                                            if (strError.equals("")) {
                                                strError = getString(R.string.Session_Expired);
                                            }
                                            mainDelegate.alertDialog1(Add_MyBooking_Activity2.this, "Alert", strError, "OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    // The logout only runs after the user taps OK.
                                                    mainDelegate.processLogout(null, Add_MyBooking_Activity2.this);
                                                }
                                            });
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                        // Only the FACILITY_V2 reply is handled; other task names fall through.
                        if (taskName.equals(mainDelegate.function.htAppInfo.get("FACILITY_V2").toString())) {
                            JSONObject jsonResult = new JSONObject(response.toString());
                            if (jsonResult != null) {
                                if (jsonResult.has("AppData")) {
                                    JSONObject jsonData = new JSONObject(jsonResult.get("AppData").toString());
                                    if (jsonData.has("status")) {
                                        if (jsonData.get("status").toString().equals("success")) {
                                            // The reply must be stored before processData_New,
                                            // which reads it back from the store rather than from
                                            // this response.
                                            mainDelegate.function.updateData("FACILITY_V2", response.toString());
                                            // When bln_Booking is set, as by onResume, the screen
                                            // finishes instead of redrawing.
                                            if (!mainDelegate.bln_Booking) {
                                                processData_New();
                                            } else {
                                                Exit_Activity();
                                            }
                                        } else {
                                            // A non-success status shows the first message; an
                                            // empty message array shows an empty alert, and
                                            // without a message key nothing is shown.
                                            if (jsonData.has("message")) {
                                                JSONArray jsonArray = new JSONArray(jsonData.get("message").toString());
                                                if (jsonArray != null && jsonArray.length() > 0) {
                                                    mainDelegate.alertDialog(Add_MyBooking_Activity2.this, jsonArray.get(0).toString());
                                                } else {
                                                    mainDelegate.alertDialog(Add_MyBooking_Activity2.this, "");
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
            // Any parse failure also shows the exception text in an alert.
            e.printStackTrace();
            dismissLoading();
            mainDelegate.alertDialog(Add_MyBooking_Activity2.this, e.toString());
        }
    }

    /**
     * Error "500" gets the CONNECTION_ERROR3 text; any other error gets CONNECTION_ERROR1.
     */
    @Override
    public void onError(String taskName, String error) {
        dismissLoading();
        if (error.equals("500")) {
            this.mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR3));
        } else {
            this.mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR1));
        }
    }

    /**
     * Adapter over Array_Facility; its info and map icons both fill the info panel with the row's
     * name and description.
     */
    @SuppressLint("InflateParams")
    public class BookingAdapter extends BaseAdapter {
        // LayoutInflater used to get the Layout XML file
        private LayoutInflater mInflater;

        // Constructor
        BookingAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            if (Array_Facility != null) {
                return Array_Facility.size();
            } else {
                return 0;
            }
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        // create a new view for each item referenced by the Adapter
        public View getView(final int position, View convertView, ViewGroup parent) {

            final View vi;
            // convertView is ignored, so each call inflates a new row.
            vi = mInflater.inflate(R.layout.list_booking_item, null);
            final ViewHolder holder = new ViewHolder();

            holder.img_Image = (ImageView) vi.findViewById(R.id.img_Image);
            holder.img_Info = (ImageView) vi.findViewById(R.id.img_Info);
            holder.img_map = (ImageView) vi.findViewById(R.id.img_map);
            holder.tv_Title = (TextView) vi.findViewById(R.id.tv_Title);
            holder.tv_Time = (TextView) vi.findViewById(R.id.tv_Time);
            holder.tv_Title.setTypeface(mainDelegate.getBold());
            holder.tv_Time.setTypeface(mainDelegate.getRegular());

            // An empty image string skips the download and leaves the layout's own image.
            if (Array_Facility.get(position).get("image").toString().length() > 0) {
                mainDelegate.function.download_Image(Add_MyBooking_Activity2.this, Array_Facility.get(position).get("image").toString(), holder.img_Image, 0);
            }
            holder.tv_Title.setText(Array_Facility.get(position).get("name").toString());
            holder.tv_Time.setText("Operating hours : " + Array_Facility.get(position).get("operating_hours_from").toString() + " - " + Array_Facility.get(position).get("operating_hours_to").toString());

            holder.img_Info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tv_Info_Title.setText(Array_Facility.get(position).get("name").toString());
                    String htmlString = Array_Facility.get(position).get("description").toString();
                    wv_Content.getSettings().setJavaScriptEnabled(true);
                    // The description is rendered as HTML with a null base URL, then the info
                    // panel is made visible if it was hidden.
                    wv_Content.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);
                    if (rl_Content != null) {
                        if (rl_Content.getVisibility() == View.GONE) {
                            rl_Content.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

            holder.img_map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tv_Info_Title.setText(Array_Facility.get(position).get("name").toString());
                    String htmlString = Array_Facility.get(position).get("description").toString();
                    wv_Content.getSettings().setJavaScriptEnabled(true);
                    wv_Content.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);
                    if (rl_Content != null) {
                        if (rl_Content.getVisibility() == View.GONE) {
                            rl_Content.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
            return vi;
        }

        class ViewHolder {
            ImageView img_Image, img_Info, img_map;
            TextView tv_Title, tv_Time;
        }
    }

    /**
     * Adapter over jsonArray_Data2, the facilities of the tapped group; getCount reads the field
     * each time, so it follows whatever array is current.
     */
    @SuppressLint("InflateParams")
    public class FacillityAdapter extends BaseAdapter {
        // LayoutInflater used to get the Layout XML file
        private LayoutInflater mInflater;

        // Constructor
        FacillityAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            if (jsonArray_Data2 != null) {
                return jsonArray_Data2.length();
            } else {
                return 0;
            }
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        // create a new view for each item referenced by the Adapter
        public View getView(final int position, View convertView, ViewGroup parent) {
            final View vi;
            // convertView is ignored, so each call inflates a new row.
            vi = mInflater.inflate(R.layout.list_booking_item, null);
            final ViewHolder holder = new ViewHolder();
            holder.img_Image = (ImageView) vi.findViewById(R.id.img_Image);
            holder.img_Info = (ImageView) vi.findViewById(R.id.img_Info);
            holder.tv_Title = (TextView) vi.findViewById(R.id.tv_Title);
            holder.tv_Time = (TextView) vi.findViewById(R.id.tv_Time);
            holder.tv_Title.setTypeface(mainDelegate.getBold());
            holder.tv_Time.setTypeface(mainDelegate.getRegular());
            holder.img_map = (ImageView) vi.findViewById(R.id.img_map);
            try {
                JSONObject jsonObject2 = new JSONObject(jsonArray_Data2.getJSONObject(position).toString());
                if (jsonObject2.has("picture")) {
                    // Unlike the other adapters, the picture is downloaded with
                    // R.drawable.placeholder as the last argument.
                    mainDelegate.function.download_Image(Add_MyBooking_Activity2.this, jsonObject2.get("picture").toString(), holder.img_Image, R.drawable.placeholder);
                }
                if (jsonObject2.has("name")) {
                    // Names of 50 characters or more are cut: a 60-character name shows its first
                    // 50 characters plus "...", 53 in all, and a name of exactly 50 is cut too.
                    if (jsonObject2.get("name").toString().length() < 50) {
                        holder.tv_Title.setText(jsonObject2.get("name").toString());
                    } else {
                        holder.tv_Title.setText(jsonObject2.get("name").toString().substring(0, 50) + "...");
                    }
                }
                // The hours line is set only when both keys exist, otherwise the layout's text
                // stays.
                if (jsonObject2.has("operating_hours_from") && jsonObject2.has("operating_hours_to")) {
                    holder.tv_Time.setText("Operating hours : " + jsonObject2.get("operating_hours_from").toString() + " - " + jsonObject2.get("operating_hours_to").toString());
                }
            } catch (Exception le) {
                // A bad element is only logged, leaving the row's texts as inflated.
                le.printStackTrace();
            }
            holder.img_Info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The element is read again at click time, not captured when the row was
                        // built.
                        JSONObject jsonObject2 = new JSONObject(jsonArray_Data2.getJSONObject(position).toString());
                        if (jsonObject2 != null) {
                            if (jsonObject2.has("name")) {
                                tv_Info_Title.setText(jsonObject2.get("name").toString());
                            }
                            if (jsonObject2.has("description")) {
                                String htmlString = jsonObject2.get("description").toString();
                                wv_Content.getSettings().setJavaScriptEnabled(true);
                                wv_Content.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);
                            }
                            if (rl_Content != null) {
                                if (rl_Content.getVisibility() == View.GONE) {
                                    rl_Content.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            holder.img_map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The map view opens before location_image is checked, so a facility
                        // without one still shows it, with tv_no_img visible.
                        rl_map.setVisibility(View.VISIBLE);
                        swipeView.setVisibility(View.GONE);
                        JSONObject jsonObject2 = new JSONObject(jsonArray_Data2.getJSONObject(position).toString());
                        tv_no_img.setVisibility(View.GONE);
                        if (jsonObject2 != null) {
                            if (jsonObject2.has("location_image")) {
                                if (jsonObject2.getString("location_image").equals("")) {
                                    tv_no_img.setVisibility(View.VISIBLE);
                                } else {
                                    // The title changes to the facility name only when a location
                                    // image exists; rl_backBtn resets it to "Facility".
                                    tv_Title.setText(jsonObject2.get("name").toString());
                                    mainDelegate.function.download_Image(Add_MyBooking_Activity2.this, jsonObject2.get("location_image").toString(), img_map_image, 0);
                                }
                            } else {
                                tv_no_img.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            return vi;
        }

        class ViewHolder {
            ImageView img_Image, img_Info, img_map;
            TextView tv_Title, tv_Time;
        }
    }

    /**
     * Adapter over jsonArray_Data; a single-facility group is drawn as that facility, a larger
     * group as itself.
     */
    @SuppressLint("InflateParams")
    public class Facillity_G_Adapter extends BaseAdapter {
        // LayoutInflater used to get the Layout XML file
        private LayoutInflater mInflater;

        // Constructor
        Facillity_G_Adapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            if (jsonArray_Data != null) {
                return jsonArray_Data.length();
            } else {
                return 0;
            }
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        // create a new view for each item referenced by the Adapter
        public View getView(final int position, View convertView, ViewGroup parent) {
            final View vi;
            // convertView is ignored, so each call inflates a new row.
            vi = mInflater.inflate(R.layout.list_booking_item, null);
            final ViewHolder holder = new ViewHolder();
            holder.img_Image = (ImageView) vi.findViewById(R.id.img_Image);
            holder.img_Info = (ImageView) vi.findViewById(R.id.img_Info);
            holder.tv_Title = (TextView) vi.findViewById(R.id.tv_Title);
            holder.tv_Time = (TextView) vi.findViewById(R.id.tv_Time);
            holder.tv_Title.setTypeface(mainDelegate.getBold());
            holder.tv_Time.setTypeface(mainDelegate.getRegular());
            holder.img_map = (ImageView) vi.findViewById(R.id.img_map);
            try {
                JSONObject jsonObject2 = new JSONObject();
                // A group with a single facility is shown as that facility
                if (jsonArray_Data.getJSONObject(position).getJSONArray("facilities").length() == 1) {
                    jsonObject2 = new JSONObject(jsonArray_Data.getJSONObject(position).getJSONArray("facilities").getJSONObject(0).toString());
                } else {
                    // A group with several facilities shows its own image and name, hides the info
                    // and map icons, and shows a count such as "3 Locations". If the group itself
                    // has both hour keys, the hours line below replaces that count.
                    jsonObject2 = new JSONObject(jsonArray_Data.getJSONObject(position).toString());
                    holder.img_Info.setVisibility(View.GONE);
                    holder.tv_Time.setText(jsonArray_Data.getJSONObject(position).getJSONArray("facilities").length() + " Locations");
                    holder.img_map.setVisibility(View.GONE);
                }
                // An image key is preferred and downloaded without a placeholder; otherwise the
                // picture key is used with R.drawable.placeholder.
                if (jsonObject2.has("image")) {
                    mainDelegate.function.download_Image(Add_MyBooking_Activity2.this, jsonObject2.get("image").toString(), holder.img_Image, 0);
                } else {
                    if (jsonObject2.has("picture")) {
                        mainDelegate.function.download_Image(Add_MyBooking_Activity2.this, jsonObject2.get("picture").toString(), holder.img_Image, R.drawable.placeholder);
                    }
                }
                if (jsonObject2.has("name")) {
                    if (jsonObject2.get("name").toString().length() < 50) {
                        holder.tv_Title.setText(jsonObject2.get("name").toString());
                    } else {
                        holder.tv_Title.setText(jsonObject2.get("name").toString().substring(0, 50) + "...");
                    }
                }
                if (jsonObject2.has("operating_hours_from") && jsonObject2.has("operating_hours_to")) {
                    holder.tv_Time.setText("Operating hours : " + jsonObject2.get("operating_hours_from").toString() + " - " + jsonObject2.get("operating_hours_to").toString());
                }
            } catch (Exception le) {
                le.printStackTrace();
            }
            holder.img_Info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Always reads facilities[0]; the info and map icons are hidden on rows
                        // for larger groups, so they are clicked only on single-facility rows.
                        JSONObject jsonObject2 = new JSONObject(jsonArray_Data.getJSONObject(position).getJSONArray("facilities").getJSONObject(0).toString());
                        if (jsonObject2 != null) {
                            if (jsonObject2.has("name")) {
                                tv_Info_Title.setText(jsonObject2.get("name").toString());
                            }
                            if (jsonObject2.has("description")) {
                                String htmlString = jsonObject2.get("description").toString();
                                wv_Content.getSettings().setJavaScriptEnabled(true);
                                wv_Content.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);
                            }
                            if (rl_Content != null) {
                                if (rl_Content.getVisibility() == View.GONE) {
                                    rl_Content.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            holder.img_map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The previous map image is cleared first, so an earlier facility's image
                        // is not left showing.
                        img_map_image.setImageDrawable(null);
                        JSONObject jsonObject2 = new JSONObject(jsonArray_Data.getJSONObject(position).getJSONArray("facilities").getJSONObject(0).toString());
                        tv_no_img.setVisibility(View.GONE);
                        if (jsonObject2 != null) {
                            if (jsonObject2.has("location_image")) {
                                // Here the map view opens only for a non-empty location_image; an
                                // empty one shows an alert instead, and a missing key only makes
                                // tv_no_img visible.
                                if (jsonObject2.getString("location_image").equals("")) {
                                    tv_no_img.setVisibility(View.VISIBLE);
                                    mainDelegate.alertDialog(Add_MyBooking_Activity2.this, "No image available.");
                                } else {
                                    rl_map.setVisibility(View.VISIBLE);
                                    swipeView.setVisibility(View.GONE);
                                    tv_Title.setText(jsonObject2.get("name").toString());
                                    mainDelegate.function.download_Image(Add_MyBooking_Activity2.this, jsonObject2.get("location_image").toString(), img_map_image, 0);
                                }
                            } else {
                                tv_no_img.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            return vi;
        }

        class ViewHolder {
            ImageView img_Image, img_Info, img_map;
            TextView tv_Title, tv_Time, tv_no_img;
        }
    }

    /**
     * The visibility check makes repeated calls harmless.
     */
    private void showLoading() {
        if (rl_Loading.getVisibility() == View.GONE) {
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also stops the swipe spinner, so one call ends both the full-screen overlay and a
     * pull-to-refresh.
     */
    private void dismissLoading() {
        if (rl_Loading.getVisibility() == View.VISIBLE) {
            rl_Loading.setVisibility(View.GONE);
        }
        if (swipeView != null) {
            if (swipeView.isRefreshing()) {
                swipeView.setRefreshing(false);
            }
        }
    }
}
