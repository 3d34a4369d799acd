/*
 * Shows the open time slots for one appointment, lets the user pick a date and a slot and accept
 * the agreement, then submits the appointment through ZRService. Slot data is stored as JSON under
 * "VP_DATETIME". init parses it into per-date maps and date bounds, the calendar view colours each
 * day by how many of its slots are unavailable, and choosing a date fills ArrayContent, which the
 * grid adapter and the tap listener share through a "click" flag. Every server reply comes back
 * through onTaskDone, which dispatches on the task code. Edit, Cancel and Back reload the session
 * and restart this activity, and leaving the screen clears the stored slots.
 */
package com.galvitia.c2c.Appointment;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.galvitia.c2c.MainActivity;
import com.galvitia.c2c.R;
import com.galvitia.c2c.api.ZRListView;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.stacktips.view.CalendarListener;
import com.stacktips.view.CustomCalendarView;
import com.stacktips.view.DayDecorator;
import com.stacktips.view.DayView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.wasabeef.recyclerview.adapters.ScaleInAnimationAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click listener for every registered view, so onClick switches on the view id. It
 * also receives every ZRService reply through onTaskDone and onError, and each of those first
 * hides the loading overlay.
 */
public class AppointmentActivity extends AppCompatActivity  implements View.OnClickListener, ZRService.OnTaskDoneListener {
    private AppDelegate mainDelegate;
    private TextView  tv_cDate, tv_Date, tv_cTime, tv_Time, tv_FacilityName, tv_cUnit, tv_Unit, tv_Unit1,tv_Name, tv_DateTime,tv_title_message;
    private Button btn_Book, btn_Confirm, btn_Edit, btn_Cancel;
    private ImageView img_Back;
    private CircularImageView img_Photo;
    private WebView wv_Description;
    private CheckBox cb_Tnc;
    private RelativeLayout rl_TopBar, rl_Step1, rl_Step2, rl_Content, rl_Loading;
    /**
     * strData holds the raw slot JSON. strID comes from the "ID" extra and is sent as
     * appointment_id. strMin and strMax are the first and last slot dates, in yyyy-MM-dd form, and
     * bound the date picker. The timeslot_* values are recorded at tap time and are the values
     * that Confirm submits.
     */
    private String strData = "", strID = "", strFrom_ID = "", strMin = "", strMax = "", agreement = "",timeslot_id = "",timeslot_start = "",timeslot_end = "";
    /**
     * Has one map per slot date, with the keys "date" and "timeslots". The timeslots value is
     * still a JSON array string, which is parsed only when that date is opened in the tv_Time
     * branch.
     */
    private ArrayList<HashMap> ArrayTime = null;
    /**
     * Holds the available slots for the date being shown. Each map has the keys id, start, end,
     * start_formatted, end_formatted, status and click, where click is "0" or "1". The grid
     * adapter, the tap listeners, Book and Confirm all read this same list, so it must be replaced
     * rather than cleared while the grid is showing.
     */
    private ArrayList<HashMap> ArrayContent = null;
    /**
     * Two lists read by position: arrayFrom holds the labels shown in the unit dialog, and
     * arrayFromID holds the ids picked by the same position. ProcessTask fills both.
     */
    private ArrayList<String> arrayFromID = null, arrayFrom = null;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private DisplayAdapter mDisplayAdapter;
    private Calendar myCalendar = null;
    private ProgressDialog pDialog = null;
    /**
     * The parsed slot array. The calendar listener and ColorDecorator both read it, so init sets
     * it to an empty array before parsing. That way their length checks work even when no slot
     * data is stored.
     */
    private JSONArray jsonArray_Slot = null;
    private CustomCalendarView calendarView;
    private List decorators = null;
    private Calendar currentCalendar;
    private ZRListView list_Time;
    /**
     * These come from intent extras and are sent with the submit request. They are also used to
     * find the matching entry when a session reload restarts this activity.
     */
    private String CURRENT_PROPERTY_ID="",CURRENT_PROPERTY_UNIT_ID="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appointment_activity);
        mainDelegate = (AppDelegate) getApplication();
        // Registers this screen as the delegate's current activity before anything else runs, so
        // delegate helpers called later refer to it.
        mainDelegate.activity = AppointmentActivity.this;
        // Forces the default locale and the resource configuration to English before the views are
        // built. The default-locale SimpleDateFormat calls and the layouts loaded after this point
        // then use that locale.
        android.content.res.Configuration conf = getResources().getConfiguration();
        Locale locale = new Locale("en");
        Locale.setDefault(locale);
        conf.locale = locale;
        getResources().updateConfiguration(conf, getResources().getDisplayMetrics());
        init();
    }

    private void init() {

        // The intent carries ID, CURRENT_PROPERTY_ID, CURRENT_PROPERTY_UNIT_ID, NAME and
        // agreement. The restart in the APPOINTMENT_SESSION reply builds a new intent with the
        // same keys.
        final Intent intent = getIntent();

        img_Back = (ImageView) findViewById(R.id.img_Back);
        // Every app value except "COMMUDESK" swaps in a different back arrow drawable.
        if (!mainDelegate.APP.equals("COMMUDESK")) {
            img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
        }

        // Giving the overlay and the layout panels a click listener makes them clickable. onClick
        // has no case for most of these ids, so their taps are consumed and do not reach the views
        // behind them. rl_TopBar is the exception: tapping it exits the screen.
        rl_Loading = (RelativeLayout) findViewById(R.id.rl_Loading);
        rl_Loading.setOnClickListener(this);
        rl_TopBar = (RelativeLayout) findViewById(R.id.rl_TopBar);
        rl_Content = (RelativeLayout) findViewById(R.id.rl_Content);
        rl_TopBar.setOnClickListener(this);
        rl_Content.setOnClickListener(this);
        rl_Step1 = (RelativeLayout) findViewById(R.id.rl_Step1);
        rl_Step1.setOnClickListener(this);
        rl_Step2 = (RelativeLayout) findViewById(R.id.rl_Step2);
        rl_Step2.setOnClickListener(this);

        tv_Name = (TextView) findViewById(R.id.tv_Name);
        tv_cUnit = (TextView) findViewById(R.id.tv_cUnit);
        tv_Unit = (TextView) findViewById(R.id.tv_Unit);
        tv_Unit1 = (TextView) findViewById(R.id.tv_Unit1);
        tv_cDate = (TextView) findViewById(R.id.tv_cDate);
        tv_Date = (TextView) findViewById(R.id.tv_Date);
        tv_cTime = (TextView) findViewById(R.id.tv_cTime);
        tv_Time = (TextView) findViewById(R.id.tv_Time);
        tv_FacilityName = (TextView) findViewById(R.id.tv_FacilityName);
        tv_DateTime = (TextView) findViewById(R.id.tv_DateTime);
        wv_Description = (WebView) findViewById(R.id.wv_Description);
        tv_title_message = (TextView) findViewById(R.id.tv_title_message);
        btn_Book = (Button) findViewById(R.id.btn_Book);
        btn_Cancel = (Button) findViewById(R.id.btn_Cancel);
        btn_Edit = (Button) findViewById(R.id.btn_Edit);
        btn_Confirm = (Button) findViewById(R.id.btn_Confirm);
        img_Photo = (CircularImageView) findViewById(R.id.img_Photo);
        cb_Tnc = (CheckBox) findViewById(R.id.cb_Tnc);
        list_Time = (ZRListView) findViewById(R.id.list_Time);

        calendarView = findViewById(R.id.calendar_view);
        currentCalendar = Calendar.getInstance(Locale.getDefault());
        calendarView.setFirstDayOfWeek(Calendar.SUNDAY);
        calendarView.setShowOverflowDate(false);
        // Tapping a calendar day only acts if that day has an entry in the slot array. Days
        // without one are ignored silently.
        calendarView.setCalendarListener(new CalendarListener() {
            @Override
            public void onDateSelected(Date date) {
                if (jsonArray_Slot != null && jsonArray_Slot.length() > 0) {
                    try {
                        // The date is formatted as yyyy-MM-dd so it can be compared as text with
                        // the slot "date" strings.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        String selected_date = simpleDateFormat.format(date);
                        for (int i = 0; i < jsonArray_Slot.length(); i++) {
                            String strObject = jsonArray_Slot.getJSONObject(i).toString();
                            JSONObject jsonObject = new JSONObject(strObject);
                            if (jsonObject.has("date") && jsonObject.get("date").toString().equals(selected_date)) {
                                tv_Date.setText(selected_date);
                                // Setting tv_Date and then clicking tv_Time runs the same
                                // slot-loading path as a manual tap. This refreshes the grid for
                                // the chosen day. The loop then stops at the first matching entry.
                                tv_Time.callOnClick();
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onMonthChanged(Date date) {

            }
        });
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerTime);
        mRecyclerView.setHasFixedSize(true);
        // Two columns of time cards. The fixed-size flag is allowed because the items change, not
        // the RecyclerView's own bounds.
        mLayoutManager = new GridLayoutManager(this, 2);
        mRecyclerView.setLayoutManager(mLayoutManager);


        tv_Date.setOnClickListener(this);
        tv_Time.setOnClickListener(this);
        btn_Book.setOnClickListener(this);
        btn_Cancel.setOnClickListener(this);
        btn_Edit.setOnClickListener(this);
        btn_Confirm.setOnClickListener(this);

        tv_cUnit.setTypeface(mainDelegate.getRegular());
        tv_Unit.setTypeface(mainDelegate.getRegular());
        tv_Unit1.setTypeface(mainDelegate.getRegular());
        tv_cDate.setTypeface(mainDelegate.getRegular());
        tv_Date.setTypeface(mainDelegate.getRegular());
        tv_cTime.setTypeface(mainDelegate.getRegular());
        tv_Time.setTypeface(mainDelegate.getRegular());
        tv_FacilityName.setTypeface(mainDelegate.getRegular());

        tv_DateTime.setTypeface(mainDelegate.getSemibold());
        btn_Book.setTypeface(mainDelegate.getSemibold());
        btn_Cancel.setTypeface(mainDelegate.getSemibold());
        btn_Edit.setTypeface(mainDelegate.getSemibold());
        btn_Confirm.setTypeface(mainDelegate.getSemibold());

        // The picker first opens on the current date. After that it reopens on whatever day
        // dateListener last stored.
        myCalendar = Calendar.getInstance();
        ArrayTime = new ArrayList<HashMap>();
        ArrayContent = new ArrayList<HashMap>();
        arrayFromID = new ArrayList<String>();
        arrayFrom = new ArrayList<String>();
        // An empty array rather than null, so the decorator and the calendar listener can call
        // length() before any slot data is parsed.
        jsonArray_Slot = new JSONArray();
        if (intent != null) {
            try {
                if (intent.getExtras() != null) {
                    // A missing extra throws inside toString. The catch below then skips every
                    // step left in this block, including loading the slot data and the agreement.
                    strID = intent.getStringExtra("ID").toString();
                    CURRENT_PROPERTY_ID = intent.getStringExtra("CURRENT_PROPERTY_ID").toString();
                    CURRENT_PROPERTY_UNIT_ID = intent.getStringExtra("CURRENT_PROPERTY_UNIT_ID").toString();

                    strData = mainDelegate.function.getData("VP_DATETIME");
                    tv_Name.setText(intent.getStringExtra("NAME").toString());
                    tv_FacilityName.setText(tv_Name.getText().toString());
                    // The slot JSON is read from stored data under "VP_DATETIME", not from the
                    // intent. The APPOINTMENT_SESSION reply writes it there before restarting this
                    // activity.
                    if (!strData.equals("")) {
                        jsonArray_Slot = new JSONArray(strData);
                        if (jsonArray_Slot.length() > 0) {
                            for (int i = 0; i < jsonArray_Slot.length(); i++) {
                                HashMap<String, String> hashMaps = new HashMap<String, String>();
                                String strObject = jsonArray_Slot.getJSONObject(i).toString();
                                JSONObject jsonObject = new JSONObject(strObject);
                                hashMaps.put("date", "");
                                // Missing or empty fields are stored as "". This keeps each map's
                                // key set fixed, so later get(...).toString() calls find a value.
                                if (jsonObject.has("date") && jsonObject.get("date").toString().length() > 0) {
                                    hashMaps.put("date", jsonObject.get("date").toString());
                                    // The bounds come from array order: index 0 gives strMin and
                                    // the last index gives strMax. With entries for the 3rd, 5th
                                    // and 9th of a month, the picker range runs from the 3rd to
                                    // the 9th. If either end entry has an empty date, that bound
                                    // stays "".
                                    if (i == 0) {
                                        strMin = jsonObject.get("date").toString();
                                    }
                                    if (i == jsonArray_Slot.length() - 1) {
                                        strMax = jsonObject.get("date").toString();
                                    }
                                }
                                hashMaps.put("timeslots", "");
                                if (jsonObject.has("timeslots") && jsonObject.get("timeslots").toString().length() > 0) {
                                    hashMaps.put("timeslots", jsonObject.get("timeslots").toString());
                                }
                                ArrayTime.add(hashMaps);
                            }
                            // If both bounds are empty, tv_Date shows "-". The tv_Time branch then
                            // refuses to load slots, and openCalender keeps the "-".
                            if (strMin.equals("") && strMax.equals("")) {
                                tv_Date.setText("-");
                            }
                        }
                    }
                    String strContent = intent.getStringExtra("agreement").toString();
                    wv_Description = (WebView) findViewById(R.id.wv_Description);
                    // The agreement text from the intent is shown as inline HTML with no base URL,
                    // with JavaScript turned on for the WebView.
                    wv_Description.getSettings().setJavaScriptEnabled(true);
                    wv_Description.loadDataWithBaseURL(null, strContent, "text/html", "utf-8", null);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Tapping a card selects one slot. Every other slot is cleared, and then the tapped one is
        // toggled if its status is available.
        mRecyclerView.addOnItemTouchListener(new AppDelegate.RecyclerItemClickListener_Long(this, mRecyclerView, new AppDelegate.RecyclerItemClickListener_Long.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Resetting every other entry to "0" before the toggle keeps at most one
                        // selected slot when only taps are used. Book and Confirm both rely on
                        // this when they look for click "1".
                        for (int i = 0; i < ArrayContent.size(); i++) {
                            if (i != position) {
                                ArrayContent.get(i).put("click", "0");
                            }
                        }
                        if (ArrayContent != null && ArrayContent.size() > 0) {
                            if (ArrayContent.get(position).get("status").toString().toLowerCase().equals("available")) {
                                HashMap<String, String> hashMaps = new HashMap<String, String>();
                                if (ArrayContent.get(position).size() > 0 ) {
                                    // These three values are recorded before the toggle. They
                                    // therefore hold the last tapped slot whether the tap selects
                                    // it or clears it, and they are what
                                    // requestSubmit_appointment_application sends.
                                    timeslot_id = ArrayContent.get(position).get("id").toString();
                                    timeslot_start = ArrayContent.get(position).get("start").toString();
                                    timeslot_end = ArrayContent.get(position).get("end").toString();
                                    // Rebuilds the map with click flipped between "0" and "1" and
                                    // every other key copied. It then notifies the adapter so that
                                    // CardAdapter can recolour the card.
                                    switch (Integer.parseInt(ArrayContent.get(position).get("click").toString())) {
                                        case 0:
                                            hashMaps.put("click", "1");
                                            hashMaps.put("id", ArrayContent.get(position).get("id").toString());
                                            hashMaps.put("start", ArrayContent.get(position).get("start").toString());
                                            hashMaps.put("end", ArrayContent.get(position).get("end").toString());
                                            hashMaps.put("start_formatted", ArrayContent.get(position).get("start_formatted").toString());
                                            hashMaps.put("end_formatted", ArrayContent.get(position).get("end_formatted").toString());
                                            hashMaps.put("status", ArrayContent.get(position).get("status").toString());
                                            ArrayContent.set(position, hashMaps);
                                            mRecyclerView.getAdapter().notifyDataSetChanged();
                                            break;
                                        case 1:
                                            hashMaps.put("click", "0");
                                            hashMaps.put("id", ArrayContent.get(position).get("id").toString());
                                            hashMaps.put("start", ArrayContent.get(position).get("start").toString());
                                            hashMaps.put("end", ArrayContent.get(position).get("end").toString());
                                            hashMaps.put("start_formatted", ArrayContent.get(position).get("start_formatted").toString());
                                            hashMaps.put("end_formatted", ArrayContent.get(position).get("end_formatted").toString());
                                            hashMaps.put("status", ArrayContent.get(position).get("status").toString());
                                            ArrayContent.set(position, hashMaps);
                                            mRecyclerView.getAdapter().notifyDataSetChanged();
                                            break;
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onLongItemClick(View view, int position) {
                        if (ArrayContent.get(position).get("status").toString().toLowerCase().equals("available")) {
                            HashMap<String, String> hashMaps = new HashMap<String, String>();
                            if (ArrayContent.get(position).get("status").toString().equals("Available")) {
                                timeslot_id = ArrayContent.get(position).get("id").toString();
                                timeslot_start = ArrayContent.get(position).get("start").toString();
                                timeslot_end = ArrayContent.get(position).get("end").toString();
                                switch (Integer.parseInt(ArrayContent.get(position).get("click").toString())) {
                                    case 0:
                                        hashMaps.put("click", "1");
                                        hashMaps.put("id", String.valueOf(ArrayContent.get(position).get("id")));
                                        hashMaps.put("start", ArrayContent.get(position).get("start").toString());
                                        hashMaps.put("end", ArrayContent.get(position).get("end").toString());
                                        hashMaps.put("start_formatted", ArrayContent.get(position).get("start_formatted").toString());
                                        hashMaps.put("end_formatted", ArrayContent.get(position).get("end_formatted").toString());
                                        hashMaps.put("status", ArrayContent.get(position).get("status").toString());
                                        ArrayContent.set(position, hashMaps);
                                        mRecyclerView.getAdapter().notifyDataSetChanged();
                                        break;
                                    case 1:
                                        hashMaps.put("click", "0");
                                        hashMaps.put("id", String.valueOf(ArrayContent.get(position).get("id")));
                                        hashMaps.put("start", ArrayContent.get(position).get("start").toString());
                                        hashMaps.put("end", ArrayContent.get(position).get("end").toString());
                                        hashMaps.put("start_formatted", ArrayContent.get(position).get("start_formatted").toString());
                                        hashMaps.put("end_formatted", ArrayContent.get(position).get("end_formatted").toString());
                                        hashMaps.put("status", ArrayContent.get(position).get("status").toString());
                                        ArrayContent.set(position, hashMaps);
                                        mRecyclerView.getAdapter().notifyDataSetChanged();
                                        break;
                                }
                            }
                        }
                    }
                })
        );
        // The decorator is applied on each refreshCalendar. Refreshing right after setting it
        // colours the first month shown from the slot array.
        decorators = new ArrayList<>();
        decorators.add(new ColorDecorator());
        calendarView.setDecorators(decorators);
        calendarView.refreshCalendar(currentCalendar);
        mainDelegate.sendFirebaseLogEvent("Appointment Page", "Appointment Page");
        // Loads the unit list from the stored MY_PROPERTY data, or fetches it first when none is
        // stored.
        processData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isSleep is set in onStop. Coming back to the foreground after the screen was stopped
        // therefore closes AppointmentMainActivity, resets the main title to "Dashboard", and
        // finishes this screen instead of resuming it. The first onResume after creation skips
        // this because the flag starts false.
        if (isSleep) {
            isSleep = false;
            if (AppointmentMainActivity.self != null) {
                AppointmentMainActivity.self.finish();
            }
            if (MainActivity.tv_Title != null) {
                MainActivity.tv_Title.setText("Dashboard");
            }

            finish();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_TopBar:
                Exit_Activity();
                break;
            // Opens the bounded date picker, then refreshes the calendar view so the decorator
            // colours are applied again.
            case R.id.tv_Date:
                openCalender();
                calendarView.refreshCalendar(currentCalendar);
                break;
            case R.id.tv_Time:
                // Only a real date is accepted. "-" means there is no range, and a length of 0 or
                // 1 means nothing has been chosen yet, so in all these cases nothing happens.
                if (!tv_Date.getText().toString().equals("-")) {
                    if (tv_Date.getText().toString().length() > 1) {
                        try {
                            boolean blnHide = true;
                            if (ArrayTime != null && ArrayTime.size() > 0) {


                                for (int i = 0; i < ArrayTime.size(); i++) {
                                    if (ArrayTime.get(i).get("date").toString().equals(tv_Date.getText().toString())) {

                                        JSONArray jsonArray_Content1 = new JSONArray(ArrayTime.get(i).get("timeslots").toString());
                                        if (jsonArray_Content1.length() > 0) {
                                            // ArrayContent is only replaced when the matching date
                                            // has a non-empty timeslots array. Otherwise the
                                            // previous list stays, but blnHide stays true and the
                                            // alert is shown.
                                            ArrayContent = new ArrayList<HashMap>();
                                            for (int j = 0; j < jsonArray_Content1.length(); j++) {
                                                HashMap<String, String> hashMaps = new HashMap<String, String>();
                                                JSONObject jsonObject = new JSONObject(jsonArray_Content1.getJSONObject(j).toString());
                                                 // Only slots whose status is "available", in any
                                                 // letter case, are kept. Every entry in ArrayContent
                                                 // therefore passes the status checks in the adapter
                                                 // and the tap listener.
                                                 if (jsonObject.has("status") && jsonObject.get("status").toString().toLowerCase().equals("available")) {
                                                    hashMaps.put("start", "");
                                                    if (jsonObject.has("start") && jsonObject.get("start").toString().length() > 0) {
                                                        hashMaps.put("start", jsonObject.get("start").toString());
                                                        // The id is copied only when start is present. A
                                                        // slot with no start gets start "" and no id key,
                                                        // and a tap on it would then throw inside the
                                                        // listener.
                                                        hashMaps.put("id", jsonObject.get("id").toString());
                                                    }
                                                    hashMaps.put("end", "");
                                                    if (jsonObject.has("end") && jsonObject.get("end").toString().length() > 0) {
                                                        hashMaps.put("end", jsonObject.get("end").toString());
                                                    }
                                                    hashMaps.put("start_formatted", "");
                                                    if (jsonObject.has("start_formatted") && jsonObject.get("start_formatted").toString().length() > 0) {
                                                        hashMaps.put("start_formatted", jsonObject.get("start_formatted").toString());
                                                    }
                                                    hashMaps.put("end_formatted", "");
                                                    if (jsonObject.has("end_formatted") && jsonObject.get("end_formatted").toString().length() > 0) {
                                                        hashMaps.put("end_formatted", jsonObject.get("end_formatted").toString());
                                                    }
                                                    hashMaps.put("status", "");
                                                    if (jsonObject.has("status")) {
                                                        hashMaps.put("status", jsonObject.get("status").toString());
                                                    }
                                                    hashMaps.put("click", "0");
                                                    ArrayContent.add(hashMaps);
                                                }
                                            }
                                            // The panel and header appear only when at least one
                                            // slot survives the filter. The header turns the
                                            // yyyy-MM-dd date into the "MMM dd, yyyy" form, and a
                                            // parse failure there only leaves the header
                                            // unchanged.
                                            if (ArrayContent.size() > 0) {
                                                rl_Content.setVisibility(View.VISIBLE);
                                                try {
                                                    tv_DateTime.setText(mainDelegate.function.parseDate(tv_Date.getText().toString(), "yyyy-MM-dd", "MMM dd, yyyy"));
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                mAdapter = new CardAdapter();
                                                // A new adapter is wrapped for the scale-in
                                                // animation. The tap listener calls getAdapter(),
                                                // which returns this wrapper, so
                                                // notifyDataSetChanged goes through the wrapper.
                                                mRecyclerView.setAdapter(new ScaleInAnimationAdapter((CardAdapter) mAdapter));
                                                mRecyclerView.smoothScrollToPosition(0);
                                                blnHide = false;
                                            }
                                        }
                                        // Stops at the first entry whose date matches, so a date
                                        // listed twice only uses its first slot list.
                                        break;
                                    }
                                }
                            }
                            if (blnHide) {
                            mainDelegate.alertDialog(AppointmentActivity.this, "There are no time slot available on this day.");
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                break;
            case R.id.btn_Book:
                // tv_Date holds "-" when no range exists, which is not empty. In that case the
                // check falls to the ArrayContent size test instead.
                if (tv_Date.getText().toString().length() == 0) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                    builder.setTitle("Alert");
                    builder.setCancelable(false);
                    builder.setMessage("Date is empty.");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                } else {
                    // ArrayContent is empty until a date with available slots has been opened.
                    if (ArrayContent.size() == 0) {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                        builder.setTitle("Alert");
                        builder.setCancelable(false);
                        builder.setMessage("Time is empty");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                    } else {
                        try {
                            boolean blnBooking = false;
                            JSONArray jsonArray = new JSONArray();
                            if (ArrayContent != null && ArrayContent.size() > 0) {
                                for (int i = 0; i < ArrayContent.size(); i++) {
                                    // Takes only the first selected slot and shows its start time
                                    // as the "TIME" row in the step-two list.
                                    if (ArrayContent.get(i).get("click").toString().equals("1")) {
                                        blnBooking = true;
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("TIME", ArrayContent.get(i).get("start").toString());
                                        jsonArray.put(jsonObject);
                                        break;
                                    }
                                }
                            }

                            // Step two replaces the slot grid with the summary list and the title
                            // message. Confirm and Edit act from there.
                            if (blnBooking) {
                                mDisplayAdapter = new DisplayAdapter(jsonArray);
                                list_Time.setAdapter(mDisplayAdapter);
                                rl_Step1.setVisibility(View.GONE);
                                rl_Step2.setVisibility(View.VISIBLE);
                                tv_title_message.setVisibility(View.VISIBLE);
                            } else {
                                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                                builder.setTitle("Alert");
                                builder.setCancelable(false);
                                builder.setMessage("Please choose your time");
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();

                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                break;
            case R.id.btn_Edit:
                // Edit reuses Cancel, which reloads the session and restarts the screen with fresh
                // slot data.
                btn_Cancel.callOnClick();
                break;
            case R.id.btn_Confirm:

                // The checkbox is checked first. An unchecked box shows the terms alert and breaks
                // out early, skipping the calendar refresh at the end of this case.
                if (cb_Tnc.isChecked()) {
                    if (mainDelegate.function.isConnect(AppointmentActivity.this)) {
                        try {
                            boolean blnBooking = false;
                            JSONArray jsonArray = new JSONArray();
                            // This loop only decides whether any slot is selected. The submitted
                            // values are the timeslot fields recorded at tap time.
                            if (ArrayContent.size() > 0) {
                                for (int i = 0; i < ArrayContent.size(); i++) {
                                    if (ArrayContent.get(i).get("click").toString().equals("1")) {
                                        blnBooking = true;
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("start", tv_Date.getText().toString() + " " + ArrayContent.get(i).get("start").toString());
                                        jsonObject.put("end", tv_Date.getText().toString() + " " + ArrayContent.get(i).get("end").toString());
                                        jsonArray.put(jsonObject);
                                    }
                                }
                            }
                            if (blnBooking) {
                                showLoading();
                                // The overlay shown here is hidden by onTaskDone or onError when
                                // ZRService answers.
                                requestSubmit_appointment_application();
                            } else {
                                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                                builder.setTitle("Alert");
                                builder.setCancelable(false);
                                builder.setMessage("Please choose your time.");
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else
                        mainDelegate.function.noConnection(AppointmentActivity.this, 2);
                } else {

                    mainDelegate.alertDialog(AppointmentActivity.this, "Please read the terms and conditions carefully, then tick the checkbox to agree in order to proceed." + "\n" + "Thank you.");
                    break;
                }
                // Runs after both the submit and the "choose your time" paths, so the day colours
                // are redrawn from the current slot array.
                calendarView.setDecorators(decorators);
                calendarView.refreshCalendar(currentCalendar);
                break;


            case R.id.btn_Cancel:
                // Cancel refetches the appointment session. The success reply restarts this
                // activity with the new slot data, which also resets any selection made here.
                if (mainDelegate.function.isConnect(AppointmentActivity.this)) {
                    showLoading();
                    requestmy_appointment_session();

                } else {
                    mainDelegate.function.noConnection(AppointmentActivity.this, 2);
                }
                break;
            case R.id.tv_Unit:
                if (arrayFrom != null) {
                    if (arrayFrom.size() > 0) {
                        new MaterialDialog.Builder(this).title("Unit No.").items(arrayFrom).itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                        // The dialog position is looked up in arrayFromID, so the
                                        // two lists must line up by index for the chosen label to
                                        // map to the right id.
                                        strFrom_ID = arrayFromID.get(position).toString();
                                        tv_Unit.setText(text);
                                    }
                                }).show();
                    } else
                        tv_Unit.setText("-");
                }
                break;
        }
    }

    private void processData() {
        // This local strData shadows the field. The field is not changed here.
        String strData = mainDelegate.function.getData("MY_PROPERTY");
        if (strData.equals("")) {
            if (mainDelegate.function.isConnect(AppointmentActivity.this)) {
                showLoading();
                // The MY_PROPERTY reply stores the data and calls processData again. That second
                // pass finds the stored copy and runs ProcessTask.
                requestMyProperty();
            } else
                mainDelegate.function.noConnection(AppointmentActivity.this, 2);
        } else
            new ProcessTask(strData).execute();


        // ProcessTask2 only runs when a current property has been stored.
        strData = mainDelegate.function.getData("CURRENT_PROPERTY");
        if (!strData.equals("")) {
            new ProcessTask2(strData).execute();
        }
    }

    /**
     * Builds the unit lists from the stored property JSON off the UI thread. It then auto-selects
     * the unit when there is exactly one.
     */
    private class ProcessTask extends AsyncTask<String, Void, String> {
        private String strProperty = "", property_id = "";

        public ProcessTask(String str) {
            this.strProperty = str;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Resets the shared lists on the UI thread before the background parse appends to
            // them, so a second run does not duplicate entries.
            arrayFromID = new ArrayList<String>();
            arrayFrom = new ArrayList<String>();
        }

        @Override
        protected String doInBackground(String... URLs) {
            try {
                JSONObject jsonObject = new JSONObject(strProperty);
                if (jsonObject.has("Data")) {
                    JSONArray jsonArray = new JSONArray(jsonObject.get("Data").toString());
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject1 = new JSONObject(jsonArray.getJSONObject(i).toString());
                            // An id is added only when property_id is non-empty, and a label only
                            // when both property_name and unit_number are non-empty. A label has
                            // the form unit_number followed by the property name in parentheses.
                            if (jsonObject1.has("property_id") && jsonObject1.get("property_id").toString().length() > 0) {
                                arrayFromID.add(jsonObject1.get("property_id").toString());
                                property_id = jsonObject1.get("property_id").toString();

                            }
                            if ((jsonObject1.has("property_name") && jsonObject1.has("unit_number")) && (jsonObject1.get("property_name").toString().length() > 0 && jsonObject1.get("unit_number").toString().length() > 0))
                                arrayFrom.add(jsonObject1.get("unit_number").toString() + " (" + jsonObject1.get("property_name").toString() + ")");
                        }
                        // Returns "DONE" only when the Data array has at least one entry. A
                        // missing Data key, an empty array or a parse error returns null, and
                        // onPostExecute then only hides the loading overlay.
                        return "DONE";
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            dismissLoading();
            if (result != null) {
                if (result.equals("DONE")) {
                    // With exactly one label, the first id becomes strFrom_ID and is written into
                    // both unit text views. The id itself is shown, not the label.
                    if (arrayFrom != null && arrayFrom.size() == 1) {
                        strFrom_ID = arrayFromID.get(0).toString();
                        tv_Unit.setText(strFrom_ID);
                        tv_Unit1.setText(strFrom_ID);
                    }
                }
            }
        }
    }

    /**
     * doInBackground returns null without reading strCurrent, so the only visible effect of this
     * task is that onPostExecute hides the loading overlay.
     */
    private class ProcessTask2 extends AsyncTask<String, Void, String> {
        private String strCurrent = "";

        public ProcessTask2(String str) {
            this.strCurrent = str;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... URLs) {
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            dismissLoading();
        }
    }

    /**
     * Draws the slot grid straight from the ArrayContent field. Replacing the list and calling
     * notifyDataSetChanged is enough to refresh it.
     */
    public class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder> {
        @Override
        public CardAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_choose_time, parent, false);
            final ViewHolder viewHolder = new ViewHolder(v);
            viewHolder.cardview_room.setPreventCornerOverlap(false);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final CardAdapter.ViewHolder holder, final int position) {
            try {

                // Each card shows the raw "start" value, not start_formatted.
                holder.tv_TimeContent.setText(ArrayContent.get(position).get("start").toString());

                if (ArrayContent.get(position).get("status").toString().toLowerCase().equals("available")) {
                    // A click value of "1" gets the accent background with white text, and "0"
                    // gets white with black text. Any other value fails to match and leaves the
                    // recycled card's previous colours, and a value that is not a number throws
                    // and is caught below.
                    switch (Integer.parseInt(ArrayContent.get(position).get("click").toString())) {
                        case 0:
                            holder.cardview_room.setBackgroundColor(ContextCompat.getColor(AppointmentActivity.this, R.color.white));
                            mainDelegate.function.setTextColor(AppointmentActivity.this, holder.tv_TimeContent, R.color.black);
                            break;
                        case 1:
                            holder.cardview_room.setBackgroundColor(ContextCompat.getColor(AppointmentActivity.this, R.color.colorAccent));
                            mainDelegate.function.setTextColor(AppointmentActivity.this, holder.tv_TimeContent, R.color.white);
                            break;
                    }
                } else {
                    holder.cardview_room.setBackgroundResource(R.drawable.btn_disable);
                    mainDelegate.function.setTextColor(AppointmentActivity.this, holder.tv_TimeContent, R.color.grey2);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Reads the size live, so count changes after ArrayContent is replaced show up on the
            // next notify.
            if (ArrayContent != null)
                return ArrayContent.size();
            else
                return 0;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public CardView cardview_room;
            public TextView tv_TimeContent;

            public ViewHolder(View itemView) {
                super(itemView);
                cardview_room = (CardView) itemView.findViewById(R.id.cardview_booking_content);
                tv_TimeContent = (TextView) itemView.findViewById(R.id.tv_TimeContent);
                tv_TimeContent.setTypeface(mainDelegate.getRegular());
            }
        }
    }

    /**
     * Receives the day chosen in the picker and checks it against the slot bounds.
     */
    DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            // The time is zeroed because updateLabel compares milliseconds with strMin and strMax,
            // which are parsed as midnight. Choosing the strMax day at 15:00 without zeroing would
            // compare greater than that midnight and be rejected as "MAX".
            myCalendar.set(Calendar.HOUR_OF_DAY, 0);
            myCalendar.set(Calendar.MINUTE, 0);
            myCalendar.set(Calendar.SECOND, 0);
            myCalendar.set(Calendar.MILLISECOND, 0);
            updateLabel();
        }
    };

    private void openCalender() {
        // The picker needs both bounds. Otherwise the date shows "-", which the tv_Time and Book
        // branches treat as having no date range.
        if (!strMin.equals("") && !strMax.equals("")) {
            // The picker opens on the last chosen day, or on today before any choice.
            DatePickerDialog picker = new DatePickerDialog(AppointmentActivity.this, R.style.my_dialog_theme, dateListener, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
            String myFormat = "yyyy-MM-dd";
            SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
            try {
                Date date = sdf.parse(strMin);
                picker.getDatePicker().setMinDate(date.getTime());
                Date date1 = sdf.parse(strMax);
                picker.getDatePicker().setMaxDate(date1.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            picker.show();
        } else
            tv_Date.setText("-");
    }

    /**
     * Builds an ADD_BOOKING request. Its reply is handled in the ADD_BOOKING branch of onTaskDone,
     * matched by the same htAppInfo entry.
     */
    private void requestBooking(JSONArray jsonArray) {
        try {
            JSONObject jobj_KEY = new JSONObject();
            jobj_KEY.put("api_token", mainDelegate.TOKEN);
            jobj_KEY.put("unit_id", strFrom_ID);
            jobj_KEY.put("facility_id", strID);
            jobj_KEY.put("booking_date", tv_Date.getText().toString());
            // The slot array goes under the key "timeslotss", spelled exactly as the request
            // expects.
            jobj_KEY.put("timeslotss", jsonArray);
            ZRService request = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("ADD_BOOKING").toString(), jobj_KEY, this);
            request.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Submits the chosen slot: the property and unit ids from the intent, strID as appointment_id,
     * the text in tv_Date as application_date, and the three timeslot fields recorded at the last
     * tap.
     */
    private void requestSubmit_appointment_application() {
        try {
            JSONObject jobj_KEY = new JSONObject();
            jobj_KEY.put("api_token", mainDelegate.TOKEN);
            jobj_KEY.put("property_unit_id", CURRENT_PROPERTY_UNIT_ID);
            jobj_KEY.put("property_id", CURRENT_PROPERTY_ID);
            jobj_KEY.put("appointment_id", strID);
            jobj_KEY.put("application_date", tv_Date.getText().toString());
            jobj_KEY.put("timeslot_id", timeslot_id);
            jobj_KEY.put("timeslot_start", timeslot_start);
            jobj_KEY.put("timeslot_end", timeslot_end);
            ZRService request = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("SUBMIT_APPOINTMENT_APPLICATION").toString(), jobj_KEY, this);
            request.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies a chosen date only if it lies inside the slot range. It sets tv_Date but does not
     * load slots, so the user still taps the time field afterwards.
     */
    private void updateLabel() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date1 = myCalendar.getTime();
            Date date2 = sdf.parse(strMax);
            Date date3 = sdf.parse(strMin);
            // Out-of-range dates show a short "MAX" or "MIN" toast and reopen the picker.
            // openCalender already limits the picker to the same range, so this is a second check.
            if (date1.getTime() > date2.getTime()) {
                Toast.makeText(AppointmentActivity.this, "MAX", Toast.LENGTH_SHORT).show();
                openCalender();
            } else if (date1.getTime() < date3.getTime()) {
                Toast.makeText(AppointmentActivity.this, "MIN", Toast.LENGTH_SHORT).show();
                openCalender();
            } else {
                tv_Date.setText(sdf.format(myCalendar.getTime()));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Dismisses the progress dialog if one is showing before the activity goes away, so no dialog
     * window outlives it.
     */
    @Override
    protected void onDestroy() {
        try {
            if (pDialog != null)
                if (pDialog.isShowing())
                    pDialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed for this activity. While the slot panel is visible it reloads through
        // Cancel, and otherwise it exits with the slide animation.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (rl_Content.getVisibility() == View.VISIBLE) {
                btn_Cancel.callOnClick();
            } else
                Exit_Activity();
            return true;
        }
        return false;
    }

    /**
     * Leaving clears "VP_DATETIME", so a later opening cannot reuse old slot data. The next
     * appointment session reply writes fresh data there.
     */
    private void Exit_Activity() {
        finish();
        overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
        mainDelegate.function.updateData("VP_DATETIME", "");
    }

    /**
     * Shows the step-two summary list from a JSON array of objects with a "TIME" key. Book fills
     * it with exactly one entry.
     */
    public class DisplayAdapter extends BaseAdapter {
        private JSONArray jsonArray;
        private LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public DisplayAdapter(JSONArray jArray) {
            jsonArray = jArray;
        }

        @Override
        public int getCount() {
            if (jsonArray != null)
                return jsonArray.length();
            else
                return 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns null because nothing reads items through the adapter. Rows are drawn
            // straight from jsonArray in getView.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row and ignores convertView. This is enough for the
            // single-row list that Book builds.
            final View Rowview = mInflater.inflate(R.layout.list_displaybooking_item, null);
            ViewHolder holder = new ViewHolder();
            holder.tv_Time = (TextView) Rowview.findViewById(R.id.tv_Time);
            holder.tv_Time.setTypeface(mainDelegate.getRegular());
            try {
                JSONObject jsonObject = new JSONObject(jsonArray.getJSONObject(position).toString());
                if (jsonObject.has("TIME")) {
                    holder.tv_Time.setText(jsonObject.get("TIME").toString());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return Rowview;
        }

        class ViewHolder {
            TextView tv_Time;
        }
    }

    /**
     * Requests the user's properties with the token only. The reply is stored as MY_PROPERTY and
     * then fed to processData.
     */
    private void requestMyProperty() {
        try {
            JSONObject jobj_KEY = new JSONObject();
            jobj_KEY.put("api_token", mainDelegate.TOKEN);
            ZRService request = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("MY_PROPERTY").toString(), jobj_KEY, this);
            request.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestmy_appointment_session() {
        // With an empty token no request is sent.
        if (!mainDelegate.TOKEN.equals("")) {
            try {
                JSONObject jobj_KEY = new JSONObject();
                jobj_KEY.put("api_token", mainDelegate.TOKEN);
                ZRService request = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("APPOINTMENT_SESSION").toString(), jobj_KEY, this);
                request.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    boolean isSleep = false;

    @Override
    protected void onStop() {
        super.onStop();
        // Marks the screen as stopped, so the next onResume finishes it.
        isSleep = true;
    }

    @Override
    public void onTaskDone(String TaskCode, String Data) {
        try {
            // The overlay is hidden before parsing, so it also goes away when the reply is an
            // error or cannot be parsed.
            dismissLoading();
            JSONObject jsonObject = new JSONObject(Data);
            // A reply with "noprocess" is ignored. One with "error" shows that text. Only replies
            // with a "Data" key reach the task dispatch, and replies with none of these keys do
            // nothing.
            if (!jsonObject.has("noprocess")) {
                if (jsonObject.has("error")) {

                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                    builder.setTitle("Alert");
                    builder.setCancelable(false);
                    builder.setMessage(jsonObject.get("error").toString());
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                } else if (jsonObject.has("Data")) {
                    JSONObject jsonObj = new JSONObject(Data);
                    if (jsonObj.has("AppData")) {
                        JSONObject jsonAPP = new JSONObject(jsonObj.getString("AppData"));
                        if (jsonAPP.has("error_code") && (jsonAPP.get("error_code").toString().length() > 0)) {
                            // These error codes clear the stored login and stop all further
                            // handling. A missing "message" or an empty first entry falls back to
                            // the Session_Expired text.
                            if (jsonAPP.get("error_code").toString().equals("22") || jsonAPP.get("error_code").toString().equals("401") || jsonAPP.get("error_code").toString().equals("21")) {
                                mainDelegate.function.updateData("CCP_LOGIN", "");
                                    JSONArray jsonArray = new JSONArray(jsonAPP.optString("message", "[]"));
                                    String strMsg = "";
                                    if (jsonArray.length() > 0) {
                                        strMsg = jsonArray.get(0).toString();
                                    }
                                    if (strMsg.equals("")) {
                                        strMsg = getString(R.string.Session_Expired);
                                    }
                                    mainDelegate.alertDialog1(AppointmentActivity.this, "Alert", strMsg, "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            mainDelegate.processLogout(null, AppointmentActivity.this);
                                         }
                                    });
                                return;
                            }
                        }
                    }
                    // The reply is routed by comparing TaskCode with the same htAppInfo value that
                    // the matching request used.
                    if (TaskCode.equals(mainDelegate.function.htAppInfo.get("MY_PROPERTY").toString())) {
                        JSONObject jsonObj2 = new JSONObject(Data);
                        if (jsonObj2.has("AppData")) {
                            JSONObject jsonApp = new JSONObject(jsonObj2.get("AppData").toString());
                            if (jsonApp.has("status")) {
                                if (jsonApp.get("status").toString().equals("success")) {
                                    // Stores the full reply and then runs processData again. The
                                    // stored copy now makes processData start ProcessTask instead
                                    // of another request.
                                    mainDelegate.function.updateData("MY_PROPERTY", Data);
                                    processData();
                                } else {
                                    if (jsonApp.has("message")) {
                                        JSONArray jsonArray = new JSONArray(jsonApp.get("message").toString());
                                        if (jsonArray.length() > 0) {
                                            mainDelegate.alertDialog(AppointmentActivity.this, jsonArray.get(0).toString());
                                        } else
                                            mainDelegate.alertDialog(AppointmentActivity.this, "");

                                    }
                                }


                            }
                        }
                    } else if (TaskCode.equals(mainDelegate.function.htAppInfo.get("ADD_BOOKING").toString())) {
                        JSONObject jsonObj2 = new JSONObject(Data);
                        if (jsonObj2.has("AppData")) {
                            JSONObject jsonApp = new JSONObject(jsonObj2.get("AppData").toString());
                            if (jsonApp.has("status")) {
                                if (jsonApp.get("status").toString().equals("success")) {
                                    // The delegate flag is set before the alert is shown. The
                                    // screen exits only when the user presses OK.
                                    mainDelegate.bln_Booking = true;

                                    mainDelegate.alertDialog1(AppointmentActivity.this, "Alert", "Booking success.", "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            Exit_Activity();
                                        }
                                    });
                                } else {
                                    if (jsonApp.has("message")) {
                                        JSONArray jsonArray = new JSONArray(jsonApp.get("message").toString());
                                        if (jsonArray.length() > 0)
                                            mainDelegate.alertDialog(AppointmentActivity.this, jsonArray.get(0).toString());
                                        else
                                            mainDelegate.alertDialog(AppointmentActivity.this, "");

                                    }
                                }


                            }
                        }
                    } else if (TaskCode.equals(mainDelegate.function.htAppInfo.get("SUBMIT_APPOINTMENT_APPLICATION").toString())) {
                        JSONObject jsonObj2 = new JSONObject(Data);
                        if (jsonObj2.has("AppData")) {
                            JSONObject jsonApp = new JSONObject(jsonObj2.get("AppData").toString());
                            if (jsonApp.has("status")) {
                                if (jsonApp.get("status").toString().equals("success")) {
                                    mainDelegate.bln_Booking = true;
                                    mainDelegate.alertDialog1(AppointmentActivity.this, "Alert", "Make appointment success.", "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            Exit_Activity();
                                        }
                                    });
                                } else {
                                    if (jsonApp.has("message")) {
                                        JSONArray jsonArray = new JSONArray(jsonApp.get("message").toString());
                                        if (jsonArray.length() > 0) {


                                            // On a refused submit, the server's first message is
                                            // shown. Dismissing it runs Cancel, which reloads the
                                            // session and restarts the screen with current slot
                                            // data.
                                            mainDelegate.alertDialog1(AppointmentActivity.this,"",jsonArray.get(0).toString(),"", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    btn_Cancel.callOnClick();
                                                }
                                            });
                                        }
                                        else
                                            mainDelegate.alertDialog(AppointmentActivity.this, "");
                                    }
                                }
                            }
                        }
                    } else if (TaskCode.equals(mainDelegate.function.htAppInfo.get("APPOINTMENT_SESSION").toString())) {
                        JSONObject jsonObj2 = new JSONObject(Data);
                        if (jsonObj2.has("AppData")) {
                            JSONObject jsonApp = new JSONObject(jsonObj2.get("AppData").toString());
                            if (jsonApp.has("status")) {
                                if (jsonApp.get("status").toString().equals("success")) {
                                    // The whole Data array is stored as APPOINTMENT_SESSION before
                                    // the search for this appointment.
                                    mainDelegate.function.updateData("APPOINTMENT_SESSION", jsonObj2.get("Data").toString());
                                    if (jsonObj2.getJSONArray("Data").length() > 0) {
                                        for (int x = 0; x < jsonObj2.getJSONArray("Data").length(); x++) {
                                            JSONObject jsonData = new JSONObject(jsonObj2.getJSONArray("Data").getJSONObject(x).toString());
                                            // An entry matches when its property_id equals the
                                            // current property, it has at least one unit id, and
                                            // its name equals the shown name. An entry without
                                            // property_unit_ids, name or appointment_date_slot
                                            // throws, and the catch shows the exception text.
                                            if (jsonData.has("property_id") && jsonData.get("property_id").toString().equals(CURRENT_PROPERTY_ID) && jsonData.getJSONArray("property_unit_ids").length() > 0 && jsonData.getString("name").equals(tv_Name.getText().toString()) ) {
                                                mainDelegate.function.updateData("VP_DATETIME", jsonData.getString("appointment_date_slot"));
                                                strData = jsonData.getString("appointment_date_slot");
                                                final String strContent = jsonData.getString("agreement").toString();
                                                // Restarts this activity with the same ids and name
                                                // plus the new agreement. The new instance reads the
                                                // slot data just stored under "VP_DATETIME", and
                                                // finish removes this instance.
                                                final Intent intent = new Intent(this, getClass());
                                                intent.putExtra("ID", strID);
                                                intent.putExtra("CURRENT_PROPERTY_UNIT_ID", CURRENT_PROPERTY_UNIT_ID);
                                                intent.putExtra("CURRENT_PROPERTY_ID", CURRENT_PROPERTY_ID);
                                                mainDelegate.function.updateData("VP_DATETIME", strData);
                                                intent.putExtra("NAME",tv_Name.getText().toString());
                                                intent.putExtra("agreement", strContent.toString());
                                                startActivity(intent);
                                                finish();
                                            }
                                        }
                                    }
                                } else {
                                    if (jsonApp.has("message")) {
                                        JSONArray jsonArray = new JSONArray(jsonApp.get("message").toString());
                                        if (jsonArray.length() > 0) {
                                            String str = jsonArray.get(0).toString();
                                            // The message is lower-cased and has its spaces
                                            // removed before it is compared with the Invalid_Token
                                            // string. That resource therefore has to be lower case
                                            // with no spaces for the match to work.
                                            if (str.toLowerCase().replace(" ", "").equals(getString(R.string.Invalid_Token).toString())) {
                                                mainDelegate.function.updateData("CCP_LOGIN", "");
                                                mainDelegate.alertDialog1(AppointmentActivity.this, "Alert", "Session has expired. Please Re-Log In", "OK", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        mainDelegate.processLogout(pDialog, AppointmentActivity.this);
                                                    }
                                                });
                                            } else
                                                mainDelegate.alertDialog(AppointmentActivity.this, jsonArray.get(0).toString());
                                        } else
                                            mainDelegate.alertDialog(AppointmentActivity.this, "");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure while parsing or dispatching a reply ends here and shows the exception
            // text in an alert.
            ex.printStackTrace();
            dismissLoading();
            mainDelegate.alertDialog(AppointmentActivity.this, ex.toString());
        }
    }

    @Override
    public void onError(String TaskCode, String ErrorCode) {
        dismissLoading();
        // A 500 error code gets the CONNECTION_ERROR3 text, and every other code gets
        // CONNECTION_ERROR1.
        if (ErrorCode.equals("500")) {
            mainDelegate.alertDialog(AppointmentActivity.this, getString(R.string.CONNECTION_ERROR3));
        } else
            mainDelegate.alertDialog(AppointmentActivity.this, getString(R.string.CONNECTION_ERROR1));
    }

    /**
     * Colours each calendar day that has an entry in the slot array, based on how many of its
     * slots are unavailable. Days without an entry keep their default look.
     */
    private class ColorDecorator implements DayDecorator {
        @Override
        public void decorate(DayView dayView) {
            if (jsonArray_Slot.length() > 0) {
                // Splits Date.toString(), whose form is "EEE MMM dd HH:mm:ss zzz yyyy". Index 1 is
                // the month abbreviation, index 2 the day of the month, and index 5 the year.
                String[] strday = mainDelegate.function.Split(dayView.getDate().toString(), " ");
                if (strday.length > 0) {
                    try {
                        for (int i = 0; i < jsonArray_Slot.length(); i++) {

                            String strObject = jsonArray_Slot.getJSONObject(i).toString();
                            JSONObject jsonObject = new JSONObject(strObject);
                            // Builds year-month-day from the split parts, with the month passed
                            // through getMonth, and compares the result as text with each slot
                            // "date".
                            if (jsonObject.has("date") && (strday[5] + "-" + mainDelegate.getMonth(strday[1]) + "-" + strday[2]).equals(jsonObject.get("date").toString())) {

                                // "#FE0000" is set as soon as a date matches. It stays when
                                // timeslots is missing or empty, because the count below then does
                                // not run.
                                dayView.setBackgroundColor(Color.parseColor("#FE0000"));

                                if (jsonObject.has("timeslots")) {
                                    JSONArray jsonArray = new JSONArray(jsonObject.get("timeslots").toString());
                                    if (jsonArray.length() > 0) {
                                        int int_Count = 0;
                                        for (int x = 0; x < jsonArray.length(); x++) {
                                            JSONObject jsonTime = new JSONObject(jsonArray.getJSONObject(x).toString());
                                            // Counts slots whose status is "unavailable", in any
                                            // letter case. Slots with no status count as
                                            // available.
                                            if (jsonTime.has("status") && jsonTime.get("status").toString().toLowerCase().equals("unavailable")) {
                                                int_Count = int_Count + 1;
                                            }
                                        }
                                        // If every slot is unavailable, the day gets "#FE0000".
                                        if (jsonArray.length() == int_Count) {
                                            dayView.setBackgroundColor(Color.parseColor("#FE0000"));
                                        } else if (int_Count >= ((float) jsonArray.length() / (float) 2)) {
                                            dayView.setBackgroundColor(Color.parseColor("#F1C40F"));
                                        } else {
                                            dayView.setBackgroundColor(Color.parseColor("#98CB00"));
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The overlay is only shown while it is gone. Calling this again while it is visible changes
     * nothing.
     */
    private void showLoading() {
        if (rl_Loading.getVisibility() == View.GONE) {
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the overlay only while it is visible. The several reply paths that call this therefore
     * do no harm when it is already hidden.
     */
    private void dismissLoading() {
        if (rl_Loading.getVisibility() == View.VISIBLE) {
            rl_Loading.setVisibility(View.GONE);
        }
    }
}
