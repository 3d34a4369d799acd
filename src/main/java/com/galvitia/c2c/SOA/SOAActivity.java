/*
 * Shows the statement of account for the current property unit as a list, with a disclaimer panel
 * that can be opened over it. processData reads the cached "MY_SOA" and "APP_CONFIG" strings
 * through mainDelegate.function.getData. When either is empty it sends a ZRService request, and
 * the reply comes back in onTaskDone. There the Data part is stored with updateData and
 * processData runs again on the refreshed cache. ProcessTask parses the SOA transactions off the
 * UI thread and can put a balance brought forward row in front of them. It then swaps the result
 * into jsonArray and a new Adapter, which builds one row view per entry.
 */
package com.galvitia.c2c.SOA;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

public class  SOAActivity extends AppCompatActivity implements ZRService.OnTaskDoneListener{

    private LinearLayout ll_show_disclaimer,ll_note;
    private TextView tv_Title, tv_Item_Label,tv_No_Label,tv_Debit_Label,tv_Credit_Label,tv_Balance_Label;
    private TextView tv_DueDate_Label,tv_Date_Label,tv_general_disclaimer_short, general_disclaimer_long;
    private ImageView img_Back;
    private RelativeLayout rl_Loading;
    private AppDelegate mainDelegate;
    private SwipeRefreshLayout swipeView;
    private ListView list_soa;
    /**
     * Filled in init from the first element of the cached CURRENT_PROPERTY array and sent with
     * every SOA request. They stay null if that cache cannot be parsed.
     */
    private String strproperty_unit_id,str_property_id;
    /**
     * Rows shown by Adapter. It is null until the first ProcessTask finishes, so getCount reports
     * 0 rows before that, and each successful parse replaces it.
     */
    private JSONArray jsonArray;
    private Adapter adapter;
    /**
     * After processData has found the cached config, this holds its "app_config" object, from
     * which the disclaimer texts are read.
     */
    private JSONObject jsonObject;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_soa);
        // The delegate is the shared Application object. Pointing its activity field at this
        // screen lets code holding the delegate reach the visible activity.
        mainDelegate = (AppDelegate) getApplication();
        mainDelegate.activity = this;
        init();
    }

    private void init(){
        tv_No_Label = (TextView)findViewById(R.id.tv_No_Label);
        tv_No_Label.setTypeface(mainDelegate.getRegular());
        tv_Date_Label = (TextView)findViewById(R.id.tv_Date_Label);
        tv_Date_Label.setTypeface(mainDelegate.getRegular());
        tv_DueDate_Label = (TextView)findViewById(R.id.tv_DueDate_Label);
        tv_DueDate_Label.setTypeface(mainDelegate.getRegular());
        tv_Item_Label = (TextView)findViewById(R.id.tv_Item_Label);
        tv_Item_Label.setTypeface(mainDelegate.getRegular());
        tv_Debit_Label = (TextView)findViewById(R.id.tv_Debit_Label);
        tv_Debit_Label.setTypeface(mainDelegate.getRegular());
        tv_Credit_Label = (TextView)findViewById(R.id.tv_Credit_Label);
        tv_Credit_Label.setTypeface(mainDelegate.getRegular());
        tv_Balance_Label = (TextView)findViewById(R.id.tv_Balance_Label);
        tv_Balance_Label.setTypeface(mainDelegate.getRegular());

        rl_Loading = (RelativeLayout)findViewById(R.id.rl_Loading);
        // The empty listener makes the loading overlay clickable, so while it is visible it
        // consumes taps instead of letting them reach the list and buttons beneath it.
        rl_Loading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        tv_general_disclaimer_short = (TextView)findViewById(R.id.tv_general_disclaimer_short);
        tv_general_disclaimer_short.setTypeface(mainDelegate.getRegular());

        general_disclaimer_long = (TextView)findViewById(R.id.general_disclaimer_long);
        tv_Title = (TextView)findViewById(R.id.tv_Title);
        ll_show_disclaimer = (LinearLayout)findViewById(R.id.ll_show_disclaimer);

        img_Back = (ImageView) findViewById(R.id.img_Back);
        img_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back first closes the disclaimer panel and restores the SOA title. Only when the
                // panel is already hidden does it finish the activity with the slide-right
                // animation.
                if(ll_show_disclaimer.getVisibility() == View.VISIBLE){
                    ll_show_disclaimer.setVisibility(View.GONE);
                    tv_Title.setText(getString(R.string.SOA));
                }
                else{
                    finish();
                    overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
                }
            }
        });

        // When the delegate's APP value differs from the literal checked here, the back arrow is
        // replaced with the dark drawable.
        if(!mainDelegate.APP.equals("COMMUDESK")){
            Drawable drawable= ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x);
            img_Back.setImageDrawable(drawable);
        }

        ll_note = (LinearLayout)findViewById(R.id.ll_note);
        ll_note.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ll_show_disclaimer.setVisibility(View.VISIBLE);
                tv_Title.setText("Disclaimer");
            }
        });

        swipeView = (SwipeRefreshLayout)findViewById(R.id.swipeView);
        swipeView.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull to refresh refetches the SOA only when connected. Offline, no request
                // will ever reach dismissLoading, so the spinner has to be stopped here by hand.
                if(mainDelegate.function.isConnect(SOAActivity.this)){
                    showLoading();
                    requestMY_SOA();
                }else{
                    mainDelegate.function.noConnection(SOAActivity.this, 2);
                    if(swipeView != null && swipeView.isRefreshing()){
                        swipeView.setRefreshing(false);
                    }
                }
            }
        });

        list_soa = (ListView)findViewById(R.id.list_soa);
        try {
            // Only element 0 of the stored property array is used. A parse failure is printed and
            // leaves both ids null, and the screen still goes on to processData.
            JSONArray data = new JSONArray(mainDelegate.function.getData("CURRENT_PROPERTY"));
            str_property_id = data.getJSONObject(0).getString("property_id");
            strproperty_unit_id = data.getJSONObject(0).getString("property_unit_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // processData has to run after the ids are set, because an empty cache makes it call
        // requestMY_SOA, which sends those ids.
        processData();
    }

    /**
     * Decides what to do from the two caches. If the SOA is empty, it fetches it and stops. If the
     * SOA is cached but the config is empty, it fetches the config and still parses the SOA. If
     * both are cached, it fills the disclaimers and parses. After each successful fetch onTaskDone
     * calls this method again, so a cold start normally runs it three times: SOA fetch, config
     * fetch, then the full path.
     */
    private void processData(){
        try {
            String soadata = mainDelegate.function.getData("MY_SOA");
            if(soadata.equals("")){
                if(mainDelegate.function.isConnect(SOAActivity.this)){
                    showLoading();
                    requestMY_SOA();
                }else{
                    mainDelegate.function.noConnection(SOAActivity.this, 2);
                    dismissLoading();
                }
            }else{
                String configdata = mainDelegate.function.getData("APP_CONFIG");
                if(configdata.equals("")){
                    // The config request is sent, but execution does not return. It falls through
                    // to the ProcessTask below, so the list fills from the cached SOA while the
                    // config is still loading.
                    showLoading();
                    requestAPP_CONFIG();
                }else{
                    jsonObject = new JSONObject(configdata);
                    if(jsonObject.has("app_config")){
                        jsonObject = jsonObject.getJSONObject("app_config");
                        JSONObject jObject = new JSONObject(soadata);
                        // The SOA data's "has_handover" flag decides which config texts are used.
                        // "1" picks general_disclaimer_short and general_disclaimer_long, and any
                        // other value picks the pre variants. The short text gets a blue "[Read
                        // More]" marker appended.
                        if(jObject.getString("has_handover").equals("1")){
                            tv_general_disclaimer_short.setText(Html.fromHtml(jsonObject.getString("general_disclaimer_short") + "\n<font color=\"#1E88E5\">[Read More]</font>"));
                            general_disclaimer_long.setText(Html.fromHtml(jsonObject.getString("general_disclaimer_long")));
                        }else{
                            tv_general_disclaimer_short.setText(Html.fromHtml(jsonObject.getString("general_disclaimer_pre_short") + "\n<font color=\"#1E88E5\">[Read More]</font>"));
                            general_disclaimer_long.setText(Html.fromHtml(jsonObject.getString("general_disclaimer_pre_long")));
                        }
                    }
                }
                // This sits outside the config branch, so every time the SOA cache is non-empty
                // the data is parsed again and the adapter is rebuilt, even on the pass triggered
                // by a config reply.
                new ProcessTask(soadata).execute();
            }
        }catch(JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The shared delegate flag is cleared every time this screen stops.
        mainDelegate.bln_dunkill = false;
    }

    /**
     * Parses one SOA JSON string on a background thread. parsedArray is written in doInBackground
     * and read only after onPostExecute, so the UI never sees a half-built array.
     */
    private class ProcessTask extends AsyncTask<String, Void, String> {
        private String strData = "";
        private JSONArray parsedArray;
        public ProcessTask(String data) {
            strData = data;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoading();
                }
            });
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                JSONObject jsonObject = new JSONObject(strData);
                // A missing or malformed "soa_transactions" throws here. The exception is caught
                // below and null is returned, so the list keeps whatever it showed before.
                parsedArray = jsonObject.getJSONArray("soa_transactions");
                // The synthetic balance row has every field empty except item_type and
                // running_bal. Its empty doc_date and ref_no make the adapter hide its number,
                // reference and more section. It is handed to addToPos with index 0 so that it is
                // listed ahead of the transactions.
                if(jsonObject.has("soa_balancebf")){
                    JSONObject jObject = new JSONObject();
                    jObject.put("doc_date","");
                    jObject.put("due_date","");
                    jObject.put("doc_num","");
                    jObject.put("item_type","BALANCE B/F");
                    jObject.put("ref_no","");
                    jObject.put("item_desc","");
                    jObject.put("debit","");
                    jObject.put("credit","");
                    jObject.put("running_bal",jsonObject.getString("soa_balancebf"));
                    mainDelegate.function.addToPos(0,jObject, parsedArray);
                }
                return "OK";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                dismissLoading();
                // The loading overlay is dismissed before this check, so a failed parse still
                // clears the spinner but does not touch jsonArray or the adapter.
                if (result == null) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The field is replaced and a new Adapter is set, rather than notifying
                        // the old one, so the ListView rebinds every row from the new array.
                        jsonArray = parsedArray;
                        adapter = new Adapter();
                        list_soa.setAdapter(adapter);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the token and both property ids to the endpoint name stored under "MY_SOA" in
     * htAppInfo. The same name comes back as the first argument of onTaskDone, which is how the
     * reply is told apart from a config reply.
     */
    private void requestMY_SOA() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("api_token", mainDelegate.TOKEN);
            jsonObject.put("property_id", str_property_id);
            jsonObject.put("property_unit_id", strproperty_unit_id);
            ZRService service = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("MY_SOA").toString(), jsonObject, 60000, this);
            service.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestAPP_CONFIG() {
        try {
            JSONObject jsonObject = new JSONObject();
            // The config request carries an empty body and uses the ZRService constructor without
            // the numeric argument given to the SOA request.
            ZRService service = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("APP_CONFIG").toString(), jsonObject, this);
            service.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTaskDone(String s, String s1) {
        dismissLoading();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(s1.toString());
            // A response marked "noprocess" is dropped without any dialog. The loading state has
            // already been cleared above.
            if (jsonObject.has("noprocess")){
            }else{
                // An "error" key wins over "Data". Its value is shown in a non-cancellable dialog,
                // and nothing is stored.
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
                    JSONObject jObject = new JSONObject(s1);
                    if (jObject.has("AppData")) {
                        JSONObject object = new JSONObject(jObject.getString("AppData"));
                        // Codes "22", "401" and "21" clear the stored login. The dialog and logout
                        // happen whether or not "message" is present, and the method returns
                        // either way.
                        if (object.has("error_code") && object.get("error_code").toString().length()>0 && (object.get("error_code").toString().equals("22")|| object.get("error_code").toString().equals("401")|| object.get("error_code").toString().equals("21"))) {
                            mainDelegate.function.updateData("CCP_LOGIN", "");
                            String msg = "";
                            if (object.has("message")) {
                                JSONArray jsonArray = new JSONArray(object.get("message").toString());
                                if (jsonArray.length() > 0) {
                                    msg =jsonArray.get(0).toString();
                                }
                            }
                            if(msg.equals("")) {
                                msg =getString(R.string.Session_Expired);
                            }
                            mainDelegate.alertDialog1(this, "Alert", msg, "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    mainDelegate.processLogout(null, SOAActivity.this);
                                }
                            });
                            return;
                        }
                    }

                    // For the SOA endpoint, a "success" status stores the Data part as the new
                    // MY_SOA cache and reruns processData. AppData without a status, or a
                    // non-success status without a message, changes nothing on screen.
                    if (s.equals(mainDelegate.function.htAppInfo.get("MY_SOA").toString())) {
                        JSONObject jsonObjectCurProject = new JSONObject(s1);
                        if (jsonObjectCurProject.has("AppData")) {
                            JSONObject object = new JSONObject(jsonObjectCurProject.get("AppData").toString());
                            if (object.has("status")) {
                                if (object.get("status").toString().equals("success")) {
                                    mainDelegate.function.updateData("MY_SOA", jsonObjectCurProject.get("Data").toString());
                                    processData();
                                } else {
                                    if (object.has("message")) {
                                        JSONArray jsonArray = new JSONArray(object.get("message").toString());
                                        if (jsonArray.length() > 0) {
                                            // The first message is lowercased and its spaces
                                            // removed before being compared with the Invalid_Token
                                            // string. For example, "Invalid Token" becomes
                                            // "invalidtoken", so it matches only if the resource
                                            // is written in that squashed form. A match clears
                                            // CCP_LOGIN and logs out when the dialog's button is
                                            // pressed.
                                            if (jsonArray.get(0).toString().toLowerCase().replace(" ", "").equals(getString(R.string.Invalid_Token))) {
                                                mainDelegate.function.updateData("CCP_LOGIN", "");
                                                mainDelegate.alertDialog1(this, "Alert", "Session has expired. Please Re-Log In", "OK", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        mainDelegate.processLogout(null, SOAActivity.this);
                                                    }
                                                });
                                            } else {
                                                mainDelegate.alertDialog(SOAActivity.this, jsonArray.get(0).toString());
                                            }
                                        }else {
                                            // An empty message array still opens an alert, with
                                            // empty text.
                                            mainDelegate.alertDialog(this,"");
                                        }
                                    }
                                }
                            }
                        }
                    } else if (s.equals(mainDelegate.function.htAppInfo.get("APP_CONFIG").toString())) {
                        JSONObject jsonObjectCurProject = new JSONObject(s1);
                        if (jsonObjectCurProject.has("AppData")) {
                            JSONObject object = new JSONObject(jsonObjectCurProject.get("AppData").toString());
                            if (object.has("status")) {
                                if (object.get("status").toString().equals("success")) {
                                    // A successful config reply is cached, and the rerun of
                                    // processData now takes the full path: it sets the disclaimer
                                    // texts for the cached SOA and parses it again.
                                    mainDelegate.function.updateData("APP_CONFIG", jsonObjectCurProject.get("Data").toString());
                                    processData();
                                } else {
                                    if (object.has("message")) {
                                        JSONArray jsonArray = new JSONArray(object.get("message").toString());
                                        if (jsonArray.length() > 0) {
                                            mainDelegate.alertDialog(SOAActivity.this, jsonArray.get(0).toString());
                                        }else {
                                            mainDelegate.alertDialog(this, "");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            dismissLoading();
            mainDelegate.alertDialog(SOAActivity.this, e.toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The delegate flag forces a refetch on resume. It is cleared only when a request is
        // actually sent, so when offline the refetch is tried again on the next resume. An
        // analytics event is sent on every resume.
        if(mainDelegate.load_SOA_Details){
            if(mainDelegate.function.isConnect(SOAActivity.this)){
                showLoading();
                mainDelegate.load_SOA_Details = false;
                requestMY_SOA();
            }
        }
        mainDelegate.sendFirebaseLogEvent("Statement of Account","");
    }

    @Override
    public void onError(String s, String s1) {
        dismissLoading();
        // A second argument of "500" selects the CONNECTION_ERROR3 message, and any other value
        // falls back to CONNECTION_ERROR1.
        if(s1.equals("500")){
            mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR3));
        }else {
            mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR1));
        }
    }

    /**
     * The visibility checks make repeated calls harmless, since several paths can call this while
     * the overlay is already showing.
     */
    private void showLoading(){
        if (rl_Loading != null && rl_Loading.getVisibility() == View.GONE){
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every path that ends a request comes through here, so it stops both the overlay and the
     * swipe spinner, whichever of the two started the load.
     */
    private void dismissLoading(){
        if (rl_Loading != null && rl_Loading.getVisibility() == View.VISIBLE){
            rl_Loading.setVisibility(View.GONE);
        }
        if (swipeView != null && swipeView.isRefreshing()) {
            swipeView.setRefreshing(false);
        }
    }

    /**
     * Holds the row's views for a single getView call so the click listener below can reach the
     * same row's panel and label.
     */
    class ViewHolder {
        private TextView tv_Document_Label,tv_Description_Label,tv_Ref_Label,tv_no,tv_date,tv_duedate,tv_itemtype
                ,tv_debit,tv_credit,tv_balance,tv_ref_no,tv_des,tv_doc_no,tv_more;
        private LinearLayout ll_show_more;
        private RelativeLayout rl_more;
    }

    public class Adapter extends BaseAdapter {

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
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused as it is. Only the first time is list_soa inflated,
            // with no parent passed to the inflater.
            if (convertView == null) {
                LayoutInflater viewInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = viewInflater.inflate(R.layout.list_soa, null);
            }

            ViewHolder vh = new ViewHolder();
            vh.tv_Document_Label = (TextView) convertView.findViewById(R.id.tv_Document_Label);
            vh.tv_Document_Label.setTypeface(mainDelegate.getRegular());
            vh.tv_Description_Label = (TextView) convertView.findViewById(R.id.tv_Description_Label);
            vh.tv_Description_Label.setTypeface(mainDelegate.getRegular());
            vh.tv_Ref_Label = (TextView) convertView.findViewById(R.id.tv_Ref_Label);
            vh.tv_Ref_Label.setTypeface(mainDelegate.getRegular());
            vh.tv_no = (TextView) convertView.findViewById(R.id.tv_no);
            vh.tv_no.setTypeface(mainDelegate.getRegular());
            vh.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
            vh.tv_date.setTypeface(mainDelegate.getRegular());
            vh.tv_duedate = (TextView) convertView.findViewById(R.id.tv_duedate);
            vh.tv_duedate.setTypeface(mainDelegate.getRegular());
            vh.tv_itemtype = (TextView) convertView.findViewById(R.id.tv_itemtype);
            vh.tv_itemtype.setTypeface(mainDelegate.getRegular());
            vh.tv_debit = (TextView) convertView.findViewById(R.id.tv_debit);
            vh.tv_debit.setTypeface(mainDelegate.getRegular());
            vh.tv_credit = (TextView) convertView.findViewById(R.id.tv_credit);
            vh.tv_credit.setTypeface(mainDelegate.getRegular());
            vh.tv_balance = (TextView) convertView.findViewById(R.id.tv_balance);
            vh.tv_balance.setTypeface(mainDelegate.getRegular());
            vh.tv_ref_no = (TextView) convertView.findViewById(R.id.tv_ref_no);
            vh.tv_ref_no.setTypeface(mainDelegate.getRegular());
            vh.tv_des = (TextView) convertView.findViewById(R.id.tv_des);
            vh.tv_des.setTypeface(mainDelegate.getRegular());
            vh.tv_doc_no = (TextView) convertView.findViewById(R.id.tv_doc_no);
            vh.tv_doc_no.setTypeface(mainDelegate.getRegular());
            vh.rl_more = (RelativeLayout) convertView.findViewById(R.id.rl_more);
            vh.ll_show_more = (LinearLayout) convertView.findViewById(R.id.ll_show_more);
            vh.tv_more = (TextView) convertView.findViewById(R.id.tv_more);
            vh.tv_more.setTypeface(mainDelegate.getRegular());
            // Every bind starts the row expanded with the "more" label hidden. This also resets a
            // recycled view that may have been shown in another state.
            vh.ll_show_more.setVisibility(View.VISIBLE);
            vh.tv_more.setVisibility(View.GONE);

            vh.rl_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A click on the more area expands the row only while its detail panel is
                    // collapsed. Otherwise it does nothing.
                    if(vh.ll_show_more.getVisibility() == View.GONE){
                        vh.ll_show_more.setVisibility(View.VISIBLE);
                        vh.tv_more.setVisibility(View.GONE);
                    }
                }
            });

            try {
                JSONObject jsonObject = jsonArray.getJSONObject(position);
                // An empty doc_date, as on the balance brought forward row, hides both the row
                // number and the more area. Otherwise the number shown is the list position. For
                // example, with the balance row at position 0, the first transaction at position 1
                // shows "1".
                if (jsonObject.getString("doc_date").equals("")) {
                    vh.rl_more.setVisibility(View.GONE);
                    vh.tv_no.setVisibility(View.GONE);
                }else{
                    vh.tv_no.setVisibility(View.VISIBLE);
                    vh.rl_more.setVisibility(View.VISIBLE);
                    vh.tv_no.setText(position + "");
                }
                // An empty ref_no hides both the reference label and its value. A non-empty one
                // makes both visible again, because a recycled view may have hidden them.
                if(jsonObject.getString("ref_no").equals("")){
                    vh.tv_Ref_Label.setVisibility(View.GONE);
                    vh.tv_ref_no.setVisibility(View.GONE);
                }else{
                    vh.tv_Ref_Label.setVisibility(View.VISIBLE);
                    vh.tv_ref_no.setVisibility(View.VISIBLE);
                    vh.tv_ref_no.setText(jsonObject.getString("ref_no").toString());
                }
                // The remaining fields are written on every bind, so a reused view never keeps
                // text from the row it showed before. Debit, credit and balance are shown exactly
                // as the strings arrive in the JSON.
                vh.tv_date.setText(jsonObject.getString("doc_date"));
                vh.tv_duedate.setText(jsonObject.getString("due_date"));
                vh.tv_itemtype.setText(jsonObject.getString("item_type"));
                vh.tv_debit.setText(jsonObject.getString("debit"));
                vh.tv_credit.setText(jsonObject.getString("credit"));
                vh.tv_balance.setText(jsonObject.getString("running_bal"));
                vh.tv_des.setText(jsonObject.getString("item_desc"));
                vh.tv_doc_no.setText(jsonObject.getString("doc_num"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }
}
