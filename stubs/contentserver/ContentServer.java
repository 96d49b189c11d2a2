/*
 * Stands in for the app's own content server (templates, banners, AI tools, styles, music lists,
 * version and country answers, resource zips, billing and report endpoints), which can't be had.
 * A small HTTP/1.1 server written from the client's calls: it serves the data a test or a run
 * gives it in the shapes the client reads, checks the fields the client must send, and records
 * every request. It listens for plain HTTP and, on a second port, for TLS (resource urls are https),
 * with a certificate for 127.0.0.1 that the JVM which starts the server trusts.
 * README: "Content server replacement".
 */
package contentserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ContentServer {

    /** The app's hosts that this server replaces; start() points each one's setting at it. */
    public static final String[] HOSTS = {
            "cpi.example", "cpi-beta.example", "cpi.netshine.example", "res.server.example",
            "files.example", "res.example", "iap.example", "cpi.service.example", "statics.resource.example"
    };

    // Routes of the client's calls ({app} is the app name in the path).
    public static final String TEMPLATES = "/common/{app}/resource";
    public static final String TEMPLATES_NEW = "/common/{app}/resourceNew";
    public static final String STYLES = "/common/{app}/getStyleTemplates";
    public static final String TOOLS = "/common/aiGenerator/getAILab";
    public static final String BANNERS = "/common/category/{app}/getBannerList";
    public static final String AB_TEST = "/common/common/info/getAbTestFlag";
    public static final String VERSION = "/sweet/ncrnau/staticLoad/getUpgradedInfo";
    public static final String COUNTRY = "/common/country/getCountryCode";
    public static final String MUSIC = "/storyart/ncrnau/beat/getResourceList";
    public static final String RES_URL = "/resource/getResourceUrl";
    public static final String RES_GROUPS = "/resource/getResourceListByTypes";
    public static final String RES_CATEGORIES = "/resource/getCategoryResourceList";
    public static final String STITCH_CREATE = "/algo/v1/faceFusion/aigc/stitchImage/createTask";
    public static final String STITCH_QUERY = "/algo/v1/faceFusion/aigc/stitchImage/queryTask";
    public static final String UPLOAD = "/upload";
    public static final String AD_REPORT = "/billing/pre/general";
    public static final String BILLING = "/billing/property/";

    /** A request as the server received it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers;
        public final byte[] body;
        public final boolean secure;

        Request(String method, String path, Map<String, String> query, Map<String, String> headers, byte[] body, boolean secure) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
            this.secure = secure;
        }

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body as a JSON object, or null when it isn't one. */
        public JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(bodyText());
                return e.isJsonObject() ? e.getAsJsonObject() : null;
            } catch (RuntimeException e) {
                return null;
            }
        }
    }

    /** An answer: HTTP status, content type and body. */
    public static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply json(int status, String json) {
            return new Reply(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static ContentServer shared;

    private final ServerSocket socket;
    private final ServerSocket secureSocket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "content-server");
        t.setDaemon(true);
        return t;
    });
    private final Gson gson = new Gson();
    private final Map<String, Object> data = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();
    private final Map<String, Function<Request, Reply>> handlers = new ConcurrentHashMap<>();
    /** Billing: the paid orders the store told of, orderId to {productId, uid, purchase time}. */
    private final Map<String, String[]> orders = new ConcurrentHashMap<>();
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private volatile String signKey;
    private volatile boolean running = true;

    private ContentServer(int port) throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        socket = new ServerSocket(port, 50, local);
        secureSocket = selfSignedTls().getServerSocketFactory().createServerSocket(port == 0 ? 0 : port + 1, 50, local);
        for (ServerSocket listener : new ServerSocket[]{socket, secureSocket}) {
            Thread accept = new Thread(() -> acceptLoop(listener), "content-server-accept");
            accept.setDaemon(true);
            accept.start();
        }
    }

    /**
     * The JVM's one server (started on a free port on first use), with its data cleared. The app
     * keeps its clients for the whole process, so tests share it and give it fresh data.
     */
    public static synchronized ContentServer start() {
        if (shared == null || !shared.running) {
            try {
                shared = new ContentServer(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        shared.reset();
        shared.pointHosts();
        return shared;
    }

    /** Sets the setting of every replaced host ("host.NAME", read by the app) to this server. */
    public void pointHosts() {
        for (String host : HOSTS) {
            System.setProperty("host." + host, url());
        }
    }

    public String url() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    /** The same server over TLS, on its own port. */
    public String secureUrl() {
        return "https://127.0.0.1:" + secureSocket.getLocalPort();
    }

    public void reset() {
        data.clear();
        files.clear();
        failures.clear();
        handlers.clear();
        requests.clear();
        signKey = null;
        orders.clear();
    }

    /** Stops answering: the app's calls then fail as with the network down. */
    public synchronized void stop() {
        running = false;
        try {
            socket.close();
            secureSocket.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
        if (shared == this) shared = null;
    }

    // ---- data the server is given (objects are written out with Gson; strings are JSON) ----

    /** The "d" of a {c, m, d} answer (or the "data" of a {code, msg, data} one) for a route. */
    public ContentServer put(String route, Object payload) {
        data.put(route, payload);
        return this;
    }

    public ContentServer templates(Object templateResource) {
        return put(TEMPLATES, templateResource).put(TEMPLATES_NEW, templateResource);
    }

    public ContentServer banners(Object bannerData) {
        return put(BANNERS, bannerData);
    }

    public ContentServer tools(Object toolData) {
        return put(TOOLS, toolData);
    }

    public ContentServer styles(Object styleData) {
        return put(STYLES, styleData);
    }

    /** The "body" of the music list answer (its "list" holds the tracks). */
    public ContentServer musicList(Object body) {
        return put(MUSIC, body);
    }

    public ContentServer version(Object information) {
        JsonObject d = new JsonObject();
        d.add("information", gson.toJsonTree(information));
        return put(VERSION, d);
    }

    public ContentServer country(String code) {
        return put(COUNTRY, code);
    }

    public ContentServer abTest(String abTest, String abTestName) {
        JsonObject d = new JsonObject();
        d.addProperty("abTest", abTest);
        d.addProperty("abTestName", abTestName);
        return put(AB_TEST, d);
    }

    /**
     * The store tells of a paid order of a user: verifying or restoring it then grants VIP until
     * 30 days after now, and the user's sync reports it. Any other order is refused.
     */
    public ContentServer order(String orderId, String productId, String uid) {
        orders.put(orderId, new String[]{productId, uid, String.valueOf(System.currentTimeMillis())});
        return this;
    }

    /** The answer to a billing call, e.g. billing("issuePrivilegeV2", {...}); else the order rules answer. */
    public ContentServer billing(String name, Object result) {
        return put(BILLING + name, result);
    }

    /** Serves bytes at a path; returns their https url (resource urls are https). */
    public String file(String path, byte[] bytes) {
        files.put(path, bytes);
        return secureUrl() + path;
    }

    /** Serves a zip archive of the given entries (name to content); returns its url. */
    public String zip(String path, Map<String, byte[]> entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return file(path, out.toByteArray());
    }

    /** Answers a path with this HTTP status (a server error) until reset. */
    public ContentServer fail(String route, int status) {
        failures.put(route, status);
        return this;
    }

    /** Answers a path with this text as it is (for instance JSON that doesn't parse). */
    public ContentServer raw(String route, String body) {
        return handle(route, r -> Reply.json(200, body));
    }

    /** Answers a path with the given function. */
    public ContentServer handle(String route, Function<Request, Reply> handler) {
        handlers.put(route, handler);
        return this;
    }

    /** With a key, signed calls must carry sign = md5(key + timestamp). */
    public ContentServer signKey(String key) {
        signKey = key;
        return this;
    }

    // ---- what the server received ----

    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The last request to a route (path pattern) or null. */
    public Request last(String route) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (matches(route, requests.get(i).path)) return requests.get(i);
        }
        return null;
    }

    /** Waits up to timeoutMs for a request to a route. */
    public Request await(String route, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        Request r;
        while ((r = last(route)) == null && System.currentTimeMillis() < end) Thread.sleep(10);
        return r;
    }

    // ---- routing ----

    static boolean matches(String route, String path) {
        if (route.endsWith("/") && path.startsWith(route)) return true;
        String[] a = route.split("/");
        String[] b = path.split("/");
        if (a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) {
            if (!a[i].startsWith("{") && !a[i].equals(b[i])) return false;
        }
        return true;
    }

    private Object dataFor(String path) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            if (matches(e.getKey(), path)) return e.getValue();
        }
        return null;
    }

    Reply answer(Request r) {
        requests.add(r);
        for (Map.Entry<String, Integer> e : failures.entrySet()) {
            if (matches(e.getKey(), r.path)) return Reply.json(e.getValue(), "{\"c\":" + e.getValue() + ",\"m\":\"server error\"}");
        }
        for (Map.Entry<String, Function<Request, Reply>> e : handlers.entrySet()) {
            if (matches(e.getKey(), r.path)) return e.getValue().apply(r);
        }
        byte[] file = files.get(r.path);
        if (file != null) return new Reply(200, "application/octet-stream", file);

        String p = r.path;
        if (matches(TEMPLATES, p) || matches(TEMPLATES_NEW, p) || matches(BANNERS, p)) {
            return cmd(r, dataFor(p), "version", "cp", "platform", "packageLevel");
        }
        if (matches(STYLES, p)) return cmd(r, dataFor(p), "version", "cp", "platform", "gender");
        if (matches(TOOLS, p)) return cmd(r, dataFor(p), "version", "cp", "platform");
        if (matches(AB_TEST, p)) return cmd(r, dataFor(p), "cp", "platform");
        if (matches(VERSION, p)) return cmd(r, dataFor(p), "versionCode", "appPackageName", "language");
        if (matches(COUNTRY, p)) return cmd(r, dataFor(p));
        if (matches(RES_URL, p)) return cmd(r, dataFor(p + "/" + r.query.get("resName")), "cp", "platform", "resName", "resType");
        if (matches(RES_GROUPS, p) || matches(RES_CATEGORIES, p)) return resourceList(r);
        if (matches(MUSIC, p)) return music(r);
        if (matches(UPLOAD, p)) return upload(r);
        if (matches(STITCH_CREATE, p) || matches(STITCH_QUERY, p)) return signed(r);
        if (matches(AD_REPORT, p)) {
            String missing = missing(r, false, "userid", "cp", "version", "platform");
            if (missing == null && r.json() == null) missing = "body";
            return result(missing, dataFor(p));
        }
        if (matches(BILLING, p)) {
            String missing = "POST".equals(r.method) && r.json() == null ? "body" : null;
            Object given = dataFor(p);
            return given != null || missing != null ? result(missing, given) : billing(r, p.substring(BILLING.length()));
        }
        return Reply.json(404, "{\"c\":404,\"m\":\"not found\"}");
    }

    /** The name of the first field missing from the query (or headers), or null. */
    private static String missing(Request r, boolean query, String... names) {
        for (String n : names) {
            String v = query ? r.query.get(n) : r.header(n);
            if (v == null || v.isEmpty()) return n;
        }
        return null;
    }

    private Reply cmd(Request r, Object d, String... required) {
        String missing = missing(r, true, required);
        JsonObject o = new JsonObject();
        if (missing != null) {
            o.addProperty("c", 400);
            o.addProperty("m", "missing " + missing);
            return Reply.json(400, o.toString());
        }
        o.addProperty("c", d == null ? 404 : 200);
        o.addProperty("m", d == null ? "no data" : "success");
        if (d != null) o.add("d", tree(d));
        return Reply.json(200, o.toString());
    }

    private Reply result(String missing, Object data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", missing == null ? 200 : 400);
        o.addProperty("msg", missing == null ? "success" : "missing " + missing);
        if (missing == null && data != null) o.add("data", tree(data));
        return Reply.json(missing == null ? 200 : 400, o.toString());
    }

    private JsonElement tree(Object d) {
        if (d instanceof String) {
            try {
                return JsonParser.parseString((String) d);
            } catch (RuntimeException e) {
                return gson.toJsonTree(d);
            }
        }
        return gson.toJsonTree(d);
    }

    /** The billing calls by the order rules: only orders the store told of are valid. */
    private Reply billing(Request r, String name) {
        JsonObject body = r.json();
        JsonObject d = new JsonObject();
        if (name.equals("userReport")) {
            String uid = body.has("uid") ? body.get("uid").getAsString() : "";
            d.addProperty("isVip", false);
            d.addProperty("isSuccessful", true);
            for (String[] o : orders.values()) {
                if (o[1].equals(uid)) grant(d, "isVip", o);
            }
            return result(null, d);
        }
        if (name.equals("purchaseFailReport")) return result(null, true);
        String key = name.equals("issuePrivilegeV2") ? "androidVerifyOrderData" : "androidRestoreData";
        if (!(name.equals("issuePrivilegeV2") || name.equals("restore") || name.equals("complete"))) return result(null, null);
        JsonObject order = body.has(key) ? body.getAsJsonObject(key) : body;
        String orderId = order.has("orderId") ? order.get("orderId").getAsString() : "";
        String[] o = orders.get(orderId);
        if (o != null && order.has("productId") && !o[0].equals(order.get("productId").getAsString())) o = null;
        if (name.equals("complete")) {
            if (o == null) return Reply.json(200, "{\"code\":404,\"msg\":\"unknown order\"}");
            d.addProperty("isSuccessful", true);
            grant(d, "isVip", o);
            return result(null, d);
        }
        d.addProperty("validOrder", o != null);
        d.addProperty("vip", false);
        if (o != null) grant(d, "vip", o);
        if (o != null && name.equals("restore")) d.addProperty("validOrderType", 1);
        return result(null, d);
    }

    private static void grant(JsonObject d, String vipField, String[] order) {
        d.addProperty(vipField, true);
        d.addProperty("productId", order[0]);
        d.addProperty("purchaseTime", Long.parseLong(order[2]));
        d.addProperty("expireTime", System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30));
    }

    /** Resource groups of the component resources: given per type id ("resType" or "typeIds"). */
    private Reply resourceList(Request r) {
        String missing = missing(r, true, "cp", "platform", "version");
        if (missing != null) return Reply.json(400, "{\"c\":400,\"m\":\"missing " + missing + "\"}");
        boolean byTypes = matches(RES_GROUPS, r.path);
        String ids = byTypes ? r.query.get("typeIds") : r.query.get("resType");
        if (ids == null) return Reply.json(400, "{\"c\":400,\"m\":\"missing type\"}");
        com.google.gson.JsonArray list = new com.google.gson.JsonArray();
        for (String id : ids.split(",")) {
            Object d = dataFor(r.path + "/" + id.trim());
            if (d != null) list.addAll(tree(d).getAsJsonArray());
        }
        JsonObject o = new JsonObject();
        o.addProperty("c", 200);
        o.addProperty("m", "success");
        o.add(byTypes ? "resourceGroupList" : "resourceCategoryList", list);
        return Reply.json(200, o.toString());
    }

    private Reply music(Request r) {
        // "lang" is sent but may be empty: the cloud music screen passes the stored channel id there.
        String missing = missing(r, true, "pkg", "platform");
        JsonObject o = new JsonObject();
        o.addProperty("code", missing == null ? 200 : 400);
        o.addProperty("msg", missing == null ? "success" : "missing " + missing);
        Object body = dataFor(r.path);
        if (missing == null && body != null) o.add("body", tree(body));
        return Reply.json(missing == null ? 200 : 400, o.toString());
    }

    /** Stores each uploaded file part and answers its url. */
    private Reply upload(Request r) {
        String type = r.header("content-type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (!"POST".equals(r.method) || b < 0) return Reply.json(400, "{\"c\":400,\"m\":\"multipart expected\"}");
        byte[] boundary = ("--" + type.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        com.google.gson.JsonArray urls = new com.google.gson.JsonArray();
        int pos = indexOf(r.body, boundary, 0);
        while (pos >= 0) {
            int start = pos + boundary.length + 2;
            int next = indexOf(r.body, boundary, start);
            if (next < 0) break;
            int headerEnd = indexOf(r.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(r.body, start, headerEnd - start, StandardCharsets.UTF_8);
            int f = head.indexOf("filename=\"");
            if (f >= 0) {
                String name = head.substring(f + 10, head.indexOf('"', f + 10));
                byte[] content = Arrays.copyOfRange(r.body, headerEnd + 4, next - 2);
                urls.add(file("/files/upload/" + System.nanoTime() + "_" + name, content));
            }
            pos = next;
        }
        if (urls.size() == 0) return Reply.json(400, "{\"c\":400,\"m\":\"no file\"}");
        JsonObject o = new JsonObject();
        o.addProperty("c", 200);
        o.addProperty("m", "success");
        o.add("d", urls);
        return Reply.json(200, o.toString());
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Signed AI calls: userId, cp, timestamp and sign headers; with a key the sign must match. */
    private Reply signed(Request r) {
        String missing = missing(r, false, "userId", "cp", "timestamp", "sign");
        if (missing == null && signKey != null && !md5(signKey + r.header("timestamp")).equals(r.header("sign"))) {
            missing = "valid sign";
        }
        if (missing == null && r.json() == null) missing = "body";
        return result(missing, dataFor(r.path));
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP over a socket ----

    private void acceptLoop(ServerSocket listener) {
        boolean secure = listener != socket;
        while (running) {
            try {
                Socket s = listener.accept();
                pool.execute(() -> serve(s, secure));
            } catch (IOException e) {
                if (!running) return;
            }
        }
    }

    private void serve(Socket raw, boolean secure) {
        try (Socket s = raw) {
            s.setSoTimeout(30_000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            Request r = read(in, secure);
            if (r == null) return;
            Reply reply;
            try {
                reply = answer(r);
            } catch (RuntimeException e) {
                reply = Reply.json(500, "{\"c\":500,\"m\":\"" + e.getClass().getSimpleName() + "\"}");
            }
            String head = "HTTP/1.1 " + reply.status + " " + (reply.status < 400 ? "OK" : "Error") + "\r\n"
                    + "Content-Type: " + reply.type + "\r\nContent-Length: " + reply.body.length
                    + "\r\nConnection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            if (!"HEAD".equals(r.method)) out.write(reply.body);
            out.flush();
        } catch (IOException ignored) {
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') if (c != '\r') b.write(c);
        return c < 0 && b.size() == 0 ? null : b.toString("ISO-8859-1");
    }

    private static Request read(InputStream in, boolean secure) throws IOException {
        String start = line(in);
        if (start == null || start.isEmpty()) return null;
        String[] parts = start.split(" ");
        Map<String, String> headers = new LinkedHashMap<>();
        String h;
        while ((h = line(in)) != null && !h.isEmpty()) {
            int c = h.indexOf(':');
            if (c > 0) headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
        }
        byte[] body = new byte[0];
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int size;
            while ((size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0) {
                b.write(readFully(in, size));
                line(in);
            }
            line(in);
            body = b.toByteArray();
        } else if (headers.containsKey("content-length")) {
            body = readFully(in, Integer.parseInt(headers.get("content-length")));
        }
        String target = parts.length > 1 ? parts[1] : "/";
        int q = target.indexOf('?');
        Map<String, String> query = new LinkedHashMap<>();
        if (q >= 0) {
            for (String pair : target.substring(q + 1).split("&")) {
                if (pair.isEmpty()) continue;
                int e = pair.indexOf('=');
                String k = URLDecoder.decode(e < 0 ? pair : pair.substring(0, e), "UTF-8");
                query.put(k, e < 0 ? "" : URLDecoder.decode(pair.substring(e + 1), "UTF-8"));
            }
        }
        String path = URLDecoder.decode(q >= 0 ? target.substring(0, q) : target, "UTF-8").replaceAll("/{2,}", "/");
        return new Request(parts[0], path, query, headers, body, secure);
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(b, off, n - off);
            if (r < 0) throw new IOException("body cut short");
            off += r;
        }
        return b;
    }

    /**
     * A certificate for 127.0.0.1 made with the JDK's keytool, and this JVM set to trust it (the
     * app's OkHttp clients take the JVM's default trust store). A server made earlier in this JVM
     * (under another class loader) left its certificate trusted: it is used again, so both are.
     */
    private static SSLContext selfSignedTls() throws IOException {
        try {
            String trusted = System.getProperty("javax.net.ssl.trustStore", "");
            File store = trusted.endsWith("server.p12") && new File(trusted).isFile() ? new File(trusted)
                    : new File(Files.createTempDirectory("content-server").toFile(), "server.p12");
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            if (!store.isFile()) {
                Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                        "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost",
                        "-validity", "3650", "-storetype", "PKCS12", "-keystore", store.getPath(),
                        "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
                p.getInputStream().readAllBytes();
                if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) throw new IOException("keytool failed");
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store.toPath())) {
                ks.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            System.setProperty("javax.net.ssl.trustStore", store.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Gives the server the data under dir: each file is the data of the route of its path without
     * ".json" (dir/common/vibe/resourceNew.json gives the "d" of /common/vibe/resourceNew); other
     * files are served as they are.
     */
    public ContentServer load(File dir) throws IOException {
        try (java.util.stream.Stream<java.nio.file.Path> walk = Files.walk(dir.toPath())) {
            for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) walk.filter(Files::isRegularFile)::iterator) {
                String rel = "/" + dir.toPath().relativize(f).toString().replace(File.separatorChar, '/');
                if (rel.endsWith(".json")) put(rel.substring(0, rel.length() - 5), new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
                else file(rel, Files.readAllBytes(f));
            }
        }
        return this;
    }

    /** Runs the server alone: java -cp target/classes:GSON_JAR contentserver.ContentServer [port] [dir] */
    public static void main(String[] args) throws Exception {
        ContentServer server = new ContentServer(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        if (args.length > 1) server.load(new File(args[1]));
        System.out.println("content server at " + server.url());
        Thread.currentThread().join();
    }
}
