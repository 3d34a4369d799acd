/*
 * Shows the signed-in user's profile and lets the user edit the name, full name, ID type, ID
 * number and photo, with the email shown but not typeable, and also switch the current property
 * unit. onCreate binds the views in init, then processHeader fills the fields from cached
 * MASTER_LOGIN and LOOKUP data, and processData builds the unit list from cached MY_PROPERTY data.
 * Edits set the bln_* flags that Save checks, and requestUpdate posts the field values plus any
 * newly picked photo bitmap. Each ZRService request gets this activity as its listener, and
 * onTaskDone branches on the endpoint name from htAppInfo to store the response and refresh the
 * screen. Tapping a unit row runs ProcessTask, which rewrites the current property in the shared
 * AppDelegate and in stored data.
 */
package com.galvitia.c2c.User;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.galvitia.c2c.R;
import com.galvitia.c2c.View_QR.QR_Activity;
import com.galvitia.c2c.api.TouchImageView;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.galvitia.c2c.utils.PicassoCache;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jpardogo.android.googleprogressbar.library.NexusRotationCrossDrawable;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDetail_Activity extends AppCompatActivity implements View.OnClickListener, ZRService.OnTaskDoneListener{
    
    /**
     * Shared application object holding the token, API link, helper functions and cross-screen
     * flags. It is set in onCreate before init runs, and init and every request read it.
     */
    private AppDelegate mainDelegate = null;
    
    private RelativeLayout rl_backBtn;
    private Button btn_Save,btn_ChangePassword;
    private CircularImageView img_User;
    private MaterialEditText et_Name,et_full_Name,et_Email, et_Unit, et_IDNumber, et_ID_Type;
    private ImageView img_x, img_Back;
    private TouchImageView img_show;
    private RelativeLayout rl_imageG, rl_Loading, rl_unit_picker;
    private ProgressBar pager_loading;

    /**
     * strName and strFullName are the baselines that the name watchers compare name and
     * full_name against.
     */
    private String strName = "", strFullName = "", strEmail = "", picturePath="", strIDNo = "", strIDType = "";
    private Bitmap bitmap = null;
    /**
     * Change flags read by Save: its click handler sends nothing unless at least one is true. The
     * name watchers set bln_Name, and a picked photo sets bln_Image.
     */
    private boolean bln_Name = false, bln_Email = false, bln_Image = false, bln_IDType = false, bln_IDNo = false;
    /**
     * jsonArrayMain is the sorted Data list from MY_PROPERTY, and ProcessTask indexes it by the
     * tapped row position. ja_unit holds one object per picker row. Only the first row of each
     * property group carries property_name, so the adapter shows a header there and nowhere else.
     */
    private JSONArray jsonArrayMain = null, ja_unit;
    /**
     * Photo URL from the cached login. Only the pre-KitKat "View" option uses it, passing it to
     * QR_Activity.
     */
    private String strImage ="";
    /**
     * arrayFrom holds "(property) , unit" labels; only its size is read, to decide whether the
     * picker may open. arrayIDNoType holds each ID-type lookup entry as a JSON string, and those
     * strings are parsed again wherever a label has to be mapped to a value or back.
     */
    private ArrayList<String> arrayFrom, arrayIDNoType;
    private unit_Adapter Uadapter;
    private ListView list_unit;

    /**
     * Request code that onActivityResult matches for the camera capture result.
     */
    int REQUEST_CAMERA = 1;
    /**
     * Request code that onActivityResult matches for the gallery pick result.
     */
    int SELECT_FILE = 2;
    /**
     * Only the camera code is checked in onRequestPermissionsResult.
     */
    int PERMISSION_REQUEST_CODE_CAMERA = 10, PERMISSION_REQUEST_CODE_STORAGE = 20;
    /**
     * FILE_PATH and strfileName locate the file the camera app writes to. startCamera also
     * persists them as TMP_FILEPATH and TMP_NAME, so onActivityResult can recover them if this
     * field comes back empty.
     */
    private String FILE_PATH = "";
    private Uri imageUri;
    private String strfileName = "";
    private TextView tv_Title;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userdetail_activity);

        // The cast requires the manifest's application class to be AppDelegate; any other class
        // would throw ClassCastException here.
        mainDelegate = (AppDelegate)getApplication();
        // Registers this screen as the delegate's current activity before any view work starts.
        mainDelegate.activity = this;
        // init must follow the assignment above, because it reads fonts, helpers and cached data
        // through mainDelegate.
        init();
        mainDelegate.sendAnalyticsTraker(this, "Profile");
    }
    
    /**
     * Binds every view and listener first, then loads cached data last. The text watchers are
     * therefore already attached when processHeader calls setText, and they see the new baselines.
     */
    private void init() {
        // Created empty before processData runs, because the adapter's getCount reads ja_unit's
        // length and needs a non-null array even when no units are parsed.
        ja_unit = new JSONArray();
        rl_Loading = (RelativeLayout)findViewById(R.id.rl_Loading);
        rl_Loading.setOnClickListener(this);

        img_x = (ImageView) findViewById(R.id.img_x);
        img_x.setOnClickListener(this);
        img_show = (TouchImageView)findViewById(R.id.img_show);
        rl_imageG = (RelativeLayout)findViewById(R.id.rl_imageG);

        arrayFrom = new ArrayList<>();
        list_unit = findViewById(R.id.list_unit);
        rl_backBtn = (RelativeLayout)findViewById(R.id.rl_backBtn);
        rl_unit_picker = findViewById(R.id.rl_unit_picker);
        rl_unit_picker.setOnClickListener(this);
        rl_backBtn.setOnClickListener(this);
        img_Back = (ImageView)findViewById(R.id.img_Back);
        // For any APP value other than the one tested here, the back arrow switches to the dark
        // drawable.
        if(!mainDelegate.APP.equals("COMMUDESK")){
            img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
        }
        img_User = (CircularImageView)findViewById(R.id.img_User);
        img_User.setOnClickListener(this);
        et_Name = (MaterialEditText)findViewById(R.id.et_Name);
        et_Name.setTypeface(mainDelegate.getRegular());
        et_full_Name = findViewById(R.id.et_full_Name);
        et_full_Name.setTypeface(mainDelegate.getRegular());
        et_Email = (MaterialEditText)findViewById(R.id.et_Email);
        et_Email.setTypeface(mainDelegate.getRegular());
        // The email is shown but cannot take focus or typing, so Save always sends the value
        // loaded from the profile.
        et_Email.setFocusable(false);
        et_Unit = (MaterialEditText)findViewById(R.id.et_Unit);
        et_Unit.setOnClickListener(this);
        et_Unit.setTypeface(mainDelegate.getRegular());
        
        et_IDNumber = findViewById(R.id.et_IDNumber);
        et_IDNumber.setTypeface(mainDelegate.getRegular());
        et_ID_Type = findViewById(R.id.et_ID_Type);
        et_ID_Type.setTypeface(mainDelegate.getRegular());

        // Both ID fields are forced visible in code, whatever the layout's default visibility is.
        et_IDNumber.setVisibility(View.VISIBLE);
        et_ID_Type.setVisibility(View.VISIBLE);
        
        btn_Save = (Button)findViewById(R.id.btn_Save);
        btn_Save.setTypeface(mainDelegate.getSemibold());
        btn_Save.setOnClickListener(this);

        btn_ChangePassword = (Button)findViewById(R.id.btn_ChangePassword);
        btn_ChangePassword.setTypeface(mainDelegate.getSemibold());
        btn_ChangePassword.setOnClickListener(this);

        // For the two package names checked here, both buttons get white text.
        if (mainDelegate.function.getPackageName(this).equals("com.galvitia.putericove") || mainDelegate.function.getPackageName(this).equals("com.galvitia.putericovetest")) {
            btn_Save.setTextColor(Color.WHITE);
            btn_ChangePassword.setTextColor(Color.WHITE);
        }

        tv_Title = (TextView)findViewById(R.id.tv_Title);
        tv_Title.setTypeface(mainDelegate.getRegular());

        pager_loading = (ProgressBar)findViewById(R.id.pager_loading);

        // Recomputes bln_Name from both name fields on every edit and recolours the Save button to
        // match.
        et_Name.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Only clears the error. The over-50 error is set on Save, so with 51 characters
                // Save shows it, and deleting one character removes it here.
                if(s.length()<= 50)
                    et_Name.setError(null);

                // Both name watchers write the same bln_Name from both fields, each against its own
                // baseline.
                if(et_Name.getText().toString().equals(strName) && et_full_Name.getText().toString().equals(strFullName)){
                    bln_Name = false;
                    // The button turns grey only when no change flag at all is set, so a pending
                    // photo keeps it coloured.
                    if(!bln_Name && !bln_Email && !bln_IDNo && !bln_IDType && !bln_Image)
                        btn_Save.setBackgroundResource(R.color.grey);
                }else{
                    bln_Name = true;
                    // bln_Name was set true on the line above, so this test always passes and the
                    // button takes the theme colours.
                    if(bln_Name || bln_Email || bln_IDNo || bln_IDType)
                    {
                        btn_Save.setBackgroundResource(R.color.theme_btn);
                        btn_Save.setTextColor(ContextCompat.getColor(UserDetail_Activity.this, R.color.colorPrimary1));
                    }
                }

            }
        });
        // Mirrors the et_Name watcher with the same two-field comparison, so editing either field
        // can set or clear the shared flag.
        et_full_Name.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if(s.length()<= 50)
                    et_full_Name.setError(null);

                if(et_Name.getText().toString().equals(strName) && et_full_Name.getText().toString().equals(strFullName)){
                    bln_Name = false;
                    if(!bln_Name && !bln_Email && !bln_IDNo && !bln_IDType && !bln_Image)
                        btn_Save.setBackgroundResource(R.color.grey);
                }else{
                    bln_Name = true;
                    if(bln_Name || bln_Email || bln_IDNo || bln_IDType)
                    {
                        btn_Save.setBackgroundResource(R.color.theme_btn);
                        btn_Save.setTextColor(ContextCompat.getColor(UserDetail_Activity.this, R.color.colorPrimary1));
                    }
                }
            }
        });

        // Hides the soft keyboard whenever the field loses focus. The three listeners below do the
        // same for their fields.
        et_Name.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                if(hasFocus == false)
                {
                    mainDelegate.function.hideKeyboard(UserDetail_Activity.this);
                }
            }
        });
        et_full_Name.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                if(hasFocus == false)
                {
                    mainDelegate.function.hideKeyboard(UserDetail_Activity.this);
                }
            }
        });

        et_Email.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                if(hasFocus == false)
                {
                    mainDelegate.function.hideKeyboard(UserDetail_Activity.this);
                }
            }
        });

        et_IDNumber.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                if(hasFocus == false)
                {
                    mainDelegate.function.hideKeyboard(UserDetail_Activity.this);
                }
            }
        });
        // Runs the profile fill before the unit list. processHeader also rebuilds arrayIDNoType,
        // which idTypeValue needs when Save is pressed.
        mainDelegate.sendFirebaseLogEvent("User Details Page", "Profile");
        processHeader("");
        processData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the flag that the photo dialog sets on any pick, once the screen is resumed.
        if(mainDelegate.bln_dunkill){
            mainDelegate.bln_dunkill = false;
        }

        // A pending profile reload runs once. The flag is cleared only when online, so an offline
        // resume keeps it set for a later resume.
        if(mainDelegate.load_Profile) {
            if(mainDelegate.function.isConnect(this))
            {
                mainDelegate.load_Profile = false;
                requestUserProfile();
            }
        }
    }

    /**
     * Fills the profile fields from one of two sources. An empty jsonStr means the cached
     * MASTER_LOGIN is used; any other value is parsed as a profile-update response. Both read
     * their fields from the object under "Data". After either branch the ID-type lookup list is
     * rebuilt from LOOKUP. A null jsonStr would throw at the equals call.
     */
    private void processHeader(String jsonStr){
        // Swaps in the four-colour cross drawable and gives it the old drawable's bounds, so the
        // spinner keeps its size on screen.
        Rect bounds = pager_loading.getIndeterminateDrawable().getBounds();
        pager_loading.setIndeterminateDrawable(getProgressDrawable());
        pager_loading.getIndeterminateDrawable().setBounds(bounds);
        if(jsonStr.equals("")) {
            String strMaster_Login = mainDelegate.function.getData("MASTER_LOGIN");
            // An empty cached login skips every field, leaving all baselines as empty strings.
            if(!strMaster_Login.equals("")) {
                try {
                    JSONObject json = new JSONObject(strMaster_Login);
                    JSONObject jsonData = new JSONObject(json.get("Data").toString());

                    if(jsonData.has("photo")) {
                        if(jsonData.get("photo").toString().length()>0){
                            if(img_User!=null) {
                                strImage = jsonData.get("photo").toString();
                                // The download gets the spinner to manage. The delayed task below
                                // also hides it after 2200 ms if it is still visible.
                                mainDelegate.function.download_Image(UserDetail_Activity.this, jsonData.get("photo").toString(), img_User, 0, pager_loading);
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(pager_loading != null) {
                                            if(pager_loading.getVisibility()==View.VISIBLE){
                                                pager_loading.setVisibility(View.GONE);
                                            }
                                        }
                                    }
                                }, 2200);
                            }
                        }else{
                            // The photo key is present but empty, so there is nothing to load and
                            // the spinner is hidden at once.
                            if (pager_loading != null) {
                                if(pager_loading.getVisibility()==View.VISIBLE){
                                    pager_loading.setVisibility(View.GONE);
                                }
                            }
                        }
                    }else{
                        if (pager_loading != null) {
                            if(pager_loading.getVisibility()==View.VISIBLE){
                                pager_loading.setVisibility(View.GONE);
                            }
                        }
                    }

                    if(jsonData.has("name")) {
                        if (jsonData.get("name").toString().length()>0){
                            if(et_Name!=null) {
                                // The baseline is assigned before setText, so the watcher fired by
                                // setText finds both fields equal to their baselines and keeps
                                // bln_Name false. An empty name leaves the field and its baseline
                                // unchanged.
                                strName = jsonData.get("name").toString();
                                et_Name.setText(strName);
                            }
                        }
                    }
                    
                    // full_name is read after name and sets its own baseline, strFullName.
                    if (jsonData.has("full_name")) {
                        if (jsonData.get("full_name").toString().length()>0){
                            if(et_full_Name!=null) {
                                strFullName = jsonData.get("full_name").toString();
                                et_full_Name.setText(strFullName);
                            }
                        }
                    }
                    
                    // Only this cached branch fills the email. The response branch below never
                    // touches it, so the field keeps the cached value.
                    if(jsonData.has("email")) {
                        if (jsonData.get("email").toString().length()>0){
                            if(et_Email!=null) {
                                strEmail = jsonData.get("email").toString();
                                et_Email.setText(strEmail);
                            }
                        }
                    }

                    if (jsonData.has("id_no_type")) {
                        if (jsonData.get("id_no_type").toString().length() > 0) {
                            if (et_ID_Type != null) {
                                // Shows id_no_type exactly as stored. The GET_PROFILE branch of
                                // onTaskDone is where a stored value is mapped to its lookup
                                // label.
                                strIDType = jsonData.get("id_no_type").toString();
                                et_ID_Type.setText(strIDType);
                            }
                        }
                    }

                    if (jsonData.has("id_no_value")) {
                        if (jsonData.get("id_no_value").toString().length() > 0) {
                            if (et_IDNumber != null) {
                                strIDNo = jsonData.get("id_no_value").toString();
                                et_IDNumber.setText(strIDNo);
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }else{
            try {
                JSONObject json = new JSONObject(jsonStr);
                JSONObject jsonData = new JSONObject(json.get("Data").toString());

                // In this branch an empty photo value shows the placeholder drawable. The spinner
                // is hidden after 1500 ms whether or not the download has finished.
                if(jsonData.has("photo")) {
                    if(jsonData.get("photo").toString().length()>0)
                        mainDelegate.function.download_Image(UserDetail_Activity.this, jsonData.get("photo").toString(), img_User, 0);
                    else
                        mainDelegate.function.setImage(UserDetail_Activity.this, img_User, R.drawable.intercom);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(pager_loading != null) {
                                if(pager_loading.getVisibility()==View.VISIBLE)
                                    pager_loading.setVisibility(View.GONE);
                            }
                        }
                    }, 1500);
                }

                if(jsonData.has("name")) {
                    if (jsonData.get("name").toString().length()>0){
                        if(et_Name!=null) {
                            strName = jsonData.get("name").toString();
                            et_Name.setText(strName);
                        }
                    }
                }
                
                if (jsonData.has("full_name")) {
                    if (jsonData.get("full_name").toString().length() > 0) {
                        if (et_full_Name != null) {
                            strFullName = jsonData.get("full_name").toString();
                            et_full_Name.setText(strFullName);
                        }
                    }
                }
                if (jsonData.has("id_no_type")) {
                    if (jsonData.get("id_no_type").toString().length() > 0) {
                        if (et_ID_Type != null) {
                            strIDType = jsonData.get("id_no_type").toString();
                            et_ID_Type.setText(strIDType);

                        }
                    }
                }

                if (jsonData.has("id_no_value")) {
                    if (jsonData.get("id_no_value").toString().length() > 0) {
                        if (et_IDNumber != null) {
                            strIDNo = jsonData.get("id_no_value").toString();
                            et_IDNumber.setText(strIDNo);
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // Rebuilds arrayIDNoType only when LOOKUP has id_no_types; otherwise any earlier list
        // stays. Entries without a label are dropped, so each stored string has a label.
        String strLookup = mainDelegate.function.getData("LOOKUP");
        if (!strLookup.equals("")) {
            try {
                JSONObject json = new JSONObject(strLookup);
                JSONObject jsonData = new JSONObject(json.get("Data").toString());
                if (jsonData.has("id_no_types")) {
                    arrayIDNoType = new ArrayList<>();
                    JSONArray ja_id_no_types = new JSONArray(jsonData.getString("id_no_types"));
                    for (int i = 0; i < ja_id_no_types.length(); i++) {
                        JSONObject enhance = new JSONObject(ja_id_no_types.get(i).toString());
                        if (enhance.has("label")) {
                            arrayIDNoType.add(enhance.toString());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public void onClick(View v)
    {
        // Dispatches every click registered in init by view id.
        switch(v.getId())
        {
            case R.id.rl_backBtn:
                Exit_Activity();
                break;
            case R.id.img_x:
                rl_imageG.setVisibility(View.GONE);
                break;
            case R.id.btn_Save:
                // The keyboard is hidden first. With no change flag set, Save does nothing more.
                mainDelegate.function.hideKeyboard(UserDetail_Activity.this);
                if(bln_Name || bln_Email || bln_Image || bln_IDType || bln_IDNo)
                {
                    // Checks run in this order, and the first failure sets an error on its field
                    // and breaks out of the switch without sending: empty name, empty email, email
                    // format, name over 50 characters, empty full name.
                    if(et_Name.getText().toString().length()==0)
                    {
                        et_Name.setError("Name cannot be empty.");
                        break;
                    }
                    if(et_Email.getText().toString().length()==0)
                    {
                        et_Email.setError("Email cannot be empty.");
                        break;
                    }
                    // Raises the error only when the text has neither '@' nor '.', so "abc" is
                    // rejected and "a.b" passes this check.
                    if(et_Email.getText().toString().contains("@")==false && et_Email.getText().toString().contains(".")==false)
                    {
                        et_Email.setError("Please insert a valid email.");
                        break;
                    }
                    if(et_Name.getText().toString().length()>50)
                    {
                        et_Name.setError("Character has exceeded its limit.");
                        break;
                    }
                    if(et_full_Name.getText().toString().length()==0)
                    {
                        et_full_Name.setError("Name cannot be empty.");
                        break;
                    }
                    // Offline, the helper's no-connection notice is shown instead and the flags
                    // stay set, so Save can be pressed again.
                    if(mainDelegate.function.isConnect(this))
                    {
                        // The overlay shown here is removed by dismissLoading at the start of
                        // onTaskDone or onError.
                        showLoading();
                        requestUpdate();
                    }
                    else
                        {
                        mainDelegate.function.noConnection(this, 2);
                    }
                }
                break;
            case R.id.img_User:
                selectImage();
                break;
            case R.id.btn_ChangePassword:
                startActivity(new Intent(UserDetail_Activity.this, PasswordActivity.class));
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;

            case R.id.et_Unit:
                // The picker opens only when more than one unit label exists. With zero or one
                // label, tapping the field does nothing.
                if (arrayFrom != null) {
                    if (arrayFrom.size() > 1) {
                        rl_unit_picker.setVisibility(View.VISIBLE);
                    }
                }
                break;

            // A tap on the picker overlay outside a row closes it without changing the unit.
            case R.id.rl_unit_picker:
                rl_unit_picker.setVisibility(View.GONE);
                break;
        }
    }

    private void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 982);
    }

    /**
     * Posts the current field values to PROFILE_UPDATE along with the bitmap. The bitmap is null
     * unless a photo was picked after the last update response. The displayed ID-type label is
     * first turned back into its lookup value. A build failure is only printed, and then no
     * request is sent.
     */
    private void requestUpdate()
    {
        try
        {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("api_token", mainDelegate.TOKEN);
            jsonParam.put("name", et_Name.getText().toString());
            jsonParam.put("full_name", et_full_Name.getText().toString());
            jsonParam.put("email", et_Email.getText().toString());
            jsonParam.put("id_no_value", et_IDNumber.getText().toString());
            jsonParam.put("id_no_type", idTypeValue(et_ID_Type.getText().toString()));

            new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("PROFILE_UPDATE").toString(), jsonParam, bitmap, 50000, this).execute();

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Linear search over arrayIDNoType. It returns the value of the first entry whose label equals
     * text, and otherwise returns text unchanged. With an entry {label:"Passport", value:"P"},
     * "Passport" becomes "P" and "Other" stays "Other". An entry that fails to parse is printed
     * and skipped.
     */
    private String idTypeValue(String text)
    {
        if (arrayIDNoType != null) {
            for (String item : arrayIDNoType) {
                try {
                    JSONObject enhance = new JSONObject(item);
                    if (enhance.has("value") && enhance.get("label").toString().equals(text))
                        return enhance.get("value").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return text;
    }

    /**
     * Builds a notification request for the current property, the first element of
     * CURRENT_PROPERTY. tenant_property_id and occupant_unit_id default to "0" and are overwritten
     * when present. A missing property_id, property_unit_id or occupant_role throws JSONException,
     * which is caught, so nothing is sent.
     */
    private void requestNOTIFI(String action, int limit, int read)
    {
        String currProperty = mainDelegate.function.getData("CURRENT_PROPERTY");
        JSONObject jproperty = null;

        try
        {
            JSONArray jsonArrCurr = new JSONArray(currProperty);
            jproperty = new JSONObject(jsonArrCurr.getJSONObject(0).toString());

            JSONObject jsonParam = new JSONObject();
            jsonParam.put("api_token", mainDelegate.TOKEN);
            jsonParam.put("action", action);
            jsonParam.put("limit", limit);
            jsonParam.put("offset", read);
            jsonParam.put("property_id", jproperty.getString("property_id"));
            jsonParam.put("property_unit_id", jproperty.getString("property_unit_id"));
            jsonParam.put("tenant_property_id", "0");
            if(jproperty.has("tenant_property_id"))
                jsonParam.put("tenant_property_id", jproperty.getString("tenant_property_id"));
            
            jsonParam.put("occupant_unit_id", "0");
            if(jproperty.has("occupant_unit_id"))
                jsonParam.put("occupant_unit_id", jproperty.getString("occupant_unit_id"));

            jsonParam.put("occupant_role", jproperty.getString("occupant_role"));

            new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("NOTIFI").toString(), jsonParam, this).execute();

        }catch(JSONException ex)
        {
            ex.printStackTrace();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera result comes back without data, so the image is read from the file path
        // chosen in startCamera. When the field is empty, the persisted TMP_FILEPATH and TMP_NAME
        // are used instead.
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    try {
                        if (FILE_PATH.equals("")) {
                            FILE_PATH = mainDelegate.function.getData("TMP_FILEPATH");
                            strfileName = mainDelegate.function.getData("TMP_NAME");
                        }
                        // handleImage loads the captured file into img_User and returns the bitmap
                        // that requestUpdate will upload.
                        bitmap = mainDelegate.handleImage(FILE_PATH, strfileName, img_User);
                        bln_Image = true;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    btn_Save.setBackgroundColor(getResources().getColor(R.color.white));
                    btn_Save.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary1));
                    // Overrides the true set above: bln_Image ends up true only if handleImage
                    // returned a bitmap, so a failed load leaves nothing to upload.
                    bln_Image = bitmap != null;
                    pager_loading.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (requestCode == SELECT_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                Uri dataUri = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(dataUri, filePathColumn, null, null, null);
                String path;
                try {
                    cursor.moveToFirst();
                    path = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                } finally {
                    cursor.close();
                }

                int rotation = mainDelegate.getCameraPhotoOrientation(UserDetail_Activity.this, dataUri, path);

                // Original size
                bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), dataUri);
                picturePath = dataUri.toString();

                // Picks a display divisor from the larger side. A 4500x3000 image fails the 5000
                // test and passes the 4000 test, so Picasso shows it at 750x500. A 900x600 image
                // falls through to halving, giving 450x300. Only the preview is shrunk this way.
                if (bitmap.getWidth() > 5000 || bitmap.getHeight() > 5000) {
                    PicassoCache.getPicassoInstance(this).load(dataUri).resize(bitmap.getWidth() / 7, bitmap.getHeight() / 7).placeholder(R.drawable.intercom).into(img_User);
                } else if (bitmap.getWidth() > 4000 || bitmap.getHeight() > 4000) {
                    PicassoCache.getPicassoInstance(this).load(dataUri).resize(bitmap.getWidth() / 6, bitmap.getHeight() / 6).placeholder(R.drawable.intercom).into(img_User);
                } else if (bitmap.getWidth() > 3000 || bitmap.getHeight() > 3000) {
                    PicassoCache.getPicassoInstance(this).load(dataUri).resize(bitmap.getWidth() / 5, bitmap.getHeight() / 5).placeholder(R.drawable.intercom).into(img_User);
                } else if (bitmap.getWidth() > 2000 || bitmap.getHeight() > 2000) {
                    PicassoCache.getPicassoInstance(this).load(dataUri).resize(bitmap.getWidth() / 4, bitmap.getHeight() / 4).placeholder(R.drawable.intercom).into(img_User);
                } else if (bitmap.getWidth() > 1000 || bitmap.getHeight() > 1000) {
                    PicassoCache.getPicassoInstance(this).load(dataUri).resize(bitmap.getWidth() / 3, bitmap.getHeight() / 3).placeholder(R.drawable.intercom).into(img_User);
                } else {
                    PicassoCache.getPicassoInstance(this).load(dataUri).resize(bitmap.getWidth() / 2, bitmap.getHeight() / 2).placeholder(R.drawable.intercom).into(img_User);
                }

                // The upload bitmap is produced separately from the preview: choose_ResizeBitmap
                // gets the full-size decode and the rotation found above.
                bitmap = mainDelegate.choose_ResizeBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), rotation);
                btn_Save.setBackgroundColor(getResources().getColor(R.color.white));
                btn_Save.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary1));
                bln_Image = true;
                pager_loading.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Back first closes the full-screen image viewer if it is open, and only exits the screen
     * otherwise. The key is consumed in both cases. Other keys return false without reaching the
     * superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_DOWN)
        {
            if(rl_imageG.getVisibility()==View.VISIBLE){
                rl_imageG.setVisibility(View.GONE);
            }else{
                Exit_Activity();
            }
            return true;
        }
        return false;
    }
    
    private void Exit_Activity()
    {
        // The transition override is called right after finish so the exit uses the slide-right
        // animation.
        finish();
        overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
    }

    /**
     * Fetches the property list with just the token. Its response is stored by onTaskDone, which
     * then calls processData again.
     */
    private void requestMyProperty()
    {
        try
        {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("api_token", mainDelegate.TOKEN);

            new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("MY_PROPERTY").toString(), jsonParam, this).execute();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    /**
     * Builds the unit field text and the picker rows from cached MY_PROPERTY. All parsing is
     * skipped when LINK contains "admin_api", but the adapter and click listener are still set up.
     * With no cache, it fetches the list if online and returns through onTaskDone. With no current
     * property saved, default_Property fills the field from the first unit.
     */
    private void processData() {
        if(!mainDelegate.LINK.contains("admin_api")) {
            String jsonStr = mainDelegate.function.getData("MY_PROPERTY");
            if (jsonStr.equals("")) {
                if (mainDelegate.function.isConnect(this)) {
                    showLoading();
                    requestMyProperty();
                }
            } else {
                try {

                    JSONObject jsonObjectHome = new JSONObject(jsonStr);
                    if (jsonObjectHome.has("Data")) {
                        jsonArrayMain = new JSONArray(jsonObjectHome.get("Data").toString());

                        // Sorts by property name and then by unit number inside each property. The
                        // grouping below relies on this, because it treats a property_name
                        // different from the previous row's as the start of a new group.
                        jsonArrayMain = sortJsonArray(jsonArrayMain, "property_name", false, "unit_number", false);

                        if (jsonArrayMain.length() > 0) {
                            if (arrayFrom != null) {
                                arrayFrom.clear();
                            } else {
                                arrayFrom = new ArrayList<String>();
                            }

                            String strCurrProperty = mainDelegate.function.getData("CURRENT_PROPERTY");
                            if (strCurrProperty.equals("")) {
                                default_Property();
                            } else {
                                JSONArray jsonCurrProperty = new JSONArray(strCurrProperty);
                                if (jsonCurrProperty.length() > 0) {
                                    JSONObject jObject = new JSONObject(jsonCurrProperty.getJSONObject(0).toString());
                                    if (jObject.has("property_unit_id")) {
                                        // Tracks the property of the previous row. For sorted A/1,
                                        // A/2, B/5, ja_unit becomes {A,1}, {2}, {B,5}, so only the
                                        // first row of each property shows a header. arrayFrom
                                        // becomes "(A) , 1", "(A) , 2", "(B) , 5".
                                        String strTemp = "";
                                        for (int i = 0; i < jsonArrayMain.length(); i++) {
                                            JSONObject js = new JSONObject(jsonArrayMain.getJSONObject(i).toString());
                                            // The entry whose property_unit_id matches the saved
                                            // current property sets the field text. Its form, unit
                                            // then comma then property, is the same one
                                            // ProcessTask writes after a switch.
                                            if (js.has("property_unit_id") && jObject.get("property_unit_id").toString().equals(js.get("property_unit_id").toString())) {
                                                String strContent = "";
                                                if (js.has("property_name")) {
                                                    strContent = js.get("unit_number").toString();
                                                }
                                                if (js.has("unit_number")) {
                                                    strContent = strContent + "," + js.get("property_name").toString();
                                                }
                                                et_Unit.setText(strContent);
                                            }

                                            if (js.has("unit_number") && js.has("property_name")) {
                                                if (strTemp.equals("")) {
                                                    strTemp = js.getString("property_name");
                                                    JSONObject jm = new JSONObject();
                                                    jm.put("property_name", js.getString("property_name"));
                                                    jm.put("unit_number", js.getString("unit_number"));
                                                    ja_unit.put(jm);
                                                } else {
                                                    if (strTemp.equals(js.getString("property_name"))) {
                                                        JSONObject jm = new JSONObject();
                                                        jm.put("unit_number", js.getString("unit_number"));
                                                        ja_unit.put(jm);
                                                    } else {
                                                        strTemp = js.getString("property_name");
                                                        JSONObject jm = new JSONObject();
                                                        jm.put("property_name", js.getString("property_name"));
                                                        jm.put("unit_number", js.getString("unit_number"));
                                                        ja_unit.put(jm);

                                                    }
                                                }

                                                arrayFrom.add("(" + js.get("property_name").toString() + ") , " + js.get("unit_number").toString());
                                            }
                                        }
                                    }
                                }
                            }
                        } else
                            et_Unit.setText("");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // A new adapter is made on every call. With no rows, the field's drop-down icon is
        // removed.
        Uadapter = new unit_Adapter();
        list_unit.setAdapter(Uadapter);
        if(Uadapter.getCount()==0) et_Unit.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);

        list_unit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try{
                    // The row position indexes jsonArrayMain inside ProcessTask, so rows and
                    // entries correspond only while every entry has both unit_number and
                    // property_name and so got a row.
                    new ProcessTask(position).execute();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        // With no unit text, the field falls back to the first USER_GROUPS entry's property_name.
        // A parse failure is printed and the field stays empty.
        if(et_Unit.getText().toString().equals("")){
            if (!mainDelegate.function.getData("USER_GROUPS").equals("") || !mainDelegate.function.getData("USER_GROUPS").equals("[]")) {
                try {
                    JSONArray jsonArrGroup = new JSONArray(mainDelegate.function.getData("USER_GROUPS"));
                    et_Unit.setText(jsonArrGroup.getJSONObject(0).getString("property_name"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }



    }
    /**
     * Refetches the profile with just the token. onTaskDone's GET_PROFILE branch stores the result
     * and refills the fields.
     */
    private void requestUserProfile()
    {
        try
        {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("api_token", mainDelegate.TOKEN);
            new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("GET_PROFILE").toString(), jsonParam, this).execute();

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    /**
     * Used when no current property is saved. The first entry sets the field as "property , unit".
     * If it has neither key, the first USER_GROUPS property_name is used. Every entry with both
     * keys adds an arrayFrom label. Any exception ends the loop early.
     */
    private void default_Property(){
        try {
            for (int i=0; i<jsonArrayMain.length(); i++){
                JSONObject jObject = new JSONObject(jsonArrayMain.getJSONObject(i).toString());
                if (i == 0) {
                    String strContent = "";
                    if(jObject.has("property_name")){
                        strContent = jObject.get("property_name").toString();
                    }
                    if(jObject.has("unit_number")) {
                        strContent = strContent + " , " + jObject.get("unit_number").toString();
                    }
                    if (strContent.equals("")){
                        try {
                            JSONArray jsonArrGroup = new JSONArray(mainDelegate.function.getData("USER_GROUPS"));
                            strContent = jsonArrGroup.getJSONObject(0).getString("property_name");
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                    et_Unit.setText(strContent);
                }

                if (jObject.has("unit_number") && jObject.has("property_name")) {
                    arrayFrom.add("(" + jObject.get("property_name").toString() + ") , " + jObject.get("unit_number").toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void startCamera() {
        try {
            // The app-specific external pictures directory. A null result would throw at
            // getAbsolutePath, and the catch below then drops the capture.
            File directory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            String fdelete = directory.getAbsolutePath();
            directory = new File(fdelete);
            directory.mkdirs();
            FILE_PATH = directory.getAbsolutePath();
            // The name has minute precision, so two captures within the same minute reuse one file
            // name.
            strfileName = mainDelegate.function.getCurrentDate("yyyyMMdd_HHmm") + ".jpg";

            // Persisted here so that onActivityResult can still find the file when FILE_PATH is
            // empty.
            mainDelegate.function.updateData("TMP_FILEPATH", FILE_PATH);
            mainDelegate.function.updateData("TMP_NAME", strfileName);

            // getUriForFile throws IllegalArgumentException unless this authority names a
            // FileProvider whose configured paths cover the file.
            imageUri = FileProvider.getUriForFile( UserDetail_Activity.this, "com.galvitia.skyworld.provider",  new File(FILE_PATH, strfileName));


            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

            // When no app can handle the capture intent, nothing is launched and no feedback is
            // shown.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, REQUEST_CAMERA);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Shows the profile-picture menu. Actions are chosen by comparing the tapped item's text. On
     * KitKat and later it offers an in-place viewer and the camera. Older versions open
     * QR_Activity with the photo URL and offer no camera. Any pick first sets bln_dunkill, which
     * onResume clears.
     */
    private void selectImage()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            final CharSequence[] items = {"View", "Take Photo", "Choose from Library", "Cancel"};
            MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(UserDetail_Activity.this);
            b.setTitle("Profile Picture");

            b.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    mainDelegate.bln_dunkill = true;
                    if (items[which].equals("View")) {
                        if(img_User.getDrawable()!=null){
                            // The cast requires img_User to hold a BitmapDrawable. The in-place
                            // viewer overlay is closed by img_x or the back key.
                            img_show.setImageBitmap(((BitmapDrawable) img_User.getDrawable()).getBitmap());
                            rl_imageG.setVisibility(View.VISIBLE);
                            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                        }else {
                            mainDelegate.alertDialog(UserDetail_Activity.this, "no image");
                        }
                    } else if (items[which].equals("Take Photo")) {
                        // Without camera permission, the request is made, and
                        // onRequestPermissionsResult opens the camera only if it is granted.
                        if (ActivityCompat.checkSelfPermission(UserDetail_Activity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            startCamera();
                        } else {
                            ActivityCompat.requestPermissions(UserDetail_Activity.this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE_CAMERA);
                        }
                    } else if (items[which].equals("Choose from Library")) {
                    Intent temp = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        temp.setType("image/*");
                        // The result returns with SELECT_FILE and is handled by the gallery branch
                        // of onActivityResult.
                        startActivityForResult(Intent.createChooser(temp, "Select Image"), SELECT_FILE);
                    }else if(items[which].equals("Cancel"))
                    {
                        dialog.dismiss();
                    }
                }
            });

            b.show();
        }
        else
        {
            final CharSequence[] items = {"View", "Choose from Library", "Cancel"};
            MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(UserDetail_Activity.this);
            b.setTitle("Profile Picture");

            b.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    mainDelegate.bln_dunkill = true;
                    if (items[which].equals("View")) {
                        Intent temp = new Intent(UserDetail_Activity.this, QR_Activity.class);
                        temp.putExtra("IMAGE", strImage);
                        temp.putExtra("NAME", "");
                        startActivity(temp);
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    }else if (items[which].equals("Choose from Library")) {
                        Intent temp = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        temp.setType("image/*");
                        startActivityForResult(Intent.createChooser(temp, "Select Image"), SELECT_FILE);
                    }else if(items[which].equals("Cancel"))
                    {
                        dialog.dismiss();
                    }
                }
            });

            b.show();
        }
    }
    /**
     * Picker adapter over ja_unit. getItem and getItemId return only the position, and the click
     * listener passes that position to ProcessTask.
     */
    class unit_Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            return ja_unit.length();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if(view==null)
            {
                // A recycled row view is reused; only a missing one is inflated, with no parent.
                view = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_unit_picker, null);
            }

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.tv_property = view.findViewById(R.id.tv_property);
            viewHolder.tv_unit = view.findViewById(R.id.tv_unit);

            try {
                JSONObject js = ja_unit.getJSONObject(i);
                // A row with property_name starts a property group and shows the header. Rows
                // without it hide the header and show only the unit number. A missing unit_number
                // is printed and leaves the row's old text.
                if (js.has("property_name")) {
                    viewHolder.tv_property.setVisibility(View.VISIBLE);
                    viewHolder.tv_property.setText(js.getString("property_name"));
                    viewHolder.tv_unit.setText(js.getString("unit_number"));
                } else {
                    viewHolder.tv_property.setVisibility(View.GONE);
                    viewHolder.tv_unit.setText(js.getString("unit_number"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return view;
        }
    }
    /**
     * Returns four spinner colours from default shared preferences, each falling back to a fixed
     * resource colour when its key is unset.
     */
    private int[] getProgressDrawableColors() {
        int[] colors = new int[4];
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        colors[0] = sharedPreferences.getInt(getString(R.string.firstcolor_pref_key), getResources().getColor(R.color.darkpurple));
        colors[1] = sharedPreferences.getInt(getString(R.string.secondcolor_pref_key), getResources().getColor(R.color.darkblue));
        colors[2] = sharedPreferences.getInt(getString(R.string.thirdcolor_pref_key), getResources().getColor(R.color.darkorange));
        colors[3] = sharedPreferences.getInt(getString(R.string.fourthcolor_pref_key), getResources().getColor(R.color.darkgreen));
        return colors;
    }
    private Drawable getProgressDrawable() {
        int[] progressColors = getProgressDrawableColors();
        // Used by processHeader as the indeterminate drawable of the photo spinner.
        return new NexusRotationCrossDrawable.Builder(this)
                .colors(progressColors)
                .build();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the camera request is handled. A denial, or an empty result array, does nothing.
        if (requestCode == PERMISSION_REQUEST_CODE_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            }
        }
    }

    /**
     * Sorts by sortKey, splits runs of equal sortKey into named groups, sorts each group by
     * subSortKey, then flattens the groups in order. With the helper ordering [A/3, A/1, B/2] by
     * property, the groups are A:[3,1] then B:[2], which become A:[1,3] and B:[2], and the result
     * is [A/1, A/3, B/2]. An entry missing either key throws, and the method returns null.
     */
    private JSONArray sortJsonArray(JSONArray jsonArray, String sortKey, boolean reverse, String subSortKey, boolean reverse2) {
        try {
            JSONArray newJa = mainDelegate.function.sortJsonArray(jsonArray, sortKey, reverse);
            JSONArray newData = new JSONArray();
            String lookupSortKey = "";
            for (int i = 0; i < newJa.length(); i++) {
                JSONObject enhance = new JSONObject(newJa.getJSONObject(i).toString());
                // Opens a new group whenever the key differs from the previous entry's. Equal keys
                // that are adjacent after the first sort share one group.
                if (!enhance.get(sortKey).toString().equals(lookupSortKey)) {
                    lookupSortKey = enhance.get(sortKey).toString();
                    JSONObject newGroup = new JSONObject();
                    newGroup.put("name", enhance.get(sortKey).toString());
                    newGroup.put("data", new JSONArray());
                    newData.put(newGroup);
                }
            }
            for (int i = 0; i < newJa.length(); i++) {
                JSONObject enhance = new JSONObject(newJa.getJSONObject(i).toString());
                for (int j = 0; j < newData.length(); j++) {
                    if (enhance.get(sortKey).toString().equals(newData.getJSONObject(j).getString("name"))) {
                        JSONArray ja = newData.getJSONObject(j).getJSONArray("data");
                        ja.put(enhance);
                        // The group is re-sorted after each insert, so it ends up sorted by
                        // subSortKey once its last entry is added.
                        newData.getJSONObject(j).put("data", mainDelegate.function.sortJsonArray(ja, subSortKey, reverse2));
                    }
                }
            }
            JSONArray sortData = new JSONArray();
            for (int i = 0; i < newData.length(); i++) {
                for (int j = 0; j < newData.getJSONObject(i).getJSONArray("data").length(); j++) {
                    sortData.put(newData.getJSONObject(i).getJSONArray("data").getJSONObject(j));
                }
            }
            return sortData;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    @Override
    public void onTaskDone(String result, String response)
    {
        // The loading overlay is removed before parsing, so it also goes away on responses that
        // are ignored or fail.
        dismissLoading();

        try
        {
            JSONObject json = new JSONObject(response.toString());

            // A response carrying "noprocess" is dropped with no UI change. One carrying "error"
            // shows that text in a non-cancelable alert.
            if(!json.has("noprocess"))
            {
                if(json.has("error"))
                {
                    MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(UserDetail_Activity.this);
                    b.setTitle("Alert");
                    b.setCancelable(false);
                    b.setMessage(json.get("error").toString());

                    b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).show();

                }
                else
                {
                    // Responses without Data are ignored. Otherwise AppData error codes are
                    // checked before any branch by endpoint.
                    if(json.has("Data"))
                    {
                        JSONObject json1 = new JSONObject(response);
                        if(json1.has("AppData"))
                        {
                            JSONObject json2 = new JSONObject(json1.getString("AppData"));
                            // These error codes clear the stored login and end this handler early.
                            // The logout dialog is shown first.
                            if(json2.has("error_code") && json2.get("error_code").toString().length()>0){
                                // The codes are compared as strings. CCP_LOGIN is cleared, and the
                                // message comes from the first element of a JSON array, falling
                                // back to Session_Expired when there is none.
                                if(json2.get("error_code").toString().equals("22") ||json2.get("error_code").toString().equals("401")||json2.get("error_code").toString().equals("21")){
                                    mainDelegate.function.updateData("CCP_LOGIN", "");
                                    String strError = "";
                                    if(json2.has("message")) {
                                        JSONArray jsonG = new JSONArray(json2.get("message").toString());
                                        if (jsonG.length() > 0)
                                            strError = jsonG.get(0).toString();
                                    }
                                    if(strError.equals(""))
                                        strError = getString(R.string.Session_Expired);

                                    mainDelegate.alertDialog1(this, "Alert", strError, "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            mainDelegate.processLogout(null, UserDetail_Activity.this);
                                        }
                                    });

                                    return;
                                }
                            }
                        }
                        // The endpoint name in result picks the branch, so each request's handling
                        // depends on the htAppInfo entry it was sent with.
                        if(result.equals(mainDelegate.function.htAppInfo.get("PROFILE_UPDATE").toString()))
                        {
                            // The picked photo is dropped before the status is checked, so the
                            // next Save sends no bitmap unless a new one is picked.
                            picturePath = "";
                            bitmap = null;
                            JSONObject apiData = new JSONObject(response);
                            if(apiData.has("AppData"))
                            {
                                JSONObject jsTemp1 = new JSONObject(apiData.get("AppData").toString());

                                if(jsTemp1.has("status"))
                                {

                                    if(jsTemp1.get("status").toString().equals("success"))
                                    {
                                        // Set on every successful update, whether or not the photo
                                        // changed.
                                        mainDelegate.bln_ChangePhoto = true;
                                        mainDelegate.function.updateData("MASTER_LOGIN", response);
                                        mainDelegate.function.updateData("LOGIN", response);

                                        // Rerunning processHeader with the response resets the
                                        // name baselines, and the watchers then clear bln_Name.
                                        processHeader(response);
                                        JSONObject jsTemp = new JSONObject(apiData.get("Data").toString());

                                        // The token, name and email are refreshed in the delegate
                                        // and in stored data only when the response carries
                                        // non-empty values.
                                        if(jsTemp.has("api_token"))
                                        {
                                            if(jsTemp.get("api_token").toString().length()>0)
                                            {
                                                mainDelegate.TOKEN = jsTemp.get("api_token").toString();
                                                mainDelegate.function.updateData("CCP_TOKEN", mainDelegate.TOKEN);
                                            }
                                        }
                                        if(jsTemp.has("name"))
                                        {
                                            if(jsTemp.get("name").toString().length()>0)
                                            {
                                                mainDelegate.NAME = jsTemp.get("name").toString();
                                                mainDelegate.function.updateData("CCP_NAME", mainDelegate.NAME);
                                            }
                                        }
                                        if(jsTemp.has("email"))
                                        {
                                            if(jsTemp.get("email").toString().length()>0)
                                            {
                                                mainDelegate.EMAIL = jsTemp.get("email").toString();
                                                mainDelegate.function.updateData("CCP_EMAIL", mainDelegate.EMAIL);
                                            }
                                        }
                                        Toast.makeText(this, "Success", Toast.LENGTH_SHORT).show();
                                    }
                                    else
                                    {
                                        // On failure the first message is shown. An empty message
                                        // array still shows an alert with empty text.
                                        if(jsTemp1.has("message"))
                                        {
                                            JSONArray errors = new JSONArray(jsTemp1.get("message").toString());
                                            if(errors.length()>0)
                                            {
                                                mainDelegate.alertDialog(UserDetail_Activity.this, errors.get(0).toString());
                                            }
                                            else
                                                mainDelegate.alertDialog(UserDetail_Activity.this, "");
                                        }
                                    }
                                }
                            }

                        }else if (result.equals(mainDelegate.function.htAppInfo.get("MY_PROPERTY").toString())) {
                            JSONObject apiData = new JSONObject(response);
                            if (apiData.has("AppData")) {
                                JSONObject jsTemp1 = new JSONObject(apiData.get("AppData").toString());

                                if (jsTemp1.has("status")) {

                                    if (jsTemp1.get("status").toString().equals("success")) {

                                        // processData reads MY_PROPERTY back from stored data, so
                                        // it must be saved before the call.
                                        mainDelegate.function.updateData("MY_PROPERTY", response);
                                        processData();
                                    } else {
                                        if (jsTemp1.has("message")) {
                                            JSONArray errors = new JSONArray(jsTemp1.get("message").toString());
                                            if (errors.length() > 0) {
                                                mainDelegate.alertDialog(UserDetail_Activity.this, errors.get(0).toString());
                                            } else
                                                mainDelegate.alertDialog(UserDetail_Activity.this, "");
                                        }
                                    }
                                }
                            }
                        } else if (result.equals(mainDelegate.function.htAppInfo.get("NOTIFI").toString())) {
                            JSONObject apiData = new JSONObject(response);
                            if (apiData.has("AppData")) {
                                JSONObject jsTemp1 = new JSONObject(apiData.get("AppData").toString());

                                if (jsTemp1.has("status")) {

                                    if (jsTemp1.get("status").toString().equals("success")) {
                                        // getJSONObject requires Data to be an object. A missing
                                        // badgeCount or lastReadAt throws, and the outer catch
                                        // then shows the exception text.
                                        mainDelegate.function.updateData("NOTIFI", apiData.get("Data").toString());
                                        mainDelegate.function.updateData("bell_badgeCount", apiData.getJSONObject("Data").getString("badgeCount"));

                                        mainDelegate.function.updateData("NOTIFI_lastReadAt", apiData.getJSONObject("Data").get("lastReadAt").toString());
                                    } else {
                                        if (jsTemp1.has("message")) {
                                            JSONArray errors = new JSONArray(jsTemp1.get("message").toString());
                                            if (errors.length() > 0) {
                                                mainDelegate.alertDialog(UserDetail_Activity.this, errors.get(0).toString());
                                            } else
                                                mainDelegate.alertDialog(UserDetail_Activity.this, "");
                                        }
                                    }
                                }
                            }
                        } else if (result.equals(mainDelegate.function.htAppInfo.get("GET_PROFILE").toString())) {
                            JSONObject apiData = new JSONObject(response);
                            if (apiData.has("AppData")) {
                                JSONObject jsTemp1 = new JSONObject(apiData.get("AppData").toString());

                                if (jsTemp1.has("status")) {

                                    if (jsTemp1.get("status").toString().equals("success")) {

                                        mainDelegate.function.updateData("MASTER_LOGIN", response);
                                        
                                        try {
                                            JSONObject jsonData = new JSONObject(apiData.get("Data").toString());
                                            // The server photo is applied only when no picked
                                            // image is pending, so a fresh pick stays on screen.
                                            if(jsonData.has("photo") && !bln_Image) {
                                                if(jsonData.get("photo").toString().length()>0)
                                                    mainDelegate.function.download_Image(UserDetail_Activity.this, jsonData.get("photo").toString(), img_User, 0);
                                                else
                                                    mainDelegate.function.setImage(UserDetail_Activity.this, img_User, R.drawable.intercom);
                                            }
                                            if(jsonData.has("name")) {
                                                if(jsonData.get("name").toString().length()>0 && et_Name!=null){
                                                    strName = jsonData.get("name").toString();
                                                    et_Name.setText(strName);
                                                }

                                            }

                                            if (jsonData.has("full_name")) {
                                                if (jsonData.get("full_name").toString().length() > 0 && et_full_Name!=null){
                                                    strFullName = jsonData.get("full_name").toString();
                                                    et_full_Name.setText(strFullName);
                                                }
                                            }

                                            if (jsonData.has("id_no_type")) {
                                                if (jsonData.get("id_no_type").toString().length() > 0) {
                                                    // The stored ID value is shown as the matching
                                                    // lookup label. Without the lookup list, or with no
                                                    // match, the field keeps its text.
                                                    if (arrayIDNoType!=null && arrayIDNoType.size() > 0 && et_ID_Type != null) {
                                                        strIDType = jsonData.get("id_no_type").toString();
                                                        for (int i = 0; i < arrayIDNoType.size(); i++) {
                                                            JSONObject enhance = new JSONObject(arrayIDNoType.get(i).toString());
                                                            if (enhance.has("value") && enhance.has("label")) {
                                                                String strID = enhance.get("value").toString();
                                                                // This strName is a local that hides the field, so
                                                                // the name baseline is not changed inside this loop.
                                                                String strName = enhance.get("label").toString();
                                                                if (strIDType.equals(strID)) {
                                                                    et_ID_Type.setText(strName);
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            if (jsonData.has("id_no_value")) {
                                                if (jsonData.get("id_no_value").toString().length() > 0) {
                                                    if (et_IDNumber != null) {
                                                        strIDNo = jsonData.get("id_no_value").toString();
                                                        et_IDNumber.setText(strIDNo);
                                                    }
                                                }
                                            }
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    } else {
                                        if (jsTemp1.has("message")) {
                                            JSONArray errors = new JSONArray(jsTemp1.get("message").toString());
                                            if(errors.length()>0)
                                            {
                                                mainDelegate.alertDialog(UserDetail_Activity.this, errors.get(0).toString());
                                            }
                                            else
                                                mainDelegate.alertDialog(UserDetail_Activity.this, "");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            dismissLoading();
            mainDelegate.alertDialog(UserDetail_Activity.this, ex.toString());
        }
    }
    
    @Override
    public void onError(String result, String a)
    {
        dismissLoading();
        // A "500" code gets its own message; every other code gets the general connection message.
        if(a.equals("500"))
            mainDelegate.alertDialog(UserDetail_Activity.this, getString(R.string.CONNECTION_ERROR3));
        else
            mainDelegate.alertDialog(UserDetail_Activity.this, getString(R.string.CONNECTION_ERROR1));

    }

    /**
     * Makes the loading overlay visible. Calling it while the overlay is already shown changes
     * nothing.
     */
    private void showLoading()
    {
        if(rl_Loading!=null)
        {
            if(rl_Loading.getVisibility()==View.GONE)
                rl_Loading.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Paired with showLoading; calling it when the overlay is already gone does nothing.
     */
    private void dismissLoading()
    {
        if(rl_Loading!=null)
        {
            if(rl_Loading.getVisibility()==View.VISIBLE)
                rl_Loading.setVisibility(View.GONE);
        }
    }
    /**
     * Holds the two row views. getView makes a new one per call and does not store it on the row.
     */
    class ViewHolder {

        private TextView tv_property, tv_unit;
    }
    /**
     * Switches the current property unit in the background. It returns "HIDE" when there is
     * nothing to change, null on any exception, or else the new field text "unit,property".
     */
    private class ProcessTask extends AsyncTask<String, Void, String> {
        private int position = 0;

        public ProcessTask(int i) {
            position = i;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute already runs on the UI thread, so this posts showLoading rather than
            // running it inline.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoading();
                }
            });
        }
        @Override
        protected String doInBackground(String... strings) {
            try {
                // Needs both the delegate's MYPROPERTY array and the parsed list. Without either,
                // it reports "HIDE" and changes nothing.
                if (mainDelegate.MYPROPERTY != null && jsonArrayMain != null) {
                    JSONObject jsonObject = new JSONObject(jsonArrayMain.get(position).toString());
                    // A unit counts as already current when its unit_number and property_name equal
                    // the current ones. Only those keys are compared, and nothing is written in that case.
                    if(jsonArrayMain.getJSONObject(position).getString("unit_number").equals(mainDelegate.getCurrentProperty("unit_number"))
                            && jsonArrayMain.getJSONObject(position).getString("property_name").equals(mainDelegate.getCurrentProperty("property_name")))
                    {
                        return "HIDE";
                    }
                    // The chosen unit replaces element 0 of the shared array. CURRENT_PROPERTY is
                    // saved from that array, and the cached MY_SOA is cleared.
                    mainDelegate.MYPROPERTY.put(0, jsonObject);
                    mainDelegate.function.updateData("MY_SOA", "");
                    mainDelegate.function.updateData("CURRENT_PROPERTY",  mainDelegate.MYPROPERTY.toString());

                    if (jsonArrayMain.getJSONObject(position).has("property_name")) {
                        FirebaseCrashlytics.getInstance().setCustomKey("PROPERTY", jsonArrayMain.getJSONObject(position).getString("property_name"));
                        mainDelegate.analyticsPropertyName = (jsonArrayMain.getJSONObject(position).getString("property_name"));
                    }
                    if (jsonArrayMain.getJSONObject(position).has("unit_number"))
                        FirebaseCrashlytics.getInstance().setCustomKey("UNIT", jsonArrayMain.getJSONObject(position).getString("unit_number"));
                    if (jsonArrayMain.getJSONObject(position).has("occupant_role")) {
                        // The role is compared lower-cased, so "Owner" and "OWNER" both set the
                        // owner flag, and the lower-cased role is stored.
                        if(jsonArrayMain.getJSONObject(position).getString("occupant_role").toLowerCase().equals("owner"))
                            mainDelegate.bln_isOnwer = true;
                        else
                            mainDelegate.bln_isOnwer = false;

                        mainDelegate.occupant_role = jsonArrayMain.getJSONObject(position).getString("occupant_role").toLowerCase();
                    }
                    if(jsonArrayMain.getJSONObject(position).has("property_unit_layout_category")){
                        // Only a layout category of "residence", in any case, sets the residence
                        // flag; any other value clears it.
                        if(jsonArrayMain.getJSONObject(position).getString("property_unit_layout_category").toLowerCase().equals("residence"))
                            mainDelegate.bln_isResidence = true;
                        else
                            mainDelegate.bln_isResidence = false;
                    }
                    if(jsonArrayMain.getJSONObject(position).has("is_tenanted")){
                        // is_tenanted is read as text, so only "true" in any case counts as
                        // tenanted.
                        if(jsonArrayMain.getJSONObject(position).getString("is_tenanted").toLowerCase().equals("true"))
                            mainDelegate.is_tenanted = true;
                        else
                            mainDelegate.is_tenanted = false;
                    }

                    // Marks the other screens' data as stale so they reload for the new unit.
                    mainDelegate.Refresh_Timeline = true;
                    mainDelegate.Refresh__Visitor = true;
                    mainDelegate.Refresh_Inbox = true;
                    mainDelegate.Refresh_Booking = true;
                    mainDelegate.Refresh_Document = true;
                    mainDelegate.Refresh_Digital = true;
                    mainDelegate.Refresh_Tenant = true;
                    mainDelegate.Refresh_Announcement = true;

                    if(!mainDelegate.bln_ReloadMenu)
                        mainDelegate.bln_ReloadMenu = true;

                    // With notifications enabled, every Readed_ key is cleared and a fresh check
                    // is run with the arguments 20 and 0.
                    if(mainDelegate.Enable_Notification){
                        mainDelegate.function.updateData("Readed_MY_BOOKING", "");
                        mainDelegate.function.updateData("Readed_MY_VISITOR", "");
                        mainDelegate.function.updateData("Readed_ANNOUNCEMENT", "");
                        mainDelegate.function.updateData("Readed_PHONEBOOK", "");
                        mainDelegate.function.updateData("Readed_MY_EFORM", "");
                        mainDelegate.function.updateData("Readed_MY_VP_CHECKLIST_SUBMISSON", "");
                        mainDelegate.function.updateData("Readed_MY_CASES", "");
                        mainDelegate.function.updateData("Readed_MY_PENDING_ADHOC_VISITOR", "");
                        mainDelegate.function.updateData("Readed_EVENT_ALBUM", "");
                        mainDelegate.function.updateData("Readed_MY_PROPERTY", "");
                        mainDelegate.function.updateData("Readed_DOCUMENT", "");
                        mainDelegate.checkNotification_Ignore("check", 20, 0);
                    }

                    // Built in the same "unit,property" form that processData shows for the
                    // current unit. A missing key throws here, and the task then returns null.
                    String temp = jsonObject.getString("unit_number") + "," + jsonObject.getString("property_name");

                    mainDelegate.function.updateData("PHONEBOOK", "");

                    // Called after all flags and stored values above are updated.
                    mainDelegate.switchPropertyUnit();

                    return temp;
                }else{
                    return "HIDE";
                }

            }catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String temp) {
            dismissLoading();
            // On null the picker stays open and the field is unchanged.
            if (temp == null) return;
            if (!temp.equals("HIDE")) {
                // Only a real switch updates the field and clears the cached MY_SOA_SUMMARY.
                // "HIDE" just closes the picker.
                et_Unit.setText(temp);
                mainDelegate.function.updateData("MY_SOA_SUMMARY", "");
            }
            if(rl_unit_picker.getVisibility()==View.VISIBLE)
                rl_unit_picker.setVisibility(View.GONE);
        }
    }
    
}
