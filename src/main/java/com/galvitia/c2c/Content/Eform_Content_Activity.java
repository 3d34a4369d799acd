/*
 * Shows an eForm as a list of fields built from a JSON config in the launching intent, collects
 * answers, photos and signatures, and submits them. init keeps only the rows the user may see and
 * sets office-only answers aside. FormAdapter draws each row and writes edits back into that
 * filtered config as "value" objects. On submit, onClick builds one answer per row and checks
 * required rows; requestUpdate then reinserts the office answers and posts on a background thread.
 * NetworkUpdate polls for the reply by token once a second and passes it to processResponse.
 * Captured images sit in Bitmap_array at seq - 1, the row recorded in Int_Current_pos.
 */
package com.galvitia.c2c.Content;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.MaterialDialog;
import com.galvitia.c2c.R;
import com.galvitia.c2c.utils.AppDelegate;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.ActionSheetDialog;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the back arrows, the submit button and the signature overlay's
 * Clear and Done buttons, all routed through the single onClick switch. Widgets inside the list
 * rows get their own anonymous listeners from FormAdapter instead.
 */
public class Eform_Content_Activity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Application object cast from getApplication. It supplies stored key-value data through
     * function.getData and updateData, the network helpers, shared dialogs, fonts and the API
     * token sent with the submit.
     */
    private AppDelegate mainDelegate = null;
    /**
     * Main-thread handler that runs the NetworkUpdate poller. It is created in onCreate and
     * created again on demand if it is found null before posting.
     */
    private Handler handler = null;
    /**
     * Progress dialog created on each submit that goes to the network. processResponse and the
     * ERROR branch of NetworkUpdate dismiss it when a reply or a failure arrives.
     */
    private ProgressDialog pDialog = null;
    private LinearLayout ll_noInternet = null;
    /**
     * Tokens of requests still waiting for a reply. requestUpdate adds one from its worker thread,
     * and NetworkUpdate reads and removes them on the main thread. Vector synchronizes each single
     * call.
     */
    private Vector vctNetworkToken = null;
    private FormAdapter mAdapter = null;
    private RelativeLayout rl_TopBar = null;
    private TextView tv_Title = null;
    private ListView list_Content = null;
    /**
     * Starts as the full config from the intent, then init replaces it with only the visible rows.
     * From then on a row's index here is its list position, and the adapter listeners store each
     * answer into that row as a "value" object holding "item_value".
     */
    private JSONArray jsonArray_Config = null;
    private Button btn_submit = null;
    /**
     * Most recently loaded photo. onActivityResult sets it from the gallery or camera, getView
     * overwrites it from any row image view that has a drawable, and requestUpdate sets it again
     * when exactly one image goes up.
     */
    private Bitmap file_Bitmap = null;
    /**
     * Signature bitmap taken from the pad on Done. Clear, and opening a row that has no image,
     * reset it to null; a signature row with no stored answer shows it.
     */
    private Bitmap sign_Bitmap = null;
    private RelativeLayout rl_Sign = null;
    private SignaturePad signature_pad = null;
    private Button btn_Clear = null, btn_Done = null;
    /**
     * Answers built on submit, one entry per visible row at the same index as in jsonArray_Config.
     * It is rebuilt from scratch on each submit press.
     */
    private JSONArray jsonArray_Data = null;
    /**
     * Parallel lists filled by init for each hidden row. office_position holds the row's index in
     * the unfiltered config, in ascending order. office_value holds its stored item_value, or ""
     * when the value is the "[]" placeholder.
     */
    private ArrayList<Integer> office_position = null;
    private ArrayList<String> office_value = null;
    /**
     * Choice texts of the multi-select list currently open. The et_Checkbox click clears and
     * refills it, and the selection callback maps the picked indexes back through it.
     */
    private ArrayList<String> ArrayChoice = null;
    /**
     * IDs sent with the submit. strProperty_ID, strFormID and ID come from intent extras, and
     * strFrom_ID comes from the property_unit_id extra or from processProperty.
     * show_further_action and form_locked have no default. init calls equals on
     * show_further_action, and both init and getView call it on form_locked, so both extras must
     * be present for the list to build.
     */
    private String strFrom_ID = "", strProperty_ID = "", strFormID = "", ID = "", show_further_action,form_locked, occupant_id_no_value = "";
    /**
     * edit_block is true unless an EDIT extra other than "YES" arrives; it enables the submit
     * button and the row inputs. allow_edit_further_action lets a locked form still be edited and
     * submitted.
     */
    private boolean allow_edit_further_action, edit_block = true, chgbitmap = false;
    /**
     * Indexes, as strings, of the file and digital_signature rows in the unfiltered config,
     * collected by init.
     */
    private ArrayList<String> files_pos = null, signs_pos = null;
    /**
     * Per-row image slots indexed by seq - 1. Bitmap_array holds the captured photo or signature,
     * and Bitmap_pos_array holds the same index as a string, which requestUpdate sends as the
     * image position. init sizes both lists to the visible row count, and captures grow them when
     * seq reaches past the end.
     */
    private ArrayList<Bitmap> Bitmap_array = null;
    private ArrayList<String> Bitmap_pos_array = null;
    /**
     * Flags set when a slot receives a new image.
     */
    private ArrayList<Boolean> Bitmap_change = null;
    /**
     * Signature time text per slot, written when a signature is saved with Done.
     */
    private ArrayList<String> sign_data_array = null;
    /**
     * seq - 1 of the row whose photo or signature is being captured. Clicking the row's button or
     * pad sets it before the picker, camera or overlay opens, and the result handlers read it
     * later to pick the slot. This only works with one capture in progress at a time.
     */
    private int Int_Current_pos = 0;
    /**
     * Stop flag for NetworkUpdate: when it is true, the next run returns without posting itself
     * again. onPause and processResponse set it. Submit, onResume with pending tokens, and the
     * camera permission path clear it before posting.
     */
    private boolean bln_KillHandler = false;
    /**
     * Camera output folder and file name from startCamera. They are also stored under TMP_FILEPATH
     * and TMP_NAME. The camera result reads them back when FILE_PATH is empty, as it is after the
     * activity is recreated while the camera app runs.
     */
    private String FILE_PATH = "", strName = "", photopath = "";
    /**
     * img_File_Master points at the image view of the row that getView built last; the camera
     * result hands it to handleImage.
     */
    private ImageView img_File_Master = null, img_Back = null, img_Back_Sign = null;
    /**
     * Set when a signature is completed or when a signature row without a stored answer is drawn.
     */
    private boolean bln_Sign = false;

    /**
     * Visible row numbers of required non-official rows, excluding the signature, file and image
     * types. Submit is blocked when any of these answers is empty.
     */
    private JSONArray jsonArray_Mandatory = null;
    private Uri imageUri;
    /**
     * True once the pad reports a finished stroke, and false after it is cleared. Done with no
     * stroke just closes the overlay and leaves the row unchanged.
     */
    private boolean bln_Signed = false;

    /**
     * Registers this screen as the delegate's current activity. It creates the token list and the
     * handler before init, because init builds the adapter and later code posts to the handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.digital_content_activity);
        mainDelegate = (AppDelegate) getApplication();
        mainDelegate.activity = this;
        vctNetworkToken = new Vector();
        handler = new Handler();
        init();
    }

    /**
     * Logs the screen view and restarts the poller only when a request is still waiting, so
     * resuming with nothing pending starts no polling.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ll_noInternet = (LinearLayout) findViewById(R.id.ll_noInternet);
        mainDelegate.sendFirebaseLogEvent("eForm", "eForm Details");
        if (vctNetworkToken.size() > 0) {
            bln_KillHandler = false;
            handler.post(NetworkUpdate);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the response poller. A request still in flight keeps its token, and onResume
        // starts polling again while it waits.
        bln_KillHandler = true;
        if (handler != null)
            handler.removeCallbacks(NetworkUpdate);
    }
    /**
     * Reads the current property saved under CURRENT_PROPERTY, a JSON array whose first object is
     * used. It sets strFrom_ID from property_unit_id, replacing any value init took from the
     * intent, and sets occupant_id_no_value when present. An empty stored string skips everything.
     * A parse error is printed and leaves the fields as they were.
     */
    private void processProperty() {
        String temp = mainDelegate.function.getData("CURRENT_PROPERTY");
        if (!temp.equals("")) {
            try {
                JSONArray jsonArray_current_property = new JSONArray(temp);

                if (jsonArray_current_property.length() > 0) {
                    JSONObject jsonObject_Property = new JSONObject(jsonArray_current_property.getJSONObject(0).toString());

                    if (jsonObject_Property.has("property_unit_id"))
                        strFrom_ID = jsonObject_Property.get("property_unit_id").toString();

                    if (jsonObject_Property.has("property_name"))
                        jsonObject_Property.get("property_name").toString();

                    if (jsonObject_Property.has("unit_number"))
                        jsonObject_Property.get("unit_number").toString();

                    if (jsonObject_Property.has("occupant_id_no_value"))
                        occupant_id_no_value = jsonObject_Property.get("occupant_id_no_value").toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Resets the per-row lists, wires the signature pad and buttons, then reads the intent and
     * builds the visible row list. Everything from the intent onward runs in one try block. Any
     * missing key or bad JSON stops the setup at that point, and if that happens before the
     * adapter is set, the list stays empty.
     */
    private void init() {
        sign_data_array = new ArrayList<String>();
        Bitmap_change = new ArrayList<Boolean>();
        Bitmap_array = new ArrayList<Bitmap>();
        Bitmap_pos_array = new ArrayList<String>();
        files_pos = new ArrayList<String>();
        signs_pos = new ArrayList<String>();
        office_position = new ArrayList<Integer>();
        office_value = new ArrayList<String>();
        jsonArray_Data = new JSONArray();
        ArrayChoice = new ArrayList<>();

        signature_pad = findViewById(R.id.signature_pad);
        // The pad only reports its state; the bitmap is read on Done. bln_Signed tells Done
        // whether there is anything to save.
        signature_pad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {

            }

            @Override
            public void onSigned() {
                bln_Signed = true;
            }

            @Override
            public void onClear() {
                bln_Signed = false;
            }
        });
        tv_Title = (TextView) findViewById(R.id.tv_Title);
        tv_Title.setTypeface(mainDelegate.getRegular());
        rl_TopBar = (RelativeLayout) findViewById(R.id.rl_TopBar);
        rl_TopBar.setOnClickListener(this);
        rl_Sign = (RelativeLayout) findViewById(R.id.rl_Sign);
        img_Back_Sign = (ImageView) findViewById(R.id.img_Back_Sign);
        img_Back_Sign.setOnClickListener(this);

        btn_submit = (Button) findViewById(R.id.btn_Submit);
        btn_submit.setOnClickListener(this);

        img_Back = (ImageView) findViewById(R.id.img_Back);
        // Every app flavour other than the one named here gets the dark back icon, on both the
        // form and the signature overlay.
        if(!mainDelegate.APP.equals("COMMUDESK")) {
            img_Back_Sign.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
            img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
        }
        img_Back.setOnClickListener(this);
        btn_Clear = (Button) findViewById(R.id.btn_Clear);
        btn_Clear.setOnClickListener(this);
        btn_Done = (Button) findViewById(R.id.btn_Done);
        btn_Done.setOnClickListener(this);
        list_Content = (ListView) findViewById(R.id.list_Content);

        Intent intent = this.getIntent();
        if (intent != null) {
            try {
                if (intent.hasExtra("TITLE"))
                    tv_Title.setText(intent.getStringExtra("TITLE").toString());

                // Without a CONFIG extra the config is empty, so the adapter reports zero rows and
                // submit does nothing.
                if (intent.hasExtra("CONFIG"))
                    jsonArray_Config = new JSONArray(intent.getStringExtra("CONFIG").toString());
                else
                    jsonArray_Config = new JSONArray();

                // Collects the rows that will be shown, in config order. It becomes
                // jsonArray_Config once the loop ends.
                JSONArray jsonArray_Temp = new JSONArray();

                if (intent.hasExtra("show_further_action"))
                    show_further_action = intent.getStringExtra("show_further_action").toString();

                if (intent.hasExtra("allow_edit_further_action"))
                    allow_edit_further_action = intent.getBooleanExtra("allow_edit_further_action", false);

                if (intent.hasExtra("form_locked"))
                    form_locked = intent.getStringExtra("form_locked").toString();

                if (intent.hasExtra("PROPERTY_ID"))
                    strProperty_ID = intent.getStringExtra("PROPERTY_ID").toString();

                if (intent.hasExtra("FORM_ID"))
                    strFormID = intent.getStringExtra("FORM_ID").toString();

                if (intent.hasExtra("property_unit_id"))
                    strFrom_ID = intent.getStringExtra("property_unit_id").toString();

                if (intent.hasExtra("id"))
                    ID = intent.getStringExtra("id").toString();

                // Only the exact text "YES" allows editing; any other value disables the submit
                // button and the row inputs. A missing extra leaves editing on.
                if (intent.hasExtra("EDIT"))
                    edit_block = intent.getStringExtra("EDIT").equals("YES");
                btn_submit.setEnabled(edit_block);

                // A locked form ("1") hides the submit button unless further-action edits are
                // allowed. Any other form_locked value keeps the button.
                if(!allow_edit_further_action) {
                    if(form_locked.equals("1")) {
                        btn_submit.setVisibility(View.GONE);
                    }
                }

                jsonArray_Mandatory = new JSONArray();

                // Walks the full config from the intent once. Index i is the position in the
                // unfiltered config. files_pos, signs_pos and office_position keep that
                // unfiltered index, not the row number shown later. jsonArray_Mandatory keeps the
                // row number the field will have once shown.
                for (int i = 0; i < jsonArray_Config.length(); i++) {
                    JSONObject jsonObject_Content = new JSONObject(jsonArray_Config.getJSONObject(i).toString());

                    if (jsonObject_Content.has("rules") && jsonObject_Content.has("required")) {
                        // A photo or signature is sent as "" and kept by the server: it is not checked here.
                        if (jsonObject_Content.get("rules").toString().equals("non_official") && jsonObject_Content.get("required").toString().toLowerCase().equals("yes")
                                && !jsonObject_Content.optString("type").toLowerCase().matches("digital_signature|file|image")) {
                            // Records the row number this field is about to get. jsonArray_Temp
                            // has not received the row yet, so its length is that number. Example:
                            // if config row 0 is office-only and row 1 is a required non-official
                            // text, row 1 is recorded as 0. Non-official rows are visible in both
                            // branches below, so the number stays valid.
                            jsonArray_Mandatory.put(jsonArray_Temp.length());
                        }
                    }

                    // Chooses visibility from rules. With show_further_action "1", a row shows
                    // when its rules are appear_only_in_edit_page or non_official; otherwise only
                    // non_official rows show. getString throws when a row has no rules key, which
                    // ends init.
                    boolean temp = false;

                    if(show_further_action.equals("1")) {
                        if(!jsonArray_Config.getJSONObject(i).getString("rules").equals("appear_only_in_edit_page") && !jsonArray_Config.getJSONObject(i).getString("rules").equals("non_official")) {
                            temp = false;
                        } else {
                            temp = true;
                        }
                    } else {
                        if(!jsonArray_Config.getJSONObject(i).getString("rules").equals("non_official")) {
                            temp = false;
                        } else {
                            temp = true;
                        }
                    }

                    if(temp) {
                        jsonArray_Temp.put(jsonArray_Config.getJSONObject(i));
                        if (jsonObject_Content.has("type")) {
                            if (jsonObject_Content.get("type").toString().toLowerCase().equals("file")) {
                                // file_pos and sign_pos keep the last such index found.
                                // requestUpdate later reuses file_pos for the upload position.
                                file_pos = i;
                                files_pos.add(i + "");
                            }

                            if (jsonObject_Content.get("type").toString().toLowerCase().equals("digital_signature")) {
                                sign_pos = i;
                                signs_pos.add(i + "");
                            }
                        }
                    } else {
                        office_position.add(i);
                        // Hidden rows keep their answer text so requestUpdate can put it back in
                        // the details. A value or item_value of "[]" means no answer and is stored
                        // as "". Otherwise item_value is kept in its string form, which may itself
                        // be JSON array text.
                        if (jsonArray_Config.getJSONObject(i).get("value").toString().equals("[]") || jsonArray_Config.getJSONObject(i).getJSONObject("value").getString("item_value").equals("[]")) {
                            office_value.add("");
                        } else {
                            office_value.add(jsonArray_Config.getJSONObject(i).getJSONObject("value").getString("item_value"));
                        }
                    }
                }
                // From here on jsonArray_Config holds only visible rows, and every index used by
                // the adapter and by submit refers to this filtered list.
                jsonArray_Config = jsonArray_Temp;

                // One empty slot per visible row. A capture for a row whose seq - 1 falls within
                // the row count then replaces a slot by index instead of growing the list.
                sign_data_array = new ArrayList<String>();
                Bitmap_change = new ArrayList<Boolean>();
                Bitmap_array = new ArrayList<Bitmap>();
                Bitmap_pos_array = new ArrayList<String>();

                for (int i = 0; i < jsonArray_Config.length(); i++) {
                    sign_data_array.add(i, null);
                    Bitmap_change.add(i, false);

                    Bitmap_array.add(i, null);
                    Bitmap_pos_array.add(i, null);
                }

                if (mAdapter == null) {
                    mAdapter = new FormAdapter();
                    list_Content.setAdapter(mAdapter);
                } else
                    mAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles one reply: element 0 is the body text and element 1 the name of the request it
     * answers. It stops polling and closes the progress dialog first, whatever the reply holds.
     * Parse errors are printed, and the reply is dropped without a message.
     */
    private void processResponse(Vector response) {
        Log.v("NETWORKREQUEST: ", response.elementAt(1).toString() + ":::" + response.elementAt(0).toString() + ":::");

        bln_KillHandler = true;

        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();

        try {
            JSONObject jsonObject_Response = new JSONObject(response.elementAt(0).toString());

            // A body with "noprocess" is ignored. A top-level "error" is shown in a non-cancelable
            // alert.
            if (!jsonObject_Response.has("noprocess")) {
                if (jsonObject_Response.has("error")) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(Eform_Content_Activity.this);
                    builder.setTitle("Alert");
                    builder.setCancelable(false);
                    builder.setMessage(jsonObject_Response.get("error").toString());
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else {
                    if (jsonObject_Response.has("Data")) {
                        JSONObject jsonObject = new JSONObject(response.elementAt(0).toString());

                        // AppData arrives as a string holding a JSON object, so it is parsed again
                        // before its error_code is read.
                        if (jsonObject.has("AppData")) {
                            JSONObject task1 = new JSONObject(jsonObject.getString("AppData"));

                            if(task1.has("error_code")){
                                if(task1.get("error_code").toString().length() > 0){
                                    // Codes 22, 401 and 21 end the session, and the stored login
                                    // is cleared in every such case. The alert and logout follow:
                                    // the first entry of the "message" array is shown, or the
                                    // Session_Expired text when there is none or it is empty. The
                                    // return skips the rest of the handling.
                                    if(task1.get("error_code").toString().equals("22") || task1.get("error_code").toString().equals("401") || task1.get("error_code").toString().equals("21")){
                                        mainDelegate.function.updateData("CCP_LOGIN", "");
                                        String message = "";
                                        if(task1.has("message")){
                                            JSONArray jsonArray_message = new JSONArray(task1.get("message").toString());
                                            if(jsonArray_message.length() > 0)
                                                message = jsonArray_message.get(0).toString();
                                        }

                                        if(message.equals(""))
                                            message = getString(R.string.Session_Expired);

                                        mainDelegate.alertDialog1(Eform_Content_Activity.this, "Alert", message, "OK", new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                mainDelegate.processLogout(null, Eform_Content_Activity.this);
                                            }
                                        });

                                        return;
                                    }
                                }
                            }
                        }

                        // Only replies to the UPDATE_EFORM request are acted on. They are matched
                        // by comparing element 1 with the request name stored in htAppInfo.
                        if (response.elementAt(1).toString().equals(mainDelegate.function.htAppInfo.get("UPDATE_EFORM").toString())) {
                            jsonObject = new JSONObject(response.elementAt(0).toString());

                            if (jsonObject.has("AppData")) {
                                jsonObject = new JSONObject(jsonObject.get("AppData").toString());

                                if (jsonObject.has("status")) {
                                    // On success, Refresh_Digital is raised on the shared
                                    // delegate, and the OK button of the success alert closes this
                                    // screen. Any other status shows the first entry of the
                                    // "message" array, or a generic failure text when the array is
                                    // empty. With no "message" key, nothing is shown.
                                    if (jsonObject.get("status").toString().equals("success")) {
                                        mainDelegate.Refresh_Digital = true;
                                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(Eform_Content_Activity.this);
                                        builder.setTitle("Alert");
                                        builder.setCancelable(false);
                                        builder.setMessage("Success");
                                        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        Exit_Activity();
                                                    }
                                                })
                                                .show();
                                    } else {
                                        if (jsonObject.has("message")) {
                                            JSONArray jsonArray_Error = new JSONArray(jsonObject.get("message").toString());

                                            if (jsonArray_Error.length() > 0)
                                                mainDelegate.alertDialog(Eform_Content_Activity.this, jsonArray_Error.get(0).toString());
                                            else
                                                mainDelegate.alertDialog(Eform_Content_Activity.this, "Failed to submit the form.");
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
        }


    }

    /**
     * Builds and posts the submit on a new thread, so the network call stays off the main thread.
     * The post method depends on how many images are stored: several go as an array, one goes
     * alone with its position, and none means a plain post.
     */
    private void requestUpdate(JSONArray jsonArray_Temp) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The token is created and registered before the post. The reply is found
                    // later only through this token, by the poller that onClick starts.
                    String nToken = mainDelegate.function.networkPost.createNetworkToken();
                    vctNetworkToken.add(nToken);

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("api_token", mainDelegate.TOKEN);
                    jsonObject.put("property_id", strProperty_ID);
                    jsonObject.put("property_unit_id", strFrom_ID);
                    jsonObject.put("eform_submission_id", ID);
                    jsonObject.put("eform_config_id", strFormID);

                    JSONObject task = new JSONObject();

                    if (jsonArray_Temp.length() > 0) {
                        for (int i = 0; i < jsonArray_Temp.length(); i++) {
                            if (jsonArray_Temp.get(i).toString().equals("digital_signature"))
                                task.put("bitmap1", i);
                            else if (jsonArray_Temp.get(i).toString().equals("file") || jsonArray_Temp.get(i).toString().equals("image"))
                                task.put("bitmap2", i);
                        }
                    }

                    // Put the office-only answers back at their original positions
                    if (office_position.size() > 0) {
                        for (int i = 0; i < office_position.size(); i++) {
                            // An office value starting with "[" is parsed as a JSON array so it
                            // goes back as an array. Anything else, including "", goes back as
                            // text. Inserting in ascending office_position order rebuilds the
                            // unfiltered layout. Example: visible answers [a, b] with office rows
                            // at 0 and 2 become [o0, a, b] and then [o0, a, o2, b].
                            if (office_value.get(i).length() != 0 && (office_value.get(i)).substring(0, 1).equals("[")) {
                                addToPos(office_position.get(i), new JSONArray((office_value.get(i))), jsonArray_Temp);
                            } else {
                                addToPos(office_position.get(i), office_value.get(i), jsonArray_Temp);
                            }
                        }
                    }

                    // jsonArray_Temp is the same array onClick built, so after this call the
                    // office values inserted above are also in jsonArray_Data.
                    jsonObject.put("details", jsonArray_Temp);

                    ArrayList<Bitmap> arr_bitmap = new ArrayList<Bitmap>();
                    ArrayList<String> arr_bitmap_pos = new ArrayList<String>();

                    for (int i = 0; i < Bitmap_array.size(); i++) {
                        if (Bitmap_array.get(i) != null) {
                            arr_bitmap.add(Bitmap_array.get(i));
                            arr_bitmap_pos.add(i + "");
                        }
                    }

                    if (Bitmap_array.size() > 0) {
                        // Sized for every slot, then filled only with the slots that hold both a
                        // bitmap and a position, and trimmed to the filled count below.
                        bitmapArray = new Bitmap[Bitmap_array.size()];
                        bitmap_pos_Array = new int[Bitmap_array.size()];
                    } else {
                        bitmapArray = new Bitmap[0];
                        bitmap_pos_Array = new int[0];
                    }

                    int bitmaparraysize = 0;
                    for (int i = 0; i < Bitmap_array.size(); i++) {
                        // The position string is the slot index parsed back to an int. Example:
                        // slots [null, photo, null, sign] with positions [null, "1", null, "3"]
                        // give bitmaps [photo, sign] and positions [1, 3].
                        if (Bitmap_array.get(i) != null && !Bitmap_pos_array.get(i).toString().equals("null")) {
                            bitmapArray[bitmaparraysize] = Bitmap_array.get(i);
                            bitmap_pos_Array[bitmaparraysize] = Integer.parseInt(Bitmap_pos_array.get(i));
                            bitmaparraysize++;
                        }
                    }

                    Bitmap[] bitmapArray_Temp = new Bitmap[bitmaparraysize];
                    int[] bitmap_pos_Array_Temp = new int[bitmaparraysize];

                    for (int i = 0; i < bitmaparraysize; i++) {
                        if (bitmapArray[i] != null) {
                            bitmapArray_Temp[i] = bitmapArray[i];
                            bitmap_pos_Array_Temp[i] = bitmap_pos_Array[i];
                        }
                    }

                    bitmap_pos_Array = bitmap_pos_Array_Temp;
                    bitmapArray = bitmapArray_Temp;

                    if (bitmap_pos_Array != null && bitmap_pos_Array.length > 0)
                        Arrays.sort(bitmap_pos_Array);

                    String[] pos_Array = new String[bitmap_pos_Array.length];

                    for (int i = 0; i < bitmap_pos_Array.length; i++)
                        pos_Array[i] = bitmap_pos_Array[i] + "";

                    // With one image, its position goes through file_pos and file_Bitmap. With
                    // none, the form is posted without images, and each row is carried only by its
                    // details entry.
                    if (bitmapArray.length > 1) {
                        mainDelegate.function.networkPost.postMethod_Image(mainDelegate.LINK, mainDelegate.function.htAppInfo.get("UPDATE_EFORM").toString(), jsonObject, bitmapArray, pos_Array, nToken);
                    } else if (bitmapArray.length == 1) {
                        file_Bitmap = bitmapArray[0];
                        file_pos = bitmap_pos_Array[0];

                        mainDelegate.function.networkPost.postMethod_Image(mainDelegate.LINK, mainDelegate.function.htAppInfo.get("UPDATE_EFORM").toString(), jsonObject, file_Bitmap, file_pos + "", nToken);
                    } else {
                        mainDelegate.function.networkPost.postMethod(mainDelegate.LINK, mainDelegate.function.htAppInfo.get("UPDATE_EFORM").toString(), jsonObject, nToken);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Inserts st at pos and moves every later entry one place right. It works from the end so that
     * no entry is overwritten before it is copied. Example: [a, b] with pos 1 and x becomes [a, b,
     * b], then [a, x, b]. With pos at or past the length no shift happens, and the array's put
     * fills any gap with null.
     */
    public void addToPos(int pos, String st, JSONArray jsonArray) {
        try {
            for (int i = jsonArray.length(); i > pos; i--) {
                jsonArray.put(i, jsonArray.get(i - 1));
            }
            jsonArray.put(pos, st);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same shifting insert as the String version, for a value that must stay a JSON array in the
     * details.
     */
    public void addToPos(int pos, JSONArray array, JSONArray jsonArray) {
        try {
            for (int i = jsonArray.length(); i > pos; i--) {
                jsonArray.put(i, jsonArray.get(i - 1));
            }
            jsonArray.put(pos, array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Polls the network helper once a second for each pending token. NODATA means no reply yet and
     * leaves the token in place. ERROR closes the progress dialog, shows the CONNECTION_ERROR3
     * text when element 1 contains "500" and CONNECTION_ERROR1 otherwise, and drops the token. Any
     * other body goes to processResponse, and the token is dropped.
     */
    private Runnable NetworkUpdate = new Runnable() {

        @Override
        public void run() {
            // When processResponse sets the flag during a run, that run still posts itself once
            // more at the end. The next run sees the flag here and stops.
            if (bln_KillHandler)
                return;

            for (int i = 0; i < vctNetworkToken.size(); i++) {
                Vector response = mainDelegate.function.networkPost.getResponse(vctNetworkToken.elementAt(i).toString());

                if (!response.elementAt(0).toString().equals("NODATA") && !response.elementAt(0).toString().equals("ERROR")) {
                    processResponse(response);

                    vctNetworkToken.removeElementAt(i);
                } else if (response.elementAt(0).toString().equals("ERROR")) {
                    if (pDialog != null && pDialog.isShowing())
                        pDialog.dismiss();

                    if (response.elementAt(1).toString().contains("500")) {
                        mainDelegate.alertDialog(Eform_Content_Activity.this, getString(R.string.CONNECTION_ERROR3));
                    } else {
                        mainDelegate.alertDialog(Eform_Content_Activity.this, getString(R.string.CONNECTION_ERROR1));
                    }

                    Log.v("NETWORKREQUEST", "FAIL:" + response.elementAt(1).toString());
                    vctNetworkToken.removeElementAt(i);

                    if (pDialog != null && pDialog.isShowing())
                        pDialog.dismiss();
                }
            }

            // Posting itself again is what keeps polling alive; removing the callback in onPause,
            // or the stop flag, ends it.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Supplies one row per visible config entry. Each row layout holds a panel for every field
     * type, and getView shows the panel matching the row's type and binds its listeners to that
     * row's JSON. Item and id are both the position.
     */
    public class FormAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return (jsonArray_Config != null) ? jsonArray_Config.length() : 0;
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
            // Every call inflates a new row and a new holder, ignoring convertView, so the
            // listeners added below never pile up on a reused view.
            final ViewHolder viewHolder = new ViewHolder();

            convertView = LayoutInflater.from(Eform_Content_Activity.this)
                    .inflate(
                            R.layout.list_digital_static_item, null);

            viewHolder.rl_Text = (RelativeLayout) convertView.findViewById(R.id.rl_Text);
            viewHolder.et_Text = (MaterialEditText) convertView.findViewById(R.id.et_Text);
            viewHolder.et_Text.setTypeface(mainDelegate.getRegular());

            viewHolder.rl_Checkbox = (RelativeLayout) convertView.findViewById(R.id.rl_Checkbox);
            viewHolder.tv_Content = (TextView) convertView.findViewById(R.id.tv_Content);
            viewHolder.tv_Content.setTypeface(mainDelegate.getRegular());
            viewHolder.tv_cbText = (TextView) convertView.findViewById(R.id.tv_cbText);
            viewHolder.tv_cbText.setTypeface(mainDelegate.getRegular());
            viewHolder.cb_Check = (CheckBox) convertView.findViewById(R.id.cb_Check);
            viewHolder.cb_Check.setTypeface(mainDelegate.getRegular());
            viewHolder.et_Checkbox = (MaterialEditText) convertView.findViewById(R.id.et_Checkbox);
            viewHolder.et_Checkbox.setTypeface(mainDelegate.getRegular());
            viewHolder.rl_Label = (RelativeLayout) convertView.findViewById(R.id.rl_Label);
            viewHolder.tv_Label = (TextView) convertView.findViewById(R.id.tv_Label);
            viewHolder.tv_Label.setTypeface(mainDelegate.getRegular());
            viewHolder.rl_DateTime = (RelativeLayout) convertView.findViewById(R.id.rl_DateTime);
            viewHolder.et_DateTime = (MaterialEditText) convertView.findViewById(R.id.et_DateTime);
            viewHolder.et_DateTime.setTypeface(mainDelegate.getRegular());
            viewHolder.rl_Textarea = (RelativeLayout) convertView.findViewById(R.id.rl_Textarea);
            viewHolder.et_Textarea = (MaterialEditText) convertView.findViewById(R.id.et_Textarea);
            viewHolder.et_Textarea.setTypeface(mainDelegate.getRegular());
            viewHolder.rl_Radio = (RelativeLayout) convertView.findViewById(R.id.rl_Radio);
            viewHolder.et_Radio = (MaterialEditText) convertView.findViewById(R.id.et_Radio);
            viewHolder.et_Radio.setTypeface(mainDelegate.getRegular());
            viewHolder.rl_File = (RelativeLayout) convertView.findViewById(R.id.rl_File);
            viewHolder.tv_File = (TextView) convertView.findViewById(R.id.tv_File);
            viewHolder.tv_File.setTypeface(mainDelegate.getRegular());
            viewHolder.btn_File = (Button) convertView.findViewById(R.id.btn_File);
            viewHolder.btn_File.setTypeface(mainDelegate.getRegular());
            viewHolder.img_File = (ImageView) convertView.findViewById(R.id.img_File);
            viewHolder.img_File.setVisibility(View.GONE);
            // Overwritten on every getView call, so it ends up pointing at the last row the list
            // inflated, which need not be the row that asked for the photo.
            img_File_Master = (ImageView) convertView.findViewById(R.id.img_File);
            viewHolder.btn_File.setEnabled(edit_block);

            viewHolder.rl_SignaturePad = (RelativeLayout) convertView.findViewById(R.id.rl_SignaturePad);
            viewHolder.img_Sign = (ImageView) convertView.findViewById(R.id.img_Sign);
            viewHolder.tv_Sign = (TextView) convertView.findViewById(R.id.tv_Sign);
            viewHolder.tv_sign_date = (TextView) convertView.findViewById(R.id.tv_sign_date);
            viewHolder.tv_ClickHere_Label = (TextView) convertView.findViewById(R.id.tv_ClickHere_Label);
            viewHolder.tv_Sign.setTypeface(mainDelegate.getRegular());

            try {
                // A copy of the row. Listeners edit this copy and store it back with
                // jsonArray_Config.put at the same position, which keeps the answers when the list
                // redraws the row.
                final JSONObject jsonObject_Content = new JSONObject(jsonArray_Config.getJSONObject(position).toString());
                // A row is editable when form_locked is "0", or "1" with
                // allow_edit_further_action. The same test gates the click listeners and focus
                // settings below.
                if (form_locked.equals("0") || (form_locked.equals("1") && allow_edit_further_action)) {
                    viewHolder.btn_File.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {
                                // seq is 1-based, so seq "3" selects slot 2. The slot is kept in
                                // the activity because the chooser result arrives later in
                                // onActivityResult.
                                Int_Current_pos = Integer.parseInt(jsonObject_Content.getString("seq")) - 1;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            ActionSheetDialogNoTitle();
                        }
                    });
                }

                // Picks the panel from the row's type. "text" is compared as written, while the
                // other types are lowercased first. A type that matches no branch leaves the row
                // as inflated, and "label" goes to the else branch at the end.
                if (jsonObject_Content.has("type") && jsonObject_Content.get("type").toString().length() > 0) {
                    if (!jsonObject_Content.get("type").toString().equals("label")) {
                        if (jsonObject_Content.get("type").toString().equals("text")) {
                            if (viewHolder.rl_Radio.getVisibility() == View.VISIBLE)
                                viewHolder.rl_Radio.setVisibility(View.GONE);

                            if (viewHolder.rl_Textarea.getVisibility() == View.VISIBLE)
                                viewHolder.rl_Textarea.setVisibility(View.GONE);

                            if (viewHolder.rl_DateTime.getVisibility() == View.VISIBLE)
                                viewHolder.rl_DateTime.setVisibility(View.GONE);

                            if (viewHolder.rl_Checkbox.getVisibility() == View.VISIBLE)
                                viewHolder.rl_Checkbox.setVisibility(View.GONE);

                            if (viewHolder.rl_Label.getVisibility() == View.VISIBLE)
                                viewHolder.rl_Label.setVisibility(View.GONE);

                            if (viewHolder.rl_File.getVisibility() == View.VISIBLE)
                                viewHolder.rl_File.setVisibility(View.GONE);

                            if (viewHolder.rl_Text.getVisibility() == View.GONE)
                                viewHolder.rl_Text.setVisibility(View.VISIBLE);

                            // Read-only rows lose focus so the keyboard cannot open; edit_block
                            // separately disables the field.
                            if (!(form_locked.equals("0") || (form_locked.equals("1") && allow_edit_further_action))) {
                                viewHolder.et_Text.setFocusable(false);
                            }

                            viewHolder.et_Text.setEnabled(edit_block);

                            if (jsonObject_Content.has("question") && jsonObject_Content.get("question").toString().length() > 0) {
                                viewHolder.et_Text.setFloatingLabelTextColor(R.color.colorPrimary1);
                                viewHolder.et_Text.setFloatingLabelText(jsonObject_Content.get("question").toString());
                                viewHolder.et_Text.setHint(jsonObject_Content.get("question").toString());
                            }

                            // A value of "[]", or an item_value of "[]", is the placeholder for no
                            // answer, so the field stays blank.
                            if (jsonObject_Content.has("value")) {
                                if (!jsonObject_Content.get("value").toString().equals("[]")) {
                                    if (!jsonObject_Content.getJSONObject("value").getString("item_value").equals("[]"))
                                        viewHolder.et_Text.setText(jsonObject_Content.getJSONObject("value").getString("item_value"));
                                }
                            }
                        } else if (jsonObject_Content.get("type").toString().toLowerCase().equals("checkbox")) {
                            if (viewHolder.rl_SignaturePad.getVisibility() == View.VISIBLE)
                                viewHolder.rl_SignaturePad.setVisibility(View.GONE);

                            if (viewHolder.rl_Radio.getVisibility() == View.VISIBLE)
                                viewHolder.rl_Radio.setVisibility(View.GONE);

                            if (viewHolder.rl_Textarea.getVisibility() == View.VISIBLE)
                                viewHolder.rl_Textarea.setVisibility(View.GONE);

                            if (viewHolder.rl_DateTime.getVisibility() == View.VISIBLE)
                                viewHolder.rl_DateTime.setVisibility(View.GONE);

                            if (viewHolder.rl_Text.getVisibility() == View.VISIBLE)
                                viewHolder.rl_Text.setVisibility(View.GONE);

                            if (viewHolder.rl_Label.getVisibility() == View.VISIBLE)
                                viewHolder.rl_Label.setVisibility(View.GONE);

                            if (viewHolder.rl_File.getVisibility() == View.VISIBLE)
                                viewHolder.rl_File.setVisibility(View.GONE);

                            if (viewHolder.rl_Checkbox.getVisibility() == View.GONE)
                                viewHolder.rl_Checkbox.setVisibility(View.VISIBLE);

                            // A single choice is shown as one checkbox labelled with that choice.
                            // Two or more choices are shown as a text field that opens a
                            // multi-select dialog when tapped.
                            if (jsonObject_Content.has("choices")) {
                                JSONArray jsonArray_Temp = new JSONArray(jsonObject_Content.get("choices").toString());

                                if (jsonArray_Temp.length() == 1) {
                                    if (viewHolder.cb_Check.getVisibility() == View.GONE)
                                        viewHolder.cb_Check.setVisibility(View.VISIBLE);

                                    if (viewHolder.et_Checkbox.getVisibility() == View.VISIBLE)
                                        viewHolder.et_Checkbox.setVisibility(View.GONE);

                                    if (jsonObject_Content.has("question") && jsonObject_Content.get("question").toString().length() > 0) {
                                        viewHolder.et_Checkbox.setFloatingLabelText(jsonObject_Content.get("question").toString());
                                        viewHolder.et_Checkbox.setHint(jsonObject_Content.get("question").toString());
                                    }

                                    viewHolder.cb_Check.setText(jsonArray_Temp.get(0).toString().replaceAll("\"", ""));

                                    if (jsonObject_Content.has("value")) {
                                        // The single checkbox stores "1" for checked and "0" for
                                        // unchecked. Any other item_value leaves the box as
                                        // inflated.
                                        if (jsonObject_Content.getJSONObject("value").get("item_value").toString().equals("0"))
                                            viewHolder.cb_Check.setChecked(false);
                                        else if (jsonObject_Content.getJSONObject("value").get("item_value").toString().equals("1"))
                                            viewHolder.cb_Check.setChecked(true);
                                    }
                                } else {
                                    if (viewHolder.cb_Check.getVisibility() == View.VISIBLE)
                                        viewHolder.cb_Check.setVisibility(View.GONE);

                                    if (viewHolder.et_Checkbox.getVisibility() == View.GONE)
                                        viewHolder.et_Checkbox.setVisibility(View.VISIBLE);

                                    if (jsonObject_Content.has("question") && jsonObject_Content.get("question").toString().length() > 0) {
                                        viewHolder.et_Checkbox.setFloatingLabelText(jsonObject_Content.get("question").toString());
                                        viewHolder.et_Checkbox.setHint(jsonObject_Content.get("question").toString());
                                    }

                                    if (jsonObject_Content.has("value")) {
                                        if (!jsonObject_Content.get("value").toString().equals("[]")) {
                                            if (!jsonObject_Content.getJSONObject("value").getString("item_value").equals("[]"))
                                                viewHolder.et_Checkbox.setText(jsonObject_Content.getJSONObject("value").getString("item_value").replace("[", "").replace("]", "").replace("\"", ""));
                                        }
                                    }
                                }
                            }
                        } else if (jsonObject_Content.get("type").toString().toLowerCase().equals("datetime") || jsonObject_Content.get("type").toString().toLowerCase().equals("date")) {
                            if (viewHolder.rl_Radio.getVisibility() == View.VISIBLE)
                                viewHolder.rl_Radio.setVisibility(View.GONE);

                            if (viewHolder.rl_Textarea.getVisibility() == View.VISIBLE)
                                viewHolder.rl_Textarea.setVisibility(View.GONE);

                            if (viewHolder.rl_Text.getVisibility() == View.VISIBLE)
                                viewHolder.rl_Text.setVisibility(View.GONE);

                            if (viewHolder.rl_Label.getVisibility() == View.VISIBLE)
                                viewHolder.rl_Label.setVisibility(View.GONE);

                            if (viewHolder.rl_Checkbox.getVisibility() == View.VISIBLE)
                                viewHolder.rl_Checkbox.setVisibility(View.GONE);

                            if (viewHolder.rl_File.getVisibility() == View.VISIBLE)
                                viewHolder.rl_File.setVisibility(View.GONE);

                            if (viewHolder.rl_DateTime.getVisibility() == View.GONE)
                                viewHolder.rl_DateTime.setVisibility(View.VISIBLE);

                            if (!(form_locked.equals("0") || (form_locked.equals("1") && allow_edit_further_action))) {
                                viewHolder.et_DateTime.setFocusable(false);
                            }
                            viewHolder.et_DateTime.setEnabled(edit_block);

                            if (jsonObject_Content.has("question") && jsonObject_Content.get("question").toString().length() > 0) {
                                viewHolder.et_DateTime.setFloatingLabelText(jsonObject_Content.get("question").toString());
                                viewHolder.et_DateTime.setHint(jsonObject_Content.get("question").toString());
                            }

                            if (jsonObject_Content.has("value")) {
                                if (!jsonObject_Content.get("value").toString().equals("[]")) {
                                    if (!jsonObject_Content.getJSONObject("value").getString("item_value").equals("[]"))
                                        viewHolder.et_DateTime.setText(jsonObject_Content.getJSONObject("value").getString("item_value"));
                                }
                            }
                        } else if (jsonObject_Content.get("type").toString().toLowerCase().equals("textarea")) {
                            if (viewHolder.rl_Radio.getVisibility() == View.VISIBLE)
                                viewHolder.rl_Radio.setVisibility(View.GONE);

                            if (viewHolder.rl_DateTime.getVisibility() == View.VISIBLE)
                                viewHolder.rl_DateTime.setVisibility(View.GONE);

                            if (viewHolder.rl_Text.getVisibility() == View.VISIBLE)
                                viewHolder.rl_Text.setVisibility(View.GONE);

                            if (viewHolder.rl_Label.getVisibility() == View.VISIBLE)
                                viewHolder.rl_Label.setVisibility(View.GONE);

                            if (viewHolder.rl_Checkbox.getVisibility() == View.VISIBLE)
                                viewHolder.rl_Checkbox.setVisibility(View.GONE);

                            if (viewHolder.rl_File.getVisibility() == View.VISIBLE)
                                viewHolder.rl_File.setVisibility(View.GONE);

                            if (viewHolder.rl_Textarea.getVisibility() == View.GONE)
                                viewHolder.rl_Textarea.setVisibility(View.VISIBLE);

                            if (!(form_locked.equals("0") || (form_locked.equals("1") && allow_edit_further_action))) {
                                viewHolder.et_Textarea.setFocusable(false);
                            }

                            if (jsonObject_Content.has("question") && jsonObject_Content.get("question").toString().length() > 0) {
                                viewHolder.et_Textarea.setFloatingLabelText(jsonObject_Content.get("question").toString());
                                viewHolder.et_Textarea.setHint(jsonObject_Content.get("question").toString());
                            }

                            if (jsonObject_Content.has("value")) {
                                if (!jsonObject_Content.get("value").toString().equals("[]")) {
                                    if (!jsonObject_Content.getJSONObject("value").getString("item_value").equals("[]"))
                                        viewHolder.et_Textarea.setText(jsonObject_Content.getJSONObject("value").getString("item_value"));
                                }
                            }
                            // Each typed change is stored straight into the row, so submit reads
                            // the latest text without looking at the view.
                            viewHolder.et_Textarea.addTextChangedListener(new TextWatcher() {

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before,
                                                          int count) {

                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start,
                                                              int count, int after) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    try {
                                        JSONObject temp = valueObject(jsonObject_Content);
                                        temp.put("item_value", s.toString());

                                        jsonObject_Content.put("value", temp);
                                        jsonArray_Config.put(position, jsonObject_Content);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            viewHolder.et_Textarea.setEnabled(edit_block);
                        } else if (jsonObject_Content.get("type").toString().toLowerCase().equals("radio")) {
                            if (viewHolder.rl_Textarea.getVisibility() == View.VISIBLE)
                                viewHolder.rl_Textarea.setVisibility(View.GONE);

                            if (viewHolder.rl_DateTime.getVisibility() == View.VISIBLE)
                                viewHolder.rl_DateTime.setVisibility(View.GONE);

                            if (viewHolder.rl_Text.getVisibility() == View.VISIBLE)
                                viewHolder.rl_Text.setVisibility(View.GONE);

                            if (viewHolder.rl_Label.getVisibility() == View.VISIBLE)
                                viewHolder.rl_Label.setVisibility(View.GONE);

                            if (viewHolder.rl_Checkbox.getVisibility() == View.VISIBLE)
                                viewHolder.rl_Checkbox.setVisibility(View.GONE);

                            if (viewHolder.rl_File.getVisibility() == View.VISIBLE)
                                viewHolder.rl_File.setVisibility(View.GONE);

                            if (viewHolder.rl_Radio.getVisibility() == View.GONE)
                                viewHolder.rl_Radio.setVisibility(View.VISIBLE);

                            if (!(form_locked.equals("0") || (form_locked.equals("1") && allow_edit_further_action))) {
                                viewHolder.et_Radio.setFocusable(false);
                            }

                            viewHolder.et_Radio.setEnabled(edit_block);

                            if (jsonObject_Content.has("question") && jsonObject_Content.get("question").toString().length() > 0) {
                                viewHolder.et_Radio.setFloatingLabelText(jsonObject_Content.get("question").toString());
                                viewHolder.et_Radio.setHint(jsonObject_Content.get("question").toString());
                            }

                            if (jsonObject_Content.has("value")) {
                                if (!jsonObject_Content.get("value").toString().equals("[]")) {
                                    // Radio answers are stored as a one-element JSON array.
                                    // Removing the [" and "] wrappers shows ["Yes"] as Yes.
                                    if (!jsonObject_Content.getJSONObject("value").getString("item_value").equals("[]"))
                                        viewHolder.et_Radio.setText(jsonObject_Content.getJSONObject("value").getString("item_value").replace("[\"", "").replace("\"]", ""));
                                }
                            }
                        } else if (jsonObject_Content.get("type").toString().toLowerCase().equals("file")) {
                            if (viewHolder.rl_Radio.getVisibility() == View.VISIBLE)
                                viewHolder.rl_Radio.setVisibility(View.GONE);

                            if (viewHolder.rl_Textarea.getVisibility() == View.VISIBLE)
                                viewHolder.rl_Textarea.setVisibility(View.GONE);

                            if (viewHolder.rl_DateTime.getVisibility() == View.VISIBLE)
                                viewHolder.rl_DateTime.setVisibility(View.GONE);

                            if (viewHolder.rl_Text.getVisibility() == View.VISIBLE)
                                viewHolder.rl_Text.setVisibility(View.GONE);

                            if (viewHolder.rl_Label.getVisibility() == View.VISIBLE)
                                viewHolder.rl_Label.setVisibility(View.GONE);

                            if (viewHolder.rl_Checkbox.getVisibility() == View.VISIBLE)
                                viewHolder.rl_Checkbox.setVisibility(View.GONE);

                            if (viewHolder.rl_File.getVisibility() == View.GONE)
                                viewHolder.rl_File.setVisibility(View.VISIBLE);

                            if (jsonObject_Content.has("question") && jsonObject_Content.get("question").toString().length() > 0)
                                viewHolder.tv_File.setText(jsonObject_Content.get("question").toString());

                            // A stored answer is treated as an image address and downloaded into
                            // the row's image view.
                            if (jsonObject_Content.has("value")) {
                                if (!jsonObject_Content.get("value").toString().equals("[]")) {
                                    if (!jsonObject_Content.getJSONObject("value").getString("item_value").equals("[]")) {
                                        viewHolder.img_File.setVisibility(View.VISIBLE);
                                        mainDelegate.function.download_Image(Eform_Content_Activity.this, jsonObject_Content.getJSONObject("value").getString("item_value"), viewHolder.img_File, 0);
                                    }
                                }
                            }

                            // A newly captured photo in slot seq - 1 replaces the downloaded one
                            // on screen. The size check keeps a seq past the end of the list from
                            // reading out of range.
                            if (Bitmap_array.size() > Integer.parseInt(jsonObject_Content.get("seq").toString()) - 1 && Bitmap_array.get(Integer.parseInt(jsonObject_Content.get("seq").toString()) - 1) != null) {
                                new BitmapDrawable(getResources(), Bitmap_array.get(Integer.parseInt(jsonObject_Content.get("seq").toString()) - 1));
                                if (viewHolder.img_File != null) {
                                    viewHolder.img_File.setVisibility(View.VISIBLE);
                                    viewHolder.img_File.setImageBitmap(Bitmap_array.get(Integer.parseInt(jsonObject_Content.get("seq").toString()) - 1));
                                }
                            }
                        } else if (jsonObject_Content.get("type").toString().toLowerCase().equals("digital_signature")) {
                            if (viewHolder.rl_Radio.getVisibility() == View.VISIBLE)
                                viewHolder.rl_Radio.setVisibility(View.GONE);

                            if (viewHolder.rl_Textarea.getVisibility() == View.VISIBLE)
                                viewHolder.rl_Textarea.setVisibility(View.GONE);

                            if (viewHolder.rl_DateTime.getVisibility() == View.VISIBLE)
                                viewHolder.rl_DateTime.setVisibility(View.GONE);

                            if (viewHolder.rl_Text.getVisibility() == View.VISIBLE)
                                viewHolder.rl_Text.setVisibility(View.GONE);

                            if (viewHolder.rl_Label.getVisibility() == View.VISIBLE)
                                viewHolder.rl_Label.setVisibility(View.GONE);

                            if (viewHolder.rl_Checkbox.getVisibility() == View.VISIBLE)
                                viewHolder.rl_Checkbox.setVisibility(View.GONE);

                            if (viewHolder.rl_File.getVisibility() == View.VISIBLE)
                                viewHolder.rl_File.setVisibility(View.GONE);

                            // The signature panel is set up only when it starts hidden in the
                            // freshly inflated row.
                            if (viewHolder.rl_SignaturePad.getVisibility() == View.GONE) {
                                viewHolder.rl_SignaturePad.setVisibility(View.VISIBLE);
                                viewHolder.tv_ClickHere_Label.setVisibility(View.VISIBLE);
                                if (form_locked.equals("0") || (form_locked.equals("1") && allow_edit_further_action)) {
                                    viewHolder.rl_SignaturePad.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                Int_Current_pos = Integer.parseInt(jsonObject_Content.get("seq") + "") - 1;
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            mainDelegate.function.hideKeyboard(Eform_Content_Activity.this);
                                            if (viewHolder.img_Sign.getDrawable() != null) {
                                                // Opening the pad loads the row's current image, so
                                                // the signer continues from it. A row with no image
                                                // clears the pad and the pending signature.
                                                signature_pad.setSignatureBitmap(((BitmapDrawable) viewHolder.img_Sign.getDrawable()).getBitmap());
                                            } else if (signature_pad != null) {
                                                signature_pad.clear();
                                                sign_Bitmap = null;
                                            }
                                            rl_Sign.setVisibility(View.VISIBLE);
                                        }
                                    });
                                } else {
                                    viewHolder.rl_SignaturePad.setFocusable(false);
                                }

                                if (jsonObject_Content.has("question") && jsonObject_Content.get("question").toString().length() > 0) {
                                    viewHolder.tv_Sign.setText(jsonObject_Content.get("question").toString());
                                }

                                if (jsonObject_Content.has("value")) {
                                    if (!jsonObject_Content.get("value").toString().equals("[]")) {
                                        if (!jsonObject_Content.getJSONObject("value").getString("item_value").equals("[]")) {
                                            // A stored signature answer is an object whose "img"
                                            // is downloaded into the row and whose optional
                                            // "datetime" is shown beneath it.
                                            JSONObject jsonObject = new JSONObject(jsonObject_Content.getJSONObject("value").getString("item_value"));
                                            mainDelegate.function.download_Image(Eform_Content_Activity.this, jsonObject_Content.getJSONObject("value").getJSONObject("item_value").getString("img"), viewHolder.img_Sign, 0);
                                            viewHolder.tv_ClickHere_Label.setVisibility(View.GONE);
                                            if(jsonObject.has("datetime"))
                                                viewHolder.tv_sign_date.setText(jsonObject.getString("datetime"));
                                        }
                                    } else {
                                        // With the "[]" placeholder, the pending sign_Bitmap is
                                        // shown; it is null until a signature has been completed.
                                        bln_Sign = true;
                                        viewHolder.img_Sign.setImageBitmap(sign_Bitmap);
                                        viewHolder.tv_ClickHere_Label.setVisibility(View.GONE);

                                    }

                                    // A signature saved with Done in slot seq - 1 takes priority
                                    // over the downloaded image.
                                    if (Bitmap_array.size() > Integer.parseInt(jsonObject_Content.get("seq").toString()) - 1 && Bitmap_array.get(Integer.parseInt(jsonObject_Content.get("seq").toString()) - 1) != null) {
                                        new BitmapDrawable(getResources(), Bitmap_array.get(Integer.parseInt(jsonObject_Content.get("seq").toString()) - 1));
                                        if (viewHolder.img_Sign != null) {
                                            viewHolder.img_Sign.setImageBitmap(Bitmap_array.get(Integer.parseInt(jsonObject_Content.get("seq").toString()) - 1));
                                            viewHolder.tv_ClickHere_Label.setVisibility(View.GONE);
                                        }
                                    }
                                }

                                if (sign_data_array.size() < 0 && sign_data_array.get(Integer.parseInt(jsonObject_Content.get("seq").toString()) - 1) != null) {
                                    viewHolder.tv_sign_date.setText(sign_data_array.get(Integer.parseInt(jsonObject_Content.get("seq").toString()) - 1));
                                }
                            }
                        } else if (jsonObject_Content.get("type").toString().toLowerCase().equals("auto_user_name_resident")) {
                            if (viewHolder.rl_Radio.getVisibility() == View.VISIBLE)
                                viewHolder.rl_Radio.setVisibility(View.GONE);

                            if (viewHolder.rl_Textarea.getVisibility() == View.VISIBLE)
                                viewHolder.rl_Textarea.setVisibility(View.GONE);

                            if (viewHolder.rl_DateTime.getVisibility() == View.VISIBLE)
                                viewHolder.rl_DateTime.setVisibility(View.GONE);

                            if (viewHolder.rl_Text.getVisibility() == View.GONE)
                                viewHolder.rl_Text.setVisibility(View.VISIBLE);

                            if (viewHolder.rl_Label.getVisibility() == View.VISIBLE)
                                viewHolder.rl_Label.setVisibility(View.GONE);

                            if (viewHolder.rl_Checkbox.getVisibility() == View.VISIBLE)
                                viewHolder.rl_Checkbox.setVisibility(View.GONE);

                            if (viewHolder.rl_File.getVisibility() == View.VISIBLE)
                                viewHolder.rl_File.setVisibility(View.GONE);

                            if (viewHolder.rl_SignaturePad.getVisibility() == View.VISIBLE)
                                viewHolder.rl_SignaturePad.setVisibility(View.GONE);

                            if (jsonObject_Content.has("question") && jsonObject_Content.get("question").toString().length() > 0) {
                                viewHolder.et_Text.setFloatingLabelText(jsonObject_Content.get("question").toString());
                                viewHolder.et_Text.setHint(jsonObject_Content.get("question").toString());
                            }

                            if (jsonObject_Content.has("value")) {
                                if (!jsonObject_Content.get("value").toString().equals("[]")) {
                                    if (!jsonObject_Content.getJSONObject("value").getString("item_value").equals("[]"))
                                        viewHolder.et_Text.setText(jsonObject_Content.getJSONObject("value").getString("item_value"));
                                }

                                // The resident's own name from the login data always replaces the stored value
                                JSONObject jsonObject_Login = new JSONObject(mainDelegate.function.getData("MASTER_LOGIN"));
                                // MASTER_LOGIN is stored login JSON whose Data object carries
                                // full_name. This part runs only when the row has a "value" key.
                                JSONObject jsonObject = jsonObject_Login.getJSONObject("Data");

                                viewHolder.et_Text.setText(jsonObject.getString("full_name"));
                                JSONObject task = valueObject(jsonObject_Content);
                                task.put("item_value", jsonObject.getString("full_name"));
                                jsonObject_Content.put("value", task);
                                jsonArray_Config.put(position, jsonObject_Content);
                            }
                        } else if (jsonObject_Content.get("type").toString().toLowerCase().equals("auto_resident_id_no")) {
                            if (viewHolder.rl_Radio.getVisibility() == View.VISIBLE)
                                viewHolder.rl_Radio.setVisibility(View.GONE);

                            if (viewHolder.rl_Textarea.getVisibility() == View.VISIBLE)
                                viewHolder.rl_Textarea.setVisibility(View.GONE);

                            if (viewHolder.rl_DateTime.getVisibility() == View.VISIBLE)
                                viewHolder.rl_DateTime.setVisibility(View.GONE);

                            if (viewHolder.rl_Text.getVisibility() == View.GONE)
                                viewHolder.rl_Text.setVisibility(View.VISIBLE);

                            if (viewHolder.rl_Label.getVisibility() == View.VISIBLE)
                                viewHolder.rl_Label.setVisibility(View.GONE);

                            if (viewHolder.rl_Checkbox.getVisibility() == View.VISIBLE)
                                viewHolder.rl_Checkbox.setVisibility(View.GONE);

                            if (viewHolder.rl_File.getVisibility() == View.VISIBLE)
                                viewHolder.rl_File.setVisibility(View.GONE);

                            if (viewHolder.rl_SignaturePad.getVisibility() == View.VISIBLE)
                                viewHolder.rl_SignaturePad.setVisibility(View.GONE);

                            if (jsonObject_Content.has("question") && jsonObject_Content.get("question").toString().length() > 0) {
                                viewHolder.et_Text.setFloatingLabelText(jsonObject_Content.get("question").toString());
                                viewHolder.et_Text.setHint(jsonObject_Content.get("question").toString());
                            }

                            if (jsonObject_Content.has("value")) {
                                if (!jsonObject_Content.get("value").toString().equals("[]")) {
                                    if (!jsonObject_Content.getJSONObject("value").getString("item_value").equals("[]"))
                                        viewHolder.et_Text.setText(jsonObject_Content.getJSONObject("value").getString("item_value"));
                                }
                            }
                        }
                    } else {

                        if (viewHolder.rl_Radio.getVisibility() == View.VISIBLE)
                            viewHolder.rl_Radio.setVisibility(View.GONE);

                        if (viewHolder.rl_Textarea.getVisibility() == View.VISIBLE)
                            viewHolder.rl_Textarea.setVisibility(View.GONE);

                        if (viewHolder.rl_Text.getVisibility() == View.VISIBLE)
                            viewHolder.rl_Text.setVisibility(View.GONE);

                        if (viewHolder.rl_DateTime.getVisibility() == View.VISIBLE)
                            viewHolder.rl_DateTime.setVisibility(View.GONE);

                        if (viewHolder.rl_Checkbox.getVisibility() == View.VISIBLE)
                            viewHolder.rl_Checkbox.setVisibility(View.GONE);

                        if (viewHolder.rl_File.getVisibility() == View.VISIBLE)
                            viewHolder.rl_File.setVisibility(View.GONE);

                        if (viewHolder.rl_Label.getVisibility() == View.GONE)
                            viewHolder.rl_Label.setVisibility(View.VISIBLE);

                        if (jsonObject_Content.has("question") && jsonObject_Content.get("question").toString().length() > 0) {
                            // The question goes both to tv_Label as text and to wv_Label rendered
                            // as HTML on a transparent background. JavaScript is turned off, so
                            // scripts in the question do not run.
                            viewHolder.tv_Label.setText(jsonObject_Content.get("question").toString());

                            String htmlText = jsonObject_Content.get("question").toString();

                            viewHolder.wv_Label = (WebView) convertView.findViewById(R.id.wv_Label);
                            viewHolder.wv_Label.setBackgroundColor(Color.TRANSPARENT);
                            viewHolder.wv_Label.getSettings().setJavaScriptEnabled(false);
                            viewHolder.wv_Label.loadDataWithBaseURL(null, htmlText, "text/html", "utf-8", null);
                        }
                    }
                }

                // The dialog-opening listeners for radio, date and multi-select fields are
                // attached only to editable rows. Read-only rows still show their values, but
                // tapping them opens nothing.
                if (form_locked.equals("0") || (form_locked.equals("1") && allow_edit_further_action)) {
                    viewHolder.et_Radio.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {
                                // The choices become the dialog items. With no choices, items is
                                // null and the dialog shows only the title.
                                final CharSequence[] items;
                                if (jsonObject_Content.has("choices")) {
                                    JSONArray jsonArray_Temp = new JSONArray(jsonObject_Content.get("choices").toString());

                                    if (jsonArray_Temp.length() > 0) {
                                        items = new CharSequence[jsonArray_Temp.length()];

                                        for (int i = 0; i < jsonArray_Temp.length(); i++) {
                                            items[i] = jsonArray_Temp.get(i).toString();
                                        }
                                    } else {
                                        items = null;
                                    }
                                } else {
                                    items = null;
                                }

                                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(
                                        Eform_Content_Activity.this);

                                if (jsonObject_Content.has("question"))
                                    builder.setTitle(jsonObject_Content.get("question").toString());

                                builder.setSingleChoiceItems(items, -1,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // The picked choice is shown with the same [" and "]
                                                // stripping that is used when the row is drawn.
                                                viewHolder.et_Radio.setText(items[which].toString().replace("[\"", "").replace("\"]", ""));

                                                try {
                                                    JSONArray jsonArray_Temp = new JSONArray();
                                                    // The pick is stored as a one-element array so it is
                                                    // sent as a JSON array. Example: picking Yes stores
                                                    // ["Yes"] as item_value.
                                                    jsonArray_Temp.put(items[which].toString());

                                                    JSONObject temp = valueObject(jsonObject_Content);
                                                    temp.put("item_value", jsonArray_Temp);

                                                    jsonObject_Content.put("value", temp);
                                                    jsonArray_Config.put(position, jsonObject_Content);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                builder.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    viewHolder.et_DateTime.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mainDelegate.function.hideKeyboard(Eform_Content_Activity.this);
                            // The picker opens on today's date from the device calendar.
                            final Calendar cal = Calendar.getInstance();
                            int mYear = cal.get(Calendar.YEAR);
                            int mMonth = cal.get(Calendar.MONTH);
                            int mDay = cal.get(Calendar.DAY_OF_MONTH);

                            // date picker dialog
                            DatePickerDialog dateDialog = new DatePickerDialog(Eform_Content_Activity.this, R.style.my_dialog_theme, new DatePickerDialog.OnDateSetListener() {
                                        // Calendar months run from 0, so monthOfYear is raised by
                                        // one, and the text reads day/month/year with no zero
                                        // padding. Example: dayOfMonth 5 and monthOfYear 2 give
                                        // "5/3/" followed by the year.
                                        @Override
                                        public void onDateSet(DatePicker view, int year,
                                                              int monthOfYear, int dayOfMonth) {
                                            // set day of month , month and year value in the edit text
                                            viewHolder.et_DateTime.setText(dayOfMonth + "/"
                                                    + (monthOfYear + 1) + "/" + year);
                                        }
                                    }, mYear, mMonth, mDay);
                            dateDialog.setTitle("Select Date");
                            dateDialog.show();
                        }
                    });

                    // The picked date reaches the row only through this watcher, because onDateSet
                    // only sets the text.
                    viewHolder.et_DateTime.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before,
                                                  int count) {

                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            try {
                                JSONObject temp = valueObject(jsonObject_Content);
                                temp.put("item_value", s.toString());

                                jsonObject_Content.put("value", temp);
                                jsonArray_Config.put(position, jsonObject_Content);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // Opens a multi-select list of the row's choices and keeps the selection in
                    // the row when the dialog reports it.
                    viewHolder.et_Checkbox.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {
                                if (jsonObject_Content.has("choices")) {
                                    JSONArray jsonArray_Temp = new JSONArray(jsonObject_Content.get("choices").toString());
                                    ArrayChoice.clear();

                                    for (int i = 0; i < jsonArray_Temp.length(); i++) {
                                        ArrayChoice.add(jsonArray_Temp.get(i).toString());
                                    }

                                    String title = "";

                                    if (jsonObject_Content.has("question"))
                                        title = jsonObject_Content.get("question").toString();

                                    new MaterialDialog.Builder(Eform_Content_Activity.this).title(title)
                                            .items(ArrayChoice)
                                            .itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {

                                                @Override
                                                public boolean onSelection(MaterialDialog dialog,
                                                                           Integer[] which, CharSequence[] text) {
                                                    try {
                                                        String temp_string = "";

                                                        // Picked choices are joined with ", " for the field
                                                        // and with ":-:" for storage. Example: picking A and
                                                        // C shows "A, C" and stores "A:-:C".
                                                        if(which.length > 0)
                                                            for(int i = 0; i < which.length; i++) {
                                                                if(temp_string.equals("")) {
                                                                    temp_string = ArrayChoice.get(which[i]).toString();
                                                                } else {
                                                                    temp_string += ", " + ArrayChoice.get(which[i]).toString();
                                                                }
                                                            }

                                                        // Stored with ":-:" separators, split into an array on submit
                                                        JSONObject temp = valueObject(jsonObject_Content);
                                                        temp.put("item_value", temp_string.replaceAll(", ", ":-:"));

                                                        jsonObject_Content.put("value", temp);
                                                        jsonArray_Config.put(position, jsonObject_Content);

                                                        viewHolder.et_Checkbox.setText(temp_string);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                    // Returning true lets the dialog accept the
                                                    // selection.
                                                    return true;
                                                }
                                            })
                                            .positiveText("Choose")
                                            .show()
                                            .setSelectedIndex(1);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                // Attached to every row's et_Text, whatever its type. Only text-like rows show
                // that field, so only their typing changes the stored answer.
                viewHolder.et_Text.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before,
                                              int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        try {
                            JSONObject temp = valueObject(jsonObject_Content);
                            temp.put("item_value", s.toString());

                            jsonObject_Content.put("value", temp);
                            jsonArray_Config.put(position, jsonObject_Content);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Checking stores "1" and unchecking stores "0", matching the values read when the
                // row is drawn.
                viewHolder.cb_Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try {
                            if (isChecked) {
                                JSONObject temp = valueObject(jsonObject_Content);
                                temp.put("item_value", "1");
                                jsonObject_Content.put("value", temp);
                            } else {
                                JSONObject temp = valueObject(jsonObject_Content);
                                temp.put("item_value", "0");
                                jsonObject_Content.put("value", temp);
                            }
                            jsonArray_Config.put(position, jsonObject_Content);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                viewHolder.et_Checkbox.setEnabled(edit_block);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Takes the row's image as file_Bitmap whenever its image view holds a drawable, so
            // the last drawn row with an image decides the value.
            if (viewHolder.img_File.getDrawable() != null) {
                file_Bitmap = ((BitmapDrawable) viewHolder.img_File.getDrawable())
                        .getBitmap();
            }

            return convertView;
        }

        /**
         * Views of one row, looked up once per getView call.
         */
        public class ViewHolder {
            RelativeLayout rl_Text, rl_Checkbox, rl_Label, rl_DateTime, rl_Textarea, rl_Radio, rl_File, rl_SignaturePad;
            ImageView img_File, img_Sign;
            Button btn_File;
            MaterialEditText et_Text, et_Checkbox, et_DateTime, et_Textarea, et_Radio;
            CheckBox cb_Check;
            TextView tv_Content, tv_File, tv_cbText, tv_Label, tv_ClickHere_Label;
            WebView wv_Label;
            TextView tv_Sign, tv_sign_date;
        }

    }

    /**
     * The back key goes through Exit_Activity, so it gets the same slide-out animation as the back
     * arrow. Other keys return false, unhandled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            Exit_Activity();
            return true;
        }
        return false;
    }

    /**
     * Finishes the screen and replaces the default close animation with a slide to the right.
     */
    private void Exit_Activity() {
        this.finish();
        this.overridePendingTransition(R.anim.slideright_in,
                R.anim.slideright_out);
    }

    /**
     * The answer object of a field. A field with no answer yet ("[]") gets a new empty object.
     */
    private JSONObject valueObject(JSONObject jsonObject_Content) {
        // When a value object exists, the returned object is the one stored in the row, so
        // item_value written by a caller lands in the row at once. Callers still put it under
        // "value" to cover the new-object case.
        JSONObject value = jsonObject_Content.optJSONObject("value");
        return value != null ? value : new JSONObject();
    }

    /**
     * Filled and trimmed by requestUpdate on its worker thread just before the upload.
     */
    private Bitmap[] bitmapArray = null;
    private int file_pos, sign_pos;
    private int[] bitmap_pos_Array = null;

    /**
     * Receives both image sources: request 2 is the gallery pick and request 0 is the camera shot.
     * Either way the bitmap lands in slot Int_Current_pos, and the list is redrawn so the row
     * shows it. A cancelled pick leaves everything as it was.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 2 && resultCode == RESULT_OK) {
            if (data != null && data.getData() != null) {
                try {
                    Uri selectedImage = data.getData();
                    String[] filePath = {MediaStore.Images.Media.DATA};

                    // The file path from the DATA column is used only to read the photo's
                    // orientation, which is then passed with the bitmap to choose_ResizeBitmap.
                    Cursor c = getContentResolver().query(selectedImage, filePath, null, null, null);
                    c.moveToFirst();

                    String fPath = c.getString(c.getColumnIndex(filePath[0]));

                    c.close();

                    int orientation = mainDelegate.getCameraPhotoOrientation(this, selectedImage, fPath);

                    file_Bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);

                    if (file_Bitmap == null)
                        return;

                    file_Bitmap = mainDelegate.choose_ResizeBitmap(file_Bitmap, file_Bitmap.getWidth(), file_Bitmap.getHeight(), orientation);

                    // Puts the photo in its row's slot. Example: four visible rows and a photo for
                    // seq 3 give Int_Current_pos 2; the list has four slots, so slot 2 is replaced
                    // and its position becomes "2". A list whose size equals the index gets the
                    // photo appended, and a shorter list is padded with nulls first.
                    if (Bitmap_array.size() < Int_Current_pos) {
                        for (int i = Bitmap_array.size(); i <= Int_Current_pos; i++) {
                            Bitmap_array.add(i, null);
                            Bitmap_pos_array.add(i, null);
                            Bitmap_change.add(i, false);
                        }

                        for (int i = Bitmap_pos_array.size(); i <= Int_Current_pos; i++) {
                            Bitmap_pos_array.add(i, null);
                        }

                        Bitmap_array.add(Int_Current_pos, file_Bitmap);
                        Bitmap_pos_array.add(Int_Current_pos, Int_Current_pos + "");
                        Bitmap_change.add(Int_Current_pos, true);
                    } else {
                        if (Bitmap_array.size() > Int_Current_pos) {
                            Bitmap_array.set(Int_Current_pos, file_Bitmap);
                            Bitmap_pos_array.set(Int_Current_pos, Int_Current_pos + "");
                            Bitmap_change.add(Int_Current_pos, true);
                        } else {
                            Bitmap_array.add(Int_Current_pos, file_Bitmap);
                            Bitmap_pos_array.add(Int_Current_pos, Int_Current_pos + "");
                            Bitmap_change.add(Int_Current_pos, true);
                        }
                    }

                    if (mAdapter != null)
                        mAdapter.notifyDataSetChanged();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 0 && resultCode == RESULT_OK) {
            try {
                // After the activity is recreated FILE_PATH is empty, so the folder and name
                // stored by startCamera are read back.
                if (FILE_PATH.equals("")) {
                    FILE_PATH = mainDelegate.function.getData("TMP_FILEPATH");
                    strName = mainDelegate.function.getData("TMP_NAME");
                }

                // handleImage loads the saved shot from FILE_PATH and strName, with
                // img_File_Master as its image view.
                file_Bitmap = mainDelegate.handleImage(FILE_PATH, strName, img_File_Master);

                if (Bitmap_array != null && Bitmap_array.size() < Int_Current_pos) {
                    for (int i = Bitmap_array.size(); i <= Int_Current_pos; i++) {
                        if (Bitmap_array.size() >= i)
                            Bitmap_array.add(i, null);
                    }

                    for (int i = Bitmap_pos_array.size(); i <= Int_Current_pos; i++) {
                        if (Bitmap_array.size() >= i)
                            Bitmap_pos_array.add(i, null);
                    }

                    Bitmap_array.add(Int_Current_pos, file_Bitmap);
                    Bitmap_pos_array.add(Int_Current_pos, Int_Current_pos + "");
                } else {
                    if (Bitmap_array.size() > Int_Current_pos) {
                        Bitmap_array.set(Int_Current_pos, file_Bitmap);
                        Bitmap_pos_array.set(Int_Current_pos, Int_Current_pos + "");
                    } else {
                        Bitmap_array.add(Int_Current_pos, file_Bitmap);
                        Bitmap_pos_array.add(Int_Current_pos, Int_Current_pos + "");
                    }
                }

                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_Back:
                Exit_Activity();
                break;
            // Submit requires the update right on the EFORM_SUB_MGMT module. Without it, only the
            // block message is shown.
            case R.id.btn_Submit:
                if (mainDelegate.ResidentACLsChecking(this, "EFORM_SUB_MGMT", "update")) {
                    jsonArray_Data = new JSONArray();

                    try {
                        if (jsonArray_Config != null && jsonArray_Config.length() > 0) {
                            boolean temp = true;

                            for (int i = 0; i < jsonArray_Config.length(); i++) {
                                // Builds one answer per visible row at the same index, so the
                                // answers line up with jsonArray_Mandatory and with the image
                                // positions.
                                JSONObject jsonObject_Content = new JSONObject(jsonArray_Config.getJSONObject(i).toString());

                                if (jsonObject_Content.has("type") && !jsonObject_Content.get("type").toString().equals("label") && jsonObject_Content.has("rules")) {
                                    if (jsonObject_Content.get("rules").toString().equals("non_official") && jsonObject_Content.has("required") && jsonObject_Content.get("required").toString().toLowerCase().equals("yes")) {
                                        if (jsonObject_Content.has("value")) {
                                            if (!jsonObject_Content.get("type").toString().toLowerCase().equals("digital_signature") && !jsonObject_Content.get("type").toString().toLowerCase().equals("file") && !jsonObject_Content.get("type").toString().toLowerCase().equals("image") && !jsonObject_Content.get("type").toString().toLowerCase().equals("user_name_management")) {
                                                if (jsonObject_Content.get("value").toString().equals("[]") && jsonObject_Content.get("value").toString().length() == 0) {
                                                    temp = false;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }

                                if (jsonObject_Content.has("value")) {
                                    if (!jsonObject_Content.get("value").toString().equals("[]")) {
                                        // A radio answer is put as the stored JSON array, or as ""
                                        // when it is the "[]" placeholder.
                                        if (jsonObject_Content.get("type").toString().toLowerCase().equals("radio")) {
                                            if (!jsonObject_Content.getJSONObject("value").getString("item_value").equals("[]")) {
                                                jsonArray_Data.put(i, jsonObject_Content.getJSONObject("value").get("item_value"));
                                            } else {
                                                jsonArray_Data.put(i, "");
                                            }
                                        } else if (jsonObject_Content.get("type").toString().toLowerCase().equals("digital_signature") || jsonObject_Content.get("type").toString().toLowerCase().equals("file") || jsonObject_Content.get("type").toString().toLowerCase().equals("image")) {
                                            if (jsonObject_Content.has("value")) {
                                                // Image-type rows always get "" in the details,
                                                // whether the value is an object or empty text. The
                                                // bitmap itself travels in the multipart upload.
                                                if (jsonObject_Content.getString("value").equals("[]") || jsonObject_Content.getString("value").equals("")) {
                                                    jsonArray_Data.put(i, jsonObject_Content.getString("value"));
                                                } else {
                                                    jsonArray_Data.put(i, "");
                                                }
                                            } else
                                                jsonArray_Data.put(i, jsonObject_Content.getString("value"));
                                        } else {
                                            if (!jsonObject_Content.getJSONObject("value").getString("item_value").equals("[]")) {
                                                // A value that contains "[" is sent as stored, so a
                                                // JSON object or array stays JSON and typed text
                                                // stays text. Anything else is sent as plain text.
                                                if (jsonObject_Content.getJSONObject("value").getString("item_value").contains("[")) {
                                                    if (jsonObject_Content.getJSONObject("value").getString("item_value").substring(0, 1).equals("{"))
                                                        jsonArray_Data.put(i, jsonObject_Content.getJSONObject("value").get("item_value"));
                                                    else
                                                        jsonArray_Data.put(i, jsonObject_Content.getJSONObject("value").get("item_value"));
                                                } else
                                                    jsonArray_Data.put(i, jsonObject_Content.getJSONObject("value").getString("item_value"));
                                            } else {
                                                jsonArray_Data.put(i, "");
                                            }
                                        }
                                    } else {
                                        // A row whose value is "[]", or that has no value key,
                                        // gets "" so the indexes stay aligned.
                                        jsonArray_Data.put(i, "");
                                    }
                                } else {
                                    jsonArray_Data.put(i, "");
                                }
                            }

                            // An empty entry in jsonArray_Data at any index listed in
                            // jsonArray_Mandatory blocks the submit. Those indexes were recorded
                            // in init as visible row numbers.
                            if (jsonArray_Mandatory != null && jsonArray_Mandatory.length() > 0) {
                                for (int i = 0; i < jsonArray_Mandatory.length(); i++) {
                                    // Example: a required text in visible row 0 left empty gives
                                    // jsonArray_Data entry 0 as "", so the alert is shown and
                                    // nothing is sent.
                                    if (jsonArray_Data.get(jsonArray_Mandatory.getInt(i)).toString().length() == 0) {
                                        temp = false;
                                        break;
                                    }
                                }
                            }

                            // ":-:"-joined multi-select answers are turned into JSON arrays only
                            // after validation passes. Example: "A:-:C" becomes ["A","C"].
                            if (temp) {
                                if (jsonArray_Data.length() > 0) {
                                    for (int i = 0; i < jsonArray_Data.length(); i++) {
                                        if (jsonArray_Data.get(i).toString().contains(":-:")) {
                                            JSONArray jsonArray_Temp = new JSONArray();
                                            String[] temo_string = mainDelegate.function.Split(jsonArray_Data.get(i).toString(), ":-:");

                                            if (temo_string.length > 0) {
                                                for (int j = 0; j < temo_string.length; j++)
                                                    jsonArray_Temp.put(temo_string[j]);

                                                jsonArray_Data.put(i, jsonArray_Temp);
                                            }
                                        }
                                    }
                                }

                                // Without a connection, the shared no-connection message is shown
                                // and nothing is sent. Otherwise the progress dialog opens and the
                                // poller starts before the request thread, so the token added by
                                // requestUpdate is polled as soon as it appears.
                                if (mainDelegate.function.isConnect(Eform_Content_Activity.this)) {
                                    pDialog = new ProgressDialog(Eform_Content_Activity.this);
                                    pDialog.setMessage("Please wait...");
                                    pDialog.setCancelable(false);
                                    pDialog.show();

                                    if (handler == null)
                                        handler = new Handler();

                                    bln_KillHandler = false;
                                    handler.post(NetworkUpdate);
                                    requestUpdate(jsonArray_Data);
                                } else {
                                    mainDelegate.function.noConnection(Eform_Content_Activity.this, 2);
                                }
                            } else {
                                // Shown when a required answer is empty. The answers stay in the
                                // rows, so the user can complete them and submit again.
                                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(Eform_Content_Activity.this);
                                builder.setTitle("Alert");
                                builder.setCancelable(false);
                                builder.setMessage("Please fill in all the required field(s).");
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    mainDelegate.alertDialog1(Eform_Content_Activity.this, "Alert",  getString(R.string.block), "OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
                break;
            // Closes the signature overlay without saving. The pad keeps its strokes until the
            // next row opens it.
            case R.id.img_Back_Sign:
                rl_Sign.setVisibility(View.GONE);
                break;
            case R.id.btn_Clear:
                // Clears the pad and drops the pending signature, so a later Done with a new
                // stroke saves only the new drawing.
                if (signature_pad != null) {
                    signature_pad.clear();
                    sign_Bitmap = null;
                }
                break;
            case R.id.btn_Done:
                try {
                    if (signature_pad != null) {
                        // No stroke since the last clear means nothing to save, so the overlay
                        // closes and the row keeps its previous image.
                        if(!bln_Signed) {
                            rl_Sign.setVisibility(View.GONE);
                            return;
                        }

                        sign_Bitmap = signature_pad.getSignatureBitmap();
                        new BitmapDrawable(getResources(), sign_Bitmap);

                        // A slot index beyond the lists first pads all four lists up to it.
                        // Example: lists of size 2 and Int_Current_pos 4 are padded to size 5,
                        // then slot 4 receives the signature and position "4".
                        if (Bitmap_array.size() < Int_Current_pos) {
                            Log.d("FORM_ZR", Bitmap_array.size() + "<" + Int_Current_pos);
                            Log.d("FORM_ZR", "Bitmap_array: " + Bitmap_array.size());
                            Log.d("FORM_ZR", "Bitmap_pos_array: " + Bitmap_pos_array.size());
                            Log.d("FORM_ZR", "Bitmap_change: " + Bitmap_change.size());
                            Log.d("FORM_ZR", "sign_data_array: " + sign_data_array.size());
                            while (Bitmap_array.size() <= Int_Current_pos)
                                Bitmap_array.add(null);
                            while (Bitmap_pos_array.size() <= Int_Current_pos)
                                Bitmap_pos_array.add(null);
                            while (Bitmap_change.size() <= Int_Current_pos)
                                Bitmap_change.add(false);
                            while (sign_data_array.size() <= Int_Current_pos)
                                sign_data_array.add(null);
                            Bitmap_array.set(Int_Current_pos, sign_Bitmap);
                            Bitmap_pos_array.set(Int_Current_pos, Int_Current_pos + "");
                            Bitmap_change.set(Int_Current_pos, true);
                            // sign_data is refreshed only at the end of this branch, so the text
                            // stored here is the one from the previous Done, or "" for the first.
                            sign_data_array.set(Int_Current_pos, sign_data);
                        } else {
                            if (Bitmap_array.size() > Int_Current_pos) {
                                Bitmap_array.set(Int_Current_pos, sign_Bitmap);
                                Bitmap_pos_array.set(Int_Current_pos, Int_Current_pos + "");
                                Bitmap_change.add(Int_Current_pos, true);
                            } else {
                                Bitmap_array.add(Int_Current_pos, sign_Bitmap);
                                Bitmap_pos_array.add(Int_Current_pos, Int_Current_pos + "");
                                Bitmap_change.add(Int_Current_pos, true);
                            }
                        }

                        bln_Sign = true;

                        // Redrawing makes the signature row read its bitmap from slot seq - 1 and
                        // hide the click-here label.
                        mAdapter.notifyDataSetChanged();

                        rl_Sign.setVisibility(View.GONE);

                        // Stores the time of this signature in the device's default date and time
                        // format.
                        sign_data = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Offers the camera or the gallery for the row recorded in Int_Current_pos. The camera needs
     * the runtime permission; without it, the permission is requested with code 1, and
     * onRequestPermissionsResult starts the camera once it is granted. The gallery pick returns
     * with request code 2.
     */
    private void ActionSheetDialogNoTitle() {
        final String[] stringItems = {"Take new photo", "Select from gallery"};
        final ActionSheetDialog dialog = new ActionSheetDialog(this, stringItems, null);
        dialog.cancelText("Cancel");
        dialog.isTitleShow(false).show();

        dialog.setOnOperItemClickL(new OnOperItemClickL() {
            @Override
            public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                if (position == 0) {
                    if (!getCameraPermission(getApplication())) {
                        // The poller is restarted here too. With no pending token, its runs only
                        // post themselves again.
                        bln_KillHandler = false;
                        if (handler == null)
                            handler = new Handler();
                        handler.post(NetworkUpdate);
                        request_CameraPermission(Eform_Content_Activity.this, 1);
                    } else {
                        startCamera();
                    }
                } else if (position == 1) {
                    Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    i.setType("image/*");
                    startActivityForResult(Intent.createChooser(i, "Select Image"), 2);
                }
            }
        });
    }

    /**
     * True only for a non-null context that holds the CAMERA permission.
     */
    public boolean getCameraPermission(Context context) {
        return context != null && ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for CAMERA with the given request code; a null activity does nothing.
     */
    public void request_CameraPermission(Activity activity, int CONSTANT) {
        if (activity != null) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, CONSTANT);
        }
    }

    /**
     * Formatted time of the latest completed signature; it is "" until the first.
     */
    private String sign_data = "";

    /**
     * Prepares an output file in the app's external pictures folder and asks a camera app to write
     * the shot there. The name is the current time to the minute plus .jpg, so two shots in the
     * same minute use the same file name. The folder and name are saved to storage before
     * launching, because the result may reach a recreated activity. Nothing launches when no app
     * handles the capture intent.
     */
    private void startCamera() {
        try {
            File file = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            String filePath = file.getAbsolutePath();
            File fileFolder = new File(filePath);
            fileFolder.mkdirs();

            FILE_PATH = fileFolder.getAbsolutePath();
            strName = mainDelegate.function.getCurrentDate("yyyyMMdd_HHmm") + ".jpg";
            photopath = strName;

            mainDelegate.function.updateData("TMP_FILEPATH", FILE_PATH);
            mainDelegate.function.updateData("TMP_NAME", strName);

            // FileProvider turns the file into a content URI that can be handed to the camera app
            // as EXTRA_OUTPUT.
            imageUri = FileProvider.getUriForFile(Eform_Content_Activity.this, "com.galvitia.skyworld.provider", new File(FILE_PATH, strName));

            final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a granted first result starts the camera. A denial leaves the row without a photo and
     * shows nothing.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        // Camera permission is requested with code 1
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            }
        }
    }
}
