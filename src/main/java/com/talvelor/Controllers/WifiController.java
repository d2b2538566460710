package com.talvelor.Controllers;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class WifiController {
    private final Context context;

    public WifiController(Context context) {
        this.context = context;
    }

    public Intent getIntent() {
        return new Intent(Settings.ACTION_WIFI_SETTINGS);
    }
}
