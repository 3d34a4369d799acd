/*
 * Stand-in for the OpenTok (TokBox, now Vonage Video API) video-call screen that
 * Intercom/IntercomActivity opens after INTECOM_GET_SESSION, with the String extras apiKey,
 * sessionId, token and call ("1" = outgoing call from the unit). The real screen connects an
 * OpenTok Session with those credentials, publishes the camera and shows the answering stream.
 * The OpenTok video service cannot be had here (the only served SDK carries no native libraries
 * and the service is out of reach), so this plain screen shows the call and the credentials it
 * was given, and the hang-up button (or back) ends it.
 */
package com.galvitia.c2c.opentok;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galvitia.c2c.R;
import com.galvitia.c2c.utils.AppDelegate;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private AppDelegate mainDelegate;

    //    Layout view
    private TextView tv_Status;
    private TextView tv_ApiKey;
    private TextView tv_SessionId;
    private TextView tv_Token;
    private Button btn_HangUp;

    //    Data
    private String str_ApiKey = "", str_SessionId = "", str_Token = "", str_Call = "";
    private boolean bln_Ended = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opentok_main);
        mainDelegate = (AppDelegate) getApplication();
        mainDelegate.activity = this;
        init();
    }

    private void init() {
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("apiKey") && intent.getStringExtra("apiKey") != null)
                str_ApiKey = intent.getStringExtra("apiKey");
            if (intent.hasExtra("sessionId") && intent.getStringExtra("sessionId") != null)
                str_SessionId = intent.getStringExtra("sessionId");
            if (intent.hasExtra("token") && intent.getStringExtra("token") != null)
                str_Token = intent.getStringExtra("token");
            if (intent.hasExtra("call") && intent.getStringExtra("call") != null)
                str_Call = intent.getStringExtra("call");
        }

        tv_Status = findViewById(R.id.tv_Status);
        tv_Status.setTypeface(mainDelegate.getSemibold());
        tv_ApiKey = findViewById(R.id.tv_ApiKey);
        tv_ApiKey.setTypeface(mainDelegate.getRegular());
        tv_SessionId = findViewById(R.id.tv_SessionId);
        tv_SessionId.setTypeface(mainDelegate.getRegular());
        tv_Token = findViewById(R.id.tv_Token);
        tv_Token.setTypeface(mainDelegate.getRegular());
        btn_HangUp = findViewById(R.id.btn_HangUp);
        btn_HangUp.setOnClickListener(this);

        tv_ApiKey.setText("API key: " + str_ApiKey);
        tv_SessionId.setText("Session: " + str_SessionId);
        tv_Token.setText("Token: " + str_Token);

        // OpenTok needs all three credentials to connect a session.
        if (str_ApiKey.equals("") || str_SessionId.equals("") || str_Token.equals("")) {
            tv_Status.setText("Unable to start the call.");
            btn_HangUp.setText("Close");
        } else if (str_Call.equals("1")) {
            // Caller side: stays "Calling..." until the other side's stream would arrive.
            tv_Status.setText("Calling...");
        } else {
            tv_Status.setText("Connecting...");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_HangUp:
                endCall();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back hangs up like the button, so the call never stays open behind another screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            endCall();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void endCall() {
        if (!bln_Ended) {
            bln_Ended = true;
            tv_Status.setText("Call ended");
            btn_HangUp.setEnabled(false);
        }
        finish();
    }
}
