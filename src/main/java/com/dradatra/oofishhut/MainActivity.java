/*
 * Starts the Capacitor bridge activity with both app plugins registered, and enables edge-to-edge
 * display on Android 15 and later.
 */
package com.dradatra.oofishhut;

import android.os.Build;
import android.os.Bundle;

import androidx.activity.EdgeToEdge;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge.
        registerPlugin(HutFilesPlugin.class);
        registerPlugin(HutBiliPlugin.class);
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) EdgeToEdge.enable(this);
    }
}
