package com.dradatra.oofishhut;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.net.CookieHandler;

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
    protected MainActivity app; private int calls;

    @Before public void launch() {
        // Robolectric has no WebView provider; the bridge checks its version at start.
        PackageInfo p = new PackageInfo(); p.packageName = "com.google.android.webview"; p.versionName = "120.0"; ShadowWebView.setCurrentWebViewPackage(p);
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Capacitor's cookie plugin sets a JVM-wide handler that would hide Set-Cookie from the JDK's HttpsURLConnection.
        CookieHandler.setDefault(null);
    }
    protected WebView web() { return app.getBridge().getWebView(); }
    protected String post(String plugin, String method, String options) throws Exception {
        String id = "c" + ++calls; ((MessageHandler) shadowOf(web()).getJavascriptInterface("androidBridge")).postMessage(new JSONObject().put("callbackId", id).put("pluginId", plugin).put("methodName", method).put("options", new JSONObject(options)).toString()); return id; }
    /** The bridge's answer to call id, as window.Capacitor.fromNative gets it. */
    protected JSONObject reply(String id) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle(); String js = shadowOf(web()).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) return new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1)); }
        throw new AssertionError("no reply to " + id); }
    protected JSONObject call(String plugin, String method, String options) throws Exception { return reply(post(plugin, method, options)); }
    /** What a resolved call gives, or the message of a rejected one. */
    protected String result(String plugin, String method, String options) throws Exception { JSONObject r = call(plugin, method, options); return r.getBoolean("success") ? r.getJSONObject("data").toString() : r.getJSONObject("error").getString("message"); }

    /** ServiceWorkerController.getInstance() throws under Robolectric; the bridge calls it at start. */
    @Implements(ServiceWorkerController.class) public static class Workers {
        @Implementation protected static ServiceWorkerController getInstance() { return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient c) {} }; }
    }
}
