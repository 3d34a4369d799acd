/*
 * Shows the signed-in user's vacant possession appointment applications for one property, split
 * into upcoming and history, and lets the user open a row's checklist or send every locally
 * completed checklist in one batch. processData merges two cached JSON lists, the applications and
 * the checklist submissions, into jsonArray, which the inner Adapter draws and item clicks index
 * by position. A refresh runs as a chain through onTaskDone: submissions, then applications, then
 * checklists, then the defect picklist, then lookup data. Only the picklist step rebuilds the
 * list. A sync tap queues rows whose local "-submit" record says Completed and posts them one at a
 * time, each success starting the next. The activity also builds the right-hand sliding menu and
 * shows its entries per property from cached SIDEMENU data.
 */
package com.galvitia.c2c.VacantPossession;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvitia.c2c.Appointment.ChecklistMainActivity;
import com.galvitia.c2c.R;
import com.galvitia.c2c.User.UserDetail_Activity;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every view that init registers and as the callback for every
 * ZRService request. It also receives the reply that the sync thread posts back; onTaskDone tells
 * replies apart by comparing webServiceName with the endpoint names held in htAppInfo.
 */
public class VP_MainActivity extends AppCompatActivity implements View.OnClickListener, ZRService.OnTaskDoneListener {

    /**
     * The application object, cast in onCreate. It supplies TOKEN, LINK, APP, the shared sliding
     * menu and the function helpers used for storage, dates and network calls, so every request
     * and cache read here goes through it.
     */
    private AppDelegate mainDelegate = null;

    private ImageView img_Menu;

    private TextView tv_Upcoming;
    private TextView tv_History;
    private ImageView tv_sync;
    private TextView tv_version;

    /**
     * Side-menu rows. init binds each one to onClick and hides most of them, and processMenu later
     * shows or hides them by the features of the current property.
     */
    private LinearLayout rl_Appointment;
    private LinearLayout rl_VP;
    private LinearLayout rl_case;
    private LinearLayout rl_checklist;
    private LinearLayout rl_Dashboard;
    private LinearLayout rl_Announcement;
    private LinearLayout rl_Inbox;
    private LinearLayout rl_Facility;
    private LinearLayout rl_Visitor;
    private LinearLayout rl_Document;
    private LinearLayout rl_Digital;
    private LinearLayout rl_Phonebook;
    private LinearLayout rl_Forum;
    private LinearLayout rl_Tenant;
    private LinearLayout rl_survey;
    private LinearLayout rl_Myproperty;
    private LinearLayout rl_Signout;
    private LinearLayout rl_access_item;
    private LinearLayout rl_porperty_unit;
    /**
     * Full-screen loading overlay toggled by showLoading and dismissLoading. Giving it a click
     * listener makes it take taps, and onClick sends its id to the default branch, so the screen
     * underneath gets no taps while it shows.
     */
    private RelativeLayout rl_Loading;
    private ListView list_VP;

    /**
     * Static; cleared when this instance is destroyed, or replaced by another onCreate.
     */
    public static Activity mthis = null;

    private CircularImageView img_user;
    private TextView tv_name;
    private TextView tv_email;
    private SwipeRefreshLayout swipeView;

    private Adapter adapter;
    private TextView tv_nodata;
    private RelativeLayout rl_Header;
    /**
     * Rows currently shown. The adapter and item clicks index into it by list position.
     */
    private JSONArray jsonArray;
    /**
     * Holds the row objects queued for submission, taken from jsonArray when sync is tapped, so
     * a later rebuild of jsonArray does not change them.
     */
    private JSONArray jsonArray_sync;
    /**
     * The combined row key "id-property_id-property_unit_layout_id-property_unit_id", last built
     * by the sync tap or by request_submit_vp_checklist. onTaskDone uses it to mark the entry just
     * sent as Submitted and to store a case id. For example, id 12, property 3, layout 7 and unit
     * 45 give "12-3-7-45", whose local record sits under "12-3-7-45-submit".
     */
    private String key = "";
    /**
     * Written by the sync loop from each row's user_id, so after the loop it holds the last row's
     * value.
     */
    private String User_id = "";
    /**
     * Position in jsonArray_sync of the next entry to send. A sync tap resets it to 0, and the
     * worker thread increments it before posting, so while a post is in flight it already points
     * past the entry being sent.
     */
    private int current_sync = 0;

    /**
     * Counts successful REQUEST_CASE replies and stops growing once it reaches the length of
     * jsonArray_defect_spsp.
     */
    private int current_submit_defect = 0;
    /**
     * Read only by the REQUEST_CASE branch of onTaskDone, which skips counting while it is null or
     * empty.
     */
    private JSONArray jsonArray_defect_spsp;
    // "VALUE1" lists upcoming appointments, "VALUE2" lists history
    private String isUpcoming = "VALUE1";

    /**
     * Wires the activity to the application object, publishes itself through mthis, and then
     * builds the screen with init.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vp__main);
        mainDelegate = (AppDelegate) getApplication();
        mainDelegate.activity = this;
        mthis = this;
        // rl_Loading must be found before init runs, because processData inside init may call
        // showLoading, which reads it.
        rl_Loading = (RelativeLayout) findViewById(R.id.rl_Loading);
        rl_Loading.setOnClickListener(this);
        init();

    }

    /**
     * Binds every view, builds the sliding menu, sets up pull-to-refresh and then fills the header
     * and the list. processHeader must come after the menu rows are bound, since it may call
     * processMenu, which changes their visibility. list_VP must be assigned before processData,
     * which sets its adapter.
     */
    private void init() {
        mainDelegate.sendFirebaseLogEvent("Vacant Possession", "Vacant Possession");
        jsonArray_sync = new JSONArray();

        img_Menu = (ImageView) findViewById(R.id.img_Menu);
        tv_nodata = (TextView) findViewById(R.id.tv_nodata);

        // A new SlidingMenu replaces the one held on the delegate. It opens from the right, can be
        // dragged only from the screen margin, and is attached to the content view; closeDrawer
        // and the menu button later toggle this same instance.
        mainDelegate.menu = new SlidingMenu(VP_MainActivity.this);
        mainDelegate.menu.setMode(SlidingMenu.RIGHT);

        mainDelegate.menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        mainDelegate.menu.setShadowWidthRes(R.dimen.shadow_width);
        mainDelegate.menu.setShadowDrawable(R.drawable.shadow);
        mainDelegate.menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        mainDelegate.menu.setFadeDegree(0.35f);
        mainDelegate.menu.attachToActivity(VP_MainActivity.this, SlidingMenu.SLIDING_CONTENT);

        // mainDelegate.APP picks one of two menu layouts. The second branch also swaps the menu
        // button icon, so the button matches the chosen layout.
        if (mainDelegate.APP.equals("COMMUDESK")) {
            mainDelegate.menu.setMenu(R.layout.sliding_menu);
        } else {
            mainDelegate.menu.setMenu(R.layout.sliding_menu_skyworldnew);
            img_Menu.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.menu_btn2x));
        }

        tv_Upcoming = (TextView) findViewById(R.id.tv_Upcoming);
        tv_Upcoming.setOnClickListener(this);
        tv_History = (TextView) findViewById(R.id.tv_History);
        // "#64000000" is black with alpha 0x64 (100 of 255), the dimmed look of the unselected
        // tab. Upcoming starts selected, which matches the starting isUpcoming value of "VALUE1".
        tv_History.setTextColor(Color.parseColor("#64000000"));
        tv_History.setOnClickListener(this);
        img_Menu.setOnClickListener(this);

        tv_version = (TextView) findViewById(R.id.tv_version);
        tv_version.setText("Version " + mainDelegate.function.getAppVersion((Activity) VP_MainActivity.this));
        tv_sync = (ImageView) findViewById(R.id.tv_sync);
        tv_sync.setOnClickListener(this);
        rl_Appointment = (LinearLayout) findViewById(R.id.rl_appointment);
        rl_Appointment.setOnClickListener(this);
        rl_checklist = (LinearLayout) findViewById(R.id.rl_checklist);
        rl_checklist.setOnClickListener(this);

        rl_VP = (LinearLayout) findViewById(R.id.rl_VP);
        rl_VP.setOnClickListener(this);

        rl_case = (LinearLayout) findViewById(R.id.rl_case);
        rl_case.setOnClickListener(this);

        rl_Header = (RelativeLayout) findViewById(R.id.rl_Header);
        rl_Header.setOnClickListener(this);
        rl_Dashboard = (LinearLayout) findViewById(R.id.rl_Dashboard);
        rl_Dashboard.setOnClickListener(this);
        // These entries start hidden; processMenu shows the ones the current property's sidemenu
        // data lists.
        rl_Dashboard.setVisibility(View.GONE);
        rl_Announcement = (LinearLayout) findViewById(R.id.rl_Announcement);
        rl_Announcement.setOnClickListener(this);
        rl_Announcement.setVisibility(View.GONE);
        rl_Inbox = (LinearLayout) findViewById(R.id.rl_Inbox);
        rl_Inbox.setOnClickListener(this);
        rl_Inbox.setVisibility(View.GONE);
        rl_Facility = (LinearLayout) findViewById(R.id.rl_Facility);
        rl_Facility.setOnClickListener(this);
        rl_Facility.setVisibility(View.GONE);
        rl_Visitor = (LinearLayout) findViewById(R.id.rl_Visitor);
        rl_Visitor.setOnClickListener(this);
        rl_Visitor.setVisibility(View.GONE);
        rl_Document = (LinearLayout) findViewById(R.id.rl_Document);
        rl_Document.setOnClickListener(this);
        rl_Document.setVisibility(View.GONE);
        rl_Digital = (LinearLayout) findViewById(R.id.rl_Digital);
        rl_Digital.setOnClickListener(this);
        rl_Digital.setVisibility(View.GONE);
        rl_Phonebook = (LinearLayout) findViewById(R.id.rl_Phonebook);
        rl_Phonebook.setOnClickListener(this);
        rl_Phonebook.setVisibility(View.GONE);
        rl_Forum = (LinearLayout) findViewById(R.id.rl_Forum);
        rl_Forum.setOnClickListener(this);
        rl_Forum.setVisibility(View.GONE);
        rl_Tenant = (LinearLayout) findViewById(R.id.rl_Tenant);
        rl_Tenant.setOnClickListener(this);
        rl_Tenant.setVisibility(View.GONE);
        rl_Myproperty = (LinearLayout) findViewById(R.id.rl_Myproperty);
        rl_Myproperty.setOnClickListener(this);
        rl_Myproperty.setVisibility(View.GONE);
        rl_survey = (LinearLayout) findViewById(R.id.rl_survey);
        rl_survey.setOnClickListener(this);
        rl_access_item = (LinearLayout) findViewById(R.id.rl_access_item);
        rl_access_item.setOnClickListener(this);
        rl_Signout = (LinearLayout) findViewById(R.id.rl_Signout);
        rl_Signout.setOnClickListener(this);
        rl_porperty_unit = (LinearLayout) findViewById(R.id.rl_porperty_unit);
        rl_porperty_unit.setOnClickListener(this);
        img_user = (CircularImageView) findViewById(R.id.img_user);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_email = (TextView) findViewById(R.id.tv_email);
        tv_email.setTypeface(mainDelegate.getRegular());
        swipeView = (SwipeRefreshLayout) findViewById(R.id.swipeView);
        // Pull-to-refresh starts the same request chain as onResume. The spinner is turned on if
        // it is not already running, and dismissLoading stops it when any reply or error arrives.
        // Without a connection, the no-connection notice is shown and the spinner is stopped at
        // once.
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                if (mainDelegate.function.isConnect(VP_MainActivity.this)) {
                    if (swipeView != null && !swipeView.isRefreshing())
                        swipeView.setRefreshing(true);
                    requestMy_vp_checklist_submission();
                } else {
                    mainDelegate.function.noConnection(VP_MainActivity.this, 2);
                    if (swipeView != null && swipeView.isRefreshing())
                        swipeView.setRefreshing(false);
                }
            }
        });

        img_Menu = (ImageView) findViewById(R.id.img_Menu);
        img_Menu.setOnClickListener(this);
        processHeader();

        // Must be set before processData, which attaches the adapter and listeners to it.
        list_VP = (ListView) findViewById(R.id.list_VP);
        processData();
    }

    /**
     * Rebuilds jsonArray from the cache. It takes the appointment_applications of the property
     * named by the first entry of USER_GROUPS or CURRENT_PROPERTY and keeps the rows whose date
     * comparison with today equals isUpcoming. History rows are then reversed and each row takes
     * its unit's checklist submission status. It finishes by attaching a new Adapter and the click
     * and scroll listeners. jsonArray is emptied first, so when nothing is cached the list shows
     * the no-data text.
     */
    private void processData() {
        jsonArray = new JSONArray();

        String data = mainDelegate.function.getData("MY_APPOINTMENT_APPLICATION");

        // With no cached applications, the chain is started when connected. Its
        // DEFECT_SELECTION_PICKLIST step calls processData again, which fills the list; until then
        // the empty adapter below shows no data.
        if (data.equals("")) {
            if (mainDelegate.function.isConnect(VP_MainActivity.this)) {
                showLoading();
                requestMy_vp_checklist_submission();
            } else {
                mainDelegate.function.noConnection(VP_MainActivity.this, 2);
            }
        } else {
            try {
                JSONArray data1 = new JSONArray(data);
                JSONArray jsonArrayItem = new JSONArray();
                JSONArray user_groups = new JSONArray();
                // A LINK containing "admin_api" reads the property from USER_GROUPS, and any other
                // LINK reads it from CURRENT_PROPERTY. Only element 0 is used. An empty array
                // makes getJSONObject(0) throw, and the catch below then leaves jsonArray empty.
                if (mainDelegate.LINK.contains("admin_api")) {
                    user_groups = new JSONArray(mainDelegate.function.getData("USER_GROUPS"));
                } else {
                    user_groups = new JSONArray(mainDelegate.function.getData("CURRENT_PROPERTY"));
                }

                // The first property whose property_id matches supplies the rows. With no match,
                // jsonArrayItem stays empty and the list shows no data.
                for (int i = 0; i < data1.length(); i++) {
                    if (data1.getJSONObject(i).getString("property_id").equals(user_groups.getJSONObject(0).getString("property_id"))) {
                        jsonArrayItem = data1.getJSONObject(i).getJSONArray("appointment_applications");
                        break;
                    }
                }

                for (int i = 0; i < jsonArrayItem.length(); i++) {
                    // Each row's application_date is compared with today, both in yyyy-MM-dd. The
                    // row is kept only when the result string equals isUpcoming, so a row whose
                    // result is neither tag appears in neither tab.
                    String dateBefore = jsonArrayItem.getJSONObject(i).getString("application_date");
                    String dateAfter = mainDelegate.function.getCurrentDate("yyyy-MM-dd");
                    String compareResult = mainDelegate.function.compareTwoDate("yyyy-MM-dd", dateBefore, dateAfter);
                    if (compareResult.equals(isUpcoming)) {
                        jsonArray.put(jsonArrayItem.getJSONObject(i));
                    }
                }
                // History is shown newest first
                if (isUpcoming.equals("VALUE2")) {
                    // Copies the filtered rows in reverse order. For example, rows A, B, C in
                    // cache order become C, B, A.
                    JSONArray jsonArrayItem1 = new JSONArray();
                    for (int i = jsonArray.length() - 1; i >= 0; i--) {
                        jsonArrayItem1.put(jsonArray.getJSONObject(i));
                    }
                    jsonArray = jsonArrayItem1;
                }

                // If nothing is cached for submissions, new JSONArray("") throws and the catch
                // skips the overlay. The filtered rows stay in jsonArray and show their server
                // status.
                data = mainDelegate.function.getData("MY_VP_CHECKLIST_SUBMISSON");
                data1 = new JSONArray(data);

                // Take the checklist submission status for each matching unit
                for (int i = 0; i < jsonArray.length(); i++) {
                    // A submission applies to a row only when property_id, property_unit_layout_id
                    // and property_unit_id all match. Submissions of type HND_OVR_CHKLST are
                    // skipped and a cancelled row keeps "cancelled". When several submissions
                    // match, the loop keeps going, so the last one sets the status. The change is
                    // made only on these parsed objects; the stored cache is not rewritten.
                    for (int z = 0; z < data1.length(); z++) {
                        if (jsonArray.getJSONObject(i).getString("property_id").equals(data1.getJSONObject(z).getString("property_id"))) {
                            JSONArray jsonArrayItem1 = new JSONArray();
                            jsonArrayItem1 = data1.getJSONObject(z).getJSONArray("vp_checklist_submissions");
                            for (int a = 0; a < jsonArrayItem1.length(); a++) {
                                if (jsonArray.getJSONObject(i).getString("property_unit_layout_id").equals(jsonArrayItem1.getJSONObject(a).getString("property_unit_layout_id"))) {
                                    if (jsonArray.getJSONObject(i).getString("property_unit_id").equals(jsonArrayItem1.getJSONObject(a).getString("property_unit_id"))) {
                                        if (!jsonArrayItem1.getJSONObject(a).getString("checklist_type").equals("HND_OVR_CHKLST")) {
                                            if (!jsonArray.getJSONObject(i).getString("status").equals("cancelled"))
                                                jsonArray.getJSONObject(i).put("status", jsonArrayItem1.getJSONObject(a).getString("checklist_submission_status"));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A new adapter is made on each rebuild, and tv_nodata shows exactly when it has no rows.
        adapter = new Adapter();

        if (adapter.getCount() != 0) {
            tv_nodata.setVisibility(View.GONE);
        } else {
            tv_nodata.setVisibility(View.VISIBLE);
        }
        list_VP.setAdapter(adapter);
        // Taps on rows whose status is submitted or cancelled, compared in lower case, only show
        // an alert. Any other row has its local "-submit" record marked In Progress before
        // VP_ContentActivity opens with the row JSON as DATA, the unit number as UNIT and the
        // combined key as KEY.
        list_VP.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject item = null;
                try {
                    if (jsonArray.getJSONObject(position).getString("status").toLowerCase().equals("submitted")) {
                        mainDelegate.alertDialog(VP_MainActivity.this, "No changes can be made once submitted.");
                    } else if (jsonArray.getJSONObject(position).getString("status").toLowerCase().equals("cancelled")) {
                        mainDelegate.alertDialog(VP_MainActivity.this, "No changes can be made once cancelled.");
                    } else {
                        item = jsonArray.getJSONObject(position);
                        Intent i = new Intent(VP_MainActivity.this, VP_ContentActivity.class);

                        // The same four-part key that getView and the sync code build, so all
                        // three read and write the same "-submit" record.
                        String combine_key = item.getString("id") + "-" + item.getString("property_id") + "-" + item.getString("property_unit_layout_id") + "-" + item.getString("property_unit_id");

                        String data_in_app = mainDelegate.function.getData(combine_key + "-submit");

                        JSONObject save_data = new JSONObject();
                        // A missing record or "{}" starts a fresh object. An existing record keeps
                        // all of its saved fields and only has its status overwritten with "In
                        // Progress".
                        if (data_in_app.equals("") || data_in_app.equals("{}")) {
                            save_data = new JSONObject();
                            save_data.put("status", "In Progress");
                        } else {
                            save_data = new JSONObject(data_in_app);
                            save_data.put("status", "In Progress");
                        }
                        mainDelegate.function.updateData(combine_key + "-submit", save_data.toString());
                        i.putExtra("DATA", item.toString());
                        i.putExtra("UNIT", item.getString("property_unit_number"));
                        i.putExtra("KEY", combine_key);
                        startActivity(i);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        list_VP.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            // Pull-to-refresh is allowed only when the first row is visible and its top is not
            // above the list. For example, with row 0 visible but its top at -20 px the list is
            // partly scrolled, so swiping is turned off and the gesture scrolls the list.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // Only allow pull-to-refresh when the list is scrolled to the top
                int topRowVerticalPosition = (list_VP == null || list_VP.getChildCount() == 0) ? 0 : list_VP.getChildAt(0).getTop();
                swipeView.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);

            }
        });
    }

    /**
     * Finds the SIDEMENU entry whose id and name both match the given property and shows each menu
     * row whose feature key is in that entry's sidemenu object. Appointment and checklist are
     * always shown. If no entry matches or the data fails to parse, the other rows keep their
     * earlier visibility. The property-unit row ends up visible on every path, because the last
     * line runs after the try and catch.
     */
    private void processMenu(String property_id, String property_name) {


        String data = mainDelegate.function.getData("SIDEMENU");

        rl_Appointment.setVisibility(View.VISIBLE);
        rl_checklist.setVisibility(View.VISIBLE);
        // Nothing cached means no feature checks, so only the always-shown rows and the
        // property-unit row end up visible.
        if (data.equals("")) {
        } else {


            try {
                JSONObject jsonObject = new JSONObject(data);

                if (jsonObject.has("Data")) {
                    JSONArray jsonArray = new JSONArray(jsonObject.get("Data").toString());

                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject item = new JSONObject(jsonArray.getJSONObject(i).toString());
                            if (item.has("id") && item.has("name")) {

                                // Both id and name must match. The break after the first match
                                // ends the search even when that entry has no sidemenu object.
                                if (item.get("id").toString().equals(property_id) && item.get("name").toString().equals(property_name)) {

                                    if (item.has("sidemenu")) {
                                        JSONObject obj = new JSONObject(item.get("sidemenu").toString());
                                        if (obj.has("TNCY_MGMT")) {
                                            rl_Tenant.setVisibility(View.VISIBLE);
                                        } else {
                                            rl_Tenant.setVisibility(View.GONE);
                                        }

                                        // The access-item row is hidden in both branches, so only
                                        // the property-unit row depends on PROP_UNT_MGMT here.
                                        if (obj.has("PROP_UNT_MGMT")) {
                                            rl_porperty_unit.setVisibility(View.VISIBLE);
                                            rl_access_item.setVisibility(View.GONE);
                                        } else {
                                            rl_porperty_unit.setVisibility(View.GONE);
                                            rl_access_item.setVisibility(View.GONE);
                                        }

                                        if (obj.has("APPT_APP_MGMT")) {
                                            rl_VP.setVisibility(View.VISIBLE);
                                        } else {
                                            rl_VP.setVisibility(View.GONE);
                                        }
                                        if (obj.has("ANNC_MGMT")) {
                                            rl_Announcement.setVisibility(View.VISIBLE);
                                        } else {
                                            rl_Announcement.setVisibility(View.GONE);
                                        }
                                        if (obj.has("FORUM_MGMT")) {
                                            rl_Forum.setVisibility(View.VISIBLE);
                                        } else {
                                            rl_Forum.setVisibility(View.GONE);
                                        }
                                        if (obj.has("DOC_MGMT")) {
                                            rl_Document.setVisibility(View.VISIBLE);
                                        } else {
                                            rl_Document.setVisibility(View.GONE);
                                        }
                                        if (obj.has("FRMCNF_MGMT")) {
                                            rl_Digital.setVisibility(View.VISIBLE);
                                        } else {
                                            rl_Digital.setVisibility(View.GONE);
                                        }
                                        if (obj.has("PHONEBK_MGMT")) {
                                            rl_Phonebook.setVisibility(View.VISIBLE);
                                        } else {
                                            rl_Phonebook.setVisibility(View.GONE);
                                        }
                                        if (obj.has("FACT_MGMT")) {
                                            rl_Facility.setVisibility(View.VISIBLE);
                                        } else {
                                            rl_Facility.setVisibility(View.GONE);
                                        }
                                        if (obj.has("OCCP_MGMT")) {
                                            rl_Inbox.setVisibility(View.VISIBLE);
                                        } else {
                                            rl_Inbox.setVisibility(View.GONE);
                                        }
                                        if (obj.has("VISIT_MGMT")) {
                                            rl_Visitor.setVisibility(View.VISIBLE);
                                        } else {
                                            rl_Visitor.setVisibility(View.GONE);
                                        }
                                        if (obj.has("CASE_MGMT")) {
                                            rl_case.setVisibility(View.VISIBLE);
                                        } else {
                                            rl_case.setVisibility(View.GONE);
                                        }
                                        // Survey and property-unit rows are shown whenever a
                                        // sidemenu object exists, whatever keys it holds.
                                        rl_survey.setVisibility(View.VISIBLE);
                                        rl_porperty_unit.setVisibility(View.VISIBLE);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        rl_porperty_unit.setVisibility(View.VISIBLE);
    }

    /**
     * Refetches the submissions whenever connected, and redraws. getView reads
     * each -submit record afresh, so statuses saved on the content screen show up without calling
     * processData.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mainDelegate.function.isConnect(VP_MainActivity.this)) {
            showLoading();
            requestMy_vp_checklist_submission();
        }


        // Redraws the rows from the current jsonArray without rebuilding it. Data fetched by the
        // chain reaches the list only when the DEFECT_SELECTION_PICKLIST step calls processData.
        if (adapter != null)
            adapter.notifyDataSetChanged();

    }

    /**
     * One switch handles every view registered in init; the loading overlay and any unlisted id
     * fall through to default and do nothing.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            // Only shows the appointment and checklist sub-rows again; it opens no screen and
            // leaves the drawer as it is.
            case R.id.rl_VP:
                rl_Appointment.setVisibility(View.VISIBLE);
                rl_checklist.setVisibility(View.VISIBLE);
                break;

            // Opens the access-item screen without closing the drawer, unlike the survey and
            // property-unit rows.
            case R.id.rl_access_item:
                startActivity(new Intent(VP_MainActivity.this, AccessItemActivity.class));
                break;

            case R.id.rl_survey:
                startActivity(new Intent(VP_MainActivity.this, SurveyMainActivity.class));
                closeDrawer();
                break;

            case R.id.rl_porperty_unit:
                closeDrawer();
                startActivity(new Intent(VP_MainActivity.this, PropertyUnitActivity.class));
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;

            // Case and appointment only close the drawer.
            case R.id.rl_case:
                closeDrawer();
                break;
            case R.id.rl_checklist:
                // The "from" extra tells ChecklistMainActivity that it was opened from this
                // screen.
                Intent intent = new Intent(VP_MainActivity.this, ChecklistMainActivity.class);
                intent.putExtra("from", "VP");
                startActivity(intent);
                closeDrawer();
                break;

            case R.id.rl_appointment:
                closeDrawer();
                break;

            case R.id.img_Menu:
                mainDelegate.menu.toggle();
                break;
            // The tab buttons swap the two text colours, set the isUpcoming tag and rebuild the
            // list from the cache only; they send no request.
            case R.id.tv_Upcoming:
                tv_Upcoming.setTextColor(Color.parseColor("#000000"));
                tv_History.setTextColor(Color.parseColor("#64000000"));
                isUpcoming = "VALUE1";
                processData();
                break;
            case R.id.tv_History:
                tv_Upcoming.setTextColor(Color.parseColor("#64000000"));
                tv_History.setTextColor(Color.parseColor("#000000"));
                isUpcoming = "VALUE2";
                processData();
                break;
            case R.id.tv_sync:
                // Without a connection the no-connection notice is shown and nothing is queued.
                if (mainDelegate.function.isConnect(VP_MainActivity.this)) {
                    // The position and the queue are reset before collecting, so each tap builds a
                    // fresh batch from the rows now shown in the current tab.
                    current_sync = 0;
                    jsonArray_sync = new JSONArray();
                    try {

                        // Collect the rows of completed checklists that still need submitting
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject item = jsonArray.getJSONObject(i);
                            // key and User_id are overwritten for every row.
                            // request_submit_vp_checklist builds key again for each entry it
                            // sends, so the value left by this loop is not what gets submitted.
                            key = item.getString("id") + "-" + item.getString("property_id") + "-" + item.getString("property_unit_layout_id") + "-" + item.getString("property_unit_id");
                            User_id = item.getString("user_id");
                            String data_keep = mainDelegate.function.getData(key + "-submit");
                            JSONObject item2 = new JSONObject();
                            // Rows with no local record are skipped, and only a status of exactly
                            // "Completed" (case-sensitive) is queued. A record that has no
                            // "status" field throws, which ends the loop in the catch below, and
                            // nothing is sent.
                            if (!data_keep.equals("")) {
                                item2 = new JSONObject(data_keep);

                                if (item2.getString("status").equals("Completed")) {
                                    jsonArray_sync.put(item);
                                }
                            }
                        }

                        // With no collected rows, the user sees "All Submitted" instead of a
                        // request.
                        if (jsonArray_sync != null) {
                            if (jsonArray_sync.length() > 0) {
                                request_submit_vp_checklist();
                            } else {
                                mainDelegate.alertDialog(VP_MainActivity.this, "All Submitted");
                            }
                        } else {
                            mainDelegate.alertDialog(VP_MainActivity.this, "All Submitted");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    mainDelegate.function.noConnection(VP_MainActivity.this, 2);
                }
                break;
            // The header opens the user detail screen with the same slide-in animation as the
            // property-unit row.
            case R.id.rl_Header:
                closeDrawer();
                startActivity(new Intent(VP_MainActivity.this, UserDetail_Activity.class));
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
            case R.id.rl_Signout:
                closeDrawer();
                // The dialog cannot be dismissed by tapping outside or pressing back. The negative
                // button, labelled Signout, logs out, and the positive button, labelled Cancel,
                // only closes the dialog.
                MaterialAlertDialogBuilder dialogBuilder2 = new MaterialAlertDialogBuilder(VP_MainActivity.this);
                dialogBuilder2.setTitle("Alert");
                dialogBuilder2.setCancelable(false);
                dialogBuilder2.setMessage("Confirmed your action ?\n( Name : " + mainDelegate.function.getData("CCP_NAME").toString() + " )");
                dialogBuilder2.setNegativeButton("Signout",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                processLogout();
                            }
                        }).setPositiveButton("Cancel",

                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();

                            }
                        }).show();

                break;
            default:
                break;
        }
    }

    /**
     * Fills the drawer header from the cached MASTER_LOGIN Data: the photo is downloaded into
     * img_user and the name is set when present. When tv_email is still empty, it shows the first
     * USER_GROUPS property name and runs processMenu for that property, so the menu rows follow
     * the first user group.
     */
    private void processHeader() {

        String data = mainDelegate.function.getData("MASTER_LOGIN");

        if (data.equals("")) {
        } else {
            try {

                JSONObject jsonObject;
                jsonObject = new JSONObject(data);
                JSONObject data1 = new JSONObject(jsonObject.get("Data").toString());
                if (data1.has("photo")) {
                    mainDelegate.function.download_Image(VP_MainActivity.this, data1.get("photo").toString(), img_user, 0);
                }
                if (data1.has("name")) {
                    tv_name.setText(data1.get("name").toString());
                }

                // tv_email is empty on the first fill, since init runs once for each new view
                // tree, so processMenu runs at most once per onCreate.
                if (tv_email.getText().toString().equals("")) {
                    if (!mainDelegate.function.getData("USER_GROUPS").equals("") || !mainDelegate.function.getData("USER_GROUPS").equals("[]")) {

                        try {
                            // If USER_GROUPS is empty text or "[]", this parse or getJSONObject(0)
                            // throws, the inner catch takes it, and processMenu does not run,
                            // leaving the menu rows as init set them.
                            JSONArray jsonArray2 = new JSONArray(mainDelegate.function.getData("USER_GROUPS"));
                            tv_email.setText(jsonArray2.getJSONObject(0).getString("property_name"));
                            processMenu(jsonArray2.getJSONObject(0).getString("property_id"), jsonArray2.getJSONObject(0).getString("property_name"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * First link of the refresh chain. It posts only the api_token to the endpoint named in
     * htAppInfo, and the reply arrives in onTaskDone or onError. When TOKEN is empty, nothing is
     * sent.
     */
    private void requestMy_vp_checklist_submission() {
        if (!mainDelegate.TOKEN.equals("")) {
            try {
                JSONObject jsonObj = new JSONObject();

                jsonObj.put("api_token", mainDelegate.TOKEN);
                ZRService myWebReq = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("MY_VP_CHECKLIST_SUBMISSON".trim()).toString(), jsonObj, VP_MainActivity.this);
                myWebReq.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Second link, sent after the submissions are stored. Its success stores the applications and
     * asks for the checklists.
     */
    private void requestmy_appointment_application() {
        if (!mainDelegate.TOKEN.equals("")) {
            try {
                JSONObject jsonObj = new JSONObject();

                jsonObj.put("api_token", mainDelegate.TOKEN);
                ZRService myWebReq = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("MY_APPOINTMENT_APPLICATION".trim()).toString(), jsonObj, VP_MainActivity.this);
                myWebReq.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Third link. Its stored Data is what request_submit_vp_checklist searches for checklist ids.
     */
    private void request_vp_checklist() {
        if (!mainDelegate.TOKEN.equals("")) {
            try {
                JSONObject jsonObj = new JSONObject();

                jsonObj.put("api_token", mainDelegate.TOKEN);
                ZRService myWebReq = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("VP_CHECKLIST".trim()).toString(), jsonObj, VP_MainActivity.this);
                myWebReq.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fourth link. Its success stores the picklist, asks for lookup data and rebuilds the list.
     */
    private void request_defect_selection_picklist() {
        if (!mainDelegate.TOKEN.equals("")) {
            try {
                JSONObject jsonObj = new JSONObject();

                jsonObj.put("api_token", mainDelegate.TOKEN);
                ZRService myWebReq = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("DEFECT_SELECTION_PICKLIST".trim()).toString(), jsonObj, VP_MainActivity.this);
                myWebReq.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the submission payload for the next entry in jsonArray_sync on a background
     * thread and sends it. It advances current_sync and rewrites key as it goes.
     */
    private void request_submit_vp_checklist() {

        if (!mainDelegate.TOKEN.equals("")) {
            // The image post and the reply read both run on this worker thread. The result is
            // passed back with runOnUiThread, because onTaskDone shows dialogs and touches the
            // adapter.
            new Thread(new Runnable() {
                public void run() {
                    try {

                        JSONObject jsonObj = new JSONObject();
                        JSONObject item = new JSONObject();


                        // The post-increment sends the entry at the old position. With three
                        // queued entries, calls send positions 0, 1 and 2 and leave current_sync
                        // at 1, 2 and 3; once it reaches 3, this guard stops further sends.
                        if (current_sync < jsonArray_sync.length()) {
                            item = jsonArray_sync.getJSONObject(current_sync++);
                            key = item.getString("id") + "-" + item.getString("property_id") + "-" + item.getString("property_unit_layout_id") + "-" + item.getString("property_unit_id");
                            JSONArray jsonArray_check = new JSONArray(mainDelegate.function.getData("VP_CHECKLIST"));
                            JSONObject item2 = new JSONObject();
                            // The unit inspection checklist (UNT_SPC_CHKLST) of the matching
                            // property and layout, as VP_ContentActivity picks it. With no match,
                            // item2 stays empty and getString("id") throws, which the catch below
                            // reports before moving to the next entry.
                            for (int i = 0; i < jsonArray_check.length(); i++) {

                                JSONObject item3 = jsonArray_check.getJSONObject(i);
                                if (item.getString("property_id").equals(item3.getString("property_id"))) {
                                    if (item.getString("property_unit_layout_id").equals(item3.getString("property_unit_layout_id"))) {
                                        for (int j = 0; j < item3.getJSONArray("checklists").length(); j++) {
                                            if (item3.getJSONArray("checklists").getJSONObject(j).getString("type").equals("UNT_SPC_CHKLST"))
                                                item2 = item3.getJSONArray("checklists").getJSONObject(j);
                                        }
                                    }
                                }
                            }

                            // The local "-submit" record must hold remark, signing_date,
                            // signing_date1, signature and signature1. If any is missing,
                            // getString throws and the catch moves on to the next entry.
                            JSONObject item3 = new JSONObject(mainDelegate.function.getData(key + "-submit"));
                            JSONObject user_sign = new JSONObject();

                            user_sign.put("api_token", mainDelegate.TOKEN);
                            user_sign.put("property_id", item.getString("property_id"));
                            user_sign.put("property_unit_layout_id", item.getString("property_unit_layout_id"));
                            user_sign.put("property_unit_id", item.getString("property_unit_id"));
                            user_sign.put("checklist_id", item2.getString("id"));
                            user_sign.put("user_id", item.getString("user_id"));
                            user_sign.put("staff_id", item.getString("staff_id"));
                            user_sign.put("remark", item3.getString("remark"));
                            user_sign.put("car_park_bays", "");
                            user_sign.put("signature_user_name", item.getString("user_full_name"));
                            user_sign.put("signature_staff_name", item.getString("staff_full_name"));
                            // Both signing times are stored as "MMM dd, yyyy H:mm:ss" and are sent
                            // as "yyyy-MM-dd HH:mm:ss".
                            user_sign.put("signature_user_datetime", mainDelegate.function.parseDate(item3.getString("signing_date"), "MMM dd, yyyy H:mm:ss", "yyyy-MM-dd HH:mm:ss"));
                            user_sign.put("signature_staff_datetime", mainDelegate.function.parseDate(item3.getString("signing_date1"), "MMM dd, yyyy H:mm:ss", "yyyy-MM-dd HH:mm:ss"));
                            // The checklist answers are stored under the bare key and must parse
                            // as a JSON array, otherwise this entry fails into the catch.
                            user_sign.put("details", new JSONArray(mainDelegate.function.getData(key)));
                            // The readings and dates kept under the entry's key, as VP_SubmitActivity sends them.
                            user_sign.put("meter_records", new JSONArray("[" +
                                            "{\"category\":\"ELECTRICITY\",\"reading\":\"" + mainDelegate.function.getData(key + "-checklist-elect_reading") + "\",\"datetime\":\"" + mainDelegate.function.parseDate(mainDelegate.function.getData(key + "-checklist-elect_date"), "dd/MM/yyyy", "yyyy-MM-dd")+(mainDelegate.function.getData(key + "-checklist-elect_date").equals("") ? "\"}" : " 00:00:00\"}") +
                                            ",{\"category\":\"WATER\",\"reading\":\"" + mainDelegate.function.getData(key + "-checklist-water_reading") + "\",\"datetime\":\"" + mainDelegate.function.parseDate(mainDelegate.function.getData(key + "-checklist-water_date"), "dd/MM/yyyy", "yyyy-MM-dd")+(mainDelegate.function.getData(key + "-checklist-water_date").equals("") ? "\"}" : " 00:00:00\"}") +
                                            "]"
                                    )
                            );


                            String remark = item3.getString("remark");

                            String signature = item3.getString("signature");
                            String signature1 = item3.getString("signature1");

                            // Both signatures are kept as Base64 text and decoded into bitmaps.
                            // BitmapFactory returns null for bytes it cannot read as an image.
                            byte[] encodeByte = Base64.decode(signature.getBytes(), Base64.DEFAULT);
                            byte[] encodeByte1 = Base64.decode(signature1.getBytes(), Base64.DEFAULT);

                            Bitmap sign1 = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
                            Bitmap sign2 = BitmapFactory.decodeByteArray(encodeByte1, 0, encodeByte1.length);

                            // File names and bitmaps pair by index: the user's signature first,
                            // the staff's second.
                            String[] filenames = new String[]{"signature_user_image", "signature_staff_image"};
                            Bitmap[] bmps = new Bitmap[]{sign1, sign2};
                            // Sent as VP_SubmitActivity sends it; the reply goes to onTaskDone.
                            String token = mainDelegate.function.networkPost.createNetworkToken();
                            mainDelegate.function.networkPost.postMethod_Image(mainDelegate.LINK, mainDelegate.function.htAppInfo.get("SUNMIT_VP_CHECKLIST").toString(), user_sign, bmps, filenames, token);
                            // From the reply vector, element 1 is passed as the service name and
                            // element 0 as the response text, so onTaskDone dispatches it to the
                            // submit branch like any ZRService reply.
                            final java.util.Vector reply = mainDelegate.function.networkPost.getResponse(token);
                            runOnUiThread(() -> onTaskDone(reply.elementAt(1).toString(), reply.elementAt(0).toString()));


                        }
                    } catch (Exception e) {
                        // Shows the error and then starts the next queued entry, so a failing
                        // entry is skipped rather than retried (current_sync already moved past
                        // it), and the rest of the batch is still sent.
                        e.printStackTrace();
                        runOnUiThread(() -> {
                            mainDelegate.alertDialog(VP_MainActivity.this, e.toString());
                            if (current_sync < jsonArray_sync.length()) {
                                request_submit_vp_checklist();
                            }
                        });
                    }
                }

            }).start();


        }
    }

    /**
     * Last link of the chain. Unlike the other requests it does not check TOKEN first, and its
     * reply is stored whole rather than only its Data.
     */
    private void requestLookup() {
        try {
            JSONObject jsonObj = new JSONObject();

            jsonObj.put("api_token", mainDelegate.TOKEN);
            ZRService myWebReq = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("LOOKUP".trim()).toString(), jsonObj, VP_MainActivity.this);
            myWebReq.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Back asks for confirmation instead of leaving. Returning true consumes the key, so the
     * activity stays until Yes calls finish, which closes it with the slide-down animation.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            MaterialAlertDialogBuilder dialogBuilder2 = new MaterialAlertDialogBuilder(VP_MainActivity.this);
            dialogBuilder2.setTitle("Alert");
            dialogBuilder2.setMessage("Are you sure you want to quit?");
            dialogBuilder2.setNegativeButton("Yes",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);

                        }
                    }).setPositiveButton("No", null).show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The identity check keeps a newer instance's reference when an older instance is
        // destroyed after the newer onCreate has already run.
        if (mthis == this) {
            mthis = null;
        }
    }

    private void processLogout() {
        mainDelegate.processLogout(null, VP_MainActivity.this);
    }

    /**
     * Uses toggle rather than a close call, so it closes the drawer only when called while the
     * drawer is open, as it is for taps on menu rows; called while closed, it would open it.
     */
    private void closeDrawer() {

        if (mainDelegate.menu != null) {
            mainDelegate.menu.toggle();
        }
    }

    @Override
    public void onTaskDone(String webServiceName, String responseText) {
        // Every reply hides the overlay first. Each chain link that goes on calls showLoading
        // again inside this same callback, so the overlay stays up until the last link, an error,
        // or a reply that starts nothing.
        dismissLoading();
        try {
            JSONObject jsonObject;
            jsonObject = new JSONObject(responseText);

            // A reply carrying "noprocess" is ignored, and one with neither "error" nor "Data" is
            // dropped without notice.
            if (jsonObject.has("noprocess")) {
            } else {
                if (jsonObject.has("error")) {
                    MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(VP_MainActivity.this);
                    dialogBuilder.setTitle("Alert");
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setMessage(jsonObject.get("error").toString());
                    dialogBuilder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();

                                }
                            }).show();
                } else if (jsonObject.has("Data")) {
                    jsonObject = new JSONObject(responseText);

                    if (jsonObject.has("AppData")) {

                        JSONObject appdata = new JSONObject(jsonObject.getString("AppData"));

                        // Session expired or invalid token: clear login and sign out
                        if (appdata.has("error_code") && appdata.get("error_code").toString().length() > 0
                                && (appdata.get("error_code").toString().equals("22") || appdata.get("error_code").toString().equals("401") || appdata.get("error_code").toString().equals("21"))) {

                            // The stored login is cleared before the dialog, and the return below
                            // skips all per-service handling; the sign-out itself happens when the
                            // user taps OK.
                            mainDelegate.function.updateData("CCP_LOGIN", "");

                            String messageshow = "";

                            if (appdata.has("message")) {
                                // "message" must parse as a JSON array. Its first element is
                                // shown, and a missing message, an empty array or empty text
                                // falls back to Session_Expired.
                                JSONArray array = new JSONArray(appdata.get("message").toString());
                                if (array.length() > 0)
                                    messageshow = array.get(0).toString();
                            }
                                if (messageshow.equals("")) {
                                    messageshow = getString(R.string.Session_Expired);
                                }
                                mainDelegate.alertDialog1(VP_MainActivity.this, "Alert", messageshow, "OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        mainDelegate.processLogout(null, VP_MainActivity.this);
                                    }
                                });
                            return;
                        }
                    }

                    // Second chain step: store the applications and fetch the checklists. A
                    // failure with a message shows its first element and stops the chain.
                    if (webServiceName.equals(mainDelegate.function.htAppInfo.get("MY_APPOINTMENT_APPLICATION").toString())) {
                        jsonObject = new JSONObject(responseText);
                        if (jsonObject.has("AppData")) {
                            JSONObject appdata2 = new JSONObject(jsonObject.get("AppData").toString());
                            if (appdata2.has("status")) {
                                String status = appdata2.get("status").toString();
                                if (status.equals("success")) {
                                    mainDelegate.function.updateData("MY_APPOINTMENT_APPLICATION", jsonObject.get("Data").toString());
                                    if (mainDelegate.function.isConnect(VP_MainActivity.this)) {
                                        showLoading();
                                        request_vp_checklist();
                                    }
                                } else if (appdata2.has("message")) {
                                    JSONArray arrayError = new JSONArray(appdata2.get("message").toString());
                                    if (arrayError.length() > 0) {
                                        mainDelegate.alertDialog(VP_MainActivity.this, arrayError.get(0).toString());
                                    } else {
                                        mainDelegate.alertDialog(VP_MainActivity.this, "");
                                    }
                                }
                            }
                        }
                    } else if (webServiceName.equals(mainDelegate.function.htAppInfo.get("VP_CHECKLIST").toString())) {
                        // Third chain step: store the checklists that the sync code searches, then
                        // fetch the defect picklist.
                        jsonObject = new JSONObject(responseText);
                        if (jsonObject.has("AppData")) {
                            JSONObject appdata2 = new JSONObject(jsonObject.get("AppData").toString());
                            if (appdata2.has("status")) {
                                String status = appdata2.get("status").toString();
                                if (status.equals("success")) {
                                    mainDelegate.function.updateData("VP_CHECKLIST", jsonObject.get("Data").toString());
                                    if (mainDelegate.function.isConnect(VP_MainActivity.this)) {
                                        showLoading();
                                        request_defect_selection_picklist();

                                    }
                                } else if (appdata2.has("message")) {
                                    JSONArray arrayError = new JSONArray(appdata2.get("message").toString());
                                    if (arrayError.length() > 0) {
                                        mainDelegate.alertDialog(VP_MainActivity.this, arrayError.get(0).toString());
                                    } else {
                                        mainDelegate.alertDialog(VP_MainActivity.this, "");
                                    }
                                }
                            }
                        }
                    } else if (webServiceName.equals(mainDelegate.function.htAppInfo.get("DEFECT_SELECTION_PICKLIST").toString())) {
                        // Fourth chain step. processData sits outside the connection check, so the
                        // list is rebuilt from the fresh caches even when lookup cannot be
                        // requested.
                        jsonObject = new JSONObject(responseText);
                        if (jsonObject.has("AppData")) {
                            JSONObject appdata2 = new JSONObject(jsonObject.get("AppData").toString());
                            if (appdata2.has("status")) {
                                String status = appdata2.get("status").toString();
                                if (status.equals("success")) {
                                    mainDelegate.function.updateData("DEFECT_SELECTION_PICKLIST", jsonObject.get("Data").toString());
                                    if (mainDelegate.function.isConnect(VP_MainActivity.this)) {
                                        showLoading();
                                        requestLookup();
                                    }
                                    processData();
                                } else if (appdata2.has("message")) {
                                    JSONArray arrayError = new JSONArray(appdata2.get("message").toString());
                                    if (arrayError.length() > 0) {
                                        mainDelegate.alertDialog(VP_MainActivity.this, arrayError.get(0).toString());
                                    } else {
                                        mainDelegate.alertDialog(VP_MainActivity.this, "");
                                    }
                                }
                            }
                        }
                    } else if (webServiceName.equals(mainDelegate.function.htAppInfo.get("REQUEST_CASE").toString())) {
                        // Stores the returned case_id under key + "-cases", where key is the value
                        // last set by the sync code. The counter grows only while below the array
                        // length; with a length of 2 it goes 0, 1, 2 and then stays at 2.
                        jsonObject = new JSONObject(responseText);
                        if (jsonObject.has("AppData")) {
                            JSONObject appdata2 = new JSONObject(jsonObject.get("AppData").toString());
                            if (appdata2.has("status")) {
                                String status = appdata2.get("status").toString();
                                if (status.equals("success")) {
                                    String the_case = jsonObject.getJSONObject("Data").getString("case_id");
                                    mainDelegate.function.updateData(key + "-cases", the_case);
                                    if (jsonArray_defect_spsp != null) {
                                        if (jsonArray_defect_spsp.length() != 0) {
                                            if (current_submit_defect < jsonArray_defect_spsp.length()) {
                                                current_submit_defect += 1;
                                            }
                                        }
                                    }
                                } else if (appdata2.has("message")) {
                                    JSONArray arrayError = new JSONArray(appdata2.get("message").toString());
                                    if (arrayError.length() > 0) {
                                        mainDelegate.alertDialog(VP_MainActivity.this, arrayError.get(0).toString());
                                    } else {
                                        mainDelegate.alertDialog(VP_MainActivity.this, "");
                                    }
                                }

                            }
                        }
                    } else if (webServiceName.equals(mainDelegate.function.htAppInfo.get("SUNMIT_VP_CHECKLIST").toString())) {
                        // A successful submit rewrites the entry's local record as "Submitted".
                        // getView does not map that capitalised value, so it shows the text as
                        // stored. A failure reply shows its message and sends nothing further, so
                        // the remaining queued entries wait for the next sync tap.
                        jsonObject = new JSONObject(responseText);
                        if (jsonObject.has("AppData")) {
                            JSONObject appdata2 = new JSONObject(jsonObject.get("AppData").toString());
                            if (appdata2.has("status")) {
                                String status = appdata2.get("status").toString();
                                if (status.equals("success")) {
                                    JSONObject item_save = new JSONObject(mainDelegate.function.getData(key + "-submit"));
                                    item_save.put("status", "Submitted");
                                    mainDelegate.function.updateData(key + "-submit", item_save.toString());

                                    // "Done" appears once current_sync has reached the end of
                                    // jsonArray_sync; until then the next entry is sent.
                                    // jsonArray_sync is then emptied, so the next sync tap starts
                                    // from no positions.
                                    if (jsonArray_sync.length() <= current_sync) {
                                        mainDelegate.alertDialog(VP_MainActivity.this, "Done");
                                        jsonArray_sync = new JSONArray();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        request_submit_vp_checklist();
                                    }

                                } else if (appdata2.has("message")) {
                                    JSONArray arrayError = new JSONArray(appdata2.get("message").toString());
                                    if (arrayError.length() > 0) {
                                        mainDelegate.alertDialog(VP_MainActivity.this, arrayError.get(0).toString());
                                    } else {
                                        mainDelegate.alertDialog(VP_MainActivity.this, "");
                                    }
                                }

                            }
                        }
                    } else if (webServiceName.equals(mainDelegate.function.htAppInfo.get("MY_VP_CHECKLIST_SUBMISSON").toString())) {
                        // First chain step: store the submissions that processData merges into the
                        // rows, then fetch the applications.
                        jsonObject = new JSONObject(responseText);
                        if (jsonObject.has("AppData")) {
                            JSONObject appdata2 = new JSONObject(jsonObject.get("AppData").toString());
                            if (appdata2.has("status")) {
                                String status = appdata2.get("status").toString();
                                if (status.equals("success")) {
                                    mainDelegate.function.updateData("MY_VP_CHECKLIST_SUBMISSON", jsonObject.get("Data").toString());
                                    if (mainDelegate.function.isConnect(VP_MainActivity.this)) {
                                        showLoading();
                                        requestmy_appointment_application();
                                    }
                                } else if (appdata2.has("message")) {
                                    JSONArray arrayError = new JSONArray(appdata2.get("message").toString());
                                    if (arrayError.length() > 0) {
                                        mainDelegate.alertDialog(VP_MainActivity.this, arrayError.get(0).toString());
                                    } else {
                                        mainDelegate.alertDialog(VP_MainActivity.this, "");
                                    }
                                }
                            }
                        }
                    } else if (webServiceName.equals(mainDelegate.function.htAppInfo.get("LOOKUP").toString())) {

                        // Stores the whole response text, not just its Data. The status check here
                        // ignores case, unlike the other branches.
                        try {
                            jsonObject = new JSONObject(responseText);
                            if (jsonObject.has("AppData")) {
                                JSONObject jsonObject1 = new JSONObject(jsonObject.getString("AppData"));
                                if (jsonObject1.has("status")) {

                                    if (jsonObject1.get("status").toString().toLowerCase().equals("success")) {
                                        mainDelegate.function.updateData("LOOKUP", responseText);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any parse failure in a reply hides the overlay again and shows the exception text;
            // in a sync batch this also stops the remaining entries.
            e.printStackTrace();
            dismissLoading();
            mainDelegate.alertDialog(VP_MainActivity.this, e.toString());
        }
    }

    @Override
    public void onError(String webServiceName, String responseText) {
        dismissLoading();
        // A response text of "500" gets its own message, and every other failure gets the general
        // connection error.
        if (responseText.equals("500"))
            mainDelegate.alertDialog(VP_MainActivity.this, getString(R.string.CONNECTION_ERROR3));
        else
            mainDelegate.alertDialog(VP_MainActivity.this, getString(R.string.CONNECTION_ERROR1));
    }

    /**
     * Only changes visibility when the overlay is hidden, so repeated calls along the chain do
     * nothing extra.
     */
    private void showLoading() {

        if (rl_Loading.getVisibility() == View.GONE) {
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also stops the pull-to-refresh spinner, so a refresh started by a swipe ends on any reply or
     * error.
     */
    private void dismissLoading() {
        if (rl_Loading.getVisibility() == View.VISIBLE) {
            rl_Loading.setVisibility(View.GONE);
        }
        if (swipeView != null && swipeView.isRefreshing())
            swipeView.setRefreshing(false);
    }

    /**
     * Created anew in each getView and never stored on the row view, it only groups the three
     * lookups made within one call.
     */
    class ViewHolder {
        private TextView tv_date;
        private TextView tv_unit;
        private TextView tv_status;
    }

    /**
     * Reads the outer jsonArray directly, so counts and rows always reflect the array processData
     * last built. getItem returns the position rather than the row, and the click handler reads
     * jsonArray itself.
     */
    private class Adapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        public Adapter() {
            mInflater = (LayoutInflater) getSystemService(VP_MainActivity.this.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            int count = 0;
            if (jsonArray != null)
                count = jsonArray.length();
            return count;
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

            View v = convertView;
            try {
                // A new row is inflated on every call, so convertView is not reused.
                v = mInflater.inflate(R.layout.list_vp, null);
                ViewHolder holder = new ViewHolder();

                holder.tv_date = (TextView) v.findViewById(R.id.tv_date);
                holder.tv_unit = (TextView) v.findViewById(R.id.tv_unit);
                holder.tv_status = (TextView) v.findViewById(R.id.tv_status);

                final JSONObject item = jsonArray.getJSONObject(position);


                String combine_key = item.getString("id") + "-" + item.getString("property_id") + "-" + item.getString("property_unit_layout_id") + "-" + item.getString("property_unit_id");

                // With a start time, "yyyy-MM-dd H:mm" becomes "dd-MMM-yyyy H:mm", so a 9:30 slot
                // keeps its time after the date. With an empty timeslot_start, only the date is
                // parsed and shown.
                holder.tv_date.setText(mainDelegate.function.parseDate(
                        item.getString("application_date") + " " + item.getString("timeslot_start"),
                        item.getString("timeslot_start").equals("") ? "yyyy-MM-dd" : "yyyy-MM-dd H:mm",
                        item.getString("timeslot_start").equals("") ? "dd-MMM-yyyy" : "dd-MMM-yyyy H:mm"
                ));
                holder.tv_unit.setText(item.getString("property_unit_number"));

                if (mainDelegate.function.getData(combine_key + "-submit").equals("")) {
                    // No local progress saved: show the server status
                    if (item.getString("status").equals("submitted")) {
                        holder.tv_status.setText("Submitted");
                    } else if (item.getString("status").equals("cancelled")) {
                        holder.tv_status.setText("Cancelled");
                    } else {
                        holder.tv_status.setText("New");
                    }

                } else {
                    // A local record overrides the server status. "submitted" and "cancelled" are
                    // capitalised, other values such as In Progress, Completed or Submitted are
                    // shown as stored, and a record without a status falls back to the row's raw
                    // server status.
                    JSONObject item2 = new JSONObject();
                    item2 = new JSONObject(mainDelegate.function.getData(combine_key + "-submit"));
                    if (item2.has("status")) {
                        if (item2.getString("status").equals("submitted")) {
                            holder.tv_status.setText("Submitted");
                        } else if (item2.getString("status").equals("cancelled")) {
                            holder.tv_status.setText("Cancelled");
                        } else {
                            holder.tv_status.setText(item2.getString("status"));
                        }

                    } else {
                        holder.tv_status.setText(item.getString("status"));
                    }


                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

            return v;
        }

    }

}
