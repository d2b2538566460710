/*
 * Runs the whole path from service start to an open panel, printing the results instead of
 * asserting them, so it fails only on an exception. Apart from the battery level, every setting
 * stays at Robolectric's default. The printed icons and slider positions therefore show what a
 * fresh device gives.
 */
package com.talvelor.services;

import static org.robolectric.Shadows.shadowOf;

import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.airbnb.lottie.LottieTask;
import com.talvelor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The start, under Robolectric: creates and connects the accessibility service as the system does,
 * touches the handle at the screen's top edge and prints what the panel shows.
 * Run it with: mvn -B -q test -Dtest=PanelExample
 */
@RunWith(RobolectricTestRunner.class)
public class PanelExample {

    @Test
    public void openPanel() {
        // Lottie parses compositions on its executor; running tasks inline loads the tiles'
        // animations before anything is printed.
        LottieTask.EXECUTOR = Runnable::run;
        // The device's side: Robolectric's battery reports no level until one is set.
        BatteryManager batteryManager = (BatteryManager) RuntimeEnvironment.getApplication().getSystemService(BatteryManager.class);
        shadowOf(batteryManager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 76);
        // setupService only creates the service. onServiceConnected is what the system calls after
        // binding, so it is called by hand here to add the windows.
        MAccessibilityService service = Robolectric.setupService(MAccessibilityService.class);
        service.onServiceConnected();
        // Runs the work posted during connection, such as receiver registration and layout.
        ShadowLooper.idleMainLooper();

        WindowManager windowManager = (WindowManager) service.getSystemService(WindowManager.class);
        // Index 0 is the handle, because onServiceConnected adds it before the panel window.
        View handle = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().get(0);
        long now = SystemClock.uptimeMillis();
        // The point (10, 5) lies inside the thin strip, and a down alone is enough because the
        // handle acts on ACTION_DOWN.
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 5, 0));
        ShadowLooper.idleMainLooper();

        View panel = service.statusBarView;
        System.out.println("panel: " + (panel.isShown() ? "shown" : "hidden"));
        System.out.println("battery: " + ((TextView) panel.findViewById(R.id.battery_level_tv)).getText());
        // Parallel arrays: names[i] labels icons[i], so both must keep the same order and length.
        int[] icons = {R.id.top_data_iv, R.id.top_wifi_iv, R.id.top_dnd_iv, R.id.top_nfc_iv, R.id.top_alarm_iv};
        String[] names = {"data", "wifi", "dnd", "nfc", "alarm"};
        for (int i = 0; i < icons.length; i++) {
            System.out.println(names[i] + " icon: " + (panel.findViewById(icons[i]).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        }
        SeekBar brightness = panel.findViewById(R.id.brighness_seek_bar);
        SeekBar volume = panel.findViewById(R.id.sound_seek_bar);
        System.out.println("brightness: " + brightness.getProgress() + "/" + brightness.getMax());
        System.out.println("volume: " + volume.getProgress() + "/" + volume.getMax());
    }
}
