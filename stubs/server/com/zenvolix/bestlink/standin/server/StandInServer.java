// Stand-in for the app's back-end server (the host behind Api.Url.BASE_URL, e.g. ".../admin"), and for the
// object storage that OssKit uploads to. No such server can be had here, so this one answers every endpoint
// the app calls over real HTTP on 127.0.0.1 (the JDK's com.sun.net.httpserver), with the app's transport:
// header `decrypt`, GET query = cipher text of "k=v&k2=v2", bodies = cipher text of JSON, multipart uploads
// plain, replies in the {code, msg, data} envelope (200 ok, 401 unknown or signed-out token), encrypted
// unless the request said `decrypt: 0`. State is kept in memory; reads and summaries come from that state.
// Content an operator would publish, and what a user receives outside the app (SMS / mail codes), goes
// through the test-facing methods below; membership, unlocks, payments and activation stay refused unless a
// test's own call sets them. Endpoint groups: Accounts, Devices, Measures, Content.
package com.zenvolix.bestlink.standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

public final class StandInServer {

    // ---------------------------------------------------------------- state (guarded by this)

    final Map<String, JsonObject> users = new LinkedHashMap<>();          // uid -> profile (User fields)
    final Map<String, String> tokens = new HashMap<>();                   // token -> uid
    final Map<String, String> logins = new HashMap<>();                   // "phone:..", "email:..", "wx:..", "google:..", "fb:.." -> uid
    final Map<String, String> passwords = new HashMap<>();                // uid -> password
    final Map<String, String> smsCodes = new HashMap<>(), mailCodes = new HashMap<>();
    final Map<String, Map<String, List<JsonObject>>> lists = new HashMap<>(); // uid -> list name -> records
    final Map<String, JsonObject> devices = new LinkedHashMap<>();         // imei / mac -> device state
    final Map<String, JsonArray> content = new HashMap<>();               // operator content by kind
    final Map<String, JsonObject> vip = new HashMap<>();                  // uid -> VIP fields a test set
    final Set<String> unlocked = new HashSet<>();                         // "uid:ecgDuid", "uid:yyyy-MM"
    final Set<String> activeSims = new HashSet<>(), activationCodes = new HashSet<>(), activatedMacs = new HashSet<>();
    final Set<String> paidSims = new HashSet<>();                         // SIM orders paid, activated on the app's request
    final Map<String, byte[]> objects = new HashMap<>();                  // object storage: key -> bytes
    final List<JsonObject> events = new ArrayList<>();
    final Random random = new Random();
    boolean printCodes;                                                   // main(): codes go to stdout
    long seq = 100_000;

    // ---------------------------------------------------------------- routing

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** A refusal: answered as {code, msg, data:null}. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** Data that goes out with its own msg (the expiry check reads msg). */
    static final class WithMsg {
        final String msg;
        final Object data;

        WithMsg(String msg, Object data) {
            this.msg = msg;
            this.data = data;
        }
    }

    /** One request: merged parameters (query and JSON object body), array body, files, signed-in uid. */
    static final class Req {
        String path, tail = "", method, uid, lang, token;
        JsonObject p = new JsonObject();
        JsonArray arr;
        final Map<String, byte[]> files = new HashMap<>();

        String s(String k) {
            return J.s(p, k);
        }

        String need(String k) {
            String v = J.s(p, k);
            if (v == null || v.isEmpty()) throw new Fail(400, "missing " + k);
            return v;
        }

        /** The member a request is about: the first of the given keys present, else the signed-in user. */
        String member(String... keys) {
            for (String k : keys) {
                String v = J.s(p, k);
                if (v != null && !v.isEmpty()) return v;
            }
            return uid;
        }

        boolean en() {
            return lang != null && lang.toLowerCase().startsWith("en");
        }
    }

    private static final class Route {
        final boolean pub;
        final Handler h;

        Route(boolean pub, Handler h) {
            this.pub = pub;
            this.h = h;
        }
    }

    private final Map<String, Route> routes = new HashMap<>();
    private final String prefix;
    private HttpServer http;

    /** Paths under path prefix "/admin" (the path of the app's BASE_URL). */
    public StandInServer() {
        this("/admin");
    }

    /** Paths under the given prefix, the path part of the app's BASE_URL ("" for none). */
    public StandInServer(String prefix) {
        this.prefix = prefix == null ? "" : prefix.replaceAll("/+$", "");
        Accounts.install(this);
        Devices.install(this);
        Measures.install(this);
        Content.install(this);
    }

    /** Registers a handler that needs a signed-in user. A path ending in "/" also takes a trailing segment. */
    void on(String path, Handler h) {
        routes.put(path, new Route(false, h));
    }

    /** Registers a handler that answers without a token. */
    void pub(String path, Handler h) {
        routes.put(path, new Route(true, h));
    }

    // ---------------------------------------------------------------- test and start-command API

    /** Starts listening on 127.0.0.1 at the given port (0 picks a free one). */
    public synchronized StandInServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::exchange);
        http.setExecutor(Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        return this;
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        http = null;
    }

    public synchronized int port() {
        return http.getAddress().getPort();
    }

    /** The value for Api.Url.BASE_URL, e.g. "http://127.0.0.1:40123/admin". */
    public synchronized String baseUrl() {
        return "http://127.0.0.1:" + port() + prefix;
    }

    /** The last SMS code "sent" to the phone (sign-in or adding a relative), or null. */
    public synchronized String lastSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** The last mail code "sent" to the address, or null. */
    public synchronized String lastMailCode(String email) {
        return mailCodes.get(email);
    }

    /**
     * Creates an account with the given profile (User fields, plus optional password, wxOpenId,
     * gmailUserId, facebookUserId) and returns its uid. It signs in like any account.
     */
    public synchronized String addUser(String profileJson) {
        JsonObject p = J.parse(profileJson).getAsJsonObject();
        JsonObject u = Accounts.newUser(this, p);
        if (J.has(p, "password")) passwords.put(J.s(u, "uid"), J.s(p, "password"));
        return J.s(u, "uid");
    }

    /** Makes a user a member: merges the fields (vipType, effectiveDate, ecgNumber, repostInterpretNumber, ...), vipState 1 unless given. */
    public synchronized void setVip(String uid, String vipJson) {
        JsonObject v = vip.computeIfAbsent(uid, k -> new JsonObject());
        v.addProperty("vipState", 1);
        J.merge(v, J.parse(vipJson).getAsJsonObject());
    }

    /** Unlocks a paid item for a member: an ECG record's duid, or a month "yyyy-MM" of the health report. */
    public synchronized void unlock(String uid, String item) {
        unlocked.add(uid + ":" + item);
    }

    /** Marks the SIM card of a 4G watch activated (paid). */
    public synchronized void activateSim(String imei) {
        activeSims.add(imei);
    }

    /** Pays the SIM order of a 4G watch without activating it: the app's activation request then activates the SIM. */
    public synchronized void paySimOrder(String imei) {
        paidSims.add(imei);
    }

    /** Registers an activation code that /device/redeemMacBindDevice will accept once. */
    public synchronized void addActivationCode(String code) {
        activationCodes.add(code);
    }

    /**
     * Loads content published outside the app, by kind; json is an array of items (or one object). Kinds:
     * agreement {type, content}, articles {type, measureItemType?, ...}, startPage, popups, devices (catalogue:
     * PlatformSupportDevice with duid, deviceAlias, product, ...), deviceUnits {uuid (imei / mac), deviceAlias,
     * activated?}, diseases / operations {name}, plans, sports, questionnaires {pid, title, ...}, evaluations
     * {cardType, ...}, regions (Area), doctors, weather, bodyShapes {sex, bmiClass, shapePath}, and, targeted
     * at one user by uid / userUid: systemMessages, replies, expertReplies, controlTargets, reportExplains
     * {reportDuid, ...}, questionnaireResults {questionnairePid, score, createTime, evaluationBasis} (answered
     * in the H5 pages); config {key: value, ...} adds keys (ecgPrice, wxAppId, ...). Loading a kind again
     * replaces it.
     */
    public synchronized void load(String kind, String json) {
        JsonElement e = J.parse(json);
        if ("config".equals(kind) && e.isJsonObject()) {
            JsonArray a = content.computeIfAbsent(kind, k -> new JsonArray());
            a.add(e);
            return;
        }
        JsonArray a = e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        if (e.isJsonObject()) a.add(e);
        for (JsonElement it : a) {
            if (!it.isJsonObject()) continue;
            JsonObject o = it.getAsJsonObject();
            if (!J.has(o, "pid")) o.addProperty("pid", ++seq);
            if (!J.has(o, "duid")) o.addProperty("duid", duid());
        }
        content.put(kind, a);
    }

    /**
     * What a 4G watch (F / K series, driven through this server) reports: any of electric, lat, lon, city,
     * street, online, wearing, number (its SIM number), or a measurement {measureItemType, value1, ...}.
     * A position adds a footprint for the wearer.
     */
    public synchronized void deviceReport(String imei, String json) {
        Devices.report(this, imei, J.parse(json).getAsJsonObject());
    }

    /** The commands sent to a 4G watch through /device/send/command, oldest first, as a JSON array. */
    public synchronized String sentCommands(String imei) {
        JsonObject d = devices.get(imei);
        return d == null ? "[]" : J.ja(d, "commands").toString();
    }

    /** The payment orders a user placed through /wxpay/appPay, oldest first, as a JSON array (each with paid). */
    public synchronized String orders(String uid) {
        return J.GSON.toJson(list(uid, "orders"));
    }

    /** The app's usage events that reached /event/log/v1, oldest first, as a JSON array. */
    public synchronized String loggedEvents() {
        JsonArray a = new JsonArray();
        events.forEach(a::add);
        return a.toString();
    }

    /**
     * Runs the server on its own. Arguments: [port] [prefix] [kind=file.json ...] (content kinds as in load).
     */
    public static void main(String[] args) throws Exception {
        int port = 0;
        String prefix = "/admin";
        List<String[]> loads = new ArrayList<>();
        for (String a : args) {
            if (a.contains("=")) loads.add(a.split("=", 2));
            else if (a.startsWith("/")) prefix = a;
            else port = Integer.parseInt(a);
        }
        StandInServer s = new StandInServer(prefix);
        s.printCodes = true;
        for (String[] l : loads) s.load(l[0], new String(Files.readAllBytes(Paths.get(l[1])), StandardCharsets.UTF_8));
        s.start(port);
        System.out.println("stand-in server at " + s.baseUrl());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- shared state helpers

    String duid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    long pid() {
        return ++seq;
    }

    /** A new verification code "sent" to a phone or address. */
    String code(String to) {
        String c = String.format("%06d", random.nextInt(1_000_000));
        if (printCodes) System.out.println("code for " + to + ": " + c);
        return c;
    }

    List<JsonObject> list(String uid, String name) {
        return lists.computeIfAbsent(uid == null ? "" : uid, k -> new HashMap<>()).computeIfAbsent(name, k -> new ArrayList<>());
    }

    JsonObject user(String uid) {
        JsonObject u = uid == null ? null : users.get(uid);
        if (u == null) throw new Fail(404, "no such user");
        return u;
    }

    /** Operator content items of a kind meant for the user (items without uid / userUid are for everyone). */
    List<JsonObject> content(String kind, String uid) {
        List<JsonObject> out = new ArrayList<>();
        JsonArray a = content.get(kind);
        if (a == null) return out;
        for (JsonElement e : a) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            String target = J.s(o, "uid", J.s(o, "userUid"));
            if (target == null || uid == null || target.equals(uid)) out.add(o);
        }
        return out;
    }

    String config(String key) {
        JsonArray a = content.get("config");
        String v = null;
        if (a != null) for (JsonElement e : a) if (e.isJsonObject() && J.has(e.getAsJsonObject(), key)) v = J.s(e.getAsJsonObject(), key);
        return v;
    }

    String ossUrl(String key) {
        return "http://127.0.0.1:" + port() + "/oss/" + key;
    }

    // ---------------------------------------------------------------- transport

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String raw = ex.getRequestURI().getRawPath();
            if (raw.startsWith("/oss/")) {
                oss(ex, URLDecoder.decode(raw.substring(5), "UTF-8"));
                return;
            }
            if (!raw.startsWith(prefix + "/") && !raw.equals(prefix)) {
                send(ex, 404, "text/plain", "no such path".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String path = URLDecoder.decode(raw.substring(prefix.length()), "UTF-8").replaceAll("/{2,}", "/");
            String flag = ex.getRequestHeaders().getFirst("decrypt");
            boolean plain = "0".equals(flag);
            String reply;
            synchronized (this) {
                reply = J.GSON.toJson(dispatch(ex, path, flag));
            }
            byte[] out = (plain ? reply : Cipher.encrypt(reply)).getBytes(StandardCharsets.UTF_8);
            send(ex, 200, plain ? "application/json; charset=UTF-8" : "text/plain; charset=UTF-8", out);
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject dispatch(HttpExchange ex, String path, String flag) throws IOException {
        Route route = routes.get(path);
        String tail = "";
        if (route == null) {
            String best = null;
            for (String k : routes.keySet()) {
                if (k.endsWith("/") && path.startsWith(k) && (best == null || k.length() > best.length())) best = k;
            }
            if (best == null) return envelope(404, "no such endpoint: " + path, null);
            route = routes.get(best);
            tail = path.substring(best.length());
        }
        Req r = new Req();
        r.path = path;
        r.tail = tail;
        r.method = ex.getRequestMethod();
        r.lang = ex.getRequestHeaders().getFirst("lang");
        try {
            parse(ex, r, flag);
        } catch (IllegalArgumentException e) {
            return envelope(400, "bad request: " + e.getMessage(), null);
        }
        String token = ex.getRequestHeaders().getFirst("token");
        r.token = token;
        r.uid = token == null ? null : tokens.get(token);
        if (r.uid != null && !users.containsKey(r.uid)) r.uid = null;
        if (!route.pub && r.uid == null) return envelope(401, "session expired", null);
        try {
            Object data = route.h.handle(r);
            if (data instanceof WithMsg) return envelope(200, ((WithMsg) data).msg, ((WithMsg) data).data);
            return envelope(200, "ok", data);
        } catch (Fail f) {
            return envelope(f.code, f.getMessage(), null);
        } catch (Exception e) {
            return envelope(500, String.valueOf(e), null);
        }
    }

    private static JsonObject envelope(int code, String msg, Object data) {
        return J.o("code", code, "msg", msg, "data", data);
    }

    /** Fills r.p / r.arr / r.files from the query and body. Cipher text is recognised by having no '=' / no JSON start. */
    private static void parse(HttpExchange ex, Req r, String flag) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        if (query != null && !query.isEmpty()) {
            boolean enc = "1".equals(flag) || (flag == null && !query.contains("="));
            String text = enc ? Cipher.decrypt(query) : query;
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                if (!enc) {
                    k = URLDecoder.decode(k, "UTF-8");
                    v = URLDecoder.decode(v, "UTF-8");
                }
                r.p.addProperty(k, v);
            }
        }
        byte[] body = readAll(ex.getRequestBody());
        if (body.length == 0) return;
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            multipart(body, type, r);
            return;
        }
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return;
        boolean json = text.startsWith("{") || text.startsWith("[");
        if ("1".equals(flag) || (flag == null && !json)) text = Cipher.decrypt(text);
        JsonElement e = J.parse(text);
        if (e.isJsonObject()) J.merge(r.p, e.getAsJsonObject());
        else if (e.isJsonArray()) r.arr = e.getAsJsonArray();
    }

    private static void multipart(byte[] body, String type, Req r) {
        int b = type.indexOf("boundary=");
        if (b < 0) throw new IllegalArgumentException("no boundary");
        String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h);
            String value = part.substring(h + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!m.find()) continue;
            String name = m.group(1);
            if (head.contains("filename=")) r.files.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
            else r.p.addProperty(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }

    /** Object storage: PUT or POST stores the body under the key, GET returns it. */
    private void oss(HttpExchange ex, String key) throws IOException {
        if ("GET".equals(ex.getRequestMethod())) {
            byte[] b;
            synchronized (this) {
                b = objects.get(key);
            }
            if (b == null) send(ex, 404, "text/plain", new byte[0]);
            else send(ex, 200, "application/octet-stream", b);
            return;
        }
        byte[] body = readAll(ex.getRequestBody());
        synchronized (this) {
            objects.put(key, body);
        }
        send(ex, 200, "application/json", J.o("key", key, "size", body.length).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
