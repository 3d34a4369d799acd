/*
 * Shows the user's notifications for the current property as a paged, searchable list, backed by
 * ZRService requests whose JSON replies all arrive in onTaskDone or onError. On open, processData
 * first sends READ_NOTIFI_LIST and then downloads the first page of 20 rows. Each page is merged
 * into the NOTIFI_results string kept through mainDelegate.function, and that stored string is
 * what the adapter, the search filter and later pages all read from. Scrolling past half the
 * loaded rows asks for a wider window, while pull-to-refresh and the clear-all button restart from
 * the first page; the swipeView_Refresh flag tells the reply handler whether to replace or append.
 * Tapping a row leaves its module and item on the shared AppDelegate, marks it read and closes the
 * screen on success, and token-expiry replies clear the stored login and log the user out.
 */
package com.galvitia.c2c.notification;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener for the Clear button and the loading overlay, and
 * ZRService.OnTaskDoneListener so every request started here reports back to onTaskDone or onError
 * on this instance.
 */
public class Notification_MainActivity extends AppCompatActivity implements View.OnClickListener, ZRService.OnTaskDoneListener{

    /**
     * Application object cast to AppDelegate. It holds the token, the server link, the app flavor
     * name in APP, and the function helper whose getData and updateData calls store and read the
     * cached replies by string key.
     */
    private AppDelegate mainDelegate = null;
    private RelativeLayout rl_Loading;
    private LinearLayout ll_noInternet;
    private ImageView img_Back;
    private SwipeRefreshLayout swipeView;
    private ListView list_notific;
    private TextView tv_nodata;
    /**
     * Public static reference to the most recently created instance; onDestroy clears it only
     * while it still refers to that instance.
     */
    public static Activity self;
    private EditText et_search;
    private Button btn_Clear;
    private String  NAME = "", strFrom_ID = "", strUnit_ID = "";
    private String strSearch = "", strSearchColor = "#ffffff";
    /**
     * Rows the adapter draws. With no search active it is the full accumulated list. During a
     * search it is a filtered copy rebuilt from the cached NOTIFI_results string, so positions
     * from item clicks refer to the filtered rows.
     */
    private JSONArray jsonArray_notific;
    private Adapter adapter = null;
    /**
     * btn_read turns true after READ_NOTIFI_LIST succeeds, which makes processData go on to
     * download or show the cached list instead of sending that request again. isSearch is true
     * while the search box is non-empty.
     */
    private boolean btn_read = false, isSearch = false;
    /**
     * perShow is the page size, fixed at 20 by onCreate, and current_limit is the window end,
     * which grows by perShow each time scrolling asks for more. Every request passes current_limit
     * - perShow as the offset, e.g. 40 - 20 = 20 for the second page.
     */
    private int current_limit = 20, perShow;
    /**
     * Set before a request whose result must replace the list rather than extend it; the NOTIFI
     * handler reads it and resets it to false once it has replaced the rows.
     */
    private boolean swipeView_Refresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification__main);
        mainDelegate = (AppDelegate)getApplication();
        mainDelegate.activity = this;

        self = this;

        // perShow must be set before init, because init ends in processData, which can send a
        // request using current_limit - perShow as its offset.
        perShow = current_limit;
        init();
    }

    private void init(){
        //remove notification icon
        if(!mainDelegate.CLEAR_NOTIFICATION){
            // Because the flag lives on the delegate, the stored bell badge count is reset to "0"
            // only on the first visit while the flag stays set, not on every visit.
            mainDelegate.CLEAR_NOTIFICATION = true;
            mainDelegate.function.updateData("bell_badgeCount","0");
        }

        rl_Loading = (RelativeLayout)findViewById(R.id.rl_Loading);
        // Giving the overlay this listener makes it clickable, so it consumes taps meant for the
        // list underneath while a request runs; onClick ignores it because it only reacts to
        // btn_Clear.
        rl_Loading.setOnClickListener(this);

        btn_Clear = (Button)findViewById(R.id.btn_Clear);
        // For the COMMUDESK flavor the clear-all button is hidden and gets no listener. Other
        // flavors show it, restyle it and wire it to the confirmation dialog in onClick.
        if (mainDelegate.APP.equals("COMMUDESK")) {
            if(btn_Clear.getVisibility() == View.VISIBLE){
                btn_Clear.setVisibility(View.GONE);
            }
        } else {
            if (btn_Clear.getVisibility() == View.GONE) {
                btn_Clear.setVisibility(View.VISIBLE);
            }
            btn_Clear.setTypeface(mainDelegate.getRegular());
            btn_Clear.setOnClickListener(this);
        }

        et_search = (EditText)findViewById(R.id.et_search);

        // Starts empty so getCount returns 0 until the first reply or the cached list fills it.
        jsonArray_notific = new JSONArray();

        swipeView = (SwipeRefreshLayout) findViewById(R.id.swipeView);

        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh restarts paging at 20 rows with offset 0. It also clears the search
                // box, which fires the text watcher and drops any filter. Finally it sets
                // swipeView_Refresh so the NOTIFI handler replaces the rows instead of appending
                // to them.
                if(mainDelegate.function.isConnect(Notification_MainActivity.this)) {
                    current_limit = 20;
                    perShow = current_limit;
                    et_search.setText("");
                    swipeView_Refresh = true;
                    requestNOTIFI("download", current_limit , current_limit - perShow);
                }else{
                    // When offline, the spinner started by the swipe gesture is stopped here,
                    // because no reply will arrive to stop it through dismissLoading.
                    mainDelegate.function.noConnection(Notification_MainActivity.this,2);
                    if (swipeView != null) {
                        if (swipeView.isRefreshing()) {
                            swipeView.setRefreshing(false);
                        }
                    }
                }

            }
        });

        img_Back = (ImageView)findViewById(R.id.img_Back);
        if (!mainDelegate.APP.equals("COMMUDESK")) {
            img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
        }
        img_Back.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Closes with a slide-right transition; overridePendingTransition is called right
                // after finish so it applies to this exit.
                finish();
                overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
            }

        });

        list_notific = (ListView) findViewById(R.id.list_notific);
        list_notific.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // More rows load once the last visible row reaches half the current window: with
                // current_limit 20, the row at index 9 qualifies (9 + 1 >= 10). Loading happens
                // only while the stored NOTIFI_totalCount exceeds the window. The window then
                // grows to 40 and the request goes out with limit 40 and offset 20. Raising
                // current_limit first also lifts the threshold to 20, so further scroll callbacks
                // at the same position don't send the request again.
                if(view.getLastVisiblePosition()+1 >= current_limit/2){
                    int notifi_totalCount = Integer.parseInt(mainDelegate.function.getData("NOTIFI_totalCount"));
                    if(notifi_totalCount > current_limit) {
                        current_limit = current_limit + perShow;
                        if (swipeView != null) {
                            if (!swipeView.isRefreshing()) {
                                swipeView.setRefreshing(true);
                            }
                        }
                        requestNOTIFI("download", current_limit , current_limit - perShow);
                    }
                }
            }
        });

        et_search = (EditText)findViewById(R.id.et_search);

        list_notific.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try{
                    if(jsonArray_notific != null && jsonArray_notific.length() > 0) {
                        // The row is read by position from jsonArray_notific, which during a
                        // search is the filtered list, so the position matches the drawn row.
                        JSONObject json = jsonArray_notific.getJSONObject(position);

                        // Rows from these two modules do nothing on tap: no delegate fields are
                        // set and no read request is sent.
                        if(json.getString("notification_module_code").equals("VISIT_SECURE_MGMT")
                                || json.getString("notification_module_code").equals("OCCP_MGMT")) {
                            return;
                        }

                        // The tapped row's item id, module code and title are left on the shared
                        // delegate with bln_fromBanner set. This activity doesn't read them back,
                        // and they stay on the delegate after it finishes.
                        mainDelegate.bln_fromBanner = true;
                        mainDelegate.str_fromBanner_value = json.getString("notification_item_id");
                        mainDelegate.notification_start = json.getString("notification_module_code");
                        mainDelegate.notification_title = json.getString("notification_title");
                        Log.d("FROM_ZR", mainDelegate.notification_start+": "+mainDelegate.notification_title);

                        // When online, the row is marked read through READ_NOTIFI and the screen
                        // closes only once that succeeds. When offline, the no-connection notice
                        // is shown and the screen closes at once without marking the row.
                        if(mainDelegate.function.isConnect(Notification_MainActivity.this)) {
                            showLoading();
                            requestREAD_NOTIFI(json.getString("notification_receiver_id"));
                        }else{
                            mainDelegate.function.noConnection(Notification_MainActivity.this,2);
                            dismissLoading();
                            finish();
                        }
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }
        });

        tv_nodata = (TextView)findViewById(R.id.tv_nodata);
        et_search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
                // Every keystroke starts again from the full cached NOTIFI_results string, so
                // changing the query never filters an already-filtered list. Fields are checked in
                // the order title, message, actor name, ignoring case. Only the first matching
                // field is marked through richTextColor with #121212, and the row is added once.
                JSONArray array = new JSONArray();
                try {
                    String tmp = mainDelegate.function.getData("NOTIFI_results");
                    jsonArray_notific = new JSONArray(tmp);
                    // An empty query restores the full cached list and ends search mode; the
                    // adapter is created here if none exists yet.
                    if(String.valueOf(s).equals("")){
                        if(adapter != null){
                            strSearch = "";
                            isSearch = false;
                            adapter.notifyDataSetChanged();
                        }else{
                            adapter = new Adapter();
                            list_notific.setAdapter(adapter);
                        }
                    }else{
                        strSearch = String.valueOf(s);
                        isSearch = true;

                        JSONArray jsonArray = jsonArray_notific;
                        for(int i = 0; i < jsonArray.length();i++){
                            JSONObject json = jsonArray.getJSONObject(i);
                            // A title match keeps the original title and stores the marked version
                            // under notification_title1, which getView prefers. Message and
                            // actor-name matches overwrite the field in this parsed copy only; the
                            // cached string is unchanged.
                            if(json.getString("notification_title").toLowerCase().contains(String.valueOf(s).toLowerCase())){
                                json.put("notification_title1", mainDelegate.function.richTextColor(json.getString("notification_title"), String.valueOf(s), "#121212"));
                                array.put(json);
                            }else{
                                if(json.getString("notification_message").toLowerCase().contains(String.valueOf(s).toLowerCase())){
                                    json.put("notification_message", mainDelegate.function.richTextColor(json.getString("notification_message"), String.valueOf(s), "#121212"));
                                    array.put(json);
                                }else{
                                    if(json.getString("actor_full_name").toLowerCase().contains(String.valueOf(s).toLowerCase())){
                                        json.put("actor_full_name", mainDelegate.function.richTextColor(json.getString("actor_full_name"), String.valueOf(s), "#121212"));
                                        array.put(json);
                                    }else{
                                        array.remove(i);
                                    }
                                }
                            }
                        }
                        // The filtered rows replace jsonArray_notific, and the adapter reads that
                        // field on every call, so a notify is enough to redraw the list.
                        jsonArray_notific = array;
                        if(adapter == null){
                            adapter = new Adapter();
                            list_notific.setAdapter(adapter);
                        }else{
                            adapter.notifyDataSetChanged();
                        }
                    }

                }catch(JSONException e){
                    e.printStackTrace();
                }

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });

        // Logs a screen event through the delegate's Firebase helper.
        mainDelegate.sendFirebaseLogEvent("Notification", "Notification");

        // Starts the first load; processData decides whether to mark the list read, download it or
        // show the cache.
        processData();
    }

    @Override
    public void onClick(View v) {
        // Only the Clear button acts here; taps on the loading overlay also reach this method and
        // fall through.
        if (v.getId() == R.id.btn_Clear) {
            MaterialAlertDialogBuilder mBuilder = new MaterialAlertDialogBuilder(this);
            mBuilder.setTitle("Alert");
            // Made non-cancelable, so the dialog closes only through Yes or Cancel.
            mBuilder.setCancelable(false);
            mBuilder.setMessage("This will mark all notifications as read in all units.\nConfirm?");

            mBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();

                    // Yes shows the overlay before sending. After a successful
                    // READ_ALL_NOTIFICATION reply the overlay stays up while the first page is
                    // downloaded again, and that NOTIFI reply hides it.
                    if(mainDelegate.function.isConnect(Notification_MainActivity.this)) {
                        showLoading();
                        requestClearAllNotification();
                    }else{
                        mainDelegate.function.noConnection(Notification_MainActivity.this,2);
                    }
                }
            });
            mBuilder.setNegativeButton("Cancel", null);

            mBuilder.show();
        }
    }

    private void requestClearAllNotification() {
        // Nothing is sent when the token is empty.
        if(!mainDelegate.TOKEN.equals("")) {
            try {
                //Put Parameters
                JSONObject params = new JSONObject();
                params.put("api_token", mainDelegate.TOKEN);

                // onTaskDone tells this reply apart by comparing its request name with this same
                // htAppInfo entry.
                ZRService mTask = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("READ_ALL_NOTIFICATION").toString(), params, this);
                mTask.execute();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends only the token; the INBOX branch of onTaskDone stores the whole reply.
     */
    private void requestInbox() {

        try {
            //Put Parameters
            JSONObject params = new JSONObject();
            params.put("api_token", mainDelegate.TOKEN);

            ZRService mTask = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("INBOX").toString(), params, this);
            mTask.execute();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Chooses the next step of the first load. Until READ_NOTIFI_LIST has succeeded, that request
     * is sent first, and its success handler sets btn_read and downloads the first page. After
     * that, an empty NOTIFI_results cache triggers a download, while a filled cache is parsed and
     * shown through a new Adapter. The NOTIFI handler calls back here when the list has no adapter
     * yet, which is how the first downloaded page gets displayed.
     */
    private void processData() {
        if(!btn_read){
            if(mainDelegate.function.isConnect(this)) {
                showLoading();
                requestREAD_NOTIFI_LIST();
            }else{
                mainDelegate.function.noConnection(Notification_MainActivity.this,2);
                dismissLoading();
            }
        }else{
            String tmp = mainDelegate.function.getData("NOTIFI_results");
            if(tmp.equals("")){
                if(mainDelegate.function.isConnect(this)) {
                    showLoading();
                    requestNOTIFI("download", current_limit , current_limit - perShow);
                }else{
                    mainDelegate.function.noConnection(Notification_MainActivity.this,2);
                    dismissLoading();
                }
            }else{
                try {
                    // A cache that isn't a valid JSON array is only logged, leaving the list
                    // without an adapter.
                    jsonArray_notific = new JSONArray(tmp);

                    adapter = new Adapter();
                    list_notific.setAdapter(adapter);
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Builds the paged download request. property_id and property_unit_id come from
     * getCurrentProperty. The tenant, occupant unit and role come from the first element of the
     * stored CURRENT_PROPERTY array. If that array is unreadable or empty, or occupant_role is
     * missing, the JSONException is logged and nothing is sent.
     */
    private void requestNOTIFI(String actionStr, int nLimit, int offset) {
        String cur_properties = mainDelegate.function.getData("CURRENT_PROPERTY");
        JSONArray jsonArray_cur;
        try {
            jsonArray_cur = new JSONArray(cur_properties);
            JSONObject json_cur = new JSONObject(jsonArray_cur.getJSONObject(0).toString());

            //Put Parameters
            JSONObject params = new JSONObject();
            params.put("api_token", mainDelegate.TOKEN);
            params.put("action", actionStr);
            params.put("limit", nLimit);
            params.put("offset",offset);
            params.put("property_id",mainDelegate.getCurrentProperty("property_id"));
            params.put("property_unit_id",mainDelegate.getCurrentProperty("property_unit_id"));
            // tenant_property_id and occupant_unit_id default to "0" and are overwritten only when
            // the property entry has them, since put replaces the earlier value under the same
            // key.
            params.put("tenant_property_id","0");
            if(json_cur.has("tenant_property_id")){
                params.put("tenant_property_id",json_cur.getString("tenant_property_id"));
            }
            params.put("occupant_unit_id","0");
            if(json_cur.has("occupant_unit_id")){
                params.put("occupant_unit_id",json_cur.getString("occupant_unit_id"));
            }
            params.put("occupant_role",json_cur.getString("occupant_role"));

            ZRService mTask = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("NOTIFI").toString(), params, this);
            mTask.execute();
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the same tenant, unit and role fields as the download request, with every property
     * field read from the stored CURRENT_PROPERTY entry, and only when the token is non-empty. Its
     * success sets btn_read and starts the first page download.
     */
    void requestREAD_NOTIFI_LIST() { /* MARK ALL NOTIFICATION AS READ */
        String cur_properties = mainDelegate.function.getData("CURRENT_PROPERTY");
        JSONArray jsonArray_cur;
        try {
            jsonArray_cur = new JSONArray(cur_properties);
            JSONObject json_cur = new JSONObject(jsonArray_cur.getJSONObject(0).toString());
            if(!mainDelegate.TOKEN.equals("")) {
                //Put Parameters
                JSONObject params = new JSONObject();
                params.put("api_token", mainDelegate.TOKEN);
                params.put("property_id",json_cur.getString("property_id"));
                params.put("property_unit_id",json_cur.getString("property_unit_id"));
                params.put("tenant_property_id","0");
                if(json_cur.has("tenant_property_id")){
                    params.put("tenant_property_id",json_cur.getString("tenant_property_id"));
                }
                params.put("occupant_unit_id","0");
                if(json_cur.has("occupant_unit_id")){
                    params.put("occupant_unit_id",json_cur.getString("occupant_unit_id"));
                }
                params.put("occupant_role",json_cur.getString("occupant_role"));


                ZRService mTask = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("READ_NOTIFI_LIST").toString(), params, this);
                mTask.execute();
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses the same parameters as requestREAD_NOTIFI_LIST plus the tapped row's
     * notification_receiver_id. On success the READ_NOTIFI handler finishes the activity.
     */
    void requestREAD_NOTIFI(String NotificationID) { /* MARK AS READ */
        String cur_properties = mainDelegate.function.getData("CURRENT_PROPERTY");
        JSONArray jsonArray_cur;
        try {
            jsonArray_cur = new JSONArray(cur_properties);
            JSONObject json_cur = new JSONObject(jsonArray_cur.getJSONObject(0).toString());
            if(!mainDelegate.TOKEN.equals("")) {
                //Put Parameters
                JSONObject params = new JSONObject();
                params.put("api_token", mainDelegate.TOKEN);
                params.put("property_id",json_cur.getString("property_id"));
                params.put("property_unit_id",json_cur.getString("property_unit_id"));
                params.put("tenant_property_id","0");
                if(json_cur.has("tenant_property_id")){
                    params.put("tenant_property_id",json_cur.getString("tenant_property_id"));
                }
                params.put("occupant_unit_id","0");
                if(json_cur.has("occupant_unit_id")){
                    params.put("occupant_unit_id",json_cur.getString("occupant_unit_id"));
                }
                params.put("occupant_role",json_cur.getString("occupant_role"));
                params.put("notification_receiver_id", NotificationID);

                ZRService mTask = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("READ_NOTIFI").toString(), params, this);
                mTask.execute();
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Draws jsonArray_notific and reads the field again on every call, so every path refreshes the
     * list by replacing that field and calling notifyDataSetChanged. getItem and getItemId return
     * fixed values, and the item click listener reads rows by position instead.
     */
    private class Adapter extends BaseAdapter{

        @Override
        public int getCount() {
            if(jsonArray_notific != null ){
                return jsonArray_notific.length();
            }else{
                return 0;
            }

        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            try {

                if(convertView == null){
                    LayoutInflater inflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.list_notification, null);
                }

                // A fresh ViewHolder is filled on every call and not stored on the view, so the
                // findViewById lookups and typeface settings repeat for each row shown.
                ViewHolder vh = new ViewHolder();

                vh.tv_1 = (TextView)convertView.findViewById(R.id.tv_1);
                vh.tv_1.setTypeface(mainDelegate.getSemibold());
                vh.tv_2 = (TextView)convertView.findViewById(R.id.tv_2);
                vh.tv_2.setTypeface(mainDelegate.getRegular());
                vh.tv_3 = (TextView)convertView.findViewById(R.id.tv_3);
                vh.tv_3.setTypeface(mainDelegate.getSemibold());
                vh.tv_4 = (TextView)convertView.findViewById(R.id.tv_4);
                vh.tv_4.setTypeface(mainDelegate.getRegular());
                vh.ll_layout = (RelativeLayout) convertView.findViewById(R.id.ll_layout);
                JSONObject json = jsonArray_notific.getJSONObject(position);

                // From API 24, Html.fromHtml takes a mode flag; older versions use the
                // one-argument form. On both paths a search-marked title in notification_title1
                // wins over the plain title. Message and actor name are rendered as HTML too, so
                // markup added by richTextColor shows as styled text.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if(json.has("notification_title1")) {
                        vh.tv_1.setText(Html.fromHtml(json.getString("notification_title1"), Html.FROM_HTML_MODE_COMPACT));
                    }else{
                        vh.tv_1.setText(Html.fromHtml(json.getString("notification_title")));
                    }
                    vh.tv_2.setText(Html.fromHtml(json.getString("notification_message"), Html.FROM_HTML_MODE_COMPACT));
                    vh.tv_3.setText(Html.fromHtml("By: "+json.getString("actor_full_name"), Html.FROM_HTML_MODE_COMPACT));
                } else {
                    if(json.has("notification_title1")) {
                        vh.tv_1.setText(Html.fromHtml(json.getString("notification_title1")));
                    }else{
                        vh.tv_1.setText(Html.fromHtml(json.getString("notification_title")));
                    }
                    vh.tv_2.setText(Html.fromHtml(json.getString("notification_message")));
                    vh.tv_3.setText(Html.fromHtml("By: "+json.getString("actor_full_name")));
                }

                // received_at is parsed with the pattern yyyy-MM-dd HH:mm:ss, and
                // getdateDeffirence turns it into the relative label.
                vh.tv_4.setText(getdateDeffirence("yyyy-MM-dd HH:mm:ss", json.getString("received_at")));

                // An empty read_at marks an unread row, drawn on a highlight color:
                // colorPrimaryDark for the SKYWORLD flavor and list_header for the others. Read
                // rows get white. Both branches set a color, which matters because recycled views
                // keep their previous background.
                if(json.getString("read_at").equals("")){
                     if(mainDelegate.APP.equals("SKYWORLD")){
                         vh.ll_layout.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                     }else{
                         vh.ll_layout.setBackgroundColor(getResources().getColor(R.color.list_header));
                     }
                }else{
                    vh.ll_layout.setBackgroundColor(getResources().getColor(R.color.white));
                }
                return convertView;
            }catch(JSONException e){
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Holds the four text views and the row background layout for one getView call.
     */
    private class ViewHolder{
        TextView tv_1,tv_2,tv_3,tv_4;
        RelativeLayout ll_layout;
    }

    /**
     * Turns a timestamp into a relative label from its distance to now. Days are whole 24-hour
     * spans, not calendar days: 30 hours ago gives days 1 and "Yesterday at" plus the time, 3 days
     * gives the weekday name, and 8 or more gives day and short month. Under a day the largest
     * nonzero unit is used: 2 h 30 min is 9000 s, 150 min, 2 h, so the label reads "2 hours ago".
     */
    private String getdateDeffirence(String strFormat, String sdate){
        String str = "";
        Date dt0 = mainDelegate.function.convert_String_toDate(strFormat,sdate);
        // The current time is formatted and parsed back with the same pattern, so both dates go
        // through the same parse and have the same precision.
        Date dtNow = mainDelegate.function.convert_String_toDate(strFormat,mainDelegate.function.getCurrentDate(strFormat));

        long diff = dtNow.getTime() - dt0.getTime();
        long seconds = diff / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        if(days != 0){
            if(days == 1){
                str = "Yesterday at "+ mainDelegate.function.parseDate(sdate,"yyyy-MM-dd HH:mm:ss","hh:mm a");
            }else if(days <= 7){
                str = mainDelegate.function.parseDate(sdate,"yyyy-MM-dd HH:mm:ss","EEEE")+ " at "+ mainDelegate.function.parseDate(sdate,"yyyy-MM-dd HH:mm:ss","hh:mm a");
            }else{
                str = mainDelegate.function.parseDate(sdate,"yyyy-MM-dd HH:mm:ss","d MMM")+ " at "+ mainDelegate.function.parseDate(sdate,"yyyy-MM-dd HH:mm:ss","hh:mm a");
            }
        }else{
            if(hours != 0){
                str = hours+" hours ago";
            }else{
                if(minutes != 0){
                    str = minutes+" minutes ago";
                }else{
                    str = seconds+" seconds ago";
                }
            }
        }
        return str;
    }

    /**
     * Handles every ZRService reply. A body with noprocess only hides the overlay, and one with
     * error shows that text in a dialog. Only a body with Data reaches the session check and the
     * per-request branches, which are chosen by comparing requestName with the htAppInfo endpoint
     * names. Any exception thrown while parsing or handling is caught at the end.
     */
    @Override
    public void onTaskDone(String requestName, String result) {
        JSONObject json, jsonAppData, jsonData;
        JSONArray jsonArray;

        try {
            json = new JSONObject(result.toString());

            if(json.has("noprocess")) {
                dismissLoading();
            }else if(json.has("error")) {
                dismissLoading();
                MaterialAlertDialogBuilder mBuilder = new MaterialAlertDialogBuilder(this);
                mBuilder.setTitle("Alert");
                mBuilder.setCancelable(false);
                mBuilder.setMessage(json.get("error").toString());
                mBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,	int whichButton) {
                        dialog.dismiss();
                    }
                });
                mBuilder.show();
            }else if(json.has("Data")){

                json = new JSONObject(result);
                if (json.has("AppData")) {
                    jsonAppData = new JSONObject(json.getString("AppData"));

                    if (jsonAppData.has("error_code")) {
                        // Error codes 22, 401 and 21 end the session: the stored CCP_LOGIN is
                        // cleared, a dialog shows the server message, and OK runs processLogout.
                        // The early return skips the per-request handling for that reply.
                        if (jsonAppData.get("error_code").toString().length() > 0
                                && ((jsonAppData.get("error_code").toString().equals("22"))
                                || (jsonAppData.get("error_code").toString().equals("401"))
                                || (jsonAppData.get("error_code").toString().equals("21")))
                        ) {
                            dismissLoading();
                            mainDelegate.function.updateData("CCP_LOGIN", "");
                            // Without a "message" key the dialog still appears, with the
                            // Session_Expired string.
                            String msg = "";
                            if (jsonAppData.has("message")) {
                                jsonArray =  new JSONArray(jsonAppData.get("message").toString());
                                // message holds a JSON array encoded as a string, and its first
                                // element becomes the dialog text.
                                msg = jsonArray.length() > 0 ? jsonArray.get(0).toString() : "";
                            }
                            if(msg.equals("")){
                                msg = getString(R.string.Session_Expired);
                            }
                            mainDelegate.alertDialog1(this, "Alert", msg,
                                    "OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();

                                            mainDelegate.processLogout(null, Notification_MainActivity.this);
                                        }
                                    });
                            return;
                        }
                    }
                }

                // After a successful clear-all, paging restarts at the first 20 rows and
                // swipeView_Refresh makes the download replace the list. The overlay stays up
                // until that NOTIFI reply hides it.
                if(requestName.equals(mainDelegate.function.htAppInfo.get("READ_ALL_NOTIFICATION").toString())) {
                    json = new JSONObject(result);

                    if(json.has("AppData")) {
                        jsonAppData = new JSONObject(json.get("AppData").toString());

                        if(jsonAppData.has("status")) {
                            if(jsonAppData.get("status").toString().equals("success")) {

                                current_limit = 20;
                                perShow = current_limit;
                                swipeView_Refresh = true;

                                requestNOTIFI("download", current_limit, current_limit - perShow);

                            }else{
                                dismissLoading();

                                if(jsonAppData.has("message")) {
                                    jsonArray =  new JSONArray(jsonAppData.get("message").toString());

                                    if(jsonArray.length() > 0) {
                                        // The first server message is lowercased and stripped of
                                        // spaces before it is compared with the Invalid_Token
                                        // string resource, so spacing and case in the server text
                                        // don't matter. An empty message array shows a dialog with
                                        // an empty string.
                                        if(jsonArray.get(0).toString().toLowerCase().replace(" ", "").equals(getString(R.string.Invalid_Token))) {
                                            // This token has expired, please login again. invalid_token
                                            mainDelegate.function.updateData("CCP_LOGIN", "");

                                            mainDelegate.alertDialog1(this, "Alert", "Session has expired. Please Re-Log In",
                                                    "OK",
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            dialogInterface.dismiss();

                                                            mainDelegate.processLogout(null, Notification_MainActivity.this);


                                                        }
                                                    });
                                        }else {
                                            mainDelegate.alertDialog(this, jsonArray.get(0).toString());
                                        }
                                    }else {
                                        mainDelegate.alertDialog(this, "");
                                    }
                                }
                            }
                        }
                    }
                }else if(requestName.equals(mainDelegate.function.htAppInfo.get("NOTIFI").toString())){
                    // The overlay and spinners are cleared before parsing, so they end even when
                    // the reply reports a failure.
                    dismissLoading();

                    json = new JSONObject(result);

                    if(json.has("AppData")) {
                        jsonAppData = new JSONObject(json.get("AppData").toString());

                        if(jsonAppData.has("status")) {
                            if(jsonAppData.get("status").toString().equals("success")) {

                                // During a search, jsonArray_notific holds only filtered rows, so
                                // the base for appending is parsed again from the full cache
                                // instead.
                                JSONArray jsonArray_all = isSearch ? new JSONArray(mainDelegate.function.getData("NOTIFI_results")) : jsonArray_notific;
                                // Stores the raw Data object, the badge count and this page's
                                // results. When the page has rows, NOTIFI_results is rewritten
                                // below with the merged list.
                                mainDelegate.function.updateData("NOTIFI",json.get("Data").toString());
                                mainDelegate.function.updateData("bell_badgeCount",json.getJSONObject("Data").getString("badgeCount"));
                                mainDelegate.function.updateData("NOTIFI_results",json.getJSONObject("Data").getString("results"));
                                new JSONArray(mainDelegate.function.getData("NOTIFI_results"));

                                jsonArray = new JSONArray(json.getJSONObject("Data").getJSONArray("results").toString());
                                int nsize = jsonArray.length();
                                // A page with no rows leaves jsonArray_notific and the adapter
                                // untouched.
                                if(json.getJSONObject("Data").getJSONArray("results").length() > 0 ){
                                    // Paging responses are appended to the accumulated rows.
                                    // After a pull-to-refresh or clear-all, swipeView_Refresh is
                                    // true, so the new page replaces the list and the flag is
                                    // reset.
                                    if(!swipeView_Refresh) {
                                        for (int i = 0; i < nsize; i++) {
                                            jsonArray_all.put(jsonArray.getJSONObject(i));
                                        }
                                    }else{
                                        jsonArray_all = jsonArray;
                                        swipeView_Refresh = false;
                                    }
                                    // The merged list becomes the new cache, which the search
                                    // filter and processData read from.
                                    mainDelegate.function.updateData("NOTIFI_results", jsonArray_all.toString());
                                    // Setting the same text fires onTextChanged again, which
                                    // re-filters the updated cache so newly loaded matching rows
                                    // appear. The cursor is then moved back to the end.
                                    if(isSearch){
                                        et_search.setText(et_search.getText().toString());
                                        et_search.setSelection(et_search.length());
                                    }else{
                                        jsonArray_notific = jsonArray_all;
                                    }

                                    // With an adapter already attached, a notify redraws the list.
                                    // Otherwise processData is called, and once btn_read is set it
                                    // builds the first adapter from the cache just written.
                                    if(list_notific.getAdapter() != null){
                                        if(adapter != null){
                                            adapter.notifyDataSetChanged();
                                        }
                                    }else{
                                        processData();
                                    }
                                }
                            }else{
                                // Failure replies use the same message handling as clear-all: an
                                // invalid-token message clears the login and logs out on OK, and
                                // any other message is shown as it is.
                                if(jsonAppData.has("message")) {
                                    jsonArray =  new JSONArray(jsonAppData.get("message").toString());

                                    if(jsonArray.length() > 0) {
                                        if(jsonArray.get(0).toString().toLowerCase().replace(" ", "").equals(getString(R.string.Invalid_Token))) {
                                            // This token has expired, please login again. invalid_token
                                            mainDelegate.function.updateData("CCP_LOGIN", "");

                                            mainDelegate.alertDialog1(this, "Alert", "Session has expired. Please Re-Log In",
                                                    "OK",
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            dialogInterface.dismiss();

                                                            mainDelegate.processLogout(null, Notification_MainActivity.this);


                                                        }
                                                    });
                                        }else {
                                            mainDelegate.alertDialog(this, jsonArray.get(0).toString());
                                        }
                                    }else {
                                        mainDelegate.alertDialog(this, "");
                                    }
                                }
                            }
                        }
                    }
                }else if(requestName.equals(mainDelegate.function.htAppInfo.get("READ_NOTIFI_LIST").toString())){
                    // The overlay is hidden only when the reply carries AppData. Success sets
                    // btn_read and downloads the current window, and that reply builds the list
                    // through processData.
                    json = new JSONObject(result);

                    if(json.has("AppData")) {
                        dismissLoading();

                        jsonAppData = new JSONObject(json.get("AppData").toString());

                        if(jsonAppData.has("status")) {
                            if(jsonAppData.get("status").toString().equals("success")) {
                                btn_read = true;
                                requestNOTIFI("download", current_limit , current_limit - perShow);

                            }else{

                                if(jsonAppData.has("message")) {
                                    jsonArray =  new JSONArray(jsonAppData.get("message").toString());

                                    if(jsonArray.length() > 0) {
                                        if(jsonArray.get(0).toString().toLowerCase().replace(" ", "").equals(getString(R.string.Invalid_Token))) {
                                            // This token has expired, please login again. invalid_token
                                            mainDelegate.function.updateData("CCP_LOGIN", "");

                                            mainDelegate.alertDialog1(this, "Alert", "Session has expired. Please Re-Log In",
                                                    "OK",
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            dialogInterface.dismiss();

                                                            mainDelegate.processLogout(null, Notification_MainActivity.this);


                                                        }
                                                    });
                                        }else {
                                            mainDelegate.alertDialog(this, jsonArray.get(0).toString());
                                        }
                                    }else {
                                        mainDelegate.alertDialog(this, "");
                                    }
                                }
                            }
                        }
                    }
                }else if(requestName.equals(mainDelegate.function.htAppInfo.get("READ_NOTIFI").toString())){
                    // Success closes the screen, leaving the delegate fields set on tap in place.
                    // On failure, messages go through the same invalid-token check as the other
                    // branches.
                    json = new JSONObject(result);

                    if(json.has("AppData")) {
                        dismissLoading();

                        jsonAppData = new JSONObject(json.get("AppData").toString());

                        if(jsonAppData.has("status")) {
                            if(jsonAppData.get("status").toString().equals("success")) {
                                finish();
                            }else{
                                Log.d("debug_log","940");
                                if(jsonAppData.has("message")) {
                                    Log.d("debug_log","944");
                                    jsonArray =  new JSONArray(jsonAppData.get("message").toString());

                                    if(jsonArray.length() > 0) {
                                        Log.d("debug_log","949");
                                        if(jsonArray.get(0).toString().toLowerCase().replace(" ", "").equals(getString(R.string.Invalid_Token))) {
                                            // This token has expired, please login again. invalid_token
                                            Log.d("debug_log","953");
                                            mainDelegate.function.updateData("CCP_LOGIN", "");

                                            mainDelegate.alertDialog1(this, "Alert", "Session has expired. Please Re-Log In",
                                                    "OK",
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            mainDelegate.processLogout(null, Notification_MainActivity.this);


                                                        }
                                                    });
                                        }else {
                                            Log.d("debug_log","966");
                                            mainDelegate.alertDialog(this, jsonArray.get(0).toString());
                                        }
                                    }else {
                                        Log.d("debug_log","966");
                                        mainDelegate.alertDialog(this, "");
                                    }
                                }
                            }
                        }
                    }
                }else if(requestName.equals(mainDelegate.function.htAppInfo.get("INBOX").toString())){

                    // A successful inbox reply is stored whole under INBOX, and each entry of
                    // Data.messages is written to the debug log.
                    Log.d("debug_log","1061");

                    json = new JSONObject(result);

                    if(json.has("AppData")) {

                        jsonAppData = new JSONObject(json.get("AppData").toString());

                        if(jsonAppData.has("status")) {
                            if(jsonAppData.get("status").toString().equals("success")) {


                                mainDelegate.function.updateData("INBOX",result);

                                if(json.has("Data")){
                                    jsonData = new JSONObject(json.get("Data").toString());

                                    if(jsonData.has("messages")){
                                        jsonArray = new JSONArray(jsonData.get("messages").toString());
                                        int msgLen = jsonArray.length();
                                        if(msgLen > 0){
                                            for(int i = 0; i < msgLen; i++){
                                                JSONObject json_msg = new JSONObject(jsonArray.getJSONObject(i).toString());
                                                Log.d("debug_log",json_msg.toString());
                                                json_msg.has("id");
                                            }
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            }

        }catch(Exception e){
            // Parse or handling errors end here: the overlay and spinner are cleared and the
            // exception text is shown in a dialog, so a malformed reply doesn't leave the loading
            // overlay up.
            e.printStackTrace();
            dismissLoading();
            mainDelegate.alertDialog(this, e.toString());
        }
    }

    /**
     * A transport failure ends the overlay and spinner. An error value of "500" gets the
     * CONNECTION_ERROR3 message, and any other value gets CONNECTION_ERROR1.
     */
    @Override
    public void onError(String requesName, String error) {
        dismissLoading();
        if(error.equals("500")) {
            mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR3));
        }else {
            mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR1));
        }
    }

    @Override
    protected void onDestroy() {
        // Clears self only if it still points here, so destroying an older instance doesn't drop a
        // newer one that has replaced it.
        if (self == this) {
            self = null;
        }
        super.onDestroy();
    }

    private void showLoading(){
        if(rl_Loading.getVisibility() == View.GONE){
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also stops the pull-to-refresh spinner, so every reply path that hides the overlay also ends
     * a refresh or a scroll-triggered page load.
     */
    private void dismissLoading(){
        if(rl_Loading.getVisibility() == View.VISIBLE){
            rl_Loading.setVisibility(View.GONE);
        }

        if (swipeView != null) {
            if (swipeView.isRefreshing()) {
                swipeView.setRefreshing(false);
            }
        }
    }
}
