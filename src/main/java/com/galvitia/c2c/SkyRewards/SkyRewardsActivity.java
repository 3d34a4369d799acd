/*
 * Runs a rewards screen as one Fragment whose pages are sibling panels shown and hidden in place:
 * a main page, a loyalty rebate overview with normal and affordable tabs, a buyer property list,
 * and a family member list, detail panel and add-member form. Data reaches the views in a loop.
 * checkData reads the stored rewards and family-member JSON strings and requests whichever is
 * missing through ZRService. onTaskDone stores each successful Data object and calls checkData
 * again, until both strings exist and processData and processFamilyMembers can fill labels and
 * adapters. Flags on the shared app delegate decide when onResume and the program taps fetch
 * again, and the add-member form takes a camera photo, gallery picture or PDF through
 * onActivityResult, which leaves at most one attachment in fields that request_SubmitFamilyMembers
 * later uploads.
 */
package com.galvitia.c2c.SkyRewards;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Html;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvitia.c2c.AboutActivity;
import com.galvitia.c2c.MainActivity;
import com.galvitia.c2c.R;
import com.galvitia.c2c.Webview.Webview_Activity;
import com.galvitia.c2c.api.GetPath;
import com.galvitia.c2c.api.UnderLineTextView;
import com.galvitia.c2c.api.ViewImage_Activity;
import com.galvitia.c2c.api.ZRListView;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.ActionSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import jp.wasabeef.recyclerview.animators.LandingAnimator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every view registered in init and as the callback for every
 * ZRService request it starts, so onClick routes by view id and onTaskDone routes by request name;
 * one instance handles both the navigation and all network replies of the screen.
 */
public class SkyRewardsActivity extends Fragment implements View.OnClickListener, ZRService.OnTaskDoneListener {

    public static Fragment fragment = null;

    private AppDelegate mainDelegate;
    /**
     * The panels that act as pages inside the single layout; navigation is done by flipping their
     * visibility rather than by changing fragments. Being static, each field holds the view from
     * whichever instance ran init last.
     */
    public static RelativeLayout rl_MainPage, rl_LoyaltyContent, rl_BuyerContent, rl_FamilyMembersList, rl_FamilyMembersDetails, rl_SubmittedReferrals, rl_SubmittedReferralsDetails, rl_LoyaltyContentOverhaul, rl_AddNewFamilyMembers;
    private RelativeLayout rl_NormalProject, rl_AffordableHomeProject, rl_NormalTableOverhaul, rl_AffordableTableOverhaul, rl_Loading, rl_AffordableHomeProjecttConten, rl_NormalProjectContent, rl_LoyaltyProgram, rl_BuyerProgram;
    /**
     * Row of program buttons under the overview; the handlers that open a sub-page (family
     * members, view-more panels, banner entry) hide it so only the sub-page shows.
     */
    public static LinearLayout ll_ButtonContent;
    private View view;
    private Button btn_TNC, btn_FAQ, btn_SubmittedReferrals, btn_FamilyMembers, btn_AddFamilyMembers, btn_SubmitAddFamilyMember;
    private SwipeRefreshLayout swipeView;
    private ListView lv_LoyaltyList, lv_BuyerList;
    private ZRListView lv_NormalLoyaltyList, lv_AffordableLoyaltyList;
    private TextView tv_MainTitle, tv_Rebate, tv_Rebate_Label, tv_TotalAccumulated, tv_TotalAccumulated_Label, tv_LoyaltyLabel, tv_LoyaltyLabelOverhaul, tv_BuyerLabel, tv_NormalLoyaltyNet_Label, tv_AffordableLoyaltyNet_Label, tv_NormalLoyaltyRPR_Label;
    private TextView tv_AffordableLoyaltyRPR_Label, tv_NormalProjectTab, tv_AffordableHomeProjectTab, tv_TotalAccumulated_LabelOverhaul, tv_TotalAccumulatedOverhaul, tv_Rebate_LabelOverhaul, tv_RebateOverhaul, tv_MaxRebateOverhaul, tv_BuyerProgram, tv_LoyaltyProgram;
    private TextView tv_SRReferralNameLabel, tv_SRContactNoLabel, tv_SRReferredProjectLabel, tv_SRDateSubmittedLabel;
    private TextView tv_FMFamilyMemberNameLabel, tv_FMICnoLabel, tv_FMContactNoLabel, tv_FMEmailLabel, tv_FMRelationshipLabel;
    /**
     * Detail text views filled by the two recycler item-click handlers in init from the tapped
     * row's map; static like the panels above, so they hold the last-created instance's views.
     */
    public static TextView tv_SRReferralName, tv_SRContactNo, tv_SRReferredProject, tv_SRDateSubmitted, tv_FMFamilyMember, tv_FMICNo, tv_FMContactNo, tv_FMEmail, tv_FMRelationship;
    public static TextView tv_FMDocument;
    private TextView tv_PDPA_Label, tv_FMDOcument_Label;
    private UnderLineTextView tv_ReadMore_Label;
    private ImageView img_Checkbox;
    public static WebView wv_PDFLoader;
    private TextView tv_ViewMore, tv_ViewMore_Loyal;
    /**
     * Filled by processData from the configs faq and terms_conditions entries; while a link stays
     * empty the matching button click does nothing, so the buttons are inert until rewards data
     * has been rendered once.
     */
    private String link_FAQ = "", link_TNC = "", titleFAQ = "", titleTNC = "";
    /**
     * jsonArray_Properties is read directly by PropertiesAdapter.getCount and getView, so
     * processData only has to replace it and call notifyDataSetChanged for the buyer list to
     * redraw.
     */
    private JSONArray jsonArray_Loyalty = null, jsonArray_Properties = null;
    private LoyaltyAdapter mAdapter_Loyalty = null;
    private JSONArray jsonArray_Affo2rdableLoyalty = null;
    /**
     * The adapters are created on the first processData call and reused after that; creating a
     * fresh one on each load is avoided by the null checks there.
     */
    private LoyaltyAdapter mAdapter_NormalLoyalty = null;
    private AffordableAdapter mAdapter_AffordableLoyalty = null;
    private JSONObject jsonObject_LoyaltyRebate = null;
    /**
     * Read directly by LoyaltyAdapter and AffordableAdapter respectively; processData replaces
     * them from the loyalty_rebate normal and affordable arrays before notifying.
     */
    private JSONArray jsonArray_NormalLoyaltyRebate = null, jsoNArray_AffordableLoyaltyRebate = null;
    private PropertiesAdapter mAdapter_Properties = null;
    /**
     * Set from the fragment argument show; the value BUYER makes the first processData open the
     * buyer page instead of the main page, and processData clears it so it applies once only.
     */
    private String defaultShow = "";
    /**
     * Unused by the logic below; first-load behaviour is decided by defaultShow and runPages
     * instead.
     */
    private boolean bln_FirstLoad = true;
    private SubmittedReferralsAdapter Adapter_SR = null;
    /**
     * One string map per submitted referral, holding only the non-empty fields; both the adapter
     * and the item-click handler index it by adapter position, so it must stay in the order shown.
     */
    private ArrayList<HashMap> Array_SubmittedReferral = null;
    private FamilyMembersAdapter Adapter_FM = null;
    /**
     * One string map per family member; processFamilyMembers rebuilds it, and a successful
     * submission inserts the newest member at index 0 so it appears first without a full reload.
     */
    private ArrayList<HashMap> Array_FamilyMembers = null;
    private RecyclerView Recycler_SubmittedReferral, Recycler_FamilyMembers;
    private RecyclerView.LayoutManager LayoutManager_SubmittedReferral, LayoutManager_FamilyMembers;
    /**
     * Drives NetworkUpdate; created in onCreateView and recreated on demand before the camera
     * permission request.
     */
    private Handler handler = null;
    private int Int_Current_pos = 0;
    public MaterialEditText et_Name, et_Email, et_ICNo, et_ContactNo, et_Document;
    public MaterialEditText et_Radio;
    private LinearLayout btn_UploadFiles;
    private ProgressDialog pDialog = null;
    /**
     * When true, the next NetworkUpdate run returns without rescheduling itself, which ends the
     * polling loop; onDestroyView and processResponse set it and the camera-permission path clears
     * it.
     */
    private boolean bln_KillHandler = false;
    /**
     * str_UploadPDFName and str_UploadPictureName must be non-empty alongside their File for
     * request_SubmitFamilyMembers to accept the attachment.
     */
    public File DocumentPDF, DocumentImage;
    private ScrollView sv_Main, sv_LoyaltyContent;
    /**
     * FILE_PATH and strName name the folder and file of the current camera shot; startCamera sets
     * them and also persists them as TMP_FILEPATH and TMP_NAME so the camera result can be matched
     * even if these fields were reset.
     */
    public String str_UploadPDFName, str_UploadPictureName, FILE_PATH = "", strName = "";
    private String str_FileName;
    /**
     * Set when a family member's details open and read by the tv_FMDocument click; a member
     * without a document key leaves the previous member's link in place.
     */
    public static String str_DocumentLink;
    /**
     * After a successful pick only one of uploadPDF and uploadPicture is non-null, because each
     * onActivityResult branch nulls the other kind; submission and its success path null both.
     */
    public File uploadFile, uploadPDF, uploadPicture;
    public Bitmap bitmapImage;
    public Uri imageUri;
    private String photopath = "";
    /**
     * Set after a successful submission so the following family-members reply inserts just the
     * newest member at the top instead of re-running checkData.
     */
    boolean from_Submission = false;
    /**
     * Next purchase rebate strings for each tab, kept from processData so switching tabs in
     * onClick can show the right value without reparsing.
     */
    String Normal_NPR = "", Affordable_NPR = "";
    /**
     * processData only fills the page content while this equals MAIN; the banner redirect at its
     * end runs whatever the value.
     */
    public static String PAGE = "MAIN";
    /**
     * Elapsed-realtime time of the last accepted click, used by onClick to drop taps that come
     * less than a second after it.
     */
    private long mLastClickTime = 0;
    /**
     * Empty on an ordinary load; set to BUYER or LOYALTY when a program tap triggers the fetch,
     * which tells processData to keep the page the user chose instead of resetting to the main or
     * default page.
     */
    private String runPages = "";
    /**
     * GALLERY, CAMERA or empty for a PDF; only CAMERA makes request_SubmitFamilyMembers rotate the
     * decoded bitmap before upload.
     */
    private String strAction = "";
    /**
     * PDPA consent checkbox state; validateSubmit refuses to send the form while it is false.
     */
    private boolean bln_Tick = false;

    /**
     * Inflates the layout and creates the handler and token vector that NetworkUpdate relies on
     * before init runs, since init may already start loading; it also hands the host activity to
     * the shared delegate for use elsewhere.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activityskyrewards, container, false);
        handler = new Handler();
        vctNetworkToken = new Vector();

        mainDelegate = (AppDelegate) getActivity().getApplication();
        mainDelegate.activity = getActivity();

        init();

        mainDelegate.sendAnalyticsTraker(getActivity(), "SkyRewards");
        return view;
    }

    /**
     * Fetches afresh only while mainDelegate.load_SkyRewards is set and a connection exists,
     * clearing the flag first so later resumes reuse the stored copy; offline, the flag stays set
     * and the next resume tries again.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mainDelegate.load_SkyRewards) {
            if (mainDelegate.function.isConnect(getActivity())) {
                showLoading();
                mainDelegate.load_SkyRewards = false;
                requestSkyRewards();
            }
        }

        mainDelegate.sendFirebaseLogEvent("SkyRewards", "");
    }

    /**
     * Stops the polling loop so NetworkUpdate cannot run against views that no longer exist; both
     * the flag and the removal are needed because a run already queued would otherwise still
     * reschedule itself.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        bln_KillHandler = true;
        if (handler != null) {
            handler.removeCallbacks(NetworkUpdate);
        }
    }

    /**
     * Binds and styles every view and registers click handlers, then renders stored data only when
     * no reload is flagged; when a reload is flagged, onResume does the fetch instead, so first
     * display loads once rather than twice.
     */
    private void init() {
        try {
            // Any failure reading the arguments is swallowed and leaves defaultShow empty, which
            // makes processData open the main page.
            Bundle bundle = getArguments();
            if (bundle != null) {
                if (bundle.containsKey("show")) {
                    defaultShow = bundle.getString("show", defaultShow);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        img_Checkbox = (ImageView) view.findViewById(R.id.img_Checkbox);
        img_Checkbox.setOnClickListener(this);

        tv_PDPA_Label = (TextView) view.findViewById(R.id.tv_PDPA_Label);
        tv_PDPA_Label.setTypeface(mainDelegate.getRegular());

        tv_ReadMore_Label = (UnderLineTextView) view.findViewById(R.id.tv_ReadMore_Label);
        tv_ReadMore_Label.setTypeface(mainDelegate.getSemibold());
        tv_ReadMore_Label.setOnClickListener(this);

        swipeView = (SwipeRefreshLayout) view.findViewById(R.id.swipeView);
        // Pull-to-refresh reloads only the family members; without a connection it stops the
        // spinner itself, because no reply will arrive to call dismissLoading.
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mainDelegate.function.isConnect(getActivity())) {
                    requestFamilyMembers();
                } else {
                    mainDelegate.function.noConnection(getActivity(), 2);

                    if (swipeView != null) {
                        if (swipeView.isRefreshing()) {
                            swipeView.setRefreshing(false);
                        }
                    }
                }
            }
        });

        // Each recycler starts with an empty backing list so getItemCount is zero until data is
        // processed; setHasFixedSize tells the RecyclerView that item changes do not alter its own
        // size.
        Array_SubmittedReferral = new ArrayList<>();
        Recycler_SubmittedReferral = (RecyclerView) view.findViewById(R.id.recycler_SubmittedReferral);
        Recycler_SubmittedReferral.setHasFixedSize(true);
        Recycler_SubmittedReferral.setItemAnimator(new LandingAnimator(new OvershootInterpolator(1f)));
        Recycler_SubmittedReferral.getItemAnimator().setAddDuration(500);
        LayoutManager_SubmittedReferral = new LinearLayoutManager(getActivity());
        Recycler_SubmittedReferral.setLayoutManager((LinearLayoutManager) LayoutManager_SubmittedReferral);
        Recycler_SubmittedReferral.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (Recycler_SubmittedReferral == null || Recycler_SubmittedReferral.getChildCount() == 0) {
                    return;
                }
                View v = Recycler_SubmittedReferral.getChildAt(0);
                int offset = (v == null) ? 0 : (v.getTop() - Recycler_SubmittedReferral.getPaddingTop());
            }
        });

        // Tapping a referral opens its detail panel only when the list is visible and the details
        // hidden, so taps during the transition are ignored; wrapping the map in a JSONObject lets
        // each has check skip fields the referral lacked.
        Recycler_SubmittedReferral.addOnItemTouchListener(new AppDelegate.RecyclerItemClickListener(getActivity(), Recycler_SubmittedReferral, new AppDelegate.RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // An empty list means no row can be indexed, so the tap is dropped before
                // get(position) could throw.
                if ((Array_SubmittedReferral != null) && (Array_SubmittedReferral.size() == 0)) {
                    return;
                }

                try {
                    if (!Array_SubmittedReferral.get(position).equals("") && Array_SubmittedReferral.get(position) != null) {
                        // The details panel replaces the list in the same screen area and the
                        // shared title in MainActivity is renamed to match.
                        if (rl_SubmittedReferralsDetails.getVisibility() == View.GONE && rl_SubmittedReferrals.getVisibility() == View.VISIBLE) {
                            rl_SubmittedReferrals.setVisibility(View.GONE);
                            rl_SubmittedReferralsDetails.setVisibility(View.VISIBLE);
                            MainActivity.tv_Title.setText("Submitted Referral Details");

                            JSONObject jsonObject_Referrals = new JSONObject(Array_SubmittedReferral.get(position));

                            if (jsonObject_Referrals.has("name")) {
                                tv_SRReferralName.setText(jsonObject_Referrals.get("name").toString());
                            }

                            if (jsonObject_Referrals.has("contact")) {
                                tv_SRContactNo.setText(jsonObject_Referrals.get("contact").toString());
                            }

                            if (jsonObject_Referrals.has("property_name")) {
                                tv_SRReferredProject.setText(jsonObject_Referrals.get("property_name").toString());
                            }

                            if (jsonObject_Referrals.has("created_at")) {
                                tv_SRDateSubmitted.setText(jsonObject_Referrals.get("created_at").toString());
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }));

        Array_FamilyMembers = new ArrayList<>();
        Recycler_FamilyMembers = (RecyclerView) view.findViewById(R.id.Recycler_FamilyMembers);
        Recycler_FamilyMembers.setHasFixedSize(true);
        Recycler_FamilyMembers.setItemAnimator(new LandingAnimator(new OvershootInterpolator(1f)));
        Recycler_FamilyMembers.getItemAnimator().setAddDuration(500);
        LayoutManager_FamilyMembers = new LinearLayoutManager(getActivity());
        Recycler_FamilyMembers.setLayoutManager((LinearLayoutManager) LayoutManager_FamilyMembers);
        Recycler_FamilyMembers.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (Recycler_FamilyMembers == null || Recycler_FamilyMembers.getChildCount() == 0) {
                    return;
                }
                View v = Recycler_FamilyMembers.getChildAt(0);
                int offset = (v == null) ? 0 : (v.getTop() - Recycler_FamilyMembers.getPaddingTop());
            }
        });

        // Tapping a family member fills the detail panel the same way as referrals do and also
        // records the document link that the tv_FMDocument click later opens.
        Recycler_FamilyMembers.addOnItemTouchListener(new AppDelegate.RecyclerItemClickListener(getActivity(), Recycler_FamilyMembers, new AppDelegate.RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if ((Array_FamilyMembers != null) && (Array_FamilyMembers.size() == 0)) {
                    return;
                }

                try {
                    // Rows come from maps built in processFamilyMembers or from the submission
                    // reply via toMap, so a field missing from either simply leaves that text view
                    // unchanged.
                    if (!Array_FamilyMembers.get(position).equals("") && Array_FamilyMembers.get(position) != null) {
                        if (rl_FamilyMembersDetails.getVisibility() == View.GONE && rl_FamilyMembersList.getVisibility() == View.VISIBLE) {
                            rl_FamilyMembersDetails.setVisibility(View.VISIBLE);
                            rl_FamilyMembersList.setVisibility(View.GONE);
                            MainActivity.tv_Title.setText("Family Members Details");

                            JSONObject jsonObject = new JSONObject(Array_FamilyMembers.get(position));

                            if (jsonObject.has("name")) {
                                tv_FMFamilyMember.setText(jsonObject.get("name").toString());
                            }

                            if (jsonObject.has("id_no")) {
                                tv_FMICNo.setText(jsonObject.get("id_no").toString());
                            }

                            if (jsonObject.has("contact")) {
                                tv_FMContactNo.setText(jsonObject.get("contact").toString());
                            }

                            if (jsonObject.has("email")) {
                                tv_FMEmail.setText(jsonObject.get("email").toString());
                            }

                            if (jsonObject.has("relationship")) {
                                tv_FMRelationship.setText(jsonObject.get("relationship").toString());
                            }

                            if (jsonObject.has("document")) {
                                str_DocumentLink = jsonObject.get("document").toString();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }));

        // Registered as clickable so the overlay absorbs taps while shown, keeping them from
        // reaching the views behind it; onClick has no case for its id, so nothing else happens.
        rl_Loading = (RelativeLayout) view.findViewById(R.id.rl_Loading);
        rl_Loading.setOnClickListener(this);

        sv_LoyaltyContent = (ScrollView) view.findViewById(R.id.sv_Main);
        // Scrolls to the top once after the first layout, and removes itself first so later layout
        // passes do not keep yanking the user back to the top.
        sv_LoyaltyContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                sv_LoyaltyContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                sv_LoyaltyContent.fullScroll(ScrollView.FOCUS_UP);
            }
        });

        // Same top-scroll-once behaviour as above, attached through the sv_Main field.
        sv_Main = (ScrollView) view.findViewById(R.id.sv_Main);
        sv_Main.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                sv_Main.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                sv_Main.fullScroll(ScrollView.FOCUS_UP);
            }
        });

        rl_MainPage = (RelativeLayout) view.findViewById(R.id.rl_MainPage);
        rl_MainPage.setOnClickListener(this);

        rl_LoyaltyContent = (RelativeLayout) view.findViewById(R.id.rl_LoyaltyContent);
        rl_LoyaltyContent.setOnClickListener(this);

        rl_BuyerContent = (RelativeLayout) view.findViewById(R.id.rl_BuyerContent);
        rl_BuyerContent.setOnClickListener(this);

        rl_LoyaltyProgram = (RelativeLayout) view.findViewById(R.id.rl_LoyaltyProgram);
        rl_LoyaltyProgram.setOnClickListener(this);

        rl_BuyerProgram = (RelativeLayout) view.findViewById(R.id.rl_BuyerProgram);
        rl_BuyerProgram.setOnClickListener(this);

        rl_SubmittedReferrals = (RelativeLayout) view.findViewById(R.id.rl_SubmittedReferrals);
        rl_SubmittedReferrals.setOnClickListener(this);

        rl_FamilyMembersList = (RelativeLayout) view.findViewById(R.id.rl_FamilyMembersList);
        rl_FamilyMembersList.setOnClickListener(this);

        rl_FamilyMembersDetails = (RelativeLayout) view.findViewById(R.id.rl_FamilyMembersDetails);
        rl_FamilyMembersDetails.setOnClickListener(this);

        rl_AddNewFamilyMembers = (RelativeLayout) view.findViewById(R.id.rl_AddNewFamilyMembers);
        rl_AddNewFamilyMembers.setOnClickListener(this);

        ll_ButtonContent = (LinearLayout) view.findViewById(R.id.ll_ButtonContent);
        ll_ButtonContent.setOnClickListener(this);

        btn_FAQ = view.findViewById(R.id.btn_FAQ);
        btn_FAQ.setOnClickListener(this);
        btn_FAQ.setTypeface(mainDelegate.getRegular());

        btn_TNC = view.findViewById(R.id.btn_TNC);
        btn_TNC.setOnClickListener(this);
        btn_TNC.setTypeface(mainDelegate.getRegular());

        btn_SubmittedReferrals = view.findViewById(R.id.btn_SubmittedReferrals);
        btn_SubmittedReferrals.setOnClickListener(this);
        btn_SubmittedReferrals.setTypeface(mainDelegate.getRegular());

        btn_FamilyMembers = view.findViewById(R.id.btn_FamilyMembers);
        btn_FamilyMembers.setOnClickListener(this);
        btn_FamilyMembers.setTypeface(mainDelegate.getRegular());

        btn_AddFamilyMembers = view.findViewById(R.id.btn_AddFamilyMembers);
        btn_AddFamilyMembers.setOnClickListener(this);
        btn_AddFamilyMembers.setTypeface(mainDelegate.getRegular());

        lv_LoyaltyList = view.findViewById(R.id.lv_LoyaltyList);
        lv_BuyerList = view.findViewById(R.id.lv_BuyerList);

        tv_BuyerProgram = view.findViewById(R.id.tv_BuyerProgram);
        tv_BuyerProgram.setTypeface(mainDelegate.getRegular());

        tv_LoyaltyProgram = view.findViewById(R.id.tv_LoyaltyProgram);
        tv_LoyaltyProgram.setTypeface(mainDelegate.getRegular());

        tv_MainTitle = view.findViewById(R.id.tv_MainTitle);
        tv_MainTitle.setTypeface(mainDelegate.getRegular());

        tv_TotalAccumulated_Label = view.findViewById(R.id.tv_TotalAccumulated_Label);
        tv_TotalAccumulated_Label.setTypeface(mainDelegate.getRegular());

        tv_TotalAccumulated = view.findViewById(R.id.tv_TotalAccumulated);
        tv_TotalAccumulated.setTypeface(mainDelegate.getSemibold());

        tv_Rebate_Label = view.findViewById(R.id.tv_Rebate_Label);
        tv_Rebate_Label.setTypeface(mainDelegate.getRegular());

        tv_Rebate = view.findViewById(R.id.tv_Rebate);
        tv_Rebate.setTypeface(mainDelegate.getSemibold());

        tv_LoyaltyLabel = view.findViewById(R.id.tv_LoyaltyLabel);
        tv_LoyaltyLabel.setTypeface(mainDelegate.getRegular());

        tv_BuyerLabel = view.findViewById(R.id.tv_BuyerLabel);
        tv_BuyerLabel.setTypeface(mainDelegate.getRegular());

        tv_NormalLoyaltyNet_Label = view.findViewById(R.id.tv_LoyaltyNet_Label);
        tv_NormalLoyaltyNet_Label.setTypeface(mainDelegate.getSemibold());

        rl_LoyaltyContentOverhaul = view.findViewById(R.id.rl_LoyaltyContentOverhaul);
        rl_LoyaltyContentOverhaul.setOnClickListener(this);

        rl_NormalProject = view.findViewById(R.id.rl_NormalProject);
        rl_NormalProject.setOnClickListener(this);

        rl_AffordableHomeProject = view.findViewById(R.id.rl_AffordableHomeProject);
        rl_AffordableHomeProject.setOnClickListener(this);

        rl_NormalTableOverhaul = view.findViewById(R.id.rl_NormalTableOverhaul);
        rl_AffordableTableOverhaul = view.findViewById(R.id.rl_AffordableTableOverhaul);

        tv_NormalProjectTab = view.findViewById(R.id.tv_NormalProjectTab);
        tv_NormalProjectTab.setTypeface(mainDelegate.getRegular());

        tv_AffordableHomeProjectTab = view.findViewById(R.id.tv_AffordableHomeProjectTab);
        tv_AffordableHomeProjectTab.setTypeface(mainDelegate.getRegular());

        tv_TotalAccumulated_LabelOverhaul = view.findViewById(R.id.tv_TotalAccumulated_LabelOverhaul);
        tv_TotalAccumulated_LabelOverhaul.setTypeface(mainDelegate.getRegular());

        tv_TotalAccumulatedOverhaul = view.findViewById(R.id.tv_TotalAccumulatedOverhaul);
        tv_TotalAccumulatedOverhaul.setTypeface(mainDelegate.getRegular());

        tv_Rebate_LabelOverhaul = view.findViewById(R.id.tv_Rebate_LabelOverhaul);
        tv_Rebate_LabelOverhaul.setTypeface(mainDelegate.getRegular());

        tv_RebateOverhaul = view.findViewById(R.id.tv_RebateOverhaul);
        tv_RebateOverhaul.setTypeface(mainDelegate.getRegular());

        tv_MaxRebateOverhaul = view.findViewById(R.id.tv_MaxRebateOverhaul);
        tv_MaxRebateOverhaul.setTypeface(mainDelegate.getRegular());

        lv_NormalLoyaltyList = view.findViewById(R.id.lv_NormalLoyaltyList);
        lv_AffordableLoyaltyList = view.findViewById(R.id.lv_AffordableLoyaltyList);

        tv_LoyaltyLabelOverhaul = view.findViewById(R.id.tv_LoyaltyLabelOverhaul);
        tv_LoyaltyLabelOverhaul.setTypeface(mainDelegate.getRegular());

        rl_SubmittedReferralsDetails = view.findViewById(R.id.rl_SubmittedReferralsDetails);

        tv_SRReferralNameLabel = view.findViewById(R.id.tv_SRReferralNameLabel);
        tv_SRReferralNameLabel.setTypeface(mainDelegate.getSemibold());

        tv_SRReferralName = view.findViewById(R.id.tv_SRReferralName);
        tv_SRReferralName.setTypeface(mainDelegate.getRegular());

        tv_SRContactNoLabel = view.findViewById(R.id.tv_SRContactNoLabel);
        tv_SRContactNoLabel.setTypeface(mainDelegate.getSemibold());

        tv_SRContactNo = view.findViewById(R.id.tv_SRContactNo);
        tv_SRContactNo.setTypeface(mainDelegate.getRegular());

        tv_SRReferredProjectLabel = view.findViewById(R.id.tv_SRReferredProjectLabel);
        tv_SRReferredProjectLabel.setTypeface(mainDelegate.getSemibold());

        tv_SRReferredProject = view.findViewById(R.id.tv_SRReferredProject);
        tv_SRReferredProject.setTypeface(mainDelegate.getRegular());

        tv_SRDateSubmittedLabel = view.findViewById(R.id.tv_SRDateSubmittedLabel);
        tv_SRDateSubmittedLabel.setTypeface(mainDelegate.getSemibold());

        tv_SRDateSubmitted = view.findViewById(R.id.tv_SRDateSubmitted);
        tv_SRDateSubmitted.setTypeface(mainDelegate.getRegular());

        et_Name = view.findViewById(R.id.et_Name);
        et_Name.setTypeface(mainDelegate.getRegular());

        et_ICNo = view.findViewById(R.id.et_ICNo);
        et_ICNo.setTypeface(mainDelegate.getRegular());

        et_ContactNo = view.findViewById(R.id.et_ContactNo);
        et_ContactNo.setTypeface(mainDelegate.getRegular());

        et_Email = view.findViewById(R.id.et_Email);
        et_Email.setTypeface(mainDelegate.getRegular());

        et_Radio = view.findViewById(R.id.et_Radio);
        et_Radio.setTypeface(mainDelegate.getRegular());

        et_Document = view.findViewById(R.id.et_Document);
        et_Document.setTypeface(mainDelegate.getRegular());

        btn_UploadFiles = view.findViewById(R.id.btn_UploadFiles);
        btn_UploadFiles.setOnClickListener(this);

        btn_SubmitAddFamilyMember = view.findViewById(R.id.btn_SubmitAddFamilyMember);
        btn_SubmitAddFamilyMember.setOnClickListener(this);

        tv_FMFamilyMemberNameLabel = view.findViewById(R.id.tv_FMFamilyMemberNameLabel);
        tv_FMFamilyMemberNameLabel.setTypeface(mainDelegate.getSemibold());

        tv_FMFamilyMember = view.findViewById(R.id.tv_FMFamilyMemberName);
        tv_FMFamilyMember.setTypeface(mainDelegate.getRegular());

        tv_FMICnoLabel = view.findViewById(R.id.tv_FMICnoLabel);
        tv_FMICnoLabel.setTypeface(mainDelegate.getSemibold());

        tv_FMICNo = view.findViewById(R.id.tv_FMICNo);
        tv_FMICNo.setTypeface(mainDelegate.getRegular());

        tv_FMContactNoLabel = view.findViewById(R.id.tv_FMContactNoLabel);
        tv_FMContactNoLabel.setTypeface(mainDelegate.getSemibold());

        tv_FMContactNo = view.findViewById(R.id.tv_FMContactNo);
        tv_FMContactNo.setTypeface(mainDelegate.getRegular());

        tv_FMEmailLabel = view.findViewById(R.id.tv_FMEmailLabel);
        tv_FMEmailLabel.setTypeface(mainDelegate.getSemibold());

        tv_FMEmail = view.findViewById(R.id.tv_FMEmail);
        tv_FMEmail.setTypeface(mainDelegate.getRegular());

        tv_FMRelationshipLabel = view.findViewById(R.id.tv_FMRelationshipLabel);
        tv_FMRelationshipLabel.setTypeface(mainDelegate.getSemibold());

        tv_FMRelationship = view.findViewById(R.id.tv_FMRelationship);
        tv_FMRelationship.setTypeface(mainDelegate.getRegular());

        tv_FMDOcument_Label = view.findViewById(R.id.tv_FMDOcument_Label);
        tv_FMDOcument_Label.setTypeface(mainDelegate.getSemibold());

        tv_FMDocument = view.findViewById(R.id.tv_FMDocument);
        tv_FMDocument.setTypeface(mainDelegate.getRegular());
        tv_FMDocument.setOnClickListener(this);

        // The web view's JavaScript is switched on at setup so any page it later loads can run
        // scripts.
        wv_PDFLoader = view.findViewById(R.id.wv_PDFLoader);
        wv_PDFLoader.getSettings().setJavaScriptEnabled(true);

        tv_ViewMore = view.findViewById(R.id.tv_ViewMore);
        tv_ViewMore.setOnClickListener(this);

        tv_ViewMore_Loyal = view.findViewById(R.id.tv_ViewMore_Loyal);
        tv_ViewMore_Loyal.setOnClickListener(this);

        // Full-text panels for the loyalty and buyer intros; processData fills their description
        // views with the same HTML as the short labels.
        rl_ViewMore = view.findViewById(R.id.rl_ViewMore);
        rl_ViewMore.setOnClickListener(this);

        rl_ViewMore2 = view.findViewById(R.id.rl_ViewMore2);
        rl_ViewMore2.setOnClickListener(this);

        tv_ViewMoreDescription = view.findViewById(R.id.tv_ViewMoreDescription);
        tv_ViewMoreDescription.setTypeface(mainDelegate.getRegular());

        tv_ViewMoreDescription2 = view.findViewById(R.id.tv_ViewMoreDescription2);
        tv_ViewMoreDescription2.setTypeface(mainDelegate.getRegular());

        // With no reload flagged the page renders straight from stored strings, or starts
        // whichever request checkData finds missing.
        if (mainDelegate.load_SkyRewards == false) {
            checkData();
        }
    }

    /**
     * Static like the other panels, so the view-more panels of the last-created instance are the
     * ones reachable from outside.
     */
    public static RelativeLayout rl_ViewMore, rl_ViewMore2;
    private TextView tv_ViewMoreDescription, tv_ViewMoreDescription2;

    /**
     * Every registered view routes here; a shared one-second debounce applies to all of them, so a
     * fast second tap on any control is ignored.
     */
    @Override
    public void onClick(View view) {
        // Example: a tap accepted at elapsed 5000 ms sets mLastClickTime; a tap at 5600 ms gives
        // 600 < 1000 and returns; a tap at 6100 ms gives 1100 and is accepted. Dropped taps do not
        // move mLastClickTime.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
            return;
        }

        mLastClickTime = SystemClock.elapsedRealtime();

        switch (view.getId()) {
            // Opens the add-member form only from the family list, so the form always returns to a
            // list that exists underneath it.
            case R.id.btn_AddFamilyMembers: {
                mainDelegate.sendFirebaseLogEvent("SkyRewards", "Loyalty Rebate Program - Add New Family Members");

                if (rl_FamilyMembersList.getVisibility() == View.VISIBLE) {
                    rl_FamilyMembersList.setVisibility(View.GONE);
                    rl_AddNewFamilyMembers.setVisibility(View.VISIBLE);
                    MainActivity.tv_Title.setText("Add New Family Members");
                }
                break;
            }

            // Opens the FAQ page in the in-app web view with its title from processData; before
            // processData has set link_FAQ the tap does nothing.
            case R.id.btn_FAQ: {
                if (!link_FAQ.equals("")) {
                    try {
                        Intent intent = new Intent(getActivity(), Webview_Activity.class);
                        intent.putExtra("TITLE", titleFAQ);
                        intent.putExtra("LINK", link_FAQ);
                        intent.putExtra("HIDE_SHARE", true);

                        mainDelegate.sendFirebaseLogEvent("SkyRewards", "View FAQ");
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }

            // Moves from the loyalty overview to the family list and hides the program buttons;
            // the list is fetched at most once per load_SkyRewards_Family_Members flag, and the
            // flag is cleared only when a connection exists, so an offline tap retries on the next
            // one.
            case R.id.btn_FamilyMembers: {
                mainDelegate.sendFirebaseLogEvent("SkyRewards", "Loyalty Rebate Program - View Family Members List");

                if (rl_LoyaltyContentOverhaul.getVisibility() == View.VISIBLE) {
                    rl_LoyaltyContentOverhaul.setVisibility(View.GONE);
                    rl_FamilyMembersList.setVisibility(View.VISIBLE);
                    ll_ButtonContent.setVisibility(View.GONE);
                    MainActivity.tv_Title.setText("View & Add Family Members");
                }

                if (mainDelegate.load_SkyRewards_Family_Members) {
                    if (mainDelegate.function.isConnect(getActivity())) {
                        showLoading();
                        mainDelegate.load_SkyRewards_Family_Members = false;
                        requestFamilyMembers();
                    }
                }
                break;
            }

            // All field and consent checks happen in validateSubmit, which also owns the loading
            // overlay for the submission.
            case R.id.btn_SubmitAddFamilyMember: {
                validateSubmit();
                break;
            }

            case R.id.btn_SubmittedReferrals: {
                mainDelegate.startFragment(getActivity(), Fragment_SubmittedReferralsList.class);
                break;
            }

            // Same flow as the FAQ button, using the terms link and title set by processData.
            case R.id.btn_TNC: {
                if (!link_TNC.equals("")) {
                    try {
                        Intent intent = new Intent(getActivity(), Webview_Activity.class);
                        intent.putExtra("TITLE", titleTNC);
                        intent.putExtra("LINK", link_TNC);
                        intent.putExtra("HIDE_SHARE", true);

                        mainDelegate.sendFirebaseLogEvent("SkyRewards", "View Terms & Conditions");
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }

            // Offers three attachment sources; the dialog position maps to the source, and the
            // gallery and PDF picks use request codes 1 and 2 that onActivityResult reads back.
            case R.id.btn_UploadFiles: {
                String[] items = { "Take new photo", "Select From Gallery", "Select a PDF" };

                ActionSheetDialog dialog = new ActionSheetDialog(getActivity(), items, null);
                        dialog.cancelText("Cancel")
                        .isTitleShow(false)
                        .show();
                        dialog.setOnOperItemClickL(new OnOperItemClickL() {
                            public void onOperItemClick(AdapterView parent, View view, int position, long id) {
                                // The sheet is dismissed before acting so it is not left over the
                                // camera, gallery or file picker screen.
                                dialog.dismiss();

                                switch (position) {
                                    case 0: {
                                        // With the camera permission already granted the camera
                                        // opens at once; otherwise the permission is requested and
                                        // the camera is not started in this tap.
                                        boolean bln_Permission = getCameraPermission(getActivity().getApplication());
                                        if (bln_Permission == true) {
                                            startCamera();
                                        } else {
                                            // Clears the stop flag and restarts the polling
                                            // runnable before the permission prompt, creating the
                                            // handler if the view was rebuilt without one.
                                            bln_KillHandler = false;
                                            if (handler == null) {
                                                handler = new Handler();
                                            }

                                            handler.post(NetworkUpdate);
                                            request_CameraPermission(getActivity(), 1);
                                        }
                                        break;
                                    }
                                    // Gallery pick, read back in onActivityResult under request
                                    // code 1, where the chosen image is copied into the app's
                                    // pictures folder.
                                    case 1: {
                                        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                                        intent.setType("image/*");

                                        startActivityForResult(intent, 1);
                                        break;
                                    }
                                    // Any content source that can supply a PDF may answer, read
                                    // back under request code 2; the result goes through the same
                                    // copy step as a gallery pick.
                                    case 2: {
                                        Intent intent = new Intent();
                                        intent.setType("application/pdf");
                                        intent.setAction(Intent.ACTION_GET_CONTENT);

                                        startActivityForResult(intent, 2);
                                        break;
                                    }
                                }
                            }
                        });

                break;
            }

            // Toggles the PDPA consent image and bln_Tick together, so the drawn state and the
            // flag validateSubmit checks always match.
            case R.id.img_Checkbox: {
                if (bln_Tick == false) {
                    mainDelegate.function.setImage(getActivity(), img_Checkbox, R.drawable.checkbox_select);
                    bln_Tick = true;
                } else {
                    mainDelegate.function.setImage(getActivity(), img_Checkbox, R.drawable.checkbox_default);
                    bln_Tick = false;
                }

                break;
            }

            // Switches to the affordable tab: swaps the tab backgrounds and text colours, shows
            // only the affordable rebate table and puts Affordable_NPR, saved by processData, in
            // the shared rebate line.
            case R.id.rl_AffordableHomeProject: {
                rl_NormalProject.setBackground(getResources().getDrawable(R.drawable.skyrewards_tab_unselected));
                rl_AffordableHomeProject.setBackground(getResources().getDrawable(R.drawable.skyrewards_tab_selected));

                tv_NormalProjectTab.setTextColor(Color.parseColor("#6881B1"));
                tv_AffordableHomeProjectTab.setTextColor(Color.parseColor("#FFFFFF"));

                if (rl_NormalTableOverhaul.getVisibility() == View.VISIBLE) {
                    rl_NormalTableOverhaul.setVisibility(View.GONE);
                }

                if (rl_AffordableTableOverhaul.getVisibility() == View.GONE) {
                    rl_AffordableTableOverhaul.setVisibility(View.VISIBLE);
                }

                tv_Rebate_LabelOverhaul.setText("Your Next Purchase Rebate for Affordable Home Project");
                tv_RebateOverhaul.setText(Affordable_NPR);
                break;
            }

            // MainActivity decides which page shows; the fetch runs at most once per
            // load_SkyRewards_Buyer flag, and runPages tells processData not to reset the page
            // when the reply arrives.
            case R.id.rl_BuyerProgram: {
                MainActivity.handle_skyrewards("BUYER");

                if (mainDelegate.load_SkyRewards_Buyer) {
                    if (mainDelegate.function.isConnect(getActivity())) {
                        runPages = "BUYER";

                        showLoading();
                        requestSkyRewards();
                        // The flag is cleared only after a request was actually started, so an
                        // offline tap leaves it set and a later tap retries.
                        mainDelegate.load_SkyRewards_Buyer = false;
                    }
                }
                break;
            }

            // Same pattern as the buyer program, using the loyalty flag and LOYALTY page.
            case R.id.rl_LoyaltyProgram: {
                MainActivity.handle_skyrewards("LOYALTY");

                if (mainDelegate.load_SkyRewards_LoyaltyRebate) {
                    if (mainDelegate.function.isConnect(getActivity())) {
                        runPages = "LOYALTY";

                        showLoading();
                        requestSkyRewards();
                        mainDelegate.load_SkyRewards_LoyaltyRebate = false;
                    }
                }
                break;
            }

            // Mirror of the affordable tab case; Normal_NPR holds the next_purchase_rebate value
            // that processData also writes to this label on load, so both tabs show consistent
            // figures.
            case R.id.rl_NormalProject: {
                rl_NormalProject.setBackground(getResources().getDrawable(R.drawable.skyrewards_tab_selected));
                rl_AffordableHomeProject.setBackground(getResources().getDrawable(R.drawable.skyrewards_tab_unselected));

                tv_NormalProjectTab.setTextColor(Color.parseColor("#FFFFFF"));
                tv_AffordableHomeProjectTab.setTextColor(Color.parseColor("#6881B1"));

                if (rl_AffordableTableOverhaul.getVisibility() == View.VISIBLE) {
                    rl_AffordableTableOverhaul.setVisibility(View.GONE);
                }

                if (rl_NormalTableOverhaul.getVisibility() == View.GONE) {
                    rl_NormalTableOverhaul.setVisibility(View.VISIBLE);
                }

                tv_Rebate_LabelOverhaul.setText("Your Next Purchase Rebate for Normal Project");
                tv_RebateOverhaul.setText(Normal_NPR);
                break;
            }

            // Opens the current member's document by its extension: text from the last dot onwards
            // equal to .pdf goes to the PDF viewer fragment through the delegate's URL field,
            // anything else goes to the image viewer. Example: a link ending in scan.jpg yields
            // .jpg and opens the image viewer.
            case R.id.tv_FMDocument: {
                if (str_DocumentLink != null) {
                    if (!str_DocumentLink.equals("")) {
                        String str_FileNameExtension = str_DocumentLink.substring(str_DocumentLink.lastIndexOf("."));

                        if (str_FileNameExtension.equals(".pdf")) {
                            mainDelegate.str_DocumentFileURL = str_DocumentLink.toString();
                            MainActivity.tv_Title.setText("PDF Viewer");
                            mainDelegate.startFragment(getActivity(), PDFViewerFragment.class);
                        } else {
                            Intent intent = new Intent(getActivity(), ViewImage_Activity.class);
                            intent.putExtra("IMAGE", str_DocumentLink);
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                        }
                    }
                }
                break;
            }

            // Opens the PDPA text in AboutActivity, chosen by the title extra.
            case R.id.tv_ReadMore_Label: {
                try {
                    Intent intent = new Intent(getActivity(), AboutActivity.class);
                    intent.putExtra("title", "PDPA");
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }

            // Shows the full loyalty intro in place of the loyalty overview and hides the program
            // buttons; the visibility checks make repeated taps harmless.
            case R.id.tv_ViewMore: {
                if (rl_LoyaltyContentOverhaul.getVisibility() == View.VISIBLE) {
                    rl_LoyaltyContentOverhaul.setVisibility(View.GONE);
                }

                if (ll_ButtonContent.getVisibility() == View.VISIBLE) {
                    ll_ButtonContent.setVisibility(View.GONE);
                }

                if (rl_ViewMore.getVisibility() == View.GONE) {
                    rl_ViewMore.setVisibility(View.VISIBLE);
                }
                break;
            }

            // Shows the full buyer intro in place of the buyer list, with the same hide-and-show
            // pattern as tv_ViewMore.
            case R.id.tv_ViewMore_Loyal: {
                if (rl_BuyerContent.getVisibility() == View.VISIBLE) {
                    rl_BuyerContent.setVisibility(View.GONE);
                }

                if (ll_ButtonContent.getVisibility() == View.VISIBLE) {
                    ll_ButtonContent.setVisibility(View.GONE);
                }

                if (rl_ViewMore2.getVisibility() == View.GONE) {
                    rl_ViewMore2.setVisibility(View.VISIBLE);
                }
                break;
            }
        }
    }

    /**
     * Results arrive under three request codes: 0 from startCamera, 1 from the gallery pick and 2
     * from the PDF pick. The camera writes straight into its EXTRA_OUTPUT file and usually returns
     * no Intent, so it is handled in the else branch whether data is null or not.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null Intent or request code 0 skips straight to the camera branch, so super only ever
        // sees gallery and PDF results; a cancelled pick with data still present falls through
        // both inner conditions and changes nothing.
        if (data != null && requestCode != 0) {
            super.onActivityResult(requestCode, resultCode, data);

            if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
                if (data.getData() != null) {
                    Uri uri = data.getData();

                    strAction = "GALLERY";

                    // GetPath turns the content Uri into a filesystem path and getFileName
                    // supplies the display name; the existence check keeps a path that cannot be
                    // read from overwriting the attachment state.
                    String strFilePath = GetPath.getPath(getActivity(), uri);
                    String strFileName = getFileName(uri);
                    final File uploadFile = new File(strFilePath);

                    if (uploadFile.exists()) {
                        // Picks land in the app-specific pictures folder under their display name,
                        // which is also where request_SubmitFamilyMembers later reads a picture
                        // from by that name.
                        String path = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
                        File sdCardDirectory = new File(path);// your directory
                        File sourceLocation = new File(sdCardDirectory, strFileName);//your file name

                        // The pick is copied over any file with this name in the folder, unless
                        // the pick is that file itself.
                        if (!sourceLocation.getAbsolutePath().equals(uploadFile.getAbsolutePath())) {
                            try (InputStream in = new FileInputStream(uploadFile);
                                 OutputStream out = new FileOutputStream(sourceLocation)) {

                                // Copy the bits from input stream to output stream
                                byte[] buf = new byte[1024];
                                int len;
                                while ((len = in.read(buf)) > 0) {
                                    out.write(buf, 0, len);
                                }

                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // The copy target becomes the attachment even if the copy failed above, as
                        // the exceptions are only logged; the form field shows the display name.
                        uploadPicture = sourceLocation;
                        str_UploadPictureName = strFileName;

                        et_Document.setText(strFileName);

                        // Choosing a picture discards any earlier PDF, so the submission sends
                        // only the latest choice.
                        uploadPDF = null;
                        str_UploadPDFName = null;
                    } else {
                        // A picked image whose resolved path does not exist leaves the previous
                        // attachment and form text untouched.
                        Log.d("debug_kkh", "the file does not exist - aww......");
                    }
                }
            } else if (requestCode == 2 && resultCode == Activity.RESULT_OK && data != null) {
                if (data.getData() != null) {
                    Uri uri = data.getData();

                    // An empty strAction means no rotation at upload time, since only camera
                    // pictures are rotated.
                    strAction = "";

                    String strFilePath = GetPath.getPath(getActivity(), uri);
                    String strFileName = getFileName(uri);
                    final File uploadFile = new File(strFilePath);

                    if (uploadFile.exists()) {
                        String path = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
                        File sdCardDirectory = new File(path);// your directory
                        File sourceLocation = new File(sdCardDirectory, strFileName);//your file name

                        if (!sourceLocation.getAbsolutePath().equals(uploadFile.getAbsolutePath())) {
                            try (InputStream in = new FileInputStream(uploadFile);
                                 OutputStream out = new FileOutputStream(sourceLocation)) {

                                // Copy the bits from input stream to output stream
                                byte[] buf = new byte[1024];
                                int len;
                                while ((len = in.read(buf)) > 0) {
                                    out.write(buf, 0, len);
                                }

                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // The PDF attachment replaces any picture, mirroring the gallery branch,
                        // and is uploaded as a file rather than decoded.
                        uploadPDF = sourceLocation;
                        str_UploadPDFName = strFileName;

                        et_Document.setText(strFileName);

                        uploadPicture = null;
                        str_UploadPictureName = null;
                    }
                }
            }
        } else {
            if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
                try {
                    strAction = "CAMERA";

                    // An empty FILE_PATH means this fragment instance did not run startCamera, for
                    // example because it was recreated while the camera app was open, so the
                    // folder and name saved by startCamera are read back instead.
                    if (FILE_PATH.equals("")) {
                        FILE_PATH = mainDelegate.function.getData("TMP_FILEPATH");
                        strName = mainDelegate.function.getData("TMP_NAME");
                    }

                    // The photo is looked for by name in the app pictures folder, the same folder
                    // startCamera passed to the camera through the FileProvider Uri.
                    String path = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
                    File sdCardDirectory = new File(path);// your directory
                    File sourceLocation = new File(sdCardDirectory, strName);//your file name

                    // If the camera wrote no file, for example the capture produced nothing under
                    // that name, the previous attachment stays in place.
                    if (sourceLocation.exists()) {
                        uploadPicture = sourceLocation;
                        str_UploadPictureName = strName;

                        et_Document.setText(strName);

                        uploadPDF = null;
                        str_UploadPDFName = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the display name for content Uris and otherwise the part of the Uri path after the
     * last slash. Example: a file Uri with path /storage/pics/photo.jpg gives photo.jpg; a path
     * with no slash is returned whole.
     */
    public String getFileName(Uri uri) {
        String strFileName = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    // DISPLAY_NAME is the human-readable name a content provider offers for the
                    // item, which may differ from the last path segment of its Uri.
                    strFileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                cursor.close();
            }
        }

        if (strFileName == null) {
            strFileName = uri.getPath();
            int cut = strFileName.lastIndexOf('/');
            if (cut != -1) {
                strFileName = strFileName.substring(cut + 1);
            }
        }
        return strFileName;
    }

    /**
     * Null context counts as not granted, so callers fall back to asking for the permission.
     */
    public boolean getCameraPermission(Context context) {
        if (context == null)
            return false;
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The request code is passed through to the permission result callback; a null activity makes
     * the call do nothing.
     */
    public void request_CameraPermission(Activity activity, int requestCode) {
        if (activity == null)
            return;
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, requestCode);
    }

    /**
     * Prepares a uniquely named target file and launches the camera app to write the photo into
     * it; the result comes back to onActivityResult under request code 0 and all failures are only
     * logged.
     */
    private void startCamera() {
        try {
            String path = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
            File folder = new File(path);
            // mkdirs creates the app pictures folder if absent and returns quietly when it already
            // exists.
            folder.mkdirs();
            FILE_PATH = folder.getAbsolutePath();

            // The name is a minute-resolution timestamp plus .jpg, thirteen characters before the
            // extension, so two photos taken within the same minute share a name and the second
            // replaces the first.
            strName = mainDelegate.function.getCurrentDate("yyyyMMdd_HHmm") + ".jpg";
            photopath = strName;

            // Persisting folder and name lets onActivityResult find the photo even if this
            // instance's fields were reset while the camera app was in front.
            mainDelegate.function.updateData("TMP_FILEPATH", FILE_PATH);
            mainDelegate.function.updateData("TMP_NAME", strName);

            // The camera app gets a content Uri from FileProvider rather than a raw path; the
            // authority string must match a provider declared in the app manifest or getUriForFile
            // throws and the catch logs it.
            imageUri = FileProvider.getUriForFile(getActivity(), "com.galvitia.skyworld.provider", new File(FILE_PATH, strName));

            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            camera.addCategory(Intent.CATEGORY_DEFAULT);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

            // Without an app that can handle ACTION_IMAGE_CAPTURE nothing is launched and the tap
            // has no visible effect.
            if (camera.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivityForResult(camera, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processResponse(Vector data) {
        bln_KillHandler = true;

        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }

        try {
            JSONObject jsonObj = new JSONObject(data.elementAt(0).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void Exit_Activity() {
        getActivity().finish();
        getActivity().overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
    }

    /**
     * Checks the form in a fixed order (name, IC number, contact, email, relationship, consent)
     * and shows only the first failure; each failing branch dismisses the overlay it raised, while
     * a passing form keeps it up for request_SubmitFamilyMembers.
     */
    private void validateSubmit() {
        showLoading();

        String str_Name = et_Name.getText().toString();
        String str_ICNo = et_ICNo.getText().toString();
        String str_ContactNo = et_ContactNo.getText().toString();
        String str_Email = et_Email.getText().toString();
        String str_Relationship = et_Radio.getText().toString();
        // The document field only shows the chosen file's name; whether an attachment really
        // exists is decided later from uploadPDF and uploadPicture, not from this text.
        String str_Document = et_Document.getText().toString();

        if (str_Name.equals("") || str_Name == null) {
            dismissLoading();
            mainDelegate.alertDialog(getActivity(), "Please fill in the name.");
        } else {
            if (str_ICNo.equals("") || str_ICNo == null) {
                dismissLoading();
                mainDelegate.alertDialog(getActivity(), "Please fill in the ic number.");
            } else {
                if (str_ContactNo.equals("") || str_ContactNo == null) {
                    dismissLoading();
                    mainDelegate.alertDialog(getActivity(), "Please fill in the contact number.");
                } else {
                    if (str_Email.equals("") || str_Email == null) {
                        dismissLoading();
                        mainDelegate.alertDialog(getActivity(), "Please fill in the email address.");
                    } else {
                        if (str_Relationship.equals("") || str_Relationship == null) {
                            dismissLoading();
                            mainDelegate.alertDialog(getActivity(), "Please select a relationship.");
                        } else {
                                // Consent is checked last, so a user who filled everything but did
                                // not tick the box gets the PDPA alert rather than a field error.
                                if (bln_Tick == true) {
                                    if (mainDelegate.function.isConnect(getActivity())) {
                                        request_SubmitFamilyMembers(str_Name, str_ICNo, str_ContactNo, str_Email, str_Relationship, str_Document);
                                    } else {
                                        dismissLoading();
                                        mainDelegate.function.noConnection(getActivity(), 2);
                                    }

                                } else {
                                    dismissLoading();
                                    mainDelegate.alertDialog1(getActivity(), "Alert", "Please indicate that you have read and agree to the PDPA.", "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the member fields plus one attachment as the document part; the request name
     * skyrewards_submit_family_members is what onTaskDone matches the reply against. Nothing is
     * sent when the delegate holds no token.
     */
    private void request_SubmitFamilyMembers(String name, String nric, String contact, String email, String relationship, String documents) {
        if (!mainDelegate.TOKEN.equals("")) {
            showLoading();

            try {
                mainDelegate.function.networkPost.createNetworkToken();

                JSONObject parameter = new JSONObject();
                parameter.put("api_token", mainDelegate.TOKEN);
                parameter.put("name", name);
                parameter.put("id_no", nric);
                parameter.put("contact", contact);
                parameter.put("email", email);
                parameter.put("relationship", relationship);

                // A PDF attachment takes precedence over a picture
                if ((uploadPDF != null) && (uploadPDF.exists()) && (str_UploadPDFName != null) && (!str_UploadPDFName.equals(""))) {
                    ZRService async = new ZRService(true, mainDelegate.LINK, "skyrewards_submit_family_members", parameter, uploadPDF, "document",  50000, this);

                    async.execute();
                } else if ((uploadPicture != null) && (uploadPicture.exists()) && (str_UploadPictureName != null) && (!str_UploadPictureName.equals(""))) {
                    // The picture is resized and recompressed into the cache folder first, and the
                    // resulting file is decoded into the bitmap that is uploaded.
                    String path = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
                    File sdCardDirectory = new File(path);// your directory

                    Bitmap bitmapImage = BitmapFactory.decodeFile(resizeAndCompressImageBeforeSend(getActivity(), sdCardDirectory.getAbsolutePath(), str_UploadPictureName));

                    // Only camera shots are rotated, using the original file's path, which was
                    // saved in FILE_PATH and strName when the camera launched.
                    if (strAction.equals("CAMERA")) {
                        File sourceLocation = new File(FILE_PATH, strName);//your file name
                        bitmapImage = mainDelegate.rotateImage(bitmapImage, sourceLocation.getAbsolutePath());
                    }

                    ZRService async = new ZRService(true, mainDelegate.LINK, "skyrewards_submit_family_members", parameter, bitmapImage, "document", 50000, this);

                    async.execute();
                } else {
                    dismissLoading();
                    mainDelegate.alertDialog(getActivity(), "Please attach a document.");
                }
            } catch (Exception e) {
                // Any failure while building or starting the request is shown to the user as the
                // exception message and clears the overlay.
                dismissLoading();
                mainDelegate.alertDialog(getActivity(), e.getMessage());
                e.printStackTrace();
            }
        }
    }

    private String convertTo64(File file) throws IOException {
        InputStream fin;
        String encodedFile = "";
        fin = new FileInputStream(file.getAbsolutePath());

        byte[] buffer = new byte[8192];
        int bytesRead;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Base64OutputStream output64 = new Base64OutputStream(output, Base64.DEFAULT);
        try {
            while ((bytesRead = fin.read(buffer)) != -1) {
                output64.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        output64.close();
        encodedFile =  output.toString();

        return encodedFile;
    }

    private Vector vctNetworkToken;
    // Polls pending network tokens every second until processResponse stops it
    private Runnable NetworkUpdate = new Runnable() {

        public void run() {
            if (bln_KillHandler == true) {
                return;
            }

            // Each stored token is asked for its response; NODATA means still pending and leaves
            // the token for the next run, while any other value is treated as the finished reply.
            for (int i = 0; i < vctNetworkToken.size(); i++) {
                Vector result = mainDelegate.function.networkPost.getResponse(vctNetworkToken.elementAt(i).toString());

                if (result.elementAt(0).toString().equals("NODATA") == false && result.elementAt(0).toString().equals("ERROR") == false) {
                    processResponse(result);
                    vctNetworkToken.removeElementAt(i);
                } else if (result.elementAt(0).toString().equals("ERROR")) {
                    if (pDialog != null) {
                        if (pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                    }

                    // A failure text containing 500 gets the server-error message and any other
                    // failure the generic connection message, matching onError's split.
                    if (result.elementAt(1).toString().contains("500")) {
                        mainDelegate.alertDialog(getActivity(), getString(R.string.CONNECTION_ERROR3));
                    } else {
                        mainDelegate.alertDialog(getActivity(), getString(R.string.CONNECTION_ERROR1));
                    }

                    Log.v("NETWORKREQUEST", "FAIL:" + result.elementAt(1).toString());
                    vctNetworkToken.removeElementAt(i);

                    if (pDialog != null) {
                        if (pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                    }
                }
            }

            // Rescheduling at the end of each run is what keeps the loop alive; returning early on
            // bln_KillHandler is therefore enough to stop it.
            handler.postDelayed(NetworkUpdate, 1000);
        }
    };

    private void requestUserProfile() {
        try {
            JSONObject parameter = new JSONObject();
            parameter.put("api_token", mainDelegate.TOKEN);

            new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("GET_PROFILE").toString(), parameter, this).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides the next loading step from the two stored JSON strings: no rewards data means fetch
     * it, rewards but no family data means fetch those, both present means render. onTaskDone
     * calls this again after storing each reply, so a cold start walks rewards, then family
     * members, then rendering.
     */
    private void checkData() {
        String str_SkyRewards = mainDelegate.getData("SKYREWARDS");
        String str_FamilyMembers = mainDelegate.getData("FAMILY_MEMBERS");

        // An empty rewards string blocks rendering entirely, even if family data is stored;
        // offline, the offline notice is shown and the page stays as it is.
        if (str_SkyRewards.equals("")) {
            if (mainDelegate.function.isConnect(getActivity())) {
                showLoading();
                requestSkyRewards();
            } else {
                mainDelegate.function.noConnection(getActivity(), 2);
            }
        } else {
            if (str_FamilyMembers.equals("")) {
                if (mainDelegate.function.isConnect(getActivity())) {
                    showLoading();
                    requestFamilyMembers();
                } else {
                    mainDelegate.function.noConnection(getActivity(), 2);
                }
            } else {
                // Rendering order matters only for the views each fills; processData handles the
                // page content and processFamilyMembers the family list and relationship picker.
                processData(str_SkyRewards);
                processFamilyMembers(str_FamilyMembers);
            }
        }
    }

    /**
     * Picks a power-independent sample step so the decoded bitmap stays close to the requested
     * size. Example: 4000x3000 against 800x800 gives round(3.75)=4 and round(5.0)=5, so 4;
     * 12,000,000 pixels over 16 is 750,000, under the cap of 1,280,000, so 4 is returned and the
     * decode is about 1000x750.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Images already within the requested width and height keep a step of 1 here, though the
        // pixel-cap loop below can still raise it.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = Math.round((float) height / (float) reqHeight);
            final int halfWidth = Math.round((float) width / (float) reqWidth);
            inSampleSize = halfHeight < halfWidth ? halfHeight : halfWidth;
        }
        float totalPixels = width * height;
        // Keep sampling down while more than twice the requested pixels remain
        float totalReqPixelsCap = reqWidth * reqHeight * 2;
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }

        return inSampleSize;
    }

    /**
     * Decodes the saved picture at a reduced size, lowers JPEG quality until the encoding is under
     * about 2 MB, and writes the result to the cache folder under the same file name, returning
     * that path for request_SubmitFamilyMembers to decode.
     */
    public String resizeAndCompressImageBeforeSend(Context context, String filePath, String fileName) {
        final int MAX_IMAGE_SIZE = 2000 * 1024; // max final file size in bytes

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only decode fills outWidth and outHeight without allocating pixels, which
        // calculateInSampleSize needs before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath + "/" + fileName, options);

        final int REQUIRED_SIZE = 800;
        int scale = calculateInSampleSize(options, REQUIRED_SIZE, REQUIRED_SIZE);
        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap bmpPic = BitmapFactory.decodeFile(filePath + "/" + fileName, options);

        int compressQuality = 100; // quality decreasing by 5 every loop.
        int streamLength;
        // Each pass encodes in memory only to measure the size, then lowers the quality. Example:
        // if the 100-quality encoding is already under the limit, the loop exits with
        // compressQuality at 95, and 95 is what the file is written with; the floor of 1 stops the
        // loop if quality runs out first.
        do {
            ByteArrayOutputStream bmpStream = new ByteArrayOutputStream();
            bmpPic.compress(Bitmap.CompressFormat.JPEG, compressQuality, bmpStream);
            byte[] bmpPicByteArray = bmpStream.toByteArray();
            streamLength = bmpPicByteArray.length;
            compressQuality -= 5;
            if (compressQuality <= 0) {
                compressQuality = 1;
                break;
            }
        } while (streamLength >= MAX_IMAGE_SIZE);

        try {
            if (compressQuality <= 0)
                compressQuality = 1;

            // The cache copy keeps the original file in the pictures folder untouched, so a later
            // rotation can still read the original's path.
            FileOutputStream bmpFile = new FileOutputStream(context.getCacheDir() + "/" + fileName);
            bmpPic.compress(Bitmap.CompressFormat.JPEG, compressQuality, bmpFile);
            bmpFile.flush();
            bmpFile.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return context.getCacheDir() + "/" + fileName;
    }

    /**
     * Turns the stored rewards JSON into screen content: intro texts, FAQ and terms links, loyalty
     * and buyer lists, rebate figures, then chooses the visible page. Any parse error is logged
     * and leaves whatever was set before it in place.
     */
    private void processData(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);

            // Page content is only rebuilt while PAGE is MAIN; with any other value the stored
            // data is left unrendered and only the banner redirect below can act.
            if (PAGE.equals("MAIN")) {
                if (jsonObject.has("configs")) {
                    JSONObject jsonObject_Configs = new JSONObject(jsonObject.get("configs").toString());

                    if (jsonObject_Configs.has("short_intro")) {
                        JSONObject jsonObject_Header = new JSONObject(jsonObject_Configs.get("short_intro").toString());

                        if (jsonObject_Header.has("value")) {
                            // Intro texts are HTML in the configs, so they are rendered with
                            // Html.fromHtml instead of plain setText.
                            tv_MainTitle.setText(Html.fromHtml(jsonObject_Header.get("value").toString()));
                        }
                    }

                    if (jsonObject_Configs.has("bgb_short_intro")) {
                        JSONObject jsonObject_Content = new JSONObject(jsonObject_Configs.get("bgb_short_intro").toString());

                        if (jsonObject_Content.has("value")) {
                            tv_BuyerLabel.setText(Html.fromHtml(jsonObject_Content.get("value").toString()));

                            // The same buyer intro fills both the short label and the full
                            // view-more panel, so the two can never disagree.
                            tv_ViewMoreDescription2.setText(Html.fromHtml(jsonObject_Content.get("value").toString()));
                        }
                    }

                    if (jsonObject_Configs.has("loyalty_rebate_short_intro")) {
                        JSONObject jsonObject_Content = new JSONObject(jsonObject_Configs.get("loyalty_rebate_short_intro").toString());

                        if (jsonObject_Content.has("value")) {
                            tv_LoyaltyLabelOverhaul.setText(Html.fromHtml(jsonObject_Content.get("value").toString()));

                            tv_ViewMoreDescription.setText(Html.fromHtml(jsonObject_Content.get("value").toString()));
                        }
                    }

                    if (jsonObject_Configs.has("faq")) {
                        JSONObject jsonObject_Content = new JSONObject(jsonObject_Configs.get("faq").toString());

                        if (jsonObject_Content.has("uri") && (jsonObject_Content.get("uri").toString().contains("http://") || jsonObject_Content.get("uri").toString().contains("https://"))) {
                            link_FAQ = jsonObject_Content.get("uri").toString();
                        } else {
                            if (jsonObject_Content.has("value")) {
                                if (jsonObject_Content.get("value").toString().length() > 0) {
                                    link_FAQ = jsonObject_Content.get("value").toString();
                                }
                            }
                        }

                        if (jsonObject_Content.has("label")) {
                            titleFAQ = jsonObject_Content.get("label").toString();
                        }
                    }

                    if (jsonObject_Configs.has("terms_conditions")) {
                        JSONObject jsonObject_Content = new JSONObject(jsonObject_Configs.get("terms_conditions").toString());

                        if (jsonObject_Content.has("uri") && (jsonObject_Content.get("uri").toString().contains("http://") || jsonObject_Content.get("uri").toString().contains("https://"))) {
                            link_TNC = jsonObject_Content.get("uri").toString();
                        } else {
                            if (jsonObject_Content.has("value")) {
                                if (jsonObject_Content.get("value").toString().length() > 0) {
                                    link_TNC = jsonObject_Content.get("value").toString();
                                }
                            }
                        }

                        if (jsonObject_Content.has("label")) {
                            titleTNC = jsonObject_Content.get("label").toString();
                        }

                    }
                }

                if (jsonObject.has("loyalty_rebate")) {
                    jsonObject_LoyaltyRebate = new JSONObject(jsonObject.get("loyalty_rebate").toString());

                    if (jsonObject_LoyaltyRebate.has("normal")) {
                        jsonArray_NormalLoyaltyRebate = new JSONArray(jsonObject_LoyaltyRebate.get("normal").toString());

                        // First load creates and attaches the adapter; later loads only notify,
                        // since the adapter reads the replaced array field directly.
                        if (mAdapter_NormalLoyalty == null) {
                            mAdapter_NormalLoyalty = new LoyaltyAdapter();
                            lv_NormalLoyaltyList.setAdapter(mAdapter_NormalLoyalty);
                        } else {
                            mAdapter_NormalLoyalty.notifyDataSetChanged();
                        }
                    }

                    if (jsonObject_LoyaltyRebate.has("affordable")) {
                        jsoNArray_AffordableLoyaltyRebate = new JSONArray(jsonObject_LoyaltyRebate.get("affordable").toString());

                        if (mAdapter_AffordableLoyalty == null) {
                            mAdapter_AffordableLoyalty = new AffordableAdapter();
                            lv_AffordableLoyaltyList.setAdapter(mAdapter_AffordableLoyalty);
                        } else {
                            mAdapter_AffordableLoyalty.notifyDataSetChanged();
                        }
                    }
                }

                if (jsonObject.has("bgb_properties")) {
                    jsonArray_Properties = new JSONArray(jsonObject.get("bgb_properties").toString());

                    if (mAdapter_Properties == null) {
                        mAdapter_Properties = new PropertiesAdapter();
                        lv_BuyerList.setAdapter(mAdapter_Properties);
                    } else {
                        mAdapter_Properties.notifyDataSetChanged();
                    }
                }

                if (jsonObject.has("total_accumulated_purchase")) {
                    String strTotalAccumulatedPurchase = jsonObject.getString("total_accumulated_purchase");

                    tv_TotalAccumulatedOverhaul.setText(strTotalAccumulatedPurchase);
                }

                // The normal rebate goes to the shared label immediately and into Normal_NPR for
                // tab switches; the affordable one is only kept, so the normal tab's figure is
                // what first shows.
                if (jsonObject.has("next_purchase_rebate")) {
                    String strNextPurchaseRebate = jsonObject.getString("next_purchase_rebate");
                    Normal_NPR = jsonObject.getString("next_purchase_rebate");
                    tv_RebateOverhaul.setText(strNextPurchaseRebate);
                }

                if (jsonObject.has("next_purchase_rebate_affordable")) {
                    Affordable_NPR = jsonObject.getString("next_purchase_rebate_affordable");
                }

                if (jsonObject.has("affordable_max_rebate")) {
                    String strAffordableMaxRebate = jsonObject.getString("affordable_max_rebate");
                    tv_MaxRebateOverhaul.setText(strAffordableMaxRebate);
                }

                // An ordinary load picks the page: BUYER in defaultShow opens the buyer page once,
                // anything else opens the main page. A program tap set runPages, so here it is
                // just cleared and the page the tap chose stays.
                if (runPages.equals("")) {
                    if (defaultShow.equals("BUYER")) {
                        defaultShow = "";

                        if (rl_MainPage.getVisibility() == View.VISIBLE) {
                            rl_MainPage.setVisibility(View.GONE);
                        }

                        if (rl_LoyaltyContent.getVisibility() == View.VISIBLE) {
                            rl_LoyaltyContent.setVisibility(View.GONE);
                        }

                        if (rl_LoyaltyContentOverhaul.getVisibility() == View.VISIBLE) {
                            rl_LoyaltyContentOverhaul.setVisibility(View.GONE);
                        }

                        if (rl_BuyerContent.getVisibility() == View.GONE) {
                            rl_BuyerContent.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (rl_BuyerContent.getVisibility() == View.VISIBLE) {
                            rl_BuyerContent.setVisibility(View.GONE);
                        }

                        if (rl_LoyaltyContent.getVisibility() == View.VISIBLE) {
                            rl_LoyaltyContent.setVisibility(View.GONE);
                        }

                        if (rl_LoyaltyContentOverhaul.getVisibility() == View.VISIBLE) {
                            rl_LoyaltyContentOverhaul.setVisibility(View.GONE);
                        }

                        if (rl_MainPage.getVisibility() == View.GONE) {
                            rl_MainPage.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    runPages = "";
                }
            }

            // Arriving from a banner forces the loyalty program and jumps straight to the family
            // member list; the flag is cleared so only this load does it.
            if (mainDelegate.bln_fromBanner == true) {
                MainActivity.handle_skyrewards("LOYALTY");

                mainDelegate.bln_fromBanner = false;

                if (rl_LoyaltyContentOverhaul.getVisibility() == View.VISIBLE) {
                    rl_LoyaltyContentOverhaul.setVisibility(View.GONE);
                    rl_FamilyMembersList.setVisibility(View.VISIBLE);
                    ll_ButtonContent.setVisibility(View.GONE);
                    MainActivity.tv_Title.setText("View & Add Family Members");
                }

                mainDelegate.sendFirebaseLogEvent("SkyRewards", "Loyalty Rebate Program - View Family Members List");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one string map per referral, keeping only fields whose text is non-empty, and
     * attaches a new adapter; a malformed date or missing referrals key stops processing at that
     * point with the rows built so far kept in the list.
     */
    private void processSubmittedReferrals(String data) {
        if (!data.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(data);

                JSONArray jsonArray = new JSONArray(jsonObject.get("referrals").toString());

                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        HashMap<String, String> hashMap = new HashMap();
                        JSONObject jsonObject_Referrals = new JSONObject(jsonArray.getJSONObject(i).toString());

                        if (jsonObject_Referrals.has("id")) {
                            if (jsonObject_Referrals.get("id").toString().length() > 0) {
                                hashMap.put("id", jsonObject_Referrals.get("id").toString());
                            }
                        }

                        if (jsonObject_Referrals.has("property_id")) {
                            if (jsonObject_Referrals.get("property_id").toString().length() > 0) {
                                hashMap.put("property_id", jsonObject_Referrals.get("property_id").toString());
                            }
                        }

                        if (jsonObject_Referrals.has("user_id")) {
                            if (jsonObject_Referrals.get("user_id").toString().length() > 0) {
                                hashMap.put("user_id", jsonObject_Referrals.get("user_id").toString());
                            }
                        }

                        if (jsonObject_Referrals.has("name")) {
                            if (jsonObject_Referrals.get("name").toString().length() > 0) {
                                hashMap.put("name", jsonObject_Referrals.get("name").toString());
                            }
                        }

                        if (jsonObject_Referrals.has("created_at")) {
                            if (jsonObject_Referrals.get("created_at").toString().length() > 0) {
                                String strDateStart = jsonObject_Referrals.get("created_at").toString();

                                // The stored created_at stays in the server's text form; the parse
                                // only checks that it matches yyyy-MM-dd HH:mm:ss, and a mismatch
                                // throws ParseException.
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Date dateStart = format.parse(strDateStart);

                                format = new SimpleDateFormat("dd MMM yyyy hh.mm aa");
                                format.format(dateStart);

                                hashMap.put("created_at", strDateStart);
                            }
                        }

                        if (jsonObject_Referrals.has("contact")) {
                            if (jsonObject_Referrals.get("contact").toString().length() > 0) {
                                hashMap.put("contact", jsonObject_Referrals.get("contact").toString());
                            }
                        }

                        if (jsonObject_Referrals.has("updated_at")) {
                            if (jsonObject_Referrals.get("updated_at").toString().length() > 0) {
                                hashMap.put("updated_at", jsonObject_Referrals.get("updated_at").toString());
                            }
                        }

                        if (jsonObject_Referrals.has("deleted_at")) {
                            if (jsonObject_Referrals.get("deleted_at").toString().length() > 0) {
                                hashMap.put("deleted_at", jsonObject_Referrals.get("deleted_at").toString());
                            }
                        }

                        if (jsonObject_Referrals.has("status")) {
                            if (jsonObject_Referrals.get("status").toString().length() > 0) {
                                hashMap.put("status", jsonObject_Referrals.get("status").toString());
                            }
                        }

                        if (jsonObject_Referrals.has("updated_by")) {
                            if (jsonObject_Referrals.get("updated_by").toString().length() > 0) {
                                hashMap.put("updated_by", jsonObject_Referrals.get("updated_by").toString());
                            }
                        }

                        if (jsonObject_Referrals.has("property_name")) {
                            if (jsonObject_Referrals.get("property_name").toString().length() > 0) {
                                hashMap.put("property_name", jsonObject_Referrals.get("property_name").toString());
                            }
                        }

                        Array_SubmittedReferral.add(hashMap);
                    }

                    Adapter_SR = new SubmittedReferralsAdapter();

                    if (Array_SubmittedReferral.size() > 0) {
                        Recycler_SubmittedReferral.setAdapter(Adapter_SR);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the family list from the stored JSON and sets up the relationship picker. A
     * family_members array with no entries leaves the existing list and adapter as they were, and
     * a missing family_members or relationship key throws and skips the rest.
     */
    private void processFamilyMembers(String data) {
        if (!data.equals("")) {
            if (!data.equals("") && data != null) {
                try {
                    JSONObject jsonObject = new JSONObject(data);

                    JSONArray jsonArray = new JSONArray(jsonObject.get("family_members").toString());

                    // The list is cleared only when the reply has members, so rows are replaced,
                    // never appended to the old list twice.
                    if (jsonArray.length() > 0) {
                        Array_FamilyMembers.clear();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            HashMap<String, String> hashMap = new HashMap();
                            JSONObject jsonObject_FamilyMembers = new JSONObject(jsonArray.getJSONObject(i).toString());

                            if (jsonObject_FamilyMembers.has("id")) {
                                if (jsonObject_FamilyMembers.get("id").toString().length() > 0) {
                                    hashMap.put("id", jsonObject_FamilyMembers.get("id").toString());
                                }
                            }

                            if (jsonObject_FamilyMembers.has("user_id")) {
                                if (jsonObject_FamilyMembers.get("user_id").toString().length() > 0) {
                                    hashMap.put("user_id", jsonObject_FamilyMembers.get("user_id").toString());
                                }
                            }

                            if (jsonObject_FamilyMembers.has("status")) {
                                if (jsonObject_FamilyMembers.get("status").toString().length() > 0) {
                                    hashMap.put("status", jsonObject_FamilyMembers.get("status").toString());
                                }
                            }

                            if (jsonObject_FamilyMembers.has("name")) {
                                if (jsonObject_FamilyMembers.get("name").toString().length() > 0) {
                                    hashMap.put("name", jsonObject_FamilyMembers.get("name").toString());
                                }
                            }

                            if (jsonObject_FamilyMembers.has("id_no")) {
                                if (jsonObject_FamilyMembers.get("id_no").toString().length() > 0) {
                                    hashMap.put("id_no", jsonObject_FamilyMembers.get("id_no").toString());
                                }
                            }

                            if (jsonObject_FamilyMembers.has("contact")) {
                                if (jsonObject_FamilyMembers.get("contact").toString().length() > 0) {
                                    hashMap.put("contact", jsonObject_FamilyMembers.get("contact").toString());
                                }
                            }

                            if (jsonObject_FamilyMembers.has("email")) {
                                if (jsonObject_FamilyMembers.get("email").toString().length() > 0) {
                                    hashMap.put("email", jsonObject_FamilyMembers.get("email").toString());
                                }
                            }

                            if (jsonObject_FamilyMembers.has("relationship")) {
                                if (jsonObject_FamilyMembers.get("relationship").toString().length() > 0) {
                                    hashMap.put("relationship", jsonObject_FamilyMembers.get("relationship").toString());
                                }
                            }

                            if (jsonObject_FamilyMembers.has("document")) {
                                if (jsonObject_FamilyMembers.get("document").toString().length() > 0) {
                                    hashMap.put("document", jsonObject_FamilyMembers.get("document").toString());
                                }
                            }

                            // Dates arrive as yyyy-MM-dd HH:mm:ss and are stored as day, short
                            // month, year and 12-hour time with dots, for example a 24-hour 14:05
                            // becomes 02.05 with PM; a date that fails to parse aborts the whole
                            // method.
                            if (jsonObject_FamilyMembers.has("created_at")) {
                                if (jsonObject_FamilyMembers.get("created_at").toString().length() > 0) {
                                    String strDateStart = jsonObject_FamilyMembers.get("created_at").toString();

                                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date dateStart = format.parse(strDateStart);

                                    format = new SimpleDateFormat("dd MMM yyyy hh.mm aa");

                                    hashMap.put("created_at", format.format(dateStart));
                                }
                            }

                            if (jsonObject_FamilyMembers.has("updated_at")) {
                                if (jsonObject_FamilyMembers.get("updated_at").toString().length() > 0) {
                                    String strDateStart = jsonObject_FamilyMembers.get("updated_at").toString();

                                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date dateStart = format.parse(strDateStart);

                                    format = new SimpleDateFormat("dd MMM yyyy hh.mm aa");

                                    hashMap.put("updated_at", format.format(dateStart));
                                }
                            }

                            Array_FamilyMembers.add(hashMap);
                        }

                        // A fresh adapter is attached only when the list has rows, replacing any
                        // adapter from an earlier load.
                        Adapter_FM = new FamilyMembersAdapter();

                        if (Array_FamilyMembers.size() > 0) {
                            Recycler_FamilyMembers.setAdapter(Adapter_FM);
                        }
                    }

                    // The relationship choices come from the same reply; an empty list hides the
                    // field, which validateSubmit still requires to be filled.
                    JSONArray jsonArray_Relationship = new JSONArray(jsonObject.get("relationship").toString());

                    if (jsonArray_Relationship.length() > 0) {
                        et_Radio.setVisibility(View.VISIBLE);
                        et_Radio.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    JSONArray jsonArray_Name = new JSONArray();

                                    // Entries without a name are skipped, and the dialog items are
                                    // built from the filtered names, so which always indexes the
                                    // list actually shown.
                                    for (int i = 0; i < jsonArray_Relationship.length(); i++) {
                                        JSONObject jsonObject_Relationship = new JSONObject(jsonArray_Relationship.get(i).toString());

                                        if (jsonObject_Relationship.has("name")) {
                                            jsonArray_Name.put(jsonObject_Relationship.get("name").toString());
                                        }
                                    }

                                    final CharSequence[] cs = new CharSequence[jsonArray_Name.length()];

                                    for (int i = 0; i < jsonArray_Name.length(); i++) {
                                        cs[i] = jsonArray_Name.get(i).toString();
                                    }

                                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                                    builder.setTitle("Select a Relationship");
                                    // No item is preselected (-1); choosing one closes the dialog
                                    // and writes the name into the field that validateSubmit
                                    // reads.
                                    builder.setSingleChoiceItems(cs, -1, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();

                                            et_Radio.setText(cs[which].toString());
                                        }
                                    });
                                    builder.show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        et_Radio.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fetch of family members under the request name skyrewards_family_members, which onTaskDone
     * matches; it does nothing when no token is held.
     */
    private void requestFamilyMembers() {
        if (!mainDelegate.TOKEN.equals("")) {
            try {
                JSONObject parameter = new JSONObject();
                parameter.put("api_token", mainDelegate.TOKEN);

                new ZRService(true, mainDelegate.LINK, "skyrewards_family_members", parameter, this).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetch of the rewards data under the endpoint name looked up from htAppInfo, the same lookup
     * onTaskDone compares the request name with.
     */
    private void requestSkyRewards() {
        if (!mainDelegate.TOKEN.equals("")) {
            try {
                JSONObject parameter = new JSONObject();
                parameter.put("api_token", mainDelegate.TOKEN);

                new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("SKYREWARDS").toString(), parameter, this).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles every ZRService reply: a top-level error key is shown as an alert, a Data key passes
     * through session checks, then each handler whose request name matches parses the status and
     * either stores data or shows the first message. A reply with noprocess is ignored, and any
     * exception is shown as its text.
     */
    @Override
    public void onTaskDone(String requestName, String output) {
        dismissLoading();

        try {
            dismissLoading();

            JSONObject jsonObject = new JSONObject(output);

            if (!jsonObject.has("noprocess")) {
                if (jsonObject.has("error")) {
                    MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(getActivity());
                    alert.setTitle("Alert");
                    alert.setCancelable(false);
                    alert.setMessage(jsonObject.get("error").toString());
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }

                    }).show();
                } else if (jsonObject.has("Data")) {
                    // Session and account problems are checked before any request handler so that
                    // no data is stored from a reply that ends the session.
                    JSONObject jsonObject_Result = new JSONObject(output);

                    if (jsonObject_Result.has("AppData")) {
                        JSONObject jsonObject_AppData = new JSONObject(jsonObject_Result.getString("AppData"));
                        if (jsonObject_AppData.has("error_code")) {
                            if (jsonObject_AppData.get("error_code").toString().length() > 0) {
                                // These three codes clear the stored CCP_LOGIN, and the method
                                // returns before any request handler runs, after the alert whose
                                // OK logs out.
                                if (jsonObject_AppData.get("error_code").toString().equals("22") || jsonObject_AppData.get("error_code").toString().equals("401") || jsonObject_AppData.get("error_code").toString().equals("21")) {
                                    mainDelegate.function.updateData("CCP_LOGIN", "");

                                    String message = "";
                                    if (jsonObject_AppData.has("message")) {
                                        JSONArray jsonArray_Msg = new JSONArray(jsonObject_AppData.get("message").toString());

                                        if (jsonArray_Msg.length() > 0) {
                                            message = jsonArray_Msg.get(0).toString();
                                        }
                                    }

                                    if (message.equals("")) {
                                        message = getString(R.string.Session_Expired);
                                    }

                                    mainDelegate.alertDialog1(getActivity(), "Alert", message, "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();

                                            mainDelegate.processLogout(null, getActivity());
                                        }
                                    });

                                    return;
                                } else if (jsonObject_AppData.get("error_code").toString().equals("900")) {
                                    // Code 900 sends the user back to the home timeline after the
                                    // alert, and the return stops any request handler from running
                                    // on this reply.
                                    mainDelegate.alertDialog1(getActivity(), "Alert", "No ID registered in profile. Kindly contact management for further action. Thank you.", "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();

                                            MainActivity.tv_Title.setText("Home");
                                            MainActivity.startFragmentNew("timeline");
                                        }
                                    });

                                    return;
                                }
                            }
                        }
                    }

                    // A successful profile reply is stored as MASTER_LOGIN and checkData
                    // re-evaluates what still needs loading.
                    if (requestName.equals(mainDelegate.function.htAppInfo.get("GET_PROFILE").toString())) {
                        JSONObject jsonObj = new JSONObject(output);
                        JSONObject jsonObject_AppData;

                        if (jsonObj.has("AppData")) {
                            jsonObject_AppData = new JSONObject(jsonObj.get("AppData").toString());

                            if (jsonObject_AppData.has("status")) {
                                if (jsonObject_AppData.get("status").toString().equals("success")) {
                                    mainDelegate.function.updateData("MASTER_LOGIN", output);

                                    checkData();
                                } else {
                                    if (jsonObject_AppData.has("message")) {
                                        JSONArray jsonArray_Msg = new JSONArray(jsonObject_AppData.get("message").toString());

                                        if (jsonArray_Msg.length() > 0) {
                                            mainDelegate.alertDialog(getActivity(), jsonArray_Msg.get(0).toString());
                                        } else {
                                            mainDelegate.alertDialog(getActivity(), "");
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Only the Data object is stored under SKYREWARDS, which is the string
                    // checkData and processData later read.
                    if (requestName.equals(mainDelegate.function.htAppInfo.get("SKYREWARDS").toString())) {
                        JSONObject jsonObj = new JSONObject(output);
                        JSONObject jsonObject_AppData, jsonObject_Data;

                        if (jsonObj.has("AppData")) {
                            jsonObject_AppData = new JSONObject(jsonObj.get("AppData").toString());

                            if (jsonObject_AppData.has("status")) {
                                if (jsonObject_AppData.get("status").toString().equals("success")) {
                                    if (jsonObj.has("Data")) {
                                        jsonObject_Data = new JSONObject(jsonObj.get("Data").toString());

                                        mainDelegate.function.updateData("SKYREWARDS", jsonObject_Data.toString());

                                        checkData();
                                    }
                                } else {
                                    if (jsonObject_AppData.has("message")) {
                                        JSONArray jsonArray_Msg = new JSONArray(jsonObject_AppData.get("message").toString());

                                        if (jsonArray_Msg.length() > 0) {
                                            mainDelegate.alertDialog(getActivity(), jsonArray_Msg.get(0).toString());
                                        } else {
                                            mainDelegate.alertDialog(getActivity(), "");
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // After storing the family data, a reply that follows a submission inserts the
                    // first returned member at the top; any other reply goes through checkData,
                    // which renders once both stored strings exist.
                    if (requestName.equals("skyrewards_family_members")) {
                        JSONObject jsonObj = new JSONObject(output);
                        JSONObject jsonObject_AppData, jsonObject_Data;

                        if (jsonObj.has("AppData")) {
                            jsonObject_AppData = new JSONObject(jsonObj.get("AppData").toString());

                            if (jsonObject_AppData.has("status")) {
                                if (jsonObject_AppData.get("status").toString().equals("success")) {
                                    if (jsonObj.has("Data")) {
                                        jsonObject_Data = new JSONObject(jsonObj.get("Data").toString());

                                        mainDelegate.function.updateData("FAMILY_MEMBERS", jsonObject_Data.toString());

                                        dismissLoading();

                                        if (from_Submission) {
                                            if (jsonObject_Data.has("family_members")) {
                                                JSONArray jsonArray = new JSONArray(jsonObject_Data.get("family_members").toString());

                                                if (jsonArray.length() > 0) {
                                                    JSONObject jsonObject_FamilyMember = new JSONObject(jsonArray.get(0).toString());

                                                    from_Submission = false;

                                                    // The new row is built by toMap from the raw reply,
                                                    // so its created_at keeps the server format rather
                                                    // than the reformatted text processFamilyMembers
                                                    // produces for the other rows.
                                                    HashMap<String, String> hashMap = new HashMap(toMap(jsonObject_FamilyMember));
                                                    Array_FamilyMembers.add(0, hashMap);

                                                    if (Adapter_FM == null) {
                                                        Adapter_FM = new FamilyMembersAdapter();

                                                        if (Array_FamilyMembers.size() > 0) {
                                                            Recycler_FamilyMembers.setAdapter(Adapter_FM);
                                                        }
                                                    } else {
                                                        Adapter_FM.notifyDataSetChanged();
                                                    }
                                                }
                                            }
                                        } else {
                                            checkData();
                                        }
                                    }
                                } else {
                                    if (jsonObject_AppData.has("message")) {
                                        JSONArray jsonArray_Msg = new JSONArray(jsonObject_AppData.get("message").toString());

                                        if (jsonArray_Msg.length() > 0) {
                                            mainDelegate.alertDialog(getActivity(), jsonArray_Msg.get(0).toString());
                                        } else {
                                            mainDelegate.alertDialog(getActivity(), "");
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // On success the family list is refetched, the form and attachment fields are
                    // cleared, from_Submission is set so that refetch only adds the newest member,
                    // and the list panel replaces the form.
                    if (requestName.equals("skyrewards_submit_family_members")) {
                        JSONObject jsonObj = new JSONObject(output);
                        JSONObject jsonObject_AppData;

                        if (jsonObj.has("AppData")) {
                            jsonObject_AppData = new JSONObject(jsonObj.get("AppData").toString());

                            if (jsonObject_AppData.has("status")) {
                                if (jsonObject_AppData.get("status").toString().equals("success")) {
                                    if (jsonObj.has("Data")) {
                                        if (mainDelegate.function.isConnect(getActivity())) {
                                            showLoading();

                                            requestFamilyMembers();
                                        }

                                        // Data must parse as a JSON array or the catch below
                                        // reports the exception, after the refetch has already
                                        // been started.
                                        JSONArray jsonArray = new JSONArray(jsonObj.get("Data").toString());

                                        et_Name.setText("");
                                        et_ContactNo.setText("");
                                        et_Email.setText("");
                                        et_Radio.setText("");
                                        et_ICNo.setText("");
                                        et_Document.setText("");

                                        uploadPicture = null;
                                        uploadPDF = null;
                                        str_UploadPictureName = null;
                                        str_UploadPDFName = null;

                                        MainActivity.tv_Title.setText("View & Add Family Members");

                                        from_Submission = true;

                                        if (rl_AddNewFamilyMembers.getVisibility() == View.VISIBLE) {
                                            rl_AddNewFamilyMembers.setVisibility(View.GONE);
                                        }

                                        if (rl_FamilyMembersList.getVisibility() == View.GONE) {
                                            rl_FamilyMembersList.setVisibility(View.VISIBLE);
                                        }

                                        mainDelegate.alertDialog(getActivity(), "Thank you for your submission.");

                                        strAction = "";
                                    }
                                } else {
                                    if (jsonObject_AppData.has("message")) {
                                        JSONArray jsonArray_Msg = new JSONArray(jsonObject_AppData.get("message").toString());

                                        if (jsonArray_Msg.length() > 0) {
                                            mainDelegate.alertDialog(getActivity(), jsonArray_Msg.get(0).toString());
                                        } else {
                                            mainDelegate.alertDialog(getActivity(), "");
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

            mainDelegate.alertDialog(getActivity(), e.toString());
        }
    }

    /**
     * Recursively turns a JSONObject into a plain map, converting nested arrays with toList and
     * nested objects with itself; other values, including JSONObject.NULL, are stored unchanged.
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = (String) keysItr.next();
            Object value = object.get(key);

            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * List counterpart of toMap, keeping element order and recursing into nested arrays and
     * objects.
     */
    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * Transport failures from ZRService: the exact text 500 gets the server-error message and
     * anything else the generic connection message, always after clearing the overlay.
     */
    @Override
    public void onError(String requestName, String error) {
        dismissLoading();

        if (error.equals("500")) {
            mainDelegate.alertDialog(getActivity(), getString(R.string.CONNECTION_ERROR3));
        } else {
            mainDelegate.alertDialog(getActivity(), getString(R.string.CONNECTION_ERROR1));
        }
    }

    /**
     * Both overlay helpers check visibility first, so repeated or unmatched calls are harmless.
     */
    private void showLoading() {
        if (rl_Loading.getVisibility() == View.GONE) {
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also stops the pull-to-refresh spinner, so a refresh started by a swipe ends whichever reply
     * or failure arrives.
     */
    private void dismissLoading() {
        if (rl_Loading.getVisibility() == View.VISIBLE) {
            rl_Loading.setVisibility(View.GONE);
        }

        if (swipeView != null) {
            if (swipeView.isRefreshing()) {
                swipeView.setRefreshing(false);
            }
        }
    }

    /**
     * Shows each referral as a card with project, date, name and a coloured status, reading
     * straight from Array_SubmittedReferral by position.
     */
    public class SubmittedReferralsAdapter extends RecyclerView.Adapter<SubmittedReferralsAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView tv_Project, tv_DateSubmitted, tv_ReferralName, tv_Status;

            public ViewHolder(View v) {
                super(v);
                tv_Project = (TextView) v.findViewById(R.id.tv_Project);
                tv_DateSubmitted = (TextView) v.findViewById(R.id.tv_DateSubmitted);
                tv_ReferralName = (TextView) v.findViewById(R.id.tv_ReferralName);
                tv_Status = (TextView) v.findViewById(R.id.tv_Status);

                tv_Project.setTypeface(mainDelegate.getSemibold());
                tv_DateSubmitted.setTypeface(mainDelegate.getSemibold());
                tv_ReferralName.setTypeface(mainDelegate.getSemibold());
                tv_Status.setTypeface(mainDelegate.getSemibold());
            }
        }

        @Override
        public SubmittedReferralsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_submittedreferrals, parent, false);

            SubmittedReferralsAdapter.ViewHolder viewHolder = new SubmittedReferralsAdapter.ViewHolder(view);

            CardView cardView = view.findViewById(R.id.cardview_SubmittedReference);
            cardView.setPreventCornerOverlap(false);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(SubmittedReferralsAdapter.ViewHolder holder, int position) {
            if (!Array_SubmittedReferral.get(position).equals("") && Array_SubmittedReferral.get(position) != null) {
                if (!Array_SubmittedReferral.get(position).get("property_name").toString().equals("") && Array_SubmittedReferral.get(position).get("property_name").toString() != null) {
                    holder.tv_Project.setText(Array_SubmittedReferral.get(position).get("property_name").toString());
                }

                if (!Array_SubmittedReferral.get(position).get("created_at").toString().equals("") && Array_SubmittedReferral.get(position).get("created_at").toString() != null) {
                    holder.tv_DateSubmitted.setText(Array_SubmittedReferral.get(position).get("created_at").toString());
                }

                if (!Array_SubmittedReferral.get(position).get("name").toString().equals("") && Array_SubmittedReferral.get(position).get("name").toString() != null) {
                    holder.tv_ReferralName.setText(Array_SubmittedReferral.get(position).get("name").toString());
                }

                if (!Array_SubmittedReferral.get(position).get("status").toString().equals("") && Array_SubmittedReferral.get(position).get("status").toString() != null) {
                    holder.tv_Status.setText(Array_SubmittedReferral.get(position).get("status").toString());

                    // Successful, Unsuccessful and every other status each get their own text
                    // colour.
                    if (Array_SubmittedReferral.get(position).get("status").toString().equals("Successful")) {
                        holder.tv_Status.setTextColor(Color.parseColor("#33C73D"));
                    } else if (Array_SubmittedReferral.get(position).get("status").toString().equals("Unsuccessful")) {
                        holder.tv_Status.setTextColor(Color.parseColor("#FD3743"));
                    } else {
                        holder.tv_Status.setTextColor(Color.parseColor("#FE8001"));
                    }
                }
            }
        }

        /**
         * Reports zero when the list is missing or empty, so the recycler draws nothing.
         */
        @Override
        public int getItemCount() {
            if ((Array_SubmittedReferral != null) && (Array_SubmittedReferral.size() > 0)) {
                return Array_SubmittedReferral.size();
            }

            return 0;
        }
    }

    /**
     * Shows each family member as a card with name, IC number, date and a coloured status, reading
     * from Array_FamilyMembers by position.
     */
    public class FamilyMembersAdapter extends RecyclerView.Adapter<FamilyMembersAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView tv_Name, tv_ICNumber, tv_Date, tv_Status;

            public ViewHolder(View v) {
                super(v);
                tv_Name = (TextView) v.findViewById(R.id.tv_Name);
                tv_ICNumber = (TextView) v.findViewById(R.id.tv_ICNumber);
                tv_Date = (TextView) v.findViewById(R.id.tv_Date);
                tv_Status = (TextView) v.findViewById(R.id.tv_Status);

                tv_Name.setTypeface(mainDelegate.getSemibold());
                tv_ICNumber.setTypeface(mainDelegate.getSemibold());
                tv_Date.setTypeface(mainDelegate.getSemibold());
                tv_Status.setTypeface(mainDelegate.getSemibold());
            }
        }

        @Override
        public FamilyMembersAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_familymembers, parent, false);

            FamilyMembersAdapter.ViewHolder viewHolder = new FamilyMembersAdapter.ViewHolder(view);

            CardView cardView = view.findViewById(R.id.cardview_FamilyMembers);
            cardView.setPreventCornerOverlap(false);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(FamilyMembersAdapter.ViewHolder holder, int position) {
            if (!Array_FamilyMembers.get(position).equals("") && Array_FamilyMembers.get(position) != null) {
                // Missing or empty fields are set to blank text explicitly, so a recycled card
                // never keeps a previous member's values.
                if (Array_FamilyMembers.get(position).get("name") != null && !Array_FamilyMembers.get(position).get("name").toString().equals("")) {
                    holder.tv_Name.setText(Array_FamilyMembers.get(position).get("name").toString());
                } else {
                    holder.tv_Name.setText("");
                }

                if (Array_FamilyMembers.get(position).get("id_no") != null && !Array_FamilyMembers.get(position).get("id_no").toString().equals("")) {
                    holder.tv_ICNumber.setText(Array_FamilyMembers.get(position).get("id_no").toString());
                } else {
                    holder.tv_ICNumber.setText("");
                }

                if (Array_FamilyMembers.get(position).get("created_at") != null && !Array_FamilyMembers.get(position).get("created_at").toString().equals("")) {
                    holder.tv_Date.setText(Array_FamilyMembers.get(position).get("created_at").toString());
                } else {
                    holder.tv_Date.setText("");
                }

                if (Array_FamilyMembers.get(position).get("status") != null && !Array_FamilyMembers.get(position).get("status").toString().equals("")) {
                    holder.tv_Status.setText(Array_FamilyMembers.get(position).get("status").toString());

                    // Verified gets one colour, Unverified and Declined share a second, and any
                    // other status gets a third.
                    if (Array_FamilyMembers.get(position).get("status").toString().equals("Verified")) {
                        holder.tv_Status.setTextColor(Color.parseColor("#33C73D"));
                    } else if (Array_FamilyMembers.get(position).get("status").toString().equals("Unverified") || Array_FamilyMembers.get(position).get("status").toString().equals("Declined")) {
                        holder.tv_Status.setTextColor(Color.parseColor("#FD3743"));
                    } else {
                        holder.tv_Status.setTextColor(Color.parseColor("#FE8001"));
                    }
                } else {
                    holder.tv_Status.setText("");
                }
            }
        }

        @Override
        public int getItemCount() {
            if ((Array_FamilyMembers != null) && (Array_FamilyMembers.size() > 0)) {
                return Array_FamilyMembers.size();
            }

            return 0;
        }
    }

    /**
     * Buyer property list adapter reading jsonArray_Properties by position; getItem returns the
     * position itself, not the JSON entry.
     */
    private class PropertiesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if (jsonArray_Properties != null) {
                return jsonArray_Properties.length();
            } else {
                return 0;
            }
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
            ViewHolder holder = null;
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Rows are inflated once and their views kept in a tagged ViewHolder, so scrolling
            // reuses rows instead of inflating and looking up views again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_skyrewards_properties, null);

                holder = new ViewHolder();
                holder.img_Picture = (ImageView) convertView.findViewById(R.id.img_Picture);
                holder.tv_PropertyName = (TextView) convertView.findViewById(R.id.tv_PropertyName);
                holder.tv_PropertyName.setTypeface(mainDelegate.getSemibold());
                holder.tv_BuildUp_Label = (TextView) convertView.findViewById(R.id.tv_BuildUp_Label);
                holder.tv_BuildUp_Label.setTypeface(mainDelegate.getSemibold());
                holder.tv_From_Label = (TextView) convertView.findViewById(R.id.tv_From_Label);
                holder.tv_From_Label.setTypeface(mainDelegate.getSemibold());
                holder.tv_Rewards_Label = (TextView) convertView.findViewById(R.id.tv_Rewards_Label);
                holder.tv_Rewards_Label.setTypeface(mainDelegate.getSemibold());
                holder.tv_BuildUp = (TextView) convertView.findViewById(R.id.tv_BuildUp);
                holder.tv_BuildUp.setTypeface(mainDelegate.getRegular());
                holder.tv_From = (TextView) convertView.findViewById(R.id.tv_From);
                holder.tv_From.setTypeface(mainDelegate.getRegular());
                holder.tv_Rewards = (TextView) convertView.findViewById(R.id.tv_Rewards);
                holder.tv_Rewards.setTypeface(mainDelegate.getRegular());
                holder.tv_Description = (TextView) convertView.findViewById(R.id.tv_Description);
                holder.tv_Description.setTypeface(mainDelegate.getRegular());
                holder.btn_SubmitReferral = (Button) convertView.findViewById(R.id.btn_SubmitReferral);
                holder.btn_SubmitReferral.setTypeface(mainDelegate.getRegular());

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (holder != null) {
                try {
                    JSONObject jsonObject_Content = new JSONObject(jsonArray_Properties.get(position).toString());

                    if (jsonObject_Content.has("bgb_display_image")) {
                        // The image download goes through the delegate helper with a placeholder
                        // drawable for the row while loading.
                        mainDelegate.function.download_Image(getActivity(), jsonObject_Content.get("bgb_display_image").toString(), holder.img_Picture, R.drawable.placeholder);
                    }

                    if (jsonObject_Content.has("name")) {
                        holder.tv_PropertyName.setText(jsonObject_Content.get("name").toString());
                    }

                    if (jsonObject_Content.has("bgb_html")) {
                        holder.tv_Description.setText(Html.fromHtml(jsonObject_Content.get("bgb_html").toString()));
                    }

                    if (jsonObject_Content.has("bgb_reward")) {
                        holder.tv_Rewards.setText(jsonObject_Content.get("bgb_reward").toString());
                    }

                    if (jsonObject_Content.has("bgb_starting_price")) {
                        holder.tv_From.setText(jsonObject_Content.get("bgb_starting_price").toString());
                    }

                    if (jsonObject_Content.has("bgb_build_up_area")) {
                        holder.tv_BuildUp.setText(jsonObject_Content.get("bgb_build_up_area").toString());
                    }

                    // The listener is replaced on every bind so a reused row always refers to the
                    // property now shown in it; it starts the referral form only when the entry
                    // has both id and name.
                    holder.btn_SubmitReferral.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (jsonObject_Content.has("id") && jsonObject_Content.has("name")) {
                                    MainActivity.startReferralFragment(jsonObject_Content.get("id").toString(), jsonObject_Content.get("name").toString());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return convertView;
        }

        public class ViewHolder {
            private ImageView img_Picture;
            private TextView tv_PropertyName, tv_BuildUp_Label, tv_From_Label, tv_Rewards_Label, tv_BuildUp, tv_From, tv_Rewards, tv_Description;
            private Button btn_SubmitReferral;
        }
    }

    /**
     * Loyalty rebate table for the normal tab, one row per entry of jsonArray_NormalLoyaltyRebate,
     * showing description and rpr_entitlement.
     */
    private class LoyaltyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if (jsonArray_NormalLoyaltyRebate != null) {
                return jsonArray_NormalLoyaltyRebate.length();
            } else {
                return 0;
            }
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
            ViewHolder holder = null;
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_skyrewards_loyalty, null);

                holder = new ViewHolder();
                holder.tv_Label1 = convertView.findViewById(R.id.tv_Label1);
                holder.tv_Label2 = convertView.findViewById(R.id.tv_Label2);
                holder.tv_Label1.setTypeface(mainDelegate.getRegular());
                holder.tv_Label2.setTypeface(mainDelegate.getRegular());

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (holder != null) {
                try {
                    JSONObject jsonObject_Content = new JSONObject(jsonArray_NormalLoyaltyRebate.get(position).toString());

                    if (jsonObject_Content.has("description")) {
                        holder.tv_Label1.setText(jsonObject_Content.get("description").toString());
                    }

                    if (jsonObject_Content.has("rpr_entitlement")) {
                        holder.tv_Label2.setText(jsonObject_Content.get("rpr_entitlement").toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return convertView;
        }

        public class ViewHolder {
            private TextView tv_Label1, tv_Label2, tv_Label3;
        }
    }

    /**
     * Same row layout as LoyaltyAdapter, but reading jsoNArray_AffordableLoyaltyRebate for the
     * affordable tab.
     */
    private class AffordableAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if (jsoNArray_AffordableLoyaltyRebate != null) {
                return jsoNArray_AffordableLoyaltyRebate.length();
            } else {
                return 0;
            }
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
            ViewHolder holder = null;
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_skyrewards_loyalty, null);

                holder = new ViewHolder();
                holder.tv_Label1 = convertView.findViewById(R.id.tv_Label1);
                holder.tv_Label2 = convertView.findViewById(R.id.tv_Label2);
                holder.tv_Label1.setTypeface(mainDelegate.getRegular());
                holder.tv_Label2.setTypeface(mainDelegate.getRegular());

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (holder != null) {
                try {
                    JSONObject jsonObject_Content = new JSONObject(jsoNArray_AffordableLoyaltyRebate.get(position).toString());

                    if (jsonObject_Content.has("description")) {
                        holder.tv_Label1.setText(jsonObject_Content.get("description").toString());
                    }

                    if (jsonObject_Content.has("rpr_entitlement")) {
                        holder.tv_Label2.setText(jsonObject_Content.get("rpr_entitlement").toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return convertView;
        }

        public class ViewHolder {
            private TextView tv_Label1, tv_Label2, tv_Label3;
        }
    }
}
