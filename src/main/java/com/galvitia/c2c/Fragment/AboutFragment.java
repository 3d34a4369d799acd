/*
 * Shows an about page in a WebView, taking its address from the app config stored under the
 * APP_CONFIG key. On creation the fragment binds its views and calls processData, which loads
 * about_url from the stored config. If no config is stored and the device is online, it shows the
 * loading overlay and requests the config through ZRService, passing itself as the listener. The
 * reply comes back through onTaskDone or onError. A successful APP_CONFIG reply is saved and
 * processData runs again, and this time it finds the config and loads the page.
 */
package com.galvitia.c2c.Fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galvitia.c2c.R;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutFragment extends Fragment implements ZRService.OnTaskDoneListener {
    View view;

    private RelativeLayout rl_Loading, rl_TopBar;
    private WebView webview;
    private ImageView img_Back;
    private TextView tv_Title;
    private String NAME = "";
    private String strFrom_ID = "", strUnit_ID = "";
    public static Activity self;
    private String strURL;

    private AppDelegate mainDelegate = null;
    private boolean bln_KillHandler = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept in a field because init looks up every child through it.
        view = inflater.inflate(R.layout.activity_about_fragment, container, false);
        mainDelegate = (AppDelegate) getActivity().getApplication();
        // Stores the hosting activity on the application-wide AppDelegate, so this value is shared
        // across screens and is overwritten by whichever screen sets it last.
        mainDelegate.activity = getActivity();

        // init must run after mainDelegate is assigned, because it logs an event through it and
        // calls processData, which reads stored data through it.
        init();

        mainDelegate.sendAnalyticsTraker(getActivity(), "About");
        return view;
    }


    public void init() {
        rl_TopBar = (RelativeLayout) view.findViewById(R.id.rl_TopBar);
        // The fragment hides the top bar in its own layout.
        rl_TopBar.setVisibility(View.GONE);

        rl_Loading = (RelativeLayout) view.findViewById(R.id.rl_Loading);
        // The empty listener makes the loading overlay clickable, so it takes taps while it is
        // shown and they do not reach the views beneath it.
        rl_Loading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        webview = (WebView) view.findViewById(R.id.webview);
        // With a WebViewClient set, links on the page open inside this WebView instead of going to
        // an outside browser.
        webview.setWebViewClient(new WebViewClient());
        // Clearing the cache and history makes each visit fetch the page again, and back
        // navigation starts with no earlier pages.
        webview.clearCache(true);
        webview.clearHistory();
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        mainDelegate.sendFirebaseLogEvent("About", "About");

        processData();
    }

    // Process data
    private void processData() {
        // An empty string means no config has been saved yet. That case leads to a network request
        // instead of parsing.
        String strLogin = mainDelegate.function.getData("APP_CONFIG");
        if (strLogin.equals("")) {
            if (mainDelegate.function.isConnect(getActivity())) {
                showLoading();
                requestAPP_CONFIG();
            } else {
                // Offline with no stored config, the page stays blank and noConnection is shown
                // with mode 2.
                mainDelegate.function.noConnection(getActivity(), 2);
            }
        } else {
            dismissLoading();
            JSONObject jsonObject = null;

            if (strLogin != null) {
                if (!strLogin.equals("")) {
                    try {
                        // The stored text is expected to look like
                        // {"app_config":{"about_url":"..."}}. If either key is missing, nothing
                        // loads, and a parse error is only logged.
                        jsonObject = new JSONObject(strLogin);
                        if (jsonObject.has("app_config")) {
                            JSONObject jsonObject_Data = jsonObject.getJSONObject("app_config");
                            if (jsonObject_Data != null) {
                                if (jsonObject_Data.has("about_url")) {
                                    strURL = jsonObject_Data.getString("about_url");
                                    webview.loadUrl(strURL);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }

    }

    /**
     * Sends an empty JSON body. The request is identified by the htAppInfo entry under APP_CONFIG,
     * and onTaskDone compares the tag against that same value to recognise the reply.
     */
    public void requestAPP_CONFIG() {
        try {
            JSONObject jsonParam = new JSONObject();
            new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("APP_CONFIG").toString(), jsonParam, this).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Checks are made in a fixed order: noprocess, then error, then Data with session codes, then
     * the APP_CONFIG status. The first one that matches decides the outcome.
     */
    @Override
    public void onTaskDone(String tag, String result) {
        dismissLoading();
        JSONObject jsonResponse;
        try {
            // A result that is not valid JSON throws here and is handled by the catch at the end.
            jsonResponse = new JSONObject(result.toString());

            // Returns result on Noprocess
            if (jsonResponse.has("noprocess")) {
                // A noprocess reply has already hidden the overlay and does nothing more.
                return;
            }

            // A top-level error key is shown as-is in a non-cancelable alert, and no data is
            // processed.
            if (jsonResponse.has("error")) {
                // On ERROR
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                builder.setTitle("Alert");
                builder.setCancelable(false);
                builder.setMessage(jsonResponse.get("error").toString());
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).show();
                return;
            } else if (jsonResponse.has("Data")) {
                // On Data
                JSONObject jsonObject = new JSONObject(result);
                // AppData is read as text and parsed into its own object, so it can arrive either
                // as a nested object or as an encoded JSON string.
                if (jsonObject.has("AppData")) {
                    jsonObject = new JSONObject(jsonObject.getString("AppData"));
                    // Error codes 22, 401 and 21 end the session. CCP_LOGIN is cleared, and the
                    // user is logged out when the alert is closed. Without a message key, the
                    // alert shows the Session_Expired string.
                    if (jsonObject.has("error_code") && jsonObject.get("error_code").toString().length() > 0) {
                        if (jsonObject.get("error_code").toString().equals("22") || jsonObject.get("error_code").toString().equals("401") || jsonObject.get("error_code").toString().equals("21")) {
                            mainDelegate.function.updateData("CCP_LOGIN", "");
                            String strMsg = "";
                            if (jsonObject.has("message")) {
                                // The message value must itself parse as a JSON array. Only its
                                // first entry is shown.
                                JSONArray jsonMsg = new JSONArray(jsonObject.get("message").toString());
                                strMsg = jsonMsg.length() > 0 ? jsonMsg.get(0).toString() : "";
                            }
                            mainDelegate.alertDialog1(getActivity(), "Alert", strMsg.equals("") ? getString(R.string.Session_Expired) : strMsg, "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    mainDelegate.processLogout(null, getActivity());
                                }
                            });
                            return;
                        }
                    }
                }

                // Only a reply whose tag matches the APP_CONFIG request is stored. Other tags that
                // pass the checks above are ignored.
                if (tag.equals(mainDelegate.function.htAppInfo.get("APP_CONFIG").toString())) {
                    JSONObject jsonObject_Result = new JSONObject(result);
                    if (jsonObject_Result.has("AppData")) {
                        JSONObject jsonObject_AppData = new JSONObject(jsonObject_Result.get("AppData").toString());
                        if (jsonObject_AppData.has("status")) {
                            // On status success, the Data value is saved as text under APP_CONFIG
                            // and processData runs again. It now finds non-empty config and loads
                            // about_url, so the request is not repeated.
                            if (jsonObject_AppData.get("status").toString().equals("success")) {
                                mainDelegate.function.updateData("APP_CONFIG", jsonObject_Result.get("Data").toString());
                                processData();
                            } else {
                                // On any other status, the first message entry is shown. An empty
                                // array shows an empty alert, and with no message key nothing is
                                // shown.
                                if (jsonObject_AppData.has("message")) {
                                    JSONArray jsonMsg = new JSONArray(jsonObject_AppData.get("message").toString());
                                    if (jsonMsg.length() > 0) {
                                        mainDelegate.alertDialog(getActivity(), jsonMsg.get(0).toString());
                                    } else {
                                        mainDelegate.alertDialog(getActivity(), "");
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any parse or lookup failure hides the overlay and shows the exception text to the
            // user.
            dismissLoading();
            mainDelegate.alertDialog(getActivity(), e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onError(String tag, String error) {
        dismissLoading();
        // An error of exactly "500" gets the CONNECTION_ERROR3 text. Every other error string gets
        // CONNECTION_ERROR1.
        if (error.equals("500")) {
            mainDelegate.alertDialog(getActivity(), getString(R.string.CONNECTION_ERROR3));
        } else {
            mainDelegate.alertDialog(getActivity(), getString(R.string.CONNECTION_ERROR1));
        }
    }

    // Loading
    private void showLoading() {
        // Once the fragment is detached, getActivity is null and the overlay is left alone.
        if (getActivity() == null) return;
        // Only GONE is switched to VISIBLE. An INVISIBLE overlay stays as it is.
        if (rl_Loading.getVisibility() == View.GONE) {
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    private void dismissLoading() {
        if (getActivity() == null) return;
        // Only a VISIBLE overlay is set to GONE, so calling this twice, as onTaskDone's catch can,
        // does no harm.
        if (rl_Loading.getVisibility() == View.VISIBLE) {
            rl_Loading.setVisibility(View.GONE);
        }
    }


}
