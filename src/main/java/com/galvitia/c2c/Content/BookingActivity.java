/*
 * Lets a user pick a date and one or more time slots for one facility and submit a booking, in two
 * steps on one screen. The launching intent carries the facility details and a JSON array of dated
 * slots. init parses that array into per-date maps and date-picker bounds, and the calendar
 * colours each day by how full it is. Choosing a date fills tv_Date; the time handler then turns
 * that date's available slots into ArrayContent for the grid, taps mark slots, Book shows a
 * summary and Confirm posts the booking. Server replies return through onTaskDone, which routes
 * them by endpoint name, and the unit comes from cached property data or a fetch.
 */
package com.galvitia.c2c.Content;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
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
import android.widget.LinearLayout;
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
import com.galvitia.c2c.MyBooking.Add_MyBooking_Activity;
import com.galvitia.c2c.MyBooking.Add_MyBooking_Activity2;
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
 * The activity is both the click listener for its own views and the callback for every ZRService
 * request it starts, so onClick dispatches on view id and onTaskDone on endpoint name. Slot state
 * lives in plain fields shared by the listeners, both adapters and the handlers. Replacing
 * ArrayContent and resetting the grid adapter is how a newly chosen date takes effect.
 */
public class BookingActivity extends AppCompatActivity implements View.OnClickListener, ZRService.OnTaskDoneListener {

    private Button btn_Book;
    private Button btn_Cancel;
    private Button btn_Edit;
    private Button btn_Confirm;
    private CheckBox cb_Tnc;

    private CustomCalendarView calendarView;

    private CircularImageView img_Photo;

    private RelativeLayout rl_Loading;
    private RelativeLayout rl_TopBar;
    private RelativeLayout rl_Content;
    private RelativeLayout rl_Step1;
    private RelativeLayout rl_Step2;


    private TextView tv_cUnit;
    private TextView tv_Unit;
    private TextView tv_Unit1;

    private TextView tv_cDate;
    private TextView tv_Date;
    private TextView tv_cTime;
    private TextView tv_Time;
    private TextView tv_FacilityName;
    private TextView tv_DateTime;
    private TextView tv_Operating;
    private TextView tv_Booking;
    private TextView tv_Name;

    private ImageView img_Back;

    /**
     * Step-two summary list; it is filled by DisplayAdapter with one TIME row per selected slot
     * when Book succeeds.
     */
    private ZRListView   list_Time;
    private RecyclerView        mRecyclerView;
    /**
     * Holds the bare CardAdapter; the RecyclerView itself gets it wrapped in
     * ScaleInAnimationAdapter, so getAdapter() returns the wrapper.
     */
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private DisplayAdapter mDisplayAdapter;

    private WebView wv_Description;

    private AppDelegate mainDelegate;

    private Calendar currentCalendar;

    /**
     * Raw DATETIME extra. When it is empty, slot parsing is skipped and jsonArray_Slot stays null,
     * so the calendar listener and ColorDecorator do nothing.
     */
    private String strData  = "";
    /**
     * Facility id from the ID extra, sent as facility_id in the booking request.
     */
    private String strID    = "";
    /**
     * Unit id sent as unit_id. It is set from MY_PROPERTY data when exactly one unit exists, from
     * the unit dialog, and finally from CURRENT_PROPERTY, which is applied last in processData.
     */
    private String strFrom_ID    = "";
    /**
     * strMin and strMax are yyyy-MM-dd strings taken from the first and last entries of the slot
     * array, not found by comparing dates. They bound the date picker and updateLabel's range
     * check.
     */
    private String strMin    = "";
    private String strMax    = "";
    /**
     * HTML terms text from the agreement extra, rendered in wv_Description above the terms
     * checkbox.
     */
    private String agreement    = "";

    /**
     * One map per slot-array entry with keys date and timeslot; timeslot holds that day's slot
     * array as a JSON string, parsed again each time the time handler runs.
     */
    private ArrayList<HashMap> ArrayTime = null;
    /**
     * One map per available slot of the chosen date, with keys time_start, time_end, the two
     * formatted variants, status and click. click is the string "0" or "1" and marks selection;
     * CardAdapter, the touch listener, Book and Confirm all read this list.
     */
    private ArrayList<HashMap> ArrayContent = null;
    /**
     * arrayFromID and arrayFrom are filled from the MY_PROPERTY Data array. The unit dialog maps a
     * label position to an id by using the same index in both lists.
     */
    private ArrayList<String>  arrayFromID  = null;
    private ArrayList<String>  arrayFrom  = null;

    /**
     * Last date chosen in the date picker; it seeds the next dialog. At start it is today, which
     * the picker clamps to its min and max.
     */
    private Calendar myCalendar = null;

    /**
     * Parsed DATETIME array kept for the calendar tap handler and ColorDecorator; both re-read it
     * on every call.
     */
    private JSONArray jsonArray_Slot = null;

    /**
     * The single ColorDecorator, kept so Confirm can reapply it and refresh the calendar.
     */
    private List decorators = null;

    /**
     * Set in onStop and read in onResume, so any return after the screen was fully hidden closes
     * it.
     */
    private boolean isSleep = false;

    private LinearLayout ll_noInternet;


    /**
     * The locale is forced to English before setContentView so the layout inflates under that
     * configuration. Format objects created later without an explicit locale also pick up the new
     * default.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the manifest to declare AppDelegate as the application class; any
        // other class makes it throw here.
        mainDelegate = (AppDelegate) this.getApplication();
        Configuration config = getResources().getConfiguration();
        String lang = "en";
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        config.locale = locale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        setContentView(R.layout.booking_activity);
        init();
    }

    /**
     * Views must be looked up before the intent is parsed, because parsing writes straight into
     * tv_Name, tv_Operating, tv_Booking and tv_Date. processData runs last, so its unit text
     * overrides the layout default.
     */
    private void init(){

        Intent intent = getIntent();

        rl_Loading = (RelativeLayout) findViewById(R.id.rl_Loading);
        // rl_Loading, rl_Content and the two step panels get this listener, but onClick has no
        // case for them. Being clickable, they take touches for themselves instead of passing them
        // to views underneath.
        rl_Loading.setOnClickListener(this);
        rl_TopBar = (RelativeLayout) findViewById(R.id.rl_TopBar);
        rl_Content = (RelativeLayout) findViewById(R.id.rl_Content);
        rl_TopBar.setOnClickListener(this);
        rl_Content.setOnClickListener(this);
        rl_Step1 = (RelativeLayout) findViewById(R.id.rl_Step1);
        rl_Step1.setOnClickListener(this);
        rl_Step2 = (RelativeLayout) findViewById(R.id.rl_Step2);
        rl_Step2.setOnClickListener(this);

        tv_Name         = (TextView) findViewById(R.id.tv_Name);
        tv_cUnit        = (TextView) findViewById(R.id.tv_cUnit);
        tv_Unit         = (TextView) findViewById(R.id.tv_Unit);
        tv_Unit1        = (TextView) findViewById(R.id.tv_Unit1);
        tv_cDate        = (TextView) findViewById(R.id.tv_cDate);
        tv_Date     = (TextView) findViewById(R.id.tv_Date);
        tv_cTime     = (TextView) findViewById(R.id.tv_cTime);
        tv_Time     = (TextView) findViewById(R.id.tv_Time);

        tv_FacilityName     = (TextView) findViewById(R.id.tv_FacilityName);
        tv_DateTime    = (TextView) findViewById(R.id.tv_DateTime);
        tv_Operating = (TextView) findViewById(R.id.tv_Operating);
        tv_Booking = (TextView) findViewById(R.id.tv_Booking);
        wv_Description = (WebView)  findViewById(R.id.wv_Description);
        btn_Book = (Button) findViewById(R.id.btn_Book);
        btn_Cancel = (Button) findViewById(R.id.btn_Cancel);
        btn_Edit = (Button) findViewById(R.id.btn_Edit);
        btn_Confirm = (Button) findViewById(R.id.btn_Confirm);
        img_Photo = (CircularImageView) findViewById(R.id.img_Photo);
        cb_Tnc = (CheckBox) findViewById(R.id.cb_Tnc);

        list_Time   = (ZRListView) findViewById(R.id.list_Time);

        img_Back   = (ImageView) findViewById(R.id.img_Back);
        // When the delegate's APP string differs from the value checked here, the back arrow
        // switches to the dark drawable; otherwise the layout's own image stays.
        if(!mainDelegate.APP.equals("COMMUDESK")){
            img_Back.setImageDrawable(ContextCompat.getDrawable(BookingActivity.this, R.drawable.dark_back_btn2x));
        }

        calendarView  = (CustomCalendarView) findViewById(R.id.calendar_view);

        // initialize calendar with the current date
        currentCalendar =  Calendar.getInstance(Locale.getDefault());

        // To set custom first day of the week, It must be value of calendar's constant.
        calendarView.setFirstDayOfWeek(Calendar.SUNDAY);

        // To enable/disable overflow date feature.
        calendarView.setShowOverflowDate(false);

        // Set listener for date selection
        calendarView.setCalendarListener(new CalendarListener() {
            // The tapped day is formatted as yyyy-MM-dd and matched against each slot entry's
            // date. The first match writes tv_Date and fires the tv_Time click, which builds the
            // slot grid straight away. A day with no entry changes nothing, so the previous date
            // and grid remain.
            @Override
            public void onDateSelected(Date date) {
                if(jsonArray_Slot != null && jsonArray_Slot.length() > 0){
                    try {
                        SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd");
                        String date1 = sdformat.format(date);
                        for(int i = 0; i < jsonArray_Slot.length(); i++) {
                            JSONObject[] results = new JSONObject[jsonArray_Slot.length()];
                            // Each entry is copied by re-parsing its string form before its date
                            // is read; only index i of the new array is used.
                            results[i] = new JSONObject(jsonArray_Slot.getJSONObject(i).toString());
                            if(results[i].has("date"))
                                if(results[i].get("date").toString().equals(date1)){
                                    tv_Date.setText(date1);
                                    tv_Time.callOnClick();
                                    break;
                                }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Nothing reacts to month paging; day colours come from the decorators that the
            // calendar applies when it refreshes.
            @Override
            public void onMonthChanged(Date date) {
            }
        });

        // Slot cards for the chosen date; its adapter is created in the time handler, not here.
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerTime);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a grid layout manager with two columns
        mLayoutManager = new GridLayoutManager(this, 2);
        mRecyclerView.setLayoutManager(mLayoutManager);

        tv_Date.setOnClickListener(this);
        tv_Time.setOnClickListener(this);
        btn_Book.setOnClickListener(this);
        btn_Cancel.setOnClickListener(this);
        btn_Edit.setOnClickListener(this);
        btn_Confirm.setOnClickListener(this);

        tv_Name.setTypeface(mainDelegate.getSemibold());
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

        // Starts at the current moment; the date picker clamps this to strMin..strMax when it
        // opens.
        myCalendar = Calendar.getInstance();

        ArrayTime           = new ArrayList<>();
        ArrayContent        = new ArrayList<>();
        arrayFromID         = new ArrayList<>();
        arrayFrom           = new ArrayList<>();

        // Every extra is dereferenced with toString(). A missing extra gives null, throws
        // NullPointerException and is caught below, so the fields and text set after that point
        // keep their defaults.
        if(intent != null){
            try {
                if(intent.getExtras() != null){
                    // Operating hours are passed through parseDate with the patterns HH:mm and
                    // h:mm a, and lower-case a.m. or p.m. markers are rewritten as AM and PM.
                    // replaceAll takes a regex, so each dot in the pattern matches any character.
                    String strFrom  = mainDelegate.function.parseDate(intent.getStringExtra("operating_hours_from").toString(), "HH:mm", "h:mm a").replaceAll("a.m.", "AM");
                    String strTo    = mainDelegate.function.parseDate(intent.getStringExtra("operating_hours_to").toString(), "HH:mm", "h:mm a").replaceAll("a.m.", "AM");

                    strID   = intent.getStringExtra("ID").toString();
                    strData = intent.getStringExtra("DATETIME").toString();

                    tv_Name.setText(intent.getStringExtra("NAME").toString());
                    tv_FacilityName.setText(tv_Name.getText().toString());
                    // The PICTURE value goes to the delegate's image loader with img_Photo as the
                    // target.
                    mainDelegate.function.download_Image(BookingActivity.this, intent.getStringExtra("PICTURE").toString(), img_Photo, 0);

                    strFrom = strFrom.replaceAll("p.m.", "PM");
                    strTo   = strTo.replaceAll("p.m.", "PM");
                    tv_Operating.setText("* Operating Hours : " + strFrom + " - " + strTo);
                    // min_days_booking is shown as given, inside the notice text; nothing here
                    // uses it to limit dates.
                    tv_Booking.setText("* Booking dates availability begins "+intent.getStringExtra("min_days_booking").toString()+" days from today.");

                    // Each entry becomes a map whose date and timeslot default to "" when absent
                    // or blank. strMin is set only if entry 0 has a date, strMax only if the last
                    // entry has one. For three entries dated D1, D2 and D3, the bounds become D1
                    // and D3; if entry 0 has no date, strMin stays "" and the picker will not
                    // open.
                    if(!strData.equals("")){
                        jsonArray_Slot   = new JSONArray(strData);

                        if(jsonArray_Slot.length() > 0){
                            for(int i = 0; i < jsonArray_Slot.length(); i++) {
                                JSONObject[] results = new JSONObject[jsonArray_Slot.length()];

                                HashMap hashMap = new HashMap();
                                results[i] = new JSONObject(jsonArray_Slot.getJSONObject(i).toString());
                                hashMap.put("date", "");
                                if(results[i].has("date"))
                                    if(results[i].get("date").toString().length() > 0) {
                                        hashMap.put("date", results[i].get("date").toString());
                                        if(i == 0)
                                            strMin = results[i].get("date").toString();
                                        if(i == jsonArray_Slot.length() - 1)
                                            strMax = results[i].get("date").toString();
                                    }

                                hashMap.put("timeslot", "");
                                if(results[i].has("timeslot"))
                                    if(results[i].get("timeslot").toString().length() > 0)
                                        hashMap.put("timeslot", results[i].get("timeslot").toString());

                                ArrayTime.add(hashMap);
                            }

                            // first init
                            if(strMin.equals("") && strMax.equals("")){
                                // "-" is the marker that openCalender and the time handler treat
                                // as no date chosen.
                                tv_Date.setText("-");
                            }
                        }
                    }

                    // The terms are loaded as HTML with JavaScript enabled and a null base URL, so
                    // relative links in the text have no base to resolve against.
                    agreement = intent.getStringExtra("agreement").toString();
                    wv_Description = (WebView) findViewById(R.id.wv_Description);
                    wv_Description.getSettings().setJavaScriptEnabled(true);
                    wv_Description.loadDataWithBaseURL(null, agreement, "text/html", "utf-8", null);
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        // A single tap first resets click to "0" on every other row, then toggles the tapped row,
        // so tapping gives at most one selected slot. Long press below toggles without clearing
        // the others, which is the way to select several slots.
        mRecyclerView.addOnItemTouchListener(new AppDelegate.RecyclerItemClickListener_Long(this, mRecyclerView, new AppDelegate.RecyclerItemClickListener_Long.OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {
                for(int i=0; i < ArrayContent.size(); i++){
                    if(i != position)
                        ArrayContent.get(i).put("click", "0");
                }

                if(ArrayContent != null && ArrayContent.size() > 0){
                    // ArrayContent holds only slots whose status was available when the grid was
                    // built. The status test is case-insensitive here.
                    if(ArrayContent.get(position).get("status").toString().toLowerCase().equals("available")){
                        HashMap hashMap = new HashMap();
                        // click is parsed as an int; only 0 and 1 have cases, and any other value
                        // leaves the row untouched.
                        switch (Integer.parseInt(ArrayContent.get(position).get("click").toString())){
                            case 0:
                                // The row map is replaced with a new map holding the same five
                                // slot fields and the flipped click value.
                                hashMap.put("click", "1");

                                hashMap.put("time_start",               ArrayContent.get(position).get("time_start").toString());
                                hashMap.put("time_end",                 ArrayContent.get(position).get("time_end").toString());
                                hashMap.put("time_start_formatted",     ArrayContent.get(position).get("time_start_formatted").toString());
                                hashMap.put("time_end_formatted",       ArrayContent.get(position).get("time_end_formatted").toString());
                                hashMap.put("status",                   ArrayContent.get(position).get("status").toString());

                                ArrayContent.set(position, hashMap);
                                // The wrapper adapter passes the change on, and CardAdapter
                                // rebinds every card from ArrayContent with the new colours.
                                mRecyclerView.getAdapter().notifyDataSetChanged();
                                break;
                            case 1:
                                hashMap.put("click", "0");

                                hashMap.put("time_start",               ArrayContent.get(position).get("time_start").toString());
                                hashMap.put("time_end",                 ArrayContent.get(position).get("time_end").toString());
                                hashMap.put("time_start_formatted",     ArrayContent.get(position).get("time_start_formatted").toString());
                                hashMap.put("time_end_formatted",       ArrayContent.get(position).get("time_end_formatted").toString());
                                hashMap.put("status",                   ArrayContent.get(position).get("status").toString());

                                ArrayContent.set(position, hashMap);
                                mRecyclerView.getAdapter().notifyDataSetChanged();
                                break;
                        }
                    }
                }
            }

            // Long press toggles only the pressed row and leaves every other selection as it is. A
            // row passes only when its status equals "Available" exactly: a status such as
            // "AVAILABLE" passes the first, case-insensitive test but fails the second, so the row
            // is left unchanged.
            @Override public void onLongItemClick(View view, int position) {
                if(ArrayContent.get(position).get("status").toString().toLowerCase().equals("available")){
                    HashMap hashMap = new HashMap();
                    if(ArrayContent.get(position).get("status").toString().equals("Available")){
                        switch (Integer.parseInt(ArrayContent.get(position).get("click").toString())){
                            case 0:
                                hashMap.put("click", "1");

                                hashMap.put("time_start",               ArrayContent.get(position).get("time_start").toString());
                                hashMap.put("time_end",                 ArrayContent.get(position).get("time_end").toString());
                                hashMap.put("time_start_formatted",     ArrayContent.get(position).get("time_start_formatted").toString());
                                hashMap.put("time_end_formatted",       ArrayContent.get(position).get("time_end_formatted").toString());
                                hashMap.put("status",                   ArrayContent.get(position).get("status").toString());

                                ArrayContent.set(position, hashMap);
                                mRecyclerView.getAdapter().notifyDataSetChanged();
                                break;
                            case 1:
                                hashMap.put("click", "0");

                                hashMap.put("time_start",               ArrayContent.get(position).get("time_start").toString());
                                hashMap.put("time_end",                 ArrayContent.get(position).get("time_end").toString());
                                hashMap.put("time_start_formatted",     ArrayContent.get(position).get("time_start_formatted").toString());
                                hashMap.put("time_end_formatted",       ArrayContent.get(position).get("time_end_formatted").toString());
                                hashMap.put("status",                   ArrayContent.get(position).get("status").toString());

                                ArrayContent.set(position, hashMap);
                                mRecyclerView.getAdapter().notifyDataSetChanged();
                                break;
                        }
                    }
                }
            }
        }));

        // The one ColorDecorator is registered, and the refresh draws the current month so every
        // visible day is decorated.
        decorators = new ArrayList<>();
        decorators.add(new ColorDecorator());
        calendarView.setDecorators(decorators);
        calendarView.refreshCalendar(currentCalendar);

        // processData runs after the views exist because it writes the unit text into tv_Unit and
        // tv_Unit1.
        processData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ll_noInternet = findViewById(R.id.ll_noInternet);
        // close the booking screens when coming back after this activity was stopped
        if(isSleep) {
            // The two booking screens are reached through their static self fields and are closed
            // if set. MainActivity.tv_Title must be non-null here, because it is written without a
            // check.
            if(Add_MyBooking_Activity.self != null)
                Add_MyBooking_Activity.self.finish();
            if(Add_MyBooking_Activity2.self != null)
                Add_MyBooking_Activity2.self.finish();
            MainActivity.tv_Title.setText("Dashboard");
            finish();
        }
        Log.d("debug_kkh", "BookingActivity");
    }

    /**
     * One handler serves every view registered in init; the switch picks the branch by view id,
     * and views without a case do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_Date:
                openCalender();
                break;
            // Shows the unit labels in a list dialog; choosing position n takes the id at position
            // n of arrayFromID. An empty label list writes "-" instead of opening the dialog.
            case R.id.tv_Unit:
                if(arrayFrom != null){
                    if(arrayFrom.size() > 0){
                        new MaterialDialog.Builder(this)
                                .title("Unit No.")
                                .items(arrayFrom)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        strFrom_ID  = arrayFromID.get(which).toString();
                                        tv_Unit.setText(text);
                                    }
                                })
                                .show();
                    }else{
                        tv_Unit.setText("-");
                    }
                }

                break;
            // Needs a real date: "-" and any text of length 0 or 1 are skipped. The first
            // ArrayTime entry whose date equals tv_Date supplies the slots. Only slots with status
            // available, in any case, enter a fresh ArrayContent with click "0". If a day lists
            // Available, Not Available, Available, the grid gets two cards; if none are available,
            // the list is left empty and the no-slot alert shows.
            case R.id.tv_Time:
                // first check already selected date
                if(!tv_Date.getText().toString().equals("-") && tv_Date.getText().toString().length() > 1){
                    try{
                        boolean noSlot = true;

                        if(ArrayTime != null && ArrayTime.size() > 0){
                            for(int i = 0; i < ArrayTime.size(); i++){
                                if(ArrayTime.get(i).get("date").toString().equals(tv_Date.getText().toString())){
                                    // This local array hides the field of the same name, so
                                    // jsonArray_Slot used by the calendar is not changed here.
                                    JSONArray jsonArray_Slot = new JSONArray(ArrayTime.get(i).get("timeslot").toString());

                                    if(jsonArray_Slot.length() > 0){
                                        // A new list is assigned rather than the old one being
                                        // cleared, so selections from an earlier date are dropped.
                                        ArrayContent    = new ArrayList<>();
                                        for(int j = 0; j < jsonArray_Slot.length(); j++){
                                            HashMap hashMap = new HashMap();
                                            JSONObject[] results = new JSONObject[jsonArray_Slot.length()];
                                            results[j] = new JSONObject(jsonArray_Slot.getJSONObject(j).toString());

                                            if(results[j].has("status") && results[j].getString("status").toLowerCase().equals("available")){
                                                hashMap.put("time_start", "");
                                                if(results[j].has("time_start"))
                                                    if(results[j].get("time_start").toString().length() > 0)
                                                        hashMap.put("time_start", results[j].get("time_start").toString());

                                                hashMap.put("time_end", "");
                                                if(results[j].has("time_end"))
                                                    if(results[j].get("time_end").toString().length() > 0)
                                                        hashMap.put("time_end", results[j].get("time_end").toString());

                                                hashMap.put("time_start_formatted", "");
                                                if(results[j].has("time_start_formatted"))
                                                    if(results[j].get("time_start_formatted").toString().length() > 0)
                                                        hashMap.put("time_start_formatted", results[j].get("time_start_formatted").toString());

                                                hashMap.put("time_end_formatted", "");
                                                if(results[j].has("time_end_formatted"))
                                                    if(results[j].get("time_end_formatted").toString().length() > 0)
                                                        hashMap.put("time_end_formatted", results[j].get("time_end_formatted").toString());

                                                hashMap.put("status", "");
                                                if(results[j].has("status"))
                                                    hashMap.put("status", results[j].get("status").toString());

                                                hashMap.put("click", "0");

                                                ArrayContent.add(hashMap);
                                            }
                                        }

                                        if(ArrayContent.size() > 0){
                                            rl_Content.setVisibility(View.VISIBLE);
                                            try{
                                                // The heading is converted from yyyy-MM-dd to MMM
                                                // dd, yyyy by parseDate; a failure is caught and the
                                                // heading keeps its previous text.
                                                tv_DateTime.setText(mainDelegate.function.parseDate(tv_Date.getText().toString(), "yyyy-MM-dd", "MMM dd, yyyy"));
                                            }catch (Exception ex){
                                                ex.printStackTrace();
                                            }
                                            // A new CardAdapter is needed because the grid's
                                            // earlier adapter was built for the previous list; it
                                            // reads ArrayContent directly.
                                            mAdapter = new CardAdapter();
                                            ScaleInAnimationAdapter alphaAdapter = new ScaleInAnimationAdapter(mAdapter);
                                            mRecyclerView.setAdapter(alphaAdapter);
                                            mRecyclerView.smoothScrollToPosition(0);


                                            // noSlot is cleared only when at least one card is
                                            // shown; every other path, including no matching date,
                                            // ends in the alert.
                                            noSlot  = false;
                                        }
                                    }

                                    break;
                                }
                            }
                        }

                        if(noSlot){
                            mainDelegate.alertDialog(BookingActivity.this, "There are no time slot available on this day.");
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }

                break;
            case R.id.rl_TopBar:
                Exit_Activity();
                break;
            // tv_Date holding "-" has length 1 and passes the empty-date test; the time handler
            // blocks that case earlier. Each row with click "1" becomes an object whose TIME field
            // is "start - end". For two selected rows, 09:00-10:00 and 10:00-11:00, the list shows
            // two TIME lines and the screen moves to step two.
            case R.id.btn_Book:
                // check require field
                if(tv_Date.getText().toString().length() == 0) {
                    MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(BookingActivity.this);
                    alertDialog.setTitle("Alert");
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage("Date is empty.");
                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }else if(ArrayContent.size() == 0){
                    MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(BookingActivity.this);
                    alertDialog.setTitle("Alert");
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage("Time is empty");
                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }else{
                    try{
                        JSONArray jsonArray = new JSONArray();
                        boolean isSelected  = false;

                        // time slot
                        if(ArrayContent != null && ArrayContent.size() > 0){
                            for(int i=0; i<ArrayContent.size(); i++){
                                if(ArrayContent.get(i).get("click").toString().equals("1")){
                                    if(!isSelected)
                                        isSelected = true;

                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("TIME", ArrayContent.get(i).get("time_start").toString() + " - " + ArrayContent.get(i).get("time_end").toString());
                                    jsonArray.put(jsonObject);
                                }
                            }
                        }

                        if(isSelected){
                            mDisplayAdapter = new DisplayAdapter(jsonArray);
                            list_Time.setAdapter(mDisplayAdapter);

                            rl_Step1.setVisibility(View.GONE);
                            rl_Step2.setVisibility(View.VISIBLE);
                        }else{
                            MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(BookingActivity.this);
                            alertDialog.setTitle("Alert");
                            alertDialog.setCancelable(false);
                            alertDialog.setMessage("Please choose your time.");
                            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                break;
            // Returns to step one and keeps ArrayContent, so the slots chosen earlier stay marked.
            case R.id.btn_Edit:

                rl_Step2.setVisibility(View.GONE);
                rl_Step1.setVisibility(View.VISIBLE);

                break;
            // Restarts this activity with the same eight extras copied one by one, then finishes
            // the current instance, which clears the date, slots and step. If any extra is
            // missing, toString() throws, the catch logs it and the screen stays as it is. Back
            // and the failed-booking dialog also lead here.
            case R.id.btn_Cancel:

                try{
                    Intent intent   = new Intent(BookingActivity.this, this.getClass());
                    Intent getintent = this.getIntent();

                    intent.putExtra("operating_hours_from",      getintent.getStringExtra("operating_hours_from").toString());
                    intent.putExtra("operating_hours_to",        getintent.getStringExtra("operating_hours_to").toString());

                    intent.putExtra("ID", getintent.getStringExtra("ID").toString());
                    intent.putExtra("DATETIME", getintent.getStringExtra("DATETIME").toString());
                    intent.putExtra("NAME", getintent.getStringExtra("NAME").toString());
                    intent.putExtra("PICTURE", getintent.getStringExtra("PICTURE").toString());
                    intent.putExtra("min_days_booking", getintent.getStringExtra("min_days_booking").toString());
                    intent.putExtra("agreement", getintent.getStringExtra("agreement").toString());

                    startActivity(intent);
                    finish();

                }catch (Exception ex){
                    ex.printStackTrace();
                }

                break;
            // Checks run in order: terms ticked, network, access rule, network again, at least one
            // selected slot. Only then is the request sent. The loading overlay is shown before
            // the slots are collected and is removed by onTaskDone, onError or the no-selection
            // branch.
            case R.id.btn_Confirm:

                // filter and check
                if(cb_Tnc.isChecked()){
                    if (mainDelegate.function.isConnect(BookingActivity.this)) {
                        // ACL checking
                        Boolean allow = false;
                        // Access is tested only when role and tenancy agree: role "tenant" with
                        // is_tenanted true, or any other role with is_tenanted false. For example,
                        // role "owner" with is_tenanted true is denied without consulting the ACL.
                        // Otherwise the ACL check for BOOK_MGMT read decides.
                        if ((mainDelegate.occupant_role.equals("tenant") && mainDelegate.is_tenanted) || (!mainDelegate.occupant_role.equals("tenant") && !mainDelegate.is_tenanted)) {
                            allow = mainDelegate.ResidentACLsChecking(BookingActivity.this, "BOOK_MGMT", "read");
                        } else {
                            allow = false;
                        }

                        if (allow) {
                            if (mainDelegate.function.isConnect(BookingActivity.this)) {

                                // show loading
                                showLoading();

                                try{
                                    boolean isSelected  = false;
                                    JSONArray jsonArray = new JSONArray();
                                    if(ArrayContent.size() > 0){
                                        for(int i=0; i<ArrayContent.size(); i++){
                                            if(ArrayContent.get(i).get("click").toString().equals("1")){
                                                if(!isSelected)
                                                    isSelected = true;

                                                JSONObject jsonObject = new JSONObject();

                                                // Each selected slot is sent with the date in front,
                                                // separated by a space, such as "<date> 09:00" for
                                                // start and "<date> 10:00" for end.
                                                jsonObject.put("time_start", tv_Date.getText().toString() + " " + ArrayContent.get(i).get("time_start").toString());
                                                jsonObject.put("time_end",   tv_Date.getText().toString() + " " + ArrayContent.get(i).get("time_end").toString());
                                                jsonArray.put(jsonObject);
                                            }
                                        }
                                    }

                                    if(isSelected){
                                        // request
                                        requestBooking(jsonArray);
                                    } else {
                                        // hide loading
                                        dismissLoading();
                                        MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(BookingActivity.this);
                                        alertDialog.setTitle("Alert");
                                        alertDialog.setCancelable(false);
                                        alertDialog.setMessage("Please choose your time.");
                                        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                                    }
                                }catch (Exception ex){
                                    ex.printStackTrace();
                                }
                            } else {
                                mainDelegate.function.noConnection(BookingActivity.this, 2);
                            }

                            // redefine
                            calendarView.setDecorators(decorators);
                            // The decorators are reapplied and the current month redrawn whenever
                            // access was allowed, whether or not a request was sent.
                            calendarView.refreshCalendar(currentCalendar);
                        } else{
                            mainDelegate.alertDialog(BookingActivity.this,"Access denied. You currently do not have access to this feature. Please contact Management if you have any enquiries.");
                        }
                    } else {
                        mainDelegate.function.noConnection(BookingActivity.this, 2);
                    }
                }else{
                    mainDelegate.alertDialog(BookingActivity.this,"Please read the terms and conditions carefully, then tick the checkbox to agree in order to proceed.\nThank you.");
                }

                break;
        }
    }

    /**
     * Unit data comes from two cached entries read through getData. If MY_PROPERTY is empty, a
     * fetch is started; its reply is cached in onTaskDone, which calls this method again to take
     * the parsing branch. CURRENT_PROPERTY is applied afterwards, so when present it sets
     * strFrom_ID, the role flags and the unit text last.
     */
    private void processData(){
        String strPropertyData = mainDelegate.function.getData("MY_PROPERTY");
        if(strPropertyData.equals("")){
            if (mainDelegate.function.isConnect(BookingActivity.this)) {
                // show loading
                showLoading();
                // The loading overlay stays until onTaskDone or onError removes it.
                requestMyProperty();
            } else {
                mainDelegate.function.noConnection(BookingActivity.this, 2);
            }
        }else{
            try{
                JSONObject jsonObject  = new JSONObject(strPropertyData);
                if(jsonObject.has("Data")){
                    JSONArray jsonArray = new JSONArray(jsonObject.get("Data").toString());

                    JSONObject[] results = new JSONObject[jsonArray.length()];

                    if(jsonArray.length() > 0){
                        // Clearing first keeps a second pass, after the fetch, from adding
                        // duplicate entries.
                        arrayFromID.clear();
                        arrayFrom.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            results[i] = new JSONObject(jsonArray.getJSONObject(i).toString());

                            if(results[i].has("id"))
                                if(results[i].get("id").toString().length() > 0){
                                    arrayFromID.add(results[i].get("id").toString());
                                }

                            if(results[i].has("property_name") && results[i].has("unit_number"))
                                if(results[i].get("property_name").toString().length() > 0
                                        && results[i].get("unit_number").toString().length() > 0){
                                    // Labels read "unit (property)"; an entry missing either field
                                    // adds no label, though its id may still be added.
                                    arrayFrom.add(results[i].get("unit_number").toString() + " (" + results[i].get("property_name").toString() + ")");
                                }
                        }
                        // With exactly one labelled unit it is preselected, so the user never
                        // needs the unit dialog.
                        if(arrayFrom.size() == 1){
                            strFrom_ID  = arrayFromID.get(0).toString();
                            tv_Unit.setText(arrayFrom.get(0).toString());
                            tv_Unit1.setText(arrayFrom.get(0).toString());
                        }

                    }
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        String strPropData = mainDelegate.function.getData("CURRENT_PROPERTY");
        if(!strPropData.equals("")){
            try {
                JSONArray jsonArray     = new JSONArray(strPropData);
                if(jsonArray.length() > 0){
                    JSONObject[] results    = new JSONObject[jsonArray.length()];
                    results[0]              = new JSONObject(jsonArray.getJSONObject(0).toString());

                    // This unit id replaces any chosen from MY_PROPERTY data.
                    if(results[0].has("property_unit_id"))
                        strFrom_ID = results[0].get("property_unit_id").toString();

                    if(results[0].has("occupant_role")){
                        if(results[0].getString("occupant_role").toLowerCase().equals("owner"))
                            mainDelegate.bln_isOnwer = true;
                        else
                            mainDelegate.bln_isOnwer = false;

                        // The lowercased role is stored on the delegate, and Confirm's access rule
                        // compares it with "tenant".
                        mainDelegate.occupant_role = results[0].getString("occupant_role").toLowerCase();
                    }

                    // The text reads "property , unit", unlike the "unit (property)" labels built
                    // from MY_PROPERTY. With only unit_number present, the text starts with " , ".
                    String strUnit = "";
                    if(results[0].has("property_name"))
                        strUnit = results[0].get("property_name").toString();
                    if(results[0].has("unit_number"))
                        strUnit += " , " + results[0].get("unit_number").toString();


                    tv_Unit.setText(strUnit);
                    tv_Unit1.setText(strUnit);
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Without both bounds the picker does not open and tv_Date shows "-". Otherwise the bounds are
     * parsed as local midnight. A parse failure is caught after any bound already set, and the
     * dialog still opens.
     */
    private void openCalender(){

        if(strMin.equals("") || strMax.equals("")){
            tv_Date.setText("-");
        }else{
            DatePickerDialog datePickerDialog = new DatePickerDialog(this, R.style.my_dialog_theme, dateListener, myCalendar
                    .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                    myCalendar.get(Calendar.DAY_OF_MONTH));

            // Set Min And Max
            SimpleDateFormat spdFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date dateTo = null;
            try {

                dateTo = spdFormat.parse(strMin);
                datePickerDialog.getDatePicker().setMinDate(dateTo.getTime());
                dateTo = spdFormat.parse(strMax);
                datePickerDialog.getDatePicker().setMaxDate(dateTo.getTime());

            } catch (ParseException e) {
                e.printStackTrace();
            }

            datePickerDialog.show();
        }
    }

    /**
     * Hours down to milliseconds are zeroed so the chosen day equals the parsed bounds at
     * midnight; picking strMax's own day then compares equal, not greater, and is accepted.
     */
    DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            myCalendar.set(Calendar.HOUR_OF_DAY, 0);
            myCalendar.set(Calendar.MINUTE, 0);
            myCalendar.set(Calendar.SECOND, 0);
            myCalendar.set(Calendar.MILLISECOND, 0);
            updateLabel();
        }
    };

    /**
     * updateLabel repeats the picker's range check against strMin and strMax. An out-of-range day
     * shows a short toast and reopens the picker. An in-range day only writes tv_Date; the grid is
     * built when tv_Time is tapped or a calendar day is selected.
     */
    private void updateLabel() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

            Date dateS = myCalendar.getTime();
            Date dateE = sdf.parse(strMax);
            Date dateM = sdf.parse(strMin);

            // Each comparison uses epoch milliseconds, so a day equal to a bound passes.
            if(dateS.getTime() > dateE.getTime()){
                // error
                Toast.makeText(BookingActivity.this, "MAX", Toast.LENGTH_SHORT).show();
                openCalender();
            }else if(dateS.getTime() < dateM.getTime()){
                // error
                Toast.makeText(BookingActivity.this, "MIN", Toast.LENGTH_SHORT).show();
                openCalender();
            }else{
                tv_Date.setText(sdf.format(myCalendar.getTime()));
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Back steps through the screen: step two returns to step one; a visible slot grid triggers
     * Cancel, which restarts the activity; otherwise the screen closes with the slide animation.
     * Handled cases return true so the system's own back action does not run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {

            if(event.getAction() == KeyEvent.ACTION_DOWN) {
                if(rl_Step2.getVisibility() == View.VISIBLE){
                    rl_Step2.setVisibility(View.GONE);
                    rl_Step1.setVisibility(View.VISIBLE);
                    return true;
                }else if(rl_Content.getVisibility() == View.VISIBLE){
                    btn_Cancel.callOnClick();
                    return  true;
                }else{
                    Exit_Activity();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The transition call comes after finish so the slide-right pair replaces the default closing
     * animation.
     */
    private void Exit_Activity() {
        finish();
        overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
    }

    /**
     * Sends the token, unit, facility, the date text and the selected slots. The endpoint name
     * comes from htAppInfo under ADD_BOOKING; onTaskDone compares its task argument with that same
     * value to route the reply, so the two must stay equal.
     */
    private void requestBooking(JSONArray jsonArray){
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("api_token", mainDelegate.TOKEN);
            jsonObject.put("unit_id", strFrom_ID);
            jsonObject.put("facility_id", strID);
            jsonObject.put("booking_date", tv_Date.getText().toString());
            jsonObject.put("timeslots", jsonArray);

            ZRService zrService = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("ADD_BOOKING").toString(), jsonObject, this);
            zrService.execute();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Fetches the user's properties with only the token. The reply is cached under MY_PROPERTY by
     * onTaskDone, which then calls processData again.
     */
    private void requestMyProperty(){
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("api_token", mainDelegate.TOKEN);
            ZRService zrService = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("MY_PROPERTY").toString(), jsonObject, BookingActivity.this);
            zrService.execute();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Marks the screen as stopped so the next onResume closes it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        isSleep = true;
    }

    /**
     * requestFacility2 and requestFacility post only the token to the FACILITY_V2 and FACILITY
     * endpoints. The shared branch in onTaskDone caches each reply under its own key and restarts
     * the activity with the same extras.
     */
    private void requestFacility2(){
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("api_token", mainDelegate.TOKEN);
            ZRService zrService = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("FACILITY_V2").toString(), jsonObject, BookingActivity.this);
            zrService.execute();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private void requestFacility(){
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("api_token", mainDelegate.TOKEN);
            ZRService zrService = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("FACILITY").toString(), jsonObject, BookingActivity.this);
            zrService.execute();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Colours a day by how many of its slots are not available. The work is posted from a new
     * thread back to the UI thread, so the colour is applied after decorate returns. Days with no
     * matching entry, or an entry with no slots, keep their default background.
     */
    private class ColorDecorator implements DayDecorator {
        @Override
        public void decorate(final DayView dayView) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(jsonArray_Slot != null && jsonArray_Slot.length() > 0){
                                // Date.toString gives "EEE MMM dd HH:mm:ss zzz yyyy", so token 1
                                // is the month name, token 2 the day and token 5 the year. A
                                // string with fewer than six tokens throws inside the try and
                                // leaves the day undecorated.
                                String[] strSplit = mainDelegate.function.Split(dayView.getDate().toString(), " ");
                                if(strSplit.length > 0){
                                    try{
                                        String strDate = "";
                                        for(int i = 0; i < jsonArray_Slot.length(); i++) {
                                            JSONObject[] results = new JSONObject[jsonArray_Slot.length()];

                                            results[i] = new JSONObject(jsonArray_Slot.getJSONObject(i).toString());

                                            // The key is year, the month token after getMonth, and
                                            // day, joined with hyphens; it must match the slot
                                            // entries' date text exactly.
                                            strDate = strSplit[5] + "-" + mainDelegate.getMonth(strSplit[1]) + "-" + strSplit[2];
                                            if(results[i].has("date") && strDate.equals(results[i].get("date").toString())){
                                                if(results[i].has("timeslot")){
                                                    JSONArray jsonArray = new JSONArray(results[i].get("timeslot").toString());
                                                    if(jsonArray.length() > 0){

                                                        int total = 0;
                                                        for(int j = 0; j < jsonArray.length(); j++){
                                                            JSONObject[] results1 = new JSONObject[jsonArray.length()];

                                                            results1[j] = new JSONObject(jsonArray.getJSONObject(j).toString());
                                                            if(results1[j].has("status") && results1[j].get("status").toString().toLowerCase().equals("not available")){
                                                                total++;
                                                            }
                                                        }

                                                        int color_back = 0;
                                                        // all not available gives red; at least half,
                                                        // compared as a float, gives yellow; anything less
                                                        // gives the third colour. With four slots, two
                                                        // unavailable gives 2 >= 2.0, so yellow, and one
                                                        // gives green. With three slots, two unavailable
                                                        // gives 2 >= 1.5, so yellow.
                                                        if(jsonArray.length() == total){
                                                            // red
                                                            color_back = Color.parseColor("#FE0000");
                                                        }else if(total >= (jsonArray.length() / 2.0F)){
                                                            // yellow
                                                            color_back = Color.parseColor("#F1C40F");
                                                        }else{
                                                            color_back = Color.parseColor("#98CB00");
                                                        }

                                                        dayView.setBackgroundColor(color_back);

                                                    }
                                                }
                                                // The loop stops at the first entry with this date,
                                                // so a duplicated date takes its colour from the
                                                // first entry.
                                                break;
                                            }
                                        }
                                    }catch (Exception ex){
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Every reply removes the loading overlay first. A reply containing noprocess is ignored, and
     * an error field is shown in a dialog. Only replies with a Data field go on to the session
     * check and the per-endpoint branches; a reply with neither field shows nothing.
     */
    @Override
    public void onTaskDone(String task, String result) {

        // hide loading
        dismissLoading();

        try {
            JSONObject jsonObject   = new JSONObject(result.toString());
            if (!jsonObject.has("noprocess")) {
                if (jsonObject.has("error")) {
                    MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(BookingActivity.this);
                    alertDialog.setTitle("Alert");
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage(jsonObject.get("error").toString());
                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();

                } else if (jsonObject.has("Data")) {
                    //Handling ACL
                    JSONObject appDataFirstLevel = new JSONObject(result);
                    // AppData arrives as a JSON string inside the reply and is parsed a second
                    // time before error_code is read.
                    if (appDataFirstLevel.has("AppData")) {
                        JSONObject appDataSecondLevel = new JSONObject(appDataFirstLevel.getString("AppData"));

                        //Handling unautho error
                        if (appDataSecondLevel.has("error_code") && appDataSecondLevel.get("error_code").toString().length() > 0) {
                            // Error codes 22, 401 and 21 end the session: the stored login is
                            // cleared and the return skips the task handlers. The logout dialog
                            // appears with or without a message.
                            if (appDataSecondLevel.get("error_code").toString().equals("22") || appDataSecondLevel.get("error_code").toString().equals("401") || appDataSecondLevel.get("error_code").toString().equals("21")) {
                                //do direct logout
                                //Clearing stored login record
                                mainDelegate.function.updateData("CCP_LOGIN", "");

                                // The message field is itself a JSON array string, and only its
                                // first element is shown.
                                String errMsg = "";
                                if (appDataSecondLevel.has("message")) {
                                    //Converting message into Arrays
                                    JSONArray mSgArray = new JSONArray(appDataSecondLevel.get("message").toString());
                                    errMsg = mSgArray.length() > 0 ? mSgArray.get(0).toString() : "";
                                }

                                //Checking for blank msg,in case of blank assigning default message with localized string
                                String key_Feedback = (errMsg.equals("") ? getString(R.string.Session_Expired) : errMsg);
                                mainDelegate.alertDialog1(this, "Alert", key_Feedback,
                                        "OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                mainDelegate.processLogout(null, BookingActivity.this);
                                            }
                                        });

                                return;
                            }
                        }
                    }

                    // On success the whole reply is stored as MY_PROPERTY and processData reruns,
                    // this time taking the cached branch. On failure the first message is shown;
                    // with no message field, nothing is shown.
                    if (task.equals(mainDelegate.function.htAppInfo.get("MY_PROPERTY").toString())) {
                        // handle data
                        JSONObject resultObject = new JSONObject(result);
                        if (resultObject.has("AppData")) {
                            JSONObject appDataSecondLevel = new JSONObject(resultObject.get("AppData").toString());
                            if (appDataSecondLevel.has("status")) {
                                if (appDataSecondLevel.get("status").toString().equals("success")) {
                                    mainDelegate.function.updateData("MY_PROPERTY", result);
                                    processData();
                                } else {
                                    if (appDataSecondLevel.has("message")) {
                                        JSONArray jsonArray = new JSONArray(appDataSecondLevel.get("message").toString());
                                        if (jsonArray.length() > 0) {
                                            mainDelegate.alertDialog(BookingActivity.this, jsonArray.get(0).toString());
                                        } else {
                                            mainDelegate.alertDialog(BookingActivity.this, "");
                                        }
                                    }
                                }
                            }
                        }
                    }else if (task.equals(mainDelegate.function.htAppInfo.get("ADD_BOOKING").toString())) {
                        // handle data
                        JSONObject resultObject = new JSONObject(result);
                        // On success the delegate's bln_Booking flag is set and the screen closes.
                        // On failure the server's first message is shown, and its dialog button
                        // triggers Cancel, which restarts the screen with the original extras.
                        if (resultObject.has("AppData")) {
                            JSONObject appDataSecondLevel = new JSONObject(resultObject.get("AppData").toString());
                            if (appDataSecondLevel.has("status")) {
                                if (appDataSecondLevel.get("status").toString().equals("success")) {
                                    mainDelegate.bln_Booking     = true;
                                    Toast.makeText(this, "Booking success.", Toast.LENGTH_SHORT).show();
                                    Exit_Activity();
                                } else {
                                    if (appDataSecondLevel.has("message")) {
                                        JSONArray jsonArray = new JSONArray(appDataSecondLevel.get("message").toString());
                                        if (jsonArray.length() > 0) {
                                            mainDelegate.alertDialog1(BookingActivity.this, "", jsonArray.get(0).toString(),"", new DialogInterface.OnClickListener() {
                                                @Override public void onClick(DialogInterface dialog, int which) {
                                                    btn_Cancel.callOnClick();
                                                }
                                            });
                                        } else {
                                            mainDelegate.alertDialog(BookingActivity.this, "");
                                        }
                                    }
                                }
                            }
                        }
                    }else if ( task.equals(mainDelegate.function.htAppInfo.get("FACILITY").toString()) || task.equals(mainDelegate.function.htAppInfo.get("FACILITY_V2").toString())) {
                        // handle data
                        JSONObject resultObject = new JSONObject(result);
                        if (resultObject.has("AppData")) {
                            JSONObject appDataSecondLevel = new JSONObject(resultObject.get("AppData").toString());
                            if (appDataSecondLevel.has("status")) {
                                if (appDataSecondLevel.get("status").toString().equals("success")) {
                                    // save data for v1 or v2
                                    if(task.equals(mainDelegate.function.htAppInfo.get("FACILITY").toString()))
                                        mainDelegate.function.updateData("FACILITY", result);
                                    else if(task.equals(mainDelegate.function.htAppInfo.get("FACILITY_V2").toString()))
                                        mainDelegate.function.updateData("FACILITY_V2", result);

                                    // The activity is restarted with the same extras, copied as in
                                    // Cancel; a missing extra throws and drops to the catch below.
                                    Intent intent   = new Intent(BookingActivity.this, this.getClass());
                                    Intent getintent    = getIntent();
                                    intent.putExtra("operating_hours_from",      getintent.getStringExtra("operating_hours_from").toString());
                                    intent.putExtra("operating_hours_to",        getintent.getStringExtra("operating_hours_to").toString());

                                    intent.putExtra("ID", getintent.getStringExtra("ID").toString());
                                    intent.putExtra("DATETIME", getintent.getStringExtra("DATETIME").toString());
                                    intent.putExtra("NAME", getintent.getStringExtra("NAME").toString());
                                    intent.putExtra("PICTURE", getintent.getStringExtra("PICTURE").toString());
                                    intent.putExtra("min_days_booking", getintent.getStringExtra("min_days_booking").toString());
                                    intent.putExtra("agreement", getintent.getStringExtra("agreement").toString());


                                    finish();
                                    startActivity(intent);

                                } else {
                                    if (appDataSecondLevel.has("message")) {
                                        JSONArray jsonArray = new JSONArray(appDataSecondLevel.get("message").toString());
                                        if (jsonArray.length() > 0) {
                                            mainDelegate.alertDialog(BookingActivity.this, jsonArray.get(0).toString());
                                        } else {
                                            mainDelegate.alertDialog(BookingActivity.this, "");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }catch (Exception ex){
            // A reply that is not valid JSON, or any failure above, lands here; the overlay is
            // hidden again and the exception text is shown.
            ex.printStackTrace();
            // hide loading
            dismissLoading();
            // logic and handle error
            mainDelegate.alertDialog(BookingActivity.this, ex.toString());
        }
    }

    /**
     * A result of "500" selects one connection message from resources; any other result selects
     * the other.
     */
    @Override
    public void onError(String task, String result) {
        // hide loading
        dismissLoading();

        // logic and handle error
        if(result.equals("500")){
            mainDelegate.alertDialog(BookingActivity.this, getString(R.string.CONNECTION_ERROR3));
        }else{
            mainDelegate.alertDialog(BookingActivity.this, getString(R.string.CONNECTION_ERROR1));
        }
    }

    /**
     * Backs the step-two summary list; each item is a JSON object carrying one TIME string built
     * by Book.
     */
    public class DisplayAdapter extends BaseAdapter {
        private JSONArray jsonArray = null;

        private LayoutInflater mInflater;

        /**
         * The array is held as passed; a null array makes getCount return 0.
         */
        public DisplayAdapter(JSONArray jsonArray) {
            this.jsonArray  = jsonArray;
            mInflater       = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            if (jsonArray != null) {
                return jsonArray.length();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            // Positions are enough for this list, so no item object is returned.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A row is inflated on each call and filled from the item at that position.
         */
        @Override
        public View getView(final int postion, View view, ViewGroup parent) {
            ViewHolder viewHolder = null;

            view = mInflater.inflate(R.layout.list_displaybooking_item, null);

            viewHolder              = new ViewHolder();
            viewHolder.tv_Time    = (TextView) view.findViewById(R.id.tv_Time);
            viewHolder.tv_Time.setTypeface(mainDelegate.getRegular());

            try {
                // An item without TIME leaves the row with the layout's own text.
                JSONObject results  = new JSONObject(jsonArray.getJSONObject(postion).toString());
                if(results.has("TIME")){
                    viewHolder.tv_Time.setText(results.get("TIME").toString());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return view;
        }

        class ViewHolder {
            TextView tv_Time;
        }
    }

    /**
     * Draws one card per ArrayContent row and reads the activity field directly. A new list
     * therefore needs a new adapter or a notify call to appear, and the touch listener's notify
     * redraws the selection colours.
     */
    public class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder> {

        // Create new views (invoked by the layout manager)
        @Override
        public CardAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_choose_time, parent, false);

            // Corner-overlap prevention is turned off for each new card.
            CardAdapter.ViewHolder viewHolder = new CardAdapter.ViewHolder(mView);
            viewHolder.cardview_room.setPreventCornerOverlap(false);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {

            // Cards show time_start and time_end joined by " - "; the formatted variants are not
            // shown here.
            try{
                // display normal
                holder.tv_TimeContent.setText(ArrayContent.get(position).get("time_start").toString() + " - " + ArrayContent.get(position).get("time_end").toString());

                // check status
                if(ArrayContent.get(position).get("status").toString().toLowerCase().equals("available")){
                    // click "0" draws a white card with black text and "1" the accent colour with
                    // white text. Rows whose status is not available get the disabled drawable and
                    // grey text.
                    switch (Integer.parseInt(ArrayContent.get(position).get("click").toString())){
                        case 0:
                            holder.cardview_room.setBackgroundColor(ContextCompat.getColor(BookingActivity.this, R.color.white));
                            mainDelegate.function.setTextColor(BookingActivity.this, holder.tv_TimeContent, R.color.black);
                            break;
                        case 1:
                            holder.cardview_room.setBackgroundColor(ContextCompat.getColor(BookingActivity.this, R.color.colorAccent));
                            mainDelegate.function.setTextColor(BookingActivity.this, holder.tv_TimeContent, R.color.white);
                            break;
                    }
                }else{
                    // disable
                    holder.cardview_room.setBackgroundResource(R.drawable.btn_disable);
                    mainDelegate.function.setTextColor(BookingActivity.this, holder.tv_TimeContent, R.color.grey2);
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // A null list yields zero cards instead of failing.
            if (ArrayContent != null) {
                return ArrayContent.size();
            } else {
                return 0;
            }
        }

        // Provide a reference to the views for each data item
        public class ViewHolder extends RecyclerView.ViewHolder {

            /**
             * cardview_room is recoloured on every bind; tv_TimeContent gets its typeface once,
             * when the holder is created.
             */
            public CardView cardview_room;
            public TextView tv_TimeContent;

            public ViewHolder(View itemView) {
                super(itemView);

                cardview_room           = (CardView) itemView.findViewById(R.id.cardview_booking_content);
                tv_TimeContent          = (TextView) itemView.findViewById(R.id.tv_TimeContent);
                tv_TimeContent.setTypeface(mainDelegate.getRegular());
            }
        }
    }

    /**
     * The overlay is shown only when it is GONE; calling this while it is visible, or INVISIBLE,
     * does nothing.
     */
    private void showLoading() {
        if(rl_Loading.getVisibility() == View.GONE) {
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hiding only a visible overlay makes repeat calls harmless, as when onTaskDone's catch
     * dismisses it a second time.
     */
    private void dismissLoading() {
        if(rl_Loading.getVisibility() == View.VISIBLE) {
            rl_Loading.setVisibility(View.GONE);
        }
    }

}
