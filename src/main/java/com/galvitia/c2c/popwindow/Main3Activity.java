/*
 * Shows a full-screen incoming-call screen that plays the default ringtone, wakes the device,
 * shows over the lock screen and polls a server for the call's status until the call ends.
 * onCreate first reads the shared isCalling value. When it is empty, the app relaunches its
 * launcher activity and kills its own process; otherwise it arms a close timer and calls init.
 * init copies the call identifiers from the launching Intent into jo and starts the Checkstatus
 * loop, which calls requestINTECOM_CALL_STATUS. ZRService reports back through onTaskDone or
 * onError, and onTaskDone either closes the screen or schedules the next poll until iskil is set.
 */
package com.galvitia.c2c.popwindow;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galvitia.c2c.MainActivity;
import com.galvitia.c2c.R;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main3Activity extends AppCompatActivity implements ZRService.OnTaskDoneListener {
    /**
     * Static handle on the current instance, set in onCreate and cleared in onDestroy only while
     * it still points here, so destroying an older instance leaves a newer instance's handle in
     * place.
     */
    public static Activity self;
    private AppDelegate mainDelegate;
    private RelativeLayout rl_Loading;
    private Ringtone ringtone;
    private Handler mHandler = null;
    /**
     * Once true, Checkstatus returns without polling. It is set in onPause and when no network
     * connection is found.
     */
    public boolean iskil = false;
    /**
     * Chooses the sound path in onCreate and stopSound: "media" uses a MediaPlayer, anything else
     * a Ringtone. It is private and assigned nowhere else in this class.
     */
    private String strAction = "media";
    private TextView tv_title,tv_caller,tv_top_title;
    private MediaPlayer mp;

    public Button negativeBtn;
    public Button positiveBtn;

    /**
     * Holds id, protocol, property_id and session_id taken from the launching Intent. Checkstatus
     * and the buttons read property_id and session_id from it.
     */
    private JSONObject jo;
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popupwindow);
        mainDelegate=(AppDelegate)getApplication();

        self = this;
        mHandler = new Handler();
        // The default ringtone URI feeds whichever sound path strAction selects.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        if(strAction.equals("media")) {
            // MediaPlayer.create returns null when the URI cannot be prepared, so start is
            // guarded.
            mp = MediaPlayer.create(getApplicationContext(), notification);
            if (mp != null) mp.start();
        }else{
            ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
            ringtone.play();
        }

        rl_Loading=(RelativeLayout)findViewById(R.id.rl_Loading);
        // An empty listener makes the loading overlay clickable, so while it is visible it
        // consumes taps instead of passing them to the buttons beneath it.
        rl_Loading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        Log.d("OPENTOK_ZR","Start Call Activity");

        Log.d("OPENTOK_ZR","<"+mainDelegate.function.getData("isCalling")+">");
        // An empty isCalling value means no call is pending. The app starts its launcher activity,
        // finishes every activity in this task affinity, and then kills its own process.
        if(mainDelegate.function.getData("isCalling").equals("")) {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launchIntent != null) {
                startActivity(launchIntent);//null pointer check in case package name was not found
            }

            finishAffinity();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
            overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);

        }else {
            // These flags let the screen turn on and appear above the lock screen, and keep it on
            // while the call screen is shown.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


            // Closes the screen after mainDelegate.minuts * 1000 milliseconds even if no button is
            // pressed. For example, a value of 30 gives a 30000 ms delay.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, mainDelegate.minuts * 1000);
            // init runs only on this branch, so the buttons, jo and polling are set up only while
            // isCalling is non-empty.
            init();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // iskil is set before stopSound, so the status loop stops whenever the screen leaves the
        // foreground. Nothing in this class resets it, so polling does not resume on return.
        iskil = true;
        stopSound();
    }

    @Override
    protected void onDestroy() {
        if (self == this) {
            self = null;
        }
        super.onDestroy();
        // The player is released here as well, because stopSound releases it only while the
        // activity is finishing.
        if (mp != null) {
            mp.release();
            mp = null;
        }
    }

    private void init(){

        negativeBtn=(Button)findViewById(R.id.negativeBtn);
        positiveBtn=(Button)findViewById(R.id.positiveBtn);

        tv_title=(TextView) findViewById(R.id.tv_title);
        tv_caller=(TextView) findViewById(R.id.tv_caller);
        tv_top_title=(TextView) findViewById(R.id.tv_top_title);

        jo=new JSONObject();

        intent=getIntent();
        // Without extras the screen has no call data: both buttons only stop the sound and close,
        // and no status polling starts.
        if(intent.getExtras()!=null){
            try {
                // JSONObject.put with a null value removes the key. A missing extra therefore
                // leaves that key absent, and later jo.getString calls for it throw JSONException.
                jo.put("id", intent.getStringExtra("id"));
                jo.put("protocol", intent.getStringExtra("protocol"));
                jo.put("property_id", intent.getStringExtra("property_id"));
                jo.put("session_id", intent.getStringExtra("session_id"));

                tv_caller.setText(intent.getStringExtra("caller_name"));

                // The first status check runs 5 seconds after the screen opens; later checks are
                // rescheduled from onTaskDone.
                mHandler.postDelayed(Checkstatus, 5000);

                // This button clears isCalling and sends the reject request for this property and
                // session but does not close the screen. The screen closes when a later poll
                // reports failed or when the close timer fires.
                positiveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {

                            mainDelegate.function.updateData("isCalling", "");
                            mainDelegate.requestINTECOM_REJECT_CALL(jo.getString("property_id"), jo.getString("session_id"));
                            stopSound();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // This button clears isCalling, opens MainActivity with jo serialized as JSON in
                // NOTI_DATA, and closes this screen.
                negativeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mainDelegate.function.updateData("isCalling", "");
                        Intent myIntent = new Intent(Main3Activity.this, MainActivity.class);
                        myIntent.putExtra("NOTI_DATA", jo.toString());
                        startActivity(myIntent);
                        // At this point isFinishing() is still false, so in media mode this call
                        // leaves playback running. The onPause triggered by finish() then stops
                        // the player.
                        stopSound();
                        finish();
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            positiveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopSound();
                    finish();
                }
            });

            negativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopSound();
                    finish();
                }
            });
        }
    }


    /**
     * Sends one status request with the app token and this call's property and session ids. The
     * reply arrives asynchronously in onTaskDone or onError of this activity.
     */
    public void requestINTECOM_CALL_STATUS(String property_id,String session_id){
        try {
            JSONObject parameter = new JSONObject();
            parameter.put("api_token", mainDelegate.TOKEN);
            parameter.put("property_id", property_id);
            parameter.put("session_id", session_id);
            // The action name is looked up under INTECOM_CALL_STATUS in htAppInfo, and onTaskDone
            // uses the same lookup to recognise the reply.
            ZRService task = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("INTECOM_CALL_STATUS").toString(), parameter, this);
            task.execute();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * The strAction parameter shadows the sound-mode field, so inside this method it is the API
     * action name. A reply with noprocess is ignored and a top-level error shows a dialog. A reply
     * with Data is checked first for a logout error code and then, for the status action, for the
     * call state.
     */
    @Override
    public void onTaskDone(String strAction, String result) {
        dismissLoading();
        try{
            JSONObject jsonObj =new JSONObject(result);
            if (!jsonObj.has("noprocess")){

                if (jsonObj.has("error")) {

                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(Main3Activity.this);
                    builder.setTitle("Alert");
                    builder.setCancelable(false);
                    builder.setMessage(jsonObj.get("error").toString());
                    builder.setPositiveButton("OK",
                            (dialog, which) -> {
                                dialog.dismiss();
                            })
                            .show();

                } else if (jsonObj.has("Data")) {
                    JSONObject jObject = new JSONObject(result);

                    if (jObject.has("AppData")) {
                        JSONObject job = new JSONObject(jObject.getString("AppData"));
                        // An AppData error_code of 22, 401 or 21 clears CCP_LOGIN and shows a
                        // dialog whose OK button logs out. The method then returns, so the status
                        // check below is skipped and no further poll is scheduled.
                        if(job.has("error_code") && job.get("error_code").toString().length()>0
                                && (job.get("error_code").toString().equals("22") || job.get("error_code").toString().equals("401") || job.get("error_code").toString().equals("21")) ) {
                            mainDelegate.function.updateData("CCP_LOGIN","");
                            String message="";
                            if(job.has("message")){
                                // message is a JSON array encoded as a string, and its first
                                // element is shown. The Session_Expired string is used when the
                                // key is missing or the array is empty.
                                JSONArray msgArray=new JSONArray(job.get("message").toString());
                                if(msgArray.length()>0){
                                    message=msgArray.get(0).toString();
                                }
                            }
                            if(message.equals("")) message=getString(R.string.Session_Expired);

                            mainDelegate.alertDialog1(Main3Activity.this, "Alert", message,"OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    mainDelegate.processLogout(null,Main3Activity.this);
                                }
                            });
                            return;
                        }
                    }

                    if(strAction.equals(mainDelegate.function.htAppInfo.get("INTECOM_CALL_STATUS").toString())){
                        JSONObject jObj = new JSONObject(result);
                        if (jObj.has("AppData")) {
                            JSONObject job = new JSONObject(jObj.get("AppData").toString());
                            if (job.has("status")) {
                                // A Data.status of failed ends the call. Any other value schedules
                                // the next poll 3 seconds later, so the loop continues until
                                // failed, a non-success reply, an error or iskil stops it.
                                if (job.get("status").toString().equals("success")) {
                                    // If Data or its status field is missing, getJSONObject or
                                    // getString throws, and the catch below shows the exception
                                    // text instead of rescheduling.
                                    JSONObject jData = jObj.getJSONObject("Data");
                                    if (jData.getString("status").equals("failed")) {
                                        Toast.makeText(Main3Activity.this, "Call end", Toast.LENGTH_LONG).show();
                                        stopSound();
                                        Main3Activity.this.finish();
                                    } else {
                                        mHandler.postDelayed(Checkstatus, 3000);
                                    }
                                } else {
                                    // A non-success status shows the first message, or an empty
                                    // alert when the array is empty, and schedules no further
                                    // poll.
                                    if (job.has("message")) {
                                        JSONArray msgArray = new JSONArray(job.get("message").toString());
                                        if (msgArray.length() > 0) {
                                            mainDelegate.alertDialog(Main3Activity.this, msgArray.get(0).toString());
                                        } else
                                            mainDelegate.alertDialog(Main3Activity.this, "");
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }catch(Exception ex){
            // Any parse failure in the reply ends here, and the exception text is shown as an
            // alert.
            ex.printStackTrace();
            dismissLoading();
            mainDelegate.alertDialog(Main3Activity.this,ex.toString());
        }
    }

    @Override
    public void onError(String strAction, String result) {
        dismissLoading();
        if(result.equals("500")){
            mainDelegate.alertDialog(Main3Activity.this,getString(R.string.CONNECTION_ERROR3));
        }else
            mainDelegate.alertDialog(Main3Activity.this,getString(R.string.CONNECTION_ERROR1));
    }

    private void showLoading() {
        if(rl_Loading.getVisibility()==View.GONE){
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    private void dismissLoading() {
        if(rl_Loading.getVisibility()==View.VISIBLE){
            rl_Loading.setVisibility(View.GONE);
        }
    }

    /**
     * In media mode the player is stopped and released only while isFinishing() is true; otherwise
     * playback continues. In ringtone mode the ringtone is stopped whenever one exists.
     */
    private void stopSound(){
        if(strAction.equals("media")) {
            if (isFinishing() && mp != null) {
                mp.stop();
                mp.release();
                mp = null;
            }
        }else{
            if (ringtone != null) {
                ringtone.stop();
            }
        }
    }

    /**
     * Runs one polling step. It returns at once after iskil is set. With a connection it sends one
     * status request; without one it ends the call itself with a toast. If property_id or
     * session_id was absent from the Intent, jo.getString throws, the trace is printed and the
     * loop stops.
     */
    private Runnable Checkstatus = new Runnable() {
        @Override
        public void run() {
            if(iskil)return;

            try {
                if (mainDelegate.function.isConnect(Main3Activity.this)) {
                    requestINTECOM_CALL_STATUS(jo.getString("property_id"), jo.getString("session_id"));
                } else {
                    // iskil is set first so that any run already scheduled does nothing.
                    iskil = true;
                    dismissLoading();
                    Toast.makeText(Main3Activity.this, "Call end", Toast.LENGTH_LONG).show();
                    stopSound();
                    finish();

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };


}
