/*
 * A telecom ConnectionService subclass whose onStartCommand opens the full-screen call activity
 * Main3Activity, passing on any extras it was started with, and then stops itself. Incoming
 * telecom connections are only logged and handed to the base class. createChannel registers a
 * high-importance notification channel, and MyLoadView is a plain View that draws fixed text.
 */
package com.galvitia.c2c.popwindow;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.galvitia.c2c.R;

import java.util.Objects;

import org.json.JSONObject;

public class MyService extends ConnectionService {
    private Ringtone r;

    private WindowManager.LayoutParams mParams;
    private WindowManager mWindowManager;
    private View mView;

    private Activity activity;

    /**
     * Draws one fixed line of text; the measure and attach overrides only call the base class.
     */
    public class MyLoadView extends View {
        private Paint mPaint = new Paint();

        public MyLoadView(Context context) {
            super(context);
            // Text size is 50 px with ARGB (200, 200, 200, 200), a light grey at about 78% opacity
            // (200/255).
            mPaint.setTextSize(50f);
            mPaint.setARGB(200, 200, 200, 200);

        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The baseline sits at y = 100, so 50 px text lies within the view's first 100 px.
            canvas.drawText("test test test",0,100f,mPaint);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        // Only logs; the base class produces the returned connection.
        Log.d("OPENTOK_ZR","onCreateIncomingConnection");
        return super.onCreateIncomingConnection(connectionManagerPhoneAccount, request);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("OPENTOK_ZR","onStartCommand");
        JSONObject jo=new JSONObject();
        // With extras, both SDK branches start Main3Activity the same way. NEW_TASK is required
        // because a service has no activity task, CLEAR_TASK clears any task already holding the
        // call screen, and the extras are copied so init sees the call data.
        if(intent.getExtras()!=null){

            Bundle extras=intent.getExtras();

            Log.d("OPENTOK_ZR","Start: Main3Activity 1");

            // SDK_INT > P means API 29 or later.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                // code will only run for OS higher than Pie
                Intent fullScreenIntent = new Intent( this, Main3Activity.class);
                fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                fullScreenIntent.putExtras(extras);

                startActivity(fullScreenIntent);

                // The service stops as soon as the activity has been launched.
                stopSelf();
            }else{

                Intent myIntent = new Intent(this, Main3Activity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                myIntent.putExtras(extras);
                startActivity(myIntent);

                stopSelf();
            }

        }else{

            Log.d("OPENTOK_ZR","Start: Main3Activity 2");

            Intent myIntent = new Intent(this, Main3Activity.class);
            // Without extras only NEW_TASK is set and nothing is copied, so Main3Activity takes
            // its no-extras path, where both buttons just close it.
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(myIntent);

            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public void createChannel() {
        // On API 26 and above, this registers a channel whose id and user-visible name both come
        // from notification_channel_id, with high importance and public lock-screen visibility.
        // Registering an id that already exists does not create a duplicate, and any failure is
        // only printed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Uri notification = Settings.System.DEFAULT_RINGTONE_URI;
                NotificationChannel notificationChannel = new NotificationChannel(
                        getString(R.string.notification_channel_id),
                        getString(R.string.notification_channel_id),
                        NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription("Call Notifications");
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                NotificationManager notificationManager = Objects.requireNonNull(getSystemService(NotificationManager.class));
                notificationManager.createNotificationChannel(notificationChannel);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mView = null;
    }
}
