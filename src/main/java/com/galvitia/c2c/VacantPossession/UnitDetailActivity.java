/*
 * Shows one property unit's handover details, taken from a JSON string passed in the launching
 * intent, and lets the user start a new checklist for that unit. onCreate links the activity to
 * the application-wide AppDelegate, then init reads the extras and fills the owner, unit,
 * car-park, access-card and key-fob fields. init also builds a flat buyer array that the inner
 * Adapter renders into a list sized to show every row. All clicks go through one onClick switch:
 * the submit button opens a create-checklist panel, picking a checklist type stores its code, and
 * confirming appends a record to a locally stored JSON array before opening
 * CreateCheckListActivity.
 */
package com.galvitia.c2c.VacantPossession;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.galvitia.c2c.utils.AppDelegate;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the single click listener for the back buttons, the submit button, the panel's cancel
 * and ok buttons, and the checklist-type field, and dispatches on the clicked view's id.
 */
public class UnitDetailActivity extends AppCompatActivity implements View.OnClickListener {
    public static Activity self;
    private Adapter adapter;
    private ExpandableListView elv_listview;
    private ListView lv_defects_listview;
    private ScrollView ll_Checklist;
    private TextView tv_Detail, tv_Defects, tv_Checklist;
    private LinearLayout ll_Defects;
    private JSONArray jsonArray;
    private ImageView img_Back, img_create_checklist_Back;
    private JSONArray defecs_jsonArray;
    private JSONArray Checklist_jsonArray_spsp;
    private Drawable checkbox_dra[];
    private int total_checked, total_check;
    private CircularImageView civ_image;
    private TextView tv_Title;
    private Intent intent;
    /**
     * Unit record parsed from the "DATA" extra in init, and later read again by the contact dialog
     * and the ok handler, which copies it into the next screen's extras.
     */
    private JSONObject jsonObj_Data;
    private AppDelegate mainDelegate = null;
    private TextView tv_checklist_name, tv_checklist_description, tv_owner, tv_contact, tv_time, tv_unit, tv_type, tv_timeSlot, tv_appointment, tv_appointment_location;
    private RelativeLayout rl_create_checklist;
    private TouchImageView iv_layout;
    /**
     * checklist_type holds the code, not the display name, of the type picked in the
     * et_checklist_type dialog, and stays null until a type is picked.
     */
    private String C_description, C_name, UNIT, checklist_type, KEY;
    private ScrollView sv_details;
    private Button btn_Submit;
    private TextView tv_cancel, tv_ok;
    private EditText et_checklist_type, et_unit;
    private ImageView img_add;
    private EditText et_water_reading, et_elect_reading, et_water_date, et_elect_date;
    private ListView list_buyer;
    /**
     * Buyer rows for the adapter: the primary buyer always at index 0, then the joint buyers in
     * their array order; the adapter's label choice depends on this order.
     */
    private JSONArray jsonA;
    private TextView et_car_park, et_access_cards, et_key_fobs;
    private int current = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unit_detail);
        // The application object is cast to AppDelegate, so the app's declared application class
        // must be AppDelegate; mainDelegate has to be set before init, which calls into it at
        // once.
        mainDelegate = (AppDelegate) this.getApplication();
        mainDelegate.activity = this;
        init();
    }

    private void init() {

        mainDelegate.sendFirebaseLogEvent("Vacant Possession", "Unit Detail");
        jsonA = new JSONArray();
        tv_Title = findViewById(R.id.tv_Title);
        img_create_checklist_Back = findViewById(R.id.img_create_checklist_Back);
        img_create_checklist_Back.setOnClickListener(this);

        img_Back = findViewById(R.id.img_Back);
        // The dark back icon replaces the layout's default only when the delegate's APP value is
        // not "COMMUDESK".
        if (!mainDelegate.APP.equals("COMMUDESK")) {
            img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
        }
        img_Back.setOnClickListener(this);
        rl_create_checklist = findViewById(R.id.rl_create_checklist);
        btn_Submit = findViewById(R.id.btn_Submit);
        btn_Submit.setOnClickListener(this);

        tv_cancel = findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(this);
        tv_ok = findViewById(R.id.tv_ok);
        tv_ok.setOnClickListener(this);
        et_unit = findViewById(R.id.et_unit);
        et_checklist_type = findViewById(R.id.et_checklist_type);
        // Tapping the checklist-type field opens a picker dialog (see onClick) instead of
        // accepting typed text.
        et_checklist_type.setOnClickListener(this);


        intent = getIntent();
        // Every JSON read below sits inside one try, so the first missing key throws JSONException
        // and skips the rest: later fields keep their layout text, and if the failure comes before
        // the adapter is set, the buyer list stays empty.
        if (intent != null) {
            try {
                KEY = intent.getStringExtra("KEY");
                jsonObj_Data = new JSONObject(intent.getStringExtra("DATA"));
                UNIT = intent.getStringExtra("UNIT");
                tv_Title.setText(UNIT);
                et_unit.setText(UNIT);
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
                /** Layout Image starts here **/

                iv_layout = findViewById(R.id.iv_layout);
                // getString throws if the key is absent, which ends population here, before any
                // owner or unit text is set.
                mainDelegate.function.download_Image(UnitDetailActivity.this, jsonObj_Data.getString("property_unit_layout_image"), iv_layout, 0);

                /** Layout Image ends here **/

                /** Owner Photo starts here **/

                civ_image = findViewById(R.id.civ_image);

                mainDelegate.function.download_Image(UnitDetailActivity.this, jsonObj_Data.getString("owner_photo"), civ_image, 0);
                /** Owner Photo ends here **/
                tv_owner.setText(jsonObj_Data.getString("owner_full_name"));
                // Phone and email are shown on two lines of one view, and tapping that view offers
                // to dial the phone number.
                tv_contact.setText(jsonObj_Data.getString("owner_contact") + " \n" + jsonObj_Data.getString("owner_email"));
                tv_contact.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // optString yields "" for a missing or empty contact, so in that case the
                        // tap does nothing and no dialog appears.
                        if (!jsonObj_Data.optString("owner_contact").equals("")) {
                            MaterialAlertDialogBuilder alertDialog2 = new MaterialAlertDialogBuilder(
                                    UnitDetailActivity.this);
                            alertDialog2.setTitle("Alert");
                            alertDialog2.setCancelable(false);

                            alertDialog2.setTitle("Call to this Contact?");
                            alertDialog2.setMessage("Are you confirm?");

                            // "Yes" sits in the negative-button slot and "No" in the positive one,
                            // so confirming dials. ACTION_DIAL only opens the dialer with the
                            // number filled in, leaving the call itself to the user.
                            alertDialog2.setNegativeButton("Yes",
                                    (dialog, which) -> {
                                        Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                                        try {
                                            // If the number can't be read here, the intent is
                                            // started without a tel: URI.
                                            dialIntent.setData(Uri.parse("tel:" + jsonObj_Data.getString("owner_contact")));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        startActivity(dialIntent);
                                    });

                            alertDialog2.setPositiveButton("No", (dialog, which) -> dialog.dismiss());
                            alertDialog2.show();
                        }
                    }
                });
                tv_unit.setText(jsonObj_Data.getString("property_unit_number"));
                tv_type.setText(jsonObj_Data.getString("property_unit_layout_name") + ","
                        + jsonObj_Data.getString("property_unit_layout_description"));

                et_car_park = findViewById(R.id.et_car_park);
                et_access_cards = findViewById(R.id.et_access_cards);
                et_key_fobs = findViewById(R.id.et_key_fobs);
                // Turns the JSON text of an item array into a plain list by stripping brackets,
                // braces, colons, quotes and the word "item_value". For example,
                // [{"item_value":"B12"},{"item_value":"B13"}] becomes B12,B13. Any of these
                // characters inside a value are removed as well.
                et_car_park.setText(jsonObj_Data.getString("property_unit_car_park_bays")
                        .replace("[", "").replace("{", "").replace("}", "").replace("]", "")
                        .replace("item_value", "").replace(":", "").replace("\"", ""));

                et_access_cards.setText(jsonObj_Data.getString("property_unit_access_cards")
                        .replace("[", "").replace("{", "").replace("}", "").replace("]", "")
                        .replace("item_value", "").replace(":", "").replace("\"", ""));

                et_key_fobs.setText(jsonObj_Data.getString("property_unit_key_fobs").
                        replace("[", "").replace("{", "").replace("}", "").replace("]", "")
                        .replace("item_value", "").replace(":", "").replace("\"", ""));

                list_buyer = findViewById(R.id.list_buyer);

                // The primary buyer goes in first so that it lands at position 0, the row the
                // adapter labels "Primary Buyer".
                jsonA.put(jsonObj_Data.getJSONObject("property_unit_buyers_info")
                        .getJSONObject("primary_buyer"));
                // The joint_buyers array must exist even when it is empty; otherwise JSONException
                // is thrown after the primary buyer was added, and the adapter is never attached.
                for (int i = 0; i < jsonObj_Data.getJSONObject("property_unit_buyers_info")
                        .getJSONArray("joint_buyers").length(); i++) {
                    jsonA.put(jsonObj_Data.getJSONObject("property_unit_buyers_info").getJSONArray("joint_buyers")
                            .getJSONObject(i));
                }
                adapter = new Adapter();
                list_buyer.setAdapter(adapter);
                // Fixes the list's height to the total of its rows, so every buyer is shown at
                // full height instead of scrolling inside a fixed box.
                setListViewHeightBasedOnItems(list_buyer);


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds each row from the adapter, measures it, and adds up the heights plus one divider
     * between each pair of rows, then sets that sum as the list's layout height. For example,
     * three rows of 120px with a 2px divider give 360 + 2×2 = 364. It returns false and changes
     * nothing when no adapter is set, and the adapter must be a BaseAdapter for the cast to
     * succeed.
     */
    public static boolean setListViewHeightBasedOnItems(ListView listView) {

        BaseAdapter listAdapter = (BaseAdapter) listView.getAdapter();
        if (listAdapter != null) {

            int numberOfItems = listAdapter.getCount();

            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                View item = listAdapter.getView(itemPos, null, listView);
                // Passing 0 for both specs means UNSPECIFIED, so each row reports its natural
                // height with no limit from its parent.
                item.measure(0, 0);
                totalItemsHeight += item.getMeasuredHeight();
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() *
                    (numberOfItems - 1);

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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_Back:
                // The slide-right animation is applied to this finish, so the screen slides out as
                // it closes.
                finish();
                overridePendingTransition(R.anim.slideright_in,
                        R.anim.slideright_out);
                break;


            // The submit button hides while the create-checklist panel is open; cancel, the
            // panel's back button and ok each restore it.
            case R.id.btn_Submit:
                rl_create_checklist.setVisibility(View.VISIBLE);
                btn_Submit.setVisibility(View.GONE);

                break;

            case R.id.tv_cancel:
                rl_create_checklist.setVisibility(View.GONE);
                btn_Submit.setVisibility(View.VISIBLE);
                break;

            case R.id.img_create_checklist_Back:
                rl_create_checklist.setVisibility(View.GONE);
                btn_Submit.setVisibility(View.VISIBLE);
                break;


            case R.id.tv_ok:
                // The unit check runs first, then the type check; et_unit was filled from the UNIT
                // extra in init, so it is empty only when that extra was empty or missing, or the
                // user cleared it.
                if (et_unit.getText().toString().equals("")) {
                    mainDelegate.alertDialog(UnitDetailActivity.this, "Please select unit to proceed");
                } else if (et_checklist_type.getText().toString().equals("")) {
                    mainDelegate.alertDialog(UnitDetailActivity.this, "Please select checklist type to proceed");
                } else {
                    Intent intent = new Intent(UnitDetailActivity.this, CreateCheckListActivity.class);
                    intent.putExtra("Unit_Detail", jsonObj_Data.toString());
                    // ID is set after the new record is appended, so it is the 1-based position of
                    // that record in the stored array: with two saved records, the new one sits at
                    // index 2 and gets ID "3".
                    intent.putExtra("KEY", "");
                    intent.putExtra("Type", checklist_type);
                    JSONArray jsonC;
                    try {
                        // An empty stored value is treated as no saved checklists yet, so the
                        // array starts fresh.
                        if (mainDelegate.function.getData("checklist_type-local").equals("")) {
                            jsonC = new JSONArray();
                        } else {
                            jsonC = new JSONArray((mainDelegate.function.getData("checklist_type-local")));
                        }
                        JSONObject userDetailObj = new JSONObject();
                        userDetailObj.put("property_unit_number",
                                jsonObj_Data.getString("property_unit_number"));
                        userDetailObj.put("checklist_type", et_checklist_type.getText().toString());
                        // The unit record is stored as a JSON string inside the record rather than
                        // as a nested object, matching the "Unit_Detail" extra passed to the next
                        // screen.
                        userDetailObj.put("Unit_Detail", jsonObj_Data.toString());
                        userDetailObj.put("Type", checklist_type);
                        jsonC.put(userDetailObj);
                        intent.putExtra("ID", jsonC.length() + "");
                        mainDelegate.function.updateData("checklist_type-local", jsonC.toString());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The next screen starts even when the JSON step above threw; if that happened
                    // before the ID was set, the intent carries no "ID" extra.
                    startActivity(intent);
                }

                // The panel closes and the submit button returns whether or not validation passed,
                // so a validation alert also closes the panel.
                rl_create_checklist.setVisibility(View.GONE);
                btn_Submit.setVisibility(View.VISIBLE);
                break;

            case R.id.et_checklist_type:
                // Expects a stored JSON array of objects, each with "name" and "code". Any parse
                // or key failure is caught below, and then no dialog is shown.
                String data = mainDelegate.function.getData("checklist_types");
                try {
                    JSONArray array = new JSONArray(data);
                    CharSequence[] finalItems = new CharSequence[array.length()];
                    CharSequence[] items_type_code = new CharSequence[array.length()];

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        finalItems[i] = object.getString("name");
                        items_type_code[i] = object.getString("code");
                    }
                    MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(
                            this);

                    // The -1 argument leaves every choice unchecked at first. Names and codes are
                    // parallel arrays, so the picked index selects both the shown name and the
                    // stored code.
                    alert.setSingleChoiceItems(finalItems, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            et_checklist_type.setText(finalItems[which]);
                            // The field shows the readable name, while the code is kept for the ok
                            // handler, which sends it as the "Type" extra.
                            checklist_type = items_type_code[which].toString();
                        }
                    });
                    alert.show();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }

    }


    /**
     * Shows one row per entry in jsonA, giving each row a label and the buyer's name and IC
     * number. getItem returns the position itself, not the buyer object.
     */
    private class Adapter extends BaseAdapter {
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
            // A recycled row is reused; setListViewHeightBasedOnItems passes null, so during
            // measuring a new row is always inflated.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_buyer, null);
            }

            final ViewHolder holder = new ViewHolder();
            holder.tv_label = convertView.findViewById(R.id.tv_label);
            holder.tv_value = convertView.findViewById(R.id.tv_value);
            // Position 0 holds the primary buyer because init adds it first.
            if (position == 0) {
                holder.tv_label.setText("Primary Buyer : \n\nIC :");
            } else {
                holder.tv_label.setText("Buyer : \n\nIC :");
            }
            try {
                // The name and id_no lines are spaced to line up with the label's two
                // blank-line-separated parts. A missing key leaves the value text as the row
                // already had it.
                holder.tv_value.setText(jsonA.getJSONObject(position).getString("name") + " \n\n"
                        + jsonA.getJSONObject(position).getString("id_no"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }


    /**
     * Groups the two TextViews of a buyer row so that getView can fill them.
     */
    class ViewHolder {
        private TextView tv_label, tv_value;
    }
}
