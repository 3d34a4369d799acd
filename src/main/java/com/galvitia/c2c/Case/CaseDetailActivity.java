/*
 * Shows the defect items saved for one property unit and runs a case for that unit through the
 * server: it creates the case, posts each defect item with up to two saved photos, and then
 * submits the case. Values are read from and written to the delegate's key-value store, mostly
 * under keys built from the unit's property_unit_id or from the property and unit ids taken from
 * the Intent. Case creation and submission go through ZRService with this activity as listener, so
 * their replies arrive in onTaskDone. Defect items are posted on a worker thread under a network
 * token, and a one-second poll on the main Handler collects each reply and passes it to
 * processResponse. A reply that adds an item posts the next item, and after the last item the case
 * is submitted; a successful submission clears the unit's stored case data and closes the screen.
 */
package com.galvitia.c2c.Case;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.galvitia.c2c.R;
import com.galvitia.c2c.VacantPossession.VP_CreateDefecsActivity;
import com.galvitia.c2c.api.ZRListView;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives onTaskDone and onError for the ZRService requests it starts, which are the case
 * creation and case submission calls.
 */
public class CaseDetailActivity extends AppCompatActivity implements ZRService.OnTaskDoneListener {
    /**
     * Application object cast to AppDelegate. It holds the store, the database helper, the token,
     * the base link and the flags that are shared with other screens.
     */
    private AppDelegate mainDelegate = null;
    private TextView tv_Defect_Item_count,tv_subject,tv_type,tv_property;
    private Button btn_Submit;
    private ImageView img_Back,img_add;
    /**
     * The selected property unit's record, taken as the first element of the array that init
     * builds. Its property_id and property_unit_id are used to build every store key and request
     * body.
     */
    private JSONObject jsonObject_Content;
    /**
     * defecs_jsonArray is the list of saved defects that the adapter shows. Each entry is an
     * array: elements 0 to 2 carry a name, element 3 carries a description, and element 5, when
     * present, carries a unique value. jsonArray_defect_spsp holds the items in the form that is
     * posted to ADD_DEFECT_ITEM, in the same order, so index i in both arrays refers to the same
     * defect.
     */
    private JSONArray defecs_jsonArray,jsonArray_defect_spsp;
    private ZRListView list_defect;
    private Intent intent;
    private ProgressDialog pDialog;
    /**
     * Tokens for defect-item posts whose replies have not yet been collected. The worker thread
     * adds a token, and the poll removes it once it gets a result or an error.
     */
    private Vector vctNetworkToken;
    private Handler handler = null;
    /**
     * Index of the next entry in jsonArray_defect_spsp to post. Each successful item reply moves
     * it forward by one.
     */
    private int current_submit_defect = 0;
    private String CURRENT_PROPERTY_ID = "",CURRENT_UNIT_ID ="";
    private LinearLayout ll_noInternet;
    /**
     * bln_KillHandler stops the poll from rescheduling itself. bln_Remove makes Exit_Activity
     * delete the unit's saved photo rows before the screen closes.
     */
    private boolean bln_KillHandler = false,bln_Remove = false;
    private RelativeLayout rl_Loading;
    /**
     * Runs on the main thread each second until onStop sets bln_KillHandler. It checks every
     * pending token: NODATA leaves the token for the next tick, ERROR hides the overlay and shows
     * an alert, and any other result goes to processResponse. After ERROR or a result the token is
     * removed.
     */
    private Runnable NetworkUpdate = new Runnable() {
        @Override
        public void run() {
            if (!(bln_KillHandler)) {
                if (vctNetworkToken != null) {
                    for (int i = 0; i < vctNetworkToken.size(); i++) {
                        AppDelegate mainDelegate1 = (AppDelegate) getApplication();
                        // The response vector holds a status or body at index 0, and at index 1
                        // either the error text or the endpoint that processResponse matches on.
                        Vector response = mainDelegate1.function.networkPost.getResponse(vctNetworkToken.elementAt(i).toString());
                        if (response.elementAt(0).toString().equals("NODATA") || response.elementAt(0).toString().equals("ERROR")) {
                            if (response.elementAt(0).toString().equals("ERROR")) {
                                dismissLoading();
                                // A message that contains 500 gets the server-error text, and any
                                // other failure gets the general connection-error text. onError
                                // makes the same choice.
                                if (response.elementAt(1).toString().contains("500")) {
                                    mainDelegate1.alertDialog(CaseDetailActivity.this, getString(R.string.CONNECTION_ERROR3));
                                } else {
                                    mainDelegate1.alertDialog(CaseDetailActivity.this, getString(R.string.CONNECTION_ERROR1));
                                }
                                Log.v("NETWORKREQUEST", "FAIL:" + response.elementAt(1).toString());
                                vctNetworkToken.removeElementAt(i);
                            }
                        } else {
                            processResponse(response);
                            vctNetworkToken.removeElementAt(i);
                        }
                    }
                }
                // Reposts itself on every tick, even when nothing is pending, so replies are
                // picked up for as long as the activity has not been stopped.
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * True only when the Submit button started case creation. The REQUEST_CASE reply then goes on
     * to post items. It stays false when onResume starts the request.
     */
    private boolean blnContinue = false;
    /**
     * Database row ids of the two photos attached to the item being posted, read by the worker
     * thread. A value of -1 means no photo is waiting for deletion.
     */
    private int p_deleteID1 = -1,p_deleteID2 = -1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_case_detail);
        mainDelegate = ((AppDelegate) getApplication());
        mainDelegate.activity = this;
        rl_Loading = findViewById(R.id.rl_Loading);
        // An empty click listener makes the loading overlay consume taps, so nothing under it can
        // be pressed while a request runs.
        rl_Loading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // The Handler and the token vector must exist before init runs, because init posts
        // NetworkUpdate right away.
        handler = new Handler();
        vctNetworkToken = new Vector();
        init();
    }

    /**
     * Also called from onResume, so the record, the defect lists, the labels and the listeners are
     * rebuilt each time the screen returns. This picks up defects that were added or changed in
     * VP_CreateDefecsActivity.
     */
    private void init(){
        bln_KillHandler = false;
        // The property and unit ids from the Intent select the record below and form part of the
        // keys for the type, subject, category and case index. They stay empty when the extra is
        // missing.
        intent = getIntent();
        if (intent != null && intent.hasExtra("CURRENT_PROPERTY_ID")){
            CURRENT_PROPERTY_ID = intent.getStringExtra("CURRENT_PROPERTY_ID");
            CURRENT_UNIT_ID = intent.getStringExtra("CURRENT_UNIT_ID");
        }

        ll_noInternet = findViewById(R.id.ll_noInternet);
        // Restarts the poll after a stop. bln_KillHandler was cleared just above, so the runnable
        // keeps rescheduling itself.
        handler.post(NetworkUpdate);
        tv_Defect_Item_count = findViewById(R.id.tv_Defect_Item_count);
        tv_property = findViewById(R.id.tv_property);

        JSONObject jsonObject = null;
        // CURRENT_PROPERTY is the fallback. It is replaced only when MY_PROPERTY holds a record
        // that matches both ids. If MY_PROPERTY does not parse, the exception is caught and the
        // fallback is kept.
        String strJsonData = mainDelegate.function.getData("CURRENT_PROPERTY");
        try {
            jsonObject = new JSONObject(mainDelegate.function.getData("MY_PROPERTY"));
            if (jsonObject.has("Data")) {
                JSONArray jsonArray = new JSONArray(jsonObject.get("Data").toString());
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Both property_id and property_unit_id must match. For example, a match
                        // at index 3 of Data is wrapped as a one-element array, so the parsing
                        // below takes element 0 the same way it does for the fallback.
                        if (jsonArray.getJSONObject(i).getString("property_id").equals(CURRENT_PROPERTY_ID) &&
                                jsonArray.getJSONObject(i).getString("property_unit_id").equals(CURRENT_UNIT_ID)){
                            jsonObject = new JSONObject(jsonArray.getJSONObject(i).toString());
                            jsonArray = new JSONArray();
                            jsonArray.put(0,jsonObject);
                            strJsonData = jsonArray.toString();
                            break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An empty string here leaves jsonObject_Content as it was, and the later calls that read
        // it then throw into their catch blocks.
        if (!(strJsonData.equals(""))) {
            try {
                JSONArray jsonArray = new JSONArray(strJsonData);
                if (jsonArray.length() > 0) {
                    jsonObject_Content = new JSONObject(jsonArray.getJSONObject(0).toString());
                    // Saved defects are kept under "<property_unit_id>-defects". When the value is
                    // empty an empty array is used, so the length checks and the adapter count see
                    // zero rather than null.
                    String strDefect = mainDelegate.function.getData(jsonObject_Content.getString("property_unit_id") + "-defects");
                    if (!(strDefect.equals(""))) {
                        try {
                            defecs_jsonArray = new JSONArray(strDefect);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            defecs_jsonArray = new JSONArray("[]");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Shows unit_number. This runs even when the array was empty, in which case the
                // exception from the content record is caught below.
                tv_property.setText(jsonObject_Content.getString("unit_number"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Loads the API form of the items, or marks the photos for removal when none are stored,
        // before Submit can read jsonArray_defect_spsp.
        checkDefectData();

        list_defect = findViewById(R.id.list_defect);
        btn_Submit = findViewById(R.id.btn_Submit);
        // The case id is stored under "<property_unit_id>-cases". With no case yet, the case is
        // created and blnContinue lets the reply go on to post the items. When a case exists and
        // "current_submit_defect_1" is set, posting starts again from item 0. When that key is
        // empty, the case is submitted directly as long as there are items.
        btn_Submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainDelegate.function.isConnect(CaseDetailActivity.this)) {
                    try {
                        String strCase_ID = mainDelegate.function.getData(jsonObject_Content.getString("property_unit_id") + "-cases");
                        Log.w("CASE_ZR", "Case ID:" + mainDelegate.function.getData(jsonObject_Content.getString("property_unit_id") + "-cases"));
                        // Case creation is asynchronous. onTaskDone stores the returned case_id
                        // and then starts posting items, because blnContinue is set here.
                        if (strCase_ID.equals("")) { //一开始开Case
                            Log.w("CASE_ZR", "Create Case");
                            showLoading();
                            blnContinue = true;
                            request_request_case();
                        } else {   //不是第一次，开Defects
                            if (!mainDelegate.function.getData("current_submit_defect_1").equals("")) {
                                Log.w("CASE_ZR", "169");
                                // The index is reset here, so the branch just below always posts
                                // the first item whenever the list has any items.
                                current_submit_defect = 0;
                                if (jsonArray_defect_spsp != null) {
                                    // With an empty list there is nothing to post, so the case is
                                    // submitted at once. A null list means no items were ever
                                    // stored, and the user gets an alert instead.
                                    if (jsonArray_defect_spsp.length() == 0) { //没有数据

                                        //Submit Case
                                        showLoading();
                                        request_Submit_case();

                                    } else {
                                        if (current_submit_defect < jsonArray_defect_spsp.length()) { //还没提交
                                            //提交defect_item
                                            Log.w("CASE_ZR", "174:" + current_submit_defect);
                                            Log.w("CASE_ZR", "Data:" + jsonArray_defect_spsp.getJSONArray(current_submit_defect));
                                            showLoading();
                                            request_add_defect_item(jsonArray_defect_spsp.getJSONArray(current_submit_defect), current_submit_defect);
                                        } else { //提交完
                                            Log.w("CASE_ZR", "185");
                                            //Submit Case
                                            showLoading();
                                            request_Submit_case();
                                        }
                                    }
                                } else {
                                    mainDelegate.alertDialog(CaseDetailActivity.this, "No defects added.\nPlease add defect(s) in order to submit a case.");
                                }
                            } else {

                                Log.w("CASE_ZR", "210");
                                // This path submits without posting items first, and it needs at
                                // least one stored item. The connection is checked again even
                                // though the outer check has already passed.
                                if (jsonArray_defect_spsp != null && jsonArray_defect_spsp.length() > 0) {
                                    current_submit_defect = 0;
                                    if (mainDelegate.function.isConnect(CaseDetailActivity.this)) {
                                        showLoading();
                                        request_Submit_case();
                                    } else {
                                        mainDelegate.function.noConnection(CaseDetailActivity.this, 2);
                                    }
                                } else {
                                    mainDelegate.alertDialog1(CaseDetailActivity.this, "Alert", "No defects added.\nPlease add defect(s) in order to submit a case.", "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    mainDelegate.function.noConnection(CaseDetailActivity.this, 2);
                }
            }
        });

        tv_subject = findViewById(R.id.tv_subject);
        tv_type = findViewById(R.id.tv_type);
        // Type and subject are stored under keys that end with the property id followed by the
        // unit id. For example, property "12" with unit "7" reads "TYPE127".
        tv_type.setText(mainDelegate.function.getData("TYPE" + CURRENT_PROPERTY_ID + CURRENT_UNIT_ID));
        img_add = findViewById(R.id.img_add);
        tv_subject.setText(mainDelegate.function.getData("user_case_subject" + CURRENT_PROPERTY_ID + CURRENT_UNIT_ID));
        img_Back = findViewById(R.id.img_Back);
        // Every app variant other than COMMUDESK replaces the back and add icons with dark
        // versions.
        if (!mainDelegate.APP.equals("COMMUDESK")) {
            img_Back.setImageDrawable(ContextCompat.getDrawable(CaseDetailActivity.this, R.drawable.dark_back_btn2x));
            img_add.setImageDrawable(ContextCompat.getDrawable(CaseDetailActivity.this, R.drawable.ic_add_circle_outline_black_24dp));

        }
        img_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Exit_Activity();
            }
        });

        // The user needs create rights on DEFT_ITM_MGMT, and a unit can have at most 20 saved
        // defects. At 20 or more the editor is not opened.
        img_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainDelegate.ResidentACLsChecking(CaseDetailActivity.this, "DEFT_ITM_MGMT", "create")) {
                    if (defecs_jsonArray.length() >= 20){
                        mainDelegate.alertDialog(CaseDetailActivity.this,"Defect can not exceed 20");
                    }else {
                        try {
                            Intent intent = new Intent(CaseDetailActivity.this, VP_CreateDefecsActivity.class);
                            intent.putExtra("DATA", jsonObject_Content.toString());
                            intent.putExtra("TYPE", tv_type.getText().toString());
                            intent.putExtra("KEY", jsonObject_Content.getString("property_unit_id"));
                            intent.putExtra("CURRENT_PROPERTY_ID", CURRENT_PROPERTY_ID);
                            intent.putExtra("CURRENT_UNIT_ID", CURRENT_UNIT_ID);
                            intent.putExtra("Action", "create");
                            intent.putExtra("STATUS", "");

                            // CREATE_ID is the index the new defect will take: "0" when nothing is
                            // stored, otherwise the current count. For example, with three stored
                            // defects the new one gets "3".
                            if (mainDelegate.function.getData(jsonObject_Content.getString("property_unit_id") + "-defects").equals("")) {
                                intent.putExtra("CREATE_ID", "0");
                            } else {
                                intent.putExtra("CREATE_ID", "" + defecs_jsonArray.length());
                            }
                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    mainDelegate.alertDialog1(CaseDetailActivity.this, "Alert", getString(R.string.block), "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
            }
        });

        // Binds the list after the record and the defect array are loaded, because processData
        // reads jsonObject_Content to build its key.
        processData();
    }

    /**
     * Reloads the saved defects and binds a new Adapter along with an item-click handler. When
     * nothing is stored, the list and its handler are left as they were.
     */
    private void processData(){
        try {
            String strDefect = mainDelegate.function.getData(jsonObject_Content.getString("property_unit_id") + "-defects");
            if (!(strDefect.equals(""))) {
                try {
                    defecs_jsonArray = new JSONArray(strDefect);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Adapter adapter = new Adapter();
                list_defect.setAdapter(adapter);
                // Opening an item needs read rights. The list is read from the store again before
                // the entry at the tapped position is picked, so the editor gets the current data.
                list_defect.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (mainDelegate.ResidentACLsChecking(CaseDetailActivity.this, "DEFT_ITM_MGMT", "read")) {
                            String strDefect = "";
                            try {
                                strDefect = mainDelegate.function.getData(jsonObject_Content.getString("property_unit_id") + "-defects");
                                defecs_jsonArray = new JSONArray(strDefect);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                Intent intent = new Intent(CaseDetailActivity.this, VP_CreateDefecsActivity.class);
                                intent.putExtra("DATA", jsonObject_Content.toString());
                                intent.putExtra("ITEM_DATA", defecs_jsonArray.getJSONArray(position).toString());
                                intent.putExtra("KEY", jsonObject_Content.getString("property_unit_id"));
                                intent.putExtra("Action", "view");
                                intent.putExtra("CURRENT_PROPERTY_ID",CURRENT_PROPERTY_ID);
                                intent.putExtra("CURRENT_UNIT_ID",CURRENT_UNIT_ID);
                                intent.putExtra("STATUS", "view");
                                // The position is passed as CREATE_ID together with Action and
                                // STATUS "view", so the editor opens that entry for viewing.
                                intent.putExtra("CREATE_ID", "" + position);
                                startActivity(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            mainDelegate.alertDialog1(CaseDetailActivity.this, "Alert", getString(R.string.block), "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        }
                    }
                });
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * init runs on every resume, which also happens right after onCreate. The screen is kept on
     * while the activity is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        init();
        mainDelegate.sendFirebaseLogEvent("Case", "Case Details");
        // load_Case_details is a delegate flag that another screen sets. It is cleared before the
        // request, so only one creation is triggered. blnContinue is false, so the reply only
        // stores the case id.
        if (mainDelegate.load_Case_details && mainDelegate.function.isConnect(CaseDetailActivity.this)) {
            showLoading();
            mainDelegate.load_Case_details = false;
            blnContinue = false;
            request_request_case();
        }
    }
    /**
     * Shows one row per saved defect. It reads defecs_jsonArray directly, so a new array assigned
     * to that field shows up on the next layout pass.
     */
    public class Adapter extends BaseAdapter {

        /**
         * Also refreshes the counter label each time the list asks for its size. For example, five
         * items show "5/20" in black, and zero shows "0/20" in red.
         */
        @Override
        public int getCount() {
            if (defecs_jsonArray != null) {
                if (defecs_jsonArray.length() == 0){
                    tv_Defect_Item_count.setTextColor(getResources().getColor(R.color.red));
                }else {
                    tv_Defect_Item_count.setTextColor(getResources().getColor(R.color.black));
                }
                tv_Defect_Item_count.setText(defecs_jsonArray.length() + "/20");
                return defecs_jsonArray.length();
            } else {
                return 0;
            }
        }

        /**
         * getItem and getItemId both return the position, because rows are looked up by index in
         * defecs_jsonArray.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when the list passes one, and looks up the row's views again on every
         * call.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.list_vp_defects, null);
            }try {
                // A row needs at least three objects in its entry, each with a name. Otherwise the
                // JSONException is caught and the row keeps whatever text it already showed.
                JSONArray jsonArray = defecs_jsonArray.getJSONArray(position);
                ViewHolder_Defecs defecs = new ViewHolder_Defecs();
                defecs.ll_AorR = rowView.findViewById(R.id.ll_AorR);
                defecs.tv_name = rowView.findViewById(R.id.tv_name);
                defecs.status = rowView.findViewById(R.id.status);
                // position + 1 is worked out as a number before it is joined to the text. For
                // example, position 0 with names A, B and C shows "1 .A > B > C".
                defecs.tv_name.setText(position+1 + " ." +jsonArray.getJSONObject(0).getString("name") +" > " +
                        jsonArray.getJSONObject(1).getString("name") +" > " +
                        jsonArray.getJSONObject(2).getString("name"));
                // The approve/reject area and the status text are always hidden on this screen.
                defecs.ll_AorR.setVisibility(View.GONE);
                defecs.status.setVisibility(View.GONE);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return rowView;
        }

    }
    /**
     * Holds a row's views for a single getView call.
     */
    class ViewHolder_Defecs{
        LinearLayout ll_AorR;
        TextView tv_name,status;
    }

    /**
     * Sets the list's height to the measured height of all its rows, so it can sit inside a
     * scrolling parent without scrolling itself. Every row is inflated and measured with no size
     * limit. The result is the sum of the row heights plus one divider between each pair of rows:
     * for example, three rows of 100 with a divider of 2 give 304.
     */
    public static boolean setListViewHeightBasedOnItems(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        int totalItemsHeight = 0;
        for (int l=0;l<listAdapter.getCount();l++) {
            View listItem = listAdapter.getView(l, null, listView);

            listItem.measure(View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED));
            totalItemsHeight += listItem.getMeasuredHeight();
            Log.w("HEIGHT"+l, String.valueOf(totalItemsHeight));
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalItemsHeight + (listView.getDividerHeight() * (listAdapter.getCount()-1));
        listView.setLayoutParams(params);
        listView.requestLayout();
        return true;
    }

    //CCPOST
    private void processResponse(Vector vtResponse){
        // Handles the replies to defect-item posts that the poll passes in. Session errors lead to
        // logout. Otherwise index 1 of the vector names the endpoint, and an ADD_DEFECT_ITEM
        // success either posts the next item or submits the case. Any exception hides the overlay.
        try {
            JSONObject jsonResponse = new JSONObject(vtResponse.elementAt(0).toString());
            // A "noprocess" reply only closes the progress dialog when one is showing. Nothing
            // else is done with it.
            if (jsonResponse.has("noprocess")) {
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            } else {
                try{
                    JSONObject jsonResponse_Data = null;
                    if (jsonResponse.has("Data")) {
                        jsonResponse_Data = new JSONObject(vtResponse.elementAt(0).toString());
                        // AppData holds the server's own status, so a session error is looked for
                        // there before any endpoint handling.
                        if (jsonResponse_Data.has("AppData")) {
                            JSONObject jsonData = new JSONObject(jsonResponse_Data.getString("AppData"));
                            if (jsonData.has("error_code")) {
                                if (jsonData.get("error_code").toString().length() > 0) {
                                    // Error codes 22, 401 and 21 are treated as an ended session.
                                    // The stored login is cleared, the first server message is
                                    // shown (or Session_Expired when there is none), and logout
                                    // runs when the user taps OK.
                                    if (jsonData.get("error_code").toString().equals("22") || jsonData.get("error_code").toString().equals("401") || jsonData.get("error_code").toString().equals("21")) {

                                        mainDelegate.function.updateData("CCP_LOGIN", "");
                                        String Error_Message = "";
                                        if (jsonData.has("message")) {
                                            JSONArray msg_Array = new JSONArray(jsonData.get("message").toString());
                                            if (msg_Array.length() > 0) {
                                                Error_Message = msg_Array.get(0).toString();
                                            }
                                        }
                                        if (Error_Message.equals("")) {
                                            Error_Message = getString(R.string.Session_Expired);
                                        }
                                        mainDelegate.alertDialog1(CaseDetailActivity.this, "Alert", Error_Message, "OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                mainDelegate.processLogout(null, CaseDetailActivity.this);
                                            }
                                        });

                                        // Returning here skips the endpoint handling below for
                                        // session errors, even when there is no message.
                                        return;
                                    }


                                }

                            }
                        }


                        // The endpoint is matched by comparing index 1 with the path stored in
                        // htAppInfo under that key.
                        if (vtResponse.elementAt(1).toString().equals(mainDelegate.function.htAppInfo.get("SUNMIT_VP_CHECKLIST").toString())) {
                            JSONObject jsonData = new JSONObject(vtResponse.elementAt(0).toString());
                            if (jsonData.has("AppData")) {
                                jsonData = new JSONObject(jsonData.get("AppData").toString());
                                if (jsonData.has("status")) {
                                    String status = jsonData.get("status").toString();
                                    // A success on this endpoint only resets the item index. A
                                    // failure shows the first message, or an empty alert when the
                                    // message array is empty.
                                    if (status.equals("success")) {
                                        current_submit_defect = 0;
                                    } else {
                                        if (jsonData.has("message")) {
                                            JSONArray msg_Array = new JSONArray(jsonData.get("message").toString());
                                            if (msg_Array.length() > 0) {
                                                mainDelegate.alertDialog(CaseDetailActivity.this, msg_Array.get(0).toString());
                                            } else {
                                                mainDelegate.alertDialog(CaseDetailActivity.this, "");
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (vtResponse.elementAt(1).toString().equals(mainDelegate.function.htAppInfo.get("ADD_DEFECT_ITEM").toString())) {
                            // The reply to an item posted by request_add_defect_item.
                            JSONObject jsonData = new JSONObject(vtResponse.elementAt(0).toString());
                            if (jsonData.has("AppData")) {
                                jsonData = new JSONObject(jsonData.get("AppData").toString());
                                if (jsonData.has("status")) {
                                    String status = jsonData.get("status").toString();
                                    if (status.equals("success")) {
                                        // After a successful post, the photo rows that were sent
                                        // with this item are removed from t_Img, and each id goes
                                        // back to -1 so a later item does not remove them again.
                                        if (p_deleteID1 != -1) {
                                            mainDelegate.dbw.deleteDBwhere("t_Img", "p_id", p_deleteID1);
                                            p_deleteID1 = -1;
                                        }
                                        if (p_deleteID2 != -1) {
                                            mainDelegate.dbw.deleteDBwhere("t_Img", "p_id", p_deleteID2);
                                            p_deleteID2 = -1;
                                        }
                                        // Moves to the next item. For example, with three items,
                                        // the replies raise the index to 1 and 2, which post items
                                        // 1 and 2. At 3 the index reaches the length, and the case
                                        // is submitted.
                                        current_submit_defect = current_submit_defect + 1;
                                        Log.w("CASE_ZR", "597:" + current_submit_defect);
                                        if (jsonArray_defect_spsp.length() == 0 || current_submit_defect >= jsonArray_defect_spsp.length()) {
                                            if (mainDelegate.function.isConnect(CaseDetailActivity.this)) {
                                                showLoading();
                                                request_Submit_case();
                                            } else {
                                                dismissLoading();
                                                mainDelegate.function.noConnection(CaseDetailActivity.this, 2);
                                            }
                                        } else {
                                            // When a progress dialog is showing, it displays the
                                            // count so far. For example, "Please wait... 1/3"
                                            // after the first item.
                                            if (mainDelegate.function.isConnect(CaseDetailActivity.this)) {
                                                if (pDialog != null && pDialog.isShowing()) {
                                                    pDialog.setMessage("Please wait... " + current_submit_defect + "/" + jsonArray_defect_spsp.length());
                                                }
                                                showLoading();
                                                request_add_defect_item(jsonArray_defect_spsp.getJSONArray(current_submit_defect), current_submit_defect);
                                            } else {
                                                dismissLoading();
                                                mainDelegate.function.noConnection(CaseDetailActivity.this, 2);
                                            }
                                        }
                                    } else {
                                        // A failed item stops the sequence. The index is left
                                        // where it was, so Submit resets it to 0 before posting
                                        // again.
                                        dismissLoading();
                                        if (jsonData.has("message")) {
                                            JSONArray msg_Array = new JSONArray(jsonData.get("message").toString());
                                            if (msg_Array.length() > 0) {
                                                mainDelegate.alertDialog(CaseDetailActivity.this, msg_Array.get(0).toString());
                                            } else {
                                                mainDelegate.alertDialog(CaseDetailActivity.this, "");
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }
                }


                catch (Exception e){
                    e.printStackTrace();
                    dismissLoading();
                }
            }
        }catch (Exception e){
            e.printStackTrace();

            dismissLoading();
        }
    }
    /**
     * Asks the server to open a case for this unit, sending its category, the subject as shown on
     * screen and the stored case index. With an empty TOKEN nothing is sent.
     */
    private void request_request_case(){
        if (!mainDelegate.TOKEN.equals("")) {
            try {
                JSONObject jsonDataIn = new JSONObject();
                jsonDataIn.put("api_token", mainDelegate.TOKEN);
                jsonDataIn.put("property_id", jsonObject_Content.getString("property_id"));
                jsonDataIn.put("property_unit_id", jsonObject_Content.getString("property_unit_id"));
                jsonDataIn.put("category",mainDelegate.function.getData("user_case_category" + CURRENT_PROPERTY_ID + CURRENT_UNIT_ID));
                jsonDataIn.put("subject",tv_subject.getText().toString());
                jsonDataIn.put("case_unique",mainDelegate.function.getData("user_case_index" + CURRENT_PROPERTY_ID + CURRENT_UNIT_ID));
                // The request key is the REQUEST_CASE path, and onTaskDone compares it with the
                // same htAppInfo entry to choose the handler.
                ZRService request = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("REQUEST_CASE").toString(), jsonDataIn, CaseDetailActivity.this);
                request.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Posts one defect item on a worker thread, with pos indexing both defecs_jsonArray and the
     * saved photos. The reply is not returned here. It arrives through the poll under the token
     * created first, and processResponse then moves to the next item.
     */
    private void request_add_defect_item(final JSONArray jsonArray , final int pos) {
        if (!mainDelegate.TOKEN.equals("")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The token is added to the vector before the post, so the poll already
                        // knows about the request when its reply comes back.
                        String strTOKEN = mainDelegate.function.networkPost.createNetworkToken();
                        vctNetworkToken.add(strTOKEN);
                        JSONObject jsonDataIn = new JSONObject();
                        jsonDataIn.put("api_token", mainDelegate.TOKEN);
                        jsonDataIn.put("property_id", jsonObject_Content.getString("property_id"));
                        jsonDataIn.put("property_unit_id", jsonObject_Content.getString("property_unit_id"));
                        // Uses the case id stored when case creation succeeded, so case creation
                        // must finish before any item is posted.
                        jsonDataIn.put("case_id", mainDelegate.function.getData(jsonObject_Content.getString("property_unit_id") + "-cases"));
                        jsonDataIn.put("defect_type",jsonArray);
                        // defect_unique is sent only when the saved entry has at least six
                        // elements. The remark always comes from element 3's description.
                        if (defecs_jsonArray.getJSONArray(pos).length() >= 6)
                        jsonDataIn.put("defect_unique", defecs_jsonArray.getJSONArray(pos).getString(5));
                        jsonDataIn.put("remark", defecs_jsonArray.getJSONArray(pos).getJSONObject(3).getString("description"));
                        // the API token is kept out of the log
                        JSONObject jsonLog = new JSONObject(jsonDataIn.toString());
                        jsonLog.remove("api_token");
                        Log.w("CASE_ZR", "JSON Data:" + jsonLog);

                        // Photos are looked up by folder and position. The "-defects_api_image2"
                        // folder goes into slot 1 and "-defects_api_image" into slot 0. The arrays
                        // have two slots when the second photo exists and one slot otherwise.
                        Bitmap[] images = null;
                        String[] imageKey = null;
                        Cursor cursor = mainDelegate.dbw.readDBwhere("t_Img", "folder_name", jsonObject_Content.getString("property_unit_id") + "-defects_api_image2","position",pos);
                        boolean hasData1 = false,hasData2 = false;
                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            hasData1 = true;
                            // For example, if only the second photo exists, the arrays have length
                            // 2 and slot 0 stays null. If only the first exists, they have length
                            // 1.
                            images = new Bitmap[2];
                            imageKey = new String[2];
                            p_deleteID2 = cursor.getInt(cursor.getColumnIndex("p_id"));
                            byte[] UploadedImage = cursor.getBlob(cursor.getColumnIndex("ImageData"));
                            images[1] = BitmapFactory.decodeByteArray(UploadedImage, 0, UploadedImage.length);
                            imageKey[1] = "attachments[1]";
                        }
                        cursor.close();
                        if (!hasData1) {
                            images = new Bitmap[1];
                            imageKey = new String[1];
                        }
                        // The row ids are recorded in p_deleteID1 and p_deleteID2 so that
                        // processResponse can delete those rows after the server accepts the item.
                        cursor = mainDelegate.dbw.readDBwhere("t_Img", "folder_name", jsonObject_Content.getString("property_unit_id") + "-defects_api_image","position",pos);
                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            p_deleteID1 = cursor.getInt(cursor.getColumnIndex("p_id"));
                            byte[] UploadedImage = cursor.getBlob(cursor.getColumnIndex("ImageData"));
                            images[0] = BitmapFactory.decodeByteArray(UploadedImage, 0, UploadedImage.length);
                            imageKey[0] = "attachments[0]";
                            hasData2 = true;
                        }
                        cursor.close();

                        // Photos go through the image post and items without photos through the
                        // plain post. Both carry the token that the poll checks.
                        if (hasData1 || hasData2) {
                            mainDelegate.function.networkPost.postMethod_Image(mainDelegate.LINK, mainDelegate.function.htAppInfo.get("ADD_DEFECT_ITEM").toString(), jsonDataIn, images, imageKey, strTOKEN);
                        } else {
                            mainDelegate.function.networkPost.postMethod(mainDelegate.LINK, mainDelegate.function.htAppInfo.get("ADD_DEFECT_ITEM").toString(), jsonDataIn, strTOKEN);
                        }

                    } catch (final Exception e) {
                        e.printStackTrace();
                        // Nothing was posted, so no reply will reach the poll: the overlay is
                        // dismissed and the error shown here, on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoading();
                                mainDelegate.alertDialog(CaseDetailActivity.this, e.toString());
                            }
                        });
                    }
                }
            }).start();
        }
    }
    /**
     * Asks the server to submit the unit's stored case. The reply comes back to onTaskDone under
     * the SUBNIT_CASE path.
     */
    private void request_Submit_case(){
        if (!mainDelegate.TOKEN.equals("")) {
            try {
                JSONObject jsonDataIn = new JSONObject();
                jsonDataIn.put("api_token", mainDelegate.TOKEN);
                jsonDataIn.put("case_id", mainDelegate.function.getData(jsonObject_Content.getString("property_unit_id") + "-cases"));
                ZRService request = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("SUBNIT_CASE").toString(), jsonDataIn, CaseDetailActivity.this);
                request.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the keep-screen-on flag that onResume set.
     */
    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the poll while the activity is not visible. init clears the flag and starts the
        // poll again on the next resume.
        bln_KillHandler = true;
        if (handler != null){
            handler.removeCallbacks(NetworkUpdate);
        }
    }

    /**
     * Handles replies to requests made through ZRService. The overlay is hidden first, and a
     * request that is passed on shows it again. A top-level "error" field, a session error code
     * and the two known endpoints are each handled in turn.
     */
    @Override
    public void onTaskDone(String key, String resp) {
        dismissLoading();
        try {
            JSONObject jsonResponse = new JSONObject(resp);
            // A "noprocess" reply is ignored.
            if (jsonResponse.has("noprocess")) { //CCPOST无数据
            } else {
                // A top-level "error" text is shown in a dialog that can only be closed with OK.
                if (jsonResponse.has("error")) { //通用错误信息
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(CaseDetailActivity.this);
                    builder.setTitle("Alert");
                    builder.setCancelable(false);
                    builder.setMessage(jsonResponse.get("error").toString());
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                } else {
                    if (jsonResponse.has("Data")) {
                        JSONObject jsonResponse_Data = new JSONObject(resp);
                        if (jsonResponse_Data.has("AppData")) {

                            JSONObject jsonData = new JSONObject(jsonResponse_Data.getString("AppData"));

                            if (jsonData.has("error_code")) {
                                if (jsonData.get("error_code").toString().length() > 0) {
                                    // The same session-error rule as in processResponse: codes 22,
                                    // 401 and 21 clear the login and log out after the alert.
                                    if (jsonData.get("error_code").toString().equals("22") || jsonData.get("error_code").toString().equals("401") || jsonData.get("error_code").toString().equals("21")) {

                                        mainDelegate.function.updateData("CCP_LOGIN", "");
                                        String Error_Message = "";
                                        if (jsonData.has("message")) {
                                            JSONArray msg_Array = new JSONArray(jsonData.get("message").toString());
                                            if (msg_Array.length() > 0) {
                                                Error_Message = msg_Array.get(0).toString();
                                            }
                                        }
                                        if (Error_Message.equals("")) {
                                            Error_Message = getString(R.string.Session_Expired);
                                        }
                                        mainDelegate.alertDialog1(CaseDetailActivity.this, "Alert", Error_Message, "OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                mainDelegate.processLogout(null, CaseDetailActivity.this);
                                            }
                                        });

                                        return;
                                    }


                                }

                            }


                            if (key.equals(mainDelegate.function.htAppInfo.get("REQUEST_CASE").toString())) {
                                JSONObject jsonObject_Data = new JSONObject(resp);
                                if (jsonObject_Data.has("AppData")) {
                                    jsonObject_Data = new JSONObject(jsonObject_Data.get("AppData").toString());
                                    if (jsonObject_Data.has("status")) {
                                        String status = jsonObject_Data.get("status").toString();
                                        if (status.equals("success")) { //成功
                                            Log.w("CASE_ZR", "REQUEST CASE SUCCESS");
                                            // The new case_id from the reply's Data is stored
                                            // under "<property_unit_id>-cases". Item posts and
                                            // case submission read it from there.
                                            mainDelegate.function.updateData(jsonObject_Content.getString("property_unit_id") + "-cases",new JSONObject(resp).getJSONObject("Data").getString("case_id"));
                                            // Reloads the API item list so that the checks below
                                            // see the current items.
                                            checkDefectData();

                                            // A null list means there are no items to post after
                                            // the case is created. A request from the resume path
                                            // (blnContinue false) only creates the case; the items
                                            // are posted when Submit is tapped.
                                            if (jsonArray_defect_spsp == null || !blnContinue) {
                                                //0項ADD ITEM
                                                return;
                                            }

                                            if (mainDelegate.function.isConnect(CaseDetailActivity.this)) {
                                                showLoading();
                                                Log.d("CASE_ZR", "Submit Index: " + current_submit_defect);

                                                // The upload starts at the current index, and each
                                                // success in processResponse posts the next one.
                                                // With no item left to post, the case is submitted
                                                // directly, as the Submit button does.
                                                if (current_submit_defect < jsonArray_defect_spsp.length()) {
                                                    request_add_defect_item(jsonArray_defect_spsp.getJSONArray(current_submit_defect), current_submit_defect);
                                                } else {
                                                    request_Submit_case();
                                                }

                                            } else {
                                                mainDelegate.function.noConnection(CaseDetailActivity.this, 2);
                                            }
                                        } else { //失败

                                            // On failure the first server message is shown, or an
                                            // empty alert when the array is empty.
                                            if (jsonObject_Data.has("message")) {
                                                JSONArray msg_Array = new JSONArray(jsonObject_Data.get("message").toString());
                                                if (msg_Array.length() > 0) {
                                                    mainDelegate.alertDialog(CaseDetailActivity.this, msg_Array.get(0).toString());
                                                } else {
                                                    mainDelegate.alertDialog(CaseDetailActivity.this, "");
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (key.equals(mainDelegate.function.htAppInfo.get("SUBNIT_CASE").toString())) {
                                // A successful submission ends the case for this unit.
                                JSONObject jsonObject_Data = new JSONObject(resp);
                                if (jsonObject_Data.has("AppData")) {
                                    jsonObject_Data = new JSONObject(jsonObject_Data.get("AppData").toString());
                                    if (jsonObject_Data.has("status")) {
                                        String status = jsonObject_Data.get("status").toString();
                                        if (status.equals("success")) { //成功
                                            //还原变量
                                            mainDelegate.function.updateData("current_submit_defect_1", "");
                                            // Clears the submit state, the photo folders, the case
                                            // id, the subject, the category, the case index and
                                            // the saved defects, so the next case for this unit
                                            // starts with nothing stored.
                                            mainDelegate.function.updateData("current_submit_defect", "");
                                            mainDelegate.function.updateData(jsonObject_Content.getString("property_unit_id") + "-defects_api_image","");
                                            mainDelegate.function.updateData(jsonObject_Content.getString("property_unit_id") + "-defects_api_image2","");
                                            mainDelegate.function.updateData(jsonObject_Content.getString("property_unit_id") + "-cases", "");
                                            // bln_SubmitDefect tells other screens that a
                                            // defect_rectification case was just submitted.
                                            if (mainDelegate.function.getData("user_case_category" + CURRENT_PROPERTY_ID + CURRENT_UNIT_ID).equals("defect_rectification")){
                                                mainDelegate.bln_SubmitDefect = true;
                                            }
                                            mainDelegate.function.updateData("user_case_subject" + CURRENT_PROPERTY_ID + CURRENT_UNIT_ID,"");
                                            mainDelegate.function.updateData("user_case_category" + CURRENT_PROPERTY_ID + CURRENT_UNIT_ID,"");
                                            mainDelegate.function.updateData("user_case_index" + CURRENT_PROPERTY_ID + CURRENT_UNIT_ID,"");
                                            mainDelegate.function.updateData(jsonObject_Content.getString("property_unit_id") + "-defects","");
                                            // bln_caseRefresh and strDefect_Msg are read by other
                                            // screens. The first server message is stored for them
                                            // to show.
                                            mainDelegate.bln_caseRefresh = true;
                                            if (jsonObject_Data.has("message") && !(jsonObject_Data.get("message").toString().equals(""))) {
                                                JSONArray msg_Array = new JSONArray(jsonObject_Data.get("message").toString());
                                                if (msg_Array.length() > 0) {
                                                    mainDelegate.strDefect_Msg = msg_Array.get(0).toString();
                                                }
                                            }
                                            // Setting bln_Remove makes Exit_Activity delete the
                                            // unit's photo rows before closing. CreateCaseActivity
                                            // is closed as well when its static reference is set.
                                            bln_Remove = true;
                                            Exit_Activity();
                                            if (CreateCaseActivity.self != null) {
                                                CreateCaseActivity.self.finish();
                                            }
                                        } else { //失败
                                            dismissLoading();
                                            if (jsonObject_Data.has("message")) {
                                                JSONArray msg_Array = new JSONArray(jsonObject_Data.get("message").toString());
                                                if (msg_Array.length() > 0) {
                                                    mainDelegate.alertDialog(CaseDetailActivity.this, msg_Array.get(0).toString());
                                                } else {
                                                    mainDelegate.alertDialog(CaseDetailActivity.this, "");
                                                }
                                            }
                                        }
                                    }
                                }

                            }

                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any parse or store error is shown to the user as the exception text.
            e.printStackTrace();
            dismissLoading();
            mainDelegate.alertDialog(CaseDetailActivity.this, e.toString());
        }
    }

    /**
     * A 500 code gets the server-error text, and anything else gets the general connection-error
     * text.
     */
    @Override
    public void onError(String key, String error_code) {
        dismissLoading();
        // Compares the whole code with "500", unlike the poll, which checks whether the message
        // contains "500".
        if (error_code.equals("500")) {
            mainDelegate.alertDialog(CaseDetailActivity.this, getString(R.string.CONNECTION_ERROR3));
        } else {
            mainDelegate.alertDialog(CaseDetailActivity.this, getString(R.string.CONNECTION_ERROR1));
        }
    }

    /**
     * Shows the overlay only when it is hidden, so repeated calls during a chain of requests have
     * no further effect.
     */
    private void showLoading() {
        if (rl_Loading != null && rl_Loading.getVisibility() == View.GONE) {
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the overlay, and also closes the progress dialog when one is showing.
     */
    private void dismissLoading() {
        if (rl_Loading != null && rl_Loading.getVisibility() == View.VISIBLE) {
            rl_Loading.setVisibility(View.GONE);
        }
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }
    /**
     * With nothing stored under "<property_unit_id>-defects_api", the photos are marked for
     * deletion on exit. Otherwise that JSON becomes the list of items Submit will post.
     */
    private void checkDefectData(){
        try {
            if (mainDelegate.function.getData(jsonObject_Content.getString("property_unit_id") + "-defects_api").equals("")) { //如果無Defect，就刪除圖片
                bln_Remove = true;
            } else {
                jsonArray_defect_spsp = new JSONArray(mainDelegate.function.getData(jsonObject_Content.getString("property_unit_id") + "-defects_api"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Handles the hardware back key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) { //處理實體鍵
        // Back goes through Exit_Activity, so photo cleanup and the slide-out animation also
        // happen here. Other keys return false.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            Exit_Activity();
            return true;
        }
        return false;
    }

    /**
     * Closes the screen, first deleting the unit's saved photo rows from both folders when
     * bln_Remove is set. The flag is cleared first so the deletion runs only once.
     */
    private void Exit_Activity() {
        try {
            // A failure here, such as a missing content record, is caught, so finish still runs.
            if (bln_Remove) {
                bln_Remove = false;
                Log.d("BITMAL_ZR", "Delete Photo");
                mainDelegate.dbw.deleteDBwhere("t_Img", "folder_name", jsonObject_Content.getString("property_unit_id") + "-defects_api_image");
                mainDelegate.dbw.deleteDBwhere("t_Img", "folder_name", jsonObject_Content.getString("property_unit_id") + "-defects_api_image2");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Slides the screen out to the right after finishing.
        finish();
        overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
    }

}
