/*
 * Part of the local stand-in for the app's backend server (the real server cannot be had; see
 * BackendServer). One request as the handlers see it: the JSON of the "data" part, the file
 * parts, which API it came in on (/api/ or /admin_api/), and, for calls that need a session,
 * the user behind its api_token.
 */
package backend;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class Call {

    /** The htAppInfo key of the handler (e.g. "MASTER_LOGIN"). */
    public final String key;
    /** True for requests to /admin_api/. */
    public final boolean adminApi;
    /** The "data" JSON (device fields + the caller's fields). */
    public final JSONObject data;
    /** File parts by field name. */
    public final Map<String, List<Multipart.Part>> files;
    public final Store store;
    /** Set by the server for calls that need a session. */
    JSONObject user;
    String token;

    Call(String key, boolean adminApi, JSONObject data, Map<String, List<Multipart.Part>> files, Store store) {
        this.key = key;
        this.adminApi = adminApi;
        this.data = data;
        this.files = files;
        this.store = store;
    }

    /** The logged-in user (null for calls that need no session). */
    public JSONObject user() {
        return user;
    }

    public String token() {
        return token;
    }

    /** A field of data as text; "" when absent or null. Not trimmed. */
    public String str(String name) {
        if (!data.has(name) || data.isNull(name)) {
            return "";
        }
        return data.optString(name, "");
    }

    /** A field of data as trimmed text; answers failed(message) when it is empty. */
    public String required(String name, String message) {
        String value = str(name).trim();
        if (value.isEmpty()) {
            throw new Reply.Failure(message);
        }
        return value;
    }

    /** An integer field, or fallback when absent or not a number. */
    public int integer(String name, int fallback) {
        try {
            return Integer.parseInt(str(name).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The first file part with that field name, or null. */
    public Multipart.Part file(String name) {
        List<Multipart.Part> list = files.get(name);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    /** All file parts with that field name. */
    public List<Multipart.Part> fileList(String name) {
        List<Multipart.Part> list = files.get(name);
        return list == null ? Collections.<Multipart.Part>emptyList() : new ArrayList<>(list);
    }
}
