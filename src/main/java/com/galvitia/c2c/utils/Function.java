/*
 * Collects app-wide Android helpers in one instance-based class: encrypted SharedPreferences
 * storage, device and network queries, validation, date and number conversion, Picasso image
 * loading, dialogs, intents, permissions, JSON sorting and background downloads of ZIP and PDF
 * files. The constructor stores the context, opens the preferences file named after the app name
 * and loads key/value lines from two asset files into htAppInfo. initAES and initInfomation are
 * separate calls: the first must run before encryptData and decryptData, the second before the
 * static device fields are read. Nearly every public method first checks bln_Block and returns an
 * empty default when it is set. The download methods run on worker threads, share the fileSize,
 * maxSize and bln_Download fields with the UI thread and post dialog updates through
 * runOnUiThread.
 */
package com.galvitia.c2c.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galvitia.c2c.AES.AESCrypt;
import com.galvitia.c2c.AES.AESCrypt_New;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.squareup.picasso.Callback;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.Vector;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class Function {
    /**
     * Static, so the values written by initInfomation are visible through the class to every
     * caller, whichever instance filled them.
     */
    public static String str_AndroidOS = "";
    public static String str_AppVersion = "";
    /**
     * Holds the preference-cached device identifier from getIMEI, which is the ANDROID_ID setting
     * rather than a telephony number.
     */
    public static String str_IMEI = "";
    /**
     * Screen size in pixels from getPhoneWidth and getPhoneHeight; stays 0 until initInfomation
     * has run.
     */
    public static int intWidth;
    public static int intHeight;
    /**
     * Static, so the most recently constructed instance sets it for all of them; getTrustManagers
     * reads it to decide whether to log each certificate.
     */
    public static boolean DEBUG;
    /**
     * Set only when the constructor receives a non-null context and app name; most instance
     * helpers that take no context read this field.
     */
    public Context mContext;

    /**
     * Filled by readToHash from the feature.afc and setting.afc assets, mapping the text before
     * ':-:' on each line to the text after it.
     */
    public Hashtable htAppInfo;
    public NetworkPostZR networkPost;

    /**
     * Stays null until initAES succeeds; encryptData and decryptData return an empty string while
     * it is null.
     */
    private AESCrypt aesCrypt;
    /**
     * Opened by initStorage; every getData and updateData overload returns an empty or unchanged
     * result while it is null.
     */
    private SharedPreferences spsp;
    private final boolean bln_New;

    /**
     * bln_Block is the switch checked at the top of most methods, which then return their empty
     * defaults; bln_GetInformation makes initInfomation run its body once per instance.
     */
    private boolean bln_Block, bln_GetInformation;
    /**
     * Names both the preferences file and the folder under external storage where ZIP and PDF
     * downloads are written.
     */
    private String App_Name;

    /**
     * Byte counters for the current download, written by the worker thread and read inside
     * runnables posted to the UI thread.
     */
    private int fileSize, maxSize;
    /**
     * Volatile because the Cancel button writes it on the UI thread while the download thread
     * reads it in its loops; without it the worker might not see the change.
     */
    private volatile boolean bln_Download;

    /**
     * With a null context or null app name only the defaults are set, so spsp, htAppInfo and
     * networkPost stay null and the preference and hash helpers fall back to their empty results.
     */
    public Function(Context mContext, String app_Name, boolean DEBUG) {
        bln_New = true;
        App_Name = "";
        aesCrypt = null;
        spsp = null;
        bln_Block = false;
        bln_GetInformation = false;
        fileSize = 0;
        maxSize = 0;
        bln_Download = true;

        htAppInfo = null;
        networkPost = null;

        if (mContext != null && app_Name != null) {
            // The numbered log lines trace construction step by step, so a log that stops at a
            // given number shows which step did not complete.
            Log.d("FUNCTION_ZR", "1");
            App_Name = app_Name;
            Log.d("FUNCTION_ZR", "2");
            Function.DEBUG = DEBUG;
            Log.d("FUNCTION_ZR", "3");
            // Assigned before initStorage and initNetwort_Old because both read mContext.
            this.mContext = mContext;
            Log.d("FUNCTION_ZR", "4");
            initStorage(app_Name);
            Log.d("FUNCTION_ZR", "5");
            initNetwort_Old();
            Log.d("FUNCTION_ZR", "10");
        }
    }

    // >>>>>>>>>>>>>>>>>>>>>>>>> AES <<<<<<<<<<<<<<<<<<<<<<<<<

    public void initAES() {
        // Any exception from the AESCrypt constructor is swallowed and leaves aesCrypt null, so
        // encryption calls later return empty strings rather than failing.
        try {
            aesCrypt = new AESCrypt();

        } catch (Exception e) {
        }
    }

    // >>>>>>>>>>>>>>>>>>>>>>>>> NETWORK <<<<<<<<<<<<<<<<<<<<<<<<<

    public void initNetwort_Old() {
        // Each call replaces networkPost and htAppInfo with new objects, so entries from an
        // earlier load are discarded before the assets are read again.
        networkPost = new NetworkPostZR();

        Log.d("FUNCTION_ZR", "6");

        htAppInfo = new Hashtable();
        Log.d("FUNCTION_ZR", "7");
        // Loaded before setting.afc, so for a key present in both files the setting.afc value
        // overwrites this one in the Hashtable.
        readToHash(htAppInfo, "feature.afc", mContext.getApplicationContext());

        Log.d("FUNCTION_ZR", "8");
        readToHash(htAppInfo, "setting.afc", mContext.getApplicationContext());

        Log.d("FUNCTION_ZR", "9");
    }

    // >>>>>>>>>>>>>>>>>>>>>>>>> SHARED PREFERENCES <<<<<<<<<<<<<<<<<<<<<<<<<

    public void initStorage(String app_Name) {
        // MODE_PRIVATE keeps the file to this app; clearData clears the file with the same name,
        // so both depend on the same app name.
        spsp = mContext.getSharedPreferences(app_Name, Context.MODE_PRIVATE);
    }

    // >>>>>>>>>>>>>>>>>>>>>>>>>>>> FUNCTION <<<<<<<<<<<<<<<<<<<<<<<<<

    public void initInfomation() {
        // The guard flag is per instance but the fields are static, so a second Function instance
        // recomputes and overwrites them. getIMEI needs spsp, so this must be called after a
        // constructor that opened storage.
        if (!bln_GetInformation) {
            bln_GetInformation = true;
            intWidth = getPhoneWidth(mContext);
            intHeight = getPhoneHeight(mContext);
            str_AndroidOS = getOSVersion();
            str_AppVersion = getAppVersion(mContext);
            str_IMEI = getIMEI();
        }
    }

    // >>>>>>>>>>>>>>>>>>>>>> SHARED PREFERENCE FUNCTION <<<<<<<<<<<<<<<<<<<<<

    public String getData(String key) {
        // Values are expected in the form updateData writes them, encrypted by AESCrypt_New with
        // the preference key as its first argument; a null or empty key, missing storage or a
        // missing entry give an empty string.
        if (!bln_Block) {
            if (key == null || key.length() <= 0 || spsp == null) {
                return "";
            }

            String strData = spsp.getString(key, "");

            if (strData.equals("")) {
                return "";
            }

            // If decryption throws, strData keeps the stored text, so the caller receives that
            // text as it is rather than an empty string.
            try {
                strData = AESCrypt_New.decrypt(key, strData);

            } catch (Exception e) {
            }

            return strData;
        }
        return "";
    }

    /**
     * With bln_Encrypt true this behaves like getData(String); with false the stored string comes
     * back without decryption, matching values written by updateData with bln_Encrypt false.
     */
    public String getData(String key, boolean bln_Encrypt) {
        if (!bln_Block) {
            if (key == null || key.length() <= 0 || spsp == null) {
                return "";
            }

            if (bln_Encrypt) {
                String strData = spsp.getString(key, "");

                if (strData.equals("")) {
                    return "";
                }

                try {
                    strData = AESCrypt_New.decrypt(key, strData);

                } catch (Exception e) {
                }

                return strData;
            } else {
                // Reads the raw entry, so a value that was stored encrypted comes back as
                // ciphertext through this branch.
                return spsp.getString(key, "");
            }
        }
        return "";
    }

    public String getOSVersion() {
        if (!bln_Block) {
            return Build.VERSION.RELEASE;
        }
        return "";
    }

    /**
     * Returns versionName from this package's own PackageInfo; a NameNotFoundException or a null
     * context gives an empty string.
     */
    public String getAppVersion(Context mContext) {
        if (!bln_Block) {
            if (mContext == null) {
                return "";
            }
            try {
                PackageInfo pInfo = mContext.getPackageManager()
                        .getPackageInfo(mContext.getPackageName(), 0);
                return pInfo.versionName;

            } catch (PackageManager.NameNotFoundException e) {
            }
            return "";
        }
        return "";
    }

    /**
     * Reads the default display's metrics through the WindowManager service; a null context or any
     * exception, such as a missing service, yields 0.
     */
    public int getPhoneHeight(Context mContext) {
        if (!bln_Block) {
            if (mContext == null) {
                return 0;
            }
            try {
                WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(metrics);
                return metrics.heightPixels;

            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Same lookup as getPhoneHeight but returns widthPixels; 0 stands for both a null context and
     * a failure.
     */
    public int getPhoneWidth(Context mContext) {
        if (!bln_Block) {
            if (mContext == null || bln_Block) {
                return 0;
            }
            try {
                WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(metrics);
                return metrics.widthPixels;

            } catch (Exception e) {
            }
            return 0;
        }
        return 0;
    }

    /**
     * Returns the identifier cached under the preference key IMEI, stored encrypted like other
     * updateData values. On the first call the ANDROID_ID setting is fetched and saved, so later
     * calls return the saved value until clearData wipes the file.
     */
    public String getIMEI() {
        if (!bln_Block) {

            if (spsp == null) {
                return "";
            }

            String strIMEI = getData("IMEI");

            // An empty result covers both a missing entry and an entry that decrypted to an empty
            // string; either way a fresh value is fetched and written back.
            if (strIMEI.equals("")) {
                strIMEI = getUniqueCode();
                updateData("IMEI", strIMEI);
            }

            return strIMEI;
        }
        return "";
    }

    /**
     * Reads the Settings.Secure.ANDROID_ID value through this instance's context, so it needs the
     * constructor to have stored mContext.
     */
    private String getUniqueCode() {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Encrypts with AESCrypt_New, passing the key and the value, and commits synchronously. A null
     * key or value is rejected, and if encryption throws the commit is skipped so nothing is
     * written.
     */
    public void updateData(String key, String value) {
        if (!bln_Block) {

            if (key == null || value == null || spsp == null) {
                return;
            }

            try {
                SharedPreferences.Editor edit = spsp.edit();
                // commit writes to disk before returning, so a following getData on any thread
                // sees the new value.
                edit.putString(key, AESCrypt_New.encrypt(key, value));
                edit.commit();

            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes all pairs through one editor and a single commit. Arrays of unequal length are
     * rejected as a whole; a pair whose encryption throws is left out while the rest are still
     * committed. Keys {a, b} with values {x, y} store a as the encrypted x and b as the encrypted
     * y.
     */
    public void updateData(String[] key_Array, String[] data_Array) {
        if (!bln_Block) {

            if (key_Array == null || data_Array == null) {
                return;
            }

            if (key_Array.length != data_Array.length) {
                return;
            }

            if (spsp == null) {
                return;
            }

            SharedPreferences.Editor edit = spsp.edit();

            for (int i = 0; i < key_Array.length; i++) {
                try {
                    edit.putString(key_Array[i], AESCrypt_New.encrypt(key_Array[i], data_Array[i]));
                } catch (Exception e) {
                }
            }
            edit.commit();
        }
    }

    /**
     * bln_Encrypt false stores the plain value, which getData(key, false) returns as written;
     * getData(key) would first pass it to decryption and fall back to the stored text only if that
     * throws.
     */
    public void updateData(String key, String value, boolean bln_Encrypt) {
        if (!bln_Block) {

            if (key == null || value == null || spsp == null) {
                return;
            }

            SharedPreferences.Editor edit = spsp.edit();

            if (bln_Encrypt) {
                // Unlike updateData(String, String), a failed encryption here still reaches
                // commit, which then has no change to write for this key.
                try {
                    edit.putString(key, AESCrypt_New.encrypt(key, value));
                } catch (Exception e) {
                }
            } else {
                edit.putString(key, value);
            }

            edit.commit();
        }
    }

    /**
     * Same batch rules as updateData(String[], String[]), with bln_Encrypt choosing encrypted or
     * plain storage for the whole batch; the plain branch has no try, so a null value is stored
     * through putString as it is.
     */
    public void updateData(String[] key_Array, String[] data_Array, boolean bln_Encrypt) {
        if (!bln_Block) {

            if (key_Array == null || data_Array == null) {
                return;
            }

            if (key_Array.length != data_Array.length) {
                return;
            }

            if (spsp == null) {
                return;
            }

            SharedPreferences.Editor edit = spsp.edit();

            if (bln_Encrypt) {
                for (int i = 0; i < key_Array.length; i++) {
                    try {
                        edit.putString(key_Array[i], AESCrypt_New.encrypt(key_Array[i], data_Array[i]));
                    } catch (Exception e) {
                    }
                }
                edit.commit();
            } else {
                for (int i = 0; i < key_Array.length; i++) {
                    edit.putString(key_Array[i], data_Array[i]);
                }
                edit.commit();
            }
        }
    }

    // >>>>>>>>>>>>>>>>>>>>>>>>>> VALIDATION <<<<<<<<<<<<<<<<<<<<<<<<<<

    public boolean isValidEmail(String strEmail) {
        if (!bln_Block) {

            if (strEmail == null || strEmail.length() <= 0) {
                return false;
            }

            if (!strEmail.contains(".")) {
                return false;
            }

            if (!strEmail.contains("@")) {
                return false;
            }

            return true;
        }
        return false;
    }

    /**
     * Both strings must parse as doubles inside the inclusive ranges -90 to 90 for latitude and
     * -180 to 180 for longitude: '90' and '-180' are accepted, '90.1' is not. An empty longitude
     * fails in parseDouble and, like any parse error, returns false.
     */
    public boolean isValidLatLng(String strLat, String strLng) {
        if (!bln_Block) {
            if (strLat == null || strLng == null || strLat.length() <= 0) {
                return false;
            }

            try {
                double lat = Double.parseDouble(strLat);
                double lng = Double.parseDouble(strLng);

                if (!(lat < -90.0) && !(lat > 90.0) && !(lng < -180.0) && !(lng > 180.0)) {
                    return true;
                }

            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * The * quantifier lets the empty string match, so '' returns true while 'a b' and 'a_b'
     * return false because of the space and underscore.
     */
    public boolean isAlphaNumeric(String strText) {
        if (!bln_Block) {
            if (strText == null) {
                return false;
            }

            return strText.matches("^[a-zA-Z0-9]*$");
        }
        return false;
    }

    // >>>>>>>>>>>>>>>>>>>>>>>>>> UNIQUE ID <<<<<<<<<<<<<<<<<<<<<<<<<<<

    public String generateUUID() {
        // Each call returns a new random UUID string of 36 characters in the usual hyphenated
        // form.
        if (!bln_Block) {
            return UUID.randomUUID().toString();
        }
        return "";
    }

    // >>>>>>>>>>>>>>>>>>>>>>>>>>> IMAGE <<<<<<<<<<<<<<<<<<<<<<<<<<<<

    public void setImage(Context mContext, ImageView mImage, int drawable_id) {
        // A drawable id of 0 is treated as no image and leaves the view unchanged; an unknown
        // resource id throws inside the try and is ignored.
        if (!bln_Block) {
            if (mContext == null || mImage == null || drawable_id == 0) {
                return;
            }

            try {
                // From Lollipop the themed overload of getDrawable resolves theme attributes
                // against the application context's theme, not the activity's.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mImage.setImageDrawable(mContext.getResources().getDrawable(drawable_id,
                            mContext.getApplicationContext().getTheme()));

                } else {
                    mImage.setImageDrawable(mContext.getResources().getDrawable(drawable_id));
                }

            } catch (Exception e) {
            }
        }
    }

    /**
     * color_id is a color resource id, not a color value; an unknown id throws inside the try and
     * leaves the current text color in place.
     */
    public void setTextColor(Context mContext, TextView mText, int color_id) {
        if (!bln_Block) {
            if (mContext == null || mText == null) {
                return;
            }

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mText.setTextColor(ContextCompat.getColor(mContext, color_id));

                } else {
                    mText.setTextColor(mContext.getResources().getColor(color_id));
                }

            } catch (Exception e) {
            }
        }
    }

    // >>>>>>>>>>>>>>>>>>>>>>> KEYBOARD <<<<<<<<<<<<<<<<<<<<<<<<<<<<

    public void hideKeyboard(Activity mActivity) {
        // Hides the soft keyboard using the window token of the focused view.
        if (!bln_Block) {
            if (mActivity == null) {
                return;
            }

            InputMethodManager imm = (InputMethodManager) mActivity
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            View view = mActivity.getCurrentFocus();
            if (view == null) {
                // With nothing focused a new View stands in so there is still a view to ask for a
                // window token.
                view = new View(mActivity);
            }
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Variant for callers that already hold the view; keyboardNinja uses it when focus leaves an
     * EditText.
     */
    public void hideKeyboard(Activity mActivity, View view) {
        if (!bln_Block) {
            if (mActivity == null || view == null) {
                return;
            }

            InputMethodManager imm = (InputMethodManager) mActivity
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // >>>>>>>>>>>>>>>>>>>>>>> FILE <<<<<<<<<<<<<<<<<<<<<<<<<<<

    private void readToHash(Hashtable hash, String strLocation, Context mContext) {
        // Reads an asset line by line and stores every line that holds the ':-:' separator as a
        // key and value taken from Split. 'k:-:v' gives k mapped to v, and 'k:-:v:-:w' also gives
        // k mapped to v because parts after the second are ignored. Any exception ends the read
        // and keeps the entries added so far.
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;

        try {
            if (hash == null || strLocation == null || mContext == null) {
                return;
            }

            is = mContext.getResources().getAssets().open(strLocation, AssetManager.ACCESS_RANDOM);
            isr = new InputStreamReader(is);
            reader = new BufferedReader(isr);

            String text;

            while ((text = reader.readLine()) != null) {
                // Lines without the separator, including blank lines and any other text, are
                // skipped without error.
                if (text.contains(":-:")) {
                    String[] strResult = Split(text, ":-:");

                    if (strResult != null) {
                        hash.put(strResult[0], strResult[1]);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("FUNCTION_ZR", "E: " + e.toString());

        } finally {
            // Each close sits behind its own null check because the streams may not have been
            // created when open failed.
            try {
                if (isr != null) {
                    isr.close();
                }

                if (is != null) {
                    is.close();
                }

                if (reader != null) {
                    reader.close();
                }

            } catch (Exception e1) {
                Log.d("FUNCTION_ZR", "E2: " + e1.toString());
            }
        }
    }

    // >>>>>>>>>>>>>>>>>>>> PICASSO UIL IMAGE <<<<<<<<<<<<<<<<<<<<

    public void download_Image(Activity mActivity, String strUrl, ImageView mView, int placeholder) {
        if (!bln_Block) {
            if (mActivity == null || strUrl == null || mView == null) {
                return;
            }

            if (strUrl.contains("http://") || strUrl.contains("https://")) {
                // A placeholder of 0 selects noPlaceholder, since Picasso's placeholder(int)
                // rejects a zero resource id.
                if (placeholder == 0) {

                    com.galvitia.c2c.utils.PicassoCache.getPicassoInstance(mActivity)
                            .load(strUrl)
                            .noPlaceholder()
                            .into(mView, new Callback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError() {
                                }
                            });

                } else {

                    com.galvitia.c2c.utils.PicassoCache.getPicassoInstance(mActivity)
                            .load(strUrl)
                            .placeholder(placeholder)
                            .into(mView, new Callback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError() {
                                }
                            });
                }

            } else {
                // setImage receives the activity as its context, so the placeholder is resolved
                // with the activity's resources.
                setImage(mActivity, mView, placeholder);
            }
        }
    }

    // Hides the progress bar once the image has loaded or failed
    public void download_Image(Activity mActivity, String strUrl, ImageView mView, int placeholder, final ProgressBar progressBar) {
        // Hides progressBar when the load ends in success or error, but only if it is still
        // VISIBLE. A string without an http or https scheme returns without loading anything and
        // leaves progressBar as it is.
        if (!bln_Block) {
            if (mActivity == null || strUrl == null || mView == null) {
                return;
            }

            if (strUrl.contains("http://") || strUrl.contains("https://")) {
                if (placeholder == 0) {

                    com.galvitia.c2c.utils.PicassoCache.getPicassoInstance(mActivity)
                            .load(strUrl)
                            .noPlaceholder()
                            .into(mView, new Callback() {
                                @Override
                                public void onSuccess() {
                                    if (progressBar != null) {
                                        if (progressBar.getVisibility() == View.VISIBLE) {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    }
                                }

                                @Override
                                public void onError() {
                                    if (progressBar != null) {
                                        if (progressBar.getVisibility() == View.VISIBLE) {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            });

                } else {

                    com.galvitia.c2c.utils.PicassoCache.getPicassoInstance(mActivity)
                            .load(strUrl)
                            .placeholder(placeholder)
                            .into(mView, new Callback() {
                                @Override
                                public void onSuccess() {
                                    if (progressBar != null) {
                                        if (progressBar.getVisibility() == View.VISIBLE) {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    }
                                }

                                @Override
                                public void onError() {
                                    if (progressBar != null) {
                                        if (progressBar.getVisibility() == View.VISIBLE) {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            });
                }
            }
        }
    }

    // Dismisses the progress dialog once the image has loaded or failed
    public void download_Image(Activity mActivity, String strUrl, ImageView mView, int placeholder, final ProgressDialog progressDialog) {
        // Picasso runs these callbacks on the main thread, so the dialog can be dismissed directly
        // from them; a dialog already closed is left alone.
        if (!bln_Block) {
            if (mActivity == null || strUrl == null || mView == null) {
                return;
            }

            if (strUrl.contains("http://") || strUrl.contains("https://")) {
                if (placeholder == 0) {

                    com.galvitia.c2c.utils.PicassoCache.getPicassoInstance(mActivity)
                            .load(strUrl)
                            .noPlaceholder()
                            .into(mView, new Callback() {
                                @Override
                                public void onSuccess() {
                                    if (progressDialog != null) {
                                        if (progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                    }
                                }

                                @Override
                                public void onError() {
                                    if (progressDialog != null) {
                                        if (progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                    }
                                }
                            });

                } else {

                    com.galvitia.c2c.utils.PicassoCache.getPicassoInstance(mActivity)
                            .load(strUrl)
                            .placeholder(placeholder)
                            .into(mView, new Callback() {
                                @Override
                                public void onSuccess() {
                                    if (progressDialog != null) {
                                        if (progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                    }
                                }

                                @Override
                                public void onError() {
                                    if (progressDialog != null) {
                                        if (progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                    }
                                }
                            });
                }
            }
        }
    }

    /**
     * fit() waits until the ImageView has been measured and resizes the image to its bounds;
     * non-URL strings fall back to the placeholder as in download_Image.
     */
    public void download_Image_Fit(Activity mActivity, String strUrl, ImageView mView, int placeholder) {
        if (!bln_Block) {
            if (mActivity == null || strUrl == null || mView == null) {
                return;
            }

            if (strUrl.contains("http://") || strUrl.contains("https://")) {
                if (placeholder == 0) {

                    com.galvitia.c2c.utils.PicassoCache.getPicassoInstance(mActivity)
                            .load(strUrl)
                            .fit()
                            .noPlaceholder()
                            .into(mView, new Callback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError() {
                                }
                            });

                } else {

                    com.galvitia.c2c.utils.PicassoCache.getPicassoInstance(mActivity)
                            .load(strUrl)
                            .fit()
                            .placeholder(placeholder)
                            .into(mView, new Callback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError() {
                                }
                            });
                }

            } else {
                setImage(mActivity, mView, placeholder);
            }
        }
    }

    /**
     * centerInside scales the image so both sides fit within intWidth by intHeight while keeping
     * its aspect ratio. There is no placeholder and no callback, and a non-URL string leaves the
     * view unchanged.
     */
    public void download_Image_centerInside_Resize(Activity mActivity, String strUrl, ImageView mView, int intWidth, int intHeight) {
        if (!bln_Block) {
            if (mActivity == null || strUrl == null || mView == null) {
                return;
            }

            if (strUrl.contains("http://") || strUrl.contains("https://")) {

                com.galvitia.c2c.utils.PicassoCache.getPicassoInstance(mActivity)
                        .load(strUrl)
                        .noPlaceholder()
                        .resize(intWidth, intHeight)
                        .centerInside()
                        .into(mView);
            }
        }
    }

    /**
     * onlyScaleDown stops resize from enlarging: a 400x300 image with a target of 800x600 stays
     * 400x300, while a larger source is scaled to the target size. Non-URL strings are ignored.
     */
    public void download_Image_Resize(Activity mActivity, String strUrl, ImageView mView, int placeholder, int intWidth, int intHeight) {
        if (!bln_Block) {
            if (mActivity == null || strUrl == null || mView == null) {
                return;
            }

            if (strUrl.contains("http://") || strUrl.contains("https://")) {
                if (placeholder == 0) {

                    com.galvitia.c2c.utils.PicassoCache.getPicassoInstance(mActivity)
                            .load(strUrl)
                            .resize(intWidth, intHeight)
                            .noPlaceholder()
                            .onlyScaleDown()
                            .into(mView, new Callback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError() {
                                }
                            });

                } else {

                    com.galvitia.c2c.utils.PicassoCache.getPicassoInstance(mActivity)
                            .load(strUrl)
                            .resize(intWidth, intHeight)
                            .placeholder(placeholder)
                            .onlyScaleDown()
                            .into(mView, new Callback() {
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
    }

    // Hides the progress bar once the image has loaded or failed
    public void download_Image_Resize(Activity mActivity, String strUrl, ImageView mView, int placeholder, int intWidth, int intHeight, final ProgressBar progressBar) {
        // Resizing rules of the plain download_Image_Resize, with progressBar hidden on success or
        // error if it is still visible.
        if (!bln_Block) {
            if (mActivity == null || strUrl == null || mView == null) {
                return;
            }

            if (strUrl.contains("http://") || strUrl.contains("https://")) {
                if (placeholder == 0) {

                    com.galvitia.c2c.utils.PicassoCache.getPicassoInstance(mActivity)
                            .load(strUrl)
                            .resize(intWidth, intHeight)
                            .onlyScaleDown()
                            .noPlaceholder()
                            .into(mView, new Callback() {
                                @Override
                                public void onSuccess() {
                                    if (progressBar != null) {
                                        if (progressBar.getVisibility() == View.VISIBLE) {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    }
                                }

                                @Override
                                public void onError() {
                                    if (progressBar != null) {
                                        if (progressBar.getVisibility() == View.VISIBLE) {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            });

                } else {

                    com.galvitia.c2c.utils.PicassoCache.getPicassoInstance(mActivity)
                            .load(strUrl)
                            .resize(intWidth, intHeight)
                            .placeholder(placeholder)
                            .onlyScaleDown()
                            .into(mView, new Callback() {
                                @Override
                                public void onSuccess() {
                                    if (progressBar != null) {
                                        if (progressBar.getVisibility() == View.VISIBLE) {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    }
                                }

                                @Override
                                public void onError() {
                                    if (progressBar != null) {
                                        if (progressBar.getVisibility() == View.VISIBLE) {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            });
                }
            }
        }
    }

    // Dismisses the progress dialog once the image has loaded or failed
    public void download_Image_Resize(Activity mActivity, String strUrl, ImageView mView, int placeholder, int intWidth, int intHeight, final ProgressDialog progressDialog) {
        // Resizing rules of the plain download_Image_Resize, with progressDialog dismissed on
        // success or error if it is still showing.
        if (!bln_Block) {
            if (mActivity == null || strUrl == null || mView == null) {
                return;
            }

            if (strUrl.contains("http://") || strUrl.contains("https://")) {
                if (placeholder == 0) {

                    com.galvitia.c2c.utils.PicassoCache.getPicassoInstance(mActivity)
                            .load(strUrl)
                            .resize(intWidth, intHeight)
                            .onlyScaleDown()
                            .noPlaceholder()
                            .into(mView, new Callback() {
                                @Override
                                public void onSuccess() {
                                    if (progressDialog != null) {
                                        if (progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                    }
                                }

                                @Override
                                public void onError() {
                                    if (progressDialog != null) {
                                        if (progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                    }
                                }
                            });

                } else {

                    com.galvitia.c2c.utils.PicassoCache.getPicassoInstance(mActivity)
                            .load(strUrl)
                            .resize(intWidth, intHeight)
                            .placeholder(placeholder)
                            .onlyScaleDown()
                            .into(mView, new Callback() {
                                @Override
                                public void onSuccess() {
                                    if (progressDialog != null) {
                                        if (progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                    }
                                }

                                @Override
                                public void onError() {
                                    if (progressDialog != null) {
                                        if (progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                    }
                                }
                            });
                }
            }
        }
    }


    /**
     * Loads a local Uri into mView resized to the given size; getChooseImageBitmap calls it with
     * the reduced dimensions it computes so the view and the returned bitmap match in size.
     */
    private void download_ChooseImage(Context mContext, Uri uri, int placeholder, int intWidth, int intHeight, ImageView mView) {
        if (!bln_Block) {
            if (mContext == null || uri == null || mView == null) {
                return;
            }

            if (placeholder != 0) {

                com.galvitia.c2c.utils.PicassoCache.getPicassoInstance(mContext)
                        .load(uri)
                        .resize(intWidth, intHeight)
                        .placeholder(placeholder)
                        .into(mView);

            } else {

                com.galvitia.c2c.utils.PicassoCache.getPicassoInstance(mContext)
                        .load(uri)
                        .resize(intWidth, intHeight)
                        .into(mView);
            }
        }
    }

    // >>>>>>>>>>>>>>>>>>>>>>>>> DATE <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

    public String parseDate(String strTime, String strFormat1, String strFormat2) {
        // Reparses strTime from strFormat1 and writes it in strFormat2, both with English month
        // and day names: '14:05' from 'HH:mm' to 'hh:mm a' gives '02:05 PM'. Empty inputs return
        // readable error text instead of a date, and text that fails to parse returns ''.
        if (!bln_Block) {
            if (strTime == null || strFormat1 == null || strFormat2 == null) {
                return "";
            }

            if (strTime.equals("")) {
                return "Time cannot be empty";
            }

            if (strFormat1.equals("")) {
                return "Current format cannot be empty";
            }

            if (strFormat2.equals("")) {
                return "Output format cannot be empty";
            }

            // Only ParseException is caught here, so a pattern with an unknown letter raises
            // IllegalArgumentException to the caller.
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(strFormat1, Locale.ENGLISH);
                SimpleDateFormat formatter = new SimpleDateFormat(strFormat2, Locale.ENGLISH);
                return formatter.format(sdf.parse(strTime));

            } catch (ParseException pe) {
                return "";
            }
        }
        return "";
    }

    /**
     * Formats the current time, parses that text back and formats it again; the round trip
     * produces the same text as the first format, so the result is the current time in strFormat.
     * A bad pattern is caught and gives ''.
     */
    public String getCurrentDate(String strFormat) {
        if (!bln_Block) {
            if (strFormat == null || strFormat.equals("")) {
                return "";
            }

            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat(strFormat, Locale.ENGLISH);
                Date currentDate = new Date();
                String newDateString = dateFormat.format(currentDate);
                Date date = dateFormat.parse(newDateString);
                return dateFormat.format(date.getTime());

            } catch (Exception e) {
            }

            return "";
        }
        return "";
    }

    /**
     * Returns null for null or empty input and for text or patterns that fail, so callers need a
     * null check. Parsing is lenient here, unlike convert_DatetoMillis.
     */
    public Date convert_String_toDate(String strPattern, String strDate) {
        if (!bln_Block) {
            if (strPattern == null || strDate == null) {
                return null;
            }

            try {
                if (strPattern.equals("") || strDate.length() <= 0) {
                    return null;
                }

                SimpleDateFormat formatter = new SimpleDateFormat(strPattern, Locale.ENGLISH);
                return formatter.parse(strDate);

            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns epoch milliseconds for strDate read in strPattern. Failure returns 0, which is also
     * the value for the epoch instant itself.
     */
    public long convert_DatetoMillis(String strPattern, String strDate) {
        if (!bln_Block) {
            if (strPattern == null || strDate == null) {
                return 0;
            }

            if (strPattern.equals("") || strDate.equals("")) {
                return 0;
            }

            try {
                SimpleDateFormat sdf = new SimpleDateFormat(strPattern, Locale.ENGLISH);
                // Strict parsing rejects out-of-range fields: with 'HH:mm', '10:75' would roll
                // over to 11:15 when lenient but throws here and returns 0.
                sdf.setLenient(false);
                return sdf.parse(strDate).getTime();

            } catch (Exception e) {
            }

            return 0;
        }
        return 0;
    }

    /**
     * A millis of 0 is treated as missing and returns ''. The pattern uses the default locale and
     * the Calendar the default time zone, so names follow the device language, unlike the
     * English-locale methods above.
     */
    public String convertMilliSecond_toDate(long millis, String strFormat) {
        if (!bln_Block) {
            if (millis == 0 || strFormat == null) {
                return "";
            }

            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(strFormat);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(millis);
                return simpleDateFormat.format(calendar.getTime());

            } catch (Exception e) {
            }

            return "";
        }
        return "";
    }

    // >>>>>>>>>>>>>>>>>>>>>>>> ENCRYPTION <<<<<<<<<<<<<<<<<<<<<<<<<

    public String decryptData(String strData, String strKey) {
        // Returns '' unless initAES has created aesCrypt; null or empty data or key and any
        // exception from the cipher also give ''.
        if (!bln_Block) {
            if (strData == null) {
                return "";
            }

            if (strKey == null) {
                return "";
            }

            if (strData == strKey) {
                return "";
            }

            if (strData.length() <= 0) {
                return "";
            }

            if (strKey.length() <= 0) {
                return "";
            }

            try {
                if (aesCrypt != null) {
                    return aesCrypt.decrypt(strData, strKey);

                } else {
                    return "";
                }

            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    /**
     * Mirror of decryptData: the same empty-result rules apply, and initAES must have run first.
     */
    public String encryptData(String strData, String strKey) {
        if (!bln_Block) {
            if (strData == null) {
                return "";
            }

            if (strKey == null) {
                return "";
            }

            if (strData == strKey) {
                return "";
            }

            if (strData.length() <= 0) {
                return "";
            }

            if (strKey.length() <= 0) {
                return "";
            }

            try {
                if (aesCrypt != null) {
                    return aesCrypt.encrypt(strData, strKey);

                } else {
                    return "";
                }

            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    /**
     * Parses strData as hexadecimal and returns its decimal digits behind '0x', adding a leading
     * zero to odd lengths other than 3. 'F' gives '0x15', '1' gives '0x01', 'FF' gives 255 and
     * stays '0x255', and '10000' gives 65536 and becomes '0x065536'. Null or empty input gives
     * '0x00', and a parse failure falls back to the initial '00'.
     */
    public String integerToHex(String strData) {
        if (!bln_Block) {
            String strReturnData = "00";

            if (strData == null) {
                return "0x00";
            }

            if (strData.length() <= 0) {
                return "0x00";
            }

            try {
                strReturnData = String.valueOf(Integer.parseInt(strData, 16));

                if (strReturnData.length() % 2 != 0) {
                    if (strReturnData.length() == 3) {
                        return "0x" + strReturnData;

                    } else {
                        strReturnData = "0" + strReturnData;
                        return "0x" + strReturnData;
                    }
                }

                return "0x" + strReturnData;

            } catch (Exception e) {
                return "0x" + strReturnData;
            }
        }
        return "0x00";
    }

    /**
     * 'ff' or 'FF' gives '255'. Values beyond 7FFFFFFF overflow int parsing and return '', as does
     * non-hex text; a leading '-' is accepted by Integer.parseInt, so '-a' gives '-10'.
     */
    public String hexToDecimal(String strHex) {
        if (!bln_Block) {
            if (strHex == null || strHex.length() <= 0) {
                return "";
            }

            try {
                return String.valueOf(Integer.parseInt(strHex, 16));

            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    /**
     * Reads the string as binary digits, most significant first. '101' builds 1, then 2 after the
     * shift, 4 after the next shift, and 5 once the last '1' is added. Any character other than
     * '1' counts as 0, so '1x1' also gives 5, and with more than 32 characters the early bits drop
     * off the top.
     */
    public int stringToBinary(String strData) {
        if (!bln_Block) {
            if (strData == null || strData.length() <= 0) {
                return 0;
            }

            int intNumber = 0;

            for (int i = 0; i < strData.length(); i++) {
                // 49 is the character code of '1'.
                if (strData.charAt(i) == 49) {
                    intNumber++;
                }

                if (i + 1 < strData.length()) {
                    intNumber = intNumber << 1;
                }
            }

            return intNumber;
        }
        return 0;
    }

    /**
     * Writes the 32-bit value as exactly eight upper-case hex digits, low nibble first, filling
     * the builder from the right: 255 gives '000000FF'. -1 gives 'FFFFFFFF' because the arithmetic
     * shift keeps the sign bits and only eight nibbles are taken.
     */
    public String decimalToHex(int intData) {
        if (!bln_Block) {
            char[] hex = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D',
                    'E', 'F'};

            StringBuilder b;
            int i;

            try {
                b = new StringBuilder(8);
                b.setLength(8);
                i = 7;

                for (; i >= 0; --i) {
                    // Masking with 15 picks the lowest four bits as an index into the digit table
                    // before the shift drops them.
                    b.setCharAt(i, hex[intData & 15]);
                    intData >>= 4;
                }

                return b.toString();

            } catch (Exception e) {
            }

            return "";
        }
        return "";
    }

    // >>>>>>>>>>>>>>>>>>>>>>>>>> ALL KIND USES <<<<<<<<<<<<<<<<<<<<<<<<<<

    public void displayLongtext(String TAG, String mess) {
        // Logs mess at error level in slices of 1000 characters. A 2500-character text logs
        // 0-1000, 1000-2000 and 2000-2500; when the length is an exact multiple of 1000 the last
        // pass logs an empty slice, and an empty message logs one empty line.
        if (!bln_Block) {
            if (TAG == null || mess == null) {
                return;
            }

            for (int i = 0; i <= mess.length() / 1000; i++) {
                int start = i * 1000;
                int end = (i + 1) * 1000;
                end = end > mess.length() ? mess.length() : end;
                Log.e(TAG, mess.substring(start, end));
            }
        }
    }

    public String replaceAllIgnoreCase(String main, String first, String last) {
        if (!bln_Block) {
            if (main == null || first == null || last == null) {
                return "";
            }

            if (first.equals(last)) {
                return main;
            }

            StringBuffer b = new StringBuffer(main);
            String tempString1 = first;
            tempString1 = tempString1.toLowerCase(Locale.getDefault());
            int lastpos = 0;
            int pos = 0;

            // pos serves only as the loop flag; lastpos carries the search position from one pass
            // to the next.
            while (pos > -1) {
                lastpos = b.toString().toLowerCase(Locale.getDefault()).indexOf(tempString1,
                        lastpos);

                if (lastpos > -1) {
                    b.replace(lastpos, lastpos + first.length(), last);
                    pos = 1;
                    // Continuing after the inserted text means a replacement that contains first
                    // is not matched again: ('Cat cAT', 'cat', 'dog') gives 'dog dog'.
                    // Lower-casing uses the default locale, and first equal to last returns main
                    // untouched.
                    lastpos += last.length();

                } else {
                    pos = -1;
                }
            }

            return b.toString();
        }
        return "";
    }

    // >>>>>>>>>>>>>>>>>> DSIALOG / ALERT <<<<<<<<<<<<<<<<<<<<<<<<<<<<

    public void alertDialog(Activity mActivity, String strMessage) {
        // Shows a non-cancelable dialog titled 'Alert' with one OK button that only dismisses it;
        // an empty message is shown as 'ERROR !'. Exceptions while building or showing it are
        // swallowed.
        if (!bln_Block) {
            if (mActivity == null || strMessage == null) {
                return;
            }

            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle("Alert");

                if (strMessage == null || strMessage.equals("")) {
                    strMessage = "ERROR !";
                }

                builder.setMessage(strMessage);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                    }
                });
                builder.setCancelable(false);
                builder.show();

            } catch (Exception e) {
            }
        }
    }

    /**
     * Null or empty title, message and button text fall back to 'Alert', 'ERROR !' and 'OK'. The
     * dialog cannot be cancelled, so the positive button, which closes it whether or not
     * listenerOK is null, is the way out.
     */
    public void alertDialog1(Activity mActivity, String strTitle, String strMessage,
                             String strOK, DialogInterface.OnClickListener listenerOK) {
        if (!bln_Block) {
            if (mActivity == null) {
                return;
            }

            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                if (strTitle != null && !strTitle.equals("")) {
                    builder.setTitle(strTitle);

                } else {
                    builder.setTitle("Alert");
                }

                if (strMessage != null && !strMessage.equals("")) {
                    builder.setMessage(strMessage);

                } else {
                    builder.setMessage("ERROR !");
                }

                if (strOK != null && !strOK.equals("")) {
                    builder.setPositiveButton(strOK, listenerOK);

                } else {
                    builder.setPositiveButton("OK", listenerOK);
                }

                builder.setCancelable(false);
                builder.show();

            } catch (Exception e) {
            }
        }
    }

    /**
     * Same fallbacks as alertDialog1 for title, message and positive text, plus a negative button
     * whose label falls back when empty. Both buttons close the non-cancelable dialog after
     * calling their listeners.
     */
    public void alertDialog2(Activity mActivity, String strTitle, String strMessage,
                             String strOK, DialogInterface.OnClickListener listenerOK,
                             String strCancel, DialogInterface.OnClickListener listenerCancel) {
        if (!bln_Block) {
            if (mActivity == null) {
                return;
            }

            {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                    if (strTitle != null && !strTitle.equals("")) {
                        builder.setTitle(strTitle);

                    } else {
                        builder.setTitle("Alert");
                    }

                    if (strMessage != null && !strMessage.equals("")) {
                        builder.setMessage(strMessage);

                    } else {
                        builder.setMessage("ERROR !");
                    }

                    if (strOK != null && !strOK.equals("")) {
                        builder.setPositiveButton(strOK, listenerOK);

                    } else {
                        builder.setPositiveButton("OK", listenerOK);
                    }

                    if (strCancel != null && !strCancel.equals("")) {
                        builder.setNegativeButton(strCancel, listenerCancel);

                    } else {
                        builder.setNegativeButton("OK", listenerCancel);
                    }

                    builder.setCancelable(false);
                    builder.show();

                } catch (Exception e) {
                }
            }
        }
    }

    // >>>>>>>>>>>>>>>>>>>> OTHER USES <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

    public void noConnection(Activity mActivity, int intConnectionType) {
        // Maps intConnectionType 1 to 4 to specific messages; 0, negative numbers and values above
        // 4 use the default 'No connection.' text. The OK button only dismisses the dialog, and
        // exceptions while showing it are swallowed.
        if (!bln_Block) {
            if (mActivity == null) {
                return;
            }

            try {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mActivity);
                builder.setTitle("Alert");
                builder.setCancelable(false);

                switch (intConnectionType) {
                    default:
                        builder.setMessage("No connection.");
                        break;
                    case 1:
                        builder.setMessage("Network connection failed.\nPlease check internet connectivity.");
                        break;
                    case 2:
                        builder.setMessage("Internet connection unavailable.\nPlease try again later.");
                        break;
                    case 3:
                        builder.setMessage("Unable to connect to server.\nPlease ensure network connection is available and try again later.");
                        break;
                    case 4:
                        builder.setMessage("Download failed.\nPlease try again in a while or connect to WiFi for better connection.");
                        break;
                }

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int sumthin) {
                        dlg.dismiss();
                    }
                }).show();

            } catch (Exception e) {
            }
        }
    }

    /**
     * Sends plain text straight to the package named in the code, skipping the share chooser; when
     * that package is not installed nothing happens and no message is shown.
     */
    public void shareText_to_Whatsapp(Activity mActivity, String strText) {
        if (!bln_Block) {
            if (mActivity == null || strText == null) {
                return;
            }

            if (!isAppInstalled(mActivity, "com.whatsapp")) {
                return;

            } else {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.setPackage("com.whatsapp");
                sendIntent.putExtra(Intent.EXTRA_TEXT, strText);

                try {
                    mActivity.startActivity(sendIntent);

                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Uses getApplicationInfo as the probe: it throws NameNotFoundException for a package this app
     * cannot see, which is reported as not installed.
     */
    public boolean isAppInstalled(Context mContext, String strKey) {
        if (!bln_Block) {
            if (mContext == null || strKey == null) {
                return false;
            }

            boolean blnIsInstalled = false;

            try {
                mContext.getPackageManager().getApplicationInfo(strKey, 0);
                blnIsInstalled = true;

            } catch (PackageManager.NameNotFoundException e) {
                blnIsInstalled = false;
            }

            return blnIsInstalled;
        }
        return false;
    }

    /**
     * Both bounds are inclusive: min 1 and max 6 call nextInt(6) and add 1, giving 1 to 6, and min
     * equal to max always returns min. max below min makes the bound non-positive and nextInt
     * throws IllegalArgumentException.
     */
    public int getRandom(int min, int max) {
        if (!bln_Block) {
            Random rand = new Random();
            return rand.nextInt((max - min) + 1) + min;
        }
        return 0;
    }

    /**
     * The scheme check here is case-insensitive, unlike the image loaders; strings without http or
     * https are ignored.
     */
    public void openUrl(Activity mActivity, String strUrl) {
        if (!bln_Block) {
            if (mActivity == null || strUrl == null) {
                return;
            }

            if (strUrl.toLowerCase().contains("http://") || strUrl.toLowerCase().contains("https://")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
                mActivity.startActivity(browserIntent);
            }
        }
    }

    /**
     * Cuts the string at every occurrence of the delimiter from left to right and keeps empty
     * pieces between adjacent delimiters: ('a//b', '/') gives a, '', b. Returns null for null
     * input.
     */
    public String[] Split(String strString, String strDelimiter) {
        if (!bln_Block) {
            String strData = strString;

            if (strString == null || strDelimiter == null) {
                return null;
            }

            Vector vStrings = new Vector();

            while (strData.indexOf(strDelimiter) > -1) {
                String t = strData.substring(0, strData.indexOf(strDelimiter));
                vStrings.addElement(t);
                strData = strData.substring(strData.indexOf(strDelimiter)
                        + strDelimiter.length(), strData.length());
            }

            // The remainder after the last delimiter is kept unless it is exactly one space, so
            // ('a/ ', '/') gives only a while ('a/', '/') gives a and ''.
            if (!strData.equals(" ")) {
                vStrings.addElement(strData);
            }

            String[] strTemp = new String[vStrings.size()];

            for (int i = 0; i < vStrings.size(); i++) {
                strTemp[i] = vStrings.elementAt(i).toString();
            }

            return (strTemp);

        } else {
            return null;
        }
    }

    /**
     * Reports 'wifi', then 'mobiledata', then 'nonetwork' in that order of preference. isAvailable
     * tells whether connectivity on that type is possible rather than whether it is connected;
     * isConnect checks the active connection instead.
     */
    public String checkNetworkStatus(Context mContext) {
        if (!bln_Block) {
            if (mContext == null) {
                return "";
            }

            ConnectivityManager connMgr = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mMobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if (networkInfo.isAvailable()) {
                return "wifi";

            } else if (mMobile.isAvailable()) {
                return "mobiledata";

            } else {
                return "nonetwork";
            }

        } else {
            return "";
        }
    }

    /**
     * Returns 'VALUE2' when the first value is earlier and 'VALUE1' otherwise, so equal values
     * also give 'VALUE1'. With 'HH:mm', ('09:00', '10:00') gives 'VALUE2' and ('10:00', '10:00')
     * gives 'VALUE1'; empty input or a parse failure gives ''.
     */
    public String compareTwoDate(String strFormat, String strValue1, String strValue2) {
        if (!bln_Block) {
            if (strFormat == null) {
                return "";
            }

            if (strValue1 == null) {
                return "";
            }

            if (strValue2 == null) {
                return "";
            }

            if (strFormat.equals("") || strValue1.equals("") || strValue2.equals("")) {
                return "";
            }

            try {
                SimpleDateFormat sdf = new SimpleDateFormat(strFormat, Locale.ENGLISH);
                Date startDate = sdf.parse(strValue1);
                Date endDate = sdf.parse(strValue2);

                if (startDate.compareTo(endDate) < 0) {
                    return "VALUE2";

                } else {
                    return "VALUE1";
                }

            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    /**
     * The user's answer arrives in the activity's onRequestPermissionsResult with requestCode.
     */
    public void request_StoragePermission(Activity mActivity, int requestCode) {
        if (!bln_Block) {
            if (mActivity == null) {
                return;
            }

            ActivityCompat.requestPermissions(mActivity, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    /**
     * Returns true when either write or read storage access is granted, so a read-only grant also
     * counts.
     */
    public boolean getStoragePermission(Context mContext) {
        if (!bln_Block) {
            if (mContext == null) {
                return false;
            }

            return ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        return false;
    }

    public void request_CameraPermission(Activity mActivity, int requestCode) {
        if (!bln_Block) {
            if (mActivity == null) {
                return;
            }

            ActivityCompat.requestPermissions(mActivity, new String[]{
                            Manifest.permission.CAMERA}, requestCode);
        }
    }

    public boolean getCameraPermission(Context mContext) {
        if (!bln_Block) {
            if (mContext == null) {
                return false;
            }

            return ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        }
        return false;
    }

    /**
     * Requests coarse location only; getLocationPermission checks the same permission, so fine
     * location is not requested here.
     */
    public void request_LocationPermission(Activity mActivity, int requestCode) {
        if (!bln_Block) {
            if (mActivity == null) {
                return;
            }

            ActivityCompat.requestPermissions(mActivity, new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION}, requestCode);
        }
    }

    public boolean getLocationPermission(Context mContext) {
        if (!bln_Block) {
            if (mContext == null) {
                return false;
            }

            return ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        return false;
    }

    public void request_CalendarPermission(Activity mActivity, int requestCode) {
        if (!bln_Block) {
            if (mActivity == null) {
                return;
            }

            ActivityCompat.requestPermissions(mActivity, new String[]{
                            Manifest.permission.WRITE_CALENDAR}, requestCode);
        }
    }

    /**
     * Either write or read calendar access counts as granted, matching the pattern of
     * getStoragePermission.
     */
    public boolean getCalendarPermission(Context mContext) {
        if (!bln_Block) {
            if (mContext == null) {
                return false;
            }

            return ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
        }
        return false;
    }

    /**
     * Cancels the notification this app posted under intNotifyID with no tag.
     */
    public void cancelNotification(Context mContext, int intNotifyID) {
        if (!bln_Block) {
            if (mContext == null) {
                return;
            }

            NotificationManager notificationManager = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(intNotifyID);
        }
    }

    /**
     * Scans the running processes visible to this app for one with IMPORTANCE_FOREGROUND whose
     * processName equals the package name, so only the app's default process is matched. A null
     * process list returns false.
     */
    public boolean isAppOnForeground(Context context) {
        if (!bln_Block) {
            if (context == null) {
                return false;
            }

            ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses =
                    activityManager.getRunningAppProcesses();
            if (appProcesses == null) {
                return false;
            }

            final String packageName = context.getPackageName();

            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && appProcess.processName.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Deletes children depth-first before the directory itself, since File.delete fails on a
     * non-empty directory. If listFiles returns null, the exception ends that call without
     * deleting the directory, while sibling calls further up carry on.
     */
    public void deleteRecursive(File fileOrDirectory) {
        if (!bln_Block) {
            if (fileOrDirectory == null) {
                return;
            }

            try {
                if (fileOrDirectory.isDirectory()) {
                    for (File child : fileOrDirectory.listFiles()) {
                        deleteRecursive(child);
                    }
                }
                fileOrDirectory.delete();

            } catch (Exception e) {
            }
        }
    }

    /**
     * Copies the objects into a list, sorts them by the string under strValue and returns a new
     * array; the objects themselves are the same instances as in the input. valueSort true gives
     * descending order. A missing key reads as '', which sorts first in ascending order, and a
     * non-object element makes getJSONObject throw so the method returns null.
     */
    public JSONArray sortJsonArray(JSONArray jsonArray, final String strValue, final boolean valueSort) {
        if (!bln_Block) {
            if (jsonArray == null || strValue == null) {
                return null;
            }

            try {
                List<JSONObject> jsonValues = new ArrayList<>();

                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonValues.add(jsonArray.getJSONObject(i));
                    }
                }

                Collections.sort(jsonValues, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        String val1 = "";
                        String val2 = "";

                        try {
                            val1 = a.getString(strValue);
                            val2 = b.getString(strValue);

                        } catch (Exception e) {
                        }

                        if (valueSort) {
                            // Descending order
                            return val2.compareTo(val1);

                        } else {
                            // Ascending order
                            return val1.compareTo(val2);
                        }
                    }
                });

                return new JSONArray(jsonValues);

            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Values are read as strings and converted with Integer.valueOf, so '10' sorts after '9' here,
     * unlike the string sort where '10' comes first. Returns null when sorting throws.
     */
    public JSONArray sortJsonArray_Integer(JSONArray jsonArray, final String strValue, final boolean valueSort) {
        if (!bln_Block) {
            if (jsonArray == null || strValue == null) {
                return null;
            }

            try {
                List<JSONObject> jsonValues = new ArrayList<>();

                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonValues.add(jsonArray.getJSONObject(i));
                    }
                }

                Collections.sort(jsonValues, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        Integer val1 = null;
                        Integer val2 = null;

                        try {
                            val1 = Integer.valueOf(a.getString(strValue));
                            val2 = Integer.valueOf(b.getString(strValue));

                        } catch (Exception ignored) {
                        }

                        // a value that could not be read fails the whole sort
                        if (valueSort) {
                            // Descending order
                            return val2.compareTo(val1);

                        } else {
                            // Ascending order
                            return val1.compareTo(val2);
                        }
                    }
                });

                return new JSONArray(jsonValues);

            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * A missing or unparseable value compares as 0, equal to anything, instead of aborting, so the
     * sort completes and such objects end up wherever the merge leaves them. Returns null only
     * when copying or sorting throws.
     */
    public JSONArray sortJsonArray_Float(JSONArray jsonArray, final String strValue, final boolean valueSort) {
        if (!bln_Block) {
            if (jsonArray == null || strValue == null) {
                return null;
            }

            try {
                List<JSONObject> jsonValues = new ArrayList<>();

                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonValues.add(jsonArray.getJSONObject(i));
                    }
                }

                Collections.sort(jsonValues, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        try {
                            Float val1 = Float.parseFloat(a.getString(strValue));
                            Float val2 = Float.parseFloat(b.getString(strValue));

                            if (valueSort) {
                                // Descending order
                                return val2.compareTo(val1);

                            } else {
                                // Ascending order
                                return val1.compareTo(val2);
                            }

                        } catch (Exception e) {
                            return 0;
                        }
                    }
                });

                return new JSONArray(jsonValues);

            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Same rules as sortJsonArray_Float with double precision, so values that differ beyond float
     * precision keep their order here.
     */
    public JSONArray sortJsonArray_Double(JSONArray jsonArray, final String strValue, final boolean valueSort) {
        if (!bln_Block) {
            if (jsonArray == null || strValue == null) {
                return null;
            }

            try {
                List<JSONObject> jsonValues = new ArrayList<>();

                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonValues.add(jsonArray.getJSONObject(i));
                    }
                }

                Collections.sort(jsonValues, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        try {
                            Double val1 = Double.parseDouble(a.getString(strValue));
                            Double val2 = Double.parseDouble(b.getString(strValue));

                            if (valueSort) {
                                // Descending order
                                return val2.compareTo(val1);

                            } else {
                                // Ascending order
                                return val1.compareTo(val2);
                            }

                        } catch (Exception ignored) {
                            return 0;
                        }
                    }
                });

                return new JSONArray(jsonValues);

            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Returns null when there is no active network, '' when the active network is not connected or
     * Wi-Fi reports no SSID, and otherwise the SSID from WifiManager, which the platform wraps in
     * double quotes when it is valid UTF-8.
     */
    public String getCurrentSsid(Context context) {
        if (!bln_Block) {
            if (context == null) {
                return "";
            }

            String ssid = "";
            ConnectivityManager connManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

            if (networkInfo == null) {
                return null;
            }

            if (networkInfo.isConnected()) {
                final WifiManager wifiManager = (WifiManager) context
                        .getSystemService(Context.WIFI_SERVICE);
                final WifiInfo connectionInfo = wifiManager.getConnectionInfo();

                if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getSSID())) {
                    ssid = connectionInfo.getSSID();
                }
            }

            return ssid;
        }
        return "";
    }

    /**
     * Shifts the elements from the end down to intPos one place right, then writes jObj at intPos:
     * [A, B, C] with intPos 1 puts C at index 3 and B at 2, giving [A, X, B, C]. An intPos at or
     * beyond the end skips the shift and writes there directly.
     */
    public void addToPos(int intPos, JSONObject jObj, JSONArray jArray) {
        if (!bln_Block) {
            if (jObj == null || jArray == null) {
                return;
            }

            try {
                for (int i = jArray.length(); i > intPos; i--) {
                    jArray.put(i, jArray.get(i - 1));
                }

                jArray.put(intPos, jObj);

            } catch (Exception e) {
            }
        }
    }

    /**
     * Loads the picked or captured image, turns it upright from its EXIF orientation and caps its
     * longer side at 5000 px. A failed load returns null.
     */
    public Bitmap getCameraBitmap(Context strContext, Intent intent) {
        Bitmap photo = null;

        if (!bln_Block) {
            try {
                Uri imageUri = getPickImageResultUri(strContext, intent);
                photo = MediaStore.Images.Media.getBitmap(strContext.getContentResolver(), imageUri);

                // photo is reassigned step by step, so an exception after loading returns the
                // bitmap as far as it got, unrotated or unscaled.
                photo = rotateImageIfRequired(photo, imageUri);
                photo = getResizedBitmap(photo, 5000);

            } catch (Exception ig) {
            }
        }

        return photo;
    }

    /**
     * A null intent or one whose action is ACTION_IMAGE_CAPTURE counts as a camera result and
     * points at the cache file profile.png, so a capture must have been told to write to that
     * file; any other intent supplies its own data Uri.
     */
    private Uri getPickImageResultUri(Context strContext, Intent data) {
        boolean isCamera = true;
        if (data != null) {
            String action = data.getAction();
            isCamera = action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
        }
        return isCamera ? getCaptureImageOutputUri(strContext) : data.getData();
    }

    /**
     * ExifInterface reads the file at the Uri's path, so the rotation is found for file Uris such
     * as the camera output; an IOException here reaches the catch in getCameraBitmap.
     */
    private Bitmap rotateImageIfRequired(Bitmap img, Uri selectedImage) throws IOException {
        ExifInterface ei = new ExifInterface(selectedImage.getPath());
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(img, 90);

            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(img, 180);

            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(img, 270);

            default:
                return img;
        }
    }

    /**
     * Recycles the source after copying, so callers may only use the returned bitmap afterwards; a
     * rotation by 90 or 270 swaps width and height.
     */
    private Bitmap rotateImage(final Bitmap img, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);

        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        img.recycle();

        return rotatedImg;
    }

    /**
     * Returns null when external cache storage is unavailable, and getCameraBitmap then fails to
     * load and returns null.
     */
    private Uri getCaptureImageOutputUri(Context strContext) {
        Uri outputFileUri = null;
        File getImage = strContext.getExternalCacheDir();

        if (getImage != null) {
            outputFileUri = Uri.fromFile(new File(getImage.getPath(), "profile.png"));
        }

        return outputFileUri;
    }

    /**
     * Scales so the longer side equals maxSize and keeps the aspect ratio: 10000x5000 with 5000
     * gives ratio 2 and 5000x2500; 3000x6000 gives ratio 0.5 and 2500x5000. A square image takes
     * the else branch and ends at maxSize on both sides, and images within maxSize on both sides
     * are returned unchanged.
     */
    private Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        if (width <= maxSize && height <= maxSize) {
            return image;
        }

        float bitmapRatio = (float) width / (float) height;

        if (bitmapRatio > 1) {
            width = maxSize;
            height = (int) (width / bitmapRatio);

        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }

        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    /**
     * Returns true at the first character that isChinese accepts; blank text returns false without
     * scanning.
     */
    public boolean containsChinese(String strText) {
        if (!bln_Block) {
            if (strText == null) {
                return false;
            }

            if (strText.trim().equals("")) {
                return false;
            }

            for (int i = 0; i < strText.length(); i++) {
                if (isChinese(strText.charAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tests a single UTF-16 char against 0x4E00 to 0x9FA5, the core CJK Unified Ideographs range,
     * so characters stored as surrogate pairs are not matched.
     */
    private boolean isChinese(char c) {
        if (!bln_Block) {
            // 根据字节码判断
            if (c >= 0x4E00 && c <= 0x9FA5) {
                return true;
            }

            return false;
        }
        return false;
    }

    /**
     * Checks only the active network, requiring both state CONNECTED and isConnected; a missing
     * active network or any exception gives false.
     */
    public boolean isConnect(Context context) {
        if (!bln_Block) {
            if (context == null) {
                return false;
            }

            try {
                ConnectivityManager conMgr = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = conMgr.getActiveNetworkInfo();

                if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED
                        && netInfo.isConnected()) {
                    return true;
                }

            } catch (Exception e) {
            }

            return false;
        }
        return false;
    }

    /**
     * Treats the large and xlarge screen-size buckets of the current configuration as tablets;
     * normal and small buckets return false.
     */
    public boolean isTablet(Context context) {
        if (!bln_Block) {
            if (context == null) {
                return false;
            }

            boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                    == Configuration.SCREENLAYOUT_SIZE_XLARGE);
            boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                    == Configuration.SCREENLAYOUT_SIZE_LARGE);

            return (xlarge || large);

        } else {
            return false;
        }
    }

    /**
     * Walks the view tree depth-first and gives every non-EditText view a touch listener that
     * hides the keyboard, so tapping outside a text field closes it. setOnTouchListener replaces
     * any listener those views already had.
     */
    public void setupUI(final Activity mActivity, View view) {
        if (!bln_Block) {
            if (mActivity == null || view == null) {
                return;
            }

            // Set up touch listener for non-text box views to hide keyboard.
            if (!(view instanceof EditText)) {
                view.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        hideKeyboard(mActivity);
                        // Returning false leaves the touch unconsumed, so the view's own click and
                        // scroll handling still run.
                        return false;
                    }
                });
            }

            //If a layout container, iterate over children and seed recursion.
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View innerView = ((ViewGroup) view).getChildAt(i);
                    setupUI(mActivity, innerView);
                }
            }
        }
    }

    /**
     * Takes the last '/'-separated part of the link as the file name and looks for <external
     * storage>/<App_Name>/<name without .zip>/unzip/index.html. If that page exists it is shown at
     * once; otherwise a progress dialog with Cancel is shown and download_Zipfile fetches the
     * archive in the background. Every place that builds these paths uses the same replaceAll
     * expression, so the folder names agree.
     */
    public void downloadZipFile(final Activity mActivity, String downloadLink,
                                final WebView webView, final ProgressDialog pDialog) {

        if (!bln_Block) {
            if (mActivity == null || downloadLink == null || webView == null) {
                return;
            }

            if (!downloadLink.contains("/")) {
                return;
            }

            final String[] splitUrl_Arr = Split(downloadLink, "/");

            if (splitUrl_Arr.length <= 0) {
                return;
            }

            final String strFileName = splitUrl_Arr[splitUrl_Arr.length - 1];

            if (downloadLink.contains("https://") || downloadLink.contains("http://")) {

                // A link ending in '/' gives an empty last part from Split and stops here, as does
                // a segment spelled 'null'.
                if (strFileName.equals("") || strFileName.equals("null")) {
                    return;
                }

                String strZipPath = Environment.getExternalStorageDirectory().toString() + "/"
                        + App_Name + "/" + strFileName.replaceAll(".zip", "") + "/unzip/index.html";
                File fZip = new File(strZipPath);

                if (fZip.exists()) {
                    displayWebview(mActivity, webView, strZipPath);
                    return;

                } else {
                    final ProgressDialog progressDialog = new ProgressDialog(mActivity);
                    progressDialog.setMessage("Loading...");
                    progressDialog.setCancelable(false);
                    // Cancel clears bln_Download so the worker stops at its next read check, then
                    // deletes the partly written folder.
                    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    String root = Environment.getExternalStorageDirectory()
                                            .toString();
                                    String strFolderPath = root + "/" + App_Name;

                                    File downloadflie = new File(strFolderPath, strFileName.replaceAll(".zip", ""));

                                    bln_Download = false;

                                    if (downloadflie.exists()) {
                                        deleteRecursive(downloadflie);
                                    }

                                    dialogInterface.dismiss();
                                }
                            });
                    progressDialog.show();
                    // Set before starting the worker, since a previous cancel or finished download
                    // leaves it false and the worker loop would not run.
                    bln_Download = true;
                    download_Zipfile(mActivity, downloadLink, strFileName, webView, progressDialog);
                }
            }
        }
    }

    /**
     * Runs the download on a new thread, writing to <App_Name>/<name>/<name.zip> and posting
     * progress to the UI thread. Both the success and error paths set bln_Download false, so a
     * normal run makes one pass of the outer loop. Afterwards a further thread calls
     * UnzipAssets.unZip and shows unzip/index.html in webView once it exists.
     */
    private void download_Zipfile(final Activity mActivity, final String downloadLink,
                                  final String namePdf, final WebView webView,
                                  final ProgressDialog pDialog) {

        // NO CHECK BLOCK LEVEL

        new Thread(
                new Runnable() {
                    public void run() {
                        while (bln_Download) {
                            String root = (Environment.getExternalStorageDirectory().toString());
                            String strPath = root + "/" + App_Name;

                            File folder = new File(root, App_Name);

                            if (!folder.exists()) {
                                folder.mkdir();
                            }

                            File downloadflie = new File(strPath, namePdf.replaceAll(".zip", ""));

                            if (!downloadflie.exists()) {
                                downloadflie.mkdir();
                            }

                            File pdfFile = new File(downloadflie, namePdf);

                            try {
                                pdfFile.createNewFile();
                            } catch (IOException e) {
                            }
                            FileOutputStream fos = null;
                            HttpURLConnection c = null;
                            InputStream is = null;
                            try {
                                fos = new FileOutputStream(pdfFile);
                                URL u = new URL(downloadLink);
                                c = (HttpURLConnection) u.openConnection();
                                c.connect();
                                // These counters are instance fields read by the UI runnable
                                // below, so two downloads running on the same instance would share
                                // them.
                                fileSize = 0;
                                // getContentLength returns -1 when the server sends no length
                                // header.
                                maxSize = c.getContentLength();
                                is = c.getInputStream();

                                byte[] buffer = new byte[1024];
                                int len1 = 0;
                                // Checking bln_Download before each 1024-byte read lets Cancel
                                // stop the transfer in the middle of the file.
                                while (bln_Download && ((len1 = is.read(buffer)) > 0)) {
                                    fos.write(buffer, 0, len1);
                                    fileSize += len1;
                                    mActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            pDialog.setMessage("Downloading...\n\n" + Downloader.FormatFileSize(fileSize) + "/" + Downloader.FormatFileSize(maxSize));
                                            // Compares the integer percentage: 512000 of 1024000
                                            // bytes gives 51200000 / 1024000 = 50, and the text
                                            // switches to 'Download Complete' once the division
                                            // reaches exactly 100.
                                            if (((fileSize * 100) / maxSize) == 100) {
                                                pDialog.setMessage("Download Complete\n\n" + Downloader.FormatFileSize(fileSize) + "/" + Downloader.FormatFileSize(maxSize));
                                            }
                                        }
                                    });
                                }

                                mActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        pDialog.setTitle("Alert");
                                        pDialog.setMessage("Unziping file, please wait...");
                                        pDialog.setCancelable(false);
                                        pDialog.show();

                                        // The unzip step runs on its own thread so the UI thread
                                        // stays free, and the result is posted back to it
                                        // afterwards.
                                        new Thread() {
                                            public void run() {
                                                try {

                                                    String strZipPath = Environment.getExternalStorageDirectory().toString() + "/" + App_Name + "/" + namePdf.replaceAll(".zip", "");
                                                    File excesFile = new File(strZipPath, "unzip");

                                                    if (!excesFile.exists()) {
                                                        excesFile.mkdir();
                                                    }

                                                    UnzipAssets.unZip(namePdf, strZipPath.toString(), true);

                                                } catch (Exception e) {
                                                }

                                                mActivity.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        if (pDialog != null) {
                                                            if (pDialog.isShowing()) {
                                                                pDialog.dismiss();
                                                            }
                                                        }

                                                        String strZipPath = Environment.getExternalStorageDirectory().toString() + "/" + App_Name + "/" + namePdf.replaceAll(".zip", "") + "/unzip/index.html";
                                                        File fZip = new File(strZipPath);

                                                        // The page is shown only if index.html exists after
                                                        // unzipping; otherwise the dialog just closes.
                                                        if (fZip.exists()) {
                                                            displayWebview(mActivity, webView, strZipPath);
                                                        }
                                                    }
                                                });
                                            }
                                        }.start();
                                    }// end run
                                });

                                // Clearing the flag ends the outer while loop after this pass.
                                bln_Download = false;
                                pDialog.dismiss();
                                fos.close();

                            } catch (Exception e) {
                                bln_Download = false;
                                mActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (pDialog.isShowing()) {
                                            pDialog.dismiss();
                                        }
                                    }
                                });
                            } finally {
                                // Runs on every exit from the try, so the file, stream and
                                // connection are released after an error too; closing fos again
                                // after the close above does no harm.
                                closeQuietly(fos, is, c);
                            }
                        }
                    }
                }).start();
    }

    /**
     * Closes each resource in its own try so a failing close does not skip the rest, then
     * disconnects the connection.
     */
    private void closeQuietly(FileOutputStream fos, InputStream is, HttpURLConnection c) {
        try {
            if (fos != null) {
                fos.close();
            }
        } catch (IOException e) {
        }
        try {
            if (is != null) {
                is.close();
            }
        } catch (IOException e) {
        }
        if (c != null) {
            c.disconnect();
        }
    }

    public void displayWebview(final Activity mActivity, WebView mView, String strIndexPath) {
        if (!bln_Block) {
            if (mActivity == null || mView == null) {
                return;
            }

            if (strIndexPath == null || strIndexPath.length() <= 0) {
                return;
            }

            mView.getSettings().setAppCachePath(mActivity.getApplicationContext().getCacheDir()
                    .getAbsolutePath());
            mView.getSettings().setAllowFileAccess(true);
            mView.getSettings().setAppCacheEnabled(true);
            mView.getSettings().setJavaScriptEnabled(true);
            mView.loadUrl("file://" + strIndexPath);
            mView.setWebViewClient(new WebViewClient() {
                // Returning true after loadUrl keeps every followed link inside this WebView
                // instead of handing it to another app.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }

                public void onReceivedError(WebView view, int errorCode, String description,
                                            String failingUrl) {
                    Toast.makeText(mActivity, "Zip Error", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Returns the full weekday name, such as 'Monday', in the device's default locale.
     */
    public String get_dayOfWeek() {
        if (!bln_Block) {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE");
                Date d = new Date();
                return dateFormat.format(d);

            } catch (Exception e) {
            }

            return "";

        } else {
            return "";
        }
    }

    /**
     * Builds an empty key store of the default type, adds each .crt file at the top level of
     * assets under its file name as alias, and returns trust managers that use those certificates
     * as trust anchors. Any failure, including a file that does not parse, returns null.
     */
    private TrustManager[] getTrustManagers(Context mContext) throws KeyStoreException,
            NoSuchAlgorithmException, CertificateException {
        if (!bln_Block) {
            try {
                // trust store built from the certificates shipped in the assets
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // load(null, null) initialises an empty store, which must happen before entries
                // can be added.
                trustStore.load(null, null);

                AssetManager assetManager = mContext.getAssets();
                String[] files = assetManager.list("");

                for (String fileName : files) {
                    // all cert file ends with "crt"
                    if (fileName.endsWith(".crt")) {
                        // get the x509 crt certificates
                        final CertificateFactory cf = CertificateFactory.getInstance("X509");
                        final InputStream caInput = new BufferedInputStream(
                                assetManager.open(fileName));
                        Certificate ca;
                        try {
                            ca = cf.generateCertificate(caInput);
                            if (DEBUG) {
                                Log.e("CERT", "CA certificate ["
                                        + ((X509Certificate) ca).getSubjectDN()
                                        + "] added to truststore.");
                            }

                        } finally {
                            caInput.close();
                        }

                        // Because the alias is the file name, two files in different folders
                        // cannot clash; only the top-level listing is read.
                        trustStore.setCertificateEntry(fileName, ca);
                    }
                }

                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory
                        .getDefaultAlgorithm());
                tmf.init(trustStore);

                return tmf.getTrustManagers();

            } catch (Exception e) {
            }

            return null;

        } else {
            return null;
        }
    }

    /**
     * Downloads on a new thread to <external storage>/<App_Name>/<namePdf>.pdf, posting size and
     * percentage to pDialog, then opens the file with showPdf. There is no cancel flag here, so
     * the transfer runs to the end or to an error, and it uses the same fileSize and maxSize
     * fields as the ZIP download.
     */
    public void downloadPDF(final Activity mActivity, String downloadLink, final String namePdf,
                            final ProgressDialog pDialog) {

        if (!bln_Block) {
            new Thread(
                    new Runnable() {
                        public void run() {
                            String root = Environment.getExternalStorageDirectory().toString();
                            File folder = new File(root, App_Name);
                            folder.mkdir();

                            File pdfFile = new File(folder, namePdf + ".pdf");

                            try {
                                pdfFile.createNewFile();
                            } catch (IOException e) {
                            }
                            FileOutputStream fos = null;
                            HttpURLConnection c = null;
                            InputStream is = null;
                            try {
                                fos = new FileOutputStream(pdfFile);
                                URL u = new URL(downloadLink);
                                c = (HttpURLConnection) u.openConnection();
                                c.connect();
                                fileSize = 0;
                                maxSize = c.getContentLength();
                                is = c.getInputStream();

                                byte[] buffer = new byte[1024];
                                int len1 = 0;

                                while ((len1 = is.read(buffer)) > 0) {
                                    Log.v("INFO", "here3");
                                    fos.write(buffer, 0, len1);
                                    fileSize += len1;
                                    mActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            pDialog.setMessage("Downloading...\n\n" + Downloader.FormatFileSize(fileSize) + "/" + Downloader.FormatFileSize(maxSize));
                                            // setProgress takes the integer percentage, so the
                                            // dialog's maximum should be 100 for the bar to match.
                                            pDialog.setProgress((fileSize * 100) / maxSize);
                                            if (((fileSize * 100) / maxSize) == 100) {
                                                pDialog.setMessage("Download Complete\n\n" + Downloader.FormatFileSize(fileSize) + "/" + Downloader.FormatFileSize(maxSize));
                                            }
                                        }
                                    });
                                }

                                showPdf(mActivity, namePdf);
                                pDialog.dismiss();
                                fos.close();

                            } catch (Exception e) {
                                mActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (pDialog.isShowing()) {
                                            pDialog.dismiss();
                                        }
                                    }
                                });
                            } finally {
                                closeQuietly(fos, is, c);
                            }
                        }
                    }).start();
        }
    }

    /**
     * Builds the same path downloadPDF writes to and asks for an app that views application/pdf;
     * with none installed a short toast is shown.
     */
    public void showPdf(Activity mActivity, String FileName) {
        if (!bln_Block) {
            File file = new File(Environment.getExternalStorageDirectory() + "/" + App_Name + "/" + FileName + ".pdf");
            Uri path = Uri.fromFile(file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(path, "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            try {
                mActivity.startActivity(intent);

            } catch (ActivityNotFoundException e) {
                Toast.makeText(mActivity, "No Application available to view PDF", Toast.LENGTH_SHORT).show();
            }
        }
    }

    //Reset
    public void clearData(Context context) {
        // Clears every entry in the preferences file named App_Name, the file initStorage opened,
        // including the stored device id, which getIMEI recreates on its next call.
        if (!bln_Block) {
            if (context == null) {
                return;
            }

            SharedPreferences preferences = context.getSharedPreferences(App_Name, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear().commit();
        }
    }

    /**
     * Finishing after starting the new activity removes the current one from the back stack.
     */
    public void startActivity(Activity mActivity, Class<?> cls, boolean blnFinishCurrent) {
        if (!bln_Block && mActivity != null && cls != null) {
            mActivity.startActivity(new Intent(mActivity, cls));
            if (blnFinishCurrent) {
                mActivity.finish();
            }
        }
    }

    /**
     * The animations are applied right after startActivity so they take effect for this
     * transition; an enterAnim of 0 leaves the default transition.
     */
    public void startActivity(Activity mActivity, Class<?> cls, boolean blnFinishCurrent, int enterAnim, int exitAnim) {
        if (!bln_Block && mActivity != null && cls != null) {
            mActivity.startActivity(new Intent(mActivity, cls));
            if (enterAnim != 0 && enterAnim != 0) {
                mActivity.overridePendingTransition(enterAnim, exitAnim);
            }
            if (blnFinishCurrent) {
                mActivity.finish();
            }
        }
    }

    /**
     * Lets the user hold a finger on the end drawable to reveal the password: ACTION_DOWN within
     * that drawable's width from the right edge switches to visible text, ACTION_UP there switches
     * back to masked input, and the cursor moves to the end after each switch. The EditText needs
     * a right compound drawable, since index 2 is read on touch.
     */
    public void clicktoShowPassword(final EditText mEdittext) {
        if (!bln_Block) {
            if (mEdittext == null) {
                return;
            }
            mEdittext.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (event.getRawX() >= (mEdittext.getRight() - mEdittext.getCompoundDrawables()[2].getBounds().width())) {
                            mEdittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            mEdittext.setSelection(mEdittext.getText().length());
                            return true;
                        }
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (event.getRawX() >= (mEdittext.getRight() - mEdittext.getCompoundDrawables()[2].getBounds().width())) {
                            mEdittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            mEdittext.setSelection(mEdittext.getText().length());
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * The flag applies to this activity's window, so the screen stays on only while that window is
     * visible.
     */
    public void keepScreenOn(Activity activity) {
        if (!bln_Block) {
            if (activity == null) {
                return;
            }

            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * color is a color resource id resolved through getResources().getColor; 0 or a pre-Lollipop
     * device leaves the status bar unchanged.
     */
    public void statusBarColor(Activity mActivity, int color) {
        if (!bln_Block) {
            if (mActivity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || color == 0) {
                return;
            }

            Window window = mActivity.getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // finally change the color
            window.setStatusBarColor(mActivity.getResources().getColor(color));
        }
    }

    /**
     * Returns true for an existing file or directory and false for null, a missing path or an
     * exception.
     */
    public boolean isFile_Exists(String strFullPath) {
        if (bln_Block || strFullPath == null) {
            return false;
        }

        try {
            File file = new File(strFullPath);

            if (file.exists()) {
                return true;
            }

        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Removes spaces and dashes before dialing: '012-345 678' becomes 'tel:012345678'. ACTION_DIAL
     * opens the dialer with the number filled in and does not place the call, so no call
     * permission is needed.
     */
    public void callPhone(Activity activity, String strPhone) {
        if (!bln_Block) {
            if (activity == null || strPhone == null) {
                return;
            }

            String strNewPhone = strPhone;

            if (strPhone.contains(" ")) {
                strNewPhone = strPhone.replaceAll(" ", "");
            }

            if (strNewPhone.contains("-")) {
                strNewPhone = strNewPhone.replaceAll("-", "");
            }

            if (strNewPhone.equals("") || strNewPhone.length() <= 0) {
                return;
            }

            try {
                String strUri = "tel:" + strNewPhone;
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(strUri));
                activity.startActivity(intent);

            } catch (Exception e) {
            }
        }
    }

    /**
     * intColor is a color resource id; 0 is treated as no color. setLinearBackgroud below follows
     * the same rule.
     */
    public void setRelativeBackgroud(Activity activity, RelativeLayout mLayout, int intColor) {
        if (!bln_Block) {
            if (activity == null || mLayout == null || intColor == 0) {
                return;
            }

            mLayout.setBackgroundColor(ContextCompat.getColor(activity, intColor));
        }
    }

    public void setLinearBackgroud(Activity activity, LinearLayout mLayout, int intColor) {
        if (!bln_Block) {
            if (activity == null || mLayout == null || intColor == 0) {
                return;
            }

            mLayout.setBackgroundColor(ContextCompat.getColor(activity, intColor));
        }
    }

    /**
     * ACTION_SENDTO with a bare mailto: Uri limits the chooser to apps that handle email; a null
     * or empty strTitle gives the chooser title 'Send Email'.
     */
    public void sendEmail(Activity activity, String strTitle, String strEmailTo,
                          String strSubject, String strContent) {
        if (!bln_Block) {
            if (activity == null || strEmailTo == null || strSubject == null || strContent == null) {
                return;
            }

            Intent i = new Intent(Intent.ACTION_SENDTO);
            i.setData(Uri.parse("mailto:"));
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{strEmailTo});
            i.putExtra(Intent.EXTRA_SUBJECT, strSubject);
            i.putExtra(Intent.EXTRA_TEXT, strContent);

            if (strTitle == null) {
                activity.startActivity(Intent.createChooser(i, "Send Email"));

            } else {
                if (strTitle.length() > 0) {
                    activity.startActivity(Intent.createChooser(i, strTitle));

                } else {
                    activity.startActivity(Intent.createChooser(i, "Send Email"));
                }
            }
        }
    }

    /**
     * Accepts several recipients and uses ACTION_SEND; unlike the single-recipient version, null
     * subject, text or recipient array are passed through without checks.
     */
    public void sendEmail(Activity activity, String strTitle, String[] arrEmailTo,
                          String strSubject, String strContent) {
        if (!bln_Block) {
            if (activity == null) {
                return;
            }

            Intent i = new Intent(Intent.ACTION_SEND);
            i.setData(Uri.parse("mailto:"));
            i.putExtra(Intent.EXTRA_EMAIL, arrEmailTo);
            i.putExtra(Intent.EXTRA_SUBJECT, strSubject);
            i.putExtra(Intent.EXTRA_TEXT, strContent);

            if (strTitle == null) {
                activity.startActivity(Intent.createChooser(i, "Send Email"));

            } else {
                if (strTitle.length() > 0) {
                    activity.startActivity(Intent.createChooser(i, strTitle));

                } else {
                    activity.startActivity(Intent.createChooser(i, "Send Email"));
                }
            }
        }
    }

    /**
     * Wraps the first case-insensitive match of strText in a font tag for HTML rendering, keeping
     * the matched text's original casing: ('Hello World', 'world', '#FF0000') gives "Hello <font
     * color='#FF0000'>World</font>". An empty color becomes '#000000', and no match returns
     * strString unchanged.
     */
    public String richTextColor(String strString, String strText, String strColor) {
        if (!bln_Block) {
            if (strString == null || strText == null || strColor == null) {
                return "";
            }

            int intIndex = strString.toLowerCase()
                    .indexOf(strText.toLowerCase());

            if (intIndex < 0) {
                return strString;
            }

            String strFront = strString.substring(0, intIndex);
            String strLast = strString.substring(intIndex + strText.length(),
                    strString.length());

            String strHearder;

            if (strColor.length() == 0) {
                strColor = "#000000";
                strHearder = "<font color='" + strColor + "'>";

            } else {
                strHearder = "<font color='" + strColor + "'>";
            }

            String strColoredText = strHearder
                    + (strString.substring(intIndex,
                    intIndex + strText.length()) + "</font>");

            return (strFront + strColoredText + strLast);
        }
        return "";
    }

    // search from JSONArray
    public JSONArray searchText(JSONArray mArray, String strValue, String strResult) {
        // Returns the objects whose value under strValue, read as text, contains strResult
        // ignoring case. An empty input array and any exception both return null rather than an
        // empty array.
        if (!bln_Block) {
            if (mArray == null || strValue == null || strResult == null) {
                return null;
            }

            JSONArray jArray = new JSONArray();

            try {
                if (mArray.length() > 0) {
                    for (int i = 0; i < mArray.length(); i++) {
                        // Each object is copied through toString and reparsed, so changes to the
                        // returned objects do not reach mArray.
                        JSONObject jo = new JSONObject(mArray.getJSONObject(i).toString());

                        if (jo.has(strValue)) {
                            if (jo.get(strValue).toString().toLowerCase().equals(strResult.toLowerCase())
                                    || jo.get(strValue).toString().toLowerCase().contains(strResult.toLowerCase())) {
                                jArray.put(jo);
                            }
                        }
                    }

                    return jArray;
                }

            } catch (Exception e) {
            }

            return null;

        } else {
            return null;
        }
    }

    public void direct_toPlaystore(Activity activity, String strPackage) {
        if (!bln_Block) {
            if (activity == null || activity == null || strPackage.equals("")) {
                return;
            }

            try {
                Intent marketintent = new Intent(Intent.ACTION_VIEW);
                marketintent.setData(Uri.parse("market://details?id=" + strPackage));
                activity.startActivity(marketintent);

            } catch (Exception e) {
            }
        }
    }

    /**
     * Opens this app's system details page, where the user can change permissions that were
     * denied.
     */
    public void openSettings(Activity activity) {
        if (!bln_Block) {
            if (activity == null) {
                return;
            }

            try {
                Intent i = new Intent();
                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                i.setData(Uri.parse(
                        "package:" + activity.getPackageName()));
                activity.startActivity(i);

            } catch (Exception e) {
            }

        }
    }

    /**
     * Clears the error on the field as soon as it holds text; emptying the field again does not
     * bring the error back.
     */
    public void edittext_autoHideError(final EditText mEdittext) {
        if (!bln_Block) {
            if (mEdittext == null) {
                return;
            }

            mEdittext.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (mEdittext.getText().toString().length() > 0) {
                        mEdittext.setError(null);
                    }
                }
            });
        }
    }

    /**
     * Replaces the field's focus listener with one that hides the keyboard when focus leaves it.
     */
    public void keyboardNinja(final Activity activity, EditText mEdittext) {
        if (!bln_Block) {
            if (activity == null || mEdittext == null) {
                return;
            }

            mEdittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (!b) {
                        hideKeyboard(activity, view);
                    }
                }
            });
        }
    }

    /**
     * When the model already starts with the manufacturer string (case-sensitive) only the model
     * is capitalised; otherwise the capitalised maker is prefixed. Maker 'acme' with model 'Q7'
     * gives 'Acme Q7'.
     */
    public String getDeviceModel() {
        if (!bln_Block) {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            if (model.startsWith(manufacturer)) {
                return capitalize(model);

            } else {
                return capitalize(manufacturer) + " " + model;
            }

        } else {
            return "";
        }
    }

    /**
     * Upper-cases the first letter at the start and after each whitespace, copying everything else
     * unchanged: 'my phone x' gives 'My Phone X'. A leading digit does not clear the flag, so '2nd
     * gen' gives '2Nd Gen'.
     */
    private String capitalize(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }

        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;

        String phrase = "";

        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;

            } else {
                if (Character.isWhitespace(c)) {
                    capitalizeNext = true;
                }

                phrase += c;
            }
        }

        return phrase;
    }

    public String getPackageName(Context mContext) {
        if (!bln_Block) {
            return mContext.getPackageName();
        }
        return "";
    }

    /**
     * strUrl is a package name: the app's launch activity is started if it is installed, otherwise
     * its store page is opened. FLAG_ACTIVITY_NEW_TASK starts the other app in its own task.
     */
    public void openApp(Activity activity, String strUrl) {
        if (!bln_Block) {
            if (activity == null || strUrl == null) {
                return;
            }

            try {
                Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(strUrl);

                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(launchIntent);

                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("market://details?id=" + strUrl));
                    activity.startActivity(intent);
                }

            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns -1, 0 or 1 for old below, equal to or above new, comparing dot-separated parts as
     * numbers: '1.2' against '1.10' gives -1 at the second part. If either name has no dot the
     * result is 0, so '2' against '1.0' gives 0, and a non-numeric part makes Integer.valueOf
     * throw to the caller.
     */
    public int compareVersionNames(String oldVersionName, String newVersionName) {
        if (!bln_Block) {
            if (oldVersionName == null || newVersionName == null) {
                return 0;
            }

            if (oldVersionName.length() <= 0 || newVersionName.length() <= 0) {
                return 0;
            }

            if (oldVersionName.contains(".") && newVersionName.contains(".")) {
                int res = 0;
                String[] oldNumbers = oldVersionName.split("\\.");
                String[] newNumbers = newVersionName.split("\\.");

                int maxIndex = Math.min(oldNumbers.length, newNumbers.length);

                for (int i = 0; i < maxIndex; i++) {
                    int oldVersionPart = Integer.valueOf(oldNumbers[i]);
                    int newVersionPart = Integer.valueOf(newNumbers[i]);

                    if (oldVersionPart < newVersionPart) {
                        res = -1;
                        break;

                    } else if (oldVersionPart > newVersionPart) {
                        res = 1;
                        break;
                    }
                }

                // When the shared parts tie, the name with more parts is higher: '1.2' against
                // '1.2.0' gives -1.
                if (res == 0 && oldNumbers.length != newNumbers.length) {
                    res = (oldNumbers.length > newNumbers.length) ? 1 : -1;
                }

                return res;
            }
        }
        return 0;
    }

    /**
     * Breaks the count into hours, minutes and seconds and drops the seconds once hours appear: 45
     * gives '45 secs', 125 gives '2 mins 5 secs', 3725 gives '1 hours 2 mins'. 0 returns ''.
     */
    public String getDateFromMillis(int milis) {
        if (!bln_Block) {
            if (milis != 0) {
                // the value is counted in seconds
                int elapsedHours = milis / 3600;
                milis = milis % 3600;

                int elapsedMinutes = milis / 60;
                int elapsedSeconds = milis % 60;

                String t = "";
                String hours = t + elapsedHours + "";
                String mins = t + elapsedMinutes + "";
                String sec = t + elapsedSeconds + "";

                if (hours.equals("0")) {
                    if (mins.equals("0")) {
                        return sec + " secs";

                    } else {
                        return mins + " mins" + " " + sec + " secs";
                    }

                } else {
                    return hours + " hours " + mins + " mins";
                }

            } else {
                return "";
            }

        } else {
            return "";
        }
    }

    // >>>>>>>>>>>>>>>>>>>>>>>>>>>> IMAGE <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

    public Bitmap getChooseImageBitmap(Context mContext, Uri strUri, ImageView mImageView, int intPlaceHolder) {
        // Loads a picked image, reads its EXIF rotation and returns a copy reduced by a divisor
        // chosen from the width: over 6000 px by 8, over 5000 by 7, and so on down to 2 for 1000
        // px or less. A 4032x3024 photo falls in the over-4000 branch and becomes 672x504. The
        // same reduced size is loaded into mImageView through Picasso, and any failure, including
        // a null cursor, returns null.
        if (!bln_Block) {
            if (mContext == null || strUri == null || mImageView == null) {
                return null;
            }

            try {
                String[] projection = {MediaStore.Images.Media.DATA};
                Cursor cursor = mContext.getContentResolver().query(strUri,
                        projection, null, null, null);
                String imagePath;
                try {
                    // Only the first row is read; its DATA path is what getCameraPhotoOrientation
                    // opens to read the EXIF tag.
                    cursor.moveToFirst();

                    imagePath = cursor.getString(cursor
                            .getColumnIndex(projection[0]));

                } finally {
                    cursor.close();
                }

                Bitmap bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), strUri);

                int intAngle = getCameraPhotoOrientation(mContext, strUri,
                        imagePath);

                if (bitmap.getWidth() > 6000) {
                    download_ChooseImage(mContext, strUri, intPlaceHolder,
                            bitmap.getWidth() / 8, bitmap.getHeight() / 8,
                            mImageView);

                    bitmap = choose_ResizeBitmap(bitmap, (bitmap.getWidth() / 8),
                            (bitmap.getHeight() / 8), intAngle);

                } else if (bitmap.getWidth() > 5000) {
                    download_ChooseImage(mContext, strUri, intPlaceHolder,
                            bitmap.getWidth() / 7, bitmap.getHeight() / 7,
                            mImageView);

                    bitmap = choose_ResizeBitmap(bitmap, (bitmap.getWidth() / 7),
                            (bitmap.getHeight() / 7), intAngle);

                } else if (bitmap.getWidth() > 4000) {
                    download_ChooseImage(mContext, strUri, intPlaceHolder,
                            bitmap.getWidth() / 6, bitmap.getHeight() / 6,
                            mImageView);

                    bitmap = choose_ResizeBitmap(bitmap, (bitmap.getWidth() / 6),
                            (bitmap.getHeight() / 6), intAngle);

                } else if (bitmap.getWidth() > 3000) {
                    download_ChooseImage(mContext, strUri, intPlaceHolder,
                            bitmap.getWidth() / 5, bitmap.getHeight() / 5,
                            mImageView);

                    bitmap = choose_ResizeBitmap(bitmap, (bitmap.getWidth() / 5),
                            (bitmap.getHeight() / 5), intAngle);

                } else if (bitmap.getWidth() > 2000) {
                    download_ChooseImage(mContext, strUri, intPlaceHolder,
                            bitmap.getWidth() / 4, bitmap.getHeight() / 4,
                            mImageView);

                    bitmap = choose_ResizeBitmap(bitmap, (bitmap.getWidth() / 4),
                            (bitmap.getHeight() / 4), intAngle);

                } else if (bitmap.getWidth() > 1000) {
                    download_ChooseImage(mContext, strUri, intPlaceHolder,
                            bitmap.getWidth() / 3, bitmap.getHeight() / 3,
                            mImageView);

                    bitmap = choose_ResizeBitmap(bitmap, (bitmap.getWidth() / 3),
                            (bitmap.getHeight() / 3), intAngle);

                } else {
                    download_ChooseImage(mContext, strUri, intPlaceHolder,
                            bitmap.getWidth() / 2, bitmap.getHeight() / 2,
                            mImageView);

                    bitmap = choose_ResizeBitmap(bitmap, (bitmap.getWidth() / 2),
                            (bitmap.getHeight() / 2), intAngle);
                }

                return bitmap;

            } catch (Exception e) {
                return null;
            }

        }
        return null;
    }

    /**
     * Builds a matrix that scales to newWidth by newHeight, and createBitmap returns a bitmap
     * sized to the transformed bounds. Either target of 0 returns null, which happens for a source
     * narrower or shorter than 2 px in the halving branch. Filtering is off, so scaling samples
     * the nearest pixel.
     */
    private Bitmap choose_ResizeBitmap(Bitmap bitmap, int newWidth, int newHeight, int rotate) {
        if (!bln_Block && bitmap != null) {
            if (newWidth == 0 || newHeight == 0) {
                return null;
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            float scaleWidth = ((float) newWidth) / width;
            float scaleHeight = ((float) newHeight) / height;

            // CREATE A MATRIX FOR THE MANIPULATION
            Matrix matrix = new Matrix();

            // RESIZE THE BIT MAP
            matrix.postScale(scaleWidth, scaleHeight);

            // preRotate applies the rotation before the scale, so the source is turned first and
            // then scaled.
            matrix.preRotate(rotate);

            // "RECREATE" THE NEW BITMAP
            Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width,
                    height, matrix, false);

            return resizedBitmap;

        } else {
            return null;
        }
    }

    /**
     * Maps the EXIF orientation tag to 90, 180 or 270 degrees; the normal, missing and mirrored
     * values and any read error give 0.
     */
    private int getCameraPhotoOrientation(Context context, Uri imageUri,
                                          String imagePath) {
        if (bln_Block || context == null || imageUri == null
                || imagePath == null) {
            return 0;
        }

        try {
            int rotate = 0;

            context.getContentResolver().notifyChange(imageUri, null);
            File imageFile = new File(imagePath);
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }

            return rotate;

        } catch (Exception e) {
            return 0;
        }
    }
}
