/*
 * Runs the sign-up screen: it binds the layout, checks the form when the register button is
 * pressed, posts the account details through ZRService and reports the reply in the listener
 * callbacks. onCreate stores the shared AppDelegate, which supplies fonts, dialogs, connectivity
 * checks and endpoint names, before init and init2 bind the views, so every later method depends
 * on those fields being set. A valid register click shows the loading overlay and starts the
 * request, and onTaskDone or onError hides the overlay and shows the outcome. Leaving by the back
 * button or the back key goes through Exit_Activity so the slide-out animation plays.
 */
package com.galvitia.c2c.Content;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.galvitia.c2c.AboutActivity;
import com.galvitia.c2c.R;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.json.JSONArray;
import org.json.JSONObject;

public class Register_Activity extends AppCompatActivity implements View.OnClickListener, ZRService.OnTaskDoneListener {
    private AppDelegate mainDelegate = null;
    private RelativeLayout rl_Loading, rl_backBtn, rl_pdpa;
    private LinearLayout ll_pdpa, ll_pdpaLink;
    private ImageView img_Back;
    private TextView tv_Title;
    private Button btn_Register;
    private MaterialEditText et_username, et_email, et_password, et_currentPassword;
    /**
     * Filled only after every form check passes; requestRegister reads strPassword from this field
     * rather than taking it as a parameter.
     */
    private String strPassword = "", strConfirmPasswrod = "";
    /**
     * Starts true so the consent check in onClick passes in builds without the PDPA row; the
     * COMMUDESK branch of init sets it false until the checkbox is ticked.
     */
    private boolean isChecked = true;
    private CheckBox cb_checkbox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_activity);

        mainDelegate = ((AppDelegate) getApplication());
        // Records this screen as the activity currently held by the shared application object.
        mainDelegate.activity = this;
        init();
    }

    private void init() {
        rl_Loading = findViewById(R.id.rl_Loading);
        // Giving the overlay a click listener makes it clickable, so while visible it swallows
        // taps meant for the form beneath; onClick has no case for it, so those taps do nothing.
        rl_Loading.setOnClickListener(this);

        rl_backBtn = findViewById(R.id.rl_backBtn);
        rl_backBtn.setOnClickListener(this);

        tv_Title = findViewById(R.id.tv_Title);
        tv_Title.setTypeface(mainDelegate.getSemibold());

        img_Back = findViewById(R.id.img_Back);
        // Only the COMMUDESK build shows the PDPA row, link and checkbox and clears isChecked, so
        // registering is blocked until the box is ticked; other builds keep the default and only
        // swap in the dark back icon.
        if (mainDelegate.APP.equals("COMMUDESK")) {
            isChecked=false;
            ll_pdpa =findViewById(R.id.ll_pdpa);
            ll_pdpa.setVisibility(View.VISIBLE);
            ll_pdpaLink= findViewById(R.id.ll_pdpaLink);
            ll_pdpaLink.setVisibility(View.VISIBLE);
            rl_pdpa = findViewById(R.id.rl_pdpa);
            // Tapping the PDPA link opens AboutActivity on top of this screen, leaving the form
            // intact.
            rl_pdpa.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Register_Activity.this, AboutActivity.class);
                    startActivity(i);
                }
            });
            rl_pdpa.setVisibility(View.VISIBLE);
            cb_checkbox = findViewById(R.id.cb_checkbox);
            cb_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The listener parameter shadows the field, so the field is written through
                    // Register_Activity.this; it follows the checkbox both when ticked and when
                    // cleared.
                    if(isChecked){
                        Register_Activity.this.isChecked = true;
                    }
                    else
                        Register_Activity.this.isChecked = false;
                }
            });
        } else
            img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));

        et_username = findViewById(R.id.et_username);
        et_email = findViewById(R.id.et_email);
        et_password = findViewById(R.id.et_password);
        et_currentPassword = findViewById(R.id.et_currentPassword);

        btn_Register = findViewById(R.id.btn_Register);
        btn_Register.setOnClickListener(this);
        btn_Register.setTypeface(mainDelegate.getSemibold());

        et_username.setTypeface(mainDelegate.getRegular());
        et_email.setTypeface(mainDelegate.getRegular());
        et_password.setTypeface(mainDelegate.getRegular());
        et_currentPassword.setTypeface(mainDelegate.getRegular());

        // Logs a view of this screen to the analytics event helper each time the activity is
        // created.
        mainDelegate.sendFirebaseLogEvent("Register Page", "Register Page");

        // init2 attaches listeners to the edit fields, so it must run after they are found above.
        init2();
    }

    private void init2() {
        // Each of the four fields hides the soft keyboard when it loses focus; gaining focus
        // changes nothing.
        et_username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    mainDelegate.function.hideKeyboard(Register_Activity.this);
            }
        });

        et_email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    mainDelegate.function.hideKeyboard(Register_Activity.this);
            }
        });

        et_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    mainDelegate.function.hideKeyboard(Register_Activity.this);
            }
        });

        et_currentPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    mainDelegate.function.hideKeyboard(Register_Activity.this);
            }
        });

        // Pressing the trailing drawable shows the password until released
        et_password.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // Index 2 of getCompoundDrawables is the right-hand drawable, so a press
                    // counts when its raw x lies within that icon's width of the field's right
                    // edge; with a right of 1000 and a 60-wide icon, presses at x 940 or more
                    // reveal the text.
                    if (motionEvent.getRawX() >= (et_password.getRight() - et_password.getCompoundDrawables()[2].getBounds().width())) {
                        // Switching to a visible-password input type shows the characters, and
                        // setSelection puts the cursor back at the end after the type change.
                        et_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        et_password.setSelection(et_password.getText().length());

                        // Returning true consumes the press so the field does not also handle it
                        // as a normal touch.
                        return true;
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // Releasing inside the same zone restores the hidden-password type; a release
                    // outside it returns false and leaves the input type as it is.
                    if (motionEvent.getRawX() >= (et_password.getRight() - et_password.getCompoundDrawables()[2].getBounds().width())) {
                        et_password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                        et_password.setSelection(et_password.getText().length());

                        return true;
                    }
                }

                // Touches elsewhere in the field fall through to normal editing behaviour.
                return false;
            }
        });

        // Same press-to-reveal handling as the password field, applied to the confirmation field.
        et_currentPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (motionEvent.getRawX() >= (et_currentPassword.getRight() - et_currentPassword.getCompoundDrawables()[2].getBounds().width())) {
                        et_currentPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        et_currentPassword.setSelection(et_currentPassword.getText().length());

                        return true;
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (motionEvent.getRawX() >= (et_currentPassword.getRight() - et_currentPassword.getCompoundDrawables()[2].getBounds().width())) {
                        et_currentPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                        et_currentPassword.setSelection(et_currentPassword.getText().length());

                        return true;
                    }
                }

                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_Register:
                String strUsername = et_username.getText().toString();
                String strEmail = et_email.getText().toString();

                // Checks run in order and only the first failure is reported; both password fields
                // give the same empty message, and the consent check comes last.
                if (strUsername.length() == 0)
                    mainDelegate.alertDialog(this, "Username cannot be empty.");
                else if (strEmail.length() == 0)
                    mainDelegate.alertDialog(this, "Email cannot be empty.");
                else if (et_password.getText().toString().length() == 0)
                    mainDelegate.alertDialog(this, "Password cannot be empty.");
                else if (et_currentPassword.getText().toString().length() == 0)
                    mainDelegate.alertDialog(this, "Password cannot be empty.");
                else if(!isChecked)
                    mainDelegate.alertDialog(this, "Please read and agree PDPA");
                else {
                    strPassword = et_password.getText().toString();
                    strConfirmPasswrod = et_currentPassword.getText().toString();

                    // A mismatch stops before the connectivity check, so no request is sent.
                    if (strPassword.equals(strConfirmPasswrod)) {
                        // When offline, noConnection is shown instead and the loading overlay is
                        // never displayed.
                        if (mainDelegate.function.isConnect(this)) {
                            showLoading();
                            requestRegister(strUsername, strEmail);
                        } else
                            mainDelegate.function.noConnection(this, 2);
                    } else {
                        // Only the confirmation field is cleared on a mismatch, so the user
                        // retypes just that value.
                        et_currentPassword.setText("");
                        mainDelegate.alertDialog(this, "Password mismatch");
                    }
                }

                break;

            case R.id.rl_backBtn:
                Exit_Activity();
                break;
        }
    }

    private void requestRegister(String username, String email) {
        try {
            // The body carries the username, email and the stored password under the keys the
            // register call posts.
            JSONObject object = new JSONObject();
            object.put("name", username);
            object.put("email", email);
            object.put("password", strPassword);
            object.put("password_confirmation", strPassword);

            // The endpoint name comes from the REGISTER entry of htAppInfo; onTaskDone compares
            // the reply's request name with the same entry, and this activity receives the reply
            // through onTaskDone or onError.
            new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("REGISTER").toString(), object, Register_Activity.this).execute();
        } catch (Exception e) {
            // A failure while building or starting the request only prints the stack trace, with
            // no message to the user.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Pressing back routes through Exit_Activity so the slide animation matches the on-screen
        // back button.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            Exit_Activity();
            return true;
        }
        // Every other key returns false without calling the superclass handler.
        return false;
    }

    private void Exit_Activity() {
        finish();
        // Set right after finish so the closing transition uses the slide-right animations.
        overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
    }

    @Override
    public void onTaskDone(String requestName, String response) {
        try {
            // Hiding the overlay first means it is cleared on every path, including a reply that
            // fails to parse.
            dismissLoading();

            JSONObject object = new JSONObject(response.toString());

            // A reply carrying a noprocess key is ignored entirely.
            if (!object.has("noprocess")) {
                // A server error is shown in a dialog that can only be closed with its OK button.
                if (object.has("error")) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                    builder.setTitle("Alert")
                            .setCancelable(false)
                            .setMessage(object.get("error").toString())
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).show();
                } else {
                    // Success is reached only through Data, a matching request name, an AppData
                    // object and a status of success; a reply missing any step shows nothing.
                    if (object.has("Data")) {
                        if (requestName.equals(mainDelegate.function.htAppInfo.get("REGISTER").toString())) {
                            JSONObject object2 = new JSONObject(response);
                            if (object2.has("AppData")) {
                                JSONObject object3 = new JSONObject(object2.get("AppData").toString());
                                if (object3.has("status")) {
                                    // On success the dialog's OK button also closes this screen,
                                    // returning the user to the previous one.
                                    if (object3.get("status").toString().equals("success")) {
                                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                                        builder.setTitle("Alert")
                                                .setMessage("Account registered successfully. An email will be send to you for account activation.")
                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                        Exit_Activity();
                                                    }
                                                }).show();
                                    } else if (object3.has("message")) {
                                        // Failure details arrive as a JSON array and only its
                                        // first entry is shown; for ["first","second"] the alert
                                        // reads first, and an empty array gives an empty alert.
                                        JSONArray array = new JSONArray(object3.get("message").toString());

                                        if (array.length() > 0)
                                            mainDelegate.alertDialog(this, array.get(0).toString());
                                        else
                                            mainDelegate.alertDialog(this, "");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any parse or type error ends here and shows the exception text in an alert.
            dismissLoading();
            mainDelegate.alertDialog(this, e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onError(String requestName, String error) {
        dismissLoading();

        // A "500" code is replaced by the CONNECTION_ERROR3 string resource; other errors are
        // shown as received.
        if (error.equals("500"))
            mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR3));
        else
            mainDelegate.alertDialog(this, error);
    }

    private void showLoading() {
        // The null check covers calls before init binds the overlay, and only a GONE overlay is
        // made visible, so an INVISIBLE one stays as it is.
        if (rl_Loading != null)
            if (rl_Loading.getVisibility() == View.GONE)
                rl_Loading.setVisibility(View.VISIBLE);
    }

    private void dismissLoading() {
        // Only a VISIBLE overlay is hidden, so calling this twice, as onTaskDone's error path can,
        // is harmless.
        if (rl_Loading != null)
            if (rl_Loading.getVisibility() == View.VISIBLE)
                rl_Loading.setVisibility(View.GONE);
    }
}
