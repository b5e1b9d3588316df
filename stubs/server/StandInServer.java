/*
 * Stand-in for the box's outside servers (the real ones can't be had here), run on loopback:
 *   java stubs/server/StandInServer.java <port> <folder>
 * The box reaches it when its conf keys api_host, upload_host, log_host and update_host are
 * "localhost:<port>". It stores what it receives under <folder>/received/ and serves only what
 * an operator put in <folder>; it answers nothing of its own making:
 *  - GET  /dv/dv.php5?pgl=Remote/RefreshFile&imei=I  -> <folder>/conf/I.conf (the operator's
 *         registration of that box; it mints no nIdDevice). 404 when the box is not registered.
 *  - /dv/dv.php5 with any other pgl (Remote/LogFlush, Remote/CmdStatus, Remote/rmFirmware_...)
 *         -> query + body stored, answered <DV ret="OK" .../>
 *  - POST /prod/box/log?pgl=..&imei=..&sFileName=..  -> body stored (conf, logs, statistics)
 *  - POST multipart (photo upload, conf upload_path) -> part "file" stored, <DV ret="OK" .../>
 *  - an upload named like one already stored is kept beside it, a counter added (X.cmd, X-2.cmd)
 *  - GET  /<product>/latest.json|dev.json|<version>/manifest.json and the files beside them, from
 *         <folder>/update/; a manifest's "url"/"factoryUrl" naming a file of that folder get its
 *         size, sha256 and SHA256withECDSA signature (private key stubs/server/keys/fw_signing_key.pem);
 *         a file asked with "Range: bytes=<from>-" is served from there (206)
 *  - Admin sign-in against <folder>/accounts.json ([{id, username, password, mfaCode?, employee}]):
 *         POST /api/secure/login, POST /api/auth/verify, GET /api/secure/users/{id} (Bearer)
 *  - SIM plans on records in <folder>/api/<collection>.json (arrays): GET /api/secure/sms,
 *         forfaits, devices, assignements (filters by query, page/limit), PUT /api/secure/assignements/{id}
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    private final Path root;
    private final byte[] jwtSecret = new byte[32];
    private final Map<String, String> pendingMfa = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis() / 1000);
    private HttpServer server;

    public StandInServer(Path root) {
        this.root = root;
        new SecureRandom().nextBytes(jwtSecret);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java StandInServer.java <port> <folder>");
            System.exit(2);
        }
        StandInServer s = new StandInServer(Path.of(args[1]));
        int port = s.start(Integer.parseInt(args[0]));
        System.out.println("stand-in server on localhost:" + port + " folder " + s.root.toAbsolutePath());
    }

    /** Binds loopback on [port] (0 = any free port) and returns the bound port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    // ───────────────────────────── routing ─────────────────────────────

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String method = ex.getRequestMethod();
            log(method + " " + ex.getRequestURI() + " (" + body.length + " bytes)");
            if (path.equals("/dv/dv.php5")) dv(ex, q, body);
            else if (path.equals("/prod/box/log")) store(ex, "log", q, body);
            else if (path.equals("/api/secure/login") && method.equals("POST")) login(ex, body);
            else if (path.equals("/api/auth/verify") && method.equals("POST")) verify(ex, body);
            else if (path.startsWith("/api/secure/")) api(ex, method, path.substring("/api/secure/".length()), q, body);
            else if (method.equals("POST") && contentType(ex).startsWith("multipart/form-data")) photo(ex, q, body);
            else if (method.equals("GET")) update(ex, path);
            else send(ex, 404, "text/plain", "not found");
        } catch (Exception e) {
            log("error " + e);
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private void dv(HttpExchange ex, Map<String, String> q, byte[] body) throws IOException {
        String pgl = q.getOrDefault("pgl", "");
        if (pgl.equals("Remote/RefreshFile")) {
            Path conf = root.resolve("conf").resolve(safe(q.getOrDefault("imei", "")) + ".conf");
            if (!Files.isRegularFile(conf)) {
                send(ex, 404, "text/xml", dvReply("KO", "box not registered"));
                return;
            }
            send(ex, 200, "text/plain; charset=utf-8", Files.readString(conf));
            return;
        }
        store(ex, pgl.isEmpty() ? "dv" : pgl, q, body);
    }

    /** Stores query and body under received/<kind>/<imei>/ and answers the DV reply. */
    private void store(HttpExchange ex, String kind, Map<String, String> q, byte[] body) throws IOException {
        Path dir = root.resolve("received").resolve(safe(kind.replace('/', '_')))
            .resolve(safe(q.getOrDefault("imei", "unknown")));
        Files.createDirectories(dir);
        String name = q.containsKey("sFileName") ? safe(q.get("sFileName"))
            : new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + ".txt";
        Path file = unused(dir, name);
        Files.write(file, body);
        Files.writeString(dir.resolve(file.getFileName() + ".query"), ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery());
        send(ex, 200, "text/xml", dvReply("OK", "stored"));
    }

    private void photo(HttpExchange ex, Map<String, String> q, byte[] body) throws IOException {
        String boundary = contentType(ex).replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] file = multipartPart(body, boundary, "file");
        if (file == null) {
            send(ex, 400, "text/xml", dvReply("KO", "no file part"));
            return;
        }
        Path dir = root.resolve("received").resolve("photos").resolve(safe(q.getOrDefault("imei", "unknown")));
        Files.createDirectories(dir);
        String name = safe(q.getOrDefault("sFileName", ids.incrementAndGet() + ".jpg"));
        Path stored = unused(dir, name);
        Files.write(stored, file);
        Files.writeString(dir.resolve(stored.getFileName() + ".query"), ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery());
        send(ex, 200, "text/xml", dvReply("OK", "stored"));
    }

    /** A new file of dir named name, or, when that name is taken, name with a counter before its extension. */
    private static Path unused(Path dir, String name) throws IOException {
        int dot = name.indexOf('.') < 0 ? name.length() : name.indexOf('.');
        for (int n = 1; ; n++) {
            Path p = dir.resolve(n == 1 ? name : name.substring(0, dot) + "-" + n + name.substring(dot));
            try { return Files.createFile(p); } catch (FileAlreadyExistsException taken) { /* the next counter */ }
        }
    }

    private String dvReply(String ret, String message) {
        return "<?xml version=\"1.0\" ?><DV ret=\"" + ret + "\" id=\"" + ids.incrementAndGet()
            + "\" protocol=\"1.0\" sDv_Message=\"" + message + "\"></DV>";
    }

    // ───────────────────────────── updates ─────────────────────────────

    private void update(HttpExchange ex, String path) throws Exception {
        Path base = root.resolve("update");
        Path file = base.resolve(path.substring(1)).normalize();
        if (!file.startsWith(base) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        if (!file.toString().endsWith(".json")) {
            byte[] bytes = Files.readAllBytes(file);
            // A resumed download ("Range: bytes=<from>-") gets the rest of the file as 206.
            String range = ex.getRequestHeaders().getFirst("Range");
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            if (from > 0) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
            send(ex, from > 0 ? 206 : 200, "application/octet-stream", Arrays.copyOfRange(bytes, from, bytes.length));
            return;
        }
        String json = Files.readString(file);
        String host = "http://" + ex.getRequestHeaders().getFirst("Host");
        json = signEntry(json, "url", "size", "sha256", "signature", file.getParent(), base, host);
        json = signEntry(json, "factoryUrl", "factorySize", "factorySha256", "factorySignature", file.getParent(), base, host);
        send(ex, 200, "application/json", json);
    }

    /** Fills size, sha256 and signature of the file named by [urlKey] when it lies in the update folder. */
    private String signEntry(String json, String urlKey, String sizeKey, String shaKey, String sigKey,
                             Path dir, Path base, String host) throws Exception {
        String url = jsonString(json, urlKey);
        if (url == null) return json;
        Path target = url.startsWith("http") ? base.resolve(url.replaceFirst("^https?://[^/]+/", "")).normalize()
            : dir.resolve(url).normalize();
        if (!target.startsWith(base) || !Files.isRegularFile(target)) return json;
        byte[] bytes = Files.readAllBytes(target);
        Signature sig = Signature.getInstance("SHA256withECDSA");
        sig.initSign(signingKey());
        sig.update(bytes);
        String fullUrl = host + "/" + base.relativize(target).toString().replace('\\', '/');
        Map<String, String> set = new LinkedHashMap<>();
        set.put(urlKey, "\"" + fullUrl + "\"");
        set.put(sizeKey, String.valueOf(bytes.length));
        set.put(shaKey, "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)) + "\"");
        set.put(sigKey, "\"" + Base64.getEncoder().encodeToString(sig.sign()) + "\"");
        for (Map.Entry<String, String> e : set.entrySet()) json = jsonPut(json, e.getKey(), e.getValue());
        return json;
    }

    private PrivateKey signingKey() throws Exception {
        Path key = root.resolve("keys").resolve("fw_signing_key.pem");
        if (!Files.isRegularFile(key)) key = Path.of("stubs", "server", "keys", "fw_signing_key.pem");
        String pem = Files.readString(key).replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
    }

    // ───────────────────────────── sign-in ─────────────────────────────

    private void login(HttpExchange ex, byte[] body) throws IOException {
        String text = new String(body, StandardCharsets.UTF_8);
        String account = findAccount("username", jsonString(text, "username"));
        if (account == null || !jsonString(text, "password").equals(jsonString(account, "password"))) {
            send(ex, 401, "application/json", "{\"message\":\"Invalid credentials.\"}");
            return;
        }
        if (jsonString(account, "mfaCode") != null) {
            String vt = Long.toHexString(new SecureRandom().nextLong()) + Long.toHexString(System.nanoTime());
            pendingMfa.put(vt, jsonString(account, "username"));
            send(ex, 200, "application/json", "{\"verification_token\":\"" + vt + "\"}");
            return;
        }
        send(ex, 200, "application/json", "{\"token\":\"" + mint(account) + "\"}");
    }

    private void verify(HttpExchange ex, byte[] body) throws IOException {
        String text = new String(body, StandardCharsets.UTF_8);
        String vt = jsonString(text, "verification_token");
        String username = vt == null ? null : pendingMfa.get(vt);
        String account = username == null ? null : findAccount("username", username);
        if (account == null || !String.valueOf(jsonString(text, "code")).equals(jsonString(account, "mfaCode"))) {
            send(ex, 401, "application/json", "{\"message\":\"Invalid code.\"}");
            return;
        }
        pendingMfa.remove(vt);
        send(ex, 200, "application/json", "{\"token\":\"" + mint(account) + "\"}");
    }

    private String mint(String account) {
        long exp = System.currentTimeMillis() / 1000 + 3600;
        String header = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String payload = b64(("{\"id\":" + jsonNumber(account, "id") + ",\"username\":\"" + jsonString(account, "username")
            + "\",\"exp\":" + exp + "}").getBytes(StandardCharsets.UTF_8));
        return header + "." + payload + "." + b64(hmac(header + "." + payload));
    }

    /** The account of a valid Bearer token this server minted, else null. */
    private String bearerAccount(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        String[] parts = auth.substring(7).trim().split("\\.");
        if (parts.length != 3 || !MessageDigest.isEqual(b64(hmac(parts[0] + "." + parts[1])).getBytes(), parts[2].getBytes())) return null;
        String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        if (Long.parseLong(jsonNumber(payload, "exp")) * 1000 <= System.currentTimeMillis()) return null;
        return findAccount("id", jsonNumber(payload, "id"));
    }

    private String findAccount(String key, String value) {
        if (value == null) return null;
        for (String a : objects(readOr(root.resolve("accounts.json"), "[]"))) {
            String v = key.equals("id") ? jsonNumber(a, "id") : jsonString(a, key);
            if (value.equals(v)) return a;
        }
        return null;
    }

    // ───────────────────────────── SIM plans ─────────────────────────────

    private void api(HttpExchange ex, String method, String rest, Map<String, String> q, byte[] body) throws IOException {
        String account = bearerAccount(ex);
        if (account == null) {
            send(ex, 401, "application/json", "{\"message\":\"JWT Token not found or invalid\"}");
            return;
        }
        Matcher user = Pattern.compile("users/(\\d+)").matcher(rest);
        if (user.matches()) {
            if (!user.group(1).equals(jsonNumber(account, "id"))) {
                send(ex, 403, "application/json", "{\"detail\":\"Access Denied.\"}");
                return;
            }
            String out = account.replaceAll(",?\\s*\"(password|mfaCode)\"\\s*:\\s*\"[^\"]*\"", "").replaceFirst("\\{\\s*,", "{");
            send(ex, 200, "application/json", out);
            return;
        }
        String[] seg = rest.split("/");
        Path file = root.resolve("api").resolve(safe(seg[0]) + ".json");
        if (!Files.isRegularFile(file)) {
            send(ex, 404, "application/json", "{\"hydra:description\":\"Not Found\"}");
            return;
        }
        List<String> rows = objects(Files.readString(file));
        if (method.equals("PUT") && seg.length == 2) {
            put(ex, file, rows, seg[1], new String(body, StandardCharsets.UTF_8));
            return;
        }
        List<String> hit = new ArrayList<>();
        for (String r : rows) {
            boolean ok = true;
            for (Map.Entry<String, String> f : q.entrySet()) {
                if (f.getKey().equals("page") || f.getKey().equals("limit") || f.getKey().startsWith("order[")) continue;
                String v = dotted(r, f.getKey());
                if (v == null || !v.equals(f.getValue())) { ok = false; break; }
            }
            if (ok) hit.add(r);
        }
        if (q.containsKey("order[id]")) {
            hit.sort((a, b) -> Long.compare(Long.parseLong(jsonNumber(a, "id")), Long.parseLong(jsonNumber(b, "id")))
                * (q.get("order[id]").equalsIgnoreCase("desc") ? -1 : 1));
        }
        int limit = Integer.parseInt(q.getOrDefault("limit", "30"));
        int page = Integer.parseInt(q.getOrDefault("page", "1"));
        List<String> out = hit.subList(Math.min(hit.size(), (page - 1) * limit), Math.min(hit.size(), page * limit));
        send(ex, 200, "application/json", "[" + String.join(",", out) + "]");
    }

    /** PUT on an assignement: its "forfait" becomes the forfait named by the IRI in the body. */
    private void put(HttpExchange ex, Path file, List<String> rows, String id, String body) throws IOException {
        String iri = jsonString(body, "forfait");
        String fid = iri == null ? null : iri.replaceAll(".*/", "");
        Path forfaits = root.resolve("api").resolve("forfaits.json");
        String forfait = null;
        for (String f : objects(readOr(forfaits, "[]"))) if (jsonNumber(f, "id").equals(fid)) forfait = f;
        if (forfait == null) {
            send(ex, 422, "application/json", "{\"hydra:description\":\"forfait: Item not found for \\\"" + iri + "\\\".\"}");
            return;
        }
        for (int i = 0; i < rows.size(); i++) {
            if (jsonNumber(rows.get(i), "id").equals(id)) {
                String row = rows.get(i);
                String updated = row.contains("\"forfait\"") ? jsonPut(row, "forfait", "{\"id\":" + fid + "}")
                    : row.replaceFirst("\\}\\s*$", ",\"forfait\":{\"id\":" + fid + "}}");
                rows.set(i, updated);
                Files.writeString(file, "[" + String.join(",\n", rows) + "]");
                send(ex, 200, "application/json", updated);
                return;
            }
        }
        send(ex, 404, "application/json", "{\"hydra:description\":\"Not Found\"}");
    }

    // ───────────────────────────── helpers ─────────────────────────────

    private static String contentType(HttpExchange ex) {
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        return ct == null ? "" : ct;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i <= 0) continue;
            m.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String safe(String s) {
        String r = s.replaceAll("[^A-Za-z0-9._-]", "_");
        return r.isEmpty() || r.startsWith(".") ? "_" + r : r;
    }

    private static String readOr(Path p, String dflt) {
        try { return Files.readString(p); } catch (IOException e) { return dflt; }
    }

    private static byte[] multipartPart(byte[] body, String boundary, String name) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0 || !part.substring(0, headerEnd).matches("(?s).*name=\"" + Pattern.quote(name) + "\".*")) continue;
            String data = part.substring(headerEnd + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            return data.getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    /** Top-level objects of a JSON array, as text. */
    private static List<String> objects(String array) {
        List<String> out = new ArrayList<>();
        int depth = 0, start = -1;
        boolean str = false;
        for (int i = 0; i < array.length(); i++) {
            char c = array.charAt(i);
            if (str) { if (c == '\\') i++; else if (c == '"') str = false; continue; }
            if (c == '"') str = true;
            else if (c == '{') { if (depth++ == 0) start = i; }
            else if (c == '}') { if (--depth == 0) out.add(array.substring(start, i + 1)); }
        }
        return out;
    }

    /** Value of the first member [key] at the top level of [obj] (object text, number or string), or null. */
    private static String member(String obj, String key) {
        int depth = 0;
        boolean str = false;
        for (int i = 0; i < obj.length(); i++) {
            char c = obj.charAt(i);
            if (str) { if (c == '\\') i++; else if (c == '"') str = false; continue; }
            if (c == '{' || c == '[') depth++;
            else if (c == '}' || c == ']') depth--;
            else if (c == '"') {
                int end = obj.indexOf('"', i + 1);
                if (depth == 1 && obj.substring(i + 1, end).equals(key) && obj.substring(end + 1).trim().startsWith(":")) {
                    int v = obj.indexOf(':', end) + 1;
                    while (Character.isWhitespace(obj.charAt(v))) v++;
                    return valueAt(obj, v);
                }
                str = true;
            }
        }
        return null;
    }

    private static String valueAt(String s, int v) {
        char c = s.charAt(v);
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            for (int i = v + 1; i < s.length(); i++) {
                char d = s.charAt(i);
                if (d == '\\') { b.append(s.charAt(++i)); continue; }
                if (d == '"') return "\"" + b + "\"";
                b.append(d);
            }
        }
        if (c == '{' || c == '[') {
            int depth = 0;
            boolean str = false;
            for (int i = v; i < s.length(); i++) {
                char d = s.charAt(i);
                if (str) { if (d == '\\') i++; else if (d == '"') str = false; continue; }
                if (d == '"') str = true;
                else if (d == '{' || d == '[') depth++;
                else if ((d == '}' || d == ']') && --depth == 0) return s.substring(v, i + 1);
            }
        }
        int e = v;
        while (e < s.length() && ",}]".indexOf(s.charAt(e)) < 0) e++;
        return s.substring(v, e).trim();
    }

    private static String jsonString(String obj, String key) {
        String v = member(obj, key);
        return v != null && v.startsWith("\"") ? v.substring(1, v.length() - 1) : null;
    }

    private static String jsonNumber(String obj, String key) {
        String v = member(obj, key);
        return v == null ? "" : v.replace("\"", "");
    }

    /** A dotted path (forfaitTo.phoneNumber) read as text; numbers and strings compare alike. */
    private static String dotted(String obj, String path) {
        String cur = obj;
        for (String k : path.split("\\.")) {
            if (cur == null) return null;
            cur = member(cur, k);
        }
        if (cur != null && cur.startsWith("{")) cur = member(cur, "id");   // a relation filters by its id
        return cur == null ? null : cur.replace("\"", "");
    }

    /** Sets top-level [key] of a JSON object text to the raw JSON [value]. */
    private static String jsonPut(String obj, String key, String value) {
        String old = member(obj, key);
        if (old == null) return obj.replaceFirst("\\}\\s*$", (obj.trim().equals("{}") ? "" : ",") + "\"" + key + "\":" + Matcher.quoteReplacement(value) + "}");
        Matcher m = Pattern.compile("(\"" + Pattern.quote(key) + "\"\\s*:\\s*)" + Pattern.quote(old)).matcher(obj);
        return m.find() ? obj.substring(0, m.start()) + m.group(1) + value + obj.substring(m.end()) : obj;
    }

    private byte[] hmac(String s) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(jwtSecret, "HmacSHA256"));
            return mac.doFinal(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    private static void log(String line) {
        System.out.println("[stand-in] " + line);
    }
}
