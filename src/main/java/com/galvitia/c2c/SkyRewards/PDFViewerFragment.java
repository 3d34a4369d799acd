/*
 * Downloads a PDF from the URL stored on the shared AppDelegate and shows it in a PDFView.
 * onCreateView copies that URL into pdfLinkHere and then calls init, which binds the views and
 * checks connectivity. When a connection is available, init shows the loading overlay and starts
 * RetrievePDFStream. The task opens the connection on a background thread and hands a stream, or
 * null, to onPostExecute on the UI thread. There the stream is loaded into the viewer, or the
 * viewer is hidden and the error text is shown.
 */
package com.galvitia.c2c.SkyRewards;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galvitia.c2c.R;
import com.galvitia.c2c.utils.AppDelegate;
import com.github.barteksc.pdfviewer.PDFView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class PDFViewerFragment extends Fragment implements View.OnClickListener {

    private View view;
    private AppDelegate mainDelegate;
    /**
     * Stays empty unless the delegate holds a non-empty URL. An empty value makes the background
     * task return null, which ends in the error text.
     */
    private String pdfLinkHere = "";
    private PDFView PDFViewer;
    private RelativeLayout rl_Loading;
    private TextView tv_Error;

    public View onCreateView(LayoutInflater  LayoutInflater, ViewGroup container, Bundle savedInstanceState) {
        view = LayoutInflater.inflate(R.layout.fragment_pdfviewer, container, false);
        mainDelegate = (AppDelegate) getActivity().getApplication();
        mainDelegate.activity = getActivity();

        if (mainDelegate.str_DocumentFileURL != null && !mainDelegate.str_DocumentFileURL.toString().equals("")){
            pdfLinkHere = mainDelegate.str_DocumentFileURL;
        }

        // init looks up child views inside the inflated view, so it can only run after the inflate
        // call above has assigned it.
        init();

        return view;
    }

    private void init(){
        PDFViewer = (PDFView) view.findViewById(R.id.PDFViewer);
        rl_Loading = (RelativeLayout) view.findViewById(R.id.rl_Loading);
        tv_Error = (TextView) view.findViewById(R.id.tv_Error);


        if (mainDelegate.function.isConnect(getActivity())) {
            if (rl_Loading.getVisibility() == View.GONE){
                rl_Loading.setVisibility(View.VISIBLE);
            }

            // execute passes no arguments. doInBackground ignores its parameter and reads
            // pdfLinkHere from the enclosing fragment instead.
            new RetrievePDFStream().execute();
        }else{
            // With no connection, no download starts, so the overlay is hidden here instead of in
            // onPostExecute.
            if (rl_Loading.getVisibility() == View.VISIBLE){
                rl_Loading.setVisibility(View.GONE);
            }

            mainDelegate.function.noConnection(getActivity(), 2);
        }

    }


    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v){

    }


    /**
     * Inner, non-static class, so it can read pdfLinkHere and the view fields of the fragment that
     * started it.
     */
    public class RetrievePDFStream extends AsyncTask<String,Void,InputStream> {

        @Override
        protected InputStream doInBackground(String... strings) {
            InputStream inputStream = null;
            HttpURLConnection openedConnection = null;
            if (pdfLinkHere != null && !pdfLinkHere.equals("")){
                try {

                    URL url = new URL(pdfLinkHere);

                    if (pdfLinkHere.contains("http://")){
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        openedConnection = urlConnection;
                        urlConnection.connect();
                        // Only status 200 yields a stream, and the connection stays open because
                        // PDFView reads the stream later. Any other status disconnects and leaves
                        // inputStream null.
                        if (urlConnection.getResponseCode() == 200) {
                            inputStream = new BufferedInputStream(urlConnection.getInputStream());
                        } else {
                            urlConnection.disconnect();
                        }
                    }else if (pdfLinkHere.contains("https://")){
                        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                        openedConnection = urlConnection;
                        urlConnection.connect();
                        if (urlConnection.getResponseCode() == 200) {
                            inputStream = new BufferedInputStream(urlConnection.getInputStream());
                        } else {
                            urlConnection.disconnect();
                        }
                    }


                } catch (IOException e) {
                    // openedConnection is set before connect(), so a failure in connect,
                    // getResponseCode or getInputStream still disconnects the connection that was
                    // opened.
                    if (openedConnection != null) {
                        openedConnection.disconnect();
                    }
                    // the error views are shown in onPostExecute on the UI thread
                    return null;
                }
            }else {
                return null;
            }

            return inputStream;
        }

        @Override
        protected void onPostExecute(InputStream inputStream) {
            // A non-null stream makes the viewer visible, passes the stream to
            // fromStream(...).load(), and only then hides the overlay.
            if (inputStream != null){
                if (PDFViewer.getVisibility() == View.GONE){
                    PDFViewer.setVisibility(View.VISIBLE);
                }

                PDFViewer.fromStream(inputStream).load();


                if (rl_Loading.getVisibility() == View.VISIBLE){
                    rl_Loading.setVisibility(View.GONE);
                }
            }else {
                // A null result covers an empty URL, an unknown scheme, a non-200 status and an
                // IOException. All of these hide the viewer and the overlay and show tv_Error.
                if (PDFViewer.getVisibility() == View.VISIBLE){
                    PDFViewer.setVisibility(View.GONE);
                }

                if (rl_Loading.getVisibility() == View.VISIBLE){
                    rl_Loading.setVisibility(View.GONE);
                }

                if (tv_Error.getVisibility() == View.GONE){
                    tv_Error.setVisibility(View.VISIBLE);
                }
            }
        }
    }


}
