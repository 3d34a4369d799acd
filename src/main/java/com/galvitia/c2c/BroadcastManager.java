/*
 * Handles incoming push broadcasts. When isAppOnForeground passes, it walks the extras: it records
 * the badge count, bumps the stored inbox counter for inbox pushes, and for "ad hoc visitor"
 * pushes shows MainActivity's visitor banner with the body text and keeps the id on the delegate.
 * It then updates the stored badge_count and schedules the app icon badge update. Intercom pushes
 * are forwarded, extras and all, to MyService.
 */
package com.galvitia.c2c;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.galvitia.c2c.popwindow.MyService;
import com.galvitia.c2c.utils.AppDelegate;

import java.util.List;
import java.util.Set;

public class BroadcastManager extends BroadcastReceiver {

    /**
     * Fetched from the application context at the start of each handled broadcast.
     */
    private AppDelegate mainDelegate = null;
    //Global
    private int AppBadgeCount = 0;

    //ADHOC
    private WindowManager.LayoutParams mParams;
    private WindowManager mWindowManager;
    private View mView;
    /**
     * Set when the protocol is "ad hoc visitor"; "body" and "id" extras are used only when it is
     * already true.
     */
    private boolean isADHOC = false;

    @Override
    public void onReceive(final Context context, Intent it) {

        Log.d("OPENTOK_ZR", "onReceive PusherReceiver");

        boolean isActive = isAppOnForeground(context);
        if (isActive) {
            Bundle bundle = it.getExtras();
            boolean flag = false;
            mainDelegate = ((AppDelegate) context.getApplicationContext());
            // Records PusherReceiver as the source under the stored "isCalling" key.
            mainDelegate.function.updateData("isCalling","PusherReceiver");
            if(bundle != null){
                Set<String> ks = bundle.keySet();
                for (String key : ks) {
                    Object value = bundle.get(key);
                    if (key.equals("protocol")) {
                        // "Intercom" is compared case-sensitively, while the inbox and ad hoc
                        // protocols are compared in lower case.
                        if(value.toString().equals("Intercom")){
                            flag = true;
                        }
                    }
                    if (key.equals("badge_count")) {
                        // A non-numeric badge_count extra makes parseInt throw
                        // NumberFormatException out of onReceive.
                        AppBadgeCount = Integer.parseInt(value.toString());
                    }
                    if(key.equals("protocol")){
                        //Inbox
                        if(value.toString().toLowerCase().equals("inbox")){
                            // The stored inbox counter starts at "1" when empty and otherwise goes
                            // up by one; for example "4" becomes "5".
                            if(mainDelegate.function.getData("inbox_notifi_badge").equals("")){
                                mainDelegate.function.updateData("inbox_notifi_badge","1");
                            }else{
                                int inbox_badge_count = Integer.parseInt(mainDelegate.function.getData("inbox_notifi_badge")) + 1;
                                mainDelegate.function.updateData("inbox_notifi_badge",inbox_badge_count + "");
                            }
                        }
                    }

                    //For Adhoc
                    if(key.equals("protocol")){
                        if(value.toString().toLowerCase().equals("ad hoc visitor")){
                            isADHOC = true;
                            // MainActivity's static views are null until that screen has created
                            // them, so the banner and text updates are skipped then.
                            if(MainActivity.rl_Notification_Visitor!= null){
                                MainActivity.rl_Notification_Visitor.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    if(key.equals("body")){
                        if(isADHOC){
                            if(MainActivity.tv_Content != null){
                                MainActivity.tv_Content.setText(value.toString());
                            }
                        }
                    }

                    if(key.equals("id")){
                        if(isADHOC){
                            mainDelegate.ADHOC_id = value.toString();
                        }
                    }
                }
                int delay = 20;
                mainDelegate.checkNotification_Ignore("check",delay,0);
                final Handler handler = new Handler();
                // Makes sure the inbox counter holds "0" when no inbox push has set it.
                if(mainDelegate.function.getData("inbox_notifi_badge").equals("")){
                    mainDelegate.function.updateData("inbox_notifi_badge","0");
                }
                String badge_count = mainDelegate.function.getData("badge_count");
                // The stored badge_count defaults to "0" and goes up by one for each broadcast
                // with extras, e.g. "2" to "3". It is kept apart from AppBadgeCount, which is what
                // goes to the icon.
                if (badge_count == null || badge_count.equals("") || badge_count.length() == 0) { mainDelegate.function.updateData("badge_count", "0"); }
                int mesbadge_count = Integer.parseInt(mainDelegate.function.getData("badge_count")) + 1;
                mainDelegate.function.updateData("badge_count", mesbadge_count + "");
                // new Handler() binds to the looper of the thread running onReceive, so the badge
                // update runs after this method returns.
                handler.post(new Runnable() {
                    public void run() {
                        //Update Badge Count
                        mainDelegate.setBadgeCount(context.getApplicationContext(),AppBadgeCount, R.drawable.icon_app_835x8352x);
                    }
                });
            }
            // Only Intercom pushes start MyService, with a copy of every extra.
            if(flag){
                Intent intent = new Intent(context, MyService.class);
                if (it.getExtras() != null) {
                    intent.putExtras(it.getExtras());
                }
                context.startService(intent);
            }
        }
    }

    /**
     * Reads the running app processes and returns true when one is named after this package and
     * has foreground importance; a null process list returns false.
     */
    private boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) { return false; }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) { return true; }
        }
        return true;
    }
}
