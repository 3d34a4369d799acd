package com.galvitia.c2c.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvitia.c2c.BuildConfig;
import com.galvitia.c2c.Database.MySQLiteHelper;
import com.galvitia.c2c.LoginActivity;
import com.galvitia.c2c.MainActivity;
import com.galvitia.c2c.R;
import com.galvitia.c2c.Webview.Webview_Activity;
import com.galvitia.c2c.api.ZRService;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * The application object. Every screen casts getApplication() to this class and keeps the shared
 * session state here (API base URL, api token, current property, refresh flags) together with
 * the helpers the screens have in common.
 *
 * The constructor has no side effects (utils/NetworkPost.java builds throw-away instances just to
 * reach the static function field); everything is set up in onCreate.
 */
public class AppDelegate extends Application {
    private static final String TAG = "APPDELEGATE_ZR";

    // SharedPreferences file used by Function.getData / updateData
    public static final String PREFS_NAME = "C2C";

    // Builds and the APP value / default server they pair with (see LoginActivity's switcher)
    private static final String PKG_COMMUDESK = "com.galvitia.commudesk";
    private static final String PKG_PUTERICOVE = "com.galvitia.putericove";
    private static final String PKG_PUTERICOVE_TEST = "com.galvitia.putericovetest";
    private static final String PKG_SKYWORLD = "com.galvitia.skyworld";
    private static final String PKG_SKYWORLD_TEST = "com.galvitia.skyworldconnectstest";

    // Preferences that outlive a session (device id, push token, chosen server, update checks)
    private static final Set<String> KEEP_PREFS = new HashSet<String>(Arrays.asList(
            "IMEI", "MY_PT_TOKEN", "CURRENT_LINK", "FORCEUPDATE", "OptionalDate",
            "NEXT_VERSION_CHECKING_DATE", "APP_CONFIG"));

    // checkLastUpdateData reports data as due after this many milliseconds
    private static final long LAST_UPDATE_INTERVAL = 5 * 60 * 1000L;

    // Longest side of a camera picture decoded by handleImage
    private static final int MAX_IMAGE_SIZE = 1600;

    private static Typeface tf_Regular, tf_Semibold, tf_Bold;

    /**
     * Static so that new AppDelegate().function reaches the instance made in onCreate.
     */
    public static Function function;

    public MySQLiteHelper dbw;
    public NetworkPost networkPost = new NetworkPost();
    public SlidingMenu menu;
    public Activity activity;

    // Session
    public String APP = "";
    public String LINK = "";
    public String TOKEN = "";
    public String NAME = "";
    public String EMAIL = "";
    public String occupant_role = "";
    public String analyticsPropertyName = "";
    public JSONArray MYPROPERTY = new JSONArray();

    // Build / feature switches
    public boolean bln_IC_LOGIN = false;
    public boolean bln_Pagination = true;
    public boolean SKYWORLD_DEV_FEATURE = false;
    public boolean Enable_Notification = true;
    public boolean FORCEUPDATE = false;
    public boolean popUpdate = true;
    public int int_limit = 10;
    public int minuts = 30;

    // Current unit
    public boolean bln_isOnwer = false;
    public boolean is_tenanted = false;
    public boolean bln_isResidence = false;

    // Hand-over values between screens
    public boolean bln_fromBanner = false;
    public String str_fromBanner_value = "";
    public String notification_start = "";
    public String notification_title = "";
    public String ADHOC_id = "";
    public String strDefect_Msg = "";
    public String str_SubmittedReferralsObj = "";
    public String str_DocumentFileURL = "";

    // State / refresh flags
    public boolean bln_dunkill = false;
    public boolean bln_BANNER_API = false;
    public boolean bln_Booking = false;
    public boolean bln_CompossInbox = false;
    public boolean bln_Visitor = false;
    public boolean bln_AddProperty = false;
    public boolean bln_caseRefresh = false;
    public boolean bln_Fav = false;
    public boolean bln_Case = false;
    public boolean bln_Tenant = false;
    public boolean bln_finish = false;
    public boolean bln_SubmitDefect = false;
    public boolean bln_ReloadMenu = false;
    public boolean bln_ChangePhoto = false;
    public boolean CLEAR_NOTIFICATION = false;
    public boolean Refresh_Digital = false;
    public boolean Refresh_Inbox = false;
    public boolean Refresh_Announcement = false;
    public boolean Refresh_eResident = false;
    public boolean Refresh_Document = false;
    public boolean Refresh_Booking = false;
    public boolean Refresh_Tenant = false;
    public boolean Refresh_Timeline = false;
    public boolean Refresh__Visitor = false;

    // First-load flags: true = fetch from the server the next time the screen shows
    public boolean load_Case_listing = true;
    public boolean load_Banner = true;
    public boolean load_Inbox_listing = true;
    public boolean load_SOA_Summary = true;
    public boolean load_SkyRewards = true;
    public boolean load_SkyChat = true;
    public boolean load_SOA_Details = true;
    public boolean load_eForm_listing = true;
    public boolean load_Documents_listing = true;
    public boolean load_Facility_listing = true;
    public boolean load_Useful_Contacts = true;
    public boolean load_Intercom = true;
    public boolean load_SkyProperties_listing = true;
    public boolean load_Case_details = true;
    public boolean load_Access_Item_Transactions = true;
    public boolean load_Visitor_listing = true;
    public boolean load_Profile = true;
    public boolean load_eResident_listing = true;
    public boolean load_Handover_Checklist = true;
    public boolean load_VP_Appointment = true;
    public boolean load_Submitted_Referrals = true;
    public boolean load_SkyRewards_Family_Members = true;
    public boolean load_SkyRewards_Buyer = true;
    public boolean load_SkyRewards_LoyaltyRebate = true;

    public AppDelegate() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        function = new Function(this, PREFS_NAME, BuildConfig.DEBUG);
        function.initInfomation();

        String strBuild = getBuildPackage();
        if (strBuild.equals(PKG_COMMUDESK) || strBuild.equals(PKG_PUTERICOVE) || strBuild.equals(PKG_PUTERICOVE_TEST)) {
            APP = "COMMUDESK";
            bln_IC_LOGIN = false;
        } else {
            APP = "SKYWORLD";
            bln_IC_LOGIN = true;
        }
        bln_Pagination = true;

        LINK = getData("CURRENT_LINK");
        if (LINK.equals("")) {
            LINK = getDefaultLink(strBuild);
        }

        try {
            dbw = new MySQLiteHelper(this);
        } catch (Exception e) {
            Log.e(TAG, "database: " + e);
        }

        restoreSession();

        // A staff login (refused, or signed out) leaves LINK on the admin root LoginActivity
        // switched to; the next login screen with no session in force uses the residents' root.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity created, Bundle bundle) {
                if (created instanceof LoginActivity && !getData("CCP_LOGIN").equals("982") && LINK.contains("admin_api")) {
                    LINK = getDefaultLink(getBuildPackage());
                    function.updateData("CURRENT_LINK", LINK);
                }
            }

            @Override
            public void onActivityStarted(Activity started) {
            }

            @Override
            public void onActivityResumed(Activity resumed) {
            }

            @Override
            public void onActivityPaused(Activity paused) {
            }

            @Override
            public void onActivityStopped(Activity stopped) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity saved, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity destroyed) {
            }
        });
    }

    /**
     * The package the build is for. Builds with a package name of their own (commudesk,
     * putericove, skyworld and their test builds) use it; any other name falls back to the
     * application id the app was built with.
     */
    private String getBuildPackage() {
        String strPackage = getPackageName();
        if (strPackage == null) {
            strPackage = "";
        }
        if (strPackage.equals(PKG_COMMUDESK) || strPackage.equals(PKG_PUTERICOVE) || strPackage.equals(PKG_PUTERICOVE_TEST)
                || strPackage.equals(PKG_SKYWORLD) || strPackage.equals(PKG_SKYWORLD_TEST)) {
            return strPackage;
        }
        return BuildConfig.APPLICATION_ID;
    }

    /**
     * First entry of LoginActivity's server switcher for the build: putericove url3, commudesk
     * url4, skyworld url5.
     */
    private String getDefaultLink(String strBuild) {
        if (strBuild.equals(PKG_PUTERICOVE) || strBuild.equals(PKG_PUTERICOVE_TEST)) {
            return getAppInfo("url3");
        } else if (strBuild.equals(PKG_COMMUDESK)) {
            return getAppInfo("url4");
        }
        return getAppInfo("url5");
    }

    private String getAppInfo(String strKey) {
        if (function == null || function.htAppInfo == null || strKey == null) {
            return "";
        }
        Object value = function.htAppInfo.get(strKey);
        return value == null ? "" : value.toString();
    }

    // >>>>>>>>>>>>>>>>>>>>>>>>> SESSION <<<<<<<<<<<<<<<<<<<<<<<<<

    public String getData(String key) {
        if (function == null) {
            return "";
        }
        return function.getData(key);
    }

    public String getToken() {
        return getData("CCP_TOKEN");
    }

    /**
     * Forgets the api token, in memory and stored, and the logged-in mark.
     */
    public void clearToken() {
        TOKEN = "";
        removePrefs("CCP_TOKEN", "CCP_LOGIN");
    }

    /**
     * Removes what the session stored on the device: every preference except the ones in
     * KEEP_PREFS (so also CCP_LOGIN, CCP_TOKEN, the user, the properties and all cached lists and
     * drafts), the saved defect images, the downloaded documents and camera pictures, and resets
     * the in-memory state of the session. TOKEN itself is left for clearToken, so that
     * LoginActivity can still send LOGOUT with it.
     */
    public void deleteCache() {
        try {
            SharedPreferences spsp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = spsp.edit();
            for (String key : spsp.getAll().keySet()) {
                if (!KEEP_PREFS.contains(key)) {
                    editor.remove(key);
                }
            }
            editor.commit();
        } catch (Exception e) {
            Log.e(TAG, "deleteCache prefs: " + e);
        }

        try {
            if (dbw != null) {
                dbw.deleteAll(MySQLiteHelper.db_Img);
            }
        } catch (Exception e) {
            Log.e(TAG, "deleteCache images: " + e);
        }

        deleteFilesIn(getCacheDir());
        deleteFilesIn(getExternalCacheDir());
        deleteFilesIn(getExternalFilesDir(null));
        deleteFilesIn(getExternalFilesDir(Environment.DIRECTORY_PICTURES));

        NAME = "";
        EMAIL = "";
        occupant_role = "";
        analyticsPropertyName = "";
        MYPROPERTY = new JSONArray();
        bln_isOnwer = false;
        is_tenanted = false;
        bln_isResidence = false;
        bln_fromBanner = false;
        str_fromBanner_value = "";
        notification_start = "";
        notification_title = "";
        ADHOC_id = "";
        bln_BANNER_API = false;
        resetLoadFlags();
    }

    /**
     * Ends the session on this device and returns to the login screen. The server LOGOUT is left to
     * LoginActivity: it gets DATA = "LOGOUT" and sends LOGOUT with TOKEN when online, or calls
     * clearToken when offline. ANALYTICS = "LOGOUT" stops its "Initial" log event.
     */
    public void processLogout(ProgressDialog pDialog, Activity mActivity) {
        try {
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
        } catch (Exception e) {
            Log.e(TAG, "processLogout dialog: " + e);
        }

        sendFirebaseLogEvent("Logout", "");
        deleteCache();

        Context context = mActivity != null ? mActivity : this;
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("DATA", "LOGOUT");
        intent.putExtra("ANALYTICS", "LOGOUT");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);

        if (mActivity != null) {
            mActivity.finish();
        }
    }

    /**
     * Called by LoginActivity when it opens the main screen. Nothing needs to run in the background;
     * it only makes sure the session held in memory matches what is stored (after a restart the
     * "already logged in" path sets only TOKEN and NAME) and that the image database is open.
     */
    public void startBackground() {
        if (dbw == null) {
            try {
                dbw = new MySQLiteHelper(this);
            } catch (Exception e) {
                Log.e(TAG, "database: " + e);
            }
        }
        restoreSession();
    }

    private void restoreSession() {
        if (TOKEN.equals("")) {
            TOKEN = getToken();
        }
        if (NAME.equals("")) {
            NAME = getData("CCP_NAME");
        }
        if (EMAIL.equals("")) {
            EMAIL = getData("CCP_EMAIL");
        }
        restoreCurrentProperty();
    }

    /**
     * Reloads MYPROPERTY and the unit flags from CURRENT_PROPERTY, the same way LoginActivity sets
     * them after MY_PROPERTY.
     */
    private void restoreCurrentProperty() {
        String strProperty = getData("CURRENT_PROPERTY");
        if (strProperty.equals("")) {
            return;
        }
        try {
            JSONArray jsonArray = new JSONArray(strProperty);
            if (jsonArray.length() == 0) {
                return;
            }
            MYPROPERTY = jsonArray;
            JSONObject data0 = jsonArray.getJSONObject(0);

            if (data0.has("occupant_role")) {
                bln_isOnwer = data0.getString("occupant_role").toLowerCase().equals("owner");
                occupant_role = data0.getString("occupant_role").toLowerCase();
            }
            if (data0.has("is_tenanted")) {
                is_tenanted = data0.getString("is_tenanted").toLowerCase().equals("true");
            }
            if (data0.has("property_unit_layout_category")) {
                bln_isResidence = data0.getString("property_unit_layout_category").toLowerCase().equals("residence");
            }
            if (data0.has("property_name")) {
                analyticsPropertyName = data0.getString("property_name");
            }
        } catch (Exception e) {
            Log.e(TAG, "CURRENT_PROPERTY: " + e);
        }
    }

    /**
     * UserDetail_Activity calls this after it has put the chosen unit into MYPROPERTY and
     * CURRENT_PROPERTY (from its worker thread). The unit flags are taken from the stored unit
     * and every screen is made to fetch its data again for the new unit.
     */
    public void switchPropertyUnit() {
        restoreCurrentProperty();
        resetLoadFlags();

        Refresh_Timeline = true;
        Refresh__Visitor = true;
        Refresh_Inbox = true;
        Refresh_Booking = true;
        Refresh_Document = true;
        Refresh_Digital = true;
        Refresh_Tenant = true;
        Refresh_Announcement = true;
        Refresh_eResident = true;
        bln_ReloadMenu = true;
        bln_caseRefresh = true;

        bln_fromBanner = false;
        str_fromBanner_value = "";
        bln_BANNER_API = false;
    }

    private void resetLoadFlags() {
        load_Case_listing = true;
        load_Banner = true;
        load_Inbox_listing = true;
        load_SOA_Summary = true;
        load_SkyRewards = true;
        load_SkyChat = true;
        load_SOA_Details = true;
        load_eForm_listing = true;
        load_Documents_listing = true;
        load_Facility_listing = true;
        load_Useful_Contacts = true;
        load_Intercom = true;
        load_SkyProperties_listing = true;
        load_Case_details = true;
        load_Access_Item_Transactions = true;
        load_Visitor_listing = true;
        load_Profile = true;
        load_eResident_listing = true;
        load_Handover_Checklist = true;
        load_VP_Appointment = true;
        load_Submitted_Referrals = true;
        load_SkyRewards_Family_Members = true;
        load_SkyRewards_Buyer = true;
        load_SkyRewards_LoyaltyRebate = true;
    }

    private void removePrefs(String... keys) {
        try {
            SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
            for (String key : keys) {
                editor.remove(key);
            }
            editor.commit();
        } catch (Exception e) {
            Log.e(TAG, "removePrefs: " + e);
        }
    }

    private void deleteFilesIn(File folder) {
        if (folder == null || !folder.isDirectory()) {
            return;
        }
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                file.delete();
            }
        }
    }

    /**
     * True when saveLastUpdateData has not been called for this screen within the last
     * LAST_UPDATE_INTERVAL, i.e. its data should be fetched again.
     */
    public boolean checkLastUpdateData(Activity mActivity) {
        String strLast = getData(getLastUpdateKey(mActivity));
        if (strLast.equals("")) {
            return true;
        }
        try {
            long lastUpdate = Long.parseLong(strLast);
            long now = System.currentTimeMillis();
            return now < lastUpdate || now - lastUpdate >= LAST_UPDATE_INTERVAL;
        } catch (Exception e) {
            return true;
        }
    }

    public void saveLastUpdateData(Activity mActivity) {
        if (function != null) {
            function.updateData(getLastUpdateKey(mActivity), String.valueOf(System.currentTimeMillis()));
        }
    }

    private String getLastUpdateKey(Activity mActivity) {
        return "LAST_UPDATE_DATA_" + (mActivity != null ? mActivity.getClass().getSimpleName() : "");
    }

    // >>>>>>>>>>>>>>>>>>>>>>>>> CURRENT PROPERTY <<<<<<<<<<<<<<<<<<<<<<<<<

    /**
     * Value of key in the current unit (element 0 of the CURRENT_PROPERTY array), "" when absent.
     */
    public String getCurrentProperty(String key) {
        JSONObject property = getCurrentPropertyObject();
        if (property == null || key == null || !property.has(key) || property.isNull(key)) {
            return "";
        }
        try {
            return property.get(key).toString();
        } catch (Exception e) {
            return "";
        }
    }

    private JSONObject getCurrentPropertyObject() {
        String strProperty = getData("CURRENT_PROPERTY");
        if (strProperty.equals("")) {
            return null;
        }
        try {
            JSONArray jsonArray = new JSONArray(strProperty);
            if (jsonArray.length() > 0) {
                return jsonArray.getJSONObject(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "CURRENT_PROPERTY: " + e);
        }
        return null;
    }

    public String getMyUnitID() {
        return getCurrentProperty("property_unit_id");
    }

    public String getMyPropertyID() {
        return getCurrentProperty("property_id");
    }

    // >>>>>>>>>>>>>>>>>>>>>>>>> ACCESS RIGHTS <<<<<<<<<<<<<<<<<<<<<<<<<

    /*
     * Access rights come from the SIDEMENU reply, which LoginActivity stores whole in pref
     * "SIDEMENU". Shape (contract with the backend):
     *   {"AppData": {...},
     *    "Data": [ {"id": <property_id>, "name": <property_name>,
     *               "sidemenu": {"<MODULE_CODE>": ["read", "create", "update", "delete", "show",
     *                                               "call", "remove ownership", ...], ...}}, ...]}
     * MODULE_CODE is e.g. CASE_MGMT, VISIT_MGMT, MSGS_MGMT, FACT_MGMT, PROP_UNT_MGMT. A module
     * that is missing, or an action not in its list, is not allowed. Actions are compared without
     * regard to case ("Read" = "read").
     *
     * The check itself shows nothing: every caller shows its own message (R.string.block or
     * another text) or silently hides the feature when it returns false.
     */
    public boolean ResidentACLsChecking(Activity mActivity, String module, String action) {
        String strPropertyID = getCurrentProperty("property_id");
        if (strPropertyID.equals("")) {
            // Staff sessions have no current unit: the rights are those of their user group's property.
            try {
                strPropertyID = new JSONArray(getData("USER_GROUPS")).getJSONObject(0).getString("property_id");
            } catch (Exception e) {
                strPropertyID = "";
            }
        }
        return hasACL(strPropertyID, module, action);
    }

    /**
     * bln_OwnerAllowed: owners of the current unit are let through without consulting the list.
     */
    public boolean ResidentACLsChecking(Activity mActivity, String module, String action, boolean bln_OwnerAllowed) {
        return ResidentACLsChecking(mActivity, module, action, bln_OwnerAllowed,
                getCurrentProperty("occupant_role").toLowerCase().equals("owner"), getCurrentPropertyObject());
    }

    /**
     * For a unit other than the current one (MyProperty_Fragement's list): the rights of the
     * unit's own property are checked. bln_OwnerAllowed with bln_Owner lets owners of that unit
     * through without consulting the list.
     */
    public boolean ResidentACLsChecking(Activity mActivity, String module, String action, boolean bln_OwnerAllowed,
                                        boolean bln_Owner, JSONObject unit) {
        if (bln_OwnerAllowed && bln_Owner) {
            return true;
        }
        String strPropertyID = "";
        if (unit != null && unit.has("property_id") && !unit.isNull("property_id")) {
            strPropertyID = unit.optString("property_id", "");
        }
        if (strPropertyID.equals("")) {
            strPropertyID = getCurrentProperty("property_id");
        }
        return hasACL(strPropertyID, module, action);
    }

    private boolean hasACL(String strPropertyID, String module, String action) {
        if (strPropertyID == null || strPropertyID.equals("") || module == null || action == null) {
            Log.d(TAG, "ACL " + module + "/" + action + ": no property");
            return false;
        }
        String strMenu = getData("SIDEMENU");
        if (strMenu.equals("")) {
            Log.d(TAG, "ACL " + module + "/" + action + ": no SIDEMENU");
            return false;
        }
        try {
            JSONObject jsonMenu = new JSONObject(strMenu);
            JSONArray jsonData = jsonMenu.optJSONArray("Data");
            if (jsonData == null) {
                return false;
            }
            for (int i = 0; i < jsonData.length(); i++) {
                JSONObject item = jsonData.optJSONObject(i);
                if (item == null || !item.has("id") || !item.get("id").toString().equals(strPropertyID)) {
                    continue;
                }
                JSONObject sidemenu = item.optJSONObject("sidemenu");
                if (sidemenu == null) {
                    return false;
                }
                JSONArray actions = null;
                Iterator<String> keys = sidemenu.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key.equalsIgnoreCase(module)) {
                        actions = sidemenu.optJSONArray(key);
                        break;
                    }
                }
                if (actions == null) {
                    return false;
                }
                String strAction = action.trim();
                for (int j = 0; j < actions.length(); j++) {
                    if (actions.optString(j, "").trim().equalsIgnoreCase(strAction)) {
                        return true;
                    }
                }
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "SIDEMENU: " + e);
        }
        return false;
    }

    // >>>>>>>>>>>>>>>>>>>>>>>>> BACKGROUND REQUESTS <<<<<<<<<<<<<<<<<<<<<<<<<

    /**
     * Refreshes the notification counts (NOTIFI) without any screen: the reply updates prefs
     * NOTIFI, bell_badgeCount and NOTIFI_totalCount; failures are only logged. The request is built
     * like LoginActivity's from the current unit.
     */
    public void checkNotification_Ignore(final String strAction, final int limit, final int offset) {
        if (TOKEN.equals("")) {
            return;
        }
        final JSONObject data = getCurrentPropertyObject();
        if (data == null) {
            return;
        }
        try {
            final JSONObject object = new JSONObject();
            object.put("api_token", TOKEN);
            object.put("action", strAction);
            object.put("limit", limit);
            object.put("offset", offset);
            object.put("property_id", data.getString("property_id"));
            object.put("property_unit_id", data.getString("property_unit_id"));
            object.put("tenant_property_id", "0");
            if (data.has("tenant_property_id")) {
                object.put("tenant_property_id", data.getString("tenant_property_id"));
            }
            object.put("occupant_unit_id", "0");
            if (data.has("occupant_unit_id")) {
                object.put("occupant_unit_id", data.getString("occupant_unit_id"));
            }
            object.put("occupant_role", data.has("occupant_role") ? data.getString("occupant_role") : occupant_role);

            sendInBackground("NOTIFI", object, new ZRService.OnTaskDoneListener() {
                @Override
                public void onTaskDone(String taskName, String response) {
                    try {
                        JSONObject dataJson = new JSONObject(response);
                        if (!dataJson.has("AppData") || !dataJson.has("Data")) {
                            return;
                        }
                        JSONObject obj = dataJson.getJSONObject("AppData");
                        if (obj.has("status") && obj.get("status").toString().toLowerCase().equals("success")) {
                            function.updateData("NOTIFI", dataJson.get("Data").toString());
                            function.updateData("bell_badgeCount", dataJson.getJSONObject("Data").getString("badgeCount"));
                            function.updateData("NOTIFI_totalCount", dataJson.getJSONObject("Data").get("totalCount").toString());
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "NOTIFI: " + e);
                    }
                }

                @Override
                public void onError(String taskName, String error) {
                    Log.d(TAG, "NOTIFI error: " + error);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "NOTIFI request: " + e);
        }
    }

    /**
     * Tells the server that item id of module (e.g. ANNC_MGMT) has been read. No reply is needed.
     */
    public void UPDATE_READ_STATE(String module, String id) {
        if (TOKEN.equals("")) {
            return;
        }
        try {
            JSONObject object = new JSONObject();
            object.put("api_token", TOKEN);
            object.put("module", module);
            object.put("id", id);
            sendInBackground("UPDATE_READ_STATE", object, null);
        } catch (Exception e) {
            Log.e(TAG, "UPDATE_READ_STATE: " + e);
        }
    }

    /**
     * Rejects an incoming intercom call. No reply is needed.
     */
    public void requestINTECOM_REJECT_CALL(String property_id, String session_id) {
        if (TOKEN.equals("")) {
            return;
        }
        try {
            JSONObject object = new JSONObject();
            object.put("api_token", TOKEN);
            object.put("property_id", property_id);
            object.put("session_id", session_id);
            sendInBackground("INTECOM_REJECT_CALL", object, null);
        } catch (Exception e) {
            Log.e(TAG, "INTECOM_REJECT_CALL: " + e);
        }
    }

    /**
     * Sends one request to the handler named by htAppInfo key strKey. It is started on the main
     * thread (some callers are on worker threads); listener null = reply only logged.
     */
    private void sendInBackground(final String strKey, final JSONObject data, final ZRService.OnTaskDoneListener listener) {
        final String strHandler = getAppInfo(strKey);
        if (strHandler.equals("") || LINK.equals("")) {
            Log.d(TAG, strKey + ": no handler or server");
            return;
        }
        final ZRService.OnTaskDoneListener taskListener = listener != null ? listener : new ZRService.OnTaskDoneListener() {
            @Override
            public void onTaskDone(String taskName, String response) {
                Log.d(TAG, taskName + ": " + response);
            }

            @Override
            public void onError(String taskName, String error) {
                Log.d(TAG, taskName + " error: " + error);
            }
        };
        Runnable send = new Runnable() {
            @Override
            public void run() {
                try {
                    ZRService request = new ZRService(true, LINK, strHandler, data, taskListener);
                    request.execute();
                } catch (Exception e) {
                    Log.e(TAG, strKey + ": " + e);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            send.run();
        } else {
            new Handler(Looper.getMainLooper()).post(send);
        }
    }

    // >>>>>>>>>>>>>>>>>>>>>>>>> SCREENS <<<<<<<<<<<<<<<<<<<<<<<<<

    /**
     * Shows a new instance of cls in MainActivity's content area (R.id.fragmentNew) and keeps
     * MainActivity.fragment / fragmentManager pointing at it.
     */
    public void startFragment(Activity mActivity, Class<? extends Fragment> cls) {
        if (!(mActivity instanceof FragmentActivity) || cls == null) {
            return;
        }
        try {
            Fragment fragment = cls.newInstance();
            FragmentManager fragmentManager = ((FragmentActivity) mActivity).getSupportFragmentManager();
            MainActivity.fragment = fragment;
            MainActivity.fragmentManager = fragmentManager;
            fragmentManager.beginTransaction().replace(R.id.fragmentNew, fragment).commit();
        } catch (Exception e) {
            Log.e(TAG, "startFragment: " + e);
        }
    }

    /**
     * Opens a file saved in getExternalFilesDir(null) (e.g. "invoice.pdf") in Webview_Activity. A
     * PDF is shown inside it ("File" = the name, nothing appended); any other type is handed by it
     * to an outside viewer ("File" = the full path). May be called from a download thread.
     */
    public void openNewPDF(final Activity mActivity, final String strFileName) {
        if (mActivity == null || strFileName == null || strFileName.equals("")) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String strMime = "application/pdf";
                    int dot = strFileName.lastIndexOf('.');
                    if (dot >= 0 && dot < strFileName.length() - 1) {
                        String strType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(strFileName.substring(dot + 1).toLowerCase());
                        if (strType != null) {
                            strMime = strType;
                        }
                    }

                    Intent intent = new Intent(mActivity, Webview_Activity.class);
                    intent.putExtra("TITLE", strFileName);
                    intent.putExtra("file_extension", "");
                    intent.putExtra("file_mime_type", strMime);
                    if (strMime.equals("application/pdf")) {
                        intent.putExtra("File", strFileName);
                    } else {
                        File folder = mActivity.getExternalFilesDir(null);
                        intent.putExtra("File", folder != null ? new File(folder, strFileName).getAbsolutePath() : strFileName);
                    }
                    mActivity.startActivity(intent);
                } catch (Exception e) {
                    Log.e(TAG, "openNewPDF: " + e);
                }
            }
        });
    }

    public void callPhone(Activity mActivity, String strPhone) {
        function.callPhone(mActivity, strPhone);
    }

    // >>>>>>>>>>>>>>>>>>>>>>>>> DIALOGS <<<<<<<<<<<<<<<<<<<<<<<<<

    public void alertDialog(Activity mActivity, String strMessage) {
        function.alertDialog(mActivity, strMessage);
    }

    public void alertDialog1(Activity mActivity, String strTitle, String strMessage,
                             String strOK, DialogInterface.OnClickListener listenerOK) {
        function.alertDialog1(mActivity, strTitle, strMessage, strOK, listenerOK);
    }

    public void alertDialog2(Activity mActivity, String strTitle, String strMessage,
                             String strOK, DialogInterface.OnClickListener listenerOK,
                             String strCancel, DialogInterface.OnClickListener listenerCancel) {
        function.alertDialog2(mActivity, strTitle, strMessage, strOK, listenerOK, strCancel, listenerCancel);
    }

    // >>>>>>>>>>>>>>>>>>>>>>>>> DEVICE <<<<<<<<<<<<<<<<<<<<<<<<<

    public boolean getStorage_Permission() {
        if (function != null) {
            return function.getStoragePermission(this);
        }
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Stock Android has no launcher badge API, so the count is only kept (pref APP_BADGE_COUNT).
     */
    public void setBadgeCount(Context context, int count, int iconRes) {
        if (count < 0) {
            count = 0;
        }
        if (function != null) {
            function.updateData("APP_BADGE_COUNT", String.valueOf(count));
        }
        Log.d(TAG, "badge count: " + count);
    }

    // No analytics service is available: events are written to the log.
    public void sendAnalyticsTraker(Activity mActivity, String strScreen) {
        Log.d("ANALYTICS", "screen: " + strScreen
                + (mActivity != null ? " (" + mActivity.getClass().getSimpleName() + ")" : ""));
    }

    public void sendFirebaseLogEvent(String strScreen, String strAction) {
        Log.d("ANALYTICS", "event: " + strScreen + (strAction == null || strAction.equals("") ? "" : " / " + strAction)
                + (analyticsPropertyName.equals("") ? "" : " [" + analyticsPropertyName + "]"));
    }

    // >>>>>>>>>>>>>>>>>>>>>>>>> FONTS <<<<<<<<<<<<<<<<<<<<<<<<<

    public Typeface getRegular() {
        if (tf_Regular == null) {
            tf_Regular = Typeface.create("sans-serif", Typeface.NORMAL);
        }
        return tf_Regular;
    }

    public Typeface getSemibold() {
        if (tf_Semibold == null) {
            tf_Semibold = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        }
        return tf_Semibold;
    }

    public Typeface getBold() {
        if (tf_Bold == null) {
            tf_Bold = Typeface.create("sans-serif", Typeface.BOLD);
        }
        return tf_Bold;
    }

    // >>>>>>>>>>>>>>>>>>>>>>>>> VALUES <<<<<<<<<<<<<<<<<<<<<<<<<

    /**
     * True when strEmail is NOT a valid email address (callers test isEmail(x) for the error).
     */
    public boolean isEmail(String strEmail) {
        if (strEmail == null) {
            return true;
        }
        String strValue = strEmail.trim();
        return !(function.isValidEmail(strValue) && Patterns.EMAIL_ADDRESS.matcher(strValue).matches());
    }

    /**
     * True when strValue is made of digits only (e.g. one part of "xxxxxx-xx-xxxx").
     */
    public boolean isNumber(String strValue) {
        return strValue != null && strValue.length() > 0 && TextUtils.isDigitsOnly(strValue);
    }

    public int getRandom(int min, int max) {
        return function.getRandom(min, max);
    }

    /**
     * Month number of a month name or abbreviation: "Jan" gives "01", "Dec" gives "12"; "" when
     * not a month.
     */
    public String getMonth(String strMonth) {
        if (strMonth == null || strMonth.trim().equals("")) {
            return "";
        }
        String strValue = strMonth.trim();
        String[] patterns = {"MMM", "MMMM", "MM", "M"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
                sdf.setLenient(false);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(sdf.parse(strValue));
                return String.format(Locale.ENGLISH, "%02d", calendar.get(Calendar.MONTH) + 1);
            } catch (Exception e) {
            }
        }
        return "";
    }

    public long convert_DatetoMillis(String strPattern, String strDate) {
        return function.convert_DatetoMillis(strPattern, strDate);
    }

    // >>>>>>>>>>>>>>>>>>>>>>>>> IMAGES <<<<<<<<<<<<<<<<<<<<<<<<<

    /**
     * Loads the picture the camera wrote to strFolderPath/strFileName, scaled down to at most
     * MAX_IMAGE_SIZE on its longer side and turned upright from its EXIF orientation, shows it in
     * mImageView (when given) and returns it; null when the file cannot be read.
     */
    public Bitmap handleImage(String strFolderPath, String strFileName, ImageView mImageView) {
        if (strFolderPath == null || strFileName == null || strFolderPath.equals("") || strFileName.equals("")) {
            return null;
        }
        try {
            File file = new File(strFolderPath, strFileName);
            if (!file.exists()) {
                return null;
            }
            String strPath = file.getAbsolutePath();

            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(strPath, bounds);

            int sample = 1;
            int longest = Math.max(bounds.outWidth, bounds.outHeight);
            while (longest / sample > MAX_IMAGE_SIZE) {
                sample *= 2;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeFile(strPath, options);
            if (bitmap == null) {
                return null;
            }

            bitmap = rotateImage(bitmap, strPath);
            if (mImageView != null) {
                mImageView.setImageBitmap(bitmap);
            }
            return bitmap;
        } catch (Throwable e) {
            Log.e(TAG, "handleImage: " + e);
        }
        return null;
    }

    /**
     * Turns bitmap upright according to the EXIF orientation of the file at strImagePath.
     */
    public Bitmap rotateImage(Bitmap bitmap, String strImagePath) {
        if (bitmap == null || strImagePath == null) {
            return bitmap;
        }
        int degree = 0;
        try {
            degree = orientationToDegree(new ExifInterface(strImagePath));
        } catch (Exception e) {
            Log.e(TAG, "rotateImage: " + e);
        }
        if (degree == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Scales bitmap to newWidth x newHeight and rotates it by rotate degrees (same as Function's).
     */
    public Bitmap choose_ResizeBitmap(Bitmap bitmap, int newWidth, int newHeight, int rotate) {
        if (bitmap == null || newWidth == 0 || newHeight == 0) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        matrix.preRotate(rotate);

        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
    }

    /**
     * EXIF rotation (0, 90, 180, 270) of a picked picture, read from imagePath, or from the content
     * behind imageUri when there is no path.
     */
    public int getCameraPhotoOrientation(Context context, Uri imageUri, String imagePath) {
        try {
            if (imagePath != null && !imagePath.equals("") && new File(imagePath).exists()) {
                return orientationToDegree(new ExifInterface(new File(imagePath).getAbsolutePath()));
            }
            if (context != null && imageUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                InputStream inputStream = context.getContentResolver().openInputStream(imageUri);
                if (inputStream != null) {
                    try {
                        return orientationToDegree(new ExifInterface(inputStream));
                    } finally {
                        inputStream.close();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getCameraPhotoOrientation: " + e);
        }
        return 0;
    }

    private int orientationToDegree(ExifInterface exif) {
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Uri of the picture a camera or gallery result refers to. For the camera (no intent, no data
     * or ACTION_IMAGE_CAPTURE) it is the file named by TMP_FILEPATH / TMP_NAME when the camera
     * wrote it; null when there is only the thumbnail in the "data" extra.
     */
    public Uri getPickImageResultUri(Intent data) {
        boolean isCamera = true;
        if (data != null && data.getData() != null) {
            String action = data.getAction();
            isCamera = action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
        }
        if (!isCamera) {
            return data.getData();
        }

        String strFolder = getData("TMP_FILEPATH");
        String strName = getData("TMP_NAME");
        if (!strFolder.equals("") && !strName.equals("")) {
            File file = new File(strFolder, strName);
            if (file.exists() && file.length() > 0) {
                return Uri.fromFile(file);
            }
        }
        if (data != null && data.getData() != null) {
            return data.getData();
        }
        return null;
    }

    /**
     * Saves bitmap in the t_Img table as folder_name = strFolder, image_name = strReference.
     */
    public void insertImage(String strFolder, String strReference, int position, Bitmap bitmap) {
        if (dbw == null || bitmap == null) {
            return;
        }
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);

            ContentValues values = new ContentValues();
            values.put("folder_name", strFolder);
            values.put("image_name", strReference);
            values.put("position", position);
            values.put("ImageData", stream.toByteArray());
            dbw.insert(MySQLiteHelper.db_Img, values);
        } catch (Exception e) {
            Log.e(TAG, "insertImage: " + e);
        }
    }

    /**
     * The picture saved by insertImage under strFolder / strReference (the latest one), or null.
     */
    public Bitmap getBitmapImage(String strFolder, String strReference) {
        if (dbw == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbw.getReadableDatabase();
            cursor = db.query(MySQLiteHelper.db_Img, new String[]{"ImageData"},
                    "folder_name = ? AND image_name = ?", new String[]{strFolder, strReference},
                    null, null, "p_id DESC", "1");
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(0);
                if (data != null && data.length > 0) {
                    return BitmapFactory.decodeByteArray(data, 0, data.length);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getBitmapImage: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public void deleteBitmapImage(String strFolder, String strReference) {
        if (dbw == null) {
            return;
        }
        try {
            dbw.getWritableDatabase().delete(MySQLiteHelper.db_Img, "folder_name = ? AND image_name = ?",
                    new String[]{strFolder, strReference});
        } catch (Exception e) {
            Log.e(TAG, "deleteBitmapImage: " + e);
        }
    }

    // >>>>>>>>>>>>>>>>>>>>>>>>> RECYCLERVIEW <<<<<<<<<<<<<<<<<<<<<<<<<

    /**
     * Reports taps on the rows of a RecyclerView.
     */
    public static class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
        public interface OnItemClickListener {
            void onItemClick(View view, int position);
        }

        private final OnItemClickListener mListener;
        private final GestureDetector mGestureDetector;

        public RecyclerItemClickListener(Context context, RecyclerView recyclerView, OnItemClickListener listener) {
            mListener = listener;
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
            View childView = view.findChildViewUnder(e.getX(), e.getY());
            if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
                int position = view.getChildAdapterPosition(childView);
                if (position != RecyclerView.NO_POSITION) {
                    mListener.onItemClick(childView, position);
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }

    /**
     * Reports taps and long presses on the rows of a RecyclerView.
     */
    public static class RecyclerItemClickListener_Long implements RecyclerView.OnItemTouchListener {
        public interface OnItemClickListener {
            void onItemClick(View view, int position);

            void onLongItemClick(View view, int position);
        }

        private final OnItemClickListener mListener;
        private final GestureDetector mGestureDetector;

        public RecyclerItemClickListener_Long(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
            mListener = listener;
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && mListener != null) {
                        int position = recyclerView.getChildAdapterPosition(child);
                        if (position != RecyclerView.NO_POSITION) {
                            mListener.onLongItemClick(child, position);
                        }
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
            View childView = view.findChildViewUnder(e.getX(), e.getY());
            if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
                int position = view.getChildAdapterPosition(childView);
                if (position != RecyclerView.NO_POSITION) {
                    mListener.onItemClick(childView, position);
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
