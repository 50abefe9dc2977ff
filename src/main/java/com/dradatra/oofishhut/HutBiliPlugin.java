/*
 * Exposes Bilibili account actions to the web layer as a Capacitor plugin: QR-code login, reading
 * a video and the user's own comment, and posting a comment or a text dynamic. Every plugin method
 * hands its work to run, which executes it on one single-thread worker, so the shared fields
 * pendingKey, uid, name and session are only changed from that thread. Login is begin followed by
 * repeated poll calls until one returns a connected account. The cookies captured at that point
 * become session and are sent with later requests. Each API reply passes through data, which
 * unwraps the JSON envelope or throws a VisibleError whose text reaches the caller.
 */
package com.dradatra.oofishhut;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "HutBili")
public class HutBiliPlugin extends Plugin {
    private static final String HOME = "https://www.bilibili.com";
    private static final String API = "https://api.bilibili.com";
    private static final String PASSPORT = "https://passport.bilibili.com/x/passport-login/web/qrcode/";
    /**
     * Only these cookie names are kept from login responses, so session can never hold more than
     * these five entries.
     */
    private static final Set<String> COOKIE_NAMES = new HashSet<>(Arrays.asList("SESSDATA", "bili_jct", "DedeUserID", "buvid3", "buvid4"));
    /**
     * Runs queued operations one at a time in submission order, which serializes access to the
     * mutable fields below without locks.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Cookie name to value, joined into the Cookie header on authenticated calls. It is empty
     * until a poll succeeds.
     */
    private final Map<String, String> session = new LinkedHashMap<>();
    /**
     * pendingKey is non-empty only while a QR login is in flight. uid is empty while disconnected,
     * and account() uses it to pick the reported state.
     */
    private String pendingKey = "", uid = "", name = "";

    /**
     * Interrupts a running request; operations still queued are dropped without running.
     */
    @Override protected void handleOnDestroy() { worker.shutdownNow(); }

    @PluginMethod public void begin(PluginCall c) { run(c, false, () -> {
        // Clears any earlier key first, so a failed generate leaves no stale login pending, which
        // would otherwise block requireAccount.
        pendingKey = ""; JSONObject d = data(request(PASSPORT + "generate?source=main-fe-header", null, null, null, null));
        String u = d.optString("url"); URL parsed = new URL(u); String key = d.optString("qrcode_key");
        // The URL must be https on the default port, with no user info and one of the two listed
        // hosts, and the key must be non-empty. An unparsable URL throws from new URL and gets the
        // generic rejection.
        if (!"https".equals(parsed.getProtocol()) || parsed.getUserInfo() != null || parsed.getPort() != -1 || (!"passport.bilibili.com".equals(parsed.getHost()) && !"account.bilibili.com".equals(parsed.getHost())) || key.isEmpty()) throw new VisibleError("B 站暂未返回可用的登录二维码。");
        // The key is stored only after validation. Only the URL goes back to the caller, and poll
        // uses the key.
        pendingKey = key; return value("url", u); }); }

    @PluginMethod public void poll(PluginCall c) { run(c, false, () -> {
        // With no login in flight, this just reports the current account without touching the
        // network.
        if (pendingKey.isEmpty()) return account();
        Map<String, String> found = new LinkedHashMap<>();
        // found collects the whitelisted cookies from this response. A missing inner code defaults
        // to -1, which falls through to the final rejection.
        int code = data(request(PASSPORT + "poll?source=main-fe-header&qrcode_key=" + encode(pendingKey), null, null, null, found)).optInt("code", -1);
        // The key is consumed as soon as the code is 0, so if the checks below fail, the next poll
        // reports the account instead of reusing a spent key.
        if (code == 0) { pendingKey = ""; if (!found.containsKey("SESSDATA") || !found.containsKey("bili_jct")) throw new VisibleError("B 站没有返回完整会话，请重新扫码。");
            // Checks the fresh cookies with a nav call before adopting them. If this fails, the
            // previous session stays untouched.
            JSONObject nav = data(request(API + "/x/web-interface/nav", null, null, found, null)); String mid = nav.optString("mid");
            if (!nav.optBoolean("isLogin") || !number(mid)) throw new VisibleError("没有确认到登录账号，请重新扫码。");
            // Replaces the whole session rather than merging into it, so cookies from an earlier
            // account cannot mix with the new ones.
            session.clear(); session.putAll(found); uid = mid; name = nav.optString("uname", "B 站账号"); return account(); }
        // QR login states: 86101 not yet scanned, 86090 scanned, 86038 expired
        if (code == 86101) return value("state", "waiting"); if (code == 86090) return value("state", "scanned"); if (code == 86038) { pendingKey = ""; return value("state", "expired"); }
        // Any other code leaves pendingKey set, so the caller may keep polling.
        throw new VisibleError("B 站暂未确认登录，请重新获取二维码。"); }); }

    @PluginMethod public void status(PluginCall c) { run(c, false, this::account); }
    /**
     * Only abandons an in-flight QR login; a connected account stays connected.
     */
    @PluginMethod public void cancelLogin(PluginCall c) { run(c, false, () -> { pendingKey = ""; return account(); }); }
    /**
     * Forgets the account locally only; no request is sent to Bilibili.
     */
    @PluginMethod public void disconnect(PluginCall c) { run(c, false, () -> { session.clear(); uid = ""; name = ""; pendingKey = ""; return account(); }); }

    @PluginMethod public void videoInfo(PluginCall c) { run(c, false, () -> {
        // video() has already checked that the API echoed this same bvid.
        String bvid = videoId(c); JSONObject v = video(bvid); JSObject out = value("bvid", bvid);
        out.put("title", v.optString("title")); out.put("description", v.optString("desc")); JSONObject owner = v.optJSONObject("owner"); out.put("owner", owner == null ? "" : owner.optString("name")); return out; }); }

    /**
     * Uses confirmation=true, so a failure after the request may have been sent is reported as
     * unconfirmed rather than as a read failure.
     */
    @PluginMethod public void comment(PluginCall c) { run(c, true, () -> {
        // The account and the confirmed flag are checked before any input or network work, so
        // nothing is posted unless the caller passed the matching uid and confirmed=true.
        requireAccount(c, true); String bvid = videoId(c); String message = bodyText(c); JSONObject v = video(bvid);
        // The bili_jct cookie doubles as the csrf form field. The aid from the view call is the
        // numeric oid the reply endpoint needs.
        JSONObject r = data(request(API + "/x/v2/reply/add", "type=1&plat=1&oid=" + v.optString("aid") + "&message=" + encode(message) + "&csrf=" + encode(session.get("bili_jct")), "application/x-www-form-urlencoded", session, null));
        JSObject out = value("rpid", receiptId(r, "rpid_str", "rpid")); out.put("bvid", bvid); return out; }); }

    @PluginMethod public void dynamic(PluginCall c) { run(c, true, () -> {
        requireAccount(c, true); String text = bodyText(c);
        // Builds a single plain-text content item holding the trimmed text, with attach_card set
        // to JSON null.
        JSONObject body = new JSONObject().put("dyn_req", new JSONObject().put("scene", 1).put("attach_card", JSONObject.NULL).put("content", new JSONObject().put("contents", new JSONArray().put(new JSONObject().put("raw_text", text).put("type", 1).put("biz_id", "")))).put("meta", new JSONObject().put("app_meta", new JSONObject().put("from", "create.dynamic.web").put("mobi_app", "web"))));
        // The csrf value goes in the query string here because the body is JSON, not form data.
        JSONObject r = data(request(API + "/x/dynamic/feed/create/dyn?csrf=" + encode(session.get("bili_jct")), body.toString(), "application/json", session, null));
        return value("dynamicId", receiptId(r, "dyn_id_str", "dyn_id")); }); }

    @PluginMethod public void readOwnComment(PluginCall c) { run(c, false, () -> {
        requireAccount(c, false); String bvid = videoId(c), rpid = c.getString("rpid", ""), aid;
        // rpid must pass number() before it is put unencoded into the URL.
        if (!number(rpid)) throw new VisibleError("请输入有效的评论编号。"); aid = video(bvid).optString("aid"); JSONObject reply = data(request(API + "/x/v2/reply/detail?type=1&oid=" + aid + "&rpid=" + rpid, null, null, session, null)).optJSONObject("reply");
        // The reply must match the requested rpid, this video's aid and the logged-in uid, so
        // another user's comment is rejected even if the API returns it.
        if (reply == null || !rpid.equals(reply.optString("rpid")) || !aid.equals(reply.optString("oid")) || !uid.equals(reply.optString("mid"))) throw new VisibleError("没有找到属于当前账号和视频的公开评论。");
        JSONObject content = reply.optJSONObject("content"); String text = content == null ? "" : content.optString("message");
        // Whitespace-only content counts as having no text.
        if (text.trim().isEmpty()) throw new VisibleError("该评论没有可用的文字。"); JSObject out = value("rpid", rpid); out.put("bvid", bvid); out.put("text", text); return out; }); }

    /**
     * Rejects unless the reply echoes the same bvid with a numeric aid. The bvid needs no encoding
     * because videoId allows only letters and digits.
     */
    private JSONObject video(String bvid) throws Exception { JSONObject v = data(request(API + "/x/web-interface/view?bvid=" + bvid, null, null, session, null)); if (!number(v.optString("aid")) || !bvid.equals(v.optString("bvid"))) throw new VisibleError("无法确认视频，请核对 BV 号。"); return v; }
    private JSObject account() { JSObject r = value("state", uid.isEmpty() ? "disconnected" : "connected"); r.put("uid", uid); r.put("name", name); return r; }
    /**
     * The caller must pass the connected uid, and no QR login may be in flight. When confirmation
     * is true, confirmed must be exactly true; a missing or false flag rejects.
     */
    private void requireAccount(PluginCall c, boolean confirmation) throws VisibleError { if (uid.isEmpty() || !uid.equals(c.getString("uid", "")) || !pendingKey.isEmpty()) throw new VisibleError("请先完成扫码并确认当前 B 站账号。"); if (confirmation && !Boolean.TRUE.equals(c.getBoolean("confirmed"))) throw new VisibleError("请确认当前内容后再发布。"); }
    /**
     * BV plus exactly ten ASCII letters or digits: BVabcdefghij passes, while BV123 and
     * bvabcdefghij fail.
     */
    private static String videoId(PluginCall c) throws VisibleError { String v = c.getString("bvid", ""); if (!v.matches("BV[A-Za-z0-9]{10}")) throw new VisibleError("请输入有效的 BV 号。"); return v; }
    /**
     * After trimming, the text needs 1 to 1000 UTF-16 chars and no NUL character.
     */
    private static String bodyText(PluginCall c) throws VisibleError { String v = c.getString("text", "").trim(); if (v.isEmpty() || v.length() > 1000 || v.indexOf(0) >= 0) throw new VisibleError("正文须为 1 到 1000 字。"); return v; }
    /**
     * A positive decimal with no leading zero and at most 20 digits: 123 passes, while 0123 and -1
     * fail. IDs stay strings and are never parsed into a long.
     */
    private static boolean number(String v) { return v.matches("[1-9][0-9]{0,19}"); }
    /**
     * Form encoding, so a space becomes '+'.
     */
    private static String encode(String v) throws Exception { return URLEncoder.encode(v, "UTF-8"); }
    private static JSObject value(String key, String v) { JSObject out = new JSObject(); out.put(key, v); return out; }
    /**
     * Prefers the string field and falls back to the alias. A plain IOException makes run reject
     * with the generic message rather than a VisibleError's text.
     */
    private static String receiptId(JSONObject data, String key, String alias) throws IOException { String v = data.optString(key); if (!number(v)) v = data.optString(alias); if (!number(v)) throw new IOException("Missing receipt"); return v; }
    /**
     * A missing code reads as Integer.MIN_VALUE and is treated as a failure. -101 and -111 get
     * their own message; any other non-zero code, or a missing data object, gets the generic one.
     */
    private static JSONObject data(JSONObject body) throws VisibleError { int code = body.optInt("code", Integer.MIN_VALUE); JSONObject d = body.optJSONObject("data"); if (code == -101 || code == -111) throw new VisibleError("B 站会话已失效，请重新扫码。"); if (code != 0 || d == null) throw new VisibleError("B 站暂未接受此操作，请到 B 站核对当前状态。"); return d; }

    /**
     * One HTTPS exchange: GET when body is null, otherwise POST with the given content type.
     * Cookies are joined as "a=1; b=2". Redirects are not followed, so any non-200 status,
     * redirects included, throws.
     */
    private static JSONObject request(String url, String body, String type, Map<String, String> cookies, Map<String, String> capture) throws Exception {
        HttpsURLConnection h = (HttpsURLConnection) new URL(url).openConnection(); try { h.setConnectTimeout(10000); h.setReadTimeout(12000); h.setInstanceFollowRedirects(false); h.setRequestProperty("Accept", "application/json"); h.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/124.0 Safari/537.36"); h.setRequestProperty("Referer", HOME + "/"); if (cookies != null && !cookies.isEmpty()) { StringBuilder c = new StringBuilder(); for (Map.Entry<String, String> e : cookies.entrySet()) { if (c.length() > 0) c.append("; "); c.append(e.getKey()).append('=').append(e.getValue()); } h.setRequestProperty("Cookie", c.toString()); }
            // Fixed-length streaming sends a Content-Length matching the UTF-8 byte count instead
            // of buffering the body.
            if (body != null) { byte[] data = body.getBytes(StandardCharsets.UTF_8); h.setRequestMethod("POST"); h.setDoOutput(true); h.setRequestProperty("Origin", HOME); h.setRequestProperty("Content-Type", type); h.setFixedLengthStreamingMode(data.length); try (OutputStream s = h.getOutputStream()) { s.write(data); } }
            // Keep only the known session cookies from Set-Cookie headers
            if (h.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IOException("Bilibili HTTP request failed"); if (capture != null) for (Map.Entry<String, List<String>> e : h.getHeaderFields().entrySet()) if ("Set-Cookie".equalsIgnoreCase(e.getKey())) for (String raw : e.getValue()) { String[] pair = raw.split(";", 2)[0].split("=", 2); if (pair.length == 2 && COOKIE_NAMES.contains(pair[0]) && !pair[1].isEmpty()) capture.put(pair[0], pair[1]); }
            // Caps the body at 1 MiB: reads of up to 8192 bytes throw once out.size()+n would pass
            // 1048576. A non-JSON body makes the JSONObject constructor throw.
            try (InputStream in = h.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] buffer = new byte[8192]; int n; while ((n = in.read(buffer)) != -1) { if (out.size() + n > 1024 * 1024) throw new IOException("Bilibili response too large"); out.write(buffer, 0, n); } return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)); }
        } finally { h.disconnect(); } }
    /**
     * Lets the lambdas throw checked exceptions, which Runnable and Supplier cannot.
     */
    private interface Operation { JSObject call() throws Exception; }
    /**
     * Resolves with the operation's result, or rejects with a VisibleError's own message. Any
     * other exception gets one of two generic messages chosen by confirmation; write actions get
     * the one asking the user to check Bilibili before retrying.
     */
    private void run(PluginCall c, boolean confirmation, Operation o) { worker.execute(() -> { try { c.resolve(o.call()); } catch (VisibleError e) { c.reject(e.getMessage()); } catch (Exception e) { c.reject(confirmation ? "提交结果未确认，请先到 B 站核对，再决定是否重试。" : "暂时无法读取 B 站，请检查网络或在 B 站打开。"); } }); }
    /**
     * Marks errors whose message is meant to be shown; run passes it straight to reject.
     */
    private static final class VisibleError extends Exception { VisibleError(String m) { super(m); } }
}
