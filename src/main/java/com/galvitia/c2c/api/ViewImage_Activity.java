package com.galvitia.c2c.api;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.galvitia.c2c.R;
import com.galvitia.c2c.utils.AppDelegate;
import com.galvitia.c2c.utils.PicassoCache;
import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;

import java.io.File;

/**
 * Full-screen, zoomable view of one image. The "IMAGE" extra is the image's address: a web link
 * (inbox attachment, SkyRewards document, referral signature) or a local file path. The spinner
 * shows until the image has loaded or failed. Closing, by img_Back or the back key, slides out to
 * the right.
 */
public class ViewImage_Activity extends AppCompatActivity implements View.OnClickListener {
    private AppDelegate mainDelegate;
    private ImageView img_Back;
    private TouchImageView img_ViewImage;
    private ProgressBar pager_loading;

    private String str_Image = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image);
        mainDelegate = (AppDelegate) getApplication();
        mainDelegate.activity = this;
        init();
    }

    private void init() {
        img_Back = (ImageView) findViewById(R.id.img_Back);
        img_Back.setOnClickListener(this);

        img_ViewImage = (TouchImageView) findViewById(R.id.img_ViewImage);
        pager_loading = (ProgressBar) findViewById(R.id.pager_loading);

        Intent intent = getIntent();
        if (intent != null && intent.getStringExtra("IMAGE") != null) {
            str_Image = intent.getStringExtra("IMAGE").trim();
        }

        loadImage();
    }

    private void loadImage() {
        if (str_Image.length() == 0) {
            hideLoading();
            return;
        }

        // A link with a scheme (http, https, file, content) is loaded as given; anything else is
        // taken as a path on the device.
        RequestCreator request;
        if (str_Image.contains("://")) {
            request = PicassoCache.getPicassoInstance(this).load(str_Image);
        } else {
            request = PicassoCache.getPicassoInstance(this).load(new File(str_Image));
        }

        request.noPlaceholder()
                .into(img_ViewImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        hideLoading();
                    }

                    @Override
                    public void onError() {
                        hideLoading();
                        if (!isFinishing()) {
                            mainDelegate.alertDialog(ViewImage_Activity.this, "Unable to load the image.");
                        }
                    }
                });
    }

    private void hideLoading() {
        if (pager_loading != null && pager_loading.getVisibility() == View.VISIBLE) {
            pager_loading.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.img_Back:
                Exit_Activity();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled on key down so the slide-out below replaces the default exit.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            Exit_Activity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void Exit_Activity() {
        finish();
        overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
    }
}
