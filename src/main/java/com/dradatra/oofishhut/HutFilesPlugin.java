/*
 * Saves a text string chosen by the web layer as a JSON file through the system create-document
 * picker. saveText validates the text and sanitizes the filename, then opens the picker on the UI
 * thread. documentCreated receives the result with the same call, reads the text from it again and
 * writes it to the chosen content URI on a background thread. The call resolves with cancelled
 * true or false, or rejects with a user-facing message.
 */
package com.dradatra.oofishhut;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@CapacitorPlugin(name = "HutFiles")
public class HutFilesPlugin extends Plugin {
    @PluginMethod
    public void saveText(PluginCall call) {
        // The limit counts UTF-16 chars, not bytes; missing text is rejected the same way.
        String t = call.getString("text"); if (t == null || t.length() > 4000000) { call.reject("导出内容过大，请先减少聊天记录。"); return; }
        // Any character other than a letter, digit, dot, underscore or hyphen becomes '_', so "a
        // b/c.json" becomes "a_b_c.json".
        String n = call.getString("filename", "OO-聊天记录.json").replaceAll("[^\\p{L}\\p{N}._-]", "_");
        if (n.length() > 100 || !n.endsWith(".json")) n = "OO-聊天记录.json";
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("application/json"); i.putExtra(Intent.EXTRA_TITLE, n);
        // The string "documentCreated" must match the @ActivityCallback method name below.
        getActivity().runOnUiThread(() -> { try { startActivityForResult(call, i, "documentCreated"); } catch (Exception e) { call.reject("系统保存窗口暂时无法打开。"); } });
    }

    @ActivityCallback
    private void documentCreated(PluginCall call, ActivityResult result) {
        if (call == null) return;
        // Backing out of the picker resolves with cancelled true instead of rejecting.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) { JSObject out = new JSObject(); out.put("cancelled", true); call.resolve(out); return; }
        Uri uri = result.getData().getData(); String t = call.getString("text");
        // Only content URIs are accepted, since the write goes through the ContentResolver.
        if (uri == null || !"content".equals(uri.getScheme()) || t == null) { call.reject("没有取得可用的保存位置。"); return; }
        // Writing off the thread that delivers the activity result keeps a large export from
        // blocking the UI.
        new Thread(() -> {
            // Mode "wt" truncates an existing file, so no tail of older, longer content remains.
            try (OutputStream s = getContext().getContentResolver().openOutputStream(uri, "wt")) {
                if (s == null) throw new IOException("No output stream");
                s.write(t.getBytes(StandardCharsets.UTF_8)); s.flush(); JSObject out = new JSObject(); out.put("cancelled", false); call.resolve(out);
            } catch (Exception e) { call.reject("导出未完成，聊天记录仍保存在小屋中。"); }
        }, "oo-chat-export").start();
    }
}
