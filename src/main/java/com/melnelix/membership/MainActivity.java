/*
 * Launches the Capacitor web app activity with the thermal printer plugin available to its
 * JavaScript.
 */
package com.melnelix.membership;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register custom Capacitor plugins
        registerPlugin(ThermalPrinterPlugin.class);
        // Must follow registration, because the bridge that picks up registered plugins is created
        // here.
        super.onCreate(savedInstanceState);
    }
}
