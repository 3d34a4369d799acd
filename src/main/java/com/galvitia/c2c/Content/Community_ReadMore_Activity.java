/*
 * Shows one community item's title, date and description taken from the launching Intent, styled
 * with the delegate's fonts. The screen closes with a slide-right transition from either the back
 * icon or the hardware back key.
 */
package com.galvitia.c2c.Content;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galvitia.c2c.R;
import com.galvitia.c2c.utils.AppDelegate;

public class Community_ReadMore_Activity extends Activity implements View.OnClickListener{

    private AppDelegate mainDelegate;
    private ImageView img_Back;
    private TextView tv_Title,tv_CommunityTitle,tv_CommunityDate,tv_CommunityDescription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainDelegate = (AppDelegate)getApplication();
        setContentView(R.layout.activity_community_readmore);
        init();
    }

    private void init(){
        img_Back = (ImageView)findViewById(R.id.img_Back);
        img_Back.setOnClickListener(this);
        // When the delegate's APP value is anything other than COMMUDESK, the dark back icon
        // replaces the layout's default one.
        if(!mainDelegate.APP.equals("COMMUDESK")){
            img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
        }
        tv_Title = (TextView)findViewById(R.id.tv_Title);
        tv_Title.setTypeface(mainDelegate.getSemibold());
        tv_CommunityTitle = (TextView)findViewById(R.id.tv_CommunityTitle);
        tv_CommunityTitle.setTypeface(mainDelegate.getSemibold());
        tv_CommunityDate = (TextView)findViewById(R.id.tv_CommunityDate);
        tv_CommunityDate.setTypeface(mainDelegate.getRegular());
        tv_CommunityDescription = (TextView)findViewById(R.id.tv_CommunityDescription);
        tv_CommunityDescription.setTypeface(mainDelegate.getRegular());
        if(getIntent() != null) {
            Intent intent = getIntent();
            // Each extra is optional, and a missing key leaves that TextView with whatever text
            // the layout gives it.
            if (intent.hasExtra("Title")) {
                tv_CommunityTitle.setText(intent.getStringExtra("Title"));
            }
            if (intent.hasExtra("Date")) {
                tv_CommunityDate.setText(intent.getStringExtra("Date"));
            }
            if (intent.hasExtra("Description")) {
                tv_CommunityDescription.setText(intent.getStringExtra("Description"));
            }
        }
        Intent intent = new Intent();
    }

    @Override
    public void onClick(View view) {
        int resID = view.getId();
        switch (resID){
            case R.id.img_Back:
                Exit_Activity();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Take appropriate action for this button
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    Exit_Activity();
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
