/*
 * Stand-in for the app's back-end server, used by the tests (in-process) and by the start command
 * (as a process); it is not the real server. It answers what the app sends to
 * <WEB_HOST>/plus/ActionDispatcher: form POSTs with xctl=<name> or action=<PGMID_Name> and
 * params=<JSON object>, answering JSON {"success": ..., "msg": ..., ...}, with a session per
 * JSESSIONID cookie (a photo upload is a multipart/form-data POST with the action in the query,
 * see PhotoActions). It also serves the APK file named by the app version's appDownloadUrl.
 *
 * Seed data comes from one plain file (stubs/data.txt, see Data); applications and sessions live
 * in memory, fresh at every start.
 *
 * JSON is read and written with org.json, as Android has it (android-all, on the test class path).
 *
 * Start (see start.sh): java -cp target/test-classes:<android-all jar> standin.StandInServer
 * [port (8765)] [data file (stubs/data.txt)]
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class StandInServer {

    public static final String DISPATCHER_PATH = "/plus/ActionDispatcher";
    /** The status the app's MultipartRequest reads as "session expired". */
    public static final int SESSION_EXPIRED = 440;
    /** The program every signed-in user has its base actions in (no program check). */
    public static final String BASE_PGM_ID = "HUIMD010";

    /** A group of actions (SignInActions, ApplicationActions, ...), run by name. */
    public interface Actions {
        Answer run(String name, Call call) throws Exception;
    }

    private static final class Entry {
        final Actions actions;
        final boolean needsSession;

        Entry(Actions actions, boolean needsSession) {
            this.actions = actions;
            this.needsSession = needsSession;
        }
    }

    private final Data mData;
    private final Map<String, Entry> mActions = new HashMap<String, Entry>();
    private final Map<String, Session> mSessions = new HashMap<String, Session>();
    /** Applications by engNo, in seed/creation order. */
    private final Map<String, Application> mApplications = new LinkedHashMap<String, Application>();
    /** Download path -> file bytes (the stand-in APK). */
    private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();
    private final SecureRandom mRandom = new SecureRandom();
    private HttpServer mHttpServer;
    private ExecutorService mExecutor;

    private StandInServer(Data data) {
        mData = data;
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port) with fresh state from dataFile. */
    public static StandInServer start(int port, Path dataFile) throws IOException {
        StandInServer server = new StandInServer(Data.load(dataFile));
        server.seed();
        // Each group registers its action names; add new groups here.
        new SignInActions(server);
        new ApplicationActions(server);
        new MaintainActions(server);
        new PhotoActions(server);

        server.mHttpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stand-in-server");
                t.setDaemon(true);
                return t;
            }
        });
        server.mHttpServer.setExecutor(server.mExecutor);
        final StandInServer s = server;
        server.mHttpServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                s.handle(exchange);
            }
        });
        server.mHttpServer.start();
        return server;
    }

    public void stop() {
        mHttpServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** The port it listens on. */
    public int port() {
        return mHttpServer.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path dataFile = Paths.get(args.length > 1 ? args[1] : "stubs/data.txt");
        StandInServer server = start(port, dataFile);
        System.out.println("Stand-in server listening on http://127.0.0.1:" + server.port()
                + DISPATCHER_PATH + " (data " + dataFile + ")");
    }

    /* ***** registry and state, used by the action groups ***** */

    public void register(String name, Actions actions, boolean needsSession) {
        mActions.put(name, new Entry(actions, needsSession));
    }

    public Data data() {
        return mData;
    }

    public Map<String, Application> applications() {
        return mApplications;
    }

    /** The application with this number in this company, or null. */
    public Application application(String compCode, String engNo) {
        Application app = mApplications.get(engNo);
        return app != null && app.get("compCode").equals(compCode) ? app : null;
    }

    public Session newSession(Map<String, String> user, Map<String, String> env) {
        Session session = new Session(randomKey(), user, env);
        mSessions.put(session.id, session);
        return session;
    }

    public void dropSession(Session session) {
        mSessions.remove(session.id);
    }

    public String randomKey() {
        byte[] bytes = new byte[12];
        mRandom.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /** The environments ([environment] rows) of a user, the default first. */
    public List<Map<String, String>> environments(String loginId) {
        return mData.rows("environment", "loginId", loginId);
    }

    public static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /* ***** seed ***** */

    private void seed() throws IOException {
        for (Map<String, String> row : mData.table("application")) {
            Application app = new Application();
            for (Map.Entry<String, String> e : row.entrySet()) {
                app.set(e.getKey(), e.getValue());
            }
            Map<String, String> user = mData.row("user", "loginId", app.get("userId"));
            if (user != null) {
                if (app.get("applicant").isEmpty()) {
                    app.set("applicant", user.get("userName"));
                }
                if (app.get("userDept").isEmpty()) {
                    app.set("userDept", user.get("department"));
                }
            }
            mApplications.put(app.get("engNo"), app);
        }
        for (Map<String, String> row : mData.table("application_fact")) {
            Application app = mApplications.get(row.get("engNo"));
            if (app == null) {
                throw new IOException("[application_fact] names unknown engNo " + row.get("engNo"));
            }
            app.set(row.get("field"), row.get("value"));
        }
        for (Map<String, String> row : mData.table("application_engineer")) {
            Application app = mApplications.get(row.get("engNo"));
            if (app == null) {
                throw new IOException("[application_engineer] names unknown engNo " + row.get("engNo"));
            }
            Map<String, String> engineer = new LinkedHashMap<String, String>();
            engineer.put("compCode", app.get("compCode"));
            engineer.put("engNo", app.get("engNo"));
            engineer.put("engineer", row.get("engineer"));
            app.engineers.add(engineer);
        }
        for (Map<String, String> row : mData.table("application_material")) {
            Application app = mApplications.get(row.get("engNo"));
            if (app == null) {
                throw new IOException("[application_material] names unknown engNo " + row.get("engNo"));
            }
            Map<String, Object> material = new LinkedHashMap<String, Object>();
            material.put("compCode", app.get("compCode"));
            material.put("engNo", app.get("engNo"));
            material.put("cardId", row.get("cardId"));
            material.put("trnsNo", row.get("trnsNo"));
            material.put("trnsDept", row.get("trnsDept"));
            material.put("trnsDate", row.get("trnsDate"));
            material.put("code", row.get("code"));
            material.put("qty", Double.valueOf(row.get("qty")));
            material.put("closed", row.get("closed"));
            app.materials.add(material);
        }
        for (Map<String, String> row : mData.table("app")) {
            mFiles.put(row.get("appDownloadUrl"), apk(row));
        }
    }

    /** A small zip standing in for the APK: it holds no manifest and no signature. */
    private static byte[] apk(Map<String, String> app) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("stand-in.txt"));
        zip.write(("Stand-in download for " + app.get("appCode") + " " + app.get("appVersionName")
                + " (version " + app.get("appVersion") + "). Not an Android package, not signed.\n")
                .getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.close();
        return bytes.toByteArray();
    }

    /* ***** HTTP ***** */

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            answer = answer(exchange);
        } catch (Exception e) {
            e.printStackTrace();
            answer = Answer.json(500, Answer.fail("stand-in server error: " + e));
        }
        try {
            Headers headers = exchange.getResponseHeaders();
            for (Map.Entry<String, String> h : answer.headers.entrySet()) {
                headers.add(h.getKey(), h.getValue());
            }
            if (answer.contentType != null) {
                headers.set("Content-Type", answer.contentType);
            }
            if (answer.body.length == 0) {
                exchange.sendResponseHeaders(answer.status, -1);
            } else {
                exchange.sendResponseHeaders(answer.status, answer.body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer.body);
                out.close();
            }
        } finally {
            exchange.close();
        }
    }

    private Answer answer(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if ("GET".equals(method) && mFiles.containsKey(path)) {
            return Answer.bytes("application/vnd.android.package-archive", mFiles.get(path));
        }
        if (!DISPATCHER_PATH.equals(path)) {
            return Answer.json(404, Answer.fail("not found: " + path));
        }

        Call call = new Call(this, exchange, readAll(exchange.getRequestBody()));
        parseForm(exchange.getRequestURI().getRawQuery(), call.form);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(call.body, StandardCharsets.UTF_8), call.form);
        }
        String name = call.form.containsKey("xctl") ? call.form.get("xctl") : call.form.get("action");
        Entry entry = name == null ? null : mActions.get(name);
        if (entry == null) {
            return Answer.json(404, Answer.fail("unknown action: " + name));
        }

        synchronized (this) {
            call.session = findSession(exchange.getRequestHeaders().get("Cookie"));
            if (entry.needsSession && call.session == null) {
                return Answer.json(SESSION_EXPIRED, Answer.fail("No session: please sign in again."));
            }
            String paramsText = call.form.get("params");
            if (paramsText != null && !paramsText.isEmpty()) {
                try {
                    call.params = new JSONObject(paramsText);
                } catch (JSONException e) {
                    return Answer.json(Answer.fail("params is not a JSON object: " + e.getMessage()));
                }
            }
            if (call.session != null && name.indexOf('_') > 0) {
                String refusal = refuseProgram(call.session, name.substring(0, name.indexOf('_')), call);
                if (refusal != null) {
                    Map<String, Object> fail = Answer.fail(refusal);
                    // the list screen reads these flags before "success"
                    fail.put("hasApproveAuth", call.session.flag("hasApproveAuth"));
                    fail.put("isEngDept", call.session.flag("isEngDept"));
                    fail.put("isEngMgr", call.session.flag("isEngMgr"));
                    return Answer.json(fail);
                }
            }
            return entry.actions.run(name, call);
        }
    }

    /** Why a signed-in user may not run an action of this program in the company asked, or null. */
    private String refuseProgram(Session session, String pgmId, Call call) {
        if (BASE_PGM_ID.equals(pgmId)) {
            return null;
        }
        if (mData.row("program", "loginId", session.loginId(), "pgmId", pgmId) == null) {
            return "Program " + pgmId + " is not authorised for " + session.loginId() + ".";
        }
        String compCode = call.compCode();
        if (mData.row("environment", "loginId", session.loginId(), "compCode", compCode) == null) {
            return "Company " + compCode + " is not one of your work environments.";
        }
        return null;
    }

    /** The session named by a JSESSIONID among the Cookie headers (the app sends its stored Set-Cookie value whole). */
    private Session findSession(List<String> cookieHeaders) {
        if (cookieHeaders == null) {
            return null;
        }
        for (String header : cookieHeaders) {
            for (String part : header.split("[;,]")) {
                String p = part.trim();
                if (p.startsWith("$")) {
                    p = p.substring(1);
                }
                if (p.startsWith("JSESSIONID=")) {
                    String id = p.substring("JSESSIONID=".length()).trim();
                    if (id.startsWith("\"") && id.endsWith("\"") && id.length() >= 2) {
                        id = id.substring(1, id.length() - 1);
                    }
                    Session session = mSessions.get(id);
                    if (session != null) {
                        return session;
                    }
                }
            }
        }
        return null;
    }

    private static void parseForm(String text, Map<String, String> form) throws UnsupportedEncodingException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            form.put(key, value);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /* ***** one request, and one answer ***** */

    /** One request to the dispatcher. */
    public static final class Call {
        public final StandInServer server;
        public final HttpExchange exchange;
        /** The raw request body (multipart uploads read it). */
        public final byte[] body;
        /** Query-string and url-encoded form fields. */
        public final Map<String, String> form = new LinkedHashMap<String, String>();
        /** The "params" JSON object. */
        public JSONObject params = new JSONObject();
        /** The signed-in session, or null. */
        public Session session;

        Call(StandInServer server, HttpExchange exchange, byte[] body) {
            this.server = server;
            this.exchange = exchange;
            this.body = body;
        }

        /** A params value as text ("" if absent or null), else the form field of that name. */
        public String param(String name) {
            if (params.has(name)) {
                Object value = params.opt(name);
                if (JSONObject.NULL.equals(value)) {
                    return "";
                }
                if (value instanceof Double && ((Double) value) == Math.rint((Double) value)) {
                    return String.valueOf(((Double) value).longValue());
                }
                return value.toString();
            }
            String value = form.get(name);
            return value == null ? "" : value;
        }

        /** The company asked for (params or form compCode), else the session's current one. */
        public String compCode() {
            String compCode = decodeAgain(param("compCode"));
            if (compCode.isEmpty() && session != null && session.env != null) {
                compCode = session.env.get("compCode");
            }
            return compCode;
        }
    }

    /**
     * Some callers URL-encode a value before the form encoding (ChgEnvRecycleViewAdapter, the
     * process tab's compCode/engNo), so such values are decoded once more.
     */
    public static String decodeAgain(String value) {
        if (value == null || (value.indexOf('%') < 0 && value.indexOf('+') < 0)) {
            return value == null ? "" : value;
        }
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (IllegalArgumentException e) {
            return value;
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /** What goes back: a status, a content type, a body and extra headers. */
    public static final class Answer {
        public final int status;
        public final String contentType;
        public final byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<String, String>();

        public Answer(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Answer json(Map<String, Object> json) {
            return json(200, json);
        }

        public static Answer json(int status, Map<String, Object> json) {
            return new Answer(status, "application/json; charset=UTF-8",
                    new JSONObject(json).toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Answer bytes(String contentType, byte[] body) {
            return new Answer(200, contentType, body);
        }

        /** {"success": true, "msg": ""} to add keys to. */
        public static Map<String, Object> ok() {
            Map<String, Object> json = new LinkedHashMap<String, Object>();
            json.put("success", Boolean.TRUE);
            json.put("msg", "");
            return json;
        }

        /** {"success": false, "msg": msg}. */
        public static Map<String, Object> fail(String msg) {
            Map<String, Object> json = new LinkedHashMap<String, Object>();
            json.put("success", Boolean.FALSE);
            json.put("msg", msg);
            return json;
        }

        /** {"success": true, "msg": "", "rows": rows}. */
        public static Map<String, Object> rows(List<?> rows) {
            Map<String, Object> json = ok();
            json.put("rows", new ArrayList<Object>(rows));
            return json;
        }
    }
}
