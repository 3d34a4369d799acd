/*
 * Shows the resident's eform submissions for one property unit as a sectioned list, read first
 * from a local cache and refreshed over the network. processProperty picks the unit id from the
 * stored current property. processData then either parses the cached MY_EFORM response in
 * ProcessTask or requests it through ZRService. onTaskDone stores a successful response and calls
 * processData again, so each successful refresh ends with ProcessTask rebuilding ArrayDigital,
 * ArrayHeader and a new adapter. Read state is a plus-delimited id string under Readed_MY_EFORM,
 * which the adapter uses to shade unread rows; tapping a row, or arriving with an ID extra, opens
 * Eform_Content_Activity for that submission.
 */
package com.galvitia.c2c.Content;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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

import dev.dworks.libs.astickyheader.SimpleSectionedListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click, item-click and network-callback listener, so both ZRService
 * requests built here report back to onTaskDone or onError on this instance.
 */
public class Eform_Activity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, ZRService.OnTaskDoneListener {
    private RelativeLayout rl_Loading, rl_TopBar;
    private ImageView img_Back;
    private Button btn_Form, btn_Refresh;
    private TextView tv_nodata;
    private SwipeRefreshLayout swipeView;
    private ListView listDigital;
    /**
     * Replaced by a fresh instance in each onPostExecute; the deep-link lookup there goes through
     * it.
     */
    private DigitalAdapter mAdapter = null;
    /**
     * Parsed submissions for the current unit, one map per submission. Every key is written as a
     * string, "" when the response lacks it, so the adapter and click handlers can call toString()
     * on any of them.
     */
    private ArrayList<HashMap> ArrayDigital = null;
    /**
     * Section headers handed to SimpleSectionedListAdapter; ProcessTask builds a new list each run
     * and onPostExecute swaps it in.
     */
    private ArrayList<SimpleSectionedListAdapter.Section> ArrayHeader = null;
    /**
     * strHeader holds the last header text ProcessTask emitted, so a repeated unit adds no second
     * section; strFrom_ID is the property unit whose submissions are listed, set by
     * processProperty.
     */
    private String strHeader = "", strFrom_ID = "";
    private AppDelegate mainDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.digital_activity);
        // The application-wide delegate supplies the token, API link, cache helpers, fonts and the
        // reload flags that onResume reads.
        mainDelegate = ((AppDelegate) getApplication());
        mainDelegate.activity = this;
        // init needs mainDelegate already assigned, because it reads fonts, the APP flag and
        // cached data through it.
        init();
        Log.d("FORM_ZR","1");
        mainDelegate.sendAnalyticsTraker(this, "eforms");
    }

    private void init() {
        rl_Loading = findViewById(R.id.rl_Loading);
        // The listener makes the loading overlay clickable, and its onClick case does nothing, so
        // taps on the overlay are absorbed instead of reaching the list behind it.
        rl_Loading.setOnClickListener(this);
        tv_nodata = findViewById(R.id.tv_nodata);
        tv_nodata.setTypeface(mainDelegate.getRegular());
        btn_Refresh = findViewById(R.id.btn_Refresh);
        img_Back = findViewById(R.id.img_Back);
        // The COMMUDESK variant keeps the back icon from the layout; every other APP value swaps
        // in the dark one.
        if (!mainDelegate.APP.equals("COMMUDESK")) {
            img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
        }
        img_Back.setOnClickListener(this);
        rl_TopBar = findViewById(R.id.rl_TopBar);
        // rl_TopBar falls to the empty default branch of onClick, so taps on the bar are consumed
        // and do nothing.
        rl_TopBar.setOnClickListener(this);

        btn_Form = findViewById(R.id.btn_Form);
        btn_Form.setTypeface(mainDelegate.getRegular());
        btn_Form.setOnClickListener(this);

        if (mainDelegate.APP.equals("COMMUDESK")) {
            mainDelegate.function.setTextColor(this, btn_Form, R.color.white);
        }

        swipeView = findViewById(R.id.swipeView);
        swipeView.setColorSchemeResources(R.color.colorPrimary1);
        // Offline, the spinner is stopped at once; online, it keeps running until dismissLoading
        // is called from onTaskDone or onError.
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mainDelegate.function.isConnect(Eform_Activity.this)) {
                    requestMyDigital();
                } else {
                    if (swipeView.isRefreshing())
                        swipeView.setRefreshing(false);
                }
            }
        });

        listDigital = findViewById(R.id.listDigital);
        listDigital.setOnItemClickListener(this);
        listDigital.requestLayout();
        listDigital.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // Only allow pull-to-refresh when the list is scrolled to the very top
                int topRowVerticalPosition = (listDigital == null || listDigital.getChildCount() == 0) ? 0 : listDigital.getChildAt(0).getTop();
                // Example: with the first row scrolled 10 px under the top edge, getTop() is -10,
                // so refresh stays disabled even though firstVisibleItem is 0.
                swipeView.setEnabled((firstVisibleItem == 0)
                        && (topRowVerticalPosition >= 0));
            }
        });


        // Created empty so getCount and onItemClick see non-null lists before the first
        // ProcessTask finishes.
        ArrayHeader = new ArrayList<SimpleSectionedListAdapter.Section>();
        ArrayDigital = new ArrayList<HashMap>();

        // processProperty must run first, because ProcessTask keeps only the unit whose id equals
        // strFrom_ID.
        processProperty();
        processData();

    }

    /**
     * Builds the extras Eform_Content_Activity reads from the tapped submission's map, records the
     * submission as read, then starts it; any exception is printed and nothing opens.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            Intent i = new Intent(this, Eform_Content_Activity.class);
            // List positions include the section header ProcessTask places at index 0, so the item
            // index is one less: tapping position 3 opens ArrayDigital[2].
            i.putExtra("CONFIG", ArrayDigital.get(position - 1).get("configuration").toString());
            i.putExtra("show_further_action", ArrayDigital.get(position - 1).get("show_further_action").toString());
            // Passed as a boolean that is true only for the exact string "true"; the "" default
            // and any other value give false.
            i.putExtra("allow_edit_further_action", ArrayDigital.get(position - 1).get("allow_edit_further_action").toString().equals("true") ? true : false);
            i.putExtra("form_locked", ArrayDigital.get(position - 1).get("form_locked").toString());
            i.putExtra("PROPERTY_ID", ArrayDigital.get(position - 1).get("property_id").toString());
            i.putExtra("FORM_ID", ArrayDigital.get(position - 1).get("form_id").toString());
            i.putExtra("property_unit_id", ArrayDigital.get(position - 1).get("property_unit_id").toString());

            i.putExtra("id", ArrayDigital.get(position - 1).get("id").toString());
            i.putExtra("EDIT", "YES");
            // Read ids are appended only once the string is non-empty, which onTaskDone arranges
            // on the first successful load. Each id is wrapped in plus signs, so with "+12++15+" a
            // lookup for "+1+" does not match inside "+12+" and id 1 gets appended as
            // "+12++15++1+".
            if (!mainDelegate.function.getData("Readed_MY_EFORM").equals("")) {
                String myarry = mainDelegate.function.getData("Readed_MY_EFORM");
                if (!myarry.contains("+" + ArrayDigital.get(position - 1).get("id").toString() + "+")) {
                    myarry = myarry + "+" + ArrayDigital.get(position - 1).get("id").toString() + "+";
                    mainDelegate.function.updateData("Readed_MY_EFORM", myarry);
                }
            }
            startActivity(i);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_Form:
                // Opening the create screen needs Read access on EFORM_CONF_MGMT; otherwise a
                // block message is shown that only dismisses.
                if (mainDelegate.ResidentACLsChecking(this, "EFORM_CONF_MGMT", "Read") == true) {
                    Intent i = new Intent(this, Eform_Create_Activity.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                } else {
                    mainDelegate.alertDialog1(Eform_Activity.this, "Alert", getString(R.string.block), "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                }
                break;

            case R.id.img_Back:
                Exit_Activity();
                break;
            // Intentionally empty so overlay taps are swallowed.
            case R.id.rl_Loading:
                break;
            default:
                break;
        }
    }


    /**
     * Reloads the list when another screen has set one of the delegate's flags.
     */
    @Override
    public void onResume() {
        super.onResume();

        // load_eForm_listing takes priority over Refresh_Digital and clears both, so only one
        // request starts; this path shows the full loading overlay.
        if (mainDelegate.load_eForm_listing) {

            // The flags are cleared only when connected, so while offline they stay set and the
            // reload is tried again on the next resume.
            if (((AppDelegate) getApplication()).function.isConnect(this)) {
                showLoading();
                mainDelegate.load_eForm_listing = false;
                mainDelegate.Refresh_Digital = false;
                requestMyDigital();
            }

        } else if (mainDelegate.Refresh_Digital) {
            // The Refresh_Digital path shows the pull-to-refresh spinner rather than the overlay;
            // dismissLoading stops it when the reply arrives.
            if (((AppDelegate) getApplication()).function.isConnect(this)) {
                if (swipeView != null && !swipeView.isRefreshing())
                    swipeView.setRefreshing(true);
                requestMyDigital();
                mainDelegate.Refresh_Digital = false;
            }
        }

        mainDelegate.sendFirebaseLogEvent("eForm", "");

    }

    /**
     * Copies property_unit_id from the first entry of the cached CURRENT_PROPERTY array into
     * strFrom_ID. On an empty cache, an empty array, a missing key or a parse error, strFrom_ID
     * keeps its previous value.
     */
    private void processProperty() {
        JSONArray jsonArray = null;


        String CUR_PRO = mainDelegate.function.getData("CURRENT_PROPERTY");
        if (!CUR_PRO.equals("")) {

            try {
                jsonArray = new JSONArray(CUR_PRO);
                if (jsonArray.length() > 0) {
                    JSONObject json_EVENT = new JSONObject(jsonArray.getJSONObject(0).toString());
                    if (json_EVENT.has("property_unit_id")) {
                        strFrom_ID = json_EVENT.get("property_unit_id").toString();

                    }
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }


    /**
     * Cache first: a stored MY_EFORM response is parsed in the background, and a network request
     * is made only when nothing is cached.
     */
    private void processData() {
        String strData = mainDelegate.function.getData("MY_EFORM");
        if (strData.equals("")) {
            if (mainDelegate.function.isConnect(this)) {
                showLoading();
                requestMyDigital();
            } else {
                // Offline with no cache, the delegate's no-connection handling runs and the list
                // stays empty.
                mainDelegate.function.noConnection(this, 2);

            }
        } else {
            // An AsyncTask can execute only once, so each call builds a new ProcessTask around the
            // cached text.
            new ProcessTask(strData).execute();
        }

    }

    /**
     * The back key goes through Exit_Activity so it gets the same slide-out animation as the back
     * image; other keys return false from this override.
     */
    @Override
    public boolean onKeyDown(int keyCoder, KeyEvent event) {
        if (keyCoder == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            Exit_Activity();
            return true;

        }
        return false;
    }

    /**
     * overridePendingTransition is called right after finish so the slide-right pair applies to
     * this exit.
     */
    private void Exit_Activity() {
        this.finish();
        overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
    }


    private void requestDigitalForm() {
        try {
            JSONObject postObject = new JSONObject();
            postObject.put("api_token", mainDelegate.TOKEN);
            ZRService mZR = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("EFORM").toString(), postObject, this);
            mZR.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts only api_token to the endpoint name htAppInfo holds under MY_EFORM; ZRService passes
     * that same name back as oResult_name, which is how onTaskDone routes the reply. Callers show
     * a loading indicator first.
     */
    private void requestMyDigital() {
        try {
            JSONObject postObject = new JSONObject();
            postObject.put("api_token", mainDelegate.TOKEN);
            ZRService mZR = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("MY_EFORM").toString(), postObject, this);
            mZR.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles every ZRService reply for this screen: it clears loading, shows server errors,
     * forces logout on session error codes, and otherwise routes the reply by endpoint name into
     * the cache and a list rebuild.
     */
    @Override
    public void onTaskDone(String oResult_name, String oResult_) {

        try {
            // Dismissed before parsing, so every outcome, including the exception path below,
            // leaves no spinner or overlay showing.
            dismissLoading();
            JSONObject jsonObject = new JSONObject(oResult_);
            // A reply carrying noprocess is ignored apart from the loading being cleared.
            if (!jsonObject.has("noprocess")) {
                // An error key takes priority over Data and shows a non-cancelable dialog with the
                // server text.
                if (jsonObject.has("error")) {
                    MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(this);
                    alert.setTitle("Alert");
                    alert.setCancelable(false);
                    alert.setMessage(jsonObject.get("error").toString());
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).show();

                } else if (jsonObject.has("Data")) {
                    // Only replies that carry Data reach the session check and endpoint routing; a
                    // reply with neither error nor Data changes nothing on screen.
                    JSONObject mObj = new JSONObject(oResult_);
                    if (mObj.has("AppData")) {
                        JSONObject objData = new JSONObject(mObj.getString("AppData"));
                        if (objData.has("error_code")) {
                            if (objData.get("error_code").toString().length() > 0) {
                                // Session expired or invalid token: force logout
                                if (objData.get("error_code").toString().equals("22") || objData.get("error_code").toString().equals("401") || objData.get("error_code").toString().equals("21")) {
                                    // The stored login is cleared at once, before any dialog. The
                                    // logout itself runs only when the user dismisses the dialog,
                                    // which shows Session_Expired when there is no message.
                                    mainDelegate.function.updateData("CCP_LOGIN", "");
                                    String strMsg = "";
                                    if (objData.has("message")) {
                                        // message holds a JSON array encoded as text; only its
                                        // first element is shown.
                                        JSONArray jarray = new JSONArray(objData.get("message").toString());
                                        if (jarray.length() > 0) {
                                            strMsg = jarray.get(0).toString();
                                        }
                                    }
                                    if (strMsg.equals("")) {
                                        strMsg = getString(R.string.Session_Expired);
                                    }
                                    mainDelegate.alertDialog1(Eform_Activity.this, "Alert", strMsg, "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                            mainDelegate.processLogout(null, Eform_Activity.this);
                                        }
                                    });
                                    // Returning here skips caching and list rebuilding for the
                                    // rejected reply.
                                    return;
                                }
                            }
                        }
                    }


                    // Routes by comparing oResult_name with the endpoint names held in htAppInfo,
                    // the same strings used to build the requests.
                    if (oResult_name.equals(mainDelegate.function.htAppInfo.get("MY_EFORM").toString())) {
                        JSONObject mObj_REQUEST = new JSONObject(oResult_);

                        if (mObj_REQUEST.has("AppData")) {
                            JSONObject objData = new JSONObject(mObj_REQUEST.get("AppData").toString());
                            if (objData.has("status")) {
                                if (objData.get("status").toString().equals("success")) {

                                    // The whole raw reply is cached. Because the cache is now
                                    // non-empty, the processData call below parses it in
                                    // ProcessTask instead of starting another request.
                                    mainDelegate.function.updateData("MY_EFORM", oResult_);
                                    String myarry1 = mainDelegate.function.getData("Readed_MY_EFORM");
                                    // First load: mark all current submissions of this unit as read
                                    if (mainDelegate.function.getData("Readed_MY_EFORM").equals("")) {
                                        // Walks Data, then property_units, then eform_submissions
                                        // for the property and unit returned by
                                        // getCurrentProperty, appending each id wrapped in plus
                                        // signs. Ids 4 and 9 give "+4++9+". With no matching
                                        // submissions the string stays "", and this seeding runs
                                        // again on the next success.
                                        JSONArray jsonArray = mObj_REQUEST.getJSONArray("Data");
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject jsonObjectProp = jsonArray.getJSONObject(i);
                                            if (jsonObjectProp.getString("property_id").equals(mainDelegate.getCurrentProperty("property_id"))) {

                                                for (int j = 0; j < jsonObjectProp.getJSONArray("property_units").length(); j++) {
                                                    JSONObject jsonObjectBILL = jsonObjectProp.getJSONArray("property_units").getJSONObject(j);
                                                    if (jsonObjectBILL.getString("property_unit_id").equals(mainDelegate.getCurrentProperty("property_unit_id"))) {
                                                        for (int k = 0; k < jsonObjectBILL.getJSONArray("eform_submissions").length(); k++) {
                                                            myarry1 = myarry1 + "+" + jsonObjectBILL.getJSONArray("eform_submissions").getJSONObject(k).getString("id") + "+";

                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        mainDelegate.function.updateData("Readed_MY_EFORM", myarry1);
                                    }
                                    // Runs after the seeding so the rebuilt rows already see the
                                    // read state.
                                    processData();
                                } else {
                                    // For a non-success status, the first message is shown, an
                                    // empty array shows an empty alert, and no message key shows
                                    // nothing.
                                    if (objData.has("message")) {
                                        JSONArray jarray = new JSONArray(objData.get("message").toString());
                                        if (jarray.length() > 0) {
                                            mainDelegate.alertDialog(Eform_Activity.this, jarray.get(0).toString());
                                        } else {
                                            mainDelegate.alertDialog(Eform_Activity.this, "");
                                        }
                                    }
                                }
                            }
                        }
                    } else if (oResult_name.equals(mainDelegate.function.htAppInfo.get("EFORM").toString())) {
                        // An EFORM reply is cached under EFORM, but the processData call still
                        // rebuilds the list from the MY_EFORM cache.
                        JSONObject mObj_REQUEST = new JSONObject(oResult_);

                        if (mObj_REQUEST.has("AppData")) {
                            JSONObject objData = new JSONObject(mObj_REQUEST.get("AppData").toString());
                            if (objData.has("status")) {
                                if (objData.get("status").toString().equals("success")) {
                                    mainDelegate.function.updateData("EFORM", oResult_);
                                    processData();

                                } else {
                                    if (objData.has("message")) {
                                        JSONArray jarray = new JSONArray(objData.get("message").toString());
                                        if (jarray.length() > 0) {
                                            mainDelegate.alertDialog(Eform_Activity.this, jarray.get(0).toString());
                                        } else {
                                            mainDelegate.alertDialog(Eform_Activity.this, "");
                                        }
                                    }
                                }
                            }


                        }
                    }
                }
            }

        } catch (Exception versException) {
            // Any parse failure or missing key in the branches above ends here, and the exception
            // text is shown to the user.
            versException.printStackTrace();
            dismissLoading();
            mainDelegate.alertDialog(Eform_Activity.this, versException.toString());
        }

    }

    @Override
    public void onError(String s, String s1) {
        dismissLoading();
        // Status "500" gets CONNECTION_ERROR3; every other failure gets CONNECTION_ERROR1.
        if (s1.equals("500")) {
            mainDelegate.alertDialog(Eform_Activity.this, getString(R.string.CONNECTION_ERROR3));
            return;
        } else {
            mainDelegate.alertDialog(Eform_Activity.this, getString(R.string.CONNECTION_ERROR1));
            return;
        }

    }

    private void showLoading() {
        if (rl_Loading.getVisibility() == View.GONE) {
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ends both loading indicators, the overlay and the swipe spinner, so it can be called after
     * any request no matter which indicator was started.
     */
    private void dismissLoading() {
        if (rl_Loading.getVisibility() == View.VISIBLE) {
            rl_Loading.setVisibility(View.GONE);
        }

        if (swipeView != null && swipeView.isRefreshing()) {
            swipeView.setRefreshing(false);
        }
    }


    /**
     * Supplies only the submission rows; the header rows come from the SimpleSectionedListAdapter
     * that wraps it. It reads the outer ArrayDigital directly, so a swap of that list takes effect
     * once a new adapter is set.
     */
    public class DigitalAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public DigitalAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getCount() {
            // Guards against the list being null, which gives zero rows.
            return ArrayDigital != null ? ArrayDigital.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Rows read ArrayDigital by index directly, so no item object is needed here.
            return null;
        }

        // Used as a lookup: returns the index of the item whose id equals position, or 982982982 if none
        @Override
        public long getItemId(int position) {
            // Answers only while the launching intent still has ID. Example: if ArrayDigital[2]
            // has id "57", getItemId(57) returns 2 and getItemId(58) returns 982982982; once
            // onPostExecute removes ID, every call returns 982982982.
            if (getIntent() != null && getIntent().hasExtra("ID")) {
                if (ArrayDigital != null) {
                    for (int i = 0; i < ArrayDigital.size(); i++) {
                        if (ArrayDigital.get(i).get("id").toString().equals("" + position)) {
                            return i;
                        }
                    }
                }
            }
            return 982982982;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int tmpPostion = position;
            // A new row is inflated on every call and convertView is not reused, so the holder
            // only groups this call's view lookups.
            convertView = mInflater.inflate(R.layout.list_digital, null);
            final ViewHolder holder = new ViewHolder();
            holder.tv_Status = (TextView) convertView.findViewById(R.id.tv_Status);
            holder.tv_Number = (TextView) convertView.findViewById(R.id.tv_Number);
            holder.tv_Name = (TextView) convertView.findViewById(R.id.tv_Name);
            holder.tv_Date = (TextView) convertView.findViewById(R.id.tv_Date);
            holder.tv_submitted_by = (TextView) convertView.findViewById(R.id.tv_submitted_by);
            holder.ll_content = convertView.findViewById(R.id.ll_content);
            holder.tv_Status.setTypeface(mainDelegate.getRegular());
            holder.tv_Number.setTypeface(mainDelegate.getRegular());
            holder.tv_Name.setTypeface(mainDelegate.getSemibold());
            holder.tv_Date.setTypeface(mainDelegate.getRegular());
            holder.tv_submitted_by.setTypeface(mainDelegate.getRegular());
            try {
                // Status text is tinted for Submitted, Rejected and Approved; any other status
                // keeps the layout's colour.
                if (ArrayDigital.get(tmpPostion).get("status").toString().equals("Submitted")) {
                    mainDelegate.function.setTextColor(Eform_Activity.this, holder.tv_Status, R.color.red);
                } else if (ArrayDigital.get(tmpPostion).get("status").toString().equals("Rejected")) {
                    mainDelegate.function.setTextColor(Eform_Activity.this, holder.tv_Status, R.color.green);
                } else if (ArrayDigital.get(tmpPostion).get("status").toString().equals("Approved")) {
                    mainDelegate.function.setTextColor(Eform_Activity.this, holder.tv_Status, R.color.orange);
                }
                holder.tv_Status.setText(ArrayDigital.get(tmpPostion).get("status").toString());
                holder.tv_Number.setText(ArrayDigital.get(tmpPostion).get("form_number").toString());
                holder.tv_Name.setText(ArrayDigital.get(tmpPostion).get("name").toString());
                // Converts created_at from "yyyy-MM-dd HH:mm:ss" to "dd MMM yyy h:mm a". Locales
                // that write the marker as "a.m." or "p.m." are normalised to AM and PM.
                String date = mainDelegate.function.parseDate(ArrayDigital.get(tmpPostion).get("created_at").toString(), "yyyy-MM-dd HH:mm:ss", "dd MMM yyy h:mm a").replaceAll("a.m.", "AM").replaceAll("p.m.", "PM");
                // Rows are shaded unread or white only when the read string exists; before it is
                // seeded, the layout's background stays.
                if (!mainDelegate.function.getData("Readed_MY_EFORM").equals("")) {
                    String myarry = mainDelegate.function.getData("Readed_MY_EFORM");
                    if (!myarry.contains("+" + ArrayDigital.get(tmpPostion).get("id").toString() + "+")) {
                        holder.ll_content.setBackgroundColor(getResources().getColor(R.color.unread));
                    } else {
                        holder.ll_content.setBackgroundColor(getResources().getColor(R.color.white));
                    }
                }
                // user holds JSON object text from which full_name is read; the "" default set by
                // ProcessTask hides the label.
                if (!ArrayDigital.get(tmpPostion).get("user").toString().equals("")) {
                    JSONObject jsonObject = new JSONObject(ArrayDigital.get(tmpPostion).get("user").toString());
                    holder.tv_submitted_by.setText("Submitted by : " + jsonObject.getString("full_name"));
                } else {
                    holder.tv_submitted_by.setVisibility(View.GONE);
                }
                holder.tv_Date.setText("Submitted on : " + date);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }

        class ViewHolder {
            TextView tv_Status, tv_Number, tv_Name, tv_Date, tv_submitted_by;
            LinearLayout ll_content;
        }
    }


    /**
     * Parses a cached MY_EFORM reply off the UI thread into local lists and hands them to the
     * fields in onPostExecute. It returns "DONE" when submissions were found, "NODATA" when none
     * matched, and null on a parse failure or missing Data.
     */
    private class ProcessTask extends AsyncTask<String, Void, String> {
        private String strDigital = "";
        private ArrayList arrayData = null;
        private ArrayList arrayHeader = null;


        /**
         * Runs on the calling thread and resets the outer strHeader, so header de-duplication
         * starts fresh for each parse.
         */
        public ProcessTask(String str) {
            strDigital = str;
            strHeader = "";
            arrayHeader = new ArrayList();
            arrayData = new ArrayList();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute already runs on the UI thread, where runOnUiThread executes the
            // runnable immediately.
            runOnUiThread(new Runnable() {
                public void run() {

                    showLoading();
                }
            });
        }

        @Override
        protected String doInBackground(String... strings) {
            try {

                // Resets the outer field; its final value comes from arrayHeader in onPostExecute.
                ArrayHeader = new ArrayList<SimpleSectionedListAdapter.Section>();
                HashMap mapData = null;
                JSONObject jsonObject = new JSONObject(strDigital);
                if (jsonObject.has("Data")) {
                    JSONArray jsonArray = new JSONArray(jsonObject.get("Data").toString());
                    JSONObject json_object = null;
                    JSONObject json_object1;
                    if (jsonArray.length() > 0) {

                        for (int i = 0; i < jsonArray.length(); i++) {
                            json_object1 = new JSONObject(jsonArray.getJSONObject(i).toString());
                            // Properties with an empty or missing name, or with no property_units,
                            // are skipped.
                            if (json_object1.has("property_name") && json_object1.get("property_name").toString().length() > 0) {
                                if (json_object1.has("property_units") && json_object1.get("property_units").toString().length() > 0) {
                                    JSONArray json_Type = new JSONArray(json_object1.get("property_units").toString());
                                    if (json_Type.length() > 0) {
                                        for (int K = 0; K < json_Type.length(); K++) {

                                            json_object = new JSONObject(json_Type.getJSONObject(K).toString());

                                            // Only the unit whose id equals strFrom_ID is
                                            // examined; units of other properties or units are
                                            // passed over.
                                            if (json_object.has("property_unit_id") && json_object.get("property_unit_id").toString().equals(strFrom_ID)) {
                                                if (json_object.has("unit_number")) {
                                                    // The first header goes to section 0, for example
                                                    // "Tower A(12)". A later unit with different header
                                                    // text is placed at position K, its index in
                                                    // property_units.
                                                    if (strHeader.equals("")) {
                                                        arrayHeader.add(new SimpleSectionedListAdapter.Section(0, json_object1.get("property_name").toString() + "(" + json_object.get("unit_number").toString() + ")"));
                                                        strHeader = json_object1.get("property_name").toString() + "(" + json_object.get("unit_number").toString() + ")";
                                                    } else if (!strHeader.equals(json_object1.get("property_name").toString() + "(" + json_object.get("unit_number").toString() + ")")) {
                                                        arrayHeader.add(new SimpleSectionedListAdapter.Section(K, json_object1.get("property_name").toString() + "(" + json_object.get("unit_number").toString() + ")"));
                                                        strHeader = json_object1.get("property_name").toString() + "(" + json_object.get("unit_number").toString() + ")";
                                                    }
                                                }


                                                if (json_object.has("eform_submissions") && json_object.get("eform_submissions").toString().length() > 0) {
                                                    JSONArray jsonarray_submissions = new JSONArray(json_object.get("eform_submissions").toString());
                                                    if (jsonarray_submissions.length() > 0) {
                                                        for (int r = 0; r < jsonarray_submissions.length(); r++) {
                                                            // Each submission becomes a map whose keys are all
                                                            // pre-set to "". A submission without user therefore
                                                            // stores user as "", and getView then hides the
                                                            // submitted-by label.
                                                            mapData = new HashMap();
                                                            JSONObject jsonData = new JSONObject(jsonarray_submissions.getJSONObject(r).toString());

                                                            mapData.put("id", "");
                                                            mapData.put("user", "");
                                                            if (jsonData.has("user") && jsonData.get("user").toString().length() > 0) {
                                                                mapData.put("user", jsonData.get("user").toString());
                                                            }
                                                            if (jsonData.has("id") && jsonData.get("id").toString().length() > 0) {
                                                                mapData.put("id", jsonData.get("id").toString());
                                                            }
                                                            mapData.put("form_locked", "");
                                                            if (jsonData.has("form_locked") && jsonData.get("form_locked").toString().length() > 0) {
                                                                mapData.put("form_locked", jsonData.get("form_locked").toString());
                                                            }

                                                            mapData.put("show_further_action", "");
                                                            if (jsonData.has("show_further_action") && jsonData.get("show_further_action").toString().length() > 0) {
                                                                mapData.put("show_further_action", jsonData.get("show_further_action").toString());
                                                            }
                                                            mapData.put("allow_edit_further_action", "");
                                                            if (jsonData.has("allow_edit_further_action") && jsonData.get("allow_edit_further_action").toString().length() > 0) {
                                                                mapData.put("allow_edit_further_action", jsonData.get("allow_edit_further_action").toString());
                                                            }

                                                            mapData.put("user_id", "");
                                                            if (jsonData.has("user_id") && jsonData.get("user_id").toString().length() > 0) {
                                                                mapData.put("user_id", jsonData.get("user_id").toString());
                                                            }

                                                            mapData.put("property_id", "");
                                                            if (jsonData.has("property_id") && jsonData.get("property_id").toString().length() > 0) {
                                                                mapData.put("property_id", jsonData.get("property_id").toString());
                                                            }
                                                            mapData.put("property_unit_id", "");
                                                            if (jsonData.has("property_unit_id") && jsonData.get("property_unit_id").toString().length() > 0) {
                                                                mapData.put("property_unit_id", jsonData.get("property_unit_id").toString());
                                                            }

                                                            mapData.put("form_id", "");
                                                            if (jsonData.has("form_id") && jsonData.get("form_id").toString().length() > 0) {
                                                                mapData.put("form_id", jsonData.get("form_id").toString());
                                                            }

                                                            mapData.put("form_number", "");
                                                            if (jsonData.has("form_number") && jsonData.get("form_number").toString().length() > 0) {
                                                                mapData.put("form_number", jsonData.get("form_number").toString());
                                                            }

                                                            mapData.put("message_id", "");
                                                            if (jsonData.has("message_id") && jsonData.get("message_id").toString().length() > 0) {
                                                                mapData.put("message_id", jsonData.get("message_id").toString());
                                                            }

                                                            mapData.put("configuration", "");
                                                            if (jsonData.has("configuration") && jsonData.get("configuration").toString().length() > 0) {
                                                                mapData.put("configuration", jsonData.get("configuration").toString());
                                                            }
                                                            mapData.put("status", "");
                                                            if (jsonData.has("status") && jsonData.get("status").toString().length() > 0) {
                                                                mapData.put("status", jsonData.get("status").toString());
                                                            }

                                                            mapData.put("created_at", "");
                                                            if (jsonData.has("created_at") && jsonData.get("created_at").toString().length() > 0) {
                                                                mapData.put("created_at", jsonData.get("created_at").toString());
                                                            }

                                                            mapData.put("name", "");
                                                            if (jsonData.has("name") && jsonData.get("name").toString().length() > 0) {
                                                                mapData.put("name", jsonData.get("name").toString());
                                                            }

                                                            // Submissions keep the order of the
                                                            // eform_submissions array.
                                                            arrayData.add(mapData);
                                                        }
                                                        // Returns as soon as the first unit matching
                                                        // strFrom_ID has at least one submission. The list
                                                        // therefore only ever holds that unit's submissions
                                                        // under its header at index 0. A matching unit with
                                                        // an empty submissions array does not stop the loop.
                                                        // If no unit qualifies, "NODATA" is returned.
                                                        return "DONE";
                                                    }

                                                }


                                            }
                                        }
                                    }
                                }
                            }

                        }
                    } else {
                        // "NODATA" is returned when "Data" is an empty array, and also when a
                        // non-empty array holds no matching submissions.
                        return "NODATA";
                    }
                    return "NODATA";
                }


            } catch (Exception versException) {
                versException.printStackTrace();


            }


            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissed before the null check, so the overlay also clears when parsing failed.
            dismissLoading();
            // Null covers a parse failure and a missing "Data" key. In both cases the old adapter,
            // the refresh button and the no-data label are left as they were.
            if (result == null) {
                return;
            }
            // The lists are swapped for NODATA too, so rows from an earlier parse disappear.
            ArrayHeader = arrayHeader;
            ArrayDigital = arrayData;
            // The refresh button is shown only when no submissions were found, and hidden again
            // once some are.
            if (result.equals("DONE")) {
                if (btn_Refresh.getVisibility() == View.VISIBLE) {
                    btn_Refresh.setVisibility(View.GONE);
                }
            } else {
                if (btn_Refresh.getVisibility() == View.GONE) {
                    btn_Refresh.setVisibility(View.VISIBLE);
                }
            }

            // The no-data label mirrors an empty list.
            if (ArrayDigital != null && ArrayDigital.size() == 0) {
                if (tv_nodata.getVisibility() == View.GONE) tv_nodata.setVisibility(View.VISIBLE);
            } else {
                if (tv_nodata.getVisibility() == View.VISIBLE) tv_nodata.setVisibility(View.GONE);
            }
            // A new adapter pair is built on every parse; setSections is given the headers before
            // the adapter is set on the list.
            mAdapter = new DigitalAdapter();
            SimpleSectionedListAdapter mSectionedAdapter = new SimpleSectionedListAdapter(Eform_Activity.this, mAdapter,
                    R.layout.list_item_header, R.id.header);
            mSectionedAdapter.setSections(ArrayHeader.toArray(new SimpleSectionedListAdapter.Section[0]));
            listDigital.setAdapter(mSectionedAdapter);
            // Opened with a specific submission id: jump straight to its content
            if (getIntent() != null && getIntent().hasExtra("ID")) {
                if (mAdapter == null) {
                    return;
                }
                if (ArrayDigital != null && ArrayDigital.size() > 0) {
                    try {
                        // ID is parsed as an int and looked up against each submission's id; a
                        // non-numeric ID throws and is caught below, so nothing opens.
                        int position = (int) mAdapter.getItemId(Integer.parseInt(getIntent().getStringExtra("ID")));
                        if (position == 982982982) {
                            return;
                        } else {
                            Intent i = new Intent(Eform_Activity.this, Eform_Content_Activity.class);
                            // getItemId returns an index into ArrayDigital itself, so no header
                            // offset is subtracted here, unlike in onItemClick.
                            i.putExtra("CONFIG", ArrayDigital.get(position).get("configuration").toString());
                            i.putExtra("show_further_action", ArrayDigital.get(position).get("show_further_action").toString());
                            i.putExtra("allow_edit_further_action", ArrayDigital.get(position).get("allow_edit_further_action").toString().equals("true") ? true : false);
                            i.putExtra("form_locked", ArrayDigital.get(position).get("form_locked").toString());
                            i.putExtra("PROPERTY_ID", ArrayDigital.get(position).get("property_id").toString());
                            i.putExtra("FORM_ID", ArrayDigital.get(position).get("form_id").toString());
                            i.putExtra("property_unit_id", ArrayDigital.get(position).get("property_unit_id").toString());
                            i.putExtra("id", ArrayDigital.get(position).get("id").toString());
                            i.putExtra("EDIT", "YES");
                            if (!mainDelegate.function.getData("Readed_MY_EFORM").equals("")) {
                                String myarry = mainDelegate.function.getData("Readed_MY_EFORM");
                                if (!myarry.contains("+" + ArrayDigital.get(position).get("id").toString() + "+")) {
                                    myarry = myarry + "+" + ArrayDigital.get(position).get("id").toString() + "+";
                                    mainDelegate.function.updateData("Readed_MY_EFORM", myarry);
                                }
                            }
                            startActivity(i);
                            // Removing ID stops later parses, such as a refresh on resume, from
                            // opening the same submission again, and makes getItemId stop
                            // matching.
                            getIntent().removeExtra("ID");
                            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
