/*
 * Shows the digital form applications for the user's currently selected property unit as a
 * sectioned list with pull-to-refresh. processProperty first reads the chosen unit id from the
 * CURRENT_PROPERTY store. processData then reads the cached JSON reply under MY_DIGITAL, keeps
 * only units matching that id, flattens each application into a string map in ArrayDigital, and
 * wraps DigitalAdapter in a SimpleSectionedListAdapter with a header per unit. If the cache is
 * empty, the user swipes, or onResume finds the shared Refresh_Digital flag set, requestMyDigital
 * calls the API, and onTaskDone stores a successful reply and runs processData again. Tapping a
 * row, or an "ID" extra in the launching intent, opens Digital_Content_Activity for that entry.
 */
package com.galvitia.c2c.Content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.galvitia.c2c.api.ZRService.OnTaskDoneListener;
import com.galvitia.c2c.utils.AppDelegate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import dev.dworks.libs.astickyheader.SimpleSectionedListAdapter;
import dev.dworks.libs.astickyheader.SimpleSectionedListAdapter.Section;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own click listener, list item listener and API callback, so onClick,
 * onItemClick, onTaskDone and onError all read and change the same fields below.
 */
public class Digital_Activity extends AppCompatActivity implements OnClickListener, OnItemClickListener, OnTaskDoneListener {
    /** Declare Variable */
    private RelativeLayout rl_TopBar,rl_Loading;
    /**
     * Back icon in the top bar; init swaps its drawable unless the delegate's APP value is
     * "COMMUDESK".
     */
    private ImageView img_Back;
    private ListView listDigital;
    private Button btn_Refresh,btn_Form;
    /**
     * Pull-to-refresh container around the list; its spinner also stands for a running request and
     * is stopped in dismissLoading.
     */
    private SwipeRefreshLayout swipeView;

    private AppDelegate mainDelegate;
    /**
     * Stays null until processData finds at least one matching unit with applications, so the
     * intent "ID" handling only runs when there is something to open.
     */
    private DigitalAdapter mAdapter;
    /**
     * One map per application, holding string values for a fixed set of keys. Row positions in
     * DigitalAdapter are indexes into this list, and the click handlers read the same maps to
     * build the next screen's extras.
     */
    private ArrayList<HashMap> ArrayDigital;
    /**
     * Section headers handed to the sectioned adapter, one per distinct
     * "property_name(unit_number)" title met while scanning.
     */
    private ArrayList<Section> ArrayHeader;
    /**
     * strHeader holds the last header title added, so an identical title is not added twice in a
     * row. strFrom_ID is the unit id that processData filters on; it stays "" if no current
     * property is stored.
     */
    private String strHeader = "", strFrom_ID = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.digital_activity);

        // Registers this screen as the delegate's current activity before any other setup, so code
        // holding the delegate can reach it.
        mainDelegate = ((AppDelegate)getApplication());
        mainDelegate.activity = Digital_Activity.this;

        // Cleared here and recreated in init, so processData always starts from empty lists and a
        // null adapter.
        ArrayDigital = null;
        ArrayHeader = null;
        mAdapter = null;

        init();

        // Reports the screen view to analytics under the "eforms" name, after the list has been
        // set up.
        mainDelegate.sendAnalyticsTraker(this,"eforms");
    }


    private void init() {
        rl_Loading = findViewById(R.id.rl_Loading);
        // Clicks on the loading overlay reach onClick, which has no branch for its id, so they do
        // nothing further. The same holds for the top bar below.
        rl_Loading.setOnClickListener(this);
        btn_Refresh = findViewById(R.id.btn_Refresh);
        img_Back = findViewById(R.id.img_Back);
        if(!mainDelegate.APP.equals("COMMUDESK")){
            img_Back.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.dark_back_btn2x));
        }
        img_Back.setOnClickListener(this);
        rl_TopBar = findViewById(R.id.rl_TopBar);
        rl_TopBar.setOnClickListener(this);
        btn_Form = findViewById(R.id.btn_Form);
        btn_Form.setOnClickListener(this);

        /**SwipeRefreshLayout*/
        swipeView = findViewById(R.id.swipeView);
        swipeView.setColorSchemeResources(R.color.colorPrimary1);
        // A swipe while offline only stops the spinner and sends no request. When online, the
        // spinner is kept on until onTaskDone or onError calls dismissLoading.
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                boolean connected = mainDelegate.function.isConnect(Digital_Activity.this);
                if (connected) {
                    if(!swipeView.isRefreshing()) {
                        swipeView.setRefreshing(true);
                    }
                    requestMyDigital();
                } else {
                    if(swipeView.isRefreshing()) {
                        swipeView.setRefreshing(false);
                    }
                }
            }
        });

        /**ListView*/
        listDigital = findViewById(R.id.listDigital);
        listDigital.setOnItemClickListener(this);
        listDigital.requestLayout();
        // Pull-to-refresh is enabled only while the list shows its very first row fully at the
        // top. For example, first visible item 0 with a child top of -12 disables it, so scrolling
        // up inside the list does not trigger a refresh.
        listDigital.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) {
                // An empty list, with no children, counts as top 0, so the swipe stays enabled
                // when there is nothing to show.
                int top = (listDigital == null || listDigital.getChildCount() == 0)
                        ? 0 : listDigital.getChildAt(0).getTop();
                swipeView.setEnabled(firstVisibleItem == 0 && top >= 0);
            }
        });

        // The lists must exist before processData, which clears and refills them.
        ArrayHeader = new ArrayList<Section>();
        ArrayDigital = new ArrayList<HashMap>();

        mainDelegate.sendFirebaseLogEvent("Digital Activity Page", "Digitial Activity Page");

        // processProperty runs first because processData filters units by the strFrom_ID it sets.
        processProperty();
        processData();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list holds section header rows, and the first header sits at position 0, so a row's
        // data index is taken as position - 1. For example, tapping list position 1 opens
        // ArrayDigital entry 0. Tapping the header itself gives index -1; the get throws and the
        // catch only prints it.
        try{
            Intent intent = new Intent(this,Digital_Content_Activity.class);
            intent.putExtra("CONFIG", ArrayDigital.get(position - 1).get("configuration").toString());
            intent.putExtra("show_further_action", ArrayDigital.get(position - 1).get("show_further_action").toString());
            // allow_edit_further_action is passed as a boolean that is true only for the exact
            // string "true". The other fields are passed as strings, with "" where the reply
            // lacked them.
            intent.putExtra("allow_edit_further_action", ArrayDigital.get(position - 1).get("allow_edit_further_action").toString().equals("true"));
            intent.putExtra("form_locked", ArrayDigital.get(position - 1).get("form_locked").toString());
            intent.putExtra("PROPERTY_ID", ArrayDigital.get(position - 1).get("property_id").toString());
            intent.putExtra("FORM_ID", ArrayDigital.get(position - 1).get("form_id").toString());
            intent.putExtra("property_unit_id", ArrayDigital.get(position - 1).get("property_unit_id").toString());
            intent.putExtra("id", ArrayDigital.get(position - 1).get("id").toString());
            intent.putExtra("EDIT", "YES");
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onClick(View v) {
        // Only the back icon and the form button are handled here. Any other registered view falls
        // through with no effect.
        int id = v.getId();
        if (id == R.id.img_Back) {
            Exit_Activity();
        } else if (id == R.id.btn_Form) {
            // Opens the create-form screen. Coming back only reloads the list if something sets
            // the delegate's Refresh_Digital flag, which onResume checks.
            startActivity(new Intent(this, Digital_Create_Activity.class));
            overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        // The shared Refresh_Digital flag is cleared only after a request is actually sent. When
        // offline it stays set, so the next resume tries again.
        if(mainDelegate.Refresh_Digital) {
            boolean connected = mainDelegate.function.isConnect(Digital_Activity.this);
            if (connected) {
                if(swipeView != null) {
                    if(!swipeView.isRefreshing()) {
                        swipeView.setRefreshing(true);
                    }
                }
                requestMyDigital();
                mainDelegate.Refresh_Digital = false;
            }
        }

    }


    private void processProperty() {
        // Takes the first element of the stored array. For example, a stored value of
        // [{"property_unit_id":"57"}] sets strFrom_ID to "57", and any further elements are
        // ignored.
        String strCurrProperty = mainDelegate.function.getData("CURRENT_PROPERTY");
        // The stored value is parsed only when it is not empty. Parse failures leave strFrom_ID
        // unchanged.
        if(!strCurrProperty.equals("")) {
            try {
                JSONArray jsonCurrProPropertiesArray = new JSONArray(strCurrProperty);
                if (jsonCurrProPropertiesArray.length() > 0) {
                    JSONObject jsonTemp = new JSONObject(jsonCurrProPropertiesArray.getJSONObject(0).toString());
                    if (jsonTemp.has("property_unit_id")) {
                        strFrom_ID = jsonTemp.get("property_unit_id").toString();
                    }
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }


    private void processData() {
        // The list is always built from the cached MY_DIGITAL reply, never straight from a network
        // response. onTaskDone stores the reply first and then calls this method again.
        String strMyDigital = mainDelegate.function.getData("MY_DIGITAL");
        // With no cache, the method fetches if online and shows the full-screen loader. Offline,
        // it hands off to the delegate's no-connection handling, and the list stays empty.
        if(strMyDigital.equals("")) {//No data for "MY_DIGITAL"
            boolean connected = mainDelegate.function.isConnect(Digital_Activity.this);
            if (connected) {
                showLoading();
                requestMyDigital();
            } else {
                mainDelegate.function.noConnection(Digital_Activity.this, 2);
            }
        }else {
            try{
                JSONObject jsonMyDigital = new JSONObject(strMyDigital);
                // A cached reply without a top-level "Data" key builds nothing and leaves the
                // Refresh button as it is.
                if(jsonMyDigital.has("Data")) {
                    JSONArray jsonPropertiesArray = new JSONArray(jsonMyDigital.get("Data").toString());
                    if (jsonPropertiesArray.length() > 0) {
                        // Everything from an earlier run is reset before scanning, so a refreshed
                        // reply replaces the list rather than adding to it.
                        strHeader = "";
                        ArrayDigital.clear();
                        ArrayHeader.clear();
                        // The old adapter is detached before rebuilding, so the list never draws
                        // from the maps while they are being cleared.
                        listDigital.setAdapter(null);
                        mAdapter = null;
                        for (int i = 0; i < jsonPropertiesArray.length(); i++) {
                            JSONObject jsonObjProperty = new JSONObject(jsonPropertiesArray.getJSONObject(i).toString());
                            // Properties without a non-empty name are skipped as a whole, since
                            // the name is needed for the header title.
                            if (jsonObjProperty.has("property_name") && jsonObjProperty.get("property_name").toString().length() > 0) {
                                if (jsonObjProperty.has("property_units") && jsonObjProperty.get("property_units").toString().length() > 0) {
                                    JSONArray jsonPropertiesUnitsArray = new JSONArray(jsonObjProperty.get("property_units").toString());
                                    if (jsonPropertiesUnitsArray.length() > 0) {
                                        for (int j = 0; j < jsonPropertiesUnitsArray.length(); j++) {
                                            JSONObject jsonObjUnit = new JSONObject(jsonPropertiesUnitsArray.getJSONObject(j).toString());
                                            if (jsonObjUnit.has("property_unit_id")) {
                                                String strUnitID = jsonObjUnit.get("property_unit_id").toString();
                                                // Only the unit whose id equals strFrom_ID is kept.
                                                // With strFrom_ID "" this matches only units whose
                                                // id is also "".
                                                if (strUnitID.equals(strFrom_ID)) {
                                                    if (jsonObjUnit.has("unit_number")) {
                                                        // The first matching unit's header starts at
                                                        // position 0. A later unit gets a new header only
                                                        // when its "name(unit)" title differs from the last
                                                        // one. For example, "Tower A(12)" followed by "Tower
                                                        // A(12)" adds just one header.
                                                        if (strHeader.equals("")) {
                                                            ArrayHeader.add(new Section(0, jsonObjProperty.get("property_name").toString() + "(" + jsonObjUnit.get("unit_number").toString() + ")"));
                                                            strHeader = jsonObjProperty.get("property_name").toString() + "(" + jsonObjUnit.get("unit_number").toString() + ")";
                                                        } else {
                                                            if (!strHeader.equals(jsonObjProperty.get("property_name").toString() + "(" + jsonObjUnit.get("unit_number").toString() + ")")) {
                                                                // Later headers take the unit's index j within its
                                                                // property's unit array as the section's first
                                                                // position.
                                                                ArrayHeader.add(new Section(j, jsonObjProperty.get("property_name").toString() + "(" + jsonObjUnit.get("unit_number").toString() + ")"));
                                                                strHeader = jsonObjProperty.get("property_name").toString() + "(" + jsonObjUnit.get("unit_number").toString() + ")";
                                                            }
                                                        }
                                                    }
                                                    // A unit with no non-empty
                                                    // "digital_form_applications" adds a header but no
                                                    // rows and no adapter.
                                                    if (jsonObjUnit.has("digital_form_applications") && jsonObjUnit.get("digital_form_applications").toString().length() > 0) {
                                                        JSONArray jsonApplicationsArray = new JSONArray(jsonObjUnit.get("digital_form_applications").toString());
                                                        if (jsonApplicationsArray.length() > 0) {
                                                            for (int k = 0; k < jsonApplicationsArray.length(); k++) {
                                                                // Each key is first set to "" and then overwritten
                                                                // only by a non-empty value. Every map therefore
                                                                // holds all thirteen keys, and the toString calls in
                                                                // getView and the click handlers find a value for
                                                                // each key they read.
                                                                HashMap<String, String> dataApplications = new HashMap<String, String>();
                                                                JSONObject jsonObj = new JSONObject(jsonApplicationsArray.getJSONObject(k).toString());
                                                                dataApplications.put("id", "");
                                                                if (jsonObj.has("id") && jsonObj.get("id").toString().length() > 0)
                                                                    dataApplications.put("id", jsonObj.get("id").toString());
                                                                dataApplications.put("form_locked", "");
                                                                if (jsonObj.has("form_locked") && jsonObj.get("form_locked").toString().length() > 0)
                                                                    dataApplications.put("form_locked", jsonObj.get("form_locked").toString());
                                                                dataApplications.put("show_further_action", "");
                                                                if (jsonObj.has("show_further_action") && jsonObj.get("show_further_action").toString().length() > 0)
                                                                    dataApplications.put("show_further_action", jsonObj.get("show_further_action").toString());
                                                                dataApplications.put("allow_edit_further_action", "");
                                                                if (jsonObj.has("allow_edit_further_action") && jsonObj.get("allow_edit_further_action").toString().length() > 0)
                                                                    dataApplications.put("allow_edit_further_action", jsonObj.get("allow_edit_further_action").toString());
                                                                dataApplications.put("user_id", "");
                                                                if (jsonObj.has("user_id") && jsonObj.get("user_id").toString().length() > 0)
                                                                    dataApplications.put("user_id", jsonObj.get("user_id").toString());
                                                                dataApplications.put("property_id", "");
                                                                if (jsonObj.has("property_id") && jsonObj.get("property_id").toString().length() > 0)
                                                                    dataApplications.put("property_id", jsonObj.get("property_id").toString());
                                                                dataApplications.put("property_unit_id", "");
                                                                if (jsonObj.has("property_unit_id") && jsonObj.get("property_unit_id").toString().length() > 0)
                                                                    dataApplications.put("property_unit_id", jsonObj.get("property_unit_id").toString());
                                                                dataApplications.put("form_id", "");
                                                                if (jsonObj.has("form_id") && jsonObj.get("form_id").toString().length() > 0)
                                                                    dataApplications.put("form_id", jsonObj.get("form_id").toString());
                                                                dataApplications.put("form_number", "");
                                                                if (jsonObj.has("form_number") && jsonObj.get("form_number").toString().length() > 0)
                                                                    dataApplications.put("form_number", jsonObj.get("form_number").toString());
                                                                dataApplications.put("message_id", "");
                                                                if (jsonObj.has("message_id") && jsonObj.get("message_id").toString().length() > 0)
                                                                    dataApplications.put("message_id", jsonObj.get("message_id").toString());
                                                                dataApplications.put("configuration", "");
                                                                if (jsonObj.has("configuration") && jsonObj.get("configuration").toString().length() > 0)
                                                                    dataApplications.put("configuration", jsonObj.get("configuration").toString());
                                                                dataApplications.put("status", "");
                                                                if (jsonObj.has("status") && jsonObj.get("status").toString().length() > 0)
                                                                    dataApplications.put("status", jsonObj.get("status").toString());
                                                                dataApplications.put("created_at", "");
                                                                if (jsonObj.has("created_at") && jsonObj.get("created_at").toString().length() > 0)
                                                                    dataApplications.put("created_at", jsonObj.get("created_at").toString());
                                                                dataApplications.put("name", "");
                                                                if (jsonObj.has("name") && jsonObj.get("name").toString().length() > 0)
                                                                    dataApplications.put("name", jsonObj.get("name").toString());
                                                                ArrayDigital.add(dataApplications);
                                                            }
                                                            // The adapter and sectioned wrapper are rebuilt and
                                                            // reattached after each matching unit's applications
                                                            // are added. The last rebuild covers every row
                                                            // collected so far, and the Refresh button is
                                                            // hidden.
                                                            btn_Refresh.setVisibility(View.GONE);
                                                            mAdapter = new DigitalAdapter();
                                                            // The wrapper inserts header rows from
                                                            // list_item_header between DigitalAdapter's rows,
                                                            // which is why list positions are offset from
                                                            // ArrayDigital indexes.
                                                            SimpleSectionedListAdapter mSectionedAdapter = new SimpleSectionedListAdapter(this, mAdapter, R.layout.list_item_header, R.id.header);
                                                            mSectionedAdapter.setSections(ArrayHeader.toArray(new Section[0]));
                                                            listDigital.setAdapter(mSectionedAdapter);
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    }else {
                        // An empty "Data" array only shows the Refresh button. It does not clear
                        // the list, which stays as it was before this call.
                        btn_Refresh.setVisibility(View.VISIBLE);
                    }
                }
            }catch (Exception ee) {
                // A malformed cache stops the scan at the failing element. Rows and headers added
                // before that point stay in the lists.
                ee.printStackTrace();
            }
        }


        // Open the entry whose id was passed with the intent
        if(getIntent() != null && mAdapter != null) {
            // Runs on every processData call that ends with an adapter, including ones after a
            // refresh. That is why the extra is removed once it has been read.
            if(getIntent().hasExtra("ID")) {
                // While the intent has "ID", getItemId reads its argument as a form id, not a row,
                // and returns the matching ArrayDigital index. It returns -1 if no entry matches,
                // and nothing opens. The extra must be a decimal integer string, or
                // parseInt throws outside any catch.
                int iPosition = (int)mAdapter.getItemId(Integer.parseInt(getIntent().getStringExtra("ID")));
                // Removing the extra also switches getItemId back to returning 0 for every row,
                // and it keeps a later refresh from opening the same entry again.
                getIntent().removeExtra("ID");
                if(iPosition < 0) {
                    return;
                }

                // Builds the same extras as onItemClick, but uses iPosition directly as the
                // ArrayDigital index, because it came from the id search and not from a list
                // position.
                Intent intent = new Intent(this,Digital_Content_Activity.class);
                intent.putExtra("CONFIG", ArrayDigital.get(iPosition).get("configuration").toString());
                intent.putExtra("show_further_action", ArrayDigital.get(iPosition).get("show_further_action").toString());
                intent.putExtra("allow_edit_further_action", ArrayDigital.get(iPosition).get("allow_edit_further_action").toString().equals("true"));
                intent.putExtra("form_locked", ArrayDigital.get(iPosition).get("form_locked").toString());
                intent.putExtra("PROPERTY_ID", ArrayDigital.get(iPosition).get("property_id").toString());
                intent.putExtra("FORM_ID", ArrayDigital.get(iPosition).get("form_id").toString());
                intent.putExtra("property_unit_id", ArrayDigital.get(iPosition).get("property_unit_id").toString());
                intent.putExtra("id", ArrayDigital.get(iPosition).get("id").toString());
                intent.putExtra("EDIT", "YES");
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
            }
        }
    }


    /**
     * Supplies one row per ArrayDigital entry to the sectioned wrapper. Its getItemId also serves
     * as the id-to-index lookup used by processData.
     */
    public class DigitalAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        /**
         * Holds the row's four text views. A new holder is made for every row in getView.
         */
        class ViewHolder {
            TextView tv_Status, tv_Number, tv_Name, tv_Date;
        }

        DigitalAdapter() {
            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // The count follows ArrayDigital directly, so the list must be rebuilt or re-adapted
            // after the maps change.
            return ArrayDigital.size();
        }

        @Override
        public Object getItem(int arg0) {
            // No item objects are exposed; callers read row data from ArrayDigital by index
            // instead.
            return null;
        }

        /**
         * The result depends on the launching intent. While it carries "ID", the argument is
         * treated as a form id and the matching index is returned, or -1 if none matches.
         * Otherwise 0 is returned for every position.
         */
        @Override
        public long getItemId(int position) {
            if(getIntent() != null) {
                if(getIntent().hasExtra("ID")) {
                    for(int i = 0; i < ArrayDigital.size(); i++) {
                        // The id is compared as text. For example, getItemId(42) matches the first
                        // entry whose "id" is exactly "42", so a value like "042" would not match.
                        if(ArrayDigital.get(i).get("id").toString().equals(position + "")) {
                            return i;
                        }
                    }
                    return -1;
                }
            }
            return 0;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = null;
            final ViewHolder holder;
            row = mInflater.inflate(R.layout.list_digital, null);
            holder = new ViewHolder();
            holder.tv_Status = row.findViewById(R.id.tv_Status);
            holder.tv_Number = row.findViewById(R.id.tv_Number);
            holder.tv_Name = row.findViewById(R.id.tv_Name);
            holder.tv_Date = row.findViewById(R.id.tv_Date);
            holder.tv_Status.setTypeface(mainDelegate.getRegular());
            holder.tv_Number.setTypeface(mainDelegate.getRegular());
            holder.tv_Name.setTypeface(mainDelegate.getSemibold());
            holder.tv_Date.setTypeface(mainDelegate.getRegular());
            holder.tv_Status.setText(ArrayDigital.get(position).get("status").toString());
            // Status, name and form number are shown as stored, so a missing field appears as ""
            // after its label.
            holder.tv_Number.setText("Form number : " + ArrayDigital.get(position).get("form_number").toString());
            holder.tv_Name.setText(ArrayDigital.get(position).get("name").toString());
            // created_at is reformatted from "yyyy-MM-dd HH:mm:ss" into day, short month, year and
            // 12-hour time. Lower-case "a.m." and "p.m." markers from the formatter are then
            // replaced with "AM" and "PM".
            String strDate = mainDelegate.function.parseDate(ArrayDigital.get(position).get("created_at").toString(),"yyyy-MM-dd HH:mm:ss","dd MMM yyy h:mm a").replaceAll("a.m.","AM").replaceAll("p.m.","PM");
            holder.tv_Date.setText("Submitted by : " + strDate);
            return row;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled on the key-down event and reported as consumed, so the system's default
        // back handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            Exit_Activity();
            return true;
        }
        // Other keys return false without calling the superclass, leaving them unhandled by this
        // activity.
        return false;
    }


    /**
     * Finishes the screen and plays a slide-right animation, the reverse of the push-left used
     * when opening screens from here.
     */
    private void Exit_Activity() {
        finish();
        overridePendingTransition(R.anim.slideright_in,R.anim.slideright_out);
    }


    /**Request data with API*/
    private void requestMyDigital() {
        // The request body carries only the delegate's API token. The endpoint path comes from
        // htAppInfo under "MY_DIGITAL", and that same string later comes back as requestCode in
        // onTaskDone.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("api_token", mainDelegate.TOKEN);
            ZRService task = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("MY_DIGITAL").toString(), jsonObject, this);
            // The task is asynchronous, and this activity is its listener. Its result arrives
            // later in onTaskDone or onError, which also clear the loading indicators.
            task.execute(new String[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Both loaders are hidden before anything else, so every reply, including one that fails to
     * parse, ends the loading state.
     */
    @Override
    public void onTaskDone(String requestCode, String dataLogin) {
        dismissLoading();
        try{
            JSONObject jsonObjData = new JSONObject(dataLogin);
            // A reply carrying "noprocess" is ignored entirely after the loaders are hidden.
            if(!jsonObjData.has("noprocess")) {
                // A top-level "error" is shown in a dialog that cannot be cancelled and closes
                // only with OK. The list is left unchanged.
                if(jsonObjData.has("error")) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                    builder.setTitle("Alert");
                    builder.setCancelable(false);
                    builder.setMessage(jsonObjData.get("error").toString());
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                        }
                    }).show();
                }else if(jsonObjData.has("Data")) {
                    // Before any data is used, AppData is checked for an error code. Codes 22, 401
                    // and 21 end the session, while other codes fall through to normal handling.
                    JSONObject jsonResponse = new JSONObject(dataLogin);
                    if (jsonResponse.has("AppData")) {
                        JSONObject jsonObj = new JSONObject(jsonResponse.getString("AppData"));
                        if (jsonObj.has("error_code") && jsonObj.get("error_code").toString().length() > 0) {
                            // Error codes 22, 401 and 21 clear CCP_LOGIN and return before the
                            // reply is cached. Logout runs only from the dialog button.
                            if (jsonObj.get("error_code").toString().equals("22")
                                    || jsonObj.get("error_code").toString().equals("401")
                                    || jsonObj.get("error_code").toString().equals("21")) {
                                mainDelegate.function.updateData("CCP_LOGIN", "");
                                String response = "";
                                if (jsonObj.has("message")) {
                                    // The message is read as a JSON array, and only its first
                                    // entry is shown.
                                    JSONArray jsonArray = new JSONArray(jsonObj.get("message").toString());
                                    response = jsonArray.length() > 0 ? jsonArray.get(0).toString() : "";
                                }
                                // A missing or empty message falls back to the Session_Expired
                                // text.
                                if (response.equals("")) {
                                    response = getString(R.string.Session_Expired);
                                }
                                mainDelegate.alertDialog1(this, "Alert", response, "OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        arg0.dismiss();
                                        mainDelegate.processLogout(null, Digital_Activity.this);
                                    }
                                });
                                return;
                            }

                        }
                    }

                    // The reply is routed by requestCode, which is the endpoint path the request
                    // used. Replies lacking a top-level "Data" never get here.
                    if (requestCode.equals(mainDelegate.function.htAppInfo.get("MY_DIGITAL").toString())) {
                        JSONObject jsonObject = new JSONObject(dataLogin);
                        if (jsonObject.has("AppData")) {
                            JSONObject jsonObjAppData = new JSONObject(jsonObject.get("AppData").toString());
                            if (jsonObjAppData.has("status")) {
                                if (jsonObjAppData.get("status").toString().equals("success")) {
                                    // The reply is stored before processData runs, because
                                    // processData reads the list only from the MY_DIGITAL cache.
                                    mainDelegate.function.updateData("MY_DIGITAL", dataLogin);
                                    processData();
                                } else if (jsonObjAppData.has("message")) {
                                    JSONArray jsonMessageArray = new JSONArray(jsonObjAppData.get("message").toString());
                                    if (jsonMessageArray.length() > 0) {
                                        mainDelegate.alertDialog(this, jsonMessageArray.get(0).toString());
                                    } else {
                                        mainDelegate.alertDialog(this, "");
                                    }
                                }
                            }
                        }
                    }else if(requestCode.equals(mainDelegate.function.htAppInfo.get("DIGITAL_FORM").toString())) {
                        JSONObject jsonObject = new JSONObject(dataLogin);
                        if(jsonObject.has("AppData")) {
                            JSONObject jsonObjAppData = new JSONObject(jsonObject.get("AppData").toString());
                            if(jsonObjAppData.has("status")) {
                                if (jsonObjAppData.get("status").toString().equals("success")) {
                                    // The reply is cached under DIGITAL_FORM, but processData
                                    // still builds from the MY_DIGITAL cache. The list is
                                    // therefore redrawn from the existing MY_DIGITAL data.
                                    mainDelegate.function.updateData("DIGITAL_FORM", dataLogin);
                                    processData();
                                } else if (jsonObjAppData.has("message")) {
                                    JSONArray jsonMessageArray = new JSONArray(jsonObjAppData.get("message").toString());
                                    if (jsonMessageArray.length() > 0) {
                                        mainDelegate.alertDialog(this, jsonMessageArray.get(0).toString());
                                    } else {
                                        mainDelegate.alertDialog(this, "");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any parse failure in the reply, including a non-JSON body, ends up here and is shown
            // to the user as the exception's text.
            e.printStackTrace();
            dismissLoading();
            mainDelegate.alertDialog(Digital_Activity.this, e.toString());
        }
    }


    /**
     * Network failures hide the loaders and show one of two messages. The string "500" selects
     * CONNECTION_ERROR3, and every other value selects CONNECTION_ERROR1.
     */
    @Override
    public void onError(String requestCode, String messageError) {
        dismissLoading();
        if(messageError.equals("500")) {
            mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR3));
        } else {
            mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR1));
        }
    }


    /**
     * Shows the full-screen overlay; processData uses it only for the first fetch, when there is
     * no cache.
     */
    private void showLoading() {
        if(rl_Loading.getVisibility() == View.GONE) {
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Hides both the overlay and the pull-to-refresh spinner, since either may have been started
     * for the same request.
     */
    private void dismissLoading() {
        if(rl_Loading.getVisibility() == View.VISIBLE) {
            rl_Loading.setVisibility(View.GONE);
        }
        if(swipeView != null) {
            if(swipeView.isRefreshing()) {
                swipeView.setRefreshing(false);
            }
        }
    }
}
