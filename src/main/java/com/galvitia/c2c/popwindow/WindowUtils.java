/*
 * Shows a full-screen system overlay, built from the popupwindow layout, outside any activity, and
 * hides it again. All state lives in static fields shared by every caller. showPopupWindow
 * inflates the view through setUpView, adds it to the WindowManager and sets isShown;
 * hidePopupWindow removes it. answer and End_call rewire the buttons and need showPopupWindow to
 * have set view first.
 */
package com.galvitia.c2c.popwindow;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.galvitia.c2c.MainActivity;
import com.galvitia.c2c.R;

class WindowUtils {
    private static final String LOG_TAG = WindowUtils.class.getSimpleName();
    private static View mView;
    private static WindowManager mWindowManager;
    private static Context mContext;
    public static View view;

    /**
     * Guards against adding the overlay twice and against removing one that is not attached.
     */
    public static Boolean isShown = false;
    public static void showPopupWindow(final Context context) {
        if (isShown) {
            return;
        }

        // Marked shown only once the view has been added, so a repeated call returns early.
        // 获取应用的Context
        mContext = context.getApplicationContext();
        // 获取WindowManager服务
        mWindowManager = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        // 新建悬浮窗控件
        mView = setUpView(context);


        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // 设置LayoutParams(全局变量）相关参数
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT; // 系统覆盖层类型,重要
        // Without FLAG_NOT_FOCUSABLE the window can take focus, which lets the key listener set in
        // setUpView receive the back key.
        params.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        params.format = PixelFormat.TRANSLUCENT; // 图片格式，背景透明
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER;

        mWindowManager.addView(mView, params);
        isShown = true;

    }

    public static void hidePopupWindow() {
        // Removes only the view from the last showPopupWindow call, and clears isShown so the next
        // call can add a new one.
        if (isShown && null != mView) {
            mWindowManager.removeView(mView);
            isShown = false;
        }
    }



    public static Button negativeBtn;
    public static Button positiveBtn;

    /**
     * Requires view from an earlier showPopupWindow. The negative button then opens MainActivity
     * and hides the overlay. NEW_TASK is needed because mContext is the application context, not
     * an activity.
     */
    public static void answer(View.OnClickListener listener) {
        negativeBtn = (Button)view.findViewById(R.id.negativeBtn);
        negativeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent it = new Intent(mContext, MainActivity.class);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(it);
                WindowUtils.hidePopupWindow();
            }
        });

    }

    /**
     * Replaces the positive button's click listener with one that does nothing. view must already
     * be set.
     */
    public static void End_call() {
        ((Button)view.findViewById(R.id.positiveBtn)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

            }
        });
    }

    /**
     * Inflated without a parent because the view is attached directly to the WindowManager. It is
     * also kept in the static view for answer and End_call.
     */
    private static View setUpView(final Context context) {
        view = LayoutInflater.from(context).inflate(R.layout.popupwindow, null);

        final View popupWindowView = view.findViewById(R.id.popup_window);
        // dismiss the popup when touched outside its content
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The touch point is compared with popup_window's visible rectangle, and a touch
                // outside it hides the overlay. Returning false leaves the event unconsumed.
                int y = (int) event.getY();
                int x = (int) event.getX();

                Rect localRect = new Rect();
                popupWindowView.getGlobalVisibleRect(localRect);
                if(!localRect.contains(x, y))
                {
                    WindowUtils.hidePopupWindow();
                }
                return false;
            }
        });

        negativeBtn = (Button)view.findViewById(R.id.negativeBtn);
        positiveBtn = (Button)view.findViewById(R.id.positiveBtn);

        // The back key hides the overlay and is consumed; other keys pass through.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        WindowUtils.hidePopupWindow();

                        return true;
                }
                return false;
            }
        });

        return view;
    }
}
