/*
 * Shows the details of one facility booking passed in through Intent extras, and lets the
 * booking's creator cancel it with a server request. onCreate calls init, which binds the views,
 * reads the extras, formats the booking date, loads the agreement HTML into the WebView and
 * decides whether the cancel button is shown. processData then turns the slot JSON into the
 * ArraySlot rows that TimeAdapter renders. A cancel click checks access rights, asks for
 * confirmation, shows the loading overlay and posts the request. ZRService calls back onTaskDone
 * or onError, and each of them hides the overlay and reports the result.
 */
package com.galvitia.c2c.Content;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.galvitia.c2c.R;
import com.galvitia.c2c.api.ZRListView;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own click listener and its own ZRService callback, so the cancel request and
 * its result are handled against the same fields.
 */
public class FacilityActivity extends AppCompatActivity implements View.OnClickListener, ZRService.OnTaskDoneListener {
    private TextView tv_Title,tv_Unit,tv_Name,tv_Date,tv_BookingBy,tv_BookingDate,tv_cView,tv_Booking_Label,tv_FacilityName_Label,tv_BookingDate_Label,textView,tv_BookBy_Label,textView2;
    private Button btn_Cancel;
    private ZRListView list_Time;
    private ImageView img_Back;
    private RelativeLayout rl_Top,rl_Loading;
    /**
     * Stays null if the "TIME" extra is missing or fails to parse; processData then leaves the
     * list without an adapter.
     */
    private JSONArray jsonArray_Slot=null;
    /**
     * Rows shared by processData and TimeAdapter, keyed by "TYPE": "0" marks the single leading
     * row, and "1" marks a slot row whose "TIME" holds a start and an end time joined by a space
     * and whose "status" holds the slot status.
     */
    private ArrayList<HashMap> ArraySlot=null;
    private TimeAdapter mAdapter=null;
    /**
     * strID holds the "BOOKING" extra and is the booking_id sent on cancel; while it is empty,
     * confirming a cancel sends nothing. strDate holds the raw "yyyy-MM-dd HH:mm:ss" text.
     */
    private String strID="",strDate="";
    /**
     * Both flags default to false, and both must end up true for the cancel button to stay
     * visible.
     */
    private boolean isUpcoming,is_ceator;
    private AppDelegate mainDelegate;
    private WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.facility_activity);
        mainDelegate = (AppDelegate) getApplication();
        // Records this screen as the current activity on the shared application object.
        mainDelegate.activity=this;
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so the event is logged each time the screen is
        // shown, not only when it is created.
        mainDelegate.sendFirebaseLogEvent("Facility","Facility Booking Details");
    }

    private void init() {
        Intent getIntent=getIntent();

        rl_Loading=(RelativeLayout)findViewById(R.id.rl_Loading);
        // Making the overlay clickable lets it consume taps while it is shown; onClick has no case
        // for it, so those taps do nothing.
        rl_Loading.setOnClickListener(this);

        tv_cView=(TextView)findViewById(R.id.tv_cView);
        tv_cView.setTypeface(mainDelegate.getSemibold());

        tv_Booking_Label=(TextView)findViewById(R.id.tv_Booking_Label);
        tv_Booking_Label.setTypeface(mainDelegate.getRegular());

        tv_FacilityName_Label=(TextView)findViewById(R.id.tv_FacilityName_Label);
        tv_FacilityName_Label.setTypeface(mainDelegate.getRegular());

        tv_BookingDate_Label=(TextView)findViewById(R.id.tv_BookingDate_Label);
        tv_BookingDate_Label.setTypeface(mainDelegate.getRegular());

        textView=(TextView)findViewById(R.id.textView);
        textView.setTypeface(mainDelegate.getRegular());

        tv_BookBy_Label=(TextView)findViewById(R.id.tv_BookBy_Label);
        tv_BookBy_Label.setTypeface(mainDelegate.getRegular());

        textView2=(TextView)findViewById(R.id.textView2);
        textView2.setTypeface(mainDelegate.getRegular());

        webview=(WebView)findViewById(R.id.webview);

        rl_Top=(RelativeLayout)findViewById(R.id.rl_Top);
        rl_Top.setOnClickListener(this);

        img_Back=(ImageView)findViewById(R.id.img_Back);
        // Only builds other than "COMMUDESK" swap in the dark back arrow; otherwise the layout's
        // drawable stays.
        if (!mainDelegate.APP.equals("COMMUDESK")) {
            img_Back.setImageDrawable(ContextCompat.getDrawable(FacilityActivity.this, R.drawable.dark_back_btn2x));
        }
        list_Time=(ZRListView)findViewById(R.id.list_Time);

        tv_Title=(TextView)findViewById(R.id.tv_Title);
        tv_Unit=(TextView)findViewById(R.id.tv_Unit);
        tv_Name=(TextView)findViewById(R.id.tv_Name);
        tv_Date=(TextView)findViewById(R.id.tv_Date);
        tv_BookingBy=(TextView)findViewById(R.id.tv_BookingBy);
        tv_BookingDate=(TextView)findViewById(R.id.tv_BookingDate);

        btn_Cancel=(Button)findViewById(R.id.btn_Cancel);
        btn_Cancel.setTypeface(mainDelegate.getSemibold());
        btn_Cancel.setOnClickListener(this);

        list_Time.setScrollContainer(false);
        // Block scrolling of the list itself; it is laid out inside the page
        list_Time.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true only for ACTION_MOVE swallows drags, while taps and other events
                // still reach the list.
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });

        // Created before processData, which clears and refills it.
        ArraySlot=new ArrayList<>();

        tv_Title.setTypeface(mainDelegate.getSemibold());
        tv_Unit.setTypeface(mainDelegate.getSemibold());
        tv_Name.setTypeface(mainDelegate.getSemibold());
        tv_Date.setTypeface(mainDelegate.getSemibold());
        tv_BookingBy.setTypeface(mainDelegate.getSemibold());
        tv_BookingDate.setTypeface(mainDelegate.getSemibold());
        btn_Cancel.setTypeface(mainDelegate.getSemibold());

        try {
            // Each extra read below is chained to toString, so a missing key throws, and the catch
            // skips every later step in this block, including the cancel-button checks.
            if (getIntent != null) {
                if (getIntent.getExtras() != null) {

                    tv_Unit.setText(getIntent.getStringExtra("UNIT").toString());

                    tv_Name.setText(getIntent.getStringExtra("NAME").toString());

                    // "TIME" carries the slot array as a JSON string.
                    jsonArray_Slot=new JSONArray(getIntent.getStringExtra("TIME").toString());
                    strID=getIntent.getStringExtra("BOOKING").toString();
                    strDate = getIntent.getStringExtra("DATE").toString();

                    // The stored "yyyy-MM-dd HH:mm:ss" text is reformatted as "dd MMM yyyy , hh:mm
                    // a", so a time of 14:30:00 shows as 02:30 PM in the header date.
                    Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(strDate);

                    SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy , hh:mm a");
                    isUpcoming=getIntent.getBooleanExtra("TYPE",false);


                    String newstring=sdf.format(date.getTime());
                    // Strips any periods the locale puts into the month abbreviation or the am/pm
                    // marker, so a marker printed as "p.m." shows as "pm".
                    newstring=newstring.replaceAll("\\.","");
                    tv_Date.setText(newstring);

                    tv_BookingBy.setText(getIntent.getStringExtra("BookingBy").toString());

                    String strAgreement = getIntent.getStringExtra("agreement").toString();

                    // The flag is read only when the key is present; otherwise is_ceator keeps its
                    // default of false.
                    if (getIntent.hasExtra("isCeator")){
                        is_ceator = getIntent.getBooleanExtra("isCeator",false);
                    }

                    webview.getSettings().setJavaScriptEnabled(true);
                    webview.setBackgroundColor(Color.TRANSPARENT);
                    // A null base URL means the agreement is rendered only from the HTML string,
                    // with JavaScript enabled for that content.
                    webview.loadDataWithBaseURL(null, strAgreement , "text/html", "utf-8", null);

                    // The three checks run in order and the last two only hide the button, so it
                    // stays visible only when the creator flag is true, the booking is upcoming,
                    // and "status" is not "cancelled" in any letter case. For example, creator
                    // true, upcoming true and status "Cancelled" lowers to "cancelled", and the
                    // button is hidden.
                    if (is_ceator){
                        if (btn_Cancel.getVisibility() == View.GONE){
                            btn_Cancel.setVisibility(View.VISIBLE);
                        }
                    }else {
                        btn_Cancel.setVisibility(View.GONE);
                    }

                    if (isUpcoming==false){

                        btn_Cancel.setVisibility(View.GONE);
                    }

                    if (getIntent.getStringExtra("status").toString().toLowerCase().equals("cancelled")){
                        btn_Cancel.setVisibility(View.GONE);
                    }

                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        // Runs even when the block above failed part way, using whatever jsonArray_Slot holds by
        // then.
        processData();
    }

    /**
     * Rebuilds ArraySlot as one TYPE "0" row followed by one TYPE "1" row per slot, so two slots
     * give three rows, and then attaches or refreshes the adapter. A null array leaves the list
     * untouched, and an empty array gives only the TYPE "0" row.
     */
    private void processData(){

        try {
            if (jsonArray_Slot != null) {
                if (jsonArray_Slot.length()>0){
                    ArraySlot.clear();

                    HashMap hashMap=new HashMap();
                    hashMap.put("TYPE","0");
                    ArraySlot.add(hashMap);
                    for (int i=0;i<jsonArray_Slot.length();i++){
                        JSONObject jsonObject_Time;

                        HashMap hashMap_Info=new HashMap();
                        // Each slot is copied through its string form, so the reads below work on
                        // a separate JSONObject.
                        jsonObject_Time=new JSONObject(jsonArray_Slot.getJSONObject(i).toString());

                        hashMap_Info.put("TYPE","1");
                        // "TIME" and "status" default to empty strings, so TimeAdapter's
                        // get(...).toString() calls find a value even when a slot lacks those
                        // keys.
                        hashMap_Info.put("TIME","");
                        if (jsonObject_Time.has("time_start") && jsonObject_Time.has("time_end")){
                            if (jsonObject_Time.get("time_start").toString().length() > 0
                                    && jsonObject_Time.get("time_end").toString().length() > 0) {
                                // Each value is expected to be a date and a time separated by a
                                // space: index 0 is read as the date and index 1 as the time of
                                // day.
                                String[] strSplitStart=mainDelegate.function.Split(jsonObject_Time.get("time_start").toString()," ");
                                String[] strSplitEnd=mainDelegate.function.Split(jsonObject_Time.get("time_end").toString()," ");

                                // Only the first slot sets the booking-date label, formatted as
                                // "dd MMM yyyy" with periods removed, the same way as the header
                                // date.
                                if ( i == 0 ) {
                                    if (strSplitStart[0].length() > 0){
                                        Date Date_Format = new SimpleDateFormat("yyyy-MM-dd").parse(strSplitStart[0]);

                                        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
                                        String newString=sdf.format(Date_Format.getTime());
                                        newString=newString.replaceAll("\\.","");
                                        tv_BookingDate.setText(newString);
                                    }
                                }
                                // Stores both times of day, for example "09:00:00 10:00:00", which
                                // getView splits again on the space.
                                hashMap_Info.put("TIME",strSplitStart[1]+" "+strSplitEnd[1]);

                            }
                        }
                        hashMap_Info.put("status","");
                        if (jsonObject_Time.has("status")){
                            if (jsonObject_Time.get("status").toString().length() > 0){
                                hashMap_Info.put("status",jsonObject_Time.get("status").toString());
                            }
                        }
                        ArraySlot.add(hashMap_Info);
                        // This step runs once per slot: the first pass creates and attaches the
                        // adapter, and later passes only notify it, so the list ends up showing
                        // the full ArraySlot.
                        if (mAdapter==null){
                            mAdapter=new TimeAdapter();
                            list_Time.setAdapter(mAdapter);
                        }else {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }else {
                    // An empty slot array still yields the single TYPE "0" row.
                    ArraySlot.clear();

                    HashMap hashMap=new HashMap();
                    hashMap.put("TYPE","0");
                    ArraySlot.add(hashMap);

                    if (mAdapter==null){
                        mAdapter=new TimeAdapter();
                        list_Time.setAdapter(mAdapter);
                    }else {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }

        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Renders ArraySlot rows. It inflates a new list_timeslot view on every getView call instead
     * of reusing the passed-in view, and the holder only groups lookups within that call.
     */
    public class TimeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if ( ArraySlot != null ){
                return ArraySlot.size();
            }else
                return 0;
        }

        @Override
        public Object getItem(int i) {
            // Returns the position rather than the row map; row data is read from ArraySlot
            // directly.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder = new ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(FacilityActivity.this);
            view = inflater.inflate(R.layout.list_timeslot, (ViewGroup) null);

            holder.ll_Main=(LinearLayout)view.findViewById(R.id.ll_Main);
            holder.ll_Content=(LinearLayout)view.findViewById(R.id.ll_Content);

            holder.tv_cTimeSlot=(TextView)view.findViewById(R.id.tv_cTimeSlot);
            holder.tv_cStatus=(TextView)view.findViewById(R.id.tv_cStatus);
            holder.tv_TimeSlot=(TextView)view.findViewById(R.id.tv_TimeSlot);
            holder.tv_Status=(TextView)view.findViewById(R.id.tv_Status);

            holder.tv_cTimeSlot.setTypeface(mainDelegate.getSemibold());
            holder.tv_cStatus.setTypeface(mainDelegate.getSemibold());
            holder.tv_Status.setTypeface(mainDelegate.getRegular());
            holder.tv_TimeSlot.setTypeface(mainDelegate.getRegular());

            // Every row layout holds both sections: TYPE "0" shows ll_Main and hides ll_Content,
            // TYPE "1" does the reverse, and any other TYPE keeps the inflated defaults.
            if (ArraySlot.get(i).get("TYPE").toString().equals("0")) {
                if (holder.ll_Main.getVisibility()==View.GONE) {
                    holder.ll_Main.setVisibility(View.VISIBLE);
                }
                if (holder.ll_Content.getVisibility()==View.VISIBLE) {
                    holder.ll_Content.setVisibility(View.GONE);
                }
            }else if (ArraySlot.get(i).get("TYPE").toString().equals("1")) {
                if (holder.ll_Main.getVisibility()==View.VISIBLE) {
                    holder.ll_Main.setVisibility(View.GONE);
                }
                if (holder.ll_Content.getVisibility()==View.GONE) {
                    holder.ll_Content.setVisibility(View.VISIBLE);
                }

                try {
                    // Converts the stored 24-hour pair to 12-hour text, for example "14:30:00
                    // 16:00:00" becomes "02:30 PM - 04:00 PM". A parse failure is caught, leaving
                    // the time text as inflated, and the status below is still set.
                    String[] strSplitTime=mainDelegate.function.Split(ArraySlot.get(i).get("TIME").toString()," ");

                    if ( strSplitTime.length > 0 ){
                        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
                        Date Begin = df.parse(strSplitTime[0]);
                        Date End = df.parse(strSplitTime[1]);

                        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");

                        String Time_Begin=sdf.format(Begin.getTime());
                        String Time_End=sdf.format(End.getTime());

                        Time_Begin=Time_Begin.replaceAll("\\.","");
                        Time_End=Time_End.replaceAll("\\.","");
                        holder.tv_TimeSlot.setText(Time_Begin+" - "+Time_End);
                    }else
                        holder.tv_TimeSlot.setText("");
                }catch (Exception e){
                    e.printStackTrace();
                }

                // Empty when the slot had no status.
                holder.tv_Status.setText(ArraySlot.get(i).get("status").toString());
            }
            return view;
        }

        class ViewHolder {
            LinearLayout ll_Main,ll_Content;
            TextView tv_cTimeSlot,tv_cStatus,tv_TimeSlot,tv_Status;
        }
    }

    /**
     * The back key goes through Exit_Activity, so the slide-right animation plays when the screen
     * closes.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            Exit_Activity();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_Cancel:

                // Cancelling requires the resident's "Delete" right on "BOOK_MGMT"; without it,
                // only a block alert is shown and no request is made.
                if (mainDelegate.ResidentACLsChecking(this,"BOOK_MGMT","Delete")){
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                    builder.setTitle("Alert");
                    // The dialog cannot be dismissed from outside, so the user must choose Yes or
                    // No.
                    builder.setCancelable(false);
                    builder.setMessage(getString(R.string.cancel_facility));
                    builder.setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();

                                    // An empty booking id makes Yes only close the dialog.
                                    if (!strID.equals("")) {
                                        if (mainDelegate.function.isConnect(FacilityActivity.this)) {

                                            // The overlay is shown before the request, and both
                                            // onTaskDone and onError hide it again.
                                            showLoading();
                                            requestCancel();

                                        } else {
                                            // When offline, neither the overlay nor the request
                                            // happens.
                                            mainDelegate.function.noConnection(FacilityActivity.this,2);
                                        }
                                    }
                                }
                            });
                    builder.setNegativeButton("No",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();

                } else {
                    mainDelegate.alertDialog1(FacilityActivity.this,"Alert",getString(R.string.block),"OK",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }

                break;
            case R.id.rl_Top:
                Exit_Activity();
                break;
            default:
                break;
        }
    }

    /**
     * The transition is overridden right after finish, so the slide-right animation applies to
     * this closing.
     */
    private void Exit_Activity(){
        finish();
        overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
    }

    /**
     * The success dialog cannot be dismissed from outside; its OK button closes the screen.
     */
    private void success() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle("Alert");
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.cancel_facility_success));
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        Exit_Activity();
                    }
                }).show();
    }

    /**
     * Posts api_token and booking_id to the path stored under "DELETE_BOOKING" in htAppInfo.
     * onTaskDone compares taskName with that same lookup to recognise the reply.
     */
    private void requestCancel() {
        try {
            JSONObject jsonObject_Request=new JSONObject();
            jsonObject_Request.put("api_token", mainDelegate.TOKEN);
            jsonObject_Request.put("booking_id",strID);
            new ZRService(true,mainDelegate.LINK ,mainDelegate.function.htAppInfo.get("DELETE_BOOKING").toString(),
                    jsonObject_Request,FacilityActivity.this).execute(new String[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A response with "noprocess" is ignored, and one with "error" shows that text. A response
     * with "Data" is first checked for session error codes and then, for the delete task, for
     * AppData status. Other responses only hide the overlay.
     */
    @Override
    public void onTaskDone(String taskName, String response) {
        dismissLoading();

        try {



            JSONObject jsonObject_Response=new JSONObject(response.toString());
            if ( !jsonObject_Response.has("noprocess")) {

                if (jsonObject_Response.has("error")){
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                    builder.setTitle("Alert");
                    builder.setCancelable(false);
                    builder.setMessage(jsonObject_Response.get("error").toString());
                    builder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }else if (jsonObject_Response.has("Data")) {

                    // The response and its "AppData" value are parsed again from strings, so
                    // AppData may arrive as a nested object or as a JSON string.
                    JSONObject jsonobj = new JSONObject(response);

                    if (jsonobj.has("AppData")) {
                        JSONObject jsonobj_AppData = new JSONObject(jsonobj.getString("AppData"));


                        if (jsonobj_AppData.has("error_code")) {
                            if (jsonobj_AppData.get("error_code").toString().length() > 0) {

                                // Codes 22, 401 and 21 clear the stored login and return. Logout
                                // only happens from the dialog, which also appears without a
                                // "message" key.
                                if (jsonobj_AppData.get("error_code").toString().equals("22") ||
                                        jsonobj_AppData.get("error_code").toString().equals("401") ||
                                        jsonobj_AppData.get("error_code").toString().equals("21")){

                                    mainDelegate.function.updateData("CCP_LOGIN", "");

                                    String errorMessage ="";
                                    if (jsonobj_AppData.has("message")) {
                                        // "message" is expected to be a JSON array, and only its
                                        // first element is shown.
                                        JSONArray arrayMessage = new JSONArray(jsonobj_AppData.get("message").toString());
                                        if (arrayMessage.length() > 0)
                                            errorMessage = arrayMessage.get(0).toString();
                                    }

                                    if (errorMessage.equals(""))
                                        errorMessage = getString(R.string.Session_Expired);

                                    mainDelegate.alertDialog1(this, "Alert", errorMessage, "OK",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    mainDelegate.processLogout(null, FacilityActivity.this);
                                                }
                                            });


                                    return;
                                }
                            }
                        }
                    }

                    // Only the delete-booking reply reaches the status check below.
                    if (taskName.equals(mainDelegate.function.htAppInfo.get("DELETE_BOOKING").toString())) {
                        JSONObject jsonObject_Data = new JSONObject(response);
                        if (jsonObject_Data.has("AppData")) {
                            JSONObject jsonObject_AppData = new JSONObject(jsonObject_Data.get("AppData").toString());
                            if (jsonObject_AppData.has("status")) {

                                if (jsonObject_AppData.get("status").toString().equals("success")) {

                                    // Sets the shared bln_Booking flag before showing the success
                                    // dialog.
                                    mainDelegate.bln_Booking=true;

                                    success();

                                } else {
                                    // A non-success status without a "message" key shows nothing,
                                    // and an empty message array shows an alert with empty text.
                                    if (jsonObject_AppData.has("message")) {
                                        JSONArray ar = new JSONArray(jsonObject_AppData.get("message").toString());

                                        if (ar.length() > 0){
                                            mainDelegate.alertDialog(this,ar.get(0).toString());
                                        }else{
                                            mainDelegate.alertDialog(this,"");
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            }

        }catch (Exception e){
            // Any parse or lookup failure hides the overlay and shows the exception text in an
            // alert.
            e.printStackTrace();
            dismissLoading();

            mainDelegate.alertDialog(this,e.toString());
        }

    }

    @Override
    public void onError(String taskName, String errorCode){
        // SHOW ALERT DIALOG IF REQUEST FAILED


        dismissLoading();

        // Error code "500" gets its own message, and every other code gets the general connection
        // message.
        if ( errorCode.equals("500") ) {
            mainDelegate.alertDialog(FacilityActivity.this,getString(R.string.CONNECTION_ERROR3));
        }else {
            mainDelegate.alertDialog(FacilityActivity.this,getString(R.string.CONNECTION_ERROR1));
        }


    }

    /**
     * Toggles only between GONE and VISIBLE; an overlay that is INVISIBLE is left unchanged by
     * both this method and dismissLoading.
     */
    private void showLoading(){
        if (rl_Loading.getVisibility() == View.GONE)
            rl_Loading.setVisibility(View.VISIBLE);
    }

    private void dismissLoading() {
        if (rl_Loading.getVisibility() == View.VISIBLE){
            rl_Loading.setVisibility(View.GONE);
        }
    }
}
