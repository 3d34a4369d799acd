/*
 * Collects the two signatures, terms acceptance and remark that close a vacant possession
 * checklist, then either saves them as a local draft or posts the checklist to the server. init
 * reads the unit record from the intent, along with the stored draft, defects and checklist kept
 * under keys prefixed by KEY, and processData restores the draft into the views. Both signatures
 * are drawn on one shared pad in an overlay, and Done copies the pad into one of two image views.
 * The checklist and defect posts run on worker threads that register a token, which NetworkUpdate
 * polls once a second before passing finished replies to processResponse; the case requests go
 * through ZRService, whose replies reach onTaskDone. Once the checklist is accepted, stored
 * defects are filed one at a time under a newly opened case, which is then submitted.
 */
package com.galvitia.c2c.VacantPossession;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.galvitia.c2c.Appointment.ChecklistMainActivity;
import com.galvitia.c2c.R;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks on its own views and for the ZRService case requests; the checklist and
 * defect-item posts report through the token poller instead.
 */
public class VP_SubmitActivity extends AppCompatActivity implements View.OnClickListener,ZRService.OnTaskDoneListener {

    /**
     * Application object cast in onCreate; it supplies the session TOKEN, the server LINK, the
     * request-name table htAppInfo, the key-value store behind getData and updateData, and the
     * database reader used for defect images.
     */
    private AppDelegate mainDelegate = null;

    private TextView tv_from1,tv_tnc,tv_Title,tv_sign_date,tv_sign_date1,tv_sign_name1,tv_sign_name;

    private ImageView img_Back,img_Sign,img_Sign1,img_Back_Sign;

    private Intent intent;
    /**
     * KEY prefixes every stored entry for this unit's checklist: KEY alone holds the details
     * array, KEY+"-submit" the draft, KEY+"-cases" the case id, and so on. UNIT is only shown as
     * the title.
     */
    private String UNIT,KEY;

    /**
     * jsonObj_Data is the unit record from the DATA extra. jsonO_Staff is the Data object of the
     * stored MASTER_LOGIN, used when the record names no staff. jsonObject_checklist is the
     * checklist matched in init and stays null when nothing matched.
     */
    private JSONObject jsonObj_Data,jsonO_Staff,jsonObject_checklist;

    /**
     * rl_Sign is the overlay that holds the signature pad; rl_s or rl_s1 shows it, and Done or
     * img_Back_Sign hides it. rl_Loading is the overlay toggled around the ZRService calls.
     */
    private RelativeLayout rl_Sign,rl_SignaturePad,rl_s,rl_Loading;

    private EditText et_remark,et_ic,et_designation;

    private Button btn_Done,btn_Clear,btn_Submit;

    /**
     * The one pad serves both signatures; current_sig tells Done which image view receives its
     * bitmap.
     */
    private SignaturePad signature_pad;

    /**
     * Last bitmap taken for the first signature. Submit checks the image view, not this field, and
     * the image view is also what gets posted and saved.
     */
    private Bitmap sign_Bitmap = null;

    /**
     * Names offered by the tv_sign_name picker, with the primary buyer at index 0 and the joint
     * buyers after it. Stays null when the record carries no buyer info.
     */
    private String[] Buyers;

    private CheckBox cb_checkbox;

    private RelativeLayout rl_s1,rl_SignaturePad1,rl_Sign1;

    private Bitmap sign_Bitmap1 = null;

    private SignaturePad signature_pad1;

    private JSONArray jsonArray,jsonArray_defect_spsp;

    /**
     * STATUS starts as Open and init replaces it with the stored draft's status. LocalSubmit moves
     * it between Open and Completed, and a successful post sets Submitted. current_sig is "1" for
     * the first signature and "2" for the second, and stays empty until an overlay is opened.
     */
    private String STATUS = "Open",current_sig = "";

    /**
     * Index of the next defect to post. Each post increments it right after sending, and
     * processResponse resets it to zero once the checklist is accepted.
     */
    private int current_submit_defect = 0;
    /**
     * Stored KEY+"-defects" arrays, read at the same index as jsonArray_defect_spsp; element 3 of
     * each entry supplies the defect's remark.
     */
    private JSONArray defecs_jsonArray;

    /**
     * Runs NetworkUpdate on the main thread. It is created in onCreate, recreated only if it is
     * null, and its callbacks are removed in onDestroy.
     */
    private Handler handler;

    /**
     * Setting this to true stops NetworkUpdate at its next run. It is set after any handled reply,
     * after a failed request and in onDestroy, and it is cleared just before each token-polled
     * request starts.
     */
    private boolean bln_KillHandler = false;

    /**
     * Tokens of worker-thread requests that still await a reply; NetworkUpdate removes each one
     * once it has an answer or an error. Worker threads add to it while the main thread reads and
     * removes, and Vector's methods are synchronized.
     */
    private Vector vctNetworkToken;

    /**
     * Checklist type from the intent, used in init to pick the matching checklist and its
     * agreement text.
     */
    private String checklist_type;
    /**
     * Blocking progress dialog shown during Done and the checklist post. A new one is created each
     * time, and every dismiss first checks that it exists and is showing.
     */
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vp__submit);

        mainDelegate = (AppDelegate) getApplication();
        // Registers this screen as the application's current activity.
        mainDelegate.activity = this;

        rl_Loading = findViewById(R.id.rl_Loading);
        // The loading overlay gets this listener, but onClick has no case for it, so a tap on it
        // does nothing.
        rl_Loading.setOnClickListener(this);

        // The handler and token list are created before init so that Submit and the defect chain
        // can post NetworkUpdate.
        handler = new Handler();
        vctNetworkToken = new Vector();

        init();
    }

    @Override
    protected void onResume(){
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        // A closed screen stops its poller, even with a request still pending.
        bln_KillHandler = true;
        handler.removeCallbacks(NetworkUpdate);
        super.onDestroy();
    }

    private void init() {

        // Logs one analytics event each time the screen is built.
        mainDelegate.sendFirebaseLogEvent("Vacant Possession", "Submit");

        intent = getIntent();
        if (intent != null) {
            try {
                KEY = intent.getStringExtra("KEY");
                // Malformed DATA is caught here and leaves jsonObj_Data null; the title is then
                // not set, because its lookup comes after the parse inside the same try.
                jsonObj_Data = new JSONObject(intent.getStringExtra("DATA"));

                UNIT = intent.getStringExtra("UNIT");
                checklist_type = intent.getStringExtra("checklist_type");

                tv_Title = findViewById(R.id.tv_Title);
                tv_Title.setText(UNIT);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Seeds STATUS from the saved draft so that LocalSubmit's transitions start from what was
        // stored; an empty entry keeps Open.
        if(!mainDelegate.function.getData(KEY+"-submit").equals("")|| !mainDelegate.function.getData(KEY+"-submit").equals("")){
            try {
                JSONObject jsonO_temp = new JSONObject(mainDelegate.function.getData(KEY+"-submit"));

                STATUS = jsonO_temp.getString("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Defect entries to file after the checklist is accepted, each element itself an array
        // sent as defect_type. It stays null when nothing is stored, and that skips the defect
        // chain.
        if(!mainDelegate.function.getData(KEY+"-defects_api").equals(""))
            try {
                jsonArray_defect_spsp = new JSONArray(mainDelegate.function.getData(KEY+"-defects_api"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        // Companion array read by position in request_add_defect_item. If a position has no entry,
        // that defect's post fails inside its own catch.
        if(!mainDelegate.function.getData(KEY+"-defects").equals(""))
            try {
                defecs_jsonArray = new JSONArray(mainDelegate.function.getData(KEY+"-defects"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        tv_from1 = findViewById(R.id.tv_from1);

        cb_checkbox = findViewById(R.id.cb_checkbox);

        try {

            String temp_string = mainDelegate.function.getData("USER_GROUPS");
            JSONArray tempArray = new JSONArray(temp_string);
            // The label shows the name of the first stored user group only.
            tv_from1.setText("Signature (" + tempArray.getJSONObject(0).getString("usergroup_name")+")");

            String tempName = jsonObj_Data.getString("property_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Buyer info is skipped when it is an empty string or an empty array. Otherwise the
            // array gets one slot per joint buyer plus one; with two joint buyers it holds three
            // names, primary first.
            if(!jsonObj_Data.get("property_unit_buyers_info").toString().equals("")&&!jsonObj_Data.get("property_unit_buyers_info").toString().equals("[]")) {
                Buyers = new String[jsonObj_Data.getJSONObject("property_unit_buyers_info").getJSONArray("joint_buyers").length() + 1];

                Buyers[0] =  jsonObj_Data.getJSONObject("property_unit_buyers_info").getJSONObject("primary_buyer").getString("name");
                for (int a=0;a<jsonObj_Data.getJSONObject("property_unit_buyers_info").getJSONArray("joint_buyers").length();a++)
                    Buyers[a+1] = jsonObj_Data.getJSONObject("property_unit_buyers_info").getJSONArray("joint_buyers").getJSONObject(a).getString("name");

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        et_ic = findViewById(R.id.et_ic);
        et_designation = findViewById(R.id.et_designation);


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
        tv_sign_name = findViewById(R.id.tv_name);
        // Tapping the user name opens a single-choice list of Buyers with nothing preselected;
        // picking one sets the name and closes the list.
        tv_sign_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(VP_SubmitActivity.this);
                materialAlertDialogBuilder.setSingleChoiceItems(Buyers, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        tv_sign_name.setText(Buyers[which]);
                    }
                });
                materialAlertDialogBuilder.show();

            }
        });

        img_Sign = findViewById(R.id.img_Sign);

        img_Sign1 = findViewById(R.id.img_Sign1);

        img_Back_Sign = findViewById(R.id.img_Back_Sign);
        img_Back_Sign.setOnClickListener(this);

        img_Back = findViewById(R.id.img_Back);
        // The back icon is swapped for dark_back_btn2x for every APP value except the one tested
        // here.
        if(!mainDelegate.APP.equals("COMMUDESK"))
            img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
        img_Back.setOnClickListener(this);

        rl_s = findViewById(R.id.rl_s);
        rl_s1 = findViewById(R.id.rl_s1);
        rl_Sign = findViewById(R.id.rl_Sign);
        rl_Sign.setOnClickListener(this);
        rl_SignaturePad = findViewById(R.id.rl_SignaturePad);
        // rl_s opens the shared overlay for the first signature and rl_s1 for the second.
        rl_s.setOnClickListener(this);
        rl_SignaturePad1 = findViewById(R.id.rl_SignaturePad1);
        rl_s1.setOnClickListener(this);


        signature_pad = findViewById(R.id.signature_pad);

        et_remark = findViewById(R.id.et_remark);

        // Finds this unit's checklist. An outer entry must match property_id and
        // property_unit_layout_id, and a checklist inside it must match both again and also
        // checklist_type. Neither loop stops on a match, so the last match wins and its agreement
        // HTML fills tv_tnc.
        try {
            JSONArray jsonArray_checklist = new JSONArray(mainDelegate.function.getData("VP_CHECKLIST"));
            for (int i =0;i<jsonArray_checklist.length();i++){
                JSONObject local_data = jsonArray_checklist.getJSONObject(i);
                if(jsonObj_Data.getString("property_id").equals(local_data.getString("property_id"))&&jsonObj_Data.getString("property_unit_layout_id").equals(local_data.getString("property_unit_layout_id"))){
                    for (int j =0;j<local_data.getJSONArray("checklists").length();j++){
                        JSONObject data = local_data.getJSONArray("checklists").getJSONObject(j);
                        if(jsonObj_Data.getString("property_id").equals(data.getString("property_id"))
                            &&jsonObj_Data.getString("property_unit_layout_id").equals(data.getString("property_unit_layout_id"))
                            &&data.getString("type").equals(checklist_type)){
                            // With no match, jsonObject_checklist stays null, and the checklist
                            // post then throws at checklist_id and reports through that thread's
                            // catch.
                            jsonObject_checklist = local_data.getJSONArray("checklists").getJSONObject(j);
                            tv_tnc.setText(Html.fromHtml(jsonObject_checklist.getString("agreement")));
                        }
                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs last because it writes into the views found above.
        processData();
    }

    /**
     * Restores a saved draft into the views and then fills in the two signer names. A draft with
     * two or fewer keys is treated as holding no form data; LocalSubmit always writes at least
     * five keys (remark, checkbox, both dates and status).
     */
    private void processData() {
        if(!mainDelegate.function.getData(KEY+"-submit").equals("")){
            try {
                JSONObject jsonO_temp = new JSONObject(mainDelegate.function.getData(KEY+"-submit"));
                if(jsonO_temp.length()>2) {
                    if(jsonO_temp.has("signature")) {
                        // LocalSubmit stores signatures as Base64 PNG. An empty string leaves the
                        // image unset, and Submit then treats that signature as missing.
                        byte[] decodedString = Base64.decode(jsonO_temp.getString("signature").getBytes(), Base64.DEFAULT);
                        if(!jsonO_temp.getString("signature").equals(""))
                            img_Sign.setImageBitmap(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
                    }
                    if(jsonO_temp.has("signature1")) {
                        byte[] decodedString = Base64.decode(jsonO_temp.getString("signature1").getBytes(), Base64.DEFAULT);
                        if(!jsonO_temp.getString("signature1").equals(""))
                            img_Sign1.setImageBitmap(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
                    }
                    // The box is stored as a JSON boolean; getString returns its text, "true" or
                    // "false", for parseBoolean.
                    cb_checkbox.setChecked(Boolean.parseBoolean(jsonO_temp.getString("checkbox")));

                    // The dates are kept as Done wrote them, the pattern Submit parses back.
                    tv_sign_date.setText(jsonO_temp.getString("signing_date"));
                    tv_sign_date1.setText(jsonO_temp.getString("signing_date1"));

                    et_remark.setText(jsonO_temp.getString("remark"));

                    // A submitted draft locks the form: Submit is greyed and disabled, the remark
                    // can no longer take focus, and the checkbox and the pad container are
                    // disabled.
                    if(jsonO_temp.getString("status").equals("Submitted")){

                        btn_Submit.setEnabled(false);
                        btn_Submit.setText("Submitted");
                        btn_Submit.setBackgroundColor(getResources().getColor(R.color.grey2));

                        et_remark.setFocusable(false);
                        rl_SignaturePad.setEnabled(false);
                        cb_checkbox.setEnabled(false);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            jsonO_Staff = new JSONObject(mainDelegate.function.getData("MASTER_LOGIN"));
            jsonO_Staff = jsonO_Staff.getJSONObject("Data");

            // The staff name prefers the record's staff_full_name and falls back to the logged-in
            // user's full_name; the request makes a similar choice based on staff_id.
            if(jsonObj_Data.has("staff_full_name"))
                tv_sign_name1.setText(jsonObj_Data.getString("staff_full_name"));
            else
                tv_sign_name1.setText(jsonO_Staff.getString("full_name"));

            // The user name comes from the record by default and can then be replaced through the
            // buyer picker.
            if(jsonObj_Data.has("user_full_name"))
                tv_sign_name.setText(jsonObj_Data.getString("user_full_name"));
            else
                tv_sign_name.setText(jsonObj_Data.getString("owner_full_name"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Dispatches every click registered in onCreate and init; a view with no case here, such as
     * rl_Loading, has no effect.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Clear wipes only the pad; an image already copied by Done stays until Done is
            // pressed again.
            case R.id.btn_Clear:
                if (signature_pad != null) {
                    signature_pad.clear();
                }
                break;
            // Done copies the pad into the image chosen by current_sig ("1" selects img_Sign, any
            // other value img_Sign1), closes the overlay and stamps the current time on the
            // matching date.
            case R.id.btn_Done:

                pDialog = new ProgressDialog(this);
                pDialog.setMessage("Please wait...");
                pDialog.setCancelable(false);
                pDialog.show();

                if (current_sig.equals("1")) {
                    if (signature_pad != null) {
                        sign_Bitmap = signature_pad.getSignatureBitmap();
                        BitmapDrawable image = new BitmapDrawable(getResources(), sign_Bitmap);
                        if (img_Sign != null) {
                            img_Sign.setImageBitmap(image.getBitmap());
                        }

                        rl_Sign.setVisibility(View.GONE);

                        // This pattern must match the one request_submit_vp_checklist passes to
                        // parseDate when it converts the date for the server.
                        tv_sign_date.setText(getCurrentDate("MMM dd, yyyy H:mm:ss"));

                    }
                }else {
                    if (signature_pad != null) {
                        sign_Bitmap1 = signature_pad.getSignatureBitmap();
                        BitmapDrawable image = new BitmapDrawable(getResources(), sign_Bitmap1);
                        if (img_Sign1 != null) {
                            img_Sign1.setImageBitmap(image.getBitmap());
                        }

                        rl_Sign.setVisibility(View.GONE);

                        tv_sign_date1.setText(getCurrentDate("MMM dd, yyyy H:mm:ss"));

                    }
                    }
                if(pDialog!=null&&pDialog.isShowing())
                    pDialog.dismiss();
                break;

            // Submit first checks the terms box, then checks that both image views hold a
            // signature. Offline, the form is saved as a draft and the screen closes; online, the
            // poller starts before the worker thread posts, so the new token gets picked up.
            case R.id.btn_Submit:

                if(!cb_checkbox.isChecked())
                    mainDelegate.alertDialog(this,"Please read and agree Terms & Conditions");
                else if (img_Sign.getDrawable() == null||img_Sign1.getDrawable() == null)
                    mainDelegate.alertDialog(this,"Signature is missing");
                else {

                    if (mainDelegate.function.isConnect(this)) {

                        pDialog = new ProgressDialog(this);
                        pDialog.setMessage("Please wait...");
                        pDialog.setCancelable(false);
                        pDialog.show();
                        // Cleared here because an earlier reply or error may have set it, and with
                        // it set the posted runnable would return at once.
                        bln_KillHandler = false;
                        if (handler == null) {
                            handler = new Handler();
                        }
                        handler.post(NetworkUpdate);

                        request_submit_vp_checklist();
                    } else {
                        LocalSubmit();
                        finish();
                    }
                }
                break;
            // Closes the overlay without copying the pad, so the image keeps what it had before.
            case R.id.img_Back_Sign:
                rl_Sign.setVisibility(View.GONE);
                break;
            case R.id.img_Back:
                // finish activity
                finish();
                // Slide-right transition applied as this screen closes.
                overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
                break;
            case R.id.rl_s:
                mainDelegate.function.hideKeyboard(this);
                rl_Sign.setVisibility(View.VISIBLE);
                // The pad is shared, so each time the overlay opens it is reloaded with this
                // signature's image, or cleared if there is none; otherwise the other signature's
                // strokes would show.
                current_sig = "1";
                if (img_Sign.getDrawable() != null)
                    signature_pad.setSignatureBitmap(((BitmapDrawable) img_Sign.getDrawable()).getBitmap());
                else
                    signature_pad.clear();
                break;

            case R.id.rl_s1:
                mainDelegate.function.hideKeyboard(this);
                rl_Sign.setVisibility(View.VISIBLE);
                current_sig = "2";
                if (img_Sign1.getDrawable() != null)
                    signature_pad.setSignatureBitmap(((BitmapDrawable) img_Sign1.getDrawable()).getBitmap());
                else
                    signature_pad.clear();
                break;

        }
    }

    /**
     * Returns the current time in the given pattern with English month names. It returns "" for a
     * null or empty pattern or for any formatting failure. The text is formatted, parsed back and
     * formatted again with a fresh formatter, and for patterns that round-trip the result matches
     * the first formatting. With "MMM dd, yyyy H:mm:ss", an hour of 9 prints as "9" while minutes
     * and seconds keep two digits.
     */
    public String getCurrentDate(String format) {
        if (format == null || format.equals(""))
            return "";

        try {
            SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.ENGLISH);
            String date_text = formatter.format(new Date());
            formatter = new SimpleDateFormat(format, Locale.ENGLISH);
            Date startDate = formatter.parse(date_text);
            return formatter.format(startDate.getTime()).toString();

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Saves the form under KEY+"-submit" in the shape processData reads back, replacing any
     * earlier draft. Each signature present is encoded as PNG and then Base64; a missing one
     * leaves its key out. In Progress or Completed becomes Completed when the first signature is
     * present and the box is ticked, Completed otherwise drops to Open, and any other status is
     * kept. For example, In Progress with the box unticked stays In Progress.
     */
    protected void LocalSubmit() {
        try {
            JSONObject jsonO_temp = new JSONObject();
            if(img_Sign.getDrawable() != null) {
                sign_Bitmap = ((BitmapDrawable) img_Sign.getDrawable()).getBitmap();
                BitmapDrawable image = new BitmapDrawable(getResources(), sign_Bitmap);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                image.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] byteImage_photo = baos.toByteArray();
                String encodedImage = Base64.encodeToString(byteImage_photo, Base64.DEFAULT);
                jsonO_temp.put("signature", encodedImage);
            }
            if(img_Sign1.getDrawable() != null) {
                sign_Bitmap1 = ((BitmapDrawable) img_Sign1.getDrawable()).getBitmap();
                BitmapDrawable image = new BitmapDrawable(getResources(), sign_Bitmap1);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                image.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] byteImage_photo = baos.toByteArray();
                String encodedImage = Base64.encodeToString(byteImage_photo, Base64.DEFAULT);
                jsonO_temp.put("signature1", encodedImage);
            }
            jsonO_temp.put("remark", et_remark.getText().toString());
            jsonO_temp.put("checkbox", cb_checkbox.isChecked());
            jsonO_temp.put("signing_date", tv_sign_date.getText().toString());
            jsonO_temp.put("signing_date1", tv_sign_date1.getText().toString());

            if((STATUS.equals("In Progress")||STATUS.equals("Completed"))&&img_Sign.getDrawable() != null&&cb_checkbox.isChecked())
                STATUS = "Completed";
            else if(STATUS.equals("Completed"))
                STATUS = "Open";

            jsonO_temp.put("status", STATUS);

            mainDelegate.function.updateData(KEY+"-submit", jsonO_temp.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a reply to one of the token-polled posts. Element 0 of the vector is the reply body
     * and element 1 is the request name, matched against htAppInfo. Replies that carry noprocess
     * or lack Data are ignored, and any parse error is printed and dropped, leaving the dialogs as
     * they were.
     */
    private void processResponse(Vector vecResponse) {

        Log.v("NETWORKREQUEST: ",vecResponse.elementAt(1).toString() + ":::" + vecResponse.elementAt(0).toString() + ":::");

        // Stops the poller after this run; a follow-up token request clears the flag and posts the
        // poller again.
        bln_KillHandler = true;

        try {
            JSONObject jsonObj_main = new JSONObject(vecResponse.elementAt(0).toString());
            if(!jsonObj_main.has("noprocess")) {

                if(jsonObj_main.has("Data")){
                    JSONObject jsnobject_temp = new JSONObject(vecResponse.elementAt(0).toString());
                    if(jsnobject_temp.has("AppData")) {
                        JSONObject jsonObject2 = new JSONObject(jsnobject_temp.getString("AppData"));
                        // Error codes 22, 401 and 21 end the session. The stored CCP_LOGIN is
                        // cleared and, with or without a message, pressing OK logs out. The
                        // handler returns in either case.
                        if(jsonObject2.has("error_code") && jsonObject2.get("error_code").toString().length() > 0 && ((jsonObject2.get("error_code").toString().equals("22"))||(jsonObject2.get("error_code").toString().equals("401"))||(jsonObject2.get("error_code").toString().equals("21")))){
                            if(pDialog!=null&&pDialog.isShowing())
                                pDialog.dismiss();
                            mainDelegate.function.updateData("CCP_LOGIN", "");
                            String message = "";
                            if (jsonObject2.has("message")) {
                                JSONArray jsonArray_messages = new JSONArray(jsonObject2.get("message").toString());

                                if (jsonArray_messages.length() > 0)
                                    message = jsonArray_messages.get(0).toString();
                            }

                            if (message.equals(""))
                                message = getString(R.string.Session_Expired);

                            mainDelegate.alertDialog1(this, "Alert", message, "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    mainDelegate.processLogout(null, VP_SubmitActivity.this);
                                }
                            });
                            return;
                        }
                    }

                    // On acceptance the status becomes Submitted and the locally listed checklist
                    // entry is removed. With stored defects, a case is opened next and the screen
                    // stays open; otherwise the success alert is shown and this screen and its
                    // parent checklist screens close.
                    if (vecResponse.elementAt(1).toString().equals(mainDelegate.function.htAppInfo.get("SUNMIT_VP_CHECKLIST").toString())) {
                        JSONObject jsnobject = new JSONObject(vecResponse.elementAt(0).toString());
                        if (jsnobject.has("AppData")) {
                            JSONObject jsonObj_data = new JSONObject(jsnobject.get("AppData").toString());
                            if (jsonObj_data.has("status")) {
                                if (jsonObj_data.get("status").toString().equals("success")) {

                                    STATUS = "Submitted";

                                    // An empty ID (CreateCheckListActivity's default) means no
                                    // ID, as a missing one does.
                                    if(getIntent().hasExtra("ID") && !getIntent().getStringExtra("ID").equals("")){
                                        JSONArray jsonArray = new JSONArray(mainDelegate.function.getData("checklist_type-local"));
                                        // ID is 1-based, so entry ID-1 is removed from the stored
                                        // "checklist_type-local" array.
                                        jsonArray.remove(Integer.parseInt(getIntent().getStringExtra("ID")) - 1);
                                        mainDelegate.function.updateData("checklist_type-local", jsonArray.toString());
                                    }
                                    if (jsonArray_defect_spsp != null) {
                                        if(jsonArray_defect_spsp.length() != 0) {
                                            // open a defect case before sending the defect items
                                            if (mainDelegate.function.isConnect(this)) {
                                                showLoading();
                                                request_request_case();
                                            } else
                                                mainDelegate.function.noConnection(this, 2);
                                        } else {
                                            if(pDialog!=null&&pDialog.isShowing())
                                                pDialog.dismiss();
                                            // The success alert is attached to
                                            // VP_MainActivity.mthis rather than to this screen,
                                            // which finishes on the next line.
                                            mainDelegate.alertDialog(VP_MainActivity.mthis, "Submit");
                                            finish();

                                            if (CreateCheckListActivity.self != null)
                                                CreateCheckListActivity.self.finish();
                                            if (ChecklistMainActivity.self != null) {
                                                ChecklistMainActivity.self.finish();
                                            }

                                            overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
                                        }
                                    } else {
                                        if(pDialog!=null&&pDialog.isShowing())
                                            pDialog.dismiss();
                                        mainDelegate.alertDialog(VP_MainActivity.mthis, "Submit");
                                        finish();

                                        if (VP_ContentActivity.self != null)
                                            VP_ContentActivity.self.finish();
                                        if (CreateCheckListActivity.self != null)
                                            CreateCheckListActivity.self.finish();
                                        if (ChecklistMainActivity.self != null) {
                                            ChecklistMainActivity.self.finish();
                                        }

                                        overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
                                    }
                                    // Runs after finish() has been requested, while the views
                                    // still exist, and saves the draft with status Submitted.
                                    // LocalSubmit leaves that status unchanged, so processData
                                    // locks the form if this unit is opened again.
                                    LocalSubmit();

                                    // Reset before the REQUEST_CASE reply arrives, so the defect
                                    // chain starts at index 0.
                                    current_submit_defect = 0;
                                } else {
                                    if(pDialog!=null&&pDialog.isShowing())
                                        pDialog.dismiss();
                                    // On failure only the first message is shown; a reply without
                                    // a message key just dismisses the dialog.
                                    if (jsonObj_data.has("message")) {
                                        JSONArray jsonArray_messages = new JSONArray(jsonObj_data.get("message").toString());
                                        if (jsonArray_messages.length() > 0) {
                                            mainDelegate.alertDialog(this, jsonArray_messages.get(0).toString());
                                        } else {
                                            mainDelegate.alertDialog(this, "");
                                        }
                                    }
                                }
                            }
                        }
                    }  else {
                        // A defect item was filed: the next one is posted while any remain, and
                        // otherwise the case is submitted. With three defects, REQUEST_CASE posts
                        // index 0 and leaves the counter at 1; the following replies post index 1
                        // and then 2, and the reply that finds the counter at 3 calls
                        // request_Submit_case.
                        if (vecResponse.elementAt(1).toString().equals(mainDelegate.function.htAppInfo.get("ADD_DEFECT_ITEM").toString())) {
                            JSONObject jsnobject = new JSONObject(vecResponse.elementAt(0).toString());
                            if (jsnobject.has("AppData")) {
                                JSONObject jsonObj_data = new JSONObject(jsnobject.get("AppData").toString());
                                if (jsonObj_data.has("status")) {
                                    if (jsonObj_data.get("status").toString().equals("success")) {
                                        if (jsonArray_defect_spsp.length() != 0 && current_submit_defect < jsonArray_defect_spsp.length()) {

                                            // The poller restarts before the worker thread
                                            // registers the next token.
                                            bln_KillHandler = false;
                                            if (handler == null) {
                                                handler = new Handler();
                                            }
                                            handler.post(NetworkUpdate);

                                            request_add_defect_item(jsonArray_defect_spsp.getJSONArray(current_submit_defect), current_submit_defect);
                                            current_submit_defect++;
                                            // The count shown is the number of items posted so
                                            // far, for example 2/3 once index 1 has been sent.
                                            if(pDialog!=null&&pDialog.isShowing())
                                                pDialog.setMessage("Please wait... "+current_submit_defect+"/"+jsonArray_defect_spsp.length());

                                        } else {
                                            //request submit
                                            if (mainDelegate.function.isConnect(this)) {
                                                showLoading();
                                                request_Submit_case();
                                            } else
                                                mainDelegate.function.noConnection(this, 2);
                                        }
                                    } else {
                                        if(pDialog!=null&&pDialog.isShowing())
                                            pDialog.dismiss();
                                        if (jsonObj_data.has("message")) {
                                            JSONArray jsonArray_messages = new JSONArray(jsonObj_data.get("message").toString());
                                            if (jsonArray_messages.length() > 0) {
                                                mainDelegate.alertDialog(this, jsonArray_messages.get(0).toString());
                                            } else {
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
        }catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Builds the checklist post on a new worker thread and sends it with both signature images.
     * The reply comes back through the token poller rather than a callback, and nothing is sent
     * when TOKEN is empty.
     */
    private void request_submit_vp_checklist() {

        if (!mainDelegate.TOKEN.equals("")) {

            new Thread(new Runnable() {
                public void run() {
                    try {
                        String token = mainDelegate.function.networkPost.createNetworkToken();
                        // The token is registered before posting so that NetworkUpdate can collect
                        // the reply under it.
                        vctNetworkToken.add(token);

                        JSONObject jsonObj_value = new JSONObject();
                        jsonObj_value.put("api_token", mainDelegate.TOKEN);

                        jsonObj_value.put("property_id", jsonObj_Data.getString("property_id"));
                        jsonObj_value.put("property_unit_layout_id", jsonObj_Data.getString("property_unit_layout_id"));
                        jsonObj_value.put("property_unit_id", jsonObj_Data.getString("property_unit_id"));
                        jsonObj_value.put("checklist_id", jsonObject_checklist.getString("id"));

                        jsonObj_value.put("signature_user_id_no", et_ic.getText().toString());
                        jsonObj_value.put("signature_staff_position", et_designation.getText().toString());

                        // The user id comes from user_id when present and from owner_id otherwise.
                        // The staff fields come from the record when it has staff_id and from the
                        // logged-in staff otherwise.
                        if(jsonObj_Data.has("user_id")) {
                            jsonObj_value.put("user_id", jsonObj_Data.getString("user_id"));
                            jsonObj_value.put("signature_user_name", tv_sign_name.getText().toString());
                        }else {
                            jsonObj_value.put("user_id", jsonObj_Data.getString("owner_id"));
                            jsonObj_value.put("signature_user_name", tv_sign_name.getText().toString());
                            jsonObj_value.put("signature_user_name", jsonObj_Data.getString("owner_full_name"));
                        }
                        if(jsonObj_Data.has("staff_id")) {
                            jsonObj_value.put("staff_id", jsonObj_Data.getString("staff_id"));
                            jsonObj_value.put("signature_staff_name", jsonObj_Data.getString("staff_full_name"));
                        } else {
                            jsonObj_value.put("staff_id", jsonO_Staff.getString("id"));
                            jsonObj_value.put("signature_staff_name", jsonO_Staff.getString("full_name"));

                        }
                        jsonObj_value.put("remark", et_remark.getText().toString());
                        // Both signing dates are converted from the display pattern written by
                        // Done to the server's yyyy-MM-dd HH:mm:ss.
                        jsonObj_value.put("signature_user_datetime", mainDelegate.function.parseDate(tv_sign_date.getText().toString(), "MMM dd, yyyy H:mm:ss", "yyyy-MM-dd HH:mm:ss"));
                        jsonObj_value.put("signature_staff_datetime", mainDelegate.function.parseDate(tv_sign_date1.getText().toString(), "MMM dd, yyyy H:mm:ss", "yyyy-MM-dd HH:mm:ss"));

                        // The checklist answers stored under KEY itself are sent as details; an
                        // empty or malformed entry throws and ends in the catch below.
                        jsonObj_value.put("details", new JSONArray(mainDelegate.function.getData(KEY)));

                        // Records with car_park_bays take the bays, cards and fobs from these keys
                        // and send 0000 for an empty meter reading. Other records use the
                        // property_unit_ keys and send readings as stored. In both cases a stored
                        // dd/MM/yyyy date becomes yyyy-MM-dd plus a 00:00:00 time, and an empty
                        // date gets no time suffix.
                        if(jsonObj_Data.has("car_park_bays")){

                            jsonObj_value.put("car_park_bays", jsonObj_Data.getJSONArray("car_park_bays"));
                            jsonObj_value.put("access_cards", jsonObj_Data.getJSONArray("access_cards"));
                            jsonObj_value.put("key_fobs", jsonObj_Data.getJSONArray("key_fobs"));

                            JSONArray tempArray = new JSONArray("[" +
                                    "{\"category\":\"ELECTRICITY\",\"reading\":\"" + (mainDelegate.function.getData(KEY + "-checklist-elect_reading").equals("") ? "0000" : mainDelegate.function.getData(KEY + "-checklist-elect_reading")) + "\",\"datetime\":\"" + mainDelegate.function.parseDate(mainDelegate.function.getData(KEY + "-checklist-elect_date"), "dd/MM/yyyy", "yyyy-MM-dd")+(mainDelegate.function.getData(KEY + "-checklist-elect_date").equals("") ? "\"}" : " 00:00:00\"}") +
                                    ",{\"category\":\"WATER\",\"reading\":\"" + (mainDelegate.function.getData(KEY + "-checklist-water_reading").equals("") ? "0000" : mainDelegate.function.getData(KEY + "-checklist-water_reading")) + "\",\"datetime\":\"" + mainDelegate.function.parseDate(mainDelegate.function.getData(KEY + "-checklist-water_date"), "dd/MM/yyyy", "yyyy-MM-dd")+(mainDelegate.function.getData(KEY + "-checklist-water_date").equals("") ? "\"}" : " 00:00:00\"}") +
                                    "]");

                            jsonObj_value.put("meter_records", tempArray);

                        } else{

                            jsonObj_value.put("car_park_bays", jsonObj_Data.getJSONArray("property_unit_car_park_bays"));
                            jsonObj_value.put("access_cards", jsonObj_Data.getJSONArray("property_unit_access_cards"));
                            jsonObj_value.put("key_fobs", jsonObj_Data.getJSONArray("property_unit_key_fobs"));

                            JSONArray tempArray = new JSONArray("[" +
                                    "{\"category\":\"ELECTRICITY\",\"reading\":\"" + mainDelegate.function.getData(KEY + "-checklist-elect_reading") + "\",\"datetime\":\"" + mainDelegate.function.parseDate(mainDelegate.function.getData(KEY + "-checklist-elect_date"), "dd/MM/yyyy", "yyyy-MM-dd")+(mainDelegate.function.getData(KEY + "-checklist-elect_date").equals("") ? "\"}" : " 00:00:00\"}") +
                                    ",{\"category\":\"WATER\",\"reading\":\"" + mainDelegate.function.getData(KEY + "-checklist-water_reading") + "\",\"datetime\":\"" + mainDelegate.function.parseDate(mainDelegate.function.getData(KEY + "-checklist-water_date"), "dd/MM/yyyy", "yyyy-MM-dd")+(mainDelegate.function.getData(KEY + "-checklist-water_date").equals("") ? "\"}" : " 00:00:00\"}") +
                                    "]");

                            jsonObj_value.put("meter_records", tempArray);
                        }


                        // Images and part names pair by index: img_Sign is sent as
                        // signature_user_image and img_Sign1 as signature_staff_image. Submit has
                        // already checked that both drawables exist.
                        Bitmap img_bitmap[] = new Bitmap[]{((BitmapDrawable)img_Sign.getDrawable()).getBitmap(), ((BitmapDrawable)img_Sign1.getDrawable()).getBitmap()};
                        String name_bitmap[] = new String[]{"signature_user_image", "signature_staff_image"};

                        mainDelegate.function.networkPost.postMethod_Image(mainDelegate.LINK, mainDelegate.function.htAppInfo.get("SUNMIT_VP_CHECKLIST").toString(), jsonObj_value, img_bitmap, name_bitmap, token);

                    } catch (Exception e) {
                        e.printStackTrace();
                        // Nothing was posted (e.g. no checklist matched): the token awaits no
                        // reply, and the wait ends with the error.
                        runOnUiThread(() -> {
                            // Clearing the list leaves the poller nothing to wait for once the
                            // dialog is gone.
                            vctNetworkToken.clear();
                            if(pDialog!=null&&pDialog.isShowing())
                                pDialog.dismiss();
                            mainDelegate.alertDialog(VP_SubmitActivity.this, e.toString());
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Opens a defect_rectification case for the unit with an empty subject, and ZRService reports
     * to onTaskDone or onError. owner_id is read from the record's user_id, so a record without
     * that key throws here and no case is requested.
     */
    private void request_request_case() {
        if (!mainDelegate.TOKEN.equals("")) {
            try {
                JSONObject jsonObj_value = new JSONObject();
                jsonObj_value.put("api_token", mainDelegate.TOKEN);

                jsonObj_value.put("property_id", jsonObj_Data.getString("property_id"));
                jsonObj_value.put("property_unit_id", jsonObj_Data.getString("property_unit_id"));
                jsonObj_value.put("owner_id", jsonObj_Data.getString("user_id"));
                jsonObj_value.put("category", "defect_rectification");
                jsonObj_value.put("subject", "");

                ZRService service = new ZRService(
                        true,
                        mainDelegate.LINK,
                        mainDelegate.function.htAppInfo.get("REQUEST_CASE").toString(),
                        jsonObj_value,
                        this);
                service.execute();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Files the defect at position pos under the stored case id on a worker thread; the token
     * poller collects the reply and processResponse handles it.
     */
    private void request_add_defect_item(JSONArray jsonObj_location, int pos) {
        if (!mainDelegate.TOKEN.equals("")) {

            new Thread(new Runnable() {
                public void run() {
                    try {
                        String token = mainDelegate.function.networkPost.createNetworkToken();
                        vctNetworkToken.add(token);

                        JSONObject jsonObj_value = new JSONObject();
                        jsonObj_value.put("api_token", mainDelegate.TOKEN);

                        jsonObj_value.put("property_id", jsonObj_Data.getString("property_id"));
                        jsonObj_value.put("property_unit_id", jsonObj_Data.getString("property_unit_id"));

                        // Case id stored by onTaskDone from the REQUEST_CASE reply.
                        jsonObj_value.put("case_id", mainDelegate.function.getData(KEY + "-cases"));

                        jsonObj_value.put("defect_type", jsonObj_location);
                        // The remark is the description in element 3 of the matching entry of the
                        // stored defects array.
                        jsonObj_value.put("remark", defecs_jsonArray.getJSONArray(pos).getJSONObject(3).getString("description"));

                        boolean hasImg = false;
                        byte[] data = null;
                        // Looks up this defect's image in t_Img by folder name and position; the
                        // first row's ImageData blob is decoded and sent as the attachments part.
                        Cursor cData = mainDelegate.dbw.readDBwhere("t_Img", "folder_name", KEY + "-defects_api_image", pos);
                        if (cData != null) {
                            // A defect without a photo has no row: it is posted without one.
                            if (cData.moveToFirst()) {
                                data = cData.getBlob(cData.getColumnIndex("ImageData"));
                                hasImg = true;
                                Log.d("BITMAP_ZR", "get Images");
                            }
                        }
                        cData.close();
                        if (hasImg && data != null) {
                            mainDelegate.function.networkPost.postMethod_Image(mainDelegate.LINK, mainDelegate.function.htAppInfo.get("ADD_DEFECT_ITEM").toString(), jsonObj_value, BitmapFactory.decodeByteArray(data, 0, data.length), token, "attachments");
                        } else
                            mainDelegate.function.networkPost.postMethod(mainDelegate.LINK, mainDelegate.function.htAppInfo.get("ADD_DEFECT_ITEM").toString(), jsonObj_value, token);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Submits the case whose id the REQUEST_CASE reply stored; the result reaches onTaskDone under
     * the SUBNIT_CASE name.
     */
    private void request_Submit_case() {
        if (!mainDelegate.TOKEN.equals("")) {
            try {
                JSONObject jsonObj_value = new JSONObject();
                jsonObj_value.put("api_token", mainDelegate.TOKEN);

                jsonObj_value.put("case_id", mainDelegate.function.getData(KEY + "-cases"));

                ZRService service = new ZRService(
                        true,
                        mainDelegate.LINK,
                        mainDelegate.function.htAppInfo.get("SUBNIT_CASE").toString(),
                        jsonObj_value,
                        this);
                service.execute();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles the ZRService replies for opening and submitting the case. A top-level error key is
     * shown in a non-cancelable alert, and the session error codes log out as in processResponse.
     * Any exception is printed and its text is shown in an alert.
     */
    @Override
    public void onTaskDone(String requestName, String responseText) {
        dismissLoading();

        try {
            JSONObject jsonObj_main = new JSONObject(responseText);
            if (!jsonObj_main.has("noprocess")) {
                if (jsonObj_main.has("error")) {
                    final MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(this);
                    materialAlertDialogBuilder.setTitle("Alert");
                    materialAlertDialogBuilder.setCancelable(false);
                    materialAlertDialogBuilder.setMessage(jsonObj_main.get("error").toString());
                    materialAlertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).show();
                } else if(jsonObj_main.has("Data")){
                    JSONObject jsnobject_temp = new JSONObject(responseText);
                    if(jsnobject_temp.has("AppData")) {
                        JSONObject jsonObject2 = new JSONObject(jsnobject_temp.getString("AppData"));
                        if(jsonObject2.has("error_code") && jsonObject2.get("error_code").toString().length() > 0 && ((jsonObject2.get("error_code").toString().equals("22"))||(jsonObject2.get("error_code").toString().equals("401"))||(jsonObject2.get("error_code").toString().equals("21")))){

                            mainDelegate.function.updateData("CCP_LOGIN", "");
                            String message = "";
                            if (jsonObject2.has("message")) {
                                JSONArray jsonArray_messages = new JSONArray(jsonObject2.get("message").toString());

                                if (jsonArray_messages.length() > 0)
                                    message = jsonArray_messages.get(0).toString();
                            }

                            if (message.equals(""))
                                message = getString(R.string.Session_Expired);

                            mainDelegate.alertDialog1(this, "Alert", message, "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    mainDelegate.processLogout(null, VP_SubmitActivity.this);
                                }
                            });
                            return;
                        }
                    }

                    if (requestName.equals(mainDelegate.function.htAppInfo.get("REQUEST_CASE").toString())) {
                        JSONObject jsnobject = new JSONObject(responseText);
                        if (jsnobject.has("AppData")) {
                            JSONObject jsonObj_data = new JSONObject(jsnobject.get("AppData").toString());
                            if (jsonObj_data.has("status")) {
                                if (jsonObj_data.get("status").toString().equals("success")) {

                                    // Stores the new case id for the defect and submit-case
                                    // requests, then restarts the poller and posts the first
                                    // defect. If no defect remains, nothing more is sent.
                                    mainDelegate.function.updateData(KEY + "-cases", jsnobject.getJSONObject("Data").getString("case_id"));
                                    //request defects

                                    if(jsonArray_defect_spsp != null && jsonArray_defect_spsp.length() != 0 && current_submit_defect < jsonArray_defect_spsp.length()) {

                                        bln_KillHandler = false;
                                        if (handler == null) {
                                            handler = new Handler();
                                        }
                                        handler.post(NetworkUpdate);

                                        request_add_defect_item(jsonArray_defect_spsp.getJSONArray(current_submit_defect), current_submit_defect);
                                        current_submit_defect++;
                                    }
                                } else {
                                    if(pDialog!=null&&pDialog.isShowing())
                                        pDialog.dismiss();
                                    if (jsonObj_data.has("message")) {
                                        JSONArray jsonArray_messages = new JSONArray(jsonObj_data.get("message").toString());
                                        if (jsonArray_messages.length() > 0) {
                                            mainDelegate.alertDialog(this, jsonArray_messages.get(0).toString());
                                        } else {
                                            mainDelegate.alertDialog(this, "");
                                        }
                                    }
                                }
                            }
                        }
                    } else if (requestName.equals(mainDelegate.function.htAppInfo.get("SUBNIT_CASE").toString())) {
                        JSONObject jsnobject = new JSONObject(responseText);
                        if (jsnobject.has("AppData")) {
                            JSONObject jsonObj_data = new JSONObject(jsnobject.get("AppData").toString());
                            if (jsonObj_data.has("status")) {
                                if (jsonObj_data.get("status").toString().equals("success")) {

                                    // The key reminder is shown on VP_MainActivity.mthis, and
                                    // pressing OK closes this screen and VP_ContentActivity.
                                    mainDelegate.alertDialog1(VP_MainActivity.mthis, "Alert", "Kindly submit your unit key(s) to our management office for us to proceed with rectification works if you have not done so. Thank you.", "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            finish();
                                            VP_ContentActivity.self.finish();
                                            overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
                                        }
                                    });
                                } else {
                                    if(pDialog!=null&&pDialog.isShowing())
                                        pDialog.dismiss();
                                    if (jsonObj_data.has("message")) {
                                        JSONArray jsonArray_messages = new JSONArray(jsonObj_data.get("message").toString());
                                        if (jsonArray_messages.length() > 0) {
                                            mainDelegate.alertDialog(this, jsonArray_messages.get(0).toString());
                                        } else {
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
            e.printStackTrace();
            dismissLoading();
            mainDelegate.alertDialog(this, e.toString());
        }
    }

    /**
     * A ZRService failure clears both loading indicators. Code 500 gets CONNECTION_ERROR3 and any
     * other code CONNECTION_ERROR1, the same split the poller makes when it finds 500 in a
     * failure.
     */
    @Override
    public void onError(String requestName, String errorCode) {
        dismissLoading();
        if(pDialog!=null&&pDialog.isShowing())
            pDialog.dismiss();
        if (errorCode.equals("500")){
            mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR3));
        }
        else {
            mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR1));
        }
    }

    /**
     * Only GONE becomes VISIBLE; an INVISIBLE overlay is left as it is.
     */
    private void showLoading() {
        if (rl_Loading.getVisibility() == View.GONE)
            rl_Loading.setVisibility(View.VISIBLE);
    }

    /**
     * Only VISIBLE becomes GONE, so a call while nothing is loading has no effect.
     */
    private void dismissLoading() {
        if (rl_Loading.getVisibility() == View.VISIBLE)
            rl_Loading.setVisibility(View.GONE);
    }

    // Polls pending network requests once a second and handles finished ones
    private Runnable NetworkUpdate = new Runnable() {
        // Each run returns at once if the kill flag is set, and otherwise checks every pending
        // token. NODATA means the reply is still outstanding, ERROR ends the poll with a
        // connection alert, and any other body goes to processResponse. The run then reschedules
        // itself 1000 ms later.
        public void run() {
            if(bln_KillHandler)
                return;
            if (vctNetworkToken != null) {
                for (int a = 0; a < vctNetworkToken.size(); a++) {

                    AppDelegate appDelegate = ((AppDelegate) getApplication());
                    Vector vecResponse = appDelegate.function.networkPost.getResponse(vctNetworkToken.elementAt(a).toString());
                    if (!vecResponse.elementAt(0).toString().equals("NODATA") && !vecResponse.elementAt(0).toString().equals("ERROR")) {
                        processResponse(vecResponse);
                        vctNetworkToken.removeElementAt(a);
                    } else
                    if (vecResponse.elementAt(0).toString().equals("ERROR")) {

                        // A failed request ends the poller as a finished one does in processResponse.
                        bln_KillHandler = true;
                        if(pDialog!=null&&pDialog.isShowing())
                            pDialog.dismiss();
                        // Element 1 carries the failure detail; one that contains 500 gets
                        // CONNECTION_ERROR3.
                        if (vecResponse.elementAt(1).toString().contains("500"))
                            appDelegate.alertDialog(VP_SubmitActivity.this, getString(R.string.CONNECTION_ERROR3));
                        else
                            appDelegate.alertDialog(VP_SubmitActivity.this, getString(R.string.CONNECTION_ERROR1));
                        Log.v("NETWORKREQUEST", "FAIL:" + vecResponse.elementAt(1).toString());
                        vctNetworkToken.removeElementAt(a);
                    }
                }
            }
            // This line is reached even after processResponse set the kill flag earlier in the
            // same run; the next run then returns without rescheduling.
            handler.postDelayed(this, 1000);
        }
    };
}
