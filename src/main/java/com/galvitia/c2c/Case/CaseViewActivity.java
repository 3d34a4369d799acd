/*
 * Shows one case and lets the user act on it across four tabs: the defect list with accept, reject
 * and submit controls, the acceptance transactions, and the external and internal message trails.
 * Case fields come from intent extras and from JSON cached through mainDelegate.function.getData.
 * Fresh data is fetched with ZRService, whose replies reach onTaskDone and are routed by endpoint
 * path. Trail messages with a photo go through networkPost instead; the NetworkUpdate runnable
 * polls their tokens and passes finished replies to processResponse. The row adapter, the next
 * button and the approval request share jsonarray, check and jsonArray_AorR.
 */
package com.galvitia.c2c.Case;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvitia.c2c.MainActivity;
import com.galvitia.c2c.R;
import com.galvitia.c2c.VacantPossession.VP_CreateDefecsActivity;
import com.galvitia.c2c.api.ZRListView;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.galvitia.c2c.utils.PicassoCache;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.ActionSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the four tab labels, the send and camera controls and the loading
 * overlay. It is also the ZRService callback, so every reply or network error of the requests
 * built below comes back through onTaskDone or onError.
 */
public class CaseViewActivity extends AppCompatActivity implements View.OnClickListener,ZRService.OnTaskDoneListener {
    /**
     * onCreate stores the current instance here, giving other classes a static handle on this
     * screen.
     */
    public static Activity self;
    private AppDelegate mainDelegate = null;
    private Intent intent;
    /**
     * Case fields filled by init from intent extras. STATUS selects the status label, the bottom
     * button and the per-row accept/reject controls. CASE_ID picks this case out of cached lists
     * and goes into every case request. UNIT_ID is an empty string when the property data has no
     * unit.
     */
    private String STATUS, UNIT_ID,PROPERTY_ID,CASE_ID, DATE, REMARK, ATTACHMENTS, PROPERTY, CASE_NO, Type, SUBJECT,reported_by;

    private TextView tv_property, tv_type, tv_case_no, tv_date, tv_status, tv_subject, tv_nodata,
    tv_reported_by, tv_1, tv_2, tv_3, tv_4, tv_send,
            tv_Date_Label,tv_Reference_Label,tv_Owner_Label,tv_ok, tv_cancel, tv_Title1, tv_Title, tv_Defect_Item_count;

    private ImageView img_Back, img_Back1, img_add, img_camera, img_user, img_showinput,
            img_showImg,img_image,img_closeImg;

    /**
     * list_Communication serves both trail tabs. Tabs 3 and 4 each give it a fresh Communi_Adapter
     * holding only the trail entries of their category.
     */
    private ListView list_Communication, list_acceptance;
    /**
     * Holds the defect rows. After each data change, processData_Pagination resizes it with
     * setListViewHeightBasedOnItems so that every row is laid out at full height.
     */
    private ZRListView list_defect;

    private Button btn_reject, btn_accept,btn_next;

    private EditText et_message, et_name;

    /**
     * rl_Loading is the busy overlay toggled by showLoading and dismissLoading. It is given this
     * click listener, which has no case for it, so it becomes clickable and takes taps meant for
     * the views beneath while it is visible.
     */
    private RelativeLayout rl_Acceptance, rl_communication,rl_Loading;
    /**
     * layout_view1 holds tab 1 (defects), layout_view2 holds tab 2 (acceptance transactions) and
     * layout_view3 holds both trail tabs; each tab handler in onClick shows one and hides the
     * other two. ll_showImg is the full-screen image viewer opened from a trail attachment.
     */
    private LinearLayout layout_view2, layout_view3,ll_6 ,ll_showImg;
    private ScrollView layout_view1;

    private Adapter adapter;
    private Acceptance_Adapter acceptance_adapter;
    /**
     * Accept/reject decisions keyed by row position, each an object with defect_id,
     * defect_acceptance_status and defect_remark. Rows write into it with put(position, ...),
     * which pads skipped positions with null, so its length can exceed the number of decided rows.
     * It becomes defect_acceptance_details in requestMy_case_approval, or the Defect_DATA extra
     * for CaseApprovalActivity.
     */
    JSONArray jsonArray_AorR;
    /**
     * Defects of this case, one JSON object per row. It starts from the DATA extra and is replaced
     * by processData or processPagination_CasesData; each of these also allocates a new check
     * array of the same length.
     */
    private JSONArray jsonarray;
    /**
     * Property data from the PDATA extra. It is forwarded to the defect and approval screens, and
     * tab 4 filters the trail by its property_id.
     */
    private JSONObject jo_PDATA;


    /**
     * current is the 100-pixel vertical band of the last touch on the trail list. The touch
     * listeners compare it with the band of each move to decide the swipe direction.
     */
    int mLastFirstVisibleItem = 0, current = 0;
    /**
     * show_input and hide_input let one trail swipe gesture toggle the input bar at most once per
     * direction; both are reset when the finger lifts. isProgress_trail is true on tab 4, which
     * makes sent messages internal and makes trail reloads return to tab 4.
     */
    boolean show_input = true, hide_input = true ,isProgress_trail=false,hasReject=false;
    /**
     * Per-row decision state, parallel to jsonarray. 0 means no choice yet, 1 means accepted or
     * rejected with a remark, and 2 means rejected with an empty remark. The next button sums
     * these values to check that every row is decided.
     */
    private int[] check;

    private Communi_Adapter Cadapter;
    /**
     * Gallery image decoded in onActivityResult, then replaced by the resized,
     * orientation-corrected copy from choose_ResizeBitmap.
     */
    private Bitmap file_Bitmap;
    private SwipeRefreshLayout swipeView_acceptance,swipeView_communication;
    /**
     * FILE_PATH and strfileName locate the camera output file. startCamera also stores them under
     * TMP_FILEPATH and TMP_NAME, so onActivityResult can recover them when these fields are empty.
     * creator_id and user_id are compared to decide whether rows show the accept/reject controls
     * and whether the defect screen opens as creator.
     */
    private String FILE_PATH = "",strfileName="",creator_id="",user_id="";
    private Uri imageUri;
    /**
     * Lets the adapter apply its one-time defaults (pre-accept, or N/A for declined rows) while
     * rows are first rendered. It turns false when the last position is rendered in the
     * pending_owner_acceptance status.
     */
    private boolean first = true;

    /**
     * Created on the main thread in onCreate, so NetworkUpdate always runs there, even when the
     * upload thread posts it.
     */
    private Handler handler;
    /**
     * Set true to stop the polling loop at its next run. onPause sets it, and processResponse sets
     * it when it handles the last queued reply.
     */
    private boolean bln_KillHandler = false;
    /**
     * Tokens of photo uploads whose replies have not been handled yet. The upload thread adds them
     * and NetworkUpdate removes them.
     */
    private Vector vctNetworkToken;

    /**
     * CURRENT_PROPERTY_ID and CURRENT_UNIT_ID come from optional extras and feed the stored case
     * category key and the defect screen. strRole is the occupant role set by processProperty.
     * strCurrentPage is the active tab, "1" to "4"; checkSubmitButton changes the status views
     * only while it is "1".
     */
    private String CURRENT_PROPERTY_ID="",CURRENT_UNIT_ID="",strRole="",strCurrentPage="1";

    // Polls the responses of pending image uploads once a second.
    private Runnable NetworkUpdate = new Runnable() {
        // Returning without reposting ends the loop; onResume or a new upload posts it again.
        public void run() {
            if (bln_KillHandler == true)
                return;

            // getResponse returns a vector whose first element is NODATA while the reply is
            // pending, or ERROR on failure with the detail in the second element. Otherwise the
            // vector holds the reply body first and the task path second, as processResponse
            // expects.
            if (vctNetworkToken != null) {
                for (int i = 0; i < vctNetworkToken.size(); i++) {
                    AppDelegate mainApp = ((AppDelegate) getApplication());
                    Vector vctRespond = mainApp.function.networkPost.getResponse(vctNetworkToken.elementAt(i).toString());
                    // A NODATA token stays in the vector and is asked for again on the next tick.
                    if (vctRespond.elementAt(0).toString().equals("NODATA") || vctRespond.elementAt(0).toString().equals("ERROR")) {
                        if (vctRespond.elementAt(0).toString().equals("ERROR")) {
                            dismissLoading();
                            // A detail containing "500" chooses the CONNECTION_ERROR3 message and
                            // any other error chooses CONNECTION_ERROR1, the same split onError
                            // makes.
                            if (vctRespond.elementAt(1).toString().contains("500")) {
                                mainApp.alertDialog(CaseViewActivity.this, getString(R.string.CONNECTION_ERROR3));
                            } else {
                                mainApp.alertDialog(CaseViewActivity.this, getString(R.string.CONNECTION_ERROR1));
                            }

                            Log.v("NETWORKREQUEST", "FAIL:" + vctRespond.elementAt(1).toString());
                            // Removing at i shifts later tokens down, so i is stepped back to
                            // check the token now at i. Example: with tokens [a, b] and a failing,
                            // a is removed, i goes from 0 to -1 and back to 0, and b is checked in
                            // the same pass.
                            vctNetworkToken.removeElementAt(i);
                            i--;
                        }

                    } else {
                        // processResponse runs before the token is removed, so its size check
                        // still counts the current token.
                        processResponse(vctRespond);
                        vctNetworkToken.removeElementAt(i);
                        i--;
                    }
                }
            }
            // Reschedules itself one second later whether or not tokens remain; only
            // bln_KillHandler stops it.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Sets up the app delegate, the polling handler and the header labels, then reads the case
     * through init. The handler and the token vector must exist before onResume or a send can use
     * them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_case_view);

        mainDelegate = (AppDelegate) getApplication();
        mainDelegate.activity = this;
        handler = new Handler();
        vctNetworkToken = new Vector();

        rl_Loading = (RelativeLayout) findViewById(R.id.rl_Loading);
        rl_Loading.setOnClickListener(this);

        tv_Title = (TextView)findViewById(R.id.tv_Title);
        tv_Title.setTypeface(mainDelegate.getRegular());

        tv_Title1 = (TextView)findViewById(R.id.tv_Title1);
        tv_Title1.setTypeface(mainDelegate.getRegular());

        tv_Date_Label = (TextView)findViewById(R.id.tv_Date_Label);
        tv_Date_Label.setTypeface(mainDelegate.getSemibold());

        tv_Reference_Label = (TextView)findViewById(R.id.tv_Reference_Label);
        tv_Reference_Label.setTypeface(mainDelegate.getSemibold());

        tv_Owner_Label = (TextView)findViewById(R.id.tv_Owner_Label);
        tv_Owner_Label.setTypeface(mainDelegate.getSemibold());

        tv_nodata = (TextView) findViewById(R.id.tv_nodata);
        tv_nodata.setTypeface(mainDelegate.getRegular());

        self = this;
        intent = getIntent();
        if (intent != null) {
            STATUS = intent.getStringExtra("STATUS");
        }

        // When the defects load, init renders every row through setListViewHeightBasedOnItems
        // before processUser_id has set user_id. The one-time row defaults are applied in that
        // pass, and rows laid out later see the loaded user_id.
        init();
        processUser_id();
        mainDelegate.sendFirebaseLogEvent("Case", "View Case Details");
    }

    /**
     * Each time the screen returns, refreshes the role and button state, restarts polling for
     * uploads left pending by onPause, and reloads a draft case so that defects added on the
     * defect screen appear.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // strRole must be current before rows render again, because it decides whether owners and
        // joint occupants see the accept/reject controls.
        processProperty();
        checkSubmitButton();
        // An upload reply that came while the screen was paused is collected now.
        if (bln_KillHandler && !vctNetworkToken.isEmpty()) {
            bln_KillHandler = false;
            handler.post(NetworkUpdate);
        }

        // Only drafts reload; other statuses keep the list built in init. When offline, nothing is
        // requested and no message is shown.
        if(STATUS.toLowerCase().equals("draft")){
            // In pagination mode only this case is fetched, by id. Otherwise the whole MY_CASES
            // list is fetched and processData extracts this case from it.
            if(mainDelegate.bln_Pagination) {
                if (mainDelegate.function.isConnect(CaseViewActivity.this)) {
                    // Without a case id the single-case request is skipped and no overlay is
                    // shown.
                    if(CASE_ID != null && !CASE_ID.equals("")){
                        showLoading();
                        requestSingleCases(CASE_ID);
                    }
                }
            }
            else {
                if (mainDelegate.function.isConnect(CaseViewActivity.this)) {
                    showLoading();
                    requestMy_cases();
                }
            }

        }

    }

    /**
     * Reads the case from intent extras, wires every view of the screen, fills the header and
     * loads the defect rows. It must run after setContentView and after mainDelegate is set,
     * because both are used throughout.
     */
    private void init() {
        // Starts with no decisions; rows fill this through their accept and reject buttons.
        jsonArray_AorR = new JSONArray();
        intent = getIntent();
        if (intent != null) {
            if(intent.hasExtra("CURRENT_PROPERTY_ID")){
                CURRENT_PROPERTY_ID = intent.getStringExtra("CURRENT_PROPERTY_ID");
            }
            if(intent.hasExtra("CURRENT_UNIT_ID")){
                CURRENT_UNIT_ID = intent.getStringExtra("CURRENT_UNIT_ID");
            }
            PROPERTY = intent.getStringExtra("PROPERTY");
            CASE_NO = intent.getStringExtra("CASE_NO");
            SUBJECT = intent.getStringExtra("SUBJECT");
            if (intent.hasExtra("Type")) {
                Type = intent.getStringExtra("Type");
            }
            // In pagination mode the creator id comes from the user_id extra; otherwise
            // processData takes it from the cached case.
            if(mainDelegate.bln_Pagination) {
                if(intent.hasExtra("user_id")){
                    creator_id = intent.getStringExtra("user_id");
                }
            }
            STATUS = intent.getStringExtra("STATUS");
            DATE = intent.getStringExtra("DATE");
            CASE_ID = intent.getStringExtra("CASE_ID");
            if(intent.hasExtra("reported_by")){
                reported_by = intent.getStringExtra("reported_by");
            }
            try {
                // PDATA must contain property_id. A parse failure here is only logged, which
                // leaves jsonarray and check unset.
                jo_PDATA = new JSONObject(intent.getStringExtra("PDATA"));
                PROPERTY_ID = jo_PDATA.getString("property_id");

                if (jo_PDATA.has("property_unit_id")) {
                    UNIT_ID = jo_PDATA.getString("property_unit_id");
                } else {
                    UNIT_ID = "";
                }
                // DATA holds the defects; check gets one zeroed slot per defect.
                jsonarray = new JSONArray(intent.getStringExtra("DATA"));
                check = new int[jsonarray.length()];
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        img_add = (ImageView) findViewById(R.id.img_add);
        img_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adding needs the CASE_MGMT update right; without it, a blocking alert is shown
                // instead.
                if(mainDelegate.ResidentACLsChecking(CaseViewActivity.this,"CASE_MGMT","update")){
                    // A case holds at most 20 defects, the same limit shown in the n/20 counter.
                    if (jsonarray.length() >= 20) {
                        mainDelegate.alertDialog(CaseViewActivity.this, "Defect can not exceed 20");
                    } else {
                        // Opens the defect screen in add mode for this draft; onResume reloads the
                        // draft when the user comes back.
                        Intent intent = new Intent(CaseViewActivity.this, VP_CreateDefecsActivity.class);
                        intent.putExtra("DATA", jo_PDATA.toString());
                        intent.putExtra("KEY", "DRAFT_ADD");
                        intent.putExtra("CASE_ID",CASE_ID);
                        intent.putExtra("CURRENT_PROPERTY_ID",CURRENT_PROPERTY_ID);
                        intent.putExtra("CURRENT_UNIT_ID",CURRENT_UNIT_ID);
                        intent.putExtra("Action", "ADD");
                        intent.putExtra("STATUS", "draft");
                        intent.putExtra("CREATE_ID","0");
                        startActivity(intent);
                    }
                }else {
                    mainDelegate.alertDialog1(CaseViewActivity.this, "Alert", getString(R.string.block), "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }

            }
        });

        tv_Defect_Item_count = (TextView) findViewById(R.id.tv_Defect_Item_count);

        img_closeImg = (ImageView) findViewById(R.id.img_closeImg);
        img_closeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ll_showImg.setVisibility(View.GONE);
            }
        });
        img_showImg = (ImageView) findViewById(R.id.img_showImg);
        ll_showImg = (LinearLayout) findViewById(R.id.ll_showImg);

        img_user = (ImageView) findViewById(R.id.img_user);
        // Shows the signed-in user's photo from the cached MASTER_LOGIN record; when there is no
        // record, the default image stays.
        try {
            String master_data = mainDelegate.function.getData("MASTER_LOGIN");
            if (!master_data.equals("")) {
                JSONObject User = new JSONObject(master_data);
                JSONObject Data = new JSONObject(User.get("Data").toString());

                mainDelegate.function.download_Image(CaseViewActivity.this, Data.getString("photo"), img_user, 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        swipeView_acceptance = (SwipeRefreshLayout) findViewById(R.id.swipeView_acceptance);
        // Pull to refresh on tab 2 refetches the acceptance transactions, and dismissLoading in
        // the reply handlers stops the spinner. When offline, the spinner is stopped right away.
        swipeView_acceptance.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mainDelegate.function.isConnect(CaseViewActivity.this)) {
                    if (swipeView_acceptance != null && !swipeView_acceptance.isRefreshing()) {
                        swipeView_acceptance.setRefreshing(true);
                    }
                    request_my_cases_acceptance_transaction();
                } else {
                    mainDelegate.function.noConnection(CaseViewActivity.this, 2);
                    if (swipeView_acceptance != null && swipeView_acceptance.isRefreshing()) {
                        swipeView_acceptance.setRefreshing(false);
                    }
                }
            }
        });


        swipeView_communication = (SwipeRefreshLayout) findViewById(R.id.swipeView_communication);
        // Pull to refresh on the trail tabs refetches the trail; the reply reopens tab 3 or tab 4
        // depending on isProgress_trail.
        swipeView_communication.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mainDelegate.function.isConnect(CaseViewActivity.this)) {
                    if (swipeView_communication != null && !swipeView_communication.isRefreshing()) {
                        swipeView_communication.setRefreshing(true);
                    }
                    request_my_cases_trail();

                } else {
                    mainDelegate.function.noConnection(CaseViewActivity.this, 2);
                    if (swipeView_communication != null && swipeView_communication.isRefreshing()) {
                        swipeView_communication.setRefreshing(false);
                    }
                }

            }
        });

        tv_send = (TextView) findViewById(R.id.tv_send);
        tv_send.setOnClickListener(this);
        et_message = (EditText) findViewById(R.id.et_message);

        // Submits a draft. In other statuses it validates the per-row decisions, then either sends
        // a case rejection or opens the approval screen.
        btn_next = (Button)findViewById(R.id.btn_next);
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int checkCount = 0,isChecked = 0,isRejected = 0;
                // isRejected becomes 1 when any recorded decision is reject. Positions never
                // decided hold null and make getJSONObject throw; the exception is logged and the
                // position skipped.
                for(int i=0;i<jsonArray_AorR.length();i++){
                    try {
                        if(jsonArray_AorR.getJSONObject(i).getString("defect_acceptance_status").equals("reject")){
                            isRejected = 1;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                for (int i = 0; i < jsonarray.length(); i++) {
                    // The check array is empty when the case has no defects, and then the sum
                    // stays 0.
                    if(check.length != 0){
                        // A rejected item without a remark is marked with 2.
                        if(check[i] ==2){
                            isChecked = 1;
                        }
                        // checkCount adds each row's state. A declined row adds 1 more, because
                        // its controls are hidden and its state stays 0. Example with three rows:
                        // declined (0+1), accepted (1) and rejected with remark (1) give 3, equal
                        // to the row count.
                        checkCount += check[i];
                        try {
                            if(jsonarray.getJSONObject(i).getString("status").toLowerCase().equals("declined")){
                                checkCount +=1;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
                // A draft is submitted as it is, without the decision checks.
                if (STATUS.toLowerCase().equals("draft")){
                    if(mainDelegate.function.isConnect(CaseViewActivity.this)){
                        showLoading();
                        request_Submit_case();
                    }else {
                        mainDelegate.function.noConnection(CaseViewActivity.this,2);
                    }
                } else {
                    // An equal sum with no state 2 means every row is decided. A single reject
                    // sends the whole case as rejected right away; if every decision is an accept,
                    // CaseApprovalActivity opens with the property, unit, case and all recorded
                    // decisions.
                    if(checkCount == jsonarray.length() && isChecked ==0){
                        if(isRejected ==1){
                            if(mainDelegate.function.isConnect(CaseViewActivity.this)){
                                showLoading();
                                requestMy_case_approval();
                            }else {
                                mainDelegate.function.noConnection(CaseViewActivity.this,2);
                            }
                        }else {
                            Intent intent = new Intent(CaseViewActivity.this,CaseApprovalActivity.class);
                            intent.putExtra("DATA",jo_PDATA.toString());
                            intent.putExtra("Defect_DATA",jsonArray_AorR.toString());
                            intent.putExtra("PROPERTY_ID",PROPERTY_ID);
                            intent.putExtra("UNIT_ID",UNIT_ID);
                            intent.putExtra("CASE_ID",CASE_ID);
                            startActivity(intent);
                        }
                    } else if(checkCount > jsonarray.length() || isChecked == 1){
                        // A sum above the row count comes from a state 2 row. Example: three rows
                        // with one rejected without remark sum to 1+1+2 = 4 > 3, which asks for a
                        // remark. A sum below, such as 2 of 3, means a row is undecided.
                        mainDelegate.alertDialog(CaseViewActivity.this, "Please enter remark for reject item.");
                    } else{
                        mainDelegate.alertDialog(CaseViewActivity.this, "Please select either accept or reject the defec item.");
                    }
                }

            }
        });

        img_image = (ImageView)findViewById(R.id.img_image);
        img_camera = (ImageView) findViewById(R.id.img_camera);
        img_camera.setOnClickListener(this);

        img_Back = (ImageView) findViewById(R.id.img_Back);
        // Unless the app flavor string matches one value, the back and add icons are swapped for
        // the alternate drawables.
        if(!mainDelegate.APP.equals("COMMUDESK")){
            img_Back.setImageDrawable (ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
            img_add.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_add_circle_outline_black_24dp));
        }
        img_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
            }
        });

        img_Back1 = (ImageView) findViewById(R.id.img_Back1);
        img_Back1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rl_Acceptance.setVisibility(View.GONE);
            }
        });

        et_name = (EditText) findViewById(R.id.et_name);

        rl_Acceptance = (RelativeLayout) findViewById(R.id.rl_Acceptance);
        rl_communication = (RelativeLayout) findViewById(R.id.rl_communication);

        img_showinput = (ImageView) findViewById(R.id.img_showinput);
        img_showinput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rl_communication.setVisibility(View.VISIBLE);
                img_showinput.setVisibility(View.GONE);
            }
        });


        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rl_Acceptance.setVisibility(View.GONE);
            }
        });

        tv_ok = (TextView) findViewById(R.id.tv_ok);
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rl_Acceptance.setVisibility(View.GONE);
            }
        });

        tv_1 = (TextView) findViewById(R.id.tv_1);
        tv_1.setTypeface(mainDelegate.getRegular());
        tv_2 = (TextView) findViewById(R.id.tv_2);
        tv_2.setTypeface(mainDelegate.getRegular());
        tv_3 = (TextView) findViewById(R.id.tv_3);
        tv_3.setTypeface(mainDelegate.getRegular());
        tv_4 = (TextView) findViewById(R.id.tv_4);
        tv_4.setTypeface(mainDelegate.getRegular());

        tv_1.setOnClickListener(this);
        tv_2.setOnClickListener(this);
        tv_3.setOnClickListener(this);
        tv_4.setOnClickListener(this);

        // A non-empty USER_GROUPS value other than "[]" keeps tab 4 visible and styles tab 3 as a
        // middle tab. Otherwise tab 4 is hidden and tab 3 gets the right-corner shape as the last
        // tab. The tab handlers repeat this same test when restyling.
        if (!mainDelegate.function.getData("USER_GROUPS").isEmpty() && !mainDelegate.function.getData("USER_GROUPS").equals("[]")) {
            mainDelegate.function.setTextColor(CaseViewActivity.this,tv_3, R.color.colorPrimary1);
            tv_3.setBackground(getResources().getDrawable(R.drawable.bg_border_leftright_primary));
        } else {
            tv_4.setVisibility(View.GONE);
            mainDelegate.function.setTextColor(CaseViewActivity.this,tv_3, R.color.colorPrimary1);
            tv_3.setBackground(getResources().getDrawable(R.drawable.btn_corner_right));
        }

        layout_view1 = (ScrollView) findViewById(R.id.layout_view1);
        layout_view2 = (LinearLayout) findViewById(R.id.layout_view2);
        layout_view3 = (LinearLayout) findViewById(R.id.layout_view3);

        // Hides the overlay when the defect page starts out hidden.
        if (layout_view1.getVisibility() == View.GONE) {
            dismissLoading();
        }

        tv_status = (TextView) findViewById(R.id.tv_status);
        list_defect = (ZRListView) findViewById(R.id.list_defect);
        list_Communication = (ListView) findViewById(R.id.list_Communication);
        list_acceptance = (ListView) findViewById(R.id.list_acceptance);


        tv_property = (TextView) findViewById(R.id.tv_property);
        tv_property.setText(PROPERTY);

        tv_subject = (TextView) findViewById(R.id.tv_subject);
        tv_subject.setText(SUBJECT);

        tv_type = (TextView) findViewById(R.id.tv_type);
        // Turns the case category into its display label using the cached LOOKUP case_categories
        // list.
        String lookupData = mainDelegate.function.getData("LOOKUP");
        if (!lookupData.equals("")) {
            try {
                JSONObject s_jsonObject = new JSONObject(lookupData);
                if(s_jsonObject.has("Data")){
                    JSONObject jData = s_jsonObject.getJSONObject("Data");
                    JSONArray jsonArray = jData.getJSONArray("case_categories");

                    // Only the first two categories are compared, and only when there are at least
                    // two. Example: with [{category: a, label: A}, {category: b, label: B}], a
                    // Type of b becomes B, and so does any Type other than a.
                    if (jsonArray.length() > 1) {
                        if (jsonArray.getJSONObject(0).getString("category").equals(Type)) {
                            Type = jsonArray.getJSONObject(0).getString("label");
                        } else {
                            Type = jsonArray.getJSONObject(1).getString("label");
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        tv_type.setText(Type);
        // Stores the case category for this property and unit: defect_complain for a common area
        // label, defect for any other.
        if(Type.toLowerCase().equals("common area")){
            mainDelegate.function.updateData("user_case_category" + CURRENT_PROPERTY_ID +CURRENT_UNIT_ID, "defect_complain");
        }else {
            mainDelegate.function.updateData("user_case_category" + CURRENT_PROPERTY_ID +CURRENT_UNIT_ID, "defect");
        }


        tv_case_no = (TextView) findViewById(R.id.tv_case_no);
        tv_case_no.setText(CASE_NO);

        tv_date = (TextView) findViewById(R.id.tv_date);
        // DATE arrives as yyyy-MM-dd HH:mm:ss and is shown in the short dd/MM/yy form.
        tv_date.setText(mainDelegate.function.parseDate(DATE, "yyyy-MM-dd HH:mm:ss", "dd/MM/yy"));

        tv_reported_by = (TextView)findViewById(R.id.tv_reported_by);
        tv_reported_by.setText(reported_by);


        // Pagination mode shows the defects from the DATA extra; otherwise processData("") reads
        // them from the cached MY_CASES list.
        if(mainDelegate.bln_Pagination){
            processData_Pagination();
        }else {
            processData("");
        }

    }

    /**
     * While tab 1 is active, sets the status label, the add icon and the bottom button from
     * STATUS; on other tabs it only hides the bottom button.
     */
    private void checkSubmitButton(){
        if(strCurrentPage.equals("1")){
            // A status outside these six cases leaves the views unchanged. Only draft and
            // pending_owner_acceptance show the bottom button: Submit for a draft, the decision
            // flow for the other.
            switch (STATUS.toLowerCase()){
                case "draft":
                    tv_status.setText("Draft");
                    img_add.setVisibility(View.VISIBLE);
                    btn_next.setText("Submit");
                    btn_next.setVisibility(View.VISIBLE);
                    break;
                case "open":
                    mainDelegate.function.setTextColor(CaseViewActivity.this,tv_status, R.color.red);
                    tv_status.setText("Open");
                    img_add.setVisibility(View.GONE);
                    btn_next.setVisibility(View.GONE);
                    break;
                case "in_progress":
                    tv_status.setText("In-Progress");
                    mainDelegate.function.setTextColor(CaseViewActivity.this,tv_status, R.color.orange);
                    img_add.setVisibility(View.GONE);
                    btn_next.setVisibility(View.GONE);
                    break;
                case "closed":
                    mainDelegate.function.setTextColor(CaseViewActivity.this,tv_status, R.color.green);
                    img_add.setVisibility(View.GONE);
                    tv_status.setText("Closed");
                    btn_next.setVisibility(View.GONE);
                    break;
                case "pending_owner_acceptance":
                    tv_status.setText("Pending Owner Acceptance");
                    mainDelegate.function.setTextColor(CaseViewActivity.this,tv_status, R.color.orange);
                    img_add.setVisibility(View.GONE);
                    btn_next.setVisibility(View.VISIBLE);
                    break;
                case "rejected_by_owner":
                    tv_status.setText("Rejected");
                    mainDelegate.function.setTextColor(CaseViewActivity.this,tv_status, R.color.orange);
                    img_add.setVisibility(View.GONE);
                    btn_next.setVisibility(View.GONE);
                    break;

            }
        }else {
            // Tabs 2 to 4 never show the bottom button.
            if(btn_next.getVisibility() == View.VISIBLE){
                btn_next.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the defect counter and the list from jsonarray. The adapter is created once and
     * only notified afterwards, because it reads jsonarray and check directly.
     */
    private void processData_Pagination(){
        try{

            // The counter turns red when the case has no defects and black otherwise; it reads
            // like 3/20.
            if(jsonarray.length() ==0){
                tv_Defect_Item_count.setTextColor(getResources().getColor(R.color.red));
            }else {
                tv_Defect_Item_count.setTextColor(getResources().getColor(R.color.black));
            }
            tv_Defect_Item_count.setText(jsonarray.length() + "/20");
            if (adapter == null) {
                adapter = new Adapter();
                list_defect.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }

            // The list height is recomputed after every refresh, and this pass calls getView for
            // each row.
            setListViewHeightBasedOnItems(list_defect);


        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Finds this case in a MY_CASES payload, copies its creator id and defects into creator_id,
     * jsonarray and check, then refreshes the list. An empty or null message means the cached
     * MY_CASES data is used.
     */
    private void processData(String message){
        String strProperty_id = "",strUploadMessage = "";
        if(message == null || message.equals("")){
            strUploadMessage = mainDelegate.function.getData("MY_CASES");
        }else {
            strUploadMessage = message;
        }
        try {
            if(!strUploadMessage.equals("")){
                // Only the first CURRENT_PROPERTY entry is used. An empty stored value fails to
                // parse, and the exception skips the refresh at the end.
                JSONArray jsonCurrentPro = new JSONArray(mainDelegate.function.getData("CURRENT_PROPERTY"));
                if(jsonCurrentPro.length() >0){
                    strProperty_id = jsonCurrentPro.getJSONObject(0).getString("property_id");
                }

                JSONArray jsonArray = new JSONArray(strUploadMessage);
                if(jsonArray.length() >0){
                    for(int i=0;i<jsonArray.length();i++){
                        // The payload is grouped by property, and only the group for the current
                        // property is searched for the case.
                        if(jsonArray.getJSONObject(i).getString("property_id").equals(strProperty_id)){
                            JSONArray jData = jsonArray.getJSONObject(i).getJSONArray("cases");
                            for (int j =0 ; j <jData.length();j++){
                                JSONObject j_case = new JSONObject(jData.get(j).toString());
                                // A match resets check to zeros, dropping any earlier row states,
                                // and ends the search within this property.
                                if(j_case.has("id") && j_case.get("id").toString().equals(CASE_ID)){
                                    creator_id = jData.getJSONObject(j).getString("user_id");
                                    jsonarray = new JSONArray(jData.getJSONObject(j).getJSONArray("defects").toString());
                                    check = new int[jsonarray.length()];
                                    break;
                                }
                            }

                        }
                    }
                }
            }
            // Runs even when no case matched, which redisplays the existing jsonarray.
            processData_Pagination();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes the list to its full content so it needs no scrolling of its own. measure(0, 0) passes
     * UNSPECIFIED, so each row reports its natural height. Example: rows of 80, 90 and 100 px with
     * 2 px dividers between them give a height of 274 px. Returns false when no adapter is set.
     */
    public boolean setListViewHeightBasedOnItems(ListView listView) {

        BaseAdapter listAdapter = (BaseAdapter) listView.getAdapter();
        if (listAdapter != null) {

            int numberOfItems = listAdapter.getCount();

            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                View item = listAdapter.getView(itemPos, null, listView);
                item.measure(0, 0);
                totalItemsHeight += item.getMeasuredHeight();
            }

            // Add the height of the dividers between the items.
            int totalDividersHeight = listView.getDividerHeight() * Math.max(0, numberOfItems - 1);

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();

            return true;

        } else {
            return false;
        }

    }




    /**
     * Fetches the user's cases in order to reload a draft. Like the other request builders, it
     * sends nothing when TOKEN is empty. Its reply reaches onTaskDone with the endpoint path as
     * taskpath.
     */
    private void requestMy_cases(){
        if (!mainDelegate.TOKEN.equals("")) {
            try {
                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("api_token", mainDelegate.TOKEN);

                new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("MY_CASES").toString(), jsonRequest, this).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void request_Submit_case(){
        if (!mainDelegate.TOKEN.equals("")) {
            try {
                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("api_token", mainDelegate.TOKEN);
                jsonRequest.put("case_id", CASE_ID);

                // The endpoint key is spelled SUBNIT_CASE both here and in onTaskDone; the two
                // lookups must stay equal for the reply to be routed.
                new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("SUBNIT_CASE").toString(), jsonRequest, this).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches all case trails. onTaskDone stores them under MY_CASE_TRAIL, and the trail tabs
     * filter them by property and case.
     */
    private void request_my_cases_trail(){
        if (!mainDelegate.TOKEN.equals("")) {
            try {
                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("api_token", mainDelegate.TOKEN);

                new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("MY_CASE_TRAIL").toString(), jsonRequest, this).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the acceptance transactions. onTaskDone caches them and rebuilds tab 2 only when
     * they have changed.
     */
    private void request_my_cases_acceptance_transaction(){
        if (!mainDelegate.TOKEN.equals("")) {
            try {
                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("api_token", mainDelegate.TOKEN);

                new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("MY_CASE_ACCEPTANCE_TRANSACTION").toString(), jsonRequest, this).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rejects the case with the recorded per-defect decisions; the signature fields and the case
     * remark are sent empty. On success the screen closes.
     */
    private void requestMy_case_approval(){
        if (!mainDelegate.TOKEN.equals("")) {
            try {
                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("api_token", mainDelegate.TOKEN);
                jsonRequest.put("property_id", PROPERTY_ID);
                jsonRequest.put("property_unit_id", UNIT_ID);
                jsonRequest.put("case_id", CASE_ID);
                jsonRequest.put("case_acceptance_status", "reject");

                jsonRequest.put("defect_acceptance_details",jsonArray_AorR);
                jsonRequest.put("signature_user_datetime", "");
                jsonRequest.put("signature_staff_name", "");
                jsonRequest.put("signature_staff_datetime", "");
                jsonRequest.put("case_remark", "");


                new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("MY_CASE_APPROVAL").toString(), jsonRequest, this).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the typed message to the trail, with the image from img_image when one is attached.
     * The caller shows the overlay first, and the reply handler clears the inputs and reloads the
     * trail.
     */
    private void request_submit_case_trail_message(){
        if (!mainDelegate.TOKEN.equals("")) {
            try {
                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("api_token", mainDelegate.TOKEN);
                jsonRequest.put("property_id", PROPERTY_ID);
                jsonRequest.put("property_unit_id", UNIT_ID);
                jsonRequest.put("case_id", CASE_ID);

                // Tab 4 sends internal messages; tabs 1 to 3 send external ones.
                if(isProgress_trail){
                    jsonRequest.put("communication_category", "internal");
                }else {
                    jsonRequest.put("communication_category", "external");
                }

                jsonRequest.put("message",et_message.getText().toString());
                // A photo needs the multipart upload, whose reply comes back through the token
                // poll instead of onTaskDone.
                if (img_image.getDrawable() != null) {
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                // The loop is restarted before the token exists; until the token
                                // is added, a tick simply finds nothing to check.
                                bln_KillHandler = false;
                                handler.post(NetworkUpdate);

                                String t = mainDelegate.function.networkPost.createNetworkToken();
                                // The token is queued before the upload starts so that
                                // NetworkUpdate collects its reply.
                                vctNetworkToken.add(t);

                                Bitmap myImage = ((BitmapDrawable) img_image.getDrawable()).getBitmap();
                                Bitmap bmpArray[] = new Bitmap[1];
                                String strArray[] = new String[1];
                                bmpArray[0] = myImage;
                                // The single image is sent under the form field name
                                // attachments[0].
                                strArray[0] = "attachments[0]";
                                mainDelegate.function.networkPost.postMethod_Image(mainDelegate.LINK,
                                        mainDelegate.function.htAppInfo.get("SUBMIT_CASE_TRAIL_MESSAGE").toString(), jsonRequest, bmpArray, strArray, t);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } else {
                    // Text-only messages use ZRService, whose reply goes to onTaskDone.
                    new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("SUBMIT_CASE_TRAIL_MESSAGE").toString(), jsonRequest, this).execute();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * True only when the context is non-null and holds the camera permission.
     */
    public boolean getCameraPermission(Context context) {
        return context != null
                && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request code 2 is handled in onRequestPermissionsResult, which starts the camera when the
     * permission is granted.
     */
    public void request_CameraPermission(Activity activity, int request_rcode) {
        if (activity != null) {
            ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.CAMERA},
                    request_rcode);
        }
    }

    /**
     * Launches the camera app, which writes straight into a file under the app's external Pictures
     * folder shared through a FileProvider. Nothing happens when no camera app resolves the
     * intent.
     */
    private void startCamera() {
        try {

            File imagesFolder = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath());
            imagesFolder.mkdirs();
            FILE_PATH = imagesFolder.getAbsolutePath();
            // Names the file after the current minute plus .jpg, so two photos taken within the
            // same minute get the same name.
            strfileName = mainDelegate.function.getCurrentDate("yyyyMMdd_HHmm") + ".jpg";

            // Kept in stored data because these fields may be empty when the result arrives;
            // onActivityResult then reads them back.
            mainDelegate.function.updateData("TMP_FILEPATH", FILE_PATH);
            mainDelegate.function.updateData("TMP_NAME", strfileName);

            imageUri = FileProvider.getUriForFile(this, "com.galvitia.skyworld.provider", new File(FILE_PATH, strfileName));
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

            if (intent.resolveActivity(getPackageManager()) != null) {
                // Request code 0 selects the camera branch of onActivityResult.
                startActivityForResult(intent, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers camera or gallery in an action sheet without a title. Item 0 checks the camera
     * permission first; item 1 opens the image picker with request code 1.
     */
    private void ActionSheetDialogNoTitle() {
        final String[] stringItems = {"Take new photo", "Select from gallery"};
        final ActionSheetDialog dialog = new ActionSheetDialog(CaseViewActivity.this, stringItems, null);
        dialog.cancelText("Cancel");
        dialog.isTitleShow(false).show();
        dialog.setOnOperItemClickL(new OnOperItemClickL() {
            @Override
            public void onOperItemClick(AdapterView parent, View view, int position, long id) {
                dialog.dismiss();

                if (position == 0) {
                    // Without the permission, the camera opens only after
                    // onRequestPermissionsResult sees the grant.
                    boolean isPermissionOkay = getCameraPermission(getApplication());
                    if (isPermissionOkay == false) {
                        request_CameraPermission(CaseViewActivity.this, 2);
                    } else {
                        startCamera();
                    }

                } else if (position == 1) {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "Select Image"), 1);
                }

            }

        });
    }

    /**
     * Handles the camera and send controls and the four tab labels. Each tab handler sets
     * strCurrentPage first, restyles the labels, shows its own page, and builds its list from
     * cached data, or fetches the data when the cache is empty.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_camera:
                // bln_dunkill is set here and cleared at the end of onActivityResult.
                mainDelegate.bln_dunkill = true;
                ActionSheetDialogNoTitle();
                break;

            case R.id.tv_send:
                // Sends when there is text or an attached image; with neither, the tap does
                // nothing.
                if(!et_message.getText().toString().equals("")){
                    if(mainDelegate.function.isConnect(CaseViewActivity.this)){
                        showLoading();
                        request_submit_case_trail_message();
                    }else {
                        mainDelegate.function.noConnection(CaseViewActivity.this,2);
                    }
                }else if(img_image.getDrawable() !=null){
                    if(mainDelegate.function.isConnect(CaseViewActivity.this)){
                        showLoading();
                        request_submit_case_trail_message();
                    }else {
                        mainDelegate.function.noConnection(CaseViewActivity.this,2);
                    }
                }
                break;
            case R.id.tv_1:
                strCurrentPage = "1";
                tv_1.setBackground(getResources().getDrawable(R.drawable.btn_corner_left_selected));
                mainDelegate.function.setTextColor(CaseViewActivity.this,tv_1, R.color.white);


                mainDelegate.function.setTextColor(CaseViewActivity.this,tv_2, R.color.colorPrimary1);
                tv_2.setBackground(getResources().getDrawable(R.drawable.bg_border_leftright_primary));

                if (!mainDelegate.function.getData("USER_GROUPS").isEmpty()
                        && !mainDelegate.function.getData("USER_GROUPS").equals("[]")) {
                    mainDelegate.function.setTextColor(CaseViewActivity.this,tv_3, R.color.colorPrimary1);
                    tv_3.setBackground(getResources().getDrawable(R.drawable.bg_border_leftright_primary));

                } else {
                    mainDelegate.function.setTextColor(CaseViewActivity.this,tv_3, R.color.colorPrimary1);
                    tv_3.setBackground(getResources().getDrawable(R.drawable.btn_corner_right));

                }
                mainDelegate.function.setTextColor(CaseViewActivity.this,tv_4, R.color.colorPrimary1);
                tv_4.setBackground(getResources().getDrawable(R.drawable.btn_corner_right));
                layout_view1.setVisibility(View.VISIBLE);
                layout_view3.setVisibility(View.GONE);
                layout_view2.setVisibility(View.GONE);
                // Tab 1 shows the bottom button only for the pending_owner_acceptance and draft
                // statuses; only its visibility is set here.
                if (STATUS.equals("pending_owner_acceptance") || STATUS.equals("draft")) {
                    btn_next.setVisibility(View.VISIBLE);
                } else {
                    btn_next.setVisibility(View.GONE);
                }

                break;

            case R.id.tv_2:
                strCurrentPage = "2";
                // The page number is set before the permission check, so a blocked tap still
                // counts as tab 2 for checkSubmitButton.
                if(mainDelegate.ResidentACLsChecking(this,"CASE_ACPT_TRNS_MGMT","read")){
                    mainDelegate.function.setTextColor(CaseViewActivity.this,tv_2, R.color.white);
                    tv_2.setBackground(getResources().getDrawable(R.drawable.bg_border_primary_selected));

                    tv_1.setBackground(getResources().getDrawable(R.drawable.btn_corner_left));
                    mainDelegate.function.setTextColor(CaseViewActivity.this,tv_1, R.color.colorPrimary1);

                    if (!mainDelegate.function.getData("USER_GROUPS").isEmpty() && !mainDelegate.function.getData("USER_GROUPS").equals("[]")) {
                        mainDelegate.function.setTextColor(CaseViewActivity.this,tv_3, R.color.colorPrimary1);
                        tv_3.setBackground(getResources().getDrawable(R.drawable.bg_border_leftright_primary));

                    } else {
                        mainDelegate.function.setTextColor(CaseViewActivity.this,tv_3, R.color.colorPrimary1);
                        tv_3.setBackground(getResources().getDrawable(R.drawable.btn_corner_right));

                    }

                    mainDelegate.function.setTextColor(CaseViewActivity.this,tv_4, R.color.colorPrimary1);
                    tv_4.setBackground(getResources().getDrawable(R.drawable.btn_corner_right));

                    btn_next.setVisibility(View.GONE);
                    layout_view2.setVisibility(View.VISIBLE);
                    layout_view3.setVisibility(View.GONE);
                    layout_view1.setVisibility(View.GONE);

                    // Uses the cached acceptance transactions when present. An empty cache
                    // triggers a fetch, and the reply calls this tab again through callOnClick.
                    String strMy_Case_Acceptance_Transaction = mainDelegate.function.getData("MY_CASE_ACCEPTANCE_TRANSACTION");
                    if (strMy_Case_Acceptance_Transaction.equals("")) {
                        if (mainDelegate.function.isConnect(CaseViewActivity.this)) {
                            showLoading();
                            request_my_cases_acceptance_transaction();
                        } else {
                            mainDelegate.function.noConnection(CaseViewActivity.this, 2);
                        }
                    } else {
                        try {
                            JSONArray jsonArray = new JSONArray(strMy_Case_Acceptance_Transaction);
                            JSONArray jsonA = new JSONArray();
                            String pdata ="",strProperty_name = "";
                            pdata = mainDelegate.function.getData("CURRENT_PROPERTY");
                            if (!pdata.equals("")) {
                                JSONArray pj = new JSONArray(pdata);
                                if (pj.length() > 0) {
                                    JSONObject currentProperty = new JSONObject(pj.getJSONObject(0).toString());
                                    // Searches the current property's cases for this CASE_ID and
                                    // takes its case_acceptance_transactions; with no match, the
                                    // array stays empty.
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        if (jsonArray.getJSONObject(i).getString("property_id").equals(currentProperty.getString("property_id"))) {
                                            strProperty_name =  jsonArray.getJSONObject(i).getString("property_name");
                                            for (int j = 0; j < jsonArray.getJSONObject(i).getJSONArray("cases").length(); j++) {
                                                JSONObject s_jsonObject = jsonArray.getJSONObject(i).getJSONArray("cases").getJSONObject(j);
                                                if (s_jsonObject.getString("case_id").equals(CASE_ID)) {
                                                    jsonA = s_jsonObject.getJSONArray("case_acceptance_transactions");
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // The no-data label shows when the case has no transactions.
                            if (jsonA != null && jsonA.length()> 0) {
                                if(tv_nodata.getVisibility() == View.VISIBLE){
                                    tv_nodata.setVisibility(View.GONE);
                                }
                            } else {
                                if(tv_nodata.getVisibility() == View.GONE){
                                    tv_nodata.setVisibility(View.VISIBLE);
                                }
                            }

                            // A new adapter is built on every visit rather than the old one being
                            // updated.
                            acceptance_adapter = new Acceptance_Adapter(jsonA);
                            list_acceptance.setAdapter(acceptance_adapter);
                            // The anonymous click listener needs effectively final copies of these
                            // values.
                            JSONArray finalJsonA = jsonA;

                            String Property_name = strProperty_name;
                            list_acceptance.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    try {
                                        // Opens the tapped transaction together with the case
                                        // number, property name and subject.
                                        Intent intent = new Intent(CaseViewActivity.this,AcceptanceDetaillActivity.class);
                                        intent.putExtra("DATA", finalJsonA.getJSONObject(position).toString());
                                        intent.putExtra("CASE_NO", CASE_NO);
                                        intent.putExtra("P_name", Property_name);
                                        intent.putExtra("Subject", SUBJECT);
                                        startActivity(intent);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }else {
                    mainDelegate.alertDialog1(this, "Alert", getString(R.string.block), "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }

                break;

            case R.id.tv_3:
                strCurrentPage = "3";
                // When the app flavor string matches one value, the external trail is replaced by
                // an alert that points to the inbox.
                if(mainDelegate.APP.equals("SKYWORLD")){
                    mainDelegate.alertDialog(this, "This feature is disabled. Kindly use the Inbox for communication.");
                }else {
                    if(mainDelegate.ResidentACLsChecking(this,"CASE_TRL_MGMT","read")){
                        // Tab 3 works with external messages, so messages sent from here are
                        // marked external.
                        isProgress_trail = false;
                        if (!mainDelegate.function.getData("USER_GROUPS").isEmpty() && !mainDelegate.function.getData("USER_GROUPS").equals("[]")) {
                            mainDelegate.function.setTextColor(CaseViewActivity.this,tv_3, R.color.white);
                            tv_3.setBackground(getResources().getDrawable(R.drawable.bg_border_primary_selected));
                        } else {
                            mainDelegate.function.setTextColor(CaseViewActivity.this,tv_3, R.color.white);
                            tv_3.setBackground(getResources().getDrawable(R.drawable.btn_corner_right_selected));
                        }

                        mainDelegate.function.setTextColor(CaseViewActivity.this,tv_2, R.color.colorPrimary1);
                        tv_2.setBackground(getResources().getDrawable(R.drawable.bg_border_leftright_primary));

                        tv_1.setBackground(getResources().getDrawable(R.drawable.btn_corner_left));
                        mainDelegate.function.setTextColor(CaseViewActivity.this,tv_1, R.color.colorPrimary1);

                        mainDelegate.function.setTextColor(CaseViewActivity.this,tv_4, R.color.colorPrimary1);
                        tv_4.setBackground(getResources().getDrawable(R.drawable.btn_corner_right));

                        btn_next.setVisibility(View.GONE);
                        layout_view3.setVisibility(View.VISIBLE);
                        layout_view1.setVisibility(View.GONE);
                        layout_view2.setVisibility(View.GONE);

                        // An empty trail cache triggers a fetch; onTaskDone stores the trail and
                        // calls this tab again through callOnClick.
                        String my_trail = mainDelegate.function.getData("MY_CASE_TRAIL");
                        if (my_trail.equals("")) {
                            if (mainDelegate.function.isConnect(CaseViewActivity.this)) {
                                showLoading();
                                request_my_cases_trail();
                            } else {
                                mainDelegate.function.noConnection(CaseViewActivity.this, 2);
                            }
                        } else {
                            try {
                                JSONArray jsonA = new JSONArray(my_trail);
                                JSONArray jsonB = new JSONArray();
                                String pdata = "";
                                pdata = mainDelegate.function.getData("CURRENT_PROPERTY");

                                if (!pdata.equals("")) {
                                    JSONArray pj = new JSONArray(pdata);
                                    if (pj.length() > 0) {
                                        JSONObject currentProperty = new JSONObject(pj.getJSONObject(0).toString());
                                        for (int i = 0; i < jsonA.length(); i++) {
                                            if (jsonA.getJSONObject(i).getString("property_id").equals(currentProperty.getString("property_id"))) {
                                                for (int j = 0; j < jsonA.getJSONObject(i).getJSONArray("cases").length(); j++) {
                                                    JSONObject s_jsonObject = jsonA.getJSONObject(i).getJSONArray("cases").getJSONObject(j);
                                                    if (s_jsonObject.getString("case_id").equals(CASE_ID)) {
                                                        for (int k = 0; k < s_jsonObject.getJSONArray("case_trails").length(); k++) {
                                                            JSONObject case_trails = s_jsonObject.getJSONArray("case_trails").getJSONObject(k);
                                                            // The external tab keeps entries marked external or
                                                            // both.
                                                            if (case_trails.getString("communication_category").equals("external") || case_trails.getString("communication_category").equals("both")) {
                                                                jsonB.put(case_trails);
                                                            }
                                                        }
                                                    }
                                                }


                                            }
                                        }

                                    }

                                }
                                Cadapter = new Communi_Adapter(jsonB);
                                list_Communication.setAdapter(Cadapter);

                                // Hides the input bar when a drag moves up by a 100-pixel band and
                                // shows it again when the drag moves down, at most once per
                                // direction per gesture.
                                list_Communication.setOnTouchListener(new View.OnTouchListener() {

                                    public boolean onTouch(View v, MotionEvent event) {
                                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                            // Bands are 100 pixels tall, so a touch at y = 450
                                            // sets current to 4.
                                            current = (int) event.getY() / 100;
                                        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                                            // The upward test compares against the unrounded y /
                                            // 100. Example: with current 4, a move to y = 399
                                            // gives 3.99 < 4, so the bar hides, img_showinput
                                            // appears and current becomes 3.
                                            if (current > ((event.getY() / 100))) {
                                                if (show_input) {
                                                    if (rl_communication.getVisibility() == View.VISIBLE) {
                                                        rl_communication.setVisibility(View.GONE);
                                                        img_showinput.setVisibility(View.VISIBLE);
                                                        hide_input = false;
                                                        current = (int) event.getY() / 100;
                                                        // Returning true consumes the move, so the list does
                                                        // not scroll on that event.
                                                        return true;
                                                    }
                                                }
                                            } else if (current < ((int) event.getY() / 100)) {
                                                // The downward test uses the whole band. Example:
                                                // with current 3, a move to y = 420 gives band 4 >
                                                // 3, so the bar reappears.
                                                if (hide_input) {
                                                    if (rl_communication.getVisibility() == View.GONE) {
                                                        rl_communication.setVisibility(View.VISIBLE);
                                                        img_showinput.setVisibility(View.GONE);
                                                        show_input = false;
                                                        current = (int) event.getY() / 100;
                                                        return true;
                                                    }
                                                }
                                            }
                                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                            // Lifting the finger re-arms both directions and
                                            // clears the band.
                                            hide_input = true;
                                            show_input = true;
                                            current = 0;
                                        }
                                        return false;
                                    }
                                });
                                list_Communication.setOnScrollListener(new AbsListView.OnScrollListener() {
                                    @Override
                                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                        int topRowVerticalPosition = (list_Communication == null || list_Communication.getChildCount() == 0) ?
                                                0 : list_Communication.getChildAt(0).getTop();
                                        // Pull to refresh is enabled only while the first row is
                                        // at the top, so upward drags scroll the list instead of
                                        // refreshing it.
                                        swipeView_communication.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
                                    }

                                    @Override
                                    public void onScrollStateChanged(AbsListView v, int scrollState) {

                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }else {
                        mainDelegate.alertDialog1(this, "Alert", getString(R.string.block), "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }

                }

                break;

            case R.id.tv_4:
                // Unlike tab 3, tab 4 shows internal messages with no permission check and no
                // flavor test.
                strCurrentPage = "4";
                // Marks the context as internal, both for sending and for returning here after a
                // trail reload.
                isProgress_trail = true;

                mainDelegate.function.setTextColor(CaseViewActivity.this,tv_4, R.color.white);
                tv_4.setBackground(getResources().getDrawable(R.drawable.btn_corner_right_selected));

                mainDelegate.function.setTextColor(CaseViewActivity.this,tv_3, R.color.colorPrimary1);
                tv_3.setBackground(getResources().getDrawable(R.drawable.bg_border_leftright_primary));

                mainDelegate.function.setTextColor(CaseViewActivity.this,tv_2, R.color.colorPrimary1);
                tv_2.setBackground(getResources().getDrawable(R.drawable.bg_border_leftright_primary));

                tv_1.setBackground(getResources().getDrawable(R.drawable.btn_corner_left));
                mainDelegate.function.setTextColor(CaseViewActivity.this,tv_1, R.color.colorPrimary1);

                btn_next.setVisibility(View.GONE);
                layout_view3.setVisibility(View.VISIBLE);
                layout_view1.setVisibility(View.GONE);
                layout_view2.setVisibility(View.GONE);

                String my_trail = mainDelegate.function.getData("MY_CASE_TRAIL");
                if (my_trail.equals("")) {
                    if (mainDelegate.function.isConnect(CaseViewActivity.this)) {
                        showLoading();
                        request_my_cases_trail();
                    } else {
                        mainDelegate.function.noConnection(CaseViewActivity.this, 2);
                    }
                } else {
                    try {
                        JSONArray jsonA = new JSONArray(my_trail);
                        JSONArray jsonB = new JSONArray();
                        String pdata = "";
                        pdata = new JSONArray().put(jo_PDATA).toString(); // the case's property: staff have no CURRENT_PROPERTY
                        if (!pdata.equals("")) {
                            JSONArray pj = new JSONArray(pdata);
                            if (pj.length() > 0) {
                                JSONObject currentProperty = new JSONObject(pj.getJSONObject(0).toString());
                                for (int i = 0; i < jsonA.length(); i++) {
                                    if (jsonA.getJSONObject(i).getString("property_id").equals(currentProperty.getString("property_id"))) {
                                        for (int j = 0; j < jsonA.getJSONObject(i).getJSONArray("cases").length(); j++) {
                                            JSONObject s_jsonObject = jsonA.getJSONObject(i).getJSONArray("cases").getJSONObject(j);
                                            if (s_jsonObject.getString("case_id").equals(CASE_ID)) {
                                                for (int k = 0; k < s_jsonObject.getJSONArray("case_trails").length(); k++) {
                                                    JSONObject case_trails = s_jsonObject.getJSONArray("case_trails").getJSONObject(k);
                                                    // The internal tab keeps entries marked internal or
                                                    // both.
                                                    if (case_trails.getString("communication_category").equals("internal") || case_trails.getString("communication_category").equals("both")) {
                                                        jsonB.put(case_trails);
                                                    }
                                                }
                                            }

                                        }

                                    }

                                }
                            }

                        }

                        Cadapter = new Communi_Adapter(jsonB);
                        list_Communication.setAdapter(Cadapter);

                        // Uses the same band logic as tab 3, but does not toggle img_showinput.
                        list_Communication.setOnTouchListener(new View.OnTouchListener() {

                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    current = (int) event.getY() / 100;
                                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                                    if (current > ((event.getY() / 100))) {
                                        if (show_input) {
                                            if (rl_communication.getVisibility() == View.VISIBLE) {
                                                rl_communication.setVisibility(View.GONE);
                                                hide_input = false;
                                                current = (int) event.getY() / 100;
                                                return true;
                                            }
                                        }
                                    } else if (current < ((int) event.getY() / 100)) {
                                        if (hide_input) {
                                            if (rl_communication.getVisibility() == View.GONE) {
                                                rl_communication.setVisibility(View.VISIBLE);
                                                show_input = false;
                                                current = (int) event.getY() / 100;
                                                return true;
                                            }
                                        }
                                    }
                                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                    hide_input = true;
                                    show_input = true;
                                    current = 0;
                                }
                                return false;
                            }
                        });
                        list_Communication.setOnScrollListener(new AbsListView.OnScrollListener() {
                            @Override
                            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                int topRowVerticalPosition = (list_Communication == null || list_Communication.getChildCount() == 0) ?
                                        0 : list_Communication.getChildAt(0).getTop();
                                swipeView_communication.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
                            }

                            @Override
                            public void onScrollStateChanged(AbsListView v, int scrollState) {

                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                break;
        }
    }

    /**
     * Puts the chosen photo into img_image: request 0 is the camera and request 1 is the gallery
     * picker. Other results leave the image unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0 && resultCode == RESULT_OK) {
            // Only API 19 and above handle the camera result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                try {
                    // Empty fields mean the values set in startCamera are gone, so they are read
                    // back from stored data.
                    if (FILE_PATH.equals("")) {
                        FILE_PATH = mainDelegate.function.getData("TMP_FILEPATH");
                        strfileName = mainDelegate.function.getData("TMP_NAME");
                    }

                    // handleImage builds the image from the saved file, and its result is then set
                    // on img_image.
                    Bitmap curThumb = mainDelegate.handleImage(FILE_PATH, strfileName, img_image);
                    img_image.setImageBitmap(curThumb);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } else if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getData() != null) {

            // The file path is read from the MediaStore DATA column and is used only for the
            // orientation lookup.
            Uri ImageUri = data.getData();
            String imagePath = "";
            String[] pro = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(ImageUri, pro, null, null, null);
            cursor.moveToFirst();
            imagePath = cursor.getString(cursor.getColumnIndex(pro[0]));
            cursor.close();
            // c is the rotation passed to choose_ResizeBitmap below.
            int c = mainDelegate.getCameraPhotoOrientation(CaseViewActivity.this, ImageUri, imagePath);
            try {
                file_Bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), ImageUri);
            } catch (IOException e) {
                e.printStackTrace();
                file_Bitmap = null;
            }
            if (img_image != null && file_Bitmap != null) {
                // Picks a downscale divisor by size. Over 5000 px on either side gives 7;
                // otherwise a width over 4000, 3000, 2000 or 1000 gives 6, 5, 4 or 3, and anything
                // smaller gives 2. Example: 3500 x 2000 gives 5, so Picasso loads it at 700 x 400.
                int div = 2;
                if (file_Bitmap.getWidth() > 5000 || file_Bitmap.getHeight() > 5000) {
                    div = 7;
                } else {
                    if (file_Bitmap.getWidth() > 4000) {
                        div = 6;
                    } else if (file_Bitmap.getWidth() > 3000) {
                        div = 5;
                    } else if (file_Bitmap.getWidth() > 2000) {
                        div = 4;
                    } else if (file_Bitmap.getWidth() > 1000) {
                        div = 3;
                    }
                }
                // Picasso loads the scaled copy into img_image asynchronously and shows a
                // placeholder while decoding.
                PicassoCache.getPicassoInstance(this).load(ImageUri)
                        .resize(file_Bitmap.getWidth() / div, file_Bitmap.getHeight() / div).placeholder(R.drawable.placeholder).into(img_image);
                // The full bitmap is then resized and rotated, and is set on img_image directly
                // below.
                file_Bitmap = mainDelegate.choose_ResizeBitmap(file_Bitmap, file_Bitmap.getWidth(), file_Bitmap.getHeight(), c);

            }
            if (file_Bitmap != null) {
                img_image.setImageBitmap(file_Bitmap);

            }
        }
        // Clears the flag set by the camera control, whatever the result.
        mainDelegate.bln_dunkill = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Action 0 is ACTION_DOWN. Back first closes an open image viewer; otherwise it
                // leaves with the slide-right animation. Either way the event is consumed.
                if (event.getAction() == 0) {
                    if (ll_showImg.getVisibility() == View.VISIBLE) {
                        ll_showImg.setVisibility(View.GONE);
                    } else {
                        finish();
                        overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
                    }
                    return true;
                }
                break;

            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2:
                // Code 2 is the camera request; a denial does nothing.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCamera();
                }

                return;

        }

    }

    /**
     * Adapter for the defect rows; it reads jsonarray and check from the activity. Rendering a row
     * also wires its accept, reject and remark handlers, which write the row's decision into check
     * and jsonArray_AorR at the row's position.
     */
    private class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null jsonarray, as when the extras failed to parse, gives no rows.
            if (jsonarray != null) {
                return jsonarray.length();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself; callers read the row data from jsonarray.
            return position;
        }


        /**
         * Raw access to a row's decision state; it throws for a position outside check.
         */
        public int getcheck(int i) {
            return check[i];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Binds one defect row. A new holder is made on every call and is not stored on the view,
         * so the lookups repeat for recycled rows. A JSON error leaves the row partly bound and is
         * only logged.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.list_vp_defects, null);

            }

            try {
                // defect_type must hold at least three levels; with fewer, the name line throws.
                JSONArray defect_type = jsonarray.getJSONObject(position).getJSONArray("defect_type");
                ViewHolder_Defecs vh = new ViewHolder_Defecs();
                vh.tv_name = (TextView) view.findViewById(R.id.tv_name);
                vh.tv_status = (TextView) view.findViewById(R.id.tv_status);
                vh.status = (TextView) view.findViewById(R.id.status);
                // Example: position 1 with levels Room, Wall and Crack reads "2 .Room > Wall >
                // Crack".
                vh.tv_name.setText((position + 1) + " ." + defect_type.getJSONObject(0).getString("name") + " > " + defect_type.getJSONObject(1).getString("name") + " > " + defect_type.getJSONObject(2).getString("name"));
                vh.tv_status.setText(jsonarray.getJSONObject(position).getString("status"));

                vh.rl_defect = (RelativeLayout) view.findViewById(R.id.rl_defect);
                vh.et_messeage = (EditText) view.findViewById(R.id.et_messeage);
                vh.btn_accept = (Button) view.findViewById(R.id.btn_accept);
                vh.btn_reject = (Button) view.findViewById(R.id.btn_reject);

                // New defects hide the status label and its caption.
                if (jsonarray.getJSONObject(position).getString("status").toLowerCase().equals("new")) {
                    vh.tv_status.setVisibility(View.GONE);
                    vh.status.setVisibility(View.GONE);
                } else {
                    vh.tv_status.setVisibility(View.VISIBLE);
                    vh.status.setVisibility(View.VISIBLE);
                }
                vh.btn_accept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Deciding a row needs the CASE_MGMT update right.
                        if(mainDelegate.ResidentACLsChecking(CaseViewActivity.this,"CASE_MGMT","update")){
                            vh.btn_accept.setBackground(getResources().getDrawable(R.drawable.bg_border_shape_green));
                            vh.btn_reject.setBackground(getResources().getDrawable(R.drawable.bg_border_shape_grey));
                            // Accepting always counts as decided, whatever the remark.
                            check[position] = 1;
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("defect_id", jsonarray.getJSONObject(position).getString("id"));
                                jsonObject.put("defect_acceptance_status", "accept");
                                jsonObject.put("defect_remark", vh.et_messeage.getText().toString());
                                // The entry is stored at the row's position and replaces any
                                // earlier decision. The remark at this moment is copied in, and
                                // later edits update it.
                                jsonArray_AorR.put(position, jsonObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else {
                            mainDelegate.alertDialog1(CaseViewActivity.this, "Alert", getString(R.string.block), "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        }


                    }
                });
                vh.btn_reject.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if(mainDelegate.ResidentACLsChecking(CaseViewActivity.this,"CASE_MGMT","update")){
                            vh.btn_reject.setBackground(getResources().getDrawable(R.drawable.bg_border_shape_red));
                            vh.btn_accept.setBackground(getResources().getDrawable(R.drawable.bg_border_shape_grey));
                            // A reject with an empty remark is state 2, which blocks the next
                            // button until a remark is typed.
                            if (vh.et_messeage.getText().toString().equals("")) {
                                check[position] = 2;
                            } else {
                                check[position] = 1;
                            }
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("defect_id", jsonarray.getJSONObject(position).getString("id"));
                                jsonObject.put("defect_acceptance_status", "reject");
                                jsonObject.put("defect_remark", vh.et_messeage.getText().toString());
                                jsonArray_AorR.put(position, jsonObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else {
                            mainDelegate.alertDialog1(CaseViewActivity.this, "Alert", getString(R.string.block), "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        }

                    }
                });
                // One-time defaults for pending_owner_acceptance: declined rows get an N/A entry
                // and leave check at 0, and other rows are accepted through their button, which
                // still checks the update right. Because setListViewHeightBasedOnItems renders
                // every position in order, that pass sets the defaults for all rows.
                if (first) {
                    if (STATUS.equals("pending_owner_acceptance")) {
                        // first is cleared when the last position renders, which ends the
                        // defaults.
                        if(position == jsonarray.length()-1){
                            first = false;
                        }

                        if(jsonarray.getJSONObject(position).getString("status").toLowerCase().equals("declined")){
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("defect_id", jsonarray.getJSONObject(position).getString("id"));
                                jsonObject.put("defect_acceptance_status", "N/A");
                                jsonObject.put("defect_remark", "");
                                jsonArray_AorR.put(position, jsonObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else {
                            vh.btn_accept.callOnClick();
                        }

                    }
                }

                // A recycled row view still carries the watcher of the position it showed before.
                // Removing it keeps typing in this row from updating another position's entry.
                Object oldWatcher = vh.et_messeage.getTag(R.id.et_messeage);
                if (oldWatcher instanceof TextWatcher) {
                    vh.et_messeage.removeTextChangedListener((TextWatcher) oldWatcher);
                }
                TextWatcher watcher = new TextWatcher() {
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Any edit turns state 2 into 1, whatever the resulting text.
                        if (check[position] == 2) {
                            check[position] = 1;
                        }

                        try {
                            // A remark typed before accepting or rejecting has no entry to update,
                            // so getJSONObject throws and the edit is only logged. The button
                            // copies the current text when it is pressed.
                            if (jsonArray_AorR.getJSONObject(position) != null) {
                                JSONObject jsonObject = jsonArray_AorR.getJSONObject(position);
                                jsonObject.put("defect_remark", vh.et_messeage.getText().toString());
                                jsonArray_AorR.put(position, jsonObject);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };
                vh.et_messeage.addTextChangedListener(watcher);
                vh.et_messeage.setTag(R.id.et_messeage, watcher);

                vh.ll_AorR = (LinearLayout) view.findViewById(R.id.ll_AorR);
                // Owners and joint occupants, or the case creator, may decide rows.
                boolean bln_acl_1 = false;
                if(strRole != null){
                   if(strRole.equals("joint") || strRole.equals("owner")){
                       bln_acl_1 = true;
                   }
                }
                // The controls show only in pending_owner_acceptance, for rows that are not
                // declined and whose last_trail_status is not accept; every other case hides them.
                if((bln_acl_1) || creator_id.equals(user_id)){
                    if (STATUS.equals("pending_owner_acceptance")) {
                        if (jsonarray.getJSONObject(position).getString("status").toLowerCase().equals("declined")) {
                            vh.ll_AorR.setVisibility(View.GONE);
                        } else {
                            if(jsonarray.getJSONObject(position).has("last_trail_status")){
                                if(jsonarray.getJSONObject(position).getString("last_trail_status").toLowerCase().equals("accept")){
                                    vh.ll_AorR.setVisibility(View.GONE);
                                }else {
                                    vh.ll_AorR.setVisibility(View.VISIBLE);
                                }
                            }else {
                                vh.ll_AorR.setVisibility(View.VISIBLE);
                            }

                        }
                    } else if(STATUS.equals("draft")){
                        vh.ll_AorR.setVisibility(View.GONE);
                    } else {
                        vh.ll_AorR.setVisibility(View.GONE);
                    }
                }else {
                    vh.ll_AorR.setVisibility(View.GONE);
                }

                // Opens the defect in view mode; this needs the DEFT_ITM_MGMT read right.
                vh.rl_defect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mainDelegate.ResidentACLsChecking(CaseViewActivity.this,"DEFT_ITM_MGMT","read")){
                            try {
                                JSONObject jsonObject = new JSONObject();
                                JSONArray jsonArray = jsonarray.getJSONObject(position).getJSONArray("defect_type");
                                jsonObject.put("description", jsonarray.getJSONObject(position).getString("remark"));
                                jsonObject.put("ATTACHMENTS", jsonarray.getJSONObject(position).getJSONArray("attachments"));
                                jsonObject.put("case_id",jsonarray.getJSONObject(position).getString("case_id"));
                                jsonObject.put("defect_item_id",jsonarray.getJSONObject(position).getString("id"));
                                // ITEM_DATA is the defect_type levels followed by one object
                                // holding the description, attachments, case id and defect id.
                                jsonArray.put(jsonObject);
                                Intent intent = new Intent(CaseViewActivity.this, VP_CreateDefecsActivity.class);
                                intent.putExtra("CURRENT_PROPERTY_ID",CURRENT_PROPERTY_ID);
                                intent.putExtra("CURRENT_UNIT_ID",CURRENT_UNIT_ID);
                                intent.putExtra("DATA", jo_PDATA.toString());
                                intent.putExtra("ITEM_DATA", jsonArray.toString());
                                intent.putExtra("is_creator", creator_id.equals(user_id));
                                intent.putExtra("STATUS", STATUS);
                                // Declined rows also pass developer_remark as defect_STATUS.
                                if(jsonarray.getJSONObject(position).getString("status").toString().equals("declined")){
                                    intent.putExtra("defect_STATUS", jsonarray.getJSONObject(position).getString("developer_remark").toString());
                                }

                                intent.putExtra("Current_DATA", jsonarray.getJSONObject(position).getJSONArray("defect_type").toString());
                                intent.putExtra("KEY", "");
                                intent.putExtra("Action", "view");
                                intent.putExtra("CREATE_ID","");
                                startActivity(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        }else {
                            mainDelegate.alertDialog1(CaseViewActivity.this, "Alert", getString(R.string.block), "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        }


                    }
                });

                // Replaces the raw status with a readable label and colour; any other value keeps
                // the raw text set above.
                switch (jsonarray.getJSONObject(position).getString("status")) {
                    case "new":
                        vh.tv_status.setText("New");
                        mainDelegate.function.setTextColor(CaseViewActivity.this,vh.tv_status,R.color.red);
                        break;
                    case "draft":
                        vh.tv_status.setText("Draft");
                        mainDelegate.function.setTextColor(CaseViewActivity.this,vh.tv_status,R.color.red);
                        break;
                    case "declined":
                        vh.tv_status.setText("Declined");
                        mainDelegate.function.setTextColor(CaseViewActivity.this,vh.tv_status, R.color.red);
                        break;
                    case "completed":
                        vh.tv_status.setText("Completed");
                        mainDelegate.function.setTextColor(CaseViewActivity.this,vh.tv_status, R.color.green);
                        break;
                    case "in_progress":
                        vh.tv_status.setText("In-Progress");
                        mainDelegate.function.setTextColor(CaseViewActivity.this,vh.tv_status, R.color.orange);
                        break;

                    default:
                        break;
                }




            } catch (JSONException e) {
                e.printStackTrace();
            }
            return view;
        }

        private class ViewHolder_Defecs {
            EditText et_messeage;
            TextView tv_name, tv_status, status;
            RelativeLayout rl_defect;
            LinearLayout ll_AorR;
            Button btn_accept, btn_reject;

        }
    }

    /**
     * Rows of tab 2; each acceptance transaction shows its date, status and reference code.
     */
    class Acceptance_Adapter extends BaseAdapter {
        JSONArray jsonArray;

        Acceptance_Adapter(JSONArray jsonArray) {
            this.jsonArray = jsonArray;
        }

        @Override
        public int getCount() {
            // Needs a non-null array; tab 2 passes either an empty array or the matched case's
            // list.
            return jsonArray.length();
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

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.list_acceptance, null);
            }

            ViewHolder_acceptance vh = new ViewHolder_acceptance();
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                vh.tv_date = (TextView) view.findViewById(R.id.tv_date);
                vh.tv_accaptance = (TextView) view.findViewById(R.id.tv_accaptance);
                vh.tv_reference = (TextView) view.findViewById(R.id.tv_reference);

                // The input pattern uses 24-hour "HH", and the output reads like "dd MMM yyyy,
                // hh:mma".
                vh.tv_date.setText(mainDelegate.function.parseDate(jsonObject.getString("created_at"), "yyyy-MM-dd HH:mm:ss", "dd MMM yyyy, hh:mma"));

                vh.tv_accaptance.setText(jsonObject.getString("acceptance_status"));
                vh.tv_reference.setText(jsonObject.getString("code"));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return view;
        }

    }

    class ViewHolder_acceptance {
        TextView tv_date, tv_accaptance, tv_reference;
    }

    /**
     * Rows of the trail tabs. Each entry's type picks the layout: message shows text, an author
     * line and an optional image; action builds a sentence from category_type; notification
     * describes a status change.
     */
    class Communi_Adapter extends BaseAdapter {
        JSONArray jsonArray;

        Communi_Adapter(JSONArray jsonArray) {
            this.jsonArray = jsonArray;
        }

        @Override
        public int getCount() {
            // A null array gives no rows.
            if (jsonArray != null) {
                return jsonArray.length();
            } else {
                return 0;
            }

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

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.list_communication, null);
            }

            ViewHolder_communi vh = new ViewHolder_communi();
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                vh.tv_message = (TextView) view.findViewById(R.id.tv_message);
                vh.tv_status = (TextView) view.findViewById(R.id.tv_status);
                vh.img_user = (ImageView) view.findViewById(R.id.img_user);
                vh.img_message = (ImageView) view.findViewById(R.id.img_message);
                vh.rl_message = (RelativeLayout)view.findViewById(R.id.rl_message);


                // The author photo loads for every type, including notification rows, where it is
                // then hidden.
                mainDelegate.function.download_Image(CaseViewActivity.this, jsonObject.getString("creator_photo"), vh.img_user, 0);
                switch (jsonObject.getString("type")) {
                    case "message":
                        vh.rl_message.setVisibility(View.VISIBLE);
                        vh.img_user.setVisibility(View.VISIBLE);
                        vh.tv_message.setText(jsonObject.getString("message"));
                        String strDate = mainDelegate.function.parseDate(jsonObject.getString("created_at"), "yyyy-MM-dd HH:mm:ss", "dd MMM yyyy, hh:mm a");
                        vh.tv_status.setText(jsonObject.getString("creator_full_name") + " commented on " + strDate +".");
                        // Only the first attachment is shown.
                        if(jsonObject.getJSONArray("attachments").length() >0){
                            vh.img_message.setVisibility(View.VISIBLE);
                            mainDelegate.function.download_Image(CaseViewActivity.this,jsonObject.getJSONArray("attachments").getString(0),vh.img_message,0);
                            vh.img_message.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Tapping copies the loaded bitmap into the full-screen
                                    // viewer, which img_closeImg or the back key closes.
                                    img_showImg.setImageBitmap(((BitmapDrawable)vh.img_message.getDrawable()).getBitmap());
                                    ll_showImg.setVisibility(View.VISIBLE);
                                }
                            });
                        }else {
                            vh.img_message.setVisibility(View.GONE);
                        }

                        break;
                    case "action":
                        vh.rl_message.setVisibility(View.GONE);
                        vh.img_user.setVisibility(View.VISIBLE);
                        String strContent = "";
                        // An unknown category_type leaves the text empty, so only the date and the
                        // period appear.
                        switch (jsonObject.getString("category_type")){
                            case "submit_case":
                                strContent = "had opened this case on";
                                break;
                            case "assign_staff":
                                strContent = jsonObject.getString("creator_name") + " had assigned " + jsonObject.getString("creator_name")+ " to handle this case on";
                                break;
                            case "request_approval":
                                strContent = jsonObject.getString("creator_name") + " requested owner's acceptance on ";
                                break;
                            case "approve_request":
                                strContent = jsonObject.getString("creator_name") + " accepted the rectification work done on ";
                                break;
                            case "reject_request":
                                strContent = jsonObject.getString("creator_name") + " rejected the rectification work done on ";
                                break;
                            case "set_priority":
                                strContent = jsonObject.getString("creator_name") + " had set the priority to "+" on ";
                                break;
                        }



                        String strDate1 = mainDelegate.function.parseDate(jsonObject.getString("created_at"), "yyyy-MM-dd HH:mm:ss", "dd MMM yyyy, hh:mm a");
                        vh.tv_status.setText(strContent + strDate1 +".");
                        break;
                    case "notification":
                        vh.rl_message.setVisibility(View.GONE);
                        vh.img_user.setVisibility(View.GONE);
                        String strContent1 = "";
                        // Only the case and defect categories build the status-change sentence;
                        // others show just the date.
                        switch (jsonObject.getString("category"))
                        {
                            case "case":
                            case "defect":
                                strContent1 = "Defect status changed from "+ jsonObject.getString("content_changes_from") + " to "+ jsonObject.getString("content_changes_to") + " on ";
                                break;
                            default:
                                break;

                        }



                        String strDate2 = mainDelegate.function.parseDate(jsonObject.getString("created_at"), "yyyy-MM-dd HH:mm:ss", "dd MMM yyyy, hh:mm a");
                        vh.tv_status.setText(strContent1 + strDate2 +".");
                        break;
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

            return view;
        }

    }

    class ViewHolder_communi {
        TextView tv_message, tv_status;
        ImageView img_message, img_user;
        RelativeLayout rl_message;
    }



    /**
     * Shows the overlay if it is hidden. Each request path pairs it with dismissLoading in its
     * reply or error handler.
     */
    private void showLoading(){
        if(rl_Loading.getVisibility() == View.GONE){
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also stops both pull-to-refresh spinners, so every reply ends a refresh as well.
     */
    private void dismissLoading(){
        if(rl_Loading.getVisibility() == View.VISIBLE){
            rl_Loading.setVisibility(View.GONE);
        }

        if(swipeView_acceptance != null && swipeView_acceptance.isRefreshing()){
            swipeView_acceptance.setRefreshing(false);
        }

        if(swipeView_communication != null && swipeView_communication.isRefreshing()){
            swipeView_communication.setRefreshing(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops polling. An upload still pending is processed once onResume restarts the loop.
        bln_KillHandler = true;
        // removeCallbacks drops a queued run, and the flag stops a run already in progress from
        // reposting.
        handler.removeCallbacks(NetworkUpdate);

    }

    /**
     * Sets user_id from the id in the cached MASTER_LOGIN record; without that record or id, it
     * keeps its previous value.
     */
    private void processUser_id(){
        String master_data = mainDelegate.function.getData("MASTER_LOGIN");
        if (!master_data.equals("")) {
            try {
                JSONObject User = new JSONObject(master_data);
                JSONObject Data = new JSONObject(User.get("Data").toString());
                if (Data.has("id")) {
                    user_id = Data.getString("id");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Handles every ZRService reply. A noprocess key or a top-level error key ends handling;
     * otherwise a body with Data is checked for session errors, then routed by comparing taskpath
     * with each endpoint path from htAppInfo. Any exception closes the overlay and shows the
     * exception text.
     */
    @Override
    public void onTaskDone(String taskpath, String data) {
        // The overlay is closed before parsing, so it goes away on every outcome.
        dismissLoading();
        try {
            JSONObject jError = new JSONObject(data);
            if (!jError.has("noprocess")) {
                // A top-level error key shows its text in an alert that cannot be cancelled.
                if (jError.has("error")) {
                    MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(CaseViewActivity.this);
                    dialog.setTitle("Alert");
                    dialog.setCancelable(false);
                    dialog.setMessage(jError.get("error").toString());

                    dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();


                } else if (jError.has("Data")) {
                    JSONObject jobj = new JSONObject(data);
                    if (jobj.has("AppData")) {
                        JSONObject jo = new JSONObject(jobj.getString("AppData"));

                        // Error codes 22, 401 and 21 clear CCP_LOGIN and log the user out once the
                        // alert is dismissed. The alert shows the first server message, or the
                        // Session_Expired string when there is none.
                        if (jo.has("error_code") && jo.get("error_code").toString().length() > 0 &&
                                (jo.get("error_code").toString().equals("22") || jo.get("error_code").toString().equals("401") || jo.get("error_code").toString().equals("21"))) {
                            mainDelegate.function.updateData("CCP_LOGIN", "");

                            String str_message = "";

                            if (jo.has("message")) {
                                JSONArray jsonArray = new JSONArray(jo.get("message").toString());
                                if (jsonArray.length() > 0) {
                                    str_message = jsonArray.get(0).toString();
                                }
                            }

                                if (str_message.equals("")) {
                                    str_message = getString(R.string.Session_Expired);
                                }
                                mainDelegate.alertDialog1(CaseViewActivity.this, "Alert", str_message, "OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        mainDelegate.processLogout(null, CaseViewActivity.this);
                                    }
                                });
                            // Returns for a session error once the alert is up.
                            return;
                        }
                    }

                    // Every branch below checks AppData.status: success processes Data; otherwise
                    // the first message, or an empty alert, is shown.
                    if (taskpath.equals(mainDelegate.function.htAppInfo.get("MY_CASES").toString())) {
                        JSONObject jobj1 = new JSONObject(data);
                        if (jobj1.has("AppData")) {
                            JSONObject jo = new JSONObject(jobj1.get("AppData").toString());
                            if (jo.has("status")) {
                                if (jo.get("status").toString().equals("success")) {
                                    if (jobj1.has("Data")) {
                                        String old_data = mainDelegate.function.getData("MY_CASES");
                                        JSONArray jsonArray = new JSONArray(jobj1.get("Data").toString());
                                        // Comparing with the cache skips reprocessing an unchanged
                                        // list; the update time is stored either way.
                                        if(!jsonArray.toString().equals(old_data)){
                                            processData(jsonArray.toString());
                                            mainDelegate.function.updateData("MY_CASES", jsonArray.toString());
                                        }

                                        mainDelegate.function.updateData("CASE_LASTUPDATE", mainDelegate.function.getCurrentDate("MMM dd, HH:mm"));

                                    }

                                } else if (jo.has("message")) {
                                    JSONArray jsonArray = new JSONArray(jo.get("message").toString());
                                    if (jsonArray.length() > 0) {
                                        mainDelegate.alertDialog(CaseViewActivity.this, jsonArray.get(0).toString());
                                    } else {
                                        mainDelegate.alertDialog(CaseViewActivity.this, "");
                                    }

                                }
                            }

                        }
                    } else if (taskpath.equals(mainDelegate.function.htAppInfo.get("MY_CASE_ACCEPTANCE_TRANSACTION").toString())) {
                        JSONObject jobj1 = new JSONObject(data);
                        if (jobj1.has("AppData")) {
                            JSONObject jo = new JSONObject(jobj1.get("AppData").toString());
                            if (jo.has("status")) {
                                if (jo.get("status").toString().equals("success")) {
                                    String str_acceptance_transaction = jobj1.get("Data").toString();
                                    String old_acceptance_transaction = mainDelegate.function.getData("MY_CASE_ACCEPTANCE_TRANSACTION");
                                    // An unchanged result leaves tab 2 as it is. A changed result
                                    // is cached and tab 2 is rebuilt through callOnClick, which
                                    // also switches to tab 2.
                                    if (!str_acceptance_transaction.equals(old_acceptance_transaction)) {
                                        mainDelegate.function.updateData("MY_CASE_ACCEPTANCE_TRANSACTION", str_acceptance_transaction);

                                        if (tv_2 != null){
                                            tv_2.callOnClick();
                                        }


                                    }

                                } else if (jo.has("message")) {
                                    JSONArray jsonArray = new JSONArray(jo.get("message").toString());
                                    if (jsonArray.length() > 0) {
                                        mainDelegate.alertDialog(CaseViewActivity.this, jsonArray.get(0).toString());
                                    } else {
                                        mainDelegate.alertDialog(CaseViewActivity.this, "");
                                    }
                                }
                            }

                        }
                    } else if (taskpath.equals(mainDelegate.function.htAppInfo.get("MY_CASE_TRAIL").toString())) {
                        JSONObject jobj1 = new JSONObject(data);
                        if (jobj1.has("AppData")) {
                            JSONObject jo = new JSONObject(jobj1.get("AppData").toString());
                            if (jo.has("status")) {
                                if (jo.get("status").toString().equals("success")) {
                                    // The trail is stored every time, and the tab given by
                                    // isProgress_trail is rebuilt and switched to.
                                    mainDelegate.function.updateData("MY_CASE_TRAIL", jobj1.get("Data").toString());
                                    if(isProgress_trail){
                                        if (tv_4 != null){
                                            tv_4.callOnClick();
                                        }
                                    }else {
                                        if (tv_3 != null){
                                            tv_3.callOnClick();
                                        }
                                    }


                                } else if (jo.has("message")) {
                                    JSONArray jsonArray = new JSONArray(jo.get("message").toString());
                                    if (jsonArray.length() > 0) {
                                        mainDelegate.alertDialog(CaseViewActivity.this, jsonArray.get(0).toString());
                                    } else {
                                        mainDelegate.alertDialog(CaseViewActivity.this, "");
                                    }
                                }
                            }
                        }
                    } else if (taskpath.equals(mainDelegate.function.htAppInfo.get("MY_CASE_APPROVAL").toString())) {
                        JSONObject jobj1 = new JSONObject(data);
                        if (jobj1.has("AppData")) {
                            JSONObject jo = new JSONObject(jobj1.get("AppData").toString());
                            if (jo.has("status")) {
                                if (jo.get("status").toString().equals("success")) {
                                    // After the rejection the screen closes and the alert is shown
                                    // on MainActivity.self.
                                    finish();
                                    mainDelegate.alertDialog(MainActivity.self, "Case has been rejected.");

                                } else if (jo.has("message")) {
                                    JSONArray jsonArray = new JSONArray(jo.get("message").toString());
                                    if (jsonArray.length() > 0) {
                                        mainDelegate.alertDialog(CaseViewActivity.this, jsonArray.get(0).toString());
                                    } else {
                                        mainDelegate.alertDialog(CaseViewActivity.this, "");
                                    }
                                }
                            }

                        }
                    } else if (taskpath.equals(mainDelegate.function.htAppInfo.get("SUBMIT_CASE_TRAIL_MESSAGE").toString())) {
                        JSONObject jobj1 = new JSONObject(data);
                        if (jobj1.has("AppData")) {
                            JSONObject jo = new JSONObject(jobj1.get("AppData").toString());
                            if (jo.has("status")) {
                                if (jo.get("status").toString().equals("success")) {
                                    // Reloads the trail so the new message appears, then clears
                                    // the text and image inputs.
                                    mainDelegate.function.updateData("SUBMIT_CASE_TRAIL_MESSAGE", jobj1.get("Data").toString());

                                    if(mainDelegate.function.isConnect(CaseViewActivity.this)){
                                        showLoading();
                                        request_my_cases_trail();
                                    }else {
                                        mainDelegate.function.noConnection(CaseViewActivity.this,2);
                                    }

                                    et_message.setText("");
                                    img_image.setImageBitmap(null);
                                } else if (jo.has("message")) {
                                    JSONArray jsonArray = new JSONArray(jo.get("message").toString());
                                    if (jsonArray.length() > 0) {
                                        mainDelegate.alertDialog(CaseViewActivity.this, jsonArray.get(0).toString());
                                    } else {
                                        mainDelegate.alertDialog(CaseViewActivity.this, "");
                                    }
                                }
                            }

                        }
                    } else if (taskpath.equals(mainDelegate.function.htAppInfo.get("SUBNIT_CASE").toString())) {
                        JSONObject jobj1 = new JSONObject(data);
                        if (jobj1.has("AppData")) {
                            JSONObject jo = new JSONObject(jobj1.get("AppData").toString());
                            if (jo.has("status")) {
                                if (jo.get("status").toString().equals("success")) {
                                    // A submitted draft sets load_Case_listing and clears this
                                    // unit's stored draft data: the cached defect image rows and
                                    // keys, and the cases, defects and subject entries.
                                    mainDelegate.load_Case_listing = true;

                                    mainDelegate.function.updateData("current_submit_defect_1", "");
                                    mainDelegate.dbw.deleteDBwhere("t_Img", "folder_name", UNIT_ID + "-defects_api_image");
                                    mainDelegate.dbw.deleteDBwhere("t_Img", "folder_name", UNIT_ID + "-defects_api_image2");
                                    mainDelegate.function.updateData(UNIT_ID + "-defects_api_image", "");
                                    mainDelegate.function.updateData(UNIT_ID + "-defects_api_image2", "");
                                    mainDelegate.function.updateData(UNIT_ID + "-cases", "");
                                    mainDelegate.function.updateData("user_case_subject" , "");
                                    mainDelegate.function.updateData(UNIT_ID + "-defects","");
                                    dismissLoading();
                                    // Shows the first server message, or a fixed notice when there
                                    // is none; dismissing it closes the screen.
                                    if(jo.has("message")){
                                        JSONArray jsonArray = new JSONArray(jo.get("message").toString());
                                        if (jsonArray.length() > 0) {
                                            mainDelegate.alertDialog1(CaseViewActivity.this, "Alert", jsonArray.get(0).toString(), "OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    finish();
                                                    overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
                                                }
                                            });

                                        }else {
                                            mainDelegate.alertDialog1(CaseViewActivity.this, "Alert", "Kindly submit your unit key(s) to our management office for us to proceed with rectification works if you have not done so. Thank you.", "OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    finish();
                                                    overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
                                                }
                                            });
                                        }
                                    }else {
                                        mainDelegate.alertDialog1(CaseViewActivity.this, "Alert", "Kindly submit your unit key(s) to our management office for us to proceed with rectification works if you have not done so. Thank you.", "OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                finish();
                                                overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
                                            }
                                        });

                                    }

                                } else {
                                    dismissLoading();
                                    if (jo.has("message")) {
                                        JSONArray jsonArray = new JSONArray(jo.get("message").toString());
                                        if (jsonArray.length() > 0) {
                                            mainDelegate.alertDialog(CaseViewActivity.this, jsonArray.get(0).toString());
                                        } else {
                                            mainDelegate.alertDialog(CaseViewActivity.this, "");
                                        }
                                    }
                                }
                            }

                        }
                    } else if(taskpath.equals(mainDelegate.function.htAppInfo.get("MY_CASES_SINGLE").toString())){
                        JSONObject jobj1 = new JSONObject(data);
                        if (jobj1.has("AppData")) {
                            JSONObject jo = new JSONObject(jobj1.get("AppData").toString());
                            if (jo.has("status")) {
                                if (jo.get("status").toString().equals("success")) {
                                    if (jobj1.has("Data")) {
                                        JSONArray jsonArray = new JSONArray(jobj1.get("Data").toString());
                                        // Single-case replies replace the defects through
                                        // processPagination_CasesData.
                                        processPagination_CasesData(jsonArray);
                                    }

                                } else if (jo.has("message")) {
                                    JSONArray jsonArray = new JSONArray(jo.get("message").toString());
                                    if (jsonArray.length() > 0) {
                                        mainDelegate.alertDialog(CaseViewActivity.this, jsonArray.get(0).toString());
                                    } else {
                                        mainDelegate.alertDialog(CaseViewActivity.this, "");
                                    }

                                }
                            }

                        }
                    }
                }
            }
        } catch (Exception e) {
            // Parsing failures and missing keys land here and show the exception text.
            e.printStackTrace();
            dismissLoading();
            mainDelegate.alertDialog(CaseViewActivity.this, e.toString());

        }
    }

    /**
     * Network failures: an error of "500" chooses CONNECTION_ERROR3, and anything else chooses
     * CONNECTION_ERROR1.
     */
    @Override
    public void onError(String taskpath, String error) {
        dismissLoading();
        if (error.equals("500")) {
            mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR3));

        } else {
            mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR1));
        }

    }

    /**
     * Handles a photo upload reply from NetworkUpdate, where element 0 is the body and element 1
     * the endpoint path. It repeats the session check and the trail-message branch of onTaskDone,
     * and ignores bodies without a Data key.
     */
    private void processResponse(Vector vctResponse){
        // The polling loop stops once the last queued upload reply is processed here.
        bln_KillHandler = vctNetworkToken.size() <= 1;
        try {
            JSONObject jError = new JSONObject(vctResponse.elementAt(0).toString());
            if (!jError.has("noprocess")) {
                if (jError.has("Data")) {
                    // The overlay closes only for bodies that have Data.
                    dismissLoading();

                    JSONObject jobj = new JSONObject(vctResponse.elementAt(0).toString());
                    if (jobj.has("AppData")) {
                        JSONObject jo = new JSONObject(jobj.getString("AppData"));

                        if (jo.has("error_code") && jo.get("error_code").toString().length() > 0 &&
                                (jo.get("error_code").toString().equals("22") || jo.get("error_code").toString().equals("401") || jo.get("error_code").toString().equals("21"))) {
                            mainDelegate.function.updateData("CCP_LOGIN", "");

                            String str_message = "";

                            if (jo.has("message")) {
                                JSONArray jsonArray = new JSONArray(jo.get("message").toString());
                                if (jsonArray.length() > 0) {
                                    str_message = jsonArray.get(0).toString();
                                }
                            }

                                if (str_message.equals("")) {
                                    str_message = getString(R.string.Session_Expired);
                                }
                                mainDelegate.alertDialog1(CaseViewActivity.this, "Alert", str_message, "OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        mainDelegate.processLogout(null, CaseViewActivity.this);
                                    }
                                });
                            return;
                        }
                    }

                    // Only the trail-message endpoint is handled on this path.
                    if (vctResponse.elementAt(1).toString().equals(mainDelegate.function.htAppInfo.get("SUBMIT_CASE_TRAIL_MESSAGE").toString())) {
                        JSONObject jobj1 = new JSONObject(vctResponse.elementAt(0).toString());
                        if (jobj1.has("AppData")) {
                            JSONObject jo = new JSONObject(jobj1.get("AppData").toString());
                            if (jo.has("status")) {
                                if (jo.get("status").toString().equals("success")) {
                                    mainDelegate.function.updateData("SUBMIT_CASE_TRAIL_MESSAGE", jobj1.get("Data").toString());

                                    if(mainDelegate.function.isConnect(CaseViewActivity.this)){
                                        showLoading();
                                        request_my_cases_trail();
                                    }else {
                                        mainDelegate.function.noConnection(CaseViewActivity.this,2);
                                    }

                                    et_message.setText("");
                                    img_image.setImageBitmap(null);
                                } else if (jo.has("message")) {
                                    JSONArray jsonArray = new JSONArray(jo.get("message").toString());
                                    if (jsonArray.length() > 0) {
                                        mainDelegate.alertDialog(CaseViewActivity.this, jsonArray.get(0).toString());
                                    } else {
                                        mainDelegate.alertDialog(CaseViewActivity.this, "");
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
    }

    /**
     * Reads occupant_role from the first CURRENT_PROPERTY entry into strRole; an empty store or a
     * missing role leaves it unchanged.
     */
    private void processProperty(){
        String pdata = mainDelegate.function.getData("CURRENT_PROPERTY");
        if (!pdata.equals("")) {
            try {
                JSONArray pj = new JSONArray(pdata);
                if (pj.length() > 0) {
                    JSONObject currentProperty = new JSONObject(pj.getJSONObject(0).toString());
                    if(currentProperty.has("occupant_role")){
                        strRole = currentProperty.get("occupant_role").toString();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches one case by id for pagination mode; the reply is routed under MY_CASES_SINGLE.
     */
    private void requestSingleCases(String _CASE_ID){
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("api_token",mainDelegate.TOKEN);
            jsonRequest.put("id",_CASE_ID);

            new ZRService(true,mainDelegate.LINK,mainDelegate.function.htAppInfo.get("MY_CASES_SINGLE").toString(),jsonRequest,this).execute();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Takes the first case in the reply, updates creator_id and jsonarray, and redraws the list.
     * An empty reply changes nothing.
     */
    private void processPagination_CasesData(JSONArray data){
        try {
            if(data!=null && data.length()>0){
                JSONObject jCases = new JSONObject(data.get(0).toString());

                if(jCases.has("user_id")){
                    creator_id = jCases.get("user_id").toString();
                }
                if (jCases.has("defects")) {
                    jsonarray = new JSONArray(jCases.get("defects").toString());
                }
                // check is reallocated even when the reply has no defects key; it then matches the
                // old jsonarray length, with all row states cleared.
                check = new int[jsonarray.length()];

                processData_Pagination();
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
