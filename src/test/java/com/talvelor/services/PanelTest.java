/*
 * Drives every panel feature the way a user and the system would, under Robolectric. setUp loads
 * Lottie inline, declares a flash camera, NFC hardware and a battery level of 42, then connects
 * the service. The helpers act on the live panel: openPanel touches the handle window, swipe sends
 * a down-up pair, tap performs a click, and each of these then runs the main looper. Each test
 * sets device state through Robolectric shadows or Settings and triggers a tile, slider or
 * broadcast. It then checks settings, started activities, service fields and tile frames. Because
 * isOn reads a tile's max frame, it depends on the marker frames of tile.json.
 */
package com.talvelor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieTask;
import com.talvelor.R;
import com.talvelor.background.WallpapersCategoryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * Each of the panel's features, run through the accessibility service as Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelTest {
    private Application app;
    private ContentResolver resolver;
    private MAccessibilityService service;
    /**
     * The service's statusBarView; it is reassigned on every connect, so a test that reconnects
     * works with the new panel.
     */
    private View panel;

    @Before
    public void setUp() {
        // Loads compositions inline, so the marker ranges queued on them are already applied when
        // a test checks frames.
        LottieTask.EXECUTOR = Runnable::run;
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // The torch tile needs both the flash feature and a camera id. Camera "0" is the one the
        // torch assertions read.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // NFC needs both the feature and the hardware flag before getDefaultAdapter returns an
        // adapter; the status-row test relies on that adapter.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        // 42 is the level that both battery-text assertions expect to read as "42%".
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42);
        connect();
    }

    private void connect() {
        // A fresh service on every call. torchTileStaysOffWithoutFlash calls this again so that a
        // newly connected panel sees the changed feature.
        service = Robolectric.setupService(MAccessibilityService.class);
        service.onServiceConnected();
        panel = service.statusBarView;
        // Runs receivers and posts queued during connection before the test acts.
        idle(0);
    }

    private static void idle(long millis) {
        // Runs main-looper tasks that fall due within the given time, advancing the clock. idle(0)
        // runs only what is already due, while 1000 and 3000 reach the delayed rechecks.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private ShadowWindowManagerImpl windows() {
        return Shadow.extract(service.getSystemService(WindowManager.class));
    }

    private void openPanel() {
        long now = SystemClock.uptimeMillis();
        // Window 0 is the handle because it is added first, and a single ACTION_DOWN opens the
        // panel.
        windows().getViews().get(0).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 5, 0));
    }

    private void swipe(int id, float fromY, float toY) {
        View view = panel.findViewById(id);
        long now = SystemClock.uptimeMillis();
        // Only Y changes, and the up comes 100 ms after the down. For example, going from 100 to
        // 600 moves +500, beyond the 100-pixel threshold, so the panel expands; 600 to 100 closes
        // it.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 5, toY, 0));
        // One second is enough for the expand or close animation to finish.
        idle(1000);
    }

    private void tap(int id) {
        // performClick calls the click listener directly, so touch handling and the swipe listener
        // are skipped.
        panel.findViewById(id).performClick();
        idle(0);
    }

    /** A tile plays up to the "mid" marker (frame 30 of tile.json) when on, to "end" (60) when off. */
    private boolean isOn(int id) {
        return ((LottieAnimationView) panel.findViewById(id)).getMaxFrame() < 31;
    }

    /** Robolectric caps an infinite repeat count at 1, while a tile's state plays once. */
    private boolean isLooping(int id) {
        return ((LottieAnimationView) panel.findViewById(id)).getRepeatCount() != 0;
    }

    private boolean panelShown() {
        return panel.getVisibility() == View.VISIBLE;
    }

    private void denyWriteSettings() {
        // Denies WRITE_SETTINGS through its app-op, the setting behind the user's "modify system
        // settings" switch.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
    }

    private String errorText() {
        TextView error = panel.findViewById(R.id.error_text);
        // Null means the error text is hidden, so assertNull checks that no error is showing.
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    private Intent startedActivity() {
        // Takes the next activity from a queue: a second call returns the one after, and null once
        // none are left.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Checks the whole hand-off to the service: the label and fallback are stored, quick settings
     * were requested, and the panel is hidden.
     */
    private void assertHandedToSystemPanel(String label, String action) {
        assertEquals(label, service.buttonName);
        assertEquals(action, service.launchIntent.getAction());
        assertTrue(shadowOf(service).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS));
        assertFalse(panelShown());
    }

    /**
     * Airplane mode is switched on without a broadcast, so the tile can only show it if opening
     * the panel rereads system state. The animations on the wifi and hotspot tiles show that the
     * opening animations started.
     */
    @Test
    public void handleOpensPanelRedrawnFromSystemState() {
        Settings.Global.putInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 1);
        openPanel();
        assertNotNull(panel.findViewById(R.id.wifi_iv).getAnimation());
        assertNotNull(panel.findViewById(R.id.hotspot_iv).getAnimation());
        assertTrue(panelShown());
        assertTrue(isOn(R.id.airplane_iv));
        assertEquals("42%", ((TextView) panel.findViewById(R.id.battery_level_tv)).getText().toString());
    }

    /**
     * A 500-pixel swipe down on the panel root expands it, which shows up as the bottom row's
     * weight sum reaching 4. A 500-pixel swipe up on a tile then closes the panel.
     */
    @Test
    public void swipesExpandAndClosePanel() {
        openPanel();
        swipe(R.id.controlPanel_one_parent, 100, 600);
        assertEquals(4f, ((LinearLayout) panel.findViewById(R.id.controlPanel_one_bottom_ll)).getWeightSum(), 0.01f);
        swipe(R.id.wifi_ll, 600, 100);
        assertFalse(panelShown());
    }

    /**
     * The bar is set to 700 and then to 1. The stored value stays at 700, so a progress of 1 is
     * never written.
     */
    @Test
    public void brightnessSliderWritesSettingButNotZeroOrOne() {
        SeekBar bar = panel.findViewById(R.id.brighness_seek_bar);
        bar.setProgress(700);
        bar.setProgress(1);
        assertEquals(700, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, -1));
    }

    /**
     * With the grant denied, the slider writes nothing and shows the enable text. Opening the
     * panel hides that text. The rotate tile then leaves auto-rotate at 0 and shows the text
     * again.
     */
    @Test
    public void withoutWriteSettingsErrorTextShows() {
        denyWriteSettings();
        ((SeekBar) panel.findViewById(R.id.brighness_seek_bar)).setProgress(700);
        assertEquals(-1, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(app.getString(R.string.enable_control_center_options), errorText());
        openPanel();
        assertNull(errorText());
        tap(R.id.rotate_ll);
        assertEquals(0, Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0));
        assertEquals(app.getString(R.string.enable_control_center_options), errorText());
    }

    /**
     * Progress maps one to one onto the music stream's volume index, so 7 gives volume 7.
     */
    @Test
    public void volumeSliderSetsMusicVolume() {
        ((SeekBar) panel.findViewById(R.id.sound_seek_bar)).setProgress(7);
        assertEquals(7, app.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * Starting from the manual default of 0, each tap flips the mode, and the tile follows: 1
     * draws as on, 0 as off.
     */
    @Test
    public void autoBrightnessTileFlipsMode() {
        tap(R.id.auto_brightness_ll);
        assertEquals(1, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 0));
        assertTrue(isOn(R.id.auto_brightness_iv));
        tap(R.id.auto_brightness_ll);
        assertEquals(0, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 0));
        assertFalse(isOn(R.id.auto_brightness_iv));
    }

    /**
     * A tap hands the Wi-Fi label and the system Wi-Fi panel to the service and keeps the tile
     * looping meanwhile. A long press instead starts the Wi-Fi settings screen and closes the
     * panel.
     */
    @Test
    public void wifiTileHandsPanelToServiceAndLongPressOpensSettings() {
        openPanel();
        tap(R.id.wifi_ll);
        assertHandedToSystemPanel(app.getString(R.string.wifi_label), Settings.Panel.ACTION_WIFI);
        assertTrue(isLooping(R.id.wifi_iv));
        openPanel();
        panel.findViewById(R.id.wifi_ll).performLongClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, startedActivity().getAction());
        assertFalse(panelShown());
    }

    /**
     * Airplane mode also falls back to the internet connectivity panel, and its tile loops while
     * the service works.
     */
    @Test
    public void airplaneTileHandsConnectivityPanelToService() {
        tap(R.id.airplane_ll);
        assertHandedToSystemPanel(app.getString(R.string.airplane_label), Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
        assertTrue(isLooping(R.id.airplane_iv));
    }

    /**
     * Bluetooth falls back to its full settings screen rather than to a panel.
     */
    @Test
    public void bluetoothTileHandsSettingsToService() {
        tap(R.id.bluetooth_ll);
        assertHandedToSystemPanel(app.getString(R.string.bluetooth_label), Settings.ACTION_BLUETOOTH_SETTINGS);
    }

    /**
     * The tile is still off right after the tap. One second later a recheck reads the now-enabled
     * data switch and draws the tile as on.
     */
    @Test
    public void dataTileHandsPanelToServiceAndRechecks() {
        shadowOf(app.getSystemService(TelephonyManager.class)).setDataEnabled(false);
        tap(R.id.data_ll);
        assertHandedToSystemPanel(app.getString(R.string.data_label), Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
        assertFalse(isOn(R.id.data_iv));
        shadowOf(app.getSystemService(TelephonyManager.class)).setDataEnabled(true);
        idle(1000);
        assertTrue(isOn(R.id.data_iv));
    }

    /**
     * The hotspot fallback names a settings activity class directly. The tile draws as on at once,
     * and after three seconds the hotspot state is read again and found off.
     */
    @Test
    public void hotspotTileHandsTetherSettingsToService() {
        tap(R.id.hotspot_ll);
        assertEquals(app.getString(R.string.hotspot_label), service.buttonName);
        assertEquals("com.android.settings.TetherSettings", service.launchIntent.getComponent().getClassName());
        assertTrue(isOn(R.id.hotspot_iv));
        idle(3000);
        assertFalse(isOn(R.id.hotspot_iv));
    }

    /**
     * Without WRITE_SECURE_SETTINGS the tap opens location settings and closes the panel. Once the
     * permission is granted, a tap flips the device switch, the tile follows it, and no activity
     * starts.
     */
    @Test
    public void locationTileSwitchesWithSecureSettingsElseOpensSettings() {
        openPanel();
        tap(R.id.location_ll);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, startedActivity().getAction());
        assertFalse(panelShown());

        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_SECURE_SETTINGS);
        boolean wasOn = app.getSystemService(LocationManager.class).isLocationEnabled();
        tap(R.id.location_ll);
        assertEquals(!wasOn, app.getSystemService(LocationManager.class).isLocationEnabled());
        assertEquals(!wasOn, isOn(R.id.location_iv));
        assertNull(startedActivity());
    }

    /**
     * Each tap flips the torch of camera "0", and the tile with it.
     */
    @Test
    public void torchTileSwitchesFlash() {
        tap(R.id.torch_ll);
        assertTrue(shadowOf(app.getSystemService(CameraManager.class)).getTorchMode("0"));
        assertTrue(isOn(R.id.torch_iv));
        tap(R.id.torch_ll);
        assertFalse(shadowOf(app.getSystemService(CameraManager.class)).getTorchMode("0"));
        assertFalse(isOn(R.id.torch_iv));
    }

    /**
     * The panel is rebuilt after the flash feature is removed; a tap then leaves the tile off.
     */
    @Test
    public void torchTileStaysOffWithoutFlash() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        connect();
        tap(R.id.torch_ll);
        assertFalse(isOn(R.id.torch_iv));
    }

    /**
     * Auto-rotate starts unset and reads as 0, so the first tap writes 1 and the second writes 0.
     */
    @Test
    public void rotationTileFlipsAutoRotate() {
        tap(R.id.rotate_ll);
        assertEquals(1, Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0));
        assertTrue(isOn(R.id.rotate_iv));
        tap(R.id.rotate_ll);
        assertEquals(0, Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0));
        assertFalse(isOn(R.id.rotate_iv));
    }

    /**
     * Three taps step through normal, vibrate, silent and back to normal. Only normal draws the
     * tile as on, so vibrate shows it off.
     */
    @Test
    public void soundTileStepsRingerMode() {
        AudioManager audioManager = app.getSystemService(AudioManager.class);
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        tap(R.id.sound_ll);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audioManager.getRingerMode());
        assertFalse(isOn(R.id.sound_iv));
        tap(R.id.sound_ll);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audioManager.getRingerMode());
        tap(R.id.sound_ll);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audioManager.getRingerMode());
        assertTrue(isOn(R.id.sound_iv));
    }

    /** Android refuses silent and vibrate to an app without do-not-disturb access. */
    @Implements(AudioManager.class)
    public static class RefusingAudioManager extends ShadowAudioManager {
        /**
         * Throws for every mode, normal included, so any ringer change fails.
         */
        @Implementation
        @Override
        protected void setRingerMode(int ringerMode) {
            throw new SecurityException("Not allowed to change Do Not Disturb state");
        }
    }

    /**
     * The tap's change to vibrate throws a SecurityException. Instead of a crash, the panel shows
     * the notification-permission text.
     */
    @Test
    @Config(shadows = RefusingAudioManager.class)
    public void refusedRingerChangeShowsNotificationPermissionText() {
        tap(R.id.sound_ll);
        assertEquals(app.getString(R.string.enable_notification_permission), errorText());
    }

    /**
     * The settings tile opens the system settings screen and closes the panel.
     */
    @Test
    public void settingsTileOpensSettingsAndClosesPanel() {
        openPanel();
        tap(R.id.settings_ll);
        assertEquals(Settings.ACTION_SETTINGS, startedActivity().getAction());
        assertFalse(panelShown());
    }

    /**
     * The background tile starts WallpapersCategoryActivity by class name and closes the panel.
     */
    @Test
    public void backgroundTileOpensWallpapersAndClosesPanel() {
        openPanel();
        tap(R.id.background_ll);
        assertEquals(WallpapersCategoryActivity.class.getName(), startedActivity().getComponent().getClassName());
        assertFalse(panelShown());
    }

    /**
     * Each source behind the status row is set, then a charging broadcast arrives. No SIM and
     * Wi-Fi off hide their icons, while do-not-disturb NONE, NFC on and a pending alarm show
     * theirs. A discharging broadcast then swaps the battery icon back.
     */
    @Test
    public void statusRowFollowsBroadcasts() {
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        app.getSystemService(WifiManager.class).setWifiEnabled(false);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        app.getSystemService(NotificationManager.class).setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
        app.getSystemService(AlarmManager.class).setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + 60000, null),
                PendingIntent.getBroadcast(app, 0, new Intent("alarm"), PendingIntent.FLAG_IMMUTABLE));
        // Only the status extra is set. The level text still reads 42, from BatteryManager rather
        // than from this broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        idle(0);
        ImageView battery = panel.findViewById(R.id.top_battery_iv);
        assertEquals(R.drawable.ic_battery_charging, shadowOf(battery.getDrawable()).getCreatedFromResId());
        assertEquals("42%", ((TextView) panel.findViewById(R.id.battery_level_tv)).getText().toString());
        assertEquals(View.GONE, panel.findViewById(R.id.top_data_iv).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.top_wifi_iv).getVisibility());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.top_dnd_iv).getVisibility());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.top_nfc_iv).getVisibility());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.top_alarm_iv).getVisibility());

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        idle(0);
        assertEquals(R.drawable.ic_battery, shadowOf(battery.getDrawable()).getCreatedFromResId());
    }

    /**
     * Each change is announced by its own broadcast, and the tiles redraw from it without the
     * panel being opened.
     */
    @Test
    public void tilesFollowSystemBroadcasts() {
        // Robolectric starts with location on and the others off.
        assertFalse(isOn(R.id.wifi_iv) || isOn(R.id.airplane_iv) || isOn(R.id.bluetooth_iv));
        assertTrue(isOn(R.id.location_iv));
        // A CONNECTED network info is what counts as Wi-Fi on.
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        // The airplane broadcast carries no extra, so the tile has to read the Global setting
        // written just before it.
        Settings.Global.putInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        idle(0);
        assertTrue(isOn(R.id.wifi_iv));
        assertTrue(isOn(R.id.airplane_iv));
        assertTrue(isOn(R.id.bluetooth_iv));
        assertFalse(isOn(R.id.location_iv));
    }

    /**
     * Three request broadcasts map, in order, to lock screen, screenshot and power dialog.
     */
    @Test
    public void gestureRequestsPerformGlobalActionsAndReply() {
        app.sendBroadcast(new Intent("com.system.request.lock.screen"));
        app.sendBroadcast(new Intent("com.system.request.screen.shot"));
        app.sendBroadcast(new Intent("com.system.request.power.dialog"));
        idle(0);
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN,
                AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT, AccessibilityService.GLOBAL_ACTION_POWER_DIALOG),
                shadowOf(service).getGlobalActionsPerformed());
        // Counts replies among every broadcast the app sent, so exactly three means one reply for
        // each request.
        assertEquals(3, shadowOf(app).getBroadcastIntents().stream().filter(i -> "xxx.yyy.zzz.ok".equals(i.getAction())).count());
    }

    /**
     * The keyguard counts as locked while input is restricted. Screen off sets isPhoneLocked,
     * which keeps the handle from opening the panel, and user present clears it.
     */
    @Test
    public void lockStateFollowsKeyguardAndKeepsPanelShut() {
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        assertTrue(service.isPhoneLocked);
        openPanel();
        assertFalse(panelShown());
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(false);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle(0);
        assertFalse(service.isPhoneLocked);
    }

    /** What the app's notification service broadcasts: one notification from package a.b. */
    private void sendNotificationList() {
        ArrayList<StatusBarNotification> notifications = new ArrayList<>();
        notifications.add(new StatusBarNotification("a.b", "a.b", 1, null, 0, 0, 0, new Notification(),
                Process.myUserHandle(), 0));
        // The action is the fixed prefix followed by the package name. Sending synchronously on
        // the local manager means the list is already updated when this call returns.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("from_notification_service" + app.getPackageName())
                .putParcelableArrayListExtra(MAccessibilityService.EXTRA_NOTIFICATIONS, notifications));
    }

    /**
     * The broadcast list replaces the service's list.
     */
    @Test
    public void notificationBroadcastUpdatesList() {
        sendNotificationList();
        assertEquals(1, service.notificationList.size());
        assertEquals("a.b", service.notificationList.get(0).getPackageName());
    }

    /**
     * The tree is root, then a clickable tile, then a label. The label matches but is not
     * clickable, so its parent tile receives the single click and no fallback starts. For Wi-Fi no
     * node matches, so the fallback panel starts and both fields clear.
     */
    @Test
    public void systemPanelClicksNamedTileElseStartsIntent() {
        tap(R.id.bluetooth_ll);
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo tile = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo label = AccessibilityNodeInfo.obtain();
        tile.setClickable(true);
        label.setText(app.getString(R.string.bluetooth_label));
        shadowOf(root).addChild(tile);
        shadowOf(tile).addChild(label);
        shadowOf(service).setRootInActiveWindow(root);
        // A null event is enough, since onAccessibilityEvent never reads its argument.
        service.onAccessibilityEvent(null);
        assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(tile).getPerformedActions());
        assertNull(startedActivity());
        assertNull(service.buttonName);

        tap(R.id.wifi_ll);
        service.onAccessibilityEvent(null);
        assertEquals(Settings.Panel.ACTION_WIFI, startedActivity().getAction());
        assertNull(service.launchIntent);
    }

    /**
     * After onDestroy, both windows and every receiver are gone. A power request then does
     * nothing, and a notification broadcast leaves the list empty.
     */
    @Test
    public void destroyUnregistersReceiversAndRemovesWindows() {
        service.onDestroy();
        assertTrue(windows().getViews().isEmpty());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        app.sendBroadcast(new Intent("com.system.request.power.dialog"));
        idle(0);
        assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());
        sendNotificationList();
        assertTrue(service.notificationList.isEmpty());
    }
}
