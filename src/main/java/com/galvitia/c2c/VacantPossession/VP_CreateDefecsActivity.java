/*
 * Screen for creating, viewing, editing or deleting one defect item of a property unit, chosen
 * through cascaded area, location and defect spinners, with a description and up to two photos.
 * init reads the intent extras and sets editable or read-only state. processData then fills the
 * spinners from a cached picklist, fetching it first when absent. Draft items go to the server
 * through token-polled posts handled by processResponse, or through onTaskDone. Other items are
 * saved locally at index ID under keys built from KEY. current_image decides which photo slot a
 * camera or gallery result fills.
 */
package com.galvitia.c2c.VacantPossession;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.galvitia.c2c.R;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.galvitia.c2c.utils.PicassoCache;
import com.galvitia.c2c.utils.TouchImageView;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.ActionSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.squareup.picasso.Callback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VP_CreateDefecsActivity  extends AppCompatActivity implements View.OnClickListener,
        ZRService.OnTaskDoneListener {
    /**
     * Application object cast to AppDelegate. It supplies stored key/value data, the API token and
     * link, network helpers, dialogs and image storage to every method here.
     */
    private AppDelegate mainDelegate=null;
    /**
     * Blocking progress dialog shown while a save runs. Each response, error and exit path
     * dismisses it if it is showing.
     */
    private ProgressDialog pDialog;
    private Handler handler=null;
    /**
     * Launch intent, kept as a field because the STATUS extra is read again in click handlers and
     * in processData, not only in init.
     */
    private Intent intent;
    /**
     * Parsed from the Current_DATA extra. request_EDIT_defect_item sends it as defect_type when
     * jsonArray_defect_spsp is empty, that is, when no new spinner selection was made.
     */
    private JSONArray Current_DATA;
    /**
     * Prefix of every locally stored key used here: KEY + "-defects", "-defects_api",
     * "-defects_api_image", "-defects_api_image2" and "-submit".
     */
    private String KEY;
    /**
     * Position of this item in the locally stored arrays, passed to Integer.parseInt wherever it
     * is used as an index. It is also the last part of the stored image reference, and an empty
     * value skips the local image lookup in processData.
     */
    private String ID;
    /**
     * Read with equals in init, so the Action extra must be present. "view" turns on the delete
     * and read-only checks in init, and on a draft save "ADD" selects the add request while any
     * other value selects the edit request.
     */
    private String Action;
    /**
     * Parsed from the DATA extra. property_id and property_unit_layout_id pick the matching
     * picklist entry, and property_id with property_unit_id go into the add and edit requests.
     */
    private JSONObject jsonObj_Data;
    private ImageView  img_Back,img_del, img_File,img_File2;
    private Bitmap file_Bitmap= null,file_Bitmap2 = null;
    private Button  btn_File, btn_done;
    private ImageView img_close_img;
    private RelativeLayout rl_viewImage;
    private TouchImageView  img_viewimage;
    /**
     * While true, processData shows the item's saved selection as single-entry spinners.
     * edit_messeage sets it to false so the full cascaded lists are rebuilt for reselection.
     */
    private boolean Show_selected=true;
    /**
     * From the is_creator extra, default true. edit_messeage lets only a creator reselect the
     * defect criteria.
     */
    private boolean is_creator=true;
    private ImageView [] img;
    /**
     * Spinner contents. Index 0 is a blank placeholder and index k + 1 holds the name of element k
     * of jsonArray, jsonArray2 or jsonArray3, so a spinner position p maps to element p - 1.
     */
    private Spinner s_area, s_location, s_type;
    private String[] Area ;
    private String[] Location ;
    private String[] Type ;
    private EditText et_description;
    /**
     * From the CASE_ID extra. It is sent as case_id only in the add request; edit and delete take
     * case_id from the item data instead.
     */
    private String CASE_ID;
    /**
     * Full-screen loading overlay. showLoading and dismissLoading toggle it around the picklist
     * and delete requests.
     */
    private RelativeLayout rl_Loading;
    private LinearLayout ll_noInternet;
    /**
     * Either "complain" or "defect", derived in init from the stored user case category.
     * processData keeps only picklist areas whose type equals this value.
     */
    private String categery="";
    private String strName ="";
    /**
     * Which photo slot the next camera or gallery result fills: "1" for img_File and "2" for
     * img_File2.
     */
    private String current_image="1";
    /**
     * Directory of the pending camera photo, with strName as its file name. startCamera also
     * stores both under TMP_FILEPATH and TMP_NAME so they can be read back when the fields come
     * back empty after the activity is recreated.
     */
    private String FILE_PATH = "";
    /**
     * Property and unit ids from the extras. Together with ID they form the reference under which
     * this item's photos are stored, and they also suffix the stored user case category key.
     */
    private String CURRENT_PROPERTY_ID="";
    private String CURRENT_UNIT_ID="";
    // TOKEN POST
    private Vector vctNetworkToken;
    /**
     * Stop flag for NetworkUpdate. The runnable returns without rescheduling once this is true;
     * processResponse and onPause set it, and each place that posts the runnable clears it first.
     */
    private boolean bln_KillHandler = false;
    /**
     * jsonArray_defect holds display data: name and position at indexes 0 to 2, then the
     * description object, file object and a random id at 3 to 5. jsonArray_defect_spsp holds the
     * API form: category, id, code_name and name at indexes 0 to 2. jsonArray_defect_item_data is
     * the existing item, with names at 0 to 2 and description, ATTACHMENTS, case_id and
     * defect_item_id at index 3.
     */
    private JSONArray jsonArray_defect,jsonArray_defect_spsp,jsonArray_defect_item_data;
    /**
     * Uri of the last gallery pick. A local save stores it in the file object at index 4 of
     * jsonArray_defect.
     */
    private Uri selectedImage;
    /**
     * Picklist data behind the spinners: the areas filtered by category, the locations of the
     * selected area, and the defects of the selected location. Spinner position p reads element p
     * - 1 of these.
     */
    private JSONArray jsonArray,jsonArray2,jsonArray3;
    /**
     * Bitmap of the photo slot last tapped, or null. ActionSheetDialogNoTitle offers the view and
     * remove options only when it is set.
     */
    private Bitmap viewbitmap=null;
    /**
     * Set by edit_messeage before processData runs again. That run keeps the current photos and
     * re-shows and enables btn_done, then clears the flag.
     */
    private boolean bln_Edit = false;
    private TextView tv_message;
    /**
     * False once init has made the screen read-only. Closing the photo viewer re-shows btn_done
     * only while this is true.
     */
    private boolean bln_Display = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vp__create_defecs);
        //ZR Delegate
        mainDelegate =  ((AppDelegate)getApplication());
        // Registers this screen as the delegate's current activity before init runs.
        mainDelegate.activity=this;

        rl_Loading = (RelativeLayout) findViewById(R.id.rl_Loading);
        // Registering a click listener makes the overlay clickable, so taps on it are consumed
        // instead of reaching the views beneath it. onClick has no case for this id.
        rl_Loading.setOnClickListener(this);

        // Set up Activity
        handler = new Handler();
        vctNetworkToken = new Vector();
        pDialog = new ProgressDialog(this);
        // init must run after handler, vctNetworkToken and pDialog exist, because processData may
        // dismiss pDialog and later code posts to handler.
        init();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the screen on while visible; onPause clears the flag again.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ll_noInternet = (LinearLayout) findViewById(R.id.ll_noInternet);
        // A fresh handler is created on each resume. NetworkUpdate is not posted here; polling
        // restarts only where the code posts it again, on the camera permission request or a draft
        // save.
        handler = new Handler();
        // bln_dunkill is set just before the photo action sheet opens, and it is cleared here when
        // the screen returns to the foreground.
        if(mainDelegate.bln_dunkill){
            mainDelegate.bln_dunkill = false;
        }

    }
    private void init(){
        mainDelegate.sendFirebaseLogEvent("Vacant Possession","Create Defects");
        tv_message = (TextView) findViewById(R.id.tv_message);
        // true when no item data was passed in
        boolean _bln_nodata = false;
        if ((intent = getIntent()) != null) {
            try {
                // All extras are parsed in one try block. A JSONException from DATA or ITEM_DATA
                // skips every later extra in the block, leaving those fields at their defaults.
                jsonObj_Data = new JSONObject(intent.getStringExtra("DATA"));
                KEY = intent.getStringExtra("KEY");
                ID = intent.getStringExtra("CREATE_ID");
                Action = intent.getStringExtra("Action");

                // An ITEM_DATA extra that is missing or null gives an empty array and marks
                // _bln_nodata. Later code reads that flag to hide the delete icon for draft or
                // view items.
                if(intent.hasExtra("ITEM_DATA")) {
                    if (intent.getStringExtra("ITEM_DATA") != null) {
                        jsonArray_defect_item_data = new JSONArray(intent.getStringExtra("ITEM_DATA"));
                    } else {
                        jsonArray_defect_item_data = new JSONArray();
                        _bln_nodata = true;
                    }
                }else {
                    jsonArray_defect_item_data = new JSONArray();
                    _bln_nodata = true;
                }
                if (intent.hasExtra("CASE_ID")) {
                    CASE_ID = intent.getStringExtra("CASE_ID");
                }
                if(intent.hasExtra("is_creator")) {
                    is_creator = intent.getBooleanExtra("is_creator",true);
                }
                // Parsed only when present, so Current_DATA stays null otherwise and the edit
                // request would then send null as defect_type.
                if (intent.hasExtra("Current_DATA")) {
                    Current_DATA = new JSONArray(intent.getStringExtra("Current_DATA"));
                }
                if (intent.hasExtra("CURRENT_PROPERTY_ID")) {
                    CURRENT_PROPERTY_ID= intent.getStringExtra("CURRENT_PROPERTY_ID");
                    CURRENT_UNIT_ID= intent.getStringExtra("CURRENT_UNIT_ID");
                }
                if (intent.hasExtra("CURRENT_PROPERTY_ID")) {
                    CURRENT_PROPERTY_ID= intent.getStringExtra("CURRENT_PROPERTY_ID");
                    CURRENT_UNIT_ID= intent.getStringExtra("CURRENT_UNIT_ID");
                }
                // A defect_STATUS extra is shown as a visible message line above the form.
                if(intent.hasExtra("defect_STATUS")){
                    tv_message.setText(intent.getStringExtra("defect_STATUS"));
                    tv_message.setVisibility(View.VISIBLE);
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // ImageView image show
        img_close_img = (ImageView) findViewById(R.id.img_close_img);
        rl_viewImage = (RelativeLayout) findViewById(R.id.rl_viewImage);
        img_viewimage = (TouchImageView) findViewById(R.id.img_viewimage);

        // Closing the full-screen viewer clears its bitmap. btn_done comes back only if the screen
        // is editable and the button is enabled but hidden, which is the state the viewer left it
        // in.
        img_close_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rl_viewImage.setVisibility(View.GONE);
                img_viewimage.setImageBitmap(null);
                if (bln_Display && btn_done.isEnabled() && btn_done.getVisibility()==View.GONE)
                    btn_done.setVisibility(View.VISIBLE);
            }
        });
        // Category is stored per property and unit. Only the value "defect_complain", in any case,
        // maps to "complain"; anything else, including an empty value, maps to "defect".
        categery = mainDelegate.function.getData("user_case_category"+CURRENT_PROPERTY_ID+CURRENT_UNIT_ID);
        if(categery.toLowerCase().equals("defect_complain")){
            categery = "complain";
        }else
            categery = "defect";

        // Both result arrays start empty. The spinner listeners fill indexes 0 to 2, and
        // processData may replace them with the saved arrays for this ID.
        jsonArray_defect_spsp = new JSONArray();
        jsonArray_defect = new JSONArray();

        // interface
        img_Back = (ImageView) findViewById(R.id.img_Back);
        // module background color checking
        if (!mainDelegate.APP.equals("COMMUDESK")) {
            img_Back.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.dark_back_btn2x));
        }
        img_Back.setOnClickListener(this);
        img_del = (ImageView) findViewById(R.id.img_del);
        img_del.setOnClickListener(this);
        s_area = (Spinner) findViewById(R.id.s_area);
        s_location = (Spinner) findViewById(R.id.s_location);
        s_type = (Spinner) findViewById(R.id.s_type);
        btn_File = (Button) findViewById(R.id.btn_File);
        btn_File.setOnClickListener(this);
        btn_done = (Button) findViewById(R.id.btn_done);
        btn_done.setOnClickListener(this);
        et_description = (EditText) findViewById(R.id.et_description);
        // In view mode, delete visibility follows the stored submission record for KEY. A record
        // whose status is "Submitted" hides delete; a different status, or no record with a
        // non-empty KEY, shows it.
        if (Action.equals("view")) {
            if (!mainDelegate.function.getData(KEY + "-submit").equals("")) {
                try {
                    // Case submitted
                    if (new JSONObject(mainDelegate.function.getData(KEY + "-submit")).getString("status").equals("Submitted")) {
                        img_del.setVisibility(View.GONE);
                    }else
                        img_del.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else if (KEY.equals("")) {
                img_del.setVisibility(View.GONE);
            }else
                img_del.setVisibility(View.VISIBLE);
            // A STATUS other than "draft" or "view" makes the form read-only: btn_done is hidden,
            // the inputs are disabled and bln_Display is cleared.
            if(intent.hasExtra("STATUS")) {
                if (intent.hasExtra("STATUS")){
                    if (!intent.getStringExtra("STATUS").equals("draft") && !intent.getStringExtra("STATUS").equals("view")) {
                        bln_Display = false;
                        btn_done.setVisibility(View.GONE);
                        s_area.setEnabled(false);
                        s_location.setEnabled(false);
                        s_type.setEnabled(false);
                        et_description.setEnabled(false);
                        btn_File.setEnabled(false);
                        btn_File.setVisibility(View.GONE);
                    }
                }
            }else {
                bln_Display = false;
                btn_done.setVisibility(View.GONE);
                s_area.setEnabled(false);
                s_location.setEnabled(false);
                s_type.setEnabled(false);
                et_description.setEnabled(false);
                btn_File.setEnabled(false);
                btn_File.setVisibility(View.GONE);
            }
        }else {
            // Outside view mode, such as when adding, the delete icon is never shown.
            img_del.setVisibility(View.GONE);
        }

        img_File = (ImageView) findViewById(R.id.img_File);
        img_File.setOnClickListener(this);
        // Two-element array allocated here; no other method shown reads it.
        img = new ImageView[2];
        img_File2 = (ImageView) findViewById(R.id.img_File2);
        img_File2.setOnClickListener(this);

        // Hidden for every case, after the read-only checks above, so photos are chosen through
        // the image slots rather than this button.
        btn_File.setVisibility(View.GONE);
        // For draft and view items this replaces the earlier delete visibility: delete is shown
        // only when existing item data was passed in.
        if(intent.hasExtra("STATUS") && intent.hasExtra("STATUS") && (intent.getStringExtra("STATUS").equals("draft") || intent.getStringExtra("STATUS").equals("view"))){
            if(_bln_nodata)
                img_del.setVisibility(View.GONE);
            else
                img_del.setVisibility(View.VISIBLE);
        }
        // Builds the spinners; when the picklist is missing it requests it, and onTaskDone calls
        // processData again once the data is cached.
        processData();
    }
    private void processData(){
        // Picklist cached by onTaskDone under DEFECT_SELECTION_PICKLIST. An empty value means it
        // has not been fetched yet.
        String _str_area = mainDelegate.function.getData("DEFECT_SELECTION_PICKLIST");
        if(_str_area.equals("")){
            if (mainDelegate.function.isConnect(this)) {
                showLoading();
                request_defect_selection_picklist();
            }else {
                if (pDialog != null && pDialog.isShowing())
                    pDialog.dismiss();
                // Offline with no cached picklist, the spinners stay empty and the delegate's
                // no-connection prompt is shown.
                mainDelegate.function.noConnection(this,2);
            }
        }else {
            if (pDialog != null && pDialog.isShowing())
                pDialog.dismiss();
            try {
                // Each run clears the description; the saved description is filled in again
                // further down when item data has one. Photos are cleared too, unless this run
                // comes from edit_messeage.
                et_description.setText("");
                if(!bln_Edit) {
                    img_File.setImageDrawable(null);
                    img_File2.setImageDrawable(null);
                }
                // Area starts empty, so when no picklist entry matches this property and layout
                // the area spinner gets no adapter at all.
                JSONArray jsonArray_area = new JSONArray(_str_area);
                JSONArray _optional = new JSONArray();
                Area = new String[0];
                for (int i = 0; i < jsonArray_area.length(); i++) {
                    JSONObject _area = jsonArray_area.getJSONObject(i);
                    // Picks the picklist entry for this property and unit layout. Only the first
                    // match is used because of the break below.
                    if (_area.getString("property_id").equals(jsonObj_Data.getString("property_id")) && _area.getString("property_unit_layout_id").equals(jsonObj_Data.getString("property_unit_layout_id"))) {
                        for (int j = 0; j < _area.getJSONObject("defect_selection_picklist").getJSONArray("area").length(); j++) {
                            JSONObject _type_jsonObject = _area.getJSONObject("defect_selection_picklist").getJSONArray("area").getJSONObject(j);
                            // Keeps only areas whose type equals categery. For example, with
                            // categery "defect" and areas of types defect, complain and defect,
                            // _optional holds the first and third.
                            if ((_type_jsonObject.getString("type").equals(categery)))
                                _optional.put(_type_jsonObject);
                        }
                        // One extra element for the blank placeholder. If no area matches the
                        // category, the array holds only the blank placeholder.
                        Area = new String[_optional.length() + 1];
                        // Example: two matching areas named Kitchen and Bath give Area = ["",
                        // "Kitchen", "Bath"], and spinner position 2 reads jsonArray element 1,
                        // Bath.
                        Area[0] = "";
                        for (int k = 0; k < _optional.length(); k++) {
                            JSONObject _data = _optional.getJSONObject(k);
                            // jsonArray is assigned only inside this loop, so it stays unchanged
                            // when no area matched the category.
                            jsonArray = _optional;
                            // Area[0] is also set before the loop, so the blank entry exists even
                            // when no area matched.
                            Area[0] = "";
                            Area[k + 1] = _data.getString("name");
                        }
                        break;
                    }
                }
                if(Area.length>0) {
                    final ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, Area);
                    s_area.setAdapter(adapter);
                }
                // Choosing an area rebuilds the location list from that area's locations and
                // records the area at index 0 of both result arrays. Any selection, the blank one
                // included, resets the location and type spinners to position 0.
                s_area.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (position!=0){
                            JSONArray  _location = new JSONArray();
                            try {
                                // position - 1 skips the blank placeholder. Position 1 reads the
                                // first filtered area.
                                for (int i=0; i < jsonArray.getJSONObject(position-1).getJSONArray("locations").length() ;i++){
                                    _location.put(jsonArray.getJSONObject(position-1).getJSONArray("locations").getJSONObject(i));

                                }
                                jsonArray2   = _location;
                                Location = new String[_location.length()+1];
                                for (int j = 0; j < _location.length(); j++) {
                                    JSONObject _data = _location.getJSONObject(j);
                                    Location[0] = "";
                                    Location[j + 1] = _data.getString("name");
                                }

                                // API form of the area selection: category "area" plus the area's
                                // id, code_name and name.
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("category","area");
                                jsonObject.put("id",jsonArray.getJSONObject(position-1).getString("id"));
                                jsonObject.put("code_name",jsonArray.getJSONObject(position-1).getString("code_name"));
                                jsonObject.put("name",jsonArray.getJSONObject(position-1).getString("name"));
                                // JSONArray.put with an index replaces that slot and pads any gap
                                // with nulls, so the three spinner levels can write indexes 0, 1
                                // and 2 in any order.
                                jsonArray_defect_spsp.put(0,jsonObject);

                                // Display form of the selection: the name plus the spinner
                                // position, kept for the local save.
                                JSONObject jsonObject_item = new JSONObject();
                                jsonObject_item.put("name",jsonArray.getJSONObject(position-1).getString("name"));
                                jsonObject_item.put("position",position);
                                jsonArray_defect.put(0,jsonObject_item);

                                final ArrayAdapter adapter = new ArrayAdapter(VP_CreateDefecsActivity.this, android.R.layout.simple_spinner_dropdown_item, Location);
                                s_location.setAdapter(adapter);

                                // The location listener is set again on every area selection.
                                // Choosing a location loads its defects into the type spinner and
                                // records the location at index 1.
                                s_location.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        if (position!=0){
                                            try {
                                                // Example: a location with defects Crack and Stain
                                                // gives Type = ["", "Crack", "Stain"]. jsonArray3 is
                                                // set only inside the loop, so a location without
                                                // defects leaves the previous list in place.
                                                Type = new String[jsonArray2.getJSONObject(position - 1).getJSONArray("defects").length() + 1];
                                                for (int m = 0; m < jsonArray2.getJSONObject(position - 1).getJSONArray("defects").length(); m++) {
                                                    JSONObject _data = jsonArray2.getJSONObject(position - 1).getJSONArray("defects").getJSONObject(m);
                                                    jsonArray3 =  jsonArray2.getJSONObject(position - 1).getJSONArray("defects");
                                                    Type[0] = "";
                                                    Type[m + 1] = _data.getString("name");

                                                }

                                                // API form of the location selection, with category
                                                // "location".
                                                JSONObject jsonObject = new JSONObject();
                                                jsonObject.put("category","location");
                                                jsonObject.put("id",jsonArray2.getJSONObject(position-1).getString("id"));
                                                jsonObject.put("code_name",jsonArray2.getJSONObject(position-1).getString("code_name"));
                                                jsonObject.put("name",jsonArray2.getJSONObject(position-1).getString("name"));
                                                jsonArray_defect_spsp.put(1,jsonObject);

                                                JSONObject jsonObject_item = new JSONObject();
                                                jsonObject_item.put("name",jsonArray2.getJSONObject(position-1).getString("name"));
                                                jsonObject_item.put("position",position);
                                                jsonArray_defect.put(1,jsonObject_item);

                                                final ArrayAdapter adapter = new ArrayAdapter(VP_CreateDefecsActivity.this, android.R.layout.simple_spinner_dropdown_item, Type);
                                                s_type.setAdapter(adapter);

                                                // The type listener records the chosen defect at
                                                // index 2 of both result arrays.
                                                s_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                    @Override
                                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                        JSONObject jsonObject = new JSONObject();
                                                        try {
                                                            // At position 0, the blank entry, the first defect
                                                            // is recorded. btn_done still rejects a blank type
                                                            // selection, so this value is only saved after
                                                            // another choice. Other positions read element
                                                            // position - 1, so in the Crack/Stain example
                                                            // position 2 records Stain.
                                                            if (position==0) {
                                                                jsonObject.put("category", "defect");
                                                                jsonObject.put("id", jsonArray3.getJSONObject(position).getString("id"));
                                                                jsonObject.put("code_name", jsonArray3.getJSONObject(position).getString("code_name"));
                                                                jsonObject.put("name", jsonArray3.getJSONObject(position).getString("name"));
                                                                jsonArray_defect_spsp.put(2, jsonObject);

                                                                JSONObject jsonObject_item = new JSONObject();
                                                                jsonObject_item.put("name", jsonArray3.getJSONObject(position).getString("name"));
                                                                jsonObject_item.put("position", position);
                                                                jsonArray_defect.put(2, jsonObject_item);
                                                            }else {
                                                                jsonObject.put("category", "defect");
                                                                jsonObject.put("id", jsonArray3.getJSONObject(position-1).getString("id"));
                                                                jsonObject.put("code_name", jsonArray3.getJSONObject(position-1).getString("code_name"));
                                                                jsonObject.put("name", jsonArray3.getJSONObject(position-1).getString("name"));
                                                                jsonArray_defect_spsp.put(2, jsonObject);

                                                                JSONObject jsonObject_item = new JSONObject();
                                                                jsonObject_item.put("name", jsonArray3.getJSONObject(position-1).getString("name"));
                                                                jsonObject_item.put("position", position);
                                                                jsonArray_defect.put(2, jsonObject_item);
                                                            }

                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                    @Override
                                                    public void onNothingSelected(AdapterView<?> parent) {

                                                    }
                                                });

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // Any location choice, the blank one included, resets the
                                        // type spinner to its first entry.
                                        s_type.setSelection(0);

                                    }
                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {

                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Runs for every area choice, so location and type always restart from
                        // their first entries after the area changes.
                        s_type.setSelection(0);
                        s_location.setSelection(0);

                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Show_selected branch: display the item's saved choices instead of the cascaded
            // lists.
            if (jsonArray_defect_item_data != null && Show_selected) {
                try {
                    // A locally saved entry for this ID overrides both result arrays.
                    // Integer.parseInt(ID) needs a numeric ID here, and an out-of-range index
                    // throws JSONException, which is caught.
                    if (!mainDelegate.getData(KEY + "-defects").equals("")) {
                        jsonArray_defect = new JSONArray(mainDelegate.getData(KEY + "-defects")).getJSONArray(Integer.parseInt(ID));
                    }
                    if (!mainDelegate.getData(KEY + "-defects_api").equals("")) {
                        jsonArray_defect_spsp = new JSONArray(mainDelegate.getData(KEY + "-defects_api")).getJSONArray(Integer.parseInt(ID));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // Each spinner gets a one-element list holding the saved name at index 0, 1 or
                    // 2, so it shows the current choice but offers nothing else.
                    if (jsonArray_defect_item_data!= null && jsonArray_defect_item_data.length()>0) {
                        final ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, new String[]{jsonArray_defect_item_data.getJSONObject(0).getString("name")});
                        s_area.setAdapter(adapter);
                        final ArrayAdapter adapter1 = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, new String[]{jsonArray_defect_item_data.getJSONObject(1).getString("name")});
                        s_location.setAdapter(adapter1);
                        final ArrayAdapter adapter2 = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, new String[]{jsonArray_defect_item_data.getJSONObject(2).getString("name")});
                        s_type.setAdapter(adapter2);
                    }
                    // For draft and view items, touching a spinner opens the reselect prompt.
                    // Returning true consumes the touch, so the one-item list never opens.
                    if(intent.hasExtra("STATUS") && intent.hasExtra("STATUS") && (intent.getStringExtra("STATUS").equals("draft") || intent.getStringExtra("STATUS").equals("view")) && Show_selected) {
                        s_area.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if(event.getAction()==MotionEvent.ACTION_UP)
                                    edit_messeage();
                                return true;
                            }
                        });
                    s_location.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if(event.getAction()==MotionEvent.ACTION_UP)
                                edit_messeage();
                            return true;
                        }
                    });
                    s_type.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if(event.getAction()==MotionEvent.ACTION_UP)
                                edit_messeage();
                            return true;
                        }
                    });
                }

                    // When item data is empty, getJSONObject(3) throws JSONException. The catch
                    // below then skips both the description and the photo loading.
                    if (jsonArray_defect_item_data != null && jsonArray_defect_item_data.getJSONObject(3).getString("description") != null && jsonArray_defect_item_data.getJSONObject(3).getString("description").length() > 0) {
                        et_description.setText(jsonArray_defect_item_data.getJSONObject(3).getString("description"));
                    }

                    boolean _exist_photo = false;
                    // Remote attachment URLs are loaded through the shared Picasso instance,
                    // scaled down to fit 800 by 800 and never scaled up. One URL fills slot 1; two
                    // or more fill slots 1 and 2 from the first two entries; empty strings are
                    // skipped.
                    if (jsonArray_defect_item_data!= null && jsonArray_defect_item_data.length()>3 && jsonArray_defect_item_data.getJSONObject(3).has("ATTACHMENTS")) {
                        JSONObject _Object = new JSONObject(jsonArray_defect_item_data.getJSONObject(3).toString());
                        JSONArray _item_images = new JSONArray(_Object.get("ATTACHMENTS").toString());
                        if (_item_images.length() == 1) {
                            if (!_item_images.get(0).toString().equals("")){
                                _exist_photo = true;
                            PicassoCache.getPicassoInstance(this).load(_item_images.get(0).toString()).resize(800, 800).noPlaceholder().onlyScaleDown()
                                    .into(img_File, new Callback() {
                                        @Override
                                        public void onSuccess() {
                                        }

                                        @Override
                                        public void onError() {
                                        }
                                    });
                            }
                        } else if (_item_images.length() > 1) {
                            if (!_item_images.get(0).toString().equals("")) {
                                _exist_photo = true;
                                PicassoCache.getPicassoInstance(this).load(_item_images.get(0).toString()).resize(800, 800).noPlaceholder().onlyScaleDown()
                                        .into(img_File, new Callback() {
                                            @Override
                                            public void onSuccess() {
                                            }

                                            @Override
                                            public void onError() {
                                            }
                                        });
                            }
                            if (!_item_images.get(1).toString().equals("")) {
                                _exist_photo = true;
                                PicassoCache.getPicassoInstance(this).load(_item_images.get(1).toString()).resize(800, 800).noPlaceholder().onlyScaleDown()
                                        .into(img_File2, new Callback() {
                                            @Override
                                            public void onSuccess() {
                                            }

                                            @Override
                                            public void onError() {
                                            }
                                        });
                            }
                        }
                    }
                    // Only when no remote photo was found are locally saved photos used. They are
                    // looked up by the key for each slot and the reference property_unit_ID, for
                    // example "12_34_0" for ID "0".
                    if(!ID.equals("") && !_exist_photo) {
                        // Check current image
                        String _Key = KEY + "-defects_api_image";
                        String _reference = CURRENT_PROPERTY_ID + "_" + CURRENT_UNIT_ID + "_" + ID;
                        Bitmap bitmap = mainDelegate.getBitmapImage(_Key, _reference);
                        if (bitmap != null) {
                            img_File.setImageBitmap(bitmap);
                            img_File.setVisibility(View.VISIBLE);
                        } else
                            img_File.setImageBitmap(null);

                        _Key = KEY + "-defects_api_image2";
                        _reference = CURRENT_PROPERTY_ID + "_" + CURRENT_UNIT_ID + "_" + ID;
                        bitmap = mainDelegate.getBitmapImage(_Key, _reference);
                        if (bitmap != null) {
                            img_File2.setImageBitmap(bitmap);
                            img_File2.setVisibility(View.VISIBLE);
                        } else
                            img_File2.setImageBitmap(null);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }else {
                // Reselect branch for draft and view items: the touch blockers are removed so the
                // spinners open normally. Location and type lose their adapters until an area is
                // chosen, and the API array is emptied so only new selections are sent.
                if(intent.hasExtra("STATUS") && intent.hasExtra("STATUS") && (intent.getStringExtra("STATUS").equals("draft") || intent.getStringExtra("STATUS").equals("view"))){
                    s_area.setOnTouchListener(null);
                    s_location.setOnTouchListener(null);
                    s_location.setAdapter(null);
                    s_type.setOnTouchListener(null);
                    s_type.setAdapter(null);
                    jsonArray_defect_spsp = new JSONArray();
                    img_File.setOnTouchListener(null);
                    btn_File.setOnTouchListener(null);
                    et_description.setOnTouchListener(null);
                    if (img_File2 != null){
                        img_File2.setOnTouchListener(null);
                    }

                }
                // In this branch, or when no item data exists, saving is enabled with the theme
                // color.
                btn_done.setEnabled(true);
                btn_done.setBackgroundColor(getResources().getColor(R.color.theme_btn));
            }

            if (pDialog != null && pDialog.isShowing())
                pDialog.dismiss();

            // After a reselect from edit_messeage, btn_done is shown and enabled even if init had
            // hidden it, and the flag is cleared so later runs behave normally.
            if(bln_Edit) {
                if (btn_done.getVisibility()==View.GONE)
                    btn_done.setVisibility(View.VISIBLE);
                btn_done.setEnabled(true);
                btn_done.setBackgroundColor(getResources().getColor(R.color.theme_btn));
                bln_Edit = false;
            }

        }


    }
    @Override
    public void onSaveInstanceState(Bundle icicle) {
        // Save UI state changes.
        if (!photopath.equals(""))
            icicle.putString("photopath", photopath);
        super.onSaveInstanceState(icicle);
    }
    @Override
    protected void onRestoreInstanceState(Bundle icicle){
        // After recreation during a pending capture, the photo is reloaded from FILE_PATH and
        // strName, or from the TMP_ values when the fields are empty. The block runs twice; only
        // the first run keeps the returned bitmap in file_Bitmap.
        if (icicle != null && icicle.containsKey("photopath") ) {
            photopath = icicle.getString("photopath");
            try {
                if (FILE_PATH.equals("")) {
                    FILE_PATH = mainDelegate.function.getData("TMP_FILEPATH");
                    strName = mainDelegate.function.getData("TMP_NAME");
                }
                // current_image is not in the saved bundle, so after recreation it holds its
                // initial "1" and the photo goes to slot 1.
                if (current_image.equals("1")) {
                    file_Bitmap = mainDelegate.handleImage(FILE_PATH, strName, img_File);
                    if (img_File2 != null)
                        img_File2.setVisibility(View.VISIBLE);
                } else {
                    if (img_File2 != null)
                        file_Bitmap = mainDelegate.handleImage(FILE_PATH, strName, img_File2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (FILE_PATH.equals("")) {
                    FILE_PATH = mainDelegate.function.getData("TMP_FILEPATH");
                    strName = mainDelegate.function.getData("TMP_NAME");
                }

                if (current_image.equals("1")) {
                    mainDelegate.handleImage(FILE_PATH, strName, img_File);
                    if (img_File2 != null)
                        img_File2.setVisibility(View.VISIBLE);
                } else {
                    if (img_File2 != null)
                        mainDelegate.handleImage(FILE_PATH, strName, img_File2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    private void ActionSheetDialogNoTitle() {
        String[] stringItems = null;
        // A tapped slot with a photo adds View and Remove options and sets bln_ReplaceImage. The
        // local save reads that flag to delete the stored image before inserting the new one.
        if (viewbitmap != null) {
            stringItems = new String[]{"Take new photo","Select from gallery", "View photo","Remove photo"};
            bln_ReplaceImage = true;
        }else {
            stringItems = new String[]{"Take new photo","Select from gallery"};
            bln_ReplaceImage = false;
        }
        final ActionSheetDialog dialog = new ActionSheetDialog(this, stringItems,null);
        dialog.cancelText("Cancel");
        dialog.isTitleShow(false).show();

        dialog.setOnOperItemClickL(new OnOperItemClickL() {
            @Override
            public void onOperItemClick(AdapterView parent, View view, int position, long id) {
                dialog.dismiss();
                // Positions follow the item list order: 0 camera, 1 gallery, 2 view, 3 remove.
                switch (position) {
                    case 0:
                        // Without camera permission, NetworkUpdate polling is started and
                        // permission is requested with code 2. onRequestPermissionsResult starts
                        // the camera when it is granted.
                        if ( !getCameraPermission(getApplication())){
                            // Create Request Permission
                            bln_KillHandler = false;
                            if(handler == null)	handler = new Handler();
                            handler.post(NetworkUpdate);
                            request_CameraPermission(VP_CreateDefecsActivity.this, 2);
                        }else{
                            startCamera();
                        }
                        break;
                    case 1:
                        // Gallery pick uses request code 1, which onActivityResult handles apart
                        // from the camera's code 0.
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        startActivityForResult(Intent.createChooser(intent, "Select Image"), 1);
                        break;
                    case 2:
                        // Viewing hides btn_done while the full-screen viewer is open. Closing the
                        // viewer or pressing back brings it back.
                        if (viewbitmap != null) {
                            rl_viewImage.setVisibility(View.VISIBLE);
                            btn_done.setVisibility(View.GONE);
                            img_viewimage.setImageBitmap(viewbitmap);
                        }else {
                            if (current_image.equals("1")) {
                                img_File.setImageDrawable(null);
                                if (img_File2 != null && img_File2.getDrawable()!=null) {
                                    img_File.setImageBitmap(((BitmapDrawable) img_File2.getDrawable()).getBitmap());
                                    img_File2.setImageDrawable(null);
                                }
                            } else
                                img_File2.setImageDrawable(null);
                        }
                        break;
                    case 3:
                        // Removing a photo counts as a change, so saving is enabled. Removing slot
                        // 1 while slot 2 has a photo moves that photo into slot 1, so slot 1 is
                        // filled first whenever any photo exists.
                        btn_done.setEnabled(true);
                        if (btn_done.getVisibility()==View.GONE)
                            btn_done.setVisibility(View.VISIBLE);
                        if (current_image.equals("1")) {
                            img_File.setImageDrawable(null);
                            if (img_File2 != null && img_File2.getDrawable()!=null) {
                                img_File.setImageBitmap(((BitmapDrawable) img_File2.getDrawable()).getBitmap());
                                img_File2.setImageDrawable(null);
                            }
                        } else
                            img_File2.setImageDrawable(null);
                        break;
                }
            }
        });

    }
    /**
     * Returns true only when the CAMERA permission is granted for the given context; a null
     * context gives false.
     */
    public boolean getCameraPermission(Context context) {
        if (context == null)  {
            return false;
        }
        int _camera_permission = ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA);

        boolean camera_granted = (_camera_permission == PackageManager.PERMISSION_GRANTED);
        return camera_granted;
    }
    /**
     * Call this function to perform camera permission request.
     *
     * @param ldActivity others activity
     * @param request_code ActivityCompat.requestPermissions() requestCode.
     *
     */
    public void request_CameraPermission(Activity ldActivity, int request_code) {
        // A null activity makes this a no-op. The result arrives in onRequestPermissionsResult
        // with the given code, which is 2 here.
        if (ldActivity == null)  {
            return;
        }
        String[] permission_array = {Manifest.permission.CAMERA};
        ActivityCompat.requestPermissions(ldActivity, permission_array, request_code);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_Back:
                exitActivity();
                break;

            case R.id.btn_File:
                // viewbitmap must be set before ActionSheetDialogNoTitle runs, because it decides
                // which options the sheet offers.
                if (img_File.getDrawable()!=null)
                    viewbitmap = ((BitmapDrawable) img_File.getDrawable()).getBitmap();
                if(intent.hasExtra("STATUS")){
                    if(intent.getStringExtra("STATUS").equals("draft") || intent.getStringExtra("STATUS").equals("view")) {
                        current_image = "1";
                        mainDelegate.bln_dunkill = true;
                        ActionSheetDialogNoTitle();
                    }
                }
                break;
            case R.id.img_File:
                if (img_File.getDrawable()!=null)
                    viewbitmap = ((BitmapDrawable) img_File.getDrawable()).getBitmap();
                else
                    viewbitmap = null;
                if(intent.hasExtra("STATUS")){
                    // Editable statuses ("draft", "", "view") open the photo action sheet for slot
                    // 1. Any other status only opens the viewer when a photo exists. Without a
                    // STATUS extra the tap does nothing.
                    if(intent.getStringExtra("STATUS").equals("draft") || intent.getStringExtra("STATUS").equals("")|| intent.getStringExtra("STATUS").equals("view")) {
                        current_image = "1";
                        mainDelegate.bln_dunkill = true;
                        ActionSheetDialogNoTitle();
                    }else {
                        if (viewbitmap != null) {
                            rl_viewImage.setVisibility(View.VISIBLE);
                            btn_done.setVisibility(View.GONE);
                            img_viewimage.setImageBitmap(viewbitmap);
                        }
                    }
                }
                break;
            case R.id.img_File2:
                if (img_File2.getDrawable()!=null) {
                    viewbitmap = ((BitmapDrawable) img_File2.getDrawable()).getBitmap();
                }else {
                    viewbitmap = null;
                }
                if(intent.hasExtra("STATUS")){
                    if(intent.getStringExtra("STATUS").equals("draft") || intent.getStringExtra("STATUS").equals("")|| intent.getStringExtra("STATUS").equals("view")) {
                        // Tapping slot 2 targets slot 1 while slot 1 is empty, so photos always
                        // fill slot 1 before slot 2.
                        if (img_File.getDrawable() == null)
                            current_image = "1";
                        else
                            current_image = "2";
                        mainDelegate.bln_dunkill = true;
                        ActionSheetDialogNoTitle();
                    }else {
                        if (viewbitmap != null) {
                            rl_viewImage.setVisibility(View.VISIBLE);
                            btn_done.setVisibility(View.GONE);
                            img_viewimage.setImageBitmap(viewbitmap);
                        }

                    }
                }
                break;

            case R.id.btn_done:
                // All three spinners must show a non-blank selection; the first empty one stops
                // the save with an alert.
                if(s_area!=null && (s_area.getSelectedItem() == null || s_area.getSelectedItem().toString().equals(""))){
                    mainDelegate.alertDialog(this,"Area cannot be empty");
                    return;
                }
                if (s_location != null && (s_location.getSelectedItem() == null || s_location.getSelectedItem().toString().equals(""))){
                    mainDelegate.alertDialog(this,"Location cannot be empty");
                    return;
                }
                if (s_type != null && (s_type.getSelectedItem() == null || s_type.getSelectedItem().toString().equals(""))){
                    mainDelegate.alertDialog(this,"Defect cannot be empty");
                    return;
                }
                // Save work runs on a background thread, and every UI change inside goes through
                // runOnUiThread. The progress dialog is shown first.
                new Thread(new Runnable() {
                    public void run() {
                        // Run on UI Thread
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (pDialog != null && pDialog.isShowing())
                                    pDialog.dismiss();
                                if (pDialog == null)
                                    pDialog = new ProgressDialog(VP_CreateDefecsActivity.this);
                                pDialog.setMessage("Please wait...");
                                pDialog.setCancelable(false);
                                pDialog.show();
                            }
                        });
                        // Draft items are sent to the server only with the update permission and a
                        // connection. Polling is started before the request so its reply is picked
                        // up.
                        if(intent.hasExtra("STATUS") && intent.getStringExtra("STATUS").equals("draft")) {
                            if (mainDelegate.ResidentACLsChecking(VP_CreateDefecsActivity.this, "DEFT_ITM_MGMT", "update")) {
                                if (mainDelegate.function.isConnect(VP_CreateDefecsActivity.this)) {
                                    if(handler == null)	handler = new Handler();
                                    bln_KillHandler = false;
                                    handler.post(NetworkUpdate);
                                    if (Action.equals("ADD")) {
                                        request_add_defect_item();
                                    }else {
                                        request_EDIT_defect_item();
                                    }
                                }else {
                                    // Run on UI Thread
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissLoading();
                                            if (pDialog != null && pDialog.isShowing())
                                                pDialog.dismiss();
                                            mainDelegate.function.noConnection(VP_CreateDefecsActivity.this,2);
                                        }
                                    });

                                }
                            }else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (pDialog != null && pDialog.isShowing())
                                            pDialog.dismiss();
                                        mainDelegate.alertDialog1(VP_CreateDefecsActivity.this, "Alert", getString(R.string.block), "OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                    }
                                });
                            }

                        }else {
                            // Non-draft items are saved locally with the create permission. The
                            // description, the picked gallery Uri and a random id joined to the
                            // current time fill indexes 3 to 5 of the display array.
                            if (mainDelegate.ResidentACLsChecking(VP_CreateDefecsActivity.this, "DEFT_ITM_MGMT", "create")){
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    JSONObject jsonObject_item = new JSONObject();
                                    jsonObject.put("description", et_description.getText().toString());
                                    jsonObject_item.put("file", selectedImage);
                                    jsonArray_defect.put(3, jsonObject);
                                    jsonArray_defect.put(4, jsonObject_item);
                                    jsonArray_defect.put(5, mainDelegate.getRandom(10000, 99999)+"_"+System.currentTimeMillis());
                                    String _data = mainDelegate.function.getData(KEY + "-defects");
                                    // With nothing stored yet, a new one-element array is written,
                                    // so the entry lands at index 0 whatever ID is. Otherwise the
                                    // entry is written at index ID, replacing it or padding the
                                    // gap with nulls.
                                    if (_data.equals("")) {
                                        JSONArray data = new JSONArray("[" + jsonArray_defect.toString() + "]");
                                        mainDelegate.function.updateData(KEY + "-defects", data.toString());
                                    } else {
                                        JSONArray data = new JSONArray(_data);
                                        data.put(Integer.parseInt(ID), jsonArray_defect);
                                        mainDelegate.function.updateData(KEY + "-defects", data.toString());
                                    }
                                    // Data Insertion
                                    _data = mainDelegate.function.getData(KEY + "-defects_api");
                                    if (_data.equals("")) {
                                        JSONArray data = new JSONArray("[" + jsonArray_defect_spsp.toString() + "]");
                                        mainDelegate.function.updateData(KEY + "-defects_api", data.toString());
                                    } else {
                                        JSONArray data = new JSONArray(_data);
                                        data.put(Integer.parseInt(ID), jsonArray_defect_spsp);
                                        mainDelegate.function.updateData(KEY + "-defects_api", data.toString());
                                    }
                                    // Image Insertion
                                    if (img_File.getDrawable() != null) {
                                        String _Key = KEY + "-defects_api_image";
                                        String _reference = CURRENT_PROPERTY_ID + "_" + CURRENT_UNIT_ID + "_" + ID;
                                        BitmapDrawable drawable_item_image = new BitmapDrawable(getResources(), ((BitmapDrawable) img_File.getDrawable()).getBitmap());
                                        // Clearing the flag inside the slot 1 block means the slot
                                        // 2 block below sees it as false whenever slot 1 held a
                                        // photo.
                                        if (bln_ReplaceImage) {
                                            bln_ReplaceImage = false;
                                            mainDelegate.deleteBitmapImage(_Key, _reference);
                                            mainDelegate.insertImage(_Key, _reference, Integer.parseInt(ID),drawable_item_image.getBitmap());
                                        } else {
                                            mainDelegate.insertImage(_Key, _reference, Integer.parseInt(ID),drawable_item_image.getBitmap());
                                        }
                                    } else {
                                        String _Key = KEY + "-defects_api_image";
                                        String _reference = CURRENT_PROPERTY_ID + "_" + CURRENT_UNIT_ID + "_" + ID;
                                        mainDelegate.deleteBitmapImage(_Key, _reference);
                                    }

                                    if (img_File2 != null) {
                                        if (img_File2.getDrawable() != null) {
                                            String _Key = KEY + "-defects_api_image2";
                                            String _reference = CURRENT_PROPERTY_ID + "_" + CURRENT_UNIT_ID + "_" + ID;
                                            BitmapDrawable drawable_item_image = new BitmapDrawable(getResources(), ((BitmapDrawable) img_File2.getDrawable()).getBitmap());
                                            if (bln_ReplaceImage) {
                                                bln_ReplaceImage = false;
                                                mainDelegate.deleteBitmapImage(_Key, _reference);
                                                mainDelegate.insertImage(_Key, _reference, Integer.parseInt(ID),drawable_item_image.getBitmap());
                                            } else {
                                                mainDelegate.insertImage(_Key, _reference, Integer.parseInt(ID),drawable_item_image.getBitmap());
                                            }
                                        } else {
                                            String _Key = KEY + "-defects_api_image2";
                                            String _reference = CURRENT_PROPERTY_ID + "_" + CURRENT_UNIT_ID + "_" + ID;
                                            mainDelegate.deleteBitmapImage(_Key, _reference);
                                        }
                                    }

                                    // Add defect
                                    String current_add = mainDelegate.function.getData("current_submit_defect_1");
                                    int total_Add_defect = 0;
                                    if(current_add.equals("")){
                                        Log.w("CASE_ZR","Added "+0);
                                        total_Add_defect =0;
                                        mainDelegate.function.updateData("current_submit_defect_1", total_Add_defect+"");
                                    }else {
                                        total_Add_defect = Integer.parseInt(current_add);
                                        int added_defect = ++total_Add_defect;
                                        Log.w("CASE_ZR","Added "+added_defect);
                                        mainDelegate.function.updateData("current_submit_defect_1", added_defect+"");
                                    }

                                    exitActivity();
                                }catch (Exception e){
                                    // Any failure during the local save is shown to the user as
                                    // the exception message, or its class and text when there is
                                    // no message.
                                    final String _message = e.getMessage() != null ? e.getMessage() : e.toString();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissLoading();
                                            if (pDialog != null && pDialog.isShowing())
                                                pDialog.dismiss();
                                            mainDelegate.alertDialog(VP_CreateDefecsActivity.this, _message);
                                        }
                                    });
                                    e.printStackTrace();
                                }
                            }else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (pDialog != null && pDialog.isShowing())
                                            pDialog.dismiss();
                                        mainDelegate.alertDialog1(VP_CreateDefecsActivity.this, "Alert", getString(R.string.block), "OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                    }
                                });
                            }

                        }
                    }
                 }).start();
                 break;
            case R.id.img_del:
                // Deleting needs the delete permission. The confirming "Yes" callback is attached
                // to the dialog's negative button and "No" to the positive one.
                if (mainDelegate.ResidentACLsChecking(this,"DEFT_ITM_MGMT","delete")){
                    MaterialAlertDialogBuilder builder1 = new MaterialAlertDialogBuilder(this);
                    builder1.setTitle("Alert");
                    builder1.setCancelable(false);
                    builder1.setMessage("Are you sure you want to delete this Defect item?");
                    builder1.setNegativeButton(
                            "Yes",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Delete item
                                    if(intent.hasExtra("STATUS")) {
                                        if (intent.getStringExtra("STATUS").equals("draft")) {
                                            if (mainDelegate.function.isConnect(VP_CreateDefecsActivity.this)) {
                                                showLoading();
                                                request_delete_defect_item();
                                            } else {
                                                mainDelegate.function.noConnection(VP_CreateDefecsActivity.this, 2);
                                            }
                                        } else {
                                            // Delete item
                                            String _data = mainDelegate.function.getData(KEY + "-defects");
                                            String _data_api = mainDelegate.function.getData(KEY + "-defects_api");
                                            // Local delete: this item's images are removed, then
                                            // the images of every later item shift down one index
                                            // so references match the shortened arrays. For
                                            // example, with 4 items and ID 1, images at 2 and 3
                                            // move to 1 and 2.
                                            try {
                                                String _Key = KEY + "-defects_api_image";
                                                String _reference = CURRENT_PROPERTY_ID + "_" + CURRENT_UNIT_ID + "_" + ID;
                                                mainDelegate.deleteBitmapImage(_Key, _reference);
                                                _Key = KEY + "-defects_api_image2";
                                                _reference = CURRENT_PROPERTY_ID + "_" + CURRENT_UNIT_ID + "_" + ID;
                                                mainDelegate.deleteBitmapImage(_Key, _reference);
                                                JSONArray current_temp = new JSONArray(_data);
                                                for (int i = Integer.parseInt(ID) + 1; i < current_temp.length(); i++) {
                                                    moveLocalImage(KEY + "-defects_api_image", i, i - 1);
                                                    moveLocalImage(KEY + "-defects_api_image2", i, i - 1);
                                                }
                                                // The entry is removed from both stored arrays so
                                                // they stay aligned by index.
                                                current_temp.remove(Integer.parseInt(ID));
                                                mainDelegate.function.updateData(KEY + "-defects", current_temp.toString());

                                                current_temp = new JSONArray(_data_api);
                                                current_temp.remove(Integer.parseInt(ID));
                                                mainDelegate.function.updateData(KEY + "-defects_api", current_temp.toString());
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            exitActivity();
                                        }
                                    }
                                }
                            });
                    builder1.setPositiveButton(
                            "No",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    builder1.show();
                }else {
                    mainDelegate.alertDialog1(this, "Alert", getString(R.string.block), "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
            break;
        }
    }
    /**
     * Can be called from background threads such as the save thread, so finishing is posted to the
     * UI thread together with the slide-out animation.
     */
    private void exitActivity() {
        // Run on UI Thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pDialog != null && pDialog.isShowing())
                    pDialog.dismiss();
                finish();
                overridePendingTransition(R.anim.slideright_in,R.anim.slideright_out);
            }
        });
    }
    private void processResponse(Vector vctResponse) {
        // Setting the kill flag makes NetworkUpdate stop at its next tick, after this reply is
        // handled.
        bln_KillHandler = true;
        try {
            dismissLoading();
            if (pDialog != null && pDialog.isShowing())
                pDialog.dismiss();
            // Element 0 of the reply vector is the response body and element 1 is the endpoint
            // name, which is compared below to pick the handler.
            JSONObject _response = new JSONObject(vctResponse.elementAt(0).toString());
            if (!_response.has("noprocess")) {
                if (_response.has("Data")) {
                    JSONObject jsonObject2 = new JSONObject(vctResponse.elementAt(0).toString());
                    if (jsonObject2.has("AppData")) {
                        JSONObject _AppData = new JSONObject(jsonObject2.getString("AppData"));
                        if (_AppData.has("error_code") && _AppData.get("error_code").toString().length() > 0) {
                            // These three error codes clear the stored login. The dialog and
                            // logout run with or without a message field, and the method
                            // returns in either case.
                            if (_AppData.get("error_code").toString().equals("22")||_AppData.get("error_code").toString().equals("401")||_AppData.get("error_code").toString().equals("21")) {
                                mainDelegate.function.updateData("CCP_LOGIN","");
                                String Error_message ="";
                                if (_AppData.has("message")) {
                                    JSONArray jsonArray = new JSONArray(_AppData.get("message").toString());
                                    if(jsonArray.length()>0){
                                        Error_message = jsonArray.get(0).toString();
                                    }
                                }

                                    if (Error_message.equals(""))
                                        Error_message = getString(R.string.Session_Expired);


                                    mainDelegate.alertDialog1(this, "Alert", Error_message, "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            mainDelegate.processLogout(null, VP_CreateDefecsActivity.this);
                                        }
                                    });
                            return;
                            }
                        }
                    }
                    // Submit, edit and add replies share one rule: status "success" closes the
                    // screen, and otherwise the first server message is shown, or an empty alert
                    // when the list is empty.
                    if (vctResponse.elementAt(1).toString().equals(mainDelegate.function.htAppInfo.get("SUBMIT_VP_DEFECT").toString())) {
                        jsonObject2 = new JSONObject(vctResponse.elementAt(0).toString());
                        if (jsonObject2.has("AppData")) {
                            JSONObject _AppData = new JSONObject(jsonObject2.get("AppData").toString());
                            if (_AppData.has("status")) {
                                if (_AppData.get("status").toString().equals("success")) {
                                    // For Refresh
                                    exitActivity();
                                }else {
                                    if (_AppData.has("message")) {
                                        JSONArray _arr_mess = new JSONArray(_AppData.get("message").toString());
                                        if (_arr_mess.length()>0) {
                                            mainDelegate.alertDialog(this, _arr_mess.get(0).toString());
                                        }else
                                            mainDelegate.alertDialog(this, "");
                                    }
                                }
                            }
                        }
                    }else if (vctResponse.elementAt(1).toString().equals(mainDelegate.function.htAppInfo.get("EDIT_DEFECT_ITEM").toString())) {
                        jsonObject2 = new JSONObject(vctResponse.elementAt(0).toString());
                        if (jsonObject2.has("AppData")) {
                            JSONObject _AppData = new JSONObject(jsonObject2.get("AppData").toString());
                            if (_AppData.has("status")) {
                                if (_AppData.get("status").toString().equals("success")) {
                                    // For Refresh
                                    exitActivity();
                                }else {
                                    if (_AppData.has("message")) {
                                        JSONArray _arr_mess = new JSONArray(_AppData.get("message").toString());
                                        if (_arr_mess.length() > 0) {
                                            mainDelegate.alertDialog(this, _arr_mess.get(0).toString());
                                        }else
                                            mainDelegate.alertDialog(this, "");

                                    }
                                }
                            }
                        }
                    } else if (vctResponse.elementAt(1).toString().equals(mainDelegate.function.htAppInfo.get("ADD_DEFECT_ITEM").toString())) {
                        jsonObject2 = new JSONObject(vctResponse.elementAt(0).toString());
                        if (jsonObject2.has("AppData")) {
                            JSONObject _AppData = new JSONObject(jsonObject2.get("AppData").toString());
                            if (_AppData.has("status")) {
                                if (_AppData.get("status").toString().equals("success")) {
                                    // For Refresh
                                    exitActivity();
                                }else {
                                    if (_AppData.has("message")) {
                                        JSONArray _arr_mess = new JSONArray(_AppData.get("message").toString());
                                        if (_arr_mess.length() > 0) {
                                            mainDelegate.alertDialog(this, _arr_mess.get(0).toString());
                                        }else
                                            mainDelegate.alertDialog(this, "");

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
    // NETWORKING
    private Runnable NetworkUpdate = new Runnable() {
        // Runs every second until bln_KillHandler is set. For each pending token it fetches the
        // reply: "NODATA" leaves the token for the next tick, "ERROR" shows a connection alert,
        // and anything else goes to processResponse.
        public void run() {
            if (bln_KillHandler)	return;
            if (vctNetworkToken != null) {
                for (int i = 0; i < vctNetworkToken.size(); i++) {
                    Vector vctResponse = mainDelegate.function.networkPost.getResponse(vctNetworkToken.elementAt(i).toString());
                    // Message Content
                    if (!vctResponse.elementAt(0).toString().equals("NODATA") && !vctResponse.elementAt(0).toString().equals("ERROR")) {
                        processResponse(vctResponse);
                        // removeElementAt shifts later tokens down one place, so the token moved
                        // into position i is checked on the next tick rather than in this pass.
                        vctNetworkToken.removeElementAt(i);
                    }else if(vctResponse.elementAt(0).toString().equals("ERROR")){
                        dismissLoading();
                        if (pDialog != null && pDialog.isShowing())
                            pDialog.dismiss();
                        // A failure text containing "500" shows the CONNECTION_ERROR3 message; any
                        // other failure shows CONNECTION_ERROR1.
                        if (vctResponse.elementAt(1).toString().contains("500"))
                            mainDelegate.alertDialog(VP_CreateDefecsActivity.this, getString(R.string.CONNECTION_ERROR3));
                        else
                            mainDelegate.alertDialog(VP_CreateDefecsActivity.this, getString(R.string.CONNECTION_ERROR1));
                        Log.v("NETWORKREQUEST", "FAIL:" + vctResponse.elementAt(1).toString());
                        vctNetworkToken.removeElementAt(i);
                    }

                }
            }
            // Reschedules itself even after handling replies. The kill check at the top is what
            // ends the loop.
            handler.postDelayed(this, 1000);
        }
    };

    private void request_EDIT_defect_item() {
        // Nothing is sent without an API token. The post runs on its own thread, and its token is
        // registered before posting so NetworkUpdate can collect the reply.
        if (!mainDelegate.TOKEN.equals("")) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // Post network request
                        String networkToken = mainDelegate.function.networkPost.createNetworkToken();
                        vctNetworkToken.add(networkToken);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("api_token", mainDelegate.TOKEN);
                        jsonObject.put("property_id", jsonObj_Data.getString("property_id"));
                        jsonObject.put("property_unit_id", jsonObj_Data.getString("property_unit_id"));
                        // Edit targets the existing item through case_id and defect_item_id from
                        // index 3 of the item data.
                        jsonObject.put("defect_item_id",jsonArray_defect_item_data.getJSONObject(3).getString("defect_item_id"));
                        jsonObject.put("case_id", jsonArray_defect_item_data.getJSONObject(3).getString("case_id"));
                        // An empty API array means no reselection happened, so the original
                        // Current_DATA criteria are sent unchanged.
                        if (jsonArray_defect_spsp.length()>0)
                            jsonObject.put("defect_type", jsonArray_defect_spsp);
                        else
                            jsonObject.put("defect_type", Current_DATA);
                        jsonObject.put("remark",et_description.getText().toString());
                        Bitmap[] bitmaps = new Bitmap[2];
                        String[] names = new String[2];
                        // Attachments depend on slot 1: both slots send attachments[0] and
                        // attachments[1], slot 1 alone sends attachments[0], and an empty slot 1
                        // sends a plain post without images even if slot 2 has one.
                        if (img_File.getDrawable() != null) {
                            if (img_File2 != null && img_File2.getDrawable()!=null) {
                                bitmaps = new Bitmap[2];
                                bitmaps [0] =  ((BitmapDrawable) img_File.getDrawable()).getBitmap();
                                bitmaps [1] = ((BitmapDrawable) img_File2.getDrawable()).getBitmap();
                                names = new String[]{"attachments[0]", "attachments[1]"};
                                mainDelegate.function.networkPost.postMethod_Image(mainDelegate.LINK, mainDelegate.function.htAppInfo.get("EDIT_DEFECT_ITEM").toString(), jsonObject,bitmaps, names, networkToken);

                            }else {
                                mainDelegate.function.networkPost.postMethod_Image(mainDelegate.LINK, mainDelegate.function.htAppInfo.get("EDIT_DEFECT_ITEM").toString(), jsonObject, ((BitmapDrawable) img_File.getDrawable()).getBitmap(), "attachments[0]", networkToken);

                            }
                        } else {
                            mainDelegate.function.networkPost.postMethod(mainDelegate.LINK, mainDelegate.function.htAppInfo.get("EDIT_DEFECT_ITEM").toString(), jsonObject, networkToken);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    private void request_add_defect_item() {
        // Add request for a new item under CASE_ID with the current spinner criteria and
        // description, on its own thread like the edit request.
        if (!mainDelegate.TOKEN.equals("")) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // Post network request
                        String networkToken = mainDelegate.function.networkPost.createNetworkToken();
                        vctNetworkToken.add(networkToken);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("api_token", mainDelegate.TOKEN);
                        jsonObject.put("property_id", jsonObj_Data.getString("property_id"));
                        jsonObject.put("property_unit_id", jsonObj_Data.getString("property_unit_id"));
                        jsonObject.put("case_id", CASE_ID);
                        jsonObject.put("defect_type", jsonArray_defect_spsp);
                        jsonObject.put("remark",et_description.getText().toString());
                        Bitmap[] bitmaps = new Bitmap[1];
                        String[] names = new String[1];
                        // One photo is sent under the name "attachments", while two photos use
                        // "attachments[0]" and "attachments[1]".
                        if (img_File.getDrawable() != null) {
                            bitmaps[0] =  ((BitmapDrawable) img_File.getDrawable()).getBitmap();
                            names[0] = "attachments";
                            if (img_File2 != null && img_File2.getDrawable()!=null) {
                                bitmaps = new Bitmap[2];
                                bitmaps [0] =  ((BitmapDrawable) img_File.getDrawable()).getBitmap();
                                bitmaps [1] = ((BitmapDrawable) img_File2.getDrawable()).getBitmap();
                                names = new String[]{"attachments[0]", "attachments[1]"};
                            }
                            mainDelegate.function.networkPost.postMethod_Image(mainDelegate.LINK, mainDelegate.function.htAppInfo.get("ADD_DEFECT_ITEM").toString(), jsonObject,bitmaps, names, networkToken);
                        } else {
                            mainDelegate.function.networkPost.postMethod(mainDelegate.LINK, mainDelegate.function.htAppInfo.get("ADD_DEFECT_ITEM").toString(), jsonObject, networkToken);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }
    private void request_defect_selection_picklist() {
        // Without a token the request is not sent and onTaskDone never runs for it. Otherwise
        // ZRService reports the result to this activity's onTaskDone or onError.
        if (mainDelegate.TOKEN.equals("")) return;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("api_token",mainDelegate.TOKEN);
            ZRService serviceTask = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("DEFECT_SELECTION_PICKLIST").toString(), jsonObject, this);
            serviceTask.execute(new String[0]);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void request_delete_defect_item() {
        if (mainDelegate.TOKEN.equals("")) return;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("api_token",mainDelegate.TOKEN);
            // Identifies the item by case_id and defect_item_id from index 3 of the item data, so
            // that data must be present.
            jsonObject.put("case_id", jsonArray_defect_item_data.getJSONObject(3).getString("case_id"));
            jsonObject.put("defect_item_id",jsonArray_defect_item_data.getJSONObject(3).getString("defect_item_id"));
            ZRService serviceTask = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("DELETE_DEFECT_ITEM").toString(), jsonObject, this);
            serviceTask.execute(new String[0]);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Moves a stored image from reference prefix + from to prefix + to, inserting it with index
     * to. Nothing happens when no image is stored at from.
     */
    private void moveLocalImage(String _Key, int from, int to) {
        String _prefix = CURRENT_PROPERTY_ID + "_" + CURRENT_UNIT_ID + "_";
        Bitmap bitmap = mainDelegate.getBitmapImage(_Key, _prefix + from);
        if (bitmap != null) {
            mainDelegate.deleteBitmapImage(_Key, _prefix + from);
            mainDelegate.insertImage(_Key, _prefix + to, to, bitmap);
        }
    }
    private byte[] Bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Encodes as JPEG at quality 100.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }
    private Bitmap Bytes2Bimap(byte[] b) {
        // An empty array gives null instead of calling the decoder; a null array throws
        // NullPointerException on the length check.
        if (b.length != 0) {
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        }
        else {
            return null;
        }
    }
    private void startCamera() {
        try{
            // Photos go to the app's external Pictures directory. The file is named from the
            // current date and time to the minute, so two captures within one minute share a name.
            String _FilePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
            File file = new File(_FilePath);
            file.mkdirs();
            FILE_PATH =  file.getAbsolutePath();
            photopath = strName = mainDelegate.function.getCurrentDate("yyyyMMdd_HHmm")+ ".jpg";

            // Path and name are persisted so onActivityResult and onRestoreInstanceState can
            // recover them if the fields are empty after recreation.
            mainDelegate.function.updateData("TMP_FILEPATH",FILE_PATH);
            mainDelegate.function.updateData("TMP_NAME",strName);
            imageUri = FileProvider.getUriForFile(this, "com.galvitia.skyworld.provider", new File(FILE_PATH, strName));
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.addCategory(Intent.CATEGORY_DEFAULT);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

            // The capture starts only when some app can handle the intent; otherwise nothing
            // happens. Request code 0 marks a camera result.
            if (cameraIntent.resolveActivity(getPackageManager()) != null) startActivityForResult(cameraIntent, 0);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    private Uri imageUri;
    private String photopath="";
    private boolean bln_ReplaceImage = false;
    @Override
    protected void onActivityResult(int requestCode, int returnCode, Intent dataIntent) {
        super.onActivityResult(requestCode, returnCode, dataIntent);
        // Any returning result, including a cancelled pick, enables btn_done.
        btn_done.setEnabled(true);
        // A cancelled capture clears photopath so onSaveInstanceState stops saving it.
        if (requestCode == 0 && returnCode != Activity.RESULT_OK)
            photopath = "";
        if( requestCode == 0 && returnCode == Activity.RESULT_OK)
        {
            if (btn_done.getVisibility()==View.GONE)
                btn_done.setVisibility(View.VISIBLE);
            try{
                if (FILE_PATH.equals("")){
                    FILE_PATH = mainDelegate.function.getData("TMP_FILEPATH");
                    strName = mainDelegate.function.getData("TMP_NAME");
                }

                // A captured photo is loaded from its file into the slot chosen by current_image.
                // Filling slot 1 also makes slot 2 visible for a second photo.
                if (current_image.equals("1")) {
                    mainDelegate.handleImage(FILE_PATH, strName, img_File);
                    if (img_File2 != null)
                        img_File2.setVisibility(View.VISIBLE);
                } else {
                    if (img_File2 != null)
                        mainDelegate.handleImage(FILE_PATH, strName, img_File2);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }else if( requestCode == 1 && returnCode == RESULT_OK && dataIntent != null && dataIntent.getData() != null){
            if (btn_done.getVisibility()==View.GONE)
                btn_done.setVisibility(View.VISIBLE);
            // On Android P and newer, slot 1 gets the picked bitmap rotated and resized through
            // the delegate, using the file path from the DATA column. Slot 2 gets the bitmap as
            // decoded.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                if (dataIntent.getData() != null) {
                    Uri photoUri = dataIntent.getData();
                    selectedImage = photoUri;
                    Log.d("debug_kkh", photoUri.toString());
                    Cursor cursor = null;
                    try {
                        Bitmap img = MediaStore.Images.Media.getBitmap(getContentResolver(), photoUri);
                        if(current_image.equals("1")) {
                            String[] filePathColumn = {MediaStore.Images.Media.DATA};
                            cursor = getContentResolver().query(photoUri, filePathColumn, null, null, null);
                            cursor.moveToFirst();
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            String picturePath = cursor.getString(columnIndex);
                            cursor.close();
                            int _rotation = mainDelegate.getCameraPhotoOrientation(this, photoUri, picturePath);
                            Bitmap resizeSendImg = null;
                            resizeSendImg = mainDelegate.choose_ResizeBitmap(img, img.getWidth(), img.getHeight(), _rotation);
                            img_File.setImageBitmap(resizeSendImg);
                            if (img_File2 != null)
                                img_File2.setVisibility(View.VISIBLE);
                        }else{
                            if (img_File2 != null)
                                img_File2.setImageBitmap(img);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }else {
                // On older versions the file is decoded only to read its size. Picasso then loads
                // the Uri at that same size, since dividing by 1 leaves it unchanged, showing a
                // placeholder meanwhile.
                selectedImage = dataIntent.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                Bitmap file_Bitmap = BitmapFactory.decodeFile(picturePath);
                cursor.close();
                if(current_image.equals("1")) {
                    PicassoCache.getPicassoInstance(this)
                            .load(selectedImage)
                            .resize(file_Bitmap.getWidth() / 1, file_Bitmap.getHeight() / 1)
                            .placeholder(R.drawable.placeholder)
                            .into(img_File);
                    if (img_File2 != null)
                        img_File2.setVisibility(View.VISIBLE);
                }else if (img_File2 != null) {
                    PicassoCache.getPicassoInstance(this)
                            .load(selectedImage)
                            .resize(file_Bitmap.getWidth() / 1, file_Bitmap.getHeight() / 1)
                            .placeholder(R.drawable.placeholder)
                            .into(img_File2);
                }
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 2 is the camera request made from the action sheet. A denial, or an empty
            // result array, leaves the camera unopened.
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startCamera();
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();
        // Stops polling and removes any queued tick. Replies that arrive while paused are not read
        // until NetworkUpdate is posted again.
        bln_KillHandler = true;
        // Remove Handler
        if(handler != null)	handler.removeCallbacks(NetworkUpdate);

    }
    private void edit_messeage(){
        // Only creators can reselect. OK clears Show_selected and sets bln_Edit, so processData
        // rebuilds the cascaded spinners while keeping the current photos.
        if(is_creator){
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            builder.setTitle("Alert");
            builder.setCancelable(false);
            builder.setMessage("Please reselect the defect criteria as there may be changes to the list");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Show_selected = false;
                    bln_Edit = true;
                    processData();
                }
            }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }else {
            mainDelegate.alertDialog(this,"Can only edit by creator.");
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
           // Back closes the full-screen viewer first, restoring btn_done under the same rule as
           // the close icon; only a second press leaves the screen.
           if(rl_viewImage != null && rl_viewImage.getVisibility()==View.VISIBLE){
               rl_viewImage.setVisibility(View.GONE);
               img_viewimage.setImageBitmap(null);
               if (bln_Display && btn_done.isEnabled() && btn_done.getVisibility()==View.GONE)
                   btn_done.setVisibility(View.VISIBLE);
               return true;
           }
           finish();
           overridePendingTransition(R.anim.slideright_in,R.anim.slideright_out);
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onTaskDone(String URL, String ResponseString) {
        dismissLoading();
        try {
            JSONObject _data = new JSONObject(ResponseString);
            // Replies carrying a noprocess key are ignored. An "error" key is shown in its own
            // dialog before any other check.
            if (!_data.has("noprocess")) {
                if (_data.has("error")) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                    builder.setTitle("Alert");
                    builder.setCancelable(false);
                    builder.setMessage(_data.get("error").toString());
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                } else if (_data.has("Data")) {
                    JSONObject jsonObject2 = new JSONObject(ResponseString);
                    if (jsonObject2.has("AppData")) {
                        JSONObject _AppData = new JSONObject(jsonObject2.getString("AppData"));
                        if (_AppData.has("error_code") && _AppData.get("error_code").toString().length()>0){
                            // Same session-error handling as processResponse: codes 22, 401 and 21
                            // clear the login and log out after OK.
                            if(_AppData.get("error_code").toString().equals("22")||_AppData.get("error_code").toString().equals("401")||_AppData.get("error_code").toString().equals("21")){
                                mainDelegate.function.updateData("CCP_LOGIN","");
                                String Error_message ="";
                                if(_AppData.has("message")){
                                    JSONArray jsonArray = new JSONArray(_AppData.get("message").toString());
                                    if(jsonArray.length()>0){
                                        Error_message = jsonArray.get(0).toString();
                                    }
                                }

                                    if(Error_message.equals(""))
                                        Error_message = getString(R.string.Session_Expired);


                                    mainDelegate.alertDialog1(this, "Alert", Error_message, "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            mainDelegate.processLogout(null, VP_CreateDefecsActivity.this);
                                        }
                                    });
                                return;
                            }
                        }
                    }
                    if (URL.equals(mainDelegate.function.htAppInfo.get("DEFECT_SELECTION_PICKLIST").toString())) {
                        jsonObject2 = new JSONObject(ResponseString);
                        if (jsonObject2.has("AppData")) {
                            JSONObject _AppData = new JSONObject(jsonObject2.get("AppData").toString());
                            if (_AppData.has("status")) {
                                if (_AppData.get("status").toString().equals("success")) {
                                    // The picklist Data is cached and processData runs again, this
                                    // time building the spinners from the cache.
                                    mainDelegate.function.updateData("DEFECT_SELECTION_PICKLIST", jsonObject2.get("Data").toString());
                                    processData();
                                } else {
                                    if (_AppData.has("message")) {
                                        JSONArray _arr_mess = new JSONArray(_AppData.get("message").toString());
                                        if (_arr_mess.length() > 0) {
                                            mainDelegate.alertDialog(this, _arr_mess.get(0).toString());
                                        } else
                                            mainDelegate.alertDialog(this, "");
                                    }
                                }
                            }
                        }
                    } else if (URL.equals(mainDelegate.function.htAppInfo.get("DELETE_DEFECT_ITEM").toString())) {
                        jsonObject2 = new JSONObject(ResponseString);
                        if (jsonObject2.has("AppData")) {
                            JSONObject _AppData = new JSONObject(jsonObject2.get("AppData").toString());
                            if (_AppData.has("status")) {
                                if (_AppData.get("status").toString().equals("success")) {
                                    // A successful server delete closes the screen; a failure
                                    // shows the first server message.
                                    exitActivity();
                                }else {
                                    if (_AppData.has("message")) {
                                        JSONArray _arr_mess = new JSONArray(_AppData.get("message").toString());
                                        if (_arr_mess.length() > 0) {
                                            mainDelegate.alertDialog(this, _arr_mess.get(0).toString());
                                        }else
                                            mainDelegate.alertDialog(this, "");

                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any parse failure hides the overlay and shows the exception text in an alert.
            e.printStackTrace();
            dismissLoading();
            mainDelegate.alertDialog(this, e.toString());
        }
    }
    @Override
    public void onError(String URL, String errorMessage) {
        dismissLoading();
        // Handle data
        if (errorMessage.equals("500")) {
            mainDelegate.alertDialog(VP_CreateDefecsActivity.this, getString(R.string.CONNECTION_ERROR3));
        }else {
            mainDelegate.alertDialog(VP_CreateDefecsActivity.this, getString(R.string.CONNECTION_ERROR1));
        }
    }
    private void showLoading(){
        if(rl_Loading.getVisibility()==View.GONE){
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }
    private void dismissLoading(){
        if(rl_Loading.getVisibility()==View.VISIBLE){
            rl_Loading.setVisibility(View.GONE);
        }
    }
    /**
     * Turns a content, file or document Uri into a local file path, using the KitKat-and-newer
     * resolver when available and a plain DATA query otherwise.
     */
    private String getUriRealPath(Context ctx, Uri uri) {
        Log.d("debug_kkh", "2460");
        String result=null;

        if (isAboveKitKat()) {
            result = getUriRealPathAboveKitkat(ctx, uri);
        } else {
            result = getImageRealPath(getContentResolver(), uri, null);
        }
        Log.d("debug_kkh", "2473");
        Log.d("debug_kkh", result);
        return result;
    }

    private String getUriRealPathAboveKitkat(Context ctx, Uri uri) {
        Log.d("debug_kkh", "2478");
        String ret = "";

        if( ctx != null && uri != null) {

            // Content Uris are tested first. One authority returns the last path segment directly;
            // the others are queried for the DATA column.
            if(isContentUri(uri))
            {
                if(isGooglePhotoDoc(uri.getAuthority()))
                {
                    ret = uri.getLastPathSegment();
                }else {
                    ret = getImageRealPath(getContentResolver(), uri, null);
                }
            }else if(isFileUri(uri)) {
                ret = uri.getPath();
            }else if(isDocumentUri(ctx, uri)) {

                // Get uri related document id.
                String documentId = DocumentsContract.getDocumentId(uri);
                // Get uri authority.
                String uriAuthority = uri.getAuthority();

                // Media document ids have the form type:id. For example, "image:42" queries the
                // image store with the clause "_id = 42"; an unknown type keeps the image store,
                // and ids without exactly one colon give "".
                if(isMediaDoc(uriAuthority))
                {
                    String idArr[] = documentId.split(":");
                    if(idArr.length == 2)
                    {
                        // First item is document type.
                        String docType = idArr[0];
                        // Second item is document real id.
                        String realDocId = idArr[1];

                        // Get content uri by document type.
                        Uri mediaContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

                        if("image".equals(docType))
                            {
                                mediaContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            }
                            else if("video".equals(docType))
                            {
                                mediaContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                            }
                            else if("audio".equals(docType))
                            {
                                mediaContentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                            }

                            // Get where clause with real document id.
                            String whereClause = MediaStore.Images.Media._ID + " = " + realDocId;

                            ret = getImageRealPath(getContentResolver(), mediaContentUri, whereClause);
                        }

                }else if(isDownloadDoc(uriAuthority)) {
                    // Build download uri.
                    Uri downloadUri = Uri.parse("content://downloads/public_downloads");
                    // Append download document id at uri end.
                    Uri downloadUriAppendId = ContentUris.withAppendedId(downloadUri, Long.valueOf(documentId));

                    ret = getImageRealPath(getContentResolver(), downloadUriAppendId, null);

                }else if(isExternalStoreDoc(uriAuthority)) {
                    String idArr[] = documentId.split(":");
                    if(idArr.length == 2)
                    {
                        // First item is document type.
                        String type = idArr[0];
                        // Second item is document real id.
                        String realDocId = idArr[1];

                        // Only the "primary" volume is mapped, to a path under the app's own
                        // external files directory; other volumes give "".
                        if("primary".equalsIgnoreCase(type))
                        {
                            ret = getExternalFilesDir(null) + "/" + realDocId;
                        }
                    }
                }
            }
        }

        return ret;
    }

    /* Check whether current android os version is bigger than kitkat or not. */
    private boolean isAboveKitKat() {
        Log.d("debug_kkh", "2565");
        boolean ret = false;
        ret = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        return ret;
    }

    private boolean isDocumentUri(Context ctx, Uri uri) {
        Log.d("debug_kkh", "2573");
        boolean ret = false;
        if(ctx != null && uri != null) {
            ret = DocumentsContract.isDocumentUri(ctx, uri);
        }
        return ret;
    }

    private boolean isContentUri(Uri uri) {
        Log.d("debug_kkh", "2585");
        boolean ret = false;
        if(uri != null) {
            String uriSchema = uri.getScheme();
            if(ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uriSchema)) {
                ret = true;
            }
        }
        return ret;
    }

    private boolean isFileUri(Uri uri) {
        Log.d("debug_kkh", "2601");
        boolean ret = false;
        if(uri != null) {
            String uriSchema = uri.getScheme();
            if(ContentResolver.SCHEME_FILE.equalsIgnoreCase(uriSchema)) {
                ret = true;
            }
        }
        return ret;
    }

    private boolean isExternalStoreDoc(String uriAuthority) {
        Log.d("debug_kkh", "2616");
        boolean ret = false;

        if("com.android.externalstorage.documents".equals(uriAuthority)) {
            ret = true;
        }
        return ret;
    }

    private boolean isDownloadDoc(String uriAuthority) {
        Log.d("debug_kkh", "2629");
        boolean ret = false;

        if("com.android.providers.downloads.documents".equals(uriAuthority)) {
            ret = true;
        }
        return ret;
    }

    private boolean isMediaDoc(String uriAuthority) {
        Log.d("debug_kkh", "2642");
        boolean ret = false;

        if("com.android.providers.media.documents".equals(uriAuthority)) {
            ret = true;
        }
        return ret;
    }

    private boolean isGooglePhotoDoc(String uriAuthority) {
        Log.d("debug_kkh", "2655");
        boolean ret = false;

        if("com.google.android.apps.photos.content".equals(uriAuthority)) {
            ret = true;
        }
        return ret;

    }

    private String getImageRealPath(ContentResolver contentResolver, Uri uri, String whereClause) {
        Log.d("debug_kkh", "2669");
        String ret = "";

        // Query the uri with condition.
        Cursor cursor = contentResolver.query(uri, null, whereClause, null, null);

        if(cursor!=null)
        {
            Log.d("debug_kkh", "2696");
            if(cursor.moveToFirst())
            {
                Log.d("debug_kkh", "2699");
                // These branches only log. The == test compares object identity, not Uri content.
                if(uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI){
                    Log.d("debug_kkh", "2707");
                } else if(uri == MediaStore.Audio.Media.EXTERNAL_CONTENT_URI){
                    Log.d("debug_kkh", "2712");
                } else if(uri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI){
                    Log.d("debug_kkh", "2717");
                } else {
                    Log.d("debug_kkh", "2722");
                    Log.d("debug_kkh", uri.toString());
                }

                // Returns the DATA column of the first row. The result is "" when the query
                // returns no cursor or no rows.
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // Get column value which is the uri related file local path.
                ret = cursor.getString(columnIndex);
            }
        }
        Log.d("debug_kkh", ret);
        return ret;
    }

}
