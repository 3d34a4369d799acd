/*
 * Sends multipart/form-data POST requests and keeps their results until callers collect them. Each
 * postMethod variant builds a JSON "data" part from device fields plus the caller's JSONObject,
 * adds optional PNG bitmaps or a PDF file as further parts, ends the body, and reads the reply.
 * The part writers add one delimited section each to a shared body, and finish writes the closing
 * delimiter and reads the response. Each request stores its reply text or "ERROR" under the
 * caller's ID in three parallel vectors. getResponse later takes that entry out by ID.
 */
package com.galvitia.c2c.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import com.galvitia.c2c.MainActivity;
import com.galvitia.c2c.Webview.Webview_Activity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkPost {
    /**
     * vctData, vctID and vctRequest are parallel lists: index i in each holds the reply, caller ID
     * and command of the same finished request. They must only be changed together, or later
     * lookups pair the wrong values.
     */
    private Vector vctData = new Vector();
    private Vector vctID = new Vector();
    private Vector vctRequest = new Vector();
    SSLContext context;

    /**
     * Multipart bodies separate headers, blank lines and delimiters with CRLF, so every line break
     * written by the part writers uses this value.
     */
    private final static String LINE_FEED = "\r\n";

    public NetworkPost(){

    }



    public NetworkPost(SSLContext context) {
    }

    /**
     * The 62 symbols randomString draws from: ten digits, then upper-case and lower-case Latin
     * letters.
     */
    private static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static SecureRandom rnd = new SecureRandom();

    /**
     * Joins the current millisecond count with five random characters; a 13-digit count gives an
     * 18-character token.
     */
    public String createNetworkToken(){
        String ret = Long.valueOf(System.currentTimeMillis()).toString() + randomString(5);
        return ret;
    }

    /**
     * Each character is picked on its own and uniformly from AB by the shared SecureRandom. A len
     * of 0 gives an empty string, and a negative len makes the StringBuilder constructor throw.
     */
    public static String randomString( int len ){
        StringBuilder sb = new StringBuilder( len );
        for( int i = 0; i < len; i++ )
            sb.append( AB.charAt( rnd.nextInt(AB.length()) ) );
        return sb.toString();
    }



    /**
     * Writes one text part: the delimiter line, its headers, a blank line, then the value followed
     * by CRLF. The value goes through the writer, so it is encoded in the writer's charset, and
     * the charset argument only labels it.
     */
    public void addFormField(String name, String value, PrintWriter writer, String boundary, String charset) {
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=" + charset).append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.append(value).append(LINE_FEED);
        // A PrintWriter with auto-flush on still flushes only on println, printf and format, not
        // on append, so this explicit flush pushes the part out before any raw bytes go to the
        // same stream.
        writer.flush();
    }


    /**
     * Writes a file part: the headers go through the writer, and the file's bytes are copied raw
     * onto outputS, the stream beneath that writer. The content type is guessed from the file's
     * extension.
     */
    public void addFilePart(String fieldName, File uploadFile, PrintWriter writer, String boundary, OutputStream outputS) throws IOException {
        String fileName = uploadFile.getName();
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"").append(LINE_FEED);
        writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName)).append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        writer.append(LINE_FEED);
        // The headers have to reach outputS before the raw file bytes, or the buffered text would
        // land after the binary data.
        writer.flush();

        FileInputStream inputStream = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputS.write(buffer, 0, bytesRead);
            }
            outputS.flush();
        } finally {
            inputStream.close();
        }
        // The CRLF after the content ends the part, so the next delimiter starts on its own line.
        writer.append(LINE_FEED);
        writer.flush();
    }

    /**
     * Posts the data part and any number of PNG bitmaps, each under the field name at the same
     * index in strName. Any exception ends the request, and an "ERROR" entry is stored with the
     * exception text appended to the command.
     */
    public void postMethod_Image(final String CON_STR, final String cmd, final JSONObject jobj, final Bitmap[] bits, final String ID, final String[] strName){
        try {
            boolean NWT_SEC = false;
            if(CON_STR.contains("https://")){
                NWT_SEC = true;
            }

            // The boundary is built from the current time between "===" marks, and the same value
            // must be passed to every part writer and to finish for this body.
            String boundary = "===" + System.currentTimeMillis() + "===";
            URL url = new URL(CON_STR + cmd);

            OutputStream outputS = null;
            HttpsURLConnection connection = null;
            HttpURLConnection connectionN = null;
            if(NWT_SEC){
                connection = (HttpsURLConnection) url.openConnection();
                connection.setUseCaches(false);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                outputS = connection.getOutputStream();
            }else{
                connectionN = (HttpURLConnection) url.openConnection();
                connectionN.setUseCaches(false);
                connectionN.setDoOutput(true);
                connectionN.setDoInput(true);
                connectionN.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                outputS = connectionN.getOutputStream();
            }

            // The text parts are written through this UTF-8 writer, while the image bytes go
            // straight to outputS. The part writers flush the writer to keep the two in order.
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputS, "UTF-8"), true);

            // The fixed fields come from a new AppDelegate instance for each read; here the IMEI
            // is read through getIMEI() and gets an "AND:" prefix.
            JSONObject data = new JSONObject();
            data.put("imei", "AND:" + new AppDelegate().function.getIMEI());
            data.put("width", (new AppDelegate().function.intWidth));
            data.put("height", (new AppDelegate().function.intHeight));
            data.put("app_version", (new AppDelegate().function.str_AppVersion));
            data.put("os_version", (new AppDelegate().function.str_AndroidOS));

            // Caller keys are put after the defaults, so a key such as "width" in jobj replaces
            // the device value. A key whose value cannot be read is logged and skipped, and the
            // rest are still copied.
            if(jobj != null) {
                Iterator iter = jobj.keys();
                while(iter.hasNext()){
                    String key = (String)iter.next();
                    try {
                        data.put(key,jobj.get(key));
                    } catch (JSONException e) {
                        // Something went wrong!
                        e.printStackTrace();
                        Log.e("NETWORKREQUEST:", "Data Error : " + e.toString());
                    }
                }

            }

            Log.v("NETWORKREQUEST:", cmd + " : " + data);
            addFormField("data", data.toString(), writer, boundary, "UTF-8");
            // Images are sent only when both arrays are present and of equal length. A mismatch,
            // for example 2 bitmaps and 1 name, sends the data part alone and is not reported.
            if(bits != null && strName != null && bits.length == strName.length) {
                for (int i = 0; i < strName.length; i++){
                    addImage(strName[i], bits[i], writer, boundary, outputS);
                }
            }

            String str_resp = "";
            // The same finish is used for both branches, because HttpsURLConnection extends
            // HttpURLConnection.
            if(NWT_SEC){
                str_resp = finish(writer, boundary, connection);
            }else{
                str_resp = finish(writer, boundary, connectionN);
            }
            Log.v("NETWORKREQUEST:", cmd + " : " + str_resp);

            // Only after a full 200 reply are the three entries appended together, keeping the
            // vectors aligned.
            vctID.add(ID);
            vctData.add(str_resp);
            vctRequest.add(cmd);
        }catch (Exception e){
            vctID.add(ID);
            vctData.add("ERROR");
            vctRequest.add(cmd + ":-:" + e.toString());
            Log.e("NETWORKREQUEST:", e.toString());
        }
    }


    /**
     * Builds the same request as postMethod_Image with DataOutputStream instead of a PrintWriter
     * and always opens a plain HttpURLConnection, even for an https URL. It reads the reply
     * itself, not through finish.
     */
    public void postMethod_Image_M(final String CON_STR, final String cmd, final JSONObject jobj, final Bitmap[] bits, final String ID, final String[] strName){
        try {
            String boundary = "===" + System.currentTimeMillis() + "===";
            URL url = new URL(CON_STR + cmd);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            // writeBytes keeps only the low byte of each char, so the header text written with it
            // must be ASCII; the JSON is written separately as UTF-8 bytes.
            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());

            JSONObject data = new JSONObject();
            data.put("imei", "AND:" + new AppDelegate().function.getIMEI());
            data.put("width", (new AppDelegate().function.intWidth));
            data.put("height", (new AppDelegate().function.intHeight));
            data.put("app_version", (new AppDelegate().function.str_AppVersion));
            data.put("os_version", (new AppDelegate().function.str_AndroidOS));

            if(jobj != null) {
                Iterator iter = jobj.keys();
                while(iter.hasNext()){
                    String key = (String)iter.next();
                    try {
                        data.put(key,jobj.get(key));
                    } catch (JSONException e) {
                        // Something went wrong!
                        e.printStackTrace();
                        Log.e("NETWORKREQUEST:", "Data Error : " + e.toString());
                    }
                }

            }

            Log.v("NETWORKREQUEST:", cmd + " : " + data);
            outputStream.writeBytes("--" + boundary + "\r\n");
            outputStream.writeBytes("Content-Disposition: form-data; name=\"data\"\r\n");
            outputStream.writeBytes("Content-Type: " + "text/plain; charset=" + "UTF-8" + "\r\n");
            outputStream.writeBytes("\r\n");
            // The JSON may hold non-ASCII text, so it is encoded explicitly as UTF-8 and not
            // passed to writeBytes.
            outputStream.write((data.toString() + "\r\n").getBytes("UTF-8"));

            if(bits != null && strName != null && bits.length == strName.length) {
                for (int i = 0; i < strName.length; i++){
                    addImage_M(strName[i], bits[i], outputStream, boundary);
                }
            }
            // The closing delimiter comes straight after the last part's trailing CRLF, ending the
            // body.
            outputStream.writeBytes("--" + boundary + "--" + "\r\n");

            outputStream.flush();
            // The body has to be complete and the stream closed before getResponseCode sends the
            // request and waits for the status.
            outputStream.close();

            // checks server's status code first
            int status = connection.getResponseCode();
            // Only status 200 is read as a reply; any other status disconnects and throws, and the
            // catch below stores "ERROR".
            if (status == HttpURLConnection.HTTP_OK) {
                // reads server's response
                char[] buf = new char[4096];
                InputStreamReader responseReaderO = new InputStreamReader(connection.getInputStream());
                StringWriter sOut = new StringWriter();

                for (; ; ) {
                    int rsz = responseReaderO.read(buf);
                    if (-1 == rsz)
                        break;

                    sOut.write(buf, 0, rsz);
                }

                String str_resp = sOut.toString();
                responseReaderO.close();
                connection.disconnect();
                Log.v("NETWORKREQUEST:", cmd + " :--: " + str_resp);

                vctID.add(ID);
                vctData.add(str_resp);
                vctRequest.add(cmd);
            } else {
                connection.disconnect();
                throw new IOException("Server returned non-OK status: " + status);
            }
        }catch (Exception e){
            vctID.add(ID);
            vctData.add("ERROR");
            vctRequest.add(cmd + ":-:" + e.toString());
            Log.e("NETWORKREQUEST:", e.toString());
        }
    }

    /**
     * Writes one PNG part. The caller writes the closing delimiter "--boundary--".
     */
    public void addImage_M(String fieldName, Bitmap bitmap, DataOutputStream outputS, String boundary) throws IOException {
        // This name only feeds guessContentTypeFromName to choose the Content-Type; the filename
        // sent in the header is ".png".
        String fileName = "file.png";
        outputS.writeBytes("--" + boundary + "\r\n");
        outputS.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=" + "\"" + ".png\"" + "\r\n");
        outputS.writeBytes("Content-Type: " + URLConnection.guessContentTypeFromName(fileName) + "\r\n");
        outputS.writeBytes("Content-Transfer-Encoding: binary" + "\r\n");
        outputS.writeBytes("\r\n");

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 70 has no effect on the output bytes.
        bitmap.compress(Bitmap.CompressFormat.PNG, 70, bos);

        byte[] bitmapdata = bos.toByteArray();
        InputStream inputStream = new ByteArrayInputStream(bitmapdata);

        int bytesRead = -1;
        // The stream is backed by the same array it reads into, and that array is exactly the
        // PNG's length, so one read returns every byte and the next returns -1.
        while ((bytesRead = inputStream.read(bitmapdata)) != -1) {
            outputS.write(bitmapdata, 0, bytesRead);
        }
        bos.close();
        // This CRLF ends the image part before the next delimiter or the closing one.
        outputS.writeBytes(LINE_FEED);
    }

    /**
     * Writes one PNG part with field name fieldName and filename ".png". A line break is written
     * after the image bytes, before the next delimiter.
     */
    public void addImage(String fieldName, Bitmap bitmap, PrintWriter writer, String boundary, OutputStream outputS) throws IOException {
        // Only used to choose the Content-Type; the header's filename is ".png".
        String fileName = "file.png";
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\".png\"").append(LINE_FEED);
        writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName)).append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        writer.append(LINE_FEED);
        // The headers are flushed before the PNG bytes are written directly to outputS, so they
        // stay in front of the binary data.
        writer.flush();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 70, bos);

        byte[] bitmapdata = bos.toByteArray();
        InputStream inputStream = new ByteArrayInputStream(bitmapdata);

        int bytesRead = -1;
        // As in addImage_M, the whole PNG is copied in one read, because the array is exactly the
        // data's length.
        while ((bytesRead = inputStream.read(bitmapdata)) != -1) {
            outputS.write(bitmapdata, 0, bytesRead);
        }
        outputS.flush();
        inputStream.close();
        // The closing CRLF goes through the writer, after the raw image bytes, so the next
        // delimiter starts on its own line.
        writer.append(LINE_FEED);
        writer.flush();
    }

    /**
     * Writes a PDF part whose field name is pdfdata and whose filename header is ".pdf". The bytes
     * come from a file of the same name as uploadFile in the app's external files directory. Read
     * errors are printed and not thrown, so the request goes on with whatever was written.
     */
    public void addpdf(String pdfdata,File uploadFile,PrintWriter writer, String boundary, OutputStream outputS) throws IOException {
        String fileName = "file.pdf";
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + pdfdata + "\"; filename=\".pdf\"").append(LINE_FEED);
        writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName)).append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.flush();

        FileInputStream inputStream = null;

        // the file is read from the app's external files directory, by name only
        String root = "";
        // Without a MainActivity.self instance the root stays empty, and the part is sent with its
        // headers but no content.
        if (MainActivity.self != null) {
            root = MainActivity.self.getExternalFilesDir(null).toString();
        } else {
            root = "";
        }

        if (root != null && !root.equals("")) {
            File myDir = new File(root);
            // Only the name of uploadFile is used; its own directory is ignored.
            File file = new File(myDir, uploadFile.getName());
            // The buffer is sized to the whole file, so one read normally copies it all. A missing
            // file has length 0 and is skipped by the exists check.
            byte[] myBytes = new byte[(int) file.length()];

            if (file.exists()) {
                try {
                    inputStream = new FileInputStream(file);

                    int bytesRead = -1;
                    // The loop stops on 0 as well as -1, so a zero-length buffer cannot loop
                    // forever.
                    while ((bytesRead = inputStream.read(myBytes)) > 0) {
                        outputS.write(myBytes, 0, bytesRead);
                    }

                } catch (FileNotFoundException e) {
                    // The file can vanish between the exists check and the open; that case is only
                    // printed.
                    System.out.println("File Not Found.");
                    e.printStackTrace();
                } catch (IOException e1) {
                    System.out.println("Error Reading The File.");
                    e1.printStackTrace();
                }
            }
        }

        // No CRLF is written after the PDF bytes; the CRLF that finish writes first ends this
        // part.
        if (outputS != null)
            outputS.flush();
        if (inputStream != null)
            inputStream.close();
    }

    /**
     * Writes "name: value" and CRLF into the request body through the writer, not onto the
     * connection, so it lands in front of the first delimiter.
     */
    public void addHeaderField(String name, String value, PrintWriter writer) {
        writer.append(name + ": " + value).append(LINE_FEED);
        writer.flush();
    }

    /**
     * Ends the body and returns the reply text for status 200. Any other status throws
     * IOException, and the connection is disconnected either way.
     */
    public String finish(PrintWriter writer, String boundary, HttpURLConnection connection) throws IOException {
        // The leading CRLF ends a part that has no trailing line break, such as the one from
        // addpdf, before the closing delimiter.
        writer.append(LINE_FEED).flush();
        writer.append("--" + boundary + "--").append(LINE_FEED);
        // Closing the writer also closes the connection's output stream, so the request is
        // complete before getResponseCode.
        writer.close();

        try {
            // checks server's status code first
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                // reads server's response
                char[] buf = new char[4096];
                // The reply is decoded with the platform default charset and gathered in 4096-char
                // chunks.
                InputStreamReader responseReaderO = new InputStreamReader(connection.getInputStream());
                StringWriter sOut = new StringWriter();

                try {
                    for (; ; ) {
                        int rsz = responseReaderO.read(buf);
                        if (-1 == rsz)
                            break;

                        sOut.write(buf, 0, rsz);
                    }
                } finally {
                    responseReaderO.close();
                }

                String str_resp = sOut.toString();

                return str_resp;
            } else {
                throw new IOException("Server returned non-OK status: " + status);
            }
        } finally {
            // The finally disconnects after both a success and a thrown status.
            connection.disconnect();
        }
    }


    /**
     * Sends the data part and up to two PNG images, each under its own field name, and skips
     * whichever bitmap is null. On failure the stored request is the plain command, with no
     * exception text.
     */
    public void postMethod_Digital(final String CON_STR, final String cmd, final JSONObject jobj, final String strName, final Bitmap imageb, final String strNameb, final Bitmap imageb_init, final String ID){
        try {
            String boundary = "===" + System.currentTimeMillis() + "===";
            URL url = new URL(CON_STR + cmd);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            OutputStream outputS = connection.getOutputStream();
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputS, "UTF-8"), true);

            JSONObject data = new JSONObject();
            data.put("imei", "AND:" + new AppDelegate().function.getIMEI());
            data.put("width", (new AppDelegate().function.intWidth));
            data.put("height", (new AppDelegate().function.intHeight));
            data.put("app_version", (new AppDelegate().function.str_AppVersion));
            data.put("os_version", (new AppDelegate().function.str_AndroidOS));

            if(jobj != null) {
                Iterator iter = jobj.keys();
                while(iter.hasNext()){
                    String key = (String)iter.next();
                    try {
                        data.put(key,jobj.get(key));
                    } catch (JSONException e) {
                        // Something went wrong!
                        e.printStackTrace();
                        Log.e("NETWORKREQUEST:", "Data Error : " + e.toString());
                    }
                }

            }

            Log.v("NETWORKREQUEST:", cmd + " : " + data);
            addFormField("data", data.toString(), writer, boundary, "UTF-8");

            // Images are written in a fixed order: imageb under strName, then imageb_init under
            // strNameb.
            if(imageb != null) {
                addImage(strName, imageb, writer, boundary, outputS);
            }

            if(imageb_init != null) {
                addImage(strNameb, imageb_init, writer, boundary, outputS);
            }

            String str_resp = finish(writer, boundary, connection);
            Log.v("NETWORKREQUEST:", cmd + " : " + str_resp);


            vctID.add(ID);
            vctData.add(str_resp);
            vctRequest.add(cmd);
        }catch (Exception e){
            vctID.add(ID);
            vctData.add("ERROR");
            vctRequest.add(cmd);
            Log.e("NETWORKREQUEST:", e.toString());
        }
    }


    /**
     * Single-bitmap form over plain HTTP that always uses the field name "images". A null bitmap
     * sends the data part alone.
     */
    public void postMethod_Image(final String CON_STR, final String cmd, final JSONObject jobj, final Bitmap bits, final String ID){
        try {
            String boundary = "===" + System.currentTimeMillis() + "===";
            URL url = new URL(CON_STR + cmd);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            OutputStream outputS = connection.getOutputStream();
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputS, "UTF-8"), true);

            JSONObject data = new JSONObject();
            data.put("imei", "AND:" + new AppDelegate().function.getIMEI());
            data.put("width", (new AppDelegate().function.intWidth));
            data.put("height", (new AppDelegate().function.intHeight));
            data.put("app_version", (new AppDelegate().function.str_AppVersion));
            data.put("os_version", (new AppDelegate().function.str_AndroidOS));

            if(jobj != null) {
                Iterator iter = jobj.keys();
                while(iter.hasNext()){
                    String key = (String)iter.next();
                    try {
                        data.put(key,jobj.get(key));
                    } catch (JSONException e) {
                        // Something went wrong!
                        e.printStackTrace();
                        Log.e("NETWORKREQUEST:", "Data Error : " + e.toString());
                    }
                }

            }

            Log.v("NETWORKREQUEST:", cmd + " : " + data);
            addFormField("data", data.toString(), writer, boundary, "UTF-8");
            if(bits != null) {
                addImage("images", bits, writer, boundary, outputS);
            }

            String str_resp = finish(writer, boundary, connection);
            Log.v("NETWORKREQUEST:", cmd + " : " + str_resp);

            vctID.add(ID);
            vctData.add(str_resp);
            vctRequest.add(cmd);
        }catch (Exception e){
            vctID.add(ID);
            vctData.add("ERROR");
            vctRequest.add(cmd);
            Log.e("NETWORKREQUEST:", e.toString());
        }
    }

    /**
     * Sends the data part and one PDF part through addpdf. Only the name of pdf is used to find
     * the file, and pdfdata becomes the field name.
     */
    public void postMethod_pdf(final String CON_STR,final String cmd, final JSONObject jobj,final File pdf,final String ID,final String pdfdata){
        try{
          String boundary = "===" + System.currentTimeMillis() + "===";
            URL url = new URL(CON_STR + cmd);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            OutputStream outputS = connection.getOutputStream();
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputS, "UTF-8"), true);
            JSONObject data = new JSONObject();
            // Here the IMEI comes from the str_IMEI field, not from getIMEI().
            data.put("imei", "AND:" + new AppDelegate().function.str_IMEI);
            data.put("width", (new AppDelegate().function.intWidth));
            data.put("height", (new AppDelegate().function.intHeight));
            data.put("app_version", (new AppDelegate().function.str_AppVersion));
            data.put("os_version", (new AppDelegate().function.str_AndroidOS));


            if(jobj != null) {
                Iterator iter = jobj.keys();
                while(iter.hasNext()){
                    String key = (String)iter.next();
                    try {
                        data.put(key,jobj.get(key));
                    } catch (JSONException e) {
                        // Something went wrong!
                        e.printStackTrace();
                        Log.e("NETWORKREQUEST:", "Data Error : " + e.toString());
                    }
                }

            }

            Log.v("NETWORKREQUEST:", cmd + " : " + data);
            addFormField("data", data.toString(), writer, boundary, "UTF-8");
            // With a null pdf, the request carries only the data part.
            if(pdf != null) {
                addpdf(pdfdata, pdf, writer, boundary, outputS);
            }

            String str_resp = finish(writer, boundary, connection);
            Log.v("NETWORKREQUEST:", cmd + " : " + str_resp);

            vctID.add(ID);
            vctData.add(str_resp);
            vctRequest.add(cmd);
        }catch (Exception e){
            vctID.add(ID);
            vctData.add("ERROR");
            vctRequest.add(cmd);
            Log.e("NETWORKREQUEST:", e.toString());
        }
    }

    /**
     * Opens Webview_Activity with pdfName as the title and as the "File" extra. The "LINK" extra
     * is the literal text "pdfName". If no activity is found, a toast is shown and the same intent
     * is started again.
     */
    public void showPdf(final String pdfName,final Activity activity) {
        try {
            Intent intent = new Intent(activity, Webview_Activity.class);
            intent.putExtra("TITLE", pdfName);
            intent.putExtra("LINK", "pdfName");
            intent.putExtra("File", pdfName);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "No Application available to view PDF", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(activity, Webview_Activity.class);
            intent.putExtra("TITLE", pdfName);
            intent.putExtra("LINK", "pdfName");
            intent.putExtra("File", pdfName);
            activity.startActivity(intent);
        }
    }


    /**
     * Sends only the JSON data part and requires an https URL.
     */
    public void postMethod(final String CON_STR, final String cmd, final JSONObject jobj, final String ID){
        try {
            String boundary = "===" + System.currentTimeMillis() + "===";
            URL url = new URL(CON_STR + cmd);
            // The cast means a plain http URL throws ClassCastException, and the catch stores it
            // as "ERROR".
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            OutputStream outputS = connection.getOutputStream();
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputS, "UTF-8"), true);

            JSONObject data = new JSONObject();
            data.put("imei", "AND:" + new AppDelegate().function.str_IMEI);
            data.put("width", (new AppDelegate().function.intWidth));
            data.put("height", (new AppDelegate().function.intHeight));
            data.put("app_version", (new AppDelegate().function.str_AppVersion));
            data.put("os_version", (new AppDelegate().function.str_AndroidOS));


            if(jobj != null) {
                Iterator iter = jobj.keys();
                while(iter.hasNext()){
                    String key = (String)iter.next();
                    try {
                        data.put(key,jobj.get(key));
                    } catch (JSONException e) {
                        // Something went wrong!
                        e.printStackTrace();
                        Log.e("NETWORKREQUEST:", "Data Error : " + e.toString());
                    }
                }

            }

            Log.v("NETWORKREQUEST:", cmd + " : " + data);
            // The User-Agent line is written into the body ahead of the first delimiter, so it is
            // not sent as an HTTP header.
            addHeaderField("User-Agent", "Android", writer);
            addFormField("data", data.toString(), writer, boundary, "UTF-8");

            String str_resp = finish(writer, boundary, connection);
            Log.v("NETWORKREQUEST:", cmd + " : " + str_resp);


            vctID.add(ID);
            vctData.add(str_resp);
            vctRequest.add(cmd);
        }catch (Exception e){
            vctID.add(ID);
            vctData.add("ERROR");
            vctRequest.add(cmd);
            Log.e("NETWORKREQUESTs:", e.toString());
        }
    }

    /**
     * Returns the first stored entry for ID as a two-element vector, reply text and then request
     * text, and removes it. A second call with the same ID returns that ID's next entry, or
     * "NODATA" when none is left.
     */
    public Vector getResponse(String ID){
        for(int i = 0; i < vctID.size(); i++){
            if(vctID.elementAt(i).equals(ID)){
                Vector vct = new Vector();
                vct.add("" + vctData.elementAt(i).toString());
                vct.add("" + vctRequest.elementAt(i).toString());
                // All three vectors drop index i together, keeping the remaining entries aligned.
                vctData.removeElementAt(i);
                vctID.removeElementAt(i);
                vctRequest.removeElementAt(i);

                return vct;
            }
        }
        // The one-element "NODATA" vector means nothing is stored for this ID yet. Callers can
        // tell it from a reply by its size, 1 instead of 2.
        Vector vct = new Vector();
        vct.add("NODATA");
        return vct;
    }
}
