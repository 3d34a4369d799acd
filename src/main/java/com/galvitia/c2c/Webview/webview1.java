/*
 * Activity that, in the onCreate overload taking a PersistableBundle, inflates the about layout
 * and records itself on the shared application delegate as the current activity.
 */
package com.galvitia.c2c.Webview;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.galvitia.c2c.R;
import com.galvitia.c2c.utils.AppDelegate;

public class webview1 extends AppCompatActivity {
    private AppDelegate mainDelegate = null;
    private ImageView img_Back;
    private WebView webview;

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        setContentView(R.layout.activity_about);
        mainDelegate = (AppDelegate) this.getApplication();
        mainDelegate.activity = this;
    }
}
