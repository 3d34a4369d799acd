/*
 * Lets the user pick a case category for a property and unit, type a subject of up to 30
 * characters, and then opens CaseDetailActivity. The category rows are built from a cached lookup
 * response. When that cache is empty and the device is online, requestLookup fetches it, and
 * onTaskDone caches it and calls processData again. Choices and drafts live in the app's key-value
 * store through mainDelegate.function, with most keys ending in the property and unit ids, so init
 * must read the intent extras before any key is built. Two layers, rl_Category and ll_casepopup,
 * switch the screen between choosing a category and entering a subject.
 */
package com.galvitia.c2c.Case;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.galvitia.c2c.R;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ZRService.OnTaskDoneListener so the lookup request started here reports back through
 * onTaskDone or onError.
 */
public class CreateCaseActivity extends AppCompatActivity implements ZRService.OnTaskDoneListener {
    private RelativeLayout ll_T1,ll_T2;
	private TextView tv_t1_title,tv_t2_title;
	private TextView tv_t1_description,tv_t2_description;
	private EditText et_name;
	/**
	 * Set from the Application object in onCreate; it supplies the store helper, the app flavour
	 * and the dialogs used throughout.
	 */
	private AppDelegate mainDelegate = null;
	private LinearLayout ll_noInternet,ll_casepopup;
	private TextView tv_cancel,tv_ok,tv_category,tv_note;
    private RelativeLayout rl_Loading,rl_Category;
    private Intent intent;
	private ImageView img_Back;
	public static Activity self;
	/**
	 * Both ids default to empty and are appended to store keys, so with no extras a key is just
	 * its prefix, e.g. "user_case_category".
	 */
	private String CURRENT_PROPERTY_ID = "";
	private String CURRENT_UNIT_ID = "";
	/**
	 * When true, the warranty and role check at the end of init is skipped, and the first category
	 * row keeps the visibility that processData gave it.
	 */
	private boolean ingore = false;
	public String strName = "";

	/**
	 * Holds the lookup's "Data" object and its "case_categories" array, both filled by
	 * processData. jsonArray stays null until a lookup with "Data" has been parsed, and both row
	 * click handlers return early while it is null.
	 */
	JSONObject jsonObject;
	JSONArray jsonArray;
    /**
     * Category value of the row picked on this screen; it is written to the store under
     * user_case_category when the subject is confirmed.
     */
    public String user_case_category = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_case);

		mainDelegate = (AppDelegate) this.getApplication();
        mainDelegate.activity=this;
		// Static reference to the live instance; it is cleared when this instance is destroyed.
		self = this;
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (self == this) {
			self = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Logs an analytics event each time the screen comes to the front.
        mainDelegate.sendFirebaseLogEvent("Case","Create Case");
        // When the subject popup is hidden, the category chooser is made visible so that returning
        // to the screen shows something to pick.
        if(ll_casepopup.getVisibility() == View.GONE) {
            rl_Category.setVisibility( View.VISIBLE );
        }

	}

	private void init() {
		intent = getIntent();
		if(intent !=null){
			// CURRENT_UNIT_ID is read only when the property extra is present; otherwise both ids
			// stay empty.
			if(intent.hasExtra("CURRENT_PROPERTY_ID")){
				CURRENT_PROPERTY_ID = intent.getStringExtra("CURRENT_PROPERTY_ID"); 
				CURRENT_UNIT_ID = intent.getStringExtra("CURRENT_UNIT_ID"); 
			}
			if(intent.hasExtra("ingore")){
				// Read only when the extra exists, so ingore stays false by default.
				ingore = intent.getBooleanExtra("ingore", true); 
			}
			Log.d("DEBUG_PROPERTY", ingore+"<<");
		}
        rl_Loading = findViewById(R.id.rl_Loading);
        // Swallow touches while the loading overlay is shown
        rl_Loading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
		ll_noInternet = findViewById(R.id.ll_noInternet);

		ll_casepopup = findViewById(R.id.ll_casepopup);
		tv_note = findViewById(R.id.tv_note);
		et_name = findViewById(R.id.et_name);

		// Caps the subject at 30 characters, whether typed or pasted.
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(30);
		et_name.setFilters(filterArray);
        tv_category = findViewById(R.id.tv_category);
        // A category saved for this property and unit by an earlier confirmation is shown at once.
        // The same key later decides whether switching category needs a warning.
        if(!mainDelegate.function.getData("user_case_category"+CURRENT_PROPERTY_ID+CURRENT_UNIT_ID).equals( "" )){
            tv_category.setText(mainDelegate.function.getData("user_case_category"+CURRENT_PROPERTY_ID+CURRENT_UNIT_ID));
        }
        tv_t1_description = findViewById(R.id.tv_t1_description);
        tv_t2_description = findViewById(R.id.tv_t2_description);
		tv_t1_title = findViewById(R.id.tv_t1_title);
		tv_t2_title = findViewById(R.id.tv_t2_title);

		ll_T1 = findViewById(R.id.ll_T1);
        ll_T2 = findViewById(R.id.ll_T2);

        rl_Category = findViewById(R.id.rl_Category);

        // Must come after the row views and their text views are found, because processData sets
        // their visibility and text. It must also come before the listeners below, which read
        // jsonArray.
        processData();

        // The first row always uses entry 0 of the categories array.
        ll_T1.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // There is nothing to select until the lookup data has been parsed.
                if (jsonArray == null) {
                    return;
                }
                if(!mainDelegate.function.getData("user_case_category"+CURRENT_PROPERTY_ID+CURRENT_UNIT_ID).equals( "" )){
                    // These are reset as soon as the row is tapped, before the user answers the
                    // dialog, so Cancel also leaves the category and subject empty.
                    user_case_category = "";
                    et_name.setText("");
                    mainDelegate.alertDialog2( CreateCaseActivity.this, "Alert ", "There are existing data from the previous progress. Changing the case category will cause data loss. Are you sure you want to change?", "Change", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {
                                dialogInterface.dismiss();
                                // Applies the choice: the label is stored under the TYPE key and
                                // shown, the category is kept in user_case_category, and five
                                // stored draft values are emptied so data from the previous
                                // category does not carry over.
                                if(jsonArray.getJSONObject(0).has("label")){
                                    mainDelegate.function.updateData("TYPE"+CURRENT_PROPERTY_ID+CURRENT_UNIT_ID,jsonArray.getJSONObject( 0 ).getString( "label" ));
                                }
                                if(jsonArray.getJSONObject( 0 ).has("category")){
                                    user_case_category = jsonArray.getJSONObject(0).getString("category");
                                }
                                if(jsonArray.getJSONObject( 0 ).has("label")) {
                                    tv_category.setText( jsonArray.getJSONObject( 0 ).getString( "label" ) );
                                }
                                // Hiding the chooser reveals the subject popup beneath it.
                                rl_Category.setVisibility(View.GONE);
                                mainDelegate.function.updateData("current_submit_defect_1","");
                                mainDelegate.function.updateData("current_submit_defect","");
                                mainDelegate.function.updateData(CURRENT_UNIT_ID+"-defects","");
                                mainDelegate.function.updateData(CURRENT_UNIT_ID+"-defects_api","");
                                mainDelegate.function.updateData(CURRENT_UNIT_ID+"-cases","");
                                // In the COMMUDESK flavour this choice also shows an extra note.
                                if (mainDelegate.APP.equals("COMMUDESK")) {
                                    tv_note.setVisibility( View.VISIBLE  );
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, "Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                }else{
                    // Same steps as the dialog's Change button, run directly when no category was
                    // saved before.
                    try {
                        if(jsonArray.getJSONObject(0).has("label")){
                            mainDelegate.function.updateData("TYPE"+CURRENT_PROPERTY_ID+CURRENT_UNIT_ID,jsonArray.getJSONObject( 0 ).getString( "label" ));
                        }
                        if(jsonArray.getJSONObject( 0 ).has("category")){
                            user_case_category = jsonArray.getJSONObject(0).getString("category");
                        }
                        if(jsonArray.getJSONObject( 0 ).has("label")) {
                            tv_category.setText( jsonArray.getJSONObject( 0 ).getString( "label" ) );
                        }
                        rl_Category.setVisibility(View.GONE);
                        mainDelegate.function.updateData("current_submit_defect_1","");
                        mainDelegate.function.updateData("current_submit_defect","");
                        mainDelegate.function.updateData(CURRENT_UNIT_ID+"-defects","");
                        mainDelegate.function.updateData(CURRENT_UNIT_ID+"-defects_api","");
                        mainDelegate.function.updateData(CURRENT_UNIT_ID+"-cases","");
                        if (mainDelegate.APP.equals("COMMUDESK")) {
                            tv_note.setVisibility( View.VISIBLE  );
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });


        // Mirrors the first row but uses entry 1 and clears only the three unit-keyed drafts,
        // leaving current_submit_defect and current_submit_defect_1 as they are. It does not touch
        // tv_note.
        ll_T2.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (jsonArray == null) {
                    return;
                }
                if(!mainDelegate.function.getData("user_case_category"+CURRENT_PROPERTY_ID+CURRENT_UNIT_ID).equals( "" )){
                    user_case_category = "";
                    et_name.setText("");
                    mainDelegate.alertDialog2( CreateCaseActivity.this, "Alert ", "There are existing data from the previous progress. Changing the case category will cause data loss. Are you sure you want to change?", "Change", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();

                            try {
                                if(jsonArray.getJSONObject( 1 ).has("category")) {
                                    user_case_category = jsonArray.getJSONObject( 1 ).getString( "category" );
                                }
                                if(jsonArray.getJSONObject( 1 ).has("label")) {
                                    mainDelegate.function.updateData( "TYPE" + CURRENT_PROPERTY_ID + CURRENT_UNIT_ID, jsonArray.getJSONObject( 1 ).getString( "label" ) );
                                }
                                rl_Category.setVisibility( View.GONE );
                                mainDelegate.function.updateData(CURRENT_UNIT_ID+"-defects","");
                                mainDelegate.function.updateData(CURRENT_UNIT_ID+"-defects_api","");
                                mainDelegate.function.updateData(CURRENT_UNIT_ID+"-cases","");
                                if(jsonArray.getJSONObject( 1 ).has("label")) {
                                    tv_category.setText( jsonArray.getJSONObject( 1 ).getString( "label" ) );
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, "Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                }else{
                    // Same steps as the Change branch above, run without asking.
                    try {
                        if(jsonArray.getJSONObject( 1 ).has("category")) {
                            user_case_category = jsonArray.getJSONObject( 1 ).getString( "category" );
                        }
                        if(jsonArray.getJSONObject( 1 ).has("label")) {
                            mainDelegate.function.updateData( "TYPE" + CURRENT_PROPERTY_ID + CURRENT_UNIT_ID, jsonArray.getJSONObject( 1 ).getString( "label" ) );
                        }
                        rl_Category.setVisibility( View.GONE );
                        mainDelegate.function.updateData(CURRENT_UNIT_ID+"-defects","");
                        mainDelegate.function.updateData(CURRENT_UNIT_ID+"-defects_api","");
                        mainDelegate.function.updateData(CURRENT_UNIT_ID+"-cases","");
                        if(jsonArray.getJSONObject( 1 ).has("label")) {
                            tv_category.setText( jsonArray.getJSONObject( 1 ).getString( "label" ) );
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

		img_Back = findViewById(R.id.img_Back);
		// Flavours other than COMMUDESK use a darker back icon.
		if(!mainDelegate.APP.equals("COMMUDESK")){
			img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
		}
		img_Back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // If the popup is hidden, the chooser is made visible and the next check finishes
                // the activity. If the popup is showing and the chooser is hidden, back returns to
                // the chooser instead of leaving.
                if(ll_casepopup.getVisibility() == View.GONE) {
                    rl_Category.setVisibility( View.VISIBLE );
                }
                if(rl_Category.getVisibility() == View.VISIBLE) {
                    finish();
                    overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
                }else{
                    rl_Category.setVisibility( View.VISIBLE );
                    overridePendingTransition(R.anim.slideright_in,R.anim.slideright_out);
                }
			}
		});

		tv_cancel = findViewById( R.id.tv_cancel );
		tv_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // Returns from the subject popup to the category chooser and keeps the typed
			    // subject and the chosen category.
			    rl_Category.setVisibility( View.VISIBLE );
			}
		});

        tv_ok = findViewById( R.id.tv_ok );
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty string is rejected; a subject made only of spaces passes.
                if(et_name.getText().toString().equals( "" )){
                    mainDelegate.alertDialog( CreateCaseActivity.this,"Please enter subject matter." );
                }else{
                    // The case index is a random number from getRandom(10000, 99999), an
                    // underscore, and the current time in milliseconds. For example, a random
                    // 48213 gives "48213_" followed by the millisecond count.
                    mainDelegate.function.updateData("user_case_index"+CURRENT_PROPERTY_ID+CURRENT_UNIT_ID,mainDelegate.getRandom(10000,99999)+"_"+System.currentTimeMillis());
                    mainDelegate.function.updateData("user_case_subject"+CURRENT_PROPERTY_ID+CURRENT_UNIT_ID,et_name.getText().toString());
                    // The value comes from the row tapped during this visit, so an empty string is
                    // stored if none was tapped.
                    mainDelegate.function.updateData("user_case_category"+CURRENT_PROPERTY_ID+CURRENT_UNIT_ID,user_case_category);
                    Intent intent = new Intent( CreateCaseActivity.this, CaseDetailActivity.class );
                    intent.putExtra("CURRENT_PROPERTY_ID", CURRENT_PROPERTY_ID);
                    intent.putExtra("CURRENT_UNIT_ID", CURRENT_UNIT_ID);
                    // TYPE is the label currently shown, which may be the stored category restored
                    // in init.
                    intent.putExtra("TYPE", tv_category.getText().toString());
                    startActivity(intent);
                    mainDelegate.load_Case_listing = true;
                    finish();
                }
            }
        });

		// Runs after processData, so when a stored property exists and ingore is false, its result
		// overrides the first row's visibility from the lookup.
		String CCP_Property = mainDelegate.function.getData("CURRENT_PROPERTY");
		if(!CCP_Property.equals("") && !ingore){
			try {
				JSONArray jsonArray = new JSONArray(CCP_Property);
				if(jsonArray.length()>0){
					// Only the first stored property is checked. A missing warranty_due_date makes
					// getString throw, and the catch below then hides the first row.
					JSONObject selectedObj = new JSONObject(jsonArray.getJSONObject(0).toString());
					Log.d("DEBUG_PROPERTY", mainDelegate.occupant_role);
					Log.d("DEBUG_PROPERTY", mainDelegate.getCurrentProperty("able_to_submit_internal_defect"));
					Log.d("DEBUG_PROPERTY", selectedObj.getString("warranty_due_date"));

					// Defect rectification is only offered within warranty, to non-tenants allowed to submit internal defects
					if(mainDelegate.function.compareTwoDate("yyyy-MM-dd", selectedObj.getString("warranty_due_date"), mainDelegate.function.getCurrentDate("yyyy-MM-dd")).equals("VALUE1") && 
							!mainDelegate.occupant_role.equals("tenant") && 
							!mainDelegate.getCurrentProperty("able_to_submit_internal_defect").equals("0")){
						ll_T1.setVisibility(View.VISIBLE);
					}else{
                        ll_T1.setVisibility(View.GONE);
					}
				}
			} catch (Exception e) {
                e.printStackTrace();
                // Any parse or lookup failure hides the first row rather than leaving it offered.
                ll_T1.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds the two category rows from the cached LOOKUP response, or requests it when nothing is
	 * cached and the device is online. Offline with an empty cache, nothing is parsed and
	 * jsonArray stays null.
	 */
	void processData(){
	    String data = mainDelegate.function.getData("LOOKUP");


	    if(!data.equals("")) {
            try {
                jsonObject = new JSONObject(data);
                if (jsonObject.has("Data")) {
                    jsonObject = jsonObject.getJSONObject("Data");
                    jsonArray = jsonObject.getJSONArray("case_categories");
                    Log.d("DEBUG_PROPERTY", jsonArray.toString());
                    // Both rows are hidden first so that only categories found in the array
                    // appear.
                    ll_T1.setVisibility(View.GONE);
                    ll_T2.setVisibility(View.GONE);
                    // Each entry's category value decides which row becomes visible, but the text
                    // comes from fixed positions. defect_rectification fills the first row from
                    // entry 0, and defect_complain fills the second from entry 1, so the array is
                    // expected in that order. A one-element array makes getJSONObject(1) throw
                    // into the catch below.
                    for(int i = 0 ; i < jsonArray.length() ; i++){
                        JSONObject json = new JSONObject(jsonArray.get(i).toString());
                        if(json.has("category")){
                            if(json.get( "category" ).toString().equals( "defect_rectification" )){
                                ll_T1.setVisibility(View.VISIBLE);
                                tv_t1_description.setText("(" + jsonArray.getJSONObject( 0 ).getString("description") + ")");
                                tv_t1_title.setText(jsonArray.getJSONObject( 0 ).getString("label"));
                            }else if(json.get( "category" ).toString().equals( "defect_complain" )){
                                ll_T2.setVisibility(View.VISIBLE);
                                tv_t2_description.setText("(" + jsonArray.getJSONObject( 1 ).getString("description") + ")");
                                tv_t2_title.setText(jsonArray.getJSONObject( 1 ).getString("label"));
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A malformed cache leaves jsonArray as it was, possibly null, and keeps the row
                // visibility set so far.
                e.printStackTrace();
            }
        }else{
            if(mainDelegate.function.isConnect(this)) {
                requestLookup();
            }
        }
	}



    /**
     * Sends an empty JSON body to the LOOKUP endpoint named in htAppInfo. That same name comes
     * back as taskName, which onTaskDone matches before caching the result.
     */
    private void requestLookup() {
        try {
            JSONObject requestObject = new JSONObject();
            ZRService mAsyncTask = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("LOOKUP").toString(),requestObject,this);
            mAsyncTask.execute();

        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    @Override
    public void onTaskDone(String taskName, String response) {
        // Hides the overlay first so it goes away whichever branch follows.
        dismissLoading();

        try {
            JSONObject root = new JSONObject(response.toString());
            // Responses flagged "noprocess" are ignored entirely.
            if(!root.has("noprocess")){
                // A top-level "error" is shown in a dialog that closes only through OK.
                if(root.has("error")){

                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                    builder.setTitle("Alert");
                    builder.setCancelable(false);
                    builder.setMessage(root.get("error").toString());
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }else{
                    if(root.has("Data")){
                        JSONObject jb = new JSONObject(response);
                        if(jb.has("AppData")){
                            JSONObject AppData = new JSONObject(jb.getString("AppData"));
                            // error_code is checked before the task name, so a session failure on
                            // any request logs the user out.
                            if(AppData.has("error_code") && AppData.get("error_code").toString().length() > 0){
                                // Session expired or unauthorised: clear login and force logout
                                if(AppData.get("error_code").toString().equals("22") || AppData.get("error_code").toString().equals("401") || AppData.get("error_code").toString().equals("21"))
                                {
                                    mainDelegate.function.updateData("CCP_LOGIN","");
                                    // Shows the first entry of the message array, or the
                                    // Session_Expired string when there is none.
                                    String msg = "";
                                    if(AppData.has("message")){
                                        JSONArray jsonArray = new JSONArray(AppData.get("message").toString());
                                        if(jsonArray.length()>0){
                                            msg = jsonArray.get(0).toString();
                                        }
                                    }

                                        if(msg.equals("")){
                                            msg = getString(R.string.Session_Expired);
                                        }

                                        mainDelegate.alertDialog1(this, "Alert", msg, "OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                                // Logout happens only after the user taps OK.
                                                mainDelegate.processLogout(null,CreateCaseActivity.this);
                                            }
                                        });

                                    // Returns here so the failed response is not cached.
                                    return;
                                }
                            }
                        }

                        if(taskName.equals(mainDelegate.function.htAppInfo.get("LOOKUP").toString())){
                            JSONObject jsonObject = new JSONObject(response);
                            if(jsonObject.has("AppData")){
                                JSONObject AppData = new JSONObject(jsonObject.get("AppData").toString());
                                if(AppData.has("status")){
                                    if(AppData.get("status").toString().equals("success")){
                                        // The whole response is cached, not just Data, because
                                        // processData looks for the top-level "Data" key itself
                                        // and re-reads it from the store.
                                        mainDelegate.function.updateData("LOOKUP",response);
                                        processData();
                                    }else{
                                        // On any status other than success, the first message is
                                        // shown. An empty message array gives an empty alert, and
                                        // a missing message key shows nothing.
                                        if(AppData.has("message")){
                                            JSONArray jsonArray = new JSONArray(AppData.get("message").toString());
                                            if(jsonArray.length()>0){
                                                mainDelegate.alertDialog(this, jsonArray.get(0).toString());
                                            }else{
                                                mainDelegate.alertDialog(this, "");
                                            }
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            }
        } catch (Exception e){
            // Any parse failure, including a body that is not JSON, ends in an alert showing the
            // exception text.
            e.printStackTrace();
            dismissLoading();
            mainDelegate.alertDialog(this, e.toString());
        }

    }

    @Override
    public void onError(String taskName, String response) {
        dismissLoading();

        if (response.equals("500")) {
            mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR3));
        } else {
            mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR1));
        }
    }

    /**
     * Shows the overlay only if it is hidden; while visible, its click listener swallows touches.
     */
    private void showLoading() {
        if (rl_Loading.getVisibility() == View.GONE) {
            rl_Loading.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Hides the overlay only if it is showing, so calling this twice, as onTaskDone's error path
     * does, has no further effect.
     */
    private void dismissLoading() {
        if (rl_Loading.getVisibility() == View.VISIBLE)
            rl_Loading.setVisibility(View.GONE);
    }
}
