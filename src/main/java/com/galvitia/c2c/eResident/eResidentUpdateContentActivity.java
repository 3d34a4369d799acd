/*
 * Shows one eResident occupant record, passed in as a JSON string extra, and lets an authorised
 * user edit its type-specific details, switch its status or remove it. Lookup lists cached under
 * "LOOKUP" supply labels and codes for roles, relationships, salutations, ID types, contact types
 * and e-mail error codes, and the record's stored codes are matched against them to show labels
 * and preselect dialog choices. Setting the type field fires a text watcher that clears earlier
 * choices, shows the Resident, Tenant or Joint/RTO section and fills it from the record. The first
 * press of the main button turns on edit mode and rebuilds the screen with fields enabled; the
 * next press validates by type and posts an update. Server replies return through onTaskDone,
 * which handles session-expiry codes, then update, lookup and remove results, flagging the list
 * screen for refresh on success.
 */
package com.galvitia.c2c.eResident;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.galvitia.c2c.R;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the delete icon, the NRIC info icon, the main button and the two status
 * toggles in one onClick, and receives both update and remove replies through the ZRService
 * callbacks.
 */
public class eResidentUpdateContentActivity extends AppCompatActivity implements View.OnClickListener, ZRService.OnTaskDoneListener {
    /**
     * Shared application object that supplies the stored data, the token, the server link, ACL
     * checks and the dialog helpers used throughout.
     */
    private AppDelegate mainDelegate;
    /**
     * Full-screen loading overlay shown while a request is in flight and hidden again in
     * onTaskDone and onError.
     */
    private RelativeLayout rl_Loading;

    /**
     * Date-set callbacks built in init_Tenant; they write into the matching calendar and refresh
     * the date fields.
     */
    private DatePickerDialog.OnDateSetListener date_Start;
    private DatePickerDialog.OnDateSetListener date_End;
    /**
     * Calendars behind the tenancy date pickers. Both start at the current date in init_Tenant,
     * and picking a start date moves the end calendar to one year later.
     */
    private Calendar myCalendar_Start = null;
    private Calendar myCalendar_End = null;
    private EditText et_type, et_relation, et_individual, et_dateStart, et_dateEnd, et_salution, et_name, et_contact1_type, et_contact2_type, et_id_type;
    private EditText et_id_no, et_contact1, et_contact2, et_email;
    /**
     * choosed_* hold the lookup "value" codes that are sent to the server, not the labels shown;
     * strStart and strEnd hold dates in "dd MMM yyyy" display form.
     */
    private String choosed_Type = "", choosed_Relation = "", choosed_Salutation = "", choosed_IdType = "", choosed_Contact1Type = "", choosed_Contact2Type = "", strStart = "", strEnd = "";
    /**
     * strStatus starts as the record's status and is changed by the enable/disable toggles; it is
     * sent unchanged with every update.
     */
    private String strProperty_id = "", strOccupant_unit_id = "", strStatus = "";
    /**
     * List positions of the current choice in each lookup array, used to preselect the radio item
     * when a picker dialog opens; -1 means nothing is checked.
     */
    private int int_type = -1, int_Relation = -1, int_Salutation = -1, int_IdType = -1, int_Contact1Type = -1, int_Contact2Type = -1, int_individual = -1;
    private TextView tv_disable, tv_enable, tv_other_status;
    private LinearLayout ll_ResidentAndTenant, ll_tenant, ll_Resident, ll_joint2, ll_individual, ll_joint, ll_pdpa, ll_pending, ll_status, ll_disableANDenable;
    private LinearLayout ll_link;
    private CheckBox cb_checkbox;
    /**
     * JA_roles, JA_individual and JA_error start empty in init so the loops over them do nothing
     * when the lookup or property data lacks those keys.
     */
    private JSONArray JA_roles, JA_individual, JA_relation, JA_error;
    private Button btn_add;
    /**
     * Main button text; init applies it, so changing it to "Submit" before calling init again is
     * what relabels the button.
     */
    private String str_btn = "Edit", strTenant_property_id = "";
    /**
     * False while viewing and true after the first press of the main button; it drives which
     * fields are enabled, whether the terms section shows and what the main button does.
     */
    private boolean bln_Edit;
    private ImageView img_Info;
    /**
     * The record being shown, parsed from the "DATA" extra; every section fills its fields from
     * this object.
     */
    private JSONObject JO_Data;
    private LinearLayout ll_email_message;
    private TextView tv_email_msg, tv_1, tv_2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Layout is set before init because init looks up every view by id.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_e_resident_content);
        mainDelegate = (AppDelegate) getApplication();
        // Registers this screen as the app's current activity on the shared delegate.
        mainDelegate.activity = this;
        // View mode is set before init so all section fields are built disabled.
        bln_Edit = false;
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Logs a screen event each time the activity comes to the front, not only on first
        // creation.
        mainDelegate.sendFirebaseLogEvent("eResident", "eResident Details");
    }

    /**
     * Binds views, loads lookup and property data and fills the screen from the record. Runs once
     * from onCreate and again when edit mode starts, so every step here must cope with running a
     * second time.
     */
    private void init() {
        img_Info = findViewById(R.id.img_Info);
        img_Info.setOnClickListener(this);

        rl_Loading = findViewById(R.id.rl_Loading);
        // The overlay gets a click listener with no case in onClick, so taps on it are absorbed
        // instead of reaching the form beneath while a request runs.
        rl_Loading.setOnClickListener(this);
        JA_roles = new JSONArray();
        JA_individual = new JSONArray();
        JA_error = new JSONArray();

        // Joint buyers must be loaded before the type label is set further down, because that
        // fires the watcher that calls init_Joint, which captures JA_individual at that moment.
        proceessProperty();
        ImageView img_Back = findViewById(R.id.img_Back);
        img_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen with the slide-right animation pair instead of the default
                // transition.
                finish();
                overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
            }
        });
        tv_1 = findViewById(R.id.tv_1);
        tv_2 = findViewById(R.id.tv_2);
        ll_individual = findViewById(R.id.ll_individual);
        ImageView img_del = findViewById(R.id.img_del);
        // The delete icon is always visible here; whether removal is allowed is checked only when
        // it is tapped.
        img_del.setVisibility(View.VISIBLE);
        img_del.setOnClickListener(this);
        // Apps other than the one named here swap in the dark back arrow drawable.
        if (!mainDelegate.APP.equals("COMMUDESK"))
            img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
        tv_disable = findViewById(R.id.tv_disable);
        tv_enable = findViewById(R.id.tv_enable);
        tv_other_status = findViewById(R.id.tv_other_status);

        tv_email_msg = findViewById(R.id.tv_email_msg);
        ll_email_message = findViewById(R.id.ll_email_message);

        ll_status = findViewById(R.id.ll_status);
        // The status row is always shown; the block below decides between the enable/disable
        // toggle and the read-only status label.
        ll_status.setVisibility(View.VISIBLE);
        ll_joint = findViewById(R.id.ll_joint);
        ll_ResidentAndTenant = findViewById(R.id.ll_ResidentAndTenant);
        ll_tenant = findViewById(R.id.ll_tenant);
        ll_Resident = findViewById(R.id.ll_Resident);
        ll_pdpa = findViewById(R.id.ll_pdpa);
        ll_pending = findViewById(R.id.ll_pending);
        ll_disableANDenable = findViewById(R.id.ll_disableANDenable);
        ll_joint2 = findViewById(R.id.ll_joint2);
        cb_checkbox = findViewById(R.id.cb_checkbox);
        btn_add = findViewById(R.id.btn_add);
        btn_add.setOnClickListener(this);
        // Shows "Edit" on the first run and "Submit" on the run started from the main button.
        btn_add.setText(str_btn);

        et_email = findViewById(R.id.et_email);
        et_type = findViewById(R.id.et_type);
        // E-mail and type stay read-only even in edit mode; e-mail changes only by picking a joint
        // buyer.
        et_email.setEnabled(false);
        et_type.setEnabled(false);
        // Must run before the role is matched: it loads JA_roles and JA_error and installs the
        // watcher that the later et_type.setText triggers.
        setTypeItem();

        try {
            Intent intent = getIntent();
            if (intent != null) {
                if (intent.hasExtra("DATA")) {
                    String strData = intent.getStringExtra("DATA");
                    // An empty extra leaves JO_Data unset, so the record is parsed only from a
                    // non-empty string.
                    if (!strData.equals(""))
                        JO_Data = new JSONObject(strData);
                }
            }

            // Only in view mode, so entering edit mode does not schedule the e-mail message a
            // second time.
            if (!bln_Edit && JO_Data.has("email_err_code")) {
                // wait for the lookup error codes before showing the e-mail message
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // Looks up the record's e-mail error code among the lookup error
                            // entries and shows the matching label; with no match the message row
                            // stays hidden.
                            for (int i = 0; i < JA_error.length(); i++) {
                                if (JA_error.getJSONObject(i).getString("value").equals(JO_Data.getString("email_err_code"))) {
                                    ll_email_message.setVisibility(View.VISIBLE);
                                    tv_email_msg.setText(JA_error.getJSONObject(i).getString("label"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, 1000);
            }

            // Shows the e-mail the record was created with; joint selections later overwrite this
            // field.
            if (JO_Data.has("email_input"))
                et_email.setText(JO_Data.getString("email_input"));

            // Status is compared in lower case, so "Enabled" and "enabled" both select the toggle.
            // Enabled and disabled show the two-part toggle with one side highlighted; pending and
            // any other value show a read-only label instead.
            if (JO_Data.has("status")) {
                if (JO_Data.getString("status").toLowerCase().equals("enabled")) {
                    ll_disableANDenable.setVisibility(View.VISIBLE);
                    ll_pending.setVisibility(View.GONE);
                    tv_enable.setBackground(getResources().getDrawable(R.drawable.bg_pending_white_text_left_selected));
                    tv_disable.setBackground(getResources().getDrawable(R.drawable.bg_pending_white_text_right));
                } else if (JO_Data.getString("status").toLowerCase().equals("disabled")) {
                    ll_disableANDenable.setVisibility(View.VISIBLE);
                    ll_pending.setVisibility(View.GONE);
                    tv_enable.setBackground(getResources().getDrawable(R.drawable.bg_pending_white_text_left));
                    tv_disable.setBackground(getResources().getDrawable(R.drawable.bg_pending_white_text_right_selected));
                } else if (JO_Data.getString("status").toLowerCase().equals("pending")) {
                    tv_other_status.setText("Pending");
                    ll_disableANDenable.setVisibility(View.GONE);
                    ll_pending.setVisibility(View.VISIBLE);
                    tv_other_status.setBackground(getResources().getDrawable(R.drawable.bg_pending_white_text));
                } else {
                    ll_disableANDenable.setVisibility(View.GONE);
                    ll_pending.setVisibility(View.VISIBLE);
                    tv_other_status.setBackground(getResources().getDrawable(R.drawable.bg_removed_white_text));

                    // Upper-cases the first character of the status and keeps the rest, e.g.
                    // "removed" becomes "Removed". An empty status is shown as it is.
                    String strOtherStatus = JO_Data.getString("status");
                    tv_other_status.setText(strOtherStatus.isEmpty() ? strOtherStatus : strOtherStatus.substring(0, 1).toUpperCase() + strOtherStatus.substring(1));
                }
                // The raw status string is kept as received, so an update sends back the original
                // casing unless a toggle is tapped.
                strStatus = JO_Data.getString("status");
            }

            // Identifies the record in both the update and the remove requests.
            if (JO_Data.has("occupant_unit_id"))
                strOccupant_unit_id = JO_Data.getString("occupant_unit_id");

            // Finds the role entry whose value equals the record's role and shows its label; if no
            // entry matches, the type stays empty and no section is shown.
            if (JO_Data.has("role")) {
                for (int i = 0; i < JA_roles.length(); i++) {
                    if (JA_roles.getJSONObject(i).getString("value").equals(JO_Data.getString("role"))) {
                        // Setting the label fires the watcher synchronously, which resets int_type
                        // to -1 and builds the matching section before the next two lines run.
                        et_type.setText(JA_roles.getJSONObject(i).getString("label"));
                        // These assignments come after setText so the watcher's reset does not
                        // wipe them; int_type lets the type dialog open with this role checked.
                        choosed_Type = JA_roles.getJSONObject(i).getString("value");
                        int_type = i;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the Joint/RTO section: the buyer's name and ID summary from the record, plus a picker
     * over the joint buyers loaded by proceessProperty.
     */
    private void init_Joint() {

        et_individual = findViewById(R.id.et_individual);
        // The buyer field only accepts taps in edit mode; in view mode it just shows the stored
        // name.
        et_individual.setEnabled(bln_Edit);
        et_individual.setText("");
        mainDelegate.function.getData("LOOKUP");
        // Captures the array at this moment for the click listener; proceessProperty has already
        // run in init, so this holds the property's joint buyers or the empty default.
        JSONArray ja_individual = JA_individual;

        try {
            // When the record has a name, the summary card shows the name in tv_1 and the ID
            // number in tv_2; this reads id_no_value whenever full_name is present.
            if (JO_Data.has("full_name")) {
                et_individual.setText(JO_Data.getString("full_name"));
                ll_individual.setVisibility(View.VISIBLE);
                tv_1.setText(JO_Data.getString("full_name"));
                tv_2.setText(JO_Data.getString("id_no_value"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        et_individual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no joint buyers the tap shows a message instead of an empty dialog.
                if (ja_individual.length() > 0) {
                    try {
                        CharSequence[] items = null;
                        CharSequence[] value = null;
                        if (ja_individual.length() > 0) {
                            items = new CharSequence[ja_individual.length()];
                            value = new CharSequence[ja_individual.length()];
                            for (int i = 0; i < ja_individual.length(); i++) {
                                // The dialog lists buyer names, and the parallel value array holds
                                // each buyer's e-mail at the same index.
                                items[i] = ja_individual.getJSONObject(i).getString("name").toString();
                                // Buyers without an "email" key leave that slot of the value array
                                // as null.
                                if (ja_individual.getJSONObject(i).has("email"))
                                    value[i] = ja_individual.getJSONObject(i).getString("email").toString();
                            }
                        }

                        MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(eResidentUpdateContentActivity.this);
                        alertDialog.setTitle("Type");
                        final CharSequence[] finalItems = items;
                        final CharSequence[] finalValues = value;
                        // Opens with the previous pick checked; int_individual is -1 until a buyer
                        // is chosen, so nothing is checked at first.
                        alertDialog.setSingleChoiceItems(items, int_individual, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Strips a leading [" and trailing "] so a name stored as a
                                // one-element JSON array text shows as plain text; other names
                                // pass through unchanged.
                                et_individual.setText(finalItems[which].toString().replace("[\"", "").replace("\"]", ""));
                                // Picking a buyer also fills the e-mail field, which is what the
                                // update sends as occupant_email.
                                et_email.setText(finalValues[which]);
                                int_individual = which;

                            }
                        });
                        alertDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Shown when the property data had no non-empty joint_buyers list.
                    mainDelegate.alertDialog(eResidentUpdateContentActivity.this, "No joint buyer available.");
                }
            }
        });
    }

    /**
     * Builds the Resident section: clears its fields, sets which are editable, loads relationship,
     * salutation, ID-type and contact-type lists, fills fields from the record and attaches a
     * picker dialog to each coded field.
     */
    private void init_Resident() {
        // JA_relation is a field shared with init_Tenant, so it is reset here before the lookup
        // may replace it; the other lists are local to this call.
        JA_relation = new JSONArray();
        JSONArray JA_salution = new JSONArray();
        JSONArray JA_idType = new JSONArray();
        JSONArray JA_conType = new JSONArray();

        et_relation = findViewById(R.id.et_relation);
        // Fields are cleared first because this method runs again whenever the type text changes
        // or edit mode starts.
        et_relation.setText("");
        et_salution = findViewById(R.id.et_salution);
        et_salution.setText("");
        et_name = findViewById(R.id.et_name);
        et_name.setText("");
        et_contact1_type = findViewById(R.id.et_contact1_type);
        et_contact1_type.setText("");
        et_contact2_type = findViewById(R.id.et_contact2_type);
        et_contact2_type.setText("");
        et_id_type = findViewById(R.id.et_id_type);
        et_id_type.setText("");
        et_id_no = findViewById(R.id.et_id_no);
        et_id_no.setText("");
        et_contact1 = findViewById(R.id.et_contact1);
        et_contact1.setText("");
        et_contact2 = findViewById(R.id.et_contact2);
        et_contact2.setText("");

        et_relation.setEnabled(bln_Edit);
        et_salution.setEnabled(bln_Edit);
        et_name.setEnabled(bln_Edit);
        et_contact1_type.setEnabled(bln_Edit);
        et_contact2_type.setEnabled(bln_Edit);
        // ID type and number are never editable here, so a resident's identity stays as stored.
        et_id_type.setEnabled(false);
        et_id_no.setEnabled(false);
        et_contact1.setEnabled(bln_Edit);
        et_contact2.setEnabled(bln_Edit);

        // Reads the cached lookup response; when the cache is empty every list stays empty and
        // each field simply shows the record's raw code.
        String str = mainDelegate.function.getData("LOOKUP");

        if (!str.equals("")) {
            try {
                JSONObject jo = new JSONObject(str);
                // The lists may sit under a "Data" wrapper or at the top level; both shapes are
                // read.
                if (jo.has("Data"))
                    jo = jo.getJSONObject("Data");

                if (jo.has("occupant_unit_relationships"))
                    JA_relation = jo.getJSONArray("occupant_unit_relationships");

                if (jo.has("salutation"))
                    JA_salution = jo.getJSONArray("salutation");

                if (jo.has("occupant_unit_id_no_types"))
                    JA_idType = jo.getJSONArray("occupant_unit_id_no_types");

                if (jo.has("occupant_unit_contact_types"))
                    JA_conType = jo.getJSONArray("occupant_unit_contact_types");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Effectively final copies so the anonymous click listeners below can use the lists.
        final JSONArray ja_salution = JA_salution;
        final JSONArray ja_idType = JA_idType;
        final JSONArray ja_conType = JA_conType;

        try {
            // Pattern used for each coded field: show the raw code first, then replace it with the
            // label of the lookup entry whose value matches. The index and code are stored only on
            // a match, so a code missing from the list is displayed but sent back as "" on update.
            if (JO_Data.has("contact_type_1")) {
                et_contact1_type.setText(JO_Data.getString("contact_type_1"));
                for (int i = 0; i < JA_conType.length(); i++) {
                    if (JA_conType.getJSONObject(i).getString("value").equals(JO_Data.getString("contact_type_1"))) {
                        et_contact1_type.setText(JA_conType.getJSONObject(i).getString("label"));
                        int_Contact1Type = i;
                        choosed_Contact1Type = JO_Data.getString("contact_type_1");
                    }
                }
            }
            if (JO_Data.has("contact_type_1")) {
                et_contact1_type.setText(JO_Data.getString("contact_type_1"));
                for (int i = 0; i < JA_conType.length(); i++) {
                    if (JA_conType.getJSONObject(i).getString("value").equals(JO_Data.getString("contact_type_1"))) {
                        et_contact1_type.setText(JA_conType.getJSONObject(i).getString("label"));
                        int_Contact1Type = i;
                        choosed_Contact1Type = JO_Data.getString("contact_type_1");
                    }
                }
            }


            // Contact values are free text and are shown exactly as stored.
            if (JO_Data.has("contact_value_1"))
                et_contact1.setText(JO_Data.getString("contact_value_1"));

            if (JO_Data.has("contact_type_2")) {
                et_contact2_type.setText(JO_Data.getString("contact_type_2"));
                for (int i = 0; i < JA_conType.length(); i++) {
                    if (JA_conType.getJSONObject(i).getString("value").equals(JO_Data.getString("contact_type_2"))) {
                        et_contact2_type.setText(JA_conType.getJSONObject(i).getString("label"));
                        int_Contact2Type = i;
                        choosed_Contact2Type = JO_Data.getString("contact_type_2");
                    }
                }
            }


            if (JO_Data.has("contact_value_2"))
                et_contact2.setText(JO_Data.getString("contact_value_2"));


            // The ID type is stored only on a match; with an empty ID-type list the field shows
            // the raw code while choosed_IdType stays "".
            if (JO_Data.has("id_no_type")) {
                et_id_type.setText(JO_Data.getString("id_no_type"));
                for (int i = 0; i < JA_idType.length(); i++) {
                    if (JA_idType.getJSONObject(i).getString("value").equals(JO_Data.getString("id_no_type"))) {
                        et_id_type.setText(JA_idType.getJSONObject(i).getString("label"));
                        int_IdType = i;
                        choosed_IdType = JO_Data.getString("id_no_type");
                    }
                }
            }

            if (JO_Data.has("id_no_value"))
                et_id_no.setText(JO_Data.getString("id_no_value"));

            if (JO_Data.has("full_name"))
                et_name.setText(JO_Data.getString("full_name"));

            // Unlike the other coded fields, the salutation code is kept even when no lookup entry
            // matches, so an update sends back the original code.
            if (JO_Data.has("salutation")) {
                et_salution.setText(JO_Data.getString("salutation"));
                for (int i = 0; i < JA_salution.length(); i++) {
                    if (JA_salution.getJSONObject(i).getString("value").equals(JO_Data.getString("salutation"))) {
                        et_salution.setText(JA_salution.getJSONObject(i).getString("label"));
                        int_Salutation = i;
                    }
                }
                choosed_Salutation = JO_Data.getString("salutation");
            }

            // The relationship code is kept only on a match; with no match the raw code shows and
            // "" is sent on update.
            if (JO_Data.has("relationship")) {
                et_relation.setText(JO_Data.getString("relationship"));
                for (int i = 0; i < JA_relation.length(); i++) {
                    if (JA_relation.getJSONObject(i).getString("value").equals(JO_Data.getString("relationship"))) {
                        et_relation.setText(JA_relation.getJSONObject(i).getString("label"));
                        choosed_Relation = JO_Data.getString("relationship");
                        int_Relation = i;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Reads the field JA_relation at tap time rather than a captured copy, so it sees
        // whichever list the last section build loaded.
        et_relation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    CharSequence[] items = null;
                    CharSequence[] value = null;
                    if (JA_relation.length() > 0) {
                        items = new CharSequence[JA_relation.length()];
                        value = new CharSequence[JA_relation.length()];
                        for (int i = 0; i < JA_relation.length(); i++) {
                            items[i] = JA_relation.getJSONObject(i).getString("label").toString();
                            value[i] = JA_relation.getJSONObject(i).getString("value").toString();
                        }
                    }

                    MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(eResidentUpdateContentActivity.this);
                    alertDialog.setTitle("Type");
                    final CharSequence[] finalItems = items;
                    final CharSequence[] finalValues = value;
                    // Preselects the current relationship; -1 opens with nothing checked.
                    alertDialog.setSingleChoiceItems(items, int_Relation, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Same [" and "] stripping as the other pickers before the label is
                            // shown.
                            et_relation.setText(finalItems[which].toString().replace("[\"", "").replace("\"]", ""));
                            // The code at the same index as the chosen label is what the update
                            // sends.
                            choosed_Relation = finalValues[which].toString();
                            int_Relation = which;

                        }
                    });
                    alertDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Salutation picker; same label/value pairing as the relationship picker, preselecting
        // int_Salutation.
        et_salution.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    CharSequence[] items = null;
                    CharSequence[] value = null;
                    if (ja_salution.length() > 0) {
                        items = new CharSequence[ja_salution.length()];
                        value = new CharSequence[ja_salution.length()];
                        for (int i = 0; i < ja_salution.length(); i++) {
                            items[i] = ja_salution.getJSONObject(i).getString("label").toString();
                            value[i] = ja_salution.getJSONObject(i).getString("value").toString();
                        }
                    }

                    MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(eResidentUpdateContentActivity.this);
                    alertDialog.setTitle("Type");
                    final CharSequence[] finalItems = items;
                    final CharSequence[] finalValues = value;
                    alertDialog.setSingleChoiceItems(items, int_Salutation, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            et_salution.setText(finalItems[which].toString().replace("[\"", "").replace("\"]", ""));
                            choosed_Salutation = finalValues[which].toString();
                            int_Salutation = which;

                        }
                    });
                    alertDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The field is disabled above, so this picker only opens if the field is enabled
        // elsewhere.
        et_id_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    CharSequence[] items = null;
                    CharSequence[] value = null;
                    if (ja_idType.length() > 0) {
                        items = new CharSequence[ja_idType.length()];
                        value = new CharSequence[ja_idType.length()];
                        for (int i = 0; i < ja_idType.length(); i++) {
                            items[i] = ja_idType.getJSONObject(i).getString("label").toString();
                            value[i] = ja_idType.getJSONObject(i).getString("value").toString();
                        }
                    }

                    MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(eResidentUpdateContentActivity.this);
                    alertDialog.setTitle("Type");
                    final CharSequence[] finalItems = items;
                    final CharSequence[] finalValues = value;
                    alertDialog.setSingleChoiceItems(items, int_IdType, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            et_id_type.setText(finalItems[which].toString().replace("[\"", "").replace("\"]", ""));
                            choosed_IdType = finalValues[which].toString();
                            int_IdType = which;

                        }
                    });
                    alertDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Both contact-type pickers draw from the same contact-type list but keep separate codes
        // and indexes.
        et_contact1_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    CharSequence[] items = null;
                    CharSequence[] value = null;
                    if (ja_conType.length() > 0) {
                        items = new CharSequence[ja_conType.length()];
                        value = new CharSequence[ja_conType.length()];
                        for (int i = 0; i < ja_conType.length(); i++) {
                            items[i] = ja_conType.getJSONObject(i).getString("label").toString();
                            value[i] = ja_conType.getJSONObject(i).getString("value").toString();
                        }
                    }

                    MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(eResidentUpdateContentActivity.this);
                    alertDialog.setTitle("Type");
                    final CharSequence[] finalItems = items;
                    final CharSequence[] finalValues = value;
                    alertDialog.setSingleChoiceItems(items, int_Contact1Type, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            et_contact1_type.setText(finalItems[which].toString().replace("[\"", "").replace("\"]", ""));
                            choosed_Contact1Type = finalValues[which].toString();
                            int_Contact1Type = which;
                        }
                    });
                    alertDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Second contact type; its choice is independent of the first, so both may hold the same
        // code.
        et_contact2_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    CharSequence[] items = null;
                    CharSequence[] value = null;
                    if (ja_conType.length() > 0) {
                        items = new CharSequence[ja_conType.length()];
                        value = new CharSequence[ja_conType.length()];
                        for (int i = 0; i < ja_conType.length(); i++) {
                            items[i] = ja_conType.getJSONObject(i).getString("label").toString();
                            value[i] = ja_conType.getJSONObject(i).getString("value").toString();
                        }
                    }

                    MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(eResidentUpdateContentActivity.this);
                    alertDialog.setTitle("Type");
                    final CharSequence[] finalItems = items;
                    final CharSequence[] finalValues = value;
                    alertDialog.setSingleChoiceItems(items, int_Contact2Type, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            et_contact2_type.setText(finalItems[which].toString().replace("[\"", "").replace("\"]", ""));
                            choosed_Contact2Type = finalValues[which].toString();
                            int_Contact2Type = which;

                        }
                    });
                    alertDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds the Tenant section: like init_Resident but without relationship and with tenancy
     * start and end dates, and the ID type decides the ID-number hint and info icon.
     */
    private void init_Tenant() {
        JA_relation = new JSONArray();
        JSONArray JA_salution = new JSONArray();
        JSONArray JA_idType = new JSONArray();
        JSONArray JA_conType = new JSONArray();

        et_dateStart = findViewById(R.id.et_dateStart);
        et_dateStart.setText("");
        et_dateEnd = findViewById(R.id.et_dateEnd);
        et_dateEnd.setText("");

        et_salution = findViewById(R.id.et_salution);
        et_salution.setText("");
        et_name = findViewById(R.id.et_name);
        et_name.setText("");
        et_contact1_type = findViewById(R.id.et_contact1_type);
        et_contact1_type.setText("");
        et_contact2_type = findViewById(R.id.et_contact2_type);
        et_contact2_type.setText("");
        et_id_type = findViewById(R.id.et_id_type);
        et_id_type.setText("");
        et_id_no = findViewById(R.id.et_id_no);
        et_id_no.setText("");
        et_contact1 = findViewById(R.id.et_contact1);
        et_contact1.setText("");
        et_contact2 = findViewById(R.id.et_contact2);
        et_contact2.setText("");

        et_dateStart.setEnabled(bln_Edit);
        et_dateEnd.setEnabled(bln_Edit);
        et_salution.setEnabled(bln_Edit);
        et_name.setEnabled(bln_Edit);
        et_contact1_type.setEnabled(bln_Edit);
        et_contact2_type.setEnabled(bln_Edit);
        et_id_type.setEnabled(false);
        et_id_no.setEnabled(false);
        et_contact1.setEnabled(bln_Edit);
        et_contact2.setEnabled(bln_Edit);

        // Pickers open at today's date, not at the record's tenancy dates, until the user picks
        // one.
        myCalendar_Start = Calendar.getInstance();
        date_Start = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // monthOfYear is zero-based, which matches Calendar.MONTH, so it is stored without
                // adjustment.
                myCalendar_Start.set(Calendar.YEAR, year);
                myCalendar_Start.set(Calendar.MONTH, monthOfYear);
                myCalendar_Start.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // Choosing a start date also resets the end date to one year later.
                updateArrival_Date();
            }
        };

        myCalendar_End = Calendar.getInstance();
        date_End = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar_End.set(Calendar.YEAR, year);
                myCalendar_End.set(Calendar.MONTH, monthOfYear);
                myCalendar_End.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // Choosing an end date changes only the end date.
                updateLabel_D();
            }
        };

        // Same lookup loading as init_Resident; an empty cache leaves every list empty.
        String str = mainDelegate.function.getData("LOOKUP");

        if (!str.equals("")) {
            try {
                JSONObject jo = new JSONObject(str);
                if (jo.has("Data"))
                    jo = jo.getJSONObject("Data");

                if (jo.has("occupant_unit_relationships"))
                    JA_relation = jo.getJSONArray("occupant_unit_relationships");

                if (jo.has("salutation"))
                    JA_salution = jo.getJSONArray("salutation");

                if (jo.has("occupant_unit_id_no_types"))
                    JA_idType = jo.getJSONArray("occupant_unit_id_no_types");

                if (jo.has("occupant_unit_contact_types"))
                    JA_conType = jo.getJSONArray("occupant_unit_contact_types");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        final JSONArray ja_salution = JA_salution;
        final JSONArray ja_idType = JA_idType;
        final JSONArray ja_conType = JA_conType;

        try {
            if (JO_Data.has("contact_type_1")) {
                et_contact1_type.setText(JO_Data.getString("contact_type_1"));
                for (int i = 0; i < JA_conType.length(); i++) {
                    if (JA_conType.getJSONObject(i).getString("value").equals(JO_Data.getString("contact_type_1"))) {
                        et_contact1_type.setText(JA_conType.getJSONObject(i).getString("label"));
                        int_Contact1Type = i;
                        choosed_Contact1Type = JO_Data.getString("contact_type_1");
                    }
                }
            }
            if (JO_Data.has("contact_type_1")) {
                et_contact1_type.setText(JO_Data.getString("contact_type_1"));
                for (int i = 0; i < JA_conType.length(); i++) {
                    if (JA_conType.getJSONObject(i).getString("value").equals(JO_Data.getString("contact_type_1"))) {
                        et_contact1_type.setText(JA_conType.getJSONObject(i).getString("label"));
                        int_Contact1Type = i;
                        choosed_Contact1Type = JO_Data.getString("contact_type_1");
                    }
                }
            }


            if (JO_Data.has("contact_value_1"))
                et_contact1.setText(JO_Data.getString("contact_value_1"));

            if (JO_Data.has("contact_type_2")) {
                et_contact2_type.setText(JO_Data.getString("contact_type_2"));
                for (int i = 0; i < JA_conType.length(); i++) {
                    if (JA_conType.getJSONObject(i).getString("value").equals(JO_Data.getString("contact_type_2"))) {
                        et_contact2_type.setText(JA_conType.getJSONObject(i).getString("label"));
                        int_Contact2Type = i;
                        choosed_Contact2Type = JO_Data.getString("contact_type_2");
                    }
                }
            }


            if (JO_Data.has("contact_value_2"))
                et_contact2.setText(JO_Data.getString("contact_value_2"));


            if (JO_Data.has("id_no_type")) {
                et_id_type.setText(JO_Data.getString("id_no_type"));
                for (int i = 0; i < JA_idType.length(); i++) {
                    if (JA_idType.getJSONObject(i).getString("value").equals(JO_Data.getString("id_no_type"))) {
                        // When the stored ID type's label is "NRIC", the info icon and the dashed
                        // hint appear; any other label hides the icon and uses a plain hint.
                        String strIDType = JA_idType.getJSONObject(i).getString("label");
                        et_id_type.setText(strIDType);
                        if (strIDType.equals("NRIC")) {
                            img_Info.setVisibility(View.VISIBLE);
                            et_id_no.setHint("eg. xxxx-xx-xxxx");
                        } else {
                            img_Info.setVisibility(View.GONE);
                            et_id_no.setHint("No");
                        }
                        int_IdType = i;
                        choosed_IdType = JO_Data.getString("id_no_type");
                    }
                }
            }

            if (JO_Data.has("id_no_value"))
                et_id_no.setText(JO_Data.getString("id_no_value"));

            if (JO_Data.has("full_name"))
                et_name.setText(JO_Data.getString("full_name"));

            if (JO_Data.has("salutation")) {
                et_salution.setText(JO_Data.getString("salutation"));
                for (int i = 0; i < JA_salution.length(); i++) {
                    if (JA_salution.getJSONObject(i).getString("value").equals(JO_Data.getString("salutation"))) {
                        et_salution.setText(JA_salution.getJSONObject(i).getString("label"));
                        int_Salutation = i;
                    }
                }
                choosed_Salutation = JO_Data.getString("salutation");
            }

            // Stored dates are parsed from "yyyy-MM-dd hh:mm:ss" into "dd MMM yyyy" for display.
            // Empty or missing dates leave the field blank, which the submit check rejects for
            // tenants.
            if (JO_Data.has("tenancy_start_date") && !JO_Data.getString("tenancy_start_date").equals("")) {
                et_dateStart.setText(mainDelegate.function.parseDate(JO_Data.getString("tenancy_start_date"), "yyyy-MM-dd hh:mm:ss", "dd MMM yyyy"));
                // strStart takes the display form; requestUPDATE_ERESIDENT converts it back to
                // "yyyy-MM-dd" before sending.
                strStart = et_dateStart.getText().toString();
            }


            if (JO_Data.has("tenancy_end_date") && !JO_Data.getString("tenancy_end_date").equals("")) {
                et_dateEnd.setText(mainDelegate.function.parseDate(JO_Data.getString("tenancy_end_date"), "yyyy-MM-dd hh:mm:ss", "dd MMM yyyy"));
                strEnd = et_dateEnd.getText().toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        et_dateStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Opens at the start calendar's current date, styled by the app's dialog
                    // theme, and reports the pick to date_Start.
                    DatePickerDialog dpd = new DatePickerDialog(eResidentUpdateContentActivity.this,
                            R.style.my_dialog_theme, date_Start,
                            myCalendar_Start.get(Calendar.YEAR), myCalendar_Start
                            .get(Calendar.MONTH), myCalendar_Start.get(Calendar.DAY_OF_MONTH));
                    // The minimum is one second before now, so today stays selectable while
                    // earlier days are blocked.
                    dpd.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                    dpd.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        et_dateEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    DatePickerDialog dpd = new DatePickerDialog(eResidentUpdateContentActivity.this,
                            R.style.my_dialog_theme, date_End,
                            myCalendar_End.get(Calendar.YEAR), myCalendar_End
                            .get(Calendar.MONTH), myCalendar_End.get(Calendar.DAY_OF_MONTH));
                    // End dates are limited to today onwards but not to dates after the start.
                    dpd.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                    dpd.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        et_salution.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    CharSequence[] items = null;
                    CharSequence[] value = null;
                    if (ja_salution.length() > 0) {
                        items = new CharSequence[ja_salution.length()];
                        value = new CharSequence[ja_salution.length()];
                        for (int i = 0; i < ja_salution.length(); i++) {
                            items[i] = ja_salution.getJSONObject(i).getString("label").toString();
                            value[i] = ja_salution.getJSONObject(i).getString("value").toString();
                        }
                    }

                    MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(eResidentUpdateContentActivity.this);
                    alertDialog.setTitle("Type");
                    final CharSequence[] finalItems = items;
                    final CharSequence[] finalValues = value;
                    // The tenant salutation picker always opens with nothing checked and does not
                    // update int_Salutation.
                    alertDialog.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            et_salution.setText(finalItems[which].toString().replace("[\"", "").replace("\"]", ""));
                            choosed_Salutation = finalValues[which].toString();

                        }
                    });
                    alertDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        et_id_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    CharSequence[] items = null;
                    CharSequence[] value = null;
                    if (ja_idType.length() > 0) {
                        items = new CharSequence[ja_idType.length()];
                        value = new CharSequence[ja_idType.length()];
                        for (int i = 0; i < ja_idType.length(); i++) {
                            items[i] = ja_idType.getJSONObject(i).getString("label").toString();
                            value[i] = ja_idType.getJSONObject(i).getString("value").toString();
                        }
                    }

                    MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(eResidentUpdateContentActivity.this);
                    alertDialog.setTitle("Type");
                    final CharSequence[] finalItems = items;
                    final CharSequence[] finalValues = value;
                    alertDialog.setSingleChoiceItems(items, int_IdType, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Changing the ID type clears the ID number, since a number entered
                            // for one type would not fit another type's format.
                            String strType = finalItems[which].toString().replace("[\"", "").replace("\"]", "");
                            et_id_type.setText(strType);
                            // The NRIC label turns on the info icon, whose tap shows the expected
                            // pattern.
                            if (strType.equals("NRIC")) {
                                img_Info.setVisibility(View.VISIBLE);
                                et_id_no.setHint("eg. xxxx-xx-xxxx");
                                et_id_no.setText("");
                            } else {
                                img_Info.setVisibility(View.GONE);
                                et_id_no.setHint("No");
                                et_id_no.setText("");
                            }
                            choosed_IdType = finalValues[which].toString();
                            int_IdType = which;

                        }
                    });
                    alertDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        et_contact1_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    CharSequence[] items = null;
                    CharSequence[] value = null;
                    if (ja_conType.length() > 0) {
                        items = new CharSequence[ja_conType.length()];
                        value = new CharSequence[ja_conType.length()];
                        for (int i = 0; i < ja_conType.length(); i++) {
                            items[i] = ja_conType.getJSONObject(i).getString("label").toString();
                            value[i] = ja_conType.getJSONObject(i).getString("value").toString();
                        }
                    }

                    MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(eResidentUpdateContentActivity.this);
                    alertDialog.setTitle("Type");
                    final CharSequence[] finalItems = items;
                    final CharSequence[] finalValues = value;
                    alertDialog.setSingleChoiceItems(items, int_Contact1Type, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            et_contact1_type.setText(finalItems[which].toString().replace("[\"", "").replace("\"]", ""));
                            choosed_Contact1Type = finalValues[which].toString();
                            int_Contact1Type = which;
                        }
                    });
                    alertDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        et_contact2_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    CharSequence[] items = null;
                    CharSequence[] value = null;
                    if (ja_conType.length() > 0) {
                        items = new CharSequence[ja_conType.length()];
                        value = new CharSequence[ja_conType.length()];
                        for (int i = 0; i < ja_conType.length(); i++) {
                            items[i] = ja_conType.getJSONObject(i).getString("label").toString();
                            value[i] = ja_conType.getJSONObject(i).getString("value").toString();
                        }
                    }

                    MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(eResidentUpdateContentActivity.this);
                    alertDialog.setTitle("Type");
                    final CharSequence[] finalItems = items;
                    final CharSequence[] finalValues = value;
                    alertDialog.setSingleChoiceItems(items, int_Contact2Type, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            et_contact2_type.setText(finalItems[which].toString().replace("[\"", "").replace("\"]", ""));
                            choosed_Contact2Type = finalValues[which].toString();
                            int_Contact2Type = which;

                        }
                    });
                    alertDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Loads the role and e-mail error lists from the cached lookup, attaches the role picker and
     * installs the watcher that rebuilds the form whenever the type text changes.
     */
    private void setTypeItem() {
        String str = mainDelegate.function.getData("LOOKUP");
        if (!str.equals("")) {
            try {
                JSONObject jo = new JSONObject(str);
                if (jo.has("Data"))
                    jo = jo.getJSONObject("Data");
                // Roles drive the type picker and the match in init; error codes drive the e-mail
                // message.
                if (jo.has("occupant_unit_roles"))
                    JA_roles = jo.getJSONArray("occupant_unit_roles");

                if (jo.has("occupant_unit_err_codes"))
                    JA_error = jo.getJSONArray("occupant_unit_err_codes");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The type field is disabled in init, so this picker only opens if the field is enabled
        // elsewhere.
        et_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    CharSequence[] items = null;
                    CharSequence[] value = null;
                    if (JA_roles.length() > 0) {
                        items = new CharSequence[JA_roles.length()];
                        value = new CharSequence[JA_roles.length()];
                        for (int i = 0; i < JA_roles.length(); i++) {
                            items[i] = JA_roles.getJSONObject(i).getString("label").toString();
                            value[i] = JA_roles.getJSONObject(i).getString("value").toString();
                        }
                    }

                    MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(eResidentUpdateContentActivity.this);
                    alertDialog.setTitle("Type");
                    final CharSequence[] finalItems = items;
                    final CharSequence[] finalValues = value;
                    // Preselects the current role; init sets int_type after the watcher has reset
                    // it, so the record's role is checked.
                    alertDialog.setSingleChoiceItems(items, int_type, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            et_type.setText(finalItems[which].toString().replace("[\"", "").replace("\"]", ""));
                            // choosed_Type holds the role code, which decides the submit checks
                            // and the request body; the label text decides which section is shown.
                            choosed_Type = finalValues[which].toString();
                            int_type = which;

                        }
                    });
                    alertDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Fires on every change of the type text, including the programmatic setText in init, so
        // setting the label alone is enough to build the right section.
        et_type.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // a new type clears previous selections and shows the matching section
                choosed_Relation = choosed_Salutation = choosed_IdType = choosed_Contact1Type = choosed_Contact2Type = strStart = strEnd = "";
                int_type = int_Relation = int_Salutation = int_IdType = int_Contact1Type = int_Contact2Type = int_individual = -1;
                // Sections are picked by the role label text; a label outside these four shows no
                // section.
                switch (s.toString()) {
                    case "Resident":
                        ll_joint2.setVisibility(View.GONE);
                        ll_ResidentAndTenant.setVisibility(View.VISIBLE);
                        ll_tenant.setVisibility(View.GONE);
                        ll_Resident.setVisibility(View.VISIBLE);
                        ll_pdpa.setVisibility(View.VISIBLE);

                        // The terms checkbox section shows only in edit mode; the VISIBLE set just
                        // above is always overridden by this choice.
                        if (bln_Edit)
                            ll_pdpa.setVisibility(View.VISIBLE);
                        else
                            ll_pdpa.setVisibility(View.GONE);

                        // Fills the resident section from the record after the resets above, so
                        // values come from the record, not from earlier picks.
                        init_Resident();
                        break;
                    case "Tenant":
                        ll_joint2.setVisibility(View.GONE);
                        ll_ResidentAndTenant.setVisibility(View.VISIBLE);
                        ll_tenant.setVisibility(View.VISIBLE);
                        ll_Resident.setVisibility(View.GONE);
                        ll_pdpa.setVisibility(View.VISIBLE);

                        if (bln_Edit)
                            ll_pdpa.setVisibility(View.VISIBLE);
                        else
                            ll_pdpa.setVisibility(View.GONE);

                        init_Tenant();
                        break;
                    // Joint and RTO labels share the buyer picker section and both call
                    // init_Joint.
                    case "Joint":
                        ll_joint2.setVisibility(View.VISIBLE);
                        ll_ResidentAndTenant.setVisibility(View.GONE);
                        ll_tenant.setVisibility(View.GONE);
                        ll_Resident.setVisibility(View.GONE);
                        ll_pdpa.setVisibility(View.VISIBLE);

                        if (bln_Edit)
                            ll_pdpa.setVisibility(View.VISIBLE);
                        else
                            ll_pdpa.setVisibility(View.GONE);

                        init_Joint();
                        break;
                    case "RTO (Rent To Own)":
                        ll_joint2.setVisibility(View.VISIBLE);
                        ll_ResidentAndTenant.setVisibility(View.GONE);
                        ll_tenant.setVisibility(View.GONE);
                        ll_Resident.setVisibility(View.GONE);
                        ll_pdpa.setVisibility(View.VISIBLE);

                        if (bln_Edit)
                            ll_pdpa.setVisibility(View.VISIBLE);
                        else
                            ll_pdpa.setVisibility(View.GONE);

                        init_Joint();
                        break;
                    // Unknown labels hide the section containers; ll_Resident keeps whatever
                    // visibility it had.
                    default:
                        ll_joint2.setVisibility(View.GONE);
                        ll_ResidentAndTenant.setVisibility(View.GONE);
                        ll_tenant.setVisibility(View.GONE);

                        ll_pdpa.setVisibility(View.VISIBLE);
                        if (bln_Edit)
                            ll_pdpa.setVisibility(View.VISIBLE);
                        else
                            ll_pdpa.setVisibility(View.GONE);

                        break;
                }
            }
        });

    }


    /**
     * Handles a new start date: formats it, sets the end calendar to the same moment plus one year
     * and shows both. Calendar.add keeps day and month, so a 29 February start becomes 28 February
     * of the next year.
     */
    private void updateArrival_Date() {
        // Formats with the device locale, so month abbreviations follow the device language;
        // parseDate later reads this same "dd MMM yyyy" pattern.
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        strStart = format.format(myCalendar_Start.getTime());
        // tenancy end defaults to one year after the start date
        myCalendar_End.setTimeInMillis(myCalendar_Start.getTimeInMillis());
        myCalendar_End.add(Calendar.YEAR, 1);
        strEnd = format.format(myCalendar_End.getTime());
        et_dateStart.setText(strStart);
        et_dateEnd.setText(strEnd);
    }

    /**
     * Formats the chosen end date into the field and keeps the same text in strEnd for the
     * request.
     */
    private void updateLabel_D() {
        Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        et_dateEnd.setText(format.format(myCalendar_End.getTime()));
        strEnd = et_dateEnd.getText().toString();
    }


    /**
     * Handles the delete icon, the info icon, the main button and the two status toggles; the
     * loading overlay also routes here but matches no case.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_del:
                // Removal needs the "Delete" right on "FACT_MGMT"; without it a blocking alert is
                // shown and nothing is sent.
                if (mainDelegate.ResidentACLsChecking(eResidentUpdateContentActivity.this, "FACT_MGMT", "Delete")) {
                    mainDelegate.alertDialog2(eResidentUpdateContentActivity.this, "Alert", "Confirm to remove eResident?", "Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removal is sent only with a network connection; the overlay is shown
                            // before the request so it stays up until onTaskDone or onError hides
                            // it.
                            if (mainDelegate.function.isConnect(eResidentUpdateContentActivity.this)) {
                                showLoading();
                                requestREMOVE_ERESIDENT();
                            } else
                                mainDelegate.function.noConnection(eResidentUpdateContentActivity.this, 2);
                        }
                    }, "Cancel", null);
                } else {
                    mainDelegate.alertDialog1(eResidentUpdateContentActivity.this, "Alert", getString(R.string.block), "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
                break;
            case R.id.img_Info:
                // The info icon shows the expected NRIC pattern.
                mainDelegate.alertDialog(eResidentUpdateContentActivity.this, "e.g. xxxxxx-xx-xxxx");
                break;
            case R.id.btn_add:
                // First press: with the "Update" right on "OCCP_MGMT", switches to edit mode and
                // rebuilds the screen; without it, shows a blocking alert.
                if (!bln_Edit) {
                    if (mainDelegate.ResidentACLsChecking(eResidentUpdateContentActivity.this, "OCCP_MGMT", "Update")) {
                        bln_Edit = true;
                        str_btn = "Submit";
                        // The status toggles get their listeners only here, so in view mode
                        // tapping them does nothing.
                        tv_disable = findViewById(R.id.tv_disable);
                        tv_disable.setOnClickListener(this);
                        tv_enable = findViewById(R.id.tv_enable);
                        tv_enable.setOnClickListener(this);
                        // Rebuilding now reloads the type label, which fires the watcher again and
                        // rebuilds the section with fields enabled and the terms box visible.
                        init();
                    } else {
                        mainDelegate.alertDialog1(eResidentUpdateContentActivity.this, "Alert", getString(R.string.block), "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }
                } else {
                    // Second press: nothing is sent until a role code is chosen; then the checks
                    // for that role run.
                    if (!choosed_Type.equals("")) {
                        boolean bln_pass = true;
                        // Matches lower-cased role codes, so the codes must be these words for a
                        // role's checks to apply; other codes only need the terms box.
                        switch (choosed_Type.toLowerCase()) {
                            case "rto":
                            case "joint":
                                // The terms box is always checked first; only then are the fields
                                // checked, and each else-if chain shows just the first failing
                                // rule.
                                if (!cb_checkbox.isChecked()) {
                                    mainDelegate.alertDialog(eResidentUpdateContentActivity.this, "Please read the terms and conditions carefully, then tick the checkbox to agree in order to proceed.\nThank you.");
                                    bln_pass = false;
                                } else {
                                    if (et_individual.getText().toString().equals("")) {
                                        mainDelegate.alertDialog(eResidentUpdateContentActivity.this, "Individual can not be empty.");
                                        bln_pass = false;
                                    }
                                }
                                break;
                            case "resident":
                                if (!cb_checkbox.isChecked()) {
                                    mainDelegate.alertDialog(eResidentUpdateContentActivity.this, "Please read the terms and conditions carefully, then tick the checkbox to agree in order to proceed.\nThank you.");
                                    bln_pass = false;
                                } else {
                                    if (et_relation.getText().toString().equals("")) {
                                        mainDelegate.alertDialog(eResidentUpdateContentActivity.this, "Relationshop can not be empty.");
                                        bln_pass = false;
                                    } else if (et_name.getText().toString().equals("")) {
                                        mainDelegate.alertDialog(eResidentUpdateContentActivity.this, "Full Name can not be empty.");
                                        bln_pass = false;
                                    } else if (et_id_type.getText().toString().equals("")) {
                                        mainDelegate.alertDialog(eResidentUpdateContentActivity.this, "ID type can not be empty.");
                                        bln_pass = false;
                                    } else if (et_id_no.getText().toString().equals("")) {
                                        mainDelegate.alertDialog(eResidentUpdateContentActivity.this, "ID No can not be empty.");
                                        bln_pass = false;
                                    } else if (et_id_type.getText().toString().equals("NRIC")) {
                                        String strCheck = et_id_no.getText().toString();
                                        boolean bln = false;
                                        if (strCheck.contains("-")) {
                                            String[] check = strCheck.split("-");
                                            if (check.length == 3) {
                                                if (check[0].length() == 6 && check[1].length() == 2 && check[2].length() == 4)
                                                    if (mainDelegate.isNumber(check[0]) && mainDelegate.isNumber(check[1]) && mainDelegate.isNumber(check[2]))
                                                        bln = true;
                                            }
                                        }
                                        if (!bln) {
                                            bln_pass = false;
                                            mainDelegate.alertDialog(eResidentUpdateContentActivity.this, "Please ensure that ID No format is valid.");
                                        }
                                    }
                                }
                                break;
                            case "tenant":
                                if (!cb_checkbox.isChecked()) {
                                    mainDelegate.alertDialog(eResidentUpdateContentActivity.this, "Please read the terms and conditions carefully, then tick the checkbox to agree in order to proceed.\nThank you.");
                                    bln_pass = false;
                                } else {
                                    if (et_name.getText().toString().equals("")) {
                                        mainDelegate.alertDialog(eResidentUpdateContentActivity.this, "Full Name can not be empty.");
                                        bln_pass = false;
                                    } else if (et_id_type.getText().toString().equals("")) {
                                        mainDelegate.alertDialog(eResidentUpdateContentActivity.this, "ID type can not be empty.");
                                        bln_pass = false;
                                    } else if (et_id_no.getText().toString().equals("")) {
                                        mainDelegate.alertDialog(eResidentUpdateContentActivity.this, "ID No can not be empty.");
                                        bln_pass = false;
                                    } else if (et_dateStart.getText().toString().equals("")) {
                                        mainDelegate.alertDialog(eResidentUpdateContentActivity.this, "Tenancy start date can not be empty.");
                                        bln_pass = false;
                                    } else if (et_dateEnd.getText().toString().equals("")) {
                                        mainDelegate.alertDialog(eResidentUpdateContentActivity.this, "Tenancy end date can not be empty.");
                                        bln_pass = false;
                                    } else if (et_id_type.getText().toString().equals("NRIC")) {
                                        String strCheck = et_id_no.getText().toString();
                                        boolean bln = false;
                                        if (strCheck.contains("-")) {
                                            String[] check = strCheck.split("-");
                                            if (check.length == 3) {
                                                if (check[0].length() == 6 && check[1].length() == 2 && check[2].length() == 4)
                                                    bln = true;
                                            }
                                        }
                                        if (!bln) {
                                            bln_pass = false;
                                            mainDelegate.alertDialog(eResidentUpdateContentActivity.this, "Please ensure that ID No format is valid.");
                                        }

                                    }
                                }
                                break;
                            default:
                                if (!cb_checkbox.isChecked()) {
                                    mainDelegate.alertDialog(eResidentUpdateContentActivity.this, "Please read the terms and conditions carefully, then tick the checkbox to agree in order to proceed.\nThank you.");
                                    bln_pass = false;
                                }
                                break;
                        }

                        // The update is sent only when every check passed and a connection exists;
                        // the overlay goes up first and is cleared by the reply callbacks.
                        if (bln_pass) {
                            if (mainDelegate.function.isConnect(eResidentUpdateContentActivity.this)) {
                                showLoading();
                                requestUPDATE_ERESIDENT();
                            } else
                                mainDelegate.function.noConnection(eResidentUpdateContentActivity.this, 2);
                        }
                    } else {
                        mainDelegate.alertDialog(eResidentUpdateContentActivity.this, "Please select type.");
                    }

                }
                break;
            // Highlights the left "enabled" side and records the new status for the next update;
            // nothing is sent until Submit.
            case R.id.tv_enable:
                tv_enable.setBackground(getResources().getDrawable(R.drawable.bg_pending_white_text_left_selected));
                tv_disable.setBackground(getResources().getDrawable(R.drawable.bg_pending_white_text_right));
                strStatus = "enabled";
                break;
            // Highlights the right "disabled" side and records the new status for the next update.
            case R.id.tv_disable:
                tv_enable.setBackground(getResources().getDrawable(R.drawable.bg_pending_white_text_left));
                tv_disable.setBackground(getResources().getDrawable(R.drawable.bg_pending_white_text_right_selected));
                strStatus = "disabled";
                break;
        }
    }

    /**
     * Reads the stored current-property JSON array and takes joint buyers, property id and tenant
     * property id from its first element. Any parse failure is only printed, leaving the defaults
     * in place.
     */
    private void proceessProperty() {
        String strproperty = "";
        try {
            strproperty = mainDelegate.function.getData("CURRENT_PROPERTY");
            if (!strproperty.equals("")) {
                JSONArray jArr = new JSONArray(strproperty);
                if (jArr.length() > 0) {
                    // Only the first property in the array is used; later entries are ignored.
                    JSONObject jobj = new JSONObject(jArr.getJSONObject(0).toString());
                    // buyers_info is read as an object only when it is present, non-empty and not
                    // the text "[]", since an empty array would not parse as an object.
                    if (jobj.has("buyers_info") && !jobj.getString("buyers_info").equals("") && !jobj.getString("buyers_info").equals("[]")) {
                        JSONObject array = jobj.getJSONObject("buyers_info");
                        // joint_buyers replaces the empty default only when it has at least one
                        // entry.
                        if (array.has("joint_buyers"))
                            if (array.getJSONArray("joint_buyers").length() > 0)
                                JA_individual = array.getJSONArray("joint_buyers");
                    }
                    if (jobj.has("property_id"))
                        strProperty_id = jobj.getString("property_id");

                    // tenant_property_id is sent with both the update and the remove request.
                    if (jobj.has("tenant_property_id"))
                        strTenant_property_id = jobj.getString("tenant_property_id");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the update body and posts it to the endpoint named "UPDATE_ERESIDENT". The body
     * always carries every key; fields that do not apply to the chosen role are sent as "".
     */
    private void requestUPDATE_ERESIDENT() {
        // With an empty token no request is built or sent.
        if (!mainDelegate.TOKEN.equals("")) {
            try {
                JSONObject object = new JSONObject();
                object.put("api_token", mainDelegate.TOKEN);
                object.put("tenant_property_id", strTenant_property_id);
                object.put("occupant_unit_id", strOccupant_unit_id);
                object.put("occupant_email", et_email.getText().toString());
                object.put("role", choosed_Type);
                object.put("status", strStatus);
                object.put("imei", "");

                // Role codes are matched in lower case, the same way as in the submit checks, so
                // each role's fields land in the body that passed its checks.
                switch (choosed_Type.toLowerCase()) {
                    case "joint":
                    case "rto":
                        object.put("relationship", "");
                        object.put("salutation", "");
                        // For joint and RTO roles only the chosen buyer's name is sent, with the
                        // buyer's e-mail already in occupant_email.
                        object.put("full_name", et_individual.getText().toString());
                        object.put("id_no_type", "");
                        object.put("id_no_value", "");
                        object.put("contact_type_1", "");
                        object.put("contact_value_1", "");
                        object.put("contact_type_2", "");
                        object.put("contact_value_2", "");
                        object.put("tenancy_start_date", "");
                        object.put("tenancy_end_date", "");
                        break;
                    case "resident":
                        object.put("relationship", choosed_Relation);
                        object.put("salutation", choosed_Salutation);
                        object.put("full_name", et_name.getText().toString());
                        object.put("id_no_type", choosed_IdType);
                        object.put("id_no_value", et_id_no.getText().toString());
                        object.put("contact_type_1", choosed_Contact1Type);
                        object.put("contact_value_1", et_contact1.getText().toString());
                        object.put("contact_type_2", choosed_Contact2Type);
                        object.put("contact_value_2", et_contact2.getText().toString());
                        object.put("tenancy_start_date", "");
                        object.put("tenancy_end_date", "");
                        break;
                    case "tenant":
                        object.put("relationship", "");
                        // Display dates are converted back from "dd MMM yyyy" to "yyyy-MM-dd"; the
                        // pattern must match the one used when the dates were shown.
                        object.put("tenancy_start_date", mainDelegate.function.parseDate(strStart, "dd MMM yyyy", "yyyy-MM-dd"));
                        object.put("tenancy_end_date", mainDelegate.function.parseDate(strEnd, "dd MMM yyyy", "yyyy-MM-dd"));
                        object.put("salutation", choosed_Salutation);
                        object.put("full_name", et_name.getText().toString());
                        object.put("id_no_type", choosed_IdType);
                        object.put("id_no_value", et_id_no.getText().toString());
                        object.put("contact_type_1", choosed_Contact1Type);
                        object.put("contact_value_1", et_contact1.getText().toString());
                        object.put("contact_type_2", choosed_Contact2Type);
                        object.put("contact_value_2", et_contact2.getText().toString());
                        break;
                    default:
                        object.put("relationship", "");
                        object.put("salutation", "");
                        object.put("full_name", "");
                        object.put("id_no_type", "");
                        object.put("id_no_value", "");
                        object.put("contact_type_1", "");
                        object.put("contact_value_1", "");
                        object.put("contact_type_2", "");
                        object.put("contact_value_2", "");
                        object.put("tenancy_start_date", "");
                        object.put("tenancy_end_date", "");
                        break;
                }

                // The endpoint name comes from htAppInfo, and onTaskDone tells replies apart by
                // comparing functionName with these same htAppInfo entries.
                new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("UPDATE_ERESIDENT").toString(), object, this).execute();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the token and the two ids to the endpoint named "REMOVE_ERESIDENT"; unlike the update,
     * it does not check for an empty token first.
     */
    private void requestREMOVE_ERESIDENT() {
        try {
            JSONObject object = new JSONObject();
            object.put("api_token", mainDelegate.TOKEN);
            object.put("tenant_property_id", strTenant_property_id);
            object.put("occupant_unit_id", strOccupant_unit_id);
            new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("REMOVE_ERESIDENT").toString(), object, this).execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reply handling in order: hide the overlay, skip everything on "noprocess", show a top-level
     * "error", and when "Data" is present check AppData for session-expiry codes before running
     * the endpoint-specific branch.
     */
    @Override
    public void onTaskDone(String functionName, String response) {
        try {
            // The overlay is hidden before parsing so a malformed reply cannot leave the screen
            // blocked.
            dismissLoading();
            boolean sts = true;
            JSONObject jsnobject = new JSONObject(response);

            // A "noprocess" key stops all handling without any dialog.
            if (jsnobject.has("noprocess"))
                sts = false;

            if (sts) {
                // A top-level "error" is shown as a non-cancelable alert and none of the "Data"
                // handling runs.
                if (jsnobject.has("error")) {
                    MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(this);
                    alertDialog.setTitle("Alert");
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage(jsnobject.get("error").toString());
                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                } else if (jsnobject.has("Data")) {
                    // Only replies carrying "Data" reach the session check and the per-endpoint
                    // branches; a reply with neither "error" nor "Data" does nothing.
                    JSONObject jObject = new JSONObject(response);
                    if (jObject.has("AppData")) {
                        // AppData is read as text and parsed again, so it is accepted whether it
                        // arrives as a nested object or as a JSON string.
                        JSONObject jObjectTopUp = new JSONObject(jObject.getString("AppData"));
                        if (jObjectTopUp.has("error_code")) {
                            if (jObjectTopUp.get("error_code").toString().length() > 0) {
                                // Codes 22, 401 and 21 clear the stored login. A dialog and logout
                                // follow whether or not AppData carries "message". In every case
                                // the return skips the per-endpoint handling below.
                                if (jObjectTopUp.get("error_code").toString().equals("22") || jObjectTopUp.get("error_code").toString().equals("401") || jObjectTopUp.get("error_code").toString().equals("21")) {
                                    mainDelegate.function.updateData("CCP_LOGIN", "");
                                    String strm = "";
                                    if (jObjectTopUp.has("message")) {
                                        // "message" is expected to be a JSON array; only its first
                                        // entry is shown.
                                        JSONArray j_message = new JSONArray(jObjectTopUp.get("message").toString());
                                        if (j_message.length() > 0)
                                            strm = j_message.get(0).toString();
                                    }

                                    // Falls back to the session-expired text when the message
                                    // array is missing or empty.
                                    if (strm.equals(""))
                                        strm = getString(R.string.Session_Expired);

                                    mainDelegate.alertDialog1(this, "Alert", strm, "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            mainDelegate.processLogout(null, eResidentUpdateContentActivity.this);
                                        }
                                    });
                                    return;
                                }
                            }
                        }
                    }
                    // Each endpoint's AppData must have "status"; "success" completes the action,
                    // and any other status shows the first message when one exists.
                    if (functionName.equals(mainDelegate.function.htAppInfo.get("UPDATE_ERESIDENT").toString())) {
                        JSONObject jattr = new JSONObject(response);
                        if (jattr.has("AppData")) {
                            JSONObject jobj = new JSONObject(jattr.get("AppData").toString());
                            if (jobj.has("status")) {
                                if (jobj.get("status").toString().equals("success")) {

                                    // Tells the list screen to reload, shows the notice on that
                                    // screen because this one is about to close, then finishes.
                                    mainDelegate.Refresh_eResident = true;
                                    mainDelegate.alertDialog(eResidentActivity.self, "eResident is updated.");
                                    finish();
                                } else if (jobj.has("message")) {
                                    JSONArray ja_msg = new JSONArray(jobj.get("message").toString());
                                    // An empty message array still shows a dialog, with empty
                                    // text.
                                    if (ja_msg.length() > 0)
                                        mainDelegate.alertDialog(eResidentUpdateContentActivity.this, ja_msg.get(0).toString());
                                    else
                                        mainDelegate.alertDialog(eResidentUpdateContentActivity.this, "");
                                }
                            }
                        }
                    } else if (functionName.equals(mainDelegate.function.htAppInfo.get("LOOKUP").toString())) {
                        JSONObject jattr = new JSONObject(response);
                        if (jattr.has("AppData")) {
                            JSONObject jobj = new JSONObject(jattr.get("AppData").toString());
                            if (jobj.has("status")) {
                                if (jobj.get("status").toString().equals("success")) {
                                    // A successful lookup reply is cached in full under "LOOKUP",
                                    // which is the store the section builders and setTypeItem read
                                    // from.
                                    mainDelegate.function.updateData("LOOKUP", response);
                                } else if (jobj.has("message")) {
                                    JSONArray ja_msg = new JSONArray(jobj.get("message").toString());
                                    if (ja_msg.length() > 0)
                                        mainDelegate.alertDialog(eResidentUpdateContentActivity.this, ja_msg.get(0).toString());
                                    else
                                        mainDelegate.alertDialog(eResidentUpdateContentActivity.this, "");
                                }
                            }
                        }
                    } else if (functionName.equals(mainDelegate.function.htAppInfo.get("REMOVE_ERESIDENT").toString())) {
                        JSONObject jattr = new JSONObject(response);
                        if (jattr.has("AppData")) {
                            JSONObject jobj = new JSONObject(jattr.get("AppData").toString());
                            if (jobj.has("status")) {
                                if (jobj.get("status").toString().equals("success")) {
                                    // Same flow as a successful update: flag the list for refresh,
                                    // notify on the list screen and close.
                                    mainDelegate.Refresh_eResident = true;
                                    mainDelegate.alertDialog(eResidentActivity.self, "eResident is removed.");
                                    finish();
                                } else if (jobj.has("message")) {
                                    JSONArray ja_msg = new JSONArray(jobj.get("message").toString());
                                    if (ja_msg.length() > 0)
                                        mainDelegate.alertDialog(eResidentUpdateContentActivity.this, ja_msg.get(0).toString());
                                    else
                                        mainDelegate.alertDialog(eResidentUpdateContentActivity.this, "");
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any parse or handling failure hides the overlay and shows the exception text in a
            // dialog.
            e.printStackTrace();
            dismissLoading();
            mainDelegate.alertDialog(eResidentUpdateContentActivity.this, e.toString());
        }
    }

    /**
     * Network failures hide the overlay and show one of two connection messages.
     */
    @Override
    public void onError(String functionName, String response) {
        dismissLoading();
        // A "500" response text selects the third connection message; every other value selects
        // the first.
        if (response.equals("500")) {
            mainDelegate.alertDialog(eResidentUpdateContentActivity.this, getString(R.string.CONNECTION_ERROR3));
        } else {
            mainDelegate.alertDialog(eResidentUpdateContentActivity.this, getString(R.string.CONNECTION_ERROR1));
        }
    }


    /**
     * Shows the overlay only when it is fully gone; an INVISIBLE overlay is left as it is.
     */
    private void showLoading() {
        if (rl_Loading.getVisibility() == View.GONE)
            rl_Loading.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the overlay only when it is visible, so calling it twice, as the error path in
     * onTaskDone does, is harmless.
     */
    private void dismissLoading() {
        if (rl_Loading.getVisibility() == View.VISIBLE)
            rl_Loading.setVisibility(View.GONE);
    }
}
