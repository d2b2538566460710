/*
 * Builds a new intent for the system Wi-Fi settings screen on each call. Starting that intent is
 * left to the caller.
 */
package com.talvelor.Controllers;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class WifiController {

    /**
     * The Wi-Fi settings screen needs nothing from the context, so it is not kept.
     */
    public WifiController(Context context) {
    }

    public Intent getIntent() {
        return new Intent(Settings.ACTION_WIFI_SETTINGS);
    }
}
