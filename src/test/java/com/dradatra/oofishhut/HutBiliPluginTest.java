/*
 * Tests the HutBili plugin through the bridge against a local VideoSite server, which is started
 * fresh before each test and stopped after it. A login always runs in the same order: begin gives
 * a QR key, site.scan and site.confirm act as the phone, and poll then collects the session. The
 * helpers build option JSON by string concatenation. Replies are compared as exact JSON strings or
 * as exact rejection messages, so key order and message wording are both checked. Writes are also
 * checked against what the site stored in its replies and posts maps.
 */
package com.dradatra.oofishhut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.VideoSite;

public class HutBiliPluginTest extends Page {
    /**
     * FISH is a raw JSON member that is spliced into both options and expected replies. ACCOUNT is
     * the refusal given when there is no session or the uid differs from the connected account.
     * NONE is the disconnected status.
     */
    private static final String FISH = "\"bvid\":\"BV1oo4y1Fish\"", ACCOUNT = "请先完成扫码并确认当前 B 站账号。", NOT_FOUND = "没有找到属于当前账号和视频的公开评论。", NONE = "{\"state\":\"disconnected\",\"uid\":\"\",\"name\":\"\"}";
    private VideoSite site;

    @Before public void open() throws Exception { site = new VideoSite(); }
    @After public void close() { site.close(); }

    private String bili(String method, String options) throws Exception { return result("HutBili", method, options); }
    /** Starts a QR login and returns its key, as the phone reads it from the code. */
    private String begin() throws Exception { return new JSONObject(bili("begin", "{}")).getString("url").replaceAll(".*qrcode_key=", ""); }
    /**
     * Returns the poll reply, which is either the connected-account JSON or a rejection message.
     * scan must come before confirm, because VideoSite.confirm ignores a key that has not been
     * scanned.
     */
    private String login(String uid, String name) throws Exception { String k = begin(); site.scan(k); site.confirm(k, uid, name); return bili("poll", "{}"); }
    /**
     * The text goes into the JSON unescaped, so it must not contain a quote or a backslash.
     * confirmed is always true here, so these calls never hit the confirm-first refusal.
     */
    private String comment(String uid, String text) throws Exception { return bili("comment", "{\"uid\":\"" + uid + "\",\"confirmed\":true," + FISH + ",\"text\":\"" + text + "\"}"); }
    private String rpid(String reply) throws Exception { return new JSONObject(reply).getString("rpid"); }

    @Test public void beginGivesTheQrUrl() throws Exception {
        String url = new JSONObject(bili("begin", "{}")).getString("url");
        // Polling straight after begin reports waiting, because the site still answers that the
        // key is unscanned.
        assertTrue(url, url.startsWith("https://passport.bilibili.com/")); assertEquals("{\"state\":\"waiting\"}", bili("poll", "{}"));
    }
    @Test public void pollFollowsTheLogin() throws Exception {
        String k = begin(); assertEquals("{\"state\":\"waiting\"}", bili("poll", "{}"));
        site.scan(k); assertEquals("{\"state\":\"scanned\"}", bili("poll", "{}"));
        site.confirm(k, "42", "小鱼"); assertEquals("{\"state\":\"connected\",\"uid\":\"42\",\"name\":\"小鱼\"}", bili("poll", "{}"));
    }
    @Test public void statusGivesTheAccount() throws Exception { assertEquals(login("42", "小鱼"), bili("status", "{}")); }
    @Test public void cancelDropsThePendingQr() throws Exception {
        // A second begin leaves a pending key, which cancelLogin drops while answering with the
        // still-connected account. A later poll then reports that account rather than waiting.
        String account = login("42", "小鱼"); begin(); assertEquals(account, bili("cancelLogin", "{}")); assertEquals(account, bili("poll", "{}"));
    }
    @Test public void disconnectDropsTheSession() throws Exception {
        // After disconnect, the old uid 42 no longer matches any session, so the comment is
        // refused.
        login("42", "小鱼"); assertEquals(NONE, bili("disconnect", "{}")); assertEquals(ACCOUNT, comment("42", "hi"));
    }
    @Test public void videoInfoGivesTheVideo() throws Exception {
        assertEquals("{" + FISH + ",\"title\":\"小屋的一天\",\"description\":\"鱼缸换水记\",\"owner\":\"鱼小屋\"}", bili("videoInfo", "{" + FISH + "}"));
    }
    @Test public void commentIsStoredOnTheSite() throws Exception {
        // The plugin trims the text before sending it: " 换水 & 喂鱼 " is stored without its outer
        // spaces. The & survives form encoding, and mid 42 comes from the session.
        login("42", "小鱼"); String r = comment("42", " 换水 & 喂鱼 "); JSONObject stored = site.replies.get(rpid(r));
        assertEquals("{\"rpid\":\"" + rpid(r) + "\"," + FISH + "}", r); assertEquals("换水 & 喂鱼", stored.getJSONObject("content").getString("message")); assertEquals(42, stored.getLong("mid"));
    }
    @Test public void dynamicIsStoredOnTheSite() throws Exception {
        // The % sign must survive encoding in the request body, so the stored raw_text equals the
        // input.
        login("42", "小鱼"); String id = new JSONObject(bili("dynamic", "{\"uid\":\"42\",\"confirmed\":true,\"text\":\"今天 100% 晴\"}")).getString("dynamicId"); assertEquals("今天 100% 晴", site.posts.get(id));
    }
    @Test public void readOwnCommentGivesItsText() throws Exception {
        login("42", "小鱼"); String rpid = rpid(comment("42", "好看"));
        assertEquals("{\"rpid\":\"" + rpid + "\"," + FISH + ",\"text\":\"好看\"}", bili("readOwnComment", "{\"uid\":\"42\"," + FISH + ",\"rpid\":\"" + rpid + "\"}"));
    }

    @Test public void beginRejectsAnUnsafeQrUrl() throws Exception {
        // Each page differs from the accepted form in just one way: host, port, user info or
        // scheme. Every one of them gets the same refusal.
        for (String page : new String[] {"https://passport.example.com/scan", "https://passport.bilibili.com:8443/scan", "https://u@passport.bilibili.com/scan", "http://passport.bilibili.com/scan"}) {
            site.qrPage = page; assertEquals(page, "B 站暂未返回可用的登录二维码。", bili("begin", "{}")); }
        // No stale key is left: poll gives the account.
        assertEquals(NONE, bili("poll", "{}"));
    }
    @Test public void pollRejectsExpiredAndIncompleteLogins() throws Exception {
        // With keyLife 0, now minus made is at least 0 at the first poll, so the key is already
        // expired. The value is reset so that later logins work.
        site.keyLife = 0; begin(); assertEquals("{\"state\":\"expired\"}", bili("poll", "{}")); site.keyLife = 180000;
        String account = login("42", "小鱼");
        // Without bili_jct in Set-Cookie, the login is refused as incomplete. The cookie is put
        // back for the next login.
        site.cookies.remove("bili_jct"); assertEquals("B 站没有返回完整会话，请重新扫码。", login("43", "大鱼")); site.cookies.add("bili_jct");
        // A session that nav no longer confirms keeps the previous account.
        site.sessionLife = 0; assertEquals("B 站会话已失效，请重新扫码。", login("43", "大鱼")); assertEquals(account, bili("status", "{}"));
    }
    @Test public void writesNeedTheConnectedAccount() throws Exception {
        assertEquals(ACCOUNT, comment("42", "hi")); login("42", "小鱼"); assertEquals(ACCOUNT, comment("43", "hi"));
        // A dynamic without confirmed:true is refused before any request is made.
        assertEquals("请确认当前内容后再发布。", bili("dynamic", "{\"uid\":\"42\",\"text\":\"hi\"}"));
        // Once a new QR login has begun, even the still-connected uid 42 is refused.
        begin(); assertEquals(ACCOUNT, bili("readOwnComment", "{\"uid\":\"42\"," + FISH + ",\"rpid\":\"1\"}"));
    }
    @Test public void idsTextsAndOwnersAreChecked() throws Exception {
        login("42", "小鱼"); String rpid = rpid(comment("42", "hi"));
        // The BV id here has 11 characters against FISH's 12, so it fails the format check.
        assertEquals("请输入有效的 BV 号。", bili("videoInfo", "{\"bvid\":\"BV1oo4y1Fis\"}"));
        // Whitespace-only text trims to length 0, and 1001 characters is one over the limit. Both
        // lie outside the range of 1 to 1000.
        assertEquals("正文须为 1 到 1000 字。", comment("42", "   ")); assertEquals("正文须为 1 到 1000 字。", comment("42", "x".repeat(1001)));
        // The rpid with a leading zero fails the format check before the site is asked.
        assertEquals("请输入有效的评论编号。", bili("readOwnComment", "{\"uid\":\"42\"," + FISH + ",\"rpid\":\"0" + rpid + "\"}"));
        // The rpid exists but belongs to another video. Next, the same rpid read as uid 43 belongs
        // to another account; both count as not found.
        assertEquals(NOT_FOUND, bili("readOwnComment", "{\"uid\":\"42\",\"bvid\":\"BV1hut41Lamp\",\"rpid\":\"" + rpid + "\"}"));
        login("43", "大鱼"); assertEquals(NOT_FOUND, bili("readOwnComment", "{\"uid\":\"43\"," + FISH + ",\"rpid\":\"" + rpid + "\"}"));
    }
    @Test public void receiptTakesTheAliasOnlyWhenTheFieldIsNoNumber() throws Exception {
        // receiptId is private static, so it is reached by reflection and invoked with a null
        // receiver. "7" in id_str is taken as is, while "07" is not accepted as a number, so the
        // alias id 8 is used.
        Method m = HutBiliPlugin.class.getDeclaredMethod("receiptId", JSONObject.class, String.class, String.class); m.setAccessible(true);
        assertEquals("7", m.invoke(null, new JSONObject("{\"id_str\":\"7\",\"id\":8}"), "id_str", "id"));
        assertEquals("8", m.invoke(null, new JSONObject("{\"id_str\":\"07\",\"id\":8}"), "id_str", "id"));
    }
    @Test public void refusalsAndFailuresHaveTheirMessages() throws Exception {
        // This id has a valid form, but the site answers -404, which becomes the refusal message.
        assertEquals("B 站暂未接受此操作，请到 B 站核对当前状态。", bili("videoInfo", "{\"bvid\":\"BV1234567890\"}"));
        login("42", "小鱼"); site.sessionLife = 0; assertEquals("B 站会话已失效，请重新扫码。", comment("42", "hi"));
        // Once the server is closed, a read gives the network message. A failed write instead
        // reports its result as unconfirmed.
        site.close(); assertEquals("暂时无法读取 B 站，请检查网络或在 B 站打开。", bili("videoInfo", "{" + FISH + "}"));
        assertEquals("提交结果未确认，请先到 B 站核对，再决定是否重试。", comment("42", "hi"));
    }
}
