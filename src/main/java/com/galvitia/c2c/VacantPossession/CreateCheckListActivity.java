/*
 * Builds a property-unit handover checklist screen that reads the unit record from the launching
 * intent and the checklist layout from the delegate's stored "VP_CHECKLIST" data. It shows the
 * checklist as an expandable list of tri-state items. init() fills header fields and meter and key
 * counts, restoring any draft values saved under KEY-derived names. processData() then builds or
 * reloads the answer array, and each tap on an item cycles its state and writes the whole array
 * back under KEY. The next button only continues to VP_SubmitActivity when every item has an
 * answer. Every stored value shares the KEY prefix, which is derived from the intent's "Type" and
 * "ID" extras.
 */
package com.galvitia.c2c.VacantPossession;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.galvitia.c2c.R;
import com.galvitia.c2c.api.TouchImageView;
import com.galvitia.c2c.utils.AppDelegate;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.ActionSheetDialog;
import com.github.siyamed.shapeimageview.CircularImageView;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the click listener for the back button, the next button and the tab labels. It
 * keeps two parallel views of the checklist: jsonArray holds the configuration with a per-item
 * "state" index, and Checklist_jsonArray_spsp holds the answers that get persisted.
 */
public class CreateCheckListActivity extends AppCompatActivity implements View.OnClickListener{

    private TextView tv_checklist_name, tv_checklist_description, tv_Title, tv_Key_Label, tv_CarPark_Label, tv_AccessCard_Label, tv_Checklist, tv_Defects, tv_Detail, tv_timeSlot;
    private TextView tv_owner, tv_contact, tv_time, tv_unit, tv_type, tv_appointment, tv_appointment_location;
    private ImageView img_Back, img_add;
    private LinearLayout lr_Meter_Reading, ll_Defects;
    private EditText et_car_park, et_access_cards, et_key_fobs, et_elect_reading, et_elect_date, et_water_reading, et_water_date;
    private ScrollView ll_Checklist, sv_details;
    private Button btn_next;

    /**
     * Application-wide delegate that provides fonts, alerts, analytics logging and the string
     * store used through function.getData/updateData.
     */
    private AppDelegate mainDelegate = null;
    private JSONObject jsonObj_Data;
    /**
     * Static handle to the live instance, used as a Context in colour lookups and app checks;
     * onDestroy clears it.
     */
    public static Activity self;
    private ELV_Adapter elv_adapter;
    /**
     * current records the visible tab (0 details, 1 checklist, 2 defects); total_check and
     * total_checked are copied from the adapter's running sums.
     */
    private int current = 0, total_check, total_checked;
    private Intent intent;

    private TouchImageView iv_layout;
    private CircularImageView civ_image;
    private ExpandableListView elv_listview;
    private ListView list_buyer, lv_defects_listview;

    /**
     * KEY is the prefix for every stored value of this checklist; ID defaults to empty so KEY
     * stays well formed when no "ID" extra is passed.
     */
    private String KEY, checklist_type, C_name, C_description, UNIT, ID = "";
    /**
     * jsonArray is the section configuration shown in the list, Checklist_jsonArray_spsp the saved
     * answers (same section and item order), and defecs_jsonArray the stored defects list.
     */
    private JSONArray jsonArray, defecs_jsonArray, Checklist_jsonArray_spsp;
    /**
     * Three checkbox images indexed by item state: 0 blank, 1 yes, 2 no; its length also bounds
     * the state cycle.
     */
    private Drawable[] checkbox_dra;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_check_list);
        mainDelegate = (AppDelegate) getApplication();
        // Registers this screen as the delegate's current activity and as the static self before
        // init() runs, since later code reads both.
        mainDelegate.activity = this;
        self = this;
        init();
    }

    @Override
    protected void onDestroy() {
        // Clears the static reference only if it still points here, so a newer instance that
        // already replaced it is not wiped.
        if (self == this) {
            self = null;
        }
        super.onDestroy();
    }

    private void init() {
        // Logs the screen view, then builds KEY from the intent before any stored value is read,
        // because every lookup below depends on it.
        mainDelegate.sendFirebaseLogEvent("Vacant Possession", "Create Check List");
        intent = getIntent();
        if (intent != null) {
            try {
                checklist_type = intent.getStringExtra("Type");
                if(intent.hasExtra("ID")) {
                    ID = intent.getStringExtra("ID");
                }
                // For example, Type "HND_OVR_CHKLST" with no ID extra gives KEY
                // "HND_OVR_CHKLSTCREATE_CHECKLIST", and stored fields then use names like KEY +
                // "-checklist-elect_reading".
                KEY = checklist_type + "CREATE_CHECKLIST" + ID;
                jsonObj_Data = new JSONObject(intent.getStringExtra("Unit_Detail"));

                // The unit record comes in one of two shapes, with plain field names or with a
                // "property_unit_" prefix; the presence of "unit_number" picks the shape here, and
                // "car_park_bays" picks it again below.
                if(jsonObj_Data.has("unit_number")) {
                    UNIT = jsonObj_Data.getString("unit_number");
                } else {
                    UNIT = jsonObj_Data.getString("property_unit_number");
                }

                tv_checklist_name = findViewById(R.id.tv_checklist_name);
                tv_checklist_description = findViewById(R.id.tv_checklist_description);
                tv_owner = findViewById(R.id.tv_owner);
                tv_contact = findViewById(R.id.tv_contact);
                tv_time = findViewById(R.id.tv_time);
                tv_unit = findViewById(R.id.tv_unit);
                tv_type = findViewById(R.id.tv_type);
                tv_appointment = findViewById(R.id.tv_appointment);
                tv_appointment_location = findViewById(R.id.tv_appointment_location);
                tv_timeSlot = findViewById(R.id.tv_timeSlot);

                lr_Meter_Reading = findViewById(R.id.lr_Meter_Reading);

                // The handover checklist type hides the meter-reading section; other types show
                // electricity and water readings.
                if(checklist_type.equals("HND_OVR_CHKLST")) {
                    lr_Meter_Reading.setVisibility(View.GONE);
                }

                et_elect_reading = findViewById(R.id.et_elect_reading);
                et_elect_date = findViewById(R.id.et_elect_date);
                et_water_reading = findViewById(R.id.et_water_reading);
                et_water_date = findViewById(R.id.et_water_date);
                // Tapping a date field opens a picker preset to today. The chosen date is written
                // as day/month/year with the zero-based month shifted up by one, so monthOfYear 0
                // is shown as 1.
                et_water_date.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Calendar c = Calendar.getInstance();
                        int y = c.get(Calendar.YEAR);
                        int m = c.get(Calendar.MONTH);
                        int d = c.get(Calendar.DAY_OF_MONTH);

                        DatePickerDialog datePickerDialog = new DatePickerDialog(CreateCheckListActivity.this, R.style.my_dialog_theme,
                                new DatePickerDialog.OnDateSetListener() {
                                    @Override
                                    public void onDateSet(DatePicker view, int year,
                                                          int monthOfYear, int dayOfMonth) {
                                        et_water_date.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
                                    }
                                }, y, m, d);
                        datePickerDialog.setTitle("Select Date");
                        datePickerDialog.show();
                    }
                });
                et_elect_date.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Calendar c = Calendar.getInstance();
                        int y = c.get(Calendar.YEAR);
                        int m = c.get(Calendar.MONTH);
                        int d = c.get(Calendar.DAY_OF_MONTH);

                        DatePickerDialog datePickerDialog = new DatePickerDialog(CreateCheckListActivity.this, R.style.my_dialog_theme,
                                new DatePickerDialog.OnDateSetListener() {
                                    @Override
                                    public void onDateSet(DatePicker view, int year,
                                                          int monthOfYear, int dayOfMonth) {
                                        et_elect_date.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
                                    }
                                }, y, m, d);
                        datePickerDialog.setTitle("Select Date");
                        datePickerDialog.show();
                    }
                });
                et_car_park = findViewById(R.id.et_car_park);
                et_access_cards = findViewById(R.id.et_access_cards);
                et_key_fobs = findViewById(R.id.et_key_fobs);

                // The counts arrive as JSON array text; stripping brackets, braces, the
                // "item_value" key, colons and quotes leaves the bare values. For example,
                // [{"item_value":"A1"},{"item_value":"A2"}] becomes A1,A2.
                if(jsonObj_Data.has("car_park_bays")) {
                    et_car_park.setText(jsonObj_Data.getString("car_park_bays").replace("[", "").replace("{", "").replace("}", "").replace("]", "").replace("item_value", "").replace(":", "").replace("\"", ""));
                    et_access_cards.setText(jsonObj_Data.getString("access_cards").replace("[", "").replace("{", "").replace("}", "").replace("]", "").replace("item_value", "").replace(":", "").replace("\"", ""));
                    et_key_fobs.setText(jsonObj_Data.getString("key_fobs").replace("[", "").replace("{", "").replace("}", "").replace("]", "").replace("item_value", "").replace(":", "").replace("\"", ""));
                } else {
                    et_car_park.setText(jsonObj_Data.getString("property_unit_car_park_bays").replace("[", "").replace("{", "").replace("}", "").replace("]", "").replace("item_value", "").replace(":", "").replace("\"", ""));
                    et_access_cards.setText(jsonObj_Data.getString("property_unit_access_cards").replace("[", "").replace("{", "").replace("}", "").replace("]", "").replace("item_value", "").replace(":", "").replace("\"", ""));
                    et_key_fobs.setText(jsonObj_Data.getString("property_unit_key_fobs").replace("[", "").replace("{", "").replace("}", "").replace("]", "").replace("item_value", "").replace(":", "").replace("\"", ""));
                }

                iv_layout = findViewById(R.id.iv_layout);
                civ_image = findViewById(R.id.civ_image);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        tv_CarPark_Label = findViewById(R.id.tv_CarPark_Label);
        tv_CarPark_Label.setTypeface(mainDelegate.getSemibold());

        // The order of these drawables defines the state numbers used by the adapter and the click
        // handler.
        checkbox_dra = new Drawable[] {
                getResources().getDrawable(R.drawable.ic_check_box_outline_blank_black_24dp),
                getResources().getDrawable(R.drawable.ic_check_box_black_24dp),
                getResources().getDrawable(R.drawable.ic_check_box_black_cancel)
        };

        img_Back = findViewById(R.id.img_Back);
        // Apps other than COMMUDESK swap in a darker back icon.
        if(!mainDelegate.APP.equals("COMMUDESK")) {
            img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
        }
        img_Back.setOnClickListener(this);

        btn_next = findViewById(R.id.btn_next);
        btn_next.setTypeface(mainDelegate.getRegular());
        btn_next.setOnClickListener(this);

        // Restores draft values saved earlier under KEY-based names, and an empty stored string
        // means no draft. The restore runs before the TextWatchers below are attached, so filling
        // the fields does not trigger writes.
        if(!mainDelegate.function.getData(KEY + "-checklist-car_park_bay_no").equals("")) {
            et_car_park.setText(mainDelegate.function.getData(KEY + "-checklist-car_park_bay_no"));
        }
        if(!mainDelegate.function.getData(KEY + "-checklist-elect_reading").equals("")) {
            et_elect_reading.setText(mainDelegate.function.getData(KEY + "-checklist-elect_reading"));
        }
        if(!mainDelegate.function.getData(KEY + "-checklist-elect_date").equals("")) {
            et_elect_date.setText(mainDelegate.function.getData(KEY + "-checklist-elect_date"));
        }
        if(!mainDelegate.function.getData(KEY + "-checklist-water_reading").equals("")) {
            et_water_reading.setText(mainDelegate.function.getData(KEY + "-checklist-water_reading"));
        }
        if(!mainDelegate.function.getData(KEY + "-checklist-water_date").equals("")) {
            et_water_date.setText(mainDelegate.function.getData(KEY + "-checklist-water_date"));
        }

        // Each watcher saves its field's full text after every edit, so a draft survives leaving
        // the screen. The access-card and key-fob fields have no watcher, and the car-park field
        // has no stored date.
        et_car_park.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                mainDelegate.function.updateData(KEY + "-checklist-car_park_bay_no", editable.toString());
            }
        });

        et_elect_reading.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                mainDelegate.function.updateData(KEY + "-checklist-elect_reading", editable.toString());
            }
        });

        et_water_reading.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                mainDelegate.function.updateData(KEY + "-checklist-water_reading", editable.toString());
            }
        });

        et_water_date.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                mainDelegate.function.updateData(KEY + "-checklist-water_date", editable.toString());
            }
        });

        et_elect_date.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                mainDelegate.function.updateData(KEY + "-checklist-elect_date", editable.toString());
            }
        });

        ll_Checklist = findViewById(R.id.ll_Checklist);
        elv_listview = findViewById(R.id.elv_listview);
        jsonArray = new JSONArray();

        try {
            // Searches the stored checklist catalogue for the entry whose property_id and
            // property_unit_layout_id match this unit, then for a checklist inside it with the
            // same ids and the requested type. If several match, the last one wins. If none match,
            // jsonArray stays empty and the name and description stay null.
            JSONArray array = new JSONArray(mainDelegate.function.getData("VP_CHECKLIST"));
            for(int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                if(jsonObj_Data.getString("property_id").equals(jsonObject.getString("property_id")) && jsonObj_Data.getString("property_unit_layout_id").equals(jsonObject.getString("property_unit_layout_id"))) {
                    for(int j = 0; j < jsonObject.getJSONArray("checklists").length(); j++) {
                        JSONObject jsonObject1 = jsonObject.getJSONArray("checklists").getJSONObject(j);
                        if(jsonObj_Data.getString("property_id").equals(jsonObject1.getString("property_id")) && jsonObj_Data.getString("property_unit_layout_id").equals(jsonObject1.getString("property_unit_layout_id")) && jsonObject1.getString("type").equals(checklist_type)) {
                            jsonArray = jsonObject1.getJSONArray("configuration");
                            C_name = jsonObject.getJSONArray("checklists").getJSONObject(j).getString("name");
                            C_description = jsonObject.getJSONArray("checklists").getJSONObject(j).getString("description");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        tv_checklist_name.setText(C_name);
        tv_checklist_description.setText(C_description);

        list_buyer = findViewById(R.id.list_buyer);
        // processData needs jsonArray from the search above, so it has to run after it.
        processData();
    }

    /**
     * Prepares the list data and the tap handler. With no answers stored under KEY, it builds a
     * fresh answer array mirroring the configuration, with every item_checkbox empty and every
     * state 0. Otherwise it parses the stored answers and maps each one onto the configuration by
     * position.
     */
    public void processData() {
        try {
            JSONObject jsonObject = new JSONObject();
            String data = mainDelegate.function.getData(KEY);
            if (data.equals("")) {
                Checklist_jsonArray_spsp = new JSONArray();
            } else {
                Checklist_jsonArray_spsp = new JSONArray(data);
            }

            // The stored answers are read by the same section index i and item index j as the
            // configuration, so both arrays must keep the same order and sizes.
            for (int i = 0; i < jsonArray.length(); i++) {
                if (data.equals("")) {
                    jsonObject = new JSONObject();
                    jsonObject.put("section_id", jsonArray.getJSONObject(i).getString("section_id"));
                }

                JSONArray array = new JSONArray();
                for (int j = 0; j < jsonArray.getJSONObject(i).getJSONArray("items").length(); j++) {
                    JSONObject item_jsonObject = new JSONObject();
                    // For a fresh start each section becomes {section_id, items:[{item_id,
                    // item_checkbox:""}, ...]}. The "items" key is set inside the item loop, so a
                    // section with no items gets no "items" key.
                    if (data.equals("")) {
                        item_jsonObject.put("item_id", jsonArray.getJSONObject(i).getJSONArray("items").getJSONObject(j).getString("item_id"));
                        item_jsonObject.put("item_checkbox", "");
                        array.put(item_jsonObject);
                        jsonObject.put("items", array);
                        jsonArray.getJSONObject(i).getJSONArray("items").getJSONObject(j).put("state", 0);
                    } else {
                        // Maps a stored answer to the state index: "" to 0, "yes" to 1, "no" to 2.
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
                if (data.equals("")) {
                    Checklist_jsonArray_spsp.put(jsonObject);
                }
            }

            // The adapter is created only after every item has a state, since getChildView and
            // getGroupView read "state" directly.
            elv_adapter = new ELV_Adapter();
            elv_listview.setAdapter(elv_adapter);
            // Sizes the list to its full content height; this also builds every group view once,
            // which feeds the adapter's running totals.
            setListViewHeightBasedOnItems(elv_listview);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A tap advances the item's state 0 to 1 to 2 and back to 0, updates the matching answer
        // text and saves the whole answer array under KEY. For example, state 2 gives i = 3, which
        // reaches the drawable count and wraps to 0 with an empty answer.
        elv_listview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                // When a submit record exists under KEY + "-submit", taps change nothing once its
                // status is "Submitted". With no record, the tap always applies.
                if (!mainDelegate.function.getData(KEY + "-submit").equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(mainDelegate.function.getData(KEY + "-submit"));
                        if (!jsonObject.getString("status").equals("Submitted")) {
                            String data[] = {"", "yes", "no"};
                            try {
                                int i = Integer.parseInt(jsonArray.getJSONObject(groupPosition).getJSONArray("items").getJSONObject(childPosition).getString("state")) + 1;
                                if (i >= checkbox_dra.length) {
                                    jsonArray.getJSONObject(groupPosition).getJSONArray("items").getJSONObject(childPosition).put("state", 0);
                                    Checklist_jsonArray_spsp.getJSONObject(groupPosition).getJSONArray("items").getJSONObject(childPosition).put("item_checkbox", data[0]);
                                } else {
                                    jsonArray.getJSONObject(groupPosition).getJSONArray("items").getJSONObject(childPosition).put("state", i);
                                    Checklist_jsonArray_spsp.getJSONObject(groupPosition).getJSONArray("items").getJSONObject(childPosition).put("item_checkbox", data[i]);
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
                    String data[] = {"", "yes", "no"};
                    try {
                        int i = Integer.parseInt(jsonArray.getJSONObject(groupPosition).getJSONArray("items").getJSONObject(childPosition).getString("state")) + 1;
                        if (i >= checkbox_dra.length) {
                            jsonArray.getJSONObject(groupPosition).getJSONArray("items").getJSONObject(childPosition).put("state", 0);
                            Checklist_jsonArray_spsp.getJSONObject(groupPosition).getJSONArray("items").getJSONObject(childPosition).put("item_checkbox", data[0]);
                        } else {
                            jsonArray.getJSONObject(groupPosition).getJSONArray("items").getJSONObject(childPosition).put("state", i);
                            Checklist_jsonArray_spsp.getJSONObject(groupPosition).getJSONArray("items").getJSONObject(childPosition).put("item_checkbox", data[i]);
                        }
                        mainDelegate.function.updateData(KEY, Checklist_jsonArray_spsp.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    elv_adapter.notifyDataSetChanged();
                }
                // Returning false leaves the list free to run its default child-click handling.
                return false;
            }
        });

        // Loads any defects saved under KEY + "-defects" so they are at hand for this screen.
        String data = mainDelegate.function.getData(KEY + "-defects");
        if (!data.equals("")) {
            try {
                defecs_jsonArray = new JSONArray(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_Back:
                finish();
                overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
                break;
            // Before opening the defect editor in create mode, reloads the stored defect list so
            // CREATE_ID is current. CREATE_ID is "0" when nothing is stored, otherwise the current
            // count. For example, three stored defects give "3", the next position.
            case R.id.img_add: {
                String defects = mainDelegate.function.getData(KEY + "-defects");
                if (!defects.equals("")) {
                    try {
                        defecs_jsonArray = new JSONArray(defects);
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
                intent = new Intent(this, VP_CreateDefecsActivity.class);
                intent.putExtra("DATA", jsonObj_Data.toString());
                intent.putExtra("KEY", KEY);
                intent.putExtra("Action", "create");

                if (mainDelegate.function.getData(KEY + "-defects").equals("")) {
                    intent.putExtra("CREATE_ID", "0");
                } else {
                    intent.putExtra("CREATE_ID", "" + defecs_jsonArray.length());
                }

                startActivity(intent);
                break;
            }
            case R.id.btn_next:
                // Any item with an empty answer sets count to 1 and stops here with an alert, so
                // the submit screen opens only when every item is answered yes or no.
                int count = 0;
                try {
                    for(int i = 0; i < Checklist_jsonArray_spsp.length(); i++) {
                        JSONArray innerJSonArr = Checklist_jsonArray_spsp.getJSONObject(i).getJSONArray("items");
                        for(int j = 0; j < innerJSonArr.length(); j++) {
                            if(innerJSonArr.getJSONObject(j).getString("item_checkbox").equals("")) {
                                count = 1;
                            }
                        }
                    }

                    if(count == 1) {
                        mainDelegate.alertDialog(this, "Please check all items before proceeding to sign off checklist");
                        return;
                    }

                    // Passes the unit record, the storage prefix, the unit number, the ID and the
                    // checklist type, so the submit screen can reach the same stored data.
                    intent = new Intent(this, VP_SubmitActivity.class);
                    intent.putExtra("DATA", jsonObj_Data.toString());
                    intent.putExtra("KEY", KEY);
                    intent.putExtra("UNIT", UNIT);
                    intent.putExtra("ID", ID);
                    intent.putExtra("checklist_type", checklist_type);
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // The three tab cases each show one panel, restyle the three labels to mark the
            // selected one, and set current. Only the details tab relabels the next button as "add
            // to calendar".
            case R.id.tv_Checklist:
                img_add.setVisibility(View.GONE);
                ll_Defects.setVisibility(View.GONE);
                sv_details.setVisibility(View.GONE);
                ll_Checklist.setVisibility(View.VISIBLE);
                mainDelegate.function.setTextColor(self, tv_Checklist, R.color.white);
                tv_Checklist.setBackground(getResources().getDrawable(R.drawable.bg_border_primary_selected));
                mainDelegate.function.setTextColor(self, tv_Defects, R.color.colorPrimary1);
                tv_Defects.setBackground(getResources().getDrawable(R.drawable.btn_corner_right));
                tv_Detail.setBackground(getResources().getDrawable(R.drawable.btn_corner_left));
                mainDelegate.function.setTextColor(self, tv_Detail, R.color.colorPrimary1);
                current = 1;
                btn_next.setText("next");
                break;
            case R.id.tv_Defects:
                // The add-defect icon is shown on the defects tab unless a stored submit record
                // says "Submitted". With no record, or one that cannot be parsed, the icon stays
                // as set.
                String defects = mainDelegate.function.getData(KEY + "-submit");
                btn_next.setText("next");
                if(!defects.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(defects);
                        if(jsonObject.getString("status").equals("Submitted")) {
                            img_add.setVisibility(View.GONE);
                        } else {
                            img_add.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    img_add.setVisibility(View.VISIBLE);
                }
                sv_details.setVisibility(View.GONE);
                ll_Checklist.setVisibility(View.GONE);
                ll_Defects.setVisibility(View.VISIBLE);
                mainDelegate.function.setTextColor(self, tv_Defects, R.color.white);
                tv_Defects.setBackground(getResources().getDrawable(R.drawable.btn_corner_right_selected));
                mainDelegate.function.setTextColor(self, tv_Checklist, R.color.colorPrimary1);
                tv_Checklist.setBackground(getResources().getDrawable(R.drawable.bg_border_leftright_primary));
                tv_Detail.setBackground(getResources().getDrawable(R.drawable.btn_corner_left));
                mainDelegate.function.setTextColor(self, tv_Detail, R.color.colorPrimary1);
                current = 2;
                break;
            case R.id.tv_Detail:
                img_add.setVisibility(View.GONE);
                sv_details.setVisibility(View.VISIBLE);
                ll_Checklist.setVisibility(View.GONE);
                ll_Defects.setVisibility(View.GONE);
                tv_Detail.setBackground(getResources().getDrawable(R.drawable.btn_corner_left_selected));
                mainDelegate.function.setTextColor(self, tv_Detail, R.color.white);
                mainDelegate.function.setTextColor(self, tv_Checklist, R.color.colorPrimary1);
                tv_Checklist.setBackground(getResources().getDrawable(R.drawable.bg_border_leftright_primary));
                mainDelegate.function.setTextColor(self, tv_Defects, R.color.colorPrimary1);
                tv_Defects.setBackground(getResources().getDrawable(R.drawable.btn_corner_right));
                current = 0;
                btn_next.setText("add to calendar");
                break;
        }
    }

    /**
     * Offers navigation to the appointment coordinates in two map apps. If the chosen app is not
     * installed, it opens that app's store page instead.
     */
    private void ActionSheetDialogNoTitle() {
        final String[] stringItems = {"Open in Waze", "Open in Google map"};
        final ActionSheetDialog dialog = new ActionSheetDialog(this, stringItems, null);
        dialog
                .cancelText("Cancel")
                .isTitleShow(false).show();

        dialog.setOnOperItemClickL(new OnOperItemClickL() {
            @Override
            public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();

                String uri = null;

                switch(position) {
                    case 0:
                        // Position 0 is the first sheet entry (Waze), 1 the second (Google Maps);
                        // the order follows stringItems.
                        if(isAppInstalled(self, "com.waze")){
                            try {
                                // If a coordinate field is missing, uri stays null and the intent
                                // is still built from it.
                                uri = "waze://?ll="+jsonObj_Data.getString("appointment_latitude")+","+jsonObj_Data.getString("appointment_longitude")+"&navigate=yes";
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            startActivity( intent );
                        }
                        else {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=com.waze" ) );
                            startActivity( intent );
                        }
                        break;
                    case 1:
                        if(isAppInstalled(self, "com.google.android.apps.maps")){
                            try {
                                // The Google Maps address starts with the "GoogleMap" entry of the
                                // delegate's app info table, followed by latitude,longitude, and
                                // the intent is bound to that app's package.
                                uri = mainDelegate.function.htAppInfo.get("GoogleMap").toString()+jsonObj_Data.getString("appointment_latitude")+","+jsonObj_Data.getString("appointment_longitude");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            intent.setPackage("com.google.android.apps.maps");
                            startActivity( intent );
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=com.google.android.apps.maps" ) );
                            startActivity( intent );
                        }
                        break;
                }
            }
        });
    }

    /**
     * An app counts as installed when the package manager can return its info. Both a
     * NameNotFoundException and a null argument give false.
     */
    public boolean isAppInstalled(Context context, String packageName) {
        if (context != null && packageName != null) {
            try {
                context.getPackageManager().getApplicationInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Feeds the expandable list straight from jsonArray: each section is a group and each item in
     * its "items" array a child. The state stored on each item picks the checkbox image.
     */
    private class ELV_Adapter extends BaseExpandableListAdapter {
        private LayoutInflater mInflator;
        /**
         * Running sums added to by every getGroupView call; they are never reset, so they grow
         * each time groups are drawn.
         */
        private int checkbox_dra_pos = 0, check = 0, all_checked = 0;

        public ELV_Adapter() {
            mInflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public boolean hasStableIds() {
            // Ids are plain positions, so they are not stable across data changes.
            return false;
        }

        @Override
        public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_vp_checklist_child, null);
            }

            final ViewHolder_child holder_child = new ViewHolder_child();

            holder_child.iv_Check = convertView.findViewById(R.id.iv_Check);
            holder_child.rl_Content = convertView.findViewById(R.id.rl_Content);
            holder_child.tv_Check = convertView.findViewById(R.id.tv_Check);
            holder_child.tv_qty = convertView.findViewById(R.id.tv_qty);

            try {
                // getString turns the integer state into text, and it is parsed back to index the
                // checkbox drawables.
                int pos = Integer.parseInt(jsonArray.getJSONObject(groupPosition).getJSONArray("items").getJSONObject(childPosition).getString("state"));
                holder_child.iv_Check.setImageDrawable(checkbox_dra[pos]);
                // A missing item_quantity is shown as 1.
                if(jsonArray.getJSONObject(groupPosition).getJSONArray("items").getJSONObject(childPosition).has("item_quantity")) {
                    holder_child.tv_qty.setText(jsonArray.getJSONObject(groupPosition).getJSONArray("items").getJSONObject(childPosition).getString("item_quantity"));
                } else {
                    holder_child.tv_qty.setText("1");
                }
                // Items are numbered from 1 within their section, so the second item with content
                // "Door" reads "2. Door".
                holder_child.tv_Check.setText((childPosition+1)+". "+jsonArray.getJSONObject(groupPosition).getJSONArray("items").getJSONObject(childPosition).getString("item_content"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {

            return null;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Positions past the end give 0 instead of failing, which lets
            // setListViewHeightBasedOnItems ask about positions beyond the group count.
            int count = 0;
            try {
                if(groupPosition < jsonArray.length()) {
                    count = jsonArray.getJSONObject(groupPosition).getJSONArray("items").length();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return count;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_vp_checklist, null);
                // The counter's original text colours are saved in its tag only when the row is
                // first inflated, so a recycled row can be reset from red.
                TextView tv_no_of_chil = convertView.findViewById(R.id.tv_no_of_chil);
                tv_no_of_chil.setTag(tv_no_of_chil.getTextColors());
            }

            // Counts items whose state is not 0, meaning answered yes or no, and shows
            // answered/total, coloured red until the section is complete. For example, two of five
            // answered shows "2/5" in red.
            int count = 0;
            try {
                for(int item = 0; item < jsonArray.getJSONObject(groupPosition).getJSONArray("items").length(); item++) {
                    if(!jsonArray.getJSONObject(groupPosition).getJSONArray("items").getJSONObject(item).getString("state").equals("0")) {
                        count ++;
                    }
                }

                final ViewHolder holder = new ViewHolder();
                holder.tv_Check = convertView.findViewById(R.id.tv_Check);
                holder.tv_no_of_chil = convertView.findViewById(R.id.tv_no_of_chil);

                holder.tv_Check.setText(jsonArray.getJSONObject(groupPosition).getString("section_content"));
                holder.tv_no_of_chil.setText(count+"/"+getChildrenCount(groupPosition));

                if(count != getChildrenCount(groupPosition)) {
                    holder.tv_no_of_chil.setTextColor(ContextCompat.getColor(self, R.color.red));
                } else {
                    holder.tv_no_of_chil.setTextColor((ColorStateList) holder.tv_no_of_chil.getTag());
                }
                check += getChildrenCount(groupPosition);
                all_checked += count;
                total_check = check;
                total_checked = all_checked;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }

        @Override
        public long getGroupId(int groupPosition) {

            return groupPosition;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public int getGroupCount() {
            // The group count is the number of configured sections, and it is 0 when no matching
            // checklist was found.
            return jsonArray.length();
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }

    /**
     * Holds the child row's views for one getChildView call; rl_Content is looked up there but not
     * used.
     */
    class ViewHolder_child {
        private TextView tv_Check, tv_qty;
        private ImageView iv_Check;
        private LinearLayout rl_Content;
    }

    class ViewHolder {
        private TextView tv_Check, tv_no_of_chil;
    }

    /**
     * Gives an expandable list a fixed height equal to all its group and child rows plus dividers,
     * so it shows every row instead of scrolling itself. It returns false when the list has no
     * adapter.
     */
    public static boolean setListViewHeightBasedOnItems(ExpandableListView listView) {
        BaseExpandableListAdapter listAdapter = (BaseExpandableListAdapter) listView.getExpandableListAdapter();
        if (listAdapter != null) {

            int numberOfItems = listAdapter.getGroupCount();

            // Count every group together with its children.
            for (int i = 0; i < numberOfItems; i++) {
                // The loop bound grows as children are added, but positions past the last group
                // report 0 children, so the loop ends at groups plus children. For example, two
                // groups with 3 and 4 children give 2 + 3 + 4 = 9.
                numberOfItems += listAdapter.getChildrenCount(i);
            }

            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int groupPos = 0; groupPos < listAdapter.getGroupCount(); groupPos++) {
                // Each row is built fresh and measured with zero specs, that is unspecified size,
                // to get its natural height; children are counted even when their group is
                // collapsed.
                View groupItem = listAdapter.getGroupView(groupPos, false, null, listView);
                groupItem.measure(0, 0);

                totalItemsHeight += groupItem.getMeasuredHeight();
                for (int childPos = 0; childPos < listAdapter.getChildrenCount(groupPos); childPos++) {
                    View childItem = listAdapter.getChildView(groupPos, childPos, false, null, listView);
                    childItem.measure(0, 0);
                    totalItemsHeight += childItem.getMeasuredHeight();
                }
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() * (numberOfItems-1);

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            // Applying the new layout params and requesting a layout pass makes the parent use the
            // computed height.
            listView.requestLayout();

            return true;

        } else {
            return false;
        }
    }
}
