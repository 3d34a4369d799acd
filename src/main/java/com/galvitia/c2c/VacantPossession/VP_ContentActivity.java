/*
 * Shows one appointment for a property unit in three tabs (details, checklist and defects), built
 * from the JSON in the DATA extra and from drafts read and written through mainDelegate.function
 * under keys that start with KEY. init fills the detail views, restores saved field values and
 * picks the matching checklist configuration, then calls processData, which merges that
 * configuration with the saved answers and binds the checklist, defect and buyer lists. Each
 * checklist tap cycles an item through blank, yes and no and saves the answers, unless KEY-submit
 * says Submitted. btn_next acts on the shown tab: it adds a calendar event, moves to defects, or
 * opens sign-off once no item is blank.
 */
package com.galvitia.c2c.VacantPossession;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.galvitia.c2c.R;
import com.galvitia.c2c.api.TouchImageView;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.ActionSheetDialog;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VP_ContentActivity extends AppCompatActivity implements View.OnClickListener, ZRService.OnTaskDoneListener {

    /**
     * Prefix for every draft this screen uses: KEY alone holds the checklist answers, and KEY
     * followed by "-defects", "-submit", "-cases" or "-checklist-..." holds the defects, the
     * submit record, the case reply and the single field values.
     */
    private String KEY;
    private AppDelegate mainDelegate = null;
    private TextView tv_Checklist, tv_Title, tv_Detail, tv_Defects;
    private ImageView img_Back, img_add;
    /**
     * Indexed by an item's state: 0 blank, 1 ticked, 2 cancelled. Its length of 3 also marks where
     * the tap cycle in the child click handler wraps back to 0.
     */
    private Drawable checkbox_dra[];
    private ListView lv_defects_listview;
    private Intent intent;
    private RelativeLayout rl_Loading;
    private Adapter defecs_Adapter;
    /**
     * Parsed copy of the KEY-defects draft; each entry is itself a JSONArray, and the defect row
     * shows the names of its first three objects.
     */
    private JSONArray defecs_jsonArray;
    /**
     * Set to this instance in onCreate; nothing in this class clears it.
     */
    public static Activity self;
    private JSONObject jsonObj_Data;
    private TouchImageView iv_layout;
    private CircularImageView civ_image;
    private TextView tv_checklist_name, tv_checklist_description, tv_owner, tv_contact, tv_time, tv_unit,
            tv_appointment_location, tv_appointment, tv_type, tv_timeSlot;
    private EditText et_elect_reading, et_elect_date, et_water_reading, et_water_date, et_car_park,et_access_cards,et_key_fobs;
    private ELV_Adapter elv_adapter;
    private ExpandableListView elv_listview;
    private ImageView img_route;
    private LinearLayout ll_Defects;
    private ScrollView sv_details, ll_Checklist;
    private Button btn_next;
    /**
     * jsonArray is the checklist configuration (sections, each with items), and each item gains an
     * int "state" here. Checklist_jsonArray_spsp is the stored answer array in the same section
     * and item order, so both are addressed with the same group and child positions.
     */
    private JSONArray jsonArray,Checklist_jsonArray_spsp;
    /**
     * current is the tab on show (0 details, 1 checklist, 2 defects) and decides what btn_next
     * does; total_check and total_checked receive the running sums from ELV_Adapter.getGroupView.
     */
    private int total_check, total_checked, current = 0;
    private String C_name, C_description,UNIT;
    private Adapter_buyer adapter_buyer;
    private ListView list_buyer;
    /**
     * Rows for list_buyer: the primary buyer first, then each joint buyer in order, filled in
     * processData.
     */
    private JSONArray jsonA;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vp__content);
        // mainDelegate must be assigned before init, whose first line calls through it.
        mainDelegate = (AppDelegate) this.getApplication();
        mainDelegate.activity = this;
        self = this;
        init();
    }

    /**
     * Wires every view and restores drafts in a fixed order: DATA is parsed before the views are
     * filled, saved values are applied before the TextWatchers are attached, and the checklist
     * configuration is chosen before processData runs.
     */
    private void init() {
        mainDelegate.sendFirebaseLogEvent("Vacant Possession", "VP Content");
        rl_Loading = (RelativeLayout) findViewById(R.id.rl_Loading);
        rl_Loading.setOnClickListener(this);
        jsonA = new JSONArray();
        intent = getIntent();
        if (intent != null) {
            // A missing or malformed DATA extra, or any key absent for getString, throws
            // JSONException and skips the rest of this block, so the views after that point are
            // not filled.
            try {
                KEY = intent.getStringExtra("KEY");
                jsonObj_Data = new JSONObject(intent.getStringExtra("DATA"));
                UNIT = intent.getStringExtra("UNIT");
                tv_checklist_name = (TextView) findViewById(R.id.tv_checklist_name);
                tv_checklist_description = (TextView) findViewById(R.id.tv_checklist_description);
                tv_owner = (TextView) findViewById(R.id.tv_owner);
                tv_contact = (TextView) findViewById(R.id.tv_contact);
                tv_time = (TextView) findViewById(R.id.tv_time);
                tv_unit = (TextView) findViewById(R.id.tv_unit);
                tv_type = (TextView) findViewById(R.id.tv_type);
                tv_appointment = (TextView) findViewById(R.id.tv_appointment);
                tv_appointment_location = (TextView) findViewById(R.id.tv_appointment_location);
                tv_timeSlot = (TextView) findViewById(R.id.tv_timeSlot);
                et_elect_reading = (EditText) findViewById(R.id.et_elect_reading);
                et_elect_date = (EditText) findViewById(R.id.et_elect_date);
                et_water_reading = (EditText) findViewById(R.id.et_water_reading);
                et_water_date = (EditText) findViewById(R.id.et_water_date);
                et_water_date.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The picker opens on today's date.
                        Calendar mcurrentDate = Calendar.getInstance();
                        int mYear = mcurrentDate.get(Calendar.YEAR);
                        int mMonth = mcurrentDate.get(Calendar.MONTH);
                        int mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);

                        DatePickerDialog mDatePicker = new DatePickerDialog(VP_ContentActivity.this, R.style.my_dialog_theme, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                                // DatePicker months are 0-based, hence the +1; the text is
                                // day/month/year with no zero padding. The TextWatcher attached
                                // further down saves this text, because setText triggers it just
                                // as typing does.
                                et_water_date.setText(selectedday + "/" + (selectedmonth + 1) + "/" + selectedyear);
                            }
                        }, mYear, mMonth, mDay);
                        mDatePicker.setTitle("Select Date");
                        mDatePicker.show();
                    }
                });
                et_elect_date.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Calendar mcurrentDate = Calendar.getInstance();
                        int mYear = mcurrentDate.get(Calendar.YEAR);
                        int mMonth = mcurrentDate.get(Calendar.MONTH);
                        int mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);

                        DatePickerDialog mDatePicker = new DatePickerDialog(VP_ContentActivity.this, R.style.my_dialog_theme, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                                // Same format as the water date; the elect_date TextWatcher saves
                                // it.
                                et_elect_date.setText(selectedday + "/" + (selectedmonth + 1) + "/" + selectedyear);
                            }
                        }, mYear, mMonth, mDay);
                        mDatePicker.setTitle("Select Date");
                        mDatePicker.show();
                    }
                });

                iv_layout = (TouchImageView) findViewById(R.id.iv_layout);
                mainDelegate.function.download_Image(this, jsonObj_Data.getString("property_unit_layout_image"), iv_layout, 0);
                civ_image = (CircularImageView) findViewById(R.id.civ_image);
                img_route = (ImageView) findViewById(R.id.img_route);
                // The avatar view is hidden when user_photo is empty, but download_Image is still
                // called with that empty value.
                if (jsonObj_Data.getString("user_photo").equals("")) {
                    civ_image.setVisibility(View.GONE);
                } else {
                    civ_image.setVisibility(View.VISIBLE);
                }
                mainDelegate.function.download_Image(this, jsonObj_Data.getString("user_photo"), civ_image, 0);
                // The location row and route icon are hidden when both location and latitude are
                // empty. Otherwise the location text is shown, or, when it is empty, a blank line
                // followed by "(latitude,longitude)".
                if (jsonObj_Data.getString("appointment_location").equals("") && jsonObj_Data.getString("appointment_latitude").equals("")) {
                    tv_appointment_location.setText(jsonObj_Data.getString("appointment_location") + " \n(" + jsonObj_Data.getString("appointment_latitude") + "," + jsonObj_Data.getString("appointment_longitude") + ")");
                    tv_appointment_location.setVisibility(View.GONE);
                    img_route.setVisibility(View.GONE);
                } else {
                    if (!jsonObj_Data.getString("appointment_location").equals("")) {
                        tv_appointment_location.setText(jsonObj_Data.getString("appointment_location"));
                        tv_appointment_location.setVisibility(View.VISIBLE);
                        img_route.setVisibility(View.VISIBLE);
                    } else {
                        tv_appointment_location.setText(jsonObj_Data.getString("appointment_location") + " \n(" + jsonObj_Data.getString("appointment_latitude") + "," + jsonObj_Data.getString("appointment_longitude") + ")");
                        tv_appointment_location.setVisibility(View.VISIBLE);
                        img_route.setVisibility(View.VISIBLE);
                    }
                }
                // The route icon opens a choice of navigation apps fed with appointment_latitude
                // and appointment_longitude.
                img_route.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActionSheetDialogNoTitle();
                    }
                });
                // Html.fromHtml renders the appointment name in bold with a blank line before the
                // description; both values go into the markup as they arrive.
                tv_appointment.setText((Html.fromHtml("<b>" + jsonObj_Data.getString("appointment_name") + "</b>" + "<br><br>" + jsonObj_Data.getString("appointment_description"))));
                tv_owner.setText(jsonObj_Data.getString("user_name"));

                // Shown as start, a hyphen, then end, e.g. "09:00-10:00".
                tv_timeSlot.setText(jsonObj_Data.getString("timeslot_start") + "" + "-" + jsonObj_Data.getString("timeslot_end"));

                tv_contact.setText(jsonObj_Data.getString("user_contact") + " \n" + jsonObj_Data.getString("user_email"));
                tv_contact.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty user_contact makes the tap do nothing. The "Yes" label sits on
                        // the negative button slot and dials, while "No" on the positive slot only
                        // dismisses. ACTION_DIAL opens the dialer with the number filled in; it
                        // does not place the call.
                        if (!jsonObj_Data.optString("user_contact").equals("")) {
                            MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(VP_ContentActivity.this);
                            alertDialog.setTitle("Alert");
                            alertDialog.setCancelable(false);
                            alertDialog.setTitle("Call to this Contact?");
                            alertDialog.setMessage("Are you confirm?");
                            alertDialog.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(Intent.ACTION_DIAL);
                                    try {
                                        intent.setData(Uri.parse("tel:" + jsonObj_Data.getString("user_contact")));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    startActivity(intent);
                                }
                            });
                            alertDialog.setPositiveButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.show();
                        }
                    }
                });
                // application_date arrives as yyyy-MM-dd and is shown as dd MMM yyyy with a
                // trailing space, converted by the delegate's parseDate.
                tv_time.setText(mainDelegate.function.parseDate(jsonObj_Data.getString("application_date"), "yyyy-MM-dd", "dd MMM yyyy "));
                tv_unit.setText(jsonObj_Data.getString("property_unit_number"));
                tv_type.setText(jsonObj_Data.getString("property_unit_layout_name") + "," + jsonObj_Data.getString("property_unit_layout_description"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        et_car_park = (EditText) findViewById(R.id.et_car_park);
        et_access_cards = (EditText) findViewById(R.id.et_access_cards);
        et_key_fobs = (EditText) findViewById(R.id.et_key_fobs);
        try
        {
            // The bay, card and fob values are JSON arrays; getString returns their JSON text, and
            // the replaces strip brackets, braces, the item_value keys, colons and quotes. For
            // example [{"item_value":"A1"},{"item_value":"A2"}] becomes A1,A2. Any of those
            // characters inside a value is stripped as well.
            et_car_park .setText(jsonObj_Data.getString("property_unit_car_park_bays").replace("[","").replace("{","").replace("}","").replace("]","").replace("item_value","").replace(":","").replace("\"",""));
            et_access_cards.setText(jsonObj_Data.getString("property_unit_access_cards").replace("[","").replace("{","").replace("}","").replace("]","").replace("item_value","").replace(":","").replace("\"",""));
            et_key_fobs.setText(jsonObj_Data.getString("property_unit_key_fobs").replace("[","").replace("{","").replace("}","").replace("]","").replace("item_value","").replace(":","").replace("\"",""));
        }catch (JSONException e){e.printStackTrace();}
        tv_Title = (TextView) findViewById(R.id.tv_Title);
        tv_Title.setText(UNIT);
        // The order matches the state values 0, 1 and 2 stored on checklist items.
        checkbox_dra = new Drawable[3];
        checkbox_dra[0] = getResources().getDrawable(R.drawable.ic_check_box_outline_blank_black_24dp);
        checkbox_dra[1] = getResources().getDrawable(R.drawable.ic_check_box_black_24dp);
        checkbox_dra[2] = getResources().getDrawable(R.drawable.ic_check_box_black_cancel);

        img_route = (ImageView) findViewById(R.id.img_route);
        img_add = (ImageView) findViewById(R.id.img_add);
        img_add.setOnClickListener(this);
        img_Back = (ImageView) findViewById(R.id.img_Back);
        // Outside the COMMUDESK build, the back and add icons get different drawables.
        if (!mainDelegate.APP.equals("COMMUDESK")) {
            img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
            img_add.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_add_circle_outline_black_24dp));
        }
        img_Back.setOnClickListener(this);
        tv_Detail = (TextView) findViewById(R.id.tv_Detail);
        tv_Detail.setOnClickListener(this);
        tv_Checklist = (TextView) findViewById(R.id.tv_Checklist);
        tv_Checklist.setOnClickListener(this);
        tv_Defects = (TextView) findViewById(R.id.tv_Defects);
        tv_Defects.setOnClickListener(this);
        sv_details = (ScrollView) findViewById(R.id.sv_details);
        // current starts at 0, so the details panel is shown first.
        if (current == 0) {
            sv_details.setVisibility(View.VISIBLE);
        }
        // A value saved earlier for this KEY wins over the one from DATA, and an empty saved value
        // keeps what DATA or the layout gave. These run before the TextWatchers below are
        // attached, so restoring does not write anything back.
        if (!mainDelegate.function.getData(KEY+"-checklist-car_park_bay_no").equals("")) {
            et_car_park.setText(mainDelegate.function.getData(KEY+"-checklist-car_park_bay_no"));
        }
        if (!mainDelegate.function.getData(KEY+"-checklist-elect_reading").equals("")) {
            et_elect_reading.setText(mainDelegate.function.getData(KEY+"-checklist-elect_reading"));
        }
        if (!mainDelegate.function.getData(KEY+"-checklist-elect_date").equals("")) {
            et_elect_date.setText(mainDelegate.function.getData(KEY+"-checklist-elect_date"));
        }
        if (!mainDelegate.function.getData(KEY+"-checklist-water_reading").equals("")) {
            et_water_reading.setText(mainDelegate.function.getData(KEY+"-checklist-water_reading"));
        }
        if (!mainDelegate.function.getData(KEY+"-checklist-water_date").equals("")) {
            et_water_date.setText(mainDelegate.function.getData(KEY+"-checklist-water_date"));
        }
        // Each watcher saves the field's full text after every edit under its KEY-checklist-...
        // key. Clearing a field saves an empty string, which the restore above treats as nothing
        // saved.
        et_car_park.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            public void afterTextChanged(Editable s) {
                mainDelegate.function.updateData(KEY+"-checklist-car_park_bay_no", s.toString());
            }
        });
        et_elect_reading.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            public void afterTextChanged(Editable s) {
                mainDelegate.function.updateData(KEY+"-checklist-elect_reading", s.toString());
            }
        });
        et_water_reading.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            public void afterTextChanged(Editable s) {
                mainDelegate.function.updateData(KEY+"-checklist-water_reading", s.toString());
            }
        });
        // Fires for picker results as well as typing, since setText from the date dialog also
        // triggers TextWatchers.
        et_water_date.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            public void afterTextChanged(Editable s) {
                mainDelegate.function.updateData(KEY+"-checklist-water_date", s.toString());
            }
        });
        et_elect_date.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            public void afterTextChanged(Editable s) {
                mainDelegate.function.updateData(KEY+"-checklist-elect_date", s.toString());
            }
        });
        ll_Checklist = (ScrollView) findViewById(R.id.ll_Checklist);
        ll_Defects = (LinearLayout) findViewById(R.id.ll_Defects);
        lv_defects_listview = (ListView) findViewById(R.id.lv_defects_listview);
        btn_next = (Button) findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
        elv_listview = (ExpandableListView) findViewById(R.id.elv_listview);
        jsonArray = new JSONArray();
        try {
            // VP_CHECKLIST lists properties with their checklists. Only a checklist whose
            // property_id and property_unit_layout_id match DATA at both the outer and the
            // checklist level, and whose type is UNT_SPC_CHKLST, is used; if several match, the
            // last one wins. With no match, jsonArray stays empty and the name and description
            // stay null.
            JSONArray Array = new JSONArray(mainDelegate.function.getData("VP_CHECKLIST"));
            for (int i = 0; i < Array.length(); i++) {
                JSONObject jsonobject = Array.getJSONObject(i);
                if (jsonObj_Data.getString("property_id").equals(jsonobject.getString("property_id")) && jsonObj_Data.getString("property_unit_layout_id").equals(jsonobject.getString("property_unit_layout_id"))) {
                    for (int p = 0; p < jsonobject.getJSONArray("checklists").length(); p++) {
                        JSONObject jsonob = jsonobject.getJSONArray("checklists").getJSONObject(p);
                        if (jsonObj_Data.getString("property_id").equals(jsonob.getString("property_id")) && jsonObj_Data.getString("property_unit_layout_id").equals(jsonob.getString("property_unit_layout_id"))) {
                            if (jsonob.getString("type").equals("UNT_SPC_CHKLST")){
                                jsonArray = jsonob.getJSONArray("configuration");
                                C_name = jsonobject.getJSONArray("checklists").getJSONObject(p).getString("name");
                                C_description = jsonobject.getJSONArray("checklists").getJSONObject(p).getString("description");
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        tv_checklist_name.setText(C_name);
        tv_checklist_description.setText(C_description);
        // processData needs jsonArray and elv_listview, both set above.
        processData();
    }

    /**
     * Merges the configuration with the stored answers, binds the checklist, installs the tap
     * cycle, then loads the defects list and the buyers list. An empty string from getData(KEY)
     * means no answer draft exists.
     */
    public void processData() {
        try {
            String exist = mainDelegate.function.getData(KEY);
            if (exist.equals("")) {
                Checklist_jsonArray_spsp = new JSONArray();
            } else {
                Checklist_jsonArray_spsp = new JSONArray(exist);
            }
            // Without a saved draft, a fresh answer array is built in which every item starts as
            // "yes" (state 1). This array is persisted under KEY at once, so untouched defaults
            // are sent as shown.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject parent_jsonObj1 = new JSONObject();
                if (exist.equals("")) {
                    parent_jsonObj1 = new JSONObject();
                    parent_jsonObj1.put("section_id", jsonArray.getJSONObject(i).getString("section_id"));
                }
                JSONArray items_jsons = new JSONArray();
                for (int j = 0; j < jsonArray.getJSONObject(i).getJSONArray("items").length(); j++) {
                    JSONObject items_josns = new JSONObject();
                    if (exist.equals("")) {
                        items_josns.put("item_id", jsonArray.getJSONObject(i).getJSONArray("items").getJSONObject(j).getString("item_id"));
                        items_josns.put("item_checkbox", "yes");
                        items_jsons.put(items_josns);
                        // A section with zero items never gets an "items" key and is stored with
                        // only its section_id.
                        parent_jsonObj1.put("items", items_jsons);
                        // state is stored as an int; getString later coerces it to text such as
                        // "1", which Integer.parseInt and the "0" comparison in getGroupView rely
                        // on.
                        jsonArray.getJSONObject(i).getJSONArray("items").getJSONObject(j).put("state", 1);
                    } else {
                        // With a draft, answers are matched by position, so section i and item j
                        // of the draft must line up with the configuration. "" maps to 0, "yes" to
                        // 1 and "no" to 2, and any other value leaves state unset. A shorter draft
                        // throws JSONException, which skips the adapter setup below.
                        switch (Checklist_jsonArray_spsp.getJSONObject(i).getJSONArray("items").getJSONObject(j).getString("item_checkbox")) {
                            case "":
                                jsonArray.getJSONObject(i).getJSONArray("items").getJSONObject(j).put("state", 0);
                                break;
                            case "yes":
                                jsonArray.getJSONObject(i).getJSONArray("items").getJSONObject(j).put("state", 1);
                                break;
                            case "no":
                                jsonArray.getJSONObject(i).getJSONArray("items").getJSONObject(j).put("state", 2);
                                break;
                        }
                    }
                }
                if (exist.equals("")) {
                    Checklist_jsonArray_spsp.put(parent_jsonObj1);
                    // Called once per section, so the stored draft grows section by section until
                    // the loop ends.
                    mainDelegate.function.updateData(KEY, Checklist_jsonArray_spsp.toString());
                }
            }
            elv_adapter = new ELV_Adapter();
            elv_listview.setAdapter(elv_adapter);
            setListViewHeightBasedOnItems(elv_listview);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        elv_listview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                // Taps change answers unless the KEY-submit record has status Submitted. A
                // KEY-submit value that is not valid JSON, or that lacks status, throws, and the
                // tap is ignored.
                if (!mainDelegate.function.getData(KEY + "-submit").equals("")) {
                    JSONObject jsonObj = null;
                    try {
                        jsonObj = new JSONObject(mainDelegate.function.getData(KEY + "-submit"));
                        if (!jsonObj.getString("status").equals("Submitted")) {
                            String[] cd = {"", "yes", "no"};
                            try {
                                int a = Integer.parseInt(jsonArray.getJSONObject(groupPosition).getJSONArray("items").getJSONObject(childPosition).getString("state"));
                                // Cycle: blank 0, then yes 1, then no 2, then blank 0. From state
                                // 2, a+1 is 3, which reaches checkbox_dra.length, so the item
                                // wraps to 0 and item_checkbox becomes "". Both arrays are updated
                                // and the whole answer array is saved after each tap.
                                if ((a + 1) >= checkbox_dra.length) {
                                    jsonArray.getJSONObject(groupPosition).getJSONArray("items").getJSONObject(childPosition).put("state", 0);
                                    Checklist_jsonArray_spsp.getJSONObject(groupPosition).getJSONArray("items").getJSONObject(childPosition).put("item_checkbox", cd[0]);
                                } else {
                                    jsonArray.getJSONObject(groupPosition).getJSONArray("items").getJSONObject(childPosition).put("state", a + 1);
                                    Checklist_jsonArray_spsp.getJSONObject(groupPosition).getJSONArray("items").getJSONObject(childPosition).put("item_checkbox", cd[a + 1]);
                                }
                                mainDelegate.function.updateData(KEY, Checklist_jsonArray_spsp.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            elv_adapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Same cycle as above, for a KEY with no submit record.
                    String[] cd = {"", "yes", "no"};
                    try {
                        int a = Integer.parseInt(jsonArray.getJSONObject(groupPosition).getJSONArray("items").getJSONObject(childPosition).getString("state"));
                        if ((a + 1) >= checkbox_dra.length) {
                            jsonArray.getJSONObject(groupPosition).getJSONArray("items").getJSONObject(childPosition).put("state", 0);
                            Checklist_jsonArray_spsp.getJSONObject(groupPosition).getJSONArray("items").getJSONObject(childPosition).put("item_checkbox", cd[0]);
                        } else {
                            jsonArray.getJSONObject(groupPosition).getJSONArray("items").getJSONObject(childPosition).put("state", a + 1);
                            Checklist_jsonArray_spsp.getJSONObject(groupPosition).getJSONArray("items").getJSONObject(childPosition).put("item_checkbox", cd[a + 1]);
                        }
                        mainDelegate.function.updateData(KEY, Checklist_jsonArray_spsp.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    elv_adapter.notifyDataSetChanged();
                }

                return false;
            }
        });
        // The defects list is only bound when a KEY-defects draft exists; otherwise
        // lv_defects_listview gets no adapter and no click listener here.
        String exist = mainDelegate.function.getData(KEY + "-defects");
        if (!exist.equals("")) {
            try {
                defecs_jsonArray = new JSONArray(exist);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            defecs_Adapter = new Adapter();
            lv_defects_listview.setAdapter(defecs_Adapter);
            lv_defects_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The draft is read again on each tap, so the row opens the entry as it is now
                    // stored. Position i goes out as CREATE_ID, and the entry at i is sent as
                    // ITEM_DATA in view mode.
                    String exist = mainDelegate.function.getData(KEY + "-defects");
                    try {
                        defecs_jsonArray = new JSONArray(exist);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        Intent intent = new Intent(VP_ContentActivity.this, VP_CreateDefecsActivity.class);
                        intent.putExtra("DATA", jsonObj_Data.toString());
                        intent.putExtra("ITEM_DATA", defecs_jsonArray.getJSONArray(i).toString());
                        intent.putExtra("KEY", KEY);
                        intent.putExtra("Action", "view");
                        intent.putExtra("CREATE_ID", i + "");
                        startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        list_buyer = (ListView) findViewById(R.id.list_buyer);
        try {
            // The buyers info is skipped when its text is "[]"; otherwise it is read as an object
            // holding primary_buyer and a joint_buyers array.
            if (jsonObj_Data.has("property_unit_buyers_info")) {
                if (!jsonObj_Data.get("property_unit_buyers_info").toString().equals("[]")) {
                    jsonA.put(jsonObj_Data.getJSONObject("property_unit_buyers_info").getJSONObject("primary_buyer"));
                    for (int i = 0; i < jsonObj_Data.getJSONObject("property_unit_buyers_info").getJSONArray("joint_buyers").length(); i++) {
                        jsonA.put(jsonObj_Data.getJSONObject("property_unit_buyers_info").getJSONArray("joint_buyers").getJSONObject(i));
                    }
                    adapter_buyer = new Adapter_buyer();
                    list_buyer.setAdapter(adapter_buyer);
                    setListViewHeightBasedOnItems(list_buyer);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a defect_rectification case request with an empty subject, and only when TOKEN is
     * non-empty. The loading overlay is shown first, and both onTaskDone and onError hide it.
     */
    private void request_request_case() {
        if (!mainDelegate.TOKEN.equals("")) {
            showLoading();
            try {
                JSONObject request_case = new JSONObject();
                request_case.put("api_token", mainDelegate.TOKEN);
                request_case.put("property_id", jsonObj_Data.getString("property_id"));
                request_case.put("property_unit_id", jsonObj_Data.getString("property_unit_id"));
                request_case.put("owner_id", jsonObj_Data.getString("user_id"));
                request_case.put("category", "defect_rectification");
                request_case.put("subject", "");

                // The endpoint name is looked up in htAppInfo under REQUEST_CASE; this activity is
                // passed as the listener, and onTaskDone matches taskName against the same value.
                ZRService rs = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("REQUEST_CASE").toString(), request_case, this);
                rs.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Handles the back icon, the three tab headers, the add icon and btn_next. rl_Loading is
        // registered with this listener too but has no case, so taps on it do nothing.
        switch (v.getId()) {
            case R.id.img_Back:
                finish();
                // Applies the slide-right animation to the exit that finish starts.
                overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
                break;
            // Each tab case sets the visibility of the three panels, restyles all three headers
            // and records current, which btn_next reads.
            case R.id.tv_Checklist:
                img_add.setVisibility(View.GONE);
                ll_Defects.setVisibility(View.GONE);
                sv_details.setVisibility(View.GONE);
                ll_Checklist.setVisibility(View.VISIBLE);
                mainDelegate.function.setTextColor(this, tv_Checklist, R.color.white);
                tv_Checklist.setBackground(getResources().getDrawable(R.drawable.bg_border_primary_selected));
                mainDelegate.function.setTextColor(this, tv_Defects, R.color.colorPrimary1);
                tv_Defects.setBackground(getResources().getDrawable(R.drawable.btn_corner_right));
                tv_Detail.setBackground(getResources().getDrawable(R.drawable.btn_corner_left));
                mainDelegate.function.setTextColor(this, tv_Detail, R.color.colorPrimary1);
                current = 1;
                btn_next.setText("next");
                break;
            case R.id.tv_Defects:
                // On the defects tab the add icon shows unless KEY-submit has status Submitted;
                // malformed KEY-submit JSON leaves the icon as it was.
                String st = mainDelegate.function.getData(KEY + "-submit");
                btn_next.setText("next");
                JSONObject jsonObject;
                if (!st.equals("")) {
                    try {
                        jsonObject = new JSONObject(st);
                        if (jsonObject.getString("status").equals("Submitted")) {
                            img_add.setVisibility(View.GONE);
                        } else {
                            img_add.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // With no KEY-submit record the icon shows.
                    img_add.setVisibility(View.VISIBLE);
                }
                sv_details.setVisibility(View.GONE);
                ll_Checklist.setVisibility(View.GONE);
                ll_Defects.setVisibility(View.VISIBLE);
                mainDelegate.function.setTextColor(this, tv_Defects, R.color.white);
                tv_Defects.setBackground(getResources().getDrawable(R.drawable.btn_corner_right_selected));
                mainDelegate.function.setTextColor(this, tv_Checklist, R.color.colorPrimary1);
                tv_Checklist.setBackground(getResources().getDrawable(R.drawable.bg_border_leftright_primary));
                tv_Detail.setBackground(getResources().getDrawable(R.drawable.btn_corner_left));
                mainDelegate.function.setTextColor(this, tv_Detail, R.color.colorPrimary1);
                current = 2;
                break;
            case R.id.tv_Detail:
                img_add.setVisibility(View.GONE);
                sv_details.setVisibility(View.VISIBLE);
                ll_Checklist.setVisibility(View.GONE);
                ll_Defects.setVisibility(View.GONE);
                tv_Detail.setBackground(getResources().getDrawable(R.drawable.btn_corner_left_selected));
                mainDelegate.function.setTextColor(this, tv_Detail, R.color.white);
                mainDelegate.function.setTextColor(this, tv_Checklist, R.color.colorPrimary1);
                tv_Checklist.setBackground(getResources().getDrawable(R.drawable.bg_border_leftright_primary));
                mainDelegate.function.setTextColor(this, tv_Defects, R.color.colorPrimary1);
                tv_Defects.setBackground(getResources().getDrawable(R.drawable.btn_corner_right));
                current = 0;
                btn_next.setText("add to calendar");
                break;
            // CREATE_ID is the next defect index: "0" without a draft, otherwise the draft's
            // length, so three saved defects give "3".
            case R.id.img_add:
                String exist_d = mainDelegate.function.getData(KEY + "-defects");
                if (!exist_d.equals("")) {
                    try {
                        defecs_jsonArray = new JSONArray(exist_d);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        defecs_jsonArray = new JSONArray("[]");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Intent intent = new Intent(VP_ContentActivity.this, VP_CreateDefecsActivity.class);
                intent.putExtra("DATA", jsonObj_Data.toString());
                intent.putExtra("KEY", KEY);
                intent.putExtra("Action", "create");
                if (mainDelegate.function.getData(KEY + "-defects").equals("")) {
                    intent.putExtra("CREATE_ID", "0");
                } else {
                    intent.putExtra("CREATE_ID", defecs_jsonArray.length() + "");
                }
                startActivity(intent);
                break;
            case R.id.btn_next:
                // btn_next depends on current: 0 adds the appointment to the calendar, 1 moves to
                // the defects tab, and 2 opens sign-off once every item is answered.
                switch (current) {
                    case 0:
                        String uname = "";
                        // The invitee email comes from Data.email inside MASTER_LOGIN; any parse
                        // failure leaves it empty.
                        String exist_e = mainDelegate.function.getData("MASTER_LOGIN");
                        if (!exist_e.equals("")) {
                            try {
                                JSONObject object = new JSONObject(exist_e);
                                JSONObject objectData = new JSONObject(object.get("Data").toString());
                                if (objectData.has("email")) {
                                    uname = objectData.get("email").toString();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                uname = "";
                            }
                        }
                        Calendar beginTime = Calendar.getInstance();
                        Calendar endTime = Calendar.getInstance();
                        SimpleDateFormat formatter = new SimpleDateFormat("yyy-MM-dd HH:mm", Locale.ENGLISH);
                        try {
                            // Start and end are application_date joined with timeslot_start or
                            // timeslot_end, and an empty slot becomes 00:00. A parse failure or a
                            // missing key skips the calendar intent entirely.
                            beginTime.setTime(formatter.parse(jsonObj_Data.getString("application_date") + " " + (jsonObj_Data.getString("timeslot_start").equals("") ? "00:00" : jsonObj_Data.getString("timeslot_start"))));
                            endTime.setTime(formatter.parse(jsonObj_Data.getString("application_date") + " " + (jsonObj_Data.getString("timeslot_end").equals("") ? "00:00" : jsonObj_Data.getString("timeslot_end"))));
                            Calendar startTime = Calendar.getInstance();
                            startTime.set(2017, 7, 8, 7, 30);

                            // ICE_CREAM_SANDWICH and later use the CalendarContract insert intent
                            // with a 60-minute reminder, busy availability and the invitee email.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                Intent intent1 = new Intent(Intent.ACTION_INSERT)
                                        .setData(CalendarContract.Events.CONTENT_URI)
                                        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis())
                                        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis())
                                        .putExtra(CalendarContract.Events.TITLE, jsonObj_Data.getString("appointment_name") + "(" + jsonObj_Data.getString("property_unit_number") + ")")
                                        .putExtra(CalendarContract.Events.DESCRIPTION, jsonObj_Data.getString("appointment_description"))
                                        .putExtra(CalendarContract.Events.EVENT_LOCATION, jsonObj_Data.getString("appointment_location"))
                                        .putExtra(CalendarContract.Events.ALLOWED_REMINDERS, true)
                                        .putExtra(CalendarContract.Reminders.MINUTES, 60)
                                        .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY)
                                        .putExtra(Intent.EXTRA_EMAIL, uname);
                                startActivity(intent1);
                            } else {
                                // The older path uses string-keyed extras, marks the event all-day
                                // with a yearly rule, and catches a title failure on its own so
                                // the editor still opens.
                                Intent intent1 = new Intent(Intent.ACTION_EDIT);
                                intent1.setType("vnd.android.cursor.item/event");
                                intent1.putExtra("beginTime", beginTime.getTimeInMillis());
                                intent1.putExtra("allDay", true);
                                intent1.putExtra("rrule", "FREQ=YEARLY");
                                intent1.putExtra("endTime", endTime.getTimeInMillis());
                                try {
                                    intent1.putExtra("title", jsonObj_Data.getString("appointment_name") + "(" + jsonObj_Data.getString("property_unit_number") + ")");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                startActivity(intent1);
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                        // Does the same panel switch as tapping tv_Defects, but the headers use
                        // colorPrimary, and all three get 16px padding and 20sp text.
                        img_add.setVisibility(isSubmitted() ? View.GONE : View.VISIBLE);
                        sv_details.setVisibility(View.GONE);
                        ll_Checklist.setVisibility(View.GONE);
                        ll_Defects.setVisibility(View.VISIBLE);
                        mainDelegate.function.setTextColor(this, tv_Defects, R.color.white);
                        tv_Defects.setBackground(getResources().getDrawable(R.drawable.btn_corner_right_selected));
                        mainDelegate.function.setTextColor(this, tv_Checklist, R.color.colorPrimary);
                        tv_Checklist.setBackground(getResources().getDrawable(R.drawable.bg_border_leftright_primary));
                        tv_Detail.setBackground(getResources().getDrawable(R.drawable.btn_corner_left));
                        mainDelegate.function.setTextColor(this, tv_Detail, R.color.colorPrimary);
                        current = 2;
                        tv_Detail.setPadding(16, 16, 16, 16);
                        tv_Detail.setTextSize(20.0f);
                        tv_Checklist.setPadding(16, 16, 16, 16);
                        tv_Checklist.setTextSize(20.0f);
                        tv_Defects.setPadding(16, 16, 16, 16);
                        tv_Defects.setTextSize(20.0f);
                        break;
                    case 2:
                        // not becomes 1 when any item's item_checkbox is "", so both "yes" and
                        // "no" count as answered. The local jsonA hides the buyers field of the
                        // same name.
                        int not =0;
                        try {
                            for (int i = 0; i < Checklist_jsonArray_spsp.length(); i++) {
                                JSONArray jsonA = Checklist_jsonArray_spsp.getJSONObject(i).getJSONArray("items");
                                for (int j = 0; j < jsonA.length(); j++) {
                                    if(jsonA.getJSONObject(j).getString("item_checkbox").equals("")){
                                        not = 1;
                                    }
                                }
                           }
                           if(not==0){
                               Intent intent2 = new Intent(VP_ContentActivity.this, VP_SubmitActivity.class);
                               intent2.putExtra("DATA", jsonObj_Data.toString());
                               intent2.putExtra("KEY", KEY);
                               intent2.putExtra("UNIT", UNIT);
                               intent2.putExtra("checklist_type", "UNT_SPC_CHKLST");
                               startActivity(intent2);
                           }else{
                               // With a blank item the user is told, then moved to the checklist
                               // tab through tv_Checklist's own click path.
                               mainDelegate.alertDialog(VP_ContentActivity.this, "Please check all items before proceeding to sign off checklist");
                               tv_Checklist.callOnClick();
                           }
                        } catch (JSONException e) {e.printStackTrace();
                        }
                        break;
                }
                break;
        }
    }

    /**
     * True only for a stored KEY-submit whose status is exactly Submitted; an empty value or
     * malformed JSON gives false.
     */
    private boolean isSubmitted() {
        String st = mainDelegate.function.getData(KEY + "-submit");
        try {
            return !st.equals("") && new JSONObject(st).getString("status").equals("Submitted");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Offers two options. Each opens a navigation app at
     * appointment_latitude,appointment_longitude when its package is installed, and otherwise the
     * store page for that package. The second builds its URI from the GoogleMap prefix in
     * htAppInfo and ties the intent to that package.
     */
    private void ActionSheetDialogNoTitle() {
        final String[] stringItems = {"Open in Waze", "Open in Google map"};
        final ActionSheetDialog dialog = new ActionSheetDialog(VP_ContentActivity.this, stringItems, null);
        dialog.cancelText("Cancel");
        dialog.isTitleShow(false).show();
        dialog.setOnOperItemClickL(new OnOperItemClickL() {
            @Override
            public void onOperItemClick(AdapterView parent, View view, int position, long id) {
                dialog.dismiss();
                String url = null;
                switch (position) {
                    case 0:
                        if (isAppInstalled(VP_ContentActivity.this, "com.waze")) {
                            try {
                                url = "waze://?ll=" + jsonObj_Data.getString("appointment_latitude") + "," + jsonObj_Data.getString("appointment_longitude") + "&navigate=yes";
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Intent intent3 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent3);
                        } else {
                            Intent intent3 = new Intent(Intent.ACTION_VIEW);
                            intent3.setData(Uri.parse("market://details?id=com.waze"));
                            startActivity(intent3);
                        }
                        break;
                    case 1:
                        if (isAppInstalled(VP_ContentActivity.this, "com.google.android.apps.maps")) {
                            try {
                                url = mainDelegate.function.htAppInfo.get("GoogleMap").toString() + jsonObj_Data.getString("appointment_latitude") + "," + jsonObj_Data.getString("appointment_longitude");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Intent intent3 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            intent3.setPackage("com.google.android.apps.maps");
                            startActivity(intent3);
                        } else {
                            Intent intent3 = new Intent(Intent.ACTION_VIEW);
                            intent3.setData(Uri.parse("market://details?id=com.google.android.apps.maps"));
                            startActivity(intent3);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Asks PackageManager for the package's ApplicationInfo, and NameNotFoundException means the
     * package is not installed. A null context or package name returns false.
     */
    public boolean isAppInstalled(Context context, String packageName) {
        if (context == null || packageName == null) {
            return false;
        }
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Defect rows read defecs_jsonArray directly, so the count follows whatever array was last
     * assigned to that field.
     */
    private class Adapter extends BaseAdapter {
        LayoutInflater mInflater;
        public Adapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public int getCount() {
            if (defecs_jsonArray != null) {
                return defecs_jsonArray.length();
            } else {
                return 0;
            }
        }
        @Override
        public Object getItem(int p) {
            return p;
        }
        @Override
        public long getItemId(int p) {
            return p;
        }
        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            View V = convertView;
            ViewHolder_Defecs holder = null;
            if (V == null) {
                V = mInflater.inflate(R.layout.list_vp_defects, null);
            }
            try {
                JSONArray jsonarray = defecs_jsonArray.getJSONArray(pos);
                holder = new ViewHolder_Defecs();
                holder.tv_name = (TextView) V.findViewById(R.id.tv_name);
                holder.ll_AorR = (LinearLayout) V.findViewById(R.id.ll_AorR);
                holder.status = (TextView) V.findViewById(R.id.status);
                // The status text and the ll_AorR row are hidden on every defect row.
                holder.status.setVisibility(View.GONE);
                holder.ll_AorR.setVisibility(View.GONE);
                // The row text is the 1-based position, " .", then the names of the first three
                // objects joined by " > ", e.g. "1 .A > B > C". An entry with fewer than three
                // objects throws, and the row's name text is left unset.
                holder.tv_name.setText(pos + 1 + " ." + jsonarray.getJSONObject(0).getString("name") + " > " + jsonarray.getJSONObject(1).getString("name") + " > " + jsonarray.getJSONObject(2).getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return V;
        }
    }

    /**
     * Buyer rows come from jsonA; position 0 is labelled as the primary buyer because processData
     * adds primary_buyer first.
     */
    private class Adapter_buyer extends BaseAdapter {
        LayoutInflater mInflater;

        public Adapter_buyer() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            if (jsonA != null) {
                return jsonA.length();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int p) {
            return p;
        }

        @Override
        public long getItemId(int p) {
            return p;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            View V = convertView;
            ViewHolder_buyer holder_2 = null;
            if (V == null) {
                V = mInflater.inflate(R.layout.list_buyer, null);
            }
            holder_2 = new ViewHolder_buyer();
            holder_2.tv_label = (TextView) V.findViewById(R.id.tv_label);
            holder_2.tv_value = (TextView) V.findViewById(R.id.tv_value);
            if (pos == 0) {
                holder_2.tv_label.setText("Primary Buyer : \n\nIC :");
            } else {
                holder_2.tv_label.setText("Buyer : \n\nIC :");
            }
            try {
                // The name and id_no are split by blank lines to match the label's two lines.
                holder_2.tv_value.setText(jsonA.getJSONObject(pos).getString("name") + " \n\n" + jsonA.getJSONObject(pos).getString("id_no"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return V;
        }
    }

    class ViewHolder_Defecs {
        TextView status, tv_name;
        LinearLayout ll_AorR;
    }

    class ViewHolder_buyer {
        private TextView tv_label,tv_value;
    }

    /**
     * Groups are the sections of jsonArray and children are their items. getGroup and getChild
     * return null, so the views read jsonArray directly by position.
     */
    private class ELV_Adapter extends BaseExpandableListAdapter {
        /**
         * check and all_checked add up on every getGroupView call and are never reset in this
         * adapter.
         */
        int checkbox_dra_pos = 0, check = 0, all_checked = 0;
        LayoutInflater mInflater;
        public ELV_Adapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getGroupCount() {
            if (jsonArray != null) {
                return jsonArray.length();
            } else {
                return 0;
            }
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            int rr = 0;
            try {
                if (groupPosition < jsonArray.length()) {
                    rr = jsonArray.getJSONObject(groupPosition).getJSONArray("items").length();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return rr;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View V = convertView;
            ViewHolder holder = null;
            if (V == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                V = inflater.inflate(R.layout.list_vp_checklist, null);
                // The counter's default colors are kept in the tag at inflation, so a recycled row
                // can switch back from red to them.
                V.setTag(((TextView) V.findViewById(R.id.tv_no_of_chil)).getTextColors());
            }
            int checked_1 = 0;
            try {
                // Items whose state is not 0 count as answered, so yes and no both count. For
                // example, states 1, 2 and 0 show "2/3" in red, and the counter takes the stored
                // default colors only when every item is answered.
                for (int i = 0; i < jsonArray.getJSONObject(groupPosition).getJSONArray("items").length(); i++) {
                    if (!jsonArray.getJSONObject(groupPosition).getJSONArray("items").getJSONObject(i).getString("state").equals("0")) {
                        checked_1 += 1;
                    }
                }
                holder = new ViewHolder();
                holder.tv_Check = (TextView) V.findViewById(R.id.tv_Check);
                holder.tv_no_of_chil = (TextView) V.findViewById(R.id.tv_no_of_chil);
                holder.tv_Check.setText(jsonArray.getJSONObject(groupPosition).getString("section_content"));
                holder.tv_no_of_chil.setText(checked_1 + "/" + getChildrenCount(groupPosition));
                if (checked_1 != getChildrenCount(groupPosition)) {
                    holder.tv_no_of_chil.setTextColor(ContextCompat.getColor(VP_ContentActivity.this, R.color.red));
                } else {
                    holder.tv_no_of_chil.setTextColor((ColorStateList) V.getTag());
                }
                check += getChildrenCount(groupPosition);
                all_checked += checked_1;
                total_check = check;
                total_checked = all_checked;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return V;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View V = convertView;
            int i_qty = 1;
            ViewHolder_child holder_child = null;
            String qty = " ";
            if (V == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                V = inflater.inflate(R.layout.list_vp_checklist_child, null);
            }
            holder_child = new ViewHolder_child();
            holder_child.iv_Check = (ImageView) V.findViewById(R.id.iv_Check);
            holder_child.rl_Content = (LinearLayout) V.findViewById(R.id.rl_Content);
            holder_child.tv_Check = (TextView) V.findViewById(R.id.tv_Check);
            holder_child.tv_qty = (TextView) V.findViewById(R.id.tv_qty);
            try {
                // state picks the drawable from checkbox_dra; the label is the 1-based item number
                // followed by item_content, and item_quantity goes to tv_qty.
                int type = Integer.parseInt(jsonArray.getJSONObject(groupPosition).getJSONArray("items").getJSONObject(childPosition).getString("state"));
                holder_child.iv_Check.setImageDrawable(checkbox_dra[type]);
                qty = jsonArray.getJSONObject(groupPosition).getJSONArray("items").getJSONObject(childPosition).getString("item_quantity");
                holder_child.tv_qty.setText(qty);
                holder_child.tv_Check.setText((i_qty + childPosition) + ". " + jsonArray.getJSONObject(groupPosition).getJSONArray("items").getJSONObject(childPosition).getString("item_content"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return V;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Fixes the expandable list's height to the sum of every group row and child row, children of
     * collapsed groups included, plus the dividers between them. Rows are built with a null
     * convertView and measured with measure(0, 0), which leaves width and height unspecified. For
     * example, two groups with 3 and 2 children give 7 rows and 6 dividers. These getGroupView
     * calls also add to ELV_Adapter's running totals.
     */
    public static boolean setListViewHeightBasedOnItems(ExpandableListView listView) {
        BaseExpandableListAdapter listAdapter = (BaseExpandableListAdapter) listView.getExpandableListAdapter();
        if (listAdapter != null) {
            int numberOfItems = listAdapter.getGroupCount();
            // Count all groups and their children.
            for (int i = 0; i < listAdapter.getGroupCount(); i++) {
                numberOfItems += listAdapter.getChildrenCount(i);
            }
            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int i = 0; i < listAdapter.getGroupCount(); i++) {
                View item = listAdapter.getGroupView(i, false, null, listView);
                item.measure(0, 0);
                totalItemsHeight += item.getMeasuredHeight();
                for (int j = 0; j < listAdapter.getChildrenCount(i); j++) {
                    View child = listAdapter.getChildView(i, j, false, null, listView);
                    child.measure(0, 0);
                    totalItemsHeight += child.getMeasuredHeight();
                }
            }
            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() * (numberOfItems - 1);

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();
            return true;
        } else {
            return false;
        }
    }

    class ViewHolder {
        private TextView tv_Check, tv_no_of_chil;
    }

    class ViewHolder_child {
        private ImageView iv_Check;
        private LinearLayout rl_Content;
        private TextView tv_Check, tv_qty;
    }

    /**
     * Same sizing for a plain ListView: each row's height when measured unspecified, plus
     * dividerHeight times one less than the row count.
     */
    public static boolean setListViewHeightBasedOnItems(ListView listView) {
        BaseAdapter listAdapter = (BaseAdapter) listView.getAdapter();
        if (listAdapter != null) {
            // Get total height of all items.
            int numberOfItems = listAdapter.getCount();
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                View item = listAdapter.getView(itemPos, null, listView);
                item.measure(0, 0);
                totalItemsHeight += item.getMeasuredHeight();
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() * (numberOfItems - 1);

            // Set list height.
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
     * Hides the overlay, then acts only on a reply without a noprocess key and with Data. Error
     * codes 22, 401 and 21 in AppData clear CCP_LOGIN, show a message and log out when OK is
     * tapped, and processing stops there. Otherwise, a REQUEST_CASE reply with status success
     * stores Data under KEY-cases and opens defect creation, and any other status shows the first
     * message. A malformed reply lands in the catch, which shows the exception text.
     */
    @Override
    public void onTaskDone(String taskName, String result) {
        try {
            dismissLoading();
            JSONObject jsonObject = new JSONObject(result);
            if (!jsonObject.has("noprocess")) {
                if (jsonObject.has("Data")) {
                    if (new JSONObject(result).has("AppData")) {
                        JSONObject jsonobj = new JSONObject(new JSONObject(result).getString("AppData"));
                        if (jsonobj.has("error_code")) {
                            if (jsonobj.get("error_code").toString().length() > 0) {
                                if (jsonobj.get("error_code").toString().equals("22")
                                        || jsonobj.get("error_code").toString().equals("401")
                                        || jsonobj.get("error_code").toString().equals("21")) {
                                    mainDelegate.function.updateData("CCP_LOGIN", "");
                                    String message = "";
                                    if (jsonobj.has("message")) {
                                        // "message" is expected to hold a JSON array, of which
                                        // only the first entry is shown, falling back to the
                                        // session-expired text, as a missing "message" key does.
                                        JSONArray json = new JSONArray(jsonobj.get("message").toString());
                                        if (json.length() > 0) {
                                            message = json.get(0).toString();
                                        }
                                    }
                                        if (message.equals("")) {
                                            message = getString(R.string.Session_Expired);
                                        }
                                        mainDelegate.alertDialog1(VP_ContentActivity.this, "Alert", message, "OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                mainDelegate.processLogout(null, VP_ContentActivity.this);
                                            }
                                        });
                                    return;
                                }
                            }
                        }
                    }
                    if (taskName.equals(mainDelegate.function.htAppInfo.get("REQUEST_CASE").toString())) {
                        if (new JSONObject(result).has("AppData")) {
                            JSONObject aObj = new JSONObject(new JSONObject(result).get("AppData").toString());
                            if (aObj.has("status")) {
                                if (aObj.get("status").toString().equals("success")) {
                                    // The case reply's Data is stored under KEY-cases before the
                                    // create screen opens.
                                    mainDelegate.function.updateData(KEY+"-cases", new JSONObject(result).get("Data").toString());
                                    String exist_d = mainDelegate.function.getData(KEY + "-defects");
                                    if (!exist_d.equals("")) {
                                        try {
                                            defecs_jsonArray = new JSONArray(exist_d);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        try {
                                            defecs_jsonArray = new JSONArray("[]");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    Intent intent = new Intent(VP_ContentActivity.this, VP_CreateDefecsActivity.class);
                                    intent.putExtra("DATA", jsonObj_Data.toString());
                                    intent.putExtra("KEY", KEY);
                                    intent.putExtra("Action", "create");
                                    // Same CREATE_ID rule as the add icon: "0" with no draft,
                                    // otherwise the draft's length.
                                    if (mainDelegate.function.getData(KEY + "-defects").equals("")) {
                                        intent.putExtra("CREATE_ID", "0");
                                    } else {
                                        intent.putExtra("CREATE_ID", defecs_jsonArray.length() + "");
                                    }
                                    startActivity(intent);
                                } else {
                                    if (aObj.has("message")) {
                                        JSONArray Message = new JSONArray(aObj.get("message").toString());
                                        if (Message.length() > 0) {
                                            mainDelegate.alertDialog(this, Message.get(0).toString());
                                        } else {
                                            // An empty message array still shows an alert, with
                                            // empty text.
                                            mainDelegate.alertDialog(this,"");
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

    /**
     * After the overlay is hidden, error "500" shows CONNECTION_ERROR3, and any other error shows
     * CONNECTION_ERROR1.
     */
    @Override
    public void onError(String taskName, String error) {
        dismissLoading();
        if (error.equals( "500")) {
            mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR3));
        } else {
            mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR1));
        }
    }

    /**
     * Visibility is changed only when it differs, so a repeated call changes nothing.
     */
    private void showLoading() {
        if (rl_Loading.getVisibility() == View.GONE) {
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    private void dismissLoading() {
        if (rl_Loading.getVisibility() == View.VISIBLE) {
            rl_Loading.setVisibility(View.GONE);
        }
    }
}
