/*
 * Part of the local stand-in for the app's backend server (the real server cannot be had; see
 * BackendServer). The server's database, kept in memory: the seed file (seed.json) parsed into
 * named tables (JSON arrays of records) and objects, plus the login sessions and the uploaded
 * files. Handlers read and change it; tests may inspect it through BackendServer.state().
 * Every method locks the store; the server also holds the lock for the whole of a request.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Store {

    private static final String TOKEN_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    private final JSONObject root;
    private final String baseUrl;
    private final Map<String, String> sessions = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int uploadSeq;

    /** A file received in a request (image or document part). */
    public static final class Upload {
        public final String id;
        public final String filename;
        public final String contentType;
        public final byte[] bytes;

        Upload(String id, String filename, String contentType, byte[] bytes) {
            this.id = id;
            this.filename = filename;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private Store(JSONObject root, String baseUrl) {
        this.root = root;
        this.baseUrl = baseUrl;
    }

    /** Reads the seed; every "{base}" in it becomes baseUrl (e.g. http://127.0.0.1:18080). */
    static Store load(File seed, String baseUrl) throws IOException, JSONException {
        String text = new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8);
        return new Store(new JSONObject(text.replace("{base}", baseUrl)), baseUrl);
    }

    public String baseUrl() {
        return baseUrl;
    }

    // ------------------------------------------------------------------ tables

    /** The records of a table (created empty when the seed has none). Changes are kept. */
    public synchronized JSONArray table(String name) {
        JSONArray table = root.optJSONArray(name);
        if (table == null) {
            table = new JSONArray();
            put(root, name, table);
        }
        return table;
    }

    /** A settings object of the seed (created empty when absent). */
    public synchronized JSONObject object(String name) {
        JSONObject obj = root.optJSONObject(name);
        if (obj == null) {
            obj = new JSONObject();
            put(root, name, obj);
        }
        return obj;
    }

    /** The first record of table whose field (as text) equals value, or null. */
    public synchronized JSONObject find(String table, String field, String value) {
        if (value == null) {
            return null;
        }
        JSONArray rows = table(table);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && value.equals(row.optString(field, null))) {
                return row;
            }
        }
        return null;
    }

    /** All records of table whose field (as text) equals value. */
    public synchronized List<JSONObject> findAll(String table, String field, String value) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray rows = table(table);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && value != null && value.equals(row.optString(field, null))) {
                out.add(row);
            }
        }
        return out;
    }

    /** Appends a record to table. */
    public synchronized JSONObject insert(String table, JSONObject row) {
        table(table).put(row);
        return row;
    }

    /** One more than the largest numeric value of field in table (ids are kept as text). */
    public synchronized String nextId(String table, String field) {
        long max = 0;
        JSONArray rows = table(table);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) {
                continue;
            }
            try {
                max = Math.max(max, Long.parseLong(row.optString(field, "0")));
            } catch (NumberFormatException ignored) {
                // non-numeric ids do not take part
            }
        }
        return String.valueOf(max + 1);
    }

    // ------------------------------------------------------------------ users and sessions

    public synchronized JSONObject user(String id) {
        return find("users", "id", id);
    }

    /** The user whose email (any case) or ID number (ignoring dashes and spaces) is login. */
    public synchronized JSONObject findUserByLogin(String login) {
        if (login == null || login.trim().isEmpty()) {
            return null;
        }
        String wanted = login.trim();
        String wantedId = normalizeIdNo(wanted);
        JSONArray users = table("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (user == null) {
                continue;
            }
            if (wanted.equalsIgnoreCase(user.optString("email", ""))) {
                return user;
            }
            String idNo = normalizeIdNo(user.optString("id_no_value", ""));
            if (!idNo.isEmpty() && idNo.equals(wantedId)) {
                return user;
            }
        }
        return null;
    }

    public synchronized JSONObject findUserByEmail(String email) {
        if (email == null) {
            return null;
        }
        JSONArray users = table("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (user != null && email.trim().equalsIgnoreCase(user.optString("email", ""))) {
                return user;
            }
        }
        return null;
    }

    static String normalizeIdNo(String s) {
        return s.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
    }

    /** Starts a session for the user and returns its api_token. */
    public synchronized String issueToken(String userId) {
        StringBuilder sb = new StringBuilder(60);
        for (int i = 0; i < 60; i++) {
            sb.append(TOKEN_CHARS.charAt(random.nextInt(TOKEN_CHARS.length())));
        }
        String token = sb.toString();
        sessions.put(token, userId);
        return token;
    }

    /** The user of a live session, or null. */
    public synchronized JSONObject userForToken(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        String userId = sessions.get(token);
        return userId == null ? null : user(userId);
    }

    /** Ends a session; false when the token was not live. */
    public synchronized boolean dropToken(String token) {
        return token != null && sessions.remove(token) != null;
    }

    public synchronized boolean isStaff(JSONObject user) {
        return user != null && "admin_api".equals(user.optString("api_type"));
    }

    // ------------------------------------------------------------------ properties and units

    public synchronized JSONObject property(String id) {
        return find("properties", "id", id);
    }

    public synchronized JSONObject unit(String propertyUnitId) {
        return find("units", "property_unit_id", propertyUnitId);
    }

    /** True when some user occupies the unit as tenant. */
    public synchronized boolean isTenanted(String propertyUnitId) {
        JSONArray users = table("users");
        for (int i = 0; i < users.length(); i++) {
            JSONArray units = users.optJSONObject(i) == null ? null : users.optJSONObject(i).optJSONArray("units");
            if (units == null) {
                continue;
            }
            for (int j = 0; j < units.length(); j++) {
                JSONObject a = units.optJSONObject(j);
                if (a != null && propertyUnitId.equals(a.optString("property_unit_id"))
                        && "tenant".equalsIgnoreCase(a.optString("occupant_role"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The user's unit assignments ({property_unit_id, occupant_role, ...}); empty for staff. */
    public synchronized List<JSONObject> assignments(JSONObject user) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray units = user == null ? null : user.optJSONArray("units");
        if (units != null) {
            for (int i = 0; i < units.length(); i++) {
                JSONObject a = units.optJSONObject(i);
                if (a != null) {
                    out.add(a);
                }
            }
        }
        return out;
    }

    /** The user's assignment for a unit, or null. */
    public synchronized JSONObject assignment(JSONObject user, String propertyUnitId) {
        for (JSONObject a : assignments(user)) {
            if (a.optString("property_unit_id").equals(propertyUnitId)) {
                return a;
            }
        }
        return null;
    }

    /** Ids of the properties a user belongs to: by units (residents) or user groups (staff). */
    public synchronized List<String> propertyIds(JSONObject user) {
        List<String> ids = new ArrayList<>();
        if (isStaff(user)) {
            JSONArray groups = user.optJSONArray("usergroups");
            for (int i = 0; groups != null && i < groups.length(); i++) {
                String pid = groups.optJSONObject(i) == null ? "" : groups.optJSONObject(i).optString("property_id");
                if (!pid.isEmpty() && !ids.contains(pid)) {
                    ids.add(pid);
                }
            }
        } else {
            for (JSONObject a : assignments(user)) {
                JSONObject unit = unit(a.optString("property_unit_id"));
                String pid = unit == null ? "" : unit.optString("property_id");
                if (!pid.isEmpty() && !ids.contains(pid)) {
                    ids.add(pid);
                }
            }
        }
        return ids;
    }

    // ------------------------------------------------------------------ uploads

    /** Keeps a received file; it is then served at {base}/uploads/<id>/<filename>. */
    public synchronized JSONObject saveUpload(Multipart.Part part) {
        String id = String.valueOf(++uploadSeq);
        String name = part.filename == null || part.filename.isEmpty() ? "file" : part.filename;
        String type = part.contentType == null || part.contentType.equals("null")
                ? sniffType(part.bytes) : part.contentType;
        uploads.put(id, new Upload(id, name, type, part.bytes));
        JSONObject meta = new JSONObject();
        put(meta, "id", id);
        put(meta, "filename", name);
        put(meta, "content_type", type);
        put(meta, "size", part.bytes.length);
        put(meta, "url", baseUrl + "/uploads/" + id + "/" + urlName(name));
        return meta;
    }

    public synchronized Upload upload(String id) {
        return uploads.get(id);
    }

    public synchronized List<Upload> uploads() {
        return new ArrayList<>(uploads.values());
    }

    private static String urlName(String name) {
        String n = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return n.isEmpty() || n.startsWith(".") ? "file" + n : n;
    }

    private static String sniffType(byte[] b) {
        if (b.length > 4 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return "image/png";
        }
        if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        if (b.length > 4 && b[0] == '%' && b[1] == 'P' && b[2] == 'D' && b[3] == 'F') {
            return "application/pdf";
        }
        return "application/octet-stream";
    }

    // ------------------------------------------------------------------ helpers

    /** Current server time as "yyyy-MM-dd HH:mm:ss" (the app's date format). */
    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** A deep copy of a record (replies must not hand out the stored objects). */
    public static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static JSONArray copy(JSONArray a) {
        try {
            return new JSONArray(a.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
