/*
 * Shows the intercom user groups of the user's current property and lets the user place a call to
 * one of them. processProperty reads the current property and unit ids from stored data, and
 * processData fills the list from a cached reply filtered to that property, fetching it when no
 * cache exists. Tapping a group runs a confirm dialog, a handover check and a permission check,
 * then a session request. A successful session reply triggers a make-call request and starts
 * MainActivity with the session's credentials. Every reply comes back through onTaskDone, which
 * tells endpoints apart by comparing the key with the htAppInfo values used to build each request.
 */
package com.galvitia.c2c.Intercom;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvitia.c2c.R;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.opentok.MainActivity;
import com.galvitia.c2c.utils.AppDelegate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntercomActivity extends AppCompatActivity implements View.OnClickListener, ZRService.OnTaskDoneListener{
	private SwipeRefreshLayout swipeView, swipeView2;
	private TextView tv_Title, tv_1, tv_2;
	private RelativeLayout rl_Content, rl_Loading;
	private ImageView img_Back;
	private AppDelegate mainDelegate = null;
	private ListView listview,listview2;
	private Adapter adapter;
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this instance, so an
	 * older instance being destroyed cannot clear a newer one.
	 */
	public static Activity self = null;

	/**
	 * strFrom_ID and strUnit_ID stay empty when no current property is stored, and then the
	 * property filter in processData matches nothing. ITEM_ID is saved by
	 * requestINTECOM_GET_SESSION so the later make-call request can send the same group id.
	 */
	private String NAME = "", strFrom_ID = "",strUnit_ID = "", ITEM_ID = "";
	/**
	 * Tab selector set by onClick: 0 shows the user group list in swipeView, 1 shows swipeView2.
	 */
	private int current = 0;

	/**
	 * Backs both the Adapter and the item click handler, so a list position is used directly as an
	 * index into this array.
	 */
	private JSONArray jsonArray_USERGROUP_LIST;
	private JSONObject jsonObject_USERGROUP_LIST;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intercom);
		mainDelegate = (AppDelegate) getApplication();
		mainDelegate.activity = this;
		self = this;

		// init ends by calling processProperty and processData, which touch the delegate, so
		// mainDelegate must be assigned first.
		init();
		mainDelegate.sendAnalyticsTraker(this, "Intercom");
	}

	private void init() {
		rl_Content = findViewById(R.id.rl_Content);
		if(getApplicationContext().getPackageName().equals("com.galvitia.skyworld") || getApplicationContext().getPackageName().equals("com.galvitia.skyworldconnectstest")) {
			mainDelegate.function.setRelativeBackgroud(this, rl_Content, R.color.bg_color);
		}
		tv_Title = findViewById(R.id.tv_Title);
		tv_Title.setTypeface(mainDelegate.getRegular());
		rl_Loading = findViewById(R.id.rl_Loading);
		// Giving the overlay a click listener makes it consume taps, so views beneath it can't be
		// pressed while loading; onClick has no case for it, so the tap does nothing.
		rl_Loading.setOnClickListener(this);
		swipeView = findViewById(R.id.swipeView);
		// When offline, no request is sent and so dismissLoading never runs, which is why the
		// spinner is stopped here by hand.
		swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (mainDelegate.function.isConnect(IntercomActivity.this)) {
					requestINTECOM_GET_USERGROUP_LIST();
				} else {
					mainDelegate.function.noConnection(IntercomActivity.this, 2);
					if (swipeView != null && swipeView.isRefreshing()) {
						swipeView.setRefreshing(false);
					}
				}
			}
		});

		swipeView2 = findViewById(R.id.swipeView2);
		// This tab never sends a request; a pull only shows the offline notice when needed and
		// stops the spinner at once.
		swipeView2.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (!mainDelegate.function.isConnect(IntercomActivity.this)) {
					mainDelegate.function.noConnection(IntercomActivity.this, 2);
				}
				if (swipeView2 != null && swipeView2.isRefreshing()) {
					swipeView2.setRefreshing(false);
				}
			}
		});

		tv_1 = findViewById(R.id.tv_1);
		tv_1.setOnClickListener(this);
		tv_2 = findViewById(R.id.tv_2);
		tv_2.setOnClickListener(this);

		img_Back = findViewById(R.id.img_Back);
		if(!mainDelegate.APP.equals("COMMUDESK")){
			img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
		}
		img_Back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
			}
		});

		listview = findViewById(R.id.listview);

		// Must run after every findViewById above, because processData uses swipeView, swipeView2
		// and listview.
		processProperty();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The delegate flag is cleared only when a request is actually sent, so if the device is
		// offline it stays true and the next resume tries again.
		if(mainDelegate.load_Intercom){
			if(mainDelegate.function.isConnect(this)) {
				showLoading();
				mainDelegate.load_Intercom = false;
				requestINTECOM_GET_USERGROUP_LIST();
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (self == this) {
			self = null;
		}
		super.onDestroy();
	}

	/**
	 * Uses only the first element of the stored array. Example:
	 * [{"property_id":5,"property_unit_id":12}] gives strFrom_ID "5" and strUnit_ID "12". If
	 * property_unit_id is missing, the exception is thrown after strFrom_ID is set, leaving
	 * strUnit_ID empty. processData runs even when parsing fails.
	 */
	private void processProperty() {
		String strCurrent_Property = mainDelegate.function.getData("CURRENT_PROPERTY");
		JSONArray m_jArry_List = null;
		if(!strCurrent_Property.equals("")) {
			try {
				m_jArry_List = new JSONArray(strCurrent_Property);
				if(m_jArry_List.length() > 0) {
					JSONObject jsonObject = new JSONObject(m_jArry_List.getJSONObject(0).toString());
					if(jsonObject.has("property_id")) {
						strFrom_ID = jsonObject.get("property_id").toString();
						strUnit_ID = jsonObject.get("property_unit_id").toString();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		processData();
	}

	private void processData() {
		switch (current) {
			case 0:
			{
				swipeView2.setVisibility(View.GONE);
				swipeView.setVisibility(View.VISIBLE);
				String intercom_usergroup = mainDelegate.function.getData("INTECOM_GET_USERGROUP_LIST");
				// With a cached reply the list is built from it. Without one, a fetch is started,
				// and its success branch in onTaskDone stores the reply and calls processData
				// again.
				if(!intercom_usergroup.equals("")){
						try {
							JSONArray allUsergroups = new JSONArray(intercom_usergroup);
							// Starts empty so that, when no entry matches strFrom_ID, the list
							// shows the empty view. Ids are compared as strings, so property_id 5
							// matches strFrom_ID "5", and only the first match is used.
							jsonArray_USERGROUP_LIST = new JSONArray();
							// Narrow the cached list down to the user groups of the current property
							for(int i = 0; i < allUsergroups.length(); i++) {
								if(allUsergroups.getJSONObject(i).getString("property_id").equals(strFrom_ID)) {
									jsonArray_USERGROUP_LIST = allUsergroups.getJSONObject(i).getJSONArray("intercom_usergroups");
									break;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					adapter = new Adapter();
					listview.setAdapter(adapter);
					listview.setEmptyView(findViewById(R.id.tv_nodata));
					// Position indexes jsonArray_USERGROUP_LIST directly, so the array must not
					// change between rendering and the tap.
					listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
							try {
								mainDelegate.alertDialog2(IntercomActivity.this, "Alert", "Call " + jsonArray_USERGROUP_LIST.getJSONObject(position).getString("name") + "?", "Call", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										String has_handover = mainDelegate.getCurrentProperty("hasHandover");
										// Any value other than "0" counts as handed over,
										// including an empty string.
										if (!has_handover.equals("0")) {
											if (mainDelegate.ResidentACLsChecking(IntercomActivity.this, "ICOM_MGMT", "Call")) {
												try {
													if (mainDelegate.function.isConnect(IntercomActivity.this)) {
														// The overlay is hidden again by dismissLoading in
														// onTaskDone or onError.
														showLoading();
														requestINTECOM_GET_SESSION(jsonArray_USERGROUP_LIST.getJSONObject(position).getString("id"));
													} else {
														mainDelegate.function.noConnection(IntercomActivity.this, 2);
													}
												} catch(JSONException e) {
													e.printStackTrace();
												}
											} else {
												mainDelegate.alertDialog1(IntercomActivity.this, "Alert", getString(R.string.block), "OK", new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
													}
												});
											}
										} else {
											mainDelegate.alertDialog(IntercomActivity.this, "Unable to perform this function as Unit has not been handed over yet.");
										}
									}
								}, "Cancel", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
							} catch(JSONException e) {
								e.printStackTrace();
							}
						}
					});
				} else {
					// When offline and nothing is cached, nothing happens and the list keeps its
					// current adapter.
					if (mainDelegate.function.isConnect(this)) {
						if (swipeView != null) {
							if(!swipeView.isRefreshing()) {
								swipeView.setRefreshing(true);
							}
						}
						requestINTECOM_GET_USERGROUP_LIST();
					}
				}
				break;
			}
			// The second tab only swaps visibility; it has no data of its own.
			case 1:
			{
				swipeView2.setVisibility(View.VISIBLE);
				swipeView.setVisibility(View.GONE);
				break;
			}
		}

		// Registered on every processData call, replacing the previous listener.
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Only allow pull-to-refresh when the list is scrolled to the very top
				int topRowVerticalPosition = (listview == null || listview.getChildCount() == 0) ?
						0 : listview.getChildAt(0).getTop();
				// If the first row is partly scrolled off (its top at -20 px), refresh stays
				// disabled. An empty list counts as top 0, so refresh stays enabled.
				swipeView.setEnabled((firstVisibleItem == 0 && topRowVerticalPosition >= 0));
			}
		});
	}

	/**
	 * Sends only the api token and does nothing when TOKEN is empty. The reply holds groups for
	 * every property, which processData then narrows.
	 */
	private void requestINTECOM_GET_USERGROUP_LIST() {
		if(!mainDelegate.TOKEN.equals("")) {
			try {
				JSONObject jsonobject = new JSONObject();
				jsonobject.put("api_token", mainDelegate.TOKEN);
				ZRService zrservice = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("INTECOM_GET_USERGROUP_LIST").toString(), jsonobject, this);
				zrservice.execute();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void requestINTECOM_GET_SESSION(String id) {
		if(!mainDelegate.TOKEN.equals("")) {
			// Saved before sending so requestINTECOM_MAKE_CALL, run from the session reply, can
			// send the same item id.
			ITEM_ID = id;
			try {
				JSONObject jsonobject = new JSONObject();
				jsonobject.put("api_token", mainDelegate.TOKEN);
				jsonobject.put("property_id", strFrom_ID);
				jsonobject.put("module_type", "ICOM_USG_MGMT");
				jsonobject.put("to_type", "all");
				jsonobject.put("item_id", id);
				ZRService zrservice = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("INTECOM_GET_SESSION").toString(), jsonobject, this);
				zrservice.execute();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Needs the sessionId from a successful session reply and the ITEM_ID saved by
	 * requestINTECOM_GET_SESSION, so it only makes sense after that request.
	 */
	private void requestINTECOM_MAKE_CALL(String id) {
		if(!mainDelegate.TOKEN.equals("")) {
			try {
				JSONObject jsonobject = new JSONObject();
				jsonobject.put("api_token", mainDelegate.TOKEN);
				jsonobject.put("property_id", strFrom_ID);
				jsonobject.put("session_id", id);
				jsonobject.put("caller_type", "unit");
				jsonobject.put("caller_property_unit_id", strUnit_ID);
				jsonobject.put("module_type", "ICOM_USG_MGMT");
				jsonobject.put("to_type", "all");
				jsonobject.put("item_type", "management");
				jsonobject.put("item_id", ITEM_ID);
				ZRService zrservice = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("INTECOM_MAKE_CALL").toString(), jsonobject, this);
				zrservice.execute();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each tab restyles both buttons, sets current, and re-runs processData to show the matching
	 * view. setPadding is in pixels; setTextSize(16) is in sp.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_1:
			{
				tv_1.setBackground(getResources().getDrawable(R.drawable.btn_corner_left_selected));
				mainDelegate.function.setTextColor(this, tv_1, R.color.white);
				mainDelegate.function.setTextColor(this, tv_2, R.color.colorPrimary1);
				tv_2.setBackground(getResources().getDrawable(R.drawable.btn_corner_right));
				current = 0;
				tv_1.setPadding(16, 16, 16, 16);
				tv_1.setTextSize(16);
				tv_2.setPadding(16, 16, 16, 16);
				tv_2.setTextSize(16);
				processData();
				break;
			}

			case R.id.tv_2:
			{
				tv_2.setBackground(getResources().getDrawable(R.drawable.btn_corner_right_selected));
				mainDelegate.function.setTextColor(this, tv_2, R.color.white);
				mainDelegate.function.setTextColor(this, tv_1, R.color.colorPrimary1);
				tv_1.setBackground(getResources().getDrawable(R.drawable.btn_corner_left));
				current = 1;
				tv_1.setPadding(16, 16, 16, 16);
				tv_1.setTextSize(16);
				tv_2.setPadding(16, 16, 16, 16);
				tv_2.setTextSize(16);
				processData();
				break;
			}
		}
	}

	/**
	 * Item count follows jsonArray_USERGROUP_LIST, and getItem and getItemId both return the
	 * position itself.
	 */
	private class Adapter extends BaseAdapter {
		@Override
		public int getCount() {
			if(jsonArray_USERGROUP_LIST != null)
				return jsonArray_USERGROUP_LIST.length();
			else
				return 0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row only when no recycled view is offered; recycled rows reuse the
			// ViewHolder stored in their tag.
			if(convertView == null) {
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.list_intercom, null);

				holder = new ViewHolder();
				holder.tv_name = convertView.findViewById(R.id.tv_name);
				holder.tv_name.setTypeface(mainDelegate.getRegular());
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			try {
				holder.tv_name.setText(jsonArray_USERGROUP_LIST.getJSONObject(position).getString("name"));
			} catch(JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	public class ViewHolder {
		private TextView tv_name;
	}

	@Override
	public void onTaskDone(String key, String result) {
		try {
			// Called first so the overlay and the pull spinner stop for every reply, even ones
			// ignored below.
			dismissLoading();
			JSONObject responseObject = null;
			responseObject = new JSONObject(result);
			// A reply carrying "noprocess" is dropped after the loading state is cleared.
			if (!responseObject.has("noprocess")) {
				// A top-level "error" is shown in a dialog that can't be dismissed by tapping
				// outside, and no endpoint handling follows.
				if (responseObject.has("error")) {
					MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
					builder.setTitle("Alert");
					builder.setCancelable(false);
					builder.setMessage(responseObject.get("error").toString());
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
				} else {
					// Replies without a "Data" key get no further handling.
					if (responseObject.has("Data")) {
						responseObject = new JSONObject(result);
						if (responseObject.has("AppData")) {
							JSONObject data = new JSONObject(responseObject.getString("AppData"));
							// Session-related error codes force a logout
							if (data.has("error_code") && data.get("error_code").toString().length() > 0) {
								// Codes 22, 401 and 21 clear the stored login. The return below
								// then skips the per-endpoint handling, whether or not the reply
								// carries a message.
								if (data.get("error_code").toString().equals("22") || data.get("error_code").toString().equals("401") || data.get("error_code").toString().equals("21")) {
									mainDelegate.function.updateData("CCP_LOGIN", "");
									String msg = "";
									if (data.has("message")) {
										// The message field is parsed as a JSON array and only its
										// first entry is shown.
										JSONArray messageArray = new JSONArray(data.get("message").toString());
										if (messageArray.length() > 0) {
											msg = messageArray.get(0).toString();
										}
									}
									if (msg.equals(""))
										msg = getString(R.string.Session_Expired);
									mainDelegate.alertDialog1(this, "Alert", msg, "OK", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											mainDelegate.processLogout(null, IntercomActivity.this);
										}
									});
									return;
								}
							}
						}
						// On success the raw Data string replaces the cache, and processData
						// re-reads and filters it. The list is rebuilt only while current is 0.
						if (key.equals(mainDelegate.function.htAppInfo.get("INTECOM_GET_USERGROUP_LIST").toString())) {
							responseObject = new JSONObject(result);
							if (responseObject.has("AppData")) {
								JSONObject data = new JSONObject(responseObject.get("AppData").toString());
								if (data.has("status")) {
									if (data.get("status").toString().equals("success")) {
										mainDelegate.function.updateData("INTECOM_GET_USERGROUP_LIST", responseObject.get("Data").toString());
										processData();
									} else {
										if (data.has("message")) {
											JSONArray messageArray = new JSONArray(data.get("message").toString());
											if (messageArray.length() > 0)
												mainDelegate.alertDialog(this, messageArray.get(0).toString());
											else
												mainDelegate.alertDialog(this, "");
										}
									}
								}
							}
						} else if (key.equals(mainDelegate.function.htAppInfo.get("INTECOM_GET_SESSION").toString())) {
							responseObject = new JSONObject(result);
							if (responseObject.has("AppData")) {
								JSONObject data = new JSONObject(responseObject.get("AppData").toString());
								if (data.has("status")) {
									if (data.get("status").toString().equals("success")) {
										JSONObject responseData = responseObject.getJSONObject("Data");
										// The make-call request is sent before MainActivity
										// starts. Its reply reaches this activity later and is
										// handled below only to report failure.
										requestINTECOM_MAKE_CALL(responseData.get("sessionId").toString());
										Intent intent = new Intent(this, MainActivity.class);
										intent.putExtra("token", responseData.get("token").toString());
										intent.putExtra("apiKey", responseData.get("apiKey").toString());
										intent.putExtra("sessionId", responseData.get("sessionId").toString());
										intent.putExtra("call", "1");
										startActivity(intent);
									} else {
										if (data.has("message")) {
											JSONArray messageArray = new JSONArray(data.get("message").toString());
											if (messageArray.length() > 0)
												mainDelegate.alertDialog(this, messageArray.get(0).toString());
											else
												mainDelegate.alertDialog(this, "");
										}
									}
								}
							}

						} else if (key.equals(mainDelegate.function.htAppInfo.get("INTECOM_MAKE_CALL").toString())) {
							responseObject = new JSONObject(result);
							if (responseObject.has("AppData")) {
								JSONObject data = new JSONObject(responseObject.get("AppData").toString());
								if (data.has("status")) {
									// A successful make-call reply needs no action, since the call
									// screen is already open.
									if (!data.get("status").toString().equals("success")) {
										if (data.has("message")) {
											JSONArray messageArray = new JSONArray(data.get("message").toString());
											if (messageArray.length() > 0)
												mainDelegate.alertDialog(this, messageArray.get(0).toString());
											else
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
			// Any parse failure ends here, and the exception text is shown to the user.
			// dismissLoading checks visibility and refresh state first, so calling it a second
			// time is harmless.
			e.printStackTrace();
			dismissLoading();
			mainDelegate.alertDialog(this, e.toString());
		}
	}

	@Override
	public void onError(String key, String errorCode) {
		dismissLoading();
		// Code "500" selects one message; any other code, including an empty one, shows the
		// general connection error.
		if (errorCode.equals("500"))
			mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR3));
		else
			mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR1));
	}

	private void showLoading() {
		// Shows the overlay only when it is hidden, so repeated calls do nothing.
		if(rl_Loading.getVisibility() == View.GONE) {
			rl_Loading.setVisibility(View.VISIBLE);
		}
	}

	private void dismissLoading() {
		if(rl_Loading.getVisibility() == View.VISIBLE) {
			rl_Loading.setVisibility(View.GONE);
		}
		// Stopping swipeView here ends a pull-to-refresh on every reply or error; swipeView2 is
		// stopped by its own listener instead.
		if (swipeView != null && swipeView.isRefreshing()) {
			swipeView.setRefreshing(false);
		}
	}
}
