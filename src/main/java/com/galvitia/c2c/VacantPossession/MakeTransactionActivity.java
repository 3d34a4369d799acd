/*
 * Records a transaction of access items, such as keys, for a property unit. The user picks one of
 * four transaction types. Type 0 builds a list of new items in Adapter_item; types 1 to 3 tick
 * existing items from the DATA extra in Adapter_submitted_items. The user also enters a remark,
 * two names and two signatures drawn on one shared pad. Submit builds the JSON request on a worker
 * thread and posts it with a network token, and the NetworkUpdate runnable polls for the reply
 * every second on the main thread and passes it to processResponse. Both adapters write straight
 * into the activity's JSON arrays, so the request sends whatever the rows last stored, and
 * processData must run after every change of CurrentType to rebuild the list and the ticked ids.
 */
package com.galvitia.c2c.VacantPossession;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.galvitia.c2c.R;
import com.galvitia.c2c.utils.AppDelegate;
import com.github.gcacace.signaturepad.views.SignaturePad;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MakeTransactionActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * jsonArray_make_item holds the new items for type 0, each an object of string fields
	 * (category, type, code, name, quantity, isPrimary); jsonArray_submitted_items is parsed from
	 * the DATA extra; jsonArray_checked_id holds the ids sent for types 1 to 3 and is rebuilt by
	 * processData on each type change.
	 */
	private JSONArray jsonArray_make_item, jsonArray_submitted_items, jsonArray_checked_id;
	
	private Adapter_item adapter_item;
	private Adapter_submitted_items adapter_submitted;
	private ListView list_item, list_submitted;
	
	private AppDelegate mainDelegate = null;
	private Handler handler = null;
	private LinearLayout ll_noInternet;
	private ImageView img_Back;
	private Button btn_add, btn_Clear, btn_Done, btn_Submit;
	private Intent intent;
	
	private ImageView img_Back_Sign, img_Sign, img_Sign1;
	private RelativeLayout rl_Sign, rl_SignaturePad, rl_s, rl_s1, rl_SignaturePad1;
	private EditText tv_sign_name1, tv_sign_name, et_remark;
	private TextView tv_sign_date, tv_sign_date1;
	/**
	 * The bitmaps captured by Done are kept here, but the request reads the signatures back from
	 * img_Sign and img_Sign1.
	 */
	private Bitmap sign_Bitmap = null, sign_Bitmap1 = null;
	private SignaturePad signature_pad, signature_pad1;
	
	/**
	 * CurrentType indexes the type array and picks the visible section; tiles ll_T1 to ll_T4 set
	 * it to 0 to 3.
	 */
	private int ITEM = 1, CurrentType = 0;
	private ProgressDialog pDialog;
	/**
	 * Tokens of posted requests still awaiting a reply; the worker thread adds them and
	 * NetworkUpdate removes them on the main thread.
	 */
	private Vector vctNetworkToken;
	/**
	 * When true, NetworkUpdate returns at once without posting itself again, which ends the
	 * one-second polling loop.
	 */
	private boolean bln_KillHandler = false;
	
	private LinearLayout ll_T1, ll_T2, ll_T3, ll_T4;
	private TextView tv_t1_description, tv_t2_description, tv_t3_description, tv_t4_description;
	private TextView tv_t1_title, tv_t2_title, tv_t3_title, tv_t4_title;
	private LinearLayout ll_type1, ll_type2;
	/**
	 * Order matches CurrentType and the tiles ll_T1 to ll_T4; the chosen entry is sent as the
	 * request's "type" field.
	 */
	private String[] type = {"submit", "return", "handover_submit", "handover_return"};
	/**
	 * "1" means the shared pad is editing the submitter signature (img_Sign, tv_sign_date), and
	 * "2" the receiver signature (img_Sign1, tv_sign_date1); rl_s and rl_s1 set it and Done reads
	 * it.
	 */
	private String current_sig = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_make_transaction);
		mainDelegate = (AppDelegate) getApplication();
		mainDelegate.activity = this;
		
		// The Handler is created on the main thread, so NetworkUpdate and everything it calls run
		// there and may touch views.
		handler = new Handler();
		// The token vector is created before onResume first reads its size.
		vctNetworkToken = new Vector();
		
		init();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ll_noInternet = findViewById(R.id.ll_noInternet);
		// Polling restarts only when a request is still waiting; with no tokens the loop stays
		// stopped after a pause.
		if (vctNetworkToken.size() > 0) {
			bln_KillHandler = false;
			handler.post(NetworkUpdate);
		}
	}
	
	
	private void init() {
		mainDelegate.sendFirebaseLogEvent("Vacant Possession", "Make Transaction");
		intent = getIntent();
		if (intent != null) {
			try {
				// If the extra cannot be parsed, the exception is only printed and
				// jsonArray_submitted_items keeps its earlier value.
				jsonArray_submitted_items = new JSONArray(intent.getStringExtra("DATA"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		img_Back = findViewById(R.id.img_Back);
		// The default back icon is kept only when APP equals "COMMUDESK"; every other app value
		// gets the dark icon.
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
		et_remark = (EditText) findViewById(R.id.et_remark);
		tv_sign_date = (TextView) findViewById(R.id.tv_sign_date);
		tv_sign_date1 = (TextView) findViewById(R.id.tv_sign_date1);
		img_Sign = (ImageView) findViewById(R.id.img_Sign);
		img_Sign1 = (ImageView) findViewById(R.id.img_Sign1);
		tv_sign_name1 = (EditText) findViewById(R.id.tv_name1);
		tv_sign_name = (EditText) findViewById(R.id.tv_name);
		
		btn_Clear = (Button) findViewById(R.id.btn_Clear);
		btn_Clear.setOnClickListener(this);
		
		btn_Done = (Button) findViewById(R.id.btn_Done);
		btn_Done.setOnClickListener(this);
		
		btn_Submit = (Button) findViewById(R.id.btn_Submit);
		btn_Submit.setOnClickListener(this);
		
		img_Back_Sign = (ImageView) findViewById(R.id.img_Back_Sign);
		img_Back_Sign.setOnClickListener(this);
		
		rl_s = (RelativeLayout) findViewById(R.id.rl_s);
		rl_s1 = (RelativeLayout) findViewById(R.id.rl_s1);
		
		// rl_Sign is the overlay that holds signature_pad; both signatures are drawn on this one
		// pad in turn.
		rl_Sign = (RelativeLayout) findViewById(R.id.rl_Sign);
		rl_Sign.setOnClickListener(this);
		rl_SignaturePad = (RelativeLayout) findViewById(R.id.rl_SignaturePad);
		rl_s.setOnClickListener(this);
		rl_SignaturePad1 = (RelativeLayout) findViewById(R.id.rl_SignaturePad1);
		rl_s1.setOnClickListener(this);
		signature_pad = (SignaturePad) findViewById(R.id.signature_pad);
		
		
		btn_add = (Button) findViewById(R.id.btn_add);
		btn_add.setOnClickListener(this);
		list_item = findViewById(R.id.list_item);
		list_submitted = findViewById(R.id.list_submitted);
		
		tv_t1_description = findViewById(R.id.tv_t1_description);
		tv_t2_description = findViewById(R.id.tv_t2_description);
		tv_t3_description = findViewById(R.id.tv_t3_description);
		tv_t4_description = findViewById(R.id.tv_t4_description);
		tv_t1_title = findViewById(R.id.tv_t1_title);
		tv_t2_title = findViewById(R.id.tv_t2_title);
		tv_t3_title = findViewById(R.id.tv_t3_title);
		tv_t4_title = findViewById(R.id.tv_t4_title);
		
		ll_type1 = (LinearLayout) findViewById(R.id.ll_type1);
		ll_type2 = (LinearLayout) findViewById(R.id.ll_type2);
		
		ll_T1 = (LinearLayout) findViewById(R.id.ll_T1);
		ll_T2 = (LinearLayout) findViewById(R.id.ll_T2);
		ll_T3 = (LinearLayout) findViewById(R.id.ll_T3);
		ll_T4 = (LinearLayout) findViewById(R.id.ll_T4);
		ll_T1.setOnClickListener(this);//"submit"
		ll_T2.setOnClickListener(this);//"return"
		ll_T3.setOnClickListener(this);//"handover_submit"
		ll_T4.setOnClickListener(this);//"handover_return"
		
		// The builder starts with one default item, and the adapter hides the delete icon while
		// only one item remains, so type 0 always has a row to fill.
		jsonArray_make_item = new JSONArray();
		try {
			JSONObject jo = new JSONObject();
			jo.put("category", "access");
			jo.put("type", "key");
			jo.put("code", "");
			jo.put("name", "Main Door Key ");
			jo.put("quantity", "1");
			jo.put("isPrimary", "0");
			jsonArray_make_item.put(jo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// CurrentType is still 0 here, so the screen opens on the item builder.
		processData();
	}
	
	/**
	 * Shows the section for the current type and rebinds its list. For types 1 to 3, the ticked
	 * ids are first reset to every item whose possessor fits the type: "management" for types 1
	 * and 2, "handler" for type 3. Ticks made under another type are lost. Example: items with id
	 * "5" (management) and id "6" (handler) give ["5"] for type 1 and ["6"] for type 3.
	 */
	private void processData() {
		if (CurrentType == 0) {
			ll_type1.setVisibility(View.VISIBLE);
			ll_type2.setVisibility(View.GONE);
			// list_item is looked up again here, though init already set it.
			list_item = findViewById(R.id.list_item);
			adapter_item = new Adapter_item();
			list_item.setAdapter(adapter_item);
			// Adapter_item reads jsonArray_make_item live, so a new adapter is only needed on type
			// change; the height is then fitted to the rows.
			setListViewHeightBasedOnItems(list_item);
		} else if (CurrentType == 1) {
			ll_type1.setVisibility(View.GONE);
			ll_type2.setVisibility(View.VISIBLE);
			
			jsonArray_checked_id = new JSONArray();
			for (int i = 0; i < jsonArray_submitted_items.length(); i++) {
				try {
					// getString throws when "possessor" or "id" is missing; that item is then left
					// unticked and the exception printed.
					if (jsonArray_submitted_items.getJSONObject(i).getString("possessor").equals("management")) {
						jsonArray_checked_id.put(jsonArray_submitted_items.getJSONObject(i).getString("id"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			adapter_submitted = new Adapter_submitted_items();
			list_submitted.setAdapter(adapter_submitted);
			// The submitted list uses the variant that counts each row's measured height twice.
			setListViewHeightBasedOnItems1(list_submitted);
			
		} else if (CurrentType == 2) {
			ll_type1.setVisibility(View.GONE);
			ll_type2.setVisibility(View.VISIBLE);
			jsonArray_checked_id = new JSONArray();
			for (int i = 0; i < jsonArray_submitted_items.length(); i++) {
				try {
					if (jsonArray_submitted_items.getJSONObject(i).getString("possessor").equals("management")) {
						jsonArray_checked_id.put(jsonArray_submitted_items.getJSONObject(i).getString("id"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			adapter_submitted = new Adapter_submitted_items();
			list_submitted.setAdapter(adapter_submitted);
			setListViewHeightBasedOnItems1(list_submitted);
			
		} else if (CurrentType == 3) {
			ll_type1.setVisibility(View.GONE);
			ll_type2.setVisibility(View.VISIBLE);
			jsonArray_checked_id = new JSONArray();
			for (int i = 0; i < jsonArray_submitted_items.length(); i++) {
				try {
					if (jsonArray_submitted_items.getJSONObject(i).getString("possessor").equals("handler")) {
						jsonArray_checked_id.put(jsonArray_submitted_items.getJSONObject(i).getString("id"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			adapter_submitted = new Adapter_submitted_items();
			list_submitted.setAdapter(adapter_submitted);
			setListViewHeightBasedOnItems1(list_submitted);
			
		}
	}
	
	@Override
	public void onClick(View view) {
		// One handler serves every view registered in init, dispatched on the view id.
		switch (view.getId()) {
			case R.id.btn_Clear:
				if (signature_pad != null) {
					signature_pad.clear();
				}
				break;
			// Done copies the pad's current drawing into the signature picked by current_sig,
			// stamps the time and closes the overlay; the progress dialog opens and closes within
			// this one main-thread call.
			case R.id.btn_Done:
				pDialog = new ProgressDialog(this);
				pDialog.setMessage("Please wait...");
				pDialog.setCancelable(false);
				pDialog.show();
				btn_Submit.setVisibility(View.VISIBLE);
				if (current_sig.equals("1")) {
					if (signature_pad != null) {
						sign_Bitmap = signature_pad.getSignatureBitmap();
						BitmapDrawable drawable = new BitmapDrawable(getResources(), sign_Bitmap);
						if (img_Sign != null) {
							img_Sign.setImageBitmap(drawable.getBitmap());
						}
						rl_Sign.setVisibility(View.GONE);
						// This display pattern must match the source pattern that
						// request_make_case_access_item_transaction passes to parseDate; changing
						// one alone breaks the date conversion.
						tv_sign_date.setText(getCurrentDate("MMM dd, yyyy H:mm:ss"));
					}
				} else {
					if (signature_pad != null) {
						sign_Bitmap1 = signature_pad.getSignatureBitmap();
						BitmapDrawable drawable = new BitmapDrawable(getResources(), sign_Bitmap1);
						if (img_Sign1 != null) {
							img_Sign1.setImageBitmap(drawable.getBitmap());
						}
						rl_Sign.setVisibility(View.GONE);
						tv_sign_date1.setText(getCurrentDate("MMM dd, yyyy H:mm:ss"));
					}
				}
				if (pDialog != null && pDialog.isShowing()) {
					pDialog.dismiss();
				}
				break;
			case R.id.btn_Submit:
				// Checks run in order: submitter name, receiver name, then both signature images.
				// Only the first failure is shown, and nothing is sent until all pass.
				if (tv_sign_name.getText().toString().equals("")) {
					tv_sign_name.setError("Cannot be empty");
				} else if (tv_sign_name1.getText().toString().equals("")) {
					tv_sign_name1.setError("Cannot be empty");
				} else if (img_Sign.getDrawable() != null && img_Sign1.getDrawable() != null) {
					pDialog = new ProgressDialog(this);
					pDialog.setMessage("Please wait...");
					pDialog.setCancelable(false);
					pDialog.show();
					// The flag is cleared because an earlier reply or onPause may have set it;
					// polling must run before the request so its token is read.
					bln_KillHandler = false;
					if (handler == null) {
						handler = new Handler();
					}
					handler.post(NetworkUpdate);
					
					request_make_case_access_item_transaction();
				} else {
					mainDelegate.alertDialog(this, "Please make sure signature id signed. ");
				}
				break;
			// Leaving the overlay this way keeps the earlier signature, since nothing is copied
			// from the pad.
			case R.id.img_Back_Sign:
				rl_Sign.setVisibility(View.GONE);
				btn_Submit.setVisibility(View.VISIBLE);
				break;
			// Opens the overlay for the submitter signature and loads the existing image into the
			// pad so it can be edited, or clears the pad if none was drawn. The cast holds for
			// images set by setImageBitmap, which wraps the bitmap in a BitmapDrawable.
			case R.id.rl_s:
				mainDelegate.function.hideKeyboard(this);
				rl_Sign.setVisibility(View.VISIBLE);
				current_sig = "1";
				btn_Submit.setVisibility(View.GONE);
				if (img_Sign.getDrawable() != null) {
					Bitmap tmp = ((BitmapDrawable) img_Sign.getDrawable()).getBitmap();
					signature_pad.setSignatureBitmap(tmp);
				} else {
					signature_pad.clear();
				}
				break;
			// Same as rl_s, but for the receiver signature in img_Sign1.
			case R.id.rl_s1:
				mainDelegate.function.hideKeyboard(this);
				rl_Sign.setVisibility(View.VISIBLE);
				current_sig = "2";
				btn_Submit.setVisibility(View.GONE);
				if (img_Sign1.getDrawable() != null) {
					Bitmap tmp = ((BitmapDrawable) img_Sign1.getDrawable()).getBitmap();
					signature_pad.setSignatureBitmap(tmp);
				} else {
					signature_pad.clear();
				}
				break;
			// Appends the same default item init creates, then redraws and refits the list so the
			// new row shows at full height.
			case R.id.btn_add:
				try {
					JSONObject jo = new JSONObject();
					jo.put("category", "access");
					jo.put("type", "key");
					jo.put("code", "");
					jo.put("name", "Main Door Key ");
					jo.put("quantity", "1");
					jo.put("isPrimary", "0");
					jsonArray_make_item.put(jo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				adapter_item.notifyDataSetChanged();
				setListViewHeightBasedOnItems(list_item);
				break;
			// The four tile cases follow one pattern: the chosen tile's texts turn white on the
			// selected background, the others turn black on the plain one, CurrentType changes,
			// and processData rebuilds the section.
			case R.id.ll_T1:
				CurrentType = 0;
				ITEM = 1;
				mainDelegate.function.setTextColor(MakeTransactionActivity.this, tv_t1_description, R.color.white);
				mainDelegate.function.setTextColor(MakeTransactionActivity.this, tv_t1_title, R.color.white);
				ll_T1.setBackground(getResources().getDrawable(R.drawable.bg_border_corner_pirmary_selected));
				mainDelegate.function.setTextColor(MakeTransactionActivity.this, tv_t2_description, R.color.black);
				mainDelegate.function.setTextColor(MakeTransactionActivity.this, tv_t2_title, R.color.black);
				ll_T2.setBackground(getResources().getDrawable(R.drawable.bg_border_corner_pirmary));
				mainDelegate.function.setTextColor(MakeTransactionActivity.this, tv_t3_description, R.color.black);
				mainDelegate.function.setTextColor(MakeTransactionActivity.this, tv_t3_title, R.color.black);
				ll_T3.setBackground(getResources().getDrawable(R.drawable.bg_border_corner_pirmary));
				mainDelegate.function.setTextColor(MakeTransactionActivity.this, tv_t4_description, R.color.black);
				mainDelegate.function.setTextColor(MakeTransactionActivity.this, tv_t4_title, R.color.black);
				ll_T4.setBackground(getResources().getDrawable(R.drawable.bg_border_corner_pirmary));
				processData();
				break;
			case R.id.ll_T2:
				CurrentType = 1;
				mainDelegate.function.setTextColor(MakeTransactionActivity.this, tv_t2_description, R.color.white);
				mainDelegate.function.setTextColor(MakeTransactionActivity.this, tv_t2_title, R.color.white);
				ll_T2.setBackground(getResources().getDrawable(R.drawable.bg_border_corner_pirmary_selected));
				mainDelegate.function.setTextColor(MakeTransactionActivity.this, tv_t1_description, R.color.black);
				mainDelegate.function.setTextColor(MakeTransactionActivity.this, tv_t1_title, R.color.black);
				ll_T1.setBackground(getResources().getDrawable(R.drawable.bg_border_corner_pirmary));
				mainDelegate.function.setTextColor(MakeTransactionActivity.this, tv_t3_description, R.color.black);
				ll_T3.setBackground(getResources().getDrawable(R.drawable.bg_border_corner_pirmary));
				mainDelegate.function.setTextColor(MakeTransactionActivity.this, tv_t4_description, R.color.black);
				ll_T4.setBackground(getResources().getDrawable(R.drawable.bg_border_corner_pirmary));
				processData();
				break;
			case R.id.ll_T3:
				CurrentType = 2;
				mainDelegate.function.setTextColor(MakeTransactionActivity.this, tv_t3_description, R.color.white);
				mainDelegate.function.setTextColor(MakeTransactionActivity.this, tv_t3_title, R.color.white);
				ll_T3.setBackground(getResources().getDrawable(R.drawable.bg_border_corner_pirmary_selected));
				mainDelegate.function.setTextColor(MakeTransactionActivity.this, tv_t2_description, R.color.black);
				mainDelegate.function.setTextColor(MakeTransactionActivity.this, tv_t2_title, R.color.black);
				ll_T2.setBackground(getResources().getDrawable(R.drawable.bg_border_corner_pirmary));
				mainDelegate.function.setTextColor(MakeTransactionActivity.this, tv_t1_description, R.color.black);
				mainDelegate.function.setTextColor(MakeTransactionActivity.this, tv_t1_title, R.color.black);
				ll_T1.setBackground(getResources().getDrawable(R.drawable.bg_border_corner_pirmary));
				mainDelegate.function.setTextColor(MakeTransactionActivity.this, tv_t4_description, R.color.black);
				mainDelegate.function.setTextColor(MakeTransactionActivity.this, tv_t4_title, R.color.black);
				ll_T4.setBackground(getResources().getDrawable(R.drawable.bg_border_corner_pirmary));
				processData();
				break;
			case R.id.ll_T4:
				CurrentType = 3;
				mainDelegate.function.setTextColor(MakeTransactionActivity.this, tv_t4_description, R.color.white);
				mainDelegate.function.setTextColor(MakeTransactionActivity.this, tv_t4_title, R.color.white);
				ll_T4.setBackground(getResources().getDrawable(R.drawable.bg_border_corner_pirmary_selected));
				mainDelegate.function.setTextColor(MakeTransactionActivity.this, tv_t2_description, R.color.black);
				mainDelegate.function.setTextColor(MakeTransactionActivity.this, tv_t2_title, R.color.black);
				ll_T2.setBackground(getResources().getDrawable(R.drawable.bg_border_corner_pirmary));
				mainDelegate.function.setTextColor(MakeTransactionActivity.this, tv_t3_description, R.color.black);
				mainDelegate.function.setTextColor(MakeTransactionActivity.this, tv_t3_title, R.color.black);
				ll_T3.setBackground(getResources().getDrawable(R.drawable.bg_border_corner_pirmary));
				mainDelegate.function.setTextColor(MakeTransactionActivity.this, tv_t1_description, R.color.black);
				mainDelegate.function.setTextColor(MakeTransactionActivity.this, tv_t1_title, R.color.black);
				ll_T1.setBackground(getResources().getDrawable(R.drawable.bg_border_corner_pirmary));
				processData();
				break;
		}
	}
	
	/**
	 * Formats the current time with pattern cn, parses it back and formats it again, so the result
	 * is now at the pattern's precision; with "MMM dd, yyyy H:mm:ss" milliseconds are dropped. A
	 * null or empty pattern, or any exception such as an invalid pattern, yields "".
	 */
	public String getCurrentDate(String cn) {
		if (cn == null || cn.equals(""))
			return "";
		
		try {
			SimpleDateFormat DateDate = new SimpleDateFormat(cn, Locale.ENGLISH);
			String strToday = null;
			Date lstDate = new Date();
			
			lstDate = DateDate.parse(DateDate.format(lstDate));
			Calendar cal1 = Calendar.getInstance();
			cal1.setTimeInMillis(lstDate.getTime());
			strToday = DateDate.format(cal1.getTime());
			return strToday;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops polling while the screen is not in front. onResume starts it again while a request
		// waits, and Submit clears the flag and posts the runnable again.
		bln_KillHandler = true;
		if (handler != null) {
			handler.removeCallbacks(NetworkUpdate);
		}
	}
	
	/**
	 * Each run checks every waiting token with networkPost.getResponse. Element 0 of the reply
	 * vector is the body, or "NODATA" while waiting, or "ERROR"; element 1 is the request path or
	 * the error text. A real reply goes to processResponse and an error gives an alert, and either
	 * way the token is dropped. The runnable posts itself again after 1000 ms until
	 * bln_KillHandler is set.
	 */
	private Runnable NetworkUpdate = new Runnable() {
		public void run() {
			if (bln_KillHandler) {
				return;
			}
			if (vctNetworkToken != null) {
				for (int i = 0; i < vctNetworkToken.size(); i++) {
					AppDelegate appDelegate = (AppDelegate) getApplication();
					Vector vctResponse = appDelegate.function.networkPost.getResponse(vctNetworkToken.elementAt(i).toString());
					if (!vctResponse.elementAt(0).toString().equals("NODATA") && !vctResponse.elementAt(0).toString().equals("ERROR")) {
						processResponse(vctResponse);
						vctNetworkToken.removeElementAt(i);
					} else if (vctResponse.elementAt(0).toString().equals("ERROR")) {
						if (pDialog != null && pDialog.isShowing()) {
							pDialog.dismiss();
						}
						// An error text containing "500" picks CONNECTION_ERROR3; any other error
						// gets CONNECTION_ERROR1.
						if (vctResponse.elementAt(1).toString().contains("500")) {
							appDelegate.alertDialog(MakeTransactionActivity.this, getString(R.string.CONNECTION_ERROR3));
						} else {
							appDelegate.alertDialog(MakeTransactionActivity.this, getString(R.string.CONNECTION_ERROR1));
						}
						Log.v("NETWORKREQUEST", "FAIL:" + vctResponse.elementAt(1).toString());
						vctNetworkToken.removeElementAt(i);
					}
				}
			}
			handler.postDelayed(NetworkUpdate, 1000);
		}
	};
	
	/**
	 * Setting the flag first stops polling after this reply. Bodies with "noprocess" or without
	 * "Data" are ignored. AppData arrives as a JSON string and is parsed again; a session error
	 * code logs the user out. Otherwise only replies whose path matches the transaction endpoint
	 * are handled. Any parse failure is printed, and the dialog has already been dismissed by
	 * then.
	 */
	private void processResponse(Vector vctResponseOrg) {
		Log.v("NETWORKREQUEST: ", vctResponseOrg.elementAt(1).toString() + ":::" + vctResponseOrg.elementAt(0).toString() + ":::");
		bln_KillHandler = true;
		try {
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
			JSONObject jsonStatus = new JSONObject(vctResponseOrg.elementAt(0).toString());
			if (jsonStatus.has("noprocess"))
				return;
			
			if (!jsonStatus.has("Data"))
				return;
			JSONObject jsonObject = new JSONObject(vctResponseOrg.elementAt(0).toString());
			if (jsonObject.has("AppData")) {
				JSONObject jo = new JSONObject(jsonObject.getString("AppData"));
				if (jo.has("error_code") && jo.get("error_code").toString().length() > 0) {
					// Error codes 22, 401 and 21 clear the stored CCP_LOGIN value and end
					// processing. The alert that leads to logout is shown whether or not the
					// response carries a message.
					if (jo.get("error_code").toString().equals("22") || jo.get("error_code").toString().equals("401") || jo.get("error_code").toString().equals("21")) {
						mainDelegate.function.updateData("CCP_LOGIN", "");
						
						String strMessage = "";
						if (jo.has("message")) {
							// "message" is read as a JSON array held in a string, and only its
							// first entry is shown.
							JSONArray jo_message = new JSONArray(jo.get("message").toString());
							if (jo_message.length() > 0) {
								strMessage = jo_message.get(0).toString();
							}
						}
						if (strMessage.equals("")) {
							strMessage = getString(R.string.Session_Expired);
						}
						mainDelegate.alertDialog1(MakeTransactionActivity.this, "Alert", strMessage, "OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								mainDelegate.processLogout(null, MakeTransactionActivity.this);
							}
						});
						return;
					}
				}
			}
			//=============================================================================
			if (vctResponseOrg.elementAt(1).toString().equals(mainDelegate.function.htAppInfo.get("MAKE_CASE_ACCESS_ITEM_TRANSACTION").toString())) {
				JSONObject jsonResponse = new JSONObject(vctResponseOrg.elementAt(0).toString());
				if (jsonResponse.has("AppData")) {
					JSONObject jsonResponseData = new JSONObject(jsonResponse.get("AppData").toString());
					if (jsonResponseData.has("status")) {
						// On success this screen and AccessItemDetailActivity.self are finished,
						// and the confirmation is shown on AccessItemActivity.self because this
						// activity is closing.
						if (jsonResponseData.get("status").toString().equals("success")) {
							finish();
							AccessItemDetailActivity.self.finish();
							mainDelegate.alertDialog(AccessItemActivity.self, "Sucess");
						} else {
							if (pDialog != null && pDialog.isShowing()) {
								pDialog.dismiss();
							}
							// Without a "message" key a failed status shows no alert; an empty
							// message array still shows an alert with empty text.
							if (jsonResponseData.has("message")) {
								JSONArray jo_message = new JSONArray(jsonResponseData.get("message").toString());
								if (jo_message.length() > 0) {
									mainDelegate.alertDialog(MakeTransactionActivity.this, jo_message.get(0).toString());
								} else {
									mainDelegate.alertDialog(MakeTransactionActivity.this, "");
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//======================================================== Network Methods
	private void request_make_case_access_item_transaction() {
		// The request is built only when TOKEN is not empty.
		if (!mainDelegate.TOKEN.equals("")) {
			new Thread(new Runnable() {
				public void run() {
					try {
						String fetchtoken = mainDelegate.function.networkPost.createNetworkToken();
						// The token is registered before the post starts, so the poller already
						// waits for it when the reply arrives.
						vctNetworkToken.add(fetchtoken);
						
						JSONObject jo_office_id = new JSONObject();
						jo_office_id.put("api_token", mainDelegate.TOKEN);
						// Property and unit ids come from the first submitted item, so the DATA
						// extra must hold at least one item. With an empty array getJSONObject(0)
						// throws, nothing is posted and the catch shows the error.
						jo_office_id.put("property_id", jsonArray_submitted_items.getJSONObject(0).getString("property_id"));
						jo_office_id.put("property_unit_id", jsonArray_submitted_items.getJSONObject(0).getString("property_unit_id"));
						// CurrentType picks the type string, e.g. 2 sends "handover_submit".
						jo_office_id.put("type", type[CurrentType]);
						
						// Type 0 sends the built items and an empty item_ids; the other types send
						// an empty items list and the ticked ids. Example: type 1 with ["5"]
						// ticked sends items [] and item_ids ["5"].
						if (CurrentType == 0) {
							JSONArray ja = new JSONArray();
							jo_office_id.put("items", jsonArray_make_item);
							jo_office_id.put("item_ids", ja);
						} else {
							JSONArray ja = new JSONArray();
							jo_office_id.put("items", ja);
							jo_office_id.put("item_ids", jsonArray_checked_id);
						}
						jo_office_id.put("remark", et_remark.getText().toString());
						jo_office_id.put("signature_submit_name", tv_sign_name.getText().toString());
						// The displayed time is converted from the display pattern to "yyyy-MM-dd
						// HH:mm:ss" for the server.
						jo_office_id.put("signature_submit_datetime", mainDelegate.function.parseDate(tv_sign_date.getText().toString(), "MMM dd, yyyy H:mm:ss", "yyyy-MM-dd HH:mm:ss"));
						jo_office_id.put("signature_receive_name", tv_sign_name1.getText().toString());
						jo_office_id.put("signature_receive_datetime", mainDelegate.function.parseDate(tv_sign_date1.getText().toString(), "MMM dd, yyyy H:mm:ss", "yyyy-MM-dd HH:mm:ss"));
						
						// Bitmaps and field names pair by index, so the submitter image goes out
						// as signature_submit_image; both arrays must keep the same order.
						Bitmap[] arrBitmap = {((BitmapDrawable) img_Sign.getDrawable()).getBitmap(), ((BitmapDrawable) img_Sign1.getDrawable()).getBitmap(),};
						String[] arrStrFieldName = {"signature_submit_image", "signature_receive_image",};
						mainDelegate.function.networkPost.postMethod_Image(mainDelegate.LINK, mainDelegate.function.htAppInfo.get("MAKE_CASE_ACCESS_ITEM_TRANSACTION").toString(), jo_office_id, arrBitmap, arrStrFieldName, fetchtoken);
					} catch (Exception e) {
						e.printStackTrace();
						// Nothing was posted: the token awaits no reply, and the wait ends with the error.
						runOnUiThread(() -> {
							vctNetworkToken.clear();
							if (pDialog != null && pDialog.isShowing()) {
								pDialog.dismiss();
							}
							mainDelegate.alertDialog(MakeTransactionActivity.this, e.toString());
						});
					}
				}
			}).start();
		}
	}
	
	/**
	 * Sets the list's height to the sum of its rows plus the dividers between them, so all rows
	 * show at once. Each row is built with getView and measured with unspecified specs (0, 0).
	 * Example: 3 rows of 100 px with a 1 px divider give 300 + 2 = 302. It returns false and
	 * changes nothing when no adapter is set. The cast holds because both adapters here extend
	 * BaseAdapter.
	 */
	public boolean setListViewHeightBasedOnItems(ListView listView) {
		BaseAdapter listAdapter = (BaseAdapter) listView.getAdapter();
		if (listAdapter != null) {
			
			int numberOfItems = listAdapter.getCount();
			
			// Get total height of all items.
			int totalItemsHeight = 0;
			for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
				View item = listAdapter.getView(itemPos, null, listView);
				item.measure(0, 0);
				totalItemsHeight += item.getMeasuredHeight();
			}
			
			// Get total height of all item dividers.
			int totalDividersHeight = listView.getDividerHeight() * (numberOfItems - 1);
			
			// Set list height.
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = totalItemsHeight + (totalDividersHeight);
			listView.setLayoutParams(params);
			listView.requestLayout();
			
			return true;
		
		} else {
			return false;
		}
		
	}
	
	/**
	 * Same as setListViewHeightBasedOnItems, except that each row height counts twice. Example: 3
	 * rows of 100 px with a 1 px divider give 600 + 2 = 602.
	 */
	public boolean setListViewHeightBasedOnItems1(ListView listView) {
		BaseAdapter listAdapter = (BaseAdapter) listView.getAdapter();
		if (listAdapter != null) {
			
			int numberOfItems = listAdapter.getCount();
			
			// Get total height of all items, counting each item twice.
			int totalItemsHeight = 0;
			for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
				View item = listAdapter.getView(itemPos, null, listView);
				item.measure(0, 0);
				totalItemsHeight += item.getMeasuredHeight() * 2;
			}
			
			// Get total height of all item dividers.
			int totalDividersHeight = listView.getDividerHeight() * (numberOfItems - 1);
			
			// Set list height.
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = totalItemsHeight + (totalDividersHeight);
			listView.setLayoutParams(params);
			listView.requestLayout();
			
			return true;
		
		} else {
			return false;
		}
		
	}//=====================================================================
	
	
	/**
	 * Holders are made anew on every getView call and never stored on the row, so they only group
	 * the lookups for one binding.
	 */
	class ViewHolder2 {
		private TextView tv_code, tv_name, tv_possessor;
		private CheckBox cb_Check;
	}
	
	class ViewHolder {
		private EditText et_name, et_code, et_qty;
		private ImageView img_del;
		private CheckBox cb_primary;
		private TextView tv_name;
	}
	
	/**
	 * Binds each row to its object in jsonArray_make_item. Text watchers and the checkbox write
	 * edits straight into that object, and the request later sends the array as it stands. getItem
	 * returns the position, not the object.
	 */
	class Adapter_item extends BaseAdapter {
		@Override
		public int getCount() {
			return jsonArray_make_item.length();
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
		public View getView(final int i, View view, ViewGroup viewGroup) {
			if (view == null) {
				final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.list_make_item, null);
			}
			final ViewHolder vh;
			try {
				final JSONObject jo = jsonArray_make_item.getJSONObject(i);
				vh = new ViewHolder();
				vh.cb_primary = (CheckBox) view.findViewById(R.id.cb_primary);
				vh.img_del = (ImageView) view.findViewById(R.id.img_del);
				vh.et_code = (EditText) view.findViewById(R.id.et_code);
				vh.et_name = (EditText) view.findViewById(R.id.et_name);
				vh.et_qty = (EditText) view.findViewById(R.id.et_qty);
				vh.tv_name = (TextView) view.findViewById(R.id.tv_name);
				
				// Labels come from the position, so after a delete the remaining rows renumber
				// from "Item 1".
				vh.tv_name.setText("Item " + (i + 1));
				// A recycled row still carries the watcher, kept as the field's tag, of the item it
				// showed before. It goes first, so that setText and typing reach this row's item only.
				vh.et_code.removeTextChangedListener((TextWatcher) vh.et_code.getTag());
				vh.et_code.setText(jo.getString("code"));
				vh.et_code.setTag(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
					}
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						try {
							jo.put("code", s.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				vh.et_code.addTextChangedListener((TextWatcher) vh.et_code.getTag());
				vh.et_name.removeTextChangedListener((TextWatcher) vh.et_name.getTag());
				vh.et_name.setText(jo.getString("name"));
				vh.et_name.setTag(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
					}
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						try {
							jo.put("name", s.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				vh.et_name.addTextChangedListener((TextWatcher) vh.et_name.getTag());
				vh.et_qty.removeTextChangedListener((TextWatcher) vh.et_qty.getTag());
				vh.et_qty.setText(jo.getString("quantity"));
				vh.et_qty.setTag(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
					}
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						try {
							// Only quantities from 1 to 14 are stored; "15", "0", "-1", text or an
							// empty field show the error and leave the last accepted quantity in
							// the object.
							if (Integer.parseInt(s.toString()) > 0 && Integer.parseInt(s.toString()) < 15) {
								jo.put("quantity", s.toString());
							} else {
								vh.et_qty.setError("dont allow negative and limit 15");
							}
						} catch (NumberFormatException e) {
							vh.et_qty.setError("dont allow negative and limit 15");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				vh.et_qty.addTextChangedListener((TextWatcher) vh.et_qty.getTag());
				// "0" leaves the box unchecked, and any other stored value checks it.
				if (jo.getString("isPrimary").equals("0")) {
					vh.cb_primary.setChecked(false);
				} else {
					vh.cb_primary.setChecked(true);
				}
				// A click listener, not a change listener, so setChecked during binding never
				// writes back; each click stores "1" or "0" from the new state.
				vh.cb_primary.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (vh.cb_primary.isChecked()) {
							try {
								jo.put("isPrimary", "1");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							try {
								jo.put("isPrimary", "0");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
				// Removes the item at the position bound to this row, then rebinds every row so
				// the later ones pick up their new positions and watchers.
				vh.img_del.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						jsonArray_make_item.remove(i).toString();
						adapter_item.notifyDataSetChanged();
						setListViewHeightBasedOnItems(list_item);
					}
				});
				// The delete icon is hidden while only one item exists, so the builder can never
				// be emptied.
				if (jsonArray_make_item.length() == 1) {
					vh.img_del.setVisibility(View.GONE);
				} else {
					vh.img_del.setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return view;
		}
	}
	
	/**
	 * Lists every submitted item with its code, name and possessor. The checkbox is visible only
	 * for items whose possessor fits the current type, the same rule processData uses; INVISIBLE
	 * keeps the row layout the same for the others. Ticks edit jsonArray_checked_id directly.
	 */
	class Adapter_submitted_items extends BaseAdapter {
		@Override
		public int getCount() {
			return jsonArray_submitted_items.length();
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
		public View getView(final int i, View view, ViewGroup viewGroup) {
			if (view == null) {
				final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.list_submitted_items_checkbox, null);
			}
			final JSONObject jo;
			final ViewHolder2 vh;
			try {
				jo = jsonArray_submitted_items.getJSONObject(i);
				vh = new ViewHolder2();
				vh.tv_code = (TextView) view.findViewById(R.id.tv_code);
				vh.tv_name = (TextView) view.findViewById(R.id.tv_name);
				vh.tv_possessor = (TextView) view.findViewById(R.id.tv_possessor);
				vh.cb_Check = (CheckBox) view.findViewById(R.id.cb_Check);
				if (CurrentType == 1) {
					if (jo.getString("possessor").equals("management"))
						vh.cb_Check.setVisibility(View.VISIBLE);
					else
						vh.cb_Check.setVisibility(View.INVISIBLE);
				} else if (CurrentType == 2) {
					if (jo.getString("possessor").equals("management"))
						vh.cb_Check.setVisibility(View.VISIBLE);
					else
						vh.cb_Check.setVisibility(View.INVISIBLE);
				} else if (CurrentType == 3) {
					if (jo.getString("possessor").equals("handler"))
						vh.cb_Check.setVisibility(View.VISIBLE);
					else
						vh.cb_Check.setVisibility(View.INVISIBLE);
				}
				// Ticked when the item is among the ids that will be sent (quoted, so "1" never matches "11").
				vh.cb_Check.setChecked(jsonArray_checked_id.toString().contains(JSONObject.quote(jo.getString("id"))));
				
				vh.cb_Check.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Ticking appends the item's id; unticking removes matching entries by
						// comparing strings, so the sent item_ids follow the visible ticks.
						if (vh.cb_Check.isChecked()) {
							try {
								jsonArray_checked_id.put(jo.getString("id"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							try {
								for (int i = 0; i < jsonArray_checked_id.length(); i++) {
									if (jo.getString("id").equals(jsonArray_checked_id.getString(i))) {
										jsonArray_checked_id.remove(i);
									}
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
				
				// These fields are set last, so a missing "possessor" or "id" key stops the
				// binding earlier and leaves the recycled row's old texts in place.
				vh.tv_code.setText(jo.getString("code"));
				vh.tv_name.setText(jo.getString("name"));
				vh.tv_possessor.setText(jo.getString("possessor"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return view;
		}
	}
}
