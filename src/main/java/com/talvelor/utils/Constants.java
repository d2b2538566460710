/*
 * Static helpers over Settings.System: one checks the write grant, the other reads auto-rotate.
 * Both read live values on each call.
 */
package com.talvelor.utils;

import android.content.Context;
import android.provider.Settings;

public class Constants {

    /**
     * WRITE_SETTINGS is granted by the user on the system's "modify system settings" screen, not
     * at install, so it is read again on every use.
     */
    public static boolean checkSystemWritePermission(Context context) {
        return Settings.System.canWrite(context);
    }

    public static boolean isRotationOn(Context context) {
        // A missing setting defaults to 0, which reads as off; only exactly 1 counts as on.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }
}
