/*
 * Shows one property unit's access-item records: the items currently submitted, the list of past
 * transactions, and, when a transaction is tapped, a detail panel with its items, remark and both
 * signatures. The unit's JSON arrives as the DATA extra. processData turns it into three adapters
 * that read the activity's array fields lazily, so those fields must be set before each adapter is
 * attached and measured. Pull-to-refresh posts the unit id through ZRService. onTaskDone caches
 * the returned list under MY_CASE_ACCESS_ITEM, reloadData picks this property and unit back out of
 * that cache, and processData rebuilds the lists. The back arrow first closes the detail panel and
 * leaves the screen only when the lists are showing.
 */
package com.galvitia.c2c.VacantPossession;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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

/**
 * Acts as its own ZRService listener, so every network reply for this screen lands in onTaskDone
 * or onError on this instance.
 */
public class AccessItemDetailActivity extends AppCompatActivity implements ZRService.OnTaskDoneListener
{
    /**
     * Static reference assigned the current instance in onCreate.
     */
    public static Activity self;
    private AppDelegate mainDelegate = null;
    /**
     * True when the USER extra says so. In that case the submit button stays hidden both on entry
     * and after the detail panel is closed.
     */
    private boolean isUser = false;
    /**
     * Identify which property and unit reloadData extracts from the cached list. The unit id is
     * also the request parameter for a refresh.
     */
    private String strUnitID = "",strPropertyID = "";
    private ImageView img_Back, img_Sign,img_Sign1;
    private EditText et_remark;
    private Button btn_Submit;
    private SwipeRefreshLayout swipeView;
    private RelativeLayout rl_Loading;
    /**
     * Arrays the three adapters read on every getCount and getView. Submitted items and
     * transactions come from jsonObj_Data, while the item array is replaced with the tapped
     * transaction's items.
     */
    private JSONArray jsonArray_submitted_items,jsonArray_transactions,jsonArray_item;
    private ListView list_transaction, list_submitted,list_item;
    private Adapter_transactions transactions_Adapter;
    private Adapter_submitted_items item_Adapter;
    /**
     * The single unit object currently shown; reloadData replaces it after a successful refresh.
     */
    private JSONObject jsonObj_Data;
    private TextView Submitted_Items, Transaction, tv_Status_Label, tv_CodeContent_Label,tv_from1, tv_Type_Label, tv_Date_Label, tv_Title, tv_Code_Label, tv_Name_Label,tv_sign_date,tv_name,tv_owner,tv_unit,tv_sign_date1,tv_name1;
    private Intent intent;
    /**
     * UNIT is the label shown in the title and unit fields. POSSESION holds "from>to" for the last
     * tapped transaction and is written into every row of the item list.
     */
    private String UNIT,POSSESION;
    /**
     * sv_detail is the transaction detail panel and scrollView2 holds the lists. Row clicks and
     * the back arrow swap which one is visible.
     */
    private ScrollView sv_detail,scrollView2;
    private Adapter_item adapter_item;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_access_item_detail);

		// Registers this instance as the application's current activity before init, which relies
		// on the delegate for fonts, connectivity and requests.
		mainDelegate = (AppDelegate) getApplication();
		mainDelegate.activity = this;
		self = this;
		init();
	}

    /**
     * Binds views and fonts, reads the launch extras, wires the refresh, submit and back handlers,
     * then fills the lists from the DATA extra. The extras must be read before tv_unit and
     * tv_Title are set, because both show UNIT.
     */
    private void init() {

        mainDelegate.sendFirebaseLogEvent("Vacant Possession", "Access Item Details");
        Submitted_Items = findViewById(R.id.Submitted_Items);
        Submitted_Items.setTypeface(mainDelegate.getRegular());
        Transaction = findViewById(R.id.Transaction);
        Transaction.setTypeface(mainDelegate.getRegular());
        tv_Code_Label = findViewById(R.id.tv_Code_Label);
        tv_Code_Label.setTypeface(mainDelegate.getSemibold());
        tv_Name_Label = findViewById(R.id.tv_Name_Label);
        tv_Name_Label.setTypeface(mainDelegate.getSemibold());
        tv_Date_Label = findViewById(R.id.tv_Date_Label);
        tv_Date_Label.setTypeface(mainDelegate.getSemibold());
        tv_CodeContent_Label = findViewById(R.id.tv_CodeContent_Label);
        tv_CodeContent_Label.setTypeface(mainDelegate.getSemibold());
        tv_Type_Label = findViewById(R.id.tv_Type_Label);
        tv_Type_Label.setTypeface(mainDelegate.getSemibold());
        tv_Status_Label = findViewById(R.id.tv_Status_Label);
        tv_Status_Label.setTypeface(mainDelegate.getSemibold());
        tv_from1 = findViewById(R.id.tv_from1);
        tv_from1.setTypeface(mainDelegate.getRegular());
        rl_Loading = findViewById(R.id.rl_Loading);
        // Swallows clicks so the content underneath the loading overlay stays untouchable
        rl_Loading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Every extra is optional: without DATA the lists render empty, and without UNIT_ID or
        // PROPERTY_ID the empty-string defaults stay, so reloadData cannot match anything. A DATA
        // string that is not valid JSON throws JSONException, which is only logged, and the extras
        // after it in this block are then not read.
        intent = getIntent();
		if (intent != null) {
			try {
				if(intent.hasExtra("DATA")) {
					jsonObj_Data = new JSONObject(intent.getStringExtra("DATA"));
				}
				if (intent.hasExtra("UNIT_ID")) {
					strUnitID = intent.getStringExtra("UNIT_ID").toString();
				}
				if (intent.hasExtra("PROPERTY_ID")) {
					strPropertyID = intent.getStringExtra("PROPERTY_ID").toString();
				}
				if(intent.hasExtra("UNIT")){
					UNIT = intent.getStringExtra("UNIT");
				}
				if (intent.hasExtra("USER")) {
					// The default passed here is never used, because hasExtra is checked first.
					isUser = intent.getBooleanExtra("USER", true);
				}
			} catch (JSONException e) {
                e.printStackTrace();
            }
		}

        swipeView = findViewById(R.id.swipeView);
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without a connection the spinner is stopped here, since no reply will arrive to
                // stop it through dismissLoading.
                if (mainDelegate.function.isConnect(AccessItemDetailActivity.this)) {
                    request_my_case_access_item();
                } else {
                    mainDelegate.function.noConnection(AccessItemDetailActivity.this, 2);
                    if (swipeView != null && swipeView.isRefreshing()) {
                        swipeView.setRefreshing(false);
                    }
                }
            }
        });
        btn_Submit = findViewById(R.id.btn_Submit);
        btn_Submit.setTypeface(mainDelegate.getRegular());
        btn_Submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current submitted items as a JSON string, or "[]" when none were
                // loaded, so the next screen always receives a parseable array.
                Intent intent = new Intent(AccessItemDetailActivity.this, MakeTransactionActivity.class);
                intent.putExtra("DATA",jsonArray_submitted_items != null ? jsonArray_submitted_items.toString() : new JSONArray().toString());
                startActivity(intent);
            }
        });
        // For a user the submit button is hidden from the start.
        if(isUser){
            btn_Submit.setVisibility(View.GONE);
        }

        et_remark = findViewById(R.id.et_remark);
        et_remark.setTypeface(mainDelegate.getRegular());
        tv_sign_date = findViewById(R.id.tv_sign_date);
        tv_sign_date.setTypeface(mainDelegate.getRegular());
        tv_sign_date1 = findViewById(R.id.tv_sign_date1);
        tv_sign_date1.setTypeface(mainDelegate.getRegular());
        tv_name = findViewById(R.id.tv_name);
        tv_name.setTypeface(mainDelegate.getRegular());
        tv_name1 = findViewById(R.id.tv_name1);
        tv_name1.setTypeface(mainDelegate.getRegular());
        scrollView2 = findViewById(R.id.scrollView2);
        sv_detail = findViewById(R.id.sv_detail);
        img_Sign = findViewById(R.id.img_Sign);
        img_Sign1 = findViewById(R.id.img_Sign1);
        tv_owner = findViewById(R.id.tv_owner);
        tv_owner.setTypeface(mainDelegate.getRegular());
        tv_unit = findViewById(R.id.tv_unit);
        tv_unit.setTypeface(mainDelegate.getRegular());
        tv_unit.setText(UNIT);


        list_transaction = findViewById(R.id.list_transaction);
        list_submitted = findViewById(R.id.list_submitted);
        list_item = findViewById(R.id.list_item);


        tv_Title = findViewById(R.id.tv_Title);
        tv_Title.setTypeface(mainDelegate.getRegular());
        tv_Title.setText(UNIT);
        img_Back = findViewById(R.id.img_Back);
        // Only the COMMUDESK value of APP keeps the layout's back image; every other value swaps
        // in the dark variant.
        if(!mainDelegate.APP.equals("COMMUDESK")) {
            img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
        }
        img_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two-level back. With the detail panel open, it closes the panel, shows the lists
                // again and restores the submit button unless isUser. Otherwise the activity
                // finishes with a slide-right animation.
                if(sv_detail.getVisibility() == View.VISIBLE){
                    sv_detail.setVisibility(View.GONE);
                    scrollView2.setVisibility(View.VISIBLE);
                    if(isUser){
                        btn_Submit.setVisibility(View.GONE);
                    }else
                        btn_Submit.setVisibility(View.VISIBLE);
                }else {
                    finish();
                    overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
                }
            }
        });

        // Runs after all views are bound, because processData attaches adapters and measures rows
        // that use them.
        processData();
	}

    /**
     * Pulls submitted_items and submitted_item_transactions from jsonObj_Data, attaches fresh
     * adapters and sizes both lists to their content. An array is replaced only when its key is
     * present, so a missing key leaves the previous array, or null, in place. The adapters treat
     * null as zero rows.
     */
    private void processData() {
        try {
            if (jsonObj_Data != null && jsonObj_Data.has("submitted_items")) {
                jsonArray_submitted_items = jsonObj_Data.getJSONArray("submitted_items");
            }

            item_Adapter = new Adapter_submitted_items();
            list_submitted.setAdapter(item_Adapter);
            // Sets an explicit height computed from the rendered rows, so the list shows all of
            // them without scrolling on its own.
            setListViewHeightBasedOnItems(list_submitted);

            if (jsonObj_Data != null && jsonObj_Data.has("submitted_item_transactions")) {
                jsonArray_transactions = jsonObj_Data.getJSONArray("submitted_item_transactions");
            }

            transactions_Adapter = new Adapter_transactions();
            list_transaction.setAdapter(transactions_Adapter);
            // The transaction list is sized with the variant that measures one extra row.
            setListViewHeightBasedOnItems1(list_transaction);

            // A row tap loads that transaction into the detail panel, then hides the lists and the
            // submit button and shows the panel. jsonArray_item is reset first, so the item list
            // is empty when the transaction has no items key.
            list_transaction.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        jsonArray_item = new JSONArray();
                        if (jsonArray_transactions != null) {
                            // Position i indexes jsonArray_transactions directly, since
                            // Adapter_transactions maps rows one-to-one onto that array.
                            JSONObject jsonObject = jsonArray_transactions.getJSONObject(i);

                            if (jsonObject.has("property_name")) {
                                tv_from1.setText(jsonObject.get("property_name").toString());
                            }

                            if (jsonObject.has("owner_full_name")){
                                tv_owner.setText(jsonObject.getString("owner_full_name"));
                            }

                            if (jsonObject.has("items")){
                                jsonArray_item = jsonObject.getJSONArray("items");
                            }

                            if (jsonObject.has("possessor_from_label") && jsonObject.has("possessor_to_label")){
                                // For example, the labels Owner and Agent give "Owner>Agent".
                                // Without both labels, POSSESION keeps its previous value.
                                POSSESION = jsonObject.getString("possessor_from_label")+ ">" +jsonObject.getString("possessor_to_label");
                            }

                            if (jsonObject.has("signature_receive_image")){
                                // The receive signature fills img_Sign1 and the submit signature
                                // fills img_Sign. These match tv_name1/tv_sign_date1 and
                                // tv_name/tv_sign_date below.
                                mainDelegate.function.download_Image(AccessItemDetailActivity.this, jsonObject.getString("signature_receive_image"), img_Sign1,0);
                            }
                            if (jsonObject.has("signature_submit_image")){
                                mainDelegate.function.download_Image(AccessItemDetailActivity.this, jsonObject.getString("signature_submit_image"), img_Sign,0);
                            }
                            // A new adapter is attached so the list rereads jsonArray_item and
                            // POSSESION as just set.
                            adapter_item = new Adapter_item();
                            list_item.setAdapter(adapter_item);

                            if (jsonObject.has("signature_submit_name")){
                                tv_name.setText("Name: " + jsonObject.getString("signature_submit_name"));
                            }
                            if (jsonObject.has("signature_receive_name")){
                                tv_name1.setText("Name: " + jsonObject.getString("signature_receive_name"));
                            }

                            if (jsonObject.has("signature_submit_datetime")) {
                                // parseDate turns the stored "yyyy-MM-dd HH:mm:ss" value into
                                // day/month/year with a 12-hour time. Any "a.m." or "p.m." marker
                                // in the result is rewritten as AM or PM.
                                String dateString = mainDelegate.function.parseDate(jsonObject.getString("signature_submit_datetime"), "yyyy-MM-dd HH:mm:ss", "dd/MM/yyy, h:mm a").replaceAll("a.m.", "AM").replaceAll("p.m.", "PM");

                                // These message strings are treated as a failed parseDate result.
                                // In that case the raw server value is shown instead.
                                if (dateString == null || dateString.equals("Time cannot be empty") || dateString.equals("Current format cannot be empty") || dateString.equals("Output format cannot be empty")) {
                                    tv_sign_date.setText("Date: " + jsonObject.getString("signature_submit_datetime"));
                                } else {
                                    tv_sign_date.setText("Date: " + dateString);
                                }
                            }
                            // Same conversion and fallback for the receive signature's date and
                            // time.
                            if(jsonObject.has("signature_receive_datetime")){
                                String dateString = mainDelegate.function.parseDate(jsonObject.getString("signature_receive_datetime"), "yyyy-MM-dd HH:mm:ss", "dd/MM/yyy, h:mm a").replaceAll("a.m.", "AM").replaceAll("p.m.", "PM");

                                if (dateString == null || dateString.equals("Time cannot be empty") || dateString.equals("Current format cannot be empty") || dateString.equals("Output format cannot be empty")) {
                                    tv_sign_date1.setText("Date: " + jsonObject.getString("signature_receive_datetime"));
                                } else {
                                    tv_sign_date1.setText("Date: " + dateString);
                                }
                            }

                            // Sized after the new adapter is attached, because the height comes
                            // from that adapter's rows.
                            setListViewHeightBasedOnItems(list_item);

                            if (jsonObject.has("remark")){
                                et_remark.setText(jsonObject.getString("remark"));
                            }
                            scrollView2.setVisibility(View.GONE);
                            btn_Submit.setVisibility(View.GONE);
                            sv_detail.setVisibility(View.VISIBLE);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders every row off-screen through the adapter, adds up their heights and the dividers
     * between them, and writes the sum into the list's layout height. Each row's measured height
     * is counted twice. Example: two rows measuring 50 px with a 2 px divider give 2*100 + 2 =
     * 202. When no adapter is set, it returns false and leaves the height alone.
     */
    public boolean setListViewHeightBasedOnItems(ListView listView) {

        BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
        if (adapter != null) {
            int numberOfItems = adapter.getCount();
            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                View item = adapter.getView(itemPos, null, listView);
                // Both measure specs as 0 mean UNSPECIFIED, so the row reports the height its
                // content wants.
                item.measure(0, 0);
                totalItemsHeight += item.getMeasuredHeight() * 2;
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() * (numberOfItems - 1);
            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();

            return true;
        } else {
            return false;
        }
    }
    /**
     * Works like setListViewHeightBasedOnItems, but counts one row more than the adapter has and
     * measures row 0 for every slot. Example: three transactions with a 40 px row and a 1 px
     * divider give 4 slots, 4*80 = 320, plus 3 dividers = 323. With an empty array it still
     * renders row 0, whose JSONException is caught inside the adapter.
     */
    public boolean setListViewHeightBasedOnItems1(ListView listView) {
        BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
        if (adapter != null) {
            int numberOfItems = adapter.getCount();
            numberOfItems++;
            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                View item = adapter.getView(0, null, listView);
                item.measure(0, 0);
                totalItemsHeight += item.getMeasuredHeight() * 2;
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() * (numberOfItems - 1);
            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Posts api_token and property_unit_id to the MY_CASE_ACCESS_ITEM endpoint. The reply comes
     * back through onTaskDone with that endpoint string as urlKey. With no token stored there is
     * nothing to send, so only the loading state is cleared.
     */
    private void request_my_case_access_item() {
        if(!mainDelegate.TOKEN.equals("")){
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("api_token", mainDelegate.TOKEN);
                jsonObject.put("property_unit_id", strUnitID);

                new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("MY_CASE_ACCESS_ITEM").toString(), jsonObject, this).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            dismissLoading();
        }
    }

    @Override
    public void onTaskDone(String urlKey, String responseMessage) {
        try {
            JSONObject jsonObject = new JSONObject(responseMessage.toString());
            if (jsonObject.has("noprocess")) {
                dismissLoading();
            } else if (jsonObject.has("error")) {
                dismissLoading();
                MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(this);
                materialAlertDialogBuilder.setTitle("Alert");
                materialAlertDialogBuilder.setCancelable(false);
                materialAlertDialogBuilder.setMessage(jsonObject.get("error").toString());
                materialAlertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                ).show();
            } else if (jsonObject.has("Data")) {
                JSONObject jsonObject_data = new JSONObject(responseMessage);

                if (jsonObject_data.has("AppData")) {
                    JSONObject appdata_jsonObj = new JSONObject(jsonObject_data.getString("AppData"));
                    if (appdata_jsonObj.has("error_code")) {
                        if (appdata_jsonObj.get("error_code").toString().length() > 0) {
                            // Codes 22, 401 and 21 end the session. The stored login is cleared,
                            // and the return keeps the success path from running.
                            if (appdata_jsonObj.get("error_code").toString().equals("22") || appdata_jsonObj.get("error_code").toString().equals("401") || appdata_jsonObj.get("error_code").toString().equals("21")) {
                                dismissLoading();
                                mainDelegate.function.updateData("CCP_LOGIN", "");
                                    // message is expected as a JSON array string. Its first entry
                                    // is shown, or the Session_Expired text when the array is
                                    // empty or the entry is blank. Logout runs only after OK is
                                    // tapped.
                                    JSONArray jsonArray_msg = new JSONArray(appdata_jsonObj.optString("message", "[]"));
                                    String msg = "";
                                    if (jsonArray_msg.length() > 0) {
                                        msg = jsonArray_msg.get(0).toString();
                                    }

                                    if (msg.equals("")) {
                                        msg = getString(R.string.Session_Expired);
                                    }
                                    mainDelegate.alertDialog1(this, "Alert", msg, "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            mainDelegate.processLogout(null, AccessItemDetailActivity.this);
                                        }
                                    });
                                return;
                            }
                        }
                    }
                }

                // Only replies for the MY_CASE_ACCESS_ITEM endpoint are processed past this point.
                if (urlKey.equals(mainDelegate.function.htAppInfo.get("MY_CASE_ACCESS_ITEM").toString())) {
                    jsonObject_data = new JSONObject(responseMessage);

                    if (jsonObject_data.has("AppData")) {
                        JSONObject appdata_jsonObj = new JSONObject(jsonObject_data.get("AppData").toString());
                        if (appdata_jsonObj.has("status")) {
                            if (appdata_jsonObj.get("status").toString().equals("success")) {
                                // The whole Data array is cached first, because reloadData reads
                                // it back from storage rather than from this reply.
                                mainDelegate.function.updateData("MY_CASE_ACCESS_ITEM", jsonObject_data.get("Data").toString());
                                reloadData();
                                dismissLoading();
                            } else {
                                dismissLoading();
                                if (appdata_jsonObj.has("message")) {
                                    // A non-success status shows the first message entry, or an
                                    // empty alert when the array is empty. Without a message key,
                                    // no alert is shown.
                                    JSONArray jsonArray_msg = new JSONArray(appdata_jsonObj.get("message").toString());
                                    if (jsonArray_msg.length() > 0) {
                                        mainDelegate.alertDialog(this, jsonArray_msg.get(0).toString());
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
            dismissLoading();
            mainDelegate.alertDialog(this, e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onError(String s, String s2) {
        dismissLoading();

        // A "500" code gets its own message; every other code gets the generic connection error.
        if (s2.equals("500")) {
            mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR3));
        } else {
            mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR1));
        }
    }

    /**
     * Shows the click-swallowing overlay if it is hidden.
     */
    private void showLoading(){
        try {
            if(rl_Loading.getVisibility() == View.GONE){
                rl_Loading.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the overlay and stops the pull-to-refresh spinner. Each step checks its state first,
     * so calling this when nothing is showing changes nothing.
     */
    private void dismissLoading(){
        try {
            if(rl_Loading.getVisibility() == View.VISIBLE){
                rl_Loading.setVisibility(View.GONE);
            }

            if (swipeView != null && swipeView.isRefreshing()) {
                swipeView.setRefreshing(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


	/**
	 * Rebuilds jsonObj_Data from the cached MY_CASE_ACCESS_ITEM list. It finds the first property
	 * whose property_id equals strPropertyID, then the first unit in its property_units whose
	 * property_unit_id equals strUnitID. The search stops at the first matching property even if
	 * no unit matches, and jsonObj_Data then stays an empty object. A missing property_id or
	 * property_units key throws, and processData is skipped.
	 */
	private void reloadData() {
		String Data = mainDelegate.function.getData("MY_CASE_ACCESS_ITEM");
		JSONArray jsonArray;
		try {
			jsonObj_Data = new JSONObject();

			if (!Data.equals("")){
				jsonArray = new JSONArray(Data);

				outerloop1:
				for (int i = 0; i < jsonArray.length(); i++) {
					if (jsonArray.getJSONObject(i).getString("property_id").equals(strPropertyID)){
						JSONArray jsonArray_unit = jsonArray.getJSONObject(i).getJSONArray("property_units");

						outerloop2:
						for (int j = 0; j < jsonArray_unit.length(); j++) {

							if (jsonArray_unit.getJSONObject(j).getString("property_unit_id").equals(strUnitID)){
								jsonObj_Data = jsonArray_unit.getJSONObject(j);
								break outerloop2;
							}
						}
						break outerloop1;
					}
				}
			}
			processData();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    /**
     * One row per entry of jsonArray_submitted_items, showing its code, name and possessor_label.
     * Each field is set only when its key exists.
     */
    private class Adapter_submitted_items extends BaseAdapter {

        @Override
        public int getCount() {
            if (jsonArray_submitted_items != null) {
                return jsonArray_submitted_items.length();
            } else {
                return 0;
            }
        }

        /**
         * Returns the position rather than the JSON object. The click handlers index the arrays
         * themselves.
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
            ViewHolder holder;
            // Rows are inflated once and their TextViews kept in a ViewHolder tag, so a recycled
            // view skips inflation and lookups.
            if (view == null) {
                holder = new ViewHolder();
                view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_submitted_items, null);
                holder.tv_code = view.findViewById(R.id.tv_code);
                holder.tv_code.setTypeface(mainDelegate.getRegular());

                holder.tv_name = view.findViewById(R.id.tv_name);
                holder.tv_name.setTypeface(mainDelegate.getRegular());

                holder.tv_possessor = view.findViewById(R.id.tv_possessor);
                holder.tv_possessor.setTypeface(mainDelegate.getRegular());
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            try {
                JSONObject jsonObject = jsonArray_submitted_items.getJSONObject(i);
                if (jsonObject != null) {
                    if (jsonObject.has("code")) {
                        holder.tv_code.setText(jsonObject.getString("code"));
                    }

                    if (jsonObject.has("name")) {
                        holder.tv_name.setText(jsonObject.getString("name"));
                    }

                    if (jsonObject.has("possessor_label")) {
                        holder.tv_possessor.setText(jsonObject.getString("possessor_label"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return view;
        }
    }

    /**
     * One row per transaction, showing its created_at date, type, code and status. The row date
     * uses a two-digit hour and, unlike the detail panel, has no fallback to the raw value.
     */
    private class Adapter_transactions extends BaseAdapter {

        @Override
        public int getCount() {
            if (jsonArray_transactions != null) {
                return jsonArray_transactions.length();
            } else {
                return 0;
            }
        }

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
            ViewHolder2 holder;
            if (view == null) {
                holder = new ViewHolder2();
                view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_trasaction, null);
                holder.tv_date = view.findViewById(R.id.tv_date);
                holder.tv_date.setTypeface(mainDelegate.getRegular());

                holder.tv_type = view.findViewById(R.id.tv_type);
                holder.tv_type.setTypeface(mainDelegate.getRegular());

                holder.tv_code = view.findViewById(R.id.tv_code);
                holder.tv_code.setTypeface(mainDelegate.getRegular());

                holder.tv_status = view.findViewById(R.id.tv_status);
                holder.tv_status.setTypeface(mainDelegate.getRegular());

                view.setTag(holder);
            } else {
                holder = (ViewHolder2) view.getTag();
            }

            try {
                // Null only before any transaction array has been loaded. getCount is then 0, but
                // setListViewHeightBasedOnItems1 still renders row 0.
                if (jsonArray_transactions != null) {
                    JSONObject jsonObject = jsonArray_transactions.getJSONObject(i);
                    if (jsonObject != null) {
                        if (jsonObject.has("created_at")) {
                            String dateString = mainDelegate.function.parseDate(jsonObject.getString("created_at"), "yyyy-MM-dd HH:mm:ss", "dd/MM/yyy, hh:mm a").replaceAll("p.m.", "PM").replaceAll("a.m.", "AM");
                            holder.tv_date.setText(dateString);
                        }

                        if (jsonObject.has("type")) {
                            holder.tv_type.setText(jsonObject.getString("type"));
                        }
                        if (jsonObject.has("code")) {
                            holder.tv_code.setText(jsonObject.getString("code"));
                        }
                        if (jsonObject.has("status")) {
                            holder.tv_status.setText(jsonObject.getString("status"));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return view;
        }
    }

    /**
     * Cached row views for Adapter_submitted_items.
     */
    class ViewHolder {
        private TextView tv_code, tv_name, tv_possessor;
    }

    /**
     * Cached row views for Adapter_transactions.
     */
    class ViewHolder2{
        private TextView tv_date,tv_type, tv_code,tv_status;
    }

    /**
     * Lists the tapped transaction's items. Each row shows a running number from its position (row
     * 0 shows 1) and the shared POSSESION text. It adds "code-name" when both keys exist, so the
     * code K1 and the name Front door give "K1-Front door", and the quantity.
     */
    class Adapter_item extends BaseAdapter {

        @Override
        public int getCount() {
            if (jsonArray_item != null) {
                return jsonArray_item.length();
            } else {
                return 0;
            }
        }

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
            ViewHolder3 holder;
            if (view == null) {
                holder = new ViewHolder3();
                view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item, null);
                holder.tv_no = view.findViewById(R.id.tv_no);
                holder.tv_no.setTypeface(mainDelegate.getRegular());

                holder.tv_item = view.findViewById(R.id.tv_item);
                holder.tv_item.setTypeface(mainDelegate.getRegular());

                holder.tv_possesion = view.findViewById(R.id.tv_possesion);
                holder.tv_possesion.setTypeface(mainDelegate.getRegular());


                holder.tv_qty = view.findViewById(R.id.tv_qty);
                holder.tv_qty.setTypeface(mainDelegate.getRegular());
                view.setTag(holder);
            } else {
                holder = (ViewHolder3) view.getTag();
            }

            // Numbering comes from the position, not from the item data, so it always runs 1, 2, 3
            // down the list.
            holder.tv_no.setText(""+ (i+1));
            holder.tv_possesion.setText(POSSESION);

            try {
                JSONObject jsonObject = jsonArray_item.getJSONObject(i);
                if (jsonObject != null) {

                    if (jsonObject.has("code") && jsonObject.has("name")) {
                        holder.tv_item.setText(jsonObject.getString("code")+"-"+jsonObject.getString("name"));
                    }

                    if (jsonObject.has("quantity")) {
                        holder.tv_qty.setText(jsonObject.getString("quantity"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return view;
        }
    }

    /**
     * Cached row views for Adapter_item.
     */
    class ViewHolder3{
        private TextView tv_no,tv_possesion, tv_item,tv_qty;
    }
}
