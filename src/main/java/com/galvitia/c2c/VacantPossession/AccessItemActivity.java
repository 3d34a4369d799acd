/*
 * Shows a searchable list of property units from cached access-item data, fetching that data from
 * the server when the cache is empty, and opens a detail screen for a tapped unit. onCreate
 * registers the activity with the application delegate and calls init, which wires the views and
 * ends in processData. processData either parses the stored "ALL_CASE_ACCESS_ITEM" JSON into
 * jsonArray and binds a new Adapter, or shows the loading overlay and sends a request. onTaskDone
 * stores a successful response under that same key and calls processData again, so the first load
 * and later refreshes both reach the list through one path. The adapter, the search watcher and
 * the item click all read the shared jsonArray field, so reassigning it changes what every row and
 * every click refers to.
 */
package com.galvitia.c2c.VacantPossession;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessItemActivity extends AppCompatActivity implements ZRService.OnTaskDoneListener {

    private AppDelegate mainDelegate = null;
    /**
     * Static reference to the live instance, set in onCreate and cleared in onDestroy, so other
     * code can reach the open screen.
     */
    public static Activity self = null;

    private ImageView img_Back;
    private TextView tv_nodata,tv_layout_type;

    private SwipeRefreshLayout swipeView = null;
    private EditText et_search;

    private ListView list_property_uniy;

    private RelativeLayout rl_Loading = null;

    /**
     * Holds either the full "property_units" array or the subset the search kept; it stays null
     * until the first parse, and Adapter.getCount then reports 0 rows.
     */
    private JSONArray jsonArray;
    private Adapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_property_unit);

        mainDelegate = (AppDelegate) getApplication();
        mainDelegate.activity = this;
        self = this;
        init();

    }

    @Override
    protected void onDestroy() {
        // Clearing only when self is still this instance keeps a newer instance, created before
        // this one is destroyed, from losing its reference.
        if (self == this)
            self = null;
        super.onDestroy();
    }

    private void init() {
        mainDelegate.sendFirebaseLogEvent("Vacant Possession","Access Item");
        rl_Loading = findViewById(R.id.rl_Loading);
        // The empty listener makes the overlay consume taps, so rows beneath it cannot be pressed
        // while a request is running.
        rl_Loading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        tv_layout_type=findViewById(R.id.tv_layout_type);
        tv_layout_type.setVisibility(View.GONE);
        et_search=findViewById(R.id.et_search);
        list_property_uniy = findViewById(R.id.list_property_uniy);
        tv_nodata=findViewById(R.id.tv_nodata);
        img_Back = findViewById(R.id.img_Back);

        if (!mainDelegate.APP.equals("COMMUDESK")) {
            img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
        }
        img_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);

            }
        });
        swipeView = findViewById(R.id.swipeView);
        swipeView.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // With no connection no request is sent, so no response will arrive to
                        // call dismissLoading; the spinner has to be stopped here instead.
                        if (mainDelegate.function.isConnect(AccessItemActivity.this)) {
                            request_all_case_access_item();
                        } else {
                            mainDelegate.function.noConnection(AccessItemActivity.this, 2);
                            if (swipeView != null && swipeView.isRefreshing())
                                swipeView.setRefreshing(false);
                        }
                    }
                }
        );
        list_property_uniy.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(AccessItemActivity.this, AccessItemDetailActivity.class);
                try {
                    // The position indexes jsonArray, which holds the filtered entries while a
                    // search is active, so it matches the row the adapter drew. The whole entry
                    // travels as a JSON string under "DATA", with its unit number under "UNIT"
                    // and its ids under "UNIT_ID" and "PROPERTY_ID", which the detail's refresh names.
                    intent.putExtra("DATA",jsonArray.get(position).toString());
                    intent.putExtra("UNIT",jsonArray.getJSONObject(position).getString("property_unit_number"));
                    intent.putExtra("UNIT_ID",jsonArray.getJSONObject(position).getString("property_unit_id"));
                    intent.putExtra("PROPERTY_ID",jsonArray.getJSONObject(position).getString("property_id"));
                    startActivity(intent);
                    overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        et_search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_black_18dp, 0, R.color.white, 0);
        et_search.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Index 2 of the compound drawables is the right-hand one, so a press at or
                    // past the view's right edge minus that drawable's width counts as tapping the
                    // clear icon. That press empties the text and is consumed; every other touch
                    // returns false so normal editing continues.
                    if (event.getRawX() >= (et_search.getRight() - et_search.getCompoundDrawables()[2].getBounds().width())) {
                        et_search.setText("");
                        return true;
                    }
                }
                return false;
            }
        });
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any text change shows the clear icon; the plain search icon comes back further
                // down once the text is empty.
                et_search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_black_18dp, 0, R.drawable.ic_highlight_off_black_18dp, 0);

                try {
                    // Each change rebuilds the list from the stored "ALL_CASE_ACCESS_ITEM" data, not
                    // from the previous result, so deleting characters widens the match again.
                    // Matching is a case-insensitive substring test, and entries without
                    // "property_unit_number" are dropped.
                    JSONArray jsonArrayData=new JSONArray(mainDelegate.function.getData("ALL_CASE_ACCESS_ITEM"));
                    // The cached data is expected to be a JSON array whose first object carries
                    // the "property_units" array.
                    jsonArray=jsonArrayData.getJSONObject(0).getJSONArray("property_units");
                    JSONArray searchJsonArray=new JSONArray();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each kept entry is a copy parsed from its own JSON text, so the filtered
                        // array shares no objects with the parsed source.
                        JSONObject jsonObject = new JSONObject(jsonArray.getJSONObject(i).toString());
                        if (jsonObject.has("property_unit_number") && jsonObject.getString("property_unit_number").toLowerCase().contains(editable.toString().toLowerCase())) {
                            searchJsonArray.put(jsonObject);
                        }
                    }
                    jsonArray=searchJsonArray;


                    // Passing the query lets the adapter colour the matched part of each unit
                    // number.
                    adapter = new Adapter(editable.toString());
                    if (adapter.getCount() != 0) {
                        tv_nodata.setVisibility(View.GONE);
                    } else {
                        tv_nodata.setVisibility(View.VISIBLE);
                    }
                    list_property_uniy.setAdapter(adapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // An empty query leaves every entry in the filtered pass, but processData then
                // rebinds a plain adapter without highlighting. If the cache is empty it sends a
                // request instead.
                if (editable.toString().equals("")) {
                    et_search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_black_18dp, 0, R.color.white, 0);
                    processData();
                }

            }
        });

        processData();
    }

    private void processData() {
        String All_Case_Access_Item = mainDelegate.function.getData("ALL_CASE_ACCESS_ITEM");
        // An empty stored string means nothing has been cached yet, so the data is fetched and the
        // overlay shown until the reply.
        if (All_Case_Access_Item.equals("")) {
            showLoading();
            request_all_case_access_item();
        } else {
            try {
                jsonArray = new JSONArray(All_Case_Access_Item).getJSONObject(0).getJSONArray("property_units");
                adapter = new Adapter();
                if (adapter.getCount() != 0) {
                    tv_nodata.setVisibility(View.GONE);
                } else {
                    tv_nodata.setVisibility(View.VISIBLE);
                }
                list_property_uniy.setAdapter(adapter);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A new holder is made on every getView call and never stored on the row, so the lookup of
     * tv_Name runs each time a row is drawn.
     */
    class ViewHolder {
        private TextView tv_Name;
    }

    public class Adapter extends BaseAdapter {

        /**
         * An empty string means rows show the unit number as plain text; any other value is the
         * query to highlight.
         */
        String strHighlight = "";

        Adapter() {
        }

        Adapter(String strHighlight) {
            this.strHighlight = strHighlight;
        }

        @Override
        public int getCount() {
            if (jsonArray != null)
                return jsonArray.length();
            return 0;
        }

        /**
         * Returns the position itself rather than the entry; the click handler reads jsonArray
         * directly by position.
         */
        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A recycled row passed in as view is reused as is; only a missing one is
                // inflated.
                view = inflater.inflate(R.layout.list_unit, null);
            }
            ViewHolder holder = new ViewHolder();
            holder.tv_Name = view.findViewById(R.id.tv_Name);
            try {
                if (strHighlight.equals(""))
                    holder.tv_Name.setText(jsonArray.getJSONObject(i).getString("property_unit_number"));
                else {
                    String strName = jsonArray.getJSONObject(i).getString("property_unit_number");

                    // The match is found on lowercased copies but the parts are cut from strName,
                    // so the unit number keeps its own case. For "B-12-3" and the query "12",
                    // startPos is 2 and endPos is 4, giving "B-", the coloured "12", and "-3".
                    int startPos = strName.toLowerCase().indexOf(strHighlight.toLowerCase());
                    int endPos = startPos + strHighlight.length();

                    String strText1 = strName.substring(0, startPos);

                    String strText2 = strName.substring(endPos, strName.length());
                    String str = "<font color='#0000EE'>" + strName.substring(startPos, endPos) + "</font>";

                    // Html.fromHtml turns the font tag into coloured text, so only the matched
                    // part shows in blue.
                    holder.tv_Name.setText(Html.fromHtml(strText1 +str + strText2));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return view;
        }
    }


    private void request_all_case_access_item() {
        // With no token no request is made, and the overlay is dismissed so the screen does not
        // stay blocked.
        if (!mainDelegate.TOKEN.equals("")) {
            try {
                JSONObject post_Dict = new JSONObject();
                post_Dict.put("api_token", mainDelegate.TOKEN);
                // The endpoint name looked up under "ALL_CASE_ACCESS_ITEM" is the action;
                // onTaskDone compares against the same lookup to recognise this reply, and this
                // activity receives the callback.
                new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("ALL_CASE_ACCESS_ITEM")
                        .toString(), post_Dict, this).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            dismissLoading();
        }
    }

    @Override
    public void onTaskDone(String action, String response) {
        try {
            // The overlay and the refresh spinner are cleared first on every reply, including the
            // ones that are ignored or end in an alert.
            dismissLoading();
            JSONObject jsonObject = new JSONObject(response);
            // Replies marked "noprocess", and replies without "Data", are dropped with no further
            // handling.
            if (!jsonObject.has("noprocess")) {
                if (jsonObject.has("Data")) {
                    JSONObject data = new JSONObject(response);
                    if (data.has("AppData")) {
                        JSONObject appData = new JSONObject(data.getString("AppData"));
                        if (appData.has("error_code")) {
                            String errorCode = appData.get("error_code").toString();
                            if (!errorCode.equals("") && errorCode.length() > 0) {
                                // Error codes 22, 401 and 21 end the session: the stored
                                // "CCP_LOGIN" value is cleared, the first server message or the
                                // Session_Expired text is shown, and pressing OK logs out. The
                                // return skips the normal handling of the reply.
                                if (appData.get("error_code").toString().equals("22") || appData.get("error_code").toString().equals("401") || appData.get("error_code").toString().equals("21")) {
                                    String msg = "";
                                    mainDelegate.function.updateData("CCP_LOGIN", "");
                                        JSONArray message = new JSONArray(appData.optString("message", "[]"));
                                        if (message.length() > 0)
                                            msg = message.get(0).toString();
                                        if (msg.equals(""))
                                            msg = getString(R.string.Session_Expired);
                                        mainDelegate.alertDialog1(this, "Alert", msg, "OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                mainDelegate.processLogout(null, AccessItemActivity.this);
                                            }
                                        });
                                    return;
                                }
                            }
                        }
                    }
                    if (action.equals(mainDelegate.function.htAppInfo.get("ALL_CASE_ACCESS_ITEM").toString())) {
                        JSONObject responseData = new JSONObject(response);
                        if (responseData.has("AppData")) {
                            JSONObject appData = new JSONObject(responseData.get("AppData").toString());
                            if (appData.has("status")) {
                                if (appData.get("status").toString().equals("success")) {
                                    // The "Data" part is stored first, and processData then
                                    // re-reads it from the store, so the list and the cache always
                                    // show the same content.
                                    mainDelegate.function.updateData("ALL_CASE_ACCESS_ITEM", responseData.get("Data").toString());
                                    processData();
                                } else {
                                    // A failure reply without a "message" field produces no alert.
                                    if (appData.has("message")) {
                                        JSONArray message = new JSONArray(appData.get("message").toString());
                                        if (message.length() > 0)
                                            mainDelegate.alertDialog(this, message.get(0).toString());
                                        else
                                            mainDelegate.alertDialog(this, "");
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any parse or lookup failure in the reply is reported to the user with the exception
            // text.
            e.printStackTrace();
            dismissLoading();
            mainDelegate.alertDialog(this, e.toString());
        }
    }

    @Override
    public void onError(String action, String errorCode) {
        dismissLoading();
        // Code "500" gets its own message; every other error code shares the general connection
        // message.
        if (errorCode.equals("500"))
            mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR3));
        else
            mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR1));

    }

    private void showLoading() {
        // Only a GONE overlay is made visible; an INVISIBLE one is left as it is.
        if (rl_Loading.getVisibility() == View.GONE)
            rl_Loading.setVisibility(View.VISIBLE);
    }

    private void dismissLoading() {
        if (rl_Loading.getVisibility() == View.VISIBLE)
            rl_Loading.setVisibility(View.GONE);
        // Stopping the pull-to-refresh spinner here means every reply and error path ends a
        // refresh that the user started.
        if (swipeView != null && swipeView.isRefreshing())
            swipeView.setRefreshing(false);
    }
}
