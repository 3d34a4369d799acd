/*
 * Stand-in for the OpenTok (TokBox, now Vonage Video API) video-call screen that
 * Intercom/IntercomActivity opens after INTECOM_GET_SESSION, with the String extras apiKey,
 * sessionId, token and call ("1" = outgoing call from the unit to the chosen management group).
 * The real screen connects an OpenTok Session with those credentials, publishes the camera and
 * shows the answering stream. The OpenTok video service cannot be had here (the only served SDK
 * carries no native libraries and the service is out of reach), so this plain screen shows the
 * call, and the hang-up button (or back) ends it.
 */
package com.galvitia.c2c.opentok;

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
    private Button btn_HangUp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opentok_main);
        mainDelegate = (AppDelegate) getApplication();
        mainDelegate.activity = this;

        tv_Status = findViewById(R.id.tv_Status);
        tv_Status.setTypeface(mainDelegate.getSemibold());
        // Caller side: stays "Calling..." until the other side's stream would arrive.
        tv_Status.setText("Calling...");
        btn_HangUp = findViewById(R.id.btn_HangUp);
        btn_HangUp.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_HangUp:
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back hangs up like the button.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
