/*
 * Shows the signed-in user's appointment applications for one property unit. From that list the
 * user can open one in detail, cancel it, add it to a calendar, or start a new booking from a list
 * of appointment sessions. Two panels share the screen: rl_appointment lists applications cached
 * under MY_APPOINTMENT_APPLICATION, and rl_make_appointment lists sessions cached under
 * APPOINTMENT_SESSION. processData redraws whichever panel is visible from that cache. Server
 * calls go through ZRService and return in onTaskDone, which stores the reply and calls
 * processData again, so a refresh runs request, store, then redraw. The detail view is filled into
 * jsonObj_Data, which the cancel, calendar, route and contact actions read afterwards.
 */
package com.galvitia.c2c.Appointment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvitia.c2c.Gallery.GalleryActivity;
import com.galvitia.c2c.R;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.ActionSheetDialog;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the single click listener for its static buttons and tabs, dispatching on view
 * id in onClick. It is also the ZRService callback, so every server reply for the three requests
 * arrives in onTaskDone or onError, told apart by the service id string.
 */
public class AppointmentMainActivity extends AppCompatActivity implements View.OnClickListener, ZRService.OnTaskDoneListener {
    private RelativeLayout rl_Loading;
    private LinearLayout ll_noInternet;
    /**
     * The application shown in sv_details, copied from jsonArray when a row is opened by tap or by
     * banner match. The cancel request, the calendar button, the route sheet and the staff-contact
     * dialog all read it later, so those actions depend on a detail view having been filled first.
     */
    private JSONObject jsonObj_Data;
    private ImageView img_Menu, img_Back, img_route, iv_layout;
    private AppDelegate mainDelegate;
    private Intent intent;
    private TextView tv_Upcoming, tv_History, tv_Details, tv_Unit_info, tv_Pemail,tv_remark,tv_applied_by,tv_tnc;
    private RelativeLayout rl_Header, rl_Myproperty, rl_Tenant, rl_Phonebook, rl_Facility, rl_Visitor, rl_Inbox, rl_Document;
    private RelativeLayout rl_Forum, rl_Dashboard, rl_Signout, rl_Digital, rl_Announcement, rl_appointment,rl_make_appointment;
    private SwipeRefreshLayout swipeView;
    private LinearLayout ll_unit_info, ll_details,ll_Bar,ll_Bar2,ll_tnc;
    private TextView tv_Title, tv_Detail, tv_owner, tv_Staff, tv_contact, tv_time, tv_unit, tv_type, tv_Checklist, tv_Defects, tv_nodata,tv_nodata2, tv_appointment,tv_reference_no,tv_applied_on;
    private TextView tv_unit_title,tv_UnitNo_Label,tv_TimeSlot_Label,tv_Status_Label,tv_appointment_location,tv_timeSlot;
    private CircularImageView civ_image;
    /**
     * Layout image URL of the open application. The iv_layout click handler wraps it in a
     * one-element JSON array and passes it to GalleryActivity.
     */
    private String strLINK ="";
    /**
     * Only CURRENT_PROPERTY is initialised to an empty string; the two ids stay null when the ID
     * and UNIT_ID extras are absent. processData replaces CURRENT_PROPERTY with the property name
     * and the intent's name on two lines, and Adapter shows that text in every row.
     */
    private String CURRENT_PROPERTY_ID, CURRENT_PROPERTY_UNIT_ID,CURRENT_PROPERTY = "";
    /**
     * Applications for this unit that pass the current Upcoming/History filter, rebuilt on each
     * processData call. Adapter and the item click handler both index it by list position, so the
     * row tapped and the object opened stay in step only while they read this same array.
     */
    private JSONArray jsonArray;
    private ListView list_appointment,list_make_appointment,list_buyer;
    private String PROPERTY_UNIT;
    /**
     * Static handle to the live instance, assigned in onCreate and cleared in onDestroy.
     */
    public static Activity self;
    /**
     * Selected tab, held as the value compareTwoDate must return for a row to be listed. The tab
     * handlers in onClick set VALUE1 for Upcoming and VALUE2 for History; VALUE2 also makes
     * processData reverse the list.
     */
    private String isUpcoming = "VALUE1";
    private Adapter adapter;
    private mAdapter madapter;
    /**
     * Sessions from the APPOINTMENT_SESSION cache whose property and unit match the current ones.
     * mAdapter draws them, and ProcessTask reads the tapped entry by position.
     */
    private JSONArray jsonArray_m;
    private ScrollView sv_details;
    private Button btn_make_appointment,btn_Cancel_booking,btn_next;
    private String isDetails = "1";
    /**
     * Buyers of the opened unit: the primary buyer at index 0 followed by the joint buyers in
     * server order. Adapter_buyer relies on that order to decide which rows get the joint-buyer
     * header.
     */
    private JSONArray jsonA;
    private Adapter_buyer adapter_buyer;
    /**
     * Limits a banner-driven open to one server refresh when the target id is not in the cached
     * list. Once it is set, the next unmatched pass clears the banner state instead of requesting
     * again. The shown code never resets it, so the allowance is one per activity instance.
     */
    boolean bln_afterRefresh = false;
    /**
     * False when any cached application for this unit has status confirmed, whichever tab is
     * selected. processData recomputes it on each applications pass, and the make-appointment
     * button checks it before opening the session panel.
     */
    private boolean bln_canMakeAppt = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment_main);
        // The delegate and its activity pointer are set before init, because init reads fonts,
        // flags and cached data through mainDelegate.
        mainDelegate = (AppDelegate) getApplication();
        mainDelegate.activity = this;
        init();

        self = this;
        // Switches the default locale and this activity's resource configuration to English. It
        // runs after setContentView and init, so it affects later resource lookups and
        // default-locale formatting, not text that is already bound.
        Configuration config = getResources().getConfiguration();
        Locale locale = new Locale("en");
        Locale.setDefault(locale);
        config.locale = locale;
        this.getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        mainDelegate.sendAnalyticsTraker(this, "Appointment");
    }

    /**
     * Reads the property and unit extras, binds views and listeners, then calls processData last.
     * Calling it last matters because processData picks its branch from rl_appointment's
     * visibility and writes into views bound above.
     */
    private void init() {
        intent = getIntent();
        if (intent != null) {
            CURRENT_PROPERTY_ID = intent.getStringExtra("ID");
            CURRENT_PROPERTY_UNIT_ID = intent.getStringExtra("UNIT_ID");
            // Without a name extra CURRENT_PROPERTY stays empty, so tv_unit_title below shows
            // nothing.
            if (intent.hasExtra("name")) {
                CURRENT_PROPERTY = intent.getStringExtra("name");
            }
        }
        rl_Loading = (RelativeLayout) findViewById(R.id.rl_Loading);
        // The loading overlay gets a click listener so taps on it are consumed while it is
        // visible. onClick has no case for its id and falls through to default.
        rl_Loading.setOnClickListener(this);

        tv_UnitNo_Label = (TextView) findViewById(R.id.tv_UnitNo_Label);
        tv_UnitNo_Label.setTypeface(mainDelegate.getSemibold());
        tv_TimeSlot_Label = (TextView) findViewById(R.id.tv_TimeSlot_Label);
        tv_TimeSlot_Label.setTypeface(mainDelegate.getSemibold());
        tv_Status_Label = (TextView) findViewById(R.id.tv_Status_Label);
        tv_Status_Label.setTypeface(mainDelegate.getSemibold());
        ll_tnc  = (LinearLayout) findViewById(R.id.ll_tnc);

        ll_details = (LinearLayout) findViewById(R.id.ll_details);
        ll_unit_info = (LinearLayout) findViewById(R.id.ll_unit_info);
        ll_noInternet = (LinearLayout) findViewById(R.id.ll_noInternet);

        jsonA = new JSONArray();

        swipeView = (SwipeRefreshLayout) findViewById(R.id.swipeView);
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads whichever panel is showing: sessions when the
                // make-appointment panel is visible, applications otherwise. Offline, the spinner
                // is stopped here, because no request will reach dismissLoading to stop it.
                if (mainDelegate.function.isConnect(AppointmentMainActivity.this)) {
                    if (rl_make_appointment.getVisibility() == View.VISIBLE){
                        requestmy_appointment_session();
                    }else{
                        requestmy_appointment_application();
                    }
                } else {
                    mainDelegate.function.noConnection(AppointmentMainActivity.this, 2);
                    if (swipeView != null && swipeView.isRefreshing()) {
                        swipeView.setRefreshing(false);
                    }
                }
            }
        });

        tv_unit_title = (TextView) findViewById(R.id.tv_unit_title);
        tv_unit_title.setText(CURRENT_PROPERTY);

        tv_nodata = (TextView) findViewById(R.id.tv_nodata);
        tv_nodata2 = (TextView) findViewById(R.id.tv_nodata2);


        img_route = (ImageView) findViewById(R.id.img_route);
        img_Back = (ImageView) findViewById(R.id.img_Back);
        // The darker back arrow is used unless mainDelegate.APP equals the name compared here.
        if (!mainDelegate.APP.equals("COMMUDESK")) {
            img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
        }
        ll_Bar = (LinearLayout)findViewById(R.id.ll_Bar);
        ll_Bar2 = (LinearLayout)findViewById(R.id.ll_Bar2);
        tv_Upcoming = (TextView) findViewById(R.id.tv_Upcoming);
        tv_Upcoming.setOnClickListener(this);
        tv_Upcoming.setTypeface(mainDelegate.getRegular());
        tv_History = (TextView) findViewById(R.id.tv_History);
        tv_History.setTypeface(mainDelegate.getRegular());
        tv_History.setOnClickListener(this);
        tv_Details = (TextView) findViewById(R.id.tv_Details);
        tv_Details.setOnClickListener(this);
        tv_Unit_info = (TextView) findViewById(R.id.tv_Unit_info);
        tv_Unit_info.setOnClickListener(this);
        tv_Unit_info.setTextColor(Color.parseColor("#64000000"));
        img_Back.setOnClickListener(this);

        sv_details = (ScrollView) findViewById(R.id.sv_details);

        btn_make_appointment = (Button) findViewById(R.id.btn_make_appointment);
        btn_make_appointment.setTypeface(mainDelegate.getRegular());
        btn_make_appointment.setOnClickListener(this);

        list_appointment = (ListView) findViewById(R.id.list_appointment);
        list_make_appointment = (ListView) findViewById(R.id.list_make_appointment);
        list_make_appointment.setDivider(null);

        rl_make_appointment = (RelativeLayout) findViewById(R.id.rl_make_appointment);
        rl_appointment = (RelativeLayout) findViewById(R.id.rl_appointment);

        btn_next = (Button) findViewById(R.id.btn_next);
        btn_next.setTypeface(mainDelegate.getRegular());
        btn_next.setOnClickListener(this);
        btn_Cancel_booking = (Button) findViewById(R.id.btn_Cancel_booking);
        btn_Cancel_booking.setOnClickListener(this);

        list_buyer = (ListView) findViewById(R.id.list_buyer);

        mainDelegate.sendFirebaseLogEvent("Appointment Page", "Appointment Main Page");
        // The first draw comes from cache when there is one; with an empty cache, processData
        // requests from the server instead.
        processData();
    }

    @Override
    protected void onDestroy() {
        // Clears the static handle only when it still points to this instance, so a newer instance
        // that has already replaced it keeps its reference.
        if (self == this) {
            self = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The delegate sets this flag just before the dial and email intents start; returning to
        // the activity clears it.
        if (mainDelegate.bln_dunkill) {
            mainDelegate.bln_dunkill = false;
        }
        // A pending flag from the delegate forces the applications panel back into view and
        // requests fresh data. The return skips the bln_Booking and plain-resume branches below.
        if (mainDelegate.load_VP_Appointment){
            rl_make_appointment.setVisibility(View.GONE);
            rl_appointment.setVisibility(View.VISIBLE);
            btn_make_appointment.setVisibility(View.VISIBLE);
            ll_Bar.setVisibility(View.VISIBLE);
            ll_Bar2.setVisibility(View.GONE);
            if(mainDelegate.function.isConnect(AppointmentMainActivity.this)) {
                showLoading();
                // Both flags are cleared only once the request is sent. Offline,
                // load_VP_Appointment stays set, so the next resume tries again.
                mainDelegate.load_VP_Appointment = false;
                mainDelegate.bln_Booking =false;
                requestmy_appointment_application();
            }
            return;
        }
        // After a booking, the applications panel is shown and refreshed from the server, or
        // redrawn from cache when offline.
        if (mainDelegate.bln_Booking){
            mainDelegate.bln_Booking =false;
            rl_make_appointment.setVisibility(View.GONE);
            rl_appointment.setVisibility(View.VISIBLE);
            btn_make_appointment.setVisibility(View.VISIBLE);
            ll_Bar.setVisibility(View.VISIBLE);
            ll_Bar2.setVisibility(View.GONE);
            if (mainDelegate.function.isConnect(AppointmentMainActivity.this)){
                if (swipeView != null && !swipeView.isRefreshing()) {
                    swipeView.setRefreshing(true);
                }
                requestmy_appointment_application();
            }else{
                processData();
            }

        }else{
            // On a plain resume, including the first one right after onCreate, the applications
            // are requested again when that panel is visible. Nothing happens offline or while the
            // session panel is showing.
            if (mainDelegate.function.isConnect(AppointmentMainActivity.this)){
                if (rl_appointment.getVisibility() == View.VISIBLE){
                    if (mainDelegate.function.isConnect(AppointmentMainActivity.this)) {
                        if (swipeView != null && !swipeView.isRefreshing()) {
                            swipeView.setRefreshing(true);
                        }
                        requestmy_appointment_application();
                    }
                }
            }
        }
    }

    /**
     * Redraws the visible panel from cached JSON and rebinds its list listeners; it makes no
     * network call unless the cache is empty. The applications branch filters by property, unit
     * and tab date, orders history newest-first by reversal, and may open a banner-targeted row.
     * The session branch filters sessions by property and by the unit appearing in
     * property_unit_ids.
     */
    private void processData(){
        if (rl_appointment.getVisibility() == View.VISIBLE){
            jsonArray = new JSONArray();

            // An empty string from getData means nothing is cached. In that case the method
            // requests from the server, and onTaskDone's success path calls processData again with
            // data.
            String strData = mainDelegate.function.getData("MY_APPOINTMENT_APPLICATION");
            if (strData.equals("")) {
                if (mainDelegate.function.isConnect(AppointmentMainActivity.this)) {
                    if (swipeView != null && !swipeView.isRefreshing()) {
                        swipeView.setRefreshing(true);
                    }
                    requestmy_appointment_application();
                } else {
                    mainDelegate.function.noConnection(AppointmentMainActivity.this, 2);
                }
            } else {
                // Reset before scanning, so a cancelled confirmation elsewhere lifts the block on
                // the next pass.
                bln_canMakeAppt = true;
                try {
                    JSONArray mArray = new JSONArray(strData);
                    for (int i = 0; i < mArray.length(); i++) {
                        // Cache layout: an array of properties, each holding an
                        // appointment_applications array. Rows are kept only when both property_id
                        // and property_unit_id match the ids from the intent.
                        if (mArray.getJSONObject(i).getString("property_id").equals(CURRENT_PROPERTY_ID)) {
                            JSONArray mArray_app = mArray.getJSONObject(i).getJSONArray("appointment_applications");
                            for (int y = 0; y < mArray_app.length(); y++){
                                if (mArray_app.getJSONObject(y).getString("property_unit_id").equals(CURRENT_PROPERTY_UNIT_ID)){
                                    // Rebuilt on every matching row with the same result: the
                                    // property name, a newline, then the intent's name extra.
                                    CURRENT_PROPERTY = mArray.getJSONObject(i).getString("property_name") + "\n" +getIntent().getStringExtra("name");
                                    // The confirmed check runs before the date filter, so a
                                    // confirmed application on either tab blocks new bookings.
                                    if (mArray_app.getJSONObject(y).getString("status").equals("confirmed")){
                                        bln_canMakeAppt = false;
                                    }
                                    // compareTwoDate compares the application date with today,
                                    // both as yyyy-MM-dd. The row is listed only when its result
                                    // equals isUpcoming, so one call decides which tab the row
                                    // belongs to.
                                    String ret = mainDelegate.function.compareTwoDate("yyyy-MM-dd",mArray_app.getJSONObject(y).getString("application_date"), mainDelegate.function.getCurrentDate("yyyy-MM-dd"));
                                    if (ret.equals(isUpcoming)) {
                                        jsonArray.put(mArray_app.getJSONObject(y));
                                    }
                                }
                            }
                        }
                    }
                    // On the History tab the filtered list is reversed in place of sorting: rows
                    // kept as [a, b, c] in cache order are shown as [c, b, a].
                    if (isUpcoming.equals("VALUE2")) {
                        JSONArray sortedJsonArray = new JSONArray();

                        for (int i = jsonArray.length() - 1; i >= 0; i--) {

                            sortedJsonArray.put(jsonArray.getJSONObject(i));
                        }
                        jsonArray = sortedJsonArray;
                    }
                    // A new adapter is set on each pass, so the list picks up the replaced
                    // jsonArray without a notify call.
                    adapter = new Adapter();
                    list_appointment.setAdapter(adapter);
                    if (adapter.getCount() != 0) {
                        tv_nodata.setVisibility(View.GONE);
                    } else {
                        tv_nodata.setVisibility(View.VISIBLE);
                    }

                    // Opened from a banner or notification: looks for the row whose id equals
                    // str_fromBanner_value and opens its details directly. Only the current tab's
                    // filtered rows are searched. With an empty list the loop does not run and the
                    // banner flags stay set.
                    if (mainDelegate.bln_fromBanner) {
                        try {
                            JSONArray jArray = jsonArray;
                            if (jArray.length() > 0) {
                                for (int i = 0; i < jArray.length(); i++) {
                                    // The row is compared through a parsed copy, and on a match
                                    // the detail object is copied again from jsonArray.
                                    // jsonObj_Data therefore does not share state with the list's
                                    // objects.
                                    JSONObject jsonObj = new JSONObject(jArray.getJSONObject(i).toString());
                                    if (jsonObj.has("id") && jsonObj.get("id").toString().equals(mainDelegate.str_fromBanner_value)) {
                                            mainDelegate.bln_fromBanner = false;
                                            try {
                                                if (swipeView != null && swipeView.isRefreshing()) {
                                                    swipeView.setRefreshing(false);
                                                }
                                                jsonObj_Data = new JSONObject(jsonArray.getJSONObject(i).toString());
                                                jsonA = new JSONArray();
                                                ll_Bar.setVisibility(View.GONE);
                                                ll_Bar2.setVisibility(View.VISIBLE);
                                                try {
                                                    // The server sends the literal [] when there are no
                                                    // buyers and an object otherwise, so the check is a
                                                    // string comparison. The primary buyer is added
                                                    // before the joint buyers, which Adapter_buyer's
                                                    // header logic depends on.
                                                    if (!jsonObj_Data.get("property_unit_buyers_info").toString().equals("[]")) {
                                                        jsonA.put(jsonObj_Data.getJSONObject("property_unit_buyers_info").getJSONObject("primary_buyer"));
                                                        for (int x = 0; x < jsonObj_Data.getJSONObject("property_unit_buyers_info").getJSONArray("joint_buyers").length(); x++) {
                                                            jsonA.put(jsonObj_Data.getJSONObject("property_unit_buyers_info").getJSONArray("joint_buyers").getJSONObject(x));
                                                        }
                                                        adapter_buyer = new Adapter_buyer();
                                                        list_buyer.setAdapter(adapter_buyer);
                                                        // The buyer list sits inside the detail ScrollView,
                                                        // so its height is set to the sum of its rows rather
                                                        // than left to the ListView.
                                                        setListViewHeightBasedOnItems(list_buyer);
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }


                                                // The detail views are looked up again each time a
                                                // row opens and stored in fields, which the click
                                                // listeners below capture.
                                                tv_owner = (TextView) findViewById(R.id.tv_owner);
                                                tv_Pemail = (TextView) findViewById(R.id.tv_Pemail);
                                                tv_Staff = (TextView) findViewById(R.id.tv_staff);
                                                tv_contact = (TextView) findViewById(R.id.tv_contact);
                                                tv_time = (TextView) findViewById(R.id.tv_time);
                                                tv_unit = (TextView) findViewById(R.id.tv_unit);
                                                tv_type = (TextView) findViewById(R.id.tv_type);
                                                tv_appointment = (TextView) findViewById(R.id.tv_appointment);
                                                tv_appointment_location = (TextView) findViewById(R.id.tv_appointment_location);
                                                tv_timeSlot = (TextView) findViewById(R.id.tv_TimeSlot);
                                                tv_remark = (TextView) findViewById(R.id.tv_remark);
                                                tv_applied_by = (TextView) findViewById(R.id.tv_applied_by);
                                                tv_applied_on = (TextView) findViewById(R.id.tv_applied_on);
                                                tv_tnc =(TextView) findViewById(R.id.tv_tnc);
                                                tv_reference_no =(TextView) findViewById(R.id.tv_reference_no);

                                                iv_layout = (ImageView) findViewById(R.id.iv_layout);
                                                // Saved in strLINK so the iv_layout click handler in
                                                // onClick can open the same image in
                                                // GalleryActivity.
                                                strLINK = jsonObj_Data.getString("property_unit_layout_image");
                                                mainDelegate.function.download_Image(AppointmentMainActivity.this,strLINK,iv_layout,0);
                                                iv_layout.setOnClickListener(this);

                                                civ_image = (CircularImageView) findViewById(R.id.civ_image);

                                                mainDelegate.function.download_Image(AppointmentMainActivity.this,jsonObj_Data.getString("staff_photo"),civ_image,0);

                                                // Three cases for the location line. If location and
                                                // latitude are both empty, the text and the route
                                                // icon are hidden. If location is non-empty, it is
                                                // shown alone. Otherwise the coordinates are shown:
                                                // location "", latitude 1.5 and longitude 2.5 give "
                                                // \n(1.5,2.5)".
                                                if (jsonObj_Data.getString("appointment_location").equals("") && jsonObj_Data.getString("appointment_latitude").equals("")){
                                                    tv_appointment_location.setText(jsonObj_Data.getString("appointment_location") +  " \n("+ jsonObj_Data.getString("appointment_latitude")+ "," + jsonObj_Data.getString("appointment_longitude") + ")");
                                                    tv_appointment_location.setVisibility(View.GONE);
                                                    img_route.setVisibility(View.GONE);
                                                }else if (!jsonObj_Data.getString("appointment_location").equals("")){
                                                    tv_appointment_location.setText(jsonObj_Data.getString("appointment_location"));
                                                    tv_appointment_location.setVisibility(View.VISIBLE);
                                                    img_route.setVisibility(View.VISIBLE);
                                                }else{
                                                    tv_appointment_location.setText(jsonObj_Data.getString("appointment_location") +  " \n("+ jsonObj_Data.getString("appointment_latitude")+ "," + jsonObj_Data.getString("appointment_longitude") + ")");
                                                    tv_appointment_location.setVisibility(View.VISIBLE);
                                                    img_route.setVisibility(View.VISIBLE);
                                                }

                                                // The route icon opens the navigation sheet, which
                                                // reads the latitude and longitude from jsonObj_Data
                                                // when an item is picked.
                                                img_route.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        ActionSheetDialogNoTitle();
                                                    }
                                                });

                                                // Rendered as HTML: the appointment name in bold, a
                                                // blank line, then the description.
                                                tv_appointment.setText(Html.fromHtml("<b>" +jsonObj_Data.getString("appointment_name") + "</b><br><br>" +jsonObj_Data.getString("appointment_description")));

                                                // Only the first contact with isPrimary "1" is
                                                // shown; the break stops the scan. An empty type
                                                // puts the number straight after the colour tag; a
                                                // non-empty type becomes a label such as "Office:"
                                                // followed by a line break.
                                                for (int a = 0; a < jsonObj_Data.getJSONArray("property_contact_numbers").length(); a++) {
                                                    JSONObject jo = jsonObj_Data.getJSONArray("property_contact_numbers").getJSONObject(a);
                                                    if (jo.getString("isPrimary").equals("1")) {
                                                        tv_owner.setText(Html.fromHtml(jo.getString("type")+(jo.getString("type").equals("") ? "<font color=\"#1E88E5\">" :":\n<font color=\"#1E88E5\">")+ jo.getString("number") + "</font >"));

                                                        tv_owner.setOnClickListener(new View.OnClickListener() {
                                                            public void onClick(View v) {
                                                                if (!tv_owner.getText().toString().equals("")) {
                                                                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(AppointmentMainActivity.this);
                                                                    builder.setTitle("Alert");
                                                                    builder.setCancelable(false);
                                                                    builder.setTitle("Call to this Contact?");
                                                                    builder.setMessage("Are you confirm?");

                                                                    // The dial action sits on the negative button,
                                                                    // labelled Yes; the positive button, labelled No,
                                                                    // only dismisses. ACTION_DIAL opens the dialer with
                                                                    // the number filled in and does not place the call.
                                                                    builder.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            mainDelegate.bln_dunkill = true;
                                                                            Intent intent = new Intent(Intent.ACTION_DIAL);
                                                                            try {
                                                                                // jo is the primary contact captured when the
                                                                                // listener was created. If reading its number fails,
                                                                                // the dialer still opens, with no number.
                                                                                intent.setData(Uri.parse("tel:" + jo.getString("number")));
                                                                            } catch (JSONException e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                            startActivity(intent);
                                                                        }
                                                                    });
                                                                    builder.setPositiveButton("No", new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            dialog.dismiss();
                                                                        }
                                                                    });
                                                                    builder.show();

                                                                }
                                                            }
                                                        });
                                                        break;
                                                    }
                                                }


                                                // Same scheme as the phone block: the first entry
                                                // with isPrimary "1" is shown, and its name field
                                                // holds the address the mail intent sends to.
                                                for (int a = 0; a < jsonObj_Data.getJSONArray("property_emails").length(); a++) {
                                                    JSONObject jo = jsonObj_Data.getJSONArray("property_emails").getJSONObject(a);
                                                    if (jo.getString("isPrimary").equals("1")) {
                                                        tv_Pemail.setText(Html.fromHtml(jo.getString("type")+(jo.getString("type").equals("") ? "<font color=\"#1E88E5\">" :":\n<font color=\"#1E88E5\">")+jo.getString("name")+"</font>"));
                                                        tv_Pemail.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                mainDelegate.bln_dunkill = true;
                                                                if (!tv_Pemail.getText().toString().equals("")) {
                                                                    // This assigns the activity's intent field, which
                                                                    // init filled from getIntent(). processData reads
                                                                    // getIntent() directly, so the name lookup is
                                                                    // unaffected.
                                                                    intent = new Intent(Intent.ACTION_SEND);
                                                                    intent.setType("message/rfc822");
                                                                    try {
                                                                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{jo.getString("name")});
                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                    intent.putExtra(Intent.EXTRA_SUBJECT, "");
                                                                    intent.putExtra(Intent.EXTRA_TEXT, "");
                                                                    startActivity(Intent.createChooser(intent, "Send Email"));
                                                                }
                                                            }
                                                        });
                                                        break;
                                                    }
                                                }

                                                if (jsonObj_Data.has("appointment_remark")) {
                                                    tv_remark.setText(jsonObj_Data.getString("appointment_remark"));
                                                }
                                                if (jsonObj_Data.has("user_full_name")) {
                                                    tv_applied_by.setText(jsonObj_Data.getString("user_full_name"));
                                                }

                                                if (jsonObj_Data.has("created_at")) {
                                                    // Server timestamps in yyyy-MM-dd HH:mm:ss are shown
                                                    // as day, full month name, year and 12-hour time.
                                                    String strDateTime = mainDelegate.function.parseDate(jsonObj_Data.getString("created_at"), "yyyy-MM-dd HH:mm:ss", "dd MMMM yyyy hh:mm a");
                                                    tv_applied_on.setText(strDateTime);
                                                }

                                                // The terms text is rendered as HTML, and its whole
                                                // section is hidden when the string is empty.
                                                if (jsonObj_Data.has("appointment_agreement")) {
                                                    String strTnc = jsonObj_Data.getString("appointment_agreement");
                                                    tv_tnc.setText(Html.fromHtml(strTnc));
                                                    if (strTnc.equals("")){
                                                        if (ll_tnc.getVisibility() == View.VISIBLE){
                                                            ll_tnc.setVisibility(View.GONE);
                                                        }
                                                    }else{
                                                        if (ll_tnc.getVisibility() == View.GONE){
                                                            ll_tnc.setVisibility(View.VISIBLE);
                                                        }
                                                    }
                                                }

                                                if (jsonObj_Data.has("application_code")){
                                                    tv_reference_no.setText(jsonObj_Data.getString("application_code"));
                                                }

                                                tv_Staff.setText(jsonObj_Data.getString("staff_name"));
                                                tv_timeSlot.setText(jsonObj_Data.getString("timeslot_start"));
                                                // Phone and email are shown on two lines, but a tap
                                                // only offers to dial staff_contact. optString
                                                // returns an empty string for an absent key, so no
                                                // dialog appears then.
                                                tv_contact.setText(jsonObj_Data.getString("staff_contact") + " \n" + jsonObj_Data.getString("staff_email"));
                                                tv_contact.setOnClickListener(new View.OnClickListener() {
                                                    public void onClick(View v) {
                                                        if (!jsonObj_Data.optString("staff_contact").equals("")) {
                                                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(AppointmentMainActivity.this);
                                                            builder.setTitle("Alert");
                                                            builder.setCancelable(false);
                                                            builder.setTitle("Call to this Contact?");
                                                            builder.setMessage("Are you confirm?");

                                                            builder.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    Intent intent = new Intent(Intent.ACTION_DIAL);
                                                                    try {
                                                                        intent.setData(Uri.parse("tel:" + jsonObj_Data.getString("staff_contact")));
                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                    startActivity(intent);
                                                                }
                                                            });
                                                            builder.setPositiveButton("No", new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    dialog.dismiss();
                                                                }
                                                            });
                                                            builder.show();

                                                        }
                                                    }
                                                });

                                                String strDateTime = mainDelegate.function.parseDate(jsonObj_Data.getString("application_date"), "yyyy-MM-dd", "dd MMMM yyyy ");
                                                tv_time.setText(strDateTime);

                                                tv_unit.setText(jsonObj_Data.getString("property_unit_number"));

                                                // Layout name, plus a comma and the description when
                                                // the description is non-empty: name "A" and
                                                // description "B" give "A,B".
                                                tv_type.setText(jsonObj_Data.getString("property_unit_layout_name") +  (jsonObj_Data.getString("property_unit_layout_description").equals("") ? "" : "," +jsonObj_Data.getString("property_unit_layout_description") ));

                                                // Cancelled applications hide both the cancel and
                                                // add-to-calendar buttons. Other statuses show them
                                                // only when compareTwoDate returns VALUE1, the value
                                                // the Upcoming tab filters on. That comparison uses
                                                // the activity's own getCurrentDate, not the
                                                // delegate's.
                                                if (jsonObj_Data.getString("status").toLowerCase().equals("cancelled")){
                                                    if (btn_Cancel_booking.getVisibility() == View.VISIBLE) {
                                                        btn_Cancel_booking.setVisibility(View.GONE);
                                                    }
                                                    if(btn_next.getVisibility() == View.VISIBLE) {
                                                        btn_next.setVisibility(View.GONE);
                                                    }

                                                }else{

                                                    String ret_date = mainDelegate.function.compareTwoDate("yyyy-MM-dd",jsonObj_Data.getString("application_date"), getCurrentDate("yyyy-MM-dd"));
                                                    if (ret_date.equals("VALUE1")) {
                                                        if (btn_Cancel_booking.getVisibility() == View.GONE) {
                                                            btn_Cancel_booking.setVisibility(View.VISIBLE);
                                                        }
                                                        if(btn_next.getVisibility() == View.GONE) {
                                                            btn_next.setVisibility(View.VISIBLE);
                                                        }
                                                    }else{
                                                        if (btn_Cancel_booking.getVisibility() == View.VISIBLE) {
                                                            btn_Cancel_booking.setVisibility(View.GONE);
                                                        }
                                                        if(btn_next.getVisibility() == View.VISIBLE) {
                                                            btn_next.setVisibility(View.GONE);
                                                        }
                                                    }
                                                }
                                            } catch (JSONException error) {
                                                error.printStackTrace();
                                            }
                                            // Swaps the list for the detail view. The swipe layout
                                            // is hidden, so pull-to-refresh is unavailable until
                                            // the back action restores it.
                                            sv_details.setVisibility(View.VISIBLE);
                                            swipeView.setVisibility(View.GONE);

                                            // The banner state is cleared so a later processData
                                            // does not reopen this row, and the break ends the
                                            // search.
                                            mainDelegate.bln_fromBanner = false;
                                            mainDelegate.str_fromBanner_value = "";
                                            mainDelegate.notification_start = "";
                                            break;
                                    } else {
                                        // Reached only on the last row without a match. The first
                                        // time, the cache may be stale, so the server is asked
                                        // once and bln_afterRefresh marks it. The next unmatched
                                        // pass gives up and clears the banner fields.
                                        if (i == jArray.length() - 1 && mainDelegate.bln_fromBanner) {
                                            if (!bln_afterRefresh) {
                                                if (mainDelegate.function.isConnect(AppointmentMainActivity.this)) {
                                                    if (swipeView != null && !swipeView.isRefreshing()) {
                                                        swipeView.setRefreshing(true);
                                                    }
                                                    bln_afterRefresh = true;
                                                    requestmy_appointment_application();
                                                }else{
                                                    mainDelegate.function.noConnection(AppointmentMainActivity.this, 2);
                                                }
                                            }else{
                                                mainDelegate.bln_fromBanner = false;
                                                mainDelegate.str_fromBanner_value = "";
                                                mainDelegate.notification_start = "";
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // The tap position indexes jsonArray, the array Adapter draws from, so the
                    // opened object matches the tapped row.
                    list_appointment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            try {
                                if (swipeView != null && swipeView.isRefreshing()) {
                                    swipeView.setRefreshing(false);
                                }
                                jsonObj_Data = new JSONObject(jsonArray.getJSONObject(position).toString());
                                jsonA = new JSONArray();
                                ll_Bar.setVisibility(View.GONE);
                                ll_Bar2.setVisibility(View.VISIBLE);
                                try {
                                    if(!jsonObj_Data.get("property_unit_buyers_info").toString().equals("[]")){
                                        jsonA.put(jsonObj_Data.getJSONObject("property_unit_buyers_info").getJSONObject("primary_buyer"));
                                        for (int x = 0; x < jsonObj_Data.getJSONObject("property_unit_buyers_info").getJSONArray("joint_buyers").length(); x++) {
                                                jsonA.put(jsonObj_Data.getJSONObject("property_unit_buyers_info").getJSONArray("joint_buyers").getJSONObject(x));
                                        }
                                            adapter_buyer = new Adapter_buyer();
                                            list_buyer.setAdapter(adapter_buyer);
                                            setListViewHeightBasedOnItems(list_buyer);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }



                                // The same detail binding as the banner path above. A change to
                                // one copy has to be made in the other for both entry points to
                                // show the same detail.
                                tv_owner = (TextView) findViewById(R.id.tv_owner);
                                tv_Pemail = (TextView) findViewById(R.id.tv_Pemail);
                                tv_Staff = (TextView) findViewById(R.id.tv_staff);
                                tv_contact = (TextView) findViewById(R.id.tv_contact);
                                tv_time = (TextView) findViewById(R.id.tv_time);
                                tv_unit = (TextView) findViewById(R.id.tv_unit);
                                tv_type = (TextView) findViewById(R.id.tv_type);
                                tv_appointment = (TextView) findViewById(R.id.tv_appointment);
                                tv_appointment_location = (TextView) findViewById(R.id.tv_appointment_location);
                                tv_timeSlot = (TextView) findViewById(R.id.tv_TimeSlot);
                                tv_remark = (TextView) findViewById(R.id.tv_remark);
                                tv_applied_by = (TextView) findViewById(R.id.tv_applied_by);
                                tv_applied_on = (TextView) findViewById(R.id.tv_applied_on);
                                tv_tnc =(TextView) findViewById(R.id.tv_tnc);
                                tv_reference_no =(TextView) findViewById(R.id.tv_reference_no);

                                iv_layout = (ImageView) findViewById(R.id.iv_layout);
                                strLINK = jsonObj_Data.getString("property_unit_layout_image");
                                mainDelegate.function.download_Image(AppointmentMainActivity.this,strLINK,iv_layout,0);
                                iv_layout.setOnClickListener(AppointmentMainActivity.this);

                                civ_image = (CircularImageView) findViewById(R.id.civ_image);

                                mainDelegate.function.download_Image(AppointmentMainActivity.this,jsonObj_Data.getString("staff_photo"),civ_image,0);

                                if (jsonObj_Data.getString("appointment_location").equals("") && jsonObj_Data.getString("appointment_latitude").equals("")){
                                    tv_appointment_location.setText(jsonObj_Data.getString("appointment_location") +  " \n("+ jsonObj_Data.getString("appointment_latitude")+ "," + jsonObj_Data.getString("appointment_longitude") + ")");
                                    tv_appointment_location.setVisibility(View.GONE);
                                        img_route.setVisibility(View.GONE);
                                }else if (!jsonObj_Data.getString("appointment_location").equals("")){
                                    tv_appointment_location.setText(jsonObj_Data.getString("appointment_location"));
                                    tv_appointment_location.setVisibility(View.VISIBLE);
                                    img_route.setVisibility(View.VISIBLE);
                                }else{
                                    tv_appointment_location.setText(jsonObj_Data.getString("appointment_location") +  " \n("+ jsonObj_Data.getString("appointment_latitude")+ "," + jsonObj_Data.getString("appointment_longitude") + ")");
                                    tv_appointment_location.setVisibility(View.VISIBLE);
                                    img_route.setVisibility(View.VISIBLE);
                                }

                                img_route.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ActionSheetDialogNoTitle();
                                    }
                                });
                                tv_appointment.setText(Html.fromHtml("<b>" +jsonObj_Data.getString("appointment_name") + "</b><br><br>" +jsonObj_Data.getString("appointment_description")));

                                for (int a = 0; a < jsonObj_Data.getJSONArray("property_contact_numbers").length(); a++) {
                                    JSONObject jo = jsonObj_Data.getJSONArray("property_contact_numbers").getJSONObject(a);
                                    if (jo.getString("isPrimary").equals("1")) {
                                            tv_owner.setText(Html.fromHtml(jo.getString("type")+(jo.getString("type").equals("") ? "<font color=\"#1E88E5\">" :":\n<font color=\"#1E88E5\">")+ jo.getString("number") + "</font >"));

                                        tv_owner.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                if (!tv_owner.getText().toString().equals("")) {
                                                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(AppointmentMainActivity.this);
                                                    builder.setTitle("Alert");
                                                    builder.setCancelable(false);
                                                    builder.setTitle("Call to this Contact?");
                                                    builder.setMessage("Are you confirm?");

                                                    builder.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            mainDelegate.bln_dunkill = true;
                                                            Intent intent = new Intent(Intent.ACTION_DIAL);
                                                            try {
                                                                intent.setData(Uri.parse("tel:" + jo.getString("number")));
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                            startActivity(intent);
                                                        }
                                                    });
                                                    builder.setPositiveButton("No", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                                    builder.show();

                                                }
                                            }
                                        });
                                        break;
                                    }
                                }


                                for (int a = 0; a < jsonObj_Data.getJSONArray("property_emails").length(); a++) {
                                    JSONObject jo = jsonObj_Data.getJSONArray("property_emails").getJSONObject(a);
                                    if (jo.getString("isPrimary").equals("1")) {
                                        tv_Pemail.setText(Html.fromHtml(jo.getString("type")+(jo.getString("type").equals("") ? "<font color=\"#1E88E5\">" :":\n<font color=\"#1E88E5\">")+jo.getString("name")+"</font>"));
                                        tv_Pemail.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                mainDelegate.bln_dunkill = true;
                                                if (!tv_Pemail.getText().toString().equals("")) {
                                                    intent = new Intent(Intent.ACTION_SEND);
                                                    intent.setType("message/rfc822");
                                                    try {
                                                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{jo.getString("name")});
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    intent.putExtra(Intent.EXTRA_SUBJECT, "");
                                                    intent.putExtra(Intent.EXTRA_TEXT, "");
                                                    startActivity(Intent.createChooser(intent, "Send Email"));
                                                }
                                            }
                                        });
                                        break;
                                    }
                                }

                                if (jsonObj_Data.has("appointment_remark")) {
                                    tv_remark.setText(jsonObj_Data.getString("appointment_remark"));
                                }
                                if (jsonObj_Data.has("user_full_name")) {
                                    tv_applied_by.setText(jsonObj_Data.getString("user_full_name"));
                                }

                                if (jsonObj_Data.has("created_at")) {
                                    String strDateTime = mainDelegate.function.parseDate(jsonObj_Data.getString("created_at"), "yyyy-MM-dd HH:mm:ss", "dd MMMM yyyy hh:mm a");
                                    tv_applied_on.setText(strDateTime);
                                }

                                if (jsonObj_Data.has("appointment_agreement")) {
                                    String strTnc = jsonObj_Data.getString("appointment_agreement");
                                    tv_tnc.setText(Html.fromHtml(strTnc));
                                    if (strTnc.equals("")){
                                        if (ll_tnc.getVisibility() == View.VISIBLE){
                                            ll_tnc.setVisibility(View.GONE);
                                        }
                                    }else{
                                        if (ll_tnc.getVisibility() == View.GONE){
                                            ll_tnc.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }

                                if (jsonObj_Data.has("application_code")){
                                    tv_reference_no.setText(jsonObj_Data.getString("application_code"));
                                }

                                tv_Staff.setText(jsonObj_Data.getString("staff_name"));
                                tv_timeSlot.setText(jsonObj_Data.getString("timeslot_start"));
                                tv_contact.setText(jsonObj_Data.getString("staff_contact") + " \n" + jsonObj_Data.getString("staff_email"));
                                tv_contact.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        if (!jsonObj_Data.optString("staff_contact").equals("")) {
                                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(AppointmentMainActivity.this);
                                            builder.setTitle("Alert");
                                            builder.setCancelable(false);
                                            builder.setTitle("Call to this Contact?");
                                            builder.setMessage("Are you confirm?");

                                            builder.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent = new Intent(Intent.ACTION_DIAL);
                                                    try {
                                                        intent.setData(Uri.parse("tel:" + jsonObj_Data.getString("staff_contact")));
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    startActivity(intent);
                                                }
                                            });
                                            builder.setPositiveButton("No", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            builder.show();

                                        }
                                    }
                                });

                                String strDateTime = mainDelegate.function.parseDate(jsonObj_Data.getString("application_date"), "yyyy-MM-dd", "dd MMMM yyyy ");
                                tv_time.setText(strDateTime);

                                tv_unit.setText(jsonObj_Data.getString("property_unit_number"));

                                tv_type.setText(jsonObj_Data.getString("property_unit_layout_name") +  (jsonObj_Data.getString("property_unit_layout_description").equals("") ? "" : "," +jsonObj_Data.getString("property_unit_layout_description") ));

                                if (jsonObj_Data.getString("status").toLowerCase().equals("cancelled")){
                                    if (btn_Cancel_booking.getVisibility() == View.VISIBLE) {
                                        btn_Cancel_booking.setVisibility(View.GONE);
                                    }
                                    if(btn_next.getVisibility() == View.VISIBLE) {
                                        btn_next.setVisibility(View.GONE);
                                    }
                                }else{
                                    String ret_date = mainDelegate.function.compareTwoDate("yyyy-MM-dd",jsonObj_Data.getString("application_date"), getCurrentDate("yyyy-MM-dd"));
                                    if (ret_date.equals("VALUE1")) {
                                        if (btn_Cancel_booking.getVisibility() == View.GONE) {
                                            btn_Cancel_booking.setVisibility(View.VISIBLE);
                                        }
                                        if(btn_next.getVisibility() == View.GONE) {
                                            btn_next.setVisibility(View.VISIBLE);
                                        }
                                    }else{
                                        if (btn_Cancel_booking.getVisibility() == View.VISIBLE) {
                                            btn_Cancel_booking.setVisibility(View.GONE);
                                        }
                                        if(btn_next.getVisibility() == View.VISIBLE) {
                                            btn_next.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            } catch (JSONException error) {
                                error.printStackTrace();
                            }
                            sv_details.setVisibility(View.VISIBLE);
                            swipeView.setVisibility(View.GONE);
                        }
                    });

                    // Pull-to-refresh is enabled only when the list is at its very top, so a
                    // downward swipe in the middle of the list scrolls instead of refreshing.
                    list_appointment.setOnScrollListener(new AbsListView.OnScrollListener() {

                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                            // The top row's offset decides whether the list is at the top:
                            // firstVisibleItem 0 with top -12 means partly scrolled, so refresh is
                            // disabled; top 0 enables it. An empty list counts as top 0.
                            int topRowVerticalPosition = (list_appointment == null || list_appointment.getChildCount() == 0) ? 0 : list_appointment.getChildAt(0).getTop();
                            swipeView.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
                        }
                    });

                    // The session list gets the same rule. Both listeners are registered on each
                    // applications pass, replacing the earlier ones.
                    list_make_appointment.setOnScrollListener(new AbsListView.OnScrollListener() {

                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                            int topRowVerticalPosition = (list_make_appointment == null || list_make_appointment.getChildCount() == 0) ? 0 : list_make_appointment.getChildAt(0).getTop();
                            swipeView.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
                        }
                    });
                } catch (JSONException error) {
                    error.printStackTrace();
                }
            }
        }else{

            // Session panel: sessions are filtered from the cache by property id and by the
            // current unit appearing in property_unit_ids.
            jsonArray_m = new JSONArray();
            String strData = mainDelegate.function.getData("APPOINTMENT_SESSION");
            if (strData.equals("")) {
                if (mainDelegate.function.isConnect(AppointmentMainActivity.this)) {
                    if (swipeView != null && !swipeView.isRefreshing()) {
                        swipeView.setRefreshing(true);
                    }
                    requestmy_appointment_session();
                } else {
                    mainDelegate.function.noConnection(AppointmentMainActivity.this, 2);
                }
            } else {
                try {
                    jsonArray_m = new JSONArray();
                    JSONArray jArray = new JSONArray(mainDelegate.function.getData("APPOINTMENT_SESSION"));
                    if (jArray.length() > 0) {
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject jsonObj = new JSONObject(jArray.getJSONObject(i).toString());
                            if (jsonObj.has("property_id")) {
                                if (jsonObj.get("property_id").toString().equals(CURRENT_PROPERTY_ID)) {
                                    // A session is added once per matching entry, so a unit id
                                    // that appears twice in property_unit_ids lists the session
                                    // twice.
                                    if (jsonObj.getJSONArray("property_unit_ids").length() > 0){
                                        for (int x = 0; x < jsonObj.getJSONArray("property_unit_ids").length(); x++) {
                                            if(jsonObj.getJSONArray("property_unit_ids").getString(x).toString().equals(CURRENT_PROPERTY_UNIT_ID)) {
                                                jsonArray_m.put(jsonObj);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    madapter = new mAdapter();
                    list_make_appointment.setAdapter(madapter);

                    if (madapter.getCount() != 0) {
                        tv_nodata2.setVisibility(View.GONE);
                    } else {
                        tv_nodata2.setVisibility(View.VISIBLE);
                    }

                    // A tap hands the row index to ProcessTask, which checks permission and builds
                    // the booking intent off the UI thread.
                    list_make_appointment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                                View view, int position, long id) {
                            new ProcessTask(position).execute();
                        }
                    });

                } catch (JSONException error) {
                    error.printStackTrace();
                }
            }
        }
    }

    /**
     * getApplicationInfo throws NameNotFoundException for a package that is not installed, which
     * becomes false. A null context or name also returns false without a lookup.
     */
    public boolean isAppInstalled(Context context, String bundleName) {
        if (context == null || bundleName == null) {
            return false;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            packageManager.getApplicationInfo(bundleName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException error) {
            return false;
        }
    }
    /**
     * Bottom sheet with two navigation targets, both using the open application's latitude and
     * longitude. When the chosen app is not installed, its store page is opened through a market
     * URI instead.
     */
    private void ActionSheetDialogNoTitle() {
        final String[] stringItems = {"Open in Waze", "Open in Google map"};
        final ActionSheetDialog dialog = new ActionSheetDialog(AppointmentMainActivity.this, stringItems, null);
        dialog.cancelText("Cancel");
        dialog.isTitleShow(false).show();

        dialog.setOnOperItemClickL(new OnOperItemClickL() {
            @Override
            public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                String uri = null;
                // Index 0 matches the first label: a Waze deep link with ll set to
                // latitude,longitude and navigate=yes.
                if (position == 0){
                    if (isAppInstalled(AppointmentMainActivity.this, "com.waze")) {
                        try {
                            uri = "waze://?ll=" + jsonObj_Data.getString("appointment_latitude") + "," +  jsonObj_Data.getString("appointment_longitude") + "&navigate=yes";
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        startActivity( intent );

                    }else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=com.waze"));
                        startActivity(intent);
                    }
                }else if (position == 1){
                    // Index 1 appends latitude,longitude to the GoogleMap base string from
                    // htAppInfo. setPackage sends the view intent to the Maps app rather than to a
                    // chooser.
                    if (isAppInstalled(AppointmentMainActivity.this, "com.google.android.apps.maps")) {
                        try {
                            uri = mainDelegate.function.htAppInfo.get("GoogleMap").toString() + jsonObj_Data.getString("appointment_latitude") + "," + jsonObj_Data.getString("appointment_longitude");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        intent.setPackage("com.google.android.apps.maps");
                        startActivity(intent);
                    }else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=com.google.android.apps.maps"));
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Returns today's date in the given pattern, or an empty string for a null or empty pattern or
     * a formatting error. The format-parse-format round trip returns the same text for a date-only
     * pattern such as yyyy-MM-dd.
     */
    public String getCurrentDate(String _format) {
        if (_format == null || _format.equals("")) {
            return "";
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(_format, Locale.ENGLISH);
            return sdf.format(sdf.parse(sdf.format(new Date())).getTime());

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Fetches all of the user's appointment applications; onTaskDone caches the reply under
     * MY_APPOINTMENT_APPLICATION. With an empty TOKEN nothing is sent, and the loading indicators
     * are dismissed.
     */
    private void requestmy_appointment_application(){
        if (!mainDelegate.TOKEN.equals("")) {
            try {
                JSONObject mainObj = new JSONObject();
                mainObj.put("api_token", mainDelegate.TOKEN);
                // The htAppInfo value doubles as the service id that onTaskDone compares against,
                // which is how the reply finds its branch.
                new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("MY_APPOINTMENT_APPLICATION").toString(), mainObj, this).execute();

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            dismissLoading();
        }
    }

    /**
     * Fetches the appointment sessions. On success onTaskDone caches them under
     * APPOINTMENT_SESSION and redraws; with an empty TOKEN the loading indicators are dismissed
     * and nothing is sent.
     */
    private void requestmy_appointment_session(){
        if (!mainDelegate.TOKEN.equals("")) {
            try {
                JSONObject mainObj = new JSONObject();
                mainObj.put("api_token", mainDelegate.TOKEN);
                new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("APPOINTMENT_SESSION").toString(), mainObj, this).execute();

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            dismissLoading();
        }
    }

    /**
     * Sends the four ids of the application in jsonObj_Data, so it is only reachable from an open
     * detail view. The application's own id goes out as appointment_application_id. With an empty
     * TOKEN nothing is sent.
     */
    private void request_cancel_appointment_application(){
        if (!mainDelegate.TOKEN.equals("")) {
            try {
                JSONObject mainObj = new JSONObject();
                mainObj.put("api_token", mainDelegate.TOKEN);
                mainObj.put("property_id", jsonObj_Data.getString("property_id"));
                mainObj.put("property_unit_id", jsonObj_Data.getString("property_unit_id"));
                mainObj.put("appointment_id", jsonObj_Data.getString("appointment_id"));
                mainObj.put("appointment_application_id", jsonObj_Data.getString("id"));
                new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("CANCAL_APPOINTMENT_APPLICATION").toString(), mainObj, this).execute();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onClick(View v) {
        // The back arrow steps back one level. From details it returns to the list and refreshes
        // from the server, or from cache when offline. From the session panel it returns to the
        // applications panel the same way. Otherwise it closes the activity with a slide-right
        // transition.
        switch (v.getId()) {
            case R.id.img_Back:
                if (sv_details.getVisibility() == View.VISIBLE) {
                    sv_details.setVisibility(View.GONE);
                    swipeView.setVisibility(View.VISIBLE);
                    ll_Bar.setVisibility(View.VISIBLE);
                    ll_Bar2.setVisibility(View.GONE);
                    if (mainDelegate.function.isConnect(AppointmentMainActivity.this)) {
                        if (swipeView != null && !swipeView.isRefreshing()) {
                            swipeView.setRefreshing(true);
                        }
                        requestmy_appointment_application();
                    }else{
                        processData();
                    }
                } else {
                    if (rl_make_appointment.getVisibility() == View.VISIBLE){
                        rl_make_appointment.setVisibility(View.GONE);
                        rl_appointment.setVisibility(View.VISIBLE);
                        btn_make_appointment.setVisibility(View.VISIBLE);
                        ll_Bar.setVisibility(View.VISIBLE);
                        ll_Bar2.setVisibility(View.GONE);
                        if (mainDelegate.function.isConnect(AppointmentMainActivity.this)) {
                            if (swipeView != null && !swipeView.isRefreshing()) {
                                swipeView.setRefreshing(true);
                            }
                            requestmy_appointment_application();
                        }else{
                            processData();
                        }
                    }else{
                        finish();
                        overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
                    }
                }
                break;
            // The tab buttons swap backgrounds and colours, set isUpcoming, and redraw from cache
            // without a request.
            case R.id.tv_Upcoming:
                tv_Upcoming.setBackground(getResources().getDrawable(R.drawable.btn_corner_left_selected));
                tv_History.setBackground(getResources().getDrawable(R.drawable.btn_corner_right));
                mainDelegate.function.setTextColor(this, tv_History, R.color.colorPrimary1);
                mainDelegate.function.setTextColor(this, tv_Upcoming, R.color.white);
                isUpcoming = "VALUE1";
                processData();
                break;
            case R.id.tv_History:
                tv_Upcoming.setBackground(getResources().getDrawable(R.drawable.btn_corner_left));
                tv_History.setBackground(getResources().getDrawable(R.drawable.btn_corner_right_selected));
                mainDelegate.function.setTextColor(this, tv_History, R.color.white);
                mainDelegate.function.setTextColor(this, tv_Upcoming, R.color.colorPrimary1);
                isUpcoming = "VALUE2";
                processData();
                break;
            // Details and Unit info switch which half of the detail view is visible; the toggled
            // layouts share sv_details.
            case R.id.tv_Details:
                tv_Details.setBackground(getResources().getDrawable(R.drawable.btn_corner_left_selected));
                tv_Unit_info.setBackground(getResources().getDrawable(R.drawable.btn_corner_right));
                mainDelegate.function.setTextColor(this, tv_Unit_info, R.color.colorPrimary1);
                mainDelegate.function.setTextColor(this, tv_Details, R.color.white);
                if (ll_details.getVisibility() == View.GONE) {
                    ll_details.setVisibility(View.VISIBLE);
                }
                if (ll_unit_info.getVisibility() == View.VISIBLE){
                    ll_unit_info.setVisibility(View.GONE);
                }
                break;
            case R.id.tv_Unit_info:
                tv_Details.setBackground(getResources().getDrawable(R.drawable.btn_corner_left));
                tv_Unit_info.setBackground(getResources().getDrawable(R.drawable.btn_corner_right_selected));
                mainDelegate.function.setTextColor(this, tv_Details, R.color.colorPrimary1);
                mainDelegate.function.setTextColor(this, tv_Unit_info, R.color.white);
                if (ll_details.getVisibility() == View.VISIBLE) {
                    ll_details.setVisibility(View.GONE);
                }
                if (ll_unit_info.getVisibility() == View.GONE){
                    ll_unit_info.setVisibility(View.VISIBLE);
                }
                // Scrolls the detail view back to the top 600 ms later, after the visibility
                // change.
                sv_details.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sv_details.fullScroll(ScrollView.FOCUS_UP);
                    }
                }, 600);
                break;
            // Opening the session panel is refused while bln_canMakeAppt is false, that is, while
            // a confirmed application exists for this unit. Otherwise it needs a connection and
            // the APPT_MGMT Read permission, and it always requests sessions from the server
            // rather than reading the cache.
            case R.id.btn_make_appointment:
                if (bln_canMakeAppt){
                    if (mainDelegate.function.isConnect(AppointmentMainActivity.this)) {
                        boolean canaccess = mainDelegate.ResidentACLsChecking(AppointmentMainActivity.this, "APPT_MGMT", "Read");
                        if (canaccess) {
                            rl_make_appointment.setVisibility(View.VISIBLE);
                            rl_appointment.setVisibility(View.GONE);
                            btn_make_appointment.setVisibility(View.GONE);
                            ll_Bar.setVisibility(View.GONE);
                            ll_Bar2.setVisibility(View.GONE);
                            if (mainDelegate.function.isConnect(AppointmentMainActivity.this)) {
                                showLoading();
                                requestmy_appointment_session();
                            } else {
                                mainDelegate.function.noConnection(this, 2);
                            }
                        } else {
                            mainDelegate.alertDialog1(AppointmentMainActivity.this, "Alert", getString(R.string.block), "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        }
                    }else{
                        mainDelegate.function.noConnection(AppointmentMainActivity.this, 2);
                    }
                }else{
                    mainDelegate.alertDialog(AppointmentMainActivity.this, "You may only have one appointment per unit. Please cancel your current appointment to make a new appointment.");
                }
                break;
            case R.id.btn_Cancel_booking:
                // Cancelling needs the APPT_APP_MGMT delete permission. Here the positive button,
                // labelled Yes, sends the request; onTaskDone then closes the details and reloads.
                boolean accessnoteditButton = mainDelegate.ResidentACLsChecking(AppointmentMainActivity.this, "APPT_APP_MGMT", "delete");
                if (accessnoteditButton) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(AppointmentMainActivity.this);
                    builder.setTitle("Alert");
                    builder.setCancelable(false);
                    builder.setMessage(getString(R.string.cancel_booking));
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (mainDelegate.function.isConnect(AppointmentMainActivity.this)) {
                                showLoading();
                                request_cancel_appointment_application();

                            } else {
                                mainDelegate.function.noConnection(AppointmentMainActivity.this, 2);
                            }
                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }else{
                    mainDelegate.alertDialog1(AppointmentMainActivity.this, "Alert", getString(R.string.block), "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
                break;
            case R.id.btn_next:
                String strEmail = "";
                // The organiser email for the calendar event comes from the cached MASTER_LOGIN
                // reply's Data.email; if it is absent or unreadable, an empty string is sent.
                String strData = mainDelegate.function.getData("MASTER_LOGIN");
                if (!strData.equals("")) {
                    try {
                        JSONObject jsonObj = new JSONObject(strData);
                        JSONObject jsonObject = new JSONObject(jsonObj.get("Data").toString());
                        if (jsonObject.has("email")) {
                            strEmail = jsonObject.get("email").toString();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                Calendar beginTime = Calendar.getInstance();
                Calendar endTime = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyy-MM-dd HH:mm", Locale.ENGLISH);
                try {
                    // Start and end combine application_date with timeslot_start and timeslot_end.
                    // An empty slot becomes 00:00, so an application with no times gets an event
                    // at midnight.
                    Date date = sdf.parse(jsonObj_Data.getString("application_date") + " "+  (jsonObj_Data.getString("timeslot_start").equals("") ? "00:00" : jsonObj_Data.getString("timeslot_start") ));
                    Date date1 = sdf.parse(jsonObj_Data.getString("application_date") + " "+  (jsonObj_Data.getString("timeslot_end").equals("") ? "00:00" : jsonObj_Data.getString("timeslot_end")));

                    beginTime.setTime(date);
                    endTime.setTime(date1);

                } catch (ParseException e) {
                    e.printStackTrace();
                    // A parse or JSON failure leaves the switch early, so no calendar intent is
                    // started.
                    break;
                } catch (JSONException e) {
                    e.printStackTrace();
                    break;
                }


                // Builds an insert intent with a 60-minute reminder and busy availability. If
                // starting it throws, it retries with ACTION_EDIT and the same extras, and only
                // then shows the toast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_INSERT)
                                .setData(CalendarContract.Events.CONTENT_URI)
                                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis())
                                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis())
                                .putExtra(CalendarContract.Events.TITLE, jsonObj_Data.getString("appointment_name") + "(" + jsonObj_Data.getString("property_unit_number") + ")")
                                .putExtra(CalendarContract.Events.DESCRIPTION, jsonObj_Data.getString("appointment_description"))
                                .putExtra(CalendarContract.Events.EVENT_LOCATION, jsonObj_Data.getString("appointment_location"))
                                .putExtra("allowedReminders", true)
                                .putExtra(CalendarContract.Reminders.MINUTES, 60)
                                .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY)
                                .putExtra(Intent.EXTRA_EMAIL, strEmail);

                        startActivity(intent);
                    } catch (Exception e) {
                        try {

                            Intent intent1 = new Intent(Intent.ACTION_EDIT)
                                    .setData(CalendarContract.Events.CONTENT_URI)
                                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis())
                                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis())
                                    .putExtra(CalendarContract.Events.TITLE, jsonObj_Data.getString("appointment_name") + "(" + jsonObj_Data.getString("property_unit_number") + ")")
                                    .putExtra(CalendarContract.Events.DESCRIPTION, jsonObj_Data.getString("appointment_description"))
                                    .putExtra(CalendarContract.Events.EVENT_LOCATION, jsonObj_Data.getString("appointment_location"))
                                    .putExtra("allowedReminders", true)
                                    .putExtra(CalendarContract.Reminders.MINUTES, 60)
                                    .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY)
                                    .putExtra(Intent.EXTRA_EMAIL, strEmail);

                            startActivity(intent1);
                        } catch (Exception ee) {
                            Toast.makeText(AppointmentMainActivity.this, "Fail to access calender app.", Toast.LENGTH_LONG).show();
                            ee.printStackTrace();
                        }
                    }
                } else {
                    // The branch for older API levels uses the event mime type with an all-day,
                    // yearly-repeating event and only the title.
                    try {
                        Intent i = new Intent(Intent.ACTION_EDIT);
                        i.setType("vnd.android.cursor.item/event");
                        i.putExtra("beginTime", beginTime.getTimeInMillis());
                        i.putExtra("allDay", true);
                        i.putExtra("rrule", "FREQ=YEARLY");
                        i.putExtra("endTime", endTime.getTimeInMillis());
                        try {
                            i.putExtra("title", jsonObj_Data.getString("appointment_name") + "(" + jsonObj_Data.getString("property_unit_number") + ")");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        startActivity(i);
                    } catch (Exception e) {
                        Toast.makeText(AppointmentMainActivity.this, "Fail to access calender app.", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
                break;
            // Opens the layout image in GalleryActivity as a one-item JSON array, with POSITION
            // "1" and HIDE "YES" passed as strings. The case has no break and falls into default,
            // which only breaks.
            case R.id.iv_layout:
                try {
                    JSONArray j = new JSONArray();
                    j.put(strLINK);
                    Intent i = new Intent(AppointmentMainActivity.this, GalleryActivity.class);
                    i.putExtra("DATA", j.toString());
                    i.putExtra("POSITION","1");
                    i.putExtra("HIDE", "YES");
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            default:
                break;
        }
    }

    /**
     * Toggles the delegate's menu when one is set; it does nothing when menu is null.
     */
    private void closeDrawer() {
        if (mainDelegate.menu != null) {
            mainDelegate.menu.toggle();
        }
    }

    /**
     * Mirrors img_Back, except that leaving details or the session list rebuilds from cache with
     * no server request. It consumes the Back key and passes other keys on.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (sv_details.getVisibility() == View.VISIBLE) {
                sv_details.setVisibility(View.GONE);
                swipeView.setVisibility(View.VISIBLE);
                ll_Bar.setVisibility(View.VISIBLE);
                ll_Bar2.setVisibility(View.GONE);
                processData();
            }else{
                if (rl_make_appointment.getVisibility() == View.VISIBLE){
                    rl_make_appointment.setVisibility(View.GONE);
                    rl_appointment.setVisibility(View.VISIBLE);
                    btn_make_appointment.setVisibility(View.VISIBLE);
                    ll_Bar.setVisibility(View.VISIBLE);
                    ll_Bar2.setVisibility(View.GONE);
                    processData();
                }else{
                    finish();
                    overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
                }
            }
        }
        // Back is reported as handled for both down and up events, so the system does not also
        // finish the activity; other keys go to the superclass.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * Gives a ListView a fixed height equal to its full content, so it can sit inside a
     * ScrollView. Each row is built from the adapter and measured with unspecified size. Returns
     * false, changing nothing, when no adapter is set.
     */
    public boolean setListViewHeightBasedOnItems(ListView listView) {
        BaseAdapter listAdapter = (BaseAdapter)listView.getAdapter();
        if (listAdapter != null) {
            int numberOfItems = listAdapter.getCount();
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                View item = listAdapter.getView(itemPos, null, listView);
                item.measure(0, 0);
                totalItemsHeight += item.getMeasuredHeight();
            }
            // Dividers fall only between rows: 3 rows of 120 px with a 2 px divider give 3×120 +
            // 2×2 = 364 px.
            int totalDividersHeight = listView.getDividerHeight() *
                (numberOfItems - 1);
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();

            return true;
        } else {
            return false;
        }
    }
    /**
     * Draws jsonA's buyers as aligned label and value columns. Row 0, the primary buyer, hides the
     * header view. Row 1 shows it above the first joint buyer. getItem returns the position, not
     * the buyer object.
     */
    public class Adapter_buyer extends BaseAdapter {

        @Override
        public int getCount() {
            if (jsonA != null) {
                return jsonA.length();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.list_buyer,null);
            }
            // A new holder is filled on each call, so it serves only as a local grouping of the
            // row's views.
            ViewHolder_buyer holder = new ViewHolder_buyer();
            holder.tv_label = (TextView) convertView.findViewById(R.id.tv_label);
            holder.tv_value = (TextView) convertView.findViewById(R.id.tv_value);
            holder.label = (TextView) convertView.findViewById(R.id.label);
            try {
                // Labels and values are built in parallel with the same "\n\n" breaks so each
                // value lines up with its label. A buyer with a non-empty contact_no gets the
                // labels "Name :\n\nIC :\n\nContact No :".
                String Label = "Name :\n\nIC :";
                String Value =jsonA.getJSONObject(position).getString("name") + " \n\n" +jsonA.getJSONObject(position).getString("id_no");
                if (position == 0){
                    if (holder.label.getVisibility() == View.VISIBLE){
                        holder.label.setVisibility(View.GONE);
                    }
                    if (jsonA.getJSONObject(position).has("contact_no") && !jsonA.getJSONObject(position).getString("contact_no").equals("")) {
                        Label += "\n\nContact No :";
                        Value += "\n\n" + jsonA.getJSONObject(position).getString("contact_no");
                    }
                    if (jsonA.getJSONObject(position).has("email") && !jsonA.getJSONObject(position).getString("email").equals("")) {
                        Label += "\n\nEmail :";
                        Value += "\n\n" + jsonA.getJSONObject(position).getString("email");
                    }
                    if (jsonA.getJSONObject(position).has("mailing_address") && !jsonA.getJSONObject(position).getString("mailing_address").equals("")) {
                        Label += "\n\nMailing Address :";
                        Value += "\n\n" + jsonA.getJSONObject(position).getString("mailing_address");
                    }
                    holder.tv_label.setText(Label);
                }else{
                    // Only position 1 turns the header on. Rows beyond it keep whatever visibility
                    // the inflated or reused view already had.
                    if (position == 1 && holder.label.getVisibility() == View.GONE){
                        holder.label.setVisibility(View.VISIBLE);
                    }
                    if (jsonA.getJSONObject(position).has("contact_no") && !jsonA.getJSONObject(position).getString("contact_no").equals("")) {
                        Label += "\n\nContact No :";
                        Value += "\n\n" + jsonA.getJSONObject(position).getString("contact_no");
                    }
                    if (jsonA.getJSONObject(position).has("email") && !jsonA.getJSONObject(position).getString("email").equals("")) {
                        Label += "\n\nEmail :";
                        Value += "\n\n" + jsonA.getJSONObject(position).getString("email");
                    }
                    if (jsonA.getJSONObject(position).has("mailing_address") && !jsonA.getJSONObject(position).getString("mailing_address").equals("")) {
                        Label += "\n\nMailing Address :";
                        Value += "\n\n" + jsonA.getJSONObject(position).getString("mailing_address");
                    }
                    holder.tv_label.setText(Label);
                }
                holder.tv_value.setText(Value);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    class ViewHolder_buyer {
        private TextView tv_label;
        private TextView tv_value;
        private TextView label;
    }
    /**
     * Draws one row per entry in jsonArray: date and start time, the property text, and the
     * status. getItem returns the position, and the click handler reads jsonArray directly.
     */
    private class Adapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public Adapter() {
            mInflater = (LayoutInflater) AppointmentMainActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Cache the LayoutInflate to avoid asking for a new one each time.
        }

        @Override
        public int getCount() {
            if (jsonArray != null) {
                return jsonArray.length();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on each call and convertView is ignored, so the odd-row
            // colouring below never meets a reused view.
            convertView = mInflater.inflate(R.layout.list_appointment, null);
            ViewHolder holder = new ViewHolder();
            holder.tv_timeSlot = (TextView) convertView.findViewById(R.id.tv_timeSlot);
            holder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
            holder.tv_Staff = (TextView) convertView.findViewById(R.id.tv_Staff);
            holder.ll_content = (LinearLayout) convertView.findViewById(R.id.ll_content);

            holder.tv_timeSlot.setTypeface(mainDelegate.getRegular());
            holder.tv_status.setTypeface(mainDelegate.getRegular());
            holder.tv_Staff.setTypeface(mainDelegate.getRegular());

            // Odd positions such as 1 and 3 get a white background; even positions keep the
            // layout's own background, giving alternating rows.
            if (position % 2 == 1) {
                mainDelegate.function.setLinearBackgroud(AppointmentMainActivity.this, holder.ll_content, R.color.white);
            }
            try {
                JSONObject jsonObj = jsonArray.getJSONObject(position);
                String strDateTime = mainDelegate.function.parseDate(jsonObj.getString("application_date"), "yyyy-MM-dd", "dd MMM yyyy");
                holder.tv_timeSlot.setText(strDateTime + "\n" + jsonObj.getString("timeslot_start"));

                // Every row shows the same CURRENT_PROPERTY text built in processData, not a
                // per-row field.
                holder.tv_Staff.setText(CURRENT_PROPERTY);
                holder.tv_status.setText(jsonObj.getString("status"));

                // confirmed and cancelled are shown capitalised in green and red; any other status
                // is shown as sent, in the layout's default colour.
                switch (jsonObj.getString("status").toString()) {
                    case "confirmed":
                        holder.tv_status.setText("Confirmed");
                        mainDelegate.function.setTextColor(AppointmentMainActivity.this, holder.tv_status, R.color.green);
                        break;
                    case "cancelled":
                        mainDelegate.function.setTextColor(AppointmentMainActivity.this, holder.tv_status, R.color.red);
                        holder.tv_status.setText("Cancelled");
                        break;
                }
            } catch (JSONException error) {
                error.printStackTrace();
            }
            return convertView;
        }
    }

    class ViewHolder {
        private TextView tv_timeSlot;
        private TextView tv_status;
        private TextView tv_Staff;
        private LinearLayout ll_content;
    }

    /**
     * Draws one row per session in jsonArray_m: the session name, and its start and end dates
     * reformatted and joined by " - ".
     */
    private class mAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public mAdapter() {
            mInflater = (LayoutInflater)  AppointmentMainActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Cache the LayoutInflate to avoid asking for a new one each time.
        }

        @Override
        public int getCount() {
            if (jsonArray_m != null) {
                return jsonArray_m.length();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            convertView = mInflater.inflate(R.layout.list_make_appointment, null);
            mViewHolder holder = new mViewHolder();
            holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
            holder.tv_date.setTypeface(mainDelegate.getRegular());
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_name.setTypeface(mainDelegate.getSemibold());
            try {
                JSONObject jsonObj = jsonArray_m.getJSONObject(position);
                holder.tv_name.setText(jsonObj.getString("name"));
                holder.tv_date.setText(mainDelegate.function.parseDate(jsonObj.getString("start_date"),"yyyy-MM-dd", "dd MMM yyyy ") + " - "
                        + mainDelegate.function.parseDate(jsonObj.getString("end_date"),"yyyy-MM-dd", "dd MMM yyyy "));
            } catch (JSONException error) {
                error.printStackTrace();
            }
            return convertView;
        }
    }

    class mViewHolder {
        private TextView tv_date;
        private TextView tv_name;
    }
    /**
     * Handles every ZRService reply. It first hides loading, skips replies flagged noprocess, and
     * logs the user out on a session error code. It then dispatches by service id to the
     * applications, sessions or cancel branch. Any exception, including a reply that is not JSON,
     * shows the exception text in an alert.
     */
    @Override
    public void onTaskDone(String serviceId, String info) {
        try {
            dismissLoading();
            //Check Session
            JSONObject jsonObj = new JSONObject(info);
            if (!jsonObj.has("noprocess")) {
                if (jsonObj.has("Data")) {
                    JSONObject returnObj = new JSONObject(info);
                    if (returnObj.has("AppData")) {
                        JSONObject jsonObject_AppData = new JSONObject(returnObj.getString("AppData"));
                        if (jsonObject_AppData.has("error_code")) {
                            if (jsonObject_AppData.get("error_code").toString().length() > 0) {
                                // Any of the three listed error codes clears CCP_LOGIN and shows
                                // the server's first message, or the Session_Expired string when
                                // there is none. OK then calls processLogout. The return skips the
                                // service branches.
                                if (jsonObject_AppData.get("error_code").toString().equals("22") ||
                                        jsonObject_AppData.get("error_code").toString().equals("401") || jsonObject_AppData.get("error_code").toString().equals("21")) {
                                    mainDelegate.function.updateData("CCP_LOGIN", "");
                                        // optString falls back to "[]", so a reply without message
                                        // parses as an empty array instead of throwing.
                                        JSONArray mArray = (new JSONArray(jsonObject_AppData.optString("message", "[]")));
                                        String strMessage = "";
                                        if (mArray.length() > 0) {
                                            strMessage = mArray.get(0).toString();
                                        }
                                        if (strMessage.equals("")) {strMessage = getString(R.string.Session_Expired);}
                                        mainDelegate.alertDialog1(AppointmentMainActivity.this,"Alert", strMessage, "OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                mainDelegate.processLogout(null, (Activity) AppointmentMainActivity.this);
                                            }
                                        });
                                    return;
                                }
                            }
                        }
                    }

                    // On success the raw Data array replaces the applications cache before
                    // processData reads it; the redraw depends on that order.
                    if (serviceId.equals(mainDelegate.function.htAppInfo.get("MY_APPOINTMENT_APPLICATION").toString())) {
                        returnObj = new JSONObject(info);
                        if (returnObj.has("AppData")) {
                            JSONObject jsonObject_AppData = new JSONObject(returnObj.getString("AppData"));
                            if (jsonObject_AppData.has("status")) {
                                if (jsonObject_AppData.get("status").toString().equals("success")) {
                                    mainDelegate.function.updateData("MY_APPOINTMENT_APPLICATION", returnObj.get("Data").toString());
                                    processData();
                                } else {
                                    if (jsonObject_AppData.has("message")) {
                                        final JSONArray jsonArray = new JSONArray(jsonObject_AppData.get("message").toString());
                                        if (jsonArray.length() > 0) {
                                            // The first message is lower-cased and stripped of
                                            // spaces before comparison, so "Abc Def" is compared
                                            // as "abcdef" with the Invalid_Token string. A match
                                            // forces re-login; any other text is shown as sent,
                                            // and an empty message array shows an empty alert.
                                            if (jsonArray.get(0).toString().toLowerCase().replace(" ", "").equals(getString(R.string.Invalid_Token))) {
                                                mainDelegate.function.updateData("CCP_LOGIN", "");
                                                mainDelegate.alertDialog1(this, "Alert", "Session has expired. Please Re-Log In", "OK", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        mainDelegate.processLogout(null, (Activity) AppointmentMainActivity.this);
                                                    }
                                                });
                                            } else {
                                                mainDelegate.alertDialog(this, jsonArray.get(0).toString());
                                            }
                                        } else {
                                            mainDelegate.alertDialog(this, "");
                                        }
                                    }
                                }
                            }
                        }
                    }else if (serviceId.equals(mainDelegate.function.htAppInfo.get("APPOINTMENT_SESSION").toString())) {
                        // Sessions follow the same pattern: the cache is replaced, then
                        // processData redraws the session panel from it.
                        returnObj = new JSONObject(info);
                        if (returnObj.has("AppData")) {
                            JSONObject jsonObject_AppData = new JSONObject(returnObj.getString("AppData"));
                            if (jsonObject_AppData.has("status")) {
                                if (jsonObject_AppData.get("status").toString().equals("success")) {
                                    mainDelegate.function.updateData("APPOINTMENT_SESSION", returnObj.get("Data").toString());
                                    dismissLoading();
                                    processData();
                                } else {
                                    if (jsonObject_AppData.has("message")) {
                                        final JSONArray jsonArray = new JSONArray(jsonObject_AppData.get("message").toString());
                                        if (jsonArray.length() > 0) {
                                            if (jsonArray.get(0).toString().toLowerCase().replace(" ", "").equals(getString(R.string.Invalid_Token))) {
                                                mainDelegate.function.updateData("CCP_LOGIN", "");
                                                mainDelegate.alertDialog1(this, "Alert", "Session has expired. Please Re-Log In", "OK", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        mainDelegate.processLogout(null, (Activity) AppointmentMainActivity.this);
                                                    }
                                                });
                                            } else {
                                                mainDelegate.alertDialog(this, jsonArray.get(0).toString());
                                            }
                                        } else {
                                            mainDelegate.alertDialog(this, "");
                                        }
                                    }
                                }
                            }
                        }
                    }else if (serviceId.equals(mainDelegate.function.htAppInfo.get("CANCAL_APPOINTMENT_APPLICATION").toString())) {
                        returnObj = new JSONObject(info);
                        if (returnObj.has("AppData")) {
                            JSONObject jsonObject_AppData = new JSONObject(returnObj.getString("AppData"));
                            if (jsonObject_AppData.has("status")) {
                                // After a successful cancel the details close and a success alert
                                // is shown. The view returns to the applications panel and reloads
                                // from the server, or from the stale cache when offline.
                                if (jsonObject_AppData.get("status").toString().equals("success")) {
                                    sv_details.setVisibility(View.GONE);
                                    swipeView.setVisibility(View.VISIBLE);
                                    mainDelegate.alertDialog(AppointmentMainActivity.this, getString(R.string.cancel_booking_success));
                                    rl_make_appointment.setVisibility(View.GONE);
                                    rl_appointment.setVisibility(View.VISIBLE);
                                    btn_make_appointment.setVisibility(View.VISIBLE);
                                    ll_Bar.setVisibility(View.VISIBLE);
                                    ll_Bar2.setVisibility(View.GONE);
                                    if (mainDelegate.function.isConnect(AppointmentMainActivity.this)){
                                       showLoading();
                                        requestmy_appointment_application();
                                    }else{
                                        processData();
                                    }
                                } else {
                                    if (jsonObject_AppData.has("message")) {
                                        final JSONArray jsonArray = new JSONArray(jsonObject_AppData.get("message").toString());
                                        if (jsonArray.length() > 0) {
                                            if (jsonArray.get(0).toString().toLowerCase().replace(" ", "").equals(getString(R.string.Invalid_Token))) {
                                                mainDelegate.function.updateData("CCP_LOGIN", "");
                                                mainDelegate.alertDialog1(this, "Alert", "Session has expired. Please Re-Log In", "OK", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        mainDelegate.processLogout(null, (Activity) AppointmentMainActivity.this);
                                                    }
                                                });
                                            } else {
                                                mainDelegate.alertDialog(this, jsonArray.get(0).toString());
                                            }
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

        } catch (Exception e) {
            e.printStackTrace();
            dismissLoading();
            mainDelegate.alertDialog(AppointmentMainActivity.this, e.toString());
        }
    }

    @Override
    public void onError(String requestCode, String errorCode) {
        dismissLoading();
        if (errorCode.equals("500")) {
            mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR3));
        } else {
            mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR1));
        }
    }

    /**
     * The overlay is shown only when currently GONE; an INVISIBLE overlay is left as it is.
     */
    private void showLoading() {
        if (rl_Loading.getVisibility() == View.GONE) {
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears both indicators, the full-screen overlay and the pull-to-refresh spinner, because a
     * request may have been started by either one.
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
     * Prepares the booking screen for the tapped session. The permission check and intent building
     * run in doInBackground, and the screen starts in onPostExecute only when "DONE" comes back.
     */
    private class ProcessTask extends AsyncTask<String, Void, String> {
        private int position = 0;

        private Intent intent = null;

        public ProcessTask(int ID) {
            position = ID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute already runs on the UI thread, so runOnUiThread runs showLoading
            // immediately.
            AppointmentMainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    showLoading();
                }
            });
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Creating a booking needs APPT_APP_MGMT create. A denial posts the block dialog
                // to the UI thread and returns null, so onPostExecute only hides loading.
                boolean canaccess = mainDelegate.ResidentACLsChecking(AppointmentMainActivity.this, "APPT_APP_MGMT", "create");
                if (canaccess) {
                    try {
                        String jsonsession = jsonArray_m.getJSONObject(position).toString();
                        JSONObject jsonSession = new JSONObject(jsonsession);
                        intent = new Intent(AppointmentMainActivity.this, AppointmentActivity.class);
                        intent.putExtra("ID", "");
                        intent.putExtra("CURRENT_PROPERTY_UNIT_ID", CURRENT_PROPERTY_UNIT_ID);
                        intent.putExtra("CURRENT_PROPERTY_ID", CURRENT_PROPERTY_ID);
                        if (jsonSession.has("id")) {
                            intent.putExtra("ID", jsonSession.get("id").toString());
                        }
                        if (jsonSession.has("agreement")){
                            intent.putExtra("agreement", jsonSession.get("agreement").toString());
                        }

                        intent.putExtra("DATETIME", "");
                        // The session's date slots are written to the shared cache under
                        // VP_DATETIME instead of an extra, while DATETIME is sent empty.
                        if (jsonSession.has("appointment_date_slot")) {
                            mainDelegate.function.updateData("VP_DATETIME", jsonSession.get("appointment_date_slot").toString());
                        }

                        intent.putExtra("NAME", "");
                        if (jsonSession.has("name")) {
                            intent.putExtra("NAME", jsonSession.get("name").toString());
                        }
                        return "DONE";
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    AppointmentMainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            mainDelegate.alertDialog1(AppointmentMainActivity.this, "Alert", getString(R.string.block), "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        }
                    });
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            // Reached on denial or on a JSON failure; null tells onPostExecute not to start the
            // activity.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Loading is hidden whatever the result; the intent built in doInBackground starts
            // only when the result is "DONE".
            dismissLoading();
            if (result == null) {
                return;
            }
            if (result.equals("DONE")) {
                startActivity(intent);
            }
        }
    }
}
