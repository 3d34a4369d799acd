/*
 * Collects the details of a new occupant for the current property and submits them through
 * ZRService. init reads the current property from stored data, builds one tappable row per joint
 * buyer and wires the role picker. Choosing a role fires a TextWatcher that clears earlier picks,
 * shows the matching layout sections and calls init_Joint, init_Tenant or init_Resident, which
 * wire that section's pickers from the cached LOOKUP lists. Each picker stores the chosen value in
 * a choosed_ field and its list index in an int_ field, and the tenant section also keeps its
 * dates in strStart and strEnd. Tapping add runs per-role checks, requestADD_ERESIDENT builds the
 * JSON body, and onTaskDone or onError handles the reply and hides the loading overlay that
 * showLoading raised.
 */
package com.galvitia.c2c.eResident;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
 * Serves as its own click listener for the info icon, the add button and the loading overlay, and
 * as the ZRService callback, so replies to requests it starts arrive in onTaskDone or onError on
 * this instance.
 */
public class eResidentContentActivity extends AppCompatActivity implements View.OnClickListener, ZRService.OnTaskDoneListener {

    /**
     * Loading overlay. Giving it a click listener in init makes it clickable, so while it is
     * visible it takes taps itself instead of passing them to the form behind it.
     */
    private RelativeLayout rl_Loading;
    private ImageView img_Back, img_Info;
    /**
     * Form fields. Those for the individual, relation and Resident or Tenant details stay null
     * until the init_ method for that role has found them.
     */
    private EditText et_type, et_individual, et_email, et_relation, et_salution, et_name, et_contact1_type, et_contact2_type, et_id_type, et_id_no, et_contact1, et_contact2;
    private EditText et_dateStart, et_dateEnd;
    private Button btn_add;
    /**
     * Date-set callbacks built in init_Tenant. Each one writes the picked day into its own
     * Calendar and then refreshes the date fields.
     */
    private DatePickerDialog.OnDateSetListener date_Start,date_End;
    /**
     * Calendars behind the tenancy pickers. Both stay null until init_Tenant runs, and
     * updateArrival_Date replaces myCalendar_End with a copy of the start moved one year ahead.
     */
    private Calendar myCalendar_Start = null, myCalendar_End = null;
    private AppDelegate mainDelegate;
    /**
     * Server values of the current picks, sent unchanged in the request. The role TextWatcher
     * resets all of them except choosed_Type to empty whenever the role text changes.
     */
    private String choosed_Type = "", choosed_Relation = "", choosed_Salutation = "", choosed_IdType = "", choosed_Contact1Type = "", choosed_Contact2Type = "";
    /**
     * strStart and strEnd hold the tenancy dates as "dd MMM yyyy" text and are converted to
     * "yyyy-MM-dd" only when the request is built. The two property ids are filled by
     * proceessProperty.
     */
    private String strStart = "", strProperty_id = "", strTenant_property_id = "";
    private String strEnd = "";
    /**
     * Index of the checked item in each picker dialog, passed back to setSingleChoiceItems so a
     * reopened dialog shows the last pick as checked. -1 means no item is checked, which is the
     * state after every role change.
     */
    private int int_type = -1, int_Relation = -1, int_Salutation = -1, int_IdType = -1, int_Contact1Type = -1, int_Contact2Type = -1, int_individual = -1;
    private TextView tv_TenancyDuration_Label;
    /**
     * Sections that the TextWatcher in setTypeItem shows or hides per role. ll_joint2 also
     * receives the joint-buyer rows built in init.
     */
    private LinearLayout ll_link,ll_joint, ll_tenant, ll_Resident, ll_pdpa,ll_ResidentAndTenant,ll_joint2;
    /**
     * Agreement checkbox. The Joint, RTO, Resident and Tenant checks all refuse to submit while it
     * is unticked.
     */
    private CheckBox cb_checkbox;

    /**
     * JA_roles lists the role options from LOOKUP. JA_individual holds the joint buyers of the
     * current property and stays an empty array when there are none.
     */
    private JSONArray JA_roles, JA_individual;
    /**
     * Relationship options. The Resident relation picker reads this field at tap time, so it sees
     * whichever array the latest init_Resident or init_Tenant call stored.
     */
    private JSONArray JA_relation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_e_resident_content);
        // The application object is cast to AppDelegate, which supplies stored data, dialogs,
        // session state, analytics and the service settings used throughout this screen.
        mainDelegate = (AppDelegate) getApplication();
        mainDelegate.activity = this;
        // The default locale and this activity's resource configuration are forced to English
        // before init runs. As a result Locale.getDefault() in the date formatters gives English
        // month abbreviations for "dd MMM yyyy".
        Configuration conf = getResources().getConfiguration();
        Locale locale = new Locale("en");
        Locale.setDefault(locale);
        conf.locale = locale;
        getResources().updateConfiguration(conf, getResources().getDisplayMetrics());

        // init must follow setContentView, because every findViewById call in it needs the
        // inflated layout.
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs an analytics event each time the activity resumes, not only when it is first
        // created.
        mainDelegate.sendFirebaseLogEvent("eResident", "Add eResident");
    }

    /**
     * Finds the shared views, loads the current property, builds the joint-buyer rows and finally
     * wires the role picker. proceessProperty must run before the row loop because it fills
     * JA_individual, which the loop reads. setTypeItem runs last because its watcher toggles the
     * section layouts found above.
     */
    private void init() {

        img_Info = findViewById(R.id.img_Info);
        img_Info.setOnClickListener(this);

        rl_Loading = findViewById(R.id.rl_Loading);
        rl_Loading.setOnClickListener(this);

        tv_TenancyDuration_Label = findViewById(R.id.tv_TenancyDuration_Label);
        tv_TenancyDuration_Label.setTypeface(mainDelegate.getRegular());
        tv_TenancyDuration_Label.setText("Tenancy Duration:");

        // Empty arrays are the starting point, so later length checks still work when the lookup
        // or property data has no such list.
        JA_roles = new JSONArray();
        JA_individual = new JSONArray();

        // Fills JA_individual and the property ids; the joint-buyer loop below depends on this
        // having run.
        proceessProperty();

        img_Back = findViewById(R.id.img_Back);
        img_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the form without sending anything and plays the slide-right animation.
                // overridePendingTransition must come straight after finish to apply to this exit.
                finish();
                overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
            }
        });
        // Swaps in the dark back icon whenever the APP value differs from the one tested here.
        if (!mainDelegate.APP.equals("COMMUDESK")) {
            img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
        }

        ll_joint2 = findViewById(R.id.ll_joint2);

        ll_joint = findViewById(R.id.ll_joint);
        ll_ResidentAndTenant = findViewById(R.id.ll_ResidentAndTenant);
        ll_tenant = findViewById(R.id.ll_tenant);
        ll_Resident = findViewById(R.id.ll_Resident);
        ll_pdpa = findViewById(R.id.ll_pdpa);
        cb_checkbox = findViewById(R.id.cb_checkbox);
        btn_add = findViewById(R.id.btn_add);
        btn_add.setOnClickListener(this);

        et_email = findViewById(R.id.et_email);
        et_type = findViewById(R.id.et_type);

        // Template row from the layout. Its second child supplies the background and layout params
        // that each generated cell copies.
        LinearLayout ll_individual = findViewById(R.id.ll_individual);


        // One selectable row per joint buyer with an email; the name cell's view id is the buyer's index
        if (JA_individual.length() > 0) {
            try {
                if (JA_individual.length() > 0) {
                    final CharSequence[] items1 = new CharSequence[JA_individual.length()];
                    final CharSequence[] values1 = new CharSequence[JA_individual.length()];
                    for (int i = 0; i < JA_individual.length(); i++) {
                        items1[i] = JA_individual.getJSONObject(i).getString("name").toString();
                        if (JA_individual.getJSONObject(i).has("email")) {
                            values1[i] = JA_individual.getJSONObject(i).getString("email").toString();

                            LinearLayout ll_Row = new LinearLayout(this);
                            ll_Row.setLayoutParams(ll_individual.getLayoutParams());
                            // The anonymous listener can only capture an effectively final local,
                            // so the loop index is copied here and each row keeps its own buyer
                            // index.
                            int id = i;
                            ll_Row.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A tap first resets every row's icon to the empty box. Ids
                                    // with no row, such as the index of a buyer without an email,
                                    // give null from findViewById and are skipped.
                                    Drawable icon = getResources().getDrawable(R.drawable.ic_check_box_outline_blank_black_24dp);
                                    icon.setBounds(0, 0, 60, 60);
                                    for (int i = 0; i < JA_individual.length(); i++) {
                                        TextView tv = findViewById(i);
                                        if (tv != null) {
                                            tv.setCompoundDrawables(icon, null, null, null);
                                        }
                                    }
                                    try {
                                        // Then the tapped buyer's name and email fill the fields
                                        // that validation and requestADD_ERESIDENT read, and only
                                        // the tapped cell gets the checked box. For example,
                                        // tapping row 2 after row 0 unchecks row 0 and checks row
                                        // 2.
                                        et_individual.setText(JA_individual.getJSONObject(id).getString("name").toString());
                                        et_email.setText(JA_individual.getJSONObject(id).getString("email").toString());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    TextView tv = findViewById(id);
                                    Drawable icon1 = getResources().getDrawable(R.drawable.ic_check_box_black_24dp);
                                    icon1.setBounds(0, 0, 60, 60);
                                    tv.setCompoundDrawables(icon1, null, null, null);
                                }
                            });
                            TextView ll_Row_child = new TextView(this);
                            // Both cells reuse the template's second-child LayoutParams with
                            // weight set to 1, so each cell takes an equal share of any spare
                            // width in the row.
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ll_individual.getChildAt(1).getLayoutParams();
                            layoutParams.weight = 1;
                            // This id is the one the row listeners look up with findViewById(i)
                            // when they swap the icons.
                            ll_Row_child.setId(i);
                            ll_Row_child.setLayoutParams(layoutParams);
                            ll_Row_child.setTextSize(14);
                            ll_Row_child.setGravity(Gravity.CENTER);
                            ll_Row_child.setBackground(ll_individual.getChildAt(1).getBackground());
                            ll_Row_child.setPadding(16, 16, 16, 16);

                            // Bounds are set by hand because setCompoundDrawables draws a drawable
                            // only within the bounds it already has. 60 by 60 keeps every box the
                            // same size.
                            Drawable icon = getResources().getDrawable(R.drawable.ic_check_box_outline_blank_black_24dp);
                            icon.setBounds(0, 0, 60, 60);
                            ll_Row_child.setCompoundDrawables(icon, null, null, null);
                            ll_Row_child.setText(JA_individual.getJSONObject(i).getString("name").toString());

                            TextView ll_Row_child2 = new TextView(this);
                            layoutParams.weight = 1;
                            ll_Row_child2.setLayoutParams(layoutParams);
                            ll_Row_child2.setTextSize(14);
                            ll_Row_child2.setGravity(Gravity.CENTER);
                            ll_Row_child2.setBackground(ll_individual.getChildAt(1).getBackground());
                            ll_Row_child2.setPadding(16, 16, 16, 16);
                            // The second cell shows the buyer's id_no_value. A buyer without that
                            // key throws here, and the catch below then stops building the rows
                            // that follow.
                            ll_Row_child2.setText(JA_individual.getJSONObject(i).getString("id_no_value").toString());
                            ll_Row.addView(ll_Row_child);
                            ll_Row.addView(ll_Row_child2);
                            ll_joint2.addView(ll_Row);
                        }
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Wired after every section view is found, because picking a role immediately shows and
        // hides those sections.
        setTypeItem();
    }

    /**
     * Rewires the individual field for the Joint and RTO roles. The field is cleared, and a tap
     * opens a single-choice list of joint-buyer names whose pick fills both the name and the
     * email. The list is the JA_individual array captured when this method ran. When it is empty,
     * a tap shows the no-joint-buyer alert instead of a dialog.
     */
    private void init_Joint() {

        et_individual = findViewById(R.id.et_individual);
        et_individual.setText("");
        mainDelegate.function.getData("LOOKUP");

        JSONArray finalTmp = JA_individual;
        et_individual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (finalTmp.length() > 0) {
                        // values gets an entry only for buyers with an email, so picking a buyer
                        // without one passes a null email to the email field.
                        final CharSequence[] items = (finalTmp.length() > 0) ? new CharSequence[finalTmp.length()] : null;
                        final CharSequence[] values = (finalTmp.length() > 0) ? new CharSequence[finalTmp.length()] : null;
                        if (finalTmp.length() > 0) {
                            for (int i = 0; i < finalTmp.length(); i++) {
                                items[i] = finalTmp.getJSONObject(i).getString("name").toString();
                                if (finalTmp.getJSONObject(i).has("email")) {
                                    values[i] = finalTmp.getJSONObject(i).getString("email").toString();
                                }
                            }
                        }
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(eResidentContentActivity.this);
                        builder.setTitle("Type");
                        builder.setSingleChoiceItems(items, int_individual, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {

                                dialog.dismiss();
                                // The replace calls strip a leading [" and a trailing "], so a
                                // label stored as ["Name"] shows as Name. Plain labels pass
                                // through unchanged.
                                et_individual.setText(items[item].toString().replace("[\"", "").replace("\"]", ""));
                                et_email.setText(values[item]);
                                // Remembered so the next opening checks this buyer. The role
                                // watcher resets it to -1.
                                int_individual = item;
                            }

                        });
                        builder.show();
                    } else {
                        mainDelegate.alertDialog(eResidentContentActivity.this, "No joint buyer available.");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

    }

    /**
     * Prepares the Resident section. It clears every shared field, reloads the relationship,
     * salutation, id-type and contact-type lists from the cached LOOKUP response, and attaches a
     * single-choice picker to each selector. Each picker writes the label to its field, the value
     * to a choosed_ field and the index to an int_ field. Calling it again replaces the earlier
     * listeners, because setOnClickListener keeps only the last one set.
     */
    private void init_Resident() {

        // Empty arrays are the fallback when LOOKUP is empty, fails to parse or lacks a key, so
        // the matching picker then has no items.
        JA_relation = new JSONArray();
        JSONArray JA_salutation = new JSONArray();
        JSONArray JA_IdType = new JSONArray();
        JSONArray JA_ContactType = new JSONArray();


        et_relation = findViewById(R.id.et_relation);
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


        // LOOKUP holds whatever onTaskDone last stored for the lookup call. An empty string skips
        // parsing and leaves the empty fallbacks.
        String input = mainDelegate.function.getData("LOOKUP");

        if (!input.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(input);
                if (jsonObject.has("Data")) {
                    // The lists may be wrapped in a Data object. When it is present they are read
                    // from inside it, otherwise from the top level.
                    jsonObject = jsonObject.getJSONObject("Data");
                }
                if (jsonObject.has("occupant_unit_relationships")) {
                    JA_relation = jsonObject.getJSONArray("occupant_unit_relationships");
                }
                if (jsonObject.has("salutation")) {
                    JA_salutation = jsonObject.getJSONArray("salutation");
                }
                if (jsonObject.has("occupant_unit_id_no_types")) {
                    JA_IdType = jsonObject.getJSONArray("occupant_unit_id_no_types");
                }
                if (jsonObject.has("occupant_unit_contact_types")) {
                    JA_ContactType = jsonObject.getJSONArray("occupant_unit_contact_types");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        et_relation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The arrays are rebuilt from JA_relation on every tap. Each shown label is
                    // paired with the value sent to the server at the same index.
                    final CharSequence[] items = (JA_relation.length() > 0) ? new CharSequence[JA_relation.length()] : null;
                    final CharSequence[] values = (JA_relation.length() > 0) ? new CharSequence[JA_relation.length()] : null;
                    if (JA_relation.length() > 0) {
                        for (int i = 0; i < JA_relation.length(); i++) {
                            items[i] = JA_relation.getJSONObject(i).getString("label").toString();
                            values[i] = JA_relation.getJSONObject(i).getString("value").toString();
                        }
                    }
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(eResidentContentActivity.this);
                    builder.setTitle("Type");
                    builder.setSingleChoiceItems(items, int_Relation, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            dialog.dismiss();
                            // The text is set before the choice is stored. choosed_Relation, not
                            // the shown label, is what the request sends.
                            et_relation.setText(items[item].toString().replace("[\"", "").replace("\"]", ""));
                            choosed_Relation = values[item].toString();
                            int_Relation = item;
                        }
                    });
                    builder.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // Copied to locals because JA_salutation and the other lists are reassigned in the try
        // above and so cannot be captured by the anonymous listeners. The copies are effectively
        // final.
        JSONArray tmp = JA_salutation;
        et_salution.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final CharSequence[] items = (tmp.length() > 0) ? new CharSequence[tmp.length()] : null;
                    final CharSequence[] values = (tmp.length() > 0) ? new CharSequence[tmp.length()] : null;
                    if (tmp.length() > 0) {
                        for (int i = 0; i < tmp.length(); i++) {
                            items[i] = tmp.getJSONObject(i).getString("label").toString();
                            values[i] = tmp.getJSONObject(i).getString("value").toString();
                        }
                    }
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(eResidentContentActivity.this);
                    builder.setTitle("Type");
                    builder.setSingleChoiceItems(items, int_Salutation, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            dialog.dismiss();
                            et_salution.setText(items[item].toString().replace("[\"", "").replace("\"]", ""));
                            choosed_Salutation = values[item].toString();
                            int_Salutation = item;
                        }
                    });
                    builder.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });


        JSONArray tmp2 = JA_IdType;
        et_id_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final CharSequence[] items = (tmp2.length() > 0) ? new CharSequence[tmp2.length()] : null;
                    final CharSequence[] values = (tmp2.length() > 0) ? new CharSequence[tmp2.length()] : null;
                    if (tmp2.length() > 0) {
                        for (int i = 0; i < tmp2.length(); i++) {
                            items[i] = tmp2.getJSONObject(i).getString("label").toString();
                            values[i] = tmp2.getJSONObject(i).getString("value").toString();
                        }
                    }
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(eResidentContentActivity.this);
                    builder.setTitle("Type");
                    builder.setSingleChoiceItems(items, int_IdType, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            dialog.dismiss();
                            // Choosing NRIC shows the info icon and an NRIC-style hint, and any
                            // other type hides the icon. Either way the id number is cleared, so
                            // it has to be entered again for the new type.
                            String selectedIdType = items[item].toString().replace("[\"", "").replace("\"]", "");
                            et_id_type.setText(selectedIdType);
                            if (selectedIdType.equals("NRIC")) {
                                img_Info.setVisibility(View.VISIBLE);
                                et_id_no.setHint("eg. xxxx-xx-xxxx");
                                et_id_no.setText("");
                            } else {
                                img_Info.setVisibility(View.GONE);
                                et_id_no.setHint("No");
                                et_id_no.setText("");
                            }


                            // The label, not this value, drives the NRIC format check on add,
                            // because that check reads et_id_type's text.
                            choosed_IdType = values[item].toString();
                            int_IdType = item;
                        }
                    });
                    builder.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        JSONArray tmp3 = JA_ContactType;
        et_contact1_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final CharSequence[] items = (tmp3.length() > 0) ? new CharSequence[tmp3.length()] : null;
                    final CharSequence[] values = (tmp3.length() > 0) ? new CharSequence[tmp3.length()] : null;
                    if (tmp3.length() > 0) {
                        for (int i = 0; i < tmp3.length(); i++) {
                            items[i] = tmp3.getJSONObject(i).getString("label").toString();
                            values[i] = tmp3.getJSONObject(i).getString("value").toString();
                        }
                    }
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(eResidentContentActivity.this);
                    builder.setTitle("Type");
                    builder.setSingleChoiceItems(items, int_Contact1Type, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            dialog.dismiss();
                            et_contact1_type.setText(items[item].toString().replace("[\"", "").replace("\"]", ""));
                            choosed_Contact1Type = values[item].toString();
                            int_Contact1Type = item;
                        }
                    });
                    builder.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // Both contact selectors draw from the same contact-type list but keep separate picks and
        // indexes.
        et_contact2_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final CharSequence[] items = (tmp3.length() > 0) ? new CharSequence[tmp3.length()] : null;
                    final CharSequence[] values = (tmp3.length() > 0) ? new CharSequence[tmp3.length()] : null;
                    if (tmp3.length() > 0) {
                        for (int i = 0; i < tmp3.length(); i++) {
                            items[i] = tmp3.getJSONObject(i).getString("label").toString();
                            values[i] = tmp3.getJSONObject(i).getString("value").toString();
                        }
                    }
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(eResidentContentActivity.this);
                    builder.setTitle("Type");
                    builder.setSingleChoiceItems(items, int_Contact2Type, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            dialog.dismiss();
                            et_contact2_type.setText(items[item].toString().replace("[\"", "").replace("\"]", ""));
                            choosed_Contact2Type = values[item].toString();
                            int_Contact2Type = item;
                        }
                    });
                    builder.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Prepares the Tenant section much as init_Resident does, but without wiring the relationship
     * field or the NRIC hint, and with start and end date pickers added. Picking a start fills
     * both dates through updateArrival_Date. The end can then be changed through updateLabel_D,
     * and cancelling a picker clears the dates that depend on it.
     */
    private void init_Tenant() {

        JA_relation = new JSONArray();
        JSONArray JA_salutation = new JSONArray();
        JSONArray JA_IdType = new JSONArray();
        JSONArray JA_ContactType = new JSONArray();


        // The name, id and contact fields use the same ids as in init_Resident, so the role chosen
        // last owns their values and listeners.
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

        // Both calendars start at the current moment, which is where the pickers open before any
        // pick.
        myCalendar_Start = Calendar.getInstance();
        date_Start = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Only year, month and day change here; the time of day stays as
                // Calendar.getInstance gave it.
                myCalendar_Start.set(Calendar.YEAR, year);
                myCalendar_Start.set(Calendar.MONTH, monthOfYear);
                myCalendar_Start.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // Refreshing the start also overwrites any end date chosen before with one a year
                // after the new start.
                updateArrival_Date();
            }
        };

        myCalendar_End = Calendar.getInstance();
        date_End = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                myCalendar_End.set(Calendar.YEAR, year);
                myCalendar_End.set(Calendar.MONTH, monthOfYear);
                myCalendar_End.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel_D();
            }
        };


        String input = mainDelegate.function.getData("LOOKUP");

        if (!input.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(input);
                if (jsonObject.has("Data")) {
                    jsonObject = jsonObject.getJSONObject("Data");
                }
                if (jsonObject.has("occupant_unit_relationships")) {
                    JA_relation = jsonObject.getJSONArray("occupant_unit_relationships");
                }
                if (jsonObject.has("salutation")) {
                    JA_salutation = jsonObject.getJSONArray("salutation");
                }
                if (jsonObject.has("occupant_unit_id_no_types")) {
                    JA_IdType = jsonObject.getJSONArray("occupant_unit_id_no_types");
                }
                if (jsonObject.has("occupant_unit_contact_types")) {
                    JA_ContactType = jsonObject.getJSONArray("occupant_unit_contact_types");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        et_dateStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The picker opens on the last picked start, or on today when none has been
                    // picked.
                    DatePickerDialog dateDialog = new DatePickerDialog(eResidentContentActivity.this, R.style.my_dialog_theme, date_Start, myCalendar_Start.get(Calendar.YEAR), myCalendar_Start.get(Calendar.MONTH), myCalendar_Start.get(Calendar.DATE));
                    // Days before today cannot be picked.
                    dateDialog.getDatePicker().setMinDate((System.currentTimeMillis() - 1000));
                    // Cancel clears both dates, because the end's earliest allowed day is computed
                    // from the start.
                    dateDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DatePickerDialog.BUTTON_NEGATIVE) {
                                strStart = "";
                                strEnd = "";
                                if (et_dateStart.getText().toString().length() > 0) {
                                    et_dateStart.setText("");
                                }
                                if (et_dateEnd.getText().toString().length() > 0) {
                                    et_dateEnd.setText("");
                                }
                            }
                        }
                    });
                    dateDialog.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        et_dateEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The end picker needs a start first, since its minimum comes from the start
                    // field's text.
                    if (!et_dateStart.getText().toString().equals("")) {
                        // It opens on myCalendar_End, which after a start pick is the start plus
                        // one year.
                        DatePickerDialog dateDialog = new DatePickerDialog(eResidentContentActivity.this, R.style.my_dialog_theme, date_End, myCalendar_End.get(Calendar.YEAR), myCalendar_End.get(Calendar.MONTH), myCalendar_End.get(Calendar.DATE));
                        // End date must be at least one day after the start date
                        dateDialog.getDatePicker().setMinDate((mainDelegate.function.convert_DatetoMillis("dd MMM yyyy", et_dateStart.getText().toString())) + 86400000L);
                        // Cancel here clears only the end date; the start stays.
                        dateDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DatePickerDialog.BUTTON_NEGATIVE) {
                                    strEnd = "";
                                    if (et_dateEnd.getText().toString().length() > 0) {
                                        et_dateEnd.setText("");
                                    }
                                }
                            }
                        });
                        dateDialog.show();
                    } else {
                        Toast.makeText(eResidentContentActivity.this, "Select start date first.", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });


        JSONArray tmp1 = JA_salutation;
        et_salution.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final CharSequence[] items = (tmp1.length() > 0) ? new CharSequence[tmp1.length()] : null;
                    final CharSequence[] values = (tmp1.length() > 0) ? new CharSequence[tmp1.length()] : null;
                    if (tmp1.length() > 0) {
                        for (int i = 0; i < tmp1.length(); i++) {
                            items[i] = tmp1.getJSONObject(i).getString("label").toString();
                            values[i] = tmp1.getJSONObject(i).getString("value").toString();
                        }
                    }
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(eResidentContentActivity.this);
                    builder.setTitle("Type");
                    builder.setSingleChoiceItems(items, int_Salutation, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            dialog.dismiss();
                            et_salution.setText(items[item].toString().replace("[\"", "").replace("\"]", ""));
                            choosed_Salutation = values[item].toString();
                            int_Salutation = item;
                        }
                    });
                    builder.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });


        JSONArray tmp2 = JA_IdType;
        et_id_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final CharSequence[] items = (tmp2.length() > 0) ? new CharSequence[tmp2.length()] : null;
                    final CharSequence[] values = (tmp2.length() > 0) ? new CharSequence[tmp2.length()] : null;
                    if (tmp2.length() > 0) {
                        for (int i = 0; i < tmp2.length(); i++) {
                            items[i] = tmp2.getJSONObject(i).getString("label").toString();
                            values[i] = tmp2.getJSONObject(i).getString("value").toString();
                        }
                    }
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(eResidentContentActivity.this);
                    builder.setTitle("Type");
                    builder.setSingleChoiceItems(items, int_IdType, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            dialog.dismiss();
                            // Unlike the Resident picker, choosing NRIC here leaves the hint and
                            // the info icon unchanged.
                            et_id_type.setText(items[item].toString().replace("[\"", "").replace("\"]", ""));
                            choosed_IdType = values[item].toString();
                            int_IdType = item;
                        }
                    });
                    builder.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // Both contact selectors below share this list but keep their own picks and indexes.
        JSONArray tmp3 = JA_ContactType;
        et_contact1_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final CharSequence[] items = (tmp3.length() > 0) ? new CharSequence[tmp3.length()] : null;
                    final CharSequence[] values = (tmp3.length() > 0) ? new CharSequence[tmp3.length()] : null;
                    if (tmp3.length() > 0) {
                        for (int i = 0; i < tmp3.length(); i++) {
                            items[i] = tmp3.getJSONObject(i).getString("label").toString();
                            values[i] = tmp3.getJSONObject(i).getString("value").toString();
                        }
                    }
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(eResidentContentActivity.this);
                    builder.setTitle("Type");
                    builder.setSingleChoiceItems(items, int_Contact1Type, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            dialog.dismiss();
                            et_contact1_type.setText(items[item].toString().replace("[\"", "").replace("\"]", ""));
                            choosed_Contact1Type = values[item].toString();
                            int_Contact1Type = item;
                        }
                    });
                    builder.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        et_contact2_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final CharSequence[] items = (tmp3.length() > 0) ? new CharSequence[tmp3.length()] : null;
                    final CharSequence[] values = (tmp3.length() > 0) ? new CharSequence[tmp3.length()] : null;
                    if (tmp3.length() > 0) {
                        for (int i = 0; i < tmp3.length(); i++) {
                            items[i] = tmp3.getJSONObject(i).getString("label").toString();
                            values[i] = tmp3.getJSONObject(i).getString("value").toString();
                        }
                    }
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(eResidentContentActivity.this);
                    builder.setTitle("Type");
                    builder.setSingleChoiceItems(items, int_Contact2Type, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            dialog.dismiss();
                            et_contact2_type.setText(items[item].toString().replace("[\"", "").replace("\"]", ""));
                            choosed_Contact2Type = values[item].toString();
                            int_Contact2Type = item;
                        }
                    });
                    builder.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

    }

    /**
     * Loads the role list from the cached LOOKUP data, attaches the role picker to et_type, and
     * adds a TextWatcher that resets picks and switches sections whenever the role text changes.
     * The section switch keys on the shown label, while validation and the request key on the
     * stored choosed_Type value.
     */
    private void setTypeItem() {


        String input = mainDelegate.function.getData("LOOKUP");

        if (!input.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(input);
                if (jsonObject.has("Data")) {
                    jsonObject = jsonObject.getJSONObject("Data");
                }

                if (jsonObject.has("occupant_unit_roles")) {
                    JA_roles = jsonObject.getJSONArray("occupant_unit_roles");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        et_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final CharSequence[] items = (JA_roles.length() > 0) ? new CharSequence[JA_roles.length()] : null;
                    final CharSequence[] values = (JA_roles.length() > 0) ? new CharSequence[JA_roles.length()] : null;
                    if (JA_roles.length() > 0) {
                        for (int i = 0; i < JA_roles.length(); i++) {
                            items[i] = JA_roles.getJSONObject(i).getString("label").toString();
                            values[i] = JA_roles.getJSONObject(i).getString("value").toString();
                        }
                    }
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(eResidentContentActivity.this);
                    builder.setTitle("Type");
                    builder.setSingleChoiceItems(items, int_type, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            dialog.dismiss();
                            // setText fires the watcher right away, and the watcher resets
                            // int_type to -1. Storing choosed_Type and int_type after this call
                            // keeps the new pick from being wiped.
                            et_type.setText(items[item].toString().replace("[\"", "").replace("\"]", ""));
                            choosed_Type = values[item].toString();
                            int_type = item;

                        }
                    });
                    builder.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        et_type.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any role change discards the picks and dates made for the previous role.
                // choosed_Type is left alone because the picker sets it right after this returns.
                choosed_Relation = "";
                choosed_Salutation = "";
                choosed_IdType = "";
                choosed_Contact1Type = "";
                choosed_Contact2Type = "";
                strStart = "";
                strEnd = "";

                int_type = -1;
                int_Relation = -1;
                int_Salutation = -1;
                int_IdType = -1;
                int_Contact1Type = -1;
                int_Contact2Type = -1;
                int_individual = -1;
                // Matches the shown label, so RTO (Rent To Own) takes the Joint branch. Each
                // branch re-runs its init method, which clears and rewires that role's fields.
                switch (s.toString()) {
                    case "Joint":
                    case "RTO (Rent To Own)":
                        ll_ResidentAndTenant.setVisibility(View.GONE);
                        ll_tenant.setVisibility(View.GONE);
                        ll_Resident.setVisibility(View.GONE);
                        ll_joint2.setVisibility(View.VISIBLE);
                        ll_pdpa.setVisibility(View.VISIBLE);
                        init_Joint();
                        break;
                    case "Tenant":
                        ll_joint2.setVisibility(View.GONE);
                        ll_Resident.setVisibility(View.GONE);
                        ll_tenant.setVisibility(View.VISIBLE);
                        ll_ResidentAndTenant.setVisibility(View.VISIBLE);
                        ll_pdpa.setVisibility(View.VISIBLE);
                        init_Tenant();
                        break;
                    case "Resident":
                        ll_joint2.setVisibility(View.GONE);
                        ll_tenant.setVisibility(View.GONE);
                        ll_ResidentAndTenant.setVisibility(View.VISIBLE);
                        ll_Resident.setVisibility(View.VISIBLE);
                        ll_pdpa.setVisibility(View.VISIBLE);

                        init_Resident();
                        break;
                    // Any other label hides the joint, shared and tenant sections and keeps
                    // ll_pdpa shown.
                    default:
                        ll_joint2.setVisibility(View.GONE);
                        ll_ResidentAndTenant.setVisibility(View.GONE);
                        ll_tenant.setVisibility(View.GONE);
                        ll_pdpa.setVisibility(View.VISIBLE);
                        break;
                }
            }

        });
    }


    /**
     * Turns a new start pick into strStart, a matching end and both field texts. For example, a
     * start on the 10th of a month gives an end on the 10th of that month one year later. A
     * leap-day start ends on the last day of February, because Calendar.add moves to the nearest
     * valid day.
     */
    private void updateArrival_Date() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
            strStart = sdf.format(myCalendar_Start.getTime());
            // Default tenancy end is one year after the start
            myCalendar_End = (Calendar) myCalendar_Start.clone();
            // The add works on the clone, so myCalendar_Start is not moved; adding to it directly
            // would shift the start as well.
            myCalendar_End.add(Calendar.YEAR, 1);
            strEnd = sdf.format(myCalendar_End.getTime());
            // The field texts equal strStart and strEnd, which the request later converts.
            et_dateStart.setText(strStart);
            et_dateEnd.setText(strEnd);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a newly picked end date, unless it is not after the start date shown.
     */
    private void updateLabel_D() {
        try {
            // The start is read back from its field text and the new pick is formatted, both in
            // "dd MMM yyyy". Equal days count as
            // invalid because of >=. On failure the end field and strEnd keep their previous
            // values.
            if (mainDelegate.function.convert_DatetoMillis("dd MMM yyyy", et_dateStart.getText().toString()) >= mainDelegate.function.convert_DatetoMillis("dd MMM yyyy", new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(myCalendar_End.getTime()))) {
                // The toast is the only feedback. The rejected pick stays in myCalendar_End, so
                // the end picker reopens on it.
                Toast.makeText(this, "Tenancy period invalid.", Toast.LENGTH_SHORT).show();
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
                // The field and strEnd are updated together so the request sends the date that is
                // shown.
                et_dateEnd.setText(sdf.format(myCalendar_End.getTime()));
                strEnd = et_dateEnd.getText().toString();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onClick(View view) {

        // Handles the info icon and the add button. Taps on the loading overlay reach the default
        // branch and do nothing.
        switch (view.getId()) {
            case R.id.img_Info:
                // The example shows the NRIC layout: six, two and four characters joined by
                // dashes.
                mainDelegate.alertDialog(eResidentContentActivity.this, "e.g. xxxxxx-xx-xxxx");
                break;

            case R.id.btn_add:

                // An empty choosed_Type means no role has been picked, and that is checked before
                // anything else.
                if (!choosed_Type.equals("")) {
                    boolean allok = true;
                    // Email is required for every role, and the role checks run only once it is
                    // present. Each else-if chain reports only the first missing field, so the
                    // user sees one message per tap.
                    if (et_email.getText().toString().equals("")) {
                        allok = false;
                        mainDelegate.alertDialog(eResidentContentActivity.this, "Email can not be empty.");
                    } else {
                        // The lowercased server value decides the checks. A value outside these
                        // four cases passes with the email alone.
                        switch (choosed_Type.toLowerCase()) {
                            case "joint":
                            case "rto":

                                // The checkbox must be ticked first; only then is the chosen
                                // individual checked.
                                if (cb_checkbox.isChecked()) {
                                    if (et_individual.getText().toString().equals("")) {
                                        allok = false;
                                        mainDelegate.alertDialog(eResidentContentActivity.this, "Individual can not be empty.");
                                    }
                                } else {
                                    allok = false;
                                    mainDelegate.alertDialog(eResidentContentActivity.this, "Please read the terms and conditions carefully, then tick the checkbox to agree in order to proceed.\nThank you.");
                                }
                                break;

                            case "resident":
                                if (cb_checkbox.isChecked()) {
                                    if (et_relation.getText().toString().equals("")) {
                                        allok = false;
                                        mainDelegate.alertDialog(eResidentContentActivity.this, "Relationshop can not be empty.");
                                    } else if (et_name.getText().toString().equals("")) {
                                        allok = false;
                                        mainDelegate.alertDialog(eResidentContentActivity.this, "Full Name can not be empty.");
                                    } else if (et_id_type.getText().toString().equals("")) {
                                        allok = false;
                                        mainDelegate.alertDialog(eResidentContentActivity.this, "ID type can not be empty.");
                                    } else if (et_id_no.getText().toString().equals("")) {
                                        allok = false;
                                        mainDelegate.alertDialog(eResidentContentActivity.this, "ID No can not be empty.");
                                    } else if (et_id_type.getText().toString().equals("NRIC")) {
                                        // NRIC must be digits in the form 6-2-4
                                        boolean isAllRight = true;
                                        // For example, 123456-12-1234 splits into parts of 6, 2
                                        // and 4 characters and passes if each part satisfies
                                        // isNumber, while 12345612-1234 gives two parts and fails.
                                        String inputIc = et_id_no.getText().toString();
                                        if (inputIc.contains("-")) {
                                            String[] splited_ic = inputIc.split("-");
                                            if (splited_ic.length == 3) {
                                                if (splited_ic[0].length() != 6 || splited_ic[1].length() != 2 || splited_ic[2].length() != 4) {
                                                    isAllRight = false;
                                                } else {
                                                    if (!mainDelegate.isNumber(splited_ic[0]) || !mainDelegate.isNumber(splited_ic[1]) || !mainDelegate.isNumber(splited_ic[2])) {
                                                        isAllRight = false;
                                                    }
                                                }
                                            } else {
                                                isAllRight = false;
                                            }
                                        } else {
                                            isAllRight = false;
                                        }
                                        if (!isAllRight) {
                                            allok = false;
                                            mainDelegate.alertDialog(eResidentContentActivity.this, "Please ensure that ID No format is valid.");
                                        }
                                    }
                                } else {
                                    allok = false;
                                    mainDelegate.alertDialog(eResidentContentActivity.this, "Please read the terms and conditions carefully, then tick the checkbox to agree in order to proceed.\nThank you.");
                                }
                                break;

                            case "tenant":
                                if (cb_checkbox.isChecked()) {
                                    // Tenant skips the relationship check but otherwise follows
                                    // the Resident order of name, id type and id number.
                                    if (et_name.getText().toString().equals("")) {
                                        allok = false;
                                        mainDelegate.alertDialog(eResidentContentActivity.this, "Full Name can not be empty.");
                                    } else if (et_id_type.getText().toString().equals("")) {
                                        allok = false;
                                        mainDelegate.alertDialog(eResidentContentActivity.this, "ID type can not be empty.");
                                    } else if (et_id_no.getText().toString().equals("")) {
                                        allok = false;
                                        mainDelegate.alertDialog(eResidentContentActivity.this, "ID No can not be empty.");
                                    } else if (et_id_type.getText().toString().equals("NRIC")) {
                                        // Same dash-separated 6-2-4 format check as for residents.
                                        boolean isAllRight = true;
                                        String inputIc = et_id_no.getText().toString();
                                        if (inputIc.contains("-")) {
                                            String[] splited_ic = inputIc.split("-");
                                            if (splited_ic.length == 3) {
                                                if (splited_ic[0].length() != 6 || splited_ic[1].length() != 2 || splited_ic[2].length() != 4) {
                                                    isAllRight = false;
                                                } else {
                                                    if (!mainDelegate.isNumber(splited_ic[0]) || !mainDelegate.isNumber(splited_ic[1]) || !mainDelegate.isNumber(splited_ic[2])) {
                                                        isAllRight = false;
                                                    }
                                                }
                                            } else {
                                                isAllRight = false;
                                            }
                                        } else {
                                            isAllRight = false;
                                        }
                                        if (!isAllRight) {
                                            allok = false;
                                            mainDelegate.alertDialog(eResidentContentActivity.this, "Please ensure that ID No format is valid.");
                                        }
                                    }
                                } else {
                                    allok = false;
                                    mainDelegate.alertDialog(eResidentContentActivity.this, "Please read the terms and conditions carefully, then tick the checkbox to agree in order to proceed.\nThank you.");
                                }
                                break;

                        }
                    }
                    // A request goes out only when every check passed and the device is online.
                    // The overlay shown here is hidden again by onTaskDone, by onError or by a
                    // failure while building the request.
                    if (allok) {
                        if (mainDelegate.function.isConnect(eResidentContentActivity.this)) {
                            showLoading();
                            requestADD_ERESIDENT();
                        } else
                            mainDelegate.function.noConnection(eResidentContentActivity.this, 2);
                    }
                } else
                    mainDelegate.alertDialog(eResidentContentActivity.this, "Please select type.");
                break;
            default:
                break;
        }
    }


    /**
     * Reads the first entry of the stored CURRENT_PROPERTY array to get the joint buyers and the
     * two property ids. buyers_info is parsed only when its text is neither empty nor [], and
     * joint_buyers replaces JA_individual only when it has entries; otherwise JA_individual stays
     * the empty array that init created. Any exception stops parsing and keeps whatever was set
     * before it.
     */
    private void proceessProperty() {
        try {

            String inputC = mainDelegate.function.getData("CURRENT_PROPERTY");
            if (!inputC.equals("")) {
                JSONArray JA_check = new JSONArray(inputC);
                if (JA_check.length() > 0) {
                    JSONObject JO_curren = new JSONObject(JA_check.getJSONObject(0).toString());

                    if (JO_curren.has("buyers_info")) {
                        if (!JO_curren.getString("buyers_info").equals("") && !JO_curren.getString("buyers_info").equals("[]")) {
                            JSONObject JO_buyers_info = JO_curren.getJSONObject("buyers_info");
                            if (JO_buyers_info.has("joint_buyers")) {
                                if (JO_buyers_info.getJSONArray("joint_buyers").length() > 0) {
                                    JA_individual = JO_buyers_info.getJSONArray("joint_buyers");
                                }
                            }
                        }
                    }
                    if (JO_curren.has("property_id")) {
                        strProperty_id = JO_curren.getString("property_id");
                    }
                    if (JO_curren.has("tenant_property_id")) {
                        strTenant_property_id = JO_curren.getString("tenant_property_id");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the add-occupant request from the current role and fields and starts ZRService, doing
     * nothing when TOKEN is empty. Base keys go on every request. Each role then adds its own
     * keys, with empty strings for those that do not apply to it.
     */
    private void requestADD_ERESIDENT() {

        if (!mainDelegate.TOKEN.equals("")) {
            try {

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("api_token", mainDelegate.TOKEN);

                jsonObject.put("tenant_property_id", strTenant_property_id);

                jsonObject.put("occupant_email", et_email.getText().toString());

                jsonObject.put("role", choosed_Type);
                // imei and buyer_info_id start empty; only a matched joint buyer overwrites
                // buyer_info_id.
                jsonObject.put("imei", "");
                jsonObject.put("buyer_info_id", "");


                JSONObject jsonJointBuypassMailObject = new JSONObject();
                switch (choosed_Type.toLowerCase()) {
                    case "rto":
                    case "joint":
                        // Use the joint buyer whose email matches the entered one
                        for (int i = 0; i < JA_individual.length(); i++) {
                            // optString gives an empty string for a buyer without an email, so
                            // such a buyer matches only an empty entry, which validation rules
                            // out. When several buyers match, the last one wins.
                            if (et_email.getText().toString().equals(JA_individual.getJSONObject(i).optString("email"))) {
                                jsonJointBuypassMailObject = JA_individual.getJSONObject(i);
                            }
                        }
                        jsonObject.put("full_name", et_individual.getText().toString());
                        // Without a match only full_name is added here, so the request has no id,
                        // contact or date keys for this role.
                        if (jsonJointBuypassMailObject.length() > 0) {
                            // A matched buyer's stored identity and contact details are sent
                            // instead of the Resident and Tenant fields. A missing key throws, and
                            // the catch below then hides the overlay and sends nothing.
                            jsonObject.put("buyer_info_id", jsonJointBuypassMailObject.getString("id"));

                            jsonObject.put("relationship", "");
                            jsonObject.put("salutation", "");
                            jsonObject.put("id_no_type", jsonJointBuypassMailObject.getString("id_no_type"));
                            jsonObject.put("id_no_value", jsonJointBuypassMailObject.getString("id_no_value"));
                            jsonObject.put("contact_type_1", jsonJointBuypassMailObject.getString("contact_type_1"));
                            jsonObject.put("contact_value_1", jsonJointBuypassMailObject.getString("contact_value_1"));
                            jsonObject.put("contact_type_2", jsonJointBuypassMailObject.getString("contact_type_2"));
                            jsonObject.put("contact_value_2", jsonJointBuypassMailObject.getString("contact_value_2"));
                            jsonObject.put("tenancy_start_date", "");
                            jsonObject.put("tenancy_end_date", "");
                        }
                        break;
                    case "resident":

                        jsonObject.put("tenancy_start_date", "");
                        jsonObject.put("tenancy_end_date", "");

                        // Resident sends the picked server values plus the typed name, id number
                        // and contacts. Both tenancy dates go as empty strings.
                        jsonObject.put("relationship", choosed_Relation);
                        jsonObject.put("salutation", choosed_Salutation);
                        jsonObject.put("full_name", et_name.getText().toString());
                        jsonObject.put("id_no_type", choosed_IdType);
                        jsonObject.put("id_no_value", et_id_no.getText().toString());
                        jsonObject.put("contact_type_1", choosed_Contact1Type);
                        jsonObject.put("contact_value_1", et_contact1.getText().toString());

                        jsonObject.put("contact_type_2", choosed_Contact2Type);
                        jsonObject.put("contact_value_2", et_contact2.getText().toString());

                        break;

                    case "tenant":

                        // Dates are sent as yyyy-MM-dd converted from the dd MMM yyyy text. They
                        // go as empty strings when never picked or when cleared by cancel or by a
                        // role change.
                        if (strStart.length() > 0) {
                            jsonObject.put("tenancy_start_date", mainDelegate.function.parseDate(strStart, "dd MMM yyyy", "yyyy-MM-dd"));
                        } else
                            jsonObject.put("tenancy_start_date", "");

                        if (strEnd.length() > 0) {
                            jsonObject.put("tenancy_end_date", mainDelegate.function.parseDate(strEnd, "dd MMM yyyy", "yyyy-MM-dd"));
                        } else
                            jsonObject.put("tenancy_end_date", "");

                        jsonObject.put("salutation", choosed_Salutation);
                        jsonObject.put("full_name", et_name.getText().toString());
                        jsonObject.put("id_no_type", choosed_IdType);
                        jsonObject.put("id_no_value", et_id_no.getText().toString());
                        jsonObject.put("contact_type_1", choosed_Contact1Type);
                        jsonObject.put("contact_value_1", et_contact1.getText().toString());

                        jsonObject.put("contact_type_2", choosed_Contact2Type);
                        jsonObject.put("contact_value_2", et_contact2.getText().toString());
                        jsonObject.put("relationship", "");

                        break;
                }

                // The endpoint name comes from htAppInfo under ADD_ERESIDENT. onTaskDone compares
                // methodName with the same entry to recognise this reply.
                ZRService service = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("ADD_ERESIDENT").toString(), jsonObject, eResidentContentActivity.this);
                service.execute();
            } catch (Exception ex) {
                ex.printStackTrace();
                dismissLoading();
            }

        }

    }

    /**
     * Handles every ZRService reply for this screen. It hides the overlay, shows a top-level
     * error, logs out on session error codes, and otherwise acts on the add or lookup result.
     * Replies carrying noprocess are ignored apart from hiding the overlay. Parse failures reach
     * the catch, which shows the exception text.
     */
    @Override
    public void onTaskDone(String methodName, String data) {

        try {
            dismissLoading();

            JSONObject jsonObjectGet = new JSONObject(data);
            if (!jsonObjectGet.has("noprocess")) {
                if (jsonObjectGet.has("error")) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(eResidentContentActivity.this);
                    builder.setTitle("Alert");
                    // Not cancelable, so the error can only be dismissed with OK.
                    builder.setCancelable(false);
                    builder.setMessage(jsonObjectGet.get("error").toString());
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                } else if (jsonObjectGet.has("Data")) {

                    JSONObject jsonObject = new JSONObject(data);


                    if (jsonObject.has("AppData")) {
                        // AppData is read as text and parsed again, which works both when the
                        // server sends it as an object and when it sends JSON text.
                        JSONObject jsonObject1 = new JSONObject(jsonObject.getString("AppData"));
                        if (jsonObject1.has("error_code")) {
                            if (jsonObject1.get("error_code").toString().length() > 0) {
                                // Session errors: clear the login and log out
                                if (jsonObject1.get("error_code").toString().equals("22") || jsonObject1.get("error_code").toString().equals("401") || jsonObject1.get("error_code").toString().equals("21")) {
                                    // The stored login is cleared before the dialog, which appears
                                    // even when no "message" key exists.
                                    mainDelegate.function.updateData("CCP_LOGIN", "");

                                    String msg = "";
                                    if (jsonObject1.has("message")) {
                                        // message is expected as a JSON array in text form. Its
                                        // first element becomes the alert text, and an empty
                                        // result falls back to the session-expired string.
                                        JSONArray JA_message = new JSONArray(jsonObject1.get("message").toString());
                                        if (JA_message.length() > 0) {
                                            msg = JA_message.get(0).toString();
                                        }
                                    }
                                    if (msg.equals("")) {
                                        msg = getString(R.string.Session_Expired);
                                    }

                                    mainDelegate.alertDialog1(eResidentContentActivity.this, "Alert", msg, "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Logout starts only when the user taps OK.
                                            mainDelegate.processLogout(null, eResidentContentActivity.this);
                                        }
                                    });
                                    // Returning here keeps a session-error reply from also being
                                    // handled as an add or lookup result below.
                                    return;
                                }
                            }
                        }
                    }

                    if (methodName.equals(mainDelegate.function.htAppInfo.get("ADD_ERESIDENT").toString())) {
                        jsonObject = new JSONObject(data);
                        if (jsonObject.has("AppData")) {
                            JSONObject jsonObject1 = new JSONObject(jsonObject.get("AppData").toString());
                            if (jsonObject1.has("status")) {
                                if (jsonObject1.get("status").toString().equals("success")) {
                                    // The Refresh_eResident flag is raised on the delegate. The
                                    // alert goes to eResidentActivity.self, because finish()
                                    // closes this activity straight after.
                                    mainDelegate.Refresh_eResident = true;
                                    mainDelegate.alertDialog(eResidentActivity.self, "eResident is created.");
                                    finish();
                                } else if (jsonObject1.has("message")) {
                                    // A failed add shows the server's first message. An empty
                                    // message array still opens an alert, with empty text.
                                    JSONArray JA_message = new JSONArray(jsonObject1.get("message").toString());
                                    if (JA_message.length() > 0) {
                                        mainDelegate.alertDialog(eResidentContentActivity.this, JA_message.get(0).toString());
                                    } else
                                        mainDelegate.alertDialog(eResidentContentActivity.this, "");
                                }
                            }
                        }
                    } else if (methodName.equals(mainDelegate.function.htAppInfo.get("LOOKUP").toString())) {
                        jsonObject = new JSONObject(data);
                        if (jsonObject.has("AppData")) {
                            JSONObject jsonObject1 = new JSONObject(jsonObject.get("AppData").toString());
                            if (jsonObject1.has("status")) {
                                if (jsonObject1.get("status").toString().equals("success")) {
                                    // A successful lookup reply is cached whole under LOOKUP, the
                                    // key that setTypeItem and the init_ methods read.
                                    mainDelegate.function.updateData("LOOKUP", data);
                                } else if (jsonObject1.has("message")) {
                                    JSONArray JA_message = new JSONArray(jsonObject1.get("message").toString());
                                    if (JA_message.length() > 0) {
                                        mainDelegate.alertDialog(eResidentContentActivity.this, JA_message.get(0).toString());
                                    } else
                                        mainDelegate.alertDialog(eResidentContentActivity.this, "");
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            dismissLoading();
            // The raw exception text is what the user sees for a reply that fails to parse.
            mainDelegate.alertDialog(eResidentContentActivity.this, ex.toString());
        }
    }

    @Override
    public void onError(String methodName, String errorCode) {
        dismissLoading();
        // Code 500 gets its own connection message; every other code gets the general one.
        if (errorCode.equals("500"))
            mainDelegate.alertDialog(eResidentContentActivity.this, getString(R.string.CONNECTION_ERROR3));
        else
            mainDelegate.alertDialog(eResidentContentActivity.this, getString(R.string.CONNECTION_ERROR1));
    }


    /**
     * The visibility check means a second call while the overlay is already shown has no further
     * effect.
     */
    private void showLoading() {
        if (rl_Loading.getVisibility() == View.GONE) {
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Likewise a second dismiss while hidden changes nothing, so the several paths that call it
     * can overlap.
     */
    private void dismissLoading() {
        if (rl_Loading.getVisibility() == View.VISIBLE) {
            rl_Loading.setVisibility(View.GONE);
        }
    }
}
