/*
 * Lets a signed-in user change their password by entering the current one, a new one and a
 * confirmation, all checked on the device before anything is sent. The save click runs the checks
 * in a fixed order, shows the loading overlay and sends a profile-update request through
 * ZRService, whose reply returns through onTaskDone or onError. The field bln_Click is shared
 * between the confirmation field's text watcher, which sets it, and the save handler, which reads
 * it. A successful change clears the fields, and the dialog's OK button clears the cache, closes
 * this screen and the main screen, and opens the login screen.
 */
package com.galvitia.c2c.User;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.galvitia.c2c.LoginActivity;
import com.galvitia.c2c.MainActivity;
import com.galvitia.c2c.R;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.json.JSONArray;
import org.json.JSONObject;

public class PasswordActivity extends AppCompatActivity implements View.OnClickListener, ZRService.OnTaskDoneListener {
    /**
     * rl_Loading is the overlay shown while a request is in flight, toggled only through
     * showLoading and dismissLoading.
     */
    private RelativeLayout rl_Loading, rl_backBtn;
    private AppDelegate mainDelegate = null;
    private MaterialEditText et_currentPassword, et_newPassword, et_confirmPassword;
    /**
     * True only when the confirmation text matched the new password as of the last confirmation
     * edit; save does nothing while it is false.
     */
    private boolean bln_Click = false;
    private Button btn_Save;
    private LinearLayout ll_noInternet;
    private ImageView img_Back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.changepassword_activity);
        mainDelegate = ((AppDelegate) getApplication());
        // Registers this screen as the current activity on the shared application object before
        // any views are set up.
        mainDelegate.activity = this;
        init();
    }

    /**
     * Binds the views, applies fonts and the alternative back icon, and attaches the match
     * watcher, the keyboard-hiding focus listeners and the show-password touch listeners to each
     * of the three fields.
     */
    private void init() {
        rl_Loading = findViewById(R.id.rl_Loading);
        // Setting a click listener makes the overlay clickable, so taps on it do not reach the
        // form underneath; onClick has no case for its id, so those taps do nothing.
        rl_Loading.setOnClickListener(this);

        et_currentPassword = findViewById(R.id.et_currentPassword);
        et_newPassword = findViewById(R.id.et_newPassword);
        et_confirmPassword = findViewById(R.id.et_confirmPassword);

        // These errors are set at start so the password rules and the confirmation hint show
        // before the user types.
        et_newPassword.setError("* Password must be alphanumeric with 6 characters or more which includes at least 1 uppercase,1 lowercase and no white space.");
        et_confirmPassword.setError("* Please enter the same password as above to confirm.");

        rl_backBtn = findViewById(R.id.rl_backBtn);
        rl_backBtn.setOnClickListener(this);

        btn_Save = findViewById(R.id.btn_Save);
        img_Back = findViewById(R.id.img_Back);
        // For any APP value other than "COMMUDESK" the back button uses the dark drawable; for
        // that value the layout's own image stays.
        if (!mainDelegate.APP.equals("COMMUDESK")) {
            img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
        }
        btn_Save.setOnClickListener(this);

        btn_Save.setTypeface(mainDelegate.getSemibold());
        et_currentPassword.setTypeface(mainDelegate.getRegular());
        et_newPassword.setTypeface(mainDelegate.getRegular());
        et_confirmPassword.setTypeface(mainDelegate.getRegular());

        // Only edits to the confirmation field re-evaluate the match, so later edits to the new
        // password leave bln_Click as it was.
        et_confirmPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Compares the whole confirmation text with the current new password, so an empty
                // confirmation matches an empty new password and sets the flag.
                if (s.toString().equals(et_newPassword.getText().toString())) {
                    bln_Click = true;
                    // The button only changes colour here; it stays enabled either way, and the
                    // check on bln_Click in onClick does the real gating.
                    btn_Save.setBackgroundResource(R.color.colorPrimary);
                    et_confirmPassword.setError(null);
                } else {
                    bln_Click = false;
                    btn_Save.setBackgroundResource(R.color.grey2);
                    et_confirmPassword.setError("Password mismatch.");
                }
            }
        });

        // Each field hides the soft keyboard when it loses focus, via the shared helper on the
        // delegate.
        et_currentPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    mainDelegate.function.hideKeyboard(PasswordActivity.this);
                }
            }
        });

        et_newPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    mainDelegate.function.hideKeyboard(PasswordActivity.this);
                }
            }
        });

        et_confirmPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    mainDelegate.function.hideKeyboard(PasswordActivity.this);
                }
            }
        });

        // The same press-to-reveal logic repeats for all three fields; only the field it acts on
        // differs.
        et_currentPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // Index 2 of getCompoundDrawables is the right-hand drawable. With getRight
                    // 1000 and a 60-pixel wide icon, any raw X of 940 or more counts as a touch on
                    // the icon.
                    if (motionEvent.getRawX() >= (et_currentPassword.getRight() - et_currentPassword.getCompoundDrawables()[2].getBounds().width())) {
                        // pressing the right-hand drawable reveals the password
                        et_currentPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        // Putting the selection at the end keeps the cursor after the text once
                        // the input type has changed.
                        et_currentPassword.setSelection(et_currentPassword.getText().length());
                        // Returning true consumes the touch, so the field does not also handle it
                        // as a normal tap; touches elsewhere return false and behave as usual.
                        return true;
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (motionEvent.getRawX() >= (et_currentPassword.getRight() - et_currentPassword.getCompoundDrawables()[2].getBounds().width())) {
                        // releasing it hides the password again
                        et_currentPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        et_currentPassword.setSelection(et_currentPassword.getText().length());
                        return true;
                    }
                }
                return false;
            }
        });

        et_newPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (motionEvent.getRawX() >= (et_newPassword.getRight() - et_newPassword.getCompoundDrawables()[2].getBounds().width())) {
                        // pressing the right-hand drawable reveals the password
                        et_newPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        et_newPassword.setSelection(et_newPassword.getText().length());
                        return true;
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (motionEvent.getRawX() >= (et_newPassword.getRight() - et_newPassword.getCompoundDrawables()[2].getBounds().width())) {
                        // releasing it hides the password again
                        et_newPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        et_newPassword.setSelection(et_newPassword.getText().length());
                        return true;
                    }
                }
                return false;
            }
        });

        et_confirmPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (motionEvent.getRawX() >= (et_confirmPassword.getRight() - et_confirmPassword.getCompoundDrawables()[2].getBounds().width())) {
                        // pressing the right-hand drawable reveals the password
                        et_confirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        et_confirmPassword.setSelection(et_confirmPassword.getText().length());
                        return true;
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (motionEvent.getRawX() >= (et_confirmPassword.getRight() - et_confirmPassword.getCompoundDrawables()[2].getBounds().width())) {
                        // releasing it hides the password again
                        et_confirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        et_confirmPassword.setSelection(et_confirmPassword.getText().length());
                        return true;
                    }
                }
                return false;
            }
        });

        // Records a log event with this page and action label each time the screen is built.
        mainDelegate.sendFirebaseLogEvent("User Details Page","Change Password");
    }

    @Override
    public void onClick(View view) {
        // Save runs the checks below in order and stops at the first that fails, showing one error
        // on the field it names.
        switch (view.getId()) {
            case R.id.btn_Save:
                // Empty checks come first, from top field to bottom, and run whether or not the
                // confirmation currently matches.
                if (et_currentPassword.getText().toString().length() == 0) {
                    et_currentPassword.setError("Current password cannot be empty.");
                } else if (et_newPassword.getText().toString().length() == 0) {
                    et_newPassword.setError("New password cannot be empty.");
                } else if (et_confirmPassword.getText().toString().length() == 0) {
                    et_confirmPassword.setError("Confirm password cannot be empty.");
                } else if (bln_Click) {
                    // Length checks use a minimum of 6: "Abc12" fails here, while "Abc123" passes
                    // on to the next checks.
                    if (et_currentPassword.getText().toString().length() < 6) {
                        et_currentPassword.setError("Password must contain 6 characters.");
                    } else if (et_newPassword.getText().toString().length() < 6) {
                        et_newPassword.setError("Password must contain 6 characters.");
                    } else if (et_confirmPassword.getText().toString().length() < 6) {
                        et_confirmPassword.setError("Password must contain 6 characters.");
                    } else if (!mainDelegate.function.isAlphaNumeric(et_newPassword.getText().toString())) {
                        et_newPassword.setError("Password must contain alphanumeric.");
                    } else if (!mainDelegate.function.isAlphaNumeric(et_confirmPassword.getText().toString())) {
                        et_confirmPassword.setError("Password must contain alphanumeric.");
                    } else if (et_newPassword.getText().toString().equals(et_newPassword.getText().toString().toLowerCase())) {
                        et_newPassword.setError("Password must contain uppercase.");
                    } else if (et_confirmPassword.getText().toString().equals(et_confirmPassword.getText().toString().toLowerCase())) {
                        et_confirmPassword.setError("Password must contain uppercase.");
                    } else if (et_newPassword.getText().toString().equals(et_newPassword.getText().toString().toUpperCase())) {
                        et_newPassword.setError("Password must contain lowercase .");
                    } else if (et_confirmPassword.getText().toString().equals(et_confirmPassword.getText().toString().toUpperCase())) {
                        et_confirmPassword.setError("Password must contain lowercase .");
                    } else if (et_newPassword.getText().toString().equals(et_confirmPassword.getText().toString())) {
                        // Without a connection the shared no-connection handler is called with
                        // mode 2 and no request is made.
                        if (mainDelegate.function.isConnect(PasswordActivity.this)) {
                            // The overlay is shown before the request so it is visible while the
                            // call runs; onTaskDone and onError both hide it.
                            showLoading();
                            requestUpdate();
                        } else {
                            mainDelegate.function.noConnection(PasswordActivity.this, 2);
                        }
                    } else {
                        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(PasswordActivity.this);
                        dialog.setTitle("Alert");
                        dialog.setMessage("Confirm password mismatch.");

                        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface inDialog, int i) {
                                inDialog.dismiss();
                            }
                        }).show();
                    }
                }

                break;
            case R.id.rl_backBtn:
                Exit_Activity();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        ll_noInternet = findViewById(R.id.ll_noInternet);
    }

    private void requestUpdate() {

        try {

            // The body carries the session token, the stored name and email read from local data,
            // and all three password fields exactly as typed.
            JSONObject obj_DetailsData = new JSONObject();
            obj_DetailsData.put("api_token", mainDelegate.TOKEN);
            obj_DetailsData.put("name", mainDelegate.function.getData("CCP_NAME"));
            obj_DetailsData.put("email", mainDelegate.function.getData("CCP_EMAIL"));
            obj_DetailsData.put("current_password", et_currentPassword.getText().toString());
            obj_DetailsData.put("password", et_newPassword.getText().toString());
            obj_DetailsData.put("password_confirmation", et_confirmPassword.getText().toString());

            // The service path comes from the app info table under "PROFILE_UPDATE"; onTaskDone
            // compares curService with the same entry to recognise this reply.
            ZRService zr = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("PROFILE_UPDATE").toString(), obj_DetailsData, this);
            zr.execute();

        } catch (Exception e) {
            // A failure while building or starting the request is only printed.
            e.printStackTrace();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        int action = event.getAction();
        // Only the key-down of the back key is handled, closing through the same path as the
        // on-screen back button; every other key returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK && action == KeyEvent.ACTION_DOWN) {
            Exit_Activity();
            return true;
        }
        return false;
    }

    private void Exit_Activity() {
        finish();
        // Called right after finish so the closing screen slides out to the right.
        overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
    }

    @Override
    public void onTaskDone(String curService, String data) {
        // The overlay is hidden first so it goes away whatever the reply holds.
        dismissLoading();
        try {
            JSONObject obj_Response = new JSONObject(data.toString());
            if (!obj_Response.has("noprocess")) {

                if (obj_Response.has("error")) {
                    MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(PasswordActivity.this);
                    dialog.setTitle("Alert");
                    // The error dialog cannot be dismissed by tapping outside or pressing back;
                    // only OK closes it.
                    dialog.setCancelable(false);
                    dialog.setMessage(obj_Response.get("error").toString());

                    dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                } else if (obj_Response.has("Data")) {
                    // The raw reply is parsed again here; AppData is itself read as a JSON string
                    // and parsed once more.
                    JSONObject jo1 = new JSONObject(data);

                    if (jo1.has("AppData")) {

                        JSONObject appData = new JSONObject(jo1.getString("AppData"));
                        // Codes 22, 401 and 21 end the session, and the stored login flag is
                        // cleared at once. The logout dialog follows, and the method returns.
                        if (appData.has("error_code") && appData.get("error_code").toString().length() > 0 &&
                                (appData.get("error_code").toString().equals("22") || appData.get("error_code").toString().equals("401") || appData.get("error_code").toString().equals("21"))) {
                            // Clearing CCP_LOGIN happens before the dialog, so the stored session
                            // is gone even if the user never presses OK.
                            mainDelegate.function.updateData("CCP_LOGIN", "");


                            String msg_Session = "";
                            if (appData.has("message")) {
                                // "message" is a JSON array string. Its first element is shown. A
                                // missing key, an empty array or an empty first entry falls back
                                // to Session_Expired.
                                JSONArray messageArray = new JSONArray(appData.get("message").toString());
                                if (messageArray.length() > 0) {

                                    msg_Session = messageArray.get(0).toString();
                                }
                            }
                            if (msg_Session.equals("")) {
                                msg_Session = getString(R.string.Session_Expired);
                            }
                            mainDelegate.alertDialog1(this, "Alert", msg_Session, "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    // The delegate's logout process runs only after OK is pressed.
                                    mainDelegate.processLogout(null, PasswordActivity.this);
                                }
                            });
                            // Returning here skips the profile-update handling for any
                            // session-ending reply.
                            return;
                        }
                    }

                    // The update result is read only when the reply belongs to the PROFILE_UPDATE
                    // service.
                    if (curService.equals(mainDelegate.function.htAppInfo.get("PROFILE_UPDATE").toString())) {
                        JSONObject jo = new JSONObject(data);
                        if (jo.has("AppData")) {
                            JSONObject appData = new JSONObject(jo.get("AppData").toString());
                            if (appData.has("status")) {
                                // Only a status of exactly "success" counts; any other status goes
                                // to the message branch below.
                                if (appData.get("status").toString().equals("success")) {
                                    // The fields are cleared before the dialog so the passwords no
                                    // longer sit in the form once the change is accepted.
                                    et_currentPassword.setText("");
                                    et_newPassword.setText("");
                                    et_confirmPassword.setText("");

                                    MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(PasswordActivity.this);
                                    dialog.setTitle("Alert");
                                    dialog.setMessage("Please re-login using your new password.");
                                    dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // Pressing OK clears the cache, closes this screen and
                                            // the main screen, and starts the login screen, so the
                                            // user must sign in again with the new password.
                                            mainDelegate.deleteCache();
                                            dialog.dismiss();
                                            finish();
                                            MainActivity.self.finish();
                                            Intent intent = new Intent(PasswordActivity.this, LoginActivity.class);
                                            startActivity(intent);
                                        }
                                    }).show();

                                } else {
                                    // A failure reply shows the first entry of its message array,
                                    // or an empty alert when the array is empty; without a
                                    // "message" key no alert is shown.
                                    if (appData.has("message")) {
                                        JSONArray mag = new JSONArray(appData.get("message").toString());
                                        if (mag.length() > 0) {
                                            mainDelegate.alertDialog(PasswordActivity.this, mag.get(0).toString());
                                        } else {
                                            mainDelegate.alertDialog(PasswordActivity.this, "");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            dismissLoading();
            mainDelegate.alertDialog(PasswordActivity.this, ex.toString());
        }
    }

    @Override
    public void onError(String curService, String errorCode) {
        dismissLoading();
        // Error code "500" gets the CONNECTION_ERROR3 text and every other code gets
        // CONNECTION_ERROR1.
        if (errorCode.equals("500")) {
            mainDelegate.alertDialog(this,
                    getString(R.string.CONNECTION_ERROR3));
        } else {
            mainDelegate.alertDialog(this,
                    getString(R.string.CONNECTION_ERROR1));
        }
    }

    private void showLoading() {
        // Only a GONE overlay becomes visible, so repeated calls do nothing, and an overlay set to
        // INVISIBLE is left unchanged.
        if (rl_Loading != null && rl_Loading.getVisibility() == View.GONE) {
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    private void dismissLoading() {
        // Only a VISIBLE overlay is hidden, so onTaskDone can call this again in its error path
        // without any effect.
        if (rl_Loading != null && rl_Loading.getVisibility() == View.VISIBLE) {
            rl_Loading.setVisibility(View.GONE);
        }
    }
}
