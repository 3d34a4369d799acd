/*
 * Shows a web page in a WebView under a title bar with a back button. If the launching intent has
 * a "url" extra, that page is loaded at once. Otherwise init reads "about_url" from the stored
 * APP_CONFIG JSON. If no config is stored yet, init requests it through ZRService, and onTaskDone
 * saves the result and calls init again so the page loads. Session error codes in any response
 * clear the stored login and log the user out after an alert.
 */
package com.galvitia.c2c;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends AppCompatActivity implements ZRService.OnTaskDoneListener {
    private String NAME = "";
    private String strFrom_ID = "";
    private String strUnit_ID = "";
    /**
     * Set by init from app_config.about_url in the stored config.
     */
    private String strURL;
    /**
     * Full-screen loading overlay, shown while the APP_CONFIG request is in flight and hidden by
     * dismissLoading.
     */
    private RelativeLayout rl_Loading;
    private ProgressDialog pDialog;
    public static Activity self;
    private ImageView img_Back;
    private TextView tv_Title;
    private WebView webview;
    private Intent intent;
    private AppDelegate mainDelegate = null;
    private SwipeRefreshLayout swipeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        mainDelegate = (AppDelegate) getApplication();
        // Stores this activity in the shared application object, so delegate helpers act on the
        // current screen.
        mainDelegate.activity = this;

        pDialog = new ProgressDialog(this);
        rl_Loading = (RelativeLayout) findViewById(R.id.rl_Loading);
        // The empty listener makes the overlay clickable, so it takes taps while visible and the
        // views beneath don't get them.
        rl_Loading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // Retrieve data from bundle
        if (getIntent() != null) {
            mainDelegate.bln_dunkill = true;
            img_Back = (ImageView) findViewById(R.id.img_Back);
            tv_Title = findViewById(R.id.tv_Title);
            // Shows the raw "url" extra as the title; with no extra this is null, and init then
            // replaces it with "About" or the "title" extra.
            tv_Title.setText(getIntent().getStringExtra("url"));
            // Every app value except COMMUDESK swaps in the dark back icon.
            if(!mainDelegate.APP.equals("COMMUDESK")){
                img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
            }
            img_Back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    // Closes with the slide-right transition; the hardware back key in onKeyDown
                    // finishes without it.
                    overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
                }
            });
            // A "url" extra takes priority: the stored config is never read and no request is
            // made.
            if (getIntent().hasExtra("url")){
                webview = (WebView)findViewById(R.id.webview);
                // A plain WebViewClient keeps link navigation inside this WebView instead of
                // handing it to an external browser.
                webview.setWebViewClient(new WebViewClient());
                // Clearing cache and history makes each open fetch the page fresh, with no back
                // stack from earlier visits.
                webview.clearCache(true);
                webview.clearHistory();
                webview.getSettings().setJavaScriptEnabled(true);
                webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                webview.loadUrl(getIntent().getStringExtra("url"));
            }else{
                init();
            }
        }
    }

    /**
     * Sets up the back button and title, then loads about_url from the cached config, or fetches
     * the config first when none is cached. The "title" extra, if present, is applied last.
     */
    public void init(){

        img_Back = (ImageView) findViewById(R.id.img_Back);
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
        tv_Title = findViewById(R.id.tv_Title);
        tv_Title.setText("About");

        String strData = mainDelegate.function.getData("APP_CONFIG");
        // An empty stored value means no config is cached. It is fetched if there is a connection;
        // otherwise noConnection is shown with mode 2.
        if (strData.equals("")) {
            if (mainDelegate.function.isConnect(AboutActivity.this)) {
                showLoading();
                // The reply arrives in onTaskDone, which stores the config and calls init again;
                // strData is then non-empty, so this request is not repeated.
                requestAPP_CONFIG();
            } else {
                mainDelegate.function.noConnection(AboutActivity.this, 2);
            }
        } else {
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
            try {
                // Expected shape is {"app_config":{"about_url":...}}; a missing key throws
                // JSONException, which is printed and nothing is loaded.
                JSONObject objData = new JSONObject(strData);
                JSONObject objData2 = objData.getJSONObject("app_config");
                strURL = objData2.getString("about_url");

                webview = (WebView)findViewById(R.id.webview);
                webview.setWebViewClient(new WebViewClient());
                webview.clearCache(true);
                webview.clearHistory();
                webview.getSettings().setJavaScriptEnabled(true);
                webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                webview.loadUrl(strURL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Retrieve data from bundle
        try {
            Intent myIntent = getIntent();
            if (myIntent != null) {
                // A non-null, non-empty "title" extra overrides the "About" title; an empty one
                // keeps it.
                if (myIntent.hasExtra("title")) {
                    String title = myIntent.getStringExtra("title");
                    if (title != null) {
                        if (!title.equals("")) {
                            tv_Title.setText(title);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an empty JSON body to mainDelegate.LINK. The request type comes from htAppInfo
     * "APP_CONFIG", and onTaskDone compares against that same string to route the reply. Any
     * exception here is only printed.
     */
    public void requestAPP_CONFIG() {
        try {
            JSONObject obj = new JSONObject();
            ZRService myZR = new ZRService(
                    true,
                    mainDelegate.LINK,
                    mainDelegate.function.htAppInfo.get("APP_CONFIG").toString(),
                    obj,
                    this);
            myZR.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes on the back key's down event, then still passes the event on to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Hides the overlay, then checks the reply in order: "noprocess" is ignored, "error" is shown
     * as an alert, and "Data" is first checked for session errors, then routed by request type.
     */
    public void onTaskDone(String requestType, String response) {
        dismissLoading();
        try {
            JSONObject obj = new JSONObject(response);
            if (obj.has("noprocess")) {

            }else if (obj.has("error")) {//Alert
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(AboutActivity.this);
                builder.setTitle("Alert");
                builder.setCancelable(false);
                builder.setMessage(obj.get("error").toString());
                builder.setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }else if(obj.has("Data")){
                //Check auth_key
                JSONObject obj_data = new JSONObject(response);
                if(obj_data.has("AppData")){
                    JSONObject obj_Data1 = new JSONObject(obj_data.getString("AppData"));
                    if(obj_Data1.has("error_code")){
                        if(obj_Data1.get("error_code").toString().length()>0){
                            // Codes are compared as strings; for example, error_code "401" clears
                            // CCP_LOGIN, shows the alert and logs out on OK.
                            if(obj_Data1.get("error_code").toString().equals("22") ||
                                    obj_Data1.get("error_code").toString().equals("401") ||
                                    obj_Data1.get("error_code").toString().equals("21")){
                                mainDelegate.function.updateData("CCP_LOGIN","");

                                String strMsg = "";
                                if(obj_Data1.has("message")){
                                    // "message" is parsed as JSON array text, and only its first
                                    // element is shown.
                                    JSONArray arrMessage = new JSONArray(obj_Data1.get("message").toString());
                                    if(arrMessage.length()>0){
                                        strMsg = arrMessage.get(0).toString();
                                    }
                                }
                                if(strMsg.equals("")){
                                    strMsg = getString(R.string.Session_Expired);
                                }
                                mainDelegate.alertDialog1(AboutActivity.this, "Alert", strMsg, "OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        mainDelegate.processLogout(null, AboutActivity.this);
                                    }
                                });
                                // This returns with or without a "message" key; the alert and the
                                // logout on OK follow either way.
                                return;
                            }
                        }
                    }
                }

                // Only the APP_CONFIG reply is handled here; replies with other request types are
                // dropped after the session check.
                if (requestType.equals(mainDelegate.function.htAppInfo.get("APP_CONFIG").toString())) {
                    JSONObject obj_Data = new JSONObject(response);
                    if (obj_Data.has("AppData")) {
                        JSONObject jsonData = new JSONObject(obj_Data.get("AppData").toString());
                        if (jsonData.has("status")) {
                            if (jsonData.get("status").toString().equals("success")) {
                                // Stores the top-level "Data" value, not AppData, as APP_CONFIG;
                                // init then reads app_config.about_url from it.
                                mainDelegate.function.updateData("APP_CONFIG", obj_Data.get("Data").toString());
                                init();
                            } else {
                                // A non-success status shows the first message, or an empty alert
                                // if the array is empty; with no "message" key nothing is shown.
                                if (jsonData.has("message")) {
                                    JSONArray arr = new JSONArray(jsonData.get("message").toString());
                                    if (arr.length() > 0) {
                                        mainDelegate.alertDialog(AboutActivity.this, arr.get(0).toString());
                                    } else {
                                        mainDelegate.alertDialog(AboutActivity.this, "");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any parse failure in the reply shows the exception text in an alert.
            e.printStackTrace();
            dismissLoading();
            mainDelegate.alertDialog(AboutActivity.this, e.toString());
        }
    }

    public void onError(String requestType, String error) {
        dismissLoading();
        // Error string "500" gets CONNECTION_ERROR3; any other value gets CONNECTION_ERROR1.
        if (error.equals("500")) {
            mainDelegate.alertDialog(AboutActivity.this, getString(R.string.CONNECTION_ERROR3));
        } else {
            mainDelegate.alertDialog(AboutActivity.this, getString(R.string.CONNECTION_ERROR1));
        }
    }

    private void showLoading() {
        if (rl_Loading.getVisibility() == View.GONE) {
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also stops the swipe-refresh spinner when a SwipeRefreshLayout is set and refreshing.
     */
    private void dismissLoading() {
        if (rl_Loading.getVisibility() == View.VISIBLE) {
            rl_Loading.setVisibility(View.GONE);
        }
        if (swipeView != null) {
            if (swipeView.isRefreshing()) {
                swipeView.setRefreshing(false);
            }
        }
    }
}
