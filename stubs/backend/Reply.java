/*
 * Part of the local stand-in for the app's backend server (the real server cannot be had; see
 * BackendServer). Builds the reply envelope the app reads:
 *   {"AppData":{"status":"success"|"failed", "error_code":..., "message":[...],
 *               "last_app_update_version":..., "last_critical_app_update_version":...},
 *    "Data": ...}
 * "Data" is always present (the screens return early without it), also in failures.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public final class Reply {

    private final String status;
    private final JSONArray messages = new JSONArray();
    private String errorCode;
    private Object data;
    /** A file answered as it is (e.g. a PDF download) instead of the envelope; null otherwise. */
    byte[] fileBytes;
    String fileType;

    private Reply(String status, Object data) {
        this.status = status;
        this.data = data;
    }

    /** status "success" with the given Data (JSONObject or JSONArray). */
    public static Reply success(Object data) {
        return new Reply("success", data == null ? new JSONArray() : data);
    }

    /** status "failed" with message [text], Data []. */
    public static Reply failed(String text) {
        return new Reply("failed", new JSONArray()).message(text);
    }

    /** A file download: the bytes are answered with that content type, no envelope. */
    public static Reply file(byte[] bytes, String contentType) {
        Reply r = new Reply("success", null);
        r.fileBytes = bytes;
        r.fileType = contentType;
        return r;
    }

    /** The reply for a missing, unknown or dropped api_token. */
    public static Reply invalidToken() {
        return failed("Invalid_Token").errorCode("401");
    }

    public Reply message(String text) {
        messages.put(text);
        return this;
    }

    public Reply errorCode(String code) {
        this.errorCode = code;
        return this;
    }

    public String status() {
        return status;
    }

    /** appInfo: the seed's "app" object (update versions etc.), copied into every AppData. */
    JSONObject toJson(JSONObject appInfo) throws JSONException {
        JSONObject appData = new JSONObject();
        appData.put("status", status);
        if (errorCode != null) {
            appData.put("error_code", errorCode);
        }
        if (messages.length() > 0 || !"success".equals(status)) {
            appData.put("message", messages);
        }
        if (appInfo != null) {
            for (Iterator<String> it = appInfo.keys(); it.hasNext(); ) {
                String key = it.next();
                if (!appData.has(key)) {
                    appData.put(key, appInfo.get(key));
                }
            }
        }
        JSONObject root = new JSONObject();
        root.put("AppData", appData);
        root.put("Data", data == null ? new JSONArray() : data);
        return root;
    }

    /** Thrown by handlers to answer with a failure reply (validation errors and the like). */
    public static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final transient Reply reply;

        public Failure(String message) {
            this(failed(message));
        }

        public Failure(Reply reply) {
            super(reply.messages.optString(0, reply.status));
            this.reply = reply;
        }
    }
}
