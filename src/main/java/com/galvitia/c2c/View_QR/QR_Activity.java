/*
 * Shows a QR image and a name passed in the launching intent, loading the image through the
 * application delegate's download helper while a folding-circles spinner, coloured from saved
 * preferences, fills the progress bar. onCreate records this screen on the shared delegate and
 * then runs init, which wires the views and starts the load. The close icon and the back key both
 * go through Exit_Activity, which finishes with a slide-right transition.
 */
package com.galvitia.c2c.View_QR;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galvitia.c2c.R;
import com.galvitia.c2c.api.TouchImageView;
import com.galvitia.c2c.utils.AppDelegate;
import com.jpardogo.android.googleprogressbar.library.FoldingCirclesDrawable;

public class QR_Activity extends AppCompatActivity implements View.OnClickListener {
    private AppDelegate mainDelegate;
    private TouchImageView img_showQR;
    private TextView tv_showName;
    private ImageView img_x;
    private ProgressBar pager_loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_activity);
        mainDelegate = (AppDelegate) this.getApplication();
        // Set before init so anything init reaches through the delegate already sees this screen
        // as the current one.
        mainDelegate.activity = this;
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("debug_kkh", "QRActivity");
    }

    private void init() {
        Intent receive_Intent = getIntent();

        pager_loading = (ProgressBar) findViewById(R.id.pager_loading);
        // The layout's original drawable bounds are kept and reapplied to the replacement, so the
        // new spinner draws in the same area the old one occupied.
        Rect bounds = pager_loading.getIndeterminateDrawable().getBounds();
        pager_loading.setIndeterminateDrawable(getProgressDrawable());
        pager_loading.getIndeterminateDrawable().setBounds(bounds);

        img_showQR = (TouchImageView) findViewById(R.id.img_showQR);

        tv_showName = (TextView) findViewById(R.id.tv_showName);
        tv_showName.setTypeface(mainDelegate.getSemibold());
        img_x = (ImageView) findViewById(R.id.img_x);
        img_x.setOnClickListener(this);

        // A missing IMAGE or NAME extra yields null; any exception from the load or setText is
        // printed and the screen still opens.
        if (receive_Intent != null) {
            try {
                mainDelegate.function.download_Image(this, receive_Intent.getStringExtra("IMAGE"), img_showQR, 0, pager_loading);
                tv_showName.setText(receive_Intent.getStringExtra("NAME"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Only the close icon is handled; clicks from any other view id fall through and do
        // nothing.
        switch (id) {
            case R.id.img_x:
                Exit_Activity();
                break;
        }
    }

    private void setAnimation(View view) {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.zoom_to_full);
        view.startAnimation(animation);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes only the back key-down and routes it through Exit_Activity; every other key
        // returns false without reaching the superclass handler.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            Exit_Activity();
            return true;
        }
        return false;
    }

    private void Exit_Activity() {
        this.finish();
        // Called right after finish so the slide-right animation replaces the default closing
        // transition.
        this.overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
    }

    /**
     * Each of the four colours is read from default shared preferences under a key from string
     * resources, falling back to a colour resource when the key is unset; index order is the order
     * the spinner receives them.
     */
    private int[] getProgressDrawableColors() {
        int[] colors = new int[4];

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        colors[0] = settings.getInt(getString(R.string.firstcolor_pref_key), this.getResources().getColor(R.color.darkpurple));
        colors[1] = settings.getInt(getString(R.string.secondcolor_pref_key), this.getResources().getColor(R.color.darkblue));
        colors[2] = settings.getInt(getString(R.string.thirdcolor_pref_key), this.getResources().getColor(R.color.darkorange));
        colors[3] = settings.getInt(getString(R.string.fourthcolor_pref_key), this.getResources().getColor(R.color.darkgreen));
        return colors;
    }

    /**
     * Builds a fresh drawable on each call, so preference changes take effect the next time init
     * runs.
     */
    private Drawable getProgressDrawable() {
        return new FoldingCirclesDrawable.Builder(this)
                .colors(getProgressDrawableColors())
                .build();
    }
}
