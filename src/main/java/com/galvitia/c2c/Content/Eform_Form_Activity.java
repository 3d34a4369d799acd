/*
 * Renders a data-driven form from a JSON array passed in the launching intent, lets the user fill
 * it in, and submits the answers with any captured pictures. init keeps the rows whose rules is
 * non_official in jsonArray_Config, and FormAdapter draws one row per entry by its type; the
 * listeners attached in getView write each edit back into that same array. Pictures and signatures
 * are kept in Bitmap_array at slot seq - 1, and Int_Current_pos, set when a row's file button or
 * signature area is tapped, decides which slot the next camera, gallery or pad result fills.
 * Submitting validates required rows, builds a details array and posts it from a worker thread,
 * while the NetworkUpdate runnable polls every second for the reply and hands it to
 * processResponse. The unit picker list comes from the cached MY_PROPERTY data, fetched through
 * ZRService into onTaskDone when the cache is empty.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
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
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the top bar, the signature pad buttons, the submit button and
 * the unit title, and as the ZRService listener that receives the MY_PROPERTY fetch.
 */
public class Eform_Form_Activity extends AppCompatActivity implements View.OnClickListener, ZRService.OnTaskDoneListener {

    /**
     * The Application object cast to AppDelegate; it supplies fonts, cached data through function,
     * the session token, the server link and the shared alert dialogs used across this screen.
     */
    private AppDelegate mainDelegate;
    private RelativeLayout rl_TopBar;
    private TextView tv_cUnit, tv_Unit;
    private RelativeLayout rl_Sign;
    /**
     * Reassigned by every FormAdapter.getView call, so it holds the img_Sign of whichever row view
     * was built last; btn_Done paints the new signature onto it before the list is redrawn from
     * Bitmap_array.
     */
    private ImageView img_Back_Sign, img_Sign_Master = null;
    /**
     * Like img_Sign_Master, reassigned on each getView call; the gallery result loads its preview
     * into it and the camera result passes it to handleImage.
     */
    private ImageView img_File_Master = null;
    private ListView list_Static;
    private SignaturePad signature_pad;
    /**
     * btn_File_Master is also reassigned on each getView call to the file button of the last row
     * view built.
     */
    private Button btn_Submit, btn_Done, btn_Clear, btn_File_Master = null;
    /**
     * Created in init once the config is parsed and again after each gallery result; it stays null
     * if intent parsing fails.
     */
    private FormAdapter mAdpater = null;
    /**
     * Holds only the non_official rows, in the order they appear in the intent; getView reads row
     * n from entry n and every field listener replaces entry n with its edited copy, so submission
     * reads the latest values here.
     */
    private JSONArray jsonArray_Config = null;
    /**
     * Replaced by the choices of each checkbox row as getView draws it, so it ends with the last
     * such row built; CheckboxAdapter counts and labels its rows from it.
     */
    private JSONArray jsonArray_Checkbox;
    private JSONArray jsonArray_RadioButton;
    /**
     * Rebuilt on every submit with one entry per row of jsonArray_Config, then padded by
     * requestSubmit with empty strings for the official rows.
     */
    private JSONArray jsonArray_Data = null;
    /**
     * The full config array from the CONFIG extra, official rows included; the indices kept in
     * office_position, files_pos and signs_pos refer to this array, not to jsonArray_Config.
     */
    private JSONArray jsonArray_Temp = null;
    /**
     * Shared by every multi-choice checkbox dialog; it is cleared and refilled each time one
     * opens, so the selected indices the dialog returns map back to the choices of the row that
     * opened it.
     */
    private ArrayList<String> ArrayChoice = null;
    /**
     * Parallel to arrayFrom: entry i is the id sent as property_unit_id when the user picks entry
     * i of the unit dialog.
     */
    private ArrayList<String> arrayFromID = null;
    private ArrayList<String> arrayFrom = null;
    /**
     * Indices, in the full intent array, of rows whose rules is not non_official; requestSubmit
     * inserts an empty string at each one so the submitted details line up with the full config.
     */
    private ArrayList<Integer> office_position = null;
    /**
     * files_pos and signs_pos hold, as text, the intent-array index of each non_official file row
     * and signature row found while filtering the config.
     */
    private ArrayList<String> files_pos = null;
    private ArrayList<String> signs_pos = null;
    private ImageView img_Back;
    /**
     * Starts as property_unit_id from the cached current property and is replaced when a unit is
     * chosen from the tv_Unit dialog; submitted as property_unit_id.
     */
    private String strFrom_ID = "";
    private String strProperty_ID = "";
    private String strFormID = "", ID = "", f_missing = "";
    /**
     * Read from the cached current property by processProperty; getView shows them in the
     * auto_resident_id_no and auto_user_name_resident rows.
     */
    private String occupant_id_no_value = "", occupant_official_full_name = "";
    /**
     * Comes from the optional FORM_ID extra and is sent as eform_config_id; it stays empty when
     * the extra is absent.
     */
    private String eForm_ID = "";

    /**
     * Created on the main thread in onCreate, so NetworkUpdate, which it runs, executes on the
     * main thread and can show dialogs directly.
     */
    private Handler handler = null;
    /**
     * Tokens of posts still waiting for a reply; requestSubmit adds one from its worker thread and
     * NetworkUpdate removes each once answered. Vector methods are synchronized, so each single
     * add or read is atomic across the two threads.
     */
    private Vector vctNetworkToken;
    /**
     * Shared by the submit path and the MY_PROPERTY fetch; processResponse, NetworkUpdate and
     * dismissLoading close it only when it exists and is showing.
     */
    private ProgressDialog pDialog = null;
    /**
     * file_Bitmap holds the last picked or photographed picture and is replaced again by
     * requestSubmit when exactly one picture is uploaded; sign_Bitmap holds the last signature
     * saved with Done.
     */
    private Bitmap file_Bitmap = null, sign_Bitmap = null;
    /**
     * Slot k holds the picture or signature for the row whose seq is k + 1; slots with nothing in
     * them hold null, and padding can leave a null after the last filled slot.
     */
    private ArrayList<Bitmap> Bitmap_array = null;
    /**
     * Kept the same length as Bitmap_array; slot k holds the text form of k where Bitmap_array has
     * a picture, else null, and requestSubmit sends these as the positions of the uploaded
     * pictures.
     */
    private ArrayList<String> Bitmap_pos_array = null;
    /**
     * Zero-based slot (seq - 1) of the file or signature row the user tapped last; the camera,
     * gallery and Done handlers store their bitmap at this slot.
     */
    private int Int_Current_pos = 0;
    /**
     * Set while filtering the config to the intent index of the last file row and last signature
     * row; file_pos is overwritten by requestSubmit when exactly one picture is sent.
     */
    private int file_pos, sign_pos;

    /**
     * Stops the NetworkUpdate loop when true; processResponse sets it after a reply and onPause
     * sets it when the screen leaves, and each new poll start clears it first.
     */
    private boolean bln_KillHandler = false;
    private Uri selectedImage_uri;
    /**
     * FILE_PATH and strName name the folder and file of the camera photo; startCamera sets them
     * and the camera result reads them back from stored data when they are empty.
     */
    private String FILE_PATH = "";
    private String strName = "";
    private Uri imageUri;
    private String photopath = "";


    private CheckboxAdapter checkbox_Adapter = null;
    /**
     * Tracks whether the pad holds strokes through the pad's signed and clear callbacks; Done
     * stores a bitmap only while it is true.
     */
    private boolean bln_Signed = false;

    private ArrayList<String> array_Checkbox = null;
    private String str_Checkbox = "";
    private String str_RadioButton = "";
    private JSONArray jsonArray_CheckboxIndex = new JSONArray();
    private Integer int_RadioButtonIndex = 999999;
    private boolean bln_Editable = true;

    /**
     * Built by requestSubmit as the packed list of non-null pictures, paired by index with
     * bitmap_pos_Array, which holds each picture's slot number.
     */
    private Bitmap[] bitmapArray;
    private int [] bitmap_pos_Array;

    /**
     * Allocates the lists before calling init, because init's config filter adds to files_pos,
     * signs_pos and office_position and the adapter and processData read the others. It also
     * registers this activity with the application delegate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.digital_form_activity);

        mainDelegate = (AppDelegate) getApplication();
        mainDelegate.activity = this;

        // The token vector must exist before onResume, which reads its size on the very first
        // resume.
        vctNetworkToken = new Vector();
        handler = new Handler();

        jsonArray_Data = new JSONArray();

        Bitmap_array = new ArrayList<Bitmap> ();
        Bitmap_pos_array = new ArrayList<String> ();
        office_position = new ArrayList<Integer>();
        files_pos = new ArrayList<String>();
        signs_pos = new ArrayList<String>();

        ArrayChoice = new ArrayList<String>();
        arrayFromID = new ArrayList<String>();
        arrayFrom = new ArrayList<String>();

        init();
    }

    /**
     * Binds views and click handlers, loads the current property, parses the CONFIG extra into
     * jsonArray_Config, attaches the adapter and finally loads the unit list. processProperty runs
     * before the adapter exists so the occupant name and ID are already set when the auto-filled
     * rows are first drawn.
     */
    private void init() {
        /* RELATIVELAYOUT */
        rl_TopBar = (RelativeLayout) findViewById(R.id.rl_TopBar);
        rl_TopBar.setOnClickListener(this);
        img_Back = (ImageView) findViewById(R.id.img_Back);
        // The back icon is swapped for the darker drawable whenever mainDelegate.APP differs from
        // the one name checked here.
        if(!mainDelegate.APP.equals("COMMUDESK")) {
            img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
        }
        img_Back_Sign = (ImageView) findViewById(R.id.img_Back_Sign);
        img_Back_Sign.setOnClickListener(this);
        rl_Sign = (RelativeLayout) findViewById(R.id.rl_Sign);
        rl_Sign.setOnClickListener(this);
        /* TEXTVIEW */
        tv_cUnit = (TextView) findViewById(R.id.tv_cUnit);
        tv_cUnit.setTypeface(mainDelegate.getRegular());

        tv_Unit = (TextView) findViewById(R.id.tv_Unit);
        tv_Unit.setTypeface(mainDelegate.getRegular());
        tv_Unit.setOnClickListener(this);

        /* SIGNDIALOG */
        signature_pad = (SignaturePad) findViewById(R.id.signature_pad);
        // Only onSigned and onClear do anything: together they keep bln_Signed in step with
        // whether the pad holds strokes.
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

        /* LISTVIEW */
        list_Static = (ListView) findViewById(R.id.list_Static);

        /* BUTTON */
        btn_Submit = (Button) findViewById(R.id.btn_Submit);
        btn_Submit.setOnClickListener(this);
        btn_Clear = (Button) findViewById(R.id.btn_Clear);
        btn_Clear.setOnClickListener(this);
        btn_Done = (Button) findViewById(R.id.btn_Done);
        btn_Done.setOnClickListener(this);

        // Also sets strFrom_ID and strProperty_ID, which requestSubmit sends with every
        // submission.
        processProperty();


        Intent intent = getIntent();
        if (intent != null) {
            try {
                // With no extras nothing is parsed, jsonArray_Config stays null and no adapter is
                // set, so the list is empty and submit skips its loop.
                if(intent.getExtras() != null) {
                    // CONFIG must hold JSON array text; a missing extra or bad JSON throws into
                    // the catch below before jsonArray_Config is created, with the same empty
                    // result as having no extras.
                    jsonArray_Temp = new JSONArray(intent.getStringExtra("CONFIG").toString());
                    jsonArray_Config = new JSONArray();
                    // Without FORM_ID the submission carries an empty eform_config_id.
                    if(intent.hasExtra("FORM_ID")){
                        eForm_ID = intent.getStringExtra("FORM_ID");
                    }

                    // Only the exact text NO hides the submit button; any other value, or no
                    // EDITABLE extra at all, leaves the form submittable.
                    if(intent.hasExtra("EDITABLE")) {
                        if(intent.getStringExtra("EDITABLE").equals("NO")) {
                            bln_Editable = false;
                            btn_Submit.setVisibility(View.GONE);
                        }
                    }

                    // Each row is copied and kept only when its rules is non_official, ignoring
                    // case; a row with other rules records its index in office_position, and a row
                    // with no rules key is neither kept nor recorded. Example: rows A
                    // non_official, B official and C without rules give jsonArray_Config [A] and
                    // office_position [1].
                    if(jsonArray_Temp.length() > 0) {
                        for (int i = 0; i < jsonArray_Temp.length(); i++) {
                            // Each row goes through toString and back, so the kept rows are copies
                            // separate from jsonArray_Temp and later edits leave the intent data
                            // untouched.
                            JSONObject jo_data = new JSONObject(jsonArray_Temp.getJSONObject(i).toString());
                            if (jo_data.has("rules")) {
                                if (jo_data.get("rules").toString().toLowerCase().equals("non_official")) {
                                    jsonArray_Config.put(jo_data);
                                    if (jo_data.has("type")) {
                                        // File rows record their index in the intent array, not in
                                        // jsonArray_Config: with an official row first and a
                                        // non_official file row second, the recorded index is 1
                                        // although the file row is entry 0 of the kept rows.
                                        if (jo_data.get("type").toString().toLowerCase().equals("file")) {
                                            file_pos = i;
                                            files_pos.add(i+"");
                                        }
                                        if (jo_data.get("type").toString().toLowerCase().equals("digital_signature")) {
                                            sign_pos = i;
                                            signs_pos.add(i+"");
                                        }
                                    }

                                } else {
                                    // Recorded in ascending order because i only grows, which
                                    // requestSubmit relies on when it pads the details array one
                                    // index at a time.
                                    office_position.add(i);
                                }
                            }
                        }
                    }

                    // EDIT is read without a hasExtra check, so an absent extra throws here into
                    // the catch and no adapter is set. When it is NO every kept row gets an empty
                    // value, so a prefilled config starts blank.
                    if(intent.getStringExtra("EDIT").toString().equals("NO") && jsonArray_Config.length() > 0) {
                        for (int i = 0; i < jsonArray_Config.length(); i++) {
                            JSONObject jo_data = new JSONObject(jsonArray_Config.getJSONObject(i).toString());
                            jo_data.put("value", "");
                            // put(i, ...) replaces entry i in place, so the array length and the
                            // loop bound stay the same.
                            jsonArray_Config.put(i, jo_data);
                        }
                    }

                    // Set only once the config is fully filtered and cleared, because getCount
                    // reads jsonArray_Config as soon as the list lays out.
                    mAdpater = new FormAdapter();
                    list_Static.setAdapter(mAdpater);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }


        // Sits outside the try, so the unit list loads even when the intent cannot be parsed.
        processData();
    }

    /**
     * Reads the cached CURRENT_PROPERTY JSON array and uses only its first entry to set the unit
     * and property ids, the occupant fields and the title text. The title joins name and unit with
     * " , ": property_name Tower A and unit_number 12 give "Tower A , 12", while a missing name
     * gives " , 12".
     */
    private void processProperty() {
        /** Get current property details **/
        String strResponse = mainDelegate.function.getData("CURRENT_PROPERTY");
        // An empty cache skips everything, leaving the ids and occupant fields empty and tv_Unit
        // showing its layout text.
        if (!strResponse.equals("")) {
            try {
                JSONArray jsonArray = new JSONArray(strResponse);
                if (jsonArray.length() > 0) {
                    JSONObject jsonObject = new JSONObject(jsonArray.getJSONObject(0).toString());

                    if (jsonObject.has("property_unit_id")) {
                        strFrom_ID = jsonObject.get("property_unit_id").toString();
                    }
                    if (jsonObject.has("property_id")) {
                        strProperty_ID = jsonObject.get("property_id").toString();
                    }
                    String strTitle = "";

                    if (jsonObject.has("property_name")) {
                        strTitle = jsonObject.get("property_name").toString();
                    }

                    if (jsonObject.has("unit_number")) {
                        strTitle = strTitle + " , " + jsonObject.get("unit_number").toString();
                    }

                    if (jsonObject.has("occupant_id_no_value")) {
                        occupant_id_no_value = jsonObject.get("occupant_id_no_value").toString();
                    }
                    if (jsonObject.has("occupant_official_full_name")) {
                        occupant_official_full_name = jsonObject.get("occupant_official_full_name").toString();
                    }
                    tv_Unit.setText(strTitle);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dispatches on view id; the signature cases and submit share Bitmap_array, Int_Current_pos
     * and sign_Bitmap with the row handlers in FormAdapter.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Clears the pad and sign_Bitmap only; a signature already saved in Bitmap_array for
            // any row stays there and is still drawn and uploaded.
            case R.id.btn_Clear:
                if (signature_pad != null) {
                    signature_pad.clear();
                    sign_Bitmap = null;
                }
                break;
            case R.id.btn_Done:
                if (signature_pad != null) {

                    // With no strokes the pad just closes and nothing is stored, so an earlier
                    // signature for the row keeps its slot.
                    if (!bln_Signed) {
                        rl_Sign.setVisibility(View.GONE);
                    } else {
                        // The bitmap is taken from the pad only here, when Done is pressed while
                        // strokes are present.
                        sign_Bitmap = signature_pad.getSignatureBitmap();
                        BitmapDrawable background_Bitmap = new BitmapDrawable(getResources(), sign_Bitmap);
                        if (img_Sign_Master != null) {
                            // img_Sign_Master is the last row view built; the redraw below then
                            // paints every signature row from its own slot.
                            img_Sign_Master.setBackgroundDrawable(background_Bitmap);
                        }

                        // When the list is shorter than the slot, nulls are appended up to and
                        // including the slot, then the signature is inserted there. Example: an
                        // empty list and slot 2 give three nulls, then the insert at 2 gives
                        // [null, null, sig, null]; the trailing null is skipped at upload.
                        if(Bitmap_array.size() < Int_Current_pos){
                            for(int x = Bitmap_array.size(); x <= Int_Current_pos; x++){
                                // This test always holds, since each pass appends one entry and
                                // keeps the size equal to x.
                                if(Bitmap_array.size() >= x) {
                                    Bitmap_array.add(x, null);
                                    Bitmap_pos_array.add(x, null);
                                }
                            }
                            Bitmap_array.add(Int_Current_pos, sign_Bitmap);
                            Bitmap_pos_array.add(Int_Current_pos, Int_Current_pos+"");
                        }else{
                            // A slot that already exists is overwritten and a slot equal to the
                            // size is appended, so signing a row again replaces its old signature.
                            if(Bitmap_array.size() > Int_Current_pos) {
                                Bitmap_array.set(Int_Current_pos, sign_Bitmap);
                                Bitmap_pos_array.set(Int_Current_pos, Int_Current_pos+"");
                            }else{
                                Bitmap_array.add(Int_Current_pos, sign_Bitmap);
                                Bitmap_pos_array.add(Int_Current_pos, Int_Current_pos+"");
                            }
                        }


                        rl_Sign.setVisibility(View.GONE);
                        // Redraws the rows; getView paints each signature row from Bitmap_array at
                        // seq - 1 and hides its prompt label.
                        mAdpater.notifyDataSetChanged();
                    }
                }
                break;
            case R.id.img_Back_Sign:
                rl_Sign.setVisibility(View.GONE);
                if (signature_pad != null) {
                    signature_pad.clear();
                    // The bounds check yields null when the open row's slot was never filled, for
                    // example slot 3 while the list holds two entries.
                    sign_Bitmap = (Int_Current_pos >= 0 && Int_Current_pos < Bitmap_array.size()) ? Bitmap_array.get(Int_Current_pos) : null;
                }
                break;
            case R.id.rl_TopBar:
                // Closes the screen without submitting; any edits held in jsonArray_Config are
                // dropped with the activity.
                Exit_Activity();
                break;
            case R.id.btn_Submit:
                try {
                    // A fresh array for each attempt, so entries from a failed attempt never reach
                    // the next one.
                    jsonArray_Data = new JSONArray();

                    boolean bln_NoMissing = true;
                    if (jsonArray_Config != null) {
                        if (jsonArray_Config.length() > 0) {
                            // The loop both validates and copies values; break at the first
                            // missing required field stops both, and bln_NoMissing then routes to
                            // the alert instead of the upload.
                            for (int i = 0; i < jsonArray_Config.length(); i++) {

                                JSONObject jo_data = new JSONObject(jsonArray_Config.getJSONObject(i).toString());
                                Log.d("debug_form", jo_data.toString());
                                // The rules test here ignores case, like the filter in init().
                                if (jo_data.has("type") && !jo_data.get("type").toString().equals("label") && jo_data.has("rules") && jo_data.get("rules").toString().toLowerCase().equals("non_official") ) {
                                    // required is matched ignoring case here, while getView adds
                                    // the asterisk only for the exact text Yes, so a row marked
                                    // yes is enforced without being starred.
                                    if (jo_data.has("required") && jo_data.get("required").toString().toLowerCase().equals("yes")) {
                                        // Only rows carrying a value key are checked; a required
                                        // row without one passes, whatever its type.
                                        if (jo_data.has("value")) {
                                            // Picture-type rows are judged by bitmaps rather than
                                            // by their value text, because choosing a picture or
                                            // signing never writes into the row's value.
                                            if (jo_data.get("type").toString().toLowerCase().equals("digital_signature") || jo_data.get("type").toString().toLowerCase().equals("file") || jo_data.get("type").toString().toLowerCase().equals("image") || jo_data.get("type").toString().toLowerCase().equals("user_name_management")) {
                                                Log.d("debug_form", "1624");
                                                if (jo_data.get("type").toString().toLowerCase().equals("digital_signature")) {
                                                    Log.d("debug_form", "1628");
                                                    // Every required signature row is checked against
                                                    // the one shared sign_Bitmap. One captured signature
                                                    // satisfies all of them. File and image rows
                                                    // check their own seq slot in Bitmap_array, and
                                                    // user_name_management rows check the single
                                                    // file_Bitmap.
                                                    if (sign_Bitmap == null) {
                                                        f_missing = jo_data.get("question").toString();
                                                        bln_NoMissing = false;
                                                        break;
                                                    }
                                                } else {
                                                      Log.d("debug_form", "1638");
                                                    String str_Type = jo_data.get("type").toString().toLowerCase();
                                                    boolean bln_FileRow = str_Type.equals("file") || str_Type.equals("image");
                                                    // For file and image rows isSlotEmpty reads the
                                                    // row's own slot: seq 3 checks Bitmap_array slot 2.
                                                    if (bln_FileRow ? isSlotEmpty(jo_data) : file_Bitmap == null) {
                                                        f_missing = jo_data.get("question").toString();
                                                        bln_NoMissing = false;
                                                        break;
                                                    }
                                                }
                                            } else {


                                                Log.d("debug_form", "1649");

                                                // Other types count as missing only when the value
                                                // text is empty: a single checkbox left at "0"
                                                // counts as answered, and a radio value stored as
                                                // ["A"] has text length 5.
                                                if (jo_data.get("value").toString().length() == 0) {
                                                    f_missing = jo_data.get("question").toString();
                                                    bln_NoMissing = false;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }

                                // Copies each row's value into jsonArray_Data at the same index,
                                // using "" when there is none, so details keeps one entry per kept
                                // row.
                                if (jo_data.has("value")) {
                                    if (jo_data.get("value").toString().length() > 0) {
                                        if (jo_data.get("type").toString().toLowerCase().equals("radio")) {
                                            // getJSONArray needs the value to be a JSONArray, as
                                            // the radio dialog stores it; a non-empty value of
                                            // another kind throws into the outer catch and nothing
                                            // is sent.
                                            jsonArray_Data.put(i, jo_data.getJSONArray("value"));
                                        } else {
                                            jsonArray_Data.put(i, jo_data.get("value").toString());
                                        }

                                    } else {
                                        jsonArray_Data.put(i, "");
                                    }
                                } else {
                                    jsonArray_Data.put(i, "");
                                }
                            }

                            // Multi-select values joined with ":-:" become JSON arrays before
                            // sending, for example Red:-:Blue becomes ["Red","Blue"]; the split
                            // itself is done by the app helper.
                            if (bln_NoMissing) {
                                if (jsonArray_Data.length() > 0) {
                                    for (int i = 0; i < jsonArray_Data.length(); i++) {
                                        if (jsonArray_Data.get(i).toString().contains(":-:")) {
                                            JSONArray jsonArray = new JSONArray();
                                            String[] arraySubmit = mainDelegate.function.Split(jsonArray_Data.get(i).toString(), ":-:");
                                            if (arraySubmit.length > 0) {
                                                for (int j = 0; j < arraySubmit.length; j++) {
                                                    jsonArray.put(arraySubmit[j]);
                                                }
                                                jsonArray_Data.put(i, jsonArray);

                                            }
                                        }
                                    }
                                }

                                // The progress dialog and the poll loop start before
                                // requestSubmit, so the token its thread registers is picked up by
                                // a later poll.
                                if (mainDelegate.function.isConnect(this)) {
Log.d("debug_form", "1707");
                                    // The dialog cannot be cancelled, which holds the form still
                                    // until a reply or error closes it.
                                    pDialog = new ProgressDialog(Eform_Form_Activity.this);
                                    pDialog.setMessage("Please wait...");
                                    pDialog.setCancelable(false);
                                    pDialog.show();

                                    if (handler == null) {
                                        handler = new Handler();
                                    }
                                    // Cleared because processResponse set it after the previous
                                    // reply; without this the loop would return at once.
                                    bln_KillHandler = false;
                                    handler.post(NetworkUpdate);

                                    // Passes jsonArray_Data itself, so the official-row padding
                                    // done in the worker thread changes this same array.
                                    requestSubmit(jsonArray_Data);
                                } else {
                                    mainDelegate.function.noConnection(this, 2);
                                }
                            } else {

Log.d("debug_form", "1727");
                                // The message names the first missing row by its question, e.g. a
                                // row asking Full name gives "Full name field is empty."
                                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(Eform_Form_Activity.this);
                                builder.setTitle("Alert");
                                builder.setCancelable(false);
                                builder.setMessage(f_missing + " field is empty.");
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.tv_Unit:
                // arrayFrom is created in onCreate and replaced only by processData, so the null
                // test is a guard; an empty list shows "-" instead of opening a dialog.
                if (arrayFrom != null) {
                    if (arrayFrom.size() > 0) {
                        new MaterialDialog.Builder(Eform_Form_Activity.this)
                                .title("Unit No.")
                                .items(arrayFrom)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        // which indexes arrayFromID directly, valid because
                                        // processData fills both lists under one condition,
                                        // keeping them the same length and order.
                                        strFrom_ID = arrayFromID.get(which).toString();
                                        tv_Unit.setText(text);
                                    }
                                })
                                .show();
                    } else {
                        tv_Unit.setText("-");
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Inserts item at position by moving each later entry one place right, working from the end.
     * Example: ["a","c"] with position 1 and "" first copies "c" to index 2, then writes "" at 1,
     * giving ["a","","c"]. When position is past the end the loop does nothing and org.json pads
     * the gap with null entries.
     */
    public void addToPos(int position, String item, JSONArray myArray){

        try {
            int currentLength;
            currentLength = myArray.length();
            // Copying from the end means each entry has moved before the one below it overwrites
            // its old place.
            while (currentLength > position) {
                myArray.put(currentLength, myArray.get(currentLength - 1));
                currentLength--;
            }
            myArray.put(position, item);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Draws one row per jsonArray_Config entry, choosing the visible section by the row's type.
     * Each call inflates a fresh view and attaches fresh listeners, each closing over a copy of
     * the row made in that call and writing it back to jsonArray_Config at the same position.
     */
    public class FormAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        /**
         * Holds one section per field type; for every type getView handles, it hides the other
         * sections and shows that type's own.
         */
        public class ViewHolder {
            RelativeLayout rl_Label, rl_Text, rl_Checkbox, rl_DateTime, rl_Textarea, rl_Radio, rl_SignaturePad, rl_File, rl_id_no;
            private TextView tv_Label, tv_TextFieldLabel, tv_CheckboxLabel, tv_DateTimeLabel, tv_TextAreaFieldLabel, tv_RadioButtonLabel, tv_File, tv_PleaseSelectCheckbox, tv_PleaseSelectRadio,tv_id_no;
            private WebView wv_Label;
            private ImageView img_Sign, img_File;
            private TextView tv_Sign, tv_ClickHere_Label;
            private MaterialEditText et_Text, et_Checkbox, et_DateTime, et_Textarea, et_Radio;
            private CheckBox cb_Check;
            private Button btn_File;
        }

        public FormAdapter() {
            mInflater = (LayoutInflater) Eform_Form_Activity.this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Null when the CONFIG extra could not be parsed, which gives an empty list.
         */
        @Override
        public int getCount() {
            if(jsonArray_Config != null) {
                return jsonArray_Config.length();
            }
            return 0;
        }

        /**
         * Returns the position itself, not the row object; callers read rows from
         * jsonArray_Config.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The row view is inflated anew on every call and convertView is not reused, so no
            // listener or value from another row carries over.
            final ViewHolder holder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.list_digital_static_item, null);
            /* ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ */
            holder.rl_Text = (RelativeLayout) convertView.findViewById(R.id.rl_Text);

            holder.et_Text = (MaterialEditText) convertView.findViewById(R.id.et_Text);
            holder.et_Text.setTypeface(mainDelegate.getRegular());
            /* ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ */
            holder.rl_Checkbox = (RelativeLayout) convertView.findViewById(R.id.rl_Checkbox);

            holder.et_Checkbox = (MaterialEditText) convertView.findViewById(R.id.et_Checkbox);

            holder.cb_Check = (CheckBox) convertView.findViewById(R.id.cb_Check);
            holder.cb_Check.setTypeface(mainDelegate.getRegular());
            /* ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ */
            holder.wv_Label = (WebView) convertView.findViewById(R.id.wv_Label);
            holder.rl_Label = (RelativeLayout) convertView.findViewById(R.id.rl_Label);
            holder.tv_Label = (TextView) convertView.findViewById(R.id.tv_Label);
            holder.tv_Label.setTypeface(mainDelegate.getRegular());
            /* ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ */
            holder.rl_DateTime = (RelativeLayout) convertView.findViewById(R.id.rl_DateTime);

            holder.et_DateTime = (MaterialEditText) convertView.findViewById(R.id.et_DateTime);
            holder.et_DateTime.setTypeface(mainDelegate.getRegular());
            /* ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ */
            holder.rl_Textarea = (RelativeLayout) convertView.findViewById(R.id.rl_Textarea);

            holder.et_Textarea = (MaterialEditText) convertView.findViewById(R.id.et_Textarea);

            holder.et_Textarea.setTypeface(mainDelegate.getRegular());
            /* ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ */
            holder.rl_Radio = (RelativeLayout) convertView.findViewById(R.id.rl_Radio);

            holder.et_Radio = (MaterialEditText) convertView.findViewById(R.id.et_Radio);
            holder.et_Radio.setTypeface(mainDelegate.getRegular());
            /* ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ */
            holder.rl_File = (RelativeLayout) convertView.findViewById(R.id.rl_File);

            holder.tv_File = (TextView) convertView.findViewById(R.id.tv_File);
            holder.tv_File.setTypeface(mainDelegate.getRegular());

            holder.img_File = (ImageView) convertView.findViewById(R.id.img_File);
            // Overwritten on every call, so after a full layout it refers to the last row view
            // built, whatever its type.
            img_File_Master = (ImageView) convertView.findViewById(R.id.img_File);

            holder.btn_File = (Button) convertView.findViewById(R.id.btn_File);
            btn_File_Master = (Button) convertView.findViewById(R.id.btn_File);

            holder.btn_File.setTypeface(mainDelegate.getRegular());
            /* ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ */
            holder.rl_SignaturePad = (RelativeLayout) convertView.findViewById(R.id.rl_SignaturePad);

            holder.img_Sign = (ImageView) convertView.findViewById(R.id.img_Sign);
            img_Sign_Master = (ImageView) convertView.findViewById(R.id.img_Sign);

            holder.tv_Sign = (TextView) convertView.findViewById(R.id.tv_Sign);
            holder.tv_Sign.setTypeface(mainDelegate.getRegular());

            holder.tv_ClickHere_Label = (TextView) convertView.findViewById(R.id.tv_ClickHere_Label);
            holder.tv_ClickHere_Label.setTypeface(mainDelegate.getRegular());
            /* ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ */
            holder.tv_TextFieldLabel = (TextView) convertView.findViewById(R.id.tv_TextFieldLabel);
            holder.tv_TextFieldLabel.setTypeface(mainDelegate.getRegular());
            /* ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ */
            holder.tv_TextAreaFieldLabel = (TextView) convertView.findViewById(R.id.tv_TextAreaFieldLabel);
            holder.tv_TextAreaFieldLabel.setTypeface(mainDelegate.getRegular());
            /* ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ */
            holder.tv_DateTimeLabel = (TextView) convertView.findViewById(R.id.tv_DateTimeLabel);
            holder.tv_DateTimeLabel.setTypeface(mainDelegate.getRegular());
            /* ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ */
            holder.tv_CheckboxLabel = (TextView) convertView.findViewById(R.id.tv_CheckboxLabel);
            holder.tv_CheckboxLabel.setTypeface(mainDelegate.getRegular());
            /* ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ */
            holder.tv_RadioButtonLabel = (TextView) convertView.findViewById(R.id.tv_RadioButtonLabel);
            holder.tv_RadioButtonLabel.setTypeface(mainDelegate.getRegular());
            /* ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ */
            holder.tv_PleaseSelectCheckbox = (TextView) convertView.findViewById(R.id.tv_PleaseSelectCheckbox);
            holder.tv_PleaseSelectCheckbox.setTypeface(mainDelegate.getRegular());
            /* ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ */
            holder.tv_PleaseSelectRadio = (TextView) convertView.findViewById(R.id.tv_PleaseSelectRadio);
            holder.tv_PleaseSelectRadio.setTypeface(mainDelegate.getRegular());
            /* ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ */

            final JSONObject jsonObject_Content;

            try {
                // Edits to this copy reach jsonArray_Config only through the put(position, ...)
                // calls in the listeners below.
                jsonObject_Content = new JSONObject(jsonArray_Config.getJSONObject(position).toString());
                if (jsonObject_Content.has("type")) {
                    // Types are matched ignoring case; a type not handled below keeps the layout's
                    // default sections with no text set.
                    if (jsonObject_Content.get("type").toString().toLowerCase().equals("label")) {

                        // Sections are only switched between VISIBLE and GONE; each check skips a
                        // view already in the target state.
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

                        if (jsonObject_Content.has("question")) {
                            if (jsonObject_Content.get("question").toString().length() > 0) {
                                // required is compared exactly with Yes; a row missing the
                                // required key throws here into the outer catch, which returns the
                                // row before its listeners are set.
                                if (jsonObject_Content.get("required").toString().equals("Yes")) {
                                    holder.tv_Label.setText(jsonObject_Content.get("question").toString() + "*");
                                    String text = jsonObject_Content.get("question").toString() + "*";

                                    // The question is rendered as HTML in the WebView with a
                                    // transparent background and scripts off; the plain-text copy
                                    // in tv_Label is set alongside it.
                                    holder.wv_Label.setBackgroundColor(0x00000000);
                                    holder.wv_Label.getSettings().setJavaScriptEnabled(false);
                                    holder.wv_Label.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);

                                } else {
                                    holder.tv_Label.setText(jsonObject_Content.get("question").toString());
                                    String text = jsonObject_Content.get("question").toString();

                                    holder.wv_Label.setBackgroundColor(0x00000000);
                                    holder.wv_Label.getSettings().setJavaScriptEnabled(false);
                                    holder.wv_Label.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);
                                }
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
                        if (jsonObject_Content.has("question")) {
                            if (jsonObject_Content.get("question").toString().length() > 0) {
                                if (jsonObject_Content.get("required").toString().equals("Yes")) {
                                    // Inserts the literal characters /n after each "resident" in
                                    // the question, so "Name of resident" becomes "Name of
                                    // resident/n*" when required; a question without that word is
                                    // unchanged.
                                    holder.tv_TextFieldLabel.setText(jsonObject_Content.get("question").toString().replace("resident", "resident/n") + "*");
                                } else {
                                    holder.tv_TextFieldLabel.setText(jsonObject_Content.get("question").toString().replace("resident", "resident/n"));
                                }
                            }
                        }
                        if (jsonObject_Content.has("value")) {
                            if (jsonObject_Content.get("value").toString().length() > 0) {
                                // The raw value is shown first and replaced by its item_value when
                                // it parses as JSON, so {"item_value":"Ali"} shows Ali.
                                // isJSONValid also accepts arrays, and array text makes the
                                // JSONObject constructor throw into the outer catch, which returns
                                // the row before its listeners are set.
                                holder.et_Text.setText(jsonObject_Content.get("value").toString());
                                if (isJSONValid(jsonObject_Content.get("value").toString())) {
                                    JSONObject jo_Query = new JSONObject(jsonObject_Content.get("value").toString());
                                    if (jo_Query.has("item_value")) {
                                        holder.et_Text.setText(jo_Query.get("item_value").toString());
                                    }
                                }
                            }
                        }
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
                        if (holder.tv_PleaseSelectCheckbox.getVisibility() == View.GONE) {
                            holder.tv_PleaseSelectCheckbox.setVisibility(View.VISIBLE);
                        }

                        if (jsonObject_Content.has("choices")) {
                            JSONArray jsonArray = new JSONArray(jsonObject_Content.get("choices").toString());
                            // Overwritten for each checkbox row drawn, so it ends up holding the
                            // choices of the last one.
                            jsonArray_Checkbox = new JSONArray(jsonObject_Content.get("choices").toString());
                            // A single choice is shown as one CheckBox whose value is "1" or "0";
                            // two or more choices use the text field that opens the multi-select
                            // dialog.
                            if (jsonArray.length() == 1) {
                                if (holder.cb_Check.getVisibility() == View.GONE) {
                                    holder.cb_Check.setVisibility(View.VISIBLE);
                                }
                                if (holder.et_Checkbox.getVisibility() == View.VISIBLE) {
                                    holder.et_Checkbox.setVisibility(View.GONE);
                                }
                                if (jsonObject_Content.has("question")) {
                                    if (jsonObject_Content.get("question").toString().length() > 0) {
                                        if (jsonObject_Content.get("required").toString().equals("Yes")) {
                                            holder.tv_CheckboxLabel.setText(jsonObject_Content.get("question").toString() + "*");
                                        } else {
                                            holder.tv_CheckboxLabel.setText(jsonObject_Content.get("question").toString());
                                        }
                                    }
                                }
                                holder.cb_Check.setText(jsonArray.get(0).toString());
                                if (jsonObject_Content.has("value")) {
                                    // Only "0" and "1" set the box; other values leave the
                                    // layout's default state. The change listener is attached
                                    // later in this call, so setting the state here writes nothing
                                    // back.
                                    if (jsonObject_Content.get("value").toString().equals("0")) {
                                        holder.cb_Check.setChecked(false);
                                    } else if (jsonObject_Content.get("value").toString().equals("1")) {
                                        holder.cb_Check.setChecked(true);
                                    }
                                    if (isJSONValid(jsonObject_Content.get("value").toString())) {
                                        JSONObject jo_Query = new JSONObject(jsonObject_Content.get("value").toString());
                                        // get("item_value") throws when the key is absent, ending
                                        // the row setup in the outer catch.
                                        if (jo_Query.get("item_value").toString().equals("0")) {
                                            holder.cb_Check.setChecked(false);
                                        } else if (jo_Query.get("item_value").toString().equals("1")) {
                                            holder.cb_Check.setChecked(true);
                                        }
                                    }
                                }

                            } else {
                                if (holder.cb_Check.getVisibility() == View.VISIBLE) {
                                    holder.cb_Check.setVisibility(View.GONE);
                                }
                                if (jsonObject_Content.has("question")) {
                                    if (jsonObject_Content.get("question").toString().length() > 0) {
                                        if (jsonObject_Content.get("required").toString().equals("Yes")) {
                                            holder.tv_CheckboxLabel.setText(jsonObject_Content.get("question").toString() + "*");
                                        } else {
                                            holder.tv_CheckboxLabel.setText(jsonObject_Content.get("question").toString());
                                        }
                                    }
                                }
                                if (jsonObject_Content.has("value")) {
                                    if (jsonObject_Content.get("value").toString().length() > 0) {
                                        if (jsonObject_Content.has("value")) {
                                            // Stored ":-:" separators are shown as commas:
                                            // Red:-:Blue displays as "Red, Blue".
                                            holder.et_Checkbox.setText(jsonObject_Content.get("value").toString().replaceAll(":-:", ", "));
                                            if (isJSONValid(jsonObject_Content.get("value").toString().replaceAll(":-:", ", "))) {
                                                JSONObject jo_Query = new JSONObject(jsonObject_Content.get("value").toString());
                                                if (jo_Query.has("item_value")) {
                                                    holder.et_Checkbox.setText(jo_Query.get("item_value").toString().replaceAll(":-:", ", "));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if (jsonObject_Content.get("type").toString().toLowerCase().equals("datetime") || jsonObject_Content.get("type").toString().toLowerCase().equals("date")) {
                        // date and datetime share one section; its text changes only through the
                        // date picker wired below, and a watcher copies it back.
                        if (holder.rl_SignaturePad.getVisibility() == View.VISIBLE) {
                            holder.rl_SignaturePad.setVisibility(View.GONE);
                        }
                        if (holder.rl_Radio.getVisibility() == View.VISIBLE) {
                            holder.rl_Radio.setVisibility(View.GONE);
                        }
                        if (holder.rl_Textarea.getVisibility() == View.VISIBLE) {
                            holder.rl_Textarea.setVisibility(View.GONE);
                        }
                        if (holder.rl_Checkbox.getVisibility() == View.VISIBLE) {
                            holder.rl_Checkbox.setVisibility(View.GONE);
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
                        if (holder.rl_DateTime.getVisibility() == View.GONE) {
                            holder.rl_DateTime.setVisibility(View.VISIBLE);
                        }
                        if (jsonObject_Content.has("question")) {
                            if (jsonObject_Content.get("question").toString().length() > 0) {
                                if (jsonObject_Content.get("required").toString().equals("Yes")) {
                                    holder.tv_DateTimeLabel.setText(jsonObject_Content.get("question").toString() + "*");
                                } else {
                                    holder.tv_DateTimeLabel.setText(jsonObject_Content.get("question").toString());
                                }
                            }
                        }
                        if (jsonObject_Content.has("value")) {
                            if (jsonObject_Content.get("value").toString().length() > 0) {
                                holder.et_DateTime.setText(jsonObject_Content.get("value").toString());
                                if (isJSONValid(String.valueOf(jsonObject_Content.get("value").toString()))) {
                                    JSONObject jo_Query = new JSONObject(jsonObject_Content.get("value").toString());
                                    if (jo_Query.has("item_value")) {
                                        holder.et_DateTime.setText(jo_Query.get("item_value").toString());
                                    }
                                }
                            }
                        }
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
                        if (jsonObject_Content.has("question")) {
                            if (jsonObject_Content.get("question").toString().length() > 0) {
                                if (jsonObject_Content.get("required").toString().equals("Yes")) {
                                    holder.tv_TextAreaFieldLabel.setText(jsonObject_Content.get("question").toString().replace("resident", "resident/n") + "*");
                                } else {
                                    holder.tv_TextAreaFieldLabel.setText(jsonObject_Content.get("question").toString().replace("resident", "resident/n"));
                                }
                            }
                        }
                        if (jsonObject_Content.has("value")) {
                            if (jsonObject_Content.get("value").toString().length() > 0) {
                                holder.et_Textarea.setText(jsonObject_Content.get("value").toString());
                                if (isJSONValid(jsonObject_Content.get("value").toString())) {
                                    JSONObject jo_Query = new JSONObject(jsonObject_Content.get("value").toString());
                                    if (jo_Query.has("item_value")) {
                                        holder.et_Textarea.setText(jo_Query.get("item_value").toString());
                                    }
                                }
                            }
                        }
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
                        if (holder.tv_PleaseSelectRadio.getVisibility() == View.GONE) {
                            holder.tv_PleaseSelectRadio.setVisibility(View.VISIBLE);
                        }
                        if (jsonObject_Content.has("question")) {
                            if (jsonObject_Content.get("question").toString().length() > 0) {
                                if (jsonObject_Content.get("required").toString().equals("Yes")) {
                                    holder.tv_RadioButtonLabel.setText(jsonObject_Content.get("question").toString() + "*");
                                } else {
                                    holder.tv_RadioButtonLabel.setText(jsonObject_Content.get("question").toString());
                                }
                            }
                        }
                        if (jsonObject_Content.has("value")) {
                            if (jsonObject_Content.get("value").toString().length() > 0) {
                                // A radio value stored as a one-item array prints as ["A"], and
                                // removing the bracket-and-quote pairs shows A.
                                holder.et_Radio.setText(jsonObject_Content.get("value").toString().replace("[\"", "").replace("\"]", ""));
                                if (isJSONValid(jsonObject_Content.get("value").toString().replace("[\"", "").replace("\"]", ""))) {
                                    JSONObject jo_Query = new JSONObject(jsonObject_Content.get("value").toString());
                                    if (jo_Query.has("item_value")) {
                                        holder.et_Radio.setText(jo_Query.get("item_value").toString().replace("[\"", "").replace("\"]", ""));
                                    }
                                }
                            }
                        }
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
                        if (jsonObject_Content.has("question")) {
                            if (jsonObject_Content.get("question").toString().length() > 0) {
                                if (jsonObject_Content.get("required").toString().equals("Yes")) {
                                    holder.tv_File.setText(jsonObject_Content.get("question").toString() + "*");
                                } else {
                                    holder.tv_File.setText(jsonObject_Content.get("question").toString());
                                }
                            }
                        }
                        // Image rows draw from Bitmap_array at seq - 1, e.g. seq 2 uses slot 1; a
                        // missing seq key throws into the outer catch.
                        if (Bitmap_array.size() > Integer.parseInt(jsonObject_Content.getString("seq")) - 1) {
                            if (Bitmap_array.get(Integer.parseInt(jsonObject_Content.getString("seq")) - 1) != null) {
                                BitmapDrawable background_Bitmap = new BitmapDrawable(getResources(), Bitmap_array.get(Integer.parseInt(jsonObject_Content.getString("seq")) - 1));
                                if (holder.img_File != null) {
                                    holder.img_File.setImageBitmap(Bitmap_array.get(Integer.parseInt(jsonObject_Content.getString("seq")) - 1));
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
                        if (jsonObject_Content.has("question")) {
                            if (jsonObject_Content.get("question").toString().length() > 0) {
                                if (jsonObject_Content.get("required").toString().equals("Yes")) {
                                    holder.tv_Sign.setText(jsonObject_Content.get("question").toString() + "*");
                                } else {
                                    holder.tv_Sign.setText(jsonObject_Content.get("question").toString());
                                }
                            }
                        }
                        // The saved signature becomes img_Sign's background, which is also where
                        // the pad reads it back when the row is tapped again.
                        if (Bitmap_array.size() > Integer.parseInt(jsonObject_Content.getString("seq")) - 1) {
                            if (Bitmap_array.get(Integer.parseInt(jsonObject_Content.getString("seq")) - 1) != null) {
                                BitmapDrawable background_Bitmap = new BitmapDrawable(getResources(), Bitmap_array.get(Integer.parseInt(jsonObject_Content.getString("seq")) - 1));
                                if (holder.img_Sign != null) {
                                    holder.img_Sign.setBackgroundDrawable(background_Bitmap);
                                    // The tap prompt is hidden once a signature is present for
                                    // this row.
                                    holder.tv_ClickHere_Label.setVisibility(View.GONE);
                                }
                            }
                        }
                    } else if (jsonObject_Content.get("type").toString().toLowerCase().equals("auto_user_name_resident")) {
                        // The resident's name row reuses the text section, fills it from the
                        // cached occupant name and writes it into the row's value at once, so
                        // submission carries it without any user edit.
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

                        if (jsonObject_Content.has("question")) {
                            if (jsonObject_Content.get("question").toString().length() > 0) {
                                if (jsonObject_Content.get("required").toString().equals("Yes")) {
                                    holder.tv_TextFieldLabel.setText(jsonObject_Content.get("question").toString() + "*");
                                } else {
                                    holder.tv_TextFieldLabel.setText(jsonObject_Content.get("question").toString());
                                }
                            }
                        }
                        try {
                            // Falls back to full_name under Data in the cached MASTER_LOGIN JSON
                            // and keeps it in the field, so later rows skip the lookup; a missing
                            // key throws into the inner catch and the field stays blank.
                            if (occupant_official_full_name.equals("")) {
                                JSONObject jo_data = new JSONObject(mainDelegate.function.getData("MASTER_LOGIN"));
                                JSONObject data = jo_data.getJSONObject("Data");
                                occupant_official_full_name = data.getString("full_name");
                            }
                            holder.et_Text.setText(occupant_official_full_name);
                            jsonObject_Content.put("value", occupant_official_full_name);

                            // Written back before any listener exists, so the stored value matches
                            // what the field shows.
                            jsonArray_Config.put(position, jsonObject_Content);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else if (jsonObject_Content.get("type").toString().toLowerCase().equals("auto_resident_id_no")) {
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

                        if (jsonObject_Content.has("question")) {
                            if (jsonObject_Content.get("question").toString().length() > 0) {
                                if (jsonObject_Content.get("required").toString().equals("Yes")) {
                                    holder.tv_TextFieldLabel.setText(jsonObject_Content.get("question").toString().replace("resident", "resident/n") + "*");
                                } else {
                                    holder.tv_TextFieldLabel.setText(jsonObject_Content.get("question").toString().replace("resident", "resident/n"));
                                }
                            }
                        }
                        // The ID is only shown here; the non-empty text check after the try below
                        // copies it into the row's value.
                        holder.et_Text.setText(occupant_id_no_value);

                    }
                }
            } catch (Exception e) {
                // Any failure while filling the row returns the view without the listeners below,
                // so that row's edits are not written back.
                e.printStackTrace();
                return convertView;
            }

            try {
                // Opens a single-choice dialog built from the row's choices; the pick replaces the
                // row's value with a one-item JSON array, which submit sends as an array. With no
                // choices key the item list is null.
                holder.et_Radio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            CharSequence[] items = null;
                            if (jsonObject_Content.has("choices")) {
                                JSONArray jsonArray = new JSONArray(jsonObject_Content.get("choices").toString());
                                if (jsonArray.length() > 0) {
                                    items = new CharSequence[jsonArray.length()];
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        items[i] = jsonArray.get(i).toString();
                                    }
                                }
                            }

                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(Eform_Form_Activity.this);
                            if (jsonObject_Content.has("question")) {
                                builder.setTitle(jsonObject_Content.get("question").toString());
                            }

                            final CharSequence[] finalItems = items;
                            // -1 leaves every item unchecked when the dialog opens, whatever the
                            // row currently holds.
                            builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    holder.et_Radio.setText(finalItems[which].toString().replace("[\"", "").replace("\"]", ""));
                                    JSONArray jsonArray_Radio = new JSONArray();
                                    // The stored array holds the raw choice text, while the field
                                    // shows it with any bracket-and-quote pairs removed.
                                    jsonArray_Radio.put(finalItems[which].toString());
                                    try {
                                        jsonObject_Content.put("value", jsonArray_Radio);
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
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                holder.et_Textarea.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    // afterTextChanged writes every change, so jsonArray_Config holds the current
                    // text, including an empty string once the field is cleared.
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
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // The date picker sets the field's text, and this watcher copies that text into
                // the row's value.
                holder.et_DateTime.addTextChangedListener(new TextWatcher() {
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
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Text set above before any watcher existed, such as an auto-filled resident ID or
                // a prefilled value, is copied into the row here; an empty field leaves the value
                // as it was.
                if (!holder.et_Text.getText().toString().equals("")) {
                    jsonObject_Content.put("value", holder.et_Text.getText().toString());
                    jsonArray_Config.put(position, jsonObject_Content);
                }
                holder.et_Text.addTextChangedListener(new TextWatcher() {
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
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Writes "1" when checked and "0" when cleared; only user toggles reach here
                // because the initial state was set earlier in this call.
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
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Refills ArrayChoice from the row's choices, then joins the picked entries with
                // ", " for display and stores them joined with ":-:". Example: picking Red and
                // Blue shows "Red, Blue" and stores "Red:-:Blue"; picking none stores "".
                holder.et_Checkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (jsonObject_Content.has("choices")) {
                                JSONArray jsonArray = new JSONArray(jsonObject_Content.get("choices").toString());
                                ArrayChoice.clear();

                                for (int j = 0; j < jsonArray.length(); j++) {
                                    ArrayChoice.add(jsonArray.get(j).toString());
                                }

                                String title = "";
                                if (jsonObject_Content.has("question")) {
                                    title = jsonObject_Content.get("question").toString();
                                }


                                new MaterialDialog.Builder(Eform_Form_Activity.this)
                                        .title(title)
                                        .items(ArrayChoice)
                                        .itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {
                                            @Override
                                            public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {

                                                try{
                                                    String str = "";
                                                    if (which.length > 0) {
                                                        for (int i = 0; i < which.length; i++) {
                                                            if (str.equals("")) {
                                                                str = ArrayChoice.get(which[i]).toString();
                                                            } else {
                                                                str = str + ", " + ArrayChoice.get(which[i]).toString();
                                                            }
                                                        }
                                                    }
                                                    jsonObject_Content.put("value", str.replaceAll(", ", ":-:"));
                                                    jsonArray_Config.put(position, jsonObject_Content);
                                                    holder.et_Checkbox.setText(str);

                                                }catch (Exception e){
                                                    e.printStackTrace();
                                                }

                                                // Returning true accepts the selection the dialog
                                                // reports.
                                                return true;
                                            }
                                        })
                                        .positiveText("Choose")
                                        .show().setSelectedIndex(1);

                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }catch (Exception e) {
                e.printStackTrace();
            }

            try {
                holder.et_DateTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker opens at the current day on the device calendar.
                        Calendar calendar = Calendar.getInstance();
                        int year = calendar.get(Calendar.YEAR);
                        int month = calendar.get(Calendar.MONTH);
                        int day = calendar.get(Calendar.DAY_OF_MONTH);

                        DatePickerDialog dialog = new DatePickerDialog(Eform_Form_Activity.this, R.style.my_dialog_theme, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                // The picker's month counts from 0, so 1 is added, and no zero
                                // padding is applied: day 5 in month index 2 is written as 5/3/
                                // followed by the year.
                                holder.et_DateTime.setText(dayOfMonth + "/" + (month + 1) + "/" + year);
                            }
                        }, year, month, day);
                        dialog.setTitle("Select Date");
                        dialog.show();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                holder.btn_File.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Records this row's slot before the action sheet opens, so the camera
                            // or gallery result is stored at seq - 1 of this row; a missing seq
                            // leaves the previous slot in place.
                            Int_Current_pos = (Integer.parseInt(jsonObject_Content.getString("seq")) - 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ActionSheetDialogNoTitle();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                holder.rl_SignaturePad.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Same slot rule for signatures: Done stores into seq - 1 of the row
                            // tapped last.
                            Int_Current_pos = (Integer.parseInt(jsonObject_Content.getString("seq")) - 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mainDelegate.function.hideKeyboard(Eform_Form_Activity.this);
                        // A row with a saved signature reloads it into the pad from img_Sign's
                        // background; otherwise the pad and sign_Bitmap are cleared, so a required
                        // signature check fails until Done stores a new one.
                        if (holder.img_Sign.getBackground() != null) {
                            signature_pad.setSignatureBitmap(((BitmapDrawable) holder.img_Sign.getBackground()).getBitmap());
                            if (holder.tv_ClickHere_Label.getVisibility() == View.VISIBLE) {
                                holder.tv_ClickHere_Label.setVisibility(View.GONE);
                            }
                        } else {
                            if (signature_pad != null) {
                                signature_pad.clear();
                                sign_Bitmap = null;

                            }
                            if (holder.tv_ClickHere_Label.getVisibility() == View.GONE) {
                                holder.tv_ClickHere_Label.setVisibility(View.VISIBLE);
                            }
                        }
                        // The pad overlay opens in both cases; Done, the back icon or the back key
                        // closes it.
                        rl_Sign.setVisibility(View.VISIBLE);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }

    /**
     * Builds the unit picker lists from the cached MY_PROPERTY response. When the cache is empty
     * it fetches the data instead, and the success branch of the reply caches it and calls this
     * method again, which then takes the parsing branch.
     */
    private void processData() {
        String response = mainDelegate.function.getData("MY_PROPERTY");
        if (response.equals("")) {
            if (mainDelegate.function.isConnect(this)) {
                // Closed by dismissLoading when ZRService reports back through onTaskDone or
                // onError.
                pDialog = new ProgressDialog(this);
                pDialog.setMessage("Please wait...");
                pDialog.setCancelable(false);
                pDialog.show();

                requestMyProperty();
            } else {
                mainDelegate.function.noConnection(this, 2);
            }
        } else {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("Data")) {
                    JSONArray jsonArray = new JSONArray(jsonObject.get("Data").toString());
                    if (jsonArray.length() > 0) {
                        // Both lists are replaced rather than extended, so running again after a
                        // fetch adds no duplicate entries.
                        arrayFromID = new ArrayList<String>();
                        arrayFrom = new ArrayList<String>();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonItem = new JSONObject(jsonArray.getJSONObject(i).toString());
                            // Both blocks test the same condition, so an entry is added to both
                            // lists or to neither and the indices stay aligned.
                            if (jsonItem.has("id") && jsonItem.has("property_name") && jsonItem.has("unit_number")) {
                                if (jsonItem.get("id").toString().length() > 0 && jsonItem.get("property_name").toString().length() > 0 && jsonItem.get("unit_number").toString().length() > 0) {
                                    arrayFromID.add(jsonItem.get("id").toString());
                                }
                            }
                            if (jsonItem.has("id") && jsonItem.has("property_name") && jsonItem.has("unit_number")) {
                                if (jsonItem.get("id").toString().length() > 0 && jsonItem.get("property_name").toString().length() > 0 && jsonItem.get("unit_number").toString().length() > 0) {
                                    // Entries read "<unit_number> (<property_name>)", and an entry
                                    // is added only when its id and both parts are non-empty.
                                    arrayFrom.add(jsonItem.get("unit_number").toString() + " (" + jsonItem.get("property_name").toString() + ")");
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With a session token, starts a worker thread that builds the request body, pads details for
     * official rows, packs the stored pictures and posts through networkPost, picking the upload
     * form by picture count. The reply is not returned here; NetworkUpdate collects it with the
     * token registered first.
     */
    private void requestSubmit(final JSONArray jsonArray) {
        if ((mainDelegate.TOKEN != null) && (!mainDelegate.TOKEN.equals("")) && (mainDelegate.TOKEN.length() != 0)) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The token is added before posting so the poll loop can match the reply
                        // to this request.
                        String strNetworkToken = mainDelegate.function.networkPost.createNetworkToken();
                        vctNetworkToken.add(strNetworkToken);

                        // Body fields: the session token, the property and unit ids from
                        // processProperty or the unit dialog, and the form id from the intent.
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("api_token", mainDelegate.TOKEN);
                        jsonObject.put("property_id", strProperty_ID);
                        jsonObject.put("property_unit_id", strFrom_ID);
                        jsonObject.put("eform_config_id", eForm_ID);

                        JSONObject jsonObject_image = new JSONObject();

                        if(jsonArray.length() > 0){
                            for(int i = 0; i < jsonArray.length(); i++){
                                if(jsonArray.get(i).toString().equals("digital_signature")){
                                    jsonObject_image.put("bitmap1", i);
                                }else if(jsonArray.get(i).toString().equals("file") || jsonArray.get(i).toString().equals("image")){
                                    jsonObject_image.put("bitmap2", i);
                                }
                            }
                        }

                        // office_position is ascending, so each insert lands at its final index.
                        // Example: kept rows a and c with an official row at index 1 turn
                        // ["a","c"] into ["a","","c"].
                        if(office_position.size() > 0){
                            for(int i = 0; i < office_position.size(); i++){
                                addToPos(office_position.get(i), "", jsonArray_Data);
                            }
                        }

                        // jsonArray is the same object as jsonArray_Data, so details includes the
                        // padding added above.
                        jsonObject.put("details", jsonArray);

                        // Resize the Array with removing the Null Value
                        if(Bitmap_array.size() > 0) {
                            bitmapArray = new Bitmap[Bitmap_array.size()];
                            bitmap_pos_Array = new int [Bitmap_array.size()];
                        }else{
                            bitmapArray = new Bitmap[0];
                            bitmap_pos_Array = new int [0];
                        }
                        // Moves each slot holding both a picture and a position to the front,
                        // counting them in z. Example: Bitmap_array [null, sig, img, null] with
                        // positions [null, "1", "2", null] packs to pictures [sig, img] and
                        // positions [1, 2], with z = 2.
                        int z = 0;
                        for(int y = 0; y < Bitmap_array.size(); y++){
                            if((Bitmap_array.get(y) != null)){
                                if(!Bitmap_pos_array.get(y).toString().equals("null")) {
                                    bitmapArray[z] = (Bitmap_array.get(y));
                                    bitmap_pos_Array[z] = Integer.parseInt(Bitmap_pos_array.get(y));
                                    z = z + 1;
                                }
                            }
                        }

                        // Trims both arrays to the z entries actually filled.
                        Bitmap[] bitmap_resize_array = new Bitmap[z];
                        int [] newintarray = new int[z];

                        for(int y = 0; y < z; y++){
                            if(bitmapArray[y] != null){
                                bitmap_resize_array[y] = bitmapArray[y];
                                newintarray[y] = bitmap_pos_Array[y];
                            }
                        }

                        bitmap_pos_Array = newintarray;
                        bitmapArray = bitmap_resize_array;

                        // Sort the Bitmap position Array in ascending order
                        if(bitmap_pos_Array != null) {
                            if(bitmap_pos_Array.length > 0) {
                                // Slots are copied in index order and each position equals its
                                // slot, so the positions are already ascending and sorting keeps
                                // each one paired with its picture.
                                Arrays.sort(bitmap_pos_Array);
                            }
                        }

                        // Positions are zero-based slots, seq - 1: a picture for the row with seq
                        // 3 is sent with position 2.
                        String[] stringArray = new String[bitmap_pos_Array.length];
                        for(int s = 0; s < bitmap_pos_Array.length; s++){
                            stringArray[s] = bitmap_pos_Array[s] + "";
                        }

                        // Two or more pictures use the array upload, one uses the single-picture
                        // form with its position, and none sends the fields alone, all to the
                        // SUBMIT_EFORM endpoint.
                        if(bitmapArray.length > 1) {
                            mainDelegate.function.networkPost.postMethod_Image(mainDelegate.LINK, mainDelegate.function.htAppInfo.get("SUBMIT_EFORM").toString(), jsonObject, bitmapArray, stringArray, strNetworkToken);
                        }else if(bitmapArray.length == 1){
                            // The single picture also replaces file_Bitmap and file_pos.
                            file_Bitmap = bitmapArray[0];
                            file_pos = bitmap_pos_Array[0];
                            mainDelegate.function.networkPost.postMethod_Image(mainDelegate.LINK, mainDelegate.function.htAppInfo.get("SUBMIT_EFORM").toString(), jsonObject, file_Bitmap, file_pos + "", strNetworkToken);
                        }else{
                            mainDelegate.function.networkPost.postMethod(mainDelegate.LINK, mainDelegate.function.htAppInfo.get("SUBMIT_EFORM").toString(), jsonObject, strNetworkToken);
                        }
                    } catch (Exception e) {
                        // A failure inside the thread is only printed here; nothing on the main
                        // thread is told.
                        e.printStackTrace();
                    }
                }
            });
            t.start();
        }else {
            // Without a token the stored CCP_LOGIN is cleared and the user is sent to logout after
            // confirming; pDialog, already showing from submit, is handed to processLogout.
            mainDelegate.function.updateData("CCP_LOGIN", "");

            mainDelegate.alertDialog1( this, "Alert", "Session has expired. Please Re-Log In", "OK",
                    new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mainDelegate.processLogout(pDialog, Eform_Form_Activity.this);
                        }
                    });
        }
    }

    /**
     * Runs on the main thread every second until stopped, asking networkPost for the reply to each
     * pending token. Element 0 of a reply is the body, or NODATA while waiting, or ERROR on
     * failure, in which case element 1 carries the error text; a real body goes to
     * processResponse, which matches element 1 against the request links.
     */
    private Runnable NetworkUpdate = new Runnable() {
        public void run() {
            // Returning without posting again ends the loop; processResponse and onPause set the
            // flag.
            if (bln_KillHandler) {
                return;
            }

            for (int i = 0; i < vctNetworkToken.size(); i++) {
                Vector vctNetworkResponse = mainDelegate.function.networkPost.getResponse(
                        vctNetworkToken.elementAt(i).toString());

                // NODATA means no reply yet, so the token stays and is checked again on the next
                // pass.
                if ((!vctNetworkResponse.elementAt(0).toString().equals("NODATA")) && (!vctNetworkResponse.elementAt(0).
                        toString().equals("ERROR"))) {
                    processResponse(vctNetworkResponse);
                    vctNetworkToken.removeElementAt(i);
                } else if (vctNetworkResponse.elementAt(0).toString().equals("ERROR")) {
                    if ((pDialog != null) && (pDialog.isShowing())) {
                        pDialog.dismiss();
                    }

                    // An error text containing 500 selects one message string and anything else
                    // the other.
                    if (vctNetworkResponse.elementAt(1).toString().contains("500")) {
                        mainDelegate.alertDialog(Eform_Form_Activity.this, getString(R.string.CONNECTION_ERROR3));
                    } else {
                        mainDelegate.alertDialog(Eform_Form_Activity.this, getString(R.string.CONNECTION_ERROR1));
                    }
                    Log.v("NETWORKREQUEST", "FAIL:" + vctNetworkResponse.elementAt(1).toString());
                    vctNetworkToken.removeElementAt(i);
                    if ((pDialog != null) && (pDialog.isShowing())) {
                        pDialog.dismiss();
                    }
                }
            }
            // Reschedules itself, so the loop keeps running after an error until the flag is set.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Handles a reply from the poll loop on the main thread: it stops polling, closes the progress
     * dialog and branches on the JSON body. A body with noprocess is ignored, one with error shows
     * it, and one with Data is checked for a session error code before being routed by its request
     * link to the submit or unit-list handling.
     */
    private void processResponse(Vector vctResponse) {
        Log.v("NETWORKREQUEST: ", vctResponse.elementAt(1).toString() + ":::" + vctResponse.elementAt(0).toString() + ":::");
        // Set before parsing, so polling stops after this reply even when the body cannot be
        // parsed.
        bln_KillHandler = true;
        if ((pDialog != null) && (pDialog.isShowing())) {
            pDialog.dismiss();
        }
        try {
            JSONObject jsonObject = new JSONObject(vctResponse.elementAt(0).toString());
            if (!jsonObject.has("noprocess")) {
                if (jsonObject.has("error")) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(Eform_Form_Activity.this);
                    builder.setTitle("Alert");
                    builder.setMessage(jsonObject.get("error").toString());
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else if (jsonObject.has("Data")) {
                    // Only a body with a Data key reaches the AppData checks; a body with AppData
                    // alone shows nothing.
                    JSONObject jsonResult = new JSONObject(vctResponse.elementAt(0).toString());
                    if (jsonResult.has("AppData")) {
                        JSONObject jsonAppData = new JSONObject(jsonResult.getString("AppData"));
                        // Any of the three listed codes ends the session: CCP_LOGIN is cleared and
                        // logout runs after the alert.
                        if (jsonAppData.has("error_code") && jsonAppData.get("error_code").toString().length() > 0 &&
                                (jsonAppData.get("error_code").toString().equals("22") || jsonAppData.get("error_code").toString().equals("401") || jsonAppData.get("error_code").toString().equals("21"))) {

                            mainDelegate.function.updateData("CCP_LOGIN", "");
                            String strMessage = "";
                            if (jsonAppData.has("message")) {
                                // message is read as JSON array text and its first entry is shown;
                                // an empty or absent message falls back to the Session_Expired
                                // string.
                                JSONArray jsonArray_error = new JSONArray(jsonAppData.get("message").toString());
                                if (jsonArray_error.length() > 0) {
                                    strMessage = jsonArray_error.get(0).toString();
                                }
                            }

                            if (strMessage.equals("")) {
                                strMessage = getString(R.string.Session_Expired);
                            }
                            mainDelegate.alertDialog1(Eform_Form_Activity.this, "Alert", strMessage,
                                    "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            mainDelegate.processLogout(null, Eform_Form_Activity.this);
                                        }
                                    });
                        } else if (vctResponse.elementAt(1).toString().equals(mainDelegate.function.htAppInfo.get("SUBMIT_EFORM").toString())) {
                            // Element 1 holds the request link, which selects the submit reply
                            // here and the unit-list reply below.
                            JSONObject jsonObject_appinfo_login = new JSONObject(vctResponse.elementAt(0).toString());
                            if (jsonObject_appinfo_login.has("AppData")) {
                                JSONObject jsonObject_AppData_Result = new JSONObject(jsonObject_appinfo_login.get("AppData").toString());

                                if (jsonObject_AppData_Result.has("status")) {
                                    // On success the delegate's Refresh_Digital flag is set and a
                                    // non-cancelable alert is shown; its OK sets bln_finish and
                                    // closes the screen.
                                    if (jsonObject_AppData_Result.get("status").toString().equals("success")) {

                                        mainDelegate.Refresh_Digital = true;

                                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(Eform_Form_Activity.this);
                                            builder.setTitle("Alert");
                                            builder.setCancelable(false);
                                            builder.setMessage("Success");
                                            builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                            mainDelegate.bln_finish = true;
                                                            Exit_Activity();
                                                        }
                                                    })
                                                    .show();
                                    } else {
                                        // Without a message key a failed submit shows nothing; an
                                        // empty message array gives the generic retry text.
                                        if (jsonObject_AppData_Result.has("message")) {
                                            JSONArray jsonArray_error = new JSONArray(jsonObject_AppData_Result.get("message").toString());
                                            if (jsonArray_error.length() > 0) {
                                                mainDelegate.alertDialog(Eform_Form_Activity.this, jsonArray_error.get(0).toString());
                                            } else {
                                                mainDelegate.alertDialog(Eform_Form_Activity.this, "Submit failed. Please try again.");
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (vctResponse.elementAt(1).toString().equals(mainDelegate.function.htAppInfo.get("MY_PROPERTY").toString())) {
                            JSONObject jsonObject_appinfo_login = new JSONObject(vctResponse.elementAt(0).toString());
                            if (jsonObject_appinfo_login.has("AppData")) {
                                JSONObject jsonObject_AppData_Result = new JSONObject(jsonObject_appinfo_login.get("AppData").toString());

                                if (jsonObject_AppData_Result.has("status")) {
                                    if (jsonObject_AppData_Result.get("status").toString().equals("success")) {
                                        // Caches the body and re-runs processData, which now
                                        // parses the cached copy into the unit lists.
                                        mainDelegate.function.updateData("MY_PROPERTY", vctResponse.elementAt(0).toString());
                                        processData();
                                    } else {
                                        if (jsonObject_AppData_Result.has("message")) {
                                            JSONArray jsonArray_error = new JSONArray(jsonObject_AppData_Result.get("message").toString());
                                            if (jsonArray_error.length() > 0) {
                                                mainDelegate.alertDialog(Eform_Form_Activity.this, jsonArray_error.get(0).toString());
                                            } else {
                                                mainDelegate.alertDialog(Eform_Form_Activity.this, jsonArray_error.get(0).toString());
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
        }
    }

    /* Back key closes the signature pad if open, otherwise leaves the screen */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            if (rl_Sign.getVisibility() == View.VISIBLE) {
                // Closing the pad discards unsaved strokes and sets sign_Bitmap back to the
                // signature stored for the open row, which submit validation checks for required
                // signatures.
                rl_Sign.setVisibility(View.GONE);
                if (signature_pad != null) {
                    signature_pad.clear();
                    sign_Bitmap = (Int_Current_pos >= 0 && Int_Current_pos < Bitmap_array.size()) ? Bitmap_array.get(Int_Current_pos) : null;
                }
            }  else  {
                Exit_Activity();
            }
            // Returning true consumes the back press, so the screen closes only through
            // Exit_Activity and its slide animation.
            return true;
        }
        return false;
    }

    /**
     * finish() comes first and overridePendingTransition right after it, which is when Android
     * applies the slide animation to the closing screen.
     */
    private void Exit_Activity() {
        finish();
        overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("debug_form", "eform_form_activity");
        // On the first resume the vector is still empty, so no poll starts until a submit
        // registers a token.
        if (vctNetworkToken.size() > 0) {
            bln_KillHandler = false;
            handler.post(NetworkUpdate);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Polling is stopped while paused, and onResume restarts it while a post is still
        // waiting.
        bln_KillHandler = true;
        if (handler != null)
            handler.removeCallbacks(NetworkUpdate);
    }

    /**
     * Fetches the user's properties through ZRService with the session token; the reply arrives in
     * onTaskDone, or onError on failure, where the progress dialog from processData is closed.
     */
    private void requestMyProperty() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("api_token", mainDelegate.TOKEN);

            new ZRService(true, mainDelegate.LINK,
                    mainDelegate.function.htAppInfo.get("MY_PROPERTY").toString(),
                    jsonObject, this).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request code 2 is a gallery pick and 0 a camera shot; both store the resulting bitmap at
     * Int_Current_pos in Bitmap_array and Bitmap_pos_array and redraw the list. A cancelled result
     * or any other code is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 2 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                Uri _uri = data.getData();
                selectedImage_uri = data.getData();

                // The DATA column gives the file path that getCameraPhotoOrientation uses with the
                // URI; if the query yields no row, the cursor calls throw into the catch and
                // nothing is stored.
                String[] filePath = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(_uri, filePath, null, null, null);
                cursor.moveToFirst();

                String imagePath = cursor.getString(cursor.getColumnIndex(filePath[0]));
                cursor.close();

                int orientation = mainDelegate.getCameraPhotoOrientation( this, _uri, imagePath);

                // getBitmap decodes the full picture at its original size before any resizing.
                file_Bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), _uri);

                if (img_File_Master != null) {

                    if(file_Bitmap.getWidth() <= 5000 && file_Bitmap.getHeight() <= 5000 && file_Bitmap.getWidth() <= 4000 && file_Bitmap.getHeight() <= 4000 && file_Bitmap.getWidth() <= 3000 && file_Bitmap.getHeight() <= 3000 && file_Bitmap.getWidth() <= 2000 && file_Bitmap.getHeight() <= 2000 && file_Bitmap.getWidth() <= 1000) {
                        file_Bitmap.getHeight();
                    }

                    // The preview is loaded at 1/1.2 of the original size, e.g. 1200 by 960
                    // becomes 1000 by 800.
                    float width = file_Bitmap.getWidth() / 1.2f;
                    float height = file_Bitmap.getHeight() / 1.2f;
                    // Picasso loads straight from the URI into the preview view and shows the
                    // placeholder until it is ready.
                    PicassoCache.getPicassoInstance(this)
                            .load(_uri)
                            .resize(Math.round(width), Math.round(height))
                            .placeholder(R.drawable.placeholder)
                            .into(img_File_Master);

                    // Orientation and resizing are applied only when a preview view exists;
                    // otherwise the decoded bitmap is stored as it is.
                    file_Bitmap = mainDelegate.choose_ResizeBitmap(file_Bitmap, file_Bitmap.getWidth(), file_Bitmap.getHeight(), orientation);
                }

                // Same padding as the signature path, but the two lists are padded in separate
                // loops; the second loop's test reads Bitmap_array, already padded, so it always
                // passes. Slot 2 on empty lists ends as [null, null, image, null] in both.
                if(Bitmap_array.size() < Int_Current_pos){
                    for(int x = Bitmap_array.size(); x <= Int_Current_pos; x++){
                        if(Bitmap_array.size() >= x) {
                            Bitmap_array.add(x, null);
                        }
                    }
                    for(int x = Bitmap_pos_array.size(); x <= Int_Current_pos; x++){
                        if(Bitmap_array.size() >= x) {
                            Bitmap_pos_array.add(x, null);
                        }
                    }
                    Bitmap_array.add(Int_Current_pos, file_Bitmap);
                    Bitmap_pos_array.add(Int_Current_pos, Int_Current_pos+"");
                }else{
                    if(Bitmap_array.size() > Int_Current_pos) {
                        Bitmap_array.set(Int_Current_pos, file_Bitmap);
                        Bitmap_pos_array.set(Int_Current_pos, Int_Current_pos+"");
                    }else{
                        Bitmap_array.add(Int_Current_pos, file_Bitmap);
                        Bitmap_pos_array.add(Int_Current_pos, Int_Current_pos+"");
                    }
                }

                // A new adapter rather than a refresh, so every row is rebuilt and the image row
                // reads its new slot.
                mAdpater = new FormAdapter();
                list_Static.setAdapter(mAdpater);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 0 && resultCode == RESULT_OK) {
            // The camera writes to the EXTRA_OUTPUT file, so data can be null and only the result
            // code is checked.
            try {
                // If the screen was recreated while the camera was open, FILE_PATH is empty again,
                // so the folder and name saved by startCamera are read back.
                if(FILE_PATH.equals("")) {
                    FILE_PATH = mainDelegate.function.getData("TMP_FILEPATH");
                    strName = mainDelegate.function.getData("TMP_NAME");
                }
                // handleImage receives the saved folder, file name and preview view and returns
                // the bitmap stored below.
                file_Bitmap = mainDelegate.handleImage(FILE_PATH, strName, img_File_Master);

                if(Bitmap_array.size() < Int_Current_pos){
                    for(int x = Bitmap_array.size(); x <= Int_Current_pos; x++){
                        if(Bitmap_array.size() >= x) {
                            Bitmap_array.add(x, null);
                        }
                    }
                    for(int x = Bitmap_pos_array.size(); x <= Int_Current_pos; x++){
                        if(Bitmap_array.size() >= x) {
                            Bitmap_pos_array.add(x, null);
                        }
                    }
                    Bitmap_array.add(Int_Current_pos, file_Bitmap);
                    Bitmap_pos_array.add(Int_Current_pos, Int_Current_pos+"");
                }else{
                    if(Bitmap_array.size() > Int_Current_pos) {
                        Bitmap_array.set(Int_Current_pos, file_Bitmap);
                        Bitmap_pos_array.set(Int_Current_pos, Int_Current_pos+"");
                    }else{
                        Bitmap_array.add(Int_Current_pos, file_Bitmap);
                        Bitmap_pos_array.add(Int_Current_pos, Int_Current_pos+"");
                    }
                }
                mAdpater.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Offers camera or gallery for the row whose slot was just recorded. The camera needs the
     * CAMERA permission: if it is not granted, a request with code 2 is made and
     * onRequestPermissionsResult opens the camera on grant. The gallery choice opens a chooser
     * whose result arrives in onActivityResult with code 2.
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
                        if (getCameraPermission(getApplication()) == false) {
                            bln_KillHandler = false;
                            if (handler == null) {
                                handler = new Handler();
                            }
                            handler.post(NetworkUpdate);
                            request_CameraPermission(Eform_Form_Activity.this, 2);
                        } else {
                            startCamera();
                        }
                        break;
                    case 1:
                        // Picks from external images only, and the chooser lets the user select
                        // which app handles the pick.
                        Intent mLaunchIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        mLaunchIntent.setType("image/*");
                        Eform_Form_Activity.this.startActivityForResult(Intent.createChooser(mLaunchIntent, "Select Image"), 2);
                        break;
                }
            }
        });
    }

    /**
     * Returns true only when CAMERA is granted; a null context counts as not granted.
     */
    public boolean getCameraPermission(Context context) {
        if (context == null) {
            return false;
        }
        int permission = ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null activity makes no request; the answer arrives in onRequestPermissionsResult under the
     * given code.
     */
    public void request_CameraPermission(Activity activity, int Int_RequestCode) {
        if (activity == null) {
            return;
        }
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, Int_RequestCode);
    }

    /**
     * Opens the camera to write a JPEG into the app's Pictures folder under external files, named
     * from the current date and time to the minute, so two shots within one minute share a name.
     * The folder and name are saved with updateData so onActivityResult can find the file after a
     * recreation, and a FileProvider URI is passed as EXTRA_OUTPUT.
     */
    private void startCamera(){
        try {
            File file = new File(getExternalFilesDir(
                    Environment.DIRECTORY_PICTURES).getAbsolutePath());
            file.mkdirs();
            FILE_PATH = file.getAbsolutePath();

            strName = mainDelegate.function.getCurrentDate("yyyyMMdd_HHmm") + ".jpg";
            file = new File(FILE_PATH, strName);
            photopath = strName;

            mainDelegate.function.updateData("TMP_FILEPATH", FILE_PATH);
            mainDelegate.function.updateData("TMP_NAME", strName);

            // getUriForFile throws IllegalArgumentException when the file lies outside the
            // provider's configured paths; the catch below then prints it and no camera opens.
            imageUri = FileProvider.getUriForFile(this,
                    "com.galvitia.skyworld.provider", file);

            Intent inProcess = new Intent();
            inProcess.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            inProcess.addCategory(Intent.CATEGORY_DEFAULT);

            inProcess.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

            // If no app can take the picture, nothing starts and no result arrives.
            if (inProcess.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(inProcess, 0);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Code 2 with a grant opens the camera; a denial does nothing, and the user can choose again
     * from the action sheet.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            }
        }
    }

    /**
     * Receives the ZRService reply for the MY_PROPERTY fetch, closes the progress dialog and
     * applies the same noprocess, error and session-code checks as processResponse. Only the
     * MY_PROPERTY link is handled here, since submissions go through the poll loop. A parsing
     * failure shows the exception text in an alert.
     */
    @Override
    public void onTaskDone(String requestLink, String response) {
        dismissLoading();

        try {
            JSONObject jsonObject = new JSONObject(response);
            if (!jsonObject.has("noprocess")) {
                if (jsonObject.has("error")) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(Eform_Form_Activity.this);
                    builder.setTitle("Alert");
                    builder.setMessage(jsonObject.get("error").toString());
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else if (jsonObject.has("Data")) {
                    JSONObject jsonResult = new JSONObject(response);
                    if (jsonResult.has("AppData")) {
                        JSONObject jsonAppData = new JSONObject(jsonResult.getString("AppData"));
                        if (jsonAppData.has("error_code") && jsonAppData.get("error_code").toString().length() > 0 &&
                                (jsonAppData.get("error_code").toString().equals("22") || jsonAppData.get("error_code").toString().equals("401") || jsonAppData.get("error_code").toString().equals("21"))) {

                            mainDelegate.function.updateData("CCP_LOGIN", "");
                            String strMessage = "";
                            if (jsonAppData.has("message")) {
                                JSONArray jsonArray_error = new JSONArray(jsonAppData.get("message").toString());
                                if (jsonArray_error.length() > 0) {
                                    strMessage = jsonArray_error.get(0).toString();
                                }
                            }

                            if (strMessage.equals("")) {
                                strMessage = getString(R.string.Session_Expired);
                            }
                            mainDelegate.alertDialog1(Eform_Form_Activity.this, "Alert", strMessage,
                                    "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            mainDelegate.processLogout(null, Eform_Form_Activity.this);
                                        }
                                    });
                        } else if(requestLink.equals(mainDelegate.function.htAppInfo.get("MY_PROPERTY").toString())) {
                            // A successful reply is cached and processData runs again to parse it
                            // into the unit lists.
                            JSONObject jsonObject_appinfo_login = new JSONObject(response);
                            if (jsonObject_appinfo_login.has("AppData")) {
                                JSONObject jsonObject_AppData_Result = new JSONObject(jsonObject_appinfo_login.get("AppData").toString());

                                if (jsonObject_AppData_Result.has("status")) {
                                    if (jsonObject_AppData_Result.get("status").toString().equals("success")) {
                                        mainDelegate.function.updateData("MY_PROPERTY", response);
                                        processData();
                                    } else {
                                        if (jsonObject_AppData_Result.has("message")) {
                                            JSONArray jsonArray_error = new JSONArray(jsonObject_AppData_Result.get("message").toString());
                                            if (jsonArray_error.length() > 0) {
                                                mainDelegate.alertDialog(Eform_Form_Activity.this, jsonArray_error.get(0).toString());
                                            } else {
                                                mainDelegate.alertDialog(Eform_Form_Activity.this, jsonArray_error.get(0).toString());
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

            dismissLoading();

            // The raw exception text is what the user sees when the reply cannot be parsed.
            mainDelegate.alertDialog(Eform_Form_Activity.this, e.toString());
        }
    }

    /**
     * A 500 code shows one connection message and any other code shows the other.
     */
    @Override
    public void onError(String requestLink, String errorCode) {
        dismissLoading();
        if (errorCode.equals("500")) {
            mainDelegate.alertDialog(Eform_Form_Activity.this, getString(R.string.CONNECTION_ERROR3));
        } else {
            mainDelegate.alertDialog(Eform_Form_Activity.this, getString(R.string.CONNECTION_ERROR1));
        }
    }

    /**
     * Closes the shared progress dialog only when one exists and is showing, so every result path
     * can call it.
     */
    private void dismissLoading() {
        if ((pDialog != null) && (pDialog.isShowing())) {
            pDialog.dismiss();
        }
    }

    /**
     * True when the Bitmap_array slot for the row's seq holds no image.
     */
    private boolean isSlotEmpty(JSONObject jo_data) throws JSONException {
        // seq 3 gives slot 2; seq 0 gives -1 and counts as empty; a non-numeric seq throws
        // NumberFormatException into submit's catch.
        int slot = Integer.parseInt(jo_data.getString("seq")) - 1;
        return slot < 0 || slot >= Bitmap_array.size() || Bitmap_array.get(slot) == null;
    }

    /**
     * True when the text parses as a JSON object or a JSON array: {"a":1} and [1] pass, while
     * plain text such as Ali does not.
     */
    public boolean isJSONValid(String test) {
        try {
            JSONObject jo_data = new JSONObject(test);
        } catch (JSONException ex) {
            try {
                JSONArray jo_data = new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }


    /**
     * Lists the entries of jsonArray_Checkbox, the choices of the last checkbox row drawn, one
     * CheckBox each, reusing row views through their tag.
     */
    private class CheckboxAdapter extends BaseAdapter{
        public class ViewHolder{
            private CheckBox cb_Checkbox;
        }

        @Override
        public int getCount() {
            if(jsonArray_Checkbox != null){
                return jsonArray_Checkbox.length();
            }
            return 0;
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
            ViewHolder holder;
            // A recycled view already carries its holder as a tag; only new views are inflated and
            // tagged.
            if(convertView == null){
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.list_checkbox, null);

                holder = new ViewHolder();
                holder.cb_Checkbox = (CheckBox) convertView.findViewById(R.id.cb_Checkbox);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            if(holder != null){
                try {
                    Log.d("debug_form", "336");
                    Log.d("debug_form", jsonArray_Checkbox.get(position).toString());
                    // Each entry's string form becomes its CheckBox label.
                    String str = jsonArray_Checkbox.get(position).toString();
                    holder.cb_Checkbox.setText(str);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            return convertView;
        }
    }

}
