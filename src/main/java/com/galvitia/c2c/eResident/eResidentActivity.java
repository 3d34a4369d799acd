/*
 * Lists the occupants of the current property unit, grouped under role headers, and keeps that
 * list in step with the server. processData reads the cached MY_ERESIDENT string. If it is empty,
 * processData requests it; otherwise it keeps only the rows for the current property and unit,
 * puts a Title row before each run of one role, and binds the result to the Adapter. onTaskDone
 * chains the refresh: a successful MY_ERESIDENT reply is cached and triggers LOOKUP, which
 * triggers MY_PROPERTY, whose success updates the stored current property and rebuilds the list.
 * Flags on the shared AppDelegate decide in onResume between the full-screen loader and the swipe
 * spinner, and dismissLoading clears both.
 */
package com.galvitia.c2c.eResident;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class eResidentActivity extends AppCompatActivity implements View.OnClickListener, ZRService.OnTaskDoneListener {

    /**
     * Latest created instance, reachable from other classes. onDestroy clears it only while it
     * still points to this activity, so a newer instance that already replaced it keeps its
     * reference.
     */
    public static Activity self = null;

    private AppDelegate mainDelegate;
    Intent intent;

    //    Layout view
    private RelativeLayout rl_Loading;
    private ImageView img_Back;
    private TextView tv_Title;
    private TextView tv_unitName;
    private Button btn_add;
    private ListView listview;
    private SwipeRefreshLayout swipeView;
    private TextView tv_nodata;

    private Adapter adapter;

    //    Data
    private JSONArray JA_eResident;
    private TextView tv_1;
    private TextView tv_2;

    /**
     * The delegate's activity field and self are set before init, because init can reach
     * requestMY_ERESIDENT, which passes this activity as the request listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_e_resident);
        mainDelegate = (AppDelegate)getApplication();
        mainDelegate.activity = this;
        self = this;
        init();
    }

    @Override
    protected void onDestroy() {
        if (self == this) {
            self = null;
        }
        super.onDestroy();
    }

    /**
     * load_eResident_listing wins over Refresh_eResident: it shows the full-screen loader and
     * clears both flags before requesting. Otherwise Refresh_eResident shows the swipe spinner
     * instead. When offline, neither flag is cleared, so the reload is tried again on the next
     * resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(mainDelegate.load_eResident_listing){
            if(mainDelegate.function.isConnect(this)){
                showLoading();
                mainDelegate.load_eResident_listing = false;
                mainDelegate.Refresh_eResident = false;
                requestMY_ERESIDENT();
            }
        }else{
            if(mainDelegate.Refresh_eResident){
                if(mainDelegate.function.isConnect(this)){
                    if(swipeView != null && !swipeView.isRefreshing())
                        swipeView.setRefreshing(true);
                    requestMY_ERESIDENT();
                    mainDelegate.Refresh_eResident = false;
                }
            }
        }
        // Logged on every resume, whichever branch ran above.
        mainDelegate.sendFirebaseLogEvent("eResident", "");

    }

    /**
     * Views are bound and listeners set before processData runs, since processData uses rl_Loading
     * and tv_nodata and may start a request right away.
     */
    private void init() {
        rl_Loading = findViewById(R.id.rl_Loading);
        // The listener makes the loading overlay clickable, so it takes taps meant for the views
        // beneath it while shown; onClick has no case for it, so a tap does nothing.
        rl_Loading.setOnClickListener(this);
        img_Back = findViewById(R.id.img_Back);
        img_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
            }
        });
        // The dark back icon is used for every APP value except "COMMUDESK", which keeps the
        // layout's own image.
        if(!mainDelegate.APP.equals("COMMUDESK")) {
            img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
        }
        tv_unitName = findViewById(R.id.tv_unitName);
        tv_unitName.setTypeface(mainDelegate.getRegular());
        // Shows name and unit joined by " , ", for example a property "Tower A" with unit "12-3"
        // gives "Tower A , 12-3".
        tv_unitName.setText(mainDelegate.getCurrentProperty("property_name")+" , "+mainDelegate.getCurrentProperty("unit_number"));
        tv_nodata = findViewById(R.id.tv_nodata);
        btn_add = findViewById(R.id.btn_add);
        btn_add.setOnClickListener(this);
        swipeView = findViewById(R.id.swipeView);
        // Online pulls run the full MY_ERESIDENT chain, and the spinner stops in dismissLoading
        // when a reply or error arrives. Offline, no request is sent, so the spinner is stopped
        // here at once after the no-connection notice.
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mainDelegate.function.isConnect(eResidentActivity.this)) {
                    requestMY_ERESIDENT();
                } else {
                    mainDelegate.function.noConnection(eResidentActivity.this, 2);
                    if (swipeView != null && swipeView.isRefreshing())
                        swipeView.setRefreshing(false);
                }
            }
        });
        processData();

    }


    /**
     * Builds the grouped list from the cache. With an empty cache it only starts a request; the
     * list is built later, when the MY_PROPERTY step of the chain calls this again.
     */
    private void processData() {
        JA_eResident = new JSONArray();
        String s = mainDelegate.function.getData("MY_ERESIDENT");
        // An empty cache means no data has been stored yet. Offline, nothing is bound, and the
        // list stays unset until a later call finds data.
        if(s.equals("")){
            if (mainDelegate.function.isConnect(this)) {
                showLoading();
                requestMY_ERESIDENT();
            } else {
                mainDelegate.function.noConnection(this, 2);
            }
        }else{
            try {
                JSONObject o = new JSONObject(s);
                JA_eResident = o.getJSONArray("occupant_units");
                // The ListView is looked up here rather than in init, so it is assigned only once
                // cached data exists.
                listview = findViewById(R.id.listview);

                // Sorting by role brings equal roles together, which the loop below needs, because
                // it adds a header each time the role differs from the last kept row.
                JA_eResident = mainDelegate.function.sortJsonArray(JA_eResident, "role", false);
                JSONArray temp = new JSONArray();
                // i2 is the index of the last slot filled in temp, and cate is the role of the
                // last kept row. Example with kept roles Owner, Owner, Tenant: temp becomes
                // {Title:Owner}, owner1, owner2, {Title:Tenant}, tenant1, so i2 ends at 4.
                int i2 = 0;
                String cate ="";
                for (int i=0;i<JA_eResident.length();i++){
                    // Both ids are compared as strings with the current property, and rows of
                    // other units are skipped without changing cate.
                    if(JA_eResident.getJSONObject(i).getString("property_id").equals(mainDelegate.getCurrentProperty("property_id")) &&
                    JA_eResident.getJSONObject(i).getString("property_unit_id").equals(mainDelegate.getCurrentProperty("property_unit_id"))){
                        // First kept row: the header goes in slot i2, then i2 moves up, and the
                        // row shares that same step, so it lands right after its header.
                        if(cate.equals("")){
                            JSONObject temp2 = new JSONObject();
                            temp2.put("Title", JA_eResident.getJSONObject(i).getString("role"));
                            temp.put(i2, temp2);
                            i2++;
                            cate = JA_eResident.getJSONObject(i).getString("role");
                            temp.put(i2,JA_eResident.getJSONObject(i));
                        }else{
                            if(cate.equals(JA_eResident.getJSONObject(i).getString("role"))){
                                i2++;
                                temp.put(i2,JA_eResident.getJSONObject(i));
                            }else{
                                cate = JA_eResident.getJSONObject(i).getString("role");
                                JSONObject temp2 = new JSONObject();
                                temp2.put("Title", JA_eResident.getJSONObject(i).getString("role"));
                                i2++;
                                temp.put(i2, temp2);
                                i2++;
                                temp.put(i2,JA_eResident.getJSONObject(i));
                            }
                        }
                    }
                }
                // Replaces the raw array so the Adapter and the click handler both see the grouped
                // rows.
                JA_eResident = temp;
                adapter = new Adapter();
                listview.setAdapter(adapter);

                // isEmpty follows getCount, so this is true when no row matched the current unit,
                // because no header is added without a row.
                if(adapter.isEmpty()){
                    tv_nodata.setVisibility(View.VISIBLE);
                }else{
                    tv_nodata.setVisibility(View.GONE);
                    // Header rows are ignored. An occupant row opens
                    // eResidentUpdateContentActivity with the row's JSON text as the DATA extra.
                    listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            try {
                                JSONObject obj = JA_eResident.getJSONObject(i);
                                if(!obj.has("Title")) {
                                    Intent intent = new Intent(eResidentActivity.this, eResidentUpdateContentActivity.class);
                                    intent.putExtra("DATA", JA_eResident.getJSONObject(i).toString());
                                    startActivity(intent);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Only btn_add is handled. Opening eResidentContentActivity needs the OCCP_MGMT Create
     * permission from ResidentACLsChecking; without it, a blocking alert is shown whose OK button
     * only closes it.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_add:
                if (mainDelegate.ResidentACLsChecking(this, "OCCP_MGMT", "Create")) {
                    startActivity(new Intent(eResidentActivity.this, eResidentContentActivity.class));
                } else {
                    mainDelegate.alertDialog1(this, "Alert", getString(R.string.block), "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                }
                break;
        }
    }

    /**
     * Sends nothing when TOKEN is empty. The endpoint comes from the MY_ERESIDENT entry of
     * htAppInfo, and onTaskDone recognises the reply by comparing taskName with that same entry.
     */
    void requestMY_ERESIDENT() {
        if (!mainDelegate.TOKEN.equals("")) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("api_token", mainDelegate.TOKEN);
                new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("MY_ERESIDENT").toString(), obj, this).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Second step of the refresh chain, sent from onTaskDone after MY_ERESIDENT succeeds, with an
     * empty body and no token.
     */
    private void requestLookup() {
        try {
            JSONObject obj = new JSONObject();
            new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("LOOKUP").toString(), obj, this).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Last step of the chain, sent after LOOKUP succeeds. Its success handler updates the current
     * property and calls processData.
     */
    private void requestMyProperty() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("api_token", mainDelegate.TOKEN);
            new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("MY_PROPERTY").toString(), obj, this).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads JA_eResident directly, so reassigning that field and setting a new Adapter is how the
     * list changes. getItem returns the position itself, not the row object.
     */
    private class Adapter extends BaseAdapter {
        private String type = "";

        @Override
        public int getCount() {
            if (JA_eResident != null) {
                return JA_eResident.length();
            }
            return 0;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * One layout serves both kinds of row. Each branch sets the visibility of both tv_type and
         * rl_text, so a recycled view that showed the other kind is reset. Headers show Title;
         * occupants show full_name, email_input and status.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.list_eresindent, null);
            }
            ViewHolder holder = new ViewHolder();
            holder.tv_status = view.findViewById(R.id.tv_status);
            holder.tv_status.setTypeface(mainDelegate.getRegular());
            holder.tv_name = view.findViewById(R.id.tv_name);
            holder.tv_name.setTypeface(mainDelegate.getSemibold());
            holder.tv_type = view.findViewById(R.id.tv_type);
            holder.tv_type.setTypeface(mainDelegate.getSemibold());
            holder.ll_type = view.findViewById(R.id.ll_type);
            holder.rl_text = view.findViewById(R.id.rl_text);
            holder.tv_email = view.findViewById(R.id.tv_email);
            holder.tv_email.setTypeface(mainDelegate.getRegular());
            try {
                JSONObject obj = JA_eResident.getJSONObject(position);
                if (obj.has("Title")) {
                    holder.tv_type.setText(obj.getString("Title"));
                    // Role headers go through the same formatting as status, so a role such as
                    // "tenant" is shown as "Tenant" in black.
                    changeTextColor(holder.tv_type);
                    holder.tv_type.setVisibility(View.VISIBLE);
                    holder.rl_text.setVisibility(View.GONE);
                }else{
                    holder.tv_type.setVisibility(View.GONE);
                    holder.rl_text.setVisibility(View.VISIBLE);

                    holder.tv_name.setText(obj.getString("full_name"));
                    holder.tv_email.setText(obj.getString("email_input"));
                    holder.tv_status.setText(obj.getString("status"));
                    changeTextColor(holder.tv_status);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return view;
        }
    }

    /**
     * Holds the row's view references found in getView; a new one is filled on each call.
     */
    class ViewHolder {
        private TextView tv_status;
        private TextView tv_name;
        private TextView tv_type;
        private LinearLayout ll_type;
        private RelativeLayout rl_text;
        private TextView tv_email;
    }

    /**
     * Matches the text case-insensitively. The three known states get a fixed label and a color,
     * for example "PENDING" becomes "Pending" in orange. Any other text has its first letter
     * upper-cased and turns black, so the default branch needs at least one character.
     */
    private void changeTextColor(TextView text){
        switch (text.getText().toString().toLowerCase()) {
            case "enabled":
                text.setText("Enabled");
                mainDelegate.function.setTextColor(this,text, R.color.green);
                break;
            case "pending":
                text.setText("Pending");
                mainDelegate.function.setTextColor(this,text, R.color.orange);
                break;
            case "disabled":
                text.setText("Disabled");
                mainDelegate.function.setTextColor(this,text, R.color.red);
                break;
            default:
                String capitalTxt = text.getText().toString().substring(0, 1).toUpperCase() + text.getText().toString().substring(1, text.getText().toString().length());
                text.setText(capitalTxt);
                mainDelegate.function.setTextColor(this,text, R.color.black);
        }
    }

    /**
     * The loader and spinner are dismissed first, whatever the reply. Then "noprocess" replies are
     * ignored, "error" replies show their text in a dialog, and "Data" replies are checked for
     * session error codes before being handled by task name.
     */
    @Override
    public void onTaskDone(String taskName, String data) {
        try {
            dismissLoading();
            JSONObject object = new JSONObject(data);

            if (object.has("noprocess")) {

            } else if (object.has("error")) {
                MaterialAlertDialogBuilder adb = new MaterialAlertDialogBuilder(this);
                adb.setTitle("Alert");
                adb.setCancelable(false);
                adb.setMessage(object.get("error").toString());
                adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            } else if (object.has("Data")) {
                // The reply is parsed again as jData, so the AppData checks below read the same
                // content as object.
                JSONObject jData = new JSONObject(data);
                JSONObject jApp;
                if (jData.has("AppData")) {
                    jApp = new JSONObject(jData.getString("AppData"));
                    if (jApp.has("error_code")) {

                        if (jApp.get("error_code").toString().length() > 0) {
                            // Error codes 22, 401 and 21 clear the stored login and show an alert
                            // that logs out on OK. A missing message, or an empty or missing first
                            // message, falls back to the Session_Expired string.
                            if (jApp.get("error_code").toString().equals("22") || jApp.get("error_code").toString().equals("401") || jApp.get("error_code").toString().equals("21")) {
                                mainDelegate.function.updateData("CCP_LOGIN", "");
                                String res = "";
                                if (jApp.has("message")) {
                                    JSONArray jMsg = new JSONArray(jApp.get("message").toString());
                                    if (jMsg.length() > 0) {
                                        res = jMsg.get(0).toString();
                                    }
                                }
                                if (res.equals("")) {
                                    res = getString(R.string.Session_Expired);

                                }
                                mainDelegate.alertDialog1(this, "Alert", res, "OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        mainDelegate.processLogout(null, eResidentActivity.this);
                                    }
                                });

                                // Ends handling here, so a session-expired reply never reaches the
                                // per-task branches and starts no further request.
                                return;

                            }

                        }
                    }
                }

                // Each branch acts only when AppData has a status. A status other than success
                // shows the first message, or an empty alert when the message array is empty, and
                // does not continue the chain.
                if (taskName.equals(mainDelegate.function.htAppInfo.get("MY_ERESIDENT").toString())) {
                    jData = new JSONObject(data);
                    if (jData.has("AppData")) {
                        jApp = new JSONObject(jData.get("AppData").toString());
                        if (jApp.has("status")) {
                            if (jApp.get("status").toString().equals("success")) {
                                // Only the Data part is cached for MY_ERESIDENT, and processData
                                // later reads occupant_units from it. LOOKUP and MY_PROPERTY cache
                                // the whole reply instead.
                                mainDelegate.function.updateData("MY_ERESIDENT", jData.get("Data").toString());
                                // The next request is sent only while online; offline, the chain
                                // stops after caching, and the list is not rebuilt from this
                                // reply.
                                if (mainDelegate.function.isConnect(this))
                                    requestLookup();
                            } else if (jApp.has("message")) {
                                JSONArray jMsg = new JSONArray(jApp.get("message").toString());
                                if (jMsg.length() > 0) {
                                    // The first message is lower-cased and stripped of spaces,
                                    // then compared with the Invalid_Token string. A match clears
                                    // the stored login and logs out when OK is pressed.
                                    if(jMsg.get(0).toString().toLowerCase().replace(" ", "").equals(getString(R.string.Invalid_Token))){
                                        mainDelegate.function.updateData("CCP_LOGIN", "");
                                        mainDelegate.alertDialog1(this, "Alert", "Session has expired. Please Re-Log In", "OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                mainDelegate.processLogout(null, eResidentActivity.this);
                                            }
                                        });
                                    }else {
                                        mainDelegate.alertDialog(this, jMsg.get(0).toString());
                                    }
                                } else {
                                    mainDelegate.alertDialog(this, "");
                                }
                            }

                        }
                    }
                }else if (taskName.equals(mainDelegate.function.htAppInfo.get("LOOKUP").toString())) {
                    jData = new JSONObject(data);
                    if (jData.has("AppData")) {
                        jApp = new JSONObject(jData.get("AppData").toString());
                        if (jApp.has("status")) {
                            if (jApp.get("status").toString().equals("success")) {
                                // The full reply text is stored, not only its Data part.
                                mainDelegate.function.updateData("LOOKUP", data);
                                if (mainDelegate.function.isConnect(this))
                                    requestMyProperty();
                            } else if (jApp.has("message")) {
                                JSONArray jMsg = new JSONArray(jApp.get("message").toString());
                                if (jMsg.length() > 0) {
                                    mainDelegate.alertDialog(this, jMsg.get(0).toString());
                                } else {
                                    mainDelegate.alertDialog(this, "");
                                }
                            }

                        }
                    }
                }else if (taskName.equals(mainDelegate.function.htAppInfo.get("MY_PROPERTY").toString())) {
                    jData = new JSONObject(data);
                    if (jData.has("AppData")) {
                        jApp = new JSONObject(jData.get("AppData").toString());
                        if (jApp.has("status")) {
                            if (jApp.get("status").toString().equals("success")) {
                                // bln_AddProperty is cleared on any successful MY_PROPERTY reply,
                                // before the current property is checked.
                                mainDelegate.bln_AddProperty = false;
                                mainDelegate.function.updateData("MY_PROPERTY", data);
                                // With no stored current property, the first returned entry
                                // becomes current. It is saved as a one-element array, the same
                                // shape the else branch reads back.
                                if (mainDelegate.function.getData("CURRENT_PROPERTY").equals("")) {
                                    JSONArray MYPROPERTY = new JSONArray(jData.get("Data").toString());
                                    if (MYPROPERTY.length() > 0) {
                                        JSONObject CurrentProperty = new JSONObject(MYPROPERTY.getJSONObject(0).toString());
                                        mainDelegate.MYPROPERTY = new JSONArray();
                                        mainDelegate.MYPROPERTY.put(CurrentProperty);
                                        mainDelegate.function.updateData("CURRENT_PROPERTY", mainDelegate.MYPROPERTY.toString());
                                    }
                                } else {
                                    JSONArray CurrentProperty = new JSONArray(mainDelegate.function.getData("CURRENT_PROPERTY"));
                                    // Ids default to "0" when the stored array is empty, so only
                                    // an entry whose ids are both "0" could match below.
                                    String property_id="0", unit_id="0";
                                    JSONObject CP = null;
                                    if(CurrentProperty.length()>0){
                                        CP = new JSONObject(CurrentProperty.getJSONObject(0).toString());
                                        property_id = CP.getString("property_id");
                                        unit_id = CP.getString("property_unit_id");
                                    }

                                    if (jData.has("Data")) {
                                        JSONArray MYPROPERTY = new JSONArray(jData.get("Data").toString());
                                        if (MYPROPERTY.length() > 0) {
                                            // The first entry matching both stored ids replaces
                                            // the stored current property with its fresh copy, and
                                            // the loop stops there. With no match, the stored
                                            // value and the owner flags stay as they were.
                                            for(int i=0;i<MYPROPERTY.length();i++){
                                                if(MYPROPERTY.getJSONObject(i).getString("property_id").equals(property_id) && MYPROPERTY.getJSONObject(i).getString("property_unit_id").equals(unit_id)){
                                                    JSONObject CurrentProperty1 = new JSONObject(MYPROPERTY.getJSONObject(i).toString());
                                                    mainDelegate.MYPROPERTY = new JSONArray();
                                                    mainDelegate.MYPROPERTY.put(0,CurrentProperty1);
                                                    mainDelegate.function.updateData("CURRENT_PROPERTY", mainDelegate.MYPROPERTY.toString());

                                                    // bln_isOnwer is true only for an occupant_role of
                                                    // "owner" in any case, and occupant_role is kept
                                                    // lower-cased. Entries without the key leave both
                                                    // unchanged.
                                                    if (MYPROPERTY.getJSONObject(i).has("occupant_role")) {
                                                        if(MYPROPERTY.getJSONObject(i).getString("occupant_role").toLowerCase().equals("owner")){
                                                            mainDelegate.bln_isOnwer = true;
                                                        }else{
                                                            mainDelegate.bln_isOnwer = false;
                                                        }
                                                        mainDelegate.occupant_role = MYPROPERTY.getJSONObject(i).getString("occupant_role").toLowerCase();
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Rebuilds the list from the MY_ERESIDENT data cached earlier in
                                // the chain, after the current property has been refreshed.
                                processData();
                            } else if (jApp.has("message")) {
                                JSONArray jMsg = new JSONArray(jApp.get("message").toString());
                                if (jMsg.length() > 0) {
                                    mainDelegate.alertDialog(this, jMsg.get(0).toString());
                                } else {
                                    mainDelegate.alertDialog(this, "");
                                }
                            }

                        }
                    }
                }
            }
        } catch (Exception e) {
            // Parse failures and any other exception in handling end here. The loader is dismissed
            // again and the exception text is shown to the user.
            e.printStackTrace();
            dismissLoading();
            mainDelegate.alertDialog(this, e.toString());
        }
    }

    @Override
    public void onError(String taskname, String http_status_code) {
        dismissLoading();
        if (http_status_code.equals("500")) {
            mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR3));
        } else {
            mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR1));
        }
    }

    /**
     * Changes visibility only when the overlay is hidden.
     */
    private void showLoading(){
        if(rl_Loading.getVisibility() == View.GONE)
            rl_Loading.setVisibility(View.VISIBLE);
    }

    /**
     * Clears both the overlay and the swipe spinner, so callers need not know which one a request
     * started with.
     */
    private void dismissLoading(){
        if(rl_Loading.getVisibility() == View.VISIBLE)
            rl_Loading.setVisibility(View.GONE);
        if(swipeView != null && swipeView.isRefreshing() )
            swipeView.setRefreshing(false);
    }
}
