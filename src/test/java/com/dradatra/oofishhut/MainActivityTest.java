/*
 * Checks that launching the activity registers both plugins, and that HutBili starts disconnected
 * with an empty uid and name.
 */
package com.dradatra.oofishhut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class MainActivityTest extends Page {
    @Test public void startsBridgeWithBothPlugins() throws Exception {
        assertNotNull(app.getBridge().getPlugin("HutFiles")); assertNotNull(app.getBridge().getPlugin("HutBili"));
        assertEquals("{\"state\":\"disconnected\",\"uid\":\"\",\"name\":\"\"}", result("HutBili", "status", "{}"));
    }
}
