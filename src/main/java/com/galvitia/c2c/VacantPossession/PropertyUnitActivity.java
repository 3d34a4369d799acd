/*
 * Shows a searchable list of property units built from a locally cached JSON string stored under
 * "PROPERTY_UNITS", and fetches that data from the server through ZRService when the cache is
 * empty or on pull-to-refresh. processData parses the cache into the shared jsonArray field and
 * binds a new Adapter. The search TextWatcher re-parses the cache on each text change and replaces
 * jsonArray with the matching subset, which the adapter and the row-click listener then read by
 * position. onTaskDone stores a successful response in the cache, then either rebuilds the full
 * list or re-applies the current search text so the filter runs again. Tapping a row opens
 * UnitDetailActivity with that row's JSON and unit number.
 */
package com.galvitia.c2c.VacantPossession;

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

public class PropertyUnitActivity extends AppCompatActivity implements View.OnClickListener  , ZRService.OnTaskDoneListener {
    private EditText et_search;
    private ListView list_property_uniy;
    private RelativeLayout rl_Loading;
    private TextView tv_nodata;
    /**
     * Units currently on screen, replaced whole by processData and by the search filter; the
     * adapter and the item-click listener both index into it, so a tapped position maps to the row
     * the user sees.
     */
    private JSONArray jsonArray;
    private Adapter adapter;
    private ImageView img_Back ;
    /**
     * Application object holding shared state such as the token, base link and the cache helper in
     * its function field.
     */
    private  AppDelegate mainDelegate = null;
    private SwipeRefreshLayout swipeView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_property_unit);
        mainDelegate = (AppDelegate) getApplication() ;
        // Points the delegate's activity field at this screen before init builds the views.
        mainDelegate.activity = PropertyUnitActivity.this;
        init();
    }

    private void init() {
        mainDelegate.sendFirebaseLogEvent("Vacant Possession", "Property Unit");
        rl_Loading = findViewById(R.id.rl_Loading) ;
        rl_Loading.setOnClickListener(this);
        et_search  = findViewById(R.id.et_search);
        list_property_uniy = findViewById(R.id.list_property_uniy);
        tv_nodata = findViewById(R.id.tv_nodata);
        img_Back = findViewById(R.id.img_Back) ;
        // Builds whose APP value is anything other than "COMMUDESK" get the dark back icon instead
        // of the layout default.
        if(!mainDelegate.APP.equals("COMMUDESK")){
            img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
        }
        img_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
            }
        });

        list_property_uniy.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                      @Override
                                                      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                          Intent intent = new Intent(PropertyUnitActivity.this , UnitDetailActivity.class);
                                                          try {
                                                              // After a search, jsonArray is the filtered array,
                                                              // so position still matches the visible row; a
                                                              // missing key throws JSONException and the tap only
                                                              // prints a stack trace.
                                                              intent.putExtra("DATA", jsonArray.get(position).toString());
                                                              intent.putExtra("UNIT", jsonArray.getJSONObject(position).getString("property_unit_number"));
                                                              startActivity(intent);
                                                              overridePendingTransition(R.anim.slideright_in , R.anim.slideright_out);
                                                          } catch (JSONException e) {
                                                              e.printStackTrace();
                                                          }
                                                      }
                                                  });
        // Left slot shows the search icon, and the right slot is the one afterTextChanged swaps to
        // the clear icon once text is typed.
        et_search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_black_18dp,0,R.color.white, 0);
        et_search.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getCompoundDrawables returns left, top, right, bottom, so index 2 is the
                // right-hand drawable.
                final int DRAWABLE_RIGHT = 2;

                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A press whose x lies within the right drawable's width of the field's right
                    // edge counts as a tap on the clear icon; with right edge 1000 and icon width
                    // 48, any x of 952 or more clears the text.
                    if(event.getRawX() >= (et_search.getRight() - et_search.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        // Clearing the text fires afterTextChanged with an empty string, which
                        // restores the full list.
                        et_search.setText("");
                        return true;
                    }
                }
                return false;
            }
        });
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                et_search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_black_18dp,0,R.drawable.ic_highlight_off_black_18dp, 0);
                try {
                    // Filters from the cached source each time rather than from jsonArray, so
                    // deleting characters widens the results again.
                    JSONArray temp_array =  new JSONArray(mainDelegate.function.getData("PROPERTY_UNITS"));
                    jsonArray = temp_array.getJSONObject(0).getJSONArray("property_units") ;
                    JSONArray unit_array = new JSONArray();
                    for (int i = 0 ; i< jsonArray.length() ; i++){
                        JSONObject jsonObject = new JSONObject(jsonArray.getJSONObject(i).toString());
                        // Case-insensitive substring match, so the query "a1" keeps "Block-A12";
                        // units without a property_unit_number are dropped.
                        if(jsonObject.has("property_unit_number") && jsonObject.getString("property_unit_number").toLowerCase().contains(s.toString().toLowerCase())){
                            unit_array.put(jsonObject) ;
                        }
                    }
                    jsonArray = unit_array;
                    // Passes the query so getView can highlight the matched part of each unit
                    // number.
                    adapter = new Adapter(s.toString());
                    if(jsonArray !=null && jsonArray.length()!=0){
                        tv_nodata.setVisibility(View.GONE);
                    }else{
                        tv_nodata.setVisibility(View.VISIBLE);
                    }
                    list_property_uniy.setAdapter(adapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // An empty query resets the icon and calls processData, which rebuilds jsonArray
                // from the cache with no highlight and replaces the adapter set above; if the
                // cache is empty this starts a server request.
                if(s.toString().equals("")){
                    et_search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_black_18dp,0,R.color.white, 0);
                    processData() ;
                }
            }
        });
        swipeView = (SwipeRefreshLayout)findViewById(R.id.swipeView);

        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The request is sent only when connected; otherwise the spinner is stopped here,
                // because no response will arrive for dismissLoading to stop it.
                if(mainDelegate.function.isConnect(PropertyUnitActivity.this)) {
                    request_property_units() ;
                }else {
                    mainDelegate.function.noConnection(PropertyUnitActivity.this,2);
                    if(swipeView != null && swipeView.isRefreshing()){
                        swipeView.setRefreshing(false);
                    }
                }
            }
        });
        processData();
    }

    private void processData() {
        // The cache holds a JSON array whose first element carries property_units. An empty string
        // means nothing is cached yet, so the overlay is shown and a fetch starts; onTaskDone
        // calls processData again once the data is stored.
        String response =  mainDelegate.function.getData("PROPERTY_UNITS") ;
        if(response.equals("")){
            showLoading();
            request_property_units() ;
        }else{
            try {
                JSONArray temp_array =  new JSONArray(response);
                // getJSONArray throws rather than returning null when the key is missing, so that
                // case lands in the catch and the list is left unchanged.
                jsonArray = temp_array.getJSONObject(0).getJSONArray("property_units") ;
                if(jsonArray !=null && jsonArray.length()==0){
                    if (tv_nodata.getVisibility() == View.GONE) {
                        tv_nodata.setVisibility(View.VISIBLE);
                    }
                }else{
                    if(tv_nodata.getVisibility() == View.VISIBLE){
                        tv_nodata.setVisibility(View.GONE);
                    }
                }
                adapter = new Adapter() ;
                list_property_uniy.setAdapter(adapter);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {

    }
    private void request_property_units() {
        // Without a token no request is made and only the loading indicators are hidden.
        // onTaskDone compares requestName against the same htAppInfo entry used here to pick out
        // this response.
        if(!mainDelegate.TOKEN.equals("")){
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("api_token", mainDelegate.TOKEN) ;
                new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("PROPERTY_UNITS").toString(), jsonObject, this).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            dismissLoading();
        }
    }

    @Override
    public void onTaskDone(String requestName , String responseData) {
        try {
            // Loading is hidden first so that every later path, including the early return and the
            // catch, leaves the overlay and spinner stopped.
            dismissLoading();
            JSONObject jsonObject = new JSONObject(responseData) ;
            // Responses flagged "noprocess" are ignored once loading is hidden.
            if(!jsonObject.has("noprocess")) {
                String message = "" ;
                if(jsonObject.has("Data")) {
                    JSONObject responseObj = new JSONObject(responseData);
                    if (responseObj.has("AppData")) {
                        JSONObject object = new JSONObject(responseObj.getString("AppData"));
                        // Error codes 22, 401 and 21 in AppData end the session: CCP_LOGIN is
                        // cleared, the first server message or the Session_Expired string is
                        // shown, and logout runs when the dialog is dismissed; the return skips
                        // the data handling below.
                        if ((object.has("error_code")) && (object.get("error_code").toString().length() > 0) && (object.get("error_code").toString().equals("22") || object.get("error_code").toString().equals("401") || object.get("error_code").toString().equals("21"))) {
                            mainDelegate.function.updateData("CCP_LOGIN", "");
                            if (object.has("message")) {
                                JSONArray array = new JSONArray(object.get("message").toString());
                                if (array.length() > 0) {
                                    message = array.get(0).toString();
                                }
                            }
                            if (message.equals("")) {
                                    message = getString(R.string.Session_Expired);
                                }
                                mainDelegate.alertDialog1(PropertyUnitActivity.this, "Alert", message, "OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        mainDelegate.processLogout(null, PropertyUnitActivity.this);
                                    }
                                });
                            return;
                        }
                    }
                    if (requestName.equals(mainDelegate.function.htAppInfo.get("PROPERTY_UNITS").toString())) {
                        JSONObject object = new JSONObject(responseData);
                        if (object.has("AppData")) {
                            JSONObject jsonObject1 = new JSONObject(object.get("AppData").toString());
                            if (jsonObject1.has("status")) {
                                if (jsonObject1.get("status").toString().equals("success")) {
                                    // Stores the raw Data under the same key that processData and
                                    // the search filter read.
                                    mainDelegate.function.updateData("PROPERTY_UNITS", object.get("Data").toString());
                                    if (et_search.getText().toString().equals("")) {
                                        processData();
                                    } else {
                                        // Setting the same text fires afterTextChanged, so the
                                        // active filter is re-run on the new data; setSelection
                                        // keeps the cursor at the end.
                                        et_search.setText(et_search.getText().toString());
                                        et_search.setSelection(et_search.getText().length());
                                    }
                                } else {
                                    // On failure the first entry of the message array is shown, an
                                    // empty array gives a blank alert, and no message key shows
                                    // nothing.
                                    if (jsonObject1.has("message")) {
                                        JSONArray array = new JSONArray(jsonObject1.get("message").toString());
                                        if ((array.length() > 0)) {
                                            mainDelegate.alertDialog(PropertyUnitActivity.this, array.get(0).toString());
                                        } else {
                                            mainDelegate.alertDialog(PropertyUnitActivity.this, "");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            dismissLoading();
            // Any parsing problem is reported to the user with the exception text.
            mainDelegate.alertDialog(PropertyUnitActivity.this,ex.toString());
        }
    }

    @Override
    public void onError(String requestName , String errorCode) {
        dismissLoading();
        // Only the code "500" gets CONNECTION_ERROR3; every other code gets CONNECTION_ERROR1.
        if(errorCode.equals("500")){
            mainDelegate.alertDialog(PropertyUnitActivity.this,getString(R.string.CONNECTION_ERROR3));
        }else {
            mainDelegate.alertDialog(PropertyUnitActivity.this, getString(R.string.CONNECTION_ERROR1));
        }
    }
    private void showLoading(){
        if(rl_Loading.getVisibility()==View.GONE){
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Also stops the swipe spinner, so one call ends both the first load and a pull-to-refresh.
     */
    private void dismissLoading(){
        if(rl_Loading.getVisibility() == View.VISIBLE){
            rl_Loading.setVisibility(View.GONE);
        }
        if(swipeView != null && swipeView.isRefreshing()){
            swipeView.setRefreshing(false);
        }
    }
    /**
     * Row views are looked up on every getView call; the holder is not stored on the view with
     * setTag.
     */
    class ViewHolder{
        private TextView tv_Name , tv_type ;
    }
    /**
     * Reads the outer jsonArray field directly, so rows reflect whichever array the field holds
     * when the list draws.
     */
    private class Adapter extends BaseAdapter {
        /**
         * An empty string means rows are shown without highlighting.
         */
        String strHighlight = "";
        Adapter(){
        }
        Adapter(String strHighlight){
            this.strHighlight = strHighlight;
        }
        @Override
        public int getCount() {
            return jsonArray != null ? jsonArray.length() : 0 ;

        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the unit JSON; the click listener reads jsonArray itself.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView==null){
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent, so the row layout's root layout parameters are not
                // applied.
                convertView  = inflater.inflate(R.layout.list_unit_n_type, null);
            }
            ViewHolder holder = new ViewHolder();
            holder.tv_Name = convertView.findViewById(R.id.tv_Name) ;
            holder.tv_type = convertView.findViewById(R.id.tv_type) ;

            try {
                if(strHighlight.equals("") ){
                    holder.tv_Name.setText(jsonArray.getJSONObject(position).getString("property_unit_number"));
                    holder.tv_type.setText(jsonArray.getJSONObject(position).getString("property_unit_layout_name"));
                }else {
                    String originalString = jsonArray.getJSONObject(position).getString("property_unit_number");
                    // Splits the unit number around the first case-insensitive match and wraps the
                    // matched part in a blue font tag for Html.fromHtml; for "B-101" and query
                    // "10", start is 2, giving "B-", "10" and "1". The filter kept only rows
                    // containing the query, so a match is found, and the substrings keep the
                    // original casing.
                    int start = originalString.toLowerCase().indexOf(strHighlight.toLowerCase());
                    String end1 = originalString.substring(0,start);
                    String end = originalString.substring(start + strHighlight.length(), originalString.length());
                    String highlighted = "<font color='#0000EE'>"+ originalString.substring(start, start + strHighlight.length()) +"</font>";
                    holder.tv_Name.setText(Html.fromHtml(end1+ highlighted + end));
                    holder.tv_type.setText(jsonArray.getJSONObject(position).getString("property_unit_layout_name"));
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }
}
