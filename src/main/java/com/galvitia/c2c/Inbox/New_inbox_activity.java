/*
 * Screen for composing a new inbox message. It loads lookup and inbox reference data from the
 * app's stored values, or from the server when nothing is stored, and fills the From, To,
 * sub-recipient, category and priority pickers. It then sends the message, with an optional photo.
 * Control starts in onCreate, which runs init and then processLookUp. Server replies come back
 * through onTaskDone, which stores them and re-enters processLookUp or processData. Each picker
 * choice writes a label into a TextView and an ID into fields such as strFrom_ID, strTo_ID, strKey
 * and strCategoryID, which compossInbox reads once Send passes its checks.
 */
package com.galvitia.c2c.Inbox;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for every tappable view and as the ZRService callback, so every
 * network reply arrives in onTaskDone or onError and is told apart by its task string, which is
 * the request path taken from htAppInfo.
 */
public class New_inbox_activity extends AppCompatActivity implements View.OnClickListener, ZRService.OnTaskDoneListener {

    /**
     * Application object cast from getApplication(). It supplies the token, the base link, fonts,
     * the key-value store reached through function, and the image helpers.
     */
    private AppDelegate mainDelegate;
    /**
     * Full-screen loading overlay toggled by showLoading and dismissLoading. init gives it this
     * activity as click listener, and onClick has no case for its id, so taps on it are taken but
     * do nothing.
     */
    private RelativeLayout rl_Loading;
    private LinearLayout ll_noInternet;
    private TextView tv_Title, tv_cFrom, tv_cTo, tv_cCategory, tv_cSubject, tv_cPriority, tv_cMessage;
    private TextView tv_From, tv_To, tv_To2, tv_Category, tv_Priority;
    private ImageView img_Back, img_Attach;
    private EditText et_Subject, et_Message;
    private Button btn_Send;

    /**
     * Raw INBOX reply read from the store by processData. The tv_To callback parses it again each
     * time a type is picked, and it stays empty when nothing is stored.
     */
    private String strInbox = "";
    /**
     * True once a camera or gallery image is loaded into bitmap. It decides whether selectImage
     * offers Remove Photo and whether compossInbox uploads the bitmap.
     */
    private boolean bln_Photo = false;
    /**
     * arrayFromID and arrayFrom are filled side by side from myproperties. The From picker maps
     * the tapped row index back to an ID through them.
     */
    private ArrayList<String> arrayFromID = null;
    private ArrayList<String> arrayFrom = null;
    /**
     * Keys and labels of the top-level recipient types, filled side by side from the INBOX types
     * array. A label is shown in the To picker, and the key at the same index is sent as type.
     */
    private ArrayList<String> arrayToKey = null;
    private ArrayList<String> arrayTo = null;
    /**
     * Sub-recipients of the chosen To type, as labels and property_unit_id values. They are
     * rebuilt on every To choice and start out empty.
     */
    private ArrayList<String> arrayTo2 = null;
    private ArrayList<String> arrayTo2ID = null;
    /**
     * Category IDs and names gathered from every sub of the chosen To type, and read by the
     * Category picker by index.
     */
    private ArrayList<String> arrayCategoryID = null;
    private ArrayList<String> arrayCategory = null;
    /**
     * Priority labels from the LOOKUP reply. The chosen label itself, not an ID, is what
     * compossInbox sends.
     */
    private ArrayList<String> arrayPriority = null;
    /**
     * Key of the chosen To type, posted as the type field.
     */
    private String strKey = "";
    /**
     * property_unit_id of the chosen sub-recipient, posted as property_unit_id. It is reset to
     * empty whenever a new To type is picked.
     */
    private String strTo_ID = "";
    /**
     * Sender unit ID, posted as from_property_unit_id. It is set by a single-property preselect,
     * by CURRENT_PROPERTY, or by the From picker, and the last of these to run wins.
     */
    private String strFrom_ID = "";
    /**
     * Chosen category ID. compossInbox sends it only when the category label is not "-".
     */
    private String strCategoryID = "";

    private String picturePath= "";
    /**
     * Image uploaded with the message when bln_Photo is true. It is replaced by each camera or
     * gallery result and cleared by Remove Photo.
     */
    private Bitmap bitmap = null;
    /**
     * REQUEST_CAMERA and SELECT_FILE are matched in onActivityResult. The permission code below is
     * matched in onRequestPermissionsResult.
     */
    private int REQUEST_CAMERA = 1;
    private int SELECT_FILE = 2;
    private int PERMISSION_REQUEST_CODE_CAMERA = 10;
    private int PERMISSION_REQUEST_CODE_STORAGE = 20;
    /**
     * Directory of the camera output file; strName holds its file name. startCamera also stores
     * both under TMP_FILEPATH and TMP_NAME, so onActivityResult can read them back when the fields
     * are empty again, as they are in a newly created instance.
     */
    private String FILE_PATH = "";
    private String strName = "";
    private String photopath = "";
    /**
     * Content URI built by FileProvider and handed to the camera app as EXTRA_OUTPUT.
     */
    private Uri imageUri;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init, because init finds every view by id.
        setContentView(R.layout.new_inbox_activity);

        mainDelegate = (AppDelegate) getApplication();
        // Registers this screen as the delegate's current activity before any request starts.
        mainDelegate.activity = this;
        init();
    }

    /**
     * Creates the lists, binds the views, applies fonts and listeners, and calls processLookUp
     * last, so every view that loading touches is already bound.
     */
    private void init() {
        arrayFromID = new ArrayList<>();
        arrayFrom = new ArrayList<>();
        arrayToKey = new ArrayList<>();
        arrayTo = new ArrayList<>();
        arrayTo2ID = new ArrayList<>();
        arrayTo2 = new ArrayList<>();
        arrayCategoryID = new ArrayList<>();
        arrayCategory = new ArrayList<>();
        arrayPriority = new ArrayList<>();

        rl_Loading = (RelativeLayout) findViewById(R.id.rl_Loading);
        rl_Loading.setOnClickListener(this);

        img_Back = (ImageView) findViewById(R.id.img_Back);
        // The back icon is swapped for a darker drawable unless the delegate's APP value equals
        // the one constant tested here.
        if(!mainDelegate.APP.equals("COMMUDESK")){
            img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
        }
        img_Back.setOnClickListener(this);

        img_Attach = (ImageView) findViewById(R.id.img_Attach);
        img_Attach.setOnClickListener(this);

        tv_Title = (TextView) findViewById(R.id.tv_Title);
        tv_cFrom = (TextView) findViewById(R.id.tv_cFrom);
        tv_From = (TextView) findViewById(R.id.tv_From);

        tv_cTo = (TextView) findViewById(R.id.tv_cTo);
        tv_To = (TextView) findViewById(R.id.tv_To);
        tv_To2 = (TextView) findViewById(R.id.tv_To2);

        tv_cCategory = (TextView) findViewById(R.id.tv_cCategory);
        tv_Category = (TextView) findViewById(R.id.tv_Category);

        tv_cSubject = (TextView) findViewById(R.id.tv_cSubject);
        tv_cPriority = (TextView) findViewById(R.id.tv_cPriority);
        tv_cMessage = (TextView) findViewById(R.id.tv_cMessage);

        et_Subject = (EditText) findViewById(R.id.et_Subject);
        tv_Priority = (TextView) findViewById(R.id.tv_Priority);
        et_Message = (EditText) findViewById(R.id.et_Message);

        btn_Send = (Button) findViewById(R.id.btn_Send);
        btn_Send.setOnClickListener(this);

        // The title gets the semibold face and every other label, field and button gets the
        // regular face, all supplied by the delegate.
        tv_Title.setTypeface(mainDelegate.getSemibold());
        tv_cFrom.setTypeface(mainDelegate.getRegular());
        tv_From.setTypeface(mainDelegate.getRegular());

        tv_cTo.setTypeface(mainDelegate.getRegular());
        tv_To.setTypeface(mainDelegate.getRegular());
        tv_To2.setTypeface(mainDelegate.getRegular());

        tv_cCategory.setTypeface(mainDelegate.getRegular());
        tv_Category.setTypeface(mainDelegate.getRegular());

        tv_cSubject.setTypeface(mainDelegate.getRegular());
        tv_cPriority.setTypeface(mainDelegate.getRegular());
        tv_cMessage.setTypeface(mainDelegate.getRegular());

        et_Subject.setTypeface(mainDelegate.getRegular());
        tv_Priority.setTypeface(mainDelegate.getRegular());

        et_Message.setTypeface(mainDelegate.getRegular());

        btn_Send.setTypeface(mainDelegate.getRegular());

        // The pickers are plain TextViews made clickable; each one opens a list dialog in onClick.
        tv_From.setOnClickListener(this);
        tv_To.setOnClickListener(this);
        tv_To2.setOnClickListener(this);
        tv_Category.setOnClickListener(this);
        tv_Priority.setOnClickListener(this);

        processLookUp();
    }

    /**
     * Loads data in two stages. With no stored LOOKUP reply it shows the overlay, requests one and
     * stops; onTaskDone calls back in after storing a successful reply. With one stored, it fills
     * arrayPriority and then either requests INBOX or goes straight to processData. Parse errors
     * are only printed, leaving the pickers empty.
     */
    private void processLookUp(){
        JSONObject jsonObject;
        try{
            String strLookUp = mainDelegate.function.getData("LOOKUP");
            if(strLookUp.equals("")){
                showLoading();
               requestLookup();
            }else{
                // The list is recreated rather than appended to, so a second pass after a new
                // LOOKUP reply does not repeat priorities.
                arrayPriority = new ArrayList<>();
                jsonObject = new JSONObject(strLookUp);
                if(jsonObject.has("Data")){
                    // Data is rebuilt from its string form, so it must be a JSON object; if it is
                    // an array or plain string, the constructor throws and the catch takes it.
                    jsonObject = new JSONObject(jsonObject.get("Data").toString());
                    if(jsonObject.has("priority_level")){
                        JSONArray jsonArray = new JSONArray(jsonObject.get("priority_level").toString());
                        if(jsonArray.length() > 0){
                            for(int i = 0; i < jsonArray.length(); i++){
                                // Example: priority_level ["Low","High"] gives arrayPriority [Low,
                                // High], in the order the Priority picker lists them.
                                arrayPriority.add(jsonArray.getString(i).toString());
                            }
                        }
                    }
                }
                // The pickers come from the cached INBOX reply, which the paged inbox list never fetches.
                if(mainDelegate.function.getData("INBOX").equals("")){
                    // The overlay stays up until onTaskDone hides it. The INBOX reply then runs
                    // processData from there.
                    showLoading();
                    // Only api_token is posted. The INBOX path from htAppInfo also serves as the
                    // task string that onTaskDone compares against.
                    JSONObject postData = new JSONObject();
                    postData.put("api_token", mainDelegate.TOKEN);
                    new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("INBOX").toString(), postData, this).execute();
                }else{
                    processData();
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Fills the From and To pickers from the stored INBOX reply. If a CURRENT_PROPERTY value is
     * stored, its first entry then overrides the From label and ID. It is called from
     * processLookUp and after every INBOX reply, whether or not that reply was stored.
     */
    private void processData(){
        JSONObject jsonObject;
        strInbox = mainDelegate.function.getData("INBOX");
        // With nothing stored, INBOX parsing is skipped but the CURRENT_PROPERTY step below still
        // runs.
        if(!strInbox.equals("")) {
            try{
                jsonObject = new JSONObject(strInbox);
                if(jsonObject.has("Data")){
                    jsonObject = new JSONObject(jsonObject.get("Data").toString());
                    if(jsonObject.has("myproperties")){
                        JSONArray jsonArray = new JSONArray(jsonObject.get("myproperties").toString());
                        if(jsonArray.length() > 0){
                            // The From lists are cleared only when myproperties has entries, so an
                            // empty array keeps whatever was loaded before.
                            if (arrayFromID != null){
                                arrayFromID.clear();
                            }
                            if(arrayFrom != null){
                                arrayFrom.clear();
                            }
                            for(int i = 0; i < jsonArray.length(); i++){
                                JSONObject jsonItem = new JSONObject(jsonArray.getJSONObject(i).toString());
                                if(jsonItem.has("property_unit_id")){
                                    // Empty values are skipped field by field, so the ID and label
                                    // lists stay aligned by index only while every item has both
                                    // fields non-empty.
                                    if(jsonItem.get("property_unit_id").toString().length() > 0) {
                                        arrayFromID.add(jsonItem.get("property_unit_id").toString());
                                    }
                                }
                                if(jsonItem.has("unit_number")){
                                    if(jsonItem.get("unit_number").toString().length() > 0) {
                                        arrayFrom.add(jsonItem.get("unit_number").toString());
                                    }
                                }
                            }
                            // With exactly one property it is preselected: one unit "12-A" sets
                            // tv_From to "12-A" and strFrom_ID to its ID. With two or more, the
                            // user must pick.
                            if(arrayFrom.size() == 1){
                                strFrom_ID = arrayFromID.get(0).toString();
                                tv_From.setText(arrayFrom.get(0).toString());
                            }
                        }
                    }
                    // types holds the top-level recipient groups. Each value is also the text the
                    // tv_To callback matches to find that group's sub array.
                    if(jsonObject.has("types")){
                        JSONArray jsonArray = new JSONArray(jsonObject.get("types").toString());
                        if(arrayTo != null){
                            arrayTo.clear();
                        }
                        if(jsonArray.length() > 0){
                            for(int i = 0; i < jsonArray.length(); i++){
                                JSONObject jsonItem = new JSONObject(jsonArray.getJSONObject(i).toString());
                                if(jsonItem.has("key")){
                                    if(jsonItem.get("key").toString().length() > 0) {
                                        arrayToKey.add(jsonItem.get("key").toString());
                                    }
                                }
                                if(jsonItem.has("value")){
                                    if(jsonItem.get("value").toString().length() > 0) {
                                        arrayTo.add(jsonItem.get("value").toString());
                                    }
                                }
                            }
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // CURRENT_PROPERTY is parsed as a JSON array, and only its first element is read. That
        // element replaces any From choice made above.
        String strCurrentData = mainDelegate.function.getData("CURRENT_PROPERTY");
        if(!strCurrentData.equals("")){
            try{
                JSONArray jsonArray = new JSONArray(strCurrentData);
                if(jsonArray.length() > 0){
                    jsonObject = new JSONObject(jsonArray.getJSONObject(0).toString());
                    String strUnitNo = "";
                    if(jsonObject.has("property_unit_id")){
                        // Without property_unit_id, strFrom_ID keeps the value set earlier while
                        // the label still changes.
                        strFrom_ID = jsonObject.get("property_unit_id").toString();
                    }
                    String strProperty = "";
                    if(jsonObject.has("property_name")){
                        strProperty = jsonObject.get("property_name").toString();
                    }
                    if(jsonObject.has("unit_number")){
                        strUnitNo = jsonObject.get("unit_number").toString();
                        // Example: property_name "Tower A" and unit_number "12-3" give "Tower A ,
                        // 12-3". Without unit_number the label is just the property name; without
                        // property_name it starts with " , ".
                        strProperty += " , "+strUnitNo;
                    }
                    tv_From.setText(strProperty);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Single dispatcher for every registered view, keyed by view id. Each picker case opens a
     * MaterialDialog list when its list has entries and writes "-" into its label when the list is
     * empty.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_Send:
                // Connectivity is checked first. When offline, noConnection handles the tap and no
                // field checks run.
                if(mainDelegate.function.isConnect(this)){
                    // Fields are checked in screen order and only the first empty one is reported.
                    // A "-" written by an empty picker has length 1, so it passes these checks.
                    if(tv_From.getText().toString().length() == 0){
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                        builder.setTitle("Alert");
                        builder.setMessage("From empty");
                        builder.setCancelable(false);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).show();
                    }else if (tv_To.getText().toString().length() == 0){
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                        builder.setTitle("Alert");
                        builder.setMessage("To empty");
                        builder.setCancelable(false);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).show();
                    }else if (tv_To2.getText().toString().length() == 0){
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                        builder.setTitle("Alert");
                        builder.setMessage("To empty");
                        builder.setCancelable(false);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).show();
                    }else if (et_Subject.getText().toString().length() == 0){
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                        builder.setTitle("Alert");
                        builder.setMessage("Subject empty");
                        builder.setCancelable(false);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).show();
                    }else if (et_Message.getText().toString().length() == 0){
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                        builder.setTitle("Alert");
                        builder.setMessage("Message empty");
                        builder.setCancelable(false);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).show();
                    }else{
                        // The overlay is shown before sending; onTaskDone or onError hides it when
                        // the reply comes back.
                        showLoading();
                        compossInbox();
                    }
                }else{
                    mainDelegate.function.noConnection(this, 2);
                }
                break;
            case R.id.img_Attach:
                selectImage();
                break;
            case R.id.img_Back:
                Exit_Activity();
                break;

            case R.id.tv_Category:
                // Categories exist only after a To type is picked, since only the tv_To callback
                // fills them.
                if(arrayCategory != null){
                    if(arrayCategory.size() > 0){
                        new MaterialDialog.Builder(this)
                                .title("Category")
                                .items(arrayCategory)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        // which is the row index in the shown list and indexes the
                                        // parallel ID list directly.
                                        strCategoryID = arrayCategoryID.get(which).toString();
                                        tv_Category.setText(text);
                                    }
                                }).show();
                    }else{
                        tv_Category.setText("-");
                    }
                }
                break;
            case R.id.tv_From:
                if(arrayFrom != null){
                    if(arrayFrom.size() > 0){
                        new MaterialDialog.Builder(this)
                                .title("From")
                                .items(arrayFrom)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        strFrom_ID = arrayFromID.get(which).toString();
                                        tv_From.setText(text);
                                    }
                                }).show();
                    }else{
                        tv_From.setText("-");
                    }
                }
                break;
            case R.id.tv_Priority:
                // Unlike the other pickers, a null list here also sets "-".
                if(arrayPriority != null){
                    if(arrayPriority.size() > 0){
                        new MaterialDialog.Builder(this)
                                .title("Priority")
                                .items(arrayPriority)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        // Only the label is kept; compossInbox posts this text as
                                        // priority.
                                        tv_Priority.setText(text);
                                    }
                                }).show();
                    }else{
                        tv_Priority.setText("-");
                    }
                }else{
                    tv_Priority.setText("-");
                }
                break;
            case R.id.tv_To:
                if(arrayTo != null){
                    if(arrayTo.size() > 0){
                        new MaterialDialog.Builder(this)
                                .title("To")
                                .items(arrayTo)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        // A new type resets the sub-recipient and category, both
                                        // labels and IDs, because they belonged to the previous
                                        // type.
                                        strKey = arrayToKey.get(which).toString();
                                        tv_To.setText(text);
                                        tv_To2.setText("");
                                        tv_Category.setText("");
                                        strTo_ID = "";
                                        strCategoryID = "";

                                        JSONObject jsonObject;
                                        try{
                                            // The overlay shown here is hidden at the last pass
                                            // of the sub loop below, and again after parsing ends
                                            // in every case.
                                            showLoading();
                                            if(arrayTo2ID != null) {
                                                arrayTo2ID.clear();
                                            }
                                            if(arrayTo2 != null){
                                                arrayTo2.clear();
                                            }
                                            if(arrayCategoryID != null){
                                                arrayCategoryID.clear();
                                            }
                                            if(arrayCategory != null){
                                                arrayCategory.clear();
                                            }

                                            // Each type's value is compared with the tapped text.
                                            // The first match's sub array fills the To2 and
                                            // category lists, and the outer loop stops there.
                                            if(!strInbox.equals("")){
                                                jsonObject = new JSONObject(strInbox);
                                                if(jsonObject.has("Data")){
                                                    jsonObject = new JSONObject(jsonObject.get("Data").toString());
                                                    if(jsonObject.has("types")){
                                                        JSONObject jsonObject_types;
                                                        JSONArray jsonArray_types = new JSONArray(jsonObject.get("types").toString());
                                                        if(jsonArray_types.length() > 0){
                                                            for(int i = 0; i < jsonArray_types.length(); i++){
                                                                jsonObject_types = new JSONObject(jsonArray_types.getJSONObject(i).toString());
                                                                if(jsonObject_types.has("value") && jsonObject_types.get("value").toString().length() > 0){
                                                                    if(jsonObject_types.get("value").toString().equals(text)){
                                                                        if(jsonObject_types.has("sub")){
                                                                            JSONObject jsonObject_subs;
                                                                            JSONArray jsonArray_subs = new JSONArray(jsonObject_types.get("sub").toString());
                                                                            if(jsonArray_subs.length() > 0){
                                                                                for(int j = 0; j < jsonArray_subs.length(); j++){
                                                                                    jsonObject_subs = new JSONObject(jsonArray_subs.getJSONObject(j).toString());
                                                                                    if(jsonObject_subs.has("property_unit_id") && jsonObject_subs.get("property_unit_id").toString().length() > 0){
                                                                                        arrayTo2ID.add(jsonObject_subs.get("property_unit_id").toString());
                                                                                    }
                                                                                    // Label example: unit_number "5-2" and property_name
                                                                                    // "Block B" give "5-2 (Block B)". A sub missing
                                                                                    // either field gets no label, while its ID can still
                                                                                    // be added.
                                                                                    if(jsonObject_subs.has("property_name") && jsonObject_subs.has("unit_number") && jsonObject_subs.get("property_name").toString().length() > 0 && jsonObject_subs.get("unit_number").toString().length() > 0){
                                                                                        arrayTo2.add(jsonObject_subs.get("unit_number").toString()+ " ("+jsonObject_subs.get("property_name").toString()+")");
                                                                                    }
                                                                                    // Categories from every sub are added to one list,
                                                                                    // so two subs with three categories each give six
                                                                                    // rows in the Category picker.
                                                                                    if(jsonObject_subs.has("category")){
                                                                                        JSONObject jsonObject_category;
                                                                                        JSONArray jsonArray_category = new JSONArray(jsonObject_subs.get("category").toString());
                                                                                        if(jsonArray_category.length() > 0){
                                                                                            for(int k = 0; k < jsonArray_category.length(); k++){
                                                                                            jsonObject_category = new JSONObject(jsonArray_category.getJSONObject(k).toString());
                                                                                            if(jsonObject_category.has("category_id")){
                                                                                                arrayCategoryID.add(jsonObject_category.get("category_id").toString());
                                                                                            }
                                                                                            if(jsonObject_category.has("category_name")){
                                                                                                arrayCategory.add(jsonObject_category.get("category_name").toString());
                                                                                            }
                                                                                            }
                                                                                        }else{
                                                                                            // An empty category array in any sub clears
                                                                                            // everything gathered so far, including earlier
                                                                                            // subs' categories, and sets the label to "-".
                                                                                            arrayCategoryID.clear();
                                                                                            arrayCategory.clear();
                                                                                            tv_Category.setText("-");
                                                                                        }
                                                                                    }

                                                                                    // On the last sub, a single gathered category is
                                                                                    // preselected: one "Plumbing" entry sets tv_Category
                                                                                    // and strCategoryID without opening the picker.
                                                                                    if(j == jsonArray_subs.length() - 1){
                                                                                        if(arrayCategory != null){
                                                                                            if(arrayCategory.size() == 1){
                                                                                                strCategoryID = arrayCategoryID.get(0).toString();
                                                                                                tv_Category.setText(arrayCategory.get(0).toString());
                                                                                            }

                                                                                        }
                                                                                        dismissLoading();
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }

                                            }

                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                        dismissLoading();
                                    }
                                }).show();
                    }else{
                        // No types were loaded, so the label is set to "-" and no sub-recipient
                        // list is built.
                        tv_To.setText("-");
                    }
                }
                break;
            case R.id.tv_To2:
                if(arrayTo2 != null){
                    if(arrayTo2.size() > 0){
                        new MaterialDialog.Builder(this)
                                .title("To")
                                .items(arrayTo2)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        tv_To2.setText(text);
                                        // This ID becomes property_unit_id in the send request.
                                        strTo_ID = arrayTo2ID.get(which).toString();
                                    }
                                }).show();
                    }else{
                        tv_To2.setText("-");
                    }
                }
                break;
        }
    }

    /**
     * Builds the send body from the stored IDs and the visible labels and posts it to the
     * COMPOSS_INBOX path. onTaskDone reads the reply. It is only called from Send after every
     * field check passes.
     */
    private void compossInbox(){
        try{
            JSONObject postData = new JSONObject();
            postData.put("api_token", mainDelegate.TOKEN);
            postData.put("property_unit_id", strTo_ID);
            postData.put("from_property_unit_id", strFrom_ID);
            // When the label is "-", which happens after a sub had an empty category array or the
            // picker had no entries, an empty category is sent in place of strCategoryID.
            if(tv_Category.getText().toString().equals("-")){
                postData.put("category", "");
            }else{
                postData.put("category", strCategoryID);
            }
            // Priority is sent as the label text shown, not as an ID.
            postData.put("priority", tv_Priority.getText().toString());
            postData.put("type", strKey);
            postData.put("subject", et_Subject.getText().toString());
            postData.put("message", et_Message.getText().toString());


            // With a photo, the bitmap and 50000 go to a different ZRService constructor. Both
            // variants use the same path and the same listener.
            if(bln_Photo){
                ZRService Service = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("COMPOSS_INBOX").toString(), postData, bitmap, 50000, this);
                Service.execute();
            }else{
                ZRService Service = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("COMPOSS_INBOX").toString(), postData, this);
                Service.execute();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts an empty body, with no api_token, to the LOOKUP path. On success onTaskDone stores the
     * reply and calls processLookUp again.
     */
    private void requestLookup(){
        try{
            JSONObject postData = new JSONObject();
            ZRService Service = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("LOOKUP").toString(), postData, this);
            Service.execute();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * A back key press goes to Exit_Activity so the slide-out animation plays. Other keys return
     * false and are not passed on to the superclass handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            Exit_Activity();
            return true;
        }
        return false;
    }

    /**
     * finish comes first, and overridePendingTransition then sets the slide-right animation for
     * this exit.
     */
    private void Exit_Activity() {
        finish();
        overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The no-internet view is looked up on every resume.
        ll_noInternet = (LinearLayout) findViewById(R.id.ll_noInternet);

        // Clears the delegate's bln_dunkill flag, which selectImage sets before the camera or
        // gallery opens.
        if (mainDelegate.bln_dunkill) {
            mainDelegate.bln_dunkill = false;
        }
        Log.d("debug_kkh", "New_Inbox_Activity");
    }

    private void showFileChooser() {
        Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "Select Picture"), 982);
    }

    /**
     * Offers Remove Photo only when a photo is attached. Otherwise both menus run the same item
     * handling, matched by item text.
     */
    private void selectImage() {
        if(bln_Photo){
            final CharSequence[] items = {"Remove Photo", "Take Photo", "Choose from Library", "Cancel"};
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            builder.setTitle("Inbox");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {

                    // The flag is set for any item, Cancel included, and onResume clears it again.
                    mainDelegate.bln_dunkill = true;
                    if (items[item].equals("Remove Photo")) {
                        // Clearing both the flag and bitmap makes compossInbox send the request
                        // without a photo. The attach icon goes back to its default drawable.
                        bln_Photo = false;
                        bitmap = null;
                        mainDelegate.function.setImage(New_inbox_activity.this, img_Attach,
                                R.drawable.post_photo_btn_80);
                    }else if (items[item].equals("Take Photo")) {
                        // Without camera permission, the permission is requested and startCamera
                        // runs from onRequestPermissionsResult once it is granted. Otherwise the
                        // camera starts at once.
                        if (ActivityCompat.checkSelfPermission(New_inbox_activity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(New_inbox_activity.this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE_CAMERA);
                        } else {
                            startCamera();
                        }

                    } else if (items[item].equals("Choose from Library")) {
                        Intent intent = new Intent(
                                Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        // The picked image comes back in onActivityResult under SELECT_FILE.
                        startActivityForResult(
                                Intent.createChooser(intent, "Select Image"),
                                SELECT_FILE);
                    } else if (items[item].equals("PDF")) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("application/pdf");
                        startActivityForResult(intent, 3);
                    } else if (items[item].equals("Cancel")) {
                        dialog.dismiss();
                    }
                }
            });
            builder.show();
        }else{
            final CharSequence[] items = {"Take Photo", "Choose from Library", "Cancel"};
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            builder.setTitle("Inbox");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {

                    mainDelegate.bln_dunkill = true;
                    if (items[item].equals("Take Photo")) {
                        if (ActivityCompat.checkSelfPermission(New_inbox_activity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(New_inbox_activity.this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE_CAMERA);
                        } else {
                            startCamera();
                        }

                    } else if (items[item].equals("Choose from Library")) {
                        Intent intent = new Intent(
                                Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        startActivityForResult(
                                Intent.createChooser(intent, "Select Image"),
                                SELECT_FILE);
                    } else if (items[item].equals("PDF")) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("application/pdf");
                        startActivityForResult(intent, 3);
                    } else if (items[item].equals("Cancel")) {
                        dialog.dismiss();
                    }
                }
            });
            builder.show();
        }
    }


    /**
     * A camera result is handled only with RESULT_OK on KitKat or newer. A gallery result needs
     * RESULT_OK, a non-null Intent and a data Uri. Any other request code or result is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // When getPickImageResultUri returns a Uri, the full photo at FILE_PATH and
                // strName is loaded by handleImage. Otherwise the small bitmap in the Intent's
                // "data" extra is used.
                Uri returnUri = mainDelegate.getPickImageResultUri(data);
                if (returnUri != null) {
                    try {
                        // When the fields are empty, the path and name are restored from the
                        // store, where startCamera saved them.
                        if (FILE_PATH.equals("")) {
                            FILE_PATH = mainDelegate.function.getData("TMP_FILEPATH");
                            strName = mainDelegate.function.getData("TMP_NAME");
                        }

                        bitmap = mainDelegate.handleImage(FILE_PATH, strName, img_Attach);
                        bln_Photo = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // A null Intent or missing extras throws here, and the catch leaves no new
                        // photo set.
                        bitmap = (Bitmap) data.getExtras().get("data");
                        img_Attach.setImageBitmap(bitmap);
                        bln_Photo = true;
                    } catch (Exception E) {

                        E.printStackTrace();
                    }
                }
            }
        } else if (requestCode == SELECT_FILE) {
            if (resultCode == RESULT_OK && data != null) {
                if (data.getData() != null) {
                    try {
                        Uri ImageUri = data.getData();
                        // The full bitmap is decoded first. The DATA column query only supplies a
                        // file path for the orientation lookup, and filename stays null when the
                        // column is missing or the cursor is empty.
                        bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), ImageUri);
                        String[] filePath = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getContentResolver().query(ImageUri, filePath, null, null, null);
                        String filename = null;
                        if (cursor != null) {
                            try {
                                int columnIndex = cursor.getColumnIndex(filePath[0]);
                                if (cursor.moveToFirst() && columnIndex >= 0) {
                                    filename = cursor.getString(columnIndex);
                                }
                            } finally {
                                // Closed in finally, so the cursor is released even if reading the
                                // column throws.
                                cursor.close();
                            }
                        }

                        // Orientation is computed from the Uri and the optional file path, then
                        // used when resizing the upload bitmap below.
                        int orientation = mainDelegate.getCameraPhotoOrientation(New_inbox_activity.this, ImageUri, filename);
                        picturePath= ImageUri.toString();
                        // Preview downscale factor, larger for bigger images
                        float big = 1.2f;
                        // Example: a 4500x3000 image fails the 5000 test and passes the 4000 test,
                        // so big is 1.6 and the preview is resized to 2813x1875. Images no larger
                        // than 1000 on both sides keep 1.2.
                        if(bitmap.getWidth() > 5000 || bitmap.getHeight() > 5000){
                            big = 2f;
                        }else if(bitmap.getWidth() > 4000 || bitmap.getHeight() > 4000){
                            big = 1.6f;
                        }else if(bitmap.getWidth() > 3000 || bitmap.getHeight() > 3000){
                            big = 1.5f;
                        }else if(bitmap.getWidth() > 2000 || bitmap.getHeight() > 2000){
                            big = 1.4f;
                        }else if(bitmap.getWidth() > 1000 || bitmap.getHeight() > 1000){
                            big = 1.3f;
                        }
                        float w = bitmap.getWidth() / big;
                        float h = bitmap.getHeight() / big;

                        // Picasso decodes the preview again from the Uri, separately from the
                        // bitmap that is uploaded.
                        PicassoCache.getPicassoInstance(New_inbox_activity.this).load(ImageUri)
                                .resize(Math.round(w), Math.round(h))
                                .placeholder(R.drawable.placeholder).into(img_Attach);

                        // The upload bitmap is passed at its own size along with the orientation,
                        // and the returned bitmap replaces it.
                        bitmap = mainDelegate.choose_ResizeBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), orientation);
                        // bln_Photo is set only if every step above succeeds.
                        bln_Photo = true;

                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
            }
        }

    }


    /**
     * Only the camera request code is handled. A denial or empty result does nothing, so the user
     * must tap Take Photo again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            }
        }
    }

    /**
     * Creates the app's external Pictures directory, names the file from the current time to the
     * minute, and stores the path and name both in fields and in the store. It then launches the
     * camera with a FileProvider Uri as output. Two photos taken in the same minute get the same
     * name.
     */
    private void startCamera() {
        try {
            File dirr = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath());
            dirr.mkdirs();
            File file = dirr;
            FILE_PATH = file.getAbsolutePath();

            String dateString9 = mainDelegate.function.getCurrentDate("yyyyMMdd_HHmm");
            strName = dateString9 + ".jpg";
            photopath = strName;
            mainDelegate.function.updateData("TMP_FILEPATH", FILE_PATH);
            mainDelegate.function.updateData("TMP_NAME", strName);
            // The authority string must match a FileProvider declared for the app. Otherwise
            // getUriForFile throws, and the catch below only prints it.
            imageUri = FileProvider.getUriForFile(this,"com.galvitia.skyworld.provider", new File(FILE_PATH, strName));

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

            // resolveActivity returns null when no app handles image capture, and then nothing is
            // launched.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, REQUEST_CAMERA);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the overlay first, then handles the reply. A noprocess key is ignored and an error key
     * is shown as an alert. Otherwise session errors in AppData are checked before the reply is
     * routed by its task string.
     */
    @Override
    public void onTaskDone(String task, String result) {
        JSONObject jsonObject;
        dismissLoading();

        try{
            jsonObject = new JSONObject(result.toString());
            if(jsonObject.has("noprocess")){

            }else if(jsonObject.has("error")){
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                builder.setTitle("Alert");
                builder.setCancelable(false);
                builder.setMessage(jsonObject.get("error").toString());
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).show();
            }else{
                // Replies without a top-level Data key, and without noprocess or error, are
                // dropped without any message.
                if(jsonObject.has("Data")){
                    jsonObject = new JSONObject(result);
                    if(jsonObject.has("AppData")){
                        jsonObject = new JSONObject(jsonObject.getString("AppData"));
                        if(jsonObject.has("error_code") && jsonObject.get("error_code").toString().length() > 0){
                            // These codes clear the stored login and stop processing. The logout
                            // dialog shows the first entry of the AppData "message", falling back
                            // to the session-expired text when it is missing or empty.
                            if(jsonObject.get("error_code").toString().equals("22") || jsonObject.get("error_code").toString().equals("401") || jsonObject.get("error_code").toString().equals("21")){
                                mainDelegate.function.updateData("CCP_LOGIN", "");
                                String strMessage = "";
                                if(jsonObject.has("message")){
                                    JSONArray callArray = new JSONArray(jsonObject.get("message").toString());
                                    if(callArray.length() > 0){
                                        strMessage = callArray.get(0).toString();
                                    }
                                }
                                if(strMessage.equals("")){
                                    strMessage = getString(R.string.Session_Expired);
                                }

                                mainDelegate.alertDialog1(this, "Alert", strMessage, "OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        mainDelegate.processLogout(null, New_inbox_activity.this);
                                    }
                                });

                                return;
                            }
                        }
                    }

                    if(task.equals(mainDelegate.function.htAppInfo.get("COMPOSS_INBOX").toString())){
                        jsonObject = new JSONObject(result);
                        if(jsonObject.has("AppData")){
                            jsonObject = new JSONObject(jsonObject.get("AppData").toString());
                            if(jsonObject.has("status")){
                                if(jsonObject.get("status").toString().equals("success")){
                                    // The delegate's bln_CompossInbox flag is set on success, and
                                    // Exit_Activity runs only when OK is tapped.
                                    mainDelegate.bln_CompossInbox = true;
                                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                                    builder.setTitle("Alert");
                                    builder.setMessage("Message sent.");
                                    builder.setCancelable(false);
                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Exit_Activity();
                                            dialog.dismiss();
                                        }
                                    }).show();
                                }else{
                                    // On failure, the first message entry is shown. An empty array
                                    // shows an empty alert, and a missing message key shows
                                    // nothing.
                                    if(jsonObject.has("message")){
                                        JSONArray callArray = new JSONArray(jsonObject.get("message").toString());
                                        if(callArray.length() > 0){
                                            mainDelegate.alertDialog(this, callArray.get(0).toString());
                                        }else{
                                            mainDelegate.alertDialog(this, "");
                                        }
                                    }
                                }
                            }
                        }
                    }else if(task.equals(mainDelegate.function.htAppInfo.get("INBOX").toString())){
                        // The INBOX reply is stored only when AppData.status is success, but
                        // processData runs either way and reads whatever is stored. A reply with
                        // no AppData throws and lands in the catch.
                        if(new JSONObject(new JSONObject(result).get("AppData").toString()).optString("status").equals("success")){
                            mainDelegate.function.updateData("INBOX", result);
                        }
                        processData();
                    }else if(task.equals(mainDelegate.function.htAppInfo.get("LOOKUP").toString())){
                        jsonObject = new JSONObject(result);
                        if(jsonObject.has("AppData")){
                            jsonObject = new JSONObject(jsonObject.get("AppData").toString());
                            if(jsonObject.has("status")){
                                if(jsonObject.get("status").toString().equals("success")){
                                    // The reply must be stored before processLookUp runs, because
                                    // processLookUp reads LOOKUP from the store and would request
                                    // it again if it were still empty.
                                    mainDelegate.function.updateData("LOOKUP", result);
                                    processLookUp();
                                }else{
                                    if(jsonObject.has("message")){
                                        JSONArray callArray = new JSONArray(jsonObject.get("message").toString());
                                        if(callArray.length() > 0){
                                            mainDelegate.alertDialog(this, callArray.get(0).toString());
                                        }else{
                                            mainDelegate.alertDialog(this, "");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            // Any parse failure shows the exception text in an alert.
            e.printStackTrace();
            dismissLoading();
            mainDelegate.alertDialog(this, e.toString());
        }
    }

    @Override
    public void onError(String task, String exception) {
        dismissLoading();
        // The exception string is compared with "500", so a server error status gets its own
        // message resource and every other failure gets the general one.
        if(exception.equals("500")){
            mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR3));
        }else{
            mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR1));
        }
    }

    private void showLoading(){
        // Visibility changes only from GONE, so repeated calls change nothing and an INVISIBLE
        // overlay stays as it is.
        if(rl_Loading.getVisibility() == View.GONE){
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    private void dismissLoading(){
        // The mirror of showLoading: it hides the overlay only when it is VISIBLE, so calling it
        // while the overlay is already hidden does nothing.
        if(rl_Loading.getVisibility() == View.VISIBLE){
            rl_Loading.setVisibility(View.GONE);
        }
    }
}
