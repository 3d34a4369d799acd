/*
 * Shows one inbox conversation and lets the user reply with text and an optional photo, delete the
 * conversation, open PDF attachments and jump to an e-form submission linked from a message. The
 * thread arrives as a JSON string in the launching intent, and processData flattens it into
 * ArrayContent for ContentAdapter to draw. Replies, deletes, polls and e-form lookups go out
 * through ZRService and return in onTaskDone, which dispatches on the request name. While the
 * screen is resumed, a Handler reposts the INBOX runnable every 60 seconds, and each successful
 * INBOX response replaces jsonArray_Details and redraws the list.
 */
package com.galvitia.c2c.Content;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.galvitia.c2c.R;
import com.galvitia.c2c.api.CustomEditText;
import com.galvitia.c2c.api.ViewImage_Activity;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.galvitia.c2c.utils.PicassoCache;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the header, reply, camera, delete and loading views,
 * and its own ZRService callback. Every network reply started from this screen therefore comes
 * back to onTaskDone or onError on this instance, which routes it by comparing the request name
 * with entries of htAppInfo.
 */
public class InboxActivity extends AppCompatActivity implements
        View.OnClickListener, ZRService.OnTaskDoneListener
{

    /**
     * Cast from getApplication() in onCreate. It supplies the api token, the base link, the
     * request names in function.htAppInfo, getData/updateData storage, and the shared flags
     * Refresh_Inbox, bln_CompossInbox and bln_dunkill that this screen sets.
     */
    private AppDelegate mainDelegate = null;
    private ListView list_Inbox = null;
    private RelativeLayout rl_Loading = null;
    private RelativeLayout rl_Top = null;
    private ImageView img_Back = null;
    /**
     * Holds one HashMap per thread entry, with string values under message, attachments,
     * updated_at, name and photo. processData puts every key first with an empty string, so
     * getView can call toString on each value without a null check.
     */
    private ArrayList<HashMap> ArrayContent = null;
    private ContentAdapter mAdadpter = null;
    private RelativeLayout rl_Text = null;
    private CustomEditText et_Message = null;
    private TextView tv_Subject = null;
    private TextView tv_Priority = null;
    /**
     * Conversation id from the INDEX extra. requestDeleteInbox sends this value as message_id,
     * while replies and the poll matching use strMsgID instead.
     */
    private String strID = "";
    private String strSubject = "";
    private String strPriority = "";
    /**
     * processData shows the reply bar rl_Text only when this equals "1" and hides it for any other
     * value, including the empty default.
     */
    private String strReply = "";
    /**
     * Set from the first detail entry that carries a non-empty message_id and kept after that.
     * replyInbox sends it, and both INBOX response handlers pick the message whose id equals it.
     */
    private String strMsgID = "";
    private String picturePath = "";
    /**
     * Thread entries, first parsed from the DETAILS extra and then replaced by the details of the
     * matching message in each successful INBOX response. While it is null, processData leaves the
     * list untouched.
     */
    private JSONArray jsonArray_Details = null;

    private Button btn_Reply = null;
    private ImageView img_Camera = null;
    private ImageView img_Delete = null;

    /**
     * True while et_Message holds at least one non-space character, as decided by the TextWatcher.
     * A reply tap clears it so a second tap sends nothing until the text is edited again.
     */
    private boolean bln_Button = false;
    /**
     * True while a picked or captured image waits in bitmap. A successful reply or the Remove
     * Photo option clears it.
     */
    private boolean bln_Photo = false;
    /**
     * Set when a reply succeeds. The next INBOX response then scrolls the list to the top, sets
     * Refresh_Inbox when the message is found, and clears this flag.
     */
    private boolean bln_Reply = false;

    private Handler handler = null;
    private ProgressDialog pDialog = null;

    /**
     * Image attached to the next reply. replyInbox sends it when bln_Photo is set, and it is
     * recycled and cleared once the reply succeeds.
     */
    private Bitmap bitmap = null;

    private ArrayList<HashMap> Array_Document = null;

    /**
     * Request codes for startActivityForResult. onActivityResult handles REQUEST_CAMERA for the
     * capture intent from startCamera and SELECT_FILE for the gallery picker in selectImage.
     */
    private int REQUEST_CAMERA = 1;
    private int SELECT_FILE = 2;

    /**
     * Passed to requestPermissions for the camera permission. onRequestPermissionsResult starts
     * the camera only when it sees this code and the first grant succeeded.
     */
    private int PERMISSION_REQUEST_CODE_CAMERA = 10;
    private int PERMISSION_REQUEST_CODE_STORAGE = 20;

    /**
     * Both ids come from the first entry of CURRENT_PROPERTY, read by proceessProperty. openEform
     * matches submissions against both, and onPause counts unread messages for the unit id.
     */
    private String property_id 		= "";
    private String property_unit_id    = "";

    /**
     * Holder for a no-connection layout; this class never assigns or reads it.
     */
    private LinearLayout ll_noInternet = null;

    // Handler
    private boolean bln_KillHandler = false;

    // File Download
    private long fileSize;
    /**
     * Written by the download thread in downloadNewPDF. maxSize receives the reported content
     * length, which is -1 when the server sends none, and fileSize counts the bytes written so
     * far.
     */
    private long maxSize;
    /**
     * Folder and file name of the photo the camera writes into. startCamera sets them and also
     * stores them as TMP_FILEPATH and TMP_NAME, so onActivityResult can recover them when this
     * instance starts with them empty.
     */
    private String FILE_PATH = "";
    private String strName = "";

    //Camera
    private Uri imageUri;
    private String photopath = "";
    private boolean bln_ispdf = false;
    /**
     * Submission id parsed from a tapped message link. openEform compares it with each
     * submission's id in the cached MY_EFORM data.
     */
    private String strEFORM_id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inbox_activity);
        mainDelegate = (AppDelegate) getApplication();
        // Points the application object's activity field at this screen before init wires up the
        // views.
        mainDelegate.activity = this;
        // ADJUST_PAN moves the window so the focused reply field stays above the keyboard, without
        // resizing the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        init();
    }


    /**
     * Binds views and listeners, reads the current property, copies the thread data from the
     * intent extras, and then draws it with processData(true), so the thread appears before any
     * network call.
     */
    private void init()
    {
        Intent intent = getIntent();

        ArrayContent = new ArrayList<>();
        Array_Document = new ArrayList<>();

        rl_Loading = (RelativeLayout) findViewById(R.id.rl_Loading);
        rl_Loading.setOnClickListener(this);

        list_Inbox = (ListView) findViewById(R.id.list_Inbox);

        rl_Top = (RelativeLayout) findViewById(R.id.rl_Top);
        rl_Top.setOnClickListener(this);

        img_Back = (ImageView) findViewById(R.id.img_Back);

        // Every APP value except the one compared here swaps in the dark back icon. That value
        // keeps the drawable set by the layout.
        if(!mainDelegate.APP.equals("COMMUDESK"))
        {
            img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
        }

        rl_Text = (RelativeLayout) findViewById(R.id.rl_Text);
        et_Message = (CustomEditText) findViewById(R.id.et_Message);
        tv_Subject = (TextView) findViewById(R.id.tv_Subject);
        tv_Priority = (TextView) findViewById(R.id.tv_Priority);

        btn_Reply = (Button) findViewById(R.id.btn_Reply);
        btn_Reply.setOnClickListener(this);

        img_Camera = (ImageView) findViewById(R.id.img_Camera);
        img_Camera.setOnClickListener(this);

        img_Delete = (ImageView) findViewById(R.id.img_Delete);
        img_Delete.setOnClickListener(this);

        // The property is read before the extras, so property_id and property_unit_id are set even
        // when parsing the extras fails.
        proceessProperty();

        if(intent != null)
        {
            // Each getStringExtra(...).toString() throws NullPointerException when that extra is
            // missing. The catch then leaves that field and every later one at its earlier value.
            // For example, with no DETAILS extra, jsonArray_Details stays null and the first
            // processData draws no rows.
            try{
                if(intent.getExtras() != null)
                {
                    strID = intent.getStringExtra("INDEX").toString();
                    strSubject = intent.getStringExtra("SUBJECT").toString();
                    strPriority = intent.getStringExtra("PRIORITY").toString();
                    strReply = intent.getStringExtra("REPLY").toString();
                    jsonArray_Details = new JSONArray(intent.getStringExtra("DETAILS").toString());

                    // The Refresh extra sets the shared bln_CompossInbox flag, which a successful
                    // delete also sets.
                    if(intent.hasExtra("Refresh"))
                    {
                        mainDelegate.bln_CompossInbox = true;
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        et_Message.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) 
            {
            }
            
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                    int arg3) 
            {
            }
            
            @Override
            public void afterTextChanged(Editable str) 
            {
                // Only spaces are stripped before the length test, so input made of spaces alone
                // counts as empty. "  " gives length 0 and greys the button, while " a " gives 1
                // and enables it. The enabled style is applied only on the change from disabled,
                // tracked by bln_Button; the disabled style is applied on every empty edit.
                if(str.toString().replaceAll(" ", "").toString().length() > 0)
                {
                    if(!bln_Button)
                    {
                        btn_Reply.setTextColor(getApplication().getResources().getColor(R.color.theme_btn_text));
                        btn_Reply.setBackgroundResource(R.drawable.btn_corner);

                        bln_Button = true;
                    }
                }
                else
                {
                    btn_Reply.setTextColor(getApplication().getResources().getColor(R.color.white));
                    btn_Reply.setBackgroundResource(R.drawable.btn_corner_disable);

                    bln_Button = false;

                }
            }
        });

        // Draws the thread from the intent's DETAILS right away and asks for the list to scroll to
        // the top.
        processData(true);
    }

    /**
     * Expects CURRENT_PROPERTY to hold a JSON array string and reads only its first object. An
     * empty string or an empty array leaves both ids empty, and a parse error is printed and
     * swallowed, again leaving the ids as they were.
     */
    private void proceessProperty(){
        try{
            String strData = mainDelegate.function.getData("CURRENT_PROPERTY");
            Log.d("HERE: ", "The message "+mainDelegate.function.getData("CURRENT_PROPERTY") );
            if(!strData.equals("")){
                JSONArray jsonArray = new JSONArray(strData);
                if(jsonArray.length()>0){
                    JSONObject jsonObject = new JSONObject(jsonArray.getJSONObject(0).toString());
                    if(jsonObject.has("property_id")){
                        property_id = jsonObject.get("property_id").toString();
                    }

                    if(jsonObject.has("property_unit_id")){
                        property_unit_id = jsonObject.get("property_unit_id").toString();
                    }
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Sends the delete request only when strID is non-empty and a connection is available. The
     * loading overlay is shown first and cleared by onTaskDone or onError. With an empty strID, a
     * confirmed delete does nothing at all.
     */
    private void deleteInbox(){
        if(strID.equals("") || strID.length()<=0 || strID == null){

        }
        else{
            if(mainDelegate.function.isConnect(InboxActivity.this))
            {
                showLoading();
                requestDeleteInbox();
            }
            else
            {
                mainDelegate.function.noConnection(InboxActivity.this, 2);
            }
        }
    }

    @Override
    public void onClick(View view) 
    {
        switch (view.getId()) 
        {
            // Tapping the header closes the screen the same way the back key does, with the
            // slide-right transition.
            case R.id.rl_Top:

                Exit_Activity();

                break;

            // A reply needs the MSGS_MGMT update permission, a connection, and either non-blank
            // text (bln_Button) or an attached photo (bln_Photo). With neither, the tap only hides
            // the keyboard. Without the permission, nothing here runs, and any message depends on
            // ResidentACLsChecking.
            case R.id.btn_Reply:

                //Check Access Control
                if(mainDelegate.ResidentACLsChecking(this, "MSGS_MGMT", "update"))
                {
                    mainDelegate.function.hideKeyboard(InboxActivity.this);

                    if(mainDelegate.function.isConnect(InboxActivity.this))
                    {
                        if(bln_Button || bln_Photo)
                        {
                            showLoading();

                            replyInbox();

                            // Cleared so another tap does nothing until the text changes again.
                            // The photo flag is cleared once the reply succeeds.
                            bln_Button = false;
                        }
                    }
                    else
                    {
                        mainDelegate.function.noConnection(InboxActivity.this, 2);
                    }
                }
                break;
            
            // Opens the photo chooser. Its options depend on whether a photo is already attached.
            case R.id.img_Camera:

                selectImage();

                break;

            case R.id.img_Delete:

                //Check Access Control
                if(mainDelegate.ResidentACLsChecking(this, "MSGS_MGMT", "delete"))
                {
                    // The confirmation cannot be dismissed by tapping outside it, so only Yes,
                    // which runs deleteInbox, or No closes it.
                    MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(InboxActivity.this);
                    dialog.setTitle("Alert");
                    dialog.setCancelable(false);
                    dialog.setMessage(getString(R.string.delete_inbox));
                    dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            deleteInbox();
                        }
                    });
                    dialog.setNegativeButton("No", null);
                    dialog.show();
                }
                else{
                    // Shown when the MSGS_MGMT delete permission check fails. OK only closes the
                    // alert.
                    mainDelegate.alertDialog1(this, "Alert", getString(R.string.block), "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    /**
     * Takes a Vector whose element 0 is the JSON body and element 1 the request name, and routes
     * it by name like onTaskDone. It closes pDialog rather than the rl_Loading overlay. Because it
     * sets bln_KillHandler, the INBOX runnable stops at its next run until onResume clears the
     * flag again.
     */
    private void processResponse(Vector response)
    {
        Log.v("NETWORKREQUEST: ", response.elementAt(1).toString() + ":::" + response.elementAt(0).toString() + ":::");

        bln_KillHandler = true;

        try
        {
            JSONObject json_Data = new JSONObject(response.elementAt(0).toString());

            // A noprocess key ends handling after closing the dialog. An error key shows its text
            // in an alert. Only bodies with neither key go on to the Data checks.
            if(json_Data.has("noprocess"))
            {
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            }
            else if (json_Data.has("error"))
            {
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(InboxActivity.this);
                dialog.setTitle("Alert");
                dialog.setMessage(json_Data.get("error").toString());
                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
            else
            {
                if(json_Data.has("Data"))
                {
                    //Inbox
                    if(response.elementAt(1).toString().equals(mainDelegate.function.htAppInfo.get("INBOX").toString()))
                    {
                        JSONObject json_Result = new JSONObject(response.elementAt(0).toString());
                        if(json_Result.has("AppData"))
                        {
                            JSONObject json_AppData = new JSONObject(json_Result.get("AppData").toString());
                            if(json_AppData.has("status"))
                            {
                                if(json_AppData.get("status").toString().equals("success"))
                                {
                                    JSONObject json_Data1 = new JSONObject(json_Result.get("Data").toString());
                                    if(json_Data1.has("messages"))
                                    {
                                        JSONArray json_MSG = new JSONArray(json_Data1.get("messages").toString());
                                        if(json_MSG.length() > 0)
                                        {
                                            for(int x = 0; x < json_MSG.length(); x++)
                                            {
                                                JSONObject jsonObject_MSG = new JSONObject(json_MSG.getJSONObject(x).toString());
                                                // Only the message whose id equals strMsgID is used,
                                                // and the loop stops at it whether or not it has
                                                // details. An empty details string clears the
                                                // thread. bln_Reply chooses between a scroll to the
                                                // top with Refresh_Inbox set, after the user's own
                                                // reply, and a quiet redraw for a poll.
                                                if(jsonObject_MSG.has("id") && jsonObject_MSG.get("id").toString().equals(strMsgID))
                                                {
                                                    if(jsonObject_MSG.has("details"))
                                                    {
                                                        if(jsonObject_MSG.get("details").toString().length() > 0)
                                                        {
                                                            jsonArray_Details = new JSONArray(jsonObject_MSG.get("details").toString());

                                                            if(bln_Reply)
                                                            {
                                                                mainDelegate.Refresh_Inbox = true;
                                                                bln_Reply = false;

                                                                processData(true);
                                                            }
                                                            else
                                                            {
                                                                processData(false);
                                                            }

                                                            break;
                                                        }
                                                        else
                                                        {
                                                            jsonArray_Details = new JSONArray();

                                                            if(bln_Reply)
                                                            {
                                                                mainDelegate.Refresh_Inbox = true;
                                                                bln_Reply = false;

                                                                processData(true);
                                                            }
                                                            else
                                                            {
                                                                processData(false);
                                                            }
                                                        }
                                                    }

                                                    break;
                                                }
                                            }
                                        }
                                        else
                                        {
                                            // An empty messages array clears the thread. On this
                                            // path Refresh_Inbox is not set, even after a reply.
                                            jsonArray_Details = new JSONArray();

                                            if(bln_Reply)
                                            {
                                                bln_Reply = false;

                                                processData(true);
                                            }
                                            else
                                            {
                                                processData(false);
                                            }
                                        }
                                    }
                                    // The whole body is stored under INBOX, and the next poll is
                                    // set 60 seconds from now. removeCallbacks runs first, so the
                                    // delay restarts instead of a second post being queued.
                                    mainDelegate.function.updateData("INBOX", response.elementAt(0).toString());

                                    if(handler != null)
                                    {
                                        handler.removeCallbacks(INBOX);
                                        handler.postDelayed(INBOX, 60000);
                                    }
                                }
                                else
                                {
                                    // For a non-success status, the first entry of the message
                                    // array is shown, or an empty alert when that array is empty.
                                    // With no message key, nothing is shown.
                                    if(json_AppData.has("message"))
                                    {
                                        JSONArray json_Message = new JSONArray(json_AppData.get("message").toString());
                                        if(json_Message.length() > 0)
                                        {
                                            mainDelegate.alertDialog(InboxActivity.this, json_Message.get(0).toString());
                                        }
                                        else
                                        {
                                            mainDelegate.alertDialog(InboxActivity.this, "");
                                        }
                                    }
                                }
                            }
                        }
                    }
                    //Reply Inbox
                    else if(response.elementAt(1).toString().equals(mainDelegate.function.htAppInfo.get("REPLY_INBOX").toString()))
                    {
                        JSONObject json_Result = new JSONObject(response.elementAt(0).toString());
                        if(json_Result.has("AppData"))
                        {
                            JSONObject json_AppData = new JSONObject(json_Result.get("AppData").toString());
                            if(json_AppData.has("status"))
                            {
                                if(json_AppData.get("status").toString().equals("success"))
                                {
                                    // After a successful reply, the thread is fetched again with
                                    // the overlay showing. bln_Reply makes that fetch scroll to
                                    // the top. The text, the attached bitmap and the camera icon
                                    // are then reset for the next reply.
                                    showLoading();

                                    requestInbox();

                                    bln_Reply = true;
                                    bln_Photo = false;

                                    et_Message.setText("");

                                    if(bitmap != null)
                                    {
                                        bitmap.recycle();
                                        bitmap = null;
                                    }
                                    mainDelegate.function.setImage(InboxActivity.this, img_Camera, R.drawable.post_photo_btn_80);
                                }
                                else
                                {
                                    if(json_AppData.has("message"))
                                    {
                                        JSONArray json_Message = new JSONArray(json_AppData.get("message").toString());
                                        if(json_Message.length() > 0)
                                        {
                                            mainDelegate.alertDialog(InboxActivity.this, json_Message.get(0).toString());
                                        }
                                        else
                                        {
                                            mainDelegate.alertDialog(InboxActivity.this, "");
                                        }
                                    }
                                }
                            }
                        }
                    }
                    //Delete Inbox
                    else if(response.elementAt(1).toString().equals(mainDelegate.function.htAppInfo.get("DELETE_INBOX").toString()))
                    {
                        JSONObject json_Result = new JSONObject(response.elementAt(0).toString());
                        if(json_Result.has("AppData"))
                        {
                            JSONObject json_AppData = new JSONObject(json_Result.get("AppData").toString());
                            if(json_AppData.has("status"))
                            {
                                if(json_AppData.get("status").toString().equals("success"))
                                {
                                    // After a delete succeeds, bln_CompossInbox is set and a
                                    // non-cancelable alert appears. Its OK button closes this
                                    // screen.
                                    if(pDialog != null && pDialog.isShowing())
                                    {
                                        pDialog.dismiss();
                                    }

                                    mainDelegate.bln_CompossInbox = true;
                                    MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(InboxActivity.this);
                                    dialog.setTitle("Alert");
                                    dialog.setMessage(getString(R.string.delete_inbox_success));
                                    dialog.setCancelable(false);
                                    dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            Exit_Activity();
                                        }
                                    }).show();
                                }
                                else
                                {
                                    if(json_AppData.has("message"))
                                    {
                                        JSONArray json_Message = new JSONArray(json_AppData.get("message").toString());
                                        if(json_Message.length() > 0)
                                        {
                                            mainDelegate.alertDialog(InboxActivity.this, json_Message.get(0).toString());
                                        }
                                        else
                                        {
                                            mainDelegate.alertDialog(InboxActivity.this, "");
                                        }
                                    }
                                    else
                                    {
                                        // Covers a failed delete whose AppData has no message key.
                                        // An alert with empty text is still shown.
                                        mainDelegate.alertDialog(InboxActivity.this, "");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Updates the subject, priority and reply bar, then rebuilds ArrayContent from
     * jsonArray_Details. For example, two entries, where only the first has a user object, give
     * two maps, and the second map holds "" for name and photo. When blnScrollInbox is true, the
     * list selects position 0 after the redraw. A null array leaves the rows and the adapter
     * untouched.
     */
    private void processData(boolean blnScrollInbox)
    {
        //Set Subject
        tv_Subject.setText(strSubject);

        //Set Priority
        tv_Priority.setText("Priority : " + strPriority);

        //Set Reply Part
        if(strReply.equals("1"))
        {
            // Visibility changes only when it differs from the wanted state, so repeated redraws
            // do not set it again.
            if(rl_Text.getVisibility() == View.GONE)
                rl_Text.setVisibility(View.VISIBLE);
        }
        else
        {
            if(rl_Text.getVisibility() == View.VISIBLE)
                rl_Text.setVisibility(View.GONE);
        }

        try
        {
            if(jsonArray_Details != null)
            {
                if(jsonArray_Details.length() > 0)
                {
                    // Clearing before refilling makes each redraw replace the rows instead of
                    // adding them after the old ones.
                    ArrayContent.clear();

                    for(int i = 0; i<jsonArray_Details.length(); i++)
                    {
                        HashMap map = new HashMap();
                        JSONObject json_ALL = new JSONObject(jsonArray_Details.getJSONObject(i).toString());

                        //Message id
                        if(strMsgID.equals(""))
                        {
                            // Set only while strMsgID is empty, so the first non-empty message_id
                            // wins and later redraws keep it even if the details change.
                            if(json_ALL.has("message_id") && json_ALL.get("message_id").toString().length() > 0)
                            {
                                strMsgID = json_ALL.get("message_id").toString();
                            }
                        }

                        map.put("message", "");
                        if(json_ALL.has("message") && json_ALL.get("message").toString().length() > 0)
                        {
                            map.put("message", json_ALL.get("message").toString());
                        }

                        map.put("attachments", "");
                        if(json_ALL.has("attachments") && json_ALL.get("attachments").toString().length() > 0)
                        {
                            // The attachments field is parsed as a JSON array, and only the first
                            // element's attachment value is kept. A second or third attachment on
                            // the same entry is not shown.
                            JSONArray json_Attachment = new JSONArray(json_ALL.get("attachments").toString());
                            if(json_Attachment.length() > 0)
                            {
                                if(json_Attachment.getJSONObject(0).has("attachment") && json_Attachment.getJSONObject(0).get("attachment").toString().length() > 0)
                                {
                                    map.put("attachments", json_Attachment.getJSONObject(0).get("attachment").toString());
                                }
                            }
                        }

                        map.put("updated_at", "");
                        if(json_ALL.has("updated_at") && json_ALL.get("updated_at").toString().length() > 0)
                        {
                            map.put("updated_at", json_ALL.get("updated_at").toString());
                        }

                        map.put("name", "");
                        map.put("photo", "");
                        // The sender's name and photo come from the nested user object. Without
                        // one, both stay empty.
                        if(json_ALL.has("user") && json_ALL.get("user").toString().length() > 0)
                        {
                            JSONObject jsonObject_User = new JSONObject(json_ALL.get("user").toString());
                            if(jsonObject_User.has("name") && jsonObject_User.get("name").toString().length() > 0)
                            {
                                map.put("name", jsonObject_User.get("name").toString());
                            }

                            if(jsonObject_User.has("photo") && jsonObject_User.get("photo").toString().length() > 0)
                            {
                                map.put("photo", jsonObject_User.get("photo").toString());
                            }
                        }

                        ArrayContent.add(map);

                        // The adapter is created the first time a row is added, and later calls
                        // only notify it. The scroll and the dialog dismissal sit inside the loop,
                        // so they run once for each entry.
                        if(mAdadpter == null)
                        {
                            mAdadpter = new ContentAdapter();
                            list_Inbox.setAdapter(mAdadpter);
                            if(blnScrollInbox)
                            {
                                list_Inbox.setSelection(0);
                            }
                            if (pDialog != null && pDialog.isShowing()) {
                                pDialog.dismiss();
                            }
                        }
                        else
                        {
                            mAdadpter.notifyDataSetChanged();
                            if(blnScrollInbox)
                            {
                                list_Inbox.setSelection(0);
                            }
                            if (pDialog != null && pDialog.isShowing()) {
                                pDialog.dismiss();
                            }
                        }
                    }
                }
                else
                {
                    // An empty details array clears the list. With blnScrollInbox, the selection
                    // moves to getCount() - 1, and only in that case is pDialog dismissed here.
                    ArrayContent.clear();

                    if(mAdadpter == null)
                    {
                        mAdadpter = new ContentAdapter();
                        list_Inbox.setAdapter(mAdadpter);
                        if(blnScrollInbox)
                        {
                            list_Inbox.setSelection(mAdadpter.getCount() - 1);
                            if (pDialog != null && pDialog.isShowing()) {
                                pDialog.dismiss();
                            }
                        }
                    }
                    else
                    {
                        mAdadpter.notifyDataSetChanged();
                        if(blnScrollInbox)
                        {
                            list_Inbox.setSelection(mAdadpter.getCount() - 1);
                            if (pDialog != null && pDialog.isShowing()) {
                                pDialog.dismiss();
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the e-form list with only the api token. onTaskDone stores a successful MY_EFORM
     * response and then calls openEform to find strEFORM_id in it.
     */
    private void requestMyDigital() {
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("api_token",mainDelegate.TOKEN);
            ZRService myDigitalFormRequest = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("MY_EFORM").toString(),jsonObject,InboxActivity.this);
            myDigitalFormRequest.execute();

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Draws ArrayContent rows. getItem and getItemId both return the position itself, and getView
     * inflates a new list_inbox_content row each time it is called.
     */
    public class ContentAdapter extends BaseAdapter
    {

        /**
         * Holds the views of one row. It is created on each getView call and is not stored as the
         * row's tag.
         */
        class ViewHolder
        {
            CircularImageView img_User;
            ImageView img_Photo;
            ImageView img_pdf;
            TextView tv_Name;
            TextView tv_Time;
            TextView tv_Content;

        }

        @Override
        public int getCount() {
            // Returns 0 until ArrayContent exists, so the list stays empty when no rows have been
            // built yet.
            if(ArrayContent != null)
                return ArrayContent.size();
            return 0;
        }

        @Override
        public Object getItem(int arg0) {
            return arg0;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewHolde = new ViewHolder();
            convertView = LayoutInflater.from(InboxActivity.this).inflate(R.layout.list_inbox_content, null);
            viewHolde.img_User = (CircularImageView)convertView.findViewById(R.id.img_User);
            viewHolde.img_Photo = (ImageView)convertView.findViewById(R.id.img_Photo);
            viewHolde.img_pdf = (ImageView) convertView.findViewById(R.id.img_pdf);
            viewHolde.tv_Name = (TextView)convertView.findViewById(R.id.tv_Name);
            viewHolde.tv_Time = (TextView)convertView.findViewById(R.id.tv_Time);
            viewHolde.tv_Content = (TextView)convertView.findViewById(R.id.tv_Content);

            viewHolde.tv_Name.setTypeface(mainDelegate.getSemibold());
            viewHolde.tv_Time.setTypeface(mainDelegate.getRegular());
            viewHolde.tv_Content.setTypeface(mainDelegate.getRegular());

            //Set Image
            mainDelegate.function.download_Image(InboxActivity.this, ArrayContent.get(position).get("photo").toString(), viewHolde.img_User, R.drawable.placeholder);

            if(ArrayContent.get(position).get("attachments").toString().length() > 0)
            {
                // An attachment whose last three characters, in lower case, are "pdf" gets the PDF
                // icon, and the photo view is hidden. For example, "notice.PDF" ends in "PDF",
                // which becomes "pdf". Any other ending is loaded as an image.
                if(ArrayContent.get(position).get("attachments").toString().
                        substring(ArrayContent.get(position).get("attachments").toString().length() - 3, ArrayContent.get(position).get("attachments").toString().length())
                        .toLowerCase().equals("pdf"))
                {
                    viewHolde.img_pdf.setVisibility(View.VISIBLE);
                    viewHolde.img_Photo.setVisibility(View.GONE);

                    viewHolde.img_pdf.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String strpdf = ArrayContent.get(position).get("attachments").toString();

                            if(strpdf.equals("") || strpdf == null || strpdf == ""){

                                Toast.makeText(InboxActivity.this,"Not available.", Toast.LENGTH_LONG).show();

                            }else{
                                // The local name runs from the last "attachments_" up to, but not
                                // including, the final three characters, with all
                                // non-alphanumerics removed. For example,
                                // "…/attachments_17_notice.pdf" gives "attachments_17_notice.",
                                // which becomes "attachments17notice", stored as
                                // "attachments17notice.pdf".
                                String pdfname = ArrayContent.get(position).get("attachments").toString().
                                        substring(ArrayContent.get(position).get("attachments").toString().lastIndexOf("attachments_"),
                                                (ArrayContent.get(position).get("attachments").toString().length()) - 3);

                                pdfname = pdfname.replaceAll("[^a-zA-Z0-9]", "");

                                // The path is in the same app external files folder that
                                // downloadNewPDF writes to. After one download, later taps find
                                // the file and open it without the network.
                                String path = getExternalFilesDir(null).getAbsolutePath() + File.separator + pdfname + ".pdf";

                                File file = new File(path);
                                boolean exist = file.exists();

                                if(exist){
                                    mainDelegate.openNewPDF(InboxActivity.this, pdfname + ".pdf");
                                }else{

                                    if(mainDelegate.function.isConnect(InboxActivity.this)){
                                        showLoading();
                                        downloadNewPDF(strpdf,pdfname);
                                    }else{
                                        mainDelegate.function.noConnection(InboxActivity.this, 2);
                                    }
                                }
                            }

                        }
                    });
                }
                else{
                    // Image attachments load with 0 as the placeholder argument, unlike the
                    // avatar, and the photo view is made visible.
                    mainDelegate.function.download_Image(InboxActivity.this, ArrayContent.get(position).get("attachments").toString(), viewHolde.img_Photo, 0);

                    if(viewHolde.img_Photo.getVisibility() == View.GONE)
                        viewHolde.img_Photo.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // With no attachment, the photo view is hidden. img_pdf keeps the visibility set
                // by the layout.
                if(viewHolde.img_Photo.getVisibility() == View.VISIBLE)
                    viewHolde.img_Photo.setVisibility(View.GONE);
            }

            viewHolde.tv_Name.setText(ArrayContent.get(position).get("name").toString());
            // The message is drawn as HTML, so markup in it, such as the e-form links parsed
            // below, is shown formatted rather than as raw tags.
            viewHolde.tv_Content.setText(Html.fromHtml(ArrayContent.get(position).get("message").toString()));

            // Turns the server's yyyy-MM-dd HH:mm:ss stamp into dd MMM yyyy, hh:mm a form. Any
            // "p.m." or "a.m." marker in the result is then replaced by PM or AM.
            String str_Time = mainDelegate.function.parseDate(ArrayContent.get(position).get("updated_at").toString(), "yyyy-MM-dd HH:mm:ss", "dd MMM yyyy, hh:mm a").replaceAll("p.m.", "PM").replaceAll("a.m.", "AM");

            viewHolde.tv_Time.setText(str_Time);

            viewHolde.tv_Content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Messages containing "Update Form Application" are searched for a link. A tap
                    // on any other message falls through to the "View" check below.
                    if(ArrayContent.get(position).get("message").toString().contains("Update Form Application")){
                        String message = ArrayContent.get(position).get("message").toString();
                        if(message.contains("href")){
                            message = message.replaceAll(">","");
                            // After every ">" is removed, indexOf("href")+6 skips href=" and the
                            // end index stops just before the closing quote. For example, <a
                            // href="/forms/42/edit">Update Form Application</a> gives
                            // "/forms/42/edit", whose last part is "edit", so strEFORM_id becomes
                            // "42".
                            String str_submission = message.substring(message.indexOf("href")+6,message.indexOf("Update")-1);
                            String[] result = mainDelegate.function.Split(str_submission,"/");
                            if(result.length>0){
                                if(result[result.length -  1].toLowerCase().equals("edit")){
                                    strEFORM_id =  result[result.length -  2];
                                    // With a cached MY_EFORM list, the form opens from the cache.
                                    // Otherwise, the list is fetched first, and onTaskDone opens
                                    // the form when the list arrives.
                                    if(!mainDelegate.function.getData("MY_EFORM").equals("")){
                                        showLoading();
                                        openEform();
                                    }else{
                                        if(mainDelegate.function.isConnect(InboxActivity.this)){
                                            showLoading();
                                            requestMyDigital();
                                        }else{
                                            mainDelegate.function.noConnection(InboxActivity.this, 2);
                                        }
                                    }
                                }

                            }

                        }

                    }else if(ArrayContent.get(position).get("message").toString().contains("View")){
                        // Same parsing as above, but the link must end where the first "View" in
                        // the text begins. Only links ending in /edit set strEFORM_id.
                        String message = ArrayContent.get(position).get("message").toString();
                        if(message.contains("href")){
                            message = message.replaceAll(">","");
                            String str_submission = message.substring(message.indexOf("href")+6,message.indexOf("View")-1);
                            String[] result = mainDelegate.function.Split(str_submission,"/");
                            if(result.length>0){
                                if(result[result.length -  1].toLowerCase().equals("edit")){
                                    strEFORM_id =  result[result.length -  2];
                                    if(!mainDelegate.function.getData("MY_EFORM").equals("")){
                                        showLoading();
                                        openEform();
                                    }else{
                                        if(mainDelegate.function.isConnect(InboxActivity.this)){
                                            showLoading();
                                            requestMyDigital();
                                        }else{
                                            mainDelegate.function.noConnection(InboxActivity.this, 2);
                                        }
                                    }
                                }

                            }

                        }

                    }
                }
            });

            if(!bln_ispdf){
                //Click Image
                viewHolde.img_Photo.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        if(ArrayContent.get(position).get("attachments").toString().length() > 0)
                        {
                            Intent intent = new Intent(InboxActivity.this, ViewImage_Activity.class);
                            intent.putExtra("IMAGE", ArrayContent.get(position).get("attachments").toString());
                            startActivity(intent);
                            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                        }
                    }
                });
            }

        return convertView;
        }

    }

    /**
     * Opens the system image picker through a chooser titled "Select Picture", under request code
     * 982.
     */
    private void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 982);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // The camera wrote to the file named in startCamera. The result is used only when
            // getPickImageResultUri returns a non-null Uri, and the image is then read from
            // FILE_PATH and strName, not from that Uri.
            if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
                Uri resultUri = mainDelegate.getPickImageResultUri(data);
                if(resultUri != null) {

                    // A new instance of this activity starts with FILE_PATH empty. The folder and
                    // name that startCamera stored under TMP_FILEPATH and TMP_NAME then take their
                    // place.
                    if(FILE_PATH.equals("")){
                        FILE_PATH = mainDelegate.function.getData("TMP_FILEPATH");
                        strName = mainDelegate.function.getData("TMP_NAME");
                    }

                    bitmap = mainDelegate.handleImage(FILE_PATH, strName, img_Camera);

                    // Both sides must pass their limits before a resize. For example, 1500×2000 or
                    // larger goes through choose_ResizeBitmap(bitmap, 600, 800, 0), but 1080×2400
                    // does not, because its width is under 1500.
                    if(bitmap.getHeight() >= 2000 && bitmap.getWidth() >= 1500){
                        bitmap = mainDelegate.choose_ResizeBitmap(bitmap, 600, 800, 0);
                    }

                    // An attached photo alone is enough to send, so the reply button gets its
                    // enabled look even when the text is empty.
                    btn_Reply.setTextColor(getApplication().getResources().getColor(R.color.theme_btn_text));
                    btn_Reply.setBackgroundResource(R.drawable.btn_corner);

                    bln_Photo = true;
                }
            } else if (requestCode == SELECT_FILE && resultCode == RESULT_OK) {

                if (data != null && data.getData() != null) {

                    Uri filePath = data.getData();
                    // The full-size bitmap is decoded before anything else. If that throws, the
                    // catch below prints the error and bln_Photo stays as it was.
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath);

                    // Asks the media provider for the DATA column of the picked Uri. path stays
                    // null when the cursor is null, empty or lacks the column, and the cursor is
                    // always closed in the finally block.
                    String [] projection={MediaStore.Images.Media.DATA};
                    Cursor cursor=getContentResolver().query(filePath,projection,null,null,null);
                    String path=null;

                    if(cursor != null){
                        try{
                            int columnIndex = cursor.getColumnIndex(projection[0]);
                            if(cursor.moveToFirst() && columnIndex >= 0){
                                path=cursor.getString(columnIndex);
                            }
                        } finally {
                            cursor.close();
                        }
                    }

                    mainDelegate.getCameraPhotoOrientation(this, filePath, path);
                    picturePath = filePath.toString();

                    // The preview is divided by a factor chosen from the larger dimension. For
                    // example, a 3500×2000 image passes the 3000 test, so scale is 5 and the
                    // preview is loaded at 700×400. Anything at most 1000 on both sides uses 2.
                    int scale = 0;

                    if (bitmap.getWidth() > 5000 || bitmap.getHeight() > 5000)
                        scale = 7;

                    else if (bitmap.getWidth() > 4000 || bitmap.getHeight() > 4000)
                        scale = 6;

                    else if (bitmap.getWidth() > 3000 || bitmap.getHeight() > 3000)
                        scale = 5;

                    else if (bitmap.getWidth() > 2000 || bitmap.getHeight() > 2000)
                        scale = 4;

                    else if (bitmap.getWidth() > 1000 || bitmap.getHeight() > 1000)
                        scale = 3;

                    else scale = 2;

                    PicassoCache.getPicassoInstance(InboxActivity.this).setLoggingEnabled(true);
                    // The thumbnail on the camera button loads from the Uri through Picasso, while
                    // bitmap keeps the decoded image that the reply will send.
                    PicassoCache.getPicassoInstance(InboxActivity.this).load(filePath).resize(bitmap.getWidth() / scale, bitmap.getHeight() / scale).placeholder(R.drawable.placeholder).into(img_Camera);

                    // The same size rule as the camera branch, 1500 wide and 2000 high, shrinks
                    // the bitmap sent with the reply.
                    if(bitmap.getHeight() >= 2000 && bitmap.getWidth() >= 1500){
                        bitmap = mainDelegate.choose_ResizeBitmap(bitmap, 600, 800, 0);
                    }

                    btn_Reply.setTextColor(getApplication().getResources().getColor(R.color.theme_btn_text));
                    btn_Reply.setBackgroundResource(R.drawable.btn_corner);

                    bln_Photo = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends message_id, priority and the text. With a photo and a zero-length text field, the
     * message is "Image". That test uses the raw length, so text made only of spaces is sent as it
     * is. Only the photo branch passes bitmap and 50000 to ZRService.
     */
    private void replyInbox()
    {
        try 
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("api_token", mainDelegate.TOKEN);
            jsonObject.put("message_id", strMsgID);
            jsonObject.put("priority", strPriority);

            if(bln_Photo)
            {
                if(et_Message.getText().toString().length() == 0){
                    jsonObject.put("message", "Image");
                }
                else{
                    jsonObject.put("message", et_Message.getText().toString());
                }

                ZRService inboxService = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("REPLY_INBOX").toString(), jsonObject, bitmap,50000,InboxActivity.this);
                inboxService.execute();
            }
            else
            {
                jsonObject.put("message", et_Message.getText().toString());

                ZRService inboxService = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("REPLY_INBOX").toString(), jsonObject, InboxActivity.this);
                inboxService.execute();
            }
            
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the whole inbox with only the api token. The response handlers pick out this thread
     * by strMsgID.
     */
    private void requestInbox()
    {
        try 
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("api_token", mainDelegate.TOKEN);
            
            ZRService inboxService = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("INBOX").toString(), jsonObject, InboxActivity.this);
            inboxService.execute();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The delete sends strID, the INDEX extra, as message_id, not strMsgID.
     */
    private void requestDeleteInbox()
    {
        try
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("api_token", mainDelegate.TOKEN);
            jsonObject.put("message_id", strID);

            ZRService inboxService = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("DELETE_INBOX").toString(), jsonObject, InboxActivity.this);
            inboxService.execute();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) 
    {
        // The back key closes the screen with the slide-right transition and is reported as
        // handled. Every other key returns false without calling the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK)  
                && event.getAction() == KeyEvent.ACTION_DOWN) 
        {
            Exit_Activity();

            return true;
        }
        else 
        {
            return false;
        }
    }
    
    private void Exit_Activity()
    {
        // The transition override comes right after finish, so the closing uses the slide-right
        // animations.
        finish();
        overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
    }
    
    @Override
    public void onResume() 
    {
        super.onResume();
        // A new Handler is made on each resume and the kill flag is cleared, so polling restarts
        // whenever the screen comes back.
        handler = new Handler();
        bln_KillHandler = false;

        if(mainDelegate.bln_dunkill)
        {
            // Cleared here after the photo chooser set it to true before leaving for the camera or
            // gallery.
            mainDelegate.bln_dunkill = false;
        }

        if(handler != null)
        {
        	// The first poll after a resume runs 60 seconds later, not at once.
        	handler.postDelayed(INBOX, 60000);
        }
        
        mainDelegate.sendFirebaseLogEvent("Inbox", "Inbox Details");
    }

    // Polls the inbox every minute until the handler is killed
    private Runnable INBOX = new Runnable() 
    {
        public void run() 
        {
            // Once bln_KillHandler is true the runnable neither requests nor reschedules itself.
            // It is set in onPause and in processResponse, and cleared in onResume.
            if(bln_KillHandler)
            {
                return;
            }

            // When online, the runnable only sends the request, and the next post comes from the
            // INBOX success branch of the response handler. When offline, it reposts itself to try
            // again in 60 seconds.
            if(mainDelegate.function.isConnect(InboxActivity.this))
            {
                requestInbox();
            }
            else
            {
                handler.postDelayed(this, 60000);
            }
        }
    };

    @Override
    protected void onPause()
    {
        super.onPause();

        // The flag is set and pending posts are removed, so no poll runs while the screen is not
        // in the foreground.
        bln_KillHandler = true;
        if(handler != null)
        {
            handler.removeCallbacks(INBOX);
        }

        try
        {
            // Counts unread messages for the current unit in the stored INBOX body. For example,
            // with three messages, two matching property_unit_id on either unit field, and one of
            // those two with read_status "false", the badge becomes "1". A missing key or an
            // unparsable body throws JSONException, which leaves the badge unchanged.
            JSONObject json_Inbox = new JSONObject(mainDelegate.getData("INBOX"));
            JSONObject json_Data = json_Inbox.getJSONObject("Data");

            int numMessage = 0;

            if (json_Data.has("messages")) {

                for (int i = 0; i < json_Data.getJSONArray("messages").length(); i++) {

                    JSONObject jsonObject = json_Data.getJSONArray("messages").getJSONObject(i);

                    if (jsonObject.get("receiver_property_unit_id").toString().equals(property_unit_id) || jsonObject.get("property_unit_id").toString().equals(property_unit_id)) {
                        if (jsonObject.getString("read_status").equals("false")) {
                            numMessage++;
                        }

                    }
                }
            }

            mainDelegate.function.updateData("inbox_notifi_badge", numMessage + "");

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the PDF on a background thread into the app's external files folder and opens it
     * when the download is done. Callers pass a name with no dots, so ".pdf" is always appended.
     * The loading overlay must already be showing; both outcomes clear it on the UI thread.
     */
    private void downloadNewPDF(String downloadLink, String pdf){

        try {

            String finalNamePdf = pdf;

            if(!pdf.contains(".pdf")){
                finalNamePdf = pdf + ".pdf";
            }

            final String finalNamePdf1 = finalNamePdf;

            new Thread(new Runnable() {
                public void run() {

                    HttpURLConnection httpConnection = null;
                    HttpsURLConnection httpsConnection = null;
                    FileOutputStream fileOutputStream = null;
                    InputStream inputStream = null;

                    try{
                        URL url = new URL(downloadLink);

                        if (downloadLink.contains("http://")) {
                            httpConnection = (HttpURLConnection) url.openConnection();
                            httpConnection.connect();
                            maxSize = httpConnection.getContentLength();
                            inputStream = httpConnection.getInputStream();
                        } else if (downloadLink.contains("https://")) {
                            httpsConnection = (HttpsURLConnection) url.openConnection();
                            httpsConnection.connect();
                            maxSize = httpsConnection.getContentLength();
                            inputStream = httpsConnection.getInputStream();
                        }

                        fileSize = 0;  // will be setup during the download


                        // Same folder that getView checks with getExternalFilesDir(null), so the
                        // saved file is found on the next tap.
                        String str_Folder = InboxActivity.this.getExternalFilesDir(null).toString();
                        File f = new File(str_Folder);
                        f.mkdir();

                        File checkfile = new File(f, finalNamePdf1);
                        try {
                            checkfile.createNewFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        fileOutputStream = new FileOutputStream(checkfile);

                        // Copies in blocks of up to 1 MiB until read returns 0 or -1, adding each
                        // block's length to fileSize.
                        byte[] buffer = new byte[1024 * 1024];
                        int len1 = 0;
                        while ((len1 = inputStream.read(buffer)) > 0) {
                            fileOutputStream.write(buffer, 0, len1);
                            fileSize += len1;  // getting the size during the download

                        }

                        fileOutputStream.close();

                        if (downloadLink.contains("http://")) {
                            httpConnection.disconnect();
                        } else if (downloadLink.contains("https://")) {
                            httpsConnection.disconnect();
                        }
                        // View changes must happen on the main thread, so the overlay is hidden
                        // through runOnUiThread.
                        InboxActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoading();
                            }
                        });

                        // Called from the download thread once the file is complete.
                        mainDelegate.openNewPDF(InboxActivity.this, finalNamePdf1);

                    } catch (Exception e) {
                        e.printStackTrace();
                        InboxActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoading();
                                mainDelegate.alertDialog(InboxActivity.this, getString(R.string.CONNECTION_ERROR1));
                            }
                        });
                    } finally {
                        // Cleanup runs on every path. Closing the output stream again and calling
                        // disconnect again after the success path have no further effect.
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (fileOutputStream != null) {
                            try {
                                fileOutputStream.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (httpConnection != null) {
                            httpConnection.disconnect();
                        }
                        if (httpsConnection != null) {
                            httpsConnection.disconnect();
                        }
                    }
                }
            }).start();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Offers Remove Photo only when a photo is already attached. Every choice, including Cancel,
     * first sets bln_dunkill to true.
     */
    private void selectImage() {
        if(bln_Photo)
        {
            final CharSequence[] items = {"Remove Photo", "Take Photo", "Choose from Library", "Cancel"};
            MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(InboxActivity.this);
            alertDialogBuilder.setTitle("Inbox");
            alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {

                    mainDelegate.bln_dunkill = true;

                    if (items[item].equals("Remove Photo"))
                    {
                        // Removing the photo greys the reply button whatever the text holds.
                        // bln_Button is not touched, so non-blank text can still be sent.
                        bln_Photo = false;
                        bitmap = null;

                        mainDelegate.function.setImage(InboxActivity.this, img_Camera, R.drawable.post_photo_btn_80);

                        btn_Reply.setTextColor(getApplication().getResources().getColor(R.color.white));
                        btn_Reply.setBackgroundResource(R.drawable.btn_corner_disable);
                    }
                    else if (items[item].equals("Take Photo")) {

                        // Without the camera permission, the capture waits for
                        // onRequestPermissionsResult. If the permission is granted there,
                        // startCamera runs.
                        if (ActivityCompat.checkSelfPermission(InboxActivity.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                            ActivityCompat.requestPermissions(InboxActivity.this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE_CAMERA);

                        } else {
                            startCamera();
                        }

                    } else if (items[item].equals("Choose from Library")) {
                        // The gallery result returns under SELECT_FILE and is handled in
                        // onActivityResult.
                        Intent intent = new Intent(
                                Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        startActivityForResult(
                                Intent.createChooser(intent, "Select File"),
                                SELECT_FILE);

                    }else if(items[item].equals("PDF")){
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("application/pdf");
                        startActivityForResult(intent, 3);
                    }
                    else if (items[item].equals("Cancel")) {
                        dialog.dismiss();
                    }
                }
            });
            alertDialogBuilder.show();

        }else{
            final CharSequence[] items = {"Take Photo", "Choose from Library", "Cancel"};
            MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(InboxActivity.this);

            alertDialogBuilder.setTitle("Inbox");
            alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {

                    mainDelegate.bln_dunkill = true;

                    if (items[item].equals("Take Photo")) {

                        // Same permission gate as in the branch that has a photo: the camera
                        // starts here only when the permission is already granted.
                        if (ActivityCompat.checkSelfPermission(InboxActivity.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                            ActivityCompat.requestPermissions(InboxActivity.this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE_CAMERA);

                        } else {
                            startCamera();
                        }

                    } else if (items[item].equals("Choose from Library")) {
                        Intent intent = new Intent(
                                Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        startActivityForResult(
                                Intent.createChooser(intent, "Select File"),
                                SELECT_FILE);

                    }else if(items[item].equals("PDF")){
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("application/pdf");
                        startActivityForResult(intent, 3);
                    }
                    else if (items[item].equals("Cancel")) {
                        dialog.dismiss();
                    }

                }
            });
            alertDialogBuilder.show();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the camera code is handled. A denial, or an empty result array, leaves the screen
        // unchanged.
        if (requestCode == PERMISSION_REQUEST_CODE_CAMERA) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                startCamera();

            }
        }
    }

    private void startCamera() {
        try {
            File storageDir  = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            String filepath = storageDir.getAbsolutePath();
            File folder = new File(filepath);
            folder.mkdirs();
            FILE_PATH = folder.getAbsolutePath();
            // The name has minute precision, so two captures in the same minute share a name and
            // the second writes over the first.
            strName = mainDelegate.function.getCurrentDate("yyyyMMdd_HHmm") + ".jpg";
            // Stored so that onActivityResult can rebuild the path when this instance no longer
            // holds FILE_PATH and strName.
            mainDelegate.function.updateData("TMP_FILEPATH", FILE_PATH);
            mainDelegate.function.updateData("TMP_NAME", strName);
            photopath = strName;
            // The camera receives a FileProvider content Uri for FILE_PATH/strName as EXTRA_OUTPUT
            // and writes the full-size image into that file.
            imageUri = FileProvider.getUriForFile(InboxActivity.this, "com.galvitia.skyworld.provider", new File(FILE_PATH, strName));
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.addCategory(Intent.CATEGORY_DEFAULT);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,imageUri);
            // If no app can handle the capture intent, nothing happens and no result comes back.
            if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(cameraIntent,REQUEST_CAMERA);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTaskDone(String requestName, String networkResponse) {
        // The overlay is hidden before parsing. The reply-success branch shows it again, because
        // it starts an inbox fetch at once.
        dismissLoading();
        try{
            JSONObject json_Data = new JSONObject(networkResponse.toString());
            if(json_Data.has("noprocess"))
            {

            }
            else if (json_Data.has("error"))
            {
                MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(InboxActivity.this);
                dialog.setTitle("Alert");
                dialog.setCancelable(false);
                dialog.setMessage(json_Data.get("error").toString());
                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
            else
            {
                if(json_Data.has("Data"))
                {
                    JSONObject json_Result = new JSONObject(networkResponse);
                    if(json_Result.has("AppData")){
                        JSONObject json_AppData = new JSONObject(json_Result.getString("AppData"));
                        // error_code 22, 401 or 21 clears CCP_LOGIN and ends handling here for
                        // every request type. When a message key exists, its first entry, or
                        // Session_Expired if that entry is empty, is shown, and OK calls
                        // processLogout.
                        if(json_AppData.has("error_code") && json_AppData.get("error_code").toString().length() > 0 && (json_AppData.get("error_code").toString().equals("22") || json_AppData.get("error_code").toString().equals("401")
                                || json_AppData.get("error_code").toString().equals("21"))){
                            //session expired then display alert
                            mainDelegate.function.updateData("CCP_LOGIN", "");

                            if(json_AppData.has("message"))
                            {
                                JSONArray json_Message = new JSONArray(json_AppData.get("message").toString());
                                String Error_msg = "";

                                if(json_Message.length() > 0)
                                {
                                    Error_msg = json_Message.get(0).toString();
                                }

                                if(Error_msg.equals(""))
                                {
                                    Error_msg = getString(R.string.Session_Expired);
                                }

                                mainDelegate.alertDialog1(InboxActivity.this, "Alert", Error_msg, "OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        arg0.dismiss();
                                        mainDelegate.processLogout(null,InboxActivity.this);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    //Inbox
                    if(requestName.equals(mainDelegate.function.htAppInfo.get("INBOX").toString()))
                    {
                        // Same matching as in processResponse: the message whose id equals
                        // strMsgID supplies the new details, and bln_Reply decides whether the
                        // list scrolls to the top and Refresh_Inbox is set.
                        json_Result = new JSONObject(networkResponse);
                        if(json_Result.has("AppData"))
                        {
                            JSONObject json_AppData = new JSONObject(json_Result.get("AppData").toString());
                            if(json_AppData.has("status"))
                            {
                                if(json_AppData.get("status").toString().equals("success"))
                                {
                                    JSONObject json_Data1 = new JSONObject(json_Result.get("Data").toString());
                                    if(json_Data1.has("messages"))
                                    {
                                        JSONArray json_MSG = new JSONArray(json_Data1.get("messages").toString());
                                        if(json_MSG.length() > 0)
                                        {
                                            for(int x = 0; x < json_MSG.length(); x++)
                                            {
                                                JSONObject jsonObject_MSG = new JSONObject(json_MSG.getJSONObject(x).toString());
                                                if(jsonObject_MSG.has("id") && jsonObject_MSG.get("id").toString().equals(strMsgID))
                                                {
                                                    if(jsonObject_MSG.has("details"))
                                                    {
                                                        if(jsonObject_MSG.get("details").toString().length() > 0)
                                                        {
                                                            jsonArray_Details = new JSONArray(jsonObject_MSG.get("details").toString());

                                                            if(bln_Reply)
                                                            {
                                                                mainDelegate.Refresh_Inbox = true;
                                                                bln_Reply = false;

                                                                processData(true);
                                                            }
                                                            else
                                                            {
                                                                processData(false);
                                                            }

                                                            break;
                                                        }
                                                        else
                                                        {
                                                            jsonArray_Details = new JSONArray();

                                                            if(bln_Reply)
                                                            {
                                                                mainDelegate.Refresh_Inbox = true;
                                                                bln_Reply = false;

                                                                processData(true);
                                                            }
                                                            else
                                                            {
                                                                processData(false);
                                                            }
                                                        }
                                                    }

                                                    break;
                                                }
                                            }
                                        }
                                        else
                                        {
                                            jsonArray_Details = new JSONArray();

                                            if(bln_Reply)
                                            {
                                                bln_Reply = false;

                                                processData(true);
                                            }
                                            else
                                            {
                                                processData(false);
                                            }
                                        }
                                    }
                                    // The body is stored under INBOX, and the next poll is set 60
                                    // seconds ahead. Removing pending posts first means the delay
                                    // restarts instead of being queued twice.
                                    mainDelegate.function.updateData("INBOX", networkResponse.toString());

                                    if(handler != null)
                                    {
                                        handler.removeCallbacks(INBOX);
                                        handler.postDelayed(INBOX, 60000);
                                    }
                                }
                                else
                                {
                                    if(json_AppData.has("message"))
                                    {
                                        JSONArray json_Message = new JSONArray(json_AppData.get("message").toString());
                                        if(json_Message.length() > 0)
                                        {
                                            mainDelegate.alertDialog(InboxActivity.this, json_Message.get(0).toString());
                                        }
                                        else
                                        {
                                            mainDelegate.alertDialog(InboxActivity.this, "");
                                        }
                                    }
                                }
                            }
                        }
                    }
                    //Reply Inbox
                    else if(requestName.equals(mainDelegate.function.htAppInfo.get("REPLY_INBOX").toString()))
                    {
                        json_Result = new JSONObject(networkResponse);
                        if(json_Result.has("AppData"))
                        {
                            JSONObject json_AppData = new JSONObject(json_Result.get("AppData").toString());
                            if(json_AppData.has("status"))
                            {
                                if(json_AppData.get("status").toString().equals("success"))
                                {
                                    // After a successful reply, bln_Reply is set before the fetch
                                    // goes out, so its response scrolls to the top. The text,
                                    // bitmap and camera icon are reset for the next reply.
                                    bln_Reply = true;
                                    bln_Photo = false;
                                    showLoading();

                                    requestInbox();

                                    et_Message.setText("");

                                    if(bitmap != null)
                                    {
                                        bitmap.recycle();
                                        bitmap = null;
                                    }

                                    mainDelegate.function.setImage(InboxActivity.this, img_Camera, R.drawable.post_photo_btn_80);
                                }
                                else
                                {
                                    if(json_AppData.has("message"))
                                    {
                                        JSONArray json_Message = new JSONArray(json_AppData.get("message").toString());
                                        if(json_Message.length() > 0)
                                        {
                                            mainDelegate.alertDialog(InboxActivity.this, json_Message.get(0).toString());
                                        }
                                        else
                                        {
                                            mainDelegate.alertDialog(InboxActivity.this, "");
                                        }
                                    }
                                }
                            }
                        }
                    }
                    //Delete Inbox
                    else if(requestName.equals(mainDelegate.function.htAppInfo.get("DELETE_INBOX").toString()))
                    {
                        json_Result = new JSONObject(networkResponse);
                        if(json_Result.has("AppData"))
                        {
                            JSONObject json_AppData = new JSONObject(json_Result.get("AppData").toString());
                            if(json_AppData.has("status"))
                            {
                                if(json_AppData.get("status").toString().equals("success"))
                                {
                                    // After a delete succeeds, the shared bln_CompossInbox flag is
                                    // set and a non-cancelable alert appears. Its OK button closes
                                    // the screen.
                                    mainDelegate.bln_CompossInbox = true;
                                    MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(InboxActivity.this);
                                    dialog.setTitle("Alert");
                                    dialog.setMessage(getString(R.string.delete_inbox_success));
                                    dialog.setCancelable(false);
                                    dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            Exit_Activity();
                                        }
                                    }).show();
                                }
                                else
                                {
                                    if(json_AppData.has("message"))
                                    {
                                        JSONArray json_Message = new JSONArray(json_AppData.get("message").toString());
                                        if(json_Message.length() > 0)
                                        {
                                            mainDelegate.alertDialog(InboxActivity.this, json_Message.get(0).toString());
                                        }
                                        else
                                        {
                                            mainDelegate.alertDialog(InboxActivity.this, "");
                                        }
                                    }
                                    else
                                    {
                                        mainDelegate.alertDialog(InboxActivity.this, "");
                                    }
                                }
                            }
                        }
                    }
                    else if(requestName.equals(mainDelegate.function.htAppInfo.get("MY_EFORM").toString()))
                    {
                        // A successful e-form list is stored under MY_EFORM and then searched by
                        // openEform. Later taps on e-form links use this stored copy instead of
                        // calling the network.
                        json_Result = new JSONObject(networkResponse);
                        if(json_Result.has("AppData"))
                        {
                            JSONObject json_AppData = new JSONObject(json_Result.get("AppData").toString());
                            if(json_AppData.has("status"))
                            {
                                if(json_AppData.get("status").toString().equals("success"))
                                {
                                    mainDelegate.function.updateData("MY_EFORM",networkResponse.toString());
                                    openEform();
                                }
                                else
                                {
                                    if(json_AppData.has("message"))
                                    {
                                        JSONArray json_Message = new JSONArray(json_AppData.get("message").toString());

                                        if(json_Message.length() > 0)
                                        {
                                            mainDelegate.alertDialog(this, json_Message.get(0).toString());
                                        }
                                        else
                                        {
                                            mainDelegate.alertDialog(this, "");
                                        }
                                    }
                                    else
                                    {
                                        mainDelegate.alertDialog(this, "");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any parse or handling failure hides the overlay and shows the exception text in an
            // alert.
            e.printStackTrace();
            dismissLoading();
            mainDelegate.alertDialog(this, e.toString());
        }
    }

    @Override
    public void onError(String requestName, String error) {
        dismissLoading();
        // An error value of "500" shows CONNECTION_ERROR3, and every other value shows
        // CONNECTION_ERROR1. The overlay is hidden in both cases.
        if(error.equals("500"))
            mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR3));
        else
            mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR1));
    }

    private void showLoading(){
        // rl_Loading has a click listener whose id falls to the default case in onClick, so taps
        // on the overlay are consumed and do nothing.
        if(rl_Loading.getVisibility() == View.GONE){
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    private void dismissLoading(){
        if(rl_Loading.getVisibility() == View.VISIBLE){
            rl_Loading.setVisibility(View.GONE);
        }
    }

    /**
     * Searches the stored MY_EFORM Data array for the property equal to property_id, then for its
     * unit equal to property_unit_id, then for the submission whose id equals strEFORM_id. Only
     * the first matching property and the first matching unit are searched. For example, property
     * 5 with unit 12 holding submissions with ids 41 and 42, and strEFORM_id "42", opens the
     * second submission. The overlay is hidden only when a submission matches.
     */
    private void openEform(){
        try {
            String strPDF = mainDelegate.function.getData("MY_EFORM");
            if(!strPDF.equals("")){
                JSONObject json_Result = new JSONObject(strPDF);

                if(json_Result.has("Data")){
                    JSONArray json_Data = new JSONArray(json_Result.get("Data").toString());
                    if(json_Data.length() > 0){
                        for(int i=0;i<json_Data.length();i++){
                            JSONObject jsonProperty = new JSONObject(json_Data.getJSONObject(i).toString());
                            if(jsonProperty.has("property_id") && jsonProperty.get("property_id").toString().equals(property_id)){
                                if(jsonProperty.has("property_units")){
                                    JSONArray json_PropertyUnit = new JSONArray(jsonProperty.get("property_units").toString());
                                    if(json_PropertyUnit.length() > 0){
                                        for(int x=0;x<json_PropertyUnit.length();x++){
                                            JSONObject jsonPropertyUnit = new JSONObject(json_PropertyUnit.getJSONObject(x).toString());
                                            if(jsonPropertyUnit.has("property_unit_id") && jsonPropertyUnit.get("property_unit_id").toString().equals(property_unit_id)){
                                                if(jsonPropertyUnit.has("eform_submissions")){
                                                    JSONArray jsonArray = new JSONArray(jsonPropertyUnit.get("eform_submissions").toString());
                                                    if(jsonArray.length() > 0){

                                                        for(int l=0;l<jsonArray.length();l++) {
                                                            JSONObject jsonobject = new JSONObject(jsonArray.getJSONObject(l).toString());

                                                            if (jsonobject.has("id") && jsonobject.get("id").toString().equals(strEFORM_id)) {

                                                                dismissLoading();

                                                                // Launches Eform_Content_Activity with the
                                                                // submission's fields. Any missing field is passed
                                                                // as an empty string.
                                                                Intent intent = new Intent(this, Eform_Content_Activity.class);
                                                                String strConfig = "";
                                                                String show_further_action = "";
                                                                boolean allow_edit = false;
                                                                String form_locked = "";
                                                                if (jsonobject.has("configuration")) {
                                                                    strConfig = jsonobject.get("configuration").toString();
                                                                }
                                                                String str_UnitID = "";
                                                                if (jsonobject.has("property_unit_id")) {
                                                                    str_UnitID = jsonobject.get("property_unit_id").toString();
                                                                }

                                                                String str_PropertyID = "";
                                                                if (jsonobject.has("property_id")) {
                                                                    str_PropertyID = jsonobject.get("property_id").toString();
                                                                }

                                                                String str_eFormID = "";
                                                                if (jsonobject.has("id")) {
                                                                    str_eFormID = jsonobject.get("id").toString();
                                                                }

                                                                String str_formId = "";
                                                                if (jsonobject.has("form_id")) {
                                                                    str_formId = jsonobject.get("form_id").toString();
                                                                }

                                                                if (jsonobject.has("form_locked")) {
                                                                    form_locked = jsonobject.get("form_locked").toString();
                                                                }

                                                                String str_Title = "";
                                                                if (jsonobject.has("name")) {
                                                                    str_Title = jsonobject.get("name").toString();
                                                                }
                                                                if (jsonobject.has("show_further_action")) {
                                                                    show_further_action = jsonobject.get("show_further_action").toString();
                                                                }

                                                                // allow_edit becomes true only when the value's text
                                                                // is exactly "true". Any other value, or a missing
                                                                // key, leaves it false.
                                                                if(jsonobject.has("allow_edit_further_action") && jsonobject.get("allow_edit_further_action").toString().equals("true")){
                                                                    allow_edit = true;
                                                                }
                                                                intent.putExtra("TITLE", str_Title);
                                                                intent.putExtra("CONFIG", strConfig);
                                                                intent.putExtra("show_further_action", show_further_action);
                                                                intent.putExtra("allow_edit_further_action", allow_edit);
                                                                intent.putExtra("form_locked", form_locked);
                                                                intent.putExtra("PROPERTY_ID", str_PropertyID);
                                                                intent.putExtra("FORM_ID", str_formId);
                                                                intent.putExtra("property_unit_id", str_UnitID);
                                                                intent.putExtra("id", str_eFormID);
                                                                // EDIT is always YES from this screen, because links
                                                                // are followed only when their path ends in edit.
                                                                intent.putExtra("EDIT", "YES");
                                                                startActivity(intent);
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                                // Stops at the first unit with the matching id,
                                                // whether or not a submission matched.
                                                break;
                                            }
                                        }
                                    }
                                }
                                // Stops after the first property with the matching id, so a later
                                // entry with the same property_id is never searched.
                                break;
                            }
                        }
                    }
                }
            }

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
