/*
 * Shows content chosen by intent extras: a named local file rendered in the WebView through a
 * FileProvider content URI, a file of another MIME type handed to an external viewer, an HTML
 * snippet rendered inline, or an http(s) address loaded directly. init reads the extras once,
 * storing the extension and MIME type in fields that the share button's listener reads later when
 * it sends the file with ACTION_SEND. TITLE sets the header and HIDE_SHARE controls the share
 * button. The back icon and back key finish with a slide-right transition.
 */
package com.galvitia.c2c.Webview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.galvitia.c2c.R;
import com.galvitia.c2c.utils.AppDelegate;

import java.io.File;

public class Webview_Activity extends AppCompatActivity implements View.OnClickListener {
    private AppDelegate mainDelegate;
    private ImageView img_Back;
    private TextView tv_Title, tv_RichText, tv_share;
    private WebView wv_Details;
    private ScrollView sv_Content;
    /**
     * Defaults used when the intent omits file_extension or file_mime_type; init may overwrite
     * them, and the share click reads whatever values remain.
     */
    private String file_extension = "pdf";
    private String file_mime_type = "application/pdf";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);
        mainDelegate = (AppDelegate) this.getApplication();
        mainDelegate.activity = this;
        init();
    }

    private void init() {
        img_Back = (ImageView) findViewById(R.id.img_Back);
        tv_share = (TextView) findViewById(R.id.tv_share);
        sv_Content = (ScrollView) findViewById(R.id.sv_Content);
        tv_RichText = (TextView) findViewById(R.id.tv_RichText);

        // The APP value picks the styling: for COMMUDESK the share text turns white, otherwise the
        // back icon is swapped for the dark variant.
        if (mainDelegate.APP.equals("COMMUDESK")) {
            mainDelegate.function.setTextColor(this, tv_share, R.color.white);
        } else {
            img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
        }

        img_Back.setOnClickListener(this);

        tv_Title = (TextView) findViewById(R.id.tv_Title);
        tv_Title.setTypeface(mainDelegate.getRegular());

        tv_share.setTypeface(mainDelegate.getRegular());
        tv_RichText.setTypeface(mainDelegate.getRegular());

        wv_Details = (WebView) findViewById(R.id.wv_Details);
        WebSettings webSettings = wv_Details.getSettings();
        // JavaScript and content/file access are on, which lets showPdf load a content URI; pages
        // opened from file URLs still may not read other file URLs or other origins.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setBuiltInZoomControls(true);
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to another app.
        wv_Details.setWebViewClient(new WebViewClient());

        // Any exception in this block is printed by the outer catch and skips every later step,
        // including attaching the share listener.
        try {
            final Intent intent = this.getIntent();
            if (intent != null) {
                if (intent.getExtras() != null) {
                    if (intent.hasExtra("TITLE")) {
                        tv_Title.setText(intent.getStringExtra("TITLE").toString());
                    }

                    // A true HIDE_SHARE hides the button but keeps its space (INVISIBLE); a false
                    // value leaves it as the layout set it; an absent extra forces it visible.
                    if (intent.hasExtra("HIDE_SHARE")) {
                        if (intent.getBooleanExtra("HIDE_SHARE", false)) {
                            tv_share.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        if (tv_share.getVisibility() == View.INVISIBLE) {
                            tv_share.setVisibility(View.VISIBLE);
                        }
                    }

                    // File takes priority: when File is present, LINK is ignored.
                    if (intent.hasExtra("File")) {
                        String mapFileName = intent.getStringExtra("File");

                        if (intent.hasExtra("file_extension")) {
                            file_extension = intent.getStringExtra("file_extension");
                        }

                        if (intent.hasExtra("file_mime_type")) {
                            file_mime_type = intent.getStringExtra("file_mime_type");
                            // A PDF is shown in this WebView; any other MIME type is sent to an
                            // external app.
                            if (file_mime_type.equals("application/pdf")) {
                                Log.d("debug_kkh", "133");

                                showPdf(mapFileName);
                            } else {
                                Log.d("debug_kkh", "137");
                                // Unlike showPdf, which resolves the name under the app's external
                                // files directory, this branch uses the File extra as the path
                                // exactly as given.
                                Uri pdfURI = FileProvider.getUriForFile(this, "com.galvitia.skyworld.provider",
                                        new File(intent.getStringExtra("File")));

                                Intent intentUrl = new Intent(Intent.ACTION_VIEW);
                                intentUrl.setDataAndType(pdfURI, file_mime_type);
                                // Grants the receiving app read access to the content URI, without
                                // which it cannot open the file.
                                intentUrl.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                try {
                                    Log.d("debug_kkh", "148");
                                    // Finishing first removes this screen, so leaving the external
                                    // viewer returns to the screen that opened this one; failures
                                    // in either call are printed.
                                    this.finish();
                                    startActivity(Intent.createChooser(intentUrl, "View"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // With no MIME type given, the file is treated as a PDF and shown
                            // here.
                            Log.d("debug_kkh", "159");
                            showPdf(mapFileName);
                        }

                    } else if (intent.hasExtra("LINK")) {
                        String link = intent.getStringExtra("LINK").toString();
                        if (link.contains("<div") || link.contains("<p") || link.contains("<a")) {
                            if (wv_Details.getVisibility() == View.GONE) {
                                wv_Details.setVisibility(View.VISIBLE);
                            }
                            if (sv_Content.getVisibility() == View.VISIBLE) {
                                sv_Content.setVisibility(View.GONE);
                            }
                            // Pinch zoom stays enabled while the on-screen zoom buttons are
                            // hidden.
                            wv_Details.getSettings().setSupportZoom(true);
                            wv_Details.getSettings().setDisplayZoomControls(false);
                            wv_Details.getSettings().setBuiltInZoomControls(true);
                            // With a null base URL, relative links and resources in the snippet
                            // have no base to resolve against.
                            wv_Details.loadDataWithBaseURL(null, link, "text/html", "UTF-8", null);
                        } else if (link.contains("http://") || link.contains("https://")) {
                            if (sv_Content.getVisibility() == View.VISIBLE) {
                                sv_Content.setVisibility(View.GONE);
                            }
                            if (wv_Details.getVisibility() == View.GONE) {
                                wv_Details.setVisibility(View.VISIBLE);
                            }
                            // Reads the LINK extra again; it holds the same value as link.
                            wv_Details.loadUrl(intent.getStringExtra("LINK").toString());
                        }
                    }
                }

                tv_share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // The path is rebuilt from the external files directory, the File
                            // extra and the current file_extension field, so it depends on the
                            // values init left in that field.
                            String mapFileExtension = getExternalFilesDir(null).getAbsolutePath() + File.separator + intent.getStringExtra("File") + file_extension;
                            File mapFile = new File(mapFileExtension);

                            // The authority must match a provider declared by the app, and
                            // getUriForFile throws for files outside its configured paths; such
                            // failures are printed by the catch below.
                            Uri pdfURI = FileProvider.getUriForFile(Webview_Activity.this, "com.galvitia.skyworld.provider", mapFile);
                            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType(file_mime_type);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, pdfURI);
                            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(Intent.createChooser(shareIntent, "Share PDF file"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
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
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            Exit_Activity();
            return true;
        }
        return false;
    }

    private void Exit_Activity() {
        this.finish();
        this.overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
    }

    /**
     * Resolves the name relative to the app's external files directory, turns it into a content
     * URI and loads that URI into the WebView; any exception, such as a null directory, is
     * swallowed and nothing is shown.
     */
    public void showPdf(String file) {
        try {
            File mFolder = this.getExternalFilesDir(null);
            Log.d("FILE_ZR", "1 New File Path:" + mFolder.getAbsolutePath());
            File file1 = new File(mFolder.getAbsolutePath(), file);
            Log.d("FILE_ZR", "2 New File Path:" + file1.getAbsolutePath());
            if (file1.exists()) {
                // Only marks the file readable when it exists; a missing file still gets a URI and
                // a load attempt.
                file1.setReadable(true);
                Log.d("FILE_ZR", "FILE EXIST");
            }
            Uri fileUri = FileProvider.getUriForFile(this, "com.galvitia.skyworld.provider", file1);
            Log.d("FILE_ZR", "3 Uri Path:" + fileUri.toString());
            // Posting queues the load on the WebView's UI thread after pending layout work, rather
            // than loading during init.
            wv_Details.post(new Runnable() {
                @Override
                public void run() {
                    wv_Details.loadUrl(fileUri.toString());
                }
            });
        } catch (Exception e) {
        }
    }

}
