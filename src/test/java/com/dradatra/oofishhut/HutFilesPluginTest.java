/*
 * Tests saveText through the bridge, acting as the system create-document picker through
 * Robolectric's shadows. An output stream is registered for the picked uri so the bytes the plugin
 * writes can be read back. Each save posts the call, waits for the picker intent, answers it with
 * a result code, and only then reads the reply.
 */
package com.dradatra.oofishhut;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class HutFilesPluginTest extends Page {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private Intent picker;

    /** Calls saveText and answers the system's create-document screen with a result code; returns the reply. */
    private String save(String options, int code) throws Exception {
        // post returns at once, and the picker intent is started asynchronously, so until keeps
        // idling the looper until it appears.
        String id = post("HutFiles", "saveText", options); ShadowActivity a = shadowOf(app); ShadowActivity.IntentForResult started = until(a::getNextStartedActivityForResult);
        Uri uri = Uri.parse("content://docs/chat.json"); shadowOf(app.getContentResolver()).registerOutputStream(uri, written); picker = started.intent;
        // The reply is read only after receiveResult, because the call stays pending while the
        // picker is open.
        a.receiveResult(picker, code, new Intent().setData(uri)); return reply(id); }

    @Test public void writesTheTextWherePicked() throws Exception {
        for (String text : new String[] {"[{\"role\":\"user\"}]", "鱼小屋的聊天记录 ✓"}) {
            // The space in "a b.json" becomes "_" in the picker title.
            written.reset(); assertEquals("{\"cancelled\":false}", save(new JSONObject().put("text", text).put("filename", "a b.json").toString(), Activity.RESULT_OK));
            assertEquals(text, written.toString(StandardCharsets.UTF_8.name()));
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction()); assertEquals("application/json", picker.getType());
            assertEquals(true, picker.hasCategory(Intent.CATEGORY_OPENABLE)); assertEquals("a_b.json", picker.getStringExtra(Intent.EXTRA_TITLE)); }
    }

    @Test public void cancelledPickWritesNothing() throws Exception {
        assertEquals("{\"cancelled\":true}", save("{\"text\":\"x\"}", Activity.RESULT_CANCELED)); assertEquals(0, written.size());
    }

    @Test public void rejectsMissingTextAndFallsBackToTheDefaultName() throws Exception {
        // Missing text is refused with the size message, and no picker is started.
        assertEquals("导出内容过大，请先减少聊天记录。", result("HutFiles", "saveText", "{\"filename\":\"a.json\"}"));
        // A name that does not end in .json, or one of 101 characters, falls back to the default
        // title.
        for (String name : new String[] {"notes.txt", "x".repeat(96) + ".json"}) {
            save(new JSONObject().put("text", "x").put("filename", name).toString(), Activity.RESULT_CANCELED); assertEquals("OO-聊天记录.json", picker.getStringExtra(Intent.EXTRA_TITLE)); }
    }
}
