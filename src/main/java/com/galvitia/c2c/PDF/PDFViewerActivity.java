/*
 * Downloads a PDF from the link in the LINK extra and shows it with NAME as the title. onCreate
 * reads the extras before init wires the views and, when online, starts RetrievePDFStream. That
 * task opens an HTTP or HTTPS connection off the UI thread and keeps the connection and stream in
 * activity fields. onPostExecute then loads the stream into PDFView or shows the error text.
 * processBack closes whichever of those fields is set before finishing, and share sends a fixed
 * file from the app's external files directory through a FileProvider.
 */
package com.galvitia.c2c.PDF;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.galvitia.c2c.R;
import com.galvitia.c2c.utils.AppDelegate;
import com.github.barteksc.pdfviewer.PDFView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class PDFViewerActivity extends Activity implements View.OnClickListener {

    private ImageView img_Back;
    private PDFView PDFViewer;
    private RelativeLayout rl_Loading;
    private TextView tv_Error;
    private TextView tv_Title;
    private TextView tv_Share;

    /**
     * An empty string means no link; doInBackground then returns null and the error text is shown.
     */
    private String pdfLinkHere = "";
    /**
     * The stream and connections are set by the background task and closed by processBack on the
     * UI thread, so leaving mid-download releases them.
     */
    private InputStream inputStream = null;
    private HttpURLConnection urlConnection_http = null;
    private HttpsURLConnection urlConnection_https = null;

    private AppDelegate mainDelegate;

    @Override
    protected void onCreate(Bundle Stark) {
        super.onCreate(Stark);
        setContentView(R.layout.activity_pdfviewer);

        mainDelegate = (AppDelegate) this.getApplication();

        // init() starts the download, so the LINK extra is read first.
        tv_Title = findViewById(R.id.tv_Title);
        Intent mIntent = this.getIntent();
        if (mIntent != null) {
            try {
                if (mIntent.hasExtra("LINK")) {
                    // A LINK extra that is present but empty leaves pdfLinkHere empty.
                    if (mIntent.getStringExtra("LINK").length() > 0) {
                        String mxtra = mIntent.getStringExtra("LINK");
                        if (mxtra != null && mxtra.length() > 0) {
                            pdfLinkHere = mxtra;
                        }
                    }
                }
                // A missing or empty NAME clears the title instead of keeping the layout's text.
                if (mIntent.hasExtra("NAME") && mIntent.getStringExtra("NAME").length() > 0) {
                    tv_Title.setText(mIntent.getStringExtra("NAME"));
                }
                else
                {
                    tv_Title.setText("");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        init();

    }


    private void init() {

        img_Back = findViewById(R.id.img_Back);
        if(!mainDelegate.APP.equals("COMMUDESK")) {
            img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
        }
        PDFViewer = findViewById(R.id.PDFViewer);
        rl_Loading = findViewById(R.id.rl_Loading);
        tv_Error = findViewById(R.id.tv_Error);
        // The title view is looked up again here; it is the same view already filled in onCreate.
        tv_Title = findViewById(R.id.tv_Title);
        tv_Share = findViewById(R.id.tv_Share);

        img_Back.setOnClickListener(this);
        tv_Share.setOnClickListener(this);

        // Without a connection the task never starts, so neither the viewer nor the error text is
        // changed from the layout's state.
        if (mainDelegate.function.isConnect(this)) {
            showLoading();
            new RetrievePDFStream().execute();
        } else {
            dismissLoading();
            mainDelegate.function.noConnection(this, 2);
        }
    }


    private void showLoading() {
        if (rl_Loading.getVisibility() == View.GONE) {
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    private void dismissLoading() {
        if (rl_Loading.getVisibility() == View.VISIBLE) {
            rl_Loading.setVisibility(View.GONE);
        }
    }

    public void onClick(View v) {
		switch (v.getId()) {
            case R.id.img_Back:
                processBack();
                break;

            case R.id.tv_Share:
                // Sharing acts only while tv_Share is visible; this class never changes that
                // visibility, so it follows the layout.
                if (tv_Share.getVisibility() == View.VISIBLE) {
                    shareFile();
                }
                break;


		}
	}

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            processBack();

            return true;
        }
        return false;
    }

    private void processBack() {
        try {
            // The stream is closed before the connection. The HTTP connection is checked first,
            // and the HTTPS one only when no HTTP connection was opened.
            if (inputStream != null) {
                inputStream.close();
            }
/* HTTP MODE */
            if (urlConnection_http != null) {
                urlConnection_http.disconnect();
            }
/* HTTPS MODE */
            else if (urlConnection_https != null) {
                urlConnection_https.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        finish();
        overridePendingTransition(R.anim.slideright_in,
                R.anim.slideright_out);
    }


    private void shareFile() {
        try {
            String mFullPath = "";

            // getExternalFilesDir can return null when storage is unavailable; the resulting
            // exception is caught and no chooser is shown.
            mFullPath = this.getExternalFilesDir(null).getAbsolutePath()+ File.separator+"filename_15393350212951.pdf";

            File pdfFile = new File(mFullPath);

            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.setType("application/pdf");
            // The read grant lets the receiving app open the content URI; the authority string
            // must match the provider declared for the app.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri mUri = FileProvider.getUriForFile(this, "com.galvitia.skyworld.provider", pdfFile);
            share.putExtra(Intent.EXTRA_STREAM,mUri);

            startActivity(Intent.createChooser(share, "Share File"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /* ##########################   ASYNCTASK CLASS - Retrieve PDF Stream from Link   ################################### */
    public class RetrievePDFStream extends AsyncTask<String, Void, InputStream> {

        /**
         * Runs off the UI thread; the varargs parameter is ignored and the link comes from
         * pdfLinkHere.
         */
        @Override
        protected InputStream doInBackground(String... strings) {

            /* Check whether this Link vaild or not; the error view is shown in onPostExecute */

                if(pdfLinkHere==null || pdfLinkHere.equals(""))
                {
                    return null;
                }

            try {


                URL url = new URL(pdfLinkHere);

                if (pdfLinkHere.contains("http://")) {
                    urlConnection_http = (HttpURLConnection) url.openConnection();
                    urlConnection_http.connect();

                    // Only status 200 yields a stream. Any other code disconnects, and the null
                    // inputStream returned leads to the error view.
                    if (urlConnection_http.getResponseCode() == 200) {
                        inputStream = new BufferedInputStream(urlConnection_http.getInputStream());

                    } else {
                        urlConnection_http.disconnect();
                    }
                } else if (pdfLinkHere.contains("https://")) {
                    urlConnection_https = (HttpsURLConnection) url.openConnection();
                    urlConnection_https.connect();

                    if (urlConnection_https.getResponseCode() == 200) {
                        inputStream = new BufferedInputStream(urlConnection_https.getInputStream());

                    } else {
                        urlConnection_https.disconnect();
                    }
                }


                return inputStream;



            } catch (IOException e) {
                // On an I/O failure whichever connection was opened is disconnected and null is
                // returned, which shows the error view.
                if (urlConnection_http != null) {
                    urlConnection_http.disconnect();
                } else if (urlConnection_https != null) {
                    urlConnection_https.disconnect();
                }
                return null;
            }



        }

        /**
         * Runs on the UI thread. A non-null stream is loaded into PDFView and the overlay hidden;
         * a null result hides the viewer and overlay and shows tv_Error.
         */
        protected void onPostExecute(InputStream result) {
            try {
                if (result != null) {
                    if(PDFViewer.getVisibility()==View.GONE)
                    {
                        PDFViewer.setVisibility(View.VISIBLE);
                    }

                    PDFViewer.fromStream(result).load();

                    /* to hide processing message / loading */
                    if (rl_Loading.getVisibility() == View.VISIBLE) {
                        rl_Loading.setVisibility(View.GONE);
                    }

                } else {
                    if(PDFViewer.getVisibility()==View.VISIBLE)
                    {
                        PDFViewer.setVisibility(View.GONE);
                    }

                    /* to hide processing message / loading */
                    if (rl_Loading.getVisibility() == View.VISIBLE) {
                        rl_Loading.setVisibility(View.GONE);
                    }

                    if(tv_Error.getVisibility()==View.GONE)
                    {
                        tv_Error.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
/* ##########################   ASYNCTASK CLASS - Retrieve PDF Stream from Link   ################################### */



}
