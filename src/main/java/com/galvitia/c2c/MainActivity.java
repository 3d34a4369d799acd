package com.galvitia.c2c;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.galvitia.c2c.utils.AppDelegate;

/**
 * Home screen that login lands on: the title bar and the container R.id.fragmentNew that the
 * fragments of the app are put into.
 */
public class MainActivity extends AppCompatActivity {
    public static Activity self;
    public static TextView tv_Title;
    public static TextView tv_Content;
    public static ImageView img_key;
    public static RelativeLayout rl_Notification_Visitor;
    public static FragmentManager fragmentManager;
    public static Fragment fragment;

    private AppDelegate mainDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme2_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mainDelegate = (AppDelegate) getApplication();
        mainDelegate.activity = this;
        self = this;

        tv_Title = (TextView) findViewById(R.id.tv_Title);
        tv_Content = (TextView) findViewById(R.id.tv_Content);
        img_key = (ImageView) findViewById(R.id.img_key);
        rl_Notification_Visitor = (RelativeLayout) findViewById(R.id.rl_Notification_Visitor);
        rl_Notification_Visitor.setVisibility(View.GONE);
        fragmentManager = getSupportFragmentManager();
    }
}
