/*
 * Displays one announcement whose image, subject, author and body arrive as Intent extras, and can
 * ask the application delegate to mark it read. The body is set as plain text on a TextView and is
 * also rendered as HTML in a WebView. Tapping the thumbnail shows the rl_Image overlay with a
 * zoomable copy of the same image. The close icon or the back key hides that overlay, while back
 * from the main view finishes the screen with a slide-right transition.
 */
package com.galvitia.c2c.Content;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.galvitia.c2c.R;
import com.galvitia.c2c.api.TouchImageView;
import com.galvitia.c2c.utils.AppDelegate;

public class AnnouncementActivity extends AppCompatActivity implements View.OnClickListener {

    private AppDelegate mainDelegate;
    private LinearLayout ll_noInternet;
    private RelativeLayout rl_Top,rl_Image;
    private ImageView img_Back,img_X,img_User;
    private TextView tv_Subject,tv_Content,tv_Title,tv_By;
    private WebView wv_Content;

    private String strImage = "";

    private TouchImageView img_Zoom;

    /**
     * Copied from the UPDATE_READ_STATE extra, and stays false when that extra is absent.
     */
    private boolean UPDATE_READ_STATE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainDelegate = (AppDelegate) getApplication();
        setContentView(R.layout.annoucement_activity_skyworld);
        // Records this screen as the delegate's current activity.
        mainDelegate.activity = this;
        init();
    }

    private void init(){
        Intent intent = getIntent();

        img_Back = (ImageView)findViewById(R.id.img_Back);
        // When the delegate's APP value is anything other than COMMUDESK, the dark back icon
        // replaces the layout's default one.
        if(!mainDelegate.APP.equals("COMMUDESK")){
            img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
        }
        img_Back.setOnClickListener(this);
        rl_Top = (RelativeLayout)findViewById(R.id.rl_Top);
        rl_Top.setOnClickListener(this);
        rl_Image = (RelativeLayout)findViewById(R.id.rl_Image);
        rl_Image.setOnClickListener(this);
        img_User = (ImageView)findViewById(R.id.img_User);
        img_User.setOnClickListener(this);
        tv_Title = (TextView)findViewById(R.id.tv_Title);
        tv_Subject = (TextView)findViewById(R.id.tv_Subject);
        tv_By = (TextView)findViewById(R.id.tv_By);
        tv_Content = (TextView)findViewById(R.id.tv_Content);
        wv_Content = (WebView)findViewById(R.id.wv_Content);

        img_Zoom = (TouchImageView)findViewById(R.id.img_Zoom);
        img_X = (ImageView)findViewById(R.id.img_X);
        img_X.setOnClickListener(this);

        tv_Title.setTypeface(mainDelegate.getSemibold());
        tv_Subject.setTypeface(mainDelegate.getSemibold());
        tv_By.setTypeface(mainDelegate.getRegular());
        tv_Content.setTypeface(mainDelegate.getRegular());

        if (intent != null) {
            try {
                if (intent.getExtras() != null) {
                    // The same IMAGE extra is loaded twice, once into the thumbnail and once into
                    // the zoom view, with the same 1600 and 1600 arguments.
                    mainDelegate.function.download_Image_centerInside_Resize(AnnouncementActivity.this,intent.getStringExtra("IMAGE").toString(),img_User,1600,1600);
                    mainDelegate.function.download_Image_centerInside_Resize(AnnouncementActivity.this,intent.getStringExtra("IMAGE").toString(),img_Zoom,1600,1600);
                    // getStringExtra returns null for a missing key, so toString() throws and the
                    // catch below skips every later step, including the read update and the
                    // WebView.
                    tv_Subject.setText(intent.getStringExtra("SUBJECT").toString());
                    tv_By.setText(intent.getStringExtra("BY").toString());
                    tv_Content.setText(intent.getStringExtra("CONTENT").toString());

                    if (intent.hasExtra("UPDATE_READ_STATE")) {
                        UPDATE_READ_STATE = intent.getBooleanExtra("UPDATE_READ_STATE",false);
                        if(UPDATE_READ_STATE){
                            if (intent.hasExtra("id")) {
                                // The read state is updated only when the flag is true and an id
                                // extra exists, and it is sent under the ANNC_MGMT category.
                                mainDelegate.UPDATE_READ_STATE("ANNC_MGMT", intent.getStringExtra("id"));
                            }
                        }
                    }

                    String content = intent.getStringExtra("CONTENT").toString();
                    wv_Content.getSettings().setJavaScriptEnabled(true);
                    wv_Content.setBackgroundColor(Color.TRANSPARENT);
                    // With a null base URL, text/html and utf-8, the CONTENT string is rendered as
                    // an HTML page.
                    wv_Content.loadDataWithBaseURL(null,content,"text/html", "utf-8", null);
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // rl_Top and rl_Image also send their taps here, but they match no case, so those taps do
        // nothing.
        int resID = view.getId();

        switch (resID){
            case R.id.img_Back:
                Exit_Activity();
                break;
            case R.id.img_User:
                if(rl_Image != null) {
                    if (rl_Image.getVisibility() == View.GONE) {
                        rl_Image.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.img_X:
                if(rl_Image != null) {
                    if (rl_Image.getVisibility() == View.VISIBLE) {
                        rl_Image.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Logged on every resume, not only when the screen is first created.
        mainDelegate.sendFirebaseLogEvent("Announcement", "Announcement Details");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Close the zoomed image first, otherwise leave the screen
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if(rl_Image.getVisibility() == View.VISIBLE){
                        // callOnClick goes through onClick, which hides the overlay, so the screen
                        // stays open.
                        img_X.callOnClick();
                    } else {
                        Exit_Activity();
                    }
                    return true;
                }
        }
        // Keys other than back return false, so the system handles them.
        return false;
    }

    private void Exit_Activity(){
        finish();
        // The transition is overridden right after finish() so the closing screen slides out to
        // the right.
        overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
    }
}
