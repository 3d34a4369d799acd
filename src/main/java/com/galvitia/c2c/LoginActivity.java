/*
 * Runs the sign-in screen, or sends a device already marked as signed in straight on to
 * MainActivity. On a fresh start it loads one of three login layouts and wires up the form. It
 * also replays any saved forced or optional update prompt, and it may send a logout call when
 * launched with DATA=LOGOUT. A login sends the credentials through ZRService. Replies arrive in
 * onTaskDone (failures in onError), which matches taskName against endpoint names held in
 * mainDelegate.function.htAppInfo and starts the next request, so MASTER_LOGIN, SIDEMENU, then
 * VP_CHECKLIST or MY_PROPERTY and optionally NOTIFI run one at a time before startMain. State is
 * shared through AppDelegate fields and the key-value store behind getData and updateData, which
 * later screens and later launches read.
 */
package com.galvitia.c2c;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.galvitia.c2c.Content.Register_Activity;
import com.galvitia.c2c.Customer.CustomerServiceActivity;
import com.galvitia.c2c.Database.MySQLiteHelper;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for its own buttons and panels, with onClick switching on view id.
 * It is also the ZRService callback target: every request built here passes this activity, and its
 * reply is routed through onTaskDone by task name.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener,ZRService.OnTaskDoneListener {
    /**
     * Application object cast to AppDelegate in onCreate. It holds the session values (TOKEN,
     * NAME, EMAIL, LINK), the flags read and written during login, and the function helper used
     * for storage, dates, version comparison and keyboard handling.
     */
    private AppDelegate mainDelegate = null;
    /**
     * Created in both form-showing branches of onCreate and again in onResume if it is still null.
     */
    private Handler handler;

    //CommuDesk
    private EditText et_username, et_password;
    private ImageView img_logo;
    private TextView tv_ccp, tv_Version;
    private Button btn_Submit, btn_Login;
    /**
     * tv_ContactCustomer is bound only by the _sw setup method, so it stays null in the other two
     * layouts.
     */
    private TextView tv_register, tv_forgotPassword,tv_ContactCustomer;
    private TextView tv_1;
    /**
     * init binds only one of et_Email and et_Email_pcr, chosen by package name. btn_Submit and
     * closeDialog each choose which one to read with their own test, so any new code that touches
     * either field must make the same choice or it will meet a null.
     */
    private MaterialEditText et_Email;
    private EditText et_Email_pcr;
    private RelativeLayout rl_Forgot;
    /**
     * Full-screen loading overlay. It is found only in the two form-showing branches of onCreate,
     * so it stays null when the signed-in branch forwards at once.
     */
    private RelativeLayout rl_Loading;

    //skyworld
    private EditText et_username_sw, et_password_sw;
    /**
     * The _sw views, btn_Login_sw and img_Info exist only in login_activity_sw and are bound only
     * by its setup method; in the other layouts they stay null.
     */
    private Button btn_Login_sw;
    private ImageView img_Info;

    /**
     * Filled from the form on each login tap. requestLogin reads them as the email and password
     * fields of the MASTER_LOGIN body.
     */
    protected String strUsername = "";
    protected String strPassword = "";

    private String str_updateType = "";
    /**
     * Notification body text with every comma removed; for example a body of "Hello, world" is
     * kept as "Hello world". It is set in onCreate or the LOOKUP handler and passed to
     * MainActivity as the ADHOC extra only when startMain receives notification data.
     */
    private String AdHoc = "";

    private boolean bln_Forceupdate = false;
    private boolean bln_Flag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it is in force when the window and any layout
        // are created.
        setTheme(R.style.AppTheme2_NoActionBar);
        super.onCreate(savedInstanceState);

        mainDelegate = (AppDelegate) getApplication();
        // CCP_LOGIN is written as 982 by the MY_PROPERTY and NOTIFI handlers when a login chain
        // completes, and written as an empty string on an invalid-token reply. This branch
        // therefore treats the device as signed in, skips the form and goes straight to startMain.
        if (mainDelegate.function.getData("CCP_LOGIN").equals("982")) {
            // Only a non-empty value from getToken replaces mainDelegate.TOKEN; an empty one
            // leaves the current value as it is.
            String str_FMC_Token = mainDelegate.getToken();
            if (!str_FMC_Token.equals("")) {
                mainDelegate.TOKEN = str_FMC_Token;
            }
            // NAME is restored from the CCP_NAME saved by the login handler, because no login
            // reply arrives on this path.
            mainDelegate.NAME = mainDelegate.function.getData("CCP_NAME");

            //Listen for Notification
            JSONObject objData = null;
            // Builds the notification payload from the launch extras, logging each extra under
            // PT_TOKEN first. If extras exist but protocol is missing, getStringExtra returns null
            // and the equals call throws. The catch swallows it, and startMain still receives the
            // empty JSONObject created just before.
            try {
                Intent Intent = getIntent();
                if (Intent != null) {
                    if (getIntent().getExtras() != null) {
                        for (String key : getIntent().getExtras().keySet()) {
                            Object value = getIntent().getExtras().get(key);
                            Log.e("PT_TOKEN", "[" + key + "=" + value + "]");
                        }

                        objData = new JSONObject();
                        // Parcel notifications carry their id in inbox_id along with project and
                        // unit details; any other protocol uses the plain id extra.
                        if (Intent.getStringExtra("protocol").equals("Parcel Notification")) {
                            objData.put("id", Intent.getStringExtra("inbox_id"));
                            objData.put("project_id", Intent.getStringExtra("project_id"));
                            objData.put("project_name", Intent.getStringExtra("project_name"));
                            objData.put("unit_id", Intent.getStringExtra("unit_id"));
                            objData.put("unit_name", Intent.getStringExtra("unit_name"));

                        } else {
                            objData.put("id", Intent.getStringExtra("id"));
                        }
                        if (Intent.hasExtra("protocol")) {
                            // Spaces are removed from the protocol, so "Parcel Notification" is
                            // stored as "ParcelNotification".
                            objData.put("protocol", Intent.getStringExtra("protocol").replaceAll(" ", ""));
                        }

                        if (Intent.hasExtra("session_id")) {
                            objData.put("session_id", Intent.getStringExtra("session_id"));
                        }

                        if (Intent.hasExtra("property_id")) {
                            objData.put("property_id", Intent.getStringExtra("property_id"));
                        }

                        if (Intent.hasExtra("body")) {
                            // AdHoc is read only when a body extra is present; otherwise it keeps
                            // its initial empty string.
                            AdHoc = Intent.getStringExtra("body").toString().replaceAll(",", "");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // objData stays null only when there is no intent or no extras. In that case
            // MainActivity starts without the MODULE, NOTI_DATA and ADHOC extras.
            if (objData == null) {
                startMain(null);
            } else {
                startMain(objData);
            }

        } else {
            mainDelegate.activity = LoginActivity.this;
            // When mainDelegate.APP matches this value, one package name gets login_activity with
            // a colored status bar and every other package gets login_activity_pcr drawn edge to
            // edge; any other APP gets login_activity_sw. FLAG_LAYOUT_NO_LIMITS lets the
            // edge-to-edge layouts draw under the system bars, and it is applied only from KitKat
            // on.
            if (mainDelegate.APP.equals("COMMUDESK")) {
                if (getApplicationContext().getPackageName().equals("com.galvitia.commudesk")) {
                    mainDelegate.function.statusBarColor(LoginActivity.this, R.color.colorAccent);
                    setContentView(R.layout.login_activity);
                    mainDelegate.function.setupUI(LoginActivity.this, (RelativeLayout) findViewById(R.id.rl_Content));

                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Window w = getWindow();
                        w.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                    }
                    setContentView(R.layout.login_activity_pcr);

                }
                handler = new Handler();

                rl_Loading = (RelativeLayout) findViewById(R.id.rl_Loading);
                // The overlay takes this activity as click listener even though onClick has no
                // case for it. Being clickable, it absorbs taps so they do not reach the form
                // underneath while a request runs.
                rl_Loading.setOnClickListener(this);

                // init binds the form used by the first two layouts and the _sw method binds
                // login_activity_sw. Only shared ids such as btn_Submit, rl_Forgot, tv_register
                // and tv_Version are bound on both paths.
                init();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Window w = getWindow();
                    w.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                }
                setContentView(R.layout.login_activity_sw);
                handler = new Handler();

                rl_Loading = (RelativeLayout) findViewById(R.id.rl_Loading);
                rl_Loading.setOnClickListener(this);

                init_skyworld();

            }

            // Request code 982 is matched in onRequestPermissionsResult, which reacts only to a
            // denial.
            if (!mainDelegate.getStorage_Permission()) {
                ActivityCompat.requestPermissions(LoginActivity.this, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, 982);
            }

            // Runs after the layout exists because it may show a blocking dialog built from the
            // FORCEUPDATE data an earlier reply saved.
            checkUpdate();

            // A launch carrying DATA=LOGOUT ends the server session through requestLogout when
            // online; that reply's success clears the token and cache in onTaskDone. Offline, the
            // token is cleared locally at once.
            try {
                Intent intent = getIntent();
                if (intent != null) {
                    if (getIntent().getExtras() != null) {
                        String str_DATA = intent.getStringExtra("DATA");
                        if (str_DATA != null) {
                            if (str_DATA.equals("LOGOUT")) {
                                if (mainDelegate.function.isConnect(LoginActivity.this)) {
                                    requestLogout();
                                } else {
                                    // With no connection the server call is skipped and only the
                                    // local token is dropped.
                                    mainDelegate.clearToken();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Runs in both branches; in the signed-in branch startMain has already called finish by
        // this point.
        mainDelegate.function.setupUI(LoginActivity.this, (RelativeLayout) findViewById(R.id.rl_Main));

        //Analytics Firebase , Google api Tracker
        mainDelegate.sendAnalyticsTraker(LoginActivity.this, "Login");
        // A launch with ANALYTICS=LOGOUT skips the Initial login event, so only launches without
        // that marker log it. The outer catch keeps an analytics failure from ending onCreate.
        try {
            boolean bln_Logout = false;
            Intent intent = getIntent();
            if (intent != null) {
                if (getIntent().getExtras() != null) {
                    if (intent.hasExtra("ANALYTICS")) {
                         if (intent.getStringExtra("ANALYTICS").equals("LOGOUT")) {
                            bln_Logout = true;
                        }
                    }
                }
            }
            if (!bln_Logout) {
                mainDelegate.sendFirebaseLogEvent("Login", "Initial");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the views of login_activity and login_activity_pcr, applies the delegate's fonts, and
     * installs the focus, long-press and touch handlers. onCreate calls it once, right after
     * setContentView, so each findViewById here assumes those layouts contain the id.
     */
    private void init() {
        img_logo = (ImageView) findViewById(R.id.img_logo);
        // The logo gets an empty click listener, so tapping it does nothing.
        img_logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        tv_ccp = (TextView) findViewById(R.id.tv_ccp);
        tv_ccp.setTypeface(mainDelegate.getBold());

        tv_Version = (TextView) findViewById(R.id.tv_Version);
        tv_Version.setTypeface(mainDelegate.getRegular());

        et_username = (EditText) findViewById(R.id.et_username);
        et_username.setTypeface(mainDelegate.getRegular());

        et_password = (EditText) findViewById(R.id.et_password);
        et_password.setTypeface(mainDelegate.getRegular());


        // For the two package names tested here, the recovery email field is the plain EditText
        // et_Email_pcr; every other package uses the MaterialEditText et_Email. rl_Forgot is bound
        // in both cases so the panel can be opened and closed.
        if (getApplicationContext().getPackageName().equals("com.galvitia.putericove") || getApplicationContext().getPackageName().equals("com.galvitia.putericovetest")) {
            rl_Forgot = (RelativeLayout) findViewById(R.id.rl_Forgot);
            rl_Forgot.setOnClickListener(this);

            et_Email_pcr = (EditText) findViewById(R.id.et_Email_pcr);
            et_Email_pcr.setTypeface(mainDelegate.getRegular());

        } else {
            et_Email = (MaterialEditText) findViewById(R.id.et_Email);
            et_Email.setTypeface(mainDelegate.getRegular());

            rl_Forgot = (RelativeLayout) findViewById(R.id.rl_Forgot);
            rl_Forgot.setOnClickListener(this);

        }

        // btn_Submit sends the forgot-password request; its field choice is made again in onClick.
        btn_Submit = (Button) findViewById(R.id.btn_Submit);
        btn_Submit.setTypeface(mainDelegate.getSemibold());
        btn_Submit.setOnClickListener(this);

        btn_Login = (Button) findViewById(R.id.btn_Login);
        btn_Login.setOnClickListener(this);
        btn_Login.setTypeface(mainDelegate.getSemibold());

        tv_register = (TextView) findViewById(R.id.tv_register);
        tv_register.setOnClickListener(this);

        tv_1 = (TextView) findViewById(R.id.tv_1);
        tv_1.setTypeface(mainDelegate.getRegular());

        tv_forgotPassword = (TextView) findViewById(R.id.tv_forgotPassword);
        tv_forgotPassword.setOnClickListener(this);

        tv_forgotPassword.setTypeface(mainDelegate.getRegular());
        tv_register.setTypeface(mainDelegate.getRegular());

        // Losing focus on either credential field hides the soft keyboard.
        et_username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {  // lost focus
                    mainDelegate.function.hideKeyboard(LoginActivity.this);
                }

            }
        });

        et_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {  // lost focus
                    mainDelegate.function.hideKeyboard(LoginActivity.this);
                }
            }
        });

        // The label shows "V" followed by getAppVersion, so a version name of 2.4.1 appears as
        // V2.4.1.
        tv_Version.setText("V" + mainDelegate.function.getAppVersion(LoginActivity.this));
        // A long press opens a password-gated switcher. It repoints mainDelegate.LINK, the base
        // address passed to every ZRService call here, and saves it as CURRENT_LINK so the choice
        // outlives this screen.
        tv_Version.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                try {
                    // Vibrates for 500 ms to confirm the long press before the dialog appears.
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(500);
                    // Each of the three branches assigns mainDelegate.LINK, so the list title
                    // below shows the current base address.
                    final String final_strContent;
                    if (mainDelegate.LINK.equals(mainDelegate.function.htAppInfo.get("url1").toString())) {
                        final_strContent = mainDelegate.LINK;
                    } else if (mainDelegate.LINK.equals(mainDelegate.function.htAppInfo.get("url2").toString())) {
                        final_strContent = mainDelegate.LINK;
                    } else {
                        final_strContent = mainDelegate.LINK;
                    }

                    // The first dialog asks for a password with masked input. Because it is
                    // cancelable, backing out leaves LINK unchanged.
                    new MaterialDialog.Builder(LoginActivity.this)
                            .title("Warning")
                            .cancelable(true)
                            .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                            .input("Password", "", new MaterialDialog.InputCallback() {
                                @Override
                                public void onInput(MaterialDialog dialog, CharSequence input) {
                                    // The input is compared with a fixed string. Any other input
                                    // shows a non-cancelable Incorrect password alert and changes
                                    // nothing.
                                    if (input.toString().equals("qaz123")) {

                                        // The labels depend on the package name: two entries for
                                        // the first package pair, three for the second pair, and
                                        // one for the remaining tested package. Any other package
                                        // leaves strLINK null and no list appears. Each label
                                        // drops the first 8 and last 5 characters of its htAppInfo
                                        // entry, so a 30-character entry gives the 17 characters
                                        // at indexes 8 to 24, and an entry needs at least 13
                                        // characters or substring throws.
                                        String[] strLINK = null;
                                        if (getApplicationContext().getPackageName().equals("com.galvitia.putericove") || getApplicationContext().getPackageName().equals("com.galvitia.putericovetest")) {
                                            strLINK = new String[]{mainDelegate.function.htAppInfo.get("url3").toString().substring(8, mainDelegate.function.htAppInfo.get("url3").toString().length() - 5),
                                                    mainDelegate.function.htAppInfo.get("url7").toString().substring(8, mainDelegate.function.htAppInfo.get("url7").toString().length() - 5)};

                                        } else if (getApplicationContext().getPackageName().equals("com.galvitia.skyworld") || getApplicationContext().getPackageName().equals("com.galvitia.skyworldconnectstest")) {
                                            strLINK = new String[]{mainDelegate.function.htAppInfo.get("url5").toString().substring(8, mainDelegate.function.htAppInfo.get("url5").toString().length() - 5),
                                                    mainDelegate.function.htAppInfo.get("url1").toString().substring(8, mainDelegate.function.htAppInfo.get("url1").toString().length() - 5),
                                                    mainDelegate.function.htAppInfo.get("url2").toString().substring(8, mainDelegate.function.htAppInfo.get("url2").toString().length() - 5)};

                                        } else if (getApplicationContext().getPackageName().equals("com.galvitia.commudesk")) {
                                            strLINK = new String[]{mainDelegate.function.htAppInfo.get("url4").toString().substring(8, mainDelegate.function.htAppInfo.get("url4").toString().length() - 5)};

                                        }

                                        if (strLINK != null) {
                                            if (strLINK.length > 0) {
                                                MaterialDialog.Builder builder = new MaterialDialog.Builder(LoginActivity.this);
                                                // The title lists the version name, the current LINK
                                                // and a prompt. A preselected index of -1 opens the
                                                // list with nothing chosen.
                                                builder.title("Version: " + mainDelegate.function.str_AppVersion + "\n" + final_strContent + "\n" + "Choose a uri to switch")
                                                        .items(strLINK).itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                                                    @Override
                                                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                                                        // which is the index into strLINK, so each index
                                                        // must map to the same htAppInfo key that built that
                                                        // label. The first package pair maps 0 and 1 to url3
                                                        // and url7.
                                                        try {
                                                            if (getApplicationContext().getPackageName().equals("com.galvitia.putericove") || getApplicationContext().getPackageName().equals("com.galvitia.putericovetest")) {
                                                                if (which == 0) {
                                                                    mainDelegate.LINK = "" + mainDelegate.function.htAppInfo.get("url3").toString();
                                                                    mainDelegate.function.updateData("CURRENT_LINK", mainDelegate.LINK);
                                                                    Toast.makeText(LoginActivity.this, mainDelegate.LINK, Toast.LENGTH_LONG).show();
                                                                } else if (which == 1) {
                                                                    mainDelegate.LINK = "" + mainDelegate.function.htAppInfo.get("url7").toString();
                                                                    mainDelegate.function.updateData("CURRENT_LINK", mainDelegate.LINK);
                                                                    Toast.makeText(LoginActivity.this, mainDelegate.LINK, Toast.LENGTH_LONG).show();
                                                                }
                                                            } else if (getApplicationContext().getPackageName().equals("com.galvitia.skyworld") || getApplicationContext().getPackageName().equals("com.galvitia.skyworldconnectstest")) {
                                                                // For the second package pair each choice also sets
                                                                // three delegate flags. Index 0 clears bln_IC_LOGIN
                                                                // and the _DEV_FEATURE flag, index 1 sets only the
                                                                // _DEV_FEATURE flag, and index 2 sets both; every
                                                                // choice sets bln_Pagination. bln_IC_LOGIN later
                                                                // decides whether onTaskDone applies the 401
                                                                // customer-service prompt.
                                                                if (which == 0) {
                                                                    mainDelegate.bln_IC_LOGIN = false;
                                                                    mainDelegate.bln_Pagination = true;
                                                                    mainDelegate.SKYWORLD_DEV_FEATURE = false;
                                                                    mainDelegate.LINK = "" + mainDelegate.function.htAppInfo.get("url5").toString();
                                                                    mainDelegate.function.updateData("CURRENT_LINK", mainDelegate.LINK);
                                                                    Toast.makeText(LoginActivity.this, mainDelegate.LINK, Toast.LENGTH_LONG).show();
                                                                } else if (which == 1) {
                                                                    mainDelegate.bln_IC_LOGIN = false;
                                                                    mainDelegate.bln_Pagination = true;
                                                                    mainDelegate.SKYWORLD_DEV_FEATURE = true;
                                                                    mainDelegate.LINK = "" + mainDelegate.function.htAppInfo.get("url1").toString();
                                                                    mainDelegate.function.updateData("CURRENT_LINK", mainDelegate.LINK);
                                                                    Toast.makeText(LoginActivity.this, mainDelegate.LINK, Toast.LENGTH_LONG).show();
                                                                } else if (which == 2) {
                                                                    mainDelegate.bln_IC_LOGIN = true;
                                                                    mainDelegate.bln_Pagination = true;
                                                                    mainDelegate.SKYWORLD_DEV_FEATURE = true;
                                                                    mainDelegate.LINK = "" + mainDelegate.function.htAppInfo.get("url2").toString();
                                                                    mainDelegate.function.updateData("CURRENT_LINK", mainDelegate.LINK);
                                                                    Toast.makeText(LoginActivity.this, mainDelegate.LINK, Toast.LENGTH_LONG).show();
                                                                }
                                                            } else if (getApplicationContext().getPackageName().equals("com.galvitia.commudesk")) {
                                                                // The remaining tested package has a single entry,
                                                                // so only index 0 does anything.
                                                                if (which == 0) {
                                                                    mainDelegate.LINK = "" + mainDelegate.function.htAppInfo.get("url4").toString();
                                                                    mainDelegate.function.updateData("CURRENT_LINK", mainDelegate.LINK);
                                                                    Toast.makeText(LoginActivity.this, mainDelegate.LINK, Toast.LENGTH_LONG).show();
                                                                }

                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }

                                                        // Returning true lets the chosen radio item stay
                                                        // selected.
                                                        return true;
                                                    }
                                                })
                                                        .positiveText("Choose")
                                                        .show();
                                            }
                                        }
                                    } else {
                                        // The alert is not cancelable, so only Close dismisses it.
                                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(LoginActivity.this);
                                        builder.setTitle("Alert");
                                        builder.setMessage("Incorrect password.");
                                        builder.setCancelable(false);
                                        builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                                    }
                                }
                            }).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Returning false reports the long press as not consumed.
                return false;
            }
        });

        // Press-and-hold reveal: a down event on the trailing drawable shows the text, and an up
        // event in the same zone masks it again. The cursor is put back at the end after each
        // switch. Index 2 of getCompoundDrawables is the right-hand drawable, so the field must
        // have one or getBounds is called on null.
        et_password.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The hit zone is the drawable's width measured back from the field's right
                    // edge. With a right edge of 1000 and a 60-pixel icon, touches at a raw x of
                    // 940 or more toggle the mode.
                    if (event.getRawX() >= (et_password.getRight() - et_password.getCompoundDrawables()[2].getBounds().width())) {
                        et_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        et_password.setSelection(et_password.getText().length());
                        return true;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (et_password.getRight() - et_password.getCompoundDrawables()[2].getBounds().width())) {
                        et_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        et_password.setSelection(et_password.getText().length());
                        return true;
                    }
                }
                // Other touches return false, so normal focus and cursor placement still happen.
                return false;
            }
        });
    }

    /**
     * Binds login_activity_sw, where login uses the _sw fields and btn_Login_sw together with the
     * contact link and info icon. It repeats init's focus, touch and version long-press wiring,
     * then sets the username hint and view visibility from bln_IC_LOGIN as it stands when this
     * runs.
     */
    private void init_skyworld() {
        tv_ContactCustomer = (TextView) findViewById(R.id.tv_ContactCustomer);
        tv_ContactCustomer.setTypeface(mainDelegate.getRegular());
        tv_ContactCustomer.setOnClickListener(this);

        img_Info = (ImageView) findViewById(R.id.img_Info);
        img_Info.setOnClickListener(this);

        img_logo = (ImageView) findViewById(R.id.img_logo);
        img_logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        tv_ccp = (TextView) findViewById(R.id.tv_ccp);
        tv_ccp.setTypeface(mainDelegate.getBold());

        tv_Version = (TextView) findViewById(R.id.tv_Version);
        tv_Version.setTypeface(mainDelegate.getRegular());

        et_username_sw = (EditText) findViewById(R.id.et_username_sw);
        et_username_sw.setTypeface(mainDelegate.getRegular());

        et_password_sw = (EditText) findViewById(R.id.et_password_sw);
        et_password_sw.setTypeface(mainDelegate.getRegular());

        // This layout always uses et_Email for password recovery, which matches what btn_Submit
        // and closeDialog read when APP does not take the value tested in onCreate.
        et_Email = (MaterialEditText) findViewById(R.id.et_Email);
        et_Email.setTypeface(mainDelegate.getRegular());

        btn_Submit = (Button) findViewById(R.id.btn_Submit);
        btn_Submit.setTypeface(mainDelegate.getSemibold());
        btn_Submit.setOnClickListener(this);

        btn_Login_sw = (Button) findViewById(R.id.btn_Login_sw);
        btn_Login_sw.setOnClickListener(this);
        btn_Login_sw.setTypeface(mainDelegate.getSemibold());

        tv_register = (TextView) findViewById(R.id.tv_register);
        tv_register.setOnClickListener(this);

        tv_1 = (TextView) findViewById(R.id.tv_1);
        tv_1.setTypeface(mainDelegate.getRegular());

        tv_forgotPassword = (TextView) findViewById(R.id.tv_forgotPassword);
        tv_forgotPassword.setOnClickListener(this);

        rl_Forgot = (RelativeLayout) findViewById(R.id.rl_Forgot);
        rl_Forgot.setOnClickListener(this);

        tv_forgotPassword.setTypeface(mainDelegate.getRegular());
        tv_register.setTypeface(mainDelegate.getRegular());

        // As in init, losing focus on either _sw field hides the keyboard.
        et_username_sw.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {  // lost focus
                    mainDelegate.function.hideKeyboard(LoginActivity.this);
                }

            }
        });

        et_password_sw.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {  // lost focus
                    mainDelegate.function.hideKeyboard(LoginActivity.this);
                }
            }
        });

        // Same press-and-hold reveal as in init, applied to et_password_sw; the field needs a
        // trailing drawable for the hit test.
        et_password_sw.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (event.getRawX() >= (et_password_sw.getRight() - et_password_sw.getCompoundDrawables()[2].getBounds().width())) {
                        et_password_sw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        et_password_sw.setSelection(et_password_sw.getText().length());
                        return true;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (et_password_sw.getRight() - et_password_sw.getCompoundDrawables()[2].getBounds().width())) {
                        et_password_sw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        et_password_sw.setSelection(et_password_sw.getText().length());
                        return true;
                    }
                }
                return false;
            }
        });

        tv_Version.setText("V" + mainDelegate.function.getAppVersion(LoginActivity.this));
        // Same switcher as in init, except that the second package pair's choices change only the
        // _DEV_FEATURE flag and leave bln_IC_LOGIN and bln_Pagination untouched.
        tv_Version.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                try {
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(500);
                    final String final_strContent;
                    if (mainDelegate.LINK.equals(mainDelegate.function.htAppInfo.get("url1").toString())) {
                        final_strContent = mainDelegate.LINK;
                    } else if (mainDelegate.LINK.equals(mainDelegate.function.htAppInfo.get("url2").toString())) {
                        final_strContent = mainDelegate.LINK;
                    } else {
                        final_strContent = mainDelegate.LINK;
                    }

                    new MaterialDialog.Builder(LoginActivity.this)
                            .title("Warning")
                            .cancelable(true)
                            .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                            .input("Password", "", new MaterialDialog.InputCallback() {
                                @Override
                                public void onInput(MaterialDialog dialog, CharSequence input) {
                                    if (input.toString().equals("qaz123")) {

                                        String[] strLINK = null;
                                        if (getApplicationContext().getPackageName().equals("com.galvitia.putericove") || getApplicationContext().getPackageName().equals("com.galvitia.putericovetest")) {
                                            strLINK = new String[]{mainDelegate.function.htAppInfo.get("url3").toString().substring(8, mainDelegate.function.htAppInfo.get("url3").toString().length() - 5),
                                                    mainDelegate.function.htAppInfo.get("url7").toString().substring(8, mainDelegate.function.htAppInfo.get("url7").toString().length() - 5)};

                                        } else if (getApplicationContext().getPackageName().equals("com.galvitia.skyworld") || getApplicationContext().getPackageName().equals("com.galvitia.skyworldconnectstest")) {
                                            // Label order for the second pair is url5, url1, url2,
                                            // and the selection handler below relies on that
                                            // order.
                                            strLINK = new String[]{mainDelegate.function.htAppInfo.get("url5").toString().substring(8, mainDelegate.function.htAppInfo.get("url5").toString().length() - 5),
                                                    mainDelegate.function.htAppInfo.get("url1").toString().substring(8, mainDelegate.function.htAppInfo.get("url1").toString().length() - 5),
                                                    mainDelegate.function.htAppInfo.get("url2").toString().substring(8, mainDelegate.function.htAppInfo.get("url2").toString().length() - 5)};

                                        } else if (getApplicationContext().getPackageName().equals("com.galvitia.commudesk")) {
                                            strLINK = new String[]{mainDelegate.function.htAppInfo.get("url4").toString().substring(8, mainDelegate.function.htAppInfo.get("url4").toString().length() - 5)};

                                        }

                                        if (strLINK != null) {
                                            if (strLINK.length > 0) {
                                                MaterialDialog.Builder builder = new MaterialDialog.Builder(LoginActivity.this);
                                                builder.title("Version: " + mainDelegate.function.str_AppVersion + "\n" + final_strContent + "\n" + "Choose a uri to switch")
                                                        .items(strLINK).itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                                                    @Override
                                                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                                                        try {
                                                            if (getApplicationContext().getPackageName().equals("com.galvitia.putericove") || getApplicationContext().getPackageName().equals("com.galvitia.putericovetest")) {
                                                                if (which == 0) {
                                                                    mainDelegate.LINK = "" + mainDelegate.function.htAppInfo.get("url3").toString();
                                                                    mainDelegate.function.updateData("CURRENT_LINK", mainDelegate.LINK);
                                                                    Toast.makeText(LoginActivity.this, mainDelegate.LINK, Toast.LENGTH_LONG).show();
                                                                } else if (which == 1) {
                                                                    mainDelegate.LINK = "" + mainDelegate.function.htAppInfo.get("url7").toString();
                                                                    mainDelegate.function.updateData("CURRENT_LINK", mainDelegate.LINK);
                                                                    Toast.makeText(LoginActivity.this, mainDelegate.LINK, Toast.LENGTH_LONG).show();
                                                                }
                                                            } else if (getApplicationContext().getPackageName().equals("com.galvitia.skyworld") || getApplicationContext().getPackageName().equals("com.galvitia.skyworldconnectstest")) {
                                                                if (which == 0) {
                                                                    mainDelegate.SKYWORLD_DEV_FEATURE = false;
                                                                    mainDelegate.LINK = "" + mainDelegate.function.htAppInfo.get("url5").toString();
                                                                    mainDelegate.function.updateData("CURRENT_LINK", mainDelegate.LINK);
                                                                    Toast.makeText(LoginActivity.this, mainDelegate.LINK, Toast.LENGTH_LONG).show();
                                                                } else if (which == 1) {
                                                                    mainDelegate.SKYWORLD_DEV_FEATURE = true;
                                                                    mainDelegate.LINK = "" + mainDelegate.function.htAppInfo.get("url1").toString();
                                                                    mainDelegate.function.updateData("CURRENT_LINK", mainDelegate.LINK);
                                                                    Toast.makeText(LoginActivity.this, mainDelegate.LINK, Toast.LENGTH_LONG).show();
                                                                } else if (which == 2) {
                                                                    mainDelegate.SKYWORLD_DEV_FEATURE = true;
                                                                    mainDelegate.LINK = "" + mainDelegate.function.htAppInfo.get("url2").toString();
                                                                    mainDelegate.function.updateData("CURRENT_LINK", mainDelegate.LINK);
                                                                    Toast.makeText(LoginActivity.this, mainDelegate.LINK, Toast.LENGTH_LONG).show();
                                                                }
                                                            } else if (getApplicationContext().getPackageName().equals("com.galvitia.commudesk")) {
                                                                if (which == 0) {
                                                                    mainDelegate.LINK = "" + mainDelegate.function.htAppInfo.get("url4").toString();
                                                                    mainDelegate.function.updateData("CURRENT_LINK", mainDelegate.LINK);
                                                                    Toast.makeText(LoginActivity.this, mainDelegate.LINK, Toast.LENGTH_LONG).show();
                                                                }

                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }

                                                        return true;
                                                    }
                                                })
                                                        .positiveText("Choose")
                                                        .show();
                                            }
                                        }
                                    } else {
                                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(LoginActivity.this);
                                        builder.setTitle("Alert");
                                        builder.setMessage("Incorrect password.");
                                        builder.setCancelable(false);
                                        builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                                    }
                                }
                            }).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return false;
            }
        });

        // With bln_IC_LOGIN set, the username field asks for an ID number and the info icon and
        // contact link are shown; otherwise it asks for an email and both are hidden. A switch
        // made later through the version dialog does not change these until this method runs
        // again.
        if (mainDelegate.bln_IC_LOGIN) {
            et_username_sw.setHint("ID No");
            if(img_Info.getVisibility() == View.GONE){
                img_Info.setVisibility(View.VISIBLE);
            }
            if(tv_ContactCustomer.getVisibility() == View.GONE){
                tv_ContactCustomer.setVisibility(View.VISIBLE);
            }
        } else {
            et_username_sw.setHint("Email");
            if(img_Info.getVisibility() == View.VISIBLE){
                img_Info.setVisibility(View.GONE);
            }
            if(tv_ContactCustomer.getVisibility() == View.VISIBLE){
                tv_ContactCustomer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Recreates the handler if needed and clears bln_BANNER_API if it is set. It logs a Login
     * event with an empty label on every resume, including the first one right after onCreate has
     * logged Initial.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (handler == null) {
            handler = new Handler();
        }
        if (mainDelegate.bln_BANNER_API) {
            mainDelegate.bln_BANNER_API = false;
        }
        mainDelegate.sendFirebaseLogEvent("Login", "");

    }

    /**
     * Dispatches by view id for each view given this activity as listener. The overlay rl_Loading
     * has no case, so its taps do nothing here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Login for the first two layouts. The keyboard is hidden and focus cleared before the
            // fields are read.
            case R.id.btn_Login:
                mainDelegate.function.hideKeyboard(LoginActivity.this);
                et_username.clearFocus();
                et_password.clearFocus();

                // Spaces are removed from the username, so "ab cd" is sent as "abcd"; the password
                // is taken exactly as typed.
                strUsername = et_username.getText().toString().replaceAll(" ", "");
                strPassword = et_password.getText().toString();
                // Checks run in order: empty username, empty password, then isEmail. Only when
                // isEmail returns false and the device is online does the overlay appear and
                // MASTER_LOGIN go out.
                if (strUsername.length() == 0) {
                    mainDelegate.alertDialog1(LoginActivity.this, "Alert", "The email field is required.", "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                } else if (strPassword.length() == 0) {
                    mainDelegate.alertDialog1(LoginActivity.this, "Alert", "The password field is required.", "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                } else {
                    if (mainDelegate.isEmail(strUsername)) {
                        mainDelegate.alertDialog1(LoginActivity.this, "Alert", "The email must be a valid email address.", "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });

                    } else {
                        if (mainDelegate.function.isConnect(LoginActivity.this)) {
                            showLoading();
                            requestLogin();
                        } else {
                            mainDelegate.function.noConnection(LoginActivity.this, 2);
                        }
                    }
                }
                break;
            // The _sw login keeps spaces in the username and does not call isEmail, since this
            // field can hold an ID number. Focus is cleared only once the request is about to be
            // sent.
            case R.id.btn_Login_sw:
                mainDelegate.function.hideKeyboard(LoginActivity.this);

                strUsername = et_username_sw.getText().toString();
                strPassword = et_password_sw.getText().toString();

                if (strUsername.length() == 0) {
                    mainDelegate.alertDialog1(LoginActivity.this, "Alert", "The id no field is required.", "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // After the alert closes, focus returns to the empty field.
                            // showSoftInput is posted 200 ms later rather than called at once, so
                            // it runs after the focus request has been processed.
                            dialogInterface.dismiss();
                            et_username_sw.requestFocus();
                            et_username_sw.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(et_username_sw, 0);
                                }
                            },200);
                        }
                    });
                } else if (strPassword.length() == 0) {
                    mainDelegate.alertDialog1(LoginActivity.this, "Alert", "The password field is required.", "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            et_password_sw.requestFocus();
                            et_password_sw.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(et_password_sw, 0);
                                }
                            },200);
                        }
                    });
                } else {
                    // Only an online device shows the overlay and sends the request; offline,
                    // noConnection reports it and the form is left as it is.
                    if (mainDelegate.function.isConnect(LoginActivity.this)) {
                        et_username_sw.clearFocus();
                        et_password_sw.clearFocus();
                        showLoading();
                        requestLogin();
                    } else {
                        mainDelegate.function.noConnection(LoginActivity.this, 2);
                    }
                }
                break;
            // Forgot-password submit. The field it reads follows an APP test and then a package
            // test, and each path applies the same empty and isEmail checks before requestPassword
            // sends LOGIN_RECOVER.
            case R.id.btn_Submit:
                mainDelegate.function.hideKeyboard(LoginActivity.this);
                if (mainDelegate.APP.equals("COMMUDESK")) {
                    if (getApplicationContext().getPackageName().equals("com.galvitia.putericove") || getApplicationContext().getPackageName().equals("com.galvitia.putericovetest")) {
                        // This package pair matches the one init uses to bind et_Email_pcr instead
                        // of et_Email.
                        if (et_Email_pcr.getText().toString().length() == 0) {
                            mainDelegate.alertDialog1(LoginActivity.this, "Alert", "The email field is required.", "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                        } else {
                            if (mainDelegate.isEmail(et_Email_pcr.getText().toString())) {
                                mainDelegate.alertDialog1(LoginActivity.this, "Alert", "The email must be a valid email address.", "OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });

                            } else {
                                if (mainDelegate.function.isConnect(LoginActivity.this)) {
                                    showLoading();
                                    requestPassword(et_Email_pcr.getText().toString());
                                } else {
                                    mainDelegate.function.noConnection(LoginActivity.this, 2);
                                }
                            }
                        }

                    } else {
                        if (et_Email.getText().toString().length() == 0) {
                            mainDelegate.alertDialog1(LoginActivity.this, "Alert", "The email field is required.", "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                        } else {
                            if (mainDelegate.isEmail(et_Email.getText().toString())) {
                                mainDelegate.alertDialog1(LoginActivity.this, "Alert", "The email must be a valid email address.", "OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });

                            } else {
                                if (mainDelegate.function.isConnect(LoginActivity.this)) {
                                    showLoading();
                                    requestPassword(et_Email.getText().toString());
                                } else {
                                    mainDelegate.function.noConnection(LoginActivity.this, 2);
                                }
                            }
                        }
                    }

                } else {
                    // When APP does not take the tested value, the _sw layout is in use, and it
                    // binds et_Email.
                    if (et_Email.getText().toString().length() == 0) {
                        mainDelegate.alertDialog1(LoginActivity.this, "Alert", "The email field is required.", "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                    } else {
                        if (mainDelegate.isEmail(et_Email.getText().toString())) {
                            mainDelegate.alertDialog1(LoginActivity.this, "Alert", "The email must be a valid email address.", "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });

                        } else {
                            if (mainDelegate.function.isConnect(LoginActivity.this)) {
                                showLoading();
                                requestPassword(et_Email.getText().toString());
                            } else {
                                mainDelegate.function.noConnection(LoginActivity.this, 2);
                            }
                        }
                    }

                }
                break;
            // Opens the forgot-password panel. The null check covers a findViewById that found no
            // rl_Forgot.
            case R.id.tv_forgotPassword:
                if (rl_Forgot != null) {
                    if (rl_Forgot.getVisibility() == View.GONE) {
                        rl_Forgot.setVisibility(View.VISIBLE);
                    }
                }
                break;
            // A tap that lands on rl_Forgot itself, rather than on a control inside it, closes the
            // panel and clears its field.
            case R.id.rl_Forgot:
                closeDialog();
                break;
            // The catch keeps a failed launch of the customer-service screen from ending this
            // activity.
            case R.id.tv_ContactCustomer:
                try {
                    Intent intent = new Intent(LoginActivity.this, CustomerServiceActivity.class);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            // Shows the accepted ID formats for the ID-number login.
            case R.id.img_Info:
                mainDelegate.alertDialog(LoginActivity.this, "NRIC (e.g. xxxxxx-xx-xxxx) /Passport/Business Registration No");
                break;
            // Registration opens on top of this screen, which stays in the back stack.
            case R.id.tv_register:
                Intent intent = new Intent(LoginActivity.this, Register_Activity.class);
                startActivity(intent);
                break;
        }

    }


    /**
     * Final hand-off to MainActivity, called for a signed-in device from onCreate and from the
     * VP_CHECKLIST, MY_PROPERTY, NOTIFI and LOOKUP handlers. It opens the local database, attaches
     * notification data when obj is non-null, and finishes this activity. MainActivity is not
     * started when the first user group is one of the refused names (the alert's OK finishes
     * instead), or when USER_GROUPS fails to parse, in which case the activity finishes without
     * starting anything.
     */
    public void startMain(JSONObject obj) {
        // startBackground is called before any check, so it runs even when the user is refused
        // below.
        mainDelegate.startBackground();
        // When today's date in dd-MM-yyyy form equals the stored NEXT_VERSION_CHECKING_DATE,
        // popUpdate is cleared; on any other day it keeps its current value.
        if (mainDelegate.function.getCurrentDate("dd-MM-yyyy").toString().equals(mainDelegate.function.getData("NEXT_VERSION_CHECKING_DATE"))) {
            mainDelegate.popUpdate = false;
        }

        String str_UserGroups = mainDelegate.function.getData("USER_GROUPS");
        // Both an empty string and "[]" count as having no user groups and pass straight through.
        if (str_UserGroups.equals("") || str_UserGroups.equals("[]")) {
            // Clears the overlay in case this call ends a login chain that showed it; in the
            // signed-in branch the null guard in dismissLoading applies.
            dismissLoading();
            mainDelegate.dbw = new MySQLiteHelper(LoginActivity.this);
            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
            // MODULE=SPLASH together with NOTI_DATA and ADHOC travel only with a notification
            // payload.
            if(obj != null){
                intent.putExtra("MODULE", "SPLASH");
                intent.putExtra("NOTI_DATA", obj.toString());
                intent.putExtra("ADHOC", AdHoc);
            }

            startActivity(intent);

        } else {
            dismissLoading();
            try {
                JSONArray data = new JSONArray(str_UserGroups);
                // Only the first group is checked. A user whose first group has one of these three
                // names is refused even if a later group would be allowed.
                if (data.getJSONObject(0).getString("usergroup_name").equals("Handover Agent") ||
                        data.getJSONObject(0).getString("usergroup_name").equals("Manager") ||
                        data.getJSONObject(0).getString("usergroup_name").equals("HOVP Team")) {
                    mainDelegate.alertDialog1(LoginActivity.this, "Alert", "Unable to perform login.", "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            dialogInterface.dismiss();
                            finish();
                        }
                    });
                    // Returning here skips the finish at the end, so the activity stays until the
                    // alert's OK calls finish.
                    return;
                } else {

                    mainDelegate.dbw = new MySQLiteHelper(LoginActivity.this);
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    if(obj != null){
                        intent.putExtra("MODULE", "SPLASH");
                        intent.putExtra("NOTI_DATA", obj.toString());
                        intent.putExtra("ADHOC", AdHoc);
                    }

                    startActivity(intent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // Runs after startActivity, or after a parse failure, so the slide-left transition applies
        // and this screen leaves the back stack.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        finish();

    }

    /**
     * Sends strUsername and strPassword under the email and password keys, plus the stored
     * MY_PT_TOKEN as push_token, to the MASTER_LOGIN endpoint. All three are read when it is
     * called, so onClick must fill the fields first. The reply is handled in the MASTER_LOGIN
     * branch of onTaskDone.
     */
    private void requestLogin() {
        try {
            String strURL = mainDelegate.function.htAppInfo.get("MASTER_LOGIN").toString();

            JSONObject data = new JSONObject();
            data.put("email", strUsername);
            data.put("password", strPassword);
            data.put("push_token", mainDelegate.function.getData("MY_PT_TOKEN"));

            // Each request passes true, the current LINK as base, the endpoint name from
            // htAppInfo, the JSON body, and this activity as listener. onTaskDone later compares
            // taskName with that same endpoint name.
            ZRService request = new ZRService(true, mainDelegate.LINK, strURL, data, LoginActivity.this);
            request.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First step after a successful login; its reply decides between VP_CHECKLIST and MY_PROPERTY.
     * Unlike the TOKEN-guarded requests below, it is sent even when TOKEN is empty.
     */
    private void requestSidemenu() {
        try {
            String strURL = mainDelegate.function.htAppInfo.get("SIDEMENU").toString();

            JSONObject data = new JSONObject();
            data.put("api_token", mainDelegate.TOKEN);
            ZRService request = new ZRService(true, mainDelegate.LINK, strURL, data, LoginActivity.this);
            request.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when TOKEN is empty, so no reply arrives and the chain waiting on MY_PROPERTY
     * stops here.
     */
    private void requestMyProperty() {
        if (!mainDelegate.TOKEN.equals("")) {
            try {
                String strURL = mainDelegate.function.htAppInfo.get("MY_PROPERTY").toString();

                JSONObject data = new JSONObject();
                data.put("api_token", mainDelegate.TOKEN);

                ZRService request = new ZRService(true, mainDelegate.LINK, strURL, data, LoginActivity.this);
                request.execute();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a second chain: EVENT_ALBUM, then APPOINTMENT_SESSION, then
     * DEFECT_SELECTION_PICKLIST, then VP_CHECKLIST or MY_PROPERTY. Each link is sent only when
     * TOKEN is non-empty.
     */
    private void requestEVENT_ALBUM() {
        if (!mainDelegate.TOKEN.equals("")) {
            try {
                String strURL = mainDelegate.function.htAppInfo.get("EVENT_ALBUM").toString();

                JSONObject data = new JSONObject();
                data.put("api_token", mainDelegate.TOKEN);

                ZRService request = new ZRService(true, mainDelegate.LINK, strURL, data, LoginActivity.this);
                request.execute();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Its success handler continues with request_defect_selection_picklist; a failure ends that
     * chain with a message.
     */
    private void requestmy_appointment_application() {
        if (!mainDelegate.TOKEN.equals("")) {
            try {
                String strURL = mainDelegate.function.htAppInfo.get("APPOINTMENT_SESSION").toString();

                JSONObject data = new JSONObject();
                data.put("api_token", mainDelegate.TOKEN);

                ZRService request = new ZRService(true, mainDelegate.LINK, strURL, data, LoginActivity.this);
                request.execute();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Last request on the admin path; its success handler calls startMain directly.
     */
    private void request_vp_checklist() {
        if (!mainDelegate.TOKEN.equals("")) {
            try {
                String strURL = mainDelegate.function.htAppInfo.get("VP_CHECKLIST").toString();

                JSONObject data = new JSONObject();
                data.put("api_token", mainDelegate.TOKEN);

                ZRService request = new ZRService(true, mainDelegate.LINK, strURL, data, LoginActivity.this);
                request.execute();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Its reply is stored, and requestMyProperty follows whether the banner call succeeded or not.
     */
    private void requestBanner() {
        if (!mainDelegate.TOKEN.equals("")) {
            try {
                String strURL = mainDelegate.function.htAppInfo.get("BANNER").toString();

                JSONObject data = new JSONObject();
                data.put("api_token", mainDelegate.TOKEN);

                ZRService request = new ZRService(true, mainDelegate.LINK, strURL, data, LoginActivity.this);
                request.execute();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Its success reply routes to VP_CHECKLIST or MY_PROPERTY by the same LINK test the SIDEMENU
     * handler uses.
     */
    private void request_defect_selection_picklist() {
        if (!mainDelegate.TOKEN.equals("")) {
            try {
                String strURL = mainDelegate.function.htAppInfo.get("DEFECT_SELECTION_PICKLIST").toString();

                JSONObject data = new JSONObject();
                data.put("api_token", mainDelegate.TOKEN);

                ZRService request = new ZRService(true, mainDelegate.LINK, strURL, data, LoginActivity.this);
                request.execute();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sent after APP_CONFIG succeeds. Its reply rebuilds the notification data from the intent and
     * ends in startMain.
     */
    private void requestLookup() {
        try {
            String strURL = mainDelegate.function.htAppInfo.get("LOOKUP").toString();

            JSONObject data = new JSONObject();
            data.put("api_token", mainDelegate.TOKEN);

            ZRService request = new ZRService(true, mainDelegate.LINK, strURL, data, LoginActivity.this);
            request.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a two-step chain with LOOKUP. Like requestLookup, it is sent even when TOKEN is
     * empty.
     */
    private void requestAPP_CONFIG() {
        try {
            String strURL = mainDelegate.function.htAppInfo.get("APP_CONFIG").toString();

            JSONObject data = new JSONObject();
            data.put("api_token", mainDelegate.TOKEN);

            ZRService request = new ZRService(true, mainDelegate.LINK, strURL, data, LoginActivity.this);
            request.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only the email to LOGIN_RECOVER. Callers have already shown the overlay, and the
     * LOGIN_RECOVER handler hides it and closes the panel on success.
     */
    public void requestPassword(String str_Email) {
        try {
            String strURL = mainDelegate.function.htAppInfo.get("LOGIN_RECOVER").toString();

            JSONObject data = new JSONObject();
            data.put("email", str_Email);

            ZRService request = new ZRService(true, mainDelegate.LINK, strURL, data, LoginActivity.this);
            request.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a notification query for the unit stored in CURRENT_PROPERTY, which the MY_PROPERTY
     * handler writes as an array holding one object. The only caller passes action "check", limit
     * 99 and offset 0.
     */
    private void requestNOTIFI(String strAction, int limit, int offset) {
        String strUnits = mainDelegate.function.getData("CURRENT_PROPERTY");
        try {
            JSONArray jSubArray = new JSONArray(strUnits);
            // The first element is copied into its own JSONObject by parsing its text again.
            JSONObject data = new JSONObject(jSubArray.getJSONObject(0).toString());
            try {
                JSONObject object = new JSONObject();
                object.put("api_token", mainDelegate.TOKEN);
                object.put("action", strAction);
                object.put("limit", limit);
                object.put("offset", offset);

                // property_id, property_unit_id and occupant_role must be present, or getString
                // throws, the inner catch logs it and no request is sent.
                object.put("property_id", data.getString("property_id"));
                object.put("property_unit_id", data.getString("property_unit_id"));
                // The tenant and occupant-unit ids default to "0" and are overwritten only when
                // the stored unit has them.
                object.put("tenant_property_id", "0");
                if(data.has("tenant_property_id")){
                    object.put("tenant_property_id", data.getString("tenant_property_id"));
                }
                object.put("occupant_unit_id", "0");
                if(data.has("occupant_unit_id")){
                    object.put("occupant_unit_id", data.getString("occupant_unit_id"));
                }
                object.put("occupant_role", data.getString("occupant_role"));

                String strURL = mainDelegate.function.htAppInfo.get("NOTIFI").toString();
                ZRService request = new ZRService(true, mainDelegate.LINK, strURL, object, LoginActivity.this);
                request.execute();

            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles only request code 982 from onCreate. A grant needs no action; a denial, or an empty
     * result array from an interrupted request, shows a Snackbar whose Retry opens this app's
     * settings page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 982: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    // android.R.id.content is the root of the current content view, so the
                    // Snackbar attaches to whichever layout is showing.
                    View snackbarView = LoginActivity.this.findViewById(android.R.id.content);
                    Snackbar.make(snackbarView, "Permission Denied", Snackbar.LENGTH_LONG)
                            .setAction("Retry", new View.OnClickListener() {
                                public void onClick(View view) {
                                    Intent intent = new Intent();
                                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // "package:" followed by this app's package name forms the URI
                                    // that ACTION_APPLICATION_DETAILS_SETTINGS expects.
                                    Uri uri = Uri.parse("package:" + getPackageName());
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            }).show();
                }
                return;
            }
        }
    }

    /**
     * Hides the forgot-password panel and clears the text and error of the recovery email field,
     * chosen by an APP test and then a package test. It does nothing when the panel is already
     * hidden.
     */
    private void closeDialog() {
        if (rl_Forgot.getVisibility() == View.VISIBLE) {
            rl_Forgot.setVisibility(View.GONE);
            if (mainDelegate.APP.equals("COMMUDESK")) {
                if (getApplicationContext().getPackageName().equals("com.galvitia.commudesk")) {
                    et_Email.setText("");
                    et_Email.setError(null);
                } else {
                    et_Email_pcr.setText("");
                    et_Email_pcr.setError(null);

                }
            } else {
                et_Email.setText("");
                et_Email.setError(null);
            }

        }

    }

    /**
     * Back with the panel hidden opens a quit confirmation and consumes the key; back with the
     * panel open closes it. Every other key returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int action = event.getAction();

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (action == KeyEvent.ACTION_DOWN) {
                if (rl_Forgot.getVisibility() != View.VISIBLE) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(LoginActivity.this);
                    builder.setTitle("Alert");
                    builder.setCancelable(false);
                    builder.setMessage("Are you sure you want to quit?");
                    // Yes is set as the negative button and No as the positive one. Yes removes
                    // every activity in this task with finishAffinity and then kills the process;
                    // No just closes the dialog.
                    builder.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            finishAffinity();
                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(0);
                            overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
                        }
                    });
                    builder.setPositiveButton("No", null);
                    builder.show();
                    return true;
                } else {
                    closeDialog();
                }

            }
        }
        return false;
    }

    /**
     * Sent from onCreate on a DATA=LOGOUT launch. The LOGOUT handler clears the token and cache
     * only on success, and the overlay is never shown for this call.
     */
    private void requestLogout() {
        try {
            String strURL = mainDelegate.function.htAppInfo.get("LOGOUT").toString();
            JSONObject data = new JSONObject();
            data.put("api_token", mainDelegate.TOKEN);
            ZRService request = new ZRService(true, mainDelegate.LINK, strURL, data, this);
            request.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A common gate runs first: replies marked noprocess are dropped, replies with error show that
     * text, and replies without Data are dropped, so every task branch below sees output that
     * contains Data. Next, any reply whose AppData carries both version fields is saved as
     * FORCEUPDATE and may stop here with a forced-update dialog. Finally taskName picks the
     * handler, and several handlers start the next request, which is how the login chain moves
     * forward.
     */
    @Override
    public void onTaskDone(String taskName, String output) {
        try {
            // A reply that is not JSON throws to the outer catch, which hides the overlay and
            // shows the exception text.
            JSONObject objJson = new JSONObject(output.toString());
            if (objJson.has("noprocess")) {
                return;
            }
            // The error alert is not cancelable; only OK dismisses it, after the overlay has been
            // hidden.
            if (objJson.has("error")) {
                dismissLoading();
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(LoginActivity.this);
                builder.setTitle("Alert");
                builder.setCancelable(false);
                builder.setMessage(objJson.get("error").toString());
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();

                return;
            } else if (!objJson.has("Data")) {
                return;
            }

            // The version check runs on every reply, not only the login reply. Its own try keeps a
            // malformed AppData from blocking the task branches below.
            try {
                JSONObject dataJson = new JSONObject(output);
                if (dataJson.has("AppData")) {
                    JSONObject obj = new JSONObject(dataJson.getString("AppData"));
                    if (obj.has("last_app_update_version") && obj.has("last_critical_app_update_version")) {
                        JSONObject data = new JSONObject();
                        // Only the two required version fields and, when present, the store URL
                        // and the two descriptions are copied, so FORCEUPDATE holds at most five
                        // keys for checkUpdate to read on a later launch.
                        data.put("last_app_update_version", obj.get("last_app_update_version").toString());
                        data.put("last_critical_app_update_version", obj.get("last_critical_app_update_version").toString());
                        if (obj.has("google_play_url")) {
                            data.put("google_play_url", obj.get("google_play_url").toString());
                        }
                        if (obj.has("last_app_update_description")) {
                            data.put("last_app_update_description", obj.get("last_app_update_description").toString());
                        }

                        if (obj.has("last_critical_app_update_description")) {
                            data.put("last_critical_app_update_description", obj.get("last_critical_app_update_description").toString());
                        }
                        mainDelegate.function.updateData("FORCEUPDATE", data.toString());

                        try {
                            // compareVersionNames is given the installed version and the critical
                            // one. A result of -1 sets FORCEUPDATE, shows a non-cancelable dialog
                            // whose only button opens the store and ends the process, and returns
                            // before the task handler runs.
                            int intCompare = mainDelegate.function.compareVersionNames(mainDelegate.function.getAppVersion(LoginActivity.this), data.get("last_critical_app_update_version").toString());
                            if (intCompare == -1) {
                                mainDelegate.FORCEUPDATE = true;

                                // R.string.critical is the fallback text when no critical
                                // description came with the reply.
                                String strContent = getString(R.string.critical);
                                if (data.has("last_critical_app_update_description")) {
                                    strContent = data.get("last_critical_app_update_description").toString();
                                }
                                String strBundle = "";
                                if (data.has("google_play_url")) {
                                    // The store id is everything after the first "id=" in
                                    // google_play_url, so a URL ending in "?id=a.b.c" yields
                                    // "a.b.c". If "id=" is absent, indexOf returns -1 and the cut
                                    // starts at index 2.
                                    strBundle = data.getString("google_play_url").substring(data.getString("google_play_url").indexOf("id=") + 3, data.getString("google_play_url").length());
                                }

                                // An empty id falls back to a package name chosen from this app's
                                // own package. Packages outside the tested ones keep the empty
                                // string.
                                if (strBundle == null || strBundle.equals("")) {
                                    if (getApplicationContext().getPackageName().equals("com.galvitia.putericove") || getApplicationContext().getPackageName().equals("com.galvitia.putericovetest")) {
                                        strBundle = "com.galvitia.putericove";

                                    } else if (getApplicationContext().getPackageName().equals("com.galvitia.skyworld") || getApplicationContext().getPackageName().equals("com.galvitia.skyworldconnectstest")) {
                                        strBundle = "com.galvitia.skyworld";

                                    } else if (getApplicationContext().getPackageName().equals("com.galvitia.commudesk")) {
                                        strBundle = "com.galvitia.commudesk";
                                    }
                                }

                                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(LoginActivity.this);
                                builder.setTitle("Info");
                                builder.setCancelable(false);
                                builder.setMessage(strContent);
                                // Copied into an effectively final local so the anonymous listener
                                // can capture it.
                                String finalStrBundle = strBundle;
                                builder.setPositiveButton("Update now", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        mainDelegate.function.direct_toPlaystore(LoginActivity.this, finalStrBundle);

                                        finishAffinity();
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                        System.exit(0);
                                        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
                                    }
                                });
                                builder.show();

                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // MASTER_LOGIN reply. In ID-number mode a 401 error_code offers customer service.
            // Otherwise a success status saves the session and continues with requestSidemenu, and
            // any other status shows the first server message.
            if (taskName.equals(mainDelegate.function.htAppInfo.get("MASTER_LOGIN").toString())) {
                JSONObject dataJson = new JSONObject(output);
                if (dataJson.has("AppData")) {
                    JSONObject obj = new JSONObject(dataJson.get("AppData").toString());
                    if (mainDelegate.bln_IC_LOGIN) {
                        // The 401 check applies only when bln_IC_LOGIN is set. The Yes button
                        // opens customer service with the trimmed ID passed as id_no, and the
                        // password field is emptied in either case.
                        if (obj.has("error_code")) {
                            if (obj.get("error_code").toString().equals("401")) {
                                try {
                                    dismissLoading();
                                    mainDelegate.alertDialog2(LoginActivity.this, "Alert", "Invalid ID No or password. Would you like to contact customer service?", "Yes", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                            String strId = et_username_sw.getText().toString().trim();
                                            Intent intent = new Intent(LoginActivity.this, CustomerServiceActivity.class);
                                            intent.putExtra("id_no", strId);
                                            startActivity(intent);
                                        }
                                    }, "No", new DialogInterface.OnClickListener()

                                    {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    });

                                    et_password_sw.setText("");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                return;
                            }
                        }
                    }

                    if (obj.has("status")) {
                        if (obj.get("status").toString().equals("success")) {
                            // Data is parsed as an object here; the keys used below are api_token,
                            // api_type, usergroups, name and email.
                            JSONObject dataJson2 = new JSONObject(dataJson.get("Data").toString());

                            if (dataJson2.has("api_token")) {
                                if (dataJson2.get("api_token").toString().length() > 0) {
                                    // Crashlytics gets the token's String.hashCode as its user id,
                                    // a decimal int such as -1234567, so the token text itself is
                                    // not attached. TOKEN and CCP_TOKEN receive the raw value only
                                    // when it is non-empty.
                                    FirebaseCrashlytics.getInstance().setUserId(String.valueOf(dataJson2.getString("api_token").hashCode()));
                                    mainDelegate.TOKEN = dataJson2.get("api_token").toString();
                                    mainDelegate.function.updateData("CCP_TOKEN", dataJson2.get("api_token").toString());
                                }
                            }

                            boolean bln_Admin = false;
                            if (dataJson2.has("api_type")) {
                                // An admin_api type repoints LINK to a master URL for two package
                                // names, and every admin case saves CURRENT_LINK. The SIDEMENU
                                // handler later checks whether LINK contains admin_api to choose
                                // VP_CHECKLIST over MY_PROPERTY.
                                if (dataJson2.getString("api_type").equals("admin_api")) {
                                    bln_Admin = true;
                                    if (getApplicationContext().getPackageName().equals("com.galvitia.skyworld")) {
                                        mainDelegate.LINK = mainDelegate.function.htAppInfo.get("urlmaster_skyworld").toString();

                                    } else if (getApplicationContext().getPackageName().equals("com.galvitia.putericovetest")) {
                                        mainDelegate.LINK = mainDelegate.function.htAppInfo.get("urlmaster_puteri").toString();
                                    }

                                    mainDelegate.function.updateData("CURRENT_LINK", mainDelegate.LINK);

                                }
                            }

                            if (dataJson2.has("usergroups")) {
                                // startMain reads USER_GROUPS to refuse certain first groups, so
                                // it must be stored before the chain reaches startMain.
                                mainDelegate.function.updateData("USER_GROUPS", dataJson2.get("usergroups").toString());
                            }

                            // NAME and CCP_NAME are replaced only by a non-empty name; the
                            // signed-in branch of onCreate restores NAME from CCP_NAME.
                            if (dataJson2.has("name")) {
                                if (dataJson2.get("name").toString().length() > 0) {
                                    mainDelegate.NAME = dataJson2.get("name").toString();
                                    mainDelegate.function.updateData("CCP_NAME", mainDelegate.NAME);
                                }
                            }

                            // The email is stored and also attached to Crashlytics as the EMAIL
                            // custom key.
                            if (dataJson2.has("email")) {
                                if (dataJson2.get("email").toString().length() > 0) {
                                    mainDelegate.EMAIL = dataJson2.get("email").toString();
                                    mainDelegate.function.updateData("CCP_EMAIL", mainDelegate.EMAIL);
                                    FirebaseCrashlytics.getInstance().setCustomKey("EMAIL", dataJson2.getString("email"));
                                }
                            }
                            // The whole reply is kept under both MASTER_LOGIN and LOGIN.
                            mainDelegate.function.updateData("MASTER_LOGIN", output);
                            mainDelegate.function.updateData("LOGIN", output);

                            if (bln_Admin) {
                                // Staff too load their rights (SIDEMENU), then the checklists (VP_CHECKLIST) before startMain.
                                requestSidemenu();
                            } else {
                                requestSidemenu();
                            }
                        } else {
                            // The failure message arrives as the text of a JSON array. Only its
                            // first entry is shown, and an empty array shows an empty alert.
                            dismissLoading();
                            if (obj.has("message")) {
                                JSONArray data = new JSONArray(obj.get("message").toString());
                                if (data.length() > 0) {
                                    mainDelegate.alertDialog(LoginActivity.this, data.get(0).toString());
                                } else {
                                    mainDelegate.alertDialog(LoginActivity.this, "");
                                }
                            }

                        }
                    }

                }
            } else if (taskName.equals(mainDelegate.function.htAppInfo.get("MY_PROPERTY").toString())) {
                // Stores the whole reply, then takes only the first property as the current unit.
                // It wraps that unit in a one-item array saved as MYPROPERTY and CURRENT_PROPERTY,
                // which requestNOTIFI reads next.
                JSONObject dataJson = new JSONObject(output);
                if (dataJson.has("AppData")) {
                    JSONObject obj = new JSONObject(dataJson.get("AppData").toString());
                    if (obj.has("status")) {
                        if (obj.get("status").toString().equals("success")) {
                            mainDelegate.function.updateData("MY_PROPERTY", output);
                            JSONArray data = new JSONArray(dataJson.get("Data").toString());
                            JSONObject data0 = new JSONObject();
                            if (data.length() > 0) {
                                data0 = new JSONObject(data.getJSONObject(0).toString());
                                mainDelegate.MYPROPERTY = new JSONArray();
                                mainDelegate.MYPROPERTY.put(data0);

                                mainDelegate.function.updateData("CURRENT_PROPERTY", mainDelegate.MYPROPERTY.toString());

                                // Property name and unit number are attached to Crashlytics as
                                // custom keys when present.
                                if (data0.has("property_name")) {
                                    FirebaseCrashlytics.getInstance().setCustomKey("PROPERTY", data0.getString("property_name"));
                                }
                                if (data0.has("unit_number")) {
                                    FirebaseCrashlytics.getInstance().setCustomKey("UNIT", data0.getString("unit_number"));
                                }

                                // The role is compared after lowercasing, so "Owner" and "OWNER"
                                // both set bln_isOnwer. is_tenanted must be the string true in any
                                // letter case. is_tenanted and bln_isResidence keep their earlier
                                // values when their keys are missing.
                                if (data0.has("occupant_role")) {
                                    if (data0.getString("occupant_role").toLowerCase().equals("owner")) {
                                        mainDelegate.bln_isOnwer = true;
                                    } else {
                                        mainDelegate.bln_isOnwer = false;

                                    }

                                    if (data0.has("is_tenanted")) {
                                        if (data0.getString("is_tenanted").toLowerCase().equals("true")) {
                                            mainDelegate.is_tenanted = true;
                                        } else {
                                            mainDelegate.is_tenanted = false;
                                        }
                                    }
                                    mainDelegate.occupant_role = data0.getString("occupant_role").toLowerCase();
                                }
                                if (data0.has("property_unit_layout_category")) {
                                    if (data0.getString("property_unit_layout_category").toLowerCase().equals("residence")) {
                                        mainDelegate.bln_isResidence = true;
                                    } else {
                                        mainDelegate.bln_isResidence = false;
                                    }
                                }

                                // With notifications enabled, CCP_LOGIN is written by the NOTIFI
                                // handler instead; otherwise it is written here so the next launch
                                // skips the form. An empty property list also marks the device as
                                // signed in and continues.
                                if (mainDelegate.Enable_Notification) {
                                    requestNOTIFI("check", 99, 0);
                                } else {
                                    mainDelegate.function.updateData("CCP_LOGIN", "982");
                                    startMain(null);
                                }
                            } else {
                                mainDelegate.function.updateData("CCP_LOGIN", "982");
                                startMain(null);
                            }

                        } else {
                            dismissLoading();
                            if (obj.has("message")) {
                                JSONArray data = new JSONArray(obj.get("message").toString());
                                if (data.length() > 0) {
                                    // The first message is lowercased and stripped of spaces
                                    // before the comparison, so "Invalid Token" becomes
                                    // "invalidtoken". A match clears CCP_LOGIN and, after OK,
                                    // calls processLogout.
                                    if (data.get(0).toString().toLowerCase().replace(" ", "").equals(getString(R.string.Invalid_Token))) {
                                        mainDelegate.function.updateData("CCP_LOGIN", "");
                                        mainDelegate.alertDialog1(LoginActivity.this, "Alert", "Session has expired. Please Re-Log In", "OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                mainDelegate.processLogout(null, LoginActivity.this);
                                            }
                                        });

                                    } else {
                                        mainDelegate.alertDialog(LoginActivity.this, data.get(0).toString());
                                    }
                                } else {
                                    mainDelegate.alertDialog(LoginActivity.this, "");
                                }
                            }
                        }
                    }
                }
            } else if (taskName.equals(mainDelegate.function.htAppInfo.get("BANNER").toString())) {
                // Success stores Data under BANNER. Either outcome then calls requestMyProperty,
                // as long as a status key was present.
                JSONObject dataJson = new JSONObject(output);
                if (dataJson.has("AppData")) {
                    JSONObject obj = new JSONObject(dataJson.get("AppData").toString());
                    if (obj.has("status")) {
                        if (obj.get("status").toString().equals("success")) {
                            mainDelegate.function.updateData("BANNER", dataJson.get("Data").toString());
                        } else {
                            if (obj.has("message")) {
                                JSONArray data = new JSONArray(obj.get("message").toString());
                                if (data.length() > 0) {
                                    mainDelegate.alertDialog(LoginActivity.this, data.get(0).toString());
                                } else {
                                    mainDelegate.alertDialog(LoginActivity.this, "");
                                }
                            }
                        }

                        requestMyProperty();
                    }
                }
            } else if (taskName.equals(mainDelegate.function.htAppInfo.get("EVENT_ALBUM").toString())) {
                // Stores Data on success, shows the first message on failure, and moves on to the
                // appointment request in both cases.
                JSONObject dataJson = new JSONObject(output);
                if (dataJson.has("AppData")) {
                    JSONObject obj = new JSONObject(dataJson.get("AppData").toString());
                    if (obj.has("status")) {
                        if (obj.get("status").toString().equals("success")) {
                            mainDelegate.function.updateData("EVENT_ALBUM", dataJson.get("Data").toString());
                        } else {
                            if (obj.has("message")) {
                                JSONArray data = new JSONArray(obj.get("message").toString());
                                if (data.length() > 0) {
                                    mainDelegate.alertDialog(LoginActivity.this, data.get(0).toString());
                                } else {
                                    mainDelegate.alertDialog(LoginActivity.this, "");
                                }
                            }
                        }

                        requestmy_appointment_application();
                    }
                }
            } else if (taskName.equals(mainDelegate.function.htAppInfo.get("SIDEMENU").toString())) {
                // Stores the whole reply object. If LINK contains admin_api, as set by the admin
                // switch in the login handler, the chain goes to VP_CHECKLIST; otherwise it goes
                // to MY_PROPERTY. Failures hide the overlay and treat an invalid-token message as
                // an expired session.
                JSONObject dataJson = new JSONObject(output);
                if (dataJson.has("AppData")) {
                    JSONObject obj = new JSONObject(dataJson.get("AppData").toString());
                    if (obj.has("status")) {
                        if (obj.get("status").toString().equals("success")) {
                            mainDelegate.function.updateData("SIDEMENU", dataJson.toString());
                            if (mainDelegate.LINK.contains("admin_api")) {
                                request_vp_checklist();
                            } else {
                                requestMyProperty();
                            }
                        } else {
                            dismissLoading();
                            if (obj.has("message")) {
                                JSONArray data = new JSONArray(obj.get("message").toString());
                                if (data.length() > 0) {
                                    if (data.get(0).toString().toLowerCase().replace(" ", "").equals(getString(R.string.Invalid_Token))) {
                                        mainDelegate.function.updateData("CCP_LOGIN", "");
                                        mainDelegate.alertDialog1(LoginActivity.this, "Alert", "Session has expired. Please Re-Log In", "OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                mainDelegate.processLogout(null, LoginActivity.this);
                                            }
                                        });

                                    } else {
                                        mainDelegate.alertDialog(LoginActivity.this, data.get(0).toString());
                                    }
                                } else {
                                    mainDelegate.alertDialog(LoginActivity.this, "");
                                }
                            }
                        }
                    }
                }
            } else if (taskName.equals(mainDelegate.function.htAppInfo.get("APPOINTMENT_SESSION").toString())) {
                // Only success continues to the defect picklist. A failure shows a message and
                // this chain stops there.
                JSONObject dataJson = new JSONObject(output);
                if (dataJson.has("AppData")) {
                    JSONObject obj = new JSONObject(dataJson.get("AppData").toString());
                    if (obj.has("status")) {
                        if (obj.get("status").toString().equals("success")) {
                            mainDelegate.function.updateData("APPOINTMENT_SESSION", dataJson.get("Data").toString());
                            request_defect_selection_picklist();
                        } else {
                            if (obj.has("message")) {
                                JSONArray data = new JSONArray(obj.get("message").toString());
                                if (data.length() > 0) {
                                    mainDelegate.alertDialog(LoginActivity.this, data.get(0).toString());
                                } else {
                                    mainDelegate.alertDialog(LoginActivity.this, "");
                                }
                            }
                        }
                    }
                }
            } else if (taskName.equals(mainDelegate.function.htAppInfo.get("VP_CHECKLIST").toString())) {
                // Stores Data and, when it is non-empty, the first entry's checklist_types text.
                // That entry must contain the key or getString throws into the outer catch.
                // Success ends in startMain without writing CCP_LOGIN here.
                JSONObject dataJson = new JSONObject(output);
                if (dataJson.has("AppData")) {
                    JSONObject obj = new JSONObject(dataJson.get("AppData").toString());
                    if (obj.has("status")) {
                        if (obj.get("status").toString().equals("success")) {
                            mainDelegate.function.updateData("VP_CHECKLIST", dataJson.get("Data").toString());

                            JSONArray data = dataJson.getJSONArray("Data");
                            if (data.length() > 0) {
                                mainDelegate.function.updateData("checklist_types", dataJson.getJSONArray("Data").getJSONObject(0).getString("checklist_types").toString());
                            }

                            startMain(null);

                        } else {
                            dismissLoading();
                            if (obj.has("message")) {
                                JSONArray data = new JSONArray(obj.get("message").toString());
                                if (data.length() > 0) {
                                    mainDelegate.alertDialog(LoginActivity.this, data.get(0).toString());
                                } else {
                                    mainDelegate.alertDialog(LoginActivity.this, "");
                                }
                            }
                        }
                    }
                }
            } else if (taskName.equals(mainDelegate.function.htAppInfo.get("DEFECT_SELECTION_PICKLIST").toString())) {
                // Stores Data, then routes by the same LINK test as the SIDEMENU handler.
                JSONObject dataJson = new JSONObject(output);
                if (dataJson.has("AppData")) {
                    JSONObject obj = new JSONObject(dataJson.get("AppData").toString());
                    if (obj.has("status")) {
                        if (obj.get("status").toString().equals("success")) {
                            mainDelegate.function.updateData("DEFECT_SELECTION_PICKLIST", dataJson.get("Data").toString());

                            if (mainDelegate.LINK.contains("admin_api")) {
                                request_vp_checklist();
                            } else {
                                requestMyProperty();
                            }

                        } else {
                            if (obj.has("message")) {
                                JSONArray data = new JSONArray(obj.get("message").toString());
                                if (data.length() > 0) {
                                    mainDelegate.alertDialog(LoginActivity.this, data.get(0).toString());
                                } else {
                                    mainDelegate.alertDialog(LoginActivity.this, "");
                                }
                            }
                        }
                    }
                }
            } else if (taskName.equals(mainDelegate.function.htAppInfo.get("LOOKUP").toString())) {
                // Hides the overlay as soon as AppData is present and stores the reply. It then
                // rebuilds the notification payload from the launch extras with only id, protocol
                // and AdHoc, and calls startMain.
                try {
                    JSONObject dataJson = new JSONObject(output);
                    if (dataJson.has("AppData")) {
                        dismissLoading();
                        JSONObject obj = new JSONObject(dataJson.get("AppData").toString());
                        if (obj.has("status")) {
                            if (obj.get("status").toString().toLowerCase().equals("success")) {
                                mainDelegate.function.updateData("LOOKUP", output);

                                JSONObject objData = null;
                                try {
                                    Intent Intent = getIntent();
                                    if (Intent != null) {
                                        if (getIntent().getExtras() != null) {
                                            for (String key : getIntent().getExtras().keySet()) {
                                                Object value = getIntent().getExtras().get(key);
                                                Log.e("PT_TOKEN", "[" + key + "=" + value + "]");
                                            }
                                            // If protocol is present but body is missing, the
                                            // AdHoc line throws and the payload keeps just id and
                                            // protocol.
                                            objData = new JSONObject();
                                            objData.put("id", Intent.getStringExtra("id"));
                                            if (Intent.hasExtra("protocol")) {
                                                objData.put("protocol", Intent.getStringExtra("protocol").replaceAll(" ", ""));
                                                AdHoc = Intent.getStringExtra("body").toString().replaceAll(",", "");
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (objData == null) {
                                    startMain(null);
                                } else {
                                    startMain(objData);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (taskName.equals(mainDelegate.function.htAppInfo.get("APP_CONFIG").toString())) {
                // Success stores Data and continues with requestLookup; the overlay is hidden
                // before that request goes out.
                try {
                    JSONObject dataJson = new JSONObject(output);
                    if (dataJson.has("AppData")) {
                        dismissLoading();
                        JSONObject obj = new JSONObject(dataJson.get("AppData").toString());
                        if (obj.has("status")) {
                            if (obj.get("status").toString().toLowerCase().equals("success")) {
                                mainDelegate.function.updateData("APP_CONFIG", dataJson.get("Data").toString());
                                requestLookup();
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (taskName.equals(mainDelegate.function.htAppInfo.get("LOGIN_RECOVER").toString())) {
                // Success confirms with a dialog, and closeDialog hides the panel and clears its
                // field. A failure shows the first message and leaves the panel open with the
                // typed email.
                JSONObject dataJson = new JSONObject(output);
                if (dataJson.has("AppData")) {
                    dismissLoading();
                    JSONObject obj = new JSONObject(dataJson.get("AppData").toString());
                    if (obj.has("status")) {
                        if (obj.get("status").toString().equals("success")) {
                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(LoginActivity.this);
                            builder.setTitle("Alert");
                            builder.setCancelable(false);
                            builder.setMessage("Request has been sent.\nPlease check your email for recovery process.");
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                            closeDialog();
                        } else {
                            if (obj.has("message")) {
                                JSONArray data = new JSONArray(obj.get("message").toString());
                                if (data.length() > 0) {
                                    mainDelegate.alertDialog(LoginActivity.this, data.get(0).toString());
                                } else {
                                    mainDelegate.alertDialog(LoginActivity.this, "");
                                }
                            }
                        }
                    }
                }
            } else if (taskName.equals(mainDelegate.function.htAppInfo.get("NOTIFI").toString())) {
                // Data is read as an object carrying badgeCount and totalCount, and
                // NOTIFI_lastReadAt is reset to "new". Success, a non-success status and any
                // exception all write CCP_LOGIN as 982 and call startMain, so a failed
                // notification check does not hold up sign-in.
                try {
                    JSONObject dataJson = new JSONObject(output);
                    if (dataJson.has("AppData")) {
                        JSONObject obj = new JSONObject(dataJson.get("AppData").toString());
                        if (obj.has("status")) {
                            if (obj.get("status").toString().toLowerCase().equals("success")) {
                                mainDelegate.function.updateData("NOTIFI", dataJson.get("Data").toString());
                                mainDelegate.function.updateData("bell_badgeCount", dataJson.getJSONObject("Data").getString("badgeCount").toString());
                                mainDelegate.function.updateData("NOTIFI_totalCount", dataJson.getJSONObject("Data").get("totalCount").toString());
                                mainDelegate.function.updateData("NOTIFI_lastReadAt", "new");
                                mainDelegate.function.updateData("CCP_LOGIN", "982");
                                startMain(null);

                            } else {
                                mainDelegate.function.updateData("CCP_LOGIN", "982");
                                startMain(null);
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    mainDelegate.function.updateData("CCP_LOGIN", "982");
                    startMain(null);
                }
            } else if (taskName.equals(mainDelegate.function.htAppInfo.get("LOGOUT").toString())) {
                // Only a success status clears the token and the cache; any other LOGOUT reply
                // changes nothing.
                JSONObject dataJson = new JSONObject(output);
                if (dataJson.has("AppData")) {
                    JSONObject obj = new JSONObject(dataJson.get("AppData").toString());
                    if (obj.has("status")) {
                        if (obj.get("status").toString().equals("success")) {
                            mainDelegate.clearToken();
                            mainDelegate.deleteCache();

                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception escaping the handlers hides the overlay and shows the exception's text
            // as the alert message.
            dismissLoading();
            mainDelegate.alertDialog(LoginActivity.this, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Hides the overlay, then shows the CONNECTION_ERROR3 text when the error message is exactly
     * "500" and the raw message otherwise.
     */
    @Override
    public void onError(String taskName, String errMsg) {
        dismissLoading();
        if (errMsg.equals("500")) {
            mainDelegate.alertDialog(LoginActivity.this, getString(R.string.CONNECTION_ERROR3));
        } else {
            mainDelegate.alertDialog(LoginActivity.this, errMsg);
        }
    }

    /**
     * The null guard matters because rl_Loading is never bound in the signed-in branch of
     * onCreate. The visibility check makes repeated calls harmless.
     */
    private void showLoading() {
        if (rl_Loading != null) {
            if (rl_Loading.getVisibility() == View.GONE) {
                rl_Loading.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * startMain calls this even in the signed-in branch, where rl_Loading is still null, so the
     * guard keeps that path from throwing.
     */
    private void dismissLoading() {
        if (rl_Loading != null) {
            if (rl_Loading.getVisibility() == View.VISIBLE) {
                rl_Loading.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A runnable form of the endpoint switcher that offers all six entries url1 to url6 whatever
     * the package, with the current LINK as dialog content. A wrong password shows "Error.".
     * Labels are cut as in init, so each entry needs at least 13 characters.
     */
    private Runnable popVersion = new Runnable() {
        @Override
        public void run() {
            try {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(500);

                final String final_strContent;
                if (mainDelegate.LINK.equals(mainDelegate.function.htAppInfo.get("url1").toString())) {
                    final_strContent = mainDelegate.LINK;
                } else if (mainDelegate.LINK.equals(mainDelegate.function.htAppInfo.get("url2").toString())) {
                    final_strContent = mainDelegate.LINK;
                } else {
                    final_strContent = mainDelegate.LINK;
                }

                new MaterialDialog.Builder(LoginActivity.this)
                        .title("Warning")
                        .content(final_strContent)
                        .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                        .input("Password", "", new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                if (input.toString().equals("qaz123")) {

                                    // Positions 0 to 5 correspond to url1 to url6, and the
                                    // selection handler depends on that order.
                                    String[] strLINK = new String[]{mainDelegate.function.htAppInfo.get("url1").toString().substring(8, mainDelegate.function.htAppInfo.get("url1").toString().length() - 5),
                                            mainDelegate.function.htAppInfo.get("url2").toString().substring(8, mainDelegate.function.htAppInfo.get("url2").toString().length() - 5),
                                            mainDelegate.function.htAppInfo.get("url3").toString().substring(8, mainDelegate.function.htAppInfo.get("url3").toString().length() - 5),
                                            mainDelegate.function.htAppInfo.get("url4").toString().substring(8, mainDelegate.function.htAppInfo.get("url4").toString().length() - 5),
                                            mainDelegate.function.htAppInfo.get("url5").toString().substring(8, mainDelegate.function.htAppInfo.get("url5").toString().length() - 5),
                                            mainDelegate.function.htAppInfo.get("url6").toString().substring(8, mainDelegate.function.htAppInfo.get("url6").toString().length() - 5)};

                                    MaterialDialog.Builder builder = new MaterialDialog.Builder(LoginActivity.this);
                                    builder.title(mainDelegate.function.str_AppVersion + "\nChoose a version ").items(strLINK).itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                                        @Override
                                        public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                            if (which == 0) {
                                                mainDelegate.LINK = "" + mainDelegate.function.htAppInfo.get("url1").toString();
                                                mainDelegate.function.updateData("CURRENT_LINK", mainDelegate.LINK);
                                                Toast.makeText(LoginActivity.this, mainDelegate.function.htAppInfo.get("url1").toString(), Toast.LENGTH_LONG).show();
                                            } else if (which == 1) {
                                                mainDelegate.LINK = "" + mainDelegate.function.htAppInfo.get("url2").toString();
                                                mainDelegate.function.updateData("CURRENT_LINK", mainDelegate.LINK);
                                                Toast.makeText(LoginActivity.this, mainDelegate.function.htAppInfo.get("url2").toString(), Toast.LENGTH_LONG).show();
                                            } else if (which == 2) {
                                                mainDelegate.LINK = "" + mainDelegate.function.htAppInfo.get("url3").toString();
                                                mainDelegate.function.updateData("CURRENT_LINK", mainDelegate.LINK);
                                                Toast.makeText(LoginActivity.this, mainDelegate.function.htAppInfo.get("url3").toString(), Toast.LENGTH_LONG).show();
                                            } else if (which == 3) {
                                                mainDelegate.LINK = "" + mainDelegate.function.htAppInfo.get("url4").toString();
                                                mainDelegate.function.updateData("CURRENT_LINK", mainDelegate.LINK);
                                                Toast.makeText(LoginActivity.this, mainDelegate.function.htAppInfo.get("url4").toString(), Toast.LENGTH_LONG).show();

                                            } else if (which == 4) {
                                                mainDelegate.LINK = "" + mainDelegate.function.htAppInfo.get("url5").toString();
                                                mainDelegate.function.updateData("CURRENT_LINK", mainDelegate.LINK);
                                                Toast.makeText(LoginActivity.this, mainDelegate.function.htAppInfo.get("url5").toString(), Toast.LENGTH_LONG).show();

                                            } else if (which == 5) {
                                                mainDelegate.LINK = "" + mainDelegate.function.htAppInfo.get("url6").toString();
                                                mainDelegate.function.updateData("CURRENT_LINK", mainDelegate.LINK);
                                                Toast.makeText(LoginActivity.this, mainDelegate.function.htAppInfo.get("url6").toString(), Toast.LENGTH_LONG).show();
                                            }

                                            return true;
                                        }
                                    })
                                            .positiveText("Choose")
                                            .show();
                                } else {
                                    // The password dialog is dismissed before the error alert so
                                    // the two do not stack.
                                    dialog.dismiss();
                                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(LoginActivity.this);
                                    builder.setTitle("Alert");
                                    builder.setMessage("Error.");
                                    builder.setCancelable(false);
                                    builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                                }
                            }
                        }).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Replays the version data that an earlier reply saved as FORCEUPDATE. If the installed
     * version compares as -1 against the critical version, it shows the blocking update dialog and
     * returns. Otherwise it may offer the optional update, at most once per calendar day through
     * OptionalDate.
     */
    private void checkUpdate() {
        String strVersion = mainDelegate.function.getData("FORCEUPDATE");
        // Both null and empty mean no saved version data, and nothing is shown.
        if (strVersion != null) {
            if (!strVersion.equals("")) {
                try {
                    JSONObject obj = new JSONObject(strVersion);
                    if (obj.has("last_critical_app_update_version")) {
                        // Same comparison as in onTaskDone: a result of -1 against the critical
                        // version makes the dialog the only way forward.
                        int intCompare = mainDelegate.function.compareVersionNames(mainDelegate.function.getAppVersion(LoginActivity.this), obj.get("last_critical_app_update_version").toString());
                        if (intCompare == -1) {
                            mainDelegate.FORCEUPDATE = true;
                            String strContent = getString(R.string.critical);
                            if (obj.has("last_critical_app_update_description")) {
                                strContent = obj.get("last_critical_app_update_description").toString();
                            }
                            String strBundle = "";
                            if (obj.has("google_play_url")) {
                                // Same store-id cut as in onTaskDone: the text after the first
                                // "id=", with the package-based fallback when the result is empty.
                                strBundle = obj.getString("google_play_url").substring(obj.getString("google_play_url").indexOf("id=") + 3, obj.getString("google_play_url").length());
                            }
                            if (strBundle == null || strBundle.equals("")) {
                                if (getApplicationContext().getPackageName().equals("com.galvitia.putericove") || getApplicationContext().getPackageName().equals("com.galvitia.putericovetest")) {
                                    strBundle = "com.galvitia.putericove";

                                } else if (getApplicationContext().getPackageName().equals("com.galvitia.skyworld") || getApplicationContext().getPackageName().equals("com.galvitia.skyworldconnectstest")) {
                                    strBundle = "com.galvitia.skyworld";

                                } else if (getApplicationContext().getPackageName().equals("com.galvitia.commudesk")) {
                                    strBundle = "com.galvitia.commudesk";
                                }
                            }
                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(LoginActivity.this);
                            builder.setTitle("Info");
                            builder.setCancelable(false);
                            builder.setMessage(strContent);

                            String finalStrBundle = strBundle;
                            builder.setPositiveButton("Update now", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    mainDelegate.function.direct_toPlaystore(LoginActivity.this, finalStrBundle);
                                    finishAffinity();
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                    System.exit(0);
                                    overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
                                }
                            });
                            builder.show();

                            return;
                        } else {
                            // The optional prompt needs last_app_update_version; the critical
                            // version has already been checked above.
                            if (obj.has("last_app_update_version")) {

                                boolean flag = true;
                                String strOptionalDate = mainDelegate.function.getData("OptionalDate");
                                // OptionalDate holds the yyyy-MM-dd date on which Next Time was
                                // last tapped. While it equals today the prompt is suppressed; on
                                // the next day the strings differ and the prompt shows again.
                                if (strOptionalDate.equals(mainDelegate.function.getCurrentDate("yyyy-MM-dd"))) {
                                    flag = false;
                                }

                                // intCompare is reused for the optional comparison against
                                // last_app_update_version.
                                intCompare = mainDelegate.function.compareVersionNames(mainDelegate.function.getAppVersion(LoginActivity.this), obj.get("last_app_update_version").toString());
                                if (intCompare == -1) {
                                    if (flag) {
                                        String strBundle = "";
                                        // R.string.optional is the fallback text when no update
                                        // description was saved.
                                        String strContent = getString(R.string.optional);
                                        if (obj.has("last_app_update_description")) {
                                            strContent = obj.get("last_app_update_description").toString();
                                        }
                                        if (obj.has("google_play_url")) {
                                            strBundle = obj.getString("google_play_url").substring(obj.getString("google_play_url").indexOf("id=") + 3, obj.getString("google_play_url").length());
                                        }
                                        if (strBundle == null || strBundle.equals("")) {
                                            if (getApplicationContext().getPackageName().equals("com.galvitia.putericove") || getApplicationContext().getPackageName().equals("com.galvitia.putericovetest")) {
                                                strBundle = "com.galvitia.putericove";

                                            } else if (getApplicationContext().getPackageName().equals("com.galvitia.skyworld") || getApplicationContext().getPackageName().equals("com.galvitia.skyworldconnectstest")) {
                                                strBundle = "com.galvitia.skyworld";

                                            } else if (getApplicationContext().getPackageName().equals("com.galvitia.commudesk")) {
                                                strBundle = "com.galvitia.commudesk";
                                            }
                                        }
                                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(LoginActivity.this);
                                        builder.setTitle("Update Available");
                                        builder.setCancelable(false);
                                        builder.setMessage(strContent);
                                        String finalStrBundle1 = strBundle;
                                        // Update now is the negative button and Next Time the
                                        // positive one. The dialog is not cancelable, so one of
                                        // the two must be tapped.
                                        builder.setNegativeButton("Update now", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                mainDelegate.function.direct_toPlaystore(LoginActivity.this, finalStrBundle1);
                                                finishAffinity();
                                                android.os.Process.killProcess(android.os.Process.myPid());
                                                System.exit(0);
                                                overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
                                            }
                                        });
                                        builder.setPositiveButton("Next Time", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Saves today's date so later launches on the same
                                                // day skip the prompt.
                                                mainDelegate.function.updateData("OptionalDate", mainDelegate.function.getCurrentDate("yyyy-MM-dd"));
                                                dialog.dismiss();
                                            }
                                        });
                                        builder.show();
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
    }

}
