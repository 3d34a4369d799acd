/*
 * Shows two tabs, tv_1 and tv_2, each backed by a WebView. The two WebViews load the URLs stored
 * under the "PuteriCove_Facebook" and "PuteriCove_Instagram" keys in htAppInfo. Both pages start
 * loading in init, so tapping a tab only swaps which WebView is visible and restyles the tabs.
 */
package com.galvitia.c2c;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.galvitia.c2c.utils.AppDelegate;

public class SocialActivity extends AppCompatActivity implements View.OnClickListener {

    private AppDelegate mainDelegate;
    private TextView tv_1,tv_2;
    private WebView webview,webview2;
    private ImageView img_Back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social);
        mainDelegate = (AppDelegate) getApplication();
        mainDelegate.activity = this;

        init();
    }
    /**
     * Sets the tab fonts and listeners and the back button, then starts loading both WebViews.
     */
    private void init(){

        tv_1 = (TextView) findViewById(R.id.tv_1);
        tv_1.setTypeface(mainDelegate.getRegular());
        tv_1.setOnClickListener(this);

        tv_2 = (TextView) findViewById(R.id.tv_2);
        tv_2.setTypeface(mainDelegate.getRegular());
        tv_2.setOnClickListener(this);

        img_Back = (ImageView) findViewById(R.id.img_Back);
        if(!mainDelegate.APP.equals("COMMUDESK")){
            img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
        }
        img_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes with no custom transition.
                finish();
            }
        });

        webview = (WebView) findViewById(R.id.webview);
        webview.setWebViewClient(new WebViewClient());
        webview.clearCache(true);
        webview.clearHistory();
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // If the key is missing from htAppInfo, toString throws NullPointerException and setup
        // stops here.
        webview.loadUrl(mainDelegate.function.htAppInfo.get("PuteriCove_Facebook").toString());

        webview2 = (WebView) findViewById(R.id.webview2);
        webview2.setWebViewClient(new WebViewClient());
        webview2.clearCache(true);
        webview2.clearHistory();
        webview2.getSettings().setJavaScriptEnabled(true);
        webview2.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // The second tab's page loads now too, so later tab switches need no reload.
        webview2.loadUrl(mainDelegate.function.htAppInfo.get("PuteriCove_Instagram").toString());

    }


    @Override
    public void onClick(View view) {
        // Both tab ids lead to tagClick with the tapped view's id.
        switch(view.getId()){
            case R.id.tv_1:
                tagClick(view.getId());
                break;


            case R.id.tv_2:
                tagClick(view.getId());
                break;

        }
    }

    /**
     * First resets both tabs to unselected grey borders with primary-colour text, then highlights
     * the chosen one and shows its WebView. Any id other than tv_1's is treated as tv_2.
     */
    private void tagClick(int id) {
        tv_1.setBackground(getResources().getDrawable(R.drawable.bg_color_border_grey_left));
        tv_2.setBackground(getResources().getDrawable(R.drawable.bg_color_border_grey_right));
        tv_1.setTextColor(getResources().getColor(R.color.colorPrimary));
        tv_2.setTextColor(getResources().getColor(R.color.colorPrimary));
        if(id == tv_1.getId()){
            tv_1.setBackground(getResources().getDrawable((R.drawable.bg_color_border_grey_left_selected)));
            tv_1.setTextColor(getResources().getColor(R.color.white));
            webview.setVisibility(View.VISIBLE);
            webview2.setVisibility(View.GONE);
        }else{
            tv_2.setBackground(getResources().getDrawable((R.drawable.bg_color_border_grey_right_selected)));
            tv_2.setTextColor(getResources().getColor(R.color.white));
            webview2.setVisibility(View.VISIBLE);
            webview.setVisibility(View.GONE);
        }
    }
}
