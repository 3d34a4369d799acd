/*
 * The activity records a customer's accept or reject decision on a case and sends it to the
 * MY_CASE_APPROVAL endpoint, together with the defect list from the intent, a remark and up to two
 * hand-drawn signatures. The user signature goes into img_Sign1 and the staff signature into
 * img_Sign. One shared SignaturePad overlay (rl_Sign) edits whichever slot current_sig names, and
 * Done copies the drawing back into that slot with a timestamp. Submit needs the user signature
 * and posts the request from a worker thread, which registers a token in vctNetworkToken.
 * NetworkUpdate polls those tokens on the main thread once a second and hands finished responses
 * to processResponse, while bln_KillHandler stops and restarts the polling across pause, resume
 * and responses.
 */
package com.galvitia.c2c.Case;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.galvitia.c2c.MainActivity;
import com.galvitia.c2c.R;
import com.galvitia.c2c.utils.AppDelegate;
import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaseApprovalActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Application-wide delegate, giving access to stored data, the network layer, the API token
     * and alert dialogs; onCreate registers this activity as its current activity.
     */
    private AppDelegate mainDelegate = null;
    /**
     * Created in onCreate on the main thread, so NetworkUpdate and everything it calls run on the
     * UI thread.
     */
    private Handler handler = null;

    private Intent intent;
    private JSONObject jsonObj_Data, jsonObject_checklist;

    private ImageView img_Back, img_Sign, img_Back_Sign, img_Sign1;
    private EditText et_name, et_remark;
    private RelativeLayout rl_SignaturePad, rl_Sign, rl_s, rl_s1, rl_SignaturePad1;
    private TextView tv_Title, tv_sign_date, tv_sign_name, tv_sign_name1, tv_tnc, tv_from1, tv_sign_date1;
    private Button btn_Clear, btn_Done, btn_Submit, btn_accept, btn_reject;
    private Drawable bg_accept, bg_reject;
    private LinearLayout ll_noInternet;

    private SignaturePad signature_pad;

    private ProgressDialog pDialog;
    private JSONObject jsonO_Staff;
    /**
     * sign_Bitmap holds the staff drawing shown in img_Sign (current_sig "1"); sign_Bitmap1 holds
     * the user drawing shown in img_Sign1 (any other current_sig).
     */
    private Bitmap sign_Bitmap = null, sign_Bitmap1 = null;
    /**
     * case_acceptance_status is always "accept" or "reject" once processData has run; current_sig
     * starts empty, which Done treats like "2".
     */
    private String STATUS = "Open", current_sig = "", case_acceptance_status, CASE_ID, PROPERTY_ID, UNIT_ID, UNIT;
    /**
     * defecs_jsonArray comes from the "Defect_DATA" extra and is sent unchanged as
     * defect_acceptance_details.
     */
    private JSONArray jsonArray_defect_spsp, jsonArray, defecs_jsonArray;

    private int current_submit_defect = 0;

    /**
     * Tokens of requests still waiting for a response; the worker thread in
     * requestMy_case_approval adds them and NetworkUpdate removes them on the main thread.
     */
    private Vector vctNetworkToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main2);

        mainDelegate = (AppDelegate) this.getApplication();
        mainDelegate.activity = CaseApprovalActivity.this;

        // The handler and the vector must exist before init, because init posts NetworkUpdate at
        // once and that runnable reads vctNetworkToken.
        handler = new Handler();

        vctNetworkToken = new Vector();

        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("debug_kkh", "CaseApproval");
        // Polling restarts only if it was stopped and a request is still pending. Removing
        // callbacks before posting keeps a single one-second chain running.
        if (bln_KillHandler && vctNetworkToken != null && !vctNetworkToken.isEmpty()) {
            bln_KillHandler = false;
            handler.removeCallbacks(NetworkUpdate);
            handler.post(NetworkUpdate);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Once the flag is set, any queued run returns without reposting itself, and
        // removeCallbacks drops the run already waiting.
        bln_KillHandler = true;
        handler.removeCallbacks(NetworkUpdate);
    }

    private void init(){
        ll_noInternet = findViewById(R.id.ll_noInternet);
        // Starts the one-second poll even though no token is queued yet; each run reposts itself
        // until bln_KillHandler is set.
        handler.post(NetworkUpdate);



        //Get intent
        intent = getIntent();
        if (intent != null) {
            try {
                // A parse failure on either JSON extra jumps to the catch, so every later
                // assignment in this block is skipped and those ids stay null.
                jsonObj_Data = new JSONObject(intent.getStringExtra("DATA"));
                defecs_jsonArray = new JSONArray(intent.getStringExtra("Defect_DATA"));
                PROPERTY_ID = intent.getStringExtra("PROPERTY_ID");
                UNIT_ID = intent.getStringExtra("UNIT_ID");
                CASE_ID = intent.getStringExtra("CASE_ID");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        tv_from1 = findViewById(R.id.tv_from1);

        et_name = findViewById(R.id.et_name);

        rl_s = findViewById(R.id.rl_s);
        rl_s1 = findViewById(R.id.rl_s1);
        btn_accept = findViewById(R.id.btn_accept);
        // The original background is saved before anything greys the button, so the click handler
        // below can restore it; processData runs later in init for this reason.
        bg_accept = btn_accept.getBackground();
        // Each choice button restores its own background and greys the other one.
        // case_acceptance_status is what is sent on submit.
        btn_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btn_accept.setBackground(bg_accept);
                btn_reject.setBackground(getResources().getDrawable(R.drawable.bg_border_shape_grey));
                case_acceptance_status = "accept";
            }
        });
        btn_reject = findViewById(R.id.btn_reject);
        bg_reject = btn_reject.getBackground();
        btn_reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btn_reject.setBackground(bg_reject);
                btn_accept.setBackground(getResources().getDrawable(R.drawable.bg_border_shape_grey));
                case_acceptance_status = "reject";
            }
        });

        btn_Clear = findViewById(R.id.btn_Clear);
        btn_Clear.setOnClickListener(this);

        btn_Done = findViewById(R.id.btn_Done);
        btn_Done.setOnClickListener(this);

        btn_Submit = findViewById(R.id.btn_Submit);
        btn_Submit.setOnClickListener(this);

        tv_tnc = findViewById(R.id.tv_tnc);
        tv_sign_date = findViewById(R.id.tv_sign_date);
        tv_sign_date1 = findViewById(R.id.tv_sign_date1);

        tv_sign_name1 = findViewById(R.id.tv_name1);
        try {
            // The logged-in user's full name comes from the stored MASTER_LOGIN JSON under
            // Data.full_name; this label text is later sent as signature_user_name. On a parse
            // error the label keeps its layout text.
            JSONObject json_masterLogin = new JSONObject(mainDelegate.function.getData("MASTER_LOGIN"));
            JSONObject jsonObject_data = json_masterLogin.getJSONObject("Data");
            tv_sign_name1.setText(jsonObject_data.getString("full_name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        tv_sign_name = findViewById(R.id.tv_name);

        img_Sign = findViewById(R.id.img_Sign);
        img_Sign1 = findViewById(R.id.img_Sign1);
        img_Back_Sign = findViewById(R.id.img_Back_Sign);
        img_Back_Sign.setOnClickListener(this);
        img_Back = findViewById(R.id.img_Back);
        // Builds whose APP is not "COMMUDESK" use the dark back icon.
        if (!mainDelegate.APP.equals("COMMUDESK")) {
            img_Back.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.dark_back_btn2x));
        }
        img_Back.setOnClickListener(this);

        rl_Sign = findViewById(R.id.rl_Sign);
        // onClick has no case for this id, so a tap on the overlay background falls to default and
        // does nothing.
        rl_Sign.setOnClickListener(this);

        // rl_s opens the pad for the staff slot, while rl_s1 and rl_SignaturePad1 both open it for
        // the user slot.
        rl_s.setOnClickListener(this);

        rl_SignaturePad1 = findViewById(R.id.rl_SignaturePad1);
        rl_s1.setOnClickListener(this);
        rl_SignaturePad1.setOnClickListener(this);

        signature_pad = findViewById(R.id.signature_pad);

        et_remark = findViewById(R.id.et_remark);

        // Runs last so the buttons already exist and their original backgrounds are saved before
        // one of them is greyed.
        processData();

    }

    /**
     * Preselects the case decision from the defects: any defect marked "reject" makes the case
     * "reject", otherwise it is "accept". For example, statuses accept, reject, accept give
     * rejected = true, so the accept button is greyed and the status is "reject". An empty array
     * gives "accept". A defect without the key throws inside the loop, is caught, and counts as
     * not rejected.
     */
    private void processData(){
        boolean rejected = false;
        for (int i = 0; i < defecs_jsonArray.length(); i++){
            try {
                JSONObject o = defecs_jsonArray.getJSONObject(i);
                if (o.getString("defect_acceptance_status").equals("reject")) {
                    rejected = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (rejected) {
            btn_accept.setBackground(getResources().getDrawable(R.drawable.bg_border_shape_grey));
            case_acceptance_status = "reject";
        }
        else {
            btn_reject.setBackground(getResources().getDrawable(R.drawable.bg_border_shape_grey));
            case_acceptance_status = "accept";

        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){

            case R.id.img_Back:
                finish();
                // The slide-right animation must be set right after finish to replace the default
                // exit transition.
                overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
                break;

            case R.id.btn_Clear:
                if (signature_pad != null) {
                    signature_pad.clear();
                }
                break;

            case R.id.btn_Done:
                pDialog = new ProgressDialog(this);
                pDialog.setMessage("Please wait...");
                pDialog.setCancelable(false);
                pDialog.show();

                // "1" writes into the staff slot (img_Sign, tv_sign_date); any other value,
                // including the initial empty string, writes into the user slot.
                if (current_sig.equals("1")) {

                    // Pressing Done on a blank pad removes the slot's existing signature. The date
                    // label keeps its old text.
                    if (signature_pad != null && signature_pad.isEmpty()) {
                        sign_Bitmap = null;
                        if (img_Sign != null) {
                            img_Sign.setImageDrawable(null);
                        }
                        rl_Sign.setVisibility(View.GONE);
                    } else if (signature_pad != null) {
                        // The stamp uses the "MMM dd, yyyy H:mm:ss" pattern, which
                        // requestMy_case_approval parses again when it builds the request, so both
                        // places must keep the same pattern.
                        sign_Bitmap = signature_pad.getSignatureBitmap();
                        BitmapDrawable bd = new BitmapDrawable(getResources(), sign_Bitmap);

                        if (img_Sign != null) {
                            img_Sign.setImageBitmap(bd.getBitmap());
                        }

                        rl_Sign.setVisibility(View.GONE);

                        tv_sign_date.setText(getCurrentDate("MMM dd, yyyy H:mm:ss"));
                    }

                } else {

                    if (signature_pad != null && signature_pad.isEmpty()) {
                        sign_Bitmap1 = null;
                        if (img_Sign1 != null) {
                            img_Sign1.setImageDrawable(null);
                        }
                        rl_Sign.setVisibility(View.GONE);
                    } else if (signature_pad != null) {
                        sign_Bitmap1 = signature_pad.getSignatureBitmap();
                        BitmapDrawable bd = new BitmapDrawable(getResources(), sign_Bitmap1);

                        if (img_Sign1 != null) {
                            img_Sign1.setImageBitmap(bd.getBitmap());
                        }

                        rl_Sign.setVisibility(View.GONE);

                        tv_sign_date1.setText(getCurrentDate("MMM dd, yyyy H:mm:ss"));
                    }
                }

                if (pDialog != null && pDialog.isShowing())
                    pDialog.dismiss();

                break;

            case R.id.btn_Submit:
                // Only the user signature is required; the staff one is optional. Without a
                // connection the activity just closes and nothing is sent.
                if(img_Sign1.getDrawable() != null) {
                    if (mainDelegate.function.isConnect(CaseApprovalActivity.this)) { // Have Internet Connection
                        handler.post(NetworkUpdate);

                        pDialog = new ProgressDialog(CaseApprovalActivity.this);
                        pDialog.setMessage("Please wait...");
                        pDialog.setCancelable(false);
                        pDialog.show();
                        // Clearing the flag lets the polling chain run again after an earlier
                        // response stopped it. Handler posts run only after this click handler
                        // returns, so both posts already see the flag cleared.
                        bln_KillHandler = false;
                        handler.post(NetworkUpdate);
                        // The request is sent on a worker thread, so its result arrives only
                        // through NetworkUpdate polling the new token.
                        requestMy_case_approval();
                    } else { // No Internet Connection

                            finish();

                    }
                } else{
                    mainDelegate.alertDialog(CaseApprovalActivity.this, "Signature cant be empty");
                }
                break;

            case R.id.img_Back_Sign:
                // Closes the overlay without copying the pad into either slot.
                rl_Sign.setVisibility(View.GONE);
                break;

            case R.id.rl_SignaturePad:
                mainDelegate.function.hideKeyboard(CaseApprovalActivity.this);
                rl_Sign.setVisibility(View.VISIBLE);
                current_sig = "1";
                break;

            case R.id.rl_s:
                mainDelegate.function.hideKeyboard(CaseApprovalActivity.this);
                rl_Sign.setVisibility(View.VISIBLE);
                current_sig = "1";
                // Loads the existing staff drawing back into the pad for editing, or clears the
                // pad so strokes from the other slot don't carry over. The cast holds because
                // img_Sign only ever receives setImageBitmap or null.
                if (img_Sign.getDrawable() != null) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) img_Sign.getDrawable();

                    Bitmap bitmap = bitmapDrawable.getBitmap();

                    signature_pad.setSignatureBitmap(bitmap);
                } else {
                    signature_pad.clear();
                }
                break;

            // Falls through on purpose: both views open the pad for the user slot.
            case R.id.rl_s1:

            case R.id.rl_SignaturePad1:

                mainDelegate.function.hideKeyboard(CaseApprovalActivity.this);
                rl_Sign.setVisibility(View.VISIBLE);
                current_sig = "2";

                if (img_Sign1.getDrawable() != null) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) img_Sign1.getDrawable();

                    Bitmap bitmap = bitmapDrawable.getBitmap();

                    signature_pad.setSignatureBitmap(bitmap);
                } else {
                    signature_pad.clear();
                }
                break;


            default:
                break;
        }
    }

    /**
     * Formats the current time with an English locale, parses that text back and formats it again,
     * so the result equals the first formatted string. A null or empty pattern, or any exception,
     * returns "".
     */
    public String getCurrentDate(String required_format) {
        String getCurentDateTime = "";

        if ((required_format != null) && (!required_format.equals(""))) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(required_format, Locale.ENGLISH);

                Date currentLocalTime = new Date(); // Current Time Stamp

                Date date1 = null;
                date1 = sdf.parse(sdf.format(currentLocalTime));
                Long timestamp = date1.getTime();

                getCurentDateTime = sdf.format(timestamp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return getCurentDateTime;
    }

    /**
     * Builds a JSON object with the user signature as Base64 PNG text, the remark, both dates and
     * the status. PNG is lossless, so the quality argument 100 has no effect, and Base64.DEFAULT
     * inserts line breaks.
     */
    protected void LocalSubmit() {
        try {

            JSONObject jsonObject = new JSONObject();
            if (img_Sign1.getDrawable() != null) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) img_Sign1.getDrawable();
                Bitmap bitmap = bitmapDrawable.getBitmap();
                sign_Bitmap1 = bitmap;

                BitmapDrawable bd1 = new BitmapDrawable(getResources(), sign_Bitmap1);

                ByteArrayOutputStream sBas1 = new ByteArrayOutputStream();
                bd1.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, sBas1);
                byte[] s_Array1 = sBas1.toByteArray();
                jsonObject.put("signature1", Base64.encodeToString(s_Array1, Base64.DEFAULT));
            }

            jsonObject.put("remark", et_remark.getText().toString());

            jsonObject.put("signing_date", tv_sign_date.getText().toString());
            jsonObject.put("signing_date1", tv_sign_date1.getText().toString());
            // "In Progress" and "Completed" both become "Completed"; "Open" and any other value
            // stay unchanged.
            if (STATUS.equals("In Progress") || STATUS.equals("Completed"))
                STATUS = "Completed";
            else if (STATUS.equals("Completed"))
                STATUS = "Open";
            jsonObject.put("status", STATUS);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * For each pending token the code reads the response vector. Element 0 is "NODATA" while the
     * request is waiting and "ERROR" on failure; otherwise it holds the response body. Element 1
     * holds the error text or the endpoint name.
     */
    private Runnable NetworkUpdate = new Runnable() {

        @Override
        public void run() {
            if(bln_KillHandler){
                return;	}// Exit Handler
            if ( vctNetworkToken != null ) {
                for ( int loop = 0; loop < vctNetworkToken.size(); loop++ ) {
                    AppDelegate mainDelegate = (AppDelegate) CaseApprovalActivity.this.getApplication();
                    Vector vctCompleteData = mainDelegate.function.networkPost.getResponse(vctNetworkToken.elementAt(loop).toString());

                    if ( vctCompleteData.elementAt(0).toString().equals("NODATA") == false
                            && vctCompleteData.elementAt(0).toString().equals("ERROR") == false ) {
                        processResponse(vctCompleteData);
                        // Removing at loop shifts the next token into this index, so that token is
                        // skipped now and checked on the next tick.
                        vctNetworkToken.removeElementAt(loop);
                    }
                    else {
                        if ( vctCompleteData.elementAt(0).toString().equals("ERROR") ) {
                            if (pDialog != null && pDialog.isShowing())
                                pDialog.dismiss();

                            // Error text containing "500" selects CONNECTION_ERROR3; any other
                            // failure selects CONNECTION_ERROR1.
                            if ( vctCompleteData.elementAt(1).toString().contains("500") ) {
                                mainDelegate.alertDialog(CaseApprovalActivity.this,  CaseApprovalActivity.this.getString(R.string.CONNECTION_ERROR3));
                            } else {
                                mainDelegate.alertDialog(CaseApprovalActivity.this,  CaseApprovalActivity.this.getString(R.string.CONNECTION_ERROR1));
                            }

                            Log.v("NETWORKREQUEST", "FAIL:" + vctCompleteData.elementAt(1).toString());
                            vctNetworkToken.removeElementAt(loop);
                        }
                    }
                }
            }
            // Reposts every second even with no tokens left; only bln_KillHandler ends the chain.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Set by onPause and processResponse, cleared by onResume and Submit. It is read only on the
     * main thread, inside NetworkUpdate.
     */
    boolean bln_KillHandler = false;

    private void processResponse(Vector vctCompleteData) {
        // Polling stops after any processed response; a later Submit or onResume starts it again.
        bln_KillHandler = true;

        try {

            JSONObject json_Result = new JSONObject(vctCompleteData.elementAt(0).toString());

            // Only responses that have "Data" and lack "noprocess" are handled; any other response
            // only closes the progress dialog at the end.
            if (!json_Result.has("noprocess") && json_Result.has("Data")) {

                json_Result = new JSONObject(vctCompleteData.elementAt(0).toString());
                if (json_Result.has("AppData")) {
                    JSONObject json_appData = new JSONObject(json_Result.getString("AppData"));
                    if (json_appData.has("error_code")) {
                        // A non-empty error_code other than 22, 401 or 21 falls through to the
                        // endpoint check below.
                        if (json_appData.get("error_code").toString().length() > 0) {
                            // Error codes 22, 401 and 21 mean the session is no longer usable. The
                            // stored CCP_LOGIN is cleared and the user is logged out when the
                            // alert is dismissed, or at once when there is no "message". The
                            // method returns here whether or not a "message" was present.
                            if (json_appData.get("error_code").toString().equals("22") ||
                                    json_appData.get("error_code").toString().equals("401") ||
                                    json_appData.get("error_code").toString().equals("21")) {
                                mainDelegate.function.updateData("CCP_LOGIN", "");
                                if (json_appData.has("message")) {
                                    String error_msg = "";
                                    // "message" holds a JSON array as text; its first entry is
                                    // shown, and an empty array or empty entry falls back to the
                                    // Session_Expired string.
                                    JSONArray json_msg = new JSONArray(json_appData.get("message").toString());
                                    if (json_msg.length() > 0)
                                        error_msg = json_msg.get(0).toString();
                                    if (error_msg.equals(""))
                                        error_msg = getString(R.string.Session_Expired);

                                    mainDelegate.alertDialog1(CaseApprovalActivity.this, "Alert", error_msg, "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            mainDelegate.processLogout(null, CaseApprovalActivity.this);
                                        }
                                    });
                                } else {
                                    mainDelegate.processLogout(null, CaseApprovalActivity.this);
                                }

                                if (pDialog != null && pDialog.isShowing())
                                    pDialog.dismiss();
                                return;
                            }
                        }
                    }
                }

                // A response is matched to this request by comparing element 1 with the
                // MY_CASE_APPROVAL endpoint name from htAppInfo.
                if (vctCompleteData.elementAt(1).toString().equals(mainDelegate.function.htAppInfo.get("MY_CASE_APPROVAL").toString())) {
                    json_Result = new JSONObject(vctCompleteData.elementAt(0).toString());
                    if (json_Result.has("AppData")) {
                        JSONObject json_appData = new JSONObject(json_Result.get("AppData").toString());
                        if (json_appData.has("status")) {
                            // On success this activity and CaseViewActivity are both closed, and
                            // the alert is shown on MainActivity.self because this activity is
                            // finishing. Otherwise the first message entry is shown, or an empty
                            // alert; with no "message" no alert appears.
                            if (json_appData.get("status").toString().equals("success")) {
                                finish();
                                CaseViewActivity.self.finish();
                                mainDelegate.alertDialog(MainActivity.self, "Success");
                            } else {
                                if (json_appData.has("message")) {
                                    JSONArray json_msg = new JSONArray(json_appData.get("message").toString());
                                    if (json_msg.length() > 0)
                                        mainDelegate.alertDialog(CaseApprovalActivity.this, json_msg.get(0).toString());
                                    else
                                        mainDelegate.alertDialog(CaseApprovalActivity.this, "");
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Parse errors, or a missing htAppInfo entry, land here; the progress dialog is still
            // dismissed below on every path that does not return early.
            e.printStackTrace();
        }
        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();

    }

    /**
     * With an empty TOKEN nothing is sent and only the progress dialog is closed. Otherwise the
     * work runs on a new thread that reads the view texts and bitmaps as they are at that moment.
     */
    private void requestMy_case_approval() {
        if (!mainDelegate.TOKEN.equals("")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String token = mainDelegate.function.networkPost.createNetworkToken();
                        // The token is queued before the upload starts so that NetworkUpdate can
                        // poll it.
                        vctNetworkToken.add(token);

                        JSONObject jsonObj = new JSONObject();

                        jsonObj.put("api_token", mainDelegate.TOKEN);
                        jsonObj.put("property_id", PROPERTY_ID);
                        jsonObj.put("property_unit_id", UNIT_ID);
                        jsonObj.put("case_id", CASE_ID);
                        jsonObj.put("case_acceptance_status", case_acceptance_status);
                        jsonObj.put("defect_acceptance_details", defecs_jsonArray);
                        // Converts the displayed signing time into the server's "yyyy-MM-dd
                        // HH:mm:ss" form. It must still match the pattern that getCurrentDate used
                        // when writing the label.
                        jsonObj.put("signature_user_datetime",mainDelegate.function.parseDate(tv_sign_date1.getText().toString(), "MMM dd, yyyy H:mm:ss","yyyy-MM-dd HH:mm:ss"));
                        jsonObj.put("signature_user_name",tv_sign_name1.getText().toString());
                        // The staff time is sent only when a staff signature exists, but
                        // signature_staff_name is always sent, even if it is blank.
                        if (img_Sign.getDrawable() != null) {
                            jsonObj.put("signature_staff_datetime", mainDelegate.function.parseDate(tv_sign_date.getText().toString(), "MMM dd, yyyy H:mm:ss","yyyy-MM-dd HH:mm:ss"));
                        }
                        jsonObj.put("signature_staff_name",et_name.getText().toString());
                        jsonObj.put("case_remark", et_remark.getText().toString());


                         // The bitmaps and field names are built in the same order, so each bitmap
                         // sits at the index of its field name. The user image is always first;
                         // with both signatures, index 1 pairs the staff bitmap with
                         // "signature_staff_image".
                         Bitmap[] image=null;
                         String[] signatures = null;
                        if (img_Sign.getDrawable()==null) {
                            image = new Bitmap[]{
                                    ((BitmapDrawable) img_Sign1.getDrawable()).getBitmap()
                            };

                             signatures = new String[]{
                                    "signature_user_image"
                            };
                        }else{
                            image = new Bitmap[]{
                                    ((BitmapDrawable) img_Sign1.getDrawable()).getBitmap(),
                                    ((BitmapDrawable) img_Sign.getDrawable()).getBitmap()
                            };
                             signatures = new String[]{
                                    "signature_user_image",
                                    "signature_staff_image"
                            };
                        }
                        mainDelegate.function.networkPost.postMethod_Image(mainDelegate.LINK, mainDelegate.function.htAppInfo.get("MY_CASE_APPROVAL").toString(), jsonObj, image, signatures, token);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }
}
