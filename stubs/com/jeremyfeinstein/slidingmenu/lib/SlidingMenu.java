/*
 * Stand-in for com.jeremyfeinstein.slidingmenu.lib.SlidingMenu (jfeinstein10 SlidingMenu).
 * No registry reachable from this build serves it. A FrameLayout that attachToActivity puts into
 * the activity's content frame around the activity's own content; setMenu inflates the menu
 * layout into a panel on the mode's side (left or right) that covers the content up to the
 * behind offset, with a shadow strip at its inner edge and the content dimmed by the fade degree.
 * showMenu / showContent / toggle make the panel really VISIBLE / GONE (no slide animation);
 * tapping the dimmed content closes it, and in TOUCHMODE_MARGIN a drag from the mode's screen
 * edge opens it. Because the menu lives in the activity's view tree, activity.findViewById finds
 * its views. Only the members the app calls.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int SLIDING_CONTENT = 1;

    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int shadowWidth = 0;
    private int behindOffset = 0;
    private float fadeDegree = 0f;
    private boolean bln_MenuShowing = false;

    private final FrameLayout fl_Content;
    private final View v_Fade;
    private final LinearLayout ll_Behind;
    private final View v_Shadow;
    private final FrameLayout fl_Menu;

    private final int touchSlop;
    private final int edgeWidth;
    private boolean bln_EdgeDown = false;
    private float downX = 0f, downY = 0f;

    public SlidingMenu(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        edgeWidth = (int) (48 * context.getResources().getDisplayMetrics().density + 0.5f);

        fl_Content = new FrameLayout(context);
        addView(fl_Content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        v_Fade = new View(context);
        v_Fade.setBackgroundColor(Color.BLACK);
        v_Fade.setAlpha(fadeDegree);
        v_Fade.setVisibility(View.GONE);
        v_Fade.setClickable(true);
        v_Fade.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showContent();
            }
        });
        addView(v_Fade, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ll_Behind = new LinearLayout(context);
        ll_Behind.setOrientation(LinearLayout.HORIZONTAL);
        ll_Behind.setVisibility(View.GONE);
        v_Shadow = new View(context);
        fl_Menu = new FrameLayout(context);
        fl_Menu.setBackgroundColor(Color.WHITE);
        fl_Menu.setClickable(true);
        addView(ll_Behind, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        arrangeBehind();
    }

    public void setMode(int mode) {
        if (mode != LEFT && mode != RIGHT) {
            throw new IllegalStateException("SlidingMenu mode must be LEFT or RIGHT");
        }
        this.mode = mode;
        arrangeBehind();
    }

    public void setTouchModeAbove(int touchModeAbove) {
        this.touchModeAbove = touchModeAbove;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
        arrangeBehind();
    }

    public void setShadowDrawable(int resId) {
        Drawable drawable = getContext().getResources().getDrawable(resId, getContext().getTheme());
        v_Shadow.setBackground(drawable);
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        arrangeBehind();
    }

    public void setFadeDegree(float fadeDegree) {
        if (fadeDegree < 0f || fadeDegree > 1f) {
            throw new IllegalStateException("The BehindFadeDegree must be between 0.0f and 1.0f");
        }
        this.fadeDegree = fadeDegree;
        v_Fade.setAlpha(fadeDegree);
    }

    /**
     * SLIDING_CONTENT: the activity's content view (the child of android.R.id.content) moves into
     * this menu, which takes its place, so call it after setContentView.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        if (getParent() != null) {
            throw new IllegalStateException("This SlidingMenu appears to already be attached");
        }
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        View content = contentParent.getChildCount() > 0 ? contentParent.getChildAt(0) : null;
        if (content != null) {
            contentParent.removeView(content);
            fl_Content.addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        contentParent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int res) {
        View menu = LayoutInflater.from(getContext()).inflate(res, fl_Menu, false);
        fl_Menu.removeAllViews();
        fl_Menu.addView(menu);
    }

    public boolean isMenuShowing() {
        return bln_MenuShowing;
    }

    public void toggle() {
        if (bln_MenuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    public void showMenu() {
        bln_MenuShowing = true;
        v_Fade.setAlpha(fadeDegree);
        v_Fade.setVisibility(View.VISIBLE);
        ll_Behind.setVisibility(View.VISIBLE);
    }

    public void showContent() {
        bln_MenuShowing = false;
        ll_Behind.setVisibility(View.GONE);
        v_Fade.setVisibility(View.GONE);
    }

    /** Puts the shadow on the panel's inner edge and leaves behindOffset of the content showing. */
    private void arrangeBehind() {
        ll_Behind.removeAllViews();
        LinearLayout.LayoutParams lp_Shadow = new LinearLayout.LayoutParams(shadowWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams lp_Menu = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        LayoutParams lp_Behind = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int margin = Math.max(0, behindOffset - shadowWidth);
        if (mode == RIGHT) {
            ll_Behind.addView(v_Shadow, lp_Shadow);
            ll_Behind.addView(fl_Menu, lp_Menu);
            lp_Behind.leftMargin = margin;
            lp_Behind.gravity = Gravity.RIGHT;
        } else {
            ll_Behind.addView(fl_Menu, lp_Menu);
            ll_Behind.addView(v_Shadow, lp_Shadow);
            lp_Behind.rightMargin = margin;
            lp_Behind.gravity = Gravity.LEFT;
        }
        ll_Behind.setLayoutParams(lp_Behind);
    }

    /** TOUCHMODE_MARGIN: a horizontal drag that starts at the mode's screen edge opens the menu. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (bln_MenuShowing || touchModeAbove != TOUCHMODE_MARGIN) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                bln_EdgeDown = mode == RIGHT ? downX >= getWidth() - edgeWidth : downX <= edgeWidth;
                break;
            case MotionEvent.ACTION_MOVE:
                if (bln_EdgeDown) {
                    float dx = ev.getX() - downX;
                    float dy = ev.getY() - downY;
                    boolean bln_Inward = mode == RIGHT ? dx < -touchSlop : dx > touchSlop;
                    if (bln_Inward && Math.abs(dx) > Math.abs(dy)) {
                        bln_EdgeDown = false;
                        showMenu();
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                bln_EdgeDown = false;
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
