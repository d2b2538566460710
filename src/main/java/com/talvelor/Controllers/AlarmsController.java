/*
 * Answers whether any alarm clock is scheduled on the device. It asks the system AlarmManager on
 * every call, so the result is never cached.
 */
package com.talvelor.Controllers;

import android.app.AlarmManager;
import android.content.Context;

public class AlarmsController {
    private final Context context;

    public AlarmsController(Context context) {
        this.context = context;
    }

    /**
     * True while any app has an alarm clock set.
     */
    public boolean getState() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return alarmManager.getNextAlarmClock() != null;
    }
}
