/*
 * Shows a form built from the JSON CONFIG array passed in the intent as a list of typed input
 * rows, then posts the answers, with any captured photos and signatures, to the SUBMIT_DIGITAL
 * endpoint. init keeps only the non_official rows in jsonArray_Config and records the other rows'
 * CONFIG indices. FormAdapter draws one row per kept entry, and its listeners write each answer
 * back into jsonArray_Config, while camera, gallery and signature results go into Bitmap_array at
 * the row's list position. On submit, required rows are checked and answers are copied into
 * jsonArray_Data. requestSubmit then posts them on a worker thread, and the NetworkUpdate runnable
 * polls every second on the main thread for the reply and hands it to processResponse. The unit
 * picker comes from a cached MY_PROPERTY response or, when nothing is cached, from a ZRService
 * request whose reply arrives in onTaskDone.
 */
package com.galvitia.c2c.Content;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.DatePicker;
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
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.galvitia.c2c.utils.PicassoCache;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.ActionSheetDialog;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks on its own views and for the ZRService callback of the property request; the
 * form submit does not use ZRService but goes through networkPost tokens polled by NetworkUpdate.
 */
public class Digital_Form_Activity extends AppCompatActivity implements View.OnClickListener, ZRService.OnTaskDoneListener {
    private LinearLayout ll_noInternet;
    private RelativeLayout rl_TopBar, rl_Loading, rl_Sign;
    private Button btn_Submit, btn_Clear, btn_Done, btn_File_Master;
    /**
     * img_Sign_Master and img_File_Master are reassigned on every getView call, so they hold the
     * image views of whichever row was inflated last; btn_Done and the photo results draw into
     * them before the list is redrawn.
     */
    private ImageView img_Back_Sign, img_Back, img_Sign_Master = null, img_File_Master = null;
    private ListView list_Static;
    private AppDelegate mainDelegate;
    private FormAdapter mAdpater = null;
    private TextView tv_cUnit, tv_Unit;
    /**
     * Tokens of submit requests still waiting for a reply; requestSubmit adds to it on a worker
     * thread while NetworkUpdate reads and removes on the main thread, which is why a synchronized
     * Vector is used.
     */
    private Vector vctNetworkToken;
    /**
     * jsonArray_Temp is the raw CONFIG, jsonArray_Config the non_official rows shown in the list,
     * where list position equals array index and each answer sits under value, and jsonArray_Data
     * the per-row answers built on submit.
     */
    private JSONArray jsonArray_Config = null, jsonArray_Data = null, jsonArray_Temp = null;
    /**
     * Choices of the multi-choice row whose dialog is open; all rows share it and it is refilled
     * on every click, so the selection callback reads the choices of the row that opened the
     * dialog.
     */
    private ArrayList<String> ArrayChoice = null;
    /**
     * Parallel lists filled by processData: unit ids and their display labels; the unit picker
     * maps a chosen label position to the id at the same index.
     */
    private ArrayList<String> arrayFromID = null, arrayFrom = null;
    /**
     * CONFIG indices of rows that have rules other than non_official and are kept out of the list;
     * requestSubmit inserts an empty answer at each so the posted details line up with CONFIG.
     */
    private ArrayList<Integer> office_position = null;
    /**
     * CONFIG indices, as strings, of the non_official file (or image) and digital_signature fields,
     * in CONFIG order.
     */
    private ArrayList<String> files_pos = null;
    private ArrayList<String> signs_pos = null;

    /**
     * strFrom_ID is the unit sent as property_unit_id, f_missing holds the question of the first
     * empty required row for the alert, and FILE_PATH is the folder of the last camera capture.
     */
    private String strFrom_ID = "", strProperty_ID = "", strFormID = "", ID = "", f_missing = "", FILE_PATH = "";

    private SignaturePad signature_pad;
    private Handler handler = null;
    private ProgressDialog pDialog = null;
    /**
     * Last CONFIG index of a file and of a signature row seen in init; file_pos is overwritten in
     * requestSubmit when exactly one bitmap is uploaded.
     */
    private int sign_pos, file_pos;
    /**
     * Most recent photo and signature bitmaps; the submit check tests these rather than the
     * per-row slots in Bitmap_array.
     */
    private Bitmap file_Bitmap = null, sign_Bitmap = null;
    /**
     * Captured bitmaps indexed by list position, with null where a row has none; camera, gallery
     * and signature results all write here, and getView and requestSubmit read it.
     */
    private ArrayList<Bitmap> Bitmap_array = null;
    /**
     * List position of the file or signature row whose control was tapped last; results that come
     * back later from the camera, gallery or signature pad are stored at this index.
     */
    private int Int_Current_pos = 0;
    /**
     * Rebuilt on each submit: bitmapArray holds the bitmaps to upload and bitmap_pos_Array their
     * CONFIG indices, in matching order.
     */
    private Bitmap[] bitmapArray;
    private String[] bitmap_pos_Array;
    /**
     * When true, NetworkUpdate returns without re-posting itself, which ends the poll loop.
     */
    private boolean bln_KillHandler = false;
    private String strfileName = "";
    private Uri selectedImage_uri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.digital_form_activity);
        mainDelegate = (AppDelegate) getApplication();
        // The application object doubles as the shared helper for storage, network posts, dialogs
        // and fonts used throughout this screen.
        mainDelegate.activity = this;
        rl_Loading = findViewById(R.id.rl_Loading);
        // rl_Loading gets this listener but has no case in onClick, so taps on the loading overlay
        // are consumed instead of reaching the views beneath it.
        rl_Loading.setOnClickListener(this);
        vctNetworkToken = new Vector();
        handler = new Handler();
        jsonArray_Data = new JSONArray();
        Bitmap_array = new ArrayList<>();
        office_position = new ArrayList<>();
        files_pos = new ArrayList<>();
        signs_pos = new ArrayList<>();
        ArrayChoice = new ArrayList<>();
        arrayFromID = new ArrayList<>();
        arrayFrom = new ArrayList<>();
        // init must run after the lists above exist, because it fills files_pos, signs_pos and
        // office_position and builds the adapter that reads Bitmap_array.
        init();
    }

    /**
     * Binds the views, shows the stored current unit, splits the CONFIG extra into shown and
     * official-only rows, sets the adapter and finally loads the unit picker list.
     */
    private void init() {
        rl_TopBar = findViewById(R.id.rl_TopBar);
        rl_TopBar.setOnClickListener(this);

        img_Back = findViewById(R.id.img_Back);
        if (!mainDelegate.APP.equals("COMMUDESK"))
            img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
        img_Back_Sign = findViewById(R.id.img_Back_Sign);
        img_Back_Sign.setOnClickListener(this);
        rl_Sign = findViewById(R.id.rl_Sign);
        // Like rl_Loading, the signature overlay swallows taps so the list underneath cannot be
        // used while a signature is drawn.
        rl_Sign.setOnClickListener(this);

        tv_cUnit = findViewById(R.id.tv_cUnit);
        tv_cUnit.setTypeface(mainDelegate.getRegular());

        tv_Unit = findViewById(R.id.tv_Unit);
        tv_Unit.setTypeface(mainDelegate.getRegular());
        tv_Unit.setOnClickListener(this);

        // One pad serves every signature row; Int_Current_pos tells btn_Done which row the strokes
        // belong to.
        signature_pad = findViewById(R.id.signature_pad);

        list_Static = findViewById(R.id.list_Static);
        btn_Submit = findViewById(R.id.btn_Submit);
        btn_Submit.setOnClickListener(this);
        btn_Clear = findViewById(R.id.btn_Clear);
        btn_Clear.setOnClickListener(this);
        btn_Done = findViewById(R.id.btn_Done);
        btn_Done.setOnClickListener(this);
        // Runs before the intent is read, so the unit label shows the stored current property even
        // if CONFIG cannot be parsed.
        processProperty();

        Intent mIntent = getIntent();
        if (mIntent != null) {
            try {
                if (mIntent.getExtras() != null) {

                    // CONFIG, PROPERTY_ID, FORM_ID and EDIT are read with toString, so a missing
                    // extra throws a NullPointerException that the catch below swallows, and the
                    // list is left without an adapter.
                    jsonArray_Temp = new JSONArray(mIntent.getStringExtra("CONFIG").toString());
                    jsonArray_Config = new JSONArray();

                    strProperty_ID = mIntent.getStringExtra("PROPERTY_ID").toString();
                    strFormID = mIntent.getStringExtra("FORM_ID").toString();
                    if (jsonArray_Temp.length() > 0) {
                        for (int i = 0; i < jsonArray_Temp.length(); i++) {
                            // Each row is copied through its JSON text, so later edits to a kept
                            // row never touch jsonArray_Temp.
                            JSONObject json = new JSONObject(jsonArray_Temp.getJSONObject(i).toString());

                            // Rows with no rules key are neither shown nor recorded in
                            // office_position.
                            if (json.has("rules")) {
                                // Rules are compared in lower case: CONFIG rules of non_official,
                                // official, non_official keep rows 0 and 2 as list positions 0 and
                                // 1 and record 1 in office_position.
                                if (json.get("rules").toString().toLowerCase().equals("non_official")) {
                                    jsonArray_Config.put(json);
                                    if (json.has("type")) {
                                        if (json.get("type").toString().toLowerCase().equals("file") || json.get("type").toString().toLowerCase().equals("image")) {
                                            // file_pos ends up as the last such CONFIG index,
                                            // while files_pos keeps every one, as strings, in
                                            // CONFIG order; signature rows are handled the same
                                            // way below.
                                            file_pos = i;
                                            files_pos.add(i + "");
                                        }
                                        if (json.get("type").toString().toLowerCase().equals("digital_signature")) {
                                            sign_pos = i;
                                            signs_pos.add(i + "");
                                        }

                                    }

                                } else {
                                    office_position.add(i);

                                }
                            }

                        }
                    }
                    // For a new form every kept row's value is reset to an empty string, so
                    // answers carried in CONFIG are neither shown nor submitted; any other EDIT
                    // value keeps them as prefills.
                    if (mIntent.getStringExtra("EDIT").toString().equals("NO")) {
                        if (jsonArray_Config.length() > 0) {
                            for (int i = 0; i < jsonArray_Config.length(); i++) {
                                JSONObject json3 = new JSONObject(jsonArray_Config.getJSONObject(i).toString());
                                json3.put("value", "");
                                // put at an existing index replaces that row, so the array length
                                // does not change.
                                jsonArray_Config.put(i, json3);
                            }
                        }
                    }
                    mAdpater = new FormAdapter();
                    list_Static.setAdapter(mAdpater);
                }
            } catch (Exception err) {
                err.printStackTrace();
            }
        }

        mainDelegate.sendFirebaseLogEvent("Digital Form Page", "Digital Form Page");
        // Runs after the adapter is set; when no unit list is cached it starts a request whose
        // reply calls processData again.
        processData();
    }

    /**
     * Uses the first entry of the stored CURRENT_PROPERTY array as the default unit: its
     * property_unit_id becomes strFrom_ID and the label joins property_name and unit_number, so P
     * and 12 give "P , 12". An empty stored string skips everything and leaves strFrom_ID empty.
     */
    private void processProperty() {
        String Content = mainDelegate.function.getData("CURRENT_PROPERTY");
        if (!Content.equals("")) {
            try {
                JSONArray jsonArray = new JSONArray(Content);
                if (jsonArray.length() > 0) {
                    JSONObject json = new JSONObject(jsonArray.getJSONObject(0).toString());
                    if (json.has("property_unit_id")) {
                        strFrom_ID = json.get("property_unit_id").toString();
                    }
                    String strLabelTitle = "";
                    if (json.has("property_name"))
                        strLabelTitle = json.get("property_name").toString();
                    if (json.has("unit_number"))
                        strLabelTitle += " , " + json.get("unit_number").toString();
                    tv_Unit.setText(strLabelTitle);

                }
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
    }

    /**
     * Shows a two-item action sheet for the file row already recorded in Int_Current_pos: item 0
     * starts the camera, or asks for camera permission with request code 1 when it is missing, and
     * item 1 opens the gallery picker with request code 2, which onActivityResult handles.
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

                switch (position) {
                    case 0:
                        if (!mainDelegate.function.getCameraPermission(getApplication())) {
                            mainDelegate.function.request_CameraPermission(Digital_Form_Activity.this, 1);
                        } else {
                            startCamera();
                        }
                        break;
                    case 1:
                        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        pickPhoto.setType("image/*");
                        startActivityForResult(Intent.createChooser(pickPhoto, "Select Image"), 2);
                        break;
                }
            }
        });
    }

    /**
     * Asks a camera app to write a full-size photo to a new file in the app's external Pictures
     * folder, named from the current time as yyyyMMdd_HHmm plus .jpg; the result returns to
     * onActivityResult with request code 0.
     */
    private void startCamera() {
        try {
            String strPathDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
            File newdir = new File(strPathDir);
            newdir.mkdirs();
            FILE_PATH = newdir.getAbsolutePath();
            strfileName = mainDelegate.function.getCurrentDate("yyyyMMdd_HHmm") + ".jpg";
            // The path and name are also saved to storage because the fields are lost if the
            // activity is recreated while the camera is open; onActivityResult reads them back
            // when FILE_PATH is empty.
            mainDelegate.function.updateData("TMP_FILEPATH", FILE_PATH);
            mainDelegate.function.updateData("TMP_NAME", strfileName);

            File file = new File(FILE_PATH, strfileName);
            // The camera app receives a FileProvider content URI rather than a file path; the
            // authority string must match a provider declared for the app or getUriForFile throws.
            Uri outputFileUri = FileProvider.getUriForFile(Digital_Form_Activity.this, "com.galvitia.skyworld.provider", file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

            // When no app can handle the capture intent nothing is started and no message is
            // shown.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, 0);
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_TopBar:
                Exit_Activity();
                break;
            case R.id.tv_Unit:
                // Opens a list of the units loaded by processData; picking one stores the id at
                // the same index, so arrayFromID and arrayFrom must stay in step. With an empty
                // list the label becomes a dash.
                if (arrayFrom != null) {
                    if (arrayFrom.size() > 0) {
                        new MaterialDialog.Builder(this)
                                .title("Unit No.")
                                .items(arrayFrom)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                        strFrom_ID = arrayFromID.get(position);
                                        tv_Unit.setText(text);
                                    }
                                }).show();
                    } else {
                        tv_Unit.setText("-");
                    }
                }
                break;

            // Submit walks jsonArray_Config once to validate and collect answers, then splits
            // multi-choice answers, then posts only when a connection is available; a missing
            // required answer shows an alert naming its question instead.
            case R.id.btn_Submit:

                try {

                    if (jsonArray_Config != null) {
                        if (jsonArray_Config.length() > 0) {
                            boolean bln_Check = true;
                            // Rebuilt on each submit so answers from an earlier failed attempt do
                            // not linger.
                            jsonArray_Data = new JSONArray();
                            for (int i = 0; i < jsonArray_Config.length(); i++) {
                                JSONObject jsonObject_Content = new JSONObject(jsonArray_Config.getJSONObject(i).toString());
                                if (jsonObject_Content.has("type")) {
                                    // Label rows are never required; only non_official rows whose
                                    // required value is yes in any letter case are checked.
                                    if (!jsonObject_Content.get("type").toString().equals("label")) {
                                        if (jsonObject_Content.has("rules")) {
                                            if (jsonObject_Content.get("rules").toString().equals("non_official")) {
                                                if (jsonObject_Content.has("required")) {
                                                    if (jsonObject_Content.get("required").toString().toLowerCase().equals("yes")) {
                                                        if (jsonObject_Content.has("value")) {
                                                            // Signature rows pass when any signature has been
                                                            // captured and file or image rows when any photo has
                                                            // been taken or picked, since sign_Bitmap and
                                                            // file_Bitmap hold only the latest capture; other
                                                            // rows need a non-empty value string.
                                                            if (jsonObject_Content.get("type").toString().toLowerCase().equals("digital_signature") || jsonObject_Content.get("type").toString().toLowerCase().equals("file") || jsonObject_Content.get("type").toString().toLowerCase().equals("image")) {
                                                                if (jsonObject_Content.get("type").toString().toLowerCase().equals("digital_signature")) {
                                                                    if (sign_Bitmap == null) {
                                                                        bln_Check = false;
                                                                        f_missing = jsonObject_Content.get("question").toString();
                                                                        // break leaves the loop at the first missing field,
                                                                        // so jsonArray_Data is only partly filled, but it is
                                                                        // never sent because bln_Check is false.
                                                                        break;
                                                                    }
                                                                } else {
                                                                    if (file_Bitmap == null) {
                                                                        bln_Check = false;
                                                                        f_missing = jsonObject_Content.get("question").toString();
                                                                        break;
                                                                    }
                                                                }
                                                            } else {
                                                                if (jsonObject_Content.get("value").toString().length() == 0) {
                                                                    bln_Check = false;
                                                                    f_missing = jsonObject_Content.get("question").toString();
                                                                    break;
                                                                }
                                                            }
                                                        }

                                                    }
                                                }
                                            }
                                        }

                                    }
                                }
                                // Each answer lands at the same index as its row: radio values,
                                // stored as JSONArrays by the radio dialog, are copied as arrays,
                                // other values as strings, and missing or empty values as an empty
                                // string.
                                if (jsonObject_Content.has("value")) {
                                    if (jsonObject_Content.get("value").toString().length() > 0) {
                                        if (jsonObject_Content.get("type").toString().toLowerCase().equals("radio")) {
                                            jsonArray_Data.put(i, jsonObject_Content.getJSONArray("value"));
                                        } else {
                                            jsonArray_Data.put(i, jsonObject_Content.get("value").toString());
                                        }

                                    } else {
                                        jsonArray_Data.put(i, "");
                                    }
                                } else {
                                    jsonArray_Data.put(i, "");
                                }
                            }
                            if (bln_Check) {
                                // multi-choice answers are stored joined with ":-:"; send them as arrays
                                if (jsonArray_Data.length() > 0) {
                                    for (int i = 0; i < jsonArray_Data.length(); i++) {
                                        // For example the stored text A:-:C becomes the array [A,
                                        // C] at the same index; values without the separator stay
                                        // plain strings.
                                        if (jsonArray_Data.get(i).toString().contains(":-:")) {
                                            JSONArray jsonArray_sub = new JSONArray();
                                            String[] temp = mainDelegate.function.Split(jsonArray_Data.get(i).toString(), ":-:");
                                            if (temp.length > 0) {
                                                for (int j = 0; j < temp.length; j++) {
                                                    jsonArray_sub.put(temp[j]);
                                                }
                                                jsonArray_Data.put(i, jsonArray_sub);
                                            }
                                        }
                                    }
                                }

                                // The progress dialog and poller start before the worker thread
                                // registers its token; a first poll that finds no token simply
                                // tries again a second later.
                                if (mainDelegate.function.isConnect(Digital_Form_Activity.this)) {
                                    pDialog = new ProgressDialog(Digital_Form_Activity.this);
                                    pDialog.setMessage("Please wait...");
                                    pDialog.setCancelable(false);
                                    pDialog.show();

                                    // NetworkUpdate runs on this handler's thread, the main thread
                                    // it was created on in onCreate, so the poller may touch
                                    // views.
                                    if (handler == null)
                                        handler = new Handler();
                                    // Clearing the flag re-arms a poll loop that an earlier reply
                                    // or onPause stopped.
                                    bln_KillHandler = false;
                                    handler.post(NetworkUpdate);
                                    requestSubmit(jsonArray_Data);
                                } else {
                                    mainDelegate.function.noConnection(this, 2);
                                }
                            } else {
                                // The alert names the first required question found empty, for
                                // example "Name Field is empty.".
                                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(Digital_Form_Activity.this);
                                builder.setTitle("Alert");
                                builder.setMessage(f_missing + " Field is empty.");
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                            }
                        }

                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }
                break;
            case R.id.btn_Clear:
                // Clear only wipes the strokes on the pad; a bitmap already stored for the row
                // stays in Bitmap_array.
                if (signature_pad != null)
                    signature_pad.clear();
                break;
            case R.id.btn_Done:
                if (signature_pad != null) {

                    // The pad contents become both the latest signature, used by submit
                    // validation, and the stored slot for the row in Int_Current_pos.
                    sign_Bitmap = signature_pad.getSignatureBitmap();
                    BitmapDrawable mProfileDrawable = new BitmapDrawable(getResources(), sign_Bitmap);
                    if (img_Sign_Master != null)
                        img_Sign_Master.setBackgroundDrawable(mProfileDrawable);

                    // Stores the bitmap at Int_Current_pos, padding with nulls when the list is
                    // shorter: with 0 entries and position 2 the loop adds three nulls and the
                    // insert gives null, null, bitmap, null, and readers skip null slots. A longer
                    // list has the slot replaced, and a list exactly as long gets the bitmap
                    // appended.
                    if (Bitmap_array.size() < Int_Current_pos) {
                        int itm = Bitmap_array.size();
                        for (int ij = 0; ij <= Int_Current_pos - itm; ij++) {
                            Bitmap_array.add(null);
                        }
                        Bitmap_array.add(Int_Current_pos, sign_Bitmap);
                    } else if (Bitmap_array.size() > Int_Current_pos) {
                        Bitmap_array.set(Int_Current_pos, sign_Bitmap);
                    } else {
                        Bitmap_array.add(Int_Current_pos, sign_Bitmap);
                    }

                    rl_Sign.setVisibility(View.GONE);
                    // Hiding the overlay and notifying the adapter rebuilds every row, and the
                    // signature row picks up its new bitmap from Bitmap_array.
                    mAdpater.notifyDataSetChanged();

                }
                break;
            case R.id.img_Back_Sign:
                // Backing out of the overlay discards the strokes without storing anything for the
                // row.
                rl_Sign.setVisibility(View.GONE);
                if (signature_pad != null)
                    signature_pad.clear();
                break;
        }
    }

    /**
     * Inserts f_string at index from by moving every later element one place right, starting from
     * the end so nothing is overwritten: [a, b, c] with from 1 becomes [a, f_string, b, c]. A from
     * past the end skips the loop and put pads the gap with nulls.
     */
    public void addToPos(int from, String f_string, JSONArray ja_index) {
        try {
            //make a space for the new item
            for (int j = ja_index.length(); j > from; j--)
                ja_index.put(j, ja_index.get(j - 1));
            ja_index.put(from, f_string);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the SUBMIT_DIGITAL request on a new worker thread and posts it through networkPost
     * under a fresh token, which the main-thread NetworkUpdate poller later turns into a
     * processResponse call. The body carries the api token, property, unit and form ids and the
     * details array, with the captured bitmaps attached when there are any.
     */
    private void requestSubmit(final JSONArray jsonArray) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    String strTokenSubmit = mainDelegate.function.networkPost.createNetworkToken();
                    // Registering the token is what lets NetworkUpdate find the reply; without it
                    // the progress dialog would stay open.
                    vctNetworkToken.add(strTokenSubmit);
                    JSONObject json = new JSONObject();
                    json.put("api_token", mainDelegate.TOKEN);
                    json.put("property_id", strProperty_ID);
                    // strFrom_ID is the picked or defaulted unit, and it is empty when neither
                    // processProperty nor processData set it.
                    json.put("property_unit_id", strFrom_ID);
                    json.put("form_id", strFormID);

                    JSONObject mJsonObject = new JSONObject();

                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            if (jsonArray.get(i).toString().equals("digital_signature")) {
                                mJsonObject.put("bitmap1", i);
                            } else if (jsonArray.get(i).toString().equals("file") || jsonArray.get(i).toString().equals("image")) {
                                mJsonObject.put("bitmap2", i);
                            }

                        }
                    }

                    // re-insert empty answers for the official-only fields
                    if (office_position.size() > 0) {
                        for (int j = 0; j < office_position.size(); j++) {
                            // Positions are inserted in ascending CONFIG order, so each insert
                            // already accounts for the earlier ones: answers [a, b] with
                            // office_position [0, 2] become ["", a, b] and then ["", a, "", b].
                            // jsonArray_Data is the array passed in as jsonArray, so details below
                            // already holds the blanks.
                            addToPos(office_position.get(j), "", jsonArray_Data);
                        }
                    }
                    json.put("details", jsonArray);

                    // Sized for the largest possible count, one slot per file or signature row,
                    // and trimmed to the real count after packing.
                    bitmapArray = new Bitmap[files_pos.size() + signs_pos.size()];
                    bitmap_pos_Array = new String[files_pos.size() + signs_pos.size()];
                    int increment = 0;

                    // Walks Bitmap_array in row order and packs its non-null bitmaps to the front
                    // of bitmapArray. Bitmap_array is indexed by row; each packed bitmap is
                    // labelled with the CONFIG index of its row: the n-th file or image (or
                    // signature) row is files_pos[n] (or signs_pos[n]). Slots left empty are dropped.
                    for (int i = 0; i < Bitmap_array.size(); i++) {
                        if (Bitmap_array.get(i) != null) {
                            bitmapArray[increment] = (Bitmap_array.get(i));
                            // Mapping image to file lets both kinds share the files_pos ranking:
                            // for list rows text, file, signature, image with a bitmap at position
                            // 3, the type becomes file, one earlier file-like row gives rank 1,
                            // and the label is files_pos entry 1.
                            String type = jsonArray_Config.getJSONObject(i).optString("type").toLowerCase().replace("image", "file");
                            int rank = 0;
                            for (int r = 0; r < i; r++) {
                                if (jsonArray_Config.getJSONObject(r).optString("type").toLowerCase().replace("image", "file").equals(type)) {
                                    rank++;
                                }
                            }
                            bitmap_pos_Array[increment++] = (type.equals("digital_signature") ? signs_pos : files_pos).get(rank) + "";
                        }
                    }
                    // copyOf drops the unused tail, so the length checks below count only captured
                    // bitmaps.
                    bitmapArray = java.util.Arrays.copyOf(bitmapArray, increment);
                    bitmap_pos_Array = java.util.Arrays.copyOf(bitmap_pos_Array, increment);
                    // The upload call is chosen by the number of captured files and signatures.
                    // Two or more send both arrays, exactly one sends a single bitmap with
                    // its index, and none sends the JSON alone. All three post to the
                    // SUBMIT_DIGITAL endpoint under the same token that NetworkUpdate polls for.
                    if (bitmapArray.length > 1) {
                        mainDelegate.function.networkPost.postMethod_Image(mainDelegate.LINK, mainDelegate.function.htAppInfo.get("SUBMIT_DIGITAL").toString(), json, bitmapArray, bitmap_pos_Array, strTokenSubmit);
                    } else if (bitmapArray.length == 1) {
                        // The single upload is passed through file_Bitmap and file_pos, replacing
                        // whatever they held before.
                        file_Bitmap = bitmapArray[0];
                        file_pos = Integer.parseInt(bitmap_pos_Array[0]);
                        mainDelegate.function.networkPost.postMethod_Image(mainDelegate.LINK, mainDelegate.function.htAppInfo.get("SUBMIT_DIGITAL").toString(), json, file_Bitmap, file_pos + "", strTokenSubmit);
                    } else {
                        mainDelegate.function.networkPost.postMethod(mainDelegate.LINK, mainDelegate.function.htAppInfo.get("SUBMIT_DIGITAL").toString(), json, strTokenSubmit);
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                    // Nothing was posted, so no reply will close the dialog.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (pDialog != null)
                                if (pDialog.isShowing())
                                    pDialog.dismiss();
                            // The alert shows the exception's own text as its message.
                            mainDelegate.alertDialog(Digital_Form_Activity.this, err.toString());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Fills the unit picker from the cached MY_PROPERTY response, whose Data array lists units
     * with id, property_name and unit_number. With nothing cached it fetches the list when online
     * and returns; onTaskDone then caches the reply and calls this again. Each label reads
     * unit_number followed by the property_name in brackets.
     */
    private void processData() {
        String strProperty = mainDelegate.function.getData("MY_PROPERTY");
        if (strProperty.equals("")) {
            if (mainDelegate.function.isConnect(Digital_Form_Activity.this)) {
                showLoading();
                requestMyProperty();
            } else {
                mainDelegate.function.noConnection(this, 2);
            }
        } else {
            try {
                JSONObject jsonObject = new JSONObject(strProperty);
                if (jsonObject.has("Data")) {
                    JSONArray mJsonArray = new JSONArray(jsonObject.get("Data").toString());
                    if (mJsonArray.length() > 0) {
                        // Both lists are replaced rather than appended to, so repeated calls do
                        // not duplicate units.
                        arrayFromID = new ArrayList<>();
                        arrayFrom = new ArrayList<>();

                        for (int i = 0; i < mJsonArray.length(); i++) {
                            JSONObject json = new JSONObject(mJsonArray.getJSONObject(i).toString());
                            if (json.has("id")) {
                                if (json.get("id").toString().length() > 0)
                                    arrayFromID.add(json.get("id").toString());
                            }

                            if (json.has("property_name") && json.has("unit_number")) {
                                if (json.get("property_name").toString().length() > 0 && json.get("unit_number").toString().length() > 0)
                                    arrayFrom.add(json.get("unit_number").toString() + " (" + json.get("property_name").toString() + ")");
                            }
                        }
                        // With exactly one unit there is nothing to choose, so it replaces the
                        // default set by processProperty; with several units the default stays
                        // until the user picks.
                        if (arrayFrom.size() == 1) {
                            strFrom_ID = arrayFromID.get(0).toString();
                            tv_Unit.setText(arrayFrom.get(0).toString());
                        }
                    }

                }
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
    }

    /**
     * Handles a reply delivered by NetworkUpdate, where element 0 is the response body and element
     * 1 names the request, compared with the SUBMIT_DIGITAL entry of htAppInfo. It stops polling
     * and closes the progress dialog, then shows a top-level error, handles session-ending codes,
     * or on a SUBMIT_DIGITAL success sets Refresh_Digital and shows a Success dialog whose OK
     * leaves the screen.
     */
    private void processResponse(Vector result) {
        Log.v("NETWORKREQUEST: ", "" + result.elementAt(1).toString() + ":::" + result.elementAt(0).toString() + ":::");
        // Setting the flag ends the poll loop once the current pass returns; onResume or the next
        // submit starts it again.
        bln_KillHandler = true;
        if (pDialog != null)
            if (pDialog.isShowing())
                pDialog.dismiss();
        try {
            JSONObject mJson = new JSONObject(result.elementAt(0).toString());
            // A noprocess key skips all handling, leaving only the dialog dismissal above.
            if (!mJson.has("noprocess")) {
                if (mJson.has("error")) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(Digital_Form_Activity.this);
                    builder.setTitle("Alert");
                    builder.setMessage(mJson.get("error").toString());
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                } else {
                    if (mJson.has("Data")) {
                        JSONObject mJson_Child = new JSONObject(result.elementAt(0).toString());
                        if (mJson_Child.has("AppData")) {
                            JSONObject mJsonChild_AppData = new JSONObject(mJson_Child.getString("AppData"));
                            if (mJsonChild_AppData.has("error_code") && mJsonChild_AppData.get("error_code").toString().length() > 0) {
                                // Error codes 22, 401 and 21 end the session, and the stored login
                                // is cleared. The first message is shown, with the Session_Expired
                                // text if the message key is missing or the first message is empty,
                                // and OK logs the user out. Processing stops here either way.
                                if (mJsonChild_AppData.get("error_code").toString().equals("22") || mJsonChild_AppData.get("error_code").toString().equals("401") || mJsonChild_AppData.get("error_code").toString().equals("21")) {
                                    mainDelegate.function.updateData("CCP_LOGIN", "");
                                    String strMessage = "";
                                    if (mJsonChild_AppData.has("message")) {
                                        JSONArray jsonArray = new JSONArray(mJsonChild_AppData.get("message").toString());
                                        if (jsonArray.length() > 0) {
                                            strMessage = jsonArray.get(0).toString();
                                        }
                                    }
                                    if (strMessage.equals("")) {
                                        strMessage = getString(R.string.Session_Expired);
                                    }
                                    mainDelegate.alertDialog1(Digital_Form_Activity.this, "Alert", strMessage, "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            mainDelegate.processLogout(null, Digital_Form_Activity.this);

                                        }
                                    });

                                    return;
                                }
                            }
                        }
                        // Only replies to SUBMIT_DIGITAL reach the status handling; other request
                        // types stop after the session check.
                        if (result.elementAt(1).toString().equals(mainDelegate.function.htAppInfo.get("SUBMIT_DIGITAL").toString())) {
                            JSONObject json = new JSONObject(result.elementAt(0).toString());
                            if (json.has("AppData")) {
                                JSONObject mJson_AppData = new JSONObject(json.get("AppData").toString());
                                if (mJson_AppData.has("status")) {
                                    if (mJson_AppData.get("status").toString().equals("success")) {
                                        // The flag on the shared application object is set before
                                        // the dialog, so it is already true by the time this
                                        // screen finishes.
                                        mainDelegate.Refresh_Digital = true;
                                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(Digital_Form_Activity.this);
                                        builder.setTitle("Alert");
                                        // The success dialog cannot be cancelled, so the only way
                                        // out is OK, which finishes the activity.
                                        builder.setCancelable(false);
                                        builder.setMessage("Success");
                                        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                Exit_Activity();
                                            }
                                        }).show();

                                    } else {
                                        // A status other than success shows the first entry of the
                                        // message array.
                                        if (mJson_AppData.has("message")) {
                                            JSONArray jsonArray = new JSONArray(mJson_AppData.get("message").toString());
                                            if (jsonArray.length() > 0) {
                                                mainDelegate.alertDialog(Digital_Form_Activity.this, jsonArray.get(0).toString());
                                            } else {
                                                mainDelegate.alertDialog(Digital_Form_Activity.this, jsonArray.get(0).toString());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // polls the pending network tokens every second until a response arrives
    private Runnable NetworkUpdate = new Runnable() {
        public void run() {

            if (bln_KillHandler)
                return;
            // Each pending token is asked for its reply: NODATA means still waiting and keeps the
            // token, ERROR shows a connection alert and drops it, and anything else is a reply
            // passed to processResponse before the token is dropped.
            for (int i = 0; i < vctNetworkToken.size(); i++) {
                Vector responses = new Vector();
                responses = mainDelegate.function.networkPost.getResponse(vctNetworkToken.elementAt(i).toString());
                if (responses.elementAt(0).toString().equals("NODATA") || responses.elementAt(0).toString().equals("ERROR")) {
                    if (responses.elementAt(0).toString().equals("ERROR")) {
                        if (pDialog != null)
                            if (pDialog.isShowing())
                                pDialog.dismiss();
                        // Element 1 carries the failure detail; one containing 500 gets the
                        // CONNECTION_ERROR3 text and any other the CONNECTION_ERROR1 text.
                        if (responses.elementAt(1).toString().contains("500")) {
                            mainDelegate.alertDialog(Digital_Form_Activity.this, getString(R.string.CONNECTION_ERROR3));
                        } else {
                            mainDelegate.alertDialog(Digital_Form_Activity.this, getString(R.string.CONNECTION_ERROR1));
                        }
                        Log.v("NETWORKREQUEST", "FAIL:" + responses.elementAt(1).toString());
                        vctNetworkToken.removeElementAt(i);

                        if (pDialog != null)
                            if (pDialog.isShowing())
                                pDialog.dismiss();
                    }
                } else {
                    processResponse(responses);
                    vctNetworkToken.removeElementAt(i);
                }
            }
            // Re-posts itself a second later on every pass the flag did not stop, even once the
            // token list is empty; only bln_KillHandler or onPause ends the loop.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (rl_Sign.getVisibility() == View.VISIBLE) {
                rl_Sign.setVisibility(View.GONE);
                if (signature_pad != null)
                    signature_pad.clear();
            } else {
                Exit_Activity();
            }
            return true;
        }
        return false;
    }

    /**
     * Finishes with a slide-right transition; the top bar, the back key and the success dialog all
     * leave through here.
     */
    private void Exit_Activity() {
        finish();
        overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
    }

    @Override
    public void onResume() {
        // Restarts the poll loop when a submit is still waiting, because onPause stopped it; with
        // no pending tokens the loop stays stopped.
        super.onResume();
        ll_noInternet = findViewById(R.id.ll_noInternet);
        if (vctNetworkToken.size() > 0) {
            bln_KillHandler = false;
            handler.post(NetworkUpdate);
        }
    }

    @Override
    protected void onPause() {
        // Stops the poller while the screen is not in front; onResume starts it again while a
        // submit is still waiting.
        super.onPause();
        bln_KillHandler = true;
        if (handler != null)
            handler.removeCallbacks(NetworkUpdate);
    }

    private void requestMyProperty() {
        // Requests the user's units with the api token through ZRService; the reply goes to
        // onTaskDone, or to onError on failure, and both hide the loading overlay that processData
        // showed.
        try {

            JSONObject json = new JSONObject();
            json.put("api_token", mainDelegate.TOKEN);
            ZRService mService = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("MY_PROPERTY").toString(), json, this);
            mService.execute();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Draws one row per jsonArray_Config entry: each row layout holds one container per field
     * type, and getView shows only the one matching the row's type, fills it from the row's
     * question and value, and attaches listeners that write answers back into jsonArray_Config.
     */
    public class FormAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        public FormAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            // With no config, as when the CONFIG extra could not be parsed, the list stays empty.
            int result = 0;
            if (jsonArray_Config != null)
                result = jsonArray_Config.length();

            return result;
        }

        /**
         * Items are identified only by position; getView reads each row straight from
         * jsonArray_Config.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }


        /**
         * Inflates a fresh row on every call instead of reusing convertView, so each row view and
         * its listeners are new and the holder is never stored on the view. The row's JSON is
         * copied into jsonObject_Content, and every listener edits that copy and puts it back at
         * position, replacing the whole row in jsonArray_Config.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            View vi = convertView;

            vi = mInflater.inflate(R.layout.list_digital_static_item, null);
            holder = new ViewHolder();

            holder.rl_Text = vi.findViewById(R.id.rl_Text);
            holder.et_Text = vi.findViewById(R.id.et_Text);
            holder.et_Text.setTypeface(mainDelegate.getRegular());
            holder.rl_Checkbox = vi.findViewById(R.id.rl_Checkbox);
            holder.et_Checkbox = vi.findViewById(R.id.et_Checkbox);
            holder.cb_Check = vi.findViewById(R.id.cb_Check);
            holder.cb_Check.setTypeface(mainDelegate.getRegular());
            holder.rl_Label = vi.findViewById(R.id.rl_Label);
            holder.tv_Label = vi.findViewById(R.id.tv_Label);
            holder.tv_Label.setTypeface(mainDelegate.getRegular());
            holder.rl_DateTime = vi.findViewById(R.id.rl_DateTime);
            holder.et_DateTime = vi.findViewById(R.id.et_DateTime);
            holder.et_DateTime.setTypeface(mainDelegate.getRegular());
            holder.rl_Textarea = vi.findViewById(R.id.rl_Textarea);
            holder.et_Textarea = vi.findViewById(R.id.et_Textarea);
            holder.et_Textarea.setTypeface(mainDelegate.getRegular());
            holder.rl_Radio = vi.findViewById(R.id.rl_Radio);
            holder.et_Radio = vi.findViewById(R.id.et_Radio);
            holder.et_Radio.setTypeface(mainDelegate.getRegular());
            holder.rl_File = vi.findViewById(R.id.rl_File);
            holder.tv_File = vi.findViewById(R.id.tv_File);
            holder.tv_File.setTypeface(mainDelegate.getRegular());
            holder.img_File = vi.findViewById(R.id.img_File);
            // img_File_Master, btn_File_Master and img_Sign_Master are rebound for every row
            // drawn, so after a redraw they point at the last row built.
            img_File_Master = vi.findViewById(R.id.img_File);
            holder.btn_File = vi.findViewById(R.id.btn_File);
            btn_File_Master = vi.findViewById(R.id.btn_File);
            holder.btn_File.setTypeface(mainDelegate.getRegular());
            holder.rl_SignaturePad = vi.findViewById(R.id.rl_SignaturePad);
            holder.img_Sign = vi.findViewById(R.id.img_Sign);
            img_Sign_Master = vi.findViewById(R.id.img_Sign);
            holder.tv_Sign = vi.findViewById(R.id.tv_Sign);
            holder.tv_Sign.setTypeface(mainDelegate.getRegular());
            final JSONObject jsonObject_Content;
            try {
                // Rows are matched by their lower-cased type; a type that no branch names keeps
                // the visibilities of the inflated layout.
                jsonObject_Content = new JSONObject(jsonArray_Config.getJSONObject(position).toString());
                if (jsonObject_Content.has("type")) {
                    // In each branch every container but one is hidden and that one shown, so a
                    // row displays a single kind of input.
                    if (jsonObject_Content.get("type").toString().toLowerCase().equals("label")) {
                        if (holder.rl_SignaturePad.getVisibility() == View.VISIBLE) {
                            holder.rl_SignaturePad.setVisibility(View.GONE);
                        }
                        if (holder.rl_Radio.getVisibility() == View.VISIBLE) {
                            holder.rl_Radio.setVisibility(View.GONE);
                        }
                        if (holder.rl_Textarea.getVisibility() == View.VISIBLE) {
                            holder.rl_Textarea.setVisibility(View.GONE);
                        }
                        if (holder.rl_DateTime.getVisibility() == View.VISIBLE) {
                            holder.rl_DateTime.setVisibility(View.GONE);
                        }
                        if (holder.rl_Checkbox.getVisibility() == View.VISIBLE) {
                            holder.rl_Checkbox.setVisibility(View.GONE);
                        }
                        if (holder.rl_Text.getVisibility() == View.VISIBLE) {
                            holder.rl_Text.setVisibility(View.GONE);
                        }
                        if (holder.rl_File.getVisibility() == View.VISIBLE) {
                            holder.rl_File.setVisibility(View.GONE);
                        }
                        if (holder.rl_Label.getVisibility() == View.GONE) {
                            holder.rl_Label.setVisibility(View.VISIBLE);
                        }
                        if (jsonObject_Content.has("question") && jsonObject_Content.get("question").toString().length() > 0) {
                            // required is compared case-sensitively here, so only Yes adds the *
                            // marker, while submit validation accepts yes in any case; a row with
                            // a question but no required key throws, and the outer catch skips the
                            // rest of getView, listeners included.
                            if (jsonObject_Content.get("required").toString().equals("Yes")) {
                                holder.tv_Label.setText(jsonObject_Content.get("question").toString() + "*");
                            } else {
                                holder.tv_Label.setText(jsonObject_Content.get("question").toString());

                            }
                        }
                    } else if (jsonObject_Content.get("type").toString().toLowerCase().equals("text")) {
                        if (holder.rl_SignaturePad.getVisibility() == View.VISIBLE) {
                            holder.rl_SignaturePad.setVisibility(View.GONE);
                        }
                        if (holder.rl_Radio.getVisibility() == View.VISIBLE) {
                            holder.rl_Radio.setVisibility(View.GONE);
                        }
                        if (holder.rl_Textarea.getVisibility() == View.VISIBLE) {
                            holder.rl_Textarea.setVisibility(View.GONE);
                        }
                        if (holder.rl_DateTime.getVisibility() == View.VISIBLE) {
                            holder.rl_DateTime.setVisibility(View.GONE);
                        }
                        if (holder.rl_Checkbox.getVisibility() == View.VISIBLE) {
                            holder.rl_Checkbox.setVisibility(View.GONE);
                        }
                        if (holder.rl_Label.getVisibility() == View.VISIBLE) {
                            holder.rl_Label.setVisibility(View.GONE);
                        }
                        if (holder.rl_File.getVisibility() == View.VISIBLE) {
                            holder.rl_File.setVisibility(View.GONE);
                        }
                        if (holder.rl_Text.getVisibility() == View.GONE) {
                            holder.rl_Text.setVisibility(View.VISIBLE);
                        }
                        if (jsonObject_Content.has("question") && jsonObject_Content.get("question").toString().length() > 0) {
                            if (jsonObject_Content.get("required").toString().equals("Yes")) {
                                holder.et_Text.setFloatingLabelText(jsonObject_Content.get("question").toString() + "*");
                                holder.et_Text.setHint(jsonObject_Content.get("question").toString() + "*");
                            } else {
                                holder.et_Text.setFloatingLabelText(jsonObject_Content.get("question").toString());
                                holder.et_Text.setHint(jsonObject_Content.get("question").toString());

                            }

                        }
                        // The watcher is attached after this setText, so the prefill does not
                        // rewrite the row's value.
                        if (jsonObject_Content.has("value") && jsonObject_Content.get("value").toString().length() > 0)
                            holder.et_Text.setText(jsonObject_Content.get("value").toString());
                    } else if (jsonObject_Content.get("type").toString().toLowerCase().equals("checkbox")) {
                        if (holder.rl_SignaturePad.getVisibility() == View.VISIBLE) {
                            holder.rl_SignaturePad.setVisibility(View.GONE);
                        }
                        if (holder.rl_Radio.getVisibility() == View.VISIBLE) {
                            holder.rl_Radio.setVisibility(View.GONE);
                        }
                        if (holder.rl_Textarea.getVisibility() == View.VISIBLE) {
                            holder.rl_Textarea.setVisibility(View.GONE);
                        }
                        if (holder.rl_DateTime.getVisibility() == View.VISIBLE) {
                            holder.rl_DateTime.setVisibility(View.GONE);
                        }
                        if (holder.rl_Text.getVisibility() == View.VISIBLE) {
                            holder.rl_Text.setVisibility(View.GONE);
                        }

                        if (holder.rl_Label.getVisibility() == View.VISIBLE) {
                            holder.rl_Label.setVisibility(View.GONE);
                        }
                        if (holder.rl_File.getVisibility() == View.VISIBLE) {
                            holder.rl_File.setVisibility(View.GONE);
                        }
                        if (holder.rl_Checkbox.getVisibility() == View.GONE) {
                            holder.rl_Checkbox.setVisibility(View.VISIBLE);
                        }
                        // With exactly one choice the row is a single CheckBox whose value is 1 or
                        // 0; with more choices it is a text field that opens a multi-choice
                        // dialog.
                        if (jsonObject_Content.has("choices")) {
                            JSONArray mJsonChoice = new JSONArray(jsonObject_Content.get("choices").toString());
                            if (mJsonChoice.length() == 1) {
                                if (holder.cb_Check.getVisibility() == View.GONE) {
                                    holder.cb_Check.setVisibility(View.VISIBLE);
                                }
                                if (holder.et_Checkbox.getVisibility() == View.VISIBLE) {
                                    holder.et_Checkbox.setVisibility(View.GONE);
                                }
                                if (jsonObject_Content.has("question") && jsonObject_Content.get("question").toString().length() > 0) {
                                    if (jsonObject_Content.get("required").toString().equals("Yes")) {
                                        holder.et_Checkbox.setFloatingLabelText(jsonObject_Content.get("question").toString() + "*");
                                        holder.et_Checkbox.setHint(jsonObject_Content.get("question").toString() + "*");

                                    } else {
                                        holder.et_Checkbox.setFloatingLabelText(jsonObject_Content.get("question").toString());
                                        holder.et_Checkbox.setHint(jsonObject_Content.get("question").toString());
                                    }

                                }
                                holder.cb_Check.setText(mJsonChoice.get(0).toString());

                                // A value other than 0 or 1 leaves the box as inflated.
                                if (jsonObject_Content.has("value")) {
                                    if (jsonObject_Content.get("value").toString().equals("0")) {
                                        holder.cb_Check.setChecked(false);
                                    } else if (jsonObject_Content.get("value").toString().equals("1"))
                                        holder.cb_Check.setChecked(true);

                                }
                            } else {
                                if (holder.cb_Check.getVisibility() == View.VISIBLE) {
                                    holder.cb_Check.setVisibility(View.GONE);
                                }
                                if (holder.et_Checkbox.getVisibility() == View.GONE) {
                                    holder.et_Checkbox.setVisibility(View.VISIBLE);
                                }
                                if (jsonObject_Content.has("question") && jsonObject_Content.get("question").toString().length() > 0) {
                                    if (jsonObject_Content.get("required").toString().equals("Yes")) {
                                        holder.et_Checkbox.setFloatingLabelText(jsonObject_Content.get("question").toString() + "*");
                                        holder.et_Checkbox.setHint(jsonObject_Content.get("question").toString() + "*");
                                    } else {
                                        holder.et_Checkbox.setFloatingLabelText(jsonObject_Content.get("question").toString());
                                        holder.et_Checkbox.setHint(jsonObject_Content.get("question").toString());

                                    }

                                }
                                // Stored answers separate choices with :-: and are shown with
                                // commas, so A:-:C displays as A, C.
                                if (jsonObject_Content.has("value") && jsonObject_Content.get("value").toString().length() > 0)
                                    holder.et_Checkbox.setText(jsonObject_Content.get("value").toString().replaceAll(":-:",", "));
                            }

                        }
                    } else if (jsonObject_Content.get("type").toString().toLowerCase().equals("datetime") || jsonObject_Content.get("type").toString().toLowerCase().equals("date")) {
                        // datetime and date rows share one text field filled by the date picker
                        // below, so both store the d/M/yyyy text it writes.
                        if (holder.rl_SignaturePad.getVisibility() == View.VISIBLE) {
                            holder.rl_SignaturePad.setVisibility(View.GONE);
                        }
                        if (holder.rl_Radio.getVisibility() == View.VISIBLE) {
                            holder.rl_Radio.setVisibility(View.GONE);
                        }
                        if (holder.rl_Textarea.getVisibility() == View.VISIBLE) {
                            holder.rl_Textarea.setVisibility(View.GONE);
                        }
                        if (holder.rl_DateTime.getVisibility() == View.GONE) {
                            holder.rl_DateTime.setVisibility(View.VISIBLE);
                        }
                        if (holder.rl_Text.getVisibility() == View.VISIBLE) {
                            holder.rl_Text.setVisibility(View.GONE);
                        }
                        if (holder.rl_Label.getVisibility() == View.VISIBLE) {
                            holder.rl_Label.setVisibility(View.GONE);
                        }
                        if (holder.rl_Checkbox.getVisibility() == View.VISIBLE) {
                            holder.rl_Checkbox.setVisibility(View.GONE);
                        }
                        if (holder.rl_File.getVisibility() == View.VISIBLE) {
                            holder.rl_File.setVisibility(View.GONE);
                        }
                        if (jsonObject_Content.has("question") && jsonObject_Content.get("question").toString().length() > 0) {
                            if (jsonObject_Content.get("required").toString().equals("Yes")) {
                                holder.et_DateTime.setFloatingLabelText(jsonObject_Content.get("question").toString() + "*");
                                holder.et_DateTime.setHint(jsonObject_Content.get("question").toString() + "*");
                            } else {
                                holder.et_DateTime.setFloatingLabelText(jsonObject_Content.get("question").toString());
                                holder.et_DateTime.setHint(jsonObject_Content.get("question").toString());
                            }
                        }
                        if (jsonObject_Content.has("value") && jsonObject_Content.get("value").toString().length() > 0)
                            holder.et_DateTime.setText(jsonObject_Content.get("value").toString());
                    } else if (jsonObject_Content.get("type").toString().toLowerCase().equals("textarea")) {
                        if (holder.rl_SignaturePad.getVisibility() == View.VISIBLE) {
                            holder.rl_SignaturePad.setVisibility(View.GONE);
                        }
                        if (holder.rl_Radio.getVisibility() == View.VISIBLE) {
                            holder.rl_Radio.setVisibility(View.GONE);
                        }

                        if (holder.rl_DateTime.getVisibility() == View.VISIBLE) {
                            holder.rl_DateTime.setVisibility(View.GONE);
                        }

                        if (holder.rl_Text.getVisibility() == View.VISIBLE) {
                            holder.rl_Text.setVisibility(View.GONE);
                        }
                        if (holder.rl_Label.getVisibility() == View.VISIBLE) {
                            holder.rl_Label.setVisibility(View.GONE);
                        }
                        if (holder.rl_Checkbox.getVisibility() == View.VISIBLE) {
                            holder.rl_Checkbox.setVisibility(View.GONE);
                        }
                        if (holder.rl_File.getVisibility() == View.VISIBLE) {
                            holder.rl_File.setVisibility(View.GONE);
                        }
                        if (holder.rl_Textarea.getVisibility() == View.GONE) {
                            holder.rl_Textarea.setVisibility(View.VISIBLE);
                        }
                        if (jsonObject_Content.has("question") && jsonObject_Content.get("question").toString().length() > 0) {
                            if (jsonObject_Content.get("required").toString().equals("Yes")) {
                                holder.et_Textarea.setFloatingLabelText(jsonObject_Content.get("question").toString() + "*");
                                holder.et_Textarea.setHint(jsonObject_Content.get("question").toString() + "*");
                            } else {
                                holder.et_Textarea.setFloatingLabelText(jsonObject_Content.get("question").toString());
                                holder.et_Textarea.setHint(jsonObject_Content.get("question").toString());
                            }

                        }
                        if (jsonObject_Content.has("value") && jsonObject_Content.get("value").toString().length() > 0)
                            holder.et_Textarea.setText(jsonObject_Content.get("value").toString());
                    } else if (jsonObject_Content.get("type").toString().toLowerCase().equals("radio")) {
                        if (holder.rl_SignaturePad.getVisibility() == View.VISIBLE) {
                            holder.rl_SignaturePad.setVisibility(View.GONE);
                        }
                        if (holder.rl_Textarea.getVisibility() == View.VISIBLE) {
                            holder.rl_Textarea.setVisibility(View.GONE);
                        }
                        if (holder.rl_DateTime.getVisibility() == View.VISIBLE) {
                            holder.rl_DateTime.setVisibility(View.GONE);
                        }

                        if (holder.rl_Text.getVisibility() == View.VISIBLE) {
                            holder.rl_Text.setVisibility(View.GONE);
                        }
                        if (holder.rl_Label.getVisibility() == View.VISIBLE) {
                            holder.rl_Label.setVisibility(View.GONE);
                        }
                        if (holder.rl_Checkbox.getVisibility() == View.VISIBLE) {
                            holder.rl_Checkbox.setVisibility(View.GONE);
                        }
                        if (holder.rl_File.getVisibility() == View.VISIBLE) {
                            holder.rl_File.setVisibility(View.GONE);
                        }
                        if (holder.rl_Radio.getVisibility() == View.GONE) {
                            holder.rl_Radio.setVisibility(View.VISIBLE);
                        }
                        if (jsonObject_Content.has("question") && jsonObject_Content.get("question").toString().length() > 0) {
                            if (jsonObject_Content.get("required").toString().equals("Yes")) {
                                holder.et_Radio.setFloatingLabelText(jsonObject_Content.get("question").toString() + "*");
                                holder.et_Radio.setHint(jsonObject_Content.get("question").toString() + "*");
                            } else {
                                holder.et_Radio.setFloatingLabelText(jsonObject_Content.get("question").toString());
                                holder.et_Radio.setHint(jsonObject_Content.get("question").toString());
                            }

                        }
                        // Radio values are JSONArrays whose text form, such as ["Yes"], has the
                        // brackets and quotes stripped to show Yes.
                        if (jsonObject_Content.has("value") && jsonObject_Content.get("value").toString().length() > 0)

                            holder.et_Radio.setText(jsonObject_Content.get("value").toString().replace("[\"", "").replace("\"]", ""));

                    } else if (jsonObject_Content.get("type").toString().toLowerCase().equals("file") || jsonObject_Content.get("type").toString().toLowerCase().equals("image")) {
                        if (holder.rl_SignaturePad.getVisibility() == View.VISIBLE) {
                            holder.rl_SignaturePad.setVisibility(View.GONE);
                        }
                        if (holder.rl_Radio.getVisibility() == View.VISIBLE) {
                            holder.rl_Radio.setVisibility(View.GONE);
                        }
                        if (holder.rl_Textarea.getVisibility() == View.VISIBLE) {
                            holder.rl_Textarea.setVisibility(View.GONE);
                        }

                        if (holder.rl_DateTime.getVisibility() == View.VISIBLE) {
                            holder.rl_DateTime.setVisibility(View.GONE);
                        }

                        if (holder.rl_Text.getVisibility() == View.VISIBLE) {
                            holder.rl_Text.setVisibility(View.GONE);
                        }
                        if (holder.rl_Label.getVisibility() == View.VISIBLE) {
                            holder.rl_Label.setVisibility(View.GONE);
                        }
                        if (holder.rl_Checkbox.getVisibility() == View.VISIBLE) {
                            holder.rl_Checkbox.setVisibility(View.GONE);
                        }
                        if (holder.rl_File.getVisibility() == View.GONE) {
                            holder.rl_File.setVisibility(View.VISIBLE);
                        }
                        if (jsonObject_Content.has("question") && jsonObject_Content.get("question").toString().length() > 0) {
                            if (jsonObject_Content.get("required").toString().equals("Yes")) {
                                holder.tv_File.setText(jsonObject_Content.get("question").toString() + "*");
                            } else {
                                holder.tv_File.setText(jsonObject_Content.get("question").toString());
                            }
                            holder.tv_File.setText(jsonObject_Content.get("question").toString());
                        }
                        // A file row shows its stored bitmap only when its slot exists and is
                        // non-null; other rows keep the image of the inflated layout.
                        if (Bitmap_array.size() > position) {
                            if (Bitmap_array.get(position) != null) {
                                BitmapDrawable mProfileDrawable = new BitmapDrawable(getResources(), Bitmap_array.get(position));
                                if (holder.img_File != null) {
                                    holder.img_File.setImageBitmap(Bitmap_array.get(position));
                                }
                            }
                        }
                    } else if (jsonObject_Content.get("type").toString().toLowerCase().equals("digital_signature")) {
                        if (holder.rl_Radio.getVisibility() == View.VISIBLE) {
                            holder.rl_Radio.setVisibility(View.GONE);
                        }
                        if (holder.rl_Textarea.getVisibility() == View.VISIBLE) {
                            holder.rl_Textarea.setVisibility(View.GONE);
                        }


                        if (holder.rl_DateTime.getVisibility() == View.VISIBLE) {
                            holder.rl_DateTime.setVisibility(View.GONE);
                        }
                        if (holder.rl_Text.getVisibility() == View.VISIBLE) {
                            holder.rl_Text.setVisibility(View.GONE);
                        }
                        if (holder.rl_Label.getVisibility() == View.VISIBLE) {
                            holder.rl_Label.setVisibility(View.GONE);
                        }
                        if (holder.rl_Checkbox.getVisibility() == View.VISIBLE) {
                            holder.rl_Checkbox.setVisibility(View.GONE);
                        }
                        if (holder.rl_File.getVisibility() == View.VISIBLE) {
                            holder.rl_File.setVisibility(View.GONE);
                        }
                        if (holder.rl_SignaturePad.getVisibility() == View.GONE) {
                            holder.rl_SignaturePad.setVisibility(View.VISIBLE);
                        }
                        if (jsonObject_Content.has("question") && jsonObject_Content.get("question").toString().length() > 0) {
                            if (jsonObject_Content.get("required").toString().equals("Yes")) {
                                holder.tv_Sign.setText(jsonObject_Content.get("question").toString() + "*");
                            } else {
                                holder.tv_Sign.setText(jsonObject_Content.get("question").toString());

                            }

                        }
                        // The signature is set as the image background, which the pad click below
                        // reads back so the user can keep editing it.
                        if (Bitmap_array.size() > position) {
                            if (Bitmap_array.get(position) != null) {
                                BitmapDrawable mProfileDrawable = new BitmapDrawable(getResources(), Bitmap_array.get(position));
                                if (holder.img_Sign != null) {
                                    holder.img_Sign.setBackgroundDrawable(mProfileDrawable);
                                }
                            }
                        }
                    } else if (jsonObject_Content.get("type").toString().toLowerCase().equals("auto_user_name_resident")) {
                        // This type reuses the text container of plain text rows, so the text
                        // watcher attached below serves both.
                        if (holder.rl_Radio.getVisibility() == View.VISIBLE) {
                            holder.rl_Radio.setVisibility(View.GONE);
                        }
                        if (holder.rl_Textarea.getVisibility() == View.VISIBLE) {
                            holder.rl_Textarea.setVisibility(View.GONE);
                        }

                        if (holder.rl_DateTime.getVisibility() == View.VISIBLE) {
                            holder.rl_DateTime.setVisibility(View.GONE);
                        }

                        if (holder.rl_Text.getVisibility() == View.GONE) {
                            holder.rl_Text.setVisibility(View.VISIBLE);
                        }
                        if (holder.rl_Label.getVisibility() == View.VISIBLE) {
                            holder.rl_Label.setVisibility(View.GONE);
                        }
                        if (holder.rl_Checkbox.getVisibility() == View.VISIBLE) {
                            holder.rl_Checkbox.setVisibility(View.GONE);
                        }
                        if (holder.rl_File.getVisibility() == View.VISIBLE) {
                            holder.rl_File.setVisibility(View.GONE);
                        }
                        if (holder.rl_SignaturePad.getVisibility() == View.VISIBLE) {
                            holder.rl_SignaturePad.setVisibility(View.GONE);

                        }
                        if (jsonObject_Content.has("question") && jsonObject_Content.get("question").toString().length() > 0) {
                            if (jsonObject_Content.get("required").toString().equals("Yes")) {
                                holder.et_Text.setFloatingLabelText(jsonObject_Content.get("question").toString() + "*");
                                holder.et_Text.setHint(jsonObject_Content.get("question").toString() + "*");
                            } else {
                                holder.et_Text.setFloatingLabelText(jsonObject_Content.get("question").toString());
                                holder.et_Text.setHint(jsonObject_Content.get("question").toString());

                            }

                        }
                        // prefill with the logged-in user's name
                        try {
                            // Malformed stored login JSON or a missing Data or full_name key
                            // throws a JSONException, which is caught here so the row just stays
                            // empty.
                            JSONObject mJson_current = new JSONObject(mainDelegate.function.getData("MASTER_LOGIN")).getJSONObject("Data");
                            holder.et_Text.setText(mJson_current.getString("full_name"));
                            // kept as the answer: the text watcher below is attached after this
                            jsonObject_Content.put("value", mJson_current.getString("full_name"));
                            jsonArray_Config.put(position, jsonObject_Content);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }

                }

                // Listeners are attached to every input of the row whatever its type; only the
                // visible one can be used. The radio field opens a single-choice dialog of the
                // row's choices with nothing preselected, and the pick is shown and stored as a
                // one-element JSONArray, the shape submit copies with getJSONArray.
                holder.et_Radio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            CharSequence options[] = null;
                            if (jsonObject_Content.has("choices")) {
                                JSONArray mJsonChoice = new JSONArray(jsonObject_Content.get("choices").toString());
                                if (mJsonChoice.length() > 0) {
                                    options = new CharSequence[mJsonChoice.length()];
                                    for (int i = 0; i < mJsonChoice.length(); i++) {
                                        options[i] = mJsonChoice.get(i).toString();
                                    }
                                }
                            }

                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(Digital_Form_Activity.this);
                            if (jsonObject_Content.has("question")) {
                                builder.setTitle(jsonObject_Content.get("question").toString());
                            }

                            final CharSequence[] choices = options;
                            builder.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    holder.et_Radio.setText(choices[which].toString().replace("[\"", "").replace("\"]", ""));
                                    JSONArray json = new JSONArray();
                                    json.put(choices[which].toString());
                                    try {
                                        jsonObject_Content.put("value", json);
                                        jsonArray_Config.put(position, jsonObject_Content);
                                    } catch (Exception err) {
                                        err.printStackTrace();
                                    }
                                }
                            });
                            builder.show();
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                });

                // The textarea, date and text watchers each store the full current text as the
                // row's value after every edit, so jsonArray_Config always holds what is on
                // screen.
                holder.et_Textarea.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        try {
                            jsonObject_Content.put("value", editable.toString());
                            jsonArray_Config.put(position, jsonObject_Content);

                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }

                });

                // Also fires when the date picker sets the text, which is how a picked date
                // reaches the row's value.
                holder.et_DateTime.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        try {

                            jsonObject_Content.put("value", editable.toString());
                            jsonArray_Config.put(position, jsonObject_Content);

                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                });

                holder.et_Text.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        try {
                            jsonObject_Content.put("value", editable.toString());
                            jsonArray_Config.put(position, jsonObject_Content);
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                });

                // Stores 1 or 0 as a string, the same values getView reads back to set the box.
                holder.cb_Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try {
                            if (isChecked) {
                                jsonObject_Content.put("value", "1");
                            } else {
                                jsonObject_Content.put("value", "0");
                            }
                            jsonArray_Config.put(position, jsonObject_Content);
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                });

                // Builds the dialog from the shared ArrayChoice list; the callback turns the
                // chosen indices into labels joined with ", " for display and :-: for storage, so
                // indices 0 and 2 of A, B, C give A, C and A:-:C. Choosing nothing stores an empty
                // string.
                holder.et_Checkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (jsonObject_Content.has("choices")) {
                                JSONArray mJsonChoice = new JSONArray(jsonObject_Content.get("choices").toString());
                                ArrayChoice.clear();
                                for (int i = 0; i < mJsonChoice.length(); i++) {
                                    ArrayChoice.add(mJsonChoice.get(i).toString());
                                }
                                String strTitle = "";
                                if (jsonObject_Content.has("question")) {
                                    strTitle = jsonObject_Content.get("question").toString();
                                }
                                MaterialDialog.Builder mBuilder = new MaterialDialog.Builder(Digital_Form_Activity.this)
                                        .title(strTitle)
                                        .items(ArrayChoice)
                                        .itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {
                                            @Override
                                            public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                                                try {
                                                    String selectedAr = "";
                                                    if (which.length > 0) {
                                                        for (int i = 0; i < which.length; i++) {
                                                            if (selectedAr.equals(""))
                                                                selectedAr = ArrayChoice.get(which[i]).toString();
                                                            else {
                                                                selectedAr = selectedAr + ", " + ArrayChoice.get(which[i]).toString();
                                                            }
                                                        }
                                                    }
                                                    jsonObject_Content.put("value", selectedAr.replaceAll(", ", ":-:"));
                                                    jsonArray_Config.put(position, jsonObject_Content);
                                                    holder.et_Checkbox.setText(selectedAr);
                                                } catch (Exception err) {
                                                    err.printStackTrace();
                                                }


                                                return true; // allow selection
                                            }
                                        })
                                        .positiveText("Choose");

                                MaterialDialog mdialog = mBuilder.show();
                                mdialog.setSelectedIndex(1);
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                });

                holder.et_DateTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The picker opens on today's date; a date already in the field is not
                        // parsed back into it.
                        Calendar calendar = Calendar.getInstance();
                        int year = calendar.get(Calendar.YEAR);
                        int month = calendar.get(Calendar.MONTH);
                        int day = calendar.get(Calendar.DAY_OF_MONTH);
                        DatePickerDialog datePickerDialog = new DatePickerDialog(Digital_Form_Activity.this,
                                R.style.my_dialog_theme, new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker datePicker, int mYear, int mMonth, int mDay) {

                                // DatePicker months start at 0, hence the +1: day 5 in month index
                                // 2 gives 5/3/ followed by the year, with no zero padding.
                                holder.et_DateTime.setText(mDay + "/" + (mMonth + 1) + "/" + mYear);
                            }
                        }, year, month, day);
                        datePickerDialog.setTitle("Select Date");
                        datePickerDialog.show();
                    }
                });

                holder.btn_File.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Remembers which file row asked, since the camera and gallery results
                        // arrive later in onActivityResult carrying only a request code.
                        Int_Current_pos = position;
                        ActionSheetDialogNoTitle();
                    }
                });
                holder.rl_SignaturePad.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The same applies to the signature overlay, whose Done button stores into
                        // this position.
                        Int_Current_pos = position;
                        // An existing signature is loaded into the pad so it can be changed rather
                        // than redrawn; getView and btn_Done both set the background as a
                        // BitmapDrawable, which the cast relies on.
                        if (holder.img_Sign.getBackground() != null) {
                            BitmapDrawable bitmapDrawable = (BitmapDrawable) holder.img_Sign.getBackground();
                            Bitmap bitmap = bitmapDrawable.getBitmap();
                            signature_pad.setSignatureBitmap(bitmap);
                        } else {
                            signature_pad.clear();
                        }
                        rl_Sign.setVisibility(View.VISIBLE);

                    }
                });
            } catch (Exception err) {
                err.printStackTrace();
            }
            // On an exception the row is still returned, with whatever was set before the failure.
            return vi;
        }

        /**
         * Plain holder for one row's views; getView builds a new one per call, so it only groups
         * lookups locally.
         */
        public class ViewHolder {
            RelativeLayout rl_Text, rl_Textarea, rl_Label, rl_Checkbox, rl_DateTime, rl_Radio, rl_File, rl_SignaturePad;
            TextView tv_Label, tv_File, tv_Sign;
            CheckBox cb_Check;
            MaterialEditText et_Text, et_Textarea, et_Checkbox, et_DateTime, et_Radio;
            Button btn_File;
            ImageView img_File, img_Sign;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == RESULT_OK) {
            try {
                // FILE_PATH is set only by startCamera, so an empty value here means this instance
                // was recreated while the camera was open, and the saved path and name are read
                // back from storage.
                if (FILE_PATH.equals("")) {
                    FILE_PATH = mainDelegate.function.getData("TMP_FILEPATH");
                    strfileName = mainDelegate.function.getData("TMP_NAME");
                }

                // handleImage receives img_File_Master, the image view of the last inflated row,
                // and its returned bitmap becomes the latest photo used by submit.
                file_Bitmap = mainDelegate.handleImage(FILE_PATH, strfileName, img_File_Master);

                // The same slot rule as btn_Done: pad with nulls when short, replace when longer,
                // append when equal.
                if (Bitmap_array.size() < Int_Current_pos) {
                    int itm = Bitmap_array.size();
                    for (int ij = 0; ij <= Int_Current_pos - itm; ij++) {
                        Bitmap_array.add(null);
                    }
                    Bitmap_array.add(Int_Current_pos, file_Bitmap);
                } else if (Bitmap_array.size() > Int_Current_pos) {
                    Bitmap_array.set(Int_Current_pos, file_Bitmap);
                } else {
                    Bitmap_array.add(Int_Current_pos, file_Bitmap);
                }
                // A new adapter rebuilds every row; answers survive because they live in
                // jsonArray_Config, not in the row views.
                mAdpater = new FormAdapter();
                list_Static.setAdapter(mAdpater);

            } catch (Exception err) {
                err.printStackTrace();
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                final Uri imageUri = data.getData();
                selectedImage_uri = data.getData();
                String[] proj = {MediaStore.Images.Media.DATA};
                // Reads the file path from the media store's DATA column for the orientation
                // lookup; a null cursor or a missing column throws, and the catch drops the pick.
                Cursor cursor = getContentResolver().query(imageUri, proj, null, null, null);
                cursor.moveToFirst();
                String imgPath = cursor.getString(cursor.getColumnIndex(proj[0]));
                cursor.close();
                int orientation_angle = 0;
                orientation_angle = mainDelegate.getCameraPhotoOrientation(this, imageUri, imgPath);
                // The full-resolution bitmap is loaded first, and its size picks the preview scale
                // below.
                Bitmap curThumb = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                file_Bitmap = curThumb;
                if (img_File_Master != null) {
                    // The preview divisor grows with the larger side: over 5000 px by 7, over 4000
                    // by 6, over 3000 by 5, over 2000 by 4, over 1000 by 3, otherwise by 2. A 4500
                    // by 3000 image reaches the 4000 step and previews at 750 by 500.
                    if (curThumb.getWidth() > 5000 || file_Bitmap.getHeight() > 5000) {
                        PicassoCache.getPicassoInstance(Digital_Form_Activity.this).load(imageUri).resize(file_Bitmap.getWidth() / 7, file_Bitmap.getHeight() / 7).placeholder(R.drawable.placeholder).into(img_File_Master);
                    } else if (file_Bitmap.getWidth() > 4000 || file_Bitmap.getHeight() > 4000) {
                        PicassoCache.getPicassoInstance(Digital_Form_Activity.this).load(imageUri).resize(file_Bitmap.getWidth() / 6, file_Bitmap.getHeight() / 6).placeholder(R.drawable.placeholder).into(img_File_Master);
                    } else if (file_Bitmap.getWidth() > 3000 || file_Bitmap.getHeight() > 3000) {
                        PicassoCache.getPicassoInstance(Digital_Form_Activity.this).load(imageUri).resize(file_Bitmap.getWidth() / 5, file_Bitmap.getHeight() / 5).placeholder(R.drawable.placeholder).into(img_File_Master);
                    } else if (file_Bitmap.getWidth() > 2000 || file_Bitmap.getHeight() > 2000) {
                        PicassoCache.getPicassoInstance(Digital_Form_Activity.this).load(imageUri).resize(file_Bitmap.getWidth() / 4, file_Bitmap.getHeight() / 4).placeholder(R.drawable.placeholder).into(img_File_Master);
                    } else if (file_Bitmap.getWidth() > 1000 || file_Bitmap.getHeight() > 1000) {
                        PicassoCache.getPicassoInstance(Digital_Form_Activity.this).load(imageUri).resize(file_Bitmap.getWidth() / 3, file_Bitmap.getHeight() / 3).placeholder(R.drawable.placeholder).into(img_File_Master);
                    } else {
                        PicassoCache.getPicassoInstance(Digital_Form_Activity.this).load(imageUri).resize(file_Bitmap.getWidth() / 2, file_Bitmap.getHeight() / 2).placeholder(R.drawable.placeholder).into(img_File_Master);
                    }

                }
                // The upload copy is resized and rotated by the helper using the orientation found
                // above, independently of the Picasso preview.
                file_Bitmap = mainDelegate.choose_ResizeBitmap(file_Bitmap, file_Bitmap.getWidth(), file_Bitmap.getHeight(), orientation_angle);

                if (Bitmap_array.size() < Int_Current_pos) {
                    int itm = Bitmap_array.size();
                    for (int ij = 0; ij <= Int_Current_pos - itm; ij++) {
                        Bitmap_array.add(null);
                    }
                    Bitmap_array.add(Int_Current_pos, file_Bitmap);
                } else if (Bitmap_array.size() > Int_Current_pos) {
                    Bitmap_array.set(Int_Current_pos, file_Bitmap);
                } else {
                    Bitmap_array.add(Int_Current_pos, file_Bitmap);
                }
                mAdpater = new FormAdapter();
                list_Static.setAdapter(mAdpater);

            } catch (Exception err) {
                err.printStackTrace();
            }
        }


    }

    @Override
    public void onTaskDone(String requestType, String responseData) {
        dismissLoading();
        try {
            JSONObject mJson = new JSONObject(responseData);
            if (!mJson.has("noprocess")) {
                if (mJson.has("error")) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(Digital_Form_Activity.this);
                    builder.setTitle("Alert");
                    builder.setCancelable(false);
                    builder.setMessage(mJson.get("error").toString());
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                } else {
                    if (mJson.has("Data")) {
                        JSONObject mJson_Child = new JSONObject(responseData);
                        if (mJson_Child.has("AppData")) {
                            JSONObject mJsonChild_AppData = new JSONObject(mJson_Child.getString("AppData"));
                            if (mJsonChild_AppData.has("error_code") && mJsonChild_AppData.get("error_code").toString().length() > 0) {
                                if (mJsonChild_AppData.get("error_code").toString().equals("22") || mJsonChild_AppData.get("error_code").toString().equals("401") || mJsonChild_AppData.get("error_code").toString().equals("21")) {
                                    mainDelegate.function.updateData("CCP_LOGIN", "");
                                    String strMessage = "";
                                    if (mJsonChild_AppData.has("message")) {
                                        JSONArray jsonArray = new JSONArray(mJsonChild_AppData.get("message").toString());
                                        if (jsonArray.length() > 0) {
                                            strMessage = jsonArray.get(0).toString();
                                        }
                                    }
                                    if (strMessage.equals("")) {
                                        strMessage = getString(R.string.Session_Expired);
                                    }
                                    mainDelegate.alertDialog1(Digital_Form_Activity.this, "Alert", strMessage, "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            mainDelegate.processLogout(null, Digital_Form_Activity.this);

                                        }
                                    });

                                    return;
                                }
                            }
                        }
                        if (requestType.equals(mainDelegate.function.htAppInfo.get("MY_PROPERTY").toString())) {
                            JSONObject json = new JSONObject(responseData);
                            if (json.has("AppData")) {
                                JSONObject mJson_AppData = new JSONObject(json.get("AppData").toString());
                                if (mJson_AppData.has("status")) {
                                    if (mJson_AppData.get("status").toString().equals("success")) {
                                        // Caching comes before processData because processData
                                        // reads only the stored copy; calling it first would start
                                        // another request.
                                        mainDelegate.function.updateData("MY_PROPERTY", responseData);
                                        processData();
                                    } else {
                                        if (mJson_AppData.has("message")) {
                                            JSONArray jsonArray = new JSONArray(mJson_AppData.get("message").toString());
                                            if (jsonArray.length() > 0) {
                                                mainDelegate.alertDialog(Digital_Form_Activity.this, jsonArray.get(0).toString());
                                            } else {
                                                mainDelegate.alertDialog(Digital_Form_Activity.this, jsonArray.get(0).toString());
                                            }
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
            // Any parse failure shows the exception text as an alert as well.
            dismissLoading();
            mainDelegate.alertDialog(Digital_Form_Activity.this, e.toString());
        }

    }

    @Override
    public void onError(String requestType, String errorMessage) {
        dismissLoading();
        if (errorMessage.equals("500")) {
            mainDelegate.alertDialog(Digital_Form_Activity.this, getString(R.string.CONNECTION_ERROR3));
        } else {
            mainDelegate.alertDialog(Digital_Form_Activity.this, getString(R.string.CONNECTION_ERROR1));
        }
    }

    /**
     * Shows the full-screen loading overlay, which only processData uses, while the unit list is
     * fetched.
     */
    private void showLoading() {
        if (rl_Loading.getVisibility() == View.GONE) {
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the overlay; onTaskDone and onError call it on every ZRService outcome.
     */
    private void dismissLoading() {
        if (rl_Loading.getVisibility() == View.VISIBLE) {
            rl_Loading.setVisibility(View.GONE);
        }
    }
}
