/*
 * Local stand-in for the app's backend server (the real server cannot be had). It answers the
 * app's calls the way the code in this tree expects them to be answered, working on an
 * in-memory state seeded from stubs/backend/seed.json:
 *   POST http://127.0.0.1:18080/api/<handler>        (residents; LINK = url1..url7)
 *   POST http://127.0.0.1:18080/admin_api/<handler>  (staff; LINK = urlmaster_*)
 * with a multipart/form-data body whose "data" part holds JSON (see utils/NetworkPostZR), and
 * replies HTTP 200 with {"AppData":{"status":...},"Data":...} (see Reply). It also serves the
 * static pages and images under stubs/backend/files/ at /pages/... and /files/..., and the
 * files received in requests at /uploads/<id>/<name>.
 *
 * Handler names come from src/main/assets/feature.afc (KEY:-:name), so the app and the server
 * use the same names; without that file a key's name is the key in lower case.
 * Each area of the API is one class (AuthHandlers, PropertyHandlers, ...) whose register()
 * adds one method per key; add new areas in buildRoutes().
 *
 * System properties: backend.port (default 18080; 0 = any free port), backend.seed (default
 * stubs/backend/seed.json, relative to the working directory = the project root),
 * backend.features (default src/main/assets/feature.afc, else the one beside the seed's project),
 * backend.log=true (one line per call).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class BackendServer {

    public static final int DEFAULT_PORT = 18080;
    public static final String DEFAULT_SEED = "stubs/backend/seed.json";
    public static final String DEFAULT_FEATURES = "src/main/assets/feature.afc";

    /** One handler method: answers a call from the store's state. */
    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    static final class Route {
        final String key;
        final String path;
        final boolean session;
        final Handler handler;

        Route(String key, String path, boolean session, Handler handler) {
            this.key = key;
            this.path = path;
            this.session = session;
            this.handler = handler;
        }
    }

    /** The handler table: handler name (path after /api/) → route. */
    public static final class Routes {
        private final Map<String, Route> byPath = new LinkedHashMap<>();
        private final Map<String, String> names;

        Routes(Map<String, String> names) {
            this.names = names;
        }

        /**
         * Adds the handler for an htAppInfo key. session: the call must carry a live api_token
         * (otherwise it is answered with error_code 401 / "Invalid_Token").
         */
        public void add(String key, boolean session, Handler handler) {
            String path = names.containsKey(key) ? names.get(key) : key.toLowerCase(Locale.ROOT);
            if (byPath.containsKey(path)) {
                throw new IllegalStateException("Two handlers for " + path);
            }
            byPath.put(path, new Route(key, path, session, handler));
        }

        /** For literal handler names that have no htAppInfo key. */
        public void addPath(String path, boolean session, Handler handler) {
            if (byPath.containsKey(path)) {
                throw new IllegalStateException("Two handlers for " + path);
            }
            byPath.put(path, new Route(path, path, session, handler));
        }

        Route get(String path) {
            return byPath.get(path);
        }
    }

    private static HttpServer server;
    private static ExecutorService pool;
    private static Store store;
    private static Routes routes;
    private static File seedFile;
    private static File filesDir;
    private static int port;
    private static boolean log;

    private BackendServer() {
    }

    private static Routes buildRoutes(Map<String, String> names) {
        Routes r = new Routes(names);
        AuthHandlers.register(r);
        PropertyHandlers.register(r);
        NotificationHandlers.register(r);
        HomeHandlers.register(r);
        SupportHandlers.register(r);
        ResidentHandlers.register(r);
        DocumentHandlers.register(r);
        IntercomHandlers.register(r);
        BookingHandlers.register(r);
        VisitorHandlers.register(r);
        AppointmentHandlers.register(r);
        VpHandlers.register(r);
        CaseHandlers.register(r);
        InboxHandlers.register(r);
        EformHandlers.register(r);
        return r;
    }

    // ------------------------------------------------------------------ life cycle

    /** Starts the server once (later calls do nothing) and returns its port. */
    public static synchronized int start() {
        if (server != null) {
            return port;
        }
        log = Boolean.getBoolean("backend.log");
        seedFile = resolve(System.getProperty("backend.seed", DEFAULT_SEED));
        if (!seedFile.isFile()) {
            throw new IllegalStateException("Backend seed not found: " + seedFile
                    + " (run from the project root or set -Dbackend.seed=...)");
        }
        filesDir = new File(seedFile.getParentFile(), "files");
        File features = resolve(System.getProperty("backend.features", DEFAULT_FEATURES));
        if (!features.isFile() && System.getProperty("backend.features") == null) {
            // seed at <root>/stubs/backend/seed.json → <root>/src/main/assets/feature.afc
            File root = seedFile.getAbsoluteFile().getParentFile().getParentFile().getParentFile();
            if (root != null) {
                features = new File(root, DEFAULT_FEATURES);
            }
        }
        routes = buildRoutes(readNames(features));

        int wanted = Integer.getInteger("backend.port", DEFAULT_PORT);
        HttpServer s;
        try {
            s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), wanted), 50);
        } catch (IOException e) {
            throw new IllegalStateException("Backend cannot listen on 127.0.0.1:" + wanted + ": " + e, e);
        }
        port = s.getAddress().getPort();
        try {
            store = Store.load(seedFile, baseUrl());
        } catch (IOException | JSONException e) {
            s.stop(0);
            throw new IllegalStateException("Backend seed unreadable: " + seedFile + ": " + e, e);
        }
        s.createContext("/api/", ex -> api(ex, false));
        s.createContext("/admin_api/", ex -> api(ex, true));
        s.createContext("/pages/", ex -> staticFile(ex, new File(filesDir, "pages"), "/pages/"));
        s.createContext("/files/", ex -> staticFile(ex, filesDir, "/files/"));
        s.createContext("/uploads/", BackendServer::upload);
        s.createContext("/", BackendServer::root);
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(pool);
        s.start();
        server = s;
        return port;
    }

    /** Stops the server and drops its state (a later start() seeds afresh). */
    public static void stop() {
        HttpServer s;
        ExecutorService p;
        synchronized (BackendServer.class) {
            s = server;
            p = pool;
            server = null;
            pool = null;
            store = null;
        }
        if (s == null) {
            return;
        }
        s.stop(0);
        p.shutdownNow();
        try {
            p.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Throws the state away and reads the seed again (server keeps running). */
    public static synchronized void reset() {
        if (server == null) {
            start();
            return;
        }
        try {
            store = Store.load(seedFile, baseUrl());
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Backend seed unreadable: " + seedFile + ": " + e, e);
        }
    }

    /** The live state (null when stopped). */
    public static synchronized Store state() {
        return store;
    }

    public static synchronized boolean isRunning() {
        return server != null;
    }

    public static synchronized int port() {
        return port;
    }

    /** e.g. http://127.0.0.1:18080 */
    public static synchronized String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    public static void main(String[] args) throws Exception {
        int p = start();
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + p + "/api/ and /admin_api/");
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ API calls

    private static void api(HttpExchange ex, boolean admin) throws IOException {
        String path = ex.getRequestURI().getPath();
        String prefix = admin ? "/admin_api/" : "/api/";
        String name = path.length() > prefix.length() ? path.substring(prefix.length()) : "";
        while (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        try {
            byte[] body = readAll(ex.getRequestBody());
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                sendText(ex, 405, "Use POST");
                return;
            }
            Store current;
            Routes table;
            synchronized (BackendServer.class) {
                current = store;
                table = routes;
            }
            Route route = table == null ? null : table.get(name);
            if (route == null || current == null) {
                sendText(ex, 404, "Unknown handler: " + name);
                logLine(ex, name, "404");
                return;
            }
            Reply reply;
            Map<String, List<Multipart.Part>> files = new LinkedHashMap<>();
            JSONObject data;
            try {
                data = parseBody(ex.getRequestHeaders().getFirst("Content-Type"), body, files);
            } catch (JSONException e) {
                data = null;
            }
            if (data == null) {
                reply = Reply.failed("The data field must be a valid JSON object.");
            } else {
                Call call = new Call(route.key, admin, data, files, current);
                synchronized (current) {
                    reply = dispatch(route, call, current);
                }
            }
            if (reply.fileBytes != null) {
                sendBytes(ex, reply.fileType, reply.fileBytes);
                logLine(ex, route.key, "file");
                return;
            }
            byte[] out = reply.toJson(current.object("app")).toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
            logLine(ex, route.key, reply.status());
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                sendText(ex, 500, "Server error: " + t);
            } catch (IOException ignored) {
                // connection gone
            }
            logLine(ex, name, "500");
        } finally {
            ex.close();
        }
    }

    private static Reply dispatch(Route route, Call call, Store s) throws Exception {
        if (route.session) {
            String token = call.str("api_token").trim();
            JSONObject user = s.userForToken(token);
            if (user == null || (call.adminApi && !s.isStaff(user))) {
                return Reply.invalidToken();
            }
            call.user = user;
            call.token = token;
        }
        try {
            Reply reply = route.handler.handle(call);
            return reply == null ? Reply.success(null) : reply;
        } catch (Reply.Failure f) {
            return f.reply;
        }
    }

    /**
     * The request's data JSON (the app sends multipart only): the "data" part, other text parts
     * added as strings, file parts into files. Returns null when "data" is not a JSON object.
     */
    static JSONObject parseBody(String contentType, byte[] body, Map<String, List<Multipart.Part>> files)
            throws JSONException {
        JSONObject data = new JSONObject();
        String type = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        if (type.startsWith("multipart/")) {
            String boundary = Multipart.boundaryOf(contentType);
            if (boundary == null) {
                return data;
            }
            List<Multipart.Part> extra = new ArrayList<>();
            for (Multipart.Part part : Multipart.parse(body, boundary)) {
                if (part.isFile()) {
                    files.computeIfAbsent(part.name, k -> new ArrayList<>()).add(part);
                } else if (part.name.equals("data")) {
                    data = jsonObject(part.text());
                    if (data == null) {
                        return null;
                    }
                } else {
                    extra.add(part);
                }
            }
            for (Multipart.Part part : extra) {
                if (!data.has(part.name)) {
                    data.put(part.name, part.text());
                }
            }
        }
        return data;
    }

    private static JSONObject jsonObject(String text) {
        String t = text.trim();
        if (t.isEmpty()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(t);
        } catch (JSONException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ files

    private static void staticFile(HttpExchange ex, File dir, String prefix) throws IOException {
        try {
            readAll(ex.getRequestBody());
            String rel = ex.getRequestURI().getPath().substring(prefix.length());
            File base = dir.getCanonicalFile();
            File f = new File(base, rel).getCanonicalFile();
            if (!f.getPath().startsWith(base.getPath() + File.separator) || !f.isFile()) {
                sendText(ex, 404, "Not found: " + ex.getRequestURI().getPath());
                return;
            }
            sendBytes(ex, typeOf(f.getName()), Files.readAllBytes(f.toPath()));
        } finally {
            ex.close();
        }
    }

    private static void upload(HttpExchange ex) throws IOException {
        try {
            readAll(ex.getRequestBody());
            String rest = ex.getRequestURI().getPath().substring("/uploads/".length());
            String id = rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest;
            Store s = state();
            Store.Upload u = s == null ? null : s.upload(id);
            if (u == null) {
                sendText(ex, 404, "Not found: " + ex.getRequestURI().getPath());
                return;
            }
            sendBytes(ex, u.contentType, u.bytes);
        } finally {
            ex.close();
        }
    }

    private static void root(HttpExchange ex) throws IOException {
        try {
            readAll(ex.getRequestBody());
            if (ex.getRequestURI().getPath().equals("/")) {
                sendText(ex, 200, "Backend stand-in is running.");
            } else {
                sendText(ex, 404, "Not found: " + ex.getRequestURI().getPath());
            }
        } finally {
            ex.close();
        }
    }

    private static String typeOf(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".html") || n.endsWith(".htm")) {
            return "text/html; charset=UTF-8";
        } else if (n.endsWith(".png")) {
            return "image/png";
        } else if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (n.endsWith(".pdf")) {
            return "application/pdf";
        } else if (n.endsWith(".json")) {
            return "application/json; charset=UTF-8";
        } else if (n.endsWith(".css")) {
            return "text/css; charset=UTF-8";
        } else if (n.endsWith(".js")) {
            return "application/javascript; charset=UTF-8";
        }
        return "application/octet-stream";
    }

    // ------------------------------------------------------------------ helpers

    /** key → handler name, as read from feature.afc (same parsing as Function.readToHash). */
    static Map<String, String> readNames(File afc) {
        Map<String, String> names = new LinkedHashMap<>();
        if (!afc.isFile()) {
            return names;
        }
        try {
            for (String line : Files.readAllLines(afc.toPath(), StandardCharsets.UTF_8)) {
                int cut = line.indexOf(":-:");
                if (cut < 0) {
                    continue;
                }
                String key = line.substring(0, cut);
                String rest = line.substring(cut + 3);
                int more = rest.indexOf(":-:");
                String value = more < 0 ? rest : rest.substring(0, more);
                if (!value.isEmpty() && !value.equals(" ")) {
                    names.put(key, value);
                }
            }
        } catch (IOException e) {
            return names;
        }
        return names;
    }

    private static File resolve(String path) {
        File f = new File(path);
        return f.isAbsolute() ? f : new File(System.getProperty("user.dir"), path);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            return is.readAllBytes();
        }
    }

    private static void sendText(HttpExchange ex, int code, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static void sendBytes(HttpExchange ex, String type, byte[] out) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static void logLine(HttpExchange ex, String key, String result) {
        if (log) {
            System.out.println("[backend] " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath()
                    + " (" + key + ") -> " + result);
        }
    }
}
