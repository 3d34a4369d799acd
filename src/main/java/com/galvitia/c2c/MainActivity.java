/*
 * Hosts the app's pages and the side menu, and routes pushes and tapped notifications to module
 * pages. onCreate builds the views in init, which fills the menu header and rows via processHeader
 * and processMenu, then shows the dashboard. processIntent only records push data in AppDelegate
 * fields, and onResume hands those fields to processNotificationStart, which opens the page once.
 * The static fields let other screens call startFragmentNew, handle_skyrewards and
 * startReferralFragment without a reference to this activity. Approving an ad hoc visitor goes
 * confirmAdHoc, requestADHOC, then the ZRService callbacks onTaskDone or onError, which clear the
 * loading overlay.
 */
package com.galvitia.c2c;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.galvitia.c2c.Appointment.AppointmentMainActivity;
import com.galvitia.c2c.Appointment.ChecklistMainActivity;
import com.galvitia.c2c.Content.Digital_Activity;
import com.galvitia.c2c.Content.Eform_Activity;
import com.galvitia.c2c.EventAlbum.eventlbumActivity;
import com.galvitia.c2c.Forum.Forum_Fragement;
import com.galvitia.c2c.Fragment.Announcement_Fragment;
import com.galvitia.c2c.Fragment.CasaFragment;
import com.galvitia.c2c.Fragment.Inbox_Fragment;
import com.galvitia.c2c.Fragment.MyBooking_Fragment;
import com.galvitia.c2c.Fragment.Timeline_Fragment;
import com.galvitia.c2c.Fragment.Visitor_Fragment;
import com.galvitia.c2c.Intercom.IntercomActivity;
import com.galvitia.c2c.Menu_Fragment.Document_Fragement;
import com.galvitia.c2c.Menu_Fragment.MyProperty_Fragement;
import com.galvitia.c2c.Menu_Fragment.PhoneBook_Fragment;
import com.galvitia.c2c.Menu_Fragment.SOA_Fragment;
import com.galvitia.c2c.MyBooking.Add_MyBooking_Activity;
import com.galvitia.c2c.SkyChat.SkyChat_Activity;
import com.galvitia.c2c.SkyProperties.SkyPropertiesActivity;
import com.galvitia.c2c.SkyRewards.Fragment_SubmittedReferralsDetails;
import com.galvitia.c2c.SkyRewards.Fragment_SubmittedReferralsList;
import com.galvitia.c2c.SkyRewards.PDFViewerFragment;
import com.galvitia.c2c.SkyRewards.ReferralFragment;
import com.galvitia.c2c.SkyRewards.SkyRewardsActivity;
import com.galvitia.c2c.Tenant.Tenant_Activity;
import com.galvitia.c2c.User.UserDetail_Activity;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.eResident.eResidentActivity;
import com.galvitia.c2c.notification.Notification_MainActivity;
import com.galvitia.c2c.utils.AppDelegate;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home screen that login lands on: the title bar and the container R.id.fragmentNew that the
 * fragments of the app are put into. The title bar holds the notification bell (with the unread
 * count) and the side-menu button; the side menu lists the modules of the current property. An
 * ad hoc visitor push shows a banner under the title bar to approve or reject the visitor.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, ZRService.OnTaskDoneListener {
    /**
     * Set in onCreate and again in onResume; the static methods read these from other screens, and
     * they are null until the activity is first created.
     */
    public static Activity self;
    public static TextView tv_Title;
    public static TextView tv_Content;
    public static ImageView img_key;
    public static RelativeLayout rl_Notification_Visitor;
    /**
     * Static so the static startFragmentNew can swap pages; showFragment does nothing while it is
     * null.
     */
    public static FragmentManager fragmentManager;
    /**
     * The page most recently put in by showFragment.
     */
    public static Fragment fragment;

    /**
     * The SkyRewards program page handle_skyrewards last opened ("BUYER", "LOYALTY"), "" for the
     * SkyRewards main page.
     */
    public static String str_SkyRewardsPage = "";
    /**
     * Project picked with "Submit Referral" on the SkyRewards buyer page.
     */
    public static String str_Referral_ProjectID = "", str_Referral_ProjectName = "";

    private AppDelegate mainDelegate;
    private SlidingMenu menu;

    private ImageView img_Menu, img_Notification;
    private TextView tv_Badge;
    private RelativeLayout rl_Loading;
    private Button btn_Approve, btn_Reject;

    private RelativeLayout rl_Header;
    private CircularImageView img_user;
    private TextView tv_name, tv_email, tv_version;
    private LinearLayout rl_Dashboard, rl_Myproperty, rl_Announcement, rl_Inbox, rl_Visitor, rl_Facility,
            rl_intercom, rl_case, rl_Document, rl_Digital, rl_efrom, rl_Phonebook, rl_Forum, rl_Community,
            rl_Tenant, rl_eResident, rl_soa, rl_checklist, rl_About, rl_Signout;
    private LinearLayout rl_appointment, rl_VP, rl_survey, rl_access_item, rl_porperty_unit;

    // The bell shows the count AppDelegate.checkNotification_Ignore stores, when its reply arrives.
    private final SharedPreferences.OnSharedPreferenceChangeListener badgeListener = (prefs, key) -> {
        // Other preference writes are ignored, so only a new bell count redraws the badge.
        if ("bell_badgeCount".equals(key)) {
            showBadge();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the inflated views use it.
        setTheme(R.style.AppTheme2_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mainDelegate = (AppDelegate) getApplication();
        // Marks this as the delegate's current activity, which other parts of the app read through
        // mainDelegate.activity.
        mainDelegate.activity = this;
        self = this;

        tv_Title = (TextView) findViewById(R.id.tv_Title);
        tv_Content = (TextView) findViewById(R.id.tv_Content);
        img_key = (ImageView) findViewById(R.id.img_key);
        rl_Notification_Visitor = (RelativeLayout) findViewById(R.id.rl_Notification_Visitor);
        // Stays hidden until processIntent receives an ad hoc visitor push.
        rl_Notification_Visitor.setVisibility(View.GONE);
        fragmentManager = getSupportFragmentManager();

        // init must run first: it fills tv_Badge and the menu rows that the badge listener and
        // later steps use.
        init();
        // Registered here and unregistered in onDestroy, so the listener lives exactly as long as
        // this activity.
        getSharedPreferences(AppDelegate.PREFS_NAME, MODE_PRIVATE).registerOnSharedPreferenceChangeListener(badgeListener);

        // The dashboard is the first page. A recreated activity gets its page back from the
        // fragment manager.
        if (savedInstanceState == null) {
            tv_Title.setText("Dashboard");
            startFragmentNew("timeline");
        }

        // Only records the push here; onResume, which follows onCreate, does the routing.
        processIntent(getIntent());
    }

    private void init() {
        rl_Loading = (RelativeLayout) findViewById(R.id.rl_Loading);
        // Takes the taps while a request runs. onClick has no case for it.
        rl_Loading.setOnClickListener(this);

        btn_Approve = (Button) findViewById(R.id.btn_Approve);
        btn_Approve.setOnClickListener(this);
        btn_Reject = (Button) findViewById(R.id.btn_Reject);
        btn_Reject.setOnClickListener(this);

        img_Notification = (ImageView) findViewById(R.id.img_Notification);
        img_Notification.setOnClickListener(this);
        tv_Badge = (TextView) findViewById(R.id.tv_Badge);

        img_Menu = (ImageView) findViewById(R.id.img_Menu);
        img_Menu.setOnClickListener(this);

        // The menu lives on the shared delegate as in VP_MainActivity; other screens toggle it
        // through mainDelegate.menu.
        menu = new SlidingMenu(MainActivity.this);
        menu.setMode(SlidingMenu.RIGHT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.shadow);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeDegree(0.35f);
        menu.attachToActivity(MainActivity.this, SlidingMenu.SLIDING_CONTENT);
        // The APP value picks one of two menu layouts and menu icons; each layout must contain
        // every row id looked up below, since findMenuRow and the VP rows use them without a null
        // check.
        if (mainDelegate.APP.equals("COMMUDESK")) {
            menu.setMenu(R.layout.sliding_menu);
            img_Menu.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.sidemenu_btn));
        } else {
            menu.setMenu(R.layout.sliding_menu_skyworldnew);
            img_Menu.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.menu_btn2x));
        }
        // Published on the delegate so other screens can toggle the same menu.
        mainDelegate.menu = menu;

        // The menu is attached to the window, so its rows are found with the activity's
        // findViewById.
        rl_Header = (RelativeLayout) findViewById(R.id.rl_Header);
        rl_Header.setOnClickListener(this);
        img_user = (CircularImageView) findViewById(R.id.img_user);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_email = (TextView) findViewById(R.id.tv_email);
        tv_email.setTypeface(mainDelegate.getRegular());
        tv_version = (TextView) findViewById(R.id.tv_version);
        // Version label under the header, read from the app through the shared Function helper.
        tv_version.setText("Version " + mainDelegate.function.getAppVersion((Activity) MainActivity.this));

        rl_Dashboard = findMenuRow(R.id.rl_Dashboard);
        rl_Myproperty = findMenuRow(R.id.rl_Myproperty);
        rl_Announcement = findMenuRow(R.id.rl_Announcement);
        rl_Inbox = findMenuRow(R.id.rl_Inbox);
        rl_Visitor = findMenuRow(R.id.rl_Visitor);
        rl_Facility = findMenuRow(R.id.rl_Facility);
        rl_intercom = findMenuRow(R.id.rl_intercom);
        rl_case = findMenuRow(R.id.rl_case);
        rl_Document = findMenuRow(R.id.rl_Document);
        rl_Digital = findMenuRow(R.id.rl_Digital);
        rl_efrom = findMenuRow(R.id.rl_efrom);
        rl_Phonebook = findMenuRow(R.id.rl_Phonebook);
        rl_Forum = findMenuRow(R.id.rl_Forum);
        rl_Community = findMenuRow(R.id.rl_Community);
        rl_Tenant = findMenuRow(R.id.rl_Tenant);
        rl_eResident = findMenuRow(R.id.rl_eResident);
        rl_soa = findMenuRow(R.id.rl_soa);
        rl_checklist = findMenuRow(R.id.rl_checklist);
        rl_About = findMenuRow(R.id.rl_About);
        rl_Signout = findMenuRow(R.id.rl_Signout);

        // Rows of the vacant-possession staff menu (VP_MainActivity) have no place here.
        rl_appointment = (LinearLayout) findViewById(R.id.rl_appointment);
        rl_appointment.setVisibility(View.GONE);
        rl_VP = (LinearLayout) findViewById(R.id.rl_VP);
        rl_VP.setVisibility(View.GONE);
        rl_survey = (LinearLayout) findViewById(R.id.rl_survey);
        rl_survey.setVisibility(View.GONE);
        rl_access_item = (LinearLayout) findViewById(R.id.rl_access_item);
        rl_access_item.setVisibility(View.GONE);
        rl_porperty_unit = (LinearLayout) findViewById(R.id.rl_porperty_unit);
        rl_porperty_unit.setVisibility(View.GONE);

        processHeader();
    }

    /**
     * Looks up a menu row and makes this activity its click handler; a layout lacking the id makes
     * setOnClickListener throw.
     */
    private LinearLayout findMenuRow(int id) {
        LinearLayout row = (LinearLayout) findViewById(id);
        row.setOnClickListener(this);
        return row;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest push before it is processed.
        setIntent(intent);
        processIntent(intent);
    }

    /**
     * A push opened the app (LoginActivity) or an intercom call was answered (Main3Activity):
     * NOTI_DATA holds {id, protocol (spaces removed), ...}, ADHOC the push body. The ad hoc visitor
     * push shows the approval banner; the other protocols are turned into the same banner state
     * as a tapped notification, which onResume routes.
     */
    private void processIntent(Intent intent) {
        // A normal launch carries no NOTI_DATA and changes nothing.
        if (intent == null || !intent.hasExtra("NOTI_DATA")) {
            return;
        }
        try {
            JSONObject objData = new JSONObject(intent.getStringExtra("NOTI_DATA"));
            String strProtocol = objData.optString("protocol", "");
            String strID = objData.optString("id", "");

            // Protocol compared in lower case, so "AdHocVisitor" and "adhocvisitor" both show the
            // banner; the push body, when present, becomes its text.
            if (strProtocol.toLowerCase().equals("adhocvisitor")) {
                mainDelegate.ADHOC_id = strID;
                if (intent.hasExtra("ADHOC")) {
                    tv_Content.setText(intent.getStringExtra("ADHOC"));
                }
                rl_Notification_Visitor.setVisibility(View.VISIBLE);
            } else {
                // A protocol that maps to no module leaves the banner state as it was.
                String strModule = getModuleOfProtocol(strProtocol);
                if (!strModule.equals("")) {
                    mainDelegate.bln_fromBanner = true;
                    mainDelegate.str_fromBanner_value = strID;
                    mainDelegate.notification_start = strModule;
                    mainDelegate.notification_title = "";
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Handled once, also when the activity is recreated.
        intent.removeExtra("NOTI_DATA");
    }

    /**
     * Module code for a push protocol: a protocol that is already a module code (e.g. ANNC_MGMT)
     * is kept, the others are matched by name. "" when the push opens no module (e.g. an
     * intercom call).
     */
    private String getModuleOfProtocol(String strProtocol) {
        // Spaces dropped and case folded: "Facility Booking" becomes facilitybooking and maps to
        // FACT_MGMT, "Annc_Mgmt" is returned as ANNC_MGMT.
        String strKey = strProtocol.replaceAll(" ", "");
        if (strKey.toUpperCase().endsWith("_MGMT")) {
            return strKey.toUpperCase();
        }
        switch (strKey.toLowerCase()) {
            case "announcement":
                return "ANNC_MGMT";
            case "inbox":
            case "message":
            case "parcelnotification":
                return "MSGS_MGMT";
            case "facility":
            case "facilitybooking":
            case "booking":
                return "FACT_MGMT";
            case "visitor":
            case "visitorregistration":
                return "VISIT_MGMT";
            case "case":
                return "CASE_MGMT";
            case "eventalbum":
            case "album":
            case "community":
                return "EVT_ALB_MGMT";
            case "document":
                return "DOC_MGMT";
            case "phonebook":
            case "usefulcontacts":
                return "PHONEBK_MGMT";
            case "eform":
                return "EFORM_SUB_MGMT";
            case "appointment":
                return "APPT_MGMT";
            case "checklist":
                return "VP_CHKLST_SUB_MGMT";
            default:
                return "";
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-claims the delegate's activity and menu, which another screen may have replaced while
        // this one was paused.
        mainDelegate.activity = this;
        self = this;
        mainDelegate.menu = menu;

        // Set by UserDetail_Activity: a new photo or name, or another unit picked.
        if (mainDelegate.bln_ChangePhoto) {
            mainDelegate.bln_ChangePhoto = false;
            processHeader();
        }
        if (mainDelegate.bln_ReloadMenu) {
            mainDelegate.bln_ReloadMenu = false;
            processHeader();
        }
        // Reloads the dashboard page, setting load_Banner for it before the new page is created.
        if (mainDelegate.Refresh_Timeline) {
            mainDelegate.Refresh_Timeline = false;
            mainDelegate.load_Banner = true;
            tv_Title.setText("Dashboard");
            startFragmentNew("timeline");
        }

        // Runs after the header refresh, so a routed page starts with the current property's menu
        // in place.
        processNotificationStart();

        // The stored count is drawn at once; when online, a fresh count is requested and, once
        // stored, the badge listener redraws it.
        showBadge();
        if (mainDelegate.function.isConnect(MainActivity.this)) {
            mainDelegate.checkNotification_Ignore("check", 20, 0);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering here stops the preference store from calling into a destroyed activity.
        getSharedPreferences(AppDelegate.PREFS_NAME, MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(badgeListener);
        super.onDestroy();
    }

    /**
     * A tapped notification (Notification_MainActivity) or a push left the module in
     * notification_start and the item in str_fromBanner_value. The module's page is opened; the
     * page finds the item by bln_fromBanner / str_fromBanner_value and clears them. Activities
     * that take the item as an extra get it here and the banner state is cleared at once.
     */
    private void processNotificationStart() {
        // A null or empty module means nothing to route.
        String strModule = mainDelegate.notification_start;
        if (strModule == null || strModule.equals("")) {
            return;
        }
        // Routed once; the pages only read bln_fromBanner and str_fromBanner_value.
        mainDelegate.notification_start = "";

        Intent intent = null;
        switch (strModule) {
            case "ANNC_MGMT":
                tv_Title.setText("Announcement");
                startFragmentNew("announcement");
                break;
            case "MSGS_MGMT":
                tv_Title.setText("Inbox");
                startFragmentNew("inbox");
                break;
            case "FACT_MGMT":
                tv_Title.setText("Facility Booking");
                startFragmentNew("facility");
                break;
            case "BOOK_MGMT":
                // A facility opened for booking: its item id is the facility's id.
                startActivity(new Intent(MainActivity.this, Add_MyBooking_Activity.class));
                break;
            case "VISIT_MGMT":
                tv_Title.setText("Visitor Registration");
                startFragmentNew("visitor");
                break;
            case "CASE_MGMT":
                tv_Title.setText("Case");
                mainDelegate.startFragment(MainActivity.this, CasaFragment.class);
                break;
            case "DOC_MGMT":
                tv_Title.setText("Document");
                mainDelegate.startFragment(MainActivity.this, Document_Fragement.class);
                break;
            case "PHONEBK_MGMT":
                tv_Title.setText("Useful Contacts");
                mainDelegate.startFragment(MainActivity.this, PhoneBook_Fragment.class);
                break;
            case "PROP_UNT_MGMT":
                // Banner state is cleared before the page opens, so the page sees none.
                clearBanner();
                tv_Title.setText("My Property");
                startFragmentNew("myproperty");
                break;
            case "APPT_MGMT":
            case "APPT_APP_MGMT":
                // The current property's id, unit id and unit number go as extras; the banner
                // state stays set for the opened screen.
                intent = new Intent(MainActivity.this, AppointmentMainActivity.class);
                intent.putExtra("ID", mainDelegate.getCurrentProperty("property_id"));
                intent.putExtra("UNIT_ID", mainDelegate.getCurrentProperty("property_unit_id"));
                intent.putExtra("name", mainDelegate.getCurrentProperty("unit_number"));
                break;
            case "VP_CHKLST_SUB_MGMT":
                intent = new Intent(MainActivity.this, ChecklistMainActivity.class);
                intent.putExtra("ID", mainDelegate.getCurrentProperty("property_id"));
                intent.putExtra("UNIT_ID", mainDelegate.getCurrentProperty("property_unit_id"));
                intent.putExtra("name", mainDelegate.getCurrentProperty("unit_number"));
                break;
            case "EVT_ALB_MGMT":
                intent = new Intent(MainActivity.this, eventlbumActivity.class);
                // The item is copied into the extras before clearBanner empties
                // str_fromBanner_value; swapping the two lines would send an empty value.
                intent.putExtra("fromBanner", true);
                intent.putExtra("fromBanner_value", mainDelegate.str_fromBanner_value);
                clearBanner();
                break;
            case "EFORM_MGMT":
            case "EFORM_SUB_MGMT":
                intent = new Intent(MainActivity.this, Eform_Activity.class);
                // The ID extra is added only when there is an item, so an empty value opens the
                // list without one.
                if (!mainDelegate.str_fromBanner_value.equals("")) {
                    intent.putExtra("ID", mainDelegate.str_fromBanner_value);
                }
                clearBanner();
                break;
            default:
                // No page for this module: the dashboard stays.
                clearBanner();
                break;
        }
        // One start and slide animation for every case that built an intent.
        if (intent != null) {
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    /**
     * Resets the item and title part of the banner state; notification_start is cleared separately
     * in processNotificationStart.
     */
    private void clearBanner() {
        mainDelegate.bln_fromBanner = false;
        mainDelegate.str_fromBanner_value = "";
        mainDelegate.notification_title = "";
    }

    /**
     * Unread count on the bell from the stored bell_badgeCount; hidden at 0 or when not stored.
     */
    private void showBadge() {
        int count = 0;
        try {
            // An empty or non-numeric stored value fails parseInt and counts as 0, which hides the
            // badge.
            count = Integer.parseInt(mainDelegate.function.getData("bell_badgeCount").trim());
        } catch (NumberFormatException e) {
            count = 0;
        }
        if (count > 0) {
            // e.g. 7 shows "7", 150 shows "99+".
            tv_Badge.setText(count > 99 ? "99+" : String.valueOf(count));
            tv_Badge.setVisibility(View.VISIBLE);
        } else {
            tv_Badge.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a new page in R.id.fragmentNew. The caller sets the title. Keys: timeline,
     * announcement, inbox, visitor, facility, myproperty, skychat, skyproperties, skyrewards; any
     * other key is ignored.
     */
    public static void startFragmentNew(String key) {
        // An unknown key leaves newFragment null, which showFragment ignores, so the current page
        // stays.
        Fragment newFragment = null;
        switch (key) {
            case "timeline":
                newFragment = new Timeline_Fragment();
                break;
            case "announcement":
                newFragment = new Announcement_Fragment();
                break;
            case "inbox":
                newFragment = new Inbox_Fragment();
                break;
            case "visitor":
                newFragment = new Visitor_Fragment();
                break;
            case "facility":
                newFragment = new MyBooking_Fragment();
                break;
            case "myproperty":
                newFragment = new MyProperty_Fragement();
                break;
            case "skychat":
                newFragment = new SkyChat_Activity();
                break;
            case "skyproperties":
                newFragment = new SkyPropertiesActivity();
                break;
            case "skyrewards":
                // Reset before the screen is built, so a fresh SkyRewards screen starts on its
                // main page.
                str_SkyRewardsPage = "";
                newFragment = new SkyRewardsActivity();
                break;
            default:
                break;
        }
        showFragment(newFragment);
    }

    private static void showFragment(Fragment newFragment) {
        if (newFragment == null || fragmentManager == null) {
            return;
        }
        // Recorded before the transaction, as the page being shown.
        fragment = newFragment;
        // Allowing state loss: a page may be opened from a reply that arrives after the activity
        // saved its state.
        fragmentManager.beginTransaction().replace(R.id.fragmentNew, newFragment).commitAllowingStateLoss();
    }

    /**
     * SkyRewards program tile or banner: shows the program's page of the SkyRewards screen
     * ("BUYER" the buyer referral projects, "LOYALTY" the loyalty rebate) in place of its main
     * page, with the program buttons (ll_ButtonContent). Back returns to the main page.
     */
    public static void handle_skyrewards(String program) {
        if (program == null) {
            return;
        }
        // Recorded even when the SkyRewards views do not exist yet; with rl_MainPage null nothing
        // else changes.
        str_SkyRewardsPage = program;
        if (SkyRewardsActivity.rl_MainPage == null) {
            return;
        }
        // BUYER shows only the buyer panel, LOYALTY only the overhaul loyalty panel; the older
        // loyalty panel is hidden in both.
        if (program.equals("BUYER")) {
            setVisible(SkyRewardsActivity.rl_LoyaltyContent, false);
            setVisible(SkyRewardsActivity.rl_LoyaltyContentOverhaul, false);
            setVisible(SkyRewardsActivity.rl_BuyerContent, true);
        } else if (program.equals("LOYALTY")) {
            setVisible(SkyRewardsActivity.rl_BuyerContent, false);
            setVisible(SkyRewardsActivity.rl_LoyaltyContent, false);
            setVisible(SkyRewardsActivity.rl_LoyaltyContentOverhaul, true);
        } else {
            // Any other value is stored but changes no view.
            return;
        }
        setVisible(SkyRewardsActivity.rl_MainPage, false);
        setVisible(SkyRewardsActivity.ll_ButtonContent, true);
        if (tv_Title != null) {
            tv_Title.setText("SkyRewards");
        }
    }

    /**
     * Null views are skipped, since the SkyRewards views may not exist yet.
     */
    private static void setVisible(View view, boolean bln_Visible) {
        if (view != null) {
            view.setVisibility(bln_Visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A null view counts as not visible.
     */
    private static boolean isVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * "Submit Referral" on a SkyRewards buyer project: keeps the project and opens the referral
     * form (SkyRewards.ReferralFragment).
     */
    public static void startReferralFragment(String projectId, String projectName) {
        // The project is kept even when self is null and the form is not opened.
        str_Referral_ProjectID = projectId;
        str_Referral_ProjectName = projectName;
        if (self != null) {
            // tv_Title is used without a check: a non-null self means onCreate ran, which set it.
            tv_Title.setText("Submit Referral");
            ((AppDelegate) self.getApplication()).startFragment(self, ReferralFragment.class);
        }
    }

    /**
     * One step back inside the SkyRewards screen: details to their list, a list or "view more"
     * to its program page, a program page to the main page. false on the main page.
     */
    private boolean backSkyRewards() {
        // Checks run from the deepest layer to the shallowest and the first match wins, so one
        // press closes one layer; e.g. visible referral details go back to the referrals list.
        if (SkyRewardsActivity.rl_MainPage == null) {
            return false;
        }
        if (isVisible(SkyRewardsActivity.rl_FamilyMembersDetails) || isVisible(SkyRewardsActivity.rl_AddNewFamilyMembers)) {
            setVisible(SkyRewardsActivity.rl_FamilyMembersDetails, false);
            setVisible(SkyRewardsActivity.rl_AddNewFamilyMembers, false);
            setVisible(SkyRewardsActivity.rl_FamilyMembersList, true);
            tv_Title.setText("View & Add Family Members");
            return true;
        }
        if (isVisible(SkyRewardsActivity.rl_SubmittedReferralsDetails)) {
            setVisible(SkyRewardsActivity.rl_SubmittedReferralsDetails, false);
            setVisible(SkyRewardsActivity.rl_SubmittedReferrals, true);
            tv_Title.setText("View Submitted Referrals");
            return true;
        }
        if (isVisible(SkyRewardsActivity.rl_FamilyMembersList) || isVisible(SkyRewardsActivity.rl_ViewMore)) {
            setVisible(SkyRewardsActivity.rl_FamilyMembersList, false);
            setVisible(SkyRewardsActivity.rl_ViewMore, false);
            // Reopens the loyalty program page, which also resets the title.
            handle_skyrewards("LOYALTY");
            return true;
        }
        if (isVisible(SkyRewardsActivity.rl_SubmittedReferrals) || isVisible(SkyRewardsActivity.rl_ViewMore2)) {
            setVisible(SkyRewardsActivity.rl_SubmittedReferrals, false);
            setVisible(SkyRewardsActivity.rl_ViewMore2, false);
            handle_skyrewards("BUYER");
            return true;
        }
        if (isVisible(SkyRewardsActivity.rl_BuyerContent) || isVisible(SkyRewardsActivity.rl_LoyaltyContentOverhaul)
                || isVisible(SkyRewardsActivity.rl_LoyaltyContent)) {
            setVisible(SkyRewardsActivity.rl_BuyerContent, false);
            setVisible(SkyRewardsActivity.rl_LoyaltyContentOverhaul, false);
            setVisible(SkyRewardsActivity.rl_LoyaltyContent, false);
            setVisible(SkyRewardsActivity.ll_ButtonContent, false);
            setVisible(SkyRewardsActivity.rl_MainPage, true);
            str_SkyRewardsPage = "";
            tv_Title.setText("SkyRewards");
            return true;
        }
        // Nothing left to close, so onBackPressed goes on to the quit dialog.
        return false;
    }

    /**
     * Back closes the side menu, steps back inside SkyRewards and its sub-pages, and otherwise
     * asks before quitting.
     */
    @Override
    public void onBackPressed() {
        // An open side menu takes the back press before any page does.
        if (menu != null && menu.isMenuShowing()) {
            menu.showContent();
            return;
        }

        // The page now in the container decides how back behaves.
        Fragment current = fragmentManager.findFragmentById(R.id.fragmentNew);
        if (current instanceof SkyRewardsActivity) {
            if (backSkyRewards()) {
                return;
            }
        } else if (current instanceof Fragment_SubmittedReferralsDetails) {
            tv_Title.setText("View Submitted Referrals");
            mainDelegate.startFragment(MainActivity.this, Fragment_SubmittedReferralsList.class);
            return;
        } else if (current instanceof Fragment_SubmittedReferralsList || current instanceof PDFViewerFragment
                || current instanceof ReferralFragment) {
            // The list, PDF and referral form pages go back to a new SkyRewards screen on its main
            // page.
            tv_Title.setText("SkyRewards");
            startFragmentNew("skyrewards");
            return;
        }

        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(MainActivity.this);
        dialogBuilder.setTitle("Alert");
        dialogBuilder.setMessage("Are you sure you want to quit?");
        // "Yes" is the negative button and finishes the activity; "No", the positive one, only
        // closes the dialog.
        dialogBuilder.setNegativeButton("Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
                    }
                }).setPositiveButton("No", null).show();
    }

    @Override
    public void onClick(View view) {
        // Dispatch by the id of the tapped view; ids not listed, such as the loading overlay, do
        // nothing.
        switch (view.getId()) {
            case R.id.img_Menu:
                menu.toggle();
                break;
            case R.id.img_Notification:
                startActivity(new Intent(MainActivity.this, Notification_MainActivity.class));
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
            case R.id.btn_Approve:
                confirmAdHoc("Approved", "Are you sure you want to approve?");
                break;
            case R.id.btn_Reject:
                confirmAdHoc("Rejected", "Are you sure you want to reject?");
                break;
            case R.id.rl_Header:
                closeDrawer();
                startActivity(new Intent(MainActivity.this, UserDetail_Activity.class));
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
            case R.id.rl_Dashboard:
                // The stored lastActive value is cleared before the dashboard page is rebuilt.
                mainDelegate.function.updateData("lastActive", "");
                tv_Title.setText("Dashboard");
                startFragmentNew("timeline");
                closeDrawer();
                break;
            case R.id.rl_Myproperty:
                closeDrawer();
                tv_Title.setText("My Property");
                startFragmentNew("myproperty");
                break;
            case R.id.rl_Announcement:
                // Rights-gated rows change the title and page only when checkACL passes; the
                // drawer closes either way.
                if (checkACL("ANNC_MGMT")) {
                    tv_Title.setText("Announcement");
                    mainDelegate.startFragment(MainActivity.this, Announcement_Fragment.class);
                }
                closeDrawer();
                break;
            case R.id.rl_Inbox:
                if (checkACL("MSGS_MGMT")) {
                    tv_Title.setText("Inbox");
                    mainDelegate.startFragment(MainActivity.this, Inbox_Fragment.class);
                }
                closeDrawer();
                break;
            case R.id.rl_Visitor:
                // Visitors, facility booking and intercom are open only to residence units.
                if (mainDelegate.bln_isResidence) {
                    tv_Title.setText("Visitor Registration");
                    mainDelegate.startFragment(MainActivity.this, Visitor_Fragment.class);
                } else {
                    mainDelegate.alertDialog(MainActivity.this, "This feature is not available for commercial units.");
                }
                closeDrawer();
                break;
            case R.id.rl_Facility:
                if (mainDelegate.bln_isResidence) {
                    if (checkACL("FACT_MGMT")) {
                        tv_Title.setText("Facility Booking");
                        mainDelegate.startFragment(MainActivity.this, MyBooking_Fragment.class);
                    }
                } else {
                    mainDelegate.alertDialog(MainActivity.this, "This feature is not available for commercial units.");
                }
                closeDrawer();
                break;
            case R.id.rl_intercom:
                if (mainDelegate.bln_isResidence) {
                    if (checkACL("ICOM_MGMT")) {
                        startActivity(new Intent(MainActivity.this, IntercomActivity.class));
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    }
                } else {
                    mainDelegate.alertDialog(MainActivity.this, "This feature is not available for commercial units.");
                }
                closeDrawer();
                break;
            case R.id.rl_case:
                if (checkACL("CASE_MGMT")) {
                    tv_Title.setText("Case");
                    mainDelegate.startFragment(MainActivity.this, CasaFragment.class);
                }
                closeDrawer();
                break;
            case R.id.rl_Document:
                if (checkACL("DOC_MGMT")) {
                    tv_Title.setText("Document");
                    mainDelegate.startFragment(MainActivity.this, Document_Fragement.class);
                }
                closeDrawer();
                break;
            // Digital, Statement of Account, Checklist and About open without a rights check.
            case R.id.rl_Digital:
                startActivity(new Intent(MainActivity.this, Digital_Activity.class));
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                closeDrawer();
                break;
            case R.id.rl_efrom:
                if (checkACL("EFORM_SUB_MGMT")) {
                    startActivity(new Intent(MainActivity.this, Eform_Activity.class));
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
                closeDrawer();
                break;
            case R.id.rl_Phonebook:
                if (checkACL("PHONEBK_MGMT")) {
                    tv_Title.setText(getString(R.string.phonebook));
                    mainDelegate.startFragment(MainActivity.this, PhoneBook_Fragment.class);
                }
                closeDrawer();
                break;
            case R.id.rl_Forum:
                if (checkACL("FORUM_MGMT")) {
                    tv_Title.setText("Forum");
                    mainDelegate.startFragment(MainActivity.this, Forum_Fragement.class);
                }
                closeDrawer();
                break;
            case R.id.rl_Community:
                if (checkACL("EVT_ALB_MGMT")) {
                    startActivity(new Intent(MainActivity.this, eventlbumActivity.class));
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
                closeDrawer();
                break;
            case R.id.rl_Tenant:
                if (checkACL("TNCY_MGMT")) {
                    startActivity(new Intent(MainActivity.this, Tenant_Activity.class));
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
                closeDrawer();
                break;
            case R.id.rl_eResident:
                if (checkACL("OCCP_MGMT")) {
                    startActivity(new Intent(MainActivity.this, eResidentActivity.class));
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
                closeDrawer();
                break;
            case R.id.rl_soa:
                tv_Title.setText("Statement of Account");
                mainDelegate.startFragment(MainActivity.this, SOA_Fragment.class);
                closeDrawer();
                break;
            case R.id.rl_checklist:
                // Same extras as the checklist route in processNotificationStart.
                Intent intentChecklist = new Intent(MainActivity.this, ChecklistMainActivity.class);
                intentChecklist.putExtra("ID", mainDelegate.getCurrentProperty("property_id"));
                intentChecklist.putExtra("UNIT_ID", mainDelegate.getCurrentProperty("property_unit_id"));
                intentChecklist.putExtra("name", mainDelegate.getCurrentProperty("unit_number"));
                startActivity(intentChecklist);
                closeDrawer();
                break;
            case R.id.rl_About:
                startActivity(new Intent(MainActivity.this, AboutActivity.class));
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                closeDrawer();
                break;
            case R.id.rl_Signout:
                closeDrawer();
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(MainActivity.this);
                builder.setTitle("Alert");
                // Not cancelable, so the user must pick Log out or Cancel.
                builder.setCancelable(false);
                builder.setMessage("Log out now?");
                builder.setNegativeButton("Log out",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                mainDelegate.processLogout(null, MainActivity.this);
                            }
                        });
                builder.setPositiveButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).show();
                break;
            default:
                break;
        }
    }

    /**
     * "read" right on the module for the current property; without it the block message is
     * shown.
     */
    private boolean checkACL(String module) {
        // Passes when the delegate grants read on the module; otherwise the block message is shown
        // and false returned.
        if (mainDelegate.ResidentACLsChecking(MainActivity.this, module, "read")) {
            return true;
        }
        mainDelegate.alertDialog1(MainActivity.this, "Alert", getString(R.string.block), "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        return false;
    }

    /**
     * Toggles only when the menu is open, so a tap never opens a closed menu.
     */
    private void closeDrawer() {
        if (menu != null && menu.isMenuShowing()) {
            menu.toggle();
        }
    }

    /**
     * Side-menu header from MASTER_LOGIN's Data (photo, name) and the current property, then the
     * menu rows of the property the rights check uses.
     */
    private void processHeader() {
        // MASTER_LOGIN holds JSON with a Data object; when parsing fails the error is logged and
        // the header keeps its previous photo and name.
        String data = mainDelegate.function.getData("MASTER_LOGIN");
        if (!data.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                JSONObject data1 = new JSONObject(jsonObject.get("Data").toString());
                // Downloaded only for a non-empty photo value, with a placeholder image.
                if (data1.has("photo") && data1.get("photo").toString().length() > 0) {
                    mainDelegate.function.download_Image(MainActivity.this, data1.get("photo").toString(), img_user, R.drawable.img_placeholder);
                }
                if (data1.has("name")) {
                    tv_name.setText(data1.get("name").toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String strPropertyName = mainDelegate.getCurrentProperty("property_name");
        String strUnit = mainDelegate.getCurrentProperty("unit_number");
        // e.g. property "Block A" and unit "A-1" show as two lines; an empty unit shows only
        // "Block A".
        tv_email.setText(strUnit.equals("") ? strPropertyName : strPropertyName + "\n" + strUnit);
        String strPropertyID = mainDelegate.getCurrentProperty("property_id");
        try {
            // Staff sessions have no current unit: their user group's property, as in the rights check.
            if (strPropertyID.equals("")) strPropertyID = new JSONArray(mainDelegate.function.getData("USER_GROUPS")).getJSONObject(0).getString("property_id");
        } catch (Exception e) {
            e.printStackTrace();
        }
        processMenu(strPropertyID, strPropertyName);
    }

    /**
     * Shows the module rows of the SIDEMENU entry whose id is the property of the rights check:
     * a row is shown when its module is in that entry's sidemenu. Dashboard, My Property,
     * Statement of Account, About and Sign Out are always shown.
     */
    private void processMenu(String property_id, String property_name) {
        // Starts empty, so with no SIDEMENU data or no matching entry every module row is hidden.
        JSONObject obj = new JSONObject();
        String data = mainDelegate.function.getData("SIDEMENU");
        if (!data.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                if (jsonObject.has("Data")) {
                    JSONArray jsonArray = new JSONArray(jsonObject.get("Data").toString());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        // The first entry whose id matches is used and the loop stops there.
                        if (item.has("id") && item.get("id").toString().equals(property_id)) {
                            if (item.has("sidemenu")) {
                                // Only the keys of sidemenu matter, one per module code; their
                                // values are not read.
                                obj = new JSONObject(item.get("sidemenu").toString());
                            }
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        showRow(rl_Announcement, obj.has("ANNC_MGMT"));
        showRow(rl_Inbox, obj.has("MSGS_MGMT"));
        showRow(rl_Visitor, obj.has("VISIT_MGMT"));
        showRow(rl_Facility, obj.has("FACT_MGMT"));
        showRow(rl_intercom, obj.has("ICOM_MGMT"));
        showRow(rl_case, obj.has("CASE_MGMT"));
        showRow(rl_Document, obj.has("DOC_MGMT"));
        // The Digital row is tied to the FRMCNF_MGMT key.
        showRow(rl_Digital, obj.has("FRMCNF_MGMT"));
        showRow(rl_efrom, obj.has("EFORM_SUB_MGMT"));
        showRow(rl_Phonebook, obj.has("PHONEBK_MGMT"));
        showRow(rl_Forum, obj.has("FORUM_MGMT"));
        showRow(rl_Community, obj.has("EVT_ALB_MGMT"));
        showRow(rl_Tenant, obj.has("TNCY_MGMT"));
        showRow(rl_eResident, obj.has("OCCP_MGMT"));
        showRow(rl_checklist, obj.has("VP_CHKLST_SUB_MGMT"));

        showRow(rl_Dashboard, true);
        showRow(rl_Myproperty, true);
        showRow(rl_soa, true);
        showRow(rl_About, true);
        showRow(rl_Signout, true);
    }

    /**
     * Shows or removes the row; GONE also frees its space in the menu.
     */
    private void showRow(View row, boolean bln_Show) {
        row.setVisibility(bln_Show ? View.VISIBLE : View.GONE);
    }

    /**
     * Approve / reject the ad hoc visitor of the banner (mainDelegate.ADHOC_id), with the
     * VISIT_MGMT update right and a confirmation, as the visitor list does.
     */
    private void confirmAdHoc(final String strStatus, String strMessage) {
        // No pending visitor id: the banner is removed and no request is made.
        if (mainDelegate.ADHOC_id.equals("")) {
            rl_Notification_Visitor.setVisibility(View.GONE);
            return;
        }
        // Needs the Update right on VISIT_MGMT; without it the block message is shown and nothing
        // is sent.
        if (!mainDelegate.ResidentACLsChecking(MainActivity.this, "VISIT_MGMT", "Update")) {
            mainDelegate.alertDialog1(MainActivity.this, "Alert", getString(R.string.block), "OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
            return;
        }
        MaterialAlertDialogBuilder dialogs = new MaterialAlertDialogBuilder(MainActivity.this);
        dialogs.setTitle("Confirmation");
        dialogs.setCancelable(false);
        dialogs.setMessage(strMessage);
        // "Yes" sends the request when online; offline, the delegate's no-connection message is
        // shown instead.
        dialogs.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (mainDelegate.function.isConnect(MainActivity.this)) {
                    // The overlay is removed in onTaskDone, onError, or the catch in requestADHOC.
                    showLoading();
                    requestADHOC(mainDelegate.ADHOC_id, strStatus);
                } else {
                    mainDelegate.function.noConnection(MainActivity.this, 2);
                }
            }
        });
        dialogs.setPositiveButton("No", null);
        dialogs.show();
    }

    private void requestADHOC(String id, String status) {
        try {
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("api_token", mainDelegate.TOKEN);
            jsonobject.put("visitor_registration_id", id);
            jsonobject.put("approval_status", status);

            // The endpoint comes from htAppInfo under ADHOC; onTaskDone and onError compare
            // taskName with the same value to recognise this reply.
            ZRService loadService = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("ADHOC").toString(), jsonobject, this);
            loadService.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            dismissLoading();
        }
    }

    @Override
    public void onTaskDone(String taskName, String response) {
        // Replies of other tasks pass through the same parsing, but only the session-end branch
        // acts on them.
        boolean bln_ADHOC = taskName.equals(mainDelegate.function.htAppInfo.get("ADHOC").toString());
        if (bln_ADHOC) {
            // Dismissed before parsing, so the overlay goes even when the reply cannot be parsed.
            dismissLoading();
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            // A noprocess reply is ignored.
            if (jsonObject.has("noprocess")) {
                return;
            }
            if (jsonObject.has("error")) {
                if (bln_ADHOC) {
                    mainDelegate.alertDialog1(MainActivity.this, "Alert", jsonObject.get("error").toString(), "OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                }
                return;
            }
            if (!jsonObject.has("AppData")) {
                return;
            }
            JSONObject appData = new JSONObject(jsonObject.get("AppData").toString());

            // Error codes 22, 401 and 21 end the session.
            if (appData.has("error_code")) {
                String strCode = appData.get("error_code").toString();
                if (strCode.equals("22") || strCode.equals("401") || strCode.equals("21")) {
                    // The stored login is cleared before the alert; logging out waits for OK.
                    mainDelegate.function.updateData("CCP_LOGIN", "");
                    String str_Message = getMessage(appData);
                    if (str_Message.equals("")) {
                        str_Message = getString(R.string.Session_Expired);
                    }
                    mainDelegate.alertDialog1(MainActivity.this, "Alert", str_Message, "OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    mainDelegate.processLogout(null, MainActivity.this);
                                }
                            });
                    return;
                }
            }

            // Compared in lower case, so "Success" and "SUCCESS" both count.
            boolean bln_Success = appData.has("status") && appData.get("status").toString().toLowerCase().equals("success");

            if (bln_ADHOC) {
                if (bln_Success) {
                    rl_Notification_Visitor.setVisibility(View.GONE);
                    tv_Content.setText("");
                    mainDelegate.ADHOC_id = "";
                    // The visitor list reloads when it is next shown.
                    mainDelegate.bln_Visitor = true;
                    String str_Message = getMessage(appData);
                    mainDelegate.alertDialog(MainActivity.this, str_Message.equals("") ? "Success" : str_Message);
                } else {
                    String str_Message = getMessage(appData);
                    // The message is lower-cased and stripped of spaces before the comparison, so
                    // Invalid_Token must be stored in that form to match.
                    if (str_Message.toLowerCase().replaceAll(" ", "").equals(getString(R.string.Invalid_Token))) {
                        mainDelegate.function.updateData("CCP_LOGIN", "");
                        mainDelegate.alertDialog1(MainActivity.this, "Alert", "Session has expired. Please Re-Log In", "OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        mainDelegate.processLogout(null, MainActivity.this);
                                    }
                                });
                    } else {
                        mainDelegate.alertDialog(MainActivity.this, str_Message);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First entry of AppData.message (an array), "" when there is none.
     */
    private String getMessage(JSONObject appData) {
        // e.g. message ["Saved", "x"] gives "Saved"; a message that is not an array fails to parse
        // and gives "".
        try {
            if (appData.has("message")) {
                JSONArray ja_mess = new JSONArray(appData.get("message").toString());
                if (ja_mess.length() > 0) {
                    return ja_mess.get(0).toString();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void onError(String taskName, String response) {
        // Only failures of the ad hoc request are shown: response "500" gives CONNECTION_ERROR3,
        // anything else CONNECTION_ERROR1.
        if (taskName.equals(mainDelegate.function.htAppInfo.get("ADHOC").toString())) {
            dismissLoading();
            if (response.equals("500")) {
                mainDelegate.alertDialog(MainActivity.this, getString(R.string.CONNECTION_ERROR3));
            } else {
                mainDelegate.alertDialog(MainActivity.this, getString(R.string.CONNECTION_ERROR1));
            }
        }
    }

    private void showLoading() {
        // Called from the dialog's click handler on the UI thread, so the view is changed
        // directly.
        if (rl_Loading.getVisibility() == View.GONE) {
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    private void dismissLoading() {
        // Posted to the UI thread, so it works from whichever thread a callback runs on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rl_Loading.getVisibility() == View.VISIBLE) {
                    rl_Loading.setVisibility(View.GONE);
                }
            }
        });
    }
}
