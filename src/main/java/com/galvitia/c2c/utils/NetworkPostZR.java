/*
 * Builds multipart/form-data POST requests over HttpURLConnection, sends them, and keeps each
 * outcome in memory until a caller collects it by an ID. Every post method opens a connection,
 * merges device fields with the caller's JSON into one "data" part, optionally adds image or video
 * parts through the add helpers, ends the body with the closing boundary, and reads the reply only
 * on HTTP 200. Whether it succeeds or fails, each post call records one entry in the parallel
 * vectors vctID, vctData and vctRequest. getResponse later finds that entry by ID, returns it and
 * removes it. The PrintWriter-based variants hand the ending and the reply reading to finish,
 * while the DataOutputStream-based multi-image variants do both inline.
 */
package com.galvitia.c2c.utils;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responses live in instance fields, so the instance that ran a post call must be the one asked
 * for its result through getResponse.
 */
public class NetworkPostZR
{
    /**
     * Multipart framing depends on CRLF: it ends each part header line, the blank line that closes
     * a part's headers, and the content just before each boundary line.
     */
    private static final String LINE_FEED 	= "\r\n";
    /**
     * Alphabet for randomString: 10 digits, 26 upper-case and 26 lower-case letters, 62 symbols in
     * all.
     */
    private static final String AB 			= "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    /**
     * Static, so one SecureRandom instance is shared by every NetworkPostZR and supplies all
     * random token characters.
     */
    private static SecureRandom rnd = new SecureRandom();

    /**
     * Response body for each recorded request, or the literal "ERROR" when the call failed; index
     * i lines up with index i of vctID and vctRequest.
     */
    private Vector vctData = new Vector();
    /**
     * Caller-supplied request IDs used by getResponse for lookup; duplicates are accepted and
     * stored side by side.
     */
    private Vector vctID = new Vector();
    /**
     * Holds the handler string on success, or the handler plus ":-:" plus the exception text on
     * failure.
     */
    private Vector vctRequest = new Vector();

    public NetworkPostZR() {

    }

    /**
     * Joins the current millisecond count as decimal text with five random alphabet characters; at
     * 1000 ms the result is "1000" plus five symbols, nine characters in all, and it grows as the
     * count gains digits.
     */
    public String createNetworkToken() {
        return Long.valueOf(System.currentTimeMillis()).toString() + randomString(5);
    }

    /**
     * Each position draws an index in 0..61 from the shared SecureRandom. A len of 0 gives an
     * empty string, and a negative len throws at the StringBuilder capacity.
     */
    public static String randomString(int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            sb.append(AB.charAt(rnd.nextInt(AB.length())));
        return sb.toString();
    }

    // Adds a text form field to the request body
    public void addFormField(String name, String value, PrintWriter writer, String boundary, String charset) {
        // The part opens with "--" and the boundary on its own line. The value is followed by CRLF
        // so the next boundary starts on a new line, and the flush sends the text to the
        // connection stream at once.
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=" + charset).append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.append(value).append(LINE_FEED);
        writer.flush();
    }

    // Adds file to the server
    public void addFilePart(String fieldName, File uploadFile, PrintWriter writer, String boundary, OutputStream outputStream) throws IOException {
        // Part headers go through writer and the file bytes go straight to outputStream. Both end
        // in the same connection stream, so each switch between them needs a flush to keep the
        // bytes in order.
        String fileName = uploadFile.getName();
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"").append(LINE_FEED);
        writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName)).append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        writer.append(LINE_FEED);
        // PrintWriter autoFlush only fires on println, printf and format, never on append, so this
        // flush is what puts the headers ahead of the raw file bytes.
        writer.flush();

        // The stream is opened outside the try, so a missing file throws before anything needs
        // closing; the finally closes it even when a write fails.
        FileInputStream fileIn 	= new FileInputStream(uploadFile);

        try {
            int bytesRead;
            byte[] buffer = new byte[4096];
            // Copies in chunks of up to 4096 bytes until read returns -1; a 10000-byte file goes
            // out as 4096, 4096 and 1808.
            while ((bytesRead = fileIn.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            outputStream.flush();
        } finally {
            fileIn.close();
        }

        // The CRLF ends the file data so the next boundary line begins on its own line.
        writer.append(LINE_FEED);
        writer.flush();
    }

    // Adds video to the server
    public void addVideo(String fieldName, Uri uploadFile, PrintWriter writer, String boundary, OutputStream outputStream) throws IOException {
        // A null Uri writes nothing at all, so the request carries no video part.
        if (uploadFile == null) return;
        writer.append("--" + boundary).append(LINE_FEED);
        // The filename is fixed to ".mp4" and the type is guessed from a dummy .mp4 name, whatever
        // the source file holds.
        writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\".mp4\"").append(LINE_FEED);
        writer.append("Content-Type: " + URLConnection.guessContentTypeFromName("file.mp4")).append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.flush();

        // The Uri's path component is opened as a filesystem path, so only Uris whose path names a
        // readable local file can be streamed.
        FileInputStream fileInputStream = new FileInputStream(uploadFile.getPath());
        try {
            int bytesAvailable;
            int bufferSize;
            int bytesRead;
            int maxBufferSize = 1024*1024;
            // Chunk size is what available() reports, capped at 1024*1024 = 1048576 bytes; the
            // buffer is allocated once, from this first value.
            bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
            byte[] buffer = new byte[bufferSize];

            // read file and write it into form...
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);

            // The loop stops when a read returns 0 or -1. Once available() reports 0, bufferSize
            // becomes 0 and read(buffer, 0, 0) returns 0; a 2.5 MiB file goes out as 1 MiB, 1 MiB
            // and 0.5 MiB, then the loop stops.
            while (bytesRead > 0)
            {
                outputStream.write(buffer, 0, bytesRead);
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }

            // No CRLF follows the video bytes here; finish writes one before the closing boundary,
            // so this part must be the last before finish.
            outputStream.flush();
        } finally {
            fileInputStream.close();
        }
    }

    // Adds an image file to the server
    public void addImage(String fieldName, Bitmap image, PrintWriter writer, String boundary, OutputStream outputStream) throws IOException {
        // A null bitmap returns before any output, which lets callers pass null to send no image
        // part.
        if (image == null) return;
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\".jpg\"").append(LINE_FEED);
        writer.append("Content-Type: " + URLConnection.guessContentTypeFromName("file.png")).append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.flush();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The whole bitmap is encoded into memory before any byte goes out, so memory use grows
        // with the encoded size.
        image.compress(Bitmap.CompressFormat.PNG, 70, baos);

        int bytesRead;

        // buffer holds the full encoded image, so the single read copies all of it in one pass and
        // the next read returns -1.
        byte[] buffer = baos.toByteArray();
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);

        while ((bytesRead = bais.read(buffer)) != -1)
        {
            outputStream.write(buffer, 0, bytesRead);
        }

        // No trailing CRLF is written; finish supplies it before the closing boundary.
        outputStream.flush();
        bais.close();
    }

    // Adds an image file to the server
    public void addImage(String fieldName, String imgName, Bitmap image, PrintWriter writer, String boundary, OutputStream outputStream) throws IOException {
        // This overload has no null check, so image must be non-null or compress throws. The
        // filename is a dot plus imgName; imgName "jpg" gives ".jpg".
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"." + imgName + "\"").append(LINE_FEED);
        writer.append("Content-Type: " + URLConnection.guessContentTypeFromName("file.png")).append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.flush();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 70, baos);

        int bytesRead;

        byte[] buffer = baos.toByteArray();
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);

        while ((bytesRead = bais.read(buffer)) != -1)
        {
            outputStream.write(buffer, 0, bytesRead);

        }

        outputStream.flush();
        bais.close();
    }

    // Adds the images to the server (Is used when multiple images need to be sent at once)
    public void addImage_Multiple(String fieldName, Bitmap image, DataOutputStream dos, String boundary) throws IOException {

        // Writes go straight to the DataOutputStream with no writer in between, so headers and
        // bytes stay in order without extra flushes.
        int bytesRead;
        byte[] buffer;
        // writeBytes keeps only the low eight bits of each char, so field names and boundaries
        // must be ASCII to arrive intact.
        dos.writeBytes("--" + boundary + LINE_FEED);
        dos.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\".jpg\"" + LINE_FEED);
        dos.writeBytes("Content-Type: " + URLConnection.guessContentTypeFromName("file.png") + LINE_FEED);
        dos.writeBytes("Content-Transfer-Encoding: binary" + LINE_FEED);
        dos.writeBytes(LINE_FEED);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // A null bitmap throws here; the calling post method catches it and records an ERROR entry
        // for the whole request.
        image.compress(Bitmap.CompressFormat.PNG, 70, baos);

        buffer = baos.toByteArray();
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);

        // Read image data and send to server
        while ((bytesRead = bais.read(buffer)) != -1) {
            dos.write(buffer, 0, bytesRead);
        }

        baos.close();

        // The CRLF ends this part, so the next "--boundary" line, for another image or the closing
        // one, starts on a new line.
        dos.writeBytes(LINE_FEED);

    }

    // Adds the images to the server (Is used when multiple images need to be sent at once)
    public void addImage_Multiple(String fieldName, String imgName, Bitmap image, DataOutputStream dos, String boundary) throws IOException {

        int bytesRead;
        byte[] buffer;
        dos.writeBytes("--" + boundary + LINE_FEED);
        // Framing matches the other overload except for the filename, a dot plus imgName; "photo1"
        // gives ".photo1".
        dos.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"." + imgName + "\"" + LINE_FEED);
        dos.writeBytes("Content-Type: " + URLConnection.guessContentTypeFromName("file.png") + LINE_FEED);
        dos.writeBytes("Content-Transfer-Encoding: binary" + LINE_FEED);
        dos.writeBytes(LINE_FEED);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 70, baos);

        buffer = baos.toByteArray();
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);

        // Read image data and send to server
        while ((bytesRead = bais.read(buffer)) != -1) {
            dos.write(buffer, 0, bytesRead);
        }

        baos.close();

        dos.writeBytes(LINE_FEED);
    }

    // Writes a "name: value" header line to the request body
    public void addHeaderField(String name, String value, PrintWriter writer) {
        // The line goes into the body stream, not the HTTP request headers, and no boundary
        // surrounds it, so its place in the body depends on call order.
        writer.append(name + ": " + value).append(LINE_FEED);
        writer.flush();
    }

    // Finish the HTTP body request
    public String finish(PrintWriter writer, String boundary, HttpURLConnection httpConn) throws IOException {
        String response;
        // This CRLF ends the last part's content, which the image and video helpers leave open.
        // "--boundary--" then marks the end of the body.
        writer.append(LINE_FEED).flush();
        writer.append("--" + boundary + "--").append(LINE_FEED);
        // Closing the writer also closes the connection's output stream, which must happen before
        // the status is read, so finish has to be the last write for a request.
        writer.close();
        // checks server's status code first
        int status = httpConn.getResponseCode();
        if (status == HttpURLConnection.HTTP_OK) {
            int b;
            // buffer for storing the response
            char[] buffer = new char[4096];

            // create a new input stream and read bytes from the stream
            InputStreamReader in = new InputStreamReader(httpConn.getInputStream());
            // The reply is decoded with InputStreamReader's default charset and collected in
            // chunks of up to 4096 chars into one String.
            StringWriter sw = new StringWriter();
            // read bytes from the stream
            while (-1 != (b = in.read(buffer))) {
                sw.write(buffer, 0, b);
            }
            response = sw.toString();
            in.close();
        } else {
            // Any status other than 200, including other 2xx codes, becomes an exception, and the
            // post methods catch it and store an ERROR entry.
            httpConn.disconnect();
            throw new IOException("Server returned non-OK status: " + status);
        }
        httpConn.disconnect();
        return response;
    }

    // Handles the sending of images when more than one image is needed to be sent to the server
    public void postMethod_Image(final String sServer,final String sHandler, final JSONObject datas, final Bitmap[] image, final String[] sFieldName, final String sID)
    {
        try
        {
            String charset = "UTF-8"; // Allows to read Special Characters (eg. Arabic text,Kanji)
            // The boundary is built from the current millis, so 12345 gives "===12345===". It must
            // not appear inside any part's content.
            String boundary = "===" + System.currentTimeMillis() + "==="; // Creates unique boundary scope for the request

            HttpURLConnection httpConn;
            // Server and handler are joined with no separator, so sServer must already end where
            // sHandler begins.
            URL url = new URL(sServer + "" + sHandler);

            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setUseCaches(false); // Disallow the request to use a cached version (Forced new request)
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);
            httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            // Initialize the data writer (Allows to upload data to the server)
            DataOutputStream dos = new DataOutputStream(httpConn.getOutputStream());

            // Device fields are put first and caller keys are copied after them, so a caller key
            // with the same name, such as "width", replaces the device value.
            JSONObject data_json = new JSONObject();
            data_json.put("imei", "AND:" + Function.str_IMEI);	// Set the IMEI (Device ID)
            data_json.put("width", Function.intWidth);	// Set the Width
            data_json.put("height", Function.intHeight);	// Set the Height
            data_json.put("app_version", Function.str_AppVersion);	// Set the App Version
            data_json.put("os_version", Function.str_AndroidOS);	// Set the Android OS

            // A null datas sends only the five device fields.
            if(datas != null)
            {
                Iterator<String> keys = datas.keys();

                while(keys.hasNext())
                {
                    // loop to get the dynamic key
                    String key = keys.next();

                    // get the value of the dynamic key
                    try
                    {
                        // A key whose value cannot be fetched is skipped, and logged when
                        // Function.DEBUG is set; the remaining keys are still copied.
                        data_json.put(key,datas.get(key));
                    }
                    catch (JSONException e)
                    {
                        if (Function.DEBUG)
                        {
                            Log.e("NETWORKREQUEST:", e.toString());
                        }
                    }
                }
            }

            if (Function.DEBUG)
            {
                Log.d("NETWORKREQUEST:", sServer + "" + sHandler + " : " + data_json);
            }

            dos.writeBytes("--" + boundary + LINE_FEED);
            dos.writeBytes("Content-Disposition: form-data; name=\"data\"" + LINE_FEED);
            dos.writeBytes("Content-Type: text/plain; charset=" + charset + LINE_FEED);
            dos.writeBytes(LINE_FEED);
            // The JSON goes through write with UTF-8 bytes rather than writeBytes, so non-ASCII
            // text keeps its high bits.
            dos.write((data_json.toString() + LINE_FEED).getBytes(charset));

            // Images are sent only when both arrays exist and have equal length. Otherwise only
            // the data part goes out, and a 200 reply still counts as success.
            if (image!=null && sFieldName != null && image.length==sFieldName.length) {
                for (int i=0;i<image.length;i++){
                    addImage_Multiple(sFieldName[i], image[i], dos, boundary);
                }
            }
            // The closing delimiter ends the body; the previous part already ended with CRLF.
            dos.writeBytes("--" + boundary + "--" + LINE_FEED);

            dos.flush();
            // Closing dos closes the connection's output stream, which completes the request body
            // before the status is read.
            dos.close();

            // checks server's status code first
            int status = httpConn.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK)
            {
                int b;
                //buffer for storing the response
                char[] buffer = new char[4096];

                // create a new input stream and read bytes from the stream
                InputStreamReader in = new InputStreamReader(httpConn.getInputStream());
                StringWriter sw = new StringWriter();

                // read bytes from the stream
                while( (b = in.read(buffer)) != -1)
                {
                    sw.write(buffer, 0, b);
                }

                in.close();
                httpConn.disconnect();

                if (Function.DEBUG)
                {
                    Log.d("NETWORKREQUEST:", sServer + "" + sHandler + " : " + data_json);
                }

                // The entry is stored only after the whole reply has been read, so getResponse
                // finds either nothing or the complete body for this ID.
                vctID.add(sID);
                vctData.add(sw.toString());
                vctRequest.add(sHandler);
            }
            else
            {
                httpConn.disconnect();
                // The throw goes to the catch below, which records it like any other exception.
                throw new IOException("Server returned non-OK status: " + status);
            }

        }
        catch (Exception e)
        {
            // Every exception, from URL parsing to reading the reply, becomes one entry. For
            // handler "h" and status 500, the request text reads "h:-:java.io.IOException: Server
            // returned non-OK status: 500".
            vctID.add(sID);
            vctData.add("ERROR");
            vctRequest.add(sHandler + ":-:" + e.toString());

            if(Function.DEBUG)
            {
                Log.e("NETWORKREQUEST:", e.toString());
            }
        }
    }

    // Handles the sending of images when more than one image is needed to be sent to the server
    public void postMethod_Image(final String sServer,final String sHandler, final JSONObject datas, final Bitmap[] image, final String[] sFieldName,  final String[] imgName, final String sID) {
        try {
            String charset = "UTF-8";
            String boundary = "===" + System.currentTimeMillis() + "===";

            HttpURLConnection httpConn;
            URL url = new URL(sServer + "" + sHandler);

            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setUseCaches(false);
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);
            httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            DataOutputStream dos = new DataOutputStream(httpConn.getOutputStream());

            JSONObject data_json = new JSONObject();
            data_json.put("imei", "AND:" + Function.str_IMEI);
            data_json.put("width", Function.intWidth);
            data_json.put("height", Function.intHeight);
            data_json.put("app_version", Function.str_AppVersion);
            data_json.put("os_version", Function.str_AndroidOS);

            if (datas != null) {
                Iterator<String> keys = datas.keys();

                while (keys.hasNext()) {
                    // loop to get the dynamic key
                    String key = keys.next();

                    // get the value of the dynamic key
                    try {
                        data_json.put(key, datas.get(key));
                    } catch (JSONException e) {
                        if (Function.DEBUG) {
                            Log.e("NETWORKREQUEST:", e.toString());
                        }
                    }
                }
            }

            if (Function.DEBUG) {
                Log.d("NETWORKREQUEST:", sServer + "" + sHandler + " : " + data_json);
            }

            dos.writeBytes("--" + boundary + LINE_FEED);
            dos.writeBytes("Content-Disposition: form-data; name=\"data\"" + LINE_FEED);
            dos.writeBytes("Content-Type: text/plain; charset=" + charset + LINE_FEED);
            dos.writeBytes(LINE_FEED);
            dos.write((data_json.toString() + LINE_FEED).getBytes(charset));

            // imgName is not length-checked. It needs at least image.length entries, or indexing
            // throws and the catch records ERROR.
            if (image != null && sFieldName != null && image.length == sFieldName.length) {
                for (int i = 0; i < image.length; i++) {
                    addImage_Multiple(sFieldName[i], imgName[i], image[i], dos, boundary);
                }
            }
            dos.writeBytes("--" + boundary + "--" + LINE_FEED);

            dos.flush();
            dos.close();

            // checks server's status code first
            int status = httpConn.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                int b;
                //buffer for storing the response
                char[] buffer = new char[4096];

                // create a new input stream and read bytes from the stream
                InputStreamReader in = new InputStreamReader(httpConn.getInputStream());
                StringWriter sw = new StringWriter();

                // read bytes from the stream
                while ((b = in.read(buffer)) != -1) {
                    sw.write(buffer, 0, b);
                }

                in.close();
                httpConn.disconnect();

                if (Function.DEBUG) {
                    Log.d("NETWORKREQUEST:", sServer + "" + sHandler + " : " + data_json);
                }

                // Recording is the same as in the other post methods, and only after a full 200
                // reply.
                vctID.add(sID);
                vctData.add(sw.toString());
                vctRequest.add(sHandler);

            } else {
                httpConn.disconnect();
                throw new IOException("Server returned non-OK status: " + status);
            }

        } catch (Exception e) {
            vctID.add(sID);
            vctData.add("ERROR");
            vctRequest.add(sHandler + ":-:" + e.toString());

            if (Function.DEBUG) {
                Log.e("NETWORKREQUEST:", e.toString());
            }
        }
    }

    // Handles the upload of an image to the server
    public void postMethod_Image(final String sServer,final String sHandler, final JSONObject datas, final Bitmap image,  final String sFieldName, final String sID)
    {
        try
        {
            String boundary = "===" + System.currentTimeMillis() + "===";
            HttpURLConnection httpConn;
            URL url = new URL(sServer + "" + sHandler);

            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setUseCaches(false);
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);
            httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            OutputStream outputStream = httpConn.getOutputStream();
            // autoFlush true covers only println, printf and format; the add helpers flush after
            // their appends themselves.
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"),true);

            JSONObject data_json = new JSONObject();

            data_json.put("imei", "AND:" + Function.str_IMEI);
            data_json.put("width", Function.intWidth);
            data_json.put("height", Function.intHeight);
            data_json.put("app_version", Function.str_AppVersion);
            data_json.put("os_version", Function.str_AndroidOS);

            if(datas != null)
            {
                Iterator<String> keys = datas.keys();

                while( keys.hasNext() )
                {
                    // Loop to get the dynamic key
                    String key = keys.next();

                    try
                    {
                        data_json.put(key,datas.get(key));
                    }
                    catch (JSONException e)
                    {
                        if(Function.DEBUG)
                        {
                            Log.e("NETWORKREQUEST:", "Data Error : " + e.toString());
                        }
                    }
                }
            }

            if(Function.DEBUG)
            {
                Log.d("NETWORKREQUEST:", sServer + "" + sHandler + " : " + data_json);
            }

            // The data part must come first; any image bytes follow on outputStream, the same
            // stream the writer wraps.
            this.addFormField("data", data_json.toString(), writer, boundary, "UTF-8");

            // Both branches call addImage. With null it returns at once, so no image part is
            // written and only the data part is sent.
            if(image != null)
            {
                this.addImage(sFieldName, image, writer, boundary, outputStream);
            }
            else
            {
                this.addImage(sFieldName, null, writer, boundary, outputStream);
            }

            // finish ends the body and returns the reply text; a non-200 status throws into the
            // catch below.
            String response = this.finish( writer, boundary, httpConn);

            if(Function.DEBUG)
            {
                Log.d("NETWORKREQUEST:", sServer + "" + sHandler + " : " + data_json);
            }

            vctID.add(sID);
            vctData.add(response);
            vctRequest.add(sHandler);
        }
        catch (Exception e)
        {
            vctID.add(sID);
            vctData.add("ERROR");
            vctRequest.add(sHandler + ":-:" + e.toString());

            if (Function.DEBUG)
            {
                Log.e("NETWORKREQUEST:", e.toString());
            }
        }
    }

    // Handles the upload of an image to the server
    public void postMethod_Image(final String sServer,final String sHandler, final JSONObject datas, final Bitmap image,  final String sFieldName, final String imgName, final String sID) {
        try {
            String boundary = "===" + System.currentTimeMillis() + "===";
            HttpURLConnection httpConn;
            URL url = new URL(sServer + "" + sHandler);

            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setUseCaches(false);
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);
            httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            OutputStream outputStream = httpConn.getOutputStream();
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"), true);

            JSONObject data_json = new JSONObject();

            data_json.put("imei", "AND:" + Function.str_IMEI);
            data_json.put("width", Function.intWidth);
            data_json.put("height", Function.intHeight);
            data_json.put("app_version", Function.str_AppVersion);
            data_json.put("os_version", Function.str_AndroidOS);

            if (datas != null) {
                Iterator<String> keys = datas.keys();

                while (keys.hasNext()) {
                    // Loop to get the dynamic key
                    String key = keys.next();

                    try {
                        data_json.put(key, datas.get(key));
                    } catch (JSONException e) {
                        if (Function.DEBUG) {
                            Log.e("NETWORKREQUEST:", "Data Error : " + e.toString());
                        }
                    }
                }
            }

            if (Function.DEBUG) {
                Log.d("NETWORKREQUEST:", sServer + "" + sHandler + " : " + data_json);
            }

            this.addFormField("data", data_json.toString(), writer, boundary, "UTF-8");

            // A non-null image uses the overload that takes a name. A null image falls back to the
            // unnamed overload, which writes nothing, so imgName then goes unused.
            if (image != null) {
                this.addImage(sFieldName, imgName, image, writer, boundary, outputStream);
            } else {
                this.addImage(sFieldName, null, writer, boundary, outputStream);
            }

            String response = this.finish(writer, boundary, httpConn);

            if (Function.DEBUG) {
                Log.d("NETWORKREQUEST:", sServer + "" + sHandler + " : " + data_json);
            }

            vctID.add(sID);
            vctData.add(response);
            vctRequest.add(sHandler);
        } catch (Exception e) {
            vctID.add(sID);
            vctData.add("ERROR");
            vctRequest.add(sHandler + ":-:" + e.toString());

            if (Function.DEBUG) {
                Log.e("NETWORKREQUEST:", e.toString());
            }
        }
    }

    // Handles the upload of a video to the server
    public void postMethod_Video(final String sServer,final String sHandler, final JSONObject datas, final Uri image, final String sFieldName, final String sID)
    {
        try
        {
            String boundary = "===" + System.currentTimeMillis() + "===";
            HttpURLConnection httpConn;
            URL url = new URL(sServer + "" + sHandler);

            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setUseCaches(false);
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);
            httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            OutputStream outputStream = httpConn.getOutputStream();
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"),true);

            JSONObject data_json = new JSONObject();

            data_json.put("imei", "AND:" + Function.str_IMEI);
            data_json.put("width", Function.intWidth);
            data_json.put("height", Function.intHeight);
            data_json.put("app_version", Function.str_AppVersion);
            data_json.put("os_version", Function.str_AndroidOS);

            if(datas != null)
            {
                Iterator<String> keys = datas.keys();

                while( keys.hasNext() )
                {
                    // Loop to get the dynamic key
                    String key = keys.next();

                    try
                    {
                        data_json.put(key,datas.get(key));
                    }
                    catch (JSONException e)
                    {
                        if(Function.DEBUG)
                        {
                            Log.e("NETWORKREQUEST:", "Data Error : " + e.toString());
                        }
                    }
                }
            }

            if(Function.DEBUG)
            {
                Log.d("NETWORKREQUEST:", sServer + "" + sHandler + " : " + data_json);
            }

            this.addFormField("data", data_json.toString(), writer, boundary, "UTF-8");

            // With a null Uri, addVideo returns at once and the body holds only the data part.
            if(image != null)
            {
                this.addVideo(sFieldName, image, writer, boundary, outputStream);
            }
            else
            {
                this.addVideo(sFieldName, null, writer, boundary, outputStream);
            }

            // The video part is the last one written, and finish's leading CRLF closes it before
            // the final boundary.
            String response = this.finish( writer, boundary, httpConn);

            if(Function.DEBUG)
            {
                Log.d("NETWORKREQUEST:", sServer + "" + sHandler + " : " + data_json);
            }

            vctID.add(sID);
            vctData.add(response);
            vctRequest.add(sHandler);
        }
        catch (Exception e)
        {
            vctID.add(sID);
            vctData.add("ERROR");
            vctRequest.add(sHandler + ":-:" + e.toString());

            if (Function.DEBUG)
            {
                Log.e("NETWORKREQUEST:", e.toString());
            }
        }
    }

    // Handles the upload of an image to the server
    public void postMethod_Image(final String sServer,final String sHandler, final JSONObject datas, final Bitmap image, final String sID)
    {
        try
        {
            String boundary = "===" + System.currentTimeMillis() + "===";
            HttpURLConnection httpConn;
            URL url = new URL(sServer + "" + sHandler);

            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setUseCaches(false);
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);
            httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            OutputStream outputStream = httpConn.getOutputStream();
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"),true);

            JSONObject data_json = new JSONObject();

            data_json.put("imei", "AND:" + Function.str_IMEI);
            data_json.put("width", Function.intWidth);
            data_json.put("height", Function.intHeight);
            data_json.put("app_version", Function.str_AppVersion);
            data_json.put("os_version", Function.str_AndroidOS);

            if(datas != null)
            {
                Iterator<String> keys = datas.keys();

                while( keys.hasNext() )
                {
                    // Loop to get the dynamic key
                    String key = keys.next();

                    try
                    {
                        data_json.put(key,datas.get(key));
                    }
                    catch (JSONException e)
                    {
                        if(Function.DEBUG)
                        {
                            Log.e("NETWORKREQUEST:", "Data Error : " + e.toString());
                        }
                    }
                }
            }

            if(Function.DEBUG)
            {
                Log.d("NETWORKREQUEST:", sServer + "" + sHandler + " : " + data_json);
            }

            this.addFormField("data", data_json.toString(), writer, boundary, "UTF-8");

            if(image != null)
            {
                // The field name is fixed to "images" here; with a null bitmap the block is
                // skipped and only the data part is sent.
                this.addImage("images", image, writer, boundary, outputStream);
            }

            String response = this.finish( writer, boundary, httpConn);

            if(Function.DEBUG)
            {
                Log.d("NETWORKREQUEST:", sServer + "" + sHandler + " : " + data_json);
            }

            vctID.add(sID);
            vctData.add(response);
            vctRequest.add(sHandler);
        }
        catch (Exception e)
        {
            vctID.add(sID);
            vctData.add("ERROR");
            vctRequest.add(sHandler + ":-:" + e.toString());

            if (Function.DEBUG)
            {
                Log.e("NETWORKREQUEST:", e.toString());
            }
        }
    }

    // Handles the sending of data to the server
    public void postMethod(final String sServer,final String sHandler, final JSONObject datas, final String sID)
    {
        try
        {
            String boundary = "===" + System.currentTimeMillis() + "===";
            HttpURLConnection httpConn;
            URL url = new URL(sServer + "" + sHandler);

            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setUseCaches(false);
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);
            httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            OutputStream outputStream = httpConn.getOutputStream();
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"),true);

            JSONObject data_json = new JSONObject();

            data_json.put("imei", "AND:" + Function.str_IMEI);
            data_json.put("width", Function.intWidth);
            data_json.put("height", Function.intHeight);
            data_json.put("app_version", Function.str_AppVersion);
            data_json.put("os_version", Function.str_AndroidOS);

            if(datas != null)
            {
                Iterator<String> keys = datas.keys();

                while( keys.hasNext() )
                {
                    // Loop to get the dynamic key
                    String key = keys.next();

                    try
                    {
                        data_json.put(key,datas.get(key));
                    }
                    catch (JSONException e)
                    {
                        if(Function.DEBUG)
                        {
                            Log.e("NETWORKREQUEST:", "Data Error : " + e.toString());
                        }
                    }
                }
            }

            if(Function.DEBUG)
            {
                Log.e("NETWORKREQUEST:", sHandler + " : " + data_json);
            }

            // This line goes into the body ahead of the first boundary, the multipart preamble,
            // rather than into the HTTP request headers set through setRequestProperty.
            this.addHeaderField("User-Agent", "Android", writer);
            // The merged JSON, as a text field named "data", is the only part of this request.
            this.addFormField("data", data_json.toString(), writer, boundary, "UTF-8");

            String response = this.finish( writer, boundary, httpConn);

            if(Function.DEBUG)
            {
                Log.d("NETWORKREQUEST:", sServer + "" + sHandler + " : " + data_json);
            }

            // Exactly one entry per call, here holding the reply body and the plain handler name.
            vctID.add(sID);
            vctData.add(response);
            vctRequest.add(sHandler);
        }
        catch (Exception e)
        {
            vctID.add(sID);
            vctData.add("ERROR");
            vctRequest.add(sHandler + ":-:" + e.toString());

            if (Function.DEBUG)
            {
                Log.e("NETWORKREQUEST:", e.toString());
            }
        }
    }

    // Returns and removes the stored response for the given request ID
    public Vector getResponse(String sID)
    {
        // The scan runs from the front, so with duplicate IDs the oldest entry is returned and
        // later ones wait for later calls.
        for(int i = 0; i < vctID.size(); i++)
        {
            if(vctID.elementAt(i).equals(sID))
            {
                // The result holds two strings: index 0 is the body or "ERROR", index 1 is the
                // handler or the handler with ":-:" and the error text.
                Vector vctTemp = new Vector();
                vctTemp.add("" + vctData.elementAt(i).toString());
                vctTemp.add("" + vctRequest.elementAt(i).toString());

                // Index i is removed from all three vectors together to keep them aligned, so each
                // response can be fetched only once.
                vctData.removeElementAt(i);
                vctID.removeElementAt(i);
                vctRequest.removeElementAt(i);

                return vctTemp;
            }
        }

        // With no match the result is a one-element vector holding "NODATA", which callers can
        // tell apart by size or by first element.
        Vector vctTemp = new Vector();
        vctTemp.add("NODATA");

        return vctTemp;
    }
}
