/*
 * Shows a dialog that asks for an email address for password recovery. onCreate inflates the
 * layout, binds the views, applies fonts from the AppDelegate and registers the dialog as click
 * listener for both buttons. The yes button checks that the email field is not empty and, when the
 * delegate reports no connection for the activity, shows an alert. The no button closes the
 * dialog.
 */
package com.galvitia.c2c.Dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.galvitia.c2c.R;
import com.galvitia.c2c.utils.AppDelegate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.Vector;

public class ForgotPassword extends Dialog implements
        View.OnClickListener {

    public Activity c;
    public Dialog d;
    public Button yes, no;
    public TextView tv_Config;
    public MaterialEditText et_forgotEmail;
    private AppDelegate mainDelegate = null;
    private Handler handler = null;
    private ProgressDialog pDialog = null;
    private Vector vctNetworkToken;

    /**
     * appDelegate must be non-null: onCreate calls its font getters, and onClick uses it for the
     * connection check.
     */
    public ForgotPassword(Activity activity, AppDelegate appDelegate) {
        super(activity);
        mainDelegate = appDelegate;
        c = activity;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; requesting a window feature after content is set
        // throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.forgot_password_dialog);
        et_forgotEmail = (MaterialEditText) findViewById(R.id.et_forgotEmail);
        et_forgotEmail.setTypeface(mainDelegate.getRegular());
        yes = (Button) findViewById(R.id.btn_yes);
        yes.setTypeface(mainDelegate.getSemibold());
        no = (Button) findViewById(R.id.btn_no);
        no.setTypeface(mainDelegate.getSemibold());
        tv_Config = (TextView) findViewById(R.id.tv_Config);
        tv_Config.setTypeface(mainDelegate.getRegular());
        yes.setOnClickListener(this);
        no.setOnClickListener(this);

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_yes:
                // Only an empty field is rejected; spaces or a malformed address pass this check.
                if (et_forgotEmail.getText().length() == 0 ) {
                    et_forgotEmail.setError("Please enter email.");
                } else {

                    if(mainDelegate.function.isConnect(c) == false ) {
                        noConnection();
                    }
                }
                break;
            case R.id.btn_no:
                dismiss();
                break;
            default:
                break;
        }
    }
    private void noConnection(){
        // Built on the activity and shown above this dialog, which stays open behind the alert.
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(c);
        dialog.setTitle("Alert");
        dialog.setMessage(R.string.CONNECTION_ERROR1);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // Closes only the alert, which returns the user to the email dialog.
                d.dismiss();
            }
        }).show();
    }
}
