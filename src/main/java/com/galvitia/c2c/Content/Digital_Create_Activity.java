/*
 * Lists the digital forms for the current property and opens the chosen one in
 * Digital_Form_Activity. The list comes from a JSON response cached under DIGITAL_FORM:
 * processData parses it into ArrayForm and rebuilds the adapter, or asks the server through
 * requestForm when the cache is empty. The reply arrives in onTaskDone, which handles session
 * errors, caches a successful response and calls processData again, so the list is drawn only from
 * the cache. processProperty must run before processData, because the property id it sets decides
 * which forms are kept. Pull-to-refresh repeats the request, and dismissLoading ends both the
 * overlay and the refresh spinner.
 */
package com.galvitia.c2c.Content;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvitia.c2c.R;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Digital_Create_Activity extends AppCompatActivity implements View.OnClickListener,AdapterView.OnItemClickListener,ZRService.OnTaskDoneListener {

    private AppDelegate mainDelegate;
    private ImageView img_Back;
    private Button btn_Refresh;
    private TextView tv_nodata;
    private RelativeLayout rl_TopBar, rl_Loading;
    private ListView list_Digital;
    private FormAdapter mAdapter = null;

    private SwipeRefreshLayout swipeView;

    /**
     * Holds one map per form, with string values under id, property_id, name, title, description
     * and configuration, which the adapter reads by position.
     */
    private ArrayList<HashMap> ArrayForm = null;

    /**
     * strFrom_ID is the current property's id from processProperty and selects which property's
     * forms are listed; strProperty receives the matching property's name during parsing.
     */
    private String strProperty = "", strFrom_ID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.digital_create_activity);
        mainDelegate = (AppDelegate) getApplication();
        // Records this screen as the delegate's current activity.
        mainDelegate.activity = this;
        init();
    }

    private void init(){
        rl_Loading = (RelativeLayout)findViewById(R.id.rl_Loading);
        // rl_Loading and rl_TopBar both report to onClick, but only rl_TopBar has a case there.
        rl_Loading.setOnClickListener(this);
        tv_nodata = (TextView)findViewById(R.id.tv_nodata);
        tv_nodata.setTypeface(mainDelegate.getRegular());
        rl_TopBar = (RelativeLayout)findViewById(R.id.rl_TopBar);
        rl_TopBar.setOnClickListener(this);
        img_Back = (ImageView)findViewById(R.id.img_Back);
        // When the delegate's APP value is anything other than COMMUDESK, the dark back icon
        // replaces the layout's default one.
        if(!mainDelegate.APP.equals("COMMUDESK")){
            img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
        }
        btn_Refresh = (Button)findViewById(R.id.btn_Refresh);
        list_Digital = (ListView)findViewById(R.id.list_Digital);
        list_Digital.setOnItemClickListener(this);
        ArrayForm = new ArrayList<>();
        swipeView = (SwipeRefreshLayout) findViewById(R.id.swipeView);
        swipeView.setColorSchemeResources(R.color.colorPrimary1);
        // With a connection, a swipe requests fresh data without the loading overlay and relies on
        // the swipe spinner, which dismissLoading stops when the reply arrives.
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh() {
                if (mainDelegate.function.isConnect(Digital_Create_Activity.this)) {
                    requestForm();
                } else {
                    Snackbar.make(findViewById(android.R.id.content), R.string.CONNECTION_ERROR1, Snackbar.LENGTH_LONG).show();
                    // Offline, a Handler stops the spinner after 1000 ms, so it shows only briefly
                    // next to the Snackbar.
                    new Handler().postDelayed(new Runnable() {
                        @Override public void run() {
                            if(swipeView != null) {
                                if (swipeView.isRefreshing()) {
                                    swipeView.setRefreshing(false);
                                }
                            }
                        }
                    }, 1000);
                }
            }
        });
        list_Digital.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only allow pull-to-refresh when the list is scrolled to the very top
                int topRowVerticalPosition =
                        (list_Digital == null || list_Digital.getChildCount() == 0) ?
                                0 : list_Digital.getChildAt(0).getTop();
                // For example, if item 0 is first but its top is at -12 px, the list is partly
                // scrolled, so refresh is disabled and a downward drag scrolls the list instead;
                // at a top of 0 refresh is enabled.
                swipeView.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });
        // Logged once per creation, not on every resume.
        mainDelegate.sendFirebaseLogEvent("Digital Form Page", "Create Digital Form");
        // processProperty must come first, because processData filters forms by the strFrom_ID it
        // sets.
        processProperty();
        processData();
    }

    private void processData(){
        String result = mainDelegate.function.getData("DIGITAL_FORM");
        // An empty cached value leads to a server request with the loading overlay, or, when
        // offline, to noConnection with mode 2.
        if (result.equals("")) {
            if (mainDelegate.function.isConnect(this)) {
                showLoading();
                requestForm();
            } else {
                mainDelegate.function.noConnection(this, 2);
            }
        } else {
            try {
                // The expected shape is an object whose Data array holds properties, each with
                // property_id, property_name and a digital_forms array.
                JSONObject page = new JSONObject(result);
                if(page.has("Data")) {
                    JSONArray propertyArray = new JSONArray(page.get("Data").toString());
                    if(propertyArray.length() > 0){
                        // The list is cleared only when Data has entries, so a new parse replaces
                        // the earlier forms instead of adding to them.
                        ArrayForm.clear();
                        for(int x=0;x<propertyArray.length();x++){
                            JSONObject jsonObject = new JSONObject(propertyArray.getJSONObject(x).toString());
                            if (jsonObject.has("property_id")) {
                                // Only a property whose id equals strFrom_ID adds forms; if
                                // processProperty found no id, strFrom_ID stays empty and only an
                                // entry with an empty property_id would match.
                                if(jsonObject.get("property_id").toString().equals(strFrom_ID)){
                                    if (jsonObject.has("property_name")) {
                                        if (jsonObject.get("property_name").toString().length() > 0) {
                                            // Both branches store the name, so strProperty ends up
                                            // holding the last matching non-empty property_name.
                                            if (strProperty.equals("")) {
                                                strProperty = jsonObject.get("property_name").toString();
                                            } else {
                                                if (!strProperty.equals("")) {
                                                    strProperty = jsonObject.get("property_name").toString();
                                                }
                                            }
                                        }
                                    }
                                    // DIGITAL FORM DATA
                                    if (jsonObject.has("digital_forms")) {
                                        if (jsonObject.get("digital_forms").toString().length() > 0) {
                                            JSONArray subJsonArray = new JSONArray(jsonObject.get("digital_forms").toString());
                                            if(subJsonArray.length() > 0){
                                                for(int y=0;y<subJsonArray.length();y++){
                                                    HashMap<String, String> mapNotes = new HashMap<>();
                                                    JSONObject jsonArray = new JSONObject(subJsonArray.getJSONObject(y).toString());
                                                    // id, name, title, description and configuration
                                                    // default to empty strings, so the adapter's
                                                    // toString() calls on them always find a value.
                                                    mapNotes.put("id", "");
                                                    if (jsonArray.has("id")) {
                                                        if (jsonArray.get("id").toString().length() > 0) {
                                                            mapNotes.put("id", jsonArray.get("id").toString());
                                                        }
                                                    }
                                                    // property_id has no default, so a form without one
                                                    // has no such key, and tapping it makes toString()
                                                    // throw inside the click handler's try, so nothing
                                                    // opens.
                                                    if (jsonArray.has("property_id")) {
                                                        if (jsonArray.get("property_id").toString().length() > 0) {
                                                            mapNotes.put("property_id", jsonArray.get("property_id").toString());
                                                        }
                                                    }
                                                    mapNotes.put("name", "");
                                                    if (jsonArray.has("name")) {
                                                        if (jsonArray.get("name").toString().length() > 0) {
                                                            mapNotes.put("name", jsonArray.get("name").toString());
                                                        }
                                                    }
                                                    mapNotes.put("title", "");
                                                    if (jsonArray.has("title")) {
                                                        if (jsonArray.get("title").toString().length() > 0) {
                                                            mapNotes.put("title", jsonArray.get("title").toString());
                                                        }
                                                    }
                                                    mapNotes.put("description", "");
                                                    if (jsonArray.has("description")) {
                                                        if (jsonArray.get("description").toString().length() > 0) {
                                                            mapNotes.put("description", jsonArray.get("description").toString());
                                                        }
                                                    }
                                                    mapNotes.put("configuration", "");
                                                    if (jsonArray.has("configuration")) {
                                                        if (jsonArray.get("configuration").toString().length() > 0) {
                                                            mapNotes.put("configuration", jsonArray.get("configuration").toString());
                                                        }
                                                    }
                                                    ArrayForm.add(mapNotes);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (ArrayForm == null) {
                            btn_Refresh.setVisibility(View.VISIBLE);
                            tv_nodata.setVisibility(View.VISIBLE);
                        } else {
                            // With at least one kept form, the refresh button and the no-data text
                            // are hidden; with none, both are shown.
                            if (ArrayForm.size() > 0) {
                                btn_Refresh.setVisibility(View.GONE);
                                tv_nodata.setVisibility(View.GONE);
                            } else {
                                btn_Refresh.setVisibility(View.VISIBLE);
                                tv_nodata.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // An empty Data array also shows the refresh button and the no-data text,
                        // over a new empty list.
                        ArrayForm = new ArrayList<>();
                        btn_Refresh.setVisibility(View.VISIBLE);
                        tv_nodata.setVisibility(View.VISIBLE);
                    }
                    // A new adapter is set after each parse so the ListView redraws from the
                    // current ArrayForm, while a response without Data leaves the old adapter in
                    // place.
                    mAdapter = new FormAdapter();
                    list_Digital.setAdapter(mAdapter);
                }
            } catch (Exception e) {
                // A parse failure is only printed, and forms added before it stay in ArrayForm
                // without a new adapter being set.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
        int resID = view.getId();
        switch (resID){
            case R.id.rl_TopBar:
                // A tap on the top bar leaves the screen with the same slide-right exit as the
                // back key.
                Exit_Activity();
                break;
        }
    }

    /**
     * Adapter over ArrayForm whose getItem and getItemId both return the position, so row code
     * reads the map straight from ArrayForm.
     */
    public class FormAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if (ArrayForm != null){
                return ArrayForm.size();
            } else {
                return 0;
            }
        }
        @Override
        public Object getItem(int position) {
            return position;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A new row is inflated on every call instead of reusing convertView, and the ViewHolder
         * only groups the lookups.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = new ViewHolder();
            convertView = LayoutInflater.from(Digital_Create_Activity.this).inflate(R.layout.list_create_digital_item, null);
            holder.rl_Content = (RelativeLayout) convertView.findViewById(R.id.rl_Content);
            holder.tv_Name = (TextView) convertView.findViewById(R.id.tv_Name);
            holder.tv_Name.setTypeface(mainDelegate.getSemibold());
            holder.tv_Name.setText(ArrayForm.get(position).get("name").toString());
            holder.tv_Description = (TextView) convertView.findViewById(R.id.tv_Description);
            holder.tv_Description.setTypeface(mainDelegate.getRegular());
            // Titles over 100 characters are cut, so a 130-character title shows its first 100
            // characters plus "...", 103 in all; this line shows the title key, not description.
            if (ArrayForm.get(position).get("title").toString().length() > 100) {
                holder.tv_Description.setText(ArrayForm.get(position).get("title").toString().substring(0, 100) + "...");
            } else {
                holder.tv_Description.setText(ArrayForm.get(position).get("title").toString());
            }
            // The row's rl_Content listener opens the form, not the ListView item click, because
            // onItemClick is empty.
            holder.rl_Content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent openForm = new Intent(Digital_Create_Activity.this, Digital_Form_Activity.class);
                        // Digital_Form_Activity receives the form configuration, its property and
                        // form ids, and EDIT set to NO.
                        openForm.putExtra("CONFIG", ArrayForm.get(position).get("configuration").toString());
                        openForm.putExtra("PROPERTY_ID", ArrayForm.get(position).get("property_id").toString());
                        openForm.putExtra("FORM_ID", ArrayForm.get(position).get("id").toString());
                        openForm.putExtra("EDIT", "NO");
                        startActivity(openForm);
                        overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            return convertView;
        }

        class ViewHolder {
            RelativeLayout rl_Content;
            TextView tv_Name,tv_Description;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    }

    /**
     * Sends only the api_token, with the endpoint path taken from htAppInfo under DIGITAL_FORM,
     * the same value onTaskDone compares requestName against; the reply comes back to this
     * activity through onTaskDone or onError.
     */
    private void requestForm(){
        try{
            JSONObject postData = new JSONObject();
            postData.put("api_token", mainDelegate.TOKEN);
            new ZRService(true,mainDelegate.LINK,
                    mainDelegate.function.htAppInfo.get("DIGITAL_FORM").toString(),
                    postData,
                    Digital_Create_Activity.this).execute();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads the cached CURRENT_PROPERTY array and takes property_id from its first element, so an
     * empty cache, an empty array or a missing key leaves strFrom_ID empty.
     */
    private void processProperty(){
        String result = mainDelegate.function.getData("CURRENT_PROPERTY");
        if (!result.equals("")) {
            try {
                JSONArray propertyArray = new JSONArray(result);
                if(propertyArray.length() > 0){
                    JSONObject jsonObject = new JSONObject(propertyArray.getJSONObject(0).toString());
                    if (jsonObject.has("property_id")) {
                        strFrom_ID = jsonObject.get("property_id").toString();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Take appropriate action for this button
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Back takes the same slide-right exit as a tap on the top bar.
                    Exit_Activity();
                    return true;
                }
        }
        return false;
    }

    private void Exit_Activity(){
        finish();
        overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
    }

    /**
     * Handles each ZRService reply in order: hide loading, skip replies marked noprocess, show a
     * top-level error, check AppData for session-ending error codes, then for the DIGITAL_FORM
     * request cache a success and parse it again.
     */
    @Override
    public void onTaskDone(String requestName, String response) {
        try {
            //dismiss loading
            dismissLoading();

            //handle JSON reponse
            JSONObject page = new JSONObject(response);

            // A reply with a noprocess key is ignored once the loading state has been cleared.
            if (!page.has("noprocess")) {

                if (page.has("error")) {
                    MaterialAlertDialogBuilder alertUser = new MaterialAlertDialogBuilder(Digital_Create_Activity.this);
                    alertUser.setTitle("Alert");
                    alertUser.setCancelable(false);
                    alertUser.setMessage(page.get("error").toString());
                    alertUser.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                            dialog.dismiss();
                        }
                    }).show();
                } else {
                    // Nothing past this point runs unless the reply has a top-level Data key, the
                    // same key processData needs later.
                    if (page.has("Data")) {
                        JSONObject dataPage = new JSONObject(response);
                        if (dataPage.has("AppData")) {
                            String jsonResult = dataPage.getString("AppData");
                            JSONObject json = new JSONObject(jsonResult);
                            if (json.has("error_code")) {
                                if (json.get("error_code").toString().length() > 0) {
                                    // Session is no longer valid: clear login and log out
                                    if (json.get("error_code").toString().equals("22") ||
                                            json.get("error_code").toString().equals("401") ||
                                            json.get("error_code").toString().equals("21")) {
                                        // CCP_LOGIN is cleared before the dialog appears, while
                                        // the logout itself waits for the OK tap.
                                        mainDelegate.function.updateData("CCP_LOGIN", "");
                                        String message = "";
                                        if(json.has("message")){
                                            JSONArray jsonArray = new JSONArray(json.get("message").toString());
                                            if(jsonArray.length() > 0){
                                                // Only the first entry of the message array is used,
                                                // and an absent or empty array falls back to the
                                                // Session_Expired string.
                                                message = jsonArray.get(0).toString();
                                            }
                                        }
                                            if(message.equals("")){
                                                message = getString(R.string.Session_Expired);
                                            }
                                            mainDelegate.alertDialog1(this,
                                                    "Alert",
                                                    message,
                                                    "OK",
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            dialogInterface.dismiss();
                                                            mainDelegate.processLogout(null,Digital_Create_Activity.this);
                                                        }
                                                    }
                                            );
                                        // Returning here keeps this response out of the
                                        // DIGITAL_FORM cache.
                                        return;
                                    }
                                }
                            }
                        }
                        if(requestName.equals(mainDelegate.function.htAppInfo.get("DIGITAL_FORM").toString())) {
                            JSONObject appData = new JSONObject(response);
                            if (appData.has("AppData")) {
                                JSONObject dataObject = new JSONObject(appData.get("AppData").toString());
                                if (dataObject.has("status")){
                                    if (dataObject.get("status").toString().equals("success")){
                                        // The whole raw response is cached, and processData reads
                                        // the Data key back from it, so the list shown is always
                                        // the stored copy.
                                        mainDelegate.function.updateData("DIGITAL_FORM", response);
                                        processData();
                                    } else {
                                        // A non-success status shows the first message, or an
                                        // empty alert when the array is empty; without a message
                                        // key nothing is shown.
                                        if (dataObject.has("message")) {
                                            JSONArray messageArray = new JSONArray(dataObject.get("message").toString());
                                            if (messageArray.length() > 0) {
                                                mainDelegate.alertDialog(this, messageArray.get(0).toString());
                                            } else {
                                                mainDelegate.alertDialog(this, "");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e ){
            e.printStackTrace();
            // Any failure while parsing ends here and shows the exception text in an alert.
            dismissLoading();
            mainDelegate.alertDialog(this,e.toString());
        }
    }

    @Override
    public void onError(String requestName, String code) {
        dismissLoading();
        // The code "500" gets CONNECTION_ERROR3, and every other code gets CONNECTION_ERROR1.
        if (code.equals("500")) {
            mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR3));
        } else {
            mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR1));
        }
    }

    private void showLoading(){
        if(rl_Loading.getVisibility() == View.GONE){
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Runs on every reply, success or error, so it ends both the overlay from processData and the
     * spinner from a pull-to-refresh.
     */
    private void dismissLoading(){
        if(rl_Loading.getVisibility() == View.VISIBLE){
            rl_Loading.setVisibility(View.GONE);
        }
        if(swipeView != null) {
            if (swipeView.isRefreshing()) {
                swipeView.setRefreshing(false);
            }
        }
    }
}
