/*
 * Shows the facilities of the current property that a resident can book, and opens a booking
 * screen for the one tapped. onCreate wires the views, reads the property id from stored
 * CURRENT_PROPERTY data and asks the server for the facility list through ZRService. onTaskDone
 * caches a successful reply under FACILITY. processData_New then filters that cache by property id
 * into jsonArray_Data, which backs both FacillityAdapter and onItemClick. Flags on the shared
 * AppDelegate steer the flow: bln_Booking makes the screen refetch and close, and bln_fromBanner
 * opens one chosen facility straight away.
 */
package com.galvitia.c2c.MyBooking;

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
import org.json.JSONObject;

/**
 * Acts as its own click, list-item and network-callback listener, so every tap and every ZRService
 * reply arrives in the methods below.
 */
public class Add_MyBooking_Activity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, ZRService.OnTaskDoneListener {

    private SwipeRefreshLayout swipeView;
    private RelativeLayout rl_Loading;
    private ImageView img_Back;
    private TextView tv_Title, tv_nodata;
    private Button btn_Refresh;
    private RelativeLayout rl_backBtn;

    /**
     * Property id taken from the first CURRENT_PROPERTY entry. It stays empty when none is stored,
     * and then only facilities whose property_id is also empty pass the filter in processData_New.
     */
    private String strFrom_ID = "";
    private String strUnit_ID = "";
    private ArrayList<SimpleSectionedListAdapter.Section> ArrayHeader = null;
    private BookingAdapter mAdapter = null;
    private ListView list_Booking;
    private LinearLayout ll_noInternet;

    private String strProperty = "";
    /**
     * Facilities of the current property in server order; row positions in lv_Facility index
     * straight into it, which onItemClick relies on.
     */
    private JSONArray jsonArray_Data = null;

    /**
     * Points at the live instance so other code can reach it; onDestroy clears it only while it
     * still points here.
     */
    public static Activity self;

    private ImageView img_Close;

    private TouchImageView img_map_image;

    private WebView wv_Content;

    private RelativeLayout rl_Content;

    private TextView tv_Info_Title, tv_Info;
    private ListView lv_Facility;

    /**
     * Backs BookingAdapter, which reads each facility map by key; init starts it as an empty list.
     */
    private ArrayList<HashMap> Array_Facility = null;
    private FacillityAdapter mAdapter_New = null;
    private AppDelegate mainDelegate;

    private RelativeLayout rl_map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_mybooking_activity);
        // AppDelegate is the Application object shared by all screens; its activity field is set
        // to this screen so shared helpers act on it.
        mainDelegate = (AppDelegate) getApplication();
        mainDelegate.activity = this;
        self = this;
        init();
    }

    /**
     * Binds views and listeners, then reads the property and starts the first fetch; it runs once
     * per onCreate.
     */
    private void init() {
        rl_Loading = findViewById(R.id.rl_Loading);
        rl_Loading.setOnClickListener(this);
        tv_nodata = findViewById(R.id.tv_nodata);
        btn_Refresh = findViewById(R.id.btn_Refresh);

        rl_backBtn = (RelativeLayout) findViewById(R.id.rl_backBtn);
        rl_backBtn.setOnClickListener(this);

        rl_Content = findViewById(R.id.rl_Content);
        rl_Content.setOnClickListener(this);

        tv_Title = (TextView) findViewById(R.id.tv_Title);
        tv_Title.setTypeface(mainDelegate.getRegular());

        // The back icon is swapped for every app variant except COMMUDESK, which keeps the
        // layout's own drawable.
        if (!mainDelegate.APP.equals("COMMUDESK")) {
            img_Back = (ImageView) findViewById(R.id.img_Back);
            img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
        }

        rl_map = findViewById(R.id.rl_map);
        tv_Info = (TextView) findViewById(R.id.tv_Info);
        tv_Info.setTypeface(mainDelegate.getSemibold());
        tv_Info_Title = (TextView) findViewById(R.id.tv_Info_Title);
        tv_Info_Title.setTypeface(mainDelegate.getSemibold());

        wv_Content = (WebView) findViewById(R.id.wv_Content);
        img_map_image = (TouchImageView) findViewById(R.id.img_map_image);

        img_Close = (ImageView) findViewById(R.id.img_Close);
        img_Close.setOnClickListener(this);

        lv_Facility = (ListView) findViewById(R.id.lv_Facility);

        list_Booking = (ListView) findViewById(R.id.list_Booking);

        lv_Facility.setVisibility(View.VISIBLE);
        ArrayHeader = new ArrayList<SimpleSectionedListAdapter.Section>();
        Array_Facility = new ArrayList<>();

        lv_Facility.setOnItemClickListener(this);

        swipeView = findViewById(R.id.swipeView);
        swipeView.setColorSchemeResources(R.color.colorPrimary1);
        // Pull-to-refresh refetches without the loading overlay. Offline, it shows a snackbar and
        // stops the spinner a second later, since no reply will arrive to stop it through
        // dismissLoading.
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                                           @Override
                                           public void onRefresh() {

                                               if (mainDelegate.function.isConnect(Add_MyBooking_Activity.this)) {

                                                   requestFacility();

                                               } else {

                                                   Snackbar.make(findViewById(android.R.id.content), R.string.CONNECTION_ERROR1, Snackbar.LENGTH_LONG).show();

                                                   new Handler().postDelayed(new Runnable() {
                                                       @Override
                                                       public void run() {
                                                           if (swipeView == null) return;
                                                           if (swipeView.isRefreshing())
                                                               swipeView.setRefreshing(false);
                                                       }
                                                   }, 1000);

                                               }

                                           }

                                       }
        );

        lv_Facility.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Top of the first visible row in pixels, or 0 when the list has no child views
                // yet.
                int topRowVerticalPosition = (lv_Facility == null || lv_Facility.getChildCount() == 0) ? 0 : lv_Facility.getChildAt(0).getTop();

                // Pull-to-refresh is enabled only when the list sits fully at its top, so dragging
                // down mid-list scrolls instead of refreshing; with first row 0 but its top at
                // -12, it stays disabled.
                swipeView.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);

            }
        });

        mainDelegate.sendFirebaseLogEvent("MyBooking Page", "Add MyBooking Page");

        // The property id must be read before the fetch, because processData_New filters by it
        // when the reply comes in.
        processProperty();
        refreshFACILITY();

    }

    /**
     * Parses the stored CURRENT_PROPERTY JSON array and keeps the property_id of its first entry
     * only; an empty value, an empty array or a parse failure leaves strFrom_ID unchanged.
     */
    private void processProperty() {
        String strPROPERTY = mainDelegate.function.getData("CURRENT_PROPERTY");

        if (!strPROPERTY.equals("")) {
            try {
                JSONArray arr = new JSONArray(strPROPERTY);

                if (arr.length() > 0) {
                    JSONObject obj = new JSONObject(arr.getJSONObject(0).toString());

                    if (obj.has("property_id")) {

                        strFrom_ID = obj.get("property_id").toString();

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens BookingActivity for the tapped row only when the resident has Create rights on
     * BOOK_MGMT; otherwise a blocking alert is shown. Each extra is first set to an empty string
     * and then overwritten when the key exists, so BookingActivity always receives every key.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (mainDelegate.ResidentACLsChecking(Add_MyBooking_Activity.this, "BOOK_MGMT", "Create")) {
            try {
                // position indexes jsonArray_Data, matching the order in which FacillityAdapter
                // draws the rows.
                JSONObject jsonResponse = new JSONObject(jsonArray_Data.getJSONObject(position).toString());

                Intent i = new Intent(Add_MyBooking_Activity.this, BookingActivity.class);
                i.putExtra("ID", "");
                if (jsonResponse.has("id")) {
                    i.putExtra("ID", jsonResponse.get("id").toString());
                }

                i.putExtra("operating_hours_from", "");

                if (jsonResponse.has("operating_hours_from")) {

                    i.putExtra("operating_hours_from", jsonResponse.get("operating_hours_from").toString());

                }

                i.putExtra("operating_hours_to", "");

                if (jsonResponse.has("operating_hours_to")) {

                    i.putExtra("operating_hours_to", jsonResponse.get("operating_hours_to").toString());

                }

                i.putExtra("min_days_booking", "");

                if (jsonResponse.has("min_days_booking")) {

                    i.putExtra("min_days_booking", jsonResponse.get("min_days_booking").toString());

                }

                i.putExtra("agreement", "");

                if (jsonResponse.has("agreement")) {

                    i.putExtra("agreement", jsonResponse.get("agreement").toString());

                }

                i.putExtra("DATETIME", "");

                // Stays true unless some entry of booking_date_slot has a non-empty timeslot
                // array. For [{timeslot:[]},{timeslot:[09:00]}] the second entry sets it false and
                // the loop stops; a missing booking_date_slot keeps it true.
                boolean blnDateTime = true;

                if (jsonResponse.has("booking_date_slot")) {

                    i.putExtra("DATETIME", jsonResponse.get("booking_date_slot").toString());

                    JSONArray arr = new JSONArray(jsonResponse.get("booking_date_slot").toString());

                    if (arr.length() > 0) {
                        for (int x = 0; x < arr.length(); x++) {
                            JSONObject jobj = new JSONObject(arr.getJSONObject(x).toString());
                            if (jobj.has("timeslot")) {
                                JSONArray arrTimeSlot = new JSONArray(jobj.get("timeslot").toString());
                                if (arrTimeSlot.length() > 0) {
                                    blnDateTime = false;
                                    break;
                                }
                            }
                        }
                    }

                }

                i.putExtra("NAME", "");

                if (jsonResponse.has("name")) {

                    i.putExtra("NAME", jsonResponse.get("name").toString());

                }

                i.putExtra("PICTURE", "");

                if (jsonResponse.has("picture")) {

                    i.putExtra("PICTURE", jsonResponse.get("picture").toString());

                }

                // A facility with no time slot at all gets an alert instead of a booking screen,
                // and the intent built above is dropped.
                if (blnDateTime) {

                    mainDelegate.alertDialog(Add_MyBooking_Activity.this, "No booking is required for this facility.\nClick 'i' for more info.");

                } else {

                    startActivity(i);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            mainDelegate.alertDialog1(Add_MyBooking_Activity.this, "Alert", getString(R.string.block), "OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

        }

    }

    /**
     * First load: when online, it shows the overlay and fetches; offline, it hands over to the
     * shared no-connection handling, passing 2 as given.
     */
    private void refreshFACILITY() {

        if (mainDelegate.function.isConnect(Add_MyBooking_Activity.this)) {
            showLoading();
            requestFacility();
        } else {
            mainDelegate.function.noConnection(Add_MyBooking_Activity.this, 2);
        }

    }

    /**
     * Rebuilds jsonArray_Data from the cached FACILITY reply, keeping only entries whose
     * property_id equals strFrom_ID, then binds a new FacillityAdapter. An empty cache triggers a
     * fresh fetch instead; its reply comes back through onTaskDone, which calls this method again.
     */
    private void processData_New() {

        String strResponse = mainDelegate.function.getData("FACILITY");

        // A new array is made on every call, so rows from an earlier reply never mix in.
        jsonArray_Data = new JSONArray();

        if (!strResponse.equals("")) {

            try {
                JSONObject jsonResponse = new JSONObject(strResponse);

                if (jsonResponse.has("Data")) {

                    JSONArray arr = new JSONArray(jsonResponse.get("Data").toString());

                    for (int i = 0; i < arr.length(); i++) {

                        JSONObject jobj = arr.getJSONObject(i);

                        // getString throws when an entry has no property_id, which jumps to the
                        // catch below and leaves the list unbound for this pass.
                        if (jobj.getString("property_id").equals(strFrom_ID)) {
                            jsonArray_Data.put(jobj);
                        }

                    }
                }

                // The refresh button shows only when the property has no facilities; tv_nodata is
                // toggled the same way from the adapter count just after.
                if (jsonArray_Data != null) {

                    if (jsonArray_Data.length() > 0) {
                        btn_Refresh.setVisibility(View.GONE);
                    } else {
                        btn_Refresh.setVisibility(View.VISIBLE);
                    }

                }

                mAdapter_New = new FacillityAdapter();

                if (mAdapter_New.getCount() != 0) {
                    tv_nodata.setVisibility(View.GONE);
                } else {
                    tv_nodata.setVisibility(View.VISIBLE);
                }

                lv_Facility.setAdapter(mAdapter_New);

                // When arriving from a banner, the facility whose id equals str_fromBanner_value
                // opens with the same extras and time-slot rule as onItemClick, but without the
                // BOOK_MGMT rights check that onItemClick makes.
                if (mainDelegate.bln_fromBanner) {

                    // search all facilities without replacing the list's data
                    JSONArray jsonArray = new JSONObject(mainDelegate.function.getData("FACILITY")).getJSONArray("Data");

                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject jsonResponse_new = new JSONObject(jsonArray.getJSONObject(i).toString());

                        if (jsonResponse_new.getString("id").equals(mainDelegate.str_fromBanner_value)) {

                            Intent i1 = new Intent(Add_MyBooking_Activity.this, BookingActivity.class);
                            i1.putExtra("ID", "");
                            if (jsonResponse_new.has("id")) {
                                i1.putExtra("ID", jsonResponse_new.get("id").toString());
                            }

                            i1.putExtra("operating_hours_from", "");

                            if (jsonResponse_new.has("operating_hours_from")) {

                                i1.putExtra("operating_hours_from", jsonResponse_new.get("operating_hours_from").toString());

                            }

                            i1.putExtra("operating_hours_to", "");

                            if (jsonResponse_new.has("operating_hours_to")) {

                                i1.putExtra("operating_hours_to", jsonResponse_new.get("operating_hours_to").toString());

                            }

                            i1.putExtra("min_days_booking", "");

                            if (jsonResponse_new.has("min_days_booking")) {

                                i1.putExtra("min_days_booking", jsonResponse_new.get("min_days_booking").toString());

                            }

                            i1.putExtra("agreement", "");

                            if (jsonResponse_new.has("agreement")) {

                                i1.putExtra("agreement", jsonResponse_new.get("agreement").toString());

                            }

                            i1.putExtra("DATETIME", "");

                            boolean blnDateTime = true;

                            if (jsonResponse_new.has("booking_date_slot")) {

                                i1.putExtra("DATETIME", jsonResponse_new.get("booking_date_slot").toString());

                                JSONArray arr = new JSONArray(jsonResponse_new.get("booking_date_slot").toString());

                                if (arr.length() > 0) {
                                    for (int x = 0; x < arr.length(); x++) {
                                        JSONObject jobj = new JSONObject(arr.getJSONObject(x).toString());
                                        if (jobj.has("timeslot")) {
                                            JSONArray arrTimeSlot = new JSONArray(jobj.get("timeslot").toString());
                                            if (arrTimeSlot.length() > 0) {
                                                blnDateTime = false;
                                                break;
                                            }
                                        }
                                    }
                                }

                            }

                            i1.putExtra("NAME", "");

                            if (jsonResponse_new.has("name")) {

                                i1.putExtra("NAME", jsonResponse_new.get("name").toString());

                            }

                            i1.putExtra("PICTURE", "");

                            if (jsonResponse_new.has("picture")) {

                                i1.putExtra("PICTURE", jsonResponse_new.get("picture").toString());

                            }

                            if (blnDateTime) {

                                mainDelegate.alertDialog(Add_MyBooking_Activity.this, "No booking is required for this facility.\nClick 'i' for more info.");

                            } else {

                                // The banner flag is cleared only when the booking screen opens;
                                // after the no-slot alert it stays set, so the next
                                // processData_New call repeats the lookup.
                                mainDelegate.bln_fromBanner = false;

                                startActivity(i1);
                                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

                            }

                        }

                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {

            if (mainDelegate.function.isConnect(Add_MyBooking_Activity.this)) {
                showLoading();
                requestFacility();
            } else {
                mainDelegate.function.noConnection(Add_MyBooking_Activity.this, 2);
            }

        }

    }

    /**
     * When bln_Booking is set, the cached list is refetched and onTaskDone then closes the screen
     * after caching it; offline, the screen closes right away.
     */
    @Override
    public void onResume() {
        super.onResume();
        ll_noInternet = (LinearLayout) findViewById(R.id.ll_noInternet);

        if (mainDelegate.bln_Booking) {

            if (mainDelegate.function.isConnect(Add_MyBooking_Activity.this)) {
                showLoading();
                requestFacility();
            } else {
                Exit_Activity();
            }

        }

    }

    /**
     * Back first closes the map panel and restores the list; only a back tap with the map hidden
     * leaves the screen. Tapping the info panel or its close icon hides that panel.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {


            case R.id.rl_backBtn:
                if (rl_map.getVisibility() == View.VISIBLE) {
                    rl_map.setVisibility(View.GONE);
                    swipeView.setVisibility(View.VISIBLE);
                } else {
                    Exit_Activity();
                }
                break;

            case R.id.img_Close:
                rl_Content.setVisibility(View.GONE);
                break;

            case R.id.rl_Content:
                rl_Content.setVisibility(View.GONE);
                break;

        }

    }

    /**
     * Posts the stored api token to the FACILITY endpoint named in htAppInfo; onTaskDone handles
     * only a reply whose task name equals that same value.
     */
    private void requestFacility() {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("api_token", mainDelegate.TOKEN);

            ZRService zRService = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("FACILITY").toString(), jsonParam, this);
            zRService.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hardware back leaves the screen when the info panel is hidden; when the panel is showing,
     * back hides it instead.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            if (rl_Content.getVisibility() != View.VISIBLE) {
                Exit_Activity();
                return true;
            } else {
                rl_Content.setVisibility(View.GONE);
                return false;
            }
        }

        return false;
    }

    /**
     * All exits go through here, so each one plays the same slide-right transition.
     */
    private void Exit_Activity() {
        finish();
        overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
    }

    @Override
    protected void onDestroy() {
        if (self == this) {
            self = null;
        }
        super.onDestroy();
    }

    /**
     * Handles each ZRService reply in turn: a noprocess key ignores it, an error key shows it in a
     * dialog, and otherwise the session and facility checks run, but only when the reply has a
     * Data key. Any parse failure hides the overlay and shows the exception text in an alert.
     */
    public void onTaskDone(String taskName, String result) {

        dismissLoading();

        try {

            JSONObject jsonResponse = new JSONObject(result.toString());

            if (!jsonResponse.has("noprocess")) {

                if (jsonResponse.has("error")) {

                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                    builder.setTitle("Alert");
                    builder.setCancelable(false);
                    builder.setMessage(jsonResponse.get("error").toString());
                    // Set listeners for dialog buttons
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();

                } else {

                    if (jsonResponse.has("Data")) {

                        jsonResponse = new JSONObject(result.toString());

                        if (jsonResponse.has("AppData")) {

                            JSONObject jsonApp = new JSONObject(jsonResponse.getString("AppData"));

                            // Error codes 22, 401 and 21 count as an ended session: the stored
                            // CCP_LOGIN value is blanked and logout runs when the alert is
                            // confirmed.
                            if (jsonApp.has("error_code") && jsonApp.get("error_code").toString().length() > 0 && (jsonApp.get("error_code").toString().equals("22") || jsonApp.get("error_code").toString().equals("401") || jsonApp.get("error_code").toString().equals("21"))) {

                                mainDelegate.function.updateData("CCP_LOGIN", "");

                                String strMessage = "";
                                // The first entry of the message array is shown; an empty or
                                // missing array falls back to the Session_Expired text.
                                if (jsonApp.has("message")) {

                                    JSONArray jsonArray = new JSONArray(jsonApp.get("message").toString());

                                    if (jsonArray.length() > 0) {
                                        strMessage = jsonArray.get(0).toString();
                                    }
                                }

                                if (strMessage.equals("")) {
                                    strMessage = getString(R.string.Session_Expired);
                                }

                                // session expired
                                mainDelegate.alertDialog1(Add_MyBooking_Activity.this, "Alert", strMessage, "OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        mainDelegate.processLogout(null, Add_MyBooking_Activity.this);
                                    }
                                });

                                // Returning here skips all facility handling for this response.
                                return;

                            }

                        }

                        // Only the FACILITY request is handled here; replies under any other task
                        // name pass through without effect.
                        if (taskName.equals(mainDelegate.function.htAppInfo.get("FACILITY").toString())) {

                            jsonResponse = new JSONObject(result.toString());

                            if (jsonResponse.has("AppData")) {

                                JSONObject jsonApp = new JSONObject(jsonResponse.get("AppData").toString());

                                if (jsonApp.has("status")) {

                                    if (jsonApp.get("status").toString().equals("success")) {

                                        // The raw reply is cached before processing, because
                                        // processData_New reads the list back from this stored
                                        // FACILITY value rather than from result.
                                        mainDelegate.function.updateData("FACILITY", result.toString());

                                        // With bln_Booking set, the screen only refreshes the
                                        // cache and closes.
                                        if (!mainDelegate.bln_Booking) {
                                            processData_New();
                                        } else {
                                            Exit_Activity();
                                        }

                                    } else {

                                        // A non-success status shows the first server message, or
                                        // an empty alert when the array is empty; with no message
                                        // key nothing is shown.
                                        if (jsonApp.has("message")) {

                                            JSONArray msgArr = new JSONArray(jsonApp.get("message").toString());

                                            if (msgArr.length() > 0) {
                                                mainDelegate.alertDialog(Add_MyBooking_Activity.this, msgArr.get(0).toString());
                                            } else {
                                                mainDelegate.alertDialog(Add_MyBooking_Activity.this, "");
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
            mainDelegate.alertDialog(Add_MyBooking_Activity.this, e.toString());
        }
    }

    /**
     * The error string 500 gets its own message; every other error shows the general connection
     * message.
     */
    @Override
    public void onError(String taskName, String error) {
        dismissLoading();
        if (error.equals("500")) {
            mainDelegate.alertDialog(Add_MyBooking_Activity.this, getString(R.string.CONNECTION_ERROR3));
        } else {
            mainDelegate.alertDialog(Add_MyBooking_Activity.this, getString(R.string.CONNECTION_ERROR1));
        }
    }

    /**
     * Changes visibility only when needed. rl_Loading also has a click listener, so it takes taps
     * meant for the list beneath while it shows.
     */
    private void showLoading() {
        if (rl_Loading.getVisibility() == View.GONE) {
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also stops the pull-to-refresh spinner, so one call ends either kind of load indicator.
     */
    private void dismissLoading() {
        if (rl_Loading.getVisibility() == View.VISIBLE) {
            rl_Loading.setVisibility(View.GONE);
        }

        if (swipeView != null && swipeView.isRefreshing()) {
            swipeView.setRefreshing(false);
        }

    }

    /**
     * Draws rows from the Array_Facility maps, reading picture, name, operating_hours_from,
     * operating_hours_to and description by key; a map lacking any of these throws while its row
     * is drawn.
     */
    public class BookingAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public BookingAdapter() {
            //Get Layout Inflator Instance from Context
            mInflater = (LayoutInflater) Add_MyBooking_Activity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            if (Array_Facility != null)
                return Array_Facility.size();
            else
                return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on each call and convertView is ignored, so no row view is
            // reused.
            convertView = mInflater.inflate(R.layout.list_booking_item, null);

            ViewHolder holder = new ViewHolder();

            holder.img_Image = (ImageView) convertView.findViewById(R.id.img_Image);
            holder.img_Info = (ImageView) convertView.findViewById(R.id.img_Info);
            holder.img_map = (ImageView) convertView.findViewById(R.id.img_map);
            holder.tv_Title = (TextView) convertView.findViewById(R.id.tv_Title);
            holder.tv_Time = (TextView) convertView.findViewById(R.id.tv_Time);

            holder.tv_Title.setTypeface(mainDelegate.getBold());
            holder.tv_Time.setTypeface(mainDelegate.getRegular());

            // The picture is fetched only for a non-empty URL; otherwise the layout's own image
            // stays.
            if (Array_Facility.get(position).get("picture").toString().length() > 0)
                mainDelegate.function.download_Image(Add_MyBooking_Activity.this, Array_Facility.get(position).get("picture").toString(), holder.img_Image, R.drawable.placeholder);
            holder.tv_Title.setText(Array_Facility.get(position).get("name").toString());
            holder.tv_Time.setText("Operating hours : " + Array_Facility.get(position).get("operating_hours_from").toString() + " - " + Array_Facility.get(position).get("operating_hours_to").toString());

            // The info and map icons both load the description HTML into wv_Content and reveal the
            // rl_Content panel.
            holder.img_Info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    tv_Info_Title.setText(Array_Facility.get(position).get("name").toString());
                    String summary = Array_Facility.get(position).get("description").toString();
                    wv_Content.getSettings().setJavaScriptEnabled(true);
                    wv_Content.loadDataWithBaseURL(null, summary, "text/html", "utf-8", null);

                    if (rl_Content != null && rl_Content.getVisibility() == View.GONE) {
                        rl_Content.setVisibility(View.VISIBLE);
                    }

                }
            });

            holder.img_map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    tv_Info_Title.setText(Array_Facility.get(position).get("name").toString());
                    String summary = Array_Facility.get(position).get("description").toString();
                    wv_Content.getSettings().setJavaScriptEnabled(true);
                    wv_Content.loadDataWithBaseURL(null, summary, "text/html", "utf-8", null);

                    if (rl_Content != null && rl_Content.getVisibility() == View.GONE) {
                        rl_Content.setVisibility(View.VISIBLE);
                    }

                }
            });

            return convertView;
        }

        class ViewHolder {

            ImageView img_Image, img_Info, img_map;
            TextView tv_Title, tv_Time;

        }

    }

    /**
     * Draws one row per entry of jsonArray_Data; the count is read from the field on each call, so
     * it reflects whatever array the field holds at that moment.
     */
    public class FacillityAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public FacillityAdapter() {
            //Get Layout Inflator Instance from Context
            mInflater = (LayoutInflater) Add_MyBooking_Activity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            if (jsonArray_Data != null)
                return jsonArray_Data.length();
            else
                return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // As in BookingAdapter, a fresh row is inflated each time and convertView is not
            // reused.
            convertView = mInflater.inflate(R.layout.list_booking_item, null);

            ViewHolder holder = new ViewHolder();

            holder.img_Image = convertView.findViewById(R.id.img_Image);
            holder.img_Info = convertView.findViewById(R.id.img_Info);
            holder.tv_Title = convertView.findViewById(R.id.tv_Title);
            holder.tv_Time = convertView.findViewById(R.id.tv_Time);
            holder.img_map = convertView.findViewById(R.id.img_map);

            holder.tv_Title.setTypeface(mainDelegate.getBold());
            holder.tv_Time.setTypeface(mainDelegate.getRegular());

            // The map icon is hidden in these rows.
            holder.img_map.setVisibility(View.GONE);

            try {

                // A row whose entry fails to parse keeps the layout's default texts and image, and
                // still gets its click listeners below.
                JSONObject jsonObject = new JSONObject(jsonArray_Data.getJSONObject(position).toString());

                if (jsonObject.has("picture")) {
                    mainDelegate.function.download_Image(Add_MyBooking_Activity.this, jsonObject.get("picture").toString(), holder.img_Image, R.drawable.placeholder);
                }

                if (jsonObject.has("name")) {
                    // Names under 20 characters show in full; longer ones keep the first 20 and
                    // add an ellipsis. A 26-character name shows 20 characters plus ..., and a
                    // name of exactly 20 characters also gains the ellipsis.
                    if (jsonObject.get("name").toString().length() < 20) {
                        holder.tv_Title.setText(jsonObject.get("name").toString());
                    } else {
                        holder.tv_Title.setText(jsonObject.get("name").toString().substring(0, 20) + "...");
                    }
                }

                // Hours show only when both ends are present; otherwise the layout's default text
                // stays.
                if (jsonObject.has("operating_hours_from") && jsonObject.has("operating_hours_to")) {
                    holder.tv_Time.setText("Operating hours : " + jsonObject.get("operating_hours_from").toString() + " - " + jsonObject.get("operating_hours_to").toString());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The info tap shows the name and description in the rl_Content panel; a missing
            // description leaves whatever the web view last showed.
            holder.img_Info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        JSONObject jsonObject = new JSONObject(jsonArray_Data.getJSONObject(position).toString());

                        if (jsonObject.has("name")) {
                            tv_Info_Title.setText(jsonObject.get("name").toString());
                        }

                        if (jsonObject.has("description")) {

                            String summary = jsonObject.get("description").toString();

                            wv_Content.getSettings().setJavaScriptEnabled(true);
                            wv_Content.loadDataWithBaseURL(null, summary, "text/html", "utf-8", null);

                        }

                        if (rl_Content != null && rl_Content.getVisibility() == View.GONE) {
                            rl_Content.setVisibility(View.VISIBLE);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            // The map tap swaps the list for the rl_map panel and loads the facility picture into
            // the zoomable image; the back button in onClick reverses the swap.
            holder.img_map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        rl_map.setVisibility(View.VISIBLE);
                        swipeView.setVisibility(View.GONE);

                        JSONObject jsonObject = new JSONObject(jsonArray_Data.getJSONObject(position).toString());

                        mainDelegate.function.download_Image(Add_MyBooking_Activity.this, jsonObject.get("picture").toString(), img_map_image, 0);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            return convertView;
        }

        class ViewHolder {

            ImageView img_Image, img_Info;
            TextView tv_Title, tv_Time;
            ImageView img_map;

        }

    }

}
