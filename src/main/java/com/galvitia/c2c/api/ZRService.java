package com.galvitia.c2c.api;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.galvitia.c2c.utils.Function;
import com.galvitia.c2c.utils.NetworkPostZR;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Iterator;

/**
 * Sends one request to baseUrl + handler in the background and reports the result on the main
 * thread through OnTaskDoneListener. The body is multipart/form-data in the same format as
 * NetworkPostZR: a "data" part with the device fields (imei, width, height, app_version,
 * os_version) plus every key of the caller's JSON, then an optional image (PNG) or file part.
 *
 * onTaskDone(handler, body) is called for HTTP 200 with the body text unchanged. onError(handler,
 * code) gets the HTTP status as a string ("500", "404", ...) for any other status, or a short
 * message when the server cannot be reached or the request times out. The handler string passed to
 * the constructor is returned as taskName so that callers can route the reply.
 */
public class ZRService extends AsyncTask<String, Void, String>
{
    public interface OnTaskDoneListener
    {
        void onTaskDone(String taskName, String response);

        void onError(String taskName, String error);
    }

    private static final String LINE_FEED           = "\r\n";
    private static final int DEFAULT_TIMEOUT        = 30000;
    private static final String DEFAULT_IMAGE_FIELD = "images";

    private static final String ERROR_TIMEOUT        = "Connection timed out, please try again.";
    private static final String ERROR_CONNECTION     = "Unable to connect to the server, please check your connection.";

    /**
     * Every caller passes true: the request is sent as a POST with a multipart body. With false
     * the URL is requested with a plain GET and the data, image and file are not sent.
     */
    private boolean bln_Post;
    private String str_Server;
    private String str_Handler;
    private JSONObject json_Data;
    private Bitmap bmp_Image;
    private File file_Upload;
    private String str_FieldName;
    private int int_Timeout;
    private OnTaskDoneListener listener;

    // Result of doInBackground, read in onPostExecute
    private int int_Status = -1;
    private String str_Error = null;

    public ZRService(boolean bln_Post, String str_Server, String str_Handler, JSONObject json_Data, OnTaskDoneListener listener)
    {
        this(bln_Post, str_Server, str_Handler, json_Data, null, null, null, DEFAULT_TIMEOUT, listener);
    }

    public ZRService(boolean bln_Post, String str_Server, String str_Handler, JSONObject json_Data, int int_Timeout, OnTaskDoneListener listener)
    {
        this(bln_Post, str_Server, str_Handler, json_Data, null, null, null, int_Timeout, listener);
    }

    public ZRService(boolean bln_Post, String str_Server, String str_Handler, JSONObject json_Data, Bitmap bmp_Image, int int_Timeout, OnTaskDoneListener listener)
    {
        this(bln_Post, str_Server, str_Handler, json_Data, bmp_Image, null, DEFAULT_IMAGE_FIELD, int_Timeout, listener);
    }

    public ZRService(boolean bln_Post, String str_Server, String str_Handler, JSONObject json_Data, Bitmap bmp_Image, String str_FieldName, int int_Timeout, OnTaskDoneListener listener)
    {
        this(bln_Post, str_Server, str_Handler, json_Data, bmp_Image, null, str_FieldName, int_Timeout, listener);
    }

    public ZRService(boolean bln_Post, String str_Server, String str_Handler, JSONObject json_Data, File file_Upload, String str_FieldName, int int_Timeout, OnTaskDoneListener listener)
    {
        this(bln_Post, str_Server, str_Handler, json_Data, null, file_Upload, str_FieldName, int_Timeout, listener);
    }

    private ZRService(boolean bln_Post, String str_Server, String str_Handler, JSONObject json_Data, Bitmap bmp_Image, File file_Upload, String str_FieldName, int int_Timeout, OnTaskDoneListener listener)
    {
        this.bln_Post = bln_Post;
        this.str_Server = str_Server;
        this.str_Handler = str_Handler;
        this.json_Data = json_Data;
        this.bmp_Image = bmp_Image;
        this.file_Upload = file_Upload;
        this.str_FieldName = (str_FieldName == null || str_FieldName.length() <= 0) ? DEFAULT_IMAGE_FIELD : str_FieldName;
        this.int_Timeout = int_Timeout > 0 ? int_Timeout : DEFAULT_TIMEOUT;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params)
    {
        HttpURLConnection httpConn = null;

        try
        {
            URL url = new URL(str_Server + "" + str_Handler);

            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setConnectTimeout(int_Timeout);
            httpConn.setReadTimeout(int_Timeout);
            httpConn.setUseCaches(false);
            httpConn.setDoInput(true);

            if (bln_Post)
            {
                String boundary = "===" + System.currentTimeMillis() + "===";

                httpConn.setDoOutput(true);
                httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                OutputStream outputStream = httpConn.getOutputStream();
                PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"), true);

                writeBody(writer, outputStream, boundary);
                writer.close();
            }

            int_Status = httpConn.getResponseCode();

            if (int_Status == HttpURLConnection.HTTP_OK)
            {
                String response = readResponse(httpConn.getInputStream());

                if (Function.DEBUG)
                {
                    Log.d("NETWORKREQUEST:", str_Server + "" + str_Handler + " : " + response);
                }

                return response;
            }

            if (Function.DEBUG)
            {
                Log.e("NETWORKREQUEST:", str_Server + "" + str_Handler + " : Server returned non-OK status: " + int_Status);
            }
        }
        catch (SocketTimeoutException e)
        {
            str_Error = ERROR_TIMEOUT;

            if (Function.DEBUG)
            {
                Log.e("NETWORKREQUEST:", str_Handler + " : " + e.toString());
            }
        }
        catch (Exception e)
        {
            str_Error = ERROR_CONNECTION;

            if (Function.DEBUG)
            {
                Log.e("NETWORKREQUEST:", str_Handler + " : " + e.toString());
            }
        }
        finally
        {
            if (httpConn != null)
            {
                httpConn.disconnect();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(String response)
    {
        if (listener == null)
        {
            return;
        }

        if (response != null)
        {
            listener.onTaskDone(str_Handler, response);
        }
        else if (str_Error != null)
        {
            listener.onError(str_Handler, str_Error);
        }
        else
        {
            listener.onError(str_Handler, String.valueOf(int_Status));
        }
    }

    /**
     * Writes the multipart body: the "data" part, then the image or file part when one was given,
     * then the closing delimiter. The part layout is NetworkPostZR's, whose helpers write it.
     */
    private void writeBody(PrintWriter writer, OutputStream outputStream, String boundary) throws IOException
    {
        NetworkPostZR networkPost = new NetworkPostZR();

        networkPost.addFormField("data", buildData().toString(), writer, boundary, "UTF-8");

        if (bmp_Image != null)
        {
            networkPost.addImage(str_FieldName, bmp_Image, writer, boundary, outputStream);
            // addImage ends with the raw bytes; the line break before the next delimiter is
            // written here.
            writer.append(LINE_FEED).flush();
        }
        else if (file_Upload != null)
        {
            // addFilePart ends the part with its own line break.
            networkPost.addFilePart(str_FieldName, file_Upload, writer, boundary, outputStream);
        }

        writer.append("--" + boundary + "--").append(LINE_FEED);
        writer.flush();
    }

    // Device fields first; a caller key of the same name replaces them
    private JSONObject buildData()
    {
        JSONObject data_json = new JSONObject();

        try
        {
            data_json.put("imei", "AND:" + Function.str_IMEI);
            data_json.put("width", Function.intWidth);
            data_json.put("height", Function.intHeight);
            data_json.put("app_version", Function.str_AppVersion);
            data_json.put("os_version", Function.str_AndroidOS);
        }
        catch (JSONException e)
        {
        }

        if (json_Data != null)
        {
            Iterator<String> keys = json_Data.keys();

            while (keys.hasNext())
            {
                String key = keys.next();

                try
                {
                    data_json.put(key, json_Data.get(key));
                }
                catch (JSONException e)
                {
                    if (Function.DEBUG)
                    {
                        Log.e("NETWORKREQUEST:", "Data Error : " + e.toString());
                    }
                }
            }
        }

        if (Function.DEBUG)
        {
            Log.d("NETWORKREQUEST:", str_Server + "" + str_Handler + " : " + data_json);
        }

        return data_json;
    }

    private String readResponse(InputStream inputStream) throws IOException
    {
        InputStreamReader in = new InputStreamReader(inputStream, "UTF-8");
        StringWriter sw = new StringWriter();
        char[] buffer = new char[4096];
        int b;

        try
        {
            while (-1 != (b = in.read(buffer)))
            {
                sw.write(buffer, 0, b);
            }
        }
        finally
        {
            in.close();
        }

        return sw.toString();
    }
}
