/*
 * Reads and switches device settings, then draws each tile's result on a Lottie animation. Values
 * come straight from system services or Settings tables on every call, with nothing cached, so a
 * tile shows the value at the moment of drawing. Every toggle and check ends in drawState, which
 * maps on and off to two halves of a single animation that meet at the "mid" marker. The
 * constructor's context supplies colours and strings. Many methods also take a context argument,
 * and they use that one for their system access. Writes to Settings.System need the WRITE_SETTINGS
 * grant checked in Constants.
 */
package com.talvelor.utils;

import android.animation.ValueAnimator;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.SimpleColorFilter;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieValueCallback;
import com.talvelor.R;

import java.lang.reflect.Method;

public class Utils {
    private final Context context;

    public Utils(Context context) {
        this.context = context;
    }

    /**
     * Animates from the row's current weight sum, so a row that is already there does not move.
     */
    public void animateViewWeightSum(final LinearLayout linearLayout, int weightSum) {
        // Starts from the row's current weight sum. For example, going from 3 to 4 passes through
        // 3.5 midway, when children of weight 1 each take 1/3.5 of the row instead of 1/3.
        ValueAnimator animator = ValueAnimator.ofFloat(linearLayout.getWeightSum(), weightSum);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                linearLayout.setWeightSum((float) animation.getAnimatedValue());
                // setWeightSum does not re-measure by itself, so each frame asks for layout;
                // otherwise the row would keep its old proportions.
                linearLayout.requestLayout();
            }
        });
        animator.start();
    }

    public void setBatteryImage(ImageView imageView, boolean isCharging) {
        imageView.setImageResource(isCharging ? R.drawable.ic_battery_charging : R.drawable.ic_battery);
    }

    public int getBatteryLevel() {
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        // Read fresh on every call.
        return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    public boolean isSimPresent() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only READY counts. ABSENT, PIN_REQUIRED, a locked SIM and every other state all read as
        // no SIM.
        return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public boolean isWifiOn(Context context) {
        // WifiManager is fetched from the application context so that it never holds a
        // shorter-lived context.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    /**
     * Any interruption filter but ALL means do-not-disturb is on.
     */
    public boolean getDndState() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // For example, PRIORITY, ALARMS and NONE all return true, and so does UNKNOWN, since it is
        // not ALL.
        return notificationManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL;
    }

    public void getBoxBrightness(SeekBar seekBar, Context context) {
        // The stored value goes into progress unscaled, with 0 if unset. SeekBar clamps anything
        // outside its own range.
        seekBar.setProgress(Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
    }

    public void setBrightness(int brightness, Context context) {
        // Writes the value unscaled and without checking for the grant. Without WRITE_SETTINGS the
        // platform throws a SecurityException, which reaches the caller, so callers check
        // Constants.checkSystemWritePermission first.
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
    }

    /**
     * An unset mode counts as manual.
     */
    public int getBrightMode(Context context) {
        // Returns the raw mode: 0 for manual, 1 for automatic.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    /**
     * Plays once between the two markers and rests on the last one. On is drawn in the tile
     * colour, off in the text colour.
     */
    public void setLottiViewState(LottieAnimationView view, String startMarker, String endMarker, boolean isOn) {
        view.setRepeatCount(0);
        // The range runs from the start marker's frame to the end marker's. In the tests'
        // tile.json, on ends at frame 30 and off runs from 30 to 60.
        view.setMinAndMaxFrame(startMarker, endMarker, false);
        setLottieAnimColor(view, isOn ? getTile_color() : context.getColor(R.color.on_text));
        view.playAnimation();
    }

    /**
     * Repeats until the next setLottiViewState, which sets the repeat count back to 0.
     */
    public void setLottiViewLoopAnimation(LottieAnimationView view, String startMarker, String endMarker) {
        view.setRepeatCount(LottieDrawable.INFINITE);
        view.setMinAndMaxFrame(startMarker, endMarker, false);
        view.playAnimation();
    }

    public void setLottieAnimColor(LottieAnimationView view, int color) {
        // KeyPath "**" matches every layer and shape, so the whole drawing takes one flat colour.
        view.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER,
                new LottieValueCallback<>(new SimpleColorFilter(color)));
    }

    public int getTile_color() {
        return context.getColor(R.color.tile_color);
    }

    public String getWifiLabel() {
        return context.getString(R.string.wifi_label);
    }

    public String getBlueToothLabel() {
        return context.getString(R.string.bluetooth_label);
    }

    public String getDataLabel() {
        return context.getString(R.string.data_label);
    }

    public String getAirPlaneLabel() {
        return context.getString(R.string.airplane_label);
    }

    public String getHotspotLabel() {
        return context.getString(R.string.hotspot_label);
    }

    /**
     * isWifiApEnabled is hidden, so it is reached by reflection. Where it cannot be read the
     * hotspot counts as off.
     */
    public boolean isHotspotOn(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Catching Throwable covers a missing method, refused access, and a null result that
            // fails to unbox. All of these return false.
            Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(wifiManager);
        } catch (Throwable e) {
            return false;
        }
    }

    public void mobilecheack(Context context, LottieAnimationView view) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Reads the mobile-data switch and only draws it; nothing is changed here.
        drawState(view, telephonyManager.isDataEnabled());
    }

    /**
     * Only an app granted WRITE_SECURE_SETTINGS (through adb) may switch location itself. Returns
     * false when the location settings screen was opened instead.
     */
    public boolean toggleLocation(Context context, LottieAnimationView view) {
        // The grant is checked on every call, so a permission given later takes effect without a
        // restart.
        if (context.checkSelfPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
            boolean isOn = isLocationOn(context);
            // Turning on always picks HIGH_ACCURACY, whatever mode was in use before location was
            // turned off.
            Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                    isOn ? Settings.Secure.LOCATION_MODE_OFF : Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
            // Redraws from a fresh read, so the tile shows what the system holds rather than the
            // value just written.
            gpsstate(context, view);
            return true;
        }
        // NEW_TASK is needed because the context may be a service rather than an activity.
        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return false;
    }

    /**
     * With change, steps the ringer mode normal, vibrate, silent and back to normal. Silencing
     * without do-not-disturb access throws a SecurityException, which is left to the caller.
     */
    public void changeSoundMode(Context context, boolean change, LottieAnimationView view) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (change) {
            // VIBRATE becomes SILENT. SILENT, or any other value, falls to the default branch and
            // becomes NORMAL.
            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_NORMAL:
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    break;
                default:
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            }
        }
        // Only NORMAL draws as on, so vibrate and silent both show the tile off. With change set
        // to false, this call only redraws.
        drawState(view, audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);
    }

    /**
     * Flips auto-rotate and draws the tile from the new value.
     */
    public void toggleAutoRotate(Context context, LottieAnimationView view) {
        // The current value is read before the write, so a missing setting (read as 0, off)
        // becomes 1.
        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION,
                Constants.isRotationOn(context) ? 0 : 1);
        // Reads the setting back after the write rather than trusting the value just computed.
        drawState(view, Constants.isRotationOn(context));
    }

    public void modifyAirplanemode(Context context) {
        // isOn holds the new state, the inverse of the current one. The broadcast carries it in
        // the "state" extra for receivers.
        boolean isOn = !isAirplaneModeOn(context);
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, isOn ? 1 : 0);
        context.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", isOn));
    }

    public boolean isAirplaneModeOn(Context context) {
        // Any non-zero value counts as on; a missing setting reads as 0, off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * This overload only draws; the view parameter is what separates it from the boolean reader
     * above.
     */
    public void isAirplaneModeOn(Context context, LottieAnimationView view) {
        drawState(view, isAirplaneModeOn(context));
    }

    /**
     * Reads a NETWORK_STATE_CHANGED broadcast: Wi-Fi counts as on while it is connected.
     */
    public boolean isWifiOn(Intent intent, LottieAnimationView view) {
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        // A missing extra, or any state short of CONNECTED, such as CONNECTING, reads as off.
        boolean isOn = networkInfo != null && networkInfo.isConnected();
        setWifiState(isOn, view);
        return isOn;
    }

    public void setWifiState(boolean isOn, LottieAnimationView view) {
        drawState(view, isOn);
    }

    /**
     * A device without Bluetooth has no default adapter and is drawn as off.
     */
    public void isBluetoothOn(LottieAnimationView view) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        drawState(view, bluetoothAdapter != null && bluetoothAdapter.isEnabled());
    }

    public void gpsstate(Context context, LottieAnimationView view) {
        drawState(view, isLocationOn(context));
    }

    private boolean isLocationOn(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Reports the device-wide location switch, not any single provider.
        return locationManager.isLocationEnabled();
    }

    /**
     * Turning on ends at "mid" and turning off starts there, so a change from on to off continues
     * from the frame where the on animation stopped.
     */
    private void drawState(LottieAnimationView view, boolean isOn) {
        if (isOn) {
            setLottiViewState(view, "start", "mid", true);
        } else {
            setLottiViewState(view, "mid", "end", false);
        }
    }
}
