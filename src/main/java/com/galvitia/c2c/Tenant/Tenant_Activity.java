/*
 * Lists the tenants of the current property unit and lets the user add or delete them. processData
 * reads the cached "MY_TENANT" response, or requests it through ZRService when the cache is empty.
 * On a successful reply, onTaskDone caches the response and calls processData again. ProcessTask
 * then parses the cache off the UI thread, keeps the entries whose property_unit_id matches the
 * current property, and installs a fresh CardAdapter over Array_Tenant. A delete from a row goes
 * through deleteTenant and, on success, triggers a new list request. The AppDelegate flags
 * bln_Tenant and Refresh_Tenant let onResume reload or re-parse the list.
 */
package com.galvitia.c2c.Tenant;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvitia.c2c.R;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is the click listener for the back icon, the add button and the loading overlay,
 * and the single callback for both the list and the delete requests; onTaskDone tells them apart
 * by request name.
 */
public class Tenant_Activity extends AppCompatActivity implements
        View.OnClickListener, ZRService.OnTaskDoneListener{
	
	private AppDelegate mainDelegate;
	private RecyclerView mRecyclerView;
	private RecyclerView.Adapter mAdapter;
	private RecyclerView.LayoutManager mLayoutManager;
	private Button btn_Refresh,btn_AddTenant;
	private TextView tv_nodata,tv_Title;
	private SwipeRefreshLayout swipeView;
	/**
	 * Each map holds the string keys occupant_id, tenant_property_id, name, photo and email. The
	 * list is replaced as a whole in ProcessTask.onPostExecute and read by position in
	 * CardAdapter.
	 */
	private ArrayList<HashMap> Array_Tenant=null;
	private RelativeLayout rl_Loading;
	private ImageView img_Back;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tenant_activity);
		mainDelegate = (AppDelegate) getApplication();
        mainDelegate.activity=this;
		init();
		
		mainDelegate.sendAnalyticsTraker(Tenant_Activity.this, "Tenant");
	}

	private void init() {

		rl_Loading = (RelativeLayout) findViewById(R.id.rl_Loading);
		// Setting a click listener makes the overlay clickable, so it absorbs taps while visible
		// instead of letting them reach the list beneath; its clicks fall into the default branch
		// of onClick and do nothing.
		rl_Loading.setOnClickListener(this);

		tv_nodata = (TextView) findViewById(R.id.tv_nodata);
		btn_Refresh = (Button) findViewById(R.id.btn_Refresh);

		tv_Title=(TextView)findViewById(R.id.tv_Title);
		tv_Title.setTypeface(mainDelegate.getRegular());
		
		mRecyclerView = (RecyclerView) findViewById(R.id.recycleTenant);
		mRecyclerView.setHasFixedSize(true);
		
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);
		
		img_Back=(ImageView)findViewById(R.id.img_Back);
		// For any APP value other than "COMMUDESK", the back icon is swapped for the dark
		// drawable.
		if(!mainDelegate.APP.equals("COMMUDESK"))
			{
			img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
			}
		img_Back.setOnClickListener(this);
		
		btn_AddTenant=(Button)findViewById(R.id.btn_AddTenant);
		btn_AddTenant.setTypeface(mainDelegate.getSemibold());
		btn_AddTenant.setOnClickListener(this);
		
		Array_Tenant=new ArrayList<HashMap>();
		swipeView=(SwipeRefreshLayout)findViewById(R.id.swipeView);
		swipeView.setColorSchemeResources(R.color.colorPrimary1);
		swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// When offline no request is made, so nothing would call dismissLoading; the
				// spinner is stopped by hand after 1000 ms instead.
				if(mainDelegate.function.isConnect(Tenant_Activity.this)){
					requestMyTenant();
				}else{
					
					Snackbar snackbar_info= Snackbar.make(findViewById(android.R.id.content),R.string.CONNECTION_ERROR1,Snackbar.LENGTH_LONG);
					snackbar_info.show();
					
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if(swipeView!=null&&swipeView.isRefreshing()){
								swipeView.setRefreshing(false);
							}
						}
					}, 1000);
				}
			}
		});
		mainDelegate.sendFirebaseLogEvent("Tenant Page", "Tenant Page");
		// processData runs last so that every view it and ProcessTask touch is already bound.
		processData();
	}
	
	
	/**
	 * An empty cached value means no list has been fetched yet. Online, the overlay is shown and a
	 * request is made. Offline, noConnection is called with 2. Otherwise the cached JSON is parsed
	 * in the background without a network call.
	 */
	private void processData(){
		String strData=mainDelegate.function.getData("MY_TENANT");
		if(strData.equals("")){
			if(mainDelegate.function.isConnect(this)){
				showLoading();
				requestMyTenant();
				
			}else{
				mainDelegate.function.noConnection(this, 2);
			}
		}else{
			new ProcessTask(strData).execute();
		}
	}
	
	/**
	 * The endpoint name comes from htAppInfo, and onTaskDone compares its requestName against the
	 * same lookup to route the reply. Exceptions while building the request are only printed.
	 */
	private void requestMyTenant() {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("api_token", mainDelegate.TOKEN);
			new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("MY_TENANT").toString(), jsonObj, this).execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_Back:
			Exit_Activity();
			break;
			
		case R.id.btn_AddTenant:
			Intent intent=new Intent(Tenant_Activity.this,Add_Tenant_Activity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			break;
			
		default:
			break;
		}		
	}
	
	/**
	 * Both ids come from a row's map and are sent with the token. The reply is handled in the
	 * DELETE_MY_TENANT branch of onTaskDone. Offline, no overlay is shown and noConnection is
	 * called with 2.
	 */
	private void deleteTenant(String strTenantId,String strOccupentId){
		if(mainDelegate.function.isConnect(this)){
			showLoading();
			try {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("api_token", mainDelegate.TOKEN);
				jsonObj.put("tenant_property_id", strTenantId);
				jsonObj.put("occupant_id", strOccupentId);
				
				new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("DELETE_MY_TENANT").toString(), jsonObj, this).execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			mainDelegate.function.noConnection(this, 2);
		}
	}
	
	private void setAnimation(View view) {
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.zoom_to_full);
		view.startAnimation(animation);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key's down event is consumed; it leaves through Exit_Activity so the
		// slide-right transition matches the back icon. All other keys return false as unhandled.
		if(keyCode==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN){
			Exit_Activity();
			return true;
		}
		return false;
	}

	private void Exit_Activity(){
		// overridePendingTransition is called right after finish so the exit uses the slide-right
		// animations.
		finish();
		overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
	}

	@Override
	public void onResume() {
		super.onResume();
		// bln_Tenant asks for a fresh server list on return to this screen. Offline, the flag is
		// cleared rather than kept. Online, it stays set until a successful MY_TENANT reply clears
		// it.
		if(mainDelegate.bln_Tenant){
			if(mainDelegate.function.isConnect(this)){
				if(swipeView!=null&&!swipeView.isRefreshing()){
					swipeView.setRefreshing(true);
				}
				requestMyTenant();
			}else{
				mainDelegate.bln_Tenant=false;
			}
		}
        // Refresh_Tenant only re-parses the cache, with no network call, and is cleared once
        // processData has been started.
        if (mainDelegate.Refresh_Tenant) {
            processData();
            mainDelegate.Refresh_Tenant = false;
        }
	}
	
	@Override
	public void onTaskDone(String requestName, String responseObject) {
		try {
			// The overlay and swipe spinner are hidden before parsing, so each reply ends the
			// loading state even when it later throws.
			dismissLoading();
			JSONObject response = new JSONObject(responseObject);
			
			// A "noprocess" key skips all handling, and a top-level "error" key only shows its
			// text. Per-request handling runs only when the top level carries "Data".
			if (!response.has("noprocess")) {
				if (response.has("error")) {
					MaterialAlertDialogBuilder alertbox = new MaterialAlertDialogBuilder(this);
					alertbox.setTitle("Alert");
					alertbox.setCancelable(false);
					alertbox.setMessage(response.get("error").toString());
					alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int which) {
							arg0.dismiss();
						}
					}).show();

				} else if (response.has("Data")) {
					JSONObject jData = new JSONObject(responseObject);
					if(jData.has("AppData"))
					{
						JSONObject jsondata=new JSONObject(jData.getString("AppData"));
						if(jsondata.has("error_code"))
						{
							if(jsondata.get("error_code").toString().length()>0)
							{
								// Codes 22, 401 and 21 end the session: the stored login is
								// cleared and, after the dialog, the user is logged out. This
								// branch returns before any per-request handling, even when there
								// is no "message" key.
								if(jsondata.get("error_code").toString().equals("22")||
										jsondata.get("error_code").toString().equals("401")||
										jsondata.get("error_code").toString().equals("21"))
								{
									mainDelegate.function.updateData("CCP_LOGIN", "");
									String strMessage = "";
									if (jsondata.has("message")) {
										JSONArray jsonMsg = new JSONArray(jsondata.get("message").toString());
										if (jsonMsg.length() > 0) {
											strMessage = jsonMsg.get(0).toString();
										}
									}
									if (strMessage.equals("")) {
										strMessage = getString(R.string.Session_Expired);
									}
									mainDelegate.alertDialog1(Tenant_Activity.this, "Alert", strMessage, "OK", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											mainDelegate.processLogout(null, Tenant_Activity.this);
										}
									});
									return;
								}
							}
						}
					}

					// On success, the raw response is cached under "MY_TENANT" and processData is
					// called again. The cache is now non-empty, so that call goes straight to
					// ProcessTask. A non-success status shows the first "message" entry, or an
					// empty alert when the array is empty.
					if (requestName.equals(mainDelegate.function.htAppInfo.get("MY_TENANT").toString())) {
						JSONObject jObj = new JSONObject(responseObject);
						if (jObj.has("AppData")) {
							JSONObject jsonObject = new JSONObject(jObj.get("AppData").toString());
							if (jsonObject.has("status")) {
								if (jsonObject.get("status").toString().equals("success")) {
									mainDelegate.bln_Tenant=false;
									mainDelegate.function.updateData("MY_TENANT", responseObject);
									processData();
								} else {
									if (jsonObject.has("message")) {
										JSONArray jsonMsg = new JSONArray(jsonObject.get("message").toString());
										if (jsonMsg.length() > 0) {
											mainDelegate.alertDialog(Tenant_Activity.this, jsonMsg.get(0).toString());
										} else {
											mainDelegate.alertDialog(Tenant_Activity.this, "");
										}
									}
								}
							}
						}
					}else if (requestName.equals(mainDelegate.function.htAppInfo.get("DELETE_MY_TENANT").toString())) {
						JSONObject jObj = new JSONObject(responseObject);
						if (jObj.has("AppData")) {
							JSONObject jsonObject = new JSONObject(jObj.get("AppData").toString());
							if (jsonObject.has("status")) {
								// After a successful delete, the list is requested again with the
								// swipe spinner showing. Offline, only the success alert appears
								// and the shown list stays as it was.
								if (jsonObject.get("status").toString().equals("success")) {
									mainDelegate.alertDialog(Tenant_Activity.this, getString(R.string.delete_Resident_success));
									if(mainDelegate.function.isConnect(this)){
										if(swipeView!=null&&!swipeView.isRefreshing()){
											swipeView.setRefreshing(true);
										}
										requestMyTenant();
									}
								} else {
									if (jsonObject.has("message")) {
										JSONArray jsonMsg = new JSONArray(jsonObject.get("message").toString());
										if (jsonMsg.length() > 0) {
											mainDelegate.alertDialog(Tenant_Activity.this, jsonMsg.get(0).toString());
										} else {
											mainDelegate.alertDialog(Tenant_Activity.this, "");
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
			mainDelegate.alertDialog(Tenant_Activity.this, e.toString());
		}
	}
	
	@Override
	public void onError(String requestName, String errorCode) {
		dismissLoading();
		// Only the code "500" gets CONNECTION_ERROR3; every other code gets CONNECTION_ERROR1.
		if(errorCode.equals("500")){
			mainDelegate.alertDialog(Tenant_Activity.this, getString(R.string.CONNECTION_ERROR3));
		}else{
			mainDelegate.alertDialog(Tenant_Activity.this, getString(R.string.CONNECTION_ERROR1));
		}
		
	}
	
	private void showLoading(){
		if(rl_Loading.getVisibility()== View.GONE){
			rl_Loading.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * This hides both indicators, the overlay used on first load and delete, and the swipe spinner
	 * used on refresh, so callers need not know which one is showing.
	 */
	private void dismissLoading(){
		if(rl_Loading.getVisibility()== View.VISIBLE){
			rl_Loading.setVisibility(View.GONE);
		}
		if(swipeView!=null&&swipeView.isRefreshing()){
			swipeView.setRefreshing(false);
		}
	}

	// Parses the cached tenant list, keeping the tenants of the current unit
	private class ProcessTask extends AsyncTask<String, Void, String>{
		private String strTenant = "";
		private ArrayList<HashMap> arrayData= null;
		
		/**
		 * The response string is fixed at construction, and arrayData collects the rows that
		 * onPostExecute publishes.
		 */
		public ProcessTask(String tntResponse){
			strTenant = tntResponse;
			arrayData = new ArrayList<HashMap>();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The overlay is shown before parsing starts; onPostExecute hides it again.
					showLoading();
				}
			});
		}
		
		@Override
		protected String doInBackground(String... params) {
			try {
				
				JSONObject jObjTenant = new JSONObject(strTenant);
				if(jObjTenant.has("Data")){
					JSONArray jArrayTenant = new JSONArray(jObjTenant.get("Data").toString());
					if(jArrayTenant.length()>0){
						String strProperty = mainDelegate.function.getData("CURRENT_PROPERTY");
						if(!strProperty.equals("")){
							JSONArray jArrayProperty = new JSONArray(strProperty);
							if(jArrayProperty.length()>0){
								JSONObject jObjPRO= new JSONObject(jArrayProperty.getJSONObject(0).toString());
								if(jObjPRO.has("property_unit_id")){
									for(int i=0; i<jArrayTenant.length(); i++){
										JSONObject jObjTnt = new JSONObject(jArrayTenant.getJSONObject(i).toString());
										// Both ids are compared as strings, so a number 12 and the
										// text "12" match.
										if(jObjTnt.has("property_unit_id")&&jObjTnt.get("property_unit_id").toString().equals(jObjPRO.get("property_unit_id").toString())){
											
											HashMap<String, String> ht = new HashMap<String, String>();
                                            if (jObjTnt.has("occupant_id"))
                                                ht.put("occupant_id", jObjTnt.get("occupant_id").toString());
                                            else
                                                ht.put("occupant_id", "");
                                            // The key is written first so it always exists.
                                            // tenant_property_id is preferred, then
                                            // occupant_unit_id, and otherwise the value stays "".
                                            // This keeps deleteTenant's toString calls from
                                            // meeting a missing key.
                                            ht.put("tenant_property_id", "");
                                            if (jObjTnt.has("tenant_property_id"))
                                                ht.put("tenant_property_id", jObjTnt.get("tenant_property_id").toString());
                                            else if (jObjTnt.has("occupant_unit_id"))
                                                ht.put("tenant_property_id", jObjTnt.get("occupant_unit_id").toString());
                                            // Name, photo and email come from "unit_tenant"
                                            // and default to "" when it is absent.
                                            if (jObjTnt.has("unit_tenant")) {
                                                JSONObject jObjUnitTenant = new JSONObject(jObjTnt.get("unit_tenant").toString());
                                                if (jObjUnitTenant.has("name"))
                                                ht.put("name", jObjUnitTenant.get("name").toString());
                                            else
                                                ht.put("name", "");
                                                if (jObjUnitTenant.has("photo"))
												ht.put("photo", jObjUnitTenant.get("photo").toString());
											else
												ht.put("photo", "");
                                                if (jObjUnitTenant.has("email"))
												ht.put("email", jObjUnitTenant.get("email").toString());
											else
												ht.put("email", "");
                                            } else {
                                                ht.put("name", "");
                                                ht.put("photo", "");
                                                ht.put("email", "");
                                            }
											arrayData.add(ht);
										}
									}
									// "DONE" is returned even when no tenant matched, so an empty
									// arrayData shows the no-data text rather than the refresh
									// button.
									return "DONE";
								}
							}
						}
					}else{
						return "EMPTY";
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
	

		}
		@Override
		protected void onPostExecute(String result) {
			dismissLoading();
			// On null, the previous Array_Tenant and adapter are left in place, so a failed parse
			// keeps the last shown list.
			if(result==null){
				return;
			}
			
			Array_Tenant= arrayData;
			
			if(result.equals("EMPTY")){
				// "EMPTY" shows both the refresh button and the no-data text.
				if(btn_Refresh.getVisibility()== View.GONE){
					btn_Refresh.setVisibility(View.VISIBLE);
				}
				if(tv_nodata.getVisibility()== View.GONE){
					tv_nodata.setVisibility(View.VISIBLE);
				}
				
			}else if(result.equals("DONE")){
				if(btn_Refresh.getVisibility()== View.VISIBLE){
					btn_Refresh.setVisibility(View.GONE);
				}
				if(Array_Tenant.size()==0){
					if(tv_nodata.getVisibility()== View.GONE){
						tv_nodata.setVisibility(View.VISIBLE);
					}
				}else{
					if(tv_nodata.getVisibility()== View.VISIBLE){
						tv_nodata.setVisibility(View.GONE);
					}
				}
			}

			// A new adapter is set on every completed parse instead of notifying the old one, so
			// the list always reflects the whole of Array_Tenant.
			mAdapter = new CardAdapter();
			mRecyclerView.setAdapter(mAdapter);
		}
	}
	
	// Adapter for the tenant list
	public class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder> {
		
		public class ViewHolder extends RecyclerView.ViewHolder {
			public ImageView img_Delete;
			public CircularImageView img_tenant;
			public TextView tv_Name,tv_Email;
			
			public ViewHolder(View v) {
				super(v);
				img_tenant = (CircularImageView) v.findViewById(R.id.img_tenant);
				img_Delete = (ImageView) v.findViewById(R.id.img_Delete);
				tv_Name = (TextView) v.findViewById(R.id.tv_Name);
				tv_Email = (TextView) v.findViewById(R.id.tv_Email);
				
				tv_Name.setTypeface(mainDelegate.getSemibold());
				tv_Email.setTypeface(mainDelegate.getRegular());
				
			}
		}
		
		@Override
		public Tenant_Activity.CardAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
			
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_tenant, parent, false);
			
			ViewHolder vh = new ViewHolder(view);
			
			final CardView cardView = (CardView) view.findViewById(R.id.cardview_tenant);
			// This turns off the extra inner padding CardView adds to keep content clear of its
			// rounded corners.
			cardView.setPreventCornerOverlap(false);
			return vh;
		}
		
		@Override
		public void onBindViewHolder(ViewHolder holder,final int position) {
			try {
				
				// The photo, name and email strings are always present because ProcessTask fills
				// them with "" when missing. Any exception here is printed and leaves the row
				// partly bound.
				mainDelegate.function.download_Image(Tenant_Activity.this,Array_Tenant.get(position).get("photo").toString(), holder.img_tenant,0);
				holder.tv_Name.setText(Array_Tenant.get(position).get("name").toString());
				holder.tv_Email.setText(Array_Tenant.get(position).get("email").toString());
				final HashMap tenantRow = Array_Tenant.get(position);

                holder.img_Delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog cannot be cancelled by tapping outside it. "No" passes a null
                        // listener, so it only closes the dialog, and "Yes" starts the delete.
                        MaterialAlertDialogBuilder alertbox = new MaterialAlertDialogBuilder(Tenant_Activity.this);
                        alertbox.setTitle("Alert");
                        alertbox.setCancelable(false);
                        alertbox.setMessage(getString(R.string.delete_Resident));
                        alertbox.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {

                                // The ids are read from the tenant entry captured when the row
                                // was bound.
                                deleteTenant(tenantRow.get("tenant_property_id").toString(),tenantRow.get("occupant_id").toString());

                            }
                        });
						alertbox.setNegativeButton("No", null);
						alertbox.show();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public int getItemCount() {
			// Before the first parse completes, an empty list keeps the RecyclerView empty; the
			// null check covers the field's initial value.
			return Array_Tenant == null ? 0 : Array_Tenant.size();
		}
	}

	
}
