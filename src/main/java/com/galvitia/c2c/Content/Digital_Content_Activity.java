/*
 * Shows a form described by a JSON config array passed in the Intent. The user fills its text,
 * date, textarea, radio, checkbox, photo and signature fields in a ListView, and the answers, with
 * any captured images, are posted to the UPDATE_DIGITAL endpoint. init keeps the full config in
 * jsonArray_Config_t, shows only entries whose rules are non_official through jsonArray_Config,
 * and sets aside appear_only_in_edit_page entries by index in office_position and office_value.
 * FormAdapter's listeners write each edit back into jsonArray_Config at the row position, while
 * camera, gallery and signature-pad results land in Bitmap_array at the row held in
 * Int_Current_pos. On submit the edits are merged back into the full config, required fields are
 * checked and jsonArray_Data is built. requestUpdate then posts it on a worker thread under a
 * network token, and NetworkUpdate polls that token every second on the main thread and hands the
 * reply to processResponse.
 */
package com.galvitia.c2c.Content;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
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
import java.util.Calendar;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Digital_Content_Activity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Tokens of requests still awaiting a reply. requestUpdate adds one from its worker thread,
     * and NetworkUpdate removes it on the main thread once a reply or an error arrives. Vector's
     * methods are synchronized, so both threads can use it.
     */
    private Vector vctNetworkToken;
    /**
     * Created in onCreate on the main thread, so NetworkUpdate, posted through it, runs there and
     * may touch views and dialogs.
     */
    private Handler handler = null;
    /**
     * Shown by the submit button, and dismissed either by NetworkUpdate on an error or by
     * processResponse on any reply.
     */
    private ProgressDialog pDialog = null;
    /**
     * After init this holds only the entries whose rules are non_official, in config order.
     * FormAdapter's row positions index into it, and every edit listener replaces the entry at its
     * row here.
     */
    private JSONArray jsonArray_Config = null;
    /**
     * The full config as received, with every rule kind. Submit copies the edited shown entries
     * back into it before building the request.
     */
    private JSONArray jsonArray_Config_t = null;
    /**
     * Answers sent as details, one per index of the full config. It is created once in init, and
     * each submit overwrites its entries by index.
     */
    private JSONArray jsonArray_Data;
    private FormAdapter mAdapter = null;

    private LinearLayout ll_noInternet;
    private AppDelegate mainDelegate;
    private RelativeLayout rl_TopBar,rl_Sign;
    private ImageView img_Back, img_Back_Sign,img_File_Master;
    private Button btn_Clear,btn_Done,btn_submit;
    private ListView list_Content;
    /**
     * Filled by requestUpdate: the images to upload and, at the same index, the full-config index
     * each belongs to, as a string.
     */
    private Bitmap[] bitmapArray;
    private String[] bitmap_pos_Array;
    /**
     * file_Bitmap is reassigned in several places: the file image of the last row built, the
     * latest camera or gallery result, and the single image of a one-image upload. sign_Bitmap is
     * the pad result from the most recent Done, whatever row that was for.
     */
    private Bitmap file_Bitmap= null,sign_Bitmap= null;
    /**
     * Parallel lists holding the full-config index and raw value of each entry whose rule is
     * appear_only_in_edit_page. Those entries are never shown; requestUpdate writes their values
     * back into details at the same indices.
     */
    private ArrayList<Integer> office_position = null;
    private ArrayList<String> office_value = null;
    /**
     * Choice texts of the multi-choice dialog now open. The list is cleared and refilled on each
     * open and read back by index when the selection returns.
     */
    private ArrayList<String> ArrayChoice = null;
    /**
     * strFrom_ID holds the property_unit_id extra and ID holds the id extra; both are sent with
     * the update.
     */
    private String strFrom_ID = "", strProperty_ID = "",strFormID="",ID="",sign_data="";
    private String form_locked,show_further_action;
    /**
     * edit_block is true only when the EDIT extra is YES. It enables the input fields, the file
     * buttons and the submit button.
     */
    private boolean allow_edit_further_action,edit_block =true;
    /**
     * Config index of the last file entry and the last signature entry seen by init. requestUpdate
     * overwrites file_pos for a single-image upload.
     */
    private int file_pos,sign_pos;
    private SignaturePad signature_pad;
    private boolean chgbitmap=false;
    /**
     * Full-config indices, as strings and in config order, of every file and digital_signature
     * entry that is not held back. requestUpdate pairs the uploaded images with them.
     */
    private ArrayList<String> files_pos =null,signs_pos =null;
    /**
     * Images keyed by adapter row position, with null where a row has none. Rows below a filled
     * index are padded with nulls.
     */
    private ArrayList<Bitmap> Bitmap_array = null;
    /**
     * True at a row once the user has set its image through the camera, gallery or signature pad,
     * so getView no longer replaces that image with the downloaded one.
     */
    private ArrayList<Boolean> Bitmap_change = null;
    /**
     * Timestamp text for each row signed on the pad. getView shows it in place of the server
     * datetime.
     */
    private ArrayList<String> sign_data_array =null;
    /**
     * Row whose file button or signature area was tapped last. Camera, gallery and pad results are
     * stored at this index, so it must be set before any of them starts.
     */
    private int Int_Current_pos =0;
    /**
     * Set to stop NetworkUpdate: its next run returns without posting itself again. Submit clears
     * it before starting the poll.
     */
    private boolean bln_KillHandler = false;
    /**
     * Camera output folder and file name. They are also saved through updateData so
     * onActivityResult can recover them when these fields start empty again.
     */
    private String FILE_PATH = "";
    private String strfileName = "";

    /**
     * Registers this activity as the delegate's current one before init, which reads the Intent
     * and builds the list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.digital_content_activity);

        mainDelegate = (AppDelegate) getApplication();
        mainDelegate.activity = this;
        vctNetworkToken = new Vector();
        // Created here on the main thread, so the runnables posted through it run on the main
        // looper.
        handler = new Handler();
        init();
    }

    /**
     * Only looks up the no-internet layout; nothing here reloads the form.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ll_noInternet = findViewById(R.id.ll_noInternet);
    }

    /**
     * Reads the form's extras and splits the config. For a config [A non_official, B
     * appear_only_in_edit_page, C non_official], office_position becomes [1] with B's value,
     * jsonArray_Config becomes [A, C], and jsonArray_Config_t keeps all three. An entry without
     * rules, type or the needed value throws, and the catch below skips the rest, so no adapter is
     * set.
     */
    private void init()
    {
        sign_data_array = new ArrayList<>();
        Bitmap_change = new ArrayList<>();
        Bitmap_array = new ArrayList<>();
        files_pos = new  ArrayList<>();
        signs_pos = new  ArrayList<>();
        office_position = new ArrayList<>();
        office_value = new ArrayList<>();
        jsonArray_Data = new JSONArray();
        ArrayChoice =new ArrayList<>();
        signature_pad = findViewById(R.id.signature_pad);
        rl_TopBar = findViewById(R.id.rl_TopBar);
        rl_TopBar.setOnClickListener(this);

        rl_Sign = findViewById(R.id.rl_Sign);
        img_Back_Sign = findViewById(R.id.img_Back_Sign);
        img_Back_Sign.setOnClickListener(this);

        btn_submit = findViewById(R.id.btn_Submit);
        btn_submit.setOnClickListener(this);

        img_Back = findViewById(R.id.img_Back);


        // Apps other than COMMUDESK use the dark back icon on both the form and the signature
        // screen.
        if (!mainDelegate.APP.equals("COMMUDESK")) {
            img_Back_Sign.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
            img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
        }

        img_Back.setOnClickListener(this);


        btn_Clear = findViewById(R.id.btn_Clear);
        btn_Clear.setOnClickListener(this);
        btn_Done = findViewById(R.id.btn_Done);
        btn_Done.setOnClickListener(this);

        list_Content = findViewById(R.id.list_Content);
        Intent mIntent = getIntent();
        if (mIntent != null)
        {
            try
            {
                // The CONFIG extra must be a JSON array string; any other text throws here and
                // ends init in the catch.
                jsonArray_Config = new JSONArray(mIntent.getStringExtra("CONFIG").toString());
                JSONArray temp = new JSONArray();
                // Each of these extras must be present: getStringExtra returns null for a missing
                // key, and the toString or equals call on it then throws.
                show_further_action = mIntent.getStringExtra("show_further_action").toString();
                allow_edit_further_action = mIntent.getBooleanExtra("allow_edit_further_action",false);
                form_locked = mIntent.getStringExtra("form_locked").toString();
                strProperty_ID = mIntent.getStringExtra("PROPERTY_ID").toString();
                strFormID = mIntent.getStringExtra("FORM_ID").toString();
                strFrom_ID =  mIntent.getStringExtra("property_unit_id").toString();
                ID = mIntent.getStringExtra("id").toString();
                edit_block = mIntent.getStringExtra("EDIT").equals("YES");
                Log.d("FORM_ZR",
                        "show_further_action="+show_further_action+
                                "form_locked= " + form_locked+
                                "allow_edit_further_action="+allow_edit_further_action);
                Log.d("FORM_ZR","full"+ jsonArray_Config.toString());
                // The submit button stays visible but disabled when EDIT is not YES. It is removed
                // when the form is locked ("1") and further edits are not allowed.
                btn_submit.setEnabled(edit_block);
                if ((!allow_edit_further_action) && form_locked.equals("1"))
                    btn_submit.setVisibility(View.GONE);
                for (int j=0;j<jsonArray_Config.length();j++)
                {

                    // A copy of the entry, used only to read its type.
                    JSONObject jsonObject_Temp = new JSONObject(jsonArray_Config.getJSONObject(j).toString());

                    // Only entries whose rule is appear_only_in_edit_page pass this test, since
                    // that value already fails the non_official check. They are held back by index
                    // and value and never shown.
                    if (!jsonArray_Config.getJSONObject(j).getString("rules").equals("non_official")
                            && jsonArray_Config.getJSONObject(j).getString("rules").equals("appear_only_in_edit_page")) {
                        office_position.add(j);
                        office_value.add(jsonArray_Config.getJSONObject(j).getString("value"));
                    } else {
                        // File and signature indices are recorded for every entry that reaches
                        // here, whether shown or not. file_pos and sign_pos end as the last index
                        // of each kind.
                        if (jsonObject_Temp.get("type").toString().toLowerCase().equals("file")) {
                            file_pos = j;
                            files_pos.add(j + "");
                        }
                        if (jsonObject_Temp.get("type").toString().toLowerCase().equals("digital_signature")) {
                            sign_pos = j;
                            signs_pos.add(j + "");
                        }

                        JSONObject jsonObject = jsonArray_Config.getJSONObject(j);
                        // Both branches keep the same entries, so whatever show_further_action
                        // holds, only non_official entries are shown.
                        if (show_further_action.equals(0)) {
                            if (jsonArray_Config.getJSONObject(j).getString("rules").equals("non_official"))
                                temp.put(jsonObject);
                        } else {
                            if (jsonArray_Config.getJSONObject(j).getString("rules").equals("non_official"))
                                temp.put(jsonObject);
                        }
                    }
                }
                // Swaps the arrays: the full array is kept for submit, and the filtered array
                // becomes what the adapter reads.
                jsonArray_Config_t =  jsonArray_Config;
                jsonArray_Config = temp;
                // mAdapter is still null on the first pass, so the adapter is created and attached
                // here.
                if (mAdapter == null)
                {
                    mAdapter = new FormAdapter();
                    list_Content.setAdapter(mAdapter);
                } else {
                    mAdapter.notifyDataSetChanged();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Logged once per creation, after init, whether or not the config parsed.
        mainDelegate.sendFirebaseLogEvent("Digital Content Page", "Digital Content Page");
    }
    /**
     * Polls once a second for replies to the tokens in vctNetworkToken. NODATA leaves a token for
     * the next poll. ERROR shows a connection alert, drops the token and stops polling. Any other
     * reply goes to processResponse, which also stops polling. For example, an ERROR whose detail
     * contains 500 shows CONNECTION_ERROR3, and any other detail shows CONNECTION_ERROR1.
     */
    private Runnable NetworkUpdate = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting is what ends the poll loop.
            if(bln_KillHandler)
            {
                return;
            }
            Vector vctResponse;
            for(int i = 0; i < vctNetworkToken.size(); i++) {
                vctResponse = mainDelegate.function.networkPost.getResponse(vctNetworkToken.elementAt(i).toString());
                // Element 0 is the status or body. Element 1 holds the error detail for ERROR and
                // the endpoint key on success.
                if(vctResponse.elementAt(0).toString().equals("NODATA") || vctResponse.elementAt(0).toString().equals("ERROR")) {
                    /*Error In Network Connection*/
                    if(vctResponse.elementAt(0).toString().equals("ERROR")) {
                        if(vctResponse.elementAt(1).toString().contains("500"))   // server error
                        {
                            mainDelegate.function.alertDialog(Digital_Content_Activity.this, getString(R.string.CONNECTION_ERROR3));
                        }
                        else
                        {
                            mainDelegate.function.alertDialog(Digital_Content_Activity.this, getString(R.string.CONNECTION_ERROR1));
                        }

                        Log.v("NETWORKREQUEST","FAIL:"+vctResponse.elementAt(1).toString());
                        vctNetworkToken.removeElementAt(i);
                        // A failed request ends polling, and the spinner is closed so the screen
                        // is usable again.
                        bln_KillHandler = true;
                        if(pDialog != null) {
                            if(pDialog.isShowing())
                                pDialog.dismiss();
                        }
                    }
                    /*Error In Network Connection*/
                } else {
                    /*Success Network Connection*/
                    processResponse(vctResponse);
                    // The token is dropped only after processResponse has returned.
                    vctNetworkToken.removeElementAt(i);
                    /*Success Network Connection*/
                }
            }
            // Reposts itself even when this run set the kill flag; the next run sees the flag and
            // stops.
            handler.postDelayed(this, 1000);// 1 Second Poll
        }
    };
    /**
     * Handles one reply, whose element 0 is the JSON body and element 1 the endpoint key. Checks
     * run in order: noprocess does nothing, error shows its text, a body without Data is ignored,
     * and a session error code logs out. For UPDATE_DIGITAL, a status of success shows a dialog
     * that closes the screen. A body that is not a JSON object throws, and the catch swallows it
     * after the spinner is already gone.
     */
    private void processResponse(Vector vctResponseData) {
        // Polling stops and the spinner closes before any parsing, so a reply that fails to parse
        // still ends the wait.
        bln_KillHandler = true;
        if(pDialog != null) {
            if(pDialog.isShowing())
                pDialog.dismiss();
        }

        try
        {
            // Every reply body must be a JSON object; otherwise the catch at the end swallows it.
            JSONObject jsonObj_NoProcess = new JSONObject(vctResponseData.elementAt(0).toString());
            if(jsonObj_NoProcess.has("noprocess"))
            {
                return;
            }
            if(jsonObj_NoProcess.has("error"))
            {
                MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this);
                dialog.setTitle("Alert");
                dialog.setMessage(jsonObj_NoProcess.get("error").toString());
                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                    }
                }).show();
                return;
            }
            /*JSON*/
            JSONObject json;
            // Data only gates the rest; the whole body is parsed again and AppData is read from
            // it.
            if(jsonObj_NoProcess.has("Data"))
            {
                json = new JSONObject(vctResponseData.elementAt(0).toString());
            } else {
                return;
            }
            /*APPDATA*/
            JSONObject jsonAppData;
            if(json.has("AppData"))
            {
                jsonAppData = new JSONObject(json.getString("AppData"));

                // Error codes "22", "401" and "21" end the session. The stored CCP_LOGIN is
                // cleared before any dialog appears. Logout runs only from the dialog's OK.
                if(jsonAppData.has("error_code") && jsonAppData.get("error_code").toString().length() > 0 &&  (jsonAppData.get("error_code").toString().equals("22") ||jsonAppData.get("error_code").toString().equals("401") ||jsonAppData.get("error_code").toString().equals("21")  ))
                {
                    /*DELETE TOKEN AUTHETICATION*/
                    mainDelegate.function.updateData("CCP_LOGIN", "");
                    /*DELETE TOKEN AUTHETICATION*/

                    String strMessage = "";
                    if(jsonAppData.has("message"))
                    {
                        JSONArray arrMessage = new JSONArray(jsonAppData.get("message").toString());
                        if(arrMessage.length() > 0)
                            strMessage = arrMessage.get(0).toString();
                    }
                    // Uses the first server message, or Session_Expired when there is none or
                    // its first item is an empty string.
                    if(strMessage.equals(""))
                        strMessage = getString(R.string.Session_Expired);
                    mainDelegate.alertDialog1(this, "Alert", strMessage, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mainDelegate.processLogout(null,Digital_Content_Activity.this);
                        }
                    });
                    return;
                }

            }
            /*APPDATA*/


            /*UPDATE*/
            if(vctResponseData.elementAt(1).toString().equals(mainDelegate.function.htAppInfo.get("UPDATE_DIGITAL").toString()))
            {
                // The same body is parsed once more to read the update result.
                JSONObject json_update = new JSONObject(vctResponseData.elementAt(0).toString());
                if(json_update.has("AppData"))
                {
                    JSONObject json_update_AppData = new JSONObject(json_update.get("AppData").toString());
                    if(json_update_AppData.has("status"))
                    {
                        if(json_update_AppData.get("status").toString().equals("success"))
                        {

                            // Set on the shared application delegate before the dialog appears, so
                            // it is already set when Exit_Activity closes this screen.
                            mainDelegate.Refresh_Digital = true;
                            MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this);
                            dialog.setTitle("Alert");
                            // Not cancelable, so OK is the only way out, and it always closes the
                            // activity.
                            dialog.setCancelable(false);
                            dialog.setMessage("Success");
                            dialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();
                                    Exit_Activity();
                                }
                            }).show();


                        } else {
                            // A failure without a message key shows nothing, and an empty message
                            // array shows Failed.
                            if(json_update_AppData.has("message"))
                            {
                                JSONArray arrMessage = new JSONArray(json_update_AppData.get("message").toString());
                                if(arrMessage.length() > 0)
                                {
                                    mainDelegate.function.alertDialog(this, arrMessage.get(0).toString());
                                } else {
                                    mainDelegate.function.alertDialog(this, "Failed");
                                }
                            }
                        }
                    }
                }
            }
            /*UPDATE*/
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds and posts the update on a new thread so the network call stays off the main thread.
     * The token is added to vctNetworkToken before the post so NetworkUpdate, already started by
     * submit, can poll it. details is the answer array with the held-back values put back. Images
     * from Bitmap_array travel with config indices taken from files_pos and then signs_pos.
     */
    private void requestUpdate(final JSONArray jsonArray_Temp) {

        Thread t = new Thread(new Runnable() {
            public void run() {

                try {
                    String strToken = mainDelegate.function.networkPost.createNetworkToken();
                    vctNetworkToken.add(strToken);
                    JSONObject jsonParams = new JSONObject();
                    jsonParams.put("api_token", mainDelegate.TOKEN);
                    jsonParams.put("property_id", strProperty_ID);
                    jsonParams.put("property_unit_id",strFrom_ID);
                    jsonParams.put("form_application_id", ID);
                    jsonParams.put("form_id", strFormID);
                    JSONObject JasonTemp = new JSONObject();
                    if (jsonArray_Temp.length()>0) {
                        for (int j = 0; j < jsonArray_Temp.length(); j++) {
                            if (jsonArray_Temp.get(j).toString().equals("digital_signature")) {
                                JasonTemp.put("bitmap1", j);
                            }else if (jsonArray_Temp.get(j).toString().equals("file") || (jsonArray_Temp.get(j).toString().equals("image"))  ){
                                JasonTemp.put("bitmap2", j);
                            }
                        }
                    }

                    // Puts each held-back entry back at its original index, replacing the value
                    // already serialised there. For example, details ["a","b","c"] with a
                    // held-back value "x" at index 1 become ["a","x","c"]. A value that starts
                    // with "[" is sent as a parsed JSON array; any other value is sent as the raw
                    // string.
                    if (office_position.size()>0)  {
                        for ( int i =0;i<office_position.size();i++) {

                                    if (office_value.get(i).length() != 0 && office_value.get(i).substring(0, 1).equals("[")) {
                                        jsonArray_Temp.put(office_position.get(i), new JSONArray(office_value.get(i)));
                                    } else {
                                        jsonArray_Temp.put(office_position.get(i), office_value.get(i));
                                    }

                            }

                    }

                    jsonParams.put("details", jsonArray_Temp);
                    // Collects the non-null images of Bitmap_array in row order.
                    ArrayList<Bitmap> bitmapArray1 = new ArrayList<>();
                    ArrayList<String> bitmap_pos_Array1 = new ArrayList<>();
                    for (int i = 0; i<Bitmap_array.size(); i++)
                    {
                        if (Bitmap_array.get(i)!=null)
                        {
                            bitmapArray1.add( Bitmap_array.get(i));
                            bitmap_pos_Array1.add(i+"");
                        }
                    }

                    bitmapArray = new Bitmap[bitmapArray1.size()];
                    bitmap_pos_Array=new String[bitmap_pos_Array1.size()];

                    // Pairs images with config indices by count: the first files_pos.size() images
                    // take the file indices in order, and later ones take the signature indices.
                    // With files_pos ["3"], signs_pos ["5","7"] and three images, the positions
                    // become ["3","5","7"]. An image beyond both lists keeps a null position.
                    int pos =0,k=0,p=0;
                    for (int i = 0; i<bitmapArray1.size(); i++)
                    {
                       if (bitmapArray1.get(i)!=null)
                        {
                                    bitmapArray[i] = bitmapArray1.get(i);
                                    if(files_pos.size()>i)
                                    {
                                        bitmap_pos_Array[i] =""+files_pos.get(k);
                                        k++;
                                    }else {
                                        if (pos<signs_pos.size()) {
                                            bitmap_pos_Array[i] =""+signs_pos.get(pos);
                                            p++;
                                            pos++;
                                        }
                                    }
                        }
                    }


                    // More than one image uses the array upload, exactly one uses the single-image
                    // upload (also kept in file_Bitmap and file_pos), and none uses a plain post.
                    // All three carry the same token so the reply reaches NetworkUpdate.
                    if (bitmapArray.length>1)
                    mainDelegate.function.networkPost.postMethod_Image(mainDelegate.LINK, mainDelegate.function.htAppInfo.get("UPDATE_DIGITAL").toString(), jsonParams, bitmapArray, bitmap_pos_Array, strToken);
                    else if (bitmapArray.length ==1)
                    {
                        file_Bitmap =bitmapArray[0];
                        file_pos =Integer.parseInt(bitmap_pos_Array[0]);
                        mainDelegate.function.networkPost.postMethod_Image(mainDelegate.LINK, mainDelegate.function.htAppInfo.get("UPDATE_DIGITAL").toString(), jsonParams, file_Bitmap, (file_pos+""), strToken);
                    }else
                    {
                        mainDelegate.function.networkPost.postMethod(mainDelegate.LINK, mainDelegate.function.htAppInfo.get("UPDATE_DIGITAL").toString(), jsonParams, strToken);
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                }

            }
        });
        t.start();
    }
    /**
     * Inserts s at pos by shifting later entries one place right, since org.json arrays have no
     * insert. For ["a","b"] and pos 1, the loop copies "b" to index 2 and then "x" is written at
     * 1, giving ["a","x","b"]. A pos beyond the end skips the loop, and put pads the gap with
     * nulls.
     */
    public void addToPos(int pos, String s, JSONArray jsonArray) {
        try {
            for (int i = jsonArray.length(); i > pos; i--)
                jsonArray.put(i, jsonArray.get(i - 1));
            jsonArray.put(pos, s);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Same insertion as the string overload, with a nested JSON array as the new entry.
     */
    public void addToPos(int pos, JSONArray array, JSONArray jsonArray) {
        try {
            for (int i = jsonArray.length(); i > pos; i--)
                jsonArray.put(i, jsonArray.get(i - 1));
            jsonArray.put(pos, array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

/**
 * Offers camera or gallery for the row in Int_Current_pos, which the file button sets before
 * calling here. Item 0 requests camera permission with code 1 when it is not granted, and
 * otherwise opens the camera under request code 0. Item 1 opens the image picker under request
 * code 2. Both results arrive in onActivityResult.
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
            Intent photoPickerIntent;

            switch (position) {
                case 0:
                    //Real Device Camera usage,Permission Setting
                    if (!mainDelegate.function.getCameraPermission(getApplication())) {
                        mainDelegate.function.request_CameraPermission(Digital_Content_Activity.this, 1);
                    } else {
                        //Start Camera
                       startCamera();
                        //Start Camera
                    }
                    //Real Device Camera usage,Permission Setting
                    break;
                case 1:
                    photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    photoPickerIntent.setType("image/*");
                    startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Image"), 2);
                    break;

            }

        }
    });
    }

    /**
     * Points the camera at a new JPEG in the app's external pictures folder. The name comes from
     * the current minute (yyyyMMdd_HHmm), so two photos taken in the same minute share a file.
     * Path and name are also saved with updateData so onActivityResult can recover them. If
     * getExternalFilesDir returns null or the provider authority is not declared, the catch
     * swallows the error and no camera opens.
     */
    private void startCamera()
    {
        try {
            //GET SD CARD PATH
            String strSDCardPath = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
            File directory = new File(strSDCardPath);
            directory.mkdirs();
            //GET SD CARD PATH
            FILE_PATH =  directory.getAbsolutePath();
            //DEFINE FILE NAME
            strfileName = mainDelegate.function.getCurrentDate("yyyyMMdd_HHmm") + ".jpg";
            mainDelegate.function.updateData("TMP_FILEPATH", FILE_PATH);
            mainDelegate.function.updateData("TMP_NAME", strfileName);
            //DEFINE FILE NAME
            //DEFINE FILE IMAGE PATH
            File imagePath = new File(FILE_PATH, strfileName);

            // The content URI lets the camera app write into this app's private folder. The
            // authority must match a FileProvider declared for the app.
            Uri uri = FileProvider.getUriForFile(Digital_Content_Activity.this, "com.galvitia.skyworld.provider", imagePath);
            //Take Picture Intent
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Without an app that handles image capture, nothing starts and no message is shown.
            if (intent.resolveActivity(getPackageManager()) != null)
                startActivityForResult(intent, 0);
            //Take Picture Intent
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * One row per shown entry of jsonArray_Config. Each row inflates the same layout holding every
     * field kind, shows only the section matching the entry's type, and attaches listeners that
     * write the row's value back into jsonArray_Config at its position.
     */
    public class FormAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if (jsonArray_Config != null) {
                return jsonArray_Config.length();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself; callers get no entry object.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a new row on every call and ignores convertView, so each rebuild reads the
         * entry again and attaches fresh listeners. Initial values are set before the listeners
         * are attached, so loading them writes nothing back. The outer catch abandons the rest of
         * a row's setup on any JSON or parse failure and still returns the partly filled view.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

     // Local holder class. It is not stored in the view's tag, so it only groups the lookups made
     // in this call.
     class ViewHolder {
                RelativeLayout rl_Text,rl_Checkbox,rl_Label,rl_DateTime,rl_Textarea,rl_Radio,rl_File,rl_SignaturePad;
                TextView tv_Content,tv_cbText,tv_Label,tv_File,tv_Sign,tv_sign_date;
                MaterialEditText et_Text,et_Checkbox,et_DateTime,et_Textarea,et_Radio;
                CheckBox cb_Check;
                Button btn_File;
                ImageView img_File,img_Sign;
            }

            ViewHolder viewHolder = new ViewHolder();

            View v = LayoutInflater.from(Digital_Content_Activity.this).inflate(R.layout.list_digital_static_item, null);
            viewHolder.rl_Text = (RelativeLayout) v.findViewById(R.id.rl_Text);
            viewHolder.et_Text = (com.rengwuxian.materialedittext.MaterialEditText) v.findViewById(R.id.et_Text);
            viewHolder.et_Text.setTypeface(mainDelegate.getRegular());

            viewHolder.rl_Checkbox = (RelativeLayout) v.findViewById(R.id.rl_Checkbox);
            viewHolder.tv_Content = (TextView) v.findViewById(R.id.tv_Content);
            viewHolder.tv_Content.setTypeface(mainDelegate.getRegular());
            viewHolder.tv_cbText = (TextView) v.findViewById(R.id.tv_cbText);
            viewHolder.tv_cbText.setTypeface(mainDelegate.getRegular());
            viewHolder.cb_Check = (CheckBox) v.findViewById(R.id.cb_Check);
            viewHolder.cb_Check.setTypeface(mainDelegate.getRegular());
            viewHolder.et_Checkbox = (MaterialEditText) v.findViewById(R.id.et_Checkbox);
            viewHolder.et_Checkbox.setTypeface(mainDelegate.getRegular());

            viewHolder.rl_Label = (RelativeLayout) v.findViewById(R.id.rl_Label);
            viewHolder.tv_Label = (TextView) v.findViewById(R.id.tv_Label);
            viewHolder.tv_Label.setTypeface(mainDelegate.getRegular());

            viewHolder.rl_DateTime = (RelativeLayout) v.findViewById(R.id.rl_DateTime);
            viewHolder.et_DateTime = (com.rengwuxian.materialedittext.MaterialEditText) v.findViewById(R.id.et_DateTime);
            viewHolder.et_DateTime.setTypeface(mainDelegate.getRegular());

            viewHolder.rl_Textarea = (RelativeLayout) v.findViewById(R.id.rl_Textarea);
            viewHolder.et_Textarea = (com.rengwuxian.materialedittext.MaterialEditText) v.findViewById(R.id.et_Textarea);
            viewHolder.et_Textarea.setTypeface(mainDelegate.getRegular());

            viewHolder.rl_Radio = (RelativeLayout) v.findViewById(R.id.rl_Radio);
            viewHolder.et_Radio = (MaterialEditText) v.findViewById(R.id.et_Radio);
            viewHolder.et_Radio.setTypeface(mainDelegate.getRegular());

            viewHolder.rl_File = (RelativeLayout) v.findViewById(R.id.rl_File);
            viewHolder.tv_File = (TextView) v.findViewById(R.id.tv_File);
            viewHolder.tv_File.setTypeface(mainDelegate.getRegular());

            viewHolder.btn_File = (Button) v.findViewById(R.id.btn_File);
            viewHolder.btn_File.setTypeface(mainDelegate.getRegular());

            viewHolder.img_File = (ImageView) v.findViewById(R.id.img_File);
            // Points at the file image of the row built last, whichever row that is; the camera
            // branch of onActivityResult draws into it.
            img_File_Master =(ImageView) v.findViewById(R.id.img_File);

            // File buttons respond only on an unlocked form ("0") and are disabled unless
            // edit_block is set. A tap records this row before offering camera or gallery.
            if (form_locked.equals("0"))
            {
                viewHolder.btn_File.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Int_Current_pos = position;
                        ActionSheetDialogNoTitle();
                    }
                });
            }
            viewHolder.btn_File.setEnabled(edit_block);
            viewHolder.rl_SignaturePad = (RelativeLayout) v.findViewById(R.id.rl_SignaturePad);

            viewHolder.img_Sign = (ImageView) v.findViewById(R.id.img_Sign);
            viewHolder.tv_Sign = (TextView) v.findViewById(R.id.tv_Sign);
            viewHolder.tv_sign_date = (TextView) v.findViewById(R.id.tv_sign_date);
            viewHolder.tv_Sign.setTypeface(mainDelegate.getRegular());


            try {

                // A copy of the row's entry. Every listener below edits this copy and puts it back
                // at position, replacing the whole entry in jsonArray_Config.
                JSONObject jsonObject_Content = new JSONObject(jsonArray_Config.getJSONObject(position).toString());

                if (jsonObject_Content.has("type") && jsonObject_Content.get("type").toString().length() > 0) {
                    if (jsonObject_Content.get("type").toString().equals("label"))
                    {
                        if(viewHolder.rl_Radio.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_Radio.setVisibility(View.GONE);
                        if(viewHolder.rl_Textarea.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_Textarea.setVisibility(View.GONE);
                        if(viewHolder.rl_DateTime.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_DateTime.setVisibility(View.GONE);
                        if(viewHolder.rl_Checkbox.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_Checkbox.setVisibility(View.GONE);
                        if (viewHolder.rl_Text.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_Text.setVisibility(View.GONE);
                        if (viewHolder.rl_File.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_File.setVisibility(View.GONE);

                        if (viewHolder.rl_Label.getVisibility() ==View.GONE)
                            viewHolder.rl_Label.setVisibility(View.VISIBLE);
                        if (jsonObject_Content.has("question") && jsonObject_Content.get("question").toString().length() > 0)
                            viewHolder.tv_Label.setText(jsonObject_Content.get("question").toString());
                    }else if (jsonObject_Content.get("type").toString().equals("text")) {
                        if(viewHolder.rl_Radio.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_Radio.setVisibility(View.GONE);
                        if(viewHolder.rl_Textarea.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_Textarea.setVisibility(View.GONE);

                        if(viewHolder.rl_DateTime.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_DateTime.setVisibility(View.GONE);

                        if(viewHolder.rl_Checkbox.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_Checkbox.setVisibility(View.GONE);

                        if (viewHolder.rl_Label.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_Label.setVisibility(View.GONE);

                        if (viewHolder.rl_File.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_File.setVisibility(View.GONE);

                        if (viewHolder.rl_Text.getVisibility() ==View.GONE)
                            viewHolder.rl_Text.setVisibility(View.VISIBLE);

                        // A locked form makes the field unfocusable, while editing as a whole
                        // follows edit_block.
                        if (!form_locked.equals("0"))
                            viewHolder.et_Text.setFocusable(false);
                        viewHolder.et_Text.setEnabled(edit_block);
                        if (jsonObject_Content.has("question") && jsonObject_Content.get("question").toString().length() > 0) {
                            viewHolder.et_Text.setFloatingLabelTextColor(R.color.colorPrimary1);
                            viewHolder.et_Text.setFloatingLabelText(jsonObject_Content.get("question").toString());
                            viewHolder.et_Text.setHint(jsonObject_Content.get("question").toString());
                        }
                        if (jsonObject_Content.has("value") && jsonObject_Content.get("value").toString().length() > 0)
                            viewHolder.et_Text.setText(jsonObject_Content.get("value").toString());
                    } else if (jsonObject_Content.get("type").toString().toLowerCase().equals("checkbox")) {
                        if(viewHolder.rl_SignaturePad.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_SignaturePad.setVisibility(View.GONE);
                        if(viewHolder.rl_Radio.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_Radio.setVisibility(View.GONE);
                        if(viewHolder.rl_Textarea.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_Textarea.setVisibility(View.GONE);
                        if(viewHolder.rl_DateTime.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_DateTime.setVisibility(View.GONE);
                        if (viewHolder.rl_Text.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_Text.setVisibility(View.GONE);
                        if (viewHolder.rl_Label.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_Label.setVisibility(View.GONE);
                        if (viewHolder.rl_File.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_File.setVisibility(View.GONE);
                        if(viewHolder.rl_Checkbox.getVisibility() ==View.GONE)
                            viewHolder.rl_Checkbox.setVisibility(View.VISIBLE);
                        if (jsonObject_Content.has("choices")) {

                            JSONArray jsonPossibleValues = new JSONArray(jsonObject_Content.get("choices").toString());
                            // A single choice shows one checkbox labelled with that choice; any
                            // other count shows the tap-to-pick field.
                            if (jsonPossibleValues.length() == 1) {
                                if (viewHolder.cb_Check.getVisibility() ==View.GONE)
                                    viewHolder.cb_Check.setVisibility(View.VISIBLE);
                                if (viewHolder.et_Checkbox.getVisibility() ==View.VISIBLE)
                                    viewHolder.et_Checkbox.setVisibility(View.GONE);
                                if (jsonObject_Content.has("question") && jsonObject_Content.get("question").toString().length() > 0)
                                {
                                    viewHolder.et_Checkbox.setFloatingLabelText(jsonObject_Content.get("question").toString());
                                    viewHolder.et_Checkbox.setHint(jsonObject_Content.get("question").toString());
                                }
                                // Strips braces, brackets and quotes, so a choice stored as
                                // ["Agree"] shows as Agree.
                                viewHolder.cb_Check.setText(jsonPossibleValues.get(0).toString().replace("{", "").replace("}", "").replace("[", "").replace("]", "").replace("\"", ""));
                                // Only "0" and "1" set the state; any other value leaves the box
                                // as inflated.
                                if (jsonObject_Content.has("value"))
                                {
                                    if(jsonObject_Content.get("value").toString().equals("0")) {
                                        viewHolder.cb_Check.setChecked(false);
                                    }else if (jsonObject_Content.get("value").toString().equals("1")){ {
                                        viewHolder.cb_Check.setChecked(true);
                                    }
                                    }
                                }
                            } else {
                                if (viewHolder.cb_Check.getVisibility() ==View.VISIBLE)
                                    viewHolder.cb_Check.setVisibility(View.GONE);
                                if (viewHolder.et_Checkbox.getVisibility() ==View.GONE)
                                    viewHolder.et_Checkbox.setVisibility(View.VISIBLE);
                                if (jsonObject_Content.has("question") && jsonObject_Content.get("question").toString().length() > 0) {
                                    viewHolder.et_Checkbox.setFloatingLabelText(jsonObject_Content.get("question").toString());
                                    viewHolder.et_Checkbox.setHint(jsonObject_Content.get("question").toString());
                                }
                                if (jsonObject_Content.has("value") && jsonObject_Content.get("value").toString().length() > 0) {
                                    // A multi-choice value arrives as a JSON array string. The
                                    // first two and last two characters are dropped and the quotes
                                    // removed, so ["A","B"] displays as A,B. Such a value shorter
                                    // than four characters throws here, and the catch at the end of
                                    // getView abandons the rest of the row setup. A value stored by
                                    // the picker is ":-:"-joined and is shown joined by ", ".
                                    String strV = jsonObject_Content.get("value").toString();
                                    strV = strV.startsWith("[") ? strV.substring(2, strV.length()-2).replaceAll("\"", "") : strV.replaceAll(":-:", ", ");
                                    viewHolder.et_Checkbox.setText(strV);
                                      }
                            }
                        }
                    } else if (
                            jsonObject_Content.get("type").toString().toLowerCase().equals("datetime") ||
                            jsonObject_Content.get("type").toString().toLowerCase().equals("date"))
                    {
                        // Date and datetime share one plain text field with no picker here. Typed
                        // text is written back by the et_DateTime watcher attached below.
                        if(viewHolder.rl_Radio.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_Radio.setVisibility(View.GONE);
                        if(viewHolder.rl_Textarea.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_Textarea.setVisibility(View.GONE);
                        if (viewHolder.rl_Text.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_Text.setVisibility(View.GONE);
                        if (viewHolder.rl_Label.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_Label.setVisibility(View.GONE);
                        if(viewHolder.rl_Checkbox.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_Checkbox.setVisibility(View.GONE);
                        if (viewHolder.rl_File.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_File.setVisibility(View.GONE);
                        if (viewHolder.rl_DateTime.getVisibility() ==View.GONE)
                            viewHolder.rl_DateTime.setVisibility(View.VISIBLE);
                        if (!form_locked.equals("0"))
                            viewHolder.et_DateTime.setFocusable(false);
                        viewHolder.et_DateTime.setEnabled(edit_block);
                        if (jsonObject_Content.has("question") && jsonObject_Content.get("question").toString().length() > 0) {
                            viewHolder.et_DateTime.setFloatingLabelText(jsonObject_Content.get("question").toString());
                            viewHolder.et_DateTime.setHint(jsonObject_Content.get("question").toString());
                        }
                        if (jsonObject_Content.has("value") && jsonObject_Content.get("value").toString().length() > 0) {
                            viewHolder.et_DateTime.setText(jsonObject_Content.get("value").toString());
                        }
                    } else if (jsonObject_Content.get("type").toString().toLowerCase().equals("textarea")) {
                        if(viewHolder.rl_Radio.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_Radio.setVisibility(View.GONE);
                        if(viewHolder.rl_DateTime.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_DateTime.setVisibility(View.GONE);
                        if (viewHolder.rl_Text.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_Text.setVisibility(View.GONE);
                        if (viewHolder.rl_Label.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_Label.setVisibility(View.GONE);
                        if(viewHolder.rl_Checkbox.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_Checkbox.setVisibility(View.GONE);
                        if (viewHolder.rl_File.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_File.setVisibility(View.GONE);
                        if (viewHolder.rl_Textarea.getVisibility() ==View.GONE)
                            viewHolder.rl_Textarea.setVisibility(View.VISIBLE);
                        if (!form_locked.equals("0")) {
                            if (!form_locked.equals("0"))
                                viewHolder.et_Textarea.setFocusable(false);
                        }
                        if (jsonObject_Content.has("question") && jsonObject_Content.get("question").toString().length() > 0) {
                            viewHolder.et_Textarea.setFloatingLabelText(jsonObject_Content.get("question").toString());
                            viewHolder.et_Textarea.setHint(jsonObject_Content.get("question").toString());
                        }
                        if (jsonObject_Content.has("value") && jsonObject_Content.get("value").toString().length() > 0) {
                            viewHolder.et_Textarea.setText(jsonObject_Content.get("value").toString());
                        }
                        // The textarea's watcher is attached inside its own branch, so only
                        // textarea rows write this field back.
                        viewHolder.et_Textarea.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                try {
                                    jsonObject_Content.put("value", s.toString());
                                    jsonArray_Config.put(position, jsonObject_Content);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                        viewHolder.et_Textarea.setEnabled(edit_block);
                    }
                    else if (jsonObject_Content.get("type").toString().toLowerCase().equals("radio")) {
                        // A radio value arrives as a one-element JSON array string, and stripping
                        // [" and "] shows ["Yes"] as Yes. Choosing is done through the et_Radio
                        // click listener below.
                        if(viewHolder.rl_Textarea.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_Textarea.setVisibility(View.GONE);
                        if(viewHolder.rl_DateTime.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_DateTime.setVisibility(View.GONE);
                        if (viewHolder.rl_Text.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_Text.setVisibility(View.GONE);
                        if (viewHolder.rl_Label.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_Label.setVisibility(View.GONE);
                        if (viewHolder.rl_Checkbox.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_Checkbox.setVisibility(View.GONE);
                        if (viewHolder.rl_File.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_File.setVisibility(View.GONE);
                        if(viewHolder.rl_Radio.getVisibility() ==View.GONE)
                            viewHolder.rl_Radio.setVisibility(View.VISIBLE);
                        if (!form_locked.equals("0")) {
                            if (!form_locked.equals("0"))
                                viewHolder.et_Radio.setFocusable(false);
                        }
                        viewHolder.et_Radio.setEnabled(edit_block);
                        if (jsonObject_Content.has("question") && jsonObject_Content.get("question").toString().length() > 0) {
                            viewHolder.et_Radio.setFloatingLabelText(jsonObject_Content.get("question").toString());
                            viewHolder.et_Radio.setHint(jsonObject_Content.get("question").toString());
                        }
                        if (jsonObject_Content.has("value") && jsonObject_Content.get("value").toString().length() > 0) {
                            String strV = jsonObject_Content.get("value").toString().replace("[\"","").replace("\"]","");
                            viewHolder.et_Radio.setText(strV);
                        }

                    }else if (jsonObject_Content.get("type").toString().toLowerCase().equals("file")) {
                        // The value is an image URL loaded into img_File. A picture the user chose
                        // for this row is then set over it from Bitmap_array.
                        if(viewHolder.rl_Radio.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_Radio.setVisibility(View.GONE);
                        if(viewHolder.rl_Textarea.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_Textarea.setVisibility(View.GONE);
                        if(viewHolder.rl_DateTime.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_DateTime.setVisibility(View.GONE);
                        if (viewHolder.rl_Text.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_Text.setVisibility(View.GONE);
                        if (viewHolder.rl_Label.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_Label.setVisibility(View.GONE);
                        if(viewHolder.rl_Checkbox.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_Checkbox.setVisibility(View.GONE);
                        if (viewHolder.rl_File.getVisibility() ==View.GONE)
                            viewHolder.rl_File.setVisibility(View.VISIBLE);
                        if (jsonObject_Content.has("question") && jsonObject_Content.get("question").toString().length() > 0) {
                            viewHolder.tv_File.setText(jsonObject_Content.get("question").toString());
                        }
                        if (jsonObject_Content.has("value") && jsonObject_Content.get("value").toString().length() > 0) {
                            String imageUrl = jsonObject_Content.get("value").toString();
                            mainDelegate.function.download_Image(Digital_Content_Activity.this,imageUrl, viewHolder.img_File,0);
                        }
                        if (Bitmap_array.size()>position)
                        {
                            if (Bitmap_array.get(position)!=null) {
                                BitmapDrawable ob = new BitmapDrawable(getResources(), Bitmap_array.get(position));

                                if (viewHolder.img_File!=null)
                                    viewHolder.img_File.setImageBitmap(Bitmap_array.get(position));
                            }
                        }
                    } else if (jsonObject_Content.get("type").toString().toLowerCase().equals("digital_signature")) {
                        if(viewHolder.rl_Radio.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_Radio.setVisibility(View.GONE);
                        if(viewHolder.rl_Textarea.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_Textarea.setVisibility(View.GONE);
                        if(viewHolder.rl_DateTime.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_DateTime.setVisibility(View.GONE);
                        if (viewHolder.rl_Text.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_Text.setVisibility(View.GONE);
                        if (viewHolder.rl_Label.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_Label.setVisibility(View.GONE);
                        if(viewHolder.rl_Checkbox.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_Checkbox.setVisibility(View.GONE);
                        if (viewHolder.rl_File.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_File.setVisibility(View.GONE);
                        // All signature setup sits inside this check, so it runs only when the
                        // freshly inflated section starts hidden.
                        if (viewHolder.rl_SignaturePad.getVisibility() ==View.GONE)
                        {
                            viewHolder.rl_SignaturePad.setVisibility(View.VISIBLE);
                            // A tap opens the full-screen pad for this row, preloaded with the
                            // image shown in img_Sign, or cleared when there is none. Done in
                            // onClick stores the result.
                            viewHolder.rl_SignaturePad.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Int_Current_pos = position;
                                    mainDelegate.function.hideKeyboard(Digital_Content_Activity.this);
                                    if (viewHolder.img_Sign.getDrawable()!=null)
                                    {
                                        BitmapDrawable bd = (BitmapDrawable)  viewHolder.img_Sign.getDrawable();
                                         signature_pad.setSignatureBitmap(bd.getBitmap());
                                    }else
                                        signature_pad.clear();
                                    rl_Sign.setVisibility(View.VISIBLE);
                                }
                            });

                            // Locking only removes focusability; the tap listener above stays
                            // attached.
                            if (!form_locked.equals("0"))
                                viewHolder.rl_SignaturePad.setFocusable(false);

                                if (jsonObject_Content.has("question") && jsonObject_Content.get("question").toString().length() > 0) {
                                    viewHolder.tv_Sign.setText(jsonObject_Content.get("question").toString());
                                }

                            if (jsonObject_Content.has("value")) {

                                // A value of [] means unsigned. Anything else must be a JSON
                                // object with an img URL and an optional datetime, or the row
                                // setup stops in the catch.
                                if (!jsonObject_Content.get("value").toString().equals("[]"))
                                {
                                    JSONObject jsonObject_Sign_Content = new JSONObject(jsonObject_Content.get("value").toString());

                                    mainDelegate.function.download_Image(Digital_Content_Activity.this,jsonObject_Sign_Content.get("img").toString(), viewHolder.img_Sign,0);
                                    // Padding grows Bitmap_array with nulls to position+1 entries
                                    // and then inserts. For size 2 and position 4, the list grows
                                    // to 5 and the insert makes 6, with the image at index 4. A
                                    // user-set image (Bitmap_change true) is not replaced here.
                                    if (Bitmap_array.size() < position)
                                    {
                                        int s = Bitmap_array.size();
                                        for (int i = 0; i<=position-s; i++)
                                        {
                                            Bitmap_array.add(null);
                                            Bitmap_change.add(false);
                                        }

                                        if (!Bitmap_change.get(position))
                                        {
                                            if (viewHolder.img_Sign.getDrawable()!=null ) {
                                                BitmapDrawable bd = (BitmapDrawable) viewHolder.img_Sign.getDrawable();
                                                Bitmap_array.add(position,bd.getBitmap()); }
                                            else
                                                Bitmap_array.add(position,null);
                                        }
                                    }
                                else if (Bitmap_array.size()>position )
                                    {

                                        // When a slot exists and the user has not set it, the slot
                                        // is refreshed from img_Sign, so the stored image follows
                                        // the downloaded signature.
                                        if (!Bitmap_change.get(position))
                                        {
                                            BitmapDrawable bd = (BitmapDrawable) viewHolder.img_Sign.getDrawable();
                                            Bitmap_array.set(position,bd.getBitmap());
                                        }
                                }else {
                                        // With exactly position entries, the shown signature image
                                        // is appended, which puts it at index position.
                                        if (viewHolder.img_File.getDrawable()!=null)
                                        {
                                            BitmapDrawable bd = (BitmapDrawable) viewHolder.img_Sign.getDrawable();
                                            Bitmap_array.add(position,bd.getBitmap());
                                        }
                                    }

                                    if (jsonObject_Sign_Content.has("datetime"))
                                        viewHolder.tv_sign_date.setText(jsonObject_Sign_Content.getString("datetime"));

                                }else
                                {
                                    // Unsigned rows show sign_Bitmap, which is the last pad result
                                    // from any row, or nothing before the first Done.
                                    viewHolder.img_Sign.setImageBitmap(sign_Bitmap);
                                }

                                // A stored image for this row wins over the downloaded one.
                                if (Bitmap_array.size()>position )
                                {
                                    if (Bitmap_array.get(position)!=null) {
                                        BitmapDrawable ob = new BitmapDrawable(getResources(), Bitmap_array.get(position));

                                        if (viewHolder.img_Sign!=null)
                                            viewHolder.img_Sign.setImageBitmap(Bitmap_array.get(position));
                                    }
                                }

                            }

                            // A timestamp from Done for this row replaces the server datetime.
                            if (sign_data_array.size()>position &&sign_data_array.get(position)!=null){
                                viewHolder.tv_sign_date.setText(sign_data_array.get(position));
                            }

                        }

                    }else if (jsonObject_Content.get("type").toString().toLowerCase().equals("auto_user_name_resident")) {
                        // Reuses the text section, so the value shows in et_Text and edits are
                        // written back by the et_Text watcher.
                        if(viewHolder.rl_Radio.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_Radio.setVisibility(View.GONE);
                        if(viewHolder.rl_Textarea.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_Textarea.setVisibility(View.GONE);
                        if(viewHolder.rl_DateTime.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_DateTime.setVisibility(View.GONE);
                        if (viewHolder.rl_Text.getVisibility() ==View.GONE)
                            viewHolder.rl_Text.setVisibility(View.VISIBLE);
                        if (viewHolder.rl_Label.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_Label.setVisibility(View.GONE);
                        if(viewHolder.rl_Checkbox.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_Checkbox.setVisibility(View.GONE);
                        if (viewHolder.rl_File.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_File.setVisibility(View.GONE);
                        if (viewHolder.rl_SignaturePad.getVisibility() ==View.VISIBLE)
                            viewHolder.rl_SignaturePad.setVisibility(View.GONE);

                        if (jsonObject_Content.has("question") && jsonObject_Content.get("question").toString().length() > 0) {
                            viewHolder.et_Text.setFloatingLabelText(jsonObject_Content.get("question").toString());
                            viewHolder.et_Text.setHint(jsonObject_Content.get("question").toString());
                        }
                        if (jsonObject_Content.has("value") && jsonObject_Content.get("value").toString().length() > 0) {
                            viewHolder.et_Text.setText(jsonObject_Content.get("value").toString());
                        }

                    }
                }

                // Attached on every row but reachable only where et_Radio is visible. A disabled
                // et_Radio gets no clicks, so edit_block also blocks the picker. The pick is
                // stored as a one-element JSON array, so choice Yes becomes ["Yes"], which submit
                // reads back with getJSONArray.
                viewHolder.et_Radio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            CharSequence[] possibleChoises = null;
                            if (jsonObject_Content.has("choices")) {

                                JSONArray jsonPossibleValues = new JSONArray(jsonObject_Content.get("choices").toString());
                                if (jsonPossibleValues.length() > 0) {
                                    possibleChoises = new CharSequence[jsonPossibleValues.length()];
                                    for (int j = 0; j < jsonPossibleValues.length(); j++) {

                                        possibleChoises[j] = jsonPossibleValues.get(j).toString();
                                    }
                                }
                            }
                            MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(Digital_Content_Activity.this);
                            if (jsonObject_Content.has("question")) {
                                dialog.setTitle(jsonObject_Content.get("question").toString());
                            }
                            final CharSequence[] finalPossibleChoises = possibleChoises;
                            // -1 opens the dialog with nothing preselected, and the dialog closes
                            // on the first pick.
                            dialog.setSingleChoiceItems(possibleChoises, -1, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    viewHolder.et_Radio.setText(finalPossibleChoises[which].toString().replace("[\"", "").replace("\"]", ""));
                                    try {
                                        JSONArray jsonValue = new JSONArray();
                                        jsonValue.put(finalPossibleChoises[which].toString());
                                        jsonObject_Content.put("value", jsonValue);
                                        jsonArray_Config.put(position, jsonObject_Content);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            });
                            dialog.show();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

                // Every change writes the raw text back as the row's value; no date format is
                // checked.
                viewHolder.et_DateTime.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {


                        try {
                            jsonObject_Content.put("value", s.toString());
                            jsonArray_Config.put(position, jsonObject_Content);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

                // Writes edits from text and auto_user_name_resident rows back as plain strings.
                viewHolder.et_Text.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        try {
                            jsonObject_Content.put("value", s.toString());
                            jsonArray_Config.put(position, jsonObject_Content);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Attached after setChecked above, so only user taps store "1" or "0".
                viewHolder.cb_Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try {
                            if (isChecked) {
                                jsonObject_Content.put("value", "1");

                            } else {
                                jsonObject_Content.put("value", "0");
                            }

                            jsonArray_Config.put(position, jsonObject_Content);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });


                // Opens a multi-choice dialog over ArrayChoice. The picks, in the order the dialog
                // reports them, are shown joined by ", " and stored joined by ":-:", so A and C
                // show as "A, C" and are stored as A:-:C. Submit later splits that into ["A","C"].
                // A choice text that itself contains ", " is split the same way, and an empty pick
                // stores "".
                viewHolder.et_Checkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (jsonObject_Content.has("choices")) {
                                JSONArray jsonPossibleValues = new JSONArray(jsonObject_Content.get("choices").toString());

                                ArrayChoice.clear();
                                for (int i = 0; i < jsonPossibleValues.length(); i++) {
                                    ArrayChoice.add(jsonPossibleValues.get(i).toString());
                                }

                                String s="";
                                if (jsonObject_Content.has("question")) {
                                     s =jsonObject_Content.get("question").toString();
                                }
                                MaterialDialog md =new MaterialDialog.Builder(Digital_Content_Activity.this)
                                        .title(s)
                                        .items(ArrayChoice)
                                        .itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {
                                            @Override
                                            public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                                                try {   String strSelectedName ="";
                                                    if (which.length>0) {
                                                        for (int i = 0; i < which.length; i++) {
                                                            if (strSelectedName.equals(""))
                                                                strSelectedName = ArrayChoice.get((int) which[i]).toString();
                                                            else
                                                                strSelectedName += ", " + ArrayChoice.get((int) which[i]).toString();

                                                        } }
                                                    jsonObject_Content.put("value", strSelectedName.replaceAll(", ",":-:") );

                                                    jsonArray_Config.put(position,jsonObject_Content);
                                                    viewHolder.et_Checkbox.setText(strSelectedName);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                return true;
                                            }
                                        })
                                        .positiveText("Choose").show();

                                md.setSelectedIndex( 1);

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // When editing is off, the multi-choice field is disabled, so its dialog cannot
                // open.
                viewHolder.et_Checkbox.setEnabled(edit_block);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // After each row, file_Bitmap is set to that row's file image when one is shown, so it
            // tracks the last row built.
            if (viewHolder.img_File.getDrawable()!=null )
                    {
                BitmapDrawable bd = (BitmapDrawable) viewHolder.img_File.getDrawable();
                file_Bitmap = bd.getBitmap(); }
            return v;
        }
    }

    /**
     * Handles the back buttons, the signature pad's Clear and Done, and Submit.
     */
    @Override
    public void onClick(View v) {
            switch (v.getId())
            {
                case R.id.img_Back:
                    Exit_Activity();
                    break;
                // Closes the pad without storing anything.
                case R.id.img_Back_Sign:
                    rl_Sign.setVisibility(View.GONE);
                    break;
                case R.id.btn_Clear:
                    if(signature_pad != null) {
                        signature_pad.clear();
                    }
                    break;
                // Stores the pad's bitmap at Int_Current_pos, marks it as user-set, stamps the
                // time and refreshes the list. When the list is short, nulls are padded first:
                // with size 1 and position 3, three nulls make size 4 and the insert makes 5, with
                // the signature at 3. sign_data_array is padded in that branch and by the loop
                // below.
                case R.id.btn_Done:
                    if(signature_pad != null) {
                            sign_Bitmap = signature_pad.getSignatureBitmap();
                            BitmapDrawable ob = new BitmapDrawable(getResources(), sign_Bitmap);
                            if (Bitmap_array.size()<Int_Current_pos){

                                int s = Bitmap_array.size();
                                for (int i = 0; i<=Int_Current_pos-s; i++)
                                {
                                    Bitmap_array.add(null);
                                    Bitmap_change.add(false);
                                    sign_data_array.add(null);
                                }
                                Bitmap_array.add(Int_Current_pos,sign_Bitmap);
                                Bitmap_change.add(Int_Current_pos,true);
                            }else if (Bitmap_array.size()>Int_Current_pos ){
                                Bitmap_array.set(Int_Current_pos,sign_Bitmap);
                                while (Bitmap_change.size() <= Int_Current_pos) Bitmap_change.add(false);
                                Bitmap_change.set(Int_Current_pos,true);
                            }else
                            {
                                Bitmap_array.add(Int_Current_pos,sign_Bitmap);
                                Bitmap_change.add(Int_Current_pos,true);
                            }
                            // The refresh rebuilds the rows, which then show the stored bitmap
                            // over any downloaded one.
                            mAdapter.notifyDataSetChanged();
                            rl_Sign.setVisibility(View.GONE);
                            // Uses the device's default date-time style and locale. This text is
                            // only shown on the row and is not sent.
                            sign_data = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
                            while (sign_data_array.size() <= Int_Current_pos) sign_data_array.add(null);
                            sign_data_array.set(Int_Current_pos,sign_data);

                    }
                    break;
                // Does nothing when the full config is missing or empty.
                case R.id.btn_Submit:
                    if (jsonArray_Config_t != null && jsonArray_Config_t.length() > 0) {
                        try {
                            boolean bln_Check = true;
                            // The edits are in the shown (non_official) entries: put them back in the full config.
                            for (int i = 0, shown = 0; i < jsonArray_Config_t.length() && shown < jsonArray_Config.length(); i++) {
                                // For a full config [A non_official, B edit page, C non_official]
                                // and shown entries [A', C'], the merge writes A' at 0 and C' at 2
                                // and leaves B as it was.
                                if (jsonArray_Config_t.getJSONObject(i).optString("rules").equals("non_official")) {
                                    jsonArray_Config_t.put(i, jsonArray_Config.getJSONObject(shown++));
                                }
                            }
                            // A shown, non-label entry fails when all of these hold: its required
                            // is yes in any case, it has a value key, its type is not signature,
                            // file or image, and its value is [] or empty. An entry with no value
                            // key passes. The first failure breaks out, so later indices of
                            // jsonArray_Data are not rebuilt, but nothing is sent.
                            for (int i = 0; i < jsonArray_Config_t.length(); i++) {
                                JSONObject jsonObject_Temp = new JSONObject(jsonArray_Config_t.getJSONObject(i).toString());
                                if (jsonObject_Temp.has("type") && !jsonObject_Temp.get("type").toString().equals("label")) {
                                    if ((jsonObject_Temp.has("rules") && jsonObject_Temp.get("rules").toString().equals("non_official"))) {
                                        if (jsonObject_Temp.has("required") && jsonObject_Temp.get("required").toString().toLowerCase().equals("yes") && jsonObject_Temp.has("value") && !jsonObject_Temp.get("type").toString().toLowerCase().equals("digital_signature") && !jsonObject_Temp.get("type").toString().toLowerCase().equals("file")&& !jsonObject_Temp.get("type").toString().toLowerCase().equals("image")) {

                                            if ((jsonObject_Temp.get("value").toString().equals("[]")) ||

                                                    (jsonObject_Temp.get("value").toString().length()) == 0) {

                                                bln_Check = false;

                                                break;
                                            }
                                        }
                                    }
                                }

                                // Value types in jsonArray_Data: radio values go in as JSON
                                // arrays. Signature, file and image values go in as stored (a
                                // signature's JSON object, a file's or image's URL string).
                                // Everything else goes in as a string, and a missing or empty
                                // value becomes "". A value that does not parse as the expected
                                // type throws, and the catch below means no request is sent.
                                if (jsonObject_Temp.has("value")) {
                                    if (jsonObject_Temp.get("value").toString().length() > 0) {
                                        if (jsonObject_Temp.get("type").toString().toLowerCase().equals("radio"))
                                            jsonArray_Data.put(i, jsonObject_Temp.getJSONArray("value"));
                                        else if (jsonObject_Temp.get("type").toString().toLowerCase().equals("digital_signature") || jsonObject_Temp.get("type").toString().toLowerCase().equals("file") || jsonObject_Temp.get("type").toString().toLowerCase().equals("image")) {
                                            if (jsonObject_Temp.has("value")) {
                                                if (jsonObject_Temp.getString("value").equals("[]") || jsonObject_Temp.getString("value").equals(""))
                                                    jsonArray_Data.put(i, jsonObject_Temp.getString("value"));
                                                else
                                                    jsonArray_Data.put(i, jsonObject_Temp.get("value"));
                                            }
                                        } else
                                            jsonArray_Data.put(i, jsonObject_Temp.getString("value"));
                                    } else
                                        jsonArray_Data.put(i, "");
                                } else
                                    jsonArray_Data.put(i, "");
                            }
                            if (bln_Check) {

                                // Turns each ":-:"-joined multi-choice value into a JSON array, so
                                // A:-:C becomes ["A","C"].
                                if (jsonArray_Data.length()>0) {
                                    for (int j = 0; j < jsonArray_Data.length(); j++) {
                                        if (jsonArray_Data.get(j).toString().contains(":-:")) {
                                            JSONArray inner = new JSONArray();
                                            String[] strValue = mainDelegate.function.Split(jsonArray_Data.get(j).toString(), ":-:");
                                            if (strValue.length > 0) {
                                                for (int s = 0; s < strValue.length; s++)
                                                    inner.put(strValue[s]);
                                                jsonArray_Data.put(j, inner);
                                            }
                                        }
                                    }
                                }
                                // The kill flag is cleared and the poll started before the worker
                                // thread begins. Otherwise NetworkUpdate would return on its first
                                // run and the reply would never be read.
                                if (mainDelegate.function.isConnect(this)) {

                                    pDialog = new ProgressDialog(this);
                                    pDialog.setMessage("Please wait...");
                                    pDialog.setCancelable(false);
                                    // Not cancelable, so the spinner stays until NetworkUpdate or
                                    // processResponse dismisses it.
                                    pDialog.show();

                                    if (handler == null)
                                        handler = new Handler();
                                    bln_KillHandler = false;
                                    handler.post(NetworkUpdate);
                                    requestUpdate(jsonArray_Data);
                                } else {
                                    // When offline, no request is made and no spinner is shown.
                                    mainDelegate.function.noConnection(this, 2);
                                }
                            } else {
                                // Any failed required field shows this one generic message, which
                                // does not name the field.
                                MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(Digital_Content_Activity.this);
                                dialog.setTitle("Alert");
                                dialog.setMessage("Field is empty.");
                                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.dismiss();

                                    }
                                }).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
    }


    //Android Back Button Setting
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled on key down and closes with the slide animation. Every other key returns
        // false without calling super, so the activity's default handling of those keys does not
        // run.
        int action = event.getAction();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(action == KeyEvent.ACTION_DOWN) {
                Exit_Activity();
                return true;
            }
        }
        return false;
    }
  //Android Back Button Setting

    private void Exit_Activity()
    {
        // The transition must be set right after finish so the closing screen uses the slide-right
        // animations.
        finish();
        overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
    }

    /**
     * Request code 0 is the camera and 2 is the gallery. Both store the image at Int_Current_pos
     * the same way Done stores a signature, without touching sign_data_array, and then refresh the
     * list. Cancelled results and other codes do nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0 && resultCode == RESULT_OK) {
            try
            {
                // Empty fields mean they were reset since startCamera, for example after the
                // activity was recreated, so the saved path and name are read back.
                if( FILE_PATH.equals("") )
                {
                    FILE_PATH = mainDelegate.function.getData("TMP_FILEPATH");
                    strfileName = mainDelegate.function.getData("TMP_NAME");
                }





                // handleImage receives img_File_Master, which is the file image of the row built
                // last.
                file_Bitmap = mainDelegate.handleImage(FILE_PATH,strfileName,img_File_Master);

                if (Bitmap_array.size()<Int_Current_pos){
                    int s = Bitmap_array.size();
                    for (int i = 0; i<=Int_Current_pos-s; i++)
                    {
                        Bitmap_array.add(null);
                        Bitmap_change.add(false);
                    }
                    Bitmap_array.add(Int_Current_pos,file_Bitmap);
                    Bitmap_change.add(Int_Current_pos,true);
                }else if (Bitmap_array.size()>Int_Current_pos ){
                    Bitmap_array.set(Int_Current_pos,file_Bitmap);
                    while (Bitmap_change.size() <= Int_Current_pos) Bitmap_change.add(false);
                    Bitmap_change.set(Int_Current_pos,true);
                }else
                {
                    Bitmap_array.add(Int_Current_pos,file_Bitmap);
                    Bitmap_change.add(Int_Current_pos,true);
                }
                if (mAdapter!=null)
                    mAdapter.notifyDataSetChanged();


            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else if (requestCode == 2 && resultCode == RESULT_OK)
        {

            // The MediaStore DATA path is used only to read the photo's orientation; the bitmap
            // itself is loaded from the content URI. A null cursor or a missing column throws, and
            // the catch drops the pick.
            if (data != null && data.getData() != null) {
                try {
                    int intDegrees = 0;

                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.MediaColumns.DATA};
                    Cursor cursor = getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    String picturePath;
                    try {
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        picturePath = cursor.getString(columnIndex);
                    } finally {
                        cursor.close();
                    }

                    //CHECK PHOTO ORIENTATION
                    intDegrees = mainDelegate.getCameraPhotoOrientation(this, data.getData(), picturePath);
                    //CHECK PHOTO ORIENTATION



                    file_Bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);
                    // The delegate rotates the bitmap by the detected degrees and resizes it
                    // before it is stored.
                    file_Bitmap = mainDelegate.choose_ResizeBitmap(file_Bitmap,file_Bitmap.getWidth(),file_Bitmap.getHeight(),intDegrees);

                    if (Bitmap_array.size()<Int_Current_pos){
                        int s = Bitmap_array.size();
                        for (int i = 0; i<=Int_Current_pos-s; i++)
                        {
                            Bitmap_array.add(null);
                            Bitmap_change.add(false);
                        }
                        Bitmap_array.add(Int_Current_pos,file_Bitmap);
                        Bitmap_change.add(Int_Current_pos,true);
                    }else if (Bitmap_array.size()>Int_Current_pos ){
                        Bitmap_array.set(Int_Current_pos,file_Bitmap);
                        while (Bitmap_change.size() <= Int_Current_pos) Bitmap_change.add(false);
                        Bitmap_change.set(Int_Current_pos,true);
                    }else
                    {
                        Bitmap_array.add(Int_Current_pos,file_Bitmap);
                        Bitmap_change.add(Int_Current_pos,true);
                    }
                    if (mAdapter!=null)
                        mAdapter.notifyDataSetChanged();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
