/*
 * Lists vacant-possession handover checklists for one property from a JSON cache stored under
 * "MY_VP_CHECKLIST_SUBMISSON", and refreshes that cache over the network through ZRService, whose
 * reply arrives in onTaskDone. processData reads the cache, narrows it to the current property
 * (and to one unit when a UNIT_ID extra arrived) into the shared jsonArray field, then rebinds two
 * lists: submitted checklists and local drafts kept under "checklist_type-local". Typing in the
 * search box filters jsonArray by unit number and rebinds the lists. A successful reply writes the
 * cache and calls processData again. A create overlay collects a unit and a checklist type before
 * opening CreateCheckListActivity.
 */
package com.galvitia.c2c.Appointment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvitia.c2c.R;
import com.galvitia.c2c.VacantPossession.CreateCheckListActivity;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for every tappable view and as the callback target of ZRService,
 * so network results come back through onTaskDone and onError on this instance.
 */
public class ChecklistMainActivity extends AppCompatActivity implements View.OnClickListener, ZRService.OnTaskDoneListener {
    /**
     * Static handle to the live instance. onDestroy clears it only when it still points at the
     * instance being destroyed, so a newer instance keeps its own reference.
     */
    public static Activity self;
    private ImageView img_Back, img_create_checklist_Back;
    private Button btn_Submit;
    private LinearLayout ll_title;
    private RelativeLayout rl_search;
    private LinearLayout rl_tap;
    private LinearLayout ll_noInternet;
    private RelativeLayout rl_Loading;
    private TextView tv_Checklist;
    private TextView tv_Staff;
    private TextView tv_Status;
    private TextView tv_submitted;
    private TextView tv_pending;
    private TextView tv_nodata;
    private ListView list_checklist, list_checklist_local;

    private AppDelegate mainDelegate;
    private Intent intent;
    /**
     * Rows shown by Adapter. Row clicks and the banner lookup index it by position, so it must
     * hold exactly what the list displays. processData and each search edit replace it.
     */
    private JSONArray jsonArray;
    private Adapter adapter;
    private Adapter_local adapter_local;
    /**
     * Empty means no property is known yet. It is filled from the "ID" extra or, failing that,
     * from the first entry of the stored user groups or current property.
     */
    private String CURRENT_PROPERTY_ID = "";
    /**
     * Stays null when no UNIT_ID extra was passed. processData treats null as "no unit filter".
     */
    private String CURRENT_PROPERTY_UNIT_ID;
    private String CURRENT_PROPERTY = "";
    private SwipeRefreshLayout swipeView;
    private EditText et_search;
    private EditText et_unit;
    private EditText et_checklist_type;
    private RelativeLayout rl_create_checklist;
    private TextView tv_ok;
    private TextView tv_cancel;
    private TextView tv_2;
    /**
     * Units of the current property, captured when the unit picker opens. Dialog positions index
     * straight into it.
     */
    JSONArray jsonArray_property_units;
    /**
     * Unit chosen in the picker. It is sent as the Unit_Detail extra when a new checklist is
     * created.
     */
    private JSONObject jsonObject_property_units;
    /**
     * Code (not display name) of the checklist type chosen in the type picker.
     */
    private String checklist_type;
    /**
     * Holds the "Data" object of the stored LOOKUP JSON, not an array. The unit picker reads
     * "property_unit_list" from it.
     */
    private JSONObject Lookup_jsonArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checklist_main);

        // Registers this screen as the delegate's current activity before any view work, so
        // delegate helpers such as dialogs and logout have a target.
        mainDelegate = (AppDelegate) getApplication();
        mainDelegate.activity = this;

        self = this;

        init();

        // Sent after init so the screen is fully set up before it is logged.
        mainDelegate.sendAnalyticsTraker(ChecklistMainActivity.this, "Handover Checklist");
    }

    private void init() {
        // "ID" and "name" travel together, so the property name is read only when the id extra is
        // present.
        intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("ID")) {
                CURRENT_PROPERTY_ID = intent.getStringExtra("ID");
                CURRENT_PROPERTY = intent.getStringExtra("name");
            }
            if (intent.hasExtra("UNIT_ID")){
                CURRENT_PROPERTY_UNIT_ID = intent.getStringExtra("UNIT_ID");
            }
        }

        // With no stored user groups (empty or "[]") the tab bar for switching between pending and
        // submitted is removed.
        if (mainDelegate.function.getData("USER_GROUPS").equals("") || mainDelegate.function.getData("USER_GROUPS").equals("[]")) {
            rl_tap = (LinearLayout) findViewById(R.id.rl_tap);
            rl_tap.setVisibility(View.GONE);
        }

        // Under this package name the title bar becomes white and the header labels black. The
        // views are looked up only inside this branch because nothing else here needs them.
        if (getApplicationContext().getPackageName().equals("com.galvitia.commudesk")) {
            ll_title = (LinearLayout) findViewById(R.id.ll_title);
            ll_title.setBackgroundColor(Color.parseColor("#FFFFFF"));
            tv_Checklist = (TextView) findViewById(R.id.tv_Checklist);
            tv_Staff = (TextView) findViewById(R.id.tv_Staff);
            tv_Status = (TextView) findViewById(R.id.tv_Status);
            mainDelegate.function.setTextColor(ChecklistMainActivity.this, tv_Checklist, R.color.black);
            mainDelegate.function.setTextColor(ChecklistMainActivity.this, tv_Staff, R.color.black);
            mainDelegate.function.setTextColor(ChecklistMainActivity.this, tv_Status, R.color.black);
        }
        rl_search = (RelativeLayout) findViewById(R.id.rl_search);
        ll_noInternet = (LinearLayout) findViewById(R.id.ll_noInternet);
        rl_Loading = (RelativeLayout) findViewById(R.id.rl_Loading);
        // Setting a listener makes the loading overlay clickable, so it absorbs taps meant for
        // views beneath it while loading. onClick has no case for it, so the tap itself does
        // nothing.
        rl_Loading.setOnClickListener(this);
        swipeView = (SwipeRefreshLayout) findViewById(R.id.swipeView);

        // Online, the request runs and the spinner is stopped later by dismissLoading in
        // onTaskDone or onError. Offline, the spinner must be stopped here, because no callback
        // will ever arrive to stop it.
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mainDelegate.function.isConnect(ChecklistMainActivity.this)) {
                    requestMy_vp_checklist_submission();
                } else {
                    mainDelegate.function.noConnection(ChecklistMainActivity.this, 2);
                    if (swipeView != null && swipeView.isRefreshing()) {
                        swipeView.setRefreshing(false);
                    }
                }
            }
        });

        tv_nodata = (TextView) findViewById(R.id.tv_nodata);

        // These text fields act as buttons. Tapping them opens the picker dialogs handled in
        // onClick rather than taking typed input.
        et_unit = findViewById(R.id.et_unit);
        et_checklist_type = findViewById(R.id.et_checklist_type);
        et_unit.setOnClickListener(this);
        et_checklist_type.setOnClickListener(this);

        tv_submitted = (TextView) findViewById(R.id.tv_submitted);
        tv_submitted.setTypeface(mainDelegate.getRegular());
        tv_submitted.setOnClickListener(this);

        tv_pending = (TextView) findViewById(R.id.tv_pending);
        tv_pending.setTypeface(mainDelegate.getRegular());
        tv_pending.setOnClickListener(this);
        rl_create_checklist = findViewById(R.id.rl_create_checklist);
        tv_2 = findViewById(R.id.tv_2);
        tv_ok = findViewById(R.id.tv_ok);
        tv_cancel = findViewById(R.id.tv_cancel);
        tv_ok.setOnClickListener(this);
        tv_cancel.setOnClickListener(this);

        // Both lists occupy the same area, and the pending and submitted tabs toggle which one is
        // visible.
        list_checklist = (ListView) findViewById(R.id.list_checklist);
        list_checklist_local = (ListView) findViewById(R.id.list_checklist_local);


        btn_Submit = (Button) findViewById(R.id.btn_Submit);
        btn_Submit.setOnClickListener(this);

        img_Back = (ImageView) findViewById(R.id.img_Back);
        // For any APP value other than "COMMUDESK", the back arrow is swapped for the dark
        // drawable.
        if (!mainDelegate.APP.equals("COMMUDESK"))
            img_Back.setImageDrawable(ContextCompat.getDrawable(ChecklistMainActivity.this, R.drawable.dark_back_btn2x));
        img_Back.setOnClickListener(this);


        img_create_checklist_Back = findViewById(R.id.img_create_checklist_Back);
        img_create_checklist_Back.setOnClickListener(this);


        String USER_GROUPS = mainDelegate.function.getData("USER_GROUPS");

        // The same empty-or-"[]" check as above. Users without groups also lose the create button
        // and the search bar.
        if (USER_GROUPS.equals("") || USER_GROUPS.equals("[]")) {
            btn_Submit.setVisibility(View.GONE);
            rl_search.setVisibility(View.GONE);
        } else {
            try {
                JSONArray jsonArray = new JSONArray(USER_GROUPS);
                if (jsonArray.getJSONObject(0).getString("usergroup_sub_role").equals("STF")) {
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        et_search = (EditText) findViewById(R.id.et_search);
        // Starts with only the search glyph on the left. afterTextChanged puts a clear icon in the
        // right slot once text is entered.
        et_search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_black_18dp, 0, R.color.white, 0);

        // A touch that lands on the right-hand compound drawable clears the field. For example,
        // with the field's right edge at 1000 px and a 48 px icon, touches at x ≥ 952 clear it.
        // Clearing fires afterTextChanged with "", which rebuilds the full list. Returning true
        // consumes that touch so the cursor does not move.
        et_search.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (event.getRawX() >= (et_search.getRight() - et_search.getCompoundDrawables()[2].getBounds().width())) {
                        et_search.setText("");
                        return true;
                    }
                }
                return false;
            }
        });

        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Shows the clear icon on every edit. An empty query swaps the search-only icons
                // back at the end of this method.
                et_search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_black_18dp, 0, R.drawable.ic_highlight_off_black_18dp, 0);
                try {
                    String MY_STAFFS = mainDelegate.function.getData("MY_VP_CHECKLIST_SUBMISSON");

                    // No cached data yet: request it, or show the offline notice. jsonArray is not
                    // reset in this case, so the filter below runs on whatever it already holds.
                    if (MY_STAFFS.equals("")) {
                        if (mainDelegate.function.isConnect(ChecklistMainActivity.this)) {
                            showLoading();
                            requestMy_vp_checklist_submission();
                        } else {
                            mainDelegate.function.noConnection(ChecklistMainActivity.this, 2);
                        }
                    } else {
                        // Reloads the first matching property's full submission list into
                        // jsonArray. Each keystroke therefore filters from the whole property
                        // list, not from the previous result. Unlike processData, no unit filter
                        // is applied here.
                        try {
                            JSONArray AppData = new JSONArray(MY_STAFFS);

                            JSONArray jsonArray1;
                            if (mainDelegate.LINK.contains("admin_api")) {
                                jsonArray1 = new JSONArray(mainDelegate.function.getData("USER_GROUPS"));
                            } else {
                                jsonArray1 = new JSONArray(mainDelegate.function.getData("CURRENT_PROPERTY"));
                            }

                            if (CURRENT_PROPERTY_ID.equals("")) {
                                CURRENT_PROPERTY_ID = jsonArray1.getJSONObject(0).getString("property_id");
                                CURRENT_PROPERTY = jsonArray1.getJSONObject(0).getString("property_name");
                            }

                            for (int i = 0; i < AppData.length(); i++) {
                                if (AppData.getJSONObject(i).getString("property_id").equals(CURRENT_PROPERTY_ID)) {
                                    jsonArray = AppData.getJSONObject(i).getJSONArray("vp_checklist_submissions");
                                    break;
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Case-insensitive substring match on property_unit_number, and rows without
                    // that key are dropped. For example, query "a-1" keeps "A-10" and "A-12" but
                    // not "B-1". Each row is copied through a toString round trip before it is
                    // added.
                    JSONArray jsonArray1 = new JSONArray();
                    for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                        JSONObject jsonObject = new JSONObject(jsonArray.getJSONObject(i).toString());
                        if (jsonObject.has("property_unit_number")) {
                            if (jsonObject.getString("property_unit_number").toLowerCase().contains(editable.toString().toLowerCase())) {
                                jsonArray1.put(jsonObject);
                            }
                        }
                    }
                    jsonArray = jsonArray1;

                    // Passing the query makes each row highlight the matched part of its unit
                    // number. The no-data label follows the submitted list's count.
                    adapter = new Adapter(editable.toString());
                    adapter_local = new Adapter_local();
                    if (adapter.getCount() != 0) {
                        tv_nodata.setVisibility(View.GONE);
                    } else {
                        tv_nodata.setVisibility(View.VISIBLE);
                    }
                    list_checklist_local.setAdapter(adapter_local);
                    list_checklist.setAdapter(adapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // An empty query restores the plain search icon. processData then rebuilds the
                // unfiltered, unit-narrowed list, replacing the list bound just above.
                if (editable.toString().equals("")) {
                    et_search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_black_18dp, 0, R.color.white, 0);
                    processData();
                }
            }
        });

        mainDelegate.sendFirebaseLogEvent("Appointment Page", "Check List Main Page");

        // Runs last because it binds adapters and listeners to views that init has just looked up.
        processData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The delegate flag asks for a reload when this screen resumes. It is cleared before the
        // request so the reload happens once. Offline, the flag stays set and the next resume
        // tries again.
        if (mainDelegate.load_Handover_Checklist) {
            if (mainDelegate.function.isConnect(this)) {
                showLoading();
                mainDelegate.load_Handover_Checklist = false;
                requestMy_vp_checklist_submission();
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
     * Rebuilds jsonArray from the cache, binds both adapters and their listeners, and follows a
     * pending banner entry. onTaskDone calls it again after each successful fetch, so it must stay
     * safe to repeat.
     */
    private void processData() {
        intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("from")) {
                // Entering from "VP" relabels the second header column to "Unit", matching the
                // unit numbers the adapters show when a "from" extra exists.
                if (intent.getStringExtra("from").equals("VP")) {
                    tv_2.setText("Unit");
                }
            }
        }

        // The LOOKUP cache feeds the unit picker. If parsing fails, Lookup_jsonArray keeps its
        // earlier value, or null on first run, in which case the unit picker shows nothing.
        String s = mainDelegate.function.getData("LOOKUP");
        if (!s.equals("")) {
            try {
                Lookup_jsonArray = new JSONObject(s);
                Lookup_jsonArray = Lookup_jsonArray.getJSONObject("Data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String MY_VP_CHECKLIST_SUBMISSON = mainDelegate.function.getData("MY_VP_CHECKLIST_SUBMISSON");
        // With an empty cache, a fetch starts and the lists below are still bound to the current
        // jsonArray. The reply calls processData again to fill them.
        if (MY_VP_CHECKLIST_SUBMISSON.equals("")) {
            if (mainDelegate.function.isConnect(this)) {
                showLoading();
                requestMy_vp_checklist_submission();
            } else {
                mainDelegate.function.noConnection(this, 2);
            }
        } else {
            try {
                JSONArray AppData = new JSONArray(MY_VP_CHECKLIST_SUBMISSON);

                JSONArray jsonArray1;
                // Admin-API links take the default property from the user groups, and others take
                // it from the stored current property. Only the first entry is used, and only when
                // no property id was passed in.
                if (mainDelegate.LINK.contains("admin_api")) {
                    jsonArray1 = new JSONArray(mainDelegate.function.getData("USER_GROUPS"));
                } else {
                    jsonArray1 = new JSONArray(mainDelegate.function.getData("CURRENT_PROPERTY"));
                }

                if (CURRENT_PROPERTY_ID.equals("")) {
                    CURRENT_PROPERTY_ID = jsonArray1.getJSONObject(0).getString("property_id");
                    CURRENT_PROPERTY = jsonArray1.getJSONObject(0).getString("property_name");
                }

                // Reset before filling so rows from an earlier pass do not linger. If a
                // JSONException hits mid-loop, jsonArray keeps the rows added up to that point.
                jsonArray = new JSONArray();
                // Each property entry in the cached data is checked against the current
                // property. Its submissions are then narrowed to the current unit. When no UNIT_ID
                // extra arrived (the staff list from the VP menu), every submission is kept.
                for (int p = 0; p < AppData.length(); p++) if(AppData.getJSONObject(p).getString("property_id").equals(CURRENT_PROPERTY_ID)) {
                    JSONArray arrayTmp = AppData.getJSONObject(p).getJSONArray("vp_checklist_submissions");
                    for (int i = 0; i < arrayTmp.length(); i++) {
                        if(CURRENT_PROPERTY_UNIT_ID == null || arrayTmp.getJSONObject(i).getString("property_unit_id").equals(CURRENT_PROPERTY_UNIT_ID)) {
                            jsonArray.put(arrayTmp.getJSONObject(i));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Built without a query, so no row is highlighted. The no-data label follows the submitted
        // list's count whichever tab is showing.
        adapter = new Adapter();
        adapter_local = new Adapter_local();
        if (adapter.getCount() != 0) {
            tv_nodata.setVisibility(View.GONE);
        } else {
            tv_nodata.setVisibility(View.VISIBLE);
        }
        list_checklist_local.setAdapter(adapter_local);
        list_checklist.setAdapter(adapter);
        // Ends both the loading overlay and any pull-to-refresh spinner, whichever started this
        // pass.
        dismissLoading();

        // Entry from a banner or notification: str_fromBanner_value holds the checklist
        // submission id, looked up in the checklist list itself.
        if (mainDelegate.bln_fromBanner) {
            try {
                JSONArray dataArray = jsonArray;
                if (dataArray != null) {
                    if (dataArray.length() > 0) {
                        for (int k = 0; k < dataArray.length(); k++) {
                            JSONObject jsonObject = new JSONObject(dataArray.getJSONObject(k).toString());

                            // The id is compared through toString, so a numeric or string
                            // checklist_submission_id both match the stored banner value.
                            if (jsonObject.has("checklist_submission_id") && jsonObject.get("checklist_submission_id").toString().equals(mainDelegate.str_fromBanner_value)) {
                                mainDelegate.bln_fromBanner = false;
                                JSONObject object = jsonArray.getJSONObject(k);
                                Intent intent2 = new Intent(ChecklistMainActivity.this, ChecklistDetailsActivity.class);
                                intent2.putExtra("DATA", object.getJSONArray("checklist_submission_details").toString());
                                intent2.putExtra("METER_DATA", object.getJSONArray("checklist_submission_meter_records").toString());
                                intent2.putExtra("CHECKLIST_TYPE", object.getString("checklist_type"));
                                intent2.putExtra("UNIT", object.get("property_unit_number").toString());
                                intent2.putExtra("STAFF", object.get("staff_full_name").toString());
                                intent2.putExtra("REMARK", object.get("checklist_submission_remark").toString());
                                intent2.putExtra("TNC", object.get("checklist_agreement").toString());
                                intent2.putExtra("SIGN_DATE", object.get("checklist_submission_signature_user_datetime").toString());
                                intent2.putExtra("SIGN", object.get("checklist_submission_signature_user_image").toString());
                                intent2.putExtra("SIGN_DATE1", object.get("checklist_submission_signature_staff_datetime").toString());
                                intent2.putExtra("SIGN1", object.get("checklist_submission_signature_staff_image").toString());
                                intent2.putExtra("STAFF_NAME", object.get("checklist_submission_signature_staff_name").toString());
                                intent2.putExtra("USER_NAME", object.get("checklist_submission_signature_user_name").toString());
                                intent2.putExtra("CAR_PARK", object.getJSONArray("checklist_submission_car_park_bays").toString());
                                intent2.putExtra("access_cards", object.getJSONArray("checklist_submission_access_cards").toString());
                                intent2.putExtra("key_fobs", object.getJSONArray("checklist_submission_key_fobs").toString());
                                intent2.putExtra("PROPERTY_ID", CURRENT_PROPERTY_ID);
                                intent2.putExtra("UNIT_ID", object.getString("property_unit_id").toString());
                                intent2.putExtra("Checklist_ID", object.getString("checklist_id").toString());
                                intent2.putExtra("CURRENT_PROPERTY", CURRENT_PROPERTY);
                                intent2.putExtra("checklist_submission_id", object.getString("checklist_submission_id").toString());
                                // TYPE joins layout name and description with a comma only when
                                // the description is non-empty. For example, "Type A" with
                                // "Corner" gives "Type A,Corner", and with "" gives "Type A".
                                intent2.putExtra("TYPE", object.get("property_unit_layout_name").toString() + (object.get("property_unit_layout_description").toString().equals("")?"":","+object.get("property_unit_layout_description").toString()));

                                startActivity(intent2);

                                mainDelegate.bln_fromBanner = false;
                                mainDelegate.str_fromBanner_value = "";
                                mainDelegate.notification_start = "";

                                // The read-marker string is a run of ids each wrapped in plus
                                // signs, such as "+12++15+". Searching for "+12+" keeps 12 from
                                // matching 120. An id is appended only when the string is already
                                // non-empty and the row's unit is the delegate's current unit.
                                if(!mainDelegate.function.getData("Readed_MY_VISITOR").equals("")) {
                                    String Readed_MY_VISITOR = mainDelegate.function.getData("Readed_MY_VISITOR");
                                    if (jsonObject.getString("property_unit_id").equals(mainDelegate.getCurrentProperty("property_unit_id"))) {
                                        if (!Readed_MY_VISITOR.contains("+" + jsonObject.getString("id") + "+")) {
                                            Readed_MY_VISITOR = Readed_MY_VISITOR + "+" + jsonObject.getString("id") + "+";
                                            mainDelegate.function.updateData("Readed_MY_VISITOR", Readed_MY_VISITOR);
                                        }
                                    }
                                }
                                break;
                            }

                            // Reaching the last row with no match triggers a refresh. The flag is
                            // cleared first, so the processData that follows the reply does not
                            // search again. An empty list skips this loop entirely, and offline
                            // the flag stays set for a later pass.
                            if (k == dataArray.length() - 1 && mainDelegate.bln_fromBanner) {
                                if (mainDelegate.function.isConnect(this)) {
                                    mainDelegate.bln_fromBanner = false;
                                    if (swipeView != null && !swipeView.isRefreshing()) {
                                        swipeView.setRefreshing(true);
                                    }
                                    requestMy_vp_checklist_submission();
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Position indexes jsonArray, the same array Adapter counts. The extras mirror those of
        // the banner path so ChecklistDetailsActivity receives the same fields either way.
        list_checklist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    JSONObject object = jsonArray.getJSONObject(position);
                    Intent intent = new Intent(ChecklistMainActivity.this, ChecklistDetailsActivity.class);
                    intent.putExtra("DATA", object.getJSONArray("checklist_submission_details").toString());
                    intent.putExtra("METER_DATA", object.getJSONArray("checklist_submission_meter_records").toString());
                    intent.putExtra("CHECKLIST_TYPE", object.getString("checklist_type"));
                    intent.putExtra("UNIT", object.get("property_unit_number").toString());
                    intent.putExtra("STAFF", object.get("staff_full_name").toString());
                    intent.putExtra("REMARK", object.get("checklist_submission_remark").toString());
                    intent.putExtra("TNC", object.get("checklist_agreement").toString());
                    intent.putExtra("SIGN_DATE", object.get("checklist_submission_signature_user_datetime").toString());
                    intent.putExtra("SIGN", object.get("checklist_submission_signature_user_image").toString());
                    intent.putExtra("SIGN_DATE1", object.get("checklist_submission_signature_staff_datetime").toString());
                    intent.putExtra("SIGN1", object.get("checklist_submission_signature_staff_image").toString());
                    intent.putExtra("STAFF_NAME", object.get("checklist_submission_signature_staff_name").toString());
                    intent.putExtra("USER_NAME", object.get("checklist_submission_signature_user_name").toString());
                    intent.putExtra("CAR_PARK", object.getJSONArray("checklist_submission_car_park_bays").toString());
                    intent.putExtra("access_cards", object.getJSONArray("checklist_submission_access_cards").toString());
                    intent.putExtra("key_fobs", object.getJSONArray("checklist_submission_key_fobs").toString());
                    intent.putExtra("PROPERTY_ID", CURRENT_PROPERTY_ID);
                    intent.putExtra("UNIT_ID", object.getString("property_unit_id").toString());
                    intent.putExtra("Checklist_ID", object.getString("checklist_id").toString());
                    intent.putExtra("CURRENT_PROPERTY", CURRENT_PROPERTY);
                    intent.putExtra("checklist_submission_id", object.getString("checklist_submission_id").toString());
                    intent.putExtra("TYPE", object.get("property_unit_layout_name").toString() + (object.get("property_unit_layout_description").toString().equals("")?"":","+object.get("property_unit_layout_description").toString()));

                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Rereads the draft store on each click and uses the row position as the index. The ID
        // extra is the 1-based position, so the first row sends "1". An empty KEY is passed, as in
        // the create flow.
        list_checklist_local.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    JSONArray array = new JSONArray(mainDelegate.function.getData("checklist_type-local"));
                    JSONObject object = array.getJSONObject(position);
                    Intent i = new Intent(ChecklistMainActivity.this, CreateCheckListActivity.class);
                    i.putExtra("Unit_Detail", object.getString("Unit_Detail"));
                    i.putExtra("KEY", "");
                    i.putExtra("Type", object.getString("Type"));
                    i.putExtra("ID", "" +( position+1));
                    startActivity(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Pull-to-refresh is enabled only when the list sits at its very top: first visible index
        // 0 and that row's top ≥ 0. For example, a first row scrolled up by 20 px has top -20, so
        // the gesture scrolls the list instead of refreshing.
        list_checklist.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int topRowVerticalPosition =
                        (list_checklist == null || list_checklist.getChildCount() == 0) ?
                                0 : list_checklist.getChildAt(0).getTop();
                swipeView.setEnabled((firstVisibleItem == 0 && topRowVerticalPosition >= 0));
            }
        });

        // Same top-of-list rule for the drafts list, since both lists share one
        // SwipeRefreshLayout.
        list_checklist_local.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int topRowVerticalPosition =
                        (list_checklist_local == null || list_checklist_local.getChildCount() == 0) ?
                                0 : list_checklist_local.getChildAt(0).getTop();
                swipeView.setEnabled((firstVisibleItem == 0 && topRowVerticalPosition >= 0));
            }
        });
    }

    /**
     * The endpoint name comes from htAppInfo under "MY_VP_CHECKLIST_SUBMISSON", and the same name
     * returns as taskName in onTaskDone, which is how the reply is recognised. Without a token no
     * request is sent and only the loading state is cleared.
     */
    private void requestMy_vp_checklist_submission() {
        if (!mainDelegate.TOKEN.equals("")) {
            try {
                JSONObject jdata = new JSONObject();
                jdata.put("api_token", mainDelegate.TOKEN);

                ZRService zrService = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("MY_VP_CHECKLIST_SUBMISSON").toString(), jdata, ChecklistMainActivity.this);

                zrService.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            dismissLoading();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Pending tab: highlights itself, dims the submitted tab and shows the local drafts
            // list. The no-data label then follows the drafts count.
            case R.id.tv_pending:
                mainDelegate.function.setTextColor(ChecklistMainActivity.this, tv_pending, R.color.white);
                tv_pending.setBackground(this.getResources()
                        .getDrawable(R.drawable.btn_corner_left_selected));

                mainDelegate.function.setTextColor(ChecklistMainActivity.this, tv_submitted, R.color.colorPrimary1);
                tv_submitted.setBackground(this.getResources()
                        .getDrawable(R.drawable.btn_corner_right));

                list_checklist_local.setVisibility(View.VISIBLE);
                list_checklist.setVisibility(View.GONE);

                if (adapter_local.getCount() != 0) {
                    if (tv_nodata.getVisibility() == View.VISIBLE) {
                        tv_nodata.setVisibility(View.GONE);
                    }
                } else {
                    if (tv_nodata.getVisibility() == View.GONE) {
                        tv_nodata.setVisibility(View.VISIBLE);
                    }
                }
                break;
            // Submitted tab: the mirror image of the pending case, showing the server list and
            // sizing the no-data label by Adapter's count.
            case R.id.tv_submitted:
                mainDelegate.function.setTextColor(ChecklistMainActivity.this, tv_submitted, R.color.white);
                tv_submitted.setBackground(this.getResources()
                        .getDrawable(R.drawable.btn_corner_right_selected));

                mainDelegate.function.setTextColor(ChecklistMainActivity.this, tv_pending, R.color.colorPrimary1);
                tv_pending.setBackground(this.getResources()
                        .getDrawable(R.drawable.btn_corner_left));

                list_checklist_local.setVisibility(View.GONE);
                list_checklist.setVisibility(View.VISIBLE);

                if (adapter.getCount() != 0) {
                    if (tv_nodata.getVisibility() == View.VISIBLE) {
                        tv_nodata.setVisibility(View.GONE);
                    }
                } else {
                    if (tv_nodata.getVisibility() == View.GONE) {
                        tv_nodata.setVisibility(View.VISIBLE);
                    }
                }
                break;

            case R.id.img_Back:
                finish();
                overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
                break;

            // Only opens the overlay. Unit and type are chosen through the two picker fields
            // before OK proceeds.
            case R.id.btn_Submit:
                rl_create_checklist.setVisibility(View.VISIBLE);
                break;
            // Closing resets both fields. The stored unit object and type code remain until the
            // next pick, but OK checks the emptied fields, so a new pick is needed first.
            case R.id.img_create_checklist_Back:
                et_unit.setText("");
                et_checklist_type.setText("");
                rl_create_checklist.setVisibility(View.GONE);
                break;
            case R.id.tv_cancel:
                et_unit.setText("");
                et_checklist_type.setText("");
                rl_create_checklist.setVisibility(View.GONE);
                break;
            // Unit is checked before type, and only the first missing one is reported. The overlay
            // closes on every path, including a failed check.
            case R.id.tv_ok:
                if (et_unit.getText().toString().equals("")) {
                    mainDelegate.alertDialog(ChecklistMainActivity.this, "Please select unit to proceed");
                } else if (et_checklist_type.getText().toString().equals("")) {
                    mainDelegate.alertDialog(ChecklistMainActivity.this, "Please select checklist type to proceed");
                } else {
                    Intent i = new Intent(ChecklistMainActivity.this, CreateCheckListActivity.class);
                    // Unit_Detail carries the full chosen unit object as JSON, not just its
                    // number.
                    i.putExtra("Unit_Detail", jsonObject_property_units.toString());
                    i.putExtra("Type", checklist_type);
                    i.putExtra("KEY","");
                    startActivity(i);
                }

                rl_create_checklist.setVisibility(View.GONE);
                break;
            // Collects unit numbers from the lookup entry whose id and name both match the current
            // property. The loop does not stop early, so a later match overwrites an earlier one.
            // With no match, no items are supplied to the dialog.
            case R.id.et_unit:
                CharSequence[] unitItems = null;
                try {
                    if (Lookup_jsonArray != null) {
                        if (Lookup_jsonArray.has("property_unit_list")) {
                            JSONArray jsonArray = new JSONArray(Lookup_jsonArray.get("property_unit_list").toString());
                            for (int i = 0; i < jsonArray.length(); i++) {
                                if (jsonArray.getJSONObject(i).getString("property_id").equals(CURRENT_PROPERTY_ID)) {
                                    if (jsonArray.getJSONObject(i).getString("property_name").equals(CURRENT_PROPERTY)) {
                                        jsonArray_property_units = jsonArray.getJSONObject(i).getJSONArray("property_units");
                                        if (jsonArray_property_units.length() > 0) {
                                            unitItems = new CharSequence[jsonArray_property_units.length()];
                                            CharSequence[] items_unit_id = new CharSequence[jsonArray_property_units.length()];

                                            for (int j = 0; j < jsonArray_property_units.length(); j++) {
                                                unitItems[j] = jsonArray_property_units.getJSONObject(j).getString("unit_number");
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(ChecklistMainActivity.this);
                        // The anonymous listener can only capture effectively final locals, so the
                        // array is copied into a final variable first.
                        CharSequence[] finalItems = unitItems;
                        builder.setSingleChoiceItems(finalItems, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int pos) {
                                arg0.dismiss();
                                et_unit.setText(finalItems[pos]);
                                try {
                                    // Dialog position pos lines up with jsonArray_property_units
                                    // because the labels were built from it in the same order.
                                    jsonObject_property_units = jsonArray_property_units.getJSONObject(pos);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        builder.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Display names and codes are filled in parallel arrays from the stored
            // "checklist_types". Picking the second row shows its name and stores the code at that
            // same index.
            case R.id.et_checklist_type:
                String returnValue = mainDelegate.function.getData("checklist_types");
                try {
                    JSONArray jsonArray1 = new JSONArray(returnValue);
                    CharSequence[] finalItems1 = new CharSequence[jsonArray1.length()];
                    CharSequence[] items_type_code = new CharSequence[jsonArray1.length()];
                    for (int i = 0; i < jsonArray1.length(); i++) {
                        JSONObject object = jsonArray1.getJSONObject(i);
                        finalItems1[i] = object.getString("name");
                        items_type_code[i] = object.getString("code");
                    }

                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(ChecklistMainActivity.this);
                    builder.setSingleChoiceItems(finalItems1, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int pos) {
                            arg0.dismiss();
                            et_checklist_type.setText(finalItems1[pos]);
                            checklist_type = items_type_code[pos].toString();
                        }
                    });
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * The loading state is cleared first, so every exit path leaves no spinner. Replies marked
     * "noprocess" or lacking "Data" are ignored.
     */
    @Override
    public void onTaskDone(String taskName, String responseData) {
        try {
            dismissLoading();
            JSONObject jcheck = new JSONObject(responseData);
            if (!jcheck.has("noprocess")) {
                if (jcheck.has("Data")) {
                    JSONObject jo = new JSONObject(responseData);
                    if (jo.has("AppData")) {
                        JSONObject jsonAppData = new JSONObject(jo.getString("AppData"));

                        if (jsonAppData.has("error_code")) {
                            if (jsonAppData.get("error_code").toString().length() > 0) {
                                // Error codes 22, 401 and 21 clear the stored login and end
                                // handling here.
                                if (jsonAppData.get("error_code").toString().equals("22") ||
                                        jsonAppData.get("error_code").toString().equals("401") ||
                                        jsonAppData.get("error_code").toString().equals("21")) {
                                    mainDelegate.function.updateData("CCP_LOGIN", "");
                                        // message is parsed as a JSON array, with "[]" when
                                        // absent. Its first element is shown, or the
                                        // session-expired string when it is empty. Logout starts
                                        // only after the user dismisses the alert.
                                        JSONArray ja = new JSONArray(jsonAppData.optString("message", "[]"));
                                        String str = "";
                                        if (ja.length() > 0) {
                                            str = ja.get(0).toString();
                                        }

                                        if (str.equals("")) {
                                            str = getString(R.string.Session_Expired);
                                        }

                                        mainDelegate.alertDialog1(ChecklistMainActivity.this, "Alert", str, "OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                mainDelegate.processLogout(null, ChecklistMainActivity.this);
                                            }
                                        });
                                    // Returning here skips the success handling below for these
                                    // codes.
                                    return;
                                }
                            }
                        }
                    }


                    // Only the checklist endpoint's reply is handled. On success its "Data"
                    // replaces the cache, and processData rebinds everything from it.
                    if (taskName.equals(mainDelegate.function.htAppInfo.get("MY_VP_CHECKLIST_SUBMISSON").toString())) {
                        JSONObject j = new JSONObject(responseData);
                        if (j.has("AppData")) {
                            JSONObject AppData = new JSONObject(j.get("AppData").toString());
                            if (AppData.has("status")) {
                                if (AppData.get("status").toString().equals("success")) {
                                    mainDelegate.function.updateData("MY_VP_CHECKLIST_SUBMISSON", j.get("Data").toString());
                                    processData();
                                } else {
                                    if (AppData.has("message")) {
                                        JSONArray ja = new JSONArray(AppData.get("message").toString());
                                        if (ja.length() > 0) {
                                            // The first message is lowercased and stripped of
                                            // spaces before comparison. For example, "Invalid
                                            // Token" becomes "invalidtoken" when compared with the
                                            // Invalid_Token string.
                                            if (ja.get(0).toString().toLowerCase().replace(" ", "").equals(getString(R.string.Invalid_Token))) {
                                                mainDelegate.function.updateData("CCP_LOGIN", "");
                                                mainDelegate.alertDialog1(ChecklistMainActivity.this, "Alert", "Session has expired. Please Re-Log In", "OK", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        mainDelegate.processLogout(null, ChecklistMainActivity.this);
                                                    }
                                                });
                                            } else {
                                                mainDelegate.alertDialog(ChecklistMainActivity.this, ja.get(0).toString());
                                            }
                                        } else {
                                            // A failure with an empty message array still raises
                                            // an alert, with empty text.
                                            mainDelegate.alertDialog(ChecklistMainActivity.this, "");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a reply that is not JSON, shows the exception text to the user.
            e.printStackTrace();
            dismissLoading();
            mainDelegate.alertDialog(ChecklistMainActivity.this, e.toString());
        }
    }

    /**
     * Counts and renders jsonArray directly, so swapping that field and setting a new adapter is
     * how the list changes. Every row inflates a fresh view.
     */
    private class Adapter extends BaseAdapter {
        private LayoutInflater mInflater;
        /**
         * An empty value means no highlighting. The one-argument constructor sets the search text.
         */
        String strHighlight = "";

        public Adapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public Adapter(String strSearch) {
            this.strHighlight = strSearch;
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            if (jsonArray != null)
                return jsonArray.length();
            else
                return 0;
        }

        /**
         * Returns the position rather than the row object. Callers read jsonArray themselves.
         */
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
            convertView = mInflater.inflate(R.layout.list_checklist, null);
            ViewHolder holder = new ViewHolder();
            holder.ll_content = (LinearLayout) convertView.findViewById(R.id.ll_content);
            holder.tv_timeSlot = (TextView) convertView.findViewById(R.id.tv_timeSlot);
            holder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
            holder.tv_Staff = (TextView) convertView.findViewById(R.id.tv_Staff);
            holder.img_Arrow = (ImageView) convertView.findViewById(R.id.img_Arrow);

            holder.tv_timeSlot.setTypeface(mainDelegate.getRegular());
            holder.tv_status.setTypeface(mainDelegate.getRegular());
            holder.tv_Staff.setTypeface(mainDelegate.getRegular());

            try {
                // Under this package name the arrow is hidden and every even-positioned row gets a
                // shaded background.
                if (getApplicationContext().getPackageName().equals("com.galvitia.commudesk")) {
                    if (holder.img_Arrow.getVisibility() == View.VISIBLE) {
                        holder.img_Arrow.setVisibility(View.GONE);
                    }

                    if (position % 2 == 0) {
                        holder.ll_content.setBackgroundColor(Color.parseColor("#64e3e3e3"));
                    }
                }

                JSONObject jsonObject = jsonArray.getJSONObject(position);

                holder.tv_timeSlot.setText(jsonObject.getString("checklist_name"));

                // With a "from" extra, the middle column shows the unit number, otherwise
                // staff_name.
                if (intent.hasExtra("from")) {
                    if(strHighlight.equals("")) {
                        holder.tv_Staff.setText(jsonArray.getJSONObject(position).getString("property_unit_number"));
                    }else{
                        String strHighlightIn = jsonArray.getJSONObject(position).getString("property_unit_number");
                        // Highlight trace: unit "B-12" with search "b-1" gives start 0, an empty
                        // prefix, "B-1" wrapped in the font tag and suffix "2". The matched text
                        // keeps the unit's own casing.
                        int start=strHighlightIn.toLowerCase().indexOf(strHighlight.toLowerCase());
                        String strPrefix = strHighlightIn.substring(0,start);
                        String strSuffix = strHighlightIn.substring(start+strHighlight.length(),strHighlightIn.length());
                        String strFormatHi = "<font color='#0000EE'>"+strHighlightIn.substring(start,start+strHighlight.length())+"</font>";
                        holder.tv_Staff.setText(Html.fromHtml(strPrefix+strFormatHi+strSuffix));
                    }
                } else {
                    holder.tv_Staff.setText(jsonObject.getString("staff_name"));
                }
                holder.tv_status.setText(jsonObject.getString("checklist_submission_status"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }

    /**
     * Plain holder filled on every getView call. Adapter_local sets only the three text views and
     * leaves ll_content and img_Arrow empty.
     */
    class ViewHolder {
        private LinearLayout ll_content;
        private TextView tv_timeSlot;
        private TextView tv_status;
        private TextView tv_Staff;
        private ImageView img_Arrow;
    }

    /**
     * Clears loading first. A response of "500" shows CONNECTION_ERROR3, and any other value shows
     * CONNECTION_ERROR1.
     */
    @Override
    public void onError(String taskName, String responseData) {
        dismissLoading();
        if (responseData.equals("500")) {
            mainDelegate.alertDialog(ChecklistMainActivity.this, getString(R.string.CONNECTION_ERROR3));
        } else {
            mainDelegate.alertDialog(ChecklistMainActivity.this, getString(R.string.CONNECTION_ERROR1));
        }
    }

    /**
     * Touches only the overlay. The pull-to-refresh spinner is shown by SwipeRefreshLayout itself
     * or by the banner path.
     */
    private void showLoading() {
        if (rl_Loading.getVisibility() == View.GONE) {
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears both the overlay and the spinner, so one call ends either kind of wait.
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
     * Drafts list backed by "checklist_type-local". getCount reparses the store each time and
     * caches it in ja, which getView reads. Each row shows the draft's type, its unit number when
     * a "from" extra exists, and the fixed status "Draft".
     */
    class Adapter_local extends BaseAdapter {
        private LayoutInflater mInflater;
        JSONArray ja;

        public Adapter_local() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // An empty or unparsable store counts as zero rows.
            if (!mainDelegate.function.getData("checklist_type-local").equals("")) {
                try {
                    ja = new JSONArray(mainDelegate.function.getData("checklist_type-local"));
                    return ja.length();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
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
            convertView = mInflater.inflate(R.layout.list_appointment, null);
            ViewHolder holder = new ViewHolder();
            holder.tv_timeSlot = (TextView) convertView.findViewById(R.id.tv_timeSlot);
            holder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
            holder.tv_Staff = (TextView) convertView.findViewById(R.id.tv_Staff);

            try {
                // Reads the array cached by the latest getCount, so it matches the count the list
                // was given.
                JSONObject object = ja.getJSONObject(position);
                holder.tv_timeSlot.setText(object.getString("checklist_type"));
                if (intent.hasExtra("from")) {
                    holder.tv_Staff.setText(object.getString("property_unit_number"));
                }
                holder.tv_status.setText("Draft");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }
}
