/*
 * Sends an invitation that adds a tenant, by email, to the unit currently stored for the user.
 * onCreate calls init, which binds views, sets fonts and logs an analytics event. init then calls
 * processData, which reads the stored CURRENT_PROPERTY JSON to fill strID and the unit label. When
 * Send passes validation and a connectivity check, onClick shows the loading overlay and AddTenant
 * posts an ADD_MY_TENANT request through ZRService. ZRService reports back to this activity
 * through onTaskDone or onError, which dismiss the overlay and show dialogs. Session-ending error
 * codes clear the stored login and log out, while success sets bln_Tenant and closes the activity
 * once the dialog is confirmed.
 */
package com.galvitia.c2c.Tenant;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.galvitia.c2c.R;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.json.JSONArray;
import org.json.JSONObject;

public class Add_Tenant_Activity extends AppCompatActivity implements View.OnClickListener, ZRService.OnTaskDoneListener {

    private AppDelegate mainDelegate;
    private ImageView img_Back;
    private RelativeLayout rl_Loading, rl_main, show_ListLinear;
    private ListView show_property_list;
    private TextView tv_UNIT, UNIT_BLOCK, tv_Title;
    /**
     * strID holds the tenant property or unit id taken from stored data. It stays empty when none
     * is found, and Send then refuses to submit.
     */
    private String strUnit = "", strID = "";
    private MaterialEditText et_Email;
    private Button btn_Send;
    /**
     * POP_UNIT is set false when the close animation starts and back to true when it ends, so taps
     * on the list container during the animation start no second close. UNIT_CLICK is set false
     * and true at the same points.
     */
    private boolean UNIT_CLICK = true, POP_UNIT = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_tenant_activity);
        mainDelegate = (AppDelegate) getApplication();
        mainDelegate.activity = this;
        init();
    }

    private void init(){
        rl_Loading = (RelativeLayout) findViewById(R.id.rl_Loading);
        // Setting a listener makes the overlay clickable. Taps on it reach onClick, fall through
        // to the default case, and do not reach the views underneath.
        rl_Loading.setOnClickListener(this);

        img_Back = (ImageView) findViewById(R.id.img_Back);

        // Apps other than "COMMUDESK" get the dark back icon in place of the layout's default one.
        if (!mainDelegate.APP.equals("COMMUDESK")){
            img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
        }


        img_Back.setOnClickListener(this);

        btn_Send = (Button) findViewById(R.id.btn_Send);
        btn_Send.setTypeface(mainDelegate.getSemibold());
        btn_Send.setOnClickListener(this);

        rl_main = (RelativeLayout) findViewById(R.id.rl_main);

        show_ListLinear = (RelativeLayout) findViewById(R.id.show_ListLinear);
        show_ListLinear.setOnClickListener(this);

        UNIT_BLOCK = (TextView) findViewById(R.id.UNIT_BLOCK);

        tv_UNIT = (TextView) findViewById(R.id.tv_UNIT);
        tv_UNIT.setTypeface(mainDelegate.getRegular());

        et_Email = (MaterialEditText) findViewById(R.id.et_Email);
        et_Email.setTypeface(mainDelegate.getRegular());

        show_property_list = (ListView) findViewById(R.id.show_property_list);
        show_property_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        });

        tv_Title = (TextView) findViewById(R.id.tv_Title);
        tv_Title.setTypeface(mainDelegate.getSemibold());

        mainDelegate.sendFirebaseLogEvent("Tenant Page", "Add Tenant Page");

        // Runs last because it writes into tv_UNIT, which must already be bound.
        processData();
    }


    private void processData(){

        // The stored value is expected to be a JSON array string. An empty string skips parsing
        // and leaves strID and the label unchanged.
        String strCurrentProperty = mainDelegate.function.getData("CURRENT_PROPERTY");

        if (!strCurrentProperty.equals("")){
            try {
                String strCompanyName = "";

                JSONArray currentCompany = new JSONArray(strCurrentProperty);
                // Only the first array element is used. tenant_property_id takes precedence over
                // occupant_unit_id, and if neither key exists, strID stays empty.
                if (currentCompany.length() > 0){
                    JSONObject jsonObject = new JSONObject(currentCompany.getJSONObject(0).toString());
                    if (jsonObject.has("tenant_property_id")){
                        this.strID = jsonObject.get("tenant_property_id").toString();
                    }else if (jsonObject.has("occupant_unit_id")){
                        this.strID = jsonObject.get("occupant_unit_id").toString();
                    }


                    if (jsonObject.has("property_name")){
                        strCompanyName = jsonObject.get("property_name").toString();
                    }


                    // The label is the property name, followed by a newline and the unit number
                    // when one exists. For example, "Tower A" and "12-3" give "Tower A\n12-3".
                    String strHase = strCompanyName;
                    if (jsonObject.has("unit_number")){
                        strHase = strCompanyName + "\n" + jsonObject.get("unit_number").toString();
                    }



                    tv_UNIT.setText(strHase);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.img_Back:
                Exit_Activity();
                break;

            case R.id.btn_Send :
                // The checks run in order (id, unit label, empty email, then the isEmail test),
                // and the first failure stops the request. The request goes out only when every
                // check passes and a connection is available.
                if (strID.length() == 0){
                    mainDelegate.alertDialog(this,"tenant_property_id is empty.");
                }else if (tv_UNIT.getText().toString().length() == 0){
                    Toast.makeText(this,"Please choose your unit.", Toast.LENGTH_SHORT).show();
                }else if (et_Email.getText().toString().length() == 0){
                    et_Email.setError("Please enter email.");
                }else if (mainDelegate.isEmail(et_Email.getText().toString())){
                    et_Email.setError("Invalid email address.");
                }else {
                    if (mainDelegate.function.isConnect(this)) {
                        // The overlay is shown before the request. onTaskDone and onError both
                        // dismiss it when the call finishes.
                        showLoading();
                        AddTenant(strID, et_Email.getText().toString());
                    } else {
                        mainDelegate.function.noConnection(this, 2);
                    }
                }
                break;

            case R.id.tv_UNIT :
                // open unit list.
                Animation ANIM = AnimationUtils.loadAnimation(this, R.anim.zoom_to_full_fast );
                show_property_list.startAnimation(ANIM);

                rl_main.setVisibility(View.VISIBLE);
                show_ListLinear.setVisibility(View.VISIBLE);
                break;

            case R.id.show_ListLinear:
                // Closing runs only when POP_UNIT is true. UNIT_BLOCK stays visible until the
                // zoom-out animation ends.
                if (POP_UNIT) {
                    UNIT_BLOCK.setVisibility(View.VISIBLE);
                    UNIT_CLICK = false;
                    Animation ANIM1 = AnimationUtils.loadAnimation(this, R.anim.zoom_to_no_fast);
                    show_property_list.startAnimation(ANIM1);

                    ANIM1.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            POP_UNIT = false;
                            mainDelegate.function.hideKeyboard(Add_Tenant_Activity.this);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The containers are hidden and the flags restored only at the
                            // animation's end, so the list stays on screen while it shrinks.
                            rl_main.setVisibility(View.INVISIBLE);
                            show_ListLinear.setVisibility(View.GONE);
                            POP_UNIT = true;
                            UNIT_CLICK = true;
                            UNIT_BLOCK.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
                break;
            default: break;
        }
    }

    /**
     * The request body carries api_token, tenant_property_id and occupant_email. The endpoint name
     * comes from htAppInfo under "ADD_MY_TENANT", and onTaskDone compares taskName with that same
     * value to route the response.
     */
    private void AddTenant(String strUnitID, String strEmail){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("api_token", mainDelegate.TOKEN);
            jsonObject.put("tenant_property_id", strUnitID);
            jsonObject.put("occupant_email", strEmail);
            new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("ADD_MY_TENANT").toString(), jsonObject, this).execute();
        }catch (Exception e){
            e.printStackTrace();
        }
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is handled on ACTION_DOWN and returns true. Every other key, and any other
        // action, returns false.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    Exit_Activity();
                    return true;
                }
                break;

        }
        return false;
    }

    /**
     * overridePendingTransition is called right after finish so that the closing uses the
     * slide-right animations.
     */
    private void Exit_Activity(){
        finish();
        overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
    }


    @Override
    public void onTaskDone(String taskName, String response) {
        try{
            dismissLoading();
            JSONObject jsonObject = new JSONObject(response);
            if (!jsonObject.has("noprocess")){
                if (jsonObject.has("error")){
                    MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(this);
                    alertDialog.setTitle("Alert");
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage(jsonObject.get("error").toString());
                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();

                }else if (jsonObject.has("Data")) {
                    JSONObject mypackage_data = new JSONObject(response);
                    if (mypackage_data.has("AppData")) {
                        // AppData arrives as a string holding JSON, so it is parsed a second time
                        // into its own object.
                        JSONObject AppData = new JSONObject(mypackage_data.getString("AppData"));
                        // Codes 22, 401 and 21 end the session: the stored CCP_LOGIN is cleared
                        // and the method returns before any task handling, after the logout
                        // dialog.
                        if (AppData.has("error_code") && AppData.get("error_code").toString().length() > 0) {
                            if (AppData.get("error_code").toString().equals("22") || AppData.get("error_code").toString().equals("401") || AppData.get("error_code").toString().equals("21")) {
                                mainDelegate.function.updateData("CCP_LOGIN", "");

                                String strMessage = "";
                                // The first message entry is shown. A missing key, an empty array
                                // or an empty first entry falls back to the Session_Expired string.
                                if (AppData.has("message")) {
                                    JSONArray array = new JSONArray(AppData.get("message").toString());
                                    if (array.length() > 0) {
                                        strMessage = array.get(0).toString();
                                    }
                                }

                                if (strMessage.equals("")) {
                                    strMessage = getString(R.string.Session_Expired);
                                }

                                mainDelegate.alertDialog1(this, "Alert", strMessage, "OK",  new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        mainDelegate.processLogout(null, Add_Tenant_Activity.this);
                                    }
                                });
                                return;
                            }
                        }
                    }


                    // Only the ADD_MY_TENANT response is handled here. On status "success",
                    // bln_Tenant is set on the delegate, and the dialog's OK button closes the
                    // activity.
                    if (taskName.equals(mainDelegate.function.htAppInfo.get("ADD_MY_TENANT").toString())){
                        JSONObject json1 = new JSONObject(response);
                        if (json1.has("AppData")){
                            JSONObject AppData = new JSONObject(json1.get("AppData").toString());
                            if (AppData.has("status")){
                                if (AppData.get("status").toString().equals("success")){

                                    mainDelegate.bln_Tenant = true;
                                    MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(this);
                                    alertDialog.setTitle("Alert");
                                    alertDialog.setCancelable(false);
                                    alertDialog.setMessage(getString(R.string.add_Resident));
                                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            Exit_Activity();
                                        }
                                    }).show();
                                }else if (AppData.has("message")){
                                    JSONArray message = new JSONArray(AppData.get("message").toString());
                                    if (message.length() > 0){
                                        mainDelegate.alertDialog(this, message.get(0).toString());
                                    }else {
                                        mainDelegate.alertDialog(this, "");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            // Any exception, such as malformed JSON, prints the trace, dismisses the overlay again
            // and shows the exception text in an alert.
            e.printStackTrace();
            dismissLoading();

            mainDelegate.alertDialog(this, e.toString());
        }
    }

    @Override
    public void onError(String taskName, String errorCode) {
        dismissLoading();
        if (errorCode.equals("500")){
            mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR3));
        }else {
            mainDelegate.alertDialog(this,  getString(R.string.CONNECTION_ERROR1));
        }
    }

    /**
     * showLoading and dismissLoading only change visibility when it differs from the target, so
     * repeated calls have no further effect.
     */
    private void showLoading(){
        if (rl_Loading.getVisibility() == View.GONE){
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    private void dismissLoading(){
        if (rl_Loading.getVisibility() == View.VISIBLE){
            rl_Loading.setVisibility(View.GONE);
        }
    }
}
