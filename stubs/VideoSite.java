// Stand-in for the video site's web API, for tests and tries: the calls that HutBiliPlugin makes, over HTTPS on
// 127.0.0.1:443, which stubs/hosts names for the site's hosts; build-res.sh makes its certificate. Keys, sessions,
// replies and posts are made and kept here; videos come from stubs/videos.json. scan and confirm play the phone.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VideoSite {
    /** Lifetimes in ms, the page that a QR URL opens, and the cookies that a confirmed login sets. */
    public long keyLife = 180000, sessionLife = 86400000;
    public String qrPage = "https://passport.bilibili.com/h5-app/passport/login/scan";
    public final Set<String> cookies = new HashSet<>(Arrays.asList("SESSDATA", "bili_jct", "DedeUserID"));
    /** Stored comments by rpid, and posts' raw text by id. */
    public final Map<String, JSONObject> replies = new ConcurrentHashMap<>();
    public final Map<String, String> posts = new ConcurrentHashMap<>();
    /** QR keys {made, scanned, uid, name} and sessions by SESSDATA {made, uid, name, csrf}. */
    private final Map<String, String[]> keys = new ConcurrentHashMap<>(), sessions = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> videos = new HashMap<>();
    private final HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    private long ids = 100000;

    public VideoSite() throws Exception {
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray(); KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { store.load(in, pass); }
        KeyManagerFactory km = KeyManagerFactory.getInstance("SunX509"); km.init(store, pass); SSLContext tls = SSLContext.getInstance("TLS"); tls.init(km.getKeyManagers(), null, null);
        JSONArray v = new JSONArray(Files.readString(Paths.get("stubs/videos.json"))); for (int i = 0; i < v.length(); i++) videos.put(v.getJSONObject(i).getString("bvid"), v.getJSONObject(i));
        server.setHttpsConfigurator(new HttpsConfigurator(tls)); server.createContext("/", this::handle); server.start();
    }
    public void close() { server.stop(0); }
    public void scan(String key) { String[] k = keys.get(key); if (k != null) k[1] = "yes"; }
    public void confirm(String key, String uid, String name) { String[] k = keys.get(key); if (k != null && k[1] != null) { k[2] = uid; k[3] = name; } }

    private void handle(HttpExchange x) throws java.io.IOException {
        String out; try { out = answer(x).toString(); } catch (Exception e) { out = "{\"code\":-400}"; }
        byte[] b = out.getBytes("UTF-8"); x.sendResponseHeaders(200, b.length); try (OutputStream o = x.getResponseBody()) { o.write(b); } }

    private JSONObject answer(HttpExchange x) throws Exception {
        String body = new String(x.getRequestBody().readAllBytes(), "UTF-8"), cookie = x.getRequestHeaders().getFirst("Cookie"); Map<String, String> q = form(x.getRequestURI().getRawQuery());
        String[] s = sessions.get(form(cookie == null ? "" : cookie.replace("; ", "&")).getOrDefault("SESSDATA", "")); long now = System.currentTimeMillis();
        if (s != null && now - Long.parseLong(s[0]) >= sessionLife) s = null;
        switch (x.getRequestURI().getPath()) {
            case "/x/passport-login/web/qrcode/generate": { String key = token(); keys.put(key, new String[] {"" + now, null, null, null}); return data(new JSONObject().put("url", qrPage + "?qrcode_key=" + key).put("qrcode_key", key)); }
            case "/x/passport-login/web/qrcode/poll": {
                String key = q.getOrDefault("qrcode_key", ""); String[] k = keys.get(key); int c = 86038;
                if (k == null || now - Long.parseLong(k[0]) >= keyLife) keys.remove(key);
                else if (k[2] == null) c = k[1] == null ? 86101 : 86090;
                else { keys.remove(key); String sess = token(), csrf = token(); sessions.put(sess, new String[] {"" + now, k[2], k[3], csrf}); c = 0;
                    for (String[] p : new String[][] {{"SESSDATA", sess}, {"bili_jct", csrf}, {"DedeUserID", k[2]}}) if (cookies.contains(p[0])) x.getResponseHeaders().add("Set-Cookie", p[0] + "=" + p[1] + "; Path=/; HttpOnly"); }
                return data(new JSONObject().put("code", c)); }
            case "/x/web-interface/nav": return s == null ? code(-101) : data(new JSONObject().put("isLogin", true).put("mid", Long.parseLong(s[1])).put("uname", s[2]));
            case "/x/web-interface/view": return videos.containsKey(q.get("bvid")) ? data(videos.get(q.get("bvid"))) : code(-404);
            // The reply is looked up by rpid alone, and oid and type are ignored. The real reply
            // detail endpoint also takes oid and type, so the video check in the owner test rests
            // on the plugin here.
            case "/x/v2/reply/detail": return replies.containsKey(q.get("rpid")) ? data(new JSONObject().put("reply", replies.get(q.get("rpid")))) : code(12022);
            case "/x/v2/reply/add": {
                // type is never read here, while the real reply/add endpoint requires a type (1
                // for a video) alongside oid, message and csrf.
                Map<String, String> f = form(body); String oid = f.getOrDefault("oid", ""); if (s == null) return code(-101); if (!s[3].equals(f.get("csrf"))) return code(-111);
                if (videos.values().stream().noneMatch(v -> oid.equals(v.optString("aid")))) return code(-404); long id = ++ids;
                replies.put("" + id, new JSONObject().put("rpid", id).put("oid", Long.parseLong(oid)).put("mid", Long.parseLong(s[1])).put("content", new JSONObject().put("message", f.get("message"))));
                return data(new JSONObject().put("rpid", id).put("rpid_str", "" + id)); }
            case "/x/dynamic/feed/create/dyn": {
                if (s == null) return code(-101); if (!s[3].equals(q.get("csrf"))) return code(-111); long id = ++ids;
                posts.put("" + id, new JSONObject(body).getJSONObject("dyn_req").getJSONObject("content").getJSONArray("contents").getJSONObject(0).getString("raw_text"));
                return data(new JSONObject().put("dyn_id", id).put("dyn_id_str", "" + id)); }
            default: return code(-404);
        } }

    private static Map<String, String> form(String raw) throws Exception {
        Map<String, String> m = new HashMap<>(); if (raw != null) for (String p : raw.split("&")) { String[] kv = p.split("=", 2); m.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length < 2 ? "" : URLDecoder.decode(kv[1], "UTF-8")); }
        return m; }
    private static String token() { return UUID.randomUUID().toString().replace("-", ""); }
    private static JSONObject code(int c) throws Exception { return new JSONObject().put("code", c); }
    private static JSONObject data(JSONObject d) throws Exception { return code(0).put("data", d); }
}
