/*
 * Collects one or more visitors for a property unit, plus an expected arrival date and time and
 * remarks, and submits them in one request. The screen is one ListView driven by ArrayListView,
 * which processListview rebuilds from ArrayVisitors after every add, edit or delete: a unit row,
 * an add-button row, one row per visitor, then an arrival and remarks row. An overlay form edits
 * shared et_* fields, and btn_Save or btn_Confirm writes them into ArrayVisitors. btn_Send
 * validates, serialises ArrayVisitors to JSON and hands it to ZRService through requestAddVisitor;
 * the reply comes back in onTaskDone or onError. Fields such as tv_UNIT, et_timeArrival and
 * et_remarks are assigned only when the adapter inflates the matching row, so send logic depends
 * on the list having been drawn.
 */
package com.galvitia.c2c.Visitor_Registration;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.galvitia.c2c.R;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click listener for every view registered with setOnClickListener(this),
 * dispatching on view id in onClick. It is also the ZRService callback that receives the
 * add-visitor reply.
 */
public class Add_Visitor_Activity extends AppCompatActivity implements View.OnClickListener, ZRService.OnTaskDoneListener {

    private AppDelegate mainDelegate = null;
    /**
     * Overlay containers shown and hidden by onClick. rl_main and show_ListLinear hold the
     * property picker, rl_main2 and rl_Details hold the visitor form, and rl_Dialog and
     * rl_Details2 form the panel that rl_Background2 closes.
     */
    private RelativeLayout rl_Loading = null, rl_Background = null, rl_Details = null, rl_main = null, rl_main2 = null,
            rl_Details2 = null, rl_Background2 = null, rl_Dialog = null, show_ListLinear = null;
    private LinearLayout ll_remark = null, ll_noInternet = null;
    private EditText et_Name = null, et_IC = null, et_Phone = null, et_Type = null, et_Plate = null, et_Email = null,
            et_remarks = null, et_Tremarks = null;
    /**
     * tv_UNIT, et_timeArrival and et_timeArrival_time are not looked up in init. Add_Visitor_Level
     * assigns them from the latest inflated row, so they stay null until the list has drawn that
     * row.
     */
    private TextView UNIT_BLOCK = null, tv_Title = null, tv_Cancel = null, v_name = null, v_ic = null, v_phone = null,
            v_type = null, v_plate = null, v_email = null, tv_UNIT = null, tv_1 = null, et_timeArrival = null,
            et_timeArrival_time = null, tv_nodata = null, et_timeDeparture = null, tv_Tremarks = null;
    private Button btn_Send = null, btn_Save = null, btn_Cancel = null, btn_Confirm = null;
    private ImageView img_Back = null, img_Favourite = null;
    private ListView list_level_data = null, show_property_list = null;
    /**
     * Rows for the property picker, read by Choose_MyProperty_Adapter and the show_property_list
     * click handler. Type "0" entries are titles and type "1" entries are selectable units.
     */
    private ArrayList<structMyProperty2> Array_MyProperty = null;
    /**
     * ArrayVisitors is the visitor data with upper-case keys plus transport_remark. ArrayListView
     * is the display model with a typeL key and lower-case copies. Visitor i of ArrayVisitors sits
     * at ListView position i + 2 because two fixed rows come first.
     */
    private ArrayList<HashMap> ArrayListView = null, ArrayVisitors = null;
    private Add_Visitor_Level addAdapter = null;
    private MaterialEditText et_Nickname = null;

    /**
     * UNIT_CLICK is false while the picker's close animation runs, so unit taps are ignored then.
     * POP_UNIT and POP_VISITOR are true while no close animation is running for the picker or the
     * visitor form, which keeps a second tap from starting another animation.
     */
    private boolean UNIT_CLICK = true;
    private boolean POP_UNIT = true, POP_VISITOR = true;
    /**
     * The arrival date, arrival time and remarks are kept in strings because the footer row is
     * re-inflated on every rebuild and restores its text from them. strEdit is "" when the form
     * adds a new visitor; otherwise it holds the ListView position, as text, of the visitor being
     * edited.
     */
    private String strArrival = "", strArrival_time = "", strDefault_time = "", strDeparture = "", strEdit = "";
    /**
     * Sent as property_unit_id. processData sets it from the stored current property, and a picker
     * selection sets it from tenant_property_id.
     */
    private String strID = "";
    private String strUnit = "", strvisitor_name = "";
    /**
     * Options for the type chooser, taken from the cached LOOKUP data by LOOKUP(). It stays null
     * when that data has no non-empty car-types array.
     */
    private String[] strType = null;
    /**
     * Hold the chosen arrival and departure dates. The date listeners below write year, month and
     * day into them; the time of day is kept separately as text.
     */
    private Calendar myCalendar_A = null, myCalendar_D = null;
    private String strRemarks = "";
    private DatePickerDialog.OnDateSetListener date_A = null, date_D = null;
    /**
     * Favourite toggle for the visitor in the form. It becomes FAV "1" or "0" on save, and
     * closeFav resets it together with the icon.
     */
    private boolean bln_Fav = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.addvisitor_activity);
        mainDelegate = (AppDelegate) this.getApplication();
        // Registers this screen as the delegate's current activity before init runs.
        mainDelegate.activity = Add_Visitor_Activity.this;
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs an analytics event on every resume, not just the first display, through the
        // delegate's sendFirebaseLogEvent.
        mainDelegate.sendFirebaseLogEvent("Visitor", "Visitor Registration");
    }

    /**
     * Binds views, fonts and listeners, builds the date listeners, computes a fallback arrival
     * time, loads the type options and draws the list. ArrayVisitors must be created before
     * processListview runs at the end, because processListview reads its size.
     */
    private void init() {
        rl_Loading = (RelativeLayout) findViewById(R.id.rl_Loading);
        rl_Loading.setOnClickListener(this);
        tv_nodata = (TextView) findViewById(R.id.tv_nodata);
        img_Back = (ImageView) findViewById(R.id.img_Back);
        // The back icon is switched to a darker drawable unless the delegate's APP value equals
        // this particular string.
        if (!mainDelegate.APP.equals("COMMUDESK")) {
            img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
        }
        img_Back.setOnClickListener(this);
        img_Favourite = (ImageView) findViewById(R.id.img_Favourite);
        img_Favourite.setOnClickListener(this);


        ArrayListView = new ArrayList<HashMap>();
        Array_MyProperty = new ArrayList<structMyProperty2>();
        ArrayVisitors = new ArrayList<HashMap>();
        rl_main = (RelativeLayout) findViewById(R.id.rl_main);
        rl_main2 = (RelativeLayout) findViewById(R.id.rl_main2);

        show_ListLinear = (RelativeLayout) findViewById(R.id.show_ListLinear);
        show_ListLinear.setOnClickListener(this);
        rl_Background = (RelativeLayout) findViewById(R.id.rl_Background);
        rl_Background.setOnClickListener(this);
        rl_Background2 = (RelativeLayout) findViewById(R.id.rl_Background2);
        rl_Background2.setOnClickListener(this);
        rl_Details = (RelativeLayout) findViewById(R.id.rl_Details);
        rl_Dialog = (RelativeLayout) findViewById(R.id.rl_Dialog);
        rl_Details2 = (RelativeLayout) findViewById(R.id.rl_Details2);
        et_Nickname = (MaterialEditText) findViewById(R.id.et_Nickname);


        list_level_data = (ListView) findViewById(R.id.list_level_data);
        show_property_list = (ListView) findViewById(R.id.show_property_list);
        // Handles a tap on a picker row. Only a unit row copies its unit number to the unit label
        // and its tenant_property_id into strID, and then closes the picker.
        show_property_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {

                // Ignored while the picker is already closing, so a second tap during the
                // animation cannot change the selection.
                if (UNIT_CLICK == true) {
                    if (Array_MyProperty.get(position).type.equals("1")) {
                        tv_UNIT.setText(Array_MyProperty.get(position).unit_number);
                        strUnit = Array_MyProperty.get(position).unit_number;
                        strID = Array_MyProperty.get(position).tenant_property_id;

                        // Runs the show_ListLinear branch of onClick, which animates the picker
                        // away and hides it at the end.
                        show_ListLinear.callOnClick();
                    }
                }
            }
        });

        btn_Send = (Button) findViewById(R.id.btn_Send);
        btn_Send.setTypeface(mainDelegate.getSemibold());
        btn_Send.setOnClickListener(this);
        btn_Save = (Button) findViewById(R.id.btn_Save);
        btn_Save.setTypeface(mainDelegate.getSemibold());
        btn_Save.setOnClickListener(this);
        btn_Cancel = (Button) findViewById(R.id.btn_Cancel);
        btn_Cancel.setTypeface(mainDelegate.getSemibold());
        btn_Cancel.setOnClickListener(this);
        btn_Confirm = (Button) findViewById(R.id.btn_Confirm);
        btn_Confirm.setTypeface(mainDelegate.getSemibold());
        btn_Confirm.setOnClickListener(this);

        et_Name = (EditText) findViewById(R.id.et_Name);
        et_IC = (EditText) findViewById(R.id.et_IC);
        et_Phone = (EditText) findViewById(R.id.et_Phone);
        et_Type = (EditText) findViewById(R.id.et_Type);
        et_Plate = (EditText) findViewById(R.id.et_Plate);
        et_Email = (EditText) findViewById(R.id.et_Email);
        et_Tremarks = (EditText) findViewById(R.id.et_Tremarks);

        et_Name.setTypeface(mainDelegate.getRegular());
        et_IC.setTypeface(mainDelegate.getRegular());
        et_Phone.setTypeface(mainDelegate.getRegular());
        et_Type.setTypeface(mainDelegate.getRegular());
        et_Type.setOnClickListener(this);
        et_Plate.setTypeface(mainDelegate.getRegular());
        et_Email.setTypeface(mainDelegate.getRegular());

        tv_Title = (TextView) findViewById(R.id.tv_Title);
        tv_Cancel = (TextView) findViewById(R.id.tv_Cancel);
        v_name = (TextView) findViewById(R.id.v_name);
        v_ic = (TextView) findViewById(R.id.v_ic);
        v_phone = (TextView) findViewById(R.id.v_phone);
        v_type = (TextView) findViewById(R.id.v_type);
        v_plate = (TextView) findViewById(R.id.v_plate);
        v_email = (TextView) findViewById(R.id.v_email);
        tv_Tremarks = (TextView) findViewById(R.id.tv_Tremarks);
        tv_1 = (TextView) findViewById(R.id.tv_1);

        tv_Cancel.setOnClickListener(this);
        tv_Cancel.setTypeface(mainDelegate.getSemibold());
        tv_Title.setTypeface(mainDelegate.getSemibold());
        v_name.setTypeface(mainDelegate.getRegular());
        v_ic.setTypeface(mainDelegate.getRegular());
        v_phone.setTypeface(mainDelegate.getRegular());
        v_type.setTypeface(mainDelegate.getRegular());
        v_plate.setTypeface(mainDelegate.getRegular());
        v_email.setTypeface(mainDelegate.getRegular());
        tv_1.setTypeface(mainDelegate.getRegular());

        myCalendar_A = Calendar.getInstance();
        // Called by the arrival DatePickerDialog opened from the footer row. It writes the chosen
        // day into myCalendar_A, and updateArrival_Date then shows it and clears any picked time.
        date_A = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar_A.set(Calendar.YEAR, year);
                myCalendar_A.set(Calendar.MONTH, monthOfYear);
                myCalendar_A.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateArrival_Date();
            }
        };

        myCalendar_D = Calendar.getInstance();
        // Writes the chosen departure day into myCalendar_D, then updateLabel_D opens a time
        // picker to complete the departure value.
        date_D = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar_D.set(Calendar.YEAR, year);
                myCalendar_D.set(Calendar.MONTH, monthOfYear);
                myCalendar_D.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel_D();
            }
        };

        UNIT_BLOCK = (TextView) findViewById(R.id.UNIT_BLOCK);
        UNIT_BLOCK.setOnClickListener(this);
        // Starts hidden. The picker close branch shows it only for the length of the animation,
        // and its own case in onClick does nothing.
        UNIT_BLOCK.setVisibility(View.GONE);

        // Builds strDefault_time, which btn_Send uses as the arrival time when none was picked. It
        // is the current hour in 12-hour form plus 30 added to the minute, e.g. 14:05 gives
        // "2:35:00pm".
        final Calendar c = Calendar.getInstance();
        int mHour = c.get(Calendar.HOUR_OF_DAY);
        int mMinute = c.get(Calendar.MINUTE);

        // Converts from 24-hour to 12-hour form: 13 to 23 lose 12 and become pm, 0 becomes 12 am,
        // 12 stays 12 pm, and 1 to 11 stay am.
        String Meridiem = "am";
        if (mHour > 12) {
            mHour = mHour - 12;
            Meridiem = "pm";
        } else if (mHour == 0) {
            mHour = mHour + 12;
        } else if (mHour == 12) {
            Meridiem = "pm";
        }
        mMinute = mMinute + 30;
        // Neither part is zero-padded, so 9:05 in the morning gives "9:35:00am". The footer's time
        // picker does pad, e.g. "09:35:00am".
        strDefault_time = mHour + ":" + mMinute + ":00" + Meridiem;

        // strType has to be loaded before the et_Type chooser opens, because the chooser passes it
        // as the dialog's item list.
        LOOKUP();
        processListview();


    }

    /**
     * Reads the cached LOOKUP JSON, expected as {"Data":{"car-types":[...]}}, and copies each
     * car-types entry as a string into a new strType array. Any parse failure is printed and
     * strType keeps its earlier value, which is null on first use.
     */
    private void LOOKUP() {

        String str = mainDelegate.function.getData("LOOKUP");
        // No cached data leaves strType untouched.
        if (!str.equals("")) {
            try {
                JSONObject jsonRootObj = new JSONObject(str);

                if (jsonRootObj.has("Data")) {

                    // Data is re-parsed from its string form, so it must be a JSON object for the
                    // car-types lookup to work.
                    JSONObject jsonObjData = new JSONObject(jsonRootObj.get("Data").toString());
                    if (jsonObjData.has("car-types")) {

                        JSONArray AR = new JSONArray(jsonObjData.get("car-types").toString());
                        // An empty car-types array does not create an empty strType; the previous
                        // array (or null) stays.
                        if (AR.length() > 0) {
                            strType = new String[AR.length()];
                            for (int i = 0; i < AR.length(); i++) {

                                strType[i] = AR.getString(i).toString();

                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds ArrayListView from scratch: a typeL "1" unit row, a "2" add-button row, one "3" row
     * per visitor and a closing "4" arrival row. With two visitors that makes five rows, the
     * visitors at positions 2 and 3 and the footer at 4. A new adapter is set each time, so every
     * row is inflated again and the shared view fields are rebound.
     */
    private void processListview() {
        if (ArrayListView == null) {
            ArrayListView = new ArrayList<HashMap>();
        } else {
            ArrayListView.clear();
        }

        // for 1
        HashMap<String, String> mStats = new HashMap<String, String>();
        mStats.put("typeL", "1");
        ArrayListView.add(mStats);

        // for 2
        mStats = new HashMap<String, String>();
        mStats.put("typeL", "2");
        ArrayListView.add(mStats);

        if (ArrayVisitors.size() > 0) {
            for (int i = 0; i < ArrayVisitors.size(); i++) {
                // for 3
                mStats = new HashMap<String, String>();
                mStats.put("typeL", "3");
                // Each ArrayVisitors map must contain all eight keys NAME, IC, PHONE, TYPE, PLATE,
                // EMAIL, FAV and transport_remark. A missing key gives null, and toString() on it
                // throws, stopping the rebuild.
                mStats.put("name", ArrayVisitors.get(i).get("NAME").toString());
                mStats.put("ic", ArrayVisitors.get(i).get("IC").toString());
                mStats.put("phone", ArrayVisitors.get(i).get("PHONE").toString());
                mStats.put("type", ArrayVisitors.get(i).get("TYPE").toString());
                mStats.put("plate", ArrayVisitors.get(i).get("PLATE").toString());
                mStats.put("email", ArrayVisitors.get(i).get("EMAIL").toString());
                mStats.put("fav", ArrayVisitors.get(i).get("FAV").toString());
                mStats.put("transport_remark", ArrayVisitors.get(i).get("transport_remark").toString());

                ArrayListView.add(mStats);
            }
        }

        // for 4
        mStats = new HashMap<String, String>();
        mStats.put("typeL", "4");
        ArrayListView.add(mStats);

        addAdapter = new Add_Visitor_Level();

        // The count includes the three fixed rows, so even with no visitors getCount() returns 3.
        if (addAdapter.getCount() != 0) {
            tv_nodata.setVisibility(View.GONE);
        } else {
            tv_nodata.setVisibility(View.VISIBLE);
        }
        list_level_data.setAdapter(addAdapter);
    }

    /**
     * Dispatches every click registered with this listener by view id. Picker, form and panel
     * closing all go through here, and other handlers trigger them with callOnClick().
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_Back:
                Exit_Activity();
                break;
            // Taps on UNIT_BLOCK and rl_Background are handled but do nothing. rl_Loading has no
            // case at all, so a tap on it falls through the switch.
            case R.id.UNIT_BLOCK:
                break;
            case R.id.rl_Background:
                break;
            // Zooms rl_Details2 out, then hides it along with rl_Dialog and resets the favourite
            // toggle. btn_Cancel and btn_Confirm use this to close the panel.
            case R.id.rl_Background2:
                Animation animation1212 = AnimationUtils.loadAnimation(Add_Visitor_Activity.this, R.anim.zoom_to_no_fast);
                rl_Details2.startAnimation(animation1212);
                animation1212.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        rl_Dialog.setVisibility(View.GONE);
                        rl_Details2.setVisibility(View.GONE);
                        closeFav();
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }
                });
                break;
            // Closes the property picker. POP_UNIT drops to false when the animation starts, so a
            // repeated tap does not restart it, and UNIT_CLICK stays false until the end so unit
            // taps are ignored meanwhile.
            case R.id.show_ListLinear:
                if (POP_UNIT == true) {
                    UNIT_BLOCK.setVisibility(View.VISIBLE);
                    UNIT_CLICK = false;
                    Animation animation121 = AnimationUtils.loadAnimation(Add_Visitor_Activity.this, R.anim.zoom_to_no_fast);
                    show_property_list.startAnimation(animation121);
                    animation121.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            rl_main.setVisibility(View.GONE);
                            show_ListLinear.setVisibility(View.GONE);
                            POP_UNIT = true;
                            UNIT_CLICK = true;
                            UNIT_BLOCK.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {
                        }

                        @Override
                        public void onAnimationStart(Animation arg0) {

                            POP_UNIT = false;
                        }
                    });
                }
                break;
            // Closes the visitor form. At the end of the animation it empties every form field,
            // resets the favourite toggle and sets strEdit back to "", so the next time the form
            // opens it adds a new visitor. btn_Save and btn_Confirm call this after storing an
            // entry.
            case R.id.tv_Cancel:
                if (POP_VISITOR == true) {
                    Animation animation122 = AnimationUtils.loadAnimation(Add_Visitor_Activity.this, R.anim.zoom_to_no_fast);
                    rl_Details.startAnimation(animation122);
                    animation122.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            rl_main2.setVisibility(View.GONE);
                            rl_Details.setVisibility(View.GONE);

                            POP_VISITOR = true;
                            et_Name.setText("");
                            et_IC.setText("");
                            et_Phone.setText("");
                            et_Type.setText("");
                            et_Plate.setText("");
                            et_Email.setText("");
                            et_Tremarks.setText("");
                            closeFav();
                            strEdit = "";

                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {
                        }

                        @Override
                        public void onAnimationStart(Animation arg0) {
                            // Hides the soft keyboard as soon as the close starts, and POP_VISITOR
                            // blocks another close until this one finishes.
                            POP_VISITOR = false;
                            mainDelegate.function.hideKeyboard(Add_Visitor_Activity.this);
                        }
                    });
                }
                break;
            // Shows the strType options in a dialog, and the chosen option goes into et_Type.
            case R.id.et_Type:
                mainDelegate.function.hideKeyboard(Add_Visitor_Activity.this);
                new MaterialAlertDialogBuilder(Add_Visitor_Activity.this)
                        .setTitle("Please select Type").setItems(strType, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        et_Type.setText(strType[which].toString());
                        // Choosing "nil", in any letter case, hides and disables the plate field
                        // and sets it to "-", so the stored PLATE value is "-". Any other choice
                        // shows it again and clears the "-" placeholder so the user types a real
                        // plate.
                        if (strType[which].toString().toLowerCase().equals("nil")) {
                            v_plate.setVisibility(View.GONE);
                            et_Plate.setVisibility(View.GONE);
                            et_Plate.setEnabled(false);
                            et_Plate.setText("-");
                        } else {
                            v_plate.setVisibility(View.VISIBLE);
                            et_Plate.setVisibility(View.VISIBLE);
                            et_Plate.setEnabled(true);
                            if (et_Plate.getText().toString().equals("-")) {
                                et_Plate.setText("");
                            }
                        }
                    }
                }).create().show();
                break;
            // Requires a non-empty name and ID number. When strEdit is "" a new visitor is
            // appended; otherwise the entry at the position held in strEdit is replaced.
            // processListview then redraws the list.
            case R.id.btn_Save:
                if (et_Name.getText().toString().length() == 0) {
                    mainDelegate.alertDialog(Add_Visitor_Activity.this, "Name cannot be empty.");
                } else if (et_IC.getText().toString().length() == 0) {
                    mainDelegate.alertDialog(Add_Visitor_Activity.this, "ID number cannot be empty.");
                } else {
                    if (strEdit.equals("")) {
                        HashMap<String, String> mStats = new HashMap<String, String>();
                        mStats.put("NAME", et_Name.getText().toString());
                        mStats.put("IC", et_IC.getText().toString());
                        mStats.put("PHONE", et_Phone.getText().toString());
                        mStats.put("TYPE", et_Type.getText().toString());
                        mStats.put("PLATE", et_Plate.getText().toString());
                        mStats.put("EMAIL", et_Email.getText().toString());
                        // The favourite toggle becomes FAV "1" or "0". closeFav resets it right
                        // after, so the next visitor starts unmarked.
                        if (bln_Fav == true) {
                            mStats.put("FAV", "1");
                            closeFav();
                        } else {
                            mStats.put("FAV", "0");
                        }
                        mStats.put("transport_remark", et_Tremarks.getText().toString());

                        ArrayVisitors.add(mStats);
                        // Starts the form close animation. The fields are also cleared below
                        // straight away, and the close clears them again when the animation ends.
                        tv_Cancel.callOnClick();

                        et_Name.setText("");
                        et_IC.setText("");
                        et_Phone.setText("");
                        et_Type.setText("");
                        et_Plate.setText("");
                        et_Email.setText("");
                        et_Tremarks.setText("");
                        processListview();


                    } else {
                        // The same name and ID checks as the outer branch, so these alerts cannot
                        // show here and the else branch always runs.
                        if (et_Name.getText().toString().length() == 0) {
                            mainDelegate.alertDialog(Add_Visitor_Activity.this, "Name cannot be empty.");
                        } else if (et_IC.getText().toString().length() == 0) {
                            mainDelegate.alertDialog(Add_Visitor_Activity.this, "ID number cannot be empty.");
                        } else {
                            // strEdit holds the ListView position, so ArrayVisitors index =
                            // position - 2. For example, strEdit "3" replaces ArrayVisitors[1],
                            // the second visitor.
                            HashMap<String, String> mStats = new HashMap<String, String>();
                            mStats.put("NAME", et_Name.getText().toString());
                            mStats.put("IC", et_IC.getText().toString());
                            mStats.put("PHONE", et_Phone.getText().toString());
                            mStats.put("TYPE", et_Type.getText().toString());
                            mStats.put("PLATE", et_Plate.getText().toString());
                            mStats.put("EMAIL", et_Email.getText().toString());
                            if (bln_Fav == true) {
                                mStats.put("FAV", "1");
                                closeFav();
                            } else {
                                mStats.put("FAV", "0");
                            }
                            mStats.put("transport_remark", et_Tremarks.getText().toString());
                            // list rows 0 and 1 are the unit and header rows
                            ArrayVisitors.set(Integer.parseInt(strEdit) - 2, mStats);

                            tv_Cancel.callOnClick();

                            et_Name.setText("");
                            et_IC.setText("");
                            et_Phone.setText("");
                            et_Type.setText("");
                            et_Plate.setText("");
                            et_Email.setText("");
                            et_Tremarks.setText("");
                            processListview();
                        }
                    }
                }
                break;
            // Requires a nickname, closes the panel through rl_Background2, then appends a visitor
            // from the form fields with the nickname and FAV "1". Like btn_Save, it then closes
            // the form, clears the fields and redraws the list.
            case R.id.btn_Confirm:
                if (et_Nickname.getText().toString().length() == 0) {
                    // Only marks the field with an error; nothing is stored and the panel stays
                    // open.
                    et_Nickname.setError("Nickname cannot be empty");
                } else {
                    if (rl_Background2 != null) {
                        rl_Background2.callOnClick();
                    }

                    HashMap<String, String> mStats = new HashMap<String, String>();
                    mStats.put("NICKNAME", et_Nickname.getText().toString());
                    mStats.put("NAME", et_Name.getText().toString());
                    mStats.put("IC", et_IC.getText().toString());
                    mStats.put("PHONE", et_Phone.getText().toString());
                    mStats.put("TYPE", et_Type.getText().toString());
                    mStats.put("PLATE", et_Plate.getText().toString());
                    mStats.put("EMAIL", et_Email.getText().toString());
                    mStats.put("FAV", "1");
                    mStats.put("transport_remark", et_Tremarks.getText().toString());

                    ArrayVisitors.add(mStats);
                    tv_Cancel.callOnClick();
                    et_Name.setText("");
                    et_IC.setText("");
                    et_Phone.setText("");
                    et_Type.setText("");
                    et_Plate.setText("");
                    et_Email.setText("");
                    et_Tremarks.setText("");
                    et_Nickname.setText("");
                    processListview();


                }
                break;
            case R.id.btn_Cancel:
                if (rl_Background2 != null) {
                    rl_Background2.callOnClick();
                }
                break;
            // Flips the favourite icon and bln_Fav. Going from on to off goes through closeFav,
            // which also restores the plain icon.
            case R.id.img_Favourite:
                if (bln_Fav == false) {
                    mainDelegate.function.setImage(this, img_Favourite, R.drawable.fav_btnselect);
                    bln_Fav = true;
                } else {
                    closeFav();
                }
                break;
            // Checks run in this order: a unit label, at least one visitor, the footer row drawn
            // (et_timeArrival is null until then), an arrival date and a network connection. The
            // first one that fails shows its message and nothing is sent.
            case R.id.btn_Send:
                if (tv_UNIT.getText().toString().length() == 0) {
                    mainDelegate.alertDialog(Add_Visitor_Activity.this, "Unit cannot be empty.");
                } else if (ArrayVisitors.size() == 0) {
                    mainDelegate.alertDialog(Add_Visitor_Activity.this, "Visitor cannot be empty.");
                } else if (et_timeArrival == null) {
                    mainDelegate.alertDialog(Add_Visitor_Activity.this, "Expected Arrival cannot be empty.");
                } else if (et_timeArrival.getText().toString().length() == 0) {
                    mainDelegate.alertDialog(Add_Visitor_Activity.this, "Expected Arrival cannot be empty.");
                } else if (!mainDelegate.function.isConnect(Add_Visitor_Activity.this)) {
                    // When offline, the delegate's noConnection handler is called with argument 2
                    // and no request is made.
                    mainDelegate.function.noConnection(Add_Visitor_Activity.this, 2);
                } else {
                    try {
                        // AR is an array of arrays. Each visitor becomes an eight-element array in
                        // fixed order: name, ID, phone, type, plate, email, fav flag and transport
                        // remark. The order of the puts below defines that position layout.
                        JSONArray AR = new JSONArray();
                        if (ArrayVisitors != null) {
                            if (ArrayVisitors.size() > 0) {
                                strvisitor_name = "";
                                for (int i = 0; i < ArrayVisitors.size(); i++) {
                                    JSONArray AR2 = new JSONArray();

                                    AR2.put(ArrayVisitors.get(i).get("NAME").toString());
                                    AR2.put(ArrayVisitors.get(i).get("IC").toString());
                                    AR2.put(ArrayVisitors.get(i).get("PHONE").toString());
                                    AR2.put(ArrayVisitors.get(i).get("TYPE").toString());
                                    AR2.put(ArrayVisitors.get(i).get("PLATE").toString());
                                    AR2.put(ArrayVisitors.get(i).get("EMAIL").toString());
                                    AR2.put(ArrayVisitors.get(i).get("FAV").toString());
                                    AR2.put(ArrayVisitors.get(i).get("transport_remark").toString());

                                    AR.put(AR2);
                                    // Joins the trimmed names with commas for the success message,
                                    // e.g. "A" and " B " give "A,B". It is reset to "" before the
                                    // loop, so names from an earlier send are not kept.
                                    if (strvisitor_name.equals("")) {
                                        strvisitor_name = ArrayVisitors.get(i).get("NAME").toString().trim();
                                    } else {
                                        strvisitor_name = strvisitor_name + "," + ArrayVisitors.get(i).get("NAME").toString().trim();
                                    }
                                }
                                String strTimes = "";
                                // With no picked time, the fallback strDefault_time computed in
                                // init is used.
                                if (et_timeArrival_time.getText().toString().equals("")) {
                                    strTimes = strDefault_time;
                                } else {
                                    strTimes = et_timeArrival_time.getText().toString();
                                }
                                // Both dates are passed with the pattern dd/MM/yyyy hh:mm:ssa, the
                                // chosen one built as date + " " + time, e.g. "25/12/2030
                                // 02:35:00pm". Only a result of "VALUE2" submits; any other result
                                // shows the earlier-than-current-time alert.
                                String check = mainDelegate.function.compareTwoDate("dd/MM/yyyy hh:mm:ssa", mainDelegate.function.getCurrentDate("dd/MM/yyyy hh:mm:ssa"), et_timeArrival.getText().toString() + " " + strTimes);
                                if (check.equals("VALUE2")) {
                                    // The loading overlay shown here is hidden again by onTaskDone
                                    // or onError.
                                    showLoading();
                                    // strTimes is either the picked time or strDefault_time and is
                                    // never empty here, so parseDate gets the dd/MM/yyyy hh:mm:ssa
                                    // source pattern and the yyyy-MM-dd HH:mm:ss target pattern.
                                    // The remarks come from the most recently inflated footer row.
                                    requestAddVisitor(mainDelegate.function.parseDate(et_timeArrival.getText().toString() + " " + strTimes, strTimes.equals("") ? "dd/MM/yyyy " : "dd/MM/yyyy hh:mm:ssa", strTimes.equals("") ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss"), strID, et_remarks.getText().toString(), AR);

                                } else {
                                    mainDelegate.alertDialog(Add_Visitor_Activity.this, "time cannot be earlier than current time");

                                }
                            } else {
                                mainDelegate.alertDialog(Add_Visitor_Activity.this, "Visitor cannot be empty.");
                            }
                        } else {
                            mainDelegate.alertDialog(Add_Visitor_Activity.this, "Visitor cannot be empty.");
                        }
                    } catch (Exception e) {
                        // Any exception while building the request is only printed, and no dialog
                        // appears.
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Reads the stored CURRENT_PROPERTY JSON array and uses only its first element. It sets strID
     * from property_unit_id and writes "property_name , unit_number" into tv, e.g. "Tower , A-1",
     * or " , A-1" when the name is missing. Because every unit-row draw calls it, each rebuild
     * rewrites the label and strID from this stored value.
     */
    private void processData(TextView tv) {
        String str = mainDelegate.function.getData("CURRENT_PROPERTY");
        if (!str.equals("")) {

            try {
                JSONArray jsonRootObj = new JSONArray(str);
                if (jsonRootObj.length() > 0) {
                    JSONObject json = new JSONObject(jsonRootObj.getJSONObject(0).toString());
                    if (json.has("property_unit_id")) {
                        strID = json.get("property_unit_id").toString();
                    }
                    String strTemp = "";
                    if (json.has("property_name")) {
                        strTemp = json.get("property_name").toString();
                    }
                    if (json.has("unit_number")) {
                        strTemp = strTemp + " , " + json.get("unit_number").toString();
                    }
                    tv.setText(strTemp);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The back key closes the open layer first: the property picker, then the visitor form, and
     * only then the screen. It returns true to consume the key; other keys return false and are
     * left to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            if (rl_main.getVisibility() == View.VISIBLE) {
                show_ListLinear.callOnClick();
            } else if (rl_main2.getVisibility() == View.VISIBLE) {
                tv_Cancel.callOnClick();
            } else {
                Exit_Activity();
            }

            return true;
        }
        return false;
    }

    /**
     * Finishes the screen and then applies the slide-right transition, which has to come right
     * after finish() to affect this exit.
     */
    private void Exit_Activity() {
        finish();
        overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
    }

    /**
     * Builds the request body: token, the formatted arrival time, unit id, remarks and the visitor
     * array under "vehicles". It runs ZRService against the endpoint name stored in htAppInfo
     * under ADD_MY_VISITOR; onTaskDone compares taskName with the same entry to recognise the
     * reply.
     */
    private void requestAddVisitor(String arrivalAt, String unit, String remarks, JSONArray arrayData) {
        try {
            JSONObject json = new JSONObject();
            json.put("api_token", mainDelegate.TOKEN);
            json.put("expected_time_arrival", arrivalAt);
            json.put("property_unit_id", unit);
            json.put("remarks", remarks);
            json.put("vehicles", arrayData);

            ZRService service = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("ADD_MY_VISITOR").toString(), json, this);
            service.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Handles the reply in this order: a "noprocess" flag is ignored, an "error" key is shown in a
     * dialog, and a "Data" reply is checked first for session error codes and then, for the
     * add-visitor task, for its status. A parse exception shows the exception text in an alert.
     */
    @Override
    public void onTaskDone(String taskName, String response) {
        // The overlay is hidden before parsing, so it goes away even when the reply is ignored or
        // cannot be parsed.
        dismissLoading();
        try {
            JSONObject jsonRootObject = new JSONObject(response.toString());
            if (jsonRootObject.has("noprocess")) {
                // do not process if received "noprocess" from worker
            } else {
                if (jsonRootObject.has("error")) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                    builder.setTitle("Alert");
                    builder.setCancelable(false);
                    builder.setMessage(jsonRootObject.get("error").toString());

                    // Add the buttons
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    // Create the AlertDialog
                    builder.show();
                } else if (jsonRootObject.has("Data")) {
                    // The same response is parsed again; AppData itself has to be valid JSON text.
                    JSONObject jsonRootObj = new JSONObject(response);
                    if (jsonRootObj.has("AppData")) {
                        JSONObject jsonObjData = new JSONObject(jsonRootObj.getString("AppData"));

                        // The error code is compared as text, so only "22", "401" or "21" lead to
                        // logout.
                        if (jsonObjData.has("error_code") && jsonObjData.get("error_code").toString().length() > 0 && (jsonObjData.get("error_code").toString().equals("22") || jsonObjData.get("error_code").toString().equals("401") || jsonObjData.get("error_code").toString().equals("21"))) {

                            // The stored login is cleared before the dialog shows, so it is
                            // already gone even if the user never presses OK.
                            mainDelegate.function.updateData("CCP_LOGIN", "");
                            String strError_Message = "";
                            if (jsonObjData.has("message")) {
                                // "message" is parsed as a JSON array, and only its first element
                                // is shown. An empty array or empty first element falls back to
                                // the Session_Expired text, as does a missing "message" key.
                                JSONArray AR = new JSONArray(jsonObjData.get("message").toString());
                                if (AR.length() > 0) {
                                    strError_Message = AR.get(0).toString();
                                }
                            }
                            if (strError_Message.equals("")) {
                                strError_Message = getString(R.string.Session_Expired);
                            }
                            // show dialog
                            mainDelegate.alertDialog1(Add_Visitor_Activity.this, "Alert", strError_Message, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    // to logout
                                    mainDelegate.processLogout(null, Add_Visitor_Activity.this);
                                }
                            });

                            // Returning here skips the add-visitor status handling below for
                            // session errors.
                            return;
                        }
                    }


                    if (taskName.equals(mainDelegate.function.htAppInfo.get("ADD_MY_VISITOR").toString())) {
                        JSONObject jsonRootObj2 = new JSONObject(response);
                        if (jsonRootObj2.has("AppData")) {
                            JSONObject jsonObjData = new JSONObject(jsonRootObj2.get("AppData").toString());
                            if (jsonObjData.has("status")) {
                                if (jsonObjData.get("status").toString().equals("success")) {
                                    // Sets the delegate's bln_Visitor flag and shows a dialog that
                                    // cannot be cancelled. Its OK button closes this screen.
                                    mainDelegate.bln_Visitor = true;
                                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                                    builder.setTitle("Alert");
                                    builder.setCancelable(false);

                                    // strvisitor_name was filled from ArrayVisitors by btn_Send.
                                    // If it is empty, a generic wording is used.
                                    if (!strvisitor_name.equals("")) {
                                        builder.setMessage("Your visitor record for " + strvisitor_name + " has been submitted successfully.");
                                    } else {
                                        builder.setMessage("Your visitor record for visitor has been submitted successfully.");
                                    }
                                    // Add the buttons
                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            dialog.dismiss();

                                            Exit_Activity();
                                        }
                                    });

                                    // Create the AlertDialog
                                    builder.show();
                                } else {
                                    // A non-success status shows the first entry of the message
                                    // array. An empty array shows an empty alert, and no message
                                    // key shows nothing at all.
                                    if (jsonObjData.has("message")) {
                                        JSONArray AR = new JSONArray(jsonObjData.get("message").toString());
                                        if (AR.length() > 0) {
                                            mainDelegate.alertDialog(Add_Visitor_Activity.this, AR.get(0).toString());
                                        } else {
                                            mainDelegate.alertDialog(Add_Visitor_Activity.this, "");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // dismissLoading was already called at the top, so calling it again here only
            // re-checks the overlay state.
            ex.printStackTrace();
            dismissLoading();
            mainDelegate.alertDialog(Add_Visitor_Activity.this, ex.toString());
        }
    }

    /**
     * Error code "500" gets the CONNECTION_ERROR3 text; every other code gets CONNECTION_ERROR1.
     * In both cases the loading overlay is hidden first.
     */
    @Override
    public void onError(String taskName, String errorCode) {
        dismissLoading();
        if (errorCode.equals("500")) {
            mainDelegate.alertDialog(Add_Visitor_Activity.this, getString(R.string.CONNECTION_ERROR3));
        } else {
            mainDelegate.alertDialog(Add_Visitor_Activity.this, getString(R.string.CONNECTION_ERROR1));
        }
    }

    /**
     * Shows the overlay only when it is gone, so repeated calls leave it as it is.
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

    /**
     * Puts back the plain favourite icon and clears bln_Fav. Cancel, panel close and save all call
     * it so the next visitor starts unmarked.
     */
    private void closeFav() {
        mainDelegate.function.setImage(this, img_Favourite, R.drawable.fav_btn);
        bln_Fav = false;
    }

    /**
     * Formats myCalendar_A as dd/MM/yyyy, e.g. 5 March 2030 gives "05/03/2030". The result also
     * goes into strArrival so a list rebuild shows the same date.
     */
    private void updateArrival_Date() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        strArrival = sdf.format(myCalendar_A.getTime());
        et_timeArrival.setText(sdf.format(myCalendar_A.getTime()));
        // Changing the date clears the displayed time so a new time gets picked. strArrival_time
        // is cleared too, so a list rebuild does not show the previous time again.
        et_timeArrival_time.setText("");
        strArrival_time = "";
    }

    /**
     * Opens a 12-hour time picker set to the current time. It writes the arrival date plus "h:mm
     * AM/PM" into et_timeArrival and stores the result in strArrival. Before noon, hour 0 prints
     * as 12 AM; from noon, hour 12 stays 12 PM and 13 to 23 lose 12.
     */
    private void updateLabel_A() {

        final Calendar c = Calendar.getInstance();
        int mHour = c.get(Calendar.HOUR_OF_DAY);
        int mMinute = c.get(Calendar.MINUTE);
        final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        // Launch Time Picker Dialog
        TimePickerDialog timePickerDialog = new TimePickerDialog(Add_Visitor_Activity.this, R.style.my_dialog_theme,
                new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay,
                                          int minute) {
                        if (hourOfDay < 12) {
                            if (hourOfDay == 0) {
                                // minute - 10 >= 0 means minute >= 10; smaller minutes get a
                                // leading "0", so 0:05 gives "12:05 AM" and 13:07 gives "1:07 PM".
                                if (minute - 10 >= 0) {
                                    et_timeArrival.setText(sdf.format(myCalendar_A.getTime()) + " " + "12:" + minute + " AM");
                                } else {
                                    et_timeArrival.setText(sdf.format(myCalendar_A.getTime()) + " " + "12:0" + minute + " AM");
                                }
                            } else {
                                if (minute - 10 >= 0) {
                                    et_timeArrival.setText(sdf.format(myCalendar_A.getTime()) + " " + hourOfDay + ":" + minute + " AM");
                                } else {
                                    et_timeArrival.setText(sdf.format(myCalendar_A.getTime()) + " " + hourOfDay + ":0" + minute + " AM");
                                }
                            }
                        } else {
                            int hour = hourOfDay - 12;
                            if (hour == 0) {
                                if (minute - 10 >= 0) {
                                    et_timeArrival.setText(sdf.format(myCalendar_A.getTime()) + " " + hourOfDay + ":" + minute + " PM");
                                } else {
                                    et_timeArrival.setText(sdf.format(myCalendar_A.getTime()) + " " + hourOfDay + ":0" + minute + " PM");
                                }
                            } else {
                                if (minute - 10 >= 0) {
                                    et_timeArrival.setText(sdf.format(myCalendar_A.getTime()) + " " + hour + ":" + minute + " PM");
                                } else {
                                    et_timeArrival.setText(sdf.format(myCalendar_A.getTime()) + " " + hour + ":0" + minute + " PM");
                                }
                            }
                        }

                        strArrival = et_timeArrival.getText().toString();
                    }
                }, mHour, mMinute, false);
        // The picker's message shows the arrival date the time will be attached to.
        timePickerDialog.setMessage(sdf.format(myCalendar_A.getTime()));
        timePickerDialog.show();
    }

    /**
     * Opens a 12-hour time picker after a departure date is picked. It writes the departure date
     * plus "h:mm AM/PM" into et_timeDeparture and strDeparture, using the same hour and minute
     * rules as the arrival version, e.g. 12:30 gives "12:30 PM".
     */
    private void updateLabel_D() {
        final Calendar c = Calendar.getInstance();
        int mHour = c.get(Calendar.HOUR_OF_DAY);
        int mMinute = c.get(Calendar.MINUTE);

        final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        // Launch Time Picker Dialog
        TimePickerDialog timePickerDialog = new TimePickerDialog(Add_Visitor_Activity.this, R.style.my_dialog_theme,
                new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay,
                                          int minute) {
                        if (hourOfDay < 12) {
                            if (hourOfDay == 0) {
                                if (minute - 10 >= 0) {
                                    et_timeDeparture.setText(sdf.format(myCalendar_D.getTime()) + " " + "12:" + minute + " AM");
                                } else {
                                    et_timeDeparture.setText(sdf.format(myCalendar_D.getTime()) + " " + "12:0" + minute + " AM");
                                }
                            } else {
                                if (minute - 10 >= 0) {
                                    et_timeDeparture.setText(sdf.format(myCalendar_D.getTime()) + " " + hourOfDay + ":" + minute + " AM");
                                } else {
                                    et_timeDeparture.setText(sdf.format(myCalendar_D.getTime()) + " " + hourOfDay + ":0" + minute + " AM");
                                }
                            }
                        } else {
                            int hour = hourOfDay - 12;
                            if (hour == 0) {
                                if (minute - 10 >= 0) {
                                    et_timeDeparture.setText(sdf.format(myCalendar_D.getTime()) + " " + hourOfDay + ":" + minute + " PM");
                                } else {
                                    et_timeDeparture.setText(sdf.format(myCalendar_D.getTime()) + " " + hourOfDay + ":0" + minute + " PM");
                                }
                            } else {
                                if (minute - 10 >= 0) {
                                    et_timeDeparture.setText(sdf.format(myCalendar_D.getTime()) + " " + hour + ":" + minute + " PM");
                                } else {
                                    et_timeDeparture.setText(sdf.format(myCalendar_D.getTime()) + " " + hour + ":0" + minute + " PM");
                                }
                            }
                        }
                        strDeparture = et_timeDeparture.getText().toString();
                    }
                }, mHour, mMinute, false);
        timePickerDialog.setTitle(sdf.format(myCalendar_A.getTime()));
        timePickerDialog.show();
    }

    /**
     * One row of the property picker. type "0" rows show property_name as a title; type "1" rows
     * show unit_number and can be picked, giving unit_number to the label and tenant_property_id
     * to strID.
     */
    public class structMyProperty2 {

        String type;
        String property_name;
        String tenant_property_id;
        String id;
        String property_id;
        String unit_number;
        String unit_code;

        public structMyProperty2(String TYPE, String PROPERTY_NAME, String T_P_ID, String ID,
                                 String PROPERTY_ID, String UNIT_NUMBER, String UNIT_CODE) {
            this.type = TYPE;
            this.property_name = PROPERTY_NAME;
            this.tenant_property_id = T_P_ID;
            this.id = ID;
            this.property_id = PROPERTY_ID;
            this.unit_number = UNIT_NUMBER;
            this.unit_code = UNIT_CODE;
        }
    }


    /**
     * Feeds Array_MyProperty into a ListView, choosing the title or the item layout by each
     * entry's type. getItem and getItemId both return the position.
     */
    public class Choose_MyProperty_Adapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater vi = null;

        public Choose_MyProperty_Adapter(Context c) {
            this.mContext = c;
            vi = (LayoutInflater) Add_Visitor_Activity.this.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return Array_MyProperty.size();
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

            // A recycled convertView is reused when given; a new layout is inflated only when it
            // is null.
            if (Array_MyProperty.get(position).type.equals("0")) {
                // for title
                View vv = convertView;
                if (convertView == null)
                    vv = vi.inflate(R.layout.item_choose_myproperty_title, null);
                TextView uploadinvoice = (TextView) vv.findViewById(R.id.tv_itemTitle);
                uploadinvoice.setTypeface(mainDelegate.getSemibold());
                uploadinvoice.setText(Array_MyProperty.get(position).property_name);
                return vv;
            } else if (Array_MyProperty.get(position).type.equals("1")) {
                // for selection
                View vv = convertView;
                if (convertView == null)
                    vv = vi.inflate(R.layout.item_choose_myproperty, null);
                TextView uploadinvoice = (TextView) vv.findViewById(R.id.tv_itemNAME);
                uploadinvoice.setTypeface(mainDelegate.getRegular());
                uploadinvoice.setText(Array_MyProperty.get(position).unit_number);
                return vv;
            }
            // Entries whose type is neither "0" nor "1" return convertView unchanged.
            return convertView;
        }
    }

    /**
     * Renders ArrayListView by each row's typeL. Every call inflates a new view and ignores
     * convertView, so each draw rebinds activity fields such as tv_UNIT, et_timeArrival,
     * et_timeArrival_time, et_remarks and ll_remark to the newest row of that type. Values that
     * must survive a redraw are kept in strArrival, strArrival_time and strRemarks.
     */
    public class Add_Visitor_Level extends BaseAdapter {
        private LayoutInflater vi = null;

        public Add_Visitor_Level() {
            vi = (LayoutInflater) Add_Visitor_Activity.this.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return ArrayListView.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            if (ArrayListView.get(position).get("typeL").equals("1")) {
                View vv = convertView;
                // The recycled view is overwritten at once, so a fresh layout is inflated on every
                // call.
                vv = vi.inflate(R.layout.item_add_visitor_1, null);

                TextView unitNo = (TextView) vv.findViewById(R.id.unitNo);

                tv_UNIT = (TextView) vv.findViewById(R.id.tv_UNIT);
                unitNo.setTypeface(mainDelegate.getSemibold());
                tv_UNIT.setTypeface(mainDelegate.getRegular());
                // Fills the unit label from the stored current property, which also resets strID
                // on every draw of this row.
                processData(tv_UNIT);

                return vv;
            } else if (ArrayListView.get(position).get("typeL").equals("2")) {
                View vv = convertView;
                vv = vi.inflate(R.layout.item_add_visitor_2, null);

                TextView name = (TextView) vv.findViewById(R.id.visitor);
                name.setTypeface(mainDelegate.getSemibold());

                Button btn_add_visitor = (Button) vv.findViewById(R.id.btn_add_visitor);
                btn_add_visitor.setTypeface(mainDelegate.getSemibold());
                // Opens the visitor form with a zoom-in. strEdit is still "" after the last close,
                // so saving appends a new visitor.
                btn_add_visitor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Animation animation1221 = AnimationUtils.loadAnimation(Add_Visitor_Activity.this, R.anim.zoom_to_full_fast);
                        rl_main2.setVisibility(View.VISIBLE);
                        rl_Details.startAnimation(animation1221);
                        rl_Details.setVisibility(View.VISIBLE);
                    }
                });

                return vv;
            } else if (ArrayListView.get(position).get("typeL").equals("3")) {
                View vv = convertView;
                vv = vi.inflate(R.layout.item_add_visitor_3, null);
                LinearLayout ll_Data = (LinearLayout) vv.findViewById(R.id.ll_Data);
                Button btn_Cancel = (Button) vv.findViewById(R.id.btn_Cancel);
                btn_Cancel.setTypeface(mainDelegate.getSemibold());
                // Removes the visitor. Position minus 2 is its ArrayVisitors index, e.g. position
                // 3 removes ArrayVisitors[1]. processListview then rebuilds ArrayListView from
                // scratch, which also renumbers the later visitors' positions.
                btn_Cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ArrayVisitors.remove(position - 2);
                        ArrayListView.remove(position);
                        processListview();
                    }
                });
                // Loads this row's values into the form and opens it. strEdit is set to this
                // position so that btn_Save replaces this entry instead of appending.
                ll_Data.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Animation animation1222 = AnimationUtils.loadAnimation(Add_Visitor_Activity.this, R.anim.zoom_to_full_fast);
                        et_Name.setText(ArrayListView.get(position).get("name").toString());
                        et_IC.setText(ArrayListView.get(position).get("ic").toString());
                        et_Phone.setText(ArrayListView.get(position).get("phone").toString());
                        et_Type.setText(ArrayListView.get(position).get("type").toString());
                        et_Plate.setText(ArrayListView.get(position).get("plate").toString());
                        et_Email.setText(ArrayListView.get(position).get("email").toString());
                        et_Tremarks.setText(ArrayListView.get(position).get("transport_remark").toString());
                        // The icon and bln_Fav are both set from the entry, so the FAV value
                        // written on save matches what the icon shows.
                        if (ArrayListView.get(position).get("fav").toString().equals("1")) {
                            mainDelegate.function.setImage(Add_Visitor_Activity.this, img_Favourite, R.drawable.fav_btnselect);
                            bln_Fav = true;
                        } else {
                            mainDelegate.function.setImage(Add_Visitor_Activity.this, img_Favourite, R.drawable.fav_btn);
                            bln_Fav = false;
                        }

                        rl_main2.setVisibility(View.VISIBLE);
                        rl_Details.startAnimation(animation1222);
                        rl_Details.setVisibility(View.VISIBLE);
                        strEdit = String.valueOf(position);
                    }
                });

                TextView tv_Name = (TextView) vv.findViewById(R.id.tv_Name);
                TextView tv_IC = (TextView) vv.findViewById(R.id.tv_IC);
                TextView tv_phone = (TextView) vv.findViewById(R.id.tv_phone);
                TextView tv_type = (TextView) vv.findViewById(R.id.tv_type);
                TextView tv_plate = (TextView) vv.findViewById(R.id.tv_plate);
                TextView tv_Email = (TextView) vv.findViewById(R.id.tv_Email);
                TextView tv_transport_remark = (TextView) vv.findViewById(R.id.tv_transport_remark);

                ImageView img_Fav = (ImageView) vv.findViewById(R.id.img_Fav);

                TextView name = (TextView) vv.findViewById(R.id.name);
                TextView ic = (TextView) vv.findViewById(R.id.ic);
                TextView phone = (TextView) vv.findViewById(R.id.phone);
                TextView type = (TextView) vv.findViewById(R.id.type);
                TextView plate = (TextView) vv.findViewById(R.id.plate);
                TextView email = (TextView) vv.findViewById(R.id.email);
                TextView Fav = (TextView) vv.findViewById(R.id.Fav);

                tv_Name.setTypeface(mainDelegate.getRegular());
                tv_IC.setTypeface(mainDelegate.getRegular());
                tv_phone.setTypeface(mainDelegate.getRegular());
                tv_type.setTypeface(mainDelegate.getRegular());
                tv_plate.setTypeface(mainDelegate.getRegular());
                tv_Email.setTypeface(mainDelegate.getRegular());

                name.setTypeface(mainDelegate.getRegular());
                ic.setTypeface(mainDelegate.getRegular());
                phone.setTypeface(mainDelegate.getRegular());
                type.setTypeface(mainDelegate.getRegular());
                plate.setTypeface(mainDelegate.getRegular());
                email.setTypeface(mainDelegate.getRegular());
                Fav.setTypeface(mainDelegate.getRegular());

                tv_Name.setText(ArrayListView.get(position).get("name").toString());
                tv_IC.setText(ArrayListView.get(position).get("ic").toString());
                tv_phone.setText(ArrayListView.get(position).get("phone").toString());
                tv_type.setText(ArrayListView.get(position).get("type").toString());
                tv_plate.setText(ArrayListView.get(position).get("plate").toString());
                tv_Email.setText(ArrayListView.get(position).get("email").toString());
                tv_transport_remark.setText(ArrayListView.get(position).get("transport_remark").toString());

                // The row's small icon shows the saved FAV value, "1" for the selected drawable.
                if (ArrayListView.get(position).get("fav").toString().equals("1")) {
                    mainDelegate.function.setImage(Add_Visitor_Activity.this, img_Fav, R.drawable.fav_btnselect);
                } else {
                    mainDelegate.function.setImage(Add_Visitor_Activity.this, img_Fav, R.drawable.fav_btn);
                }

                return vv;
            } else if (ArrayListView.get(position).get("typeL").equals("4")) {
                // The footer is inflated fresh on every rebuild and restores its date, time and
                // remarks from the strings that survive rebuilds.
                View vv = convertView;
                vv = vi.inflate(R.layout.item_add_visitor_4, null);

                ll_remark = (LinearLayout) vv.findViewById(R.id.ll_remark);
                et_remarks = (EditText) vv.findViewById(R.id.et_remarks);
                et_timeArrival = (TextView) vv.findViewById(R.id.et_timeArrival);
                et_timeArrival.setTypeface(mainDelegate.getRegular());
                et_timeArrival.setText(strArrival);

                et_timeArrival_time = (TextView) vv.findViewById(R.id.et_timeArrival_time);
                et_timeArrival_time.setText(strArrival_time);


                et_timeArrival.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {

                            // Opens a date picker starting at the last chosen arrival day. Its
                            // result goes through date_A into updateArrival_Date.
                            DatePickerDialog datepicker = new DatePickerDialog(
                                    Add_Visitor_Activity.this, R.style.my_dialog_theme, date_A, myCalendar_A
                                    .get(Calendar.YEAR), myCalendar_A
                                    .get(Calendar.MONTH), myCalendar_A
                                    .get(Calendar.DAY_OF_MONTH));
                            // The minimum date is now minus one second, so today can still be
                            // chosen while earlier days are blocked.
                            datepicker.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                            datepicker.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                et_timeArrival_time.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {

                            // Compares today's date text with the chosen arrival date. Only when
                            // they match must the picked time lie in the future.
                            String check = mainDelegate.function.getCurrentDate("dd/MM/yyyy");
                            final boolean check_isToday = check.equals(et_timeArrival.getText().toString());
                            // Get Current Time
                            final Calendar c = Calendar.getInstance();
                            int mHour = c.get(Calendar.HOUR_OF_DAY);
                            int mMinute = c.get(Calendar.MINUTE);

                            // Launch Time Picker Dialog
                            TimePickerDialog timePickerDialog = new TimePickerDialog(Add_Visitor_Activity.this, R.style.my_dialog_theme,
                                    new TimePickerDialog.OnTimeSetListener() {

                                        @Override
                                        public void onTimeSet(TimePicker view, int hourOfDay,
                                                              int minute) {
                                            // calendar_pick keeps today's date and seconds but
                                            // takes the picked hour and minute, so it can be
                                            // compared with the current instant; e.g. at 14:20
                                            // picking 14:25 passes and picking 14:10 is rejected.
                                            Calendar calendar_pick = Calendar.getInstance();
                                            Calendar calendar_now = Calendar.getInstance();
                                            calendar_pick.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                            calendar_pick.set(Calendar.MINUTE, minute);

                                            String Meridiem = "am";


                                            if (check_isToday) {
                                                if (calendar_pick.getTimeInMillis() >= calendar_now.getTimeInMillis()) {
                                                    // Converts to a zero-padded 12-hour text: 9:05 gives
                                                    // "09:05:00am", 0:30 gives "12:30:00am", 12:00 gives
                                                    // "12:00:00pm" and 15:07 gives "03:07:00pm". The
                                                    // result is also stored in strArrival_time so
                                                    // rebuilds keep it.
                                                    if (hourOfDay > 12) {
                                                        hourOfDay = hourOfDay - 12;
                                                        Meridiem = "pm";
                                                    } else if (hourOfDay == 0) {
                                                        hourOfDay = hourOfDay + 12;
                                                    } else if (hourOfDay == 12) {
                                                        Meridiem = "pm";
                                                    }
                                                    String Is_0 = "";
                                                    if (hourOfDay < 10) {
                                                        Is_0 = "0";
                                                    }
                                                    String Is_a0 = "";
                                                    if (minute < 10) {
                                                        Is_a0 = "0";
                                                    }
                                                    et_timeArrival_time.setText(Is_0 + hourOfDay + ":" + Is_a0 + minute + ":00" + Meridiem);
                                                    strArrival_time = et_timeArrival_time.getText().toString();
                                                } else {
                                                    // A past time on today's date only shows a toast,
                                                    // and the previous time text stays.
                                                    Toast.makeText(getApplicationContext(), "Please select upcoming time.", Toast.LENGTH_LONG).show();
                                                    return;
                                                }

                                            } else {
                                                // For any later day every time is accepted, with the
                                                // same 12-hour formatting as the branch for today.
                                                if (hourOfDay > 12) {
                                                    hourOfDay = hourOfDay - 12;
                                                    Meridiem = "pm";
                                                } else if (hourOfDay == 0) {
                                                    hourOfDay = hourOfDay + 12;
                                                } else if (hourOfDay == 12) {
                                                    Meridiem = "pm";
                                                }
                                                String Is_0 = "";
                                                if (hourOfDay < 10) {
                                                    Is_0 = "0";
                                                }
                                                String Is_a0 = "";
                                                if (minute < 10) {
                                                    Is_a0 = "0";
                                                }
                                                et_timeArrival_time.setText(Is_0 + hourOfDay + ":" + Is_a0 + minute + ":00" + Meridiem);
                                                strArrival_time = et_timeArrival_time.getText().toString();
                                            }

                                        }
                                    }, mHour, mMinute, false);
                            timePickerDialog.setTitle("Select Time");
                            timePickerDialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Copies every edit into strRemarks so a list rebuild can restore the text. The
                // watcher is added before setText below, so that restore also writes the same
                // value back into strRemarks.
                et_remarks.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        strRemarks = s.toString();
                    }
                });


                et_remarks.setText(strRemarks);

                TextView remarks = (TextView) vv.findViewById(R.id.remarks);
                TextView timeArrival = (TextView) vv.findViewById(R.id.timeArrival);

                remarks.setTypeface(mainDelegate.getSemibold());
                timeArrival.setTypeface(mainDelegate.getSemibold());


                return vv;
            }

            // Rows with an unknown typeL return convertView as given.
            return convertView;
        }
    }

}
