/*
 * Lets the user register a property by unit code and unit number, then refreshes the stored
 * property list. Save checks that both fields are non-empty and that the device is online, shows
 * the loading overlay and posts an add request through ZRService. Both requests report to the same
 * onTaskDone, which tells replies apart by comparing taskframe with the endpoint names held in
 * htAppInfo. A successful add sets mainDelegate.bln_AddProperty and chains a MY_PROPERTY request.
 * A successful MY_PROPERTY reply clears that flag, stores the response, seeds CURRENT_PROPERTY
 * when it is blank, and closes the screen once the user confirms.
 */
package com.galvitia.c2c.My_Property;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.galvitia.c2c.R;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.json.JSONArray;
import org.json.JSONObject;

public class Add_MyProperty_Activity extends AppCompatActivity implements View.OnClickListener, ZRService.OnTaskDoneListener {

    private TextView tv_Title;
    private Button btn_Save;
    private MaterialEditText et_unitCode;
    private MaterialEditText et_unitNumber;
    private RelativeLayout rl_Loading;
    private ImageView img_Back;

    /**
     * Application object cast once in onCreate; it supplies the token, base link, fonts, endpoint
     * table, stored preferences and the shared property flags used below.
     */
    private AppDelegate mainDelegate;

    @Override
    protected void onCreate(final Bundle Stark) {
        super.onCreate(Stark);
        setContentView(R.layout.add_myproperty_activity);
        mainDelegate = ((AppDelegate) this.getApplication());
        mainDelegate.activity = this;

        init();
    }

    protected void onResume() {
        super.onResume();

        Log.d("debug_kkh", "Add My Property Activity");


    }

    private void init() {

        rl_Loading = findViewById(R.id.rl_Loading);
        rl_Loading.setOnClickListener(this);

        img_Back = findViewById(R.id.img_Back);
        // The back icon is swapped for the dark drawable unless APP equals the checked string.
        if(!mainDelegate.APP.equals("COMMUDESK")) {
            img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
        }
        img_Back.setOnClickListener(this);

        tv_Title = findViewById(R.id.tv_Title);
        tv_Title.setTypeface(mainDelegate.getSemibold());

        btn_Save = findViewById(R.id.btn_Save);
        btn_Save.setTypeface(mainDelegate.getSemibold());
        btn_Save.setOnClickListener(this);

        et_unitCode = findViewById(R.id.et_unitCode);
        et_unitCode.setTypeface(mainDelegate.getRegular());


        et_unitNumber = findViewById(R.id.et_unitNumber);
        et_unitNumber.setTypeface(mainDelegate.getRegular());

        // Each field hides the soft keyboard when it loses focus, so moving between fields or
        // tapping away closes it.
        et_unitCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                if (!hasFocus) {
                    mainDelegate.function.hideKeyboard(Add_MyProperty_Activity.this);
                }
            }
        });

        et_unitNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                if (!hasFocus) {
                    mainDelegate.function.hideKeyboard(Add_MyProperty_Activity.this);
                }
            }
        });

        // Set at runtime after inflation, so this replaces any hint the layout gives the unit
        // number field.
        et_unitNumber.setHint("eg T1-05-01");


    }

    /*
	 *
	 * OnClick event
	 * */

    public void onClick(View v) {


        // rl_Loading also sends its clicks here but matches no case, so taps on the visible
        // overlay are absorbed and do nothing.
        switch (v.getId()) {
            case R.id.img_Back:

                Exit_Activity();

                break;


            case R.id.btn_Save:

                // Fields are checked in order and only the first empty one gets an error. The
                // length is taken without trimming, so a value of two spaces counts as filled.
                if (et_unitCode.getText().toString().length() == 0) {
                    et_unitCode.setError("Unit code cannot be empty.");
                } else if (et_unitNumber.getText().toString().length() == 0) {
                    et_unitNumber.setError("Unit number cannot be empty.");
                } else if (mainDelegate.function.isConnect(this)) {
                    showLoading();

                        requestAddProperty(et_unitCode.getText().toString(), et_unitNumber.getText().toString());

                } else {
                    mainDelegate.function.noConnection(this, 2);
                }



                break;
        }
    }

    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * The endpoint name looked up under ADD_MY_PROPERTY is sent as the task frame; onTaskDone
     * compares the reply's taskframe with the same lookup to recognise this reply.
     */
    private void requestAddProperty(String cUntCode, String cUntNo) {
        try {
            JSONObject jsonobj = new JSONObject();
            jsonobj.put("api_token", mainDelegate.TOKEN);
            jsonobj.put("unit_code", cUntCode);
            jsonobj.put("unit_number", cUntNo);
            new ZRService(true,
                    mainDelegate.LINK,
                    mainDelegate.function.htAppInfo.get("ADD_MY_PROPERTY").toString(),
                    jsonobj,
                    this).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called only after a successful add reply; it sends just the token and its reply is matched
     * by the MY_PROPERTY entry.
     */
    private void requestMyProperty() {
        try {
            JSONObject jsonobj = new JSONObject();
            jsonobj.put("api_token", mainDelegate.TOKEN);
            new ZRService(true,
                    mainDelegate.LINK,
                    mainDelegate.function.htAppInfo.get("MY_PROPERTY").toString(),
                    jsonobj,
                    this).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the down event of the back key is taken here and sent to Exit_Activity, so the
        // hardware key and the back icon share the same slide animation.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            Exit_Activity();

            return true;
        }
        return false;
    }

    /*
	 *
	 * Go back/exit to previous screen
	 * */

    private void Exit_Activity() {
        finish();
        // Called right after finish so the slide-out animation applies to this activity closing.
        overridePendingTransition(R.anim.slideright_in,
                R.anim.slideright_out);
    }

    private void showLoading() {
        // Both helpers change visibility only from the opposite state, so repeated calls are
        // harmless.
        if (rl_Loading.getVisibility() == View.GONE) {
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    private void dismissLoading() {
        if (rl_Loading.getVisibility() == View.VISIBLE) {
            rl_Loading.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTaskDone(String taskframe, String taskresponse) {
        try {
            JSONObject jsonObj = new JSONObject(taskresponse);

            // noprocess only hides the overlay, with no message.
            if (jsonObj.has("noprocess")) {
                dismissLoading();
            } else if (jsonObj.has("error")) {
                dismissLoading();

                MaterialAlertDialogBuilder builder;
                builder = new MaterialAlertDialogBuilder(this);

                builder.setTitle("Alert");
                builder.setCancelable(false);

                builder.setMessage(jsonObj.get("error").toString());

                builder.setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        });

                builder.show();
            } else if (jsonObj.has("Data")) {


                // The same response string is parsed a second time for the AppData check.
                JSONObject json = new JSONObject(taskresponse);

                if (json.has("AppData")) {
                    JSONObject json1 = new JSONObject(json.getString("AppData"));


                    // Session codes 22, 401 and 21 are checked before the reply is matched to its
                    // request, so an expired session on either request clears CCP_LOGIN. Without a
                    // message key, the dialog shows Session_Expired and logout still follows.
                    if (json1.has("error_code") && (json1.get("error_code").toString().length() > 0)
                            && (json1.get("error_code").toString().equals("22") ||
                            json1.get("error_code").toString().equals("401") ||
                            json1.get("error_code").toString().equals("21"))
                            ) {
                        dismissLoading();
                        mainDelegate.function.updateData("CCP_LOGIN", "");

                        String mesage = "";
                        if (json1.has("message")) {
                            // message holds a JSON array as a string, and only its first element
                            // is shown.
                            JSONArray mArray = new JSONArray(json1.get("message").toString());
                            if (mArray.length() > 0) {
                                mesage = mArray.get(0).toString();
                            }
                        }
                        if (mesage.equals("")) {
                            mesage = getString(R.string.Session_Expired);
                        }

                        // Logout runs only after the user taps OK. The login entry was already
                        // cleared above.
                        mainDelegate.alertDialog1(this, "Alert", mesage, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                mainDelegate.processLogout(null, Add_MyProperty_Activity.this);
                            }
                        });

                        // Returning here skips the endpoint-specific handling below.
                        return;
                    }
                }

/*add property * */
                if (taskframe.equals(mainDelegate.function.htAppInfo.get("ADD_MY_PROPERTY").toString())) {
                    JSONObject jSONObjectData = new JSONObject(taskresponse);
                    if (jSONObjectData.has("AppData")) {
                        json = new JSONObject(jSONObjectData.get("AppData").toString());
                        if (json.has("status")) {
                            JSONArray mArray;
                            // On success the overlay stays visible through the follow-up request,
                            // and bln_AddProperty stays true until the MY_PROPERTY reply succeeds.
                            if (json.get("status").toString().equals("success")) {
                                mainDelegate.bln_AddProperty = true;
                                requestMyProperty();
                            } else {
                                // On failure the first message is shown; an empty message array
                                // shows an empty dialog, and with no message key only the overlay
                                // is hidden.
                                dismissLoading();
                                if (json.has("message")) {
                                    mArray = new JSONArray(json.get("message").toString());
                                    if (mArray.length() > 0) {
                                        mainDelegate.alertDialog(this, mArray.get(0).toString());
                                    } else {
                                        mainDelegate.alertDialog(this,"");
                                    }
                                }
                            }
                        }
                    }
                } else if (taskframe.equals(mainDelegate.function.htAppInfo.get("MY_PROPERTY").toString())) {
                    // The overlay is hidden as soon as the list reply arrives, whatever its
                    // status.
                    dismissLoading();
                    JSONObject jSONObjectData = new JSONObject(taskresponse);
                    if (jSONObjectData.has("AppData")) {
                        json = new JSONObject(jSONObjectData.get("AppData").toString());
                        if (json.has("status")) {


                            JSONArray mArray;
                            if (json.get("status").toString().equals("success")) {


                                mainDelegate.bln_AddProperty = false;

                        /* SAVE TO PREFERENCES */

                                mainDelegate.function.updateData("MY_PROPERTY", taskresponse);


                        /* if the Current Property == blank
					   SAVE TO PREFERENCES */

                                String currentProperty = mainDelegate.function.getData("CURRENT_PROPERTY");

                                // A current property is chosen only when none is stored, so an
                                // existing selection is kept. It becomes a one-element array of
                                // the first Data entry; for Data [{A},{B}] the stored value is
                                // "[{A}]".
                                if (currentProperty.equals("")) {
                                    org.json.JSONArray j = null;

                                    j = new JSONArray(jSONObjectData.get("Data").toString());


                                    if (j.length() > 0) {

                                        // Round-tripping through toString gives a new JSONObject
                                        // separate from the parsed array.
                                        JSONObject mObject = new JSONObject(j.getJSONObject(0).toString());


                                        mainDelegate.MYPROPERTY = new JSONArray();
                                        mainDelegate.MYPROPERTY.put(mObject);
                                        mainDelegate.function.updateData("CURRENT_PROPERTY", mainDelegate.MYPROPERTY.toString());


                                    }
                                }

                                // Confirming this dialog closes the activity, returning to the
                                // previous screen.
                                MaterialAlertDialogBuilder builder;
                                builder = new MaterialAlertDialogBuilder(this);

                                builder.setTitle("Alert");
                                builder.setCancelable(false);

                                builder.setMessage("Property Added.");

                                builder.setCancelable(false);;
                                builder.setPositiveButton(
                                        "OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();

                                                Exit_Activity();
                                            }
                                        });

                                builder.show();


                            } else {

                                // Failure is reported the same way as in the add branch, with the
                                // first message or an empty dialog.
                                if (json.has("message")) {
                                    mArray = new JSONArray(json.get("message").toString());
                                    if (mArray.length() > 0) {
                                        mainDelegate.alertDialog(this, mArray.get(0).toString());
                                    } else {
                                        mainDelegate.alertDialog(this,"");
                                    }
                                }
                            }
                        }
                    }
                }
        /* add property * */




            }
        } catch (Exception e) {
            // Any parse or lookup exception hides the overlay and shows the exception text in a
            // dialog.
            e.printStackTrace();

            dismissLoading();
            mainDelegate.alertDialog(this, e.toString());
        }
    }

    @Override
    public void onError(String taskframe, String taskResponse) {
        dismissLoading();
        if (taskResponse.equals("500")) {
            mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR3));
        } else {
            mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR1));
        }
    }
}
