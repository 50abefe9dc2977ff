/*
 * Base class for the bridge tests. It launches MainActivity under Robolectric, posts messages into
 * the androidBridge JavaScript interface as the page would, and parses replies from the last
 * JavaScript the WebView evaluated. Calls are sequential: post returns a fresh id, reply waits
 * until the evaluated script mentions that id, and result joins the two. The Workers shadow and
 * the WebView package are set up so that the bridge can start at all.
 */
package com.dradatra.oofishhut;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.MessageHandler;

import java.net.CookieHandler;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Launches MainActivity and plays its page: posts bridge messages to androidBridge and reads the replies. */
@RunWith(RobolectricTestRunner.class) @Config(shadows = Page.Workers.class)
public abstract class Page {
    /**
     * calls makes each callback id unique within one test: c1, c2, and so on.
     */
    protected MainActivity app; private int calls;

    @Before public void launch() {
        // Robolectric has no WebView provider; the bridge checks its version at start.
        PackageInfo p = new PackageInfo(); p.packageName = "com.google.android.webview"; p.versionName = "120.0"; ShadowWebView.setCurrentWebViewPackage(p);
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Capacitor's cookie plugin sets a JVM-wide handler that hides Set-Cookie from the JDK's HttpsURLConnection.
        CookieHandler.setDefault(null);
    }
    protected String post(String plugin, String method, String options) throws Exception {
        // The message carries the callbackId, pluginId, methodName and options fields that the
        // bridge dispatches on.
        String id = "c" + ++calls; ((MessageHandler) shadowOf(app.getBridge().getWebView()).getJavascriptInterface("androidBridge")).postMessage(new JSONObject().put("callbackId", id).put("pluginId", plugin).put("methodName", method).put("options", new JSONObject(options)).toString()); return id; }
    /** What call id resolved with, or the message that it was rejected with. */
    protected String reply(String id) throws Exception {
        // Only the last evaluated script is checked, so another reply evaluated after this one
        // would hide it. A call should be awaited before the next one is posted.
        String js = until(() -> { String j = shadowOf(app.getBridge().getWebView()).getLastEvaluatedJavascript(); return j != null && j.contains("\"callbackId\":\"" + id + "\"") ? j : null; });
        // Keeps what lies between the first "(" and the final character as the reply object. Its
        // success flag selects between the data JSON and the error message.
        JSONObject r = new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1)); return r.getBoolean("success") ? r.getJSONObject("data").toString() : r.getJSONObject("error").getString("message"); }
    /** Idles the main looper until check gives a value, for up to 20 s. */
    protected <T> T until(Callable<T> check) throws Exception {
        // Each round idles the main looper, so queued bridge work runs before check is polled
        // again, after a 5 ms sleep.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5)) { shadowOf(Looper.getMainLooper()).idle(); T v = check.call(); if (v != null) return v; }
        throw new AssertionError("timed out"); }
    protected String result(String plugin, String method, String options) throws Exception { return reply(post(plugin, method, options)); }

    /** ServiceWorkerController.getInstance() throws under Robolectric; the bridge calls it at start. */
    @Implements(ServiceWorkerController.class) public static class Workers {
        /**
         * A minimal controller: its settings getter returns null and its client setter does
         * nothing.
         */
        @Implementation protected static ServiceWorkerController getInstance() { return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient c) {} }; }
    }
}
