/*
 * Builds and drives the first page of a control-center panel hosted by an accessibility service.
 * Wherever it needs the service, the code casts the context to MAccessibilityService, so the
 * context must be that service. The constructor loads animations and works out the brightness
 * range. When the device has a flash, it also tracks torch state through a camera callback.
 * initView must run next: it finds the tile views, wires the seek bars and tile clicks, registers
 * two broadcast receivers and paints every tile through updateButtonStates. System broadcasts then
 * keep icons, the status row and the service's lock flag current, and doCleanUp undoes the
 * registrations.
 */
package com.talvelor.views;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airbnb.lottie.LottieAnimationView;
import com.talvelor.Controllers.AlarmsController;
import com.talvelor.Controllers.NFCController;
import com.talvelor.Controllers.WifiController;
import com.talvelor.R;
import com.talvelor.background.WallpapersCategoryActivity;
import com.talvelor.services.MAccessibilityService;
import com.talvelor.services.OnPanelItemClickListner;
import com.talvelor.utils.Constants;
import com.talvelor.utils.Utils;

import java.util.List;

public class PanelViewOne {
    /**
     * Custom broadcast actions that mInfoReceiver turns into lock-screen, screenshot and
     * power-dialog global actions on the service.
     */
    private static final String GESTURE_LOCK_SCREEN = "com.system.request.lock.screen";
    private static final String GESTURE_SCREEN_SHOT = "com.system.request.screen.shot";
    private static final String GESTURE_POWER_MENU = "com.system.request.power.dialog";

    /**
     * Root view that the tiles, seek bars and row layouts are looked up in; setTopIconState and
     * setErrorText read the service's own statusBarView field instead.
     */
    private final View statusBarView;
    public Utils utils;
    private final Context context;
    /**
     * Loaded once in the constructor and reused; the same fade-in-and-scale instance is started on
     * every icon in the two start…Animations methods.
     */
    private final Animation fadeinAnim;
    private final Animation fadeinAndScaleUp;
    private final Animation fadeoutAnim;


    /**
     * Set only when the device reports a camera flash; otherwise it stays null, and torch clicks
     * end in a caught exception in turnFlashOnOff.
     */
    private CameraManager mCameraManager;
    /**
     * First id returned by getCameraIdList; stays null if that lookup throws.
     */
    private String mCameraId;
    /**
     * Fed from two sources: turnFlashOnOff flips it right after its own setTorchMode call, and the
     * torch callback overwrites it on every system report. Torch changes made outside this panel
     * therefore show on the tile at the next redraw.
     */
    boolean isFlashOn = false;
    /**
     * Tile icons; the code moves each between two Lottie segments, start→mid for the on state and
     * mid→end for the off state.
     */
    private LottieAnimationView wifi_iv,
            airplane_iv,
            bluetooth_iv,
            rotate_iv,
            flash_iv,
            sound_iv,
            location_iv,
            auto_brightness_iv,
            data_iv,
            hotspot_iv;

    /**
     * Row containers handed to utils.animateViewWeightSum by setFullExpand; they are null until
     * initView has run.
     */
    LinearLayout controlPanel_one_top_ll;
    LinearLayout controlPanel_one_mid_ll;
    LinearLayout controlPanel_one_bottom_ll;


    /**
     * Notified with (false, true) after tiles that start an activity directly, after the airplane
     * change below Android 10, and when location toggling returns false.
     */
    OnPanelItemClickListner onPanelItemClickListner;
    /**
     * Filled by getMaxMinBrightness; maxBrightness becomes the brightness seek bar's maximum.
     */
    int minBrightness;
    int maxBrightness;
    AppCompatSeekBar sound_seek_bar;
    AppCompatSeekBar brighness_seek_bar;
    /**
     * Kept so doCleanUp can unregister it; it is non-null exactly when mCameraManager was set in
     * the same branch.
     */
    private CameraManager.TorchCallback torchCallback;
    /**
     * Fetched in initView and used by the volume seek bar listener.
     */
    private AudioManager mAudioManager;
    /**
     * Only stores dependencies and prepares non-view state. Views are looked up later in initView,
     * so calling view-touching methods before it would hit null fields.
     */
    public PanelViewOne(View statusBarView, Context context, OnPanelItemClickListner onPanelItemClickListner) {
        this.statusBarView = statusBarView;
        this.context = context;
        utils = new Utils(context);
        this.onPanelItemClickListner = onPanelItemClickListner;
        fadeinAnim = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        fadeinAndScaleUp = AnimationUtils.loadAnimation(context, R.anim.fade_in_scale_up);
        fadeoutAnim = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        getMaxMinBrightness();

        // Without a flash, the camera manager is never fetched and no torch callback is
        // registered.
        if (hasCameraFlash(context)) {
            mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            try {
                // The torch is driven on the first listed camera. An empty list throws, the
                // exception is caught, and mCameraId stays null.
                mCameraId = mCameraManager.getCameraIdList()[0];
            } catch (Exception e) {
                e.printStackTrace();
            }
            // cameraId is not checked, so the flag takes the latest report from any camera's
            // torch, not only mCameraId's.
            torchCallback = new CameraManager.TorchCallback() {
                @Override
                public void onTorchModeChanged(String cameraId, boolean enabled) {
                    super.onTorchModeChanged(cameraId, enabled);
                    isFlashOn = enabled;
                }
            };
            // A null handler makes the callback run on the calling thread's looper.
            mCameraManager.registerTorchCallback(torchCallback, null);
        }
    }

    /**
     * Fills maxBrightness and minBrightness. The maximum is 255 on OnePlus or Sony devices. On
     * Android 10+ it is 1023 unless the model starts with "IN20". In every other case it comes
     * from the framework's config_screenBrightnessSettingMaximum integer. Example: a non-OnePlus,
     * non-Sony device on API 30 gets 1023 without reading resources.
     */
    private void getMaxMinBrightness() {
        boolean isOnePlusOrSony = (Build.MANUFACTURER.equalsIgnoreCase("oneplus")
                || Build.MANUFACTURER.equalsIgnoreCase("sony"));

        if (isOnePlusOrSony) {
            maxBrightness = 255;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Build.MODEL.startsWith("IN20")) {
            maxBrightness = 1023;
        } else {
            // Covers pre-Android 10 devices and "IN20" models; a missing resource throws from
            // getResIDWithName and falls back to 255.
            try {
                maxBrightness = Resources.getSystem().getInteger(getResIDWithName("integer", "config_screenBrightnessSettingMaximum"));
            } catch (Exception e) {
                maxBrightness = 255;
            }
        }
        try {
            // The minimum is read on every device regardless of the branch above, and falls back
            // to 0 on failure.
            minBrightness = Resources.getSystem().getInteger(getResIDWithName("integer", "config_screenBrightnessSettingMinimum"));
        } catch (Exception e) {
            minBrightness = 0;
        }
    }

    /**
     * Resolves a framework resource id in the "android" package by type and name. getIdentifier
     * returns 0 for unknown names, which is turned into Resources.NotFoundException so callers can
     * fall back inside a catch block.
     */
    public static int getResIDWithName(String resType, String resName) {
        int i = Resources.getSystem().getIdentifier(resName, resType, "android");
        if (i != 0) {
            return i;
        }
        throw new Resources.NotFoundException("Cannot find '" + resType + "' for '" + resName + "', or this resource currently is not available for API " + Build.VERSION.SDK_INT);
    }

    /**
     * Both branches give the top and middle rows 4. Only the bottom row differs: 4 when expanded
     * and 6 otherwise. Must run after initView, since the rows are looked up there.
     */
    public void setFullExpand(boolean enable) {
        if (enable) {
            utils.animateViewWeightSum(controlPanel_one_top_ll, 4);
            utils.animateViewWeightSum(controlPanel_one_mid_ll, 4);
            utils.animateViewWeightSum(controlPanel_one_bottom_ll, 4);
        } else {
            utils.animateViewWeightSum(controlPanel_one_top_ll, 4);
            utils.animateViewWeightSum(controlPanel_one_mid_ll, 4);
            utils.animateViewWeightSum(controlPanel_one_bottom_ll, 6);
        }
    }

    /**
     * Refreshes the service's status row: the battery icon and percentage, plus the visibility of
     * the data, Wi-Fi, do-not-disturb, NFC and alarm icons. Called for every broadcast
     * mInfoReceiver gets and from updateButtonStates.
     */
    private void setTopIconState() {
        View statusBarView = ((MAccessibilityService) context).statusBarView;

        // isCharging comes from the last ACTION_BATTERY_CHANGED seen by mInfoReceiver; before any
        // such broadcast it is false.
        utils.setBatteryImage(statusBarView.findViewById(R.id.top_battery_iv), isCharging);
        ((TextView) statusBarView.findViewById(R.id.battery_level_tv)).setText(context.getResources().getString(R.string.battery_percentage, utils.getBatteryLevel()));



        statusBarView.findViewById(R.id.top_data_iv).setVisibility(utils.isSimPresent() ? View.VISIBLE : View.GONE);
        statusBarView.findViewById(R.id.top_wifi_iv).setVisibility(utils.isWifiOn(context) ? View.VISIBLE : View.GONE);
        statusBarView.findViewById(R.id.top_dnd_iv).setVisibility(utils.getDndState() ? View.VISIBLE : View.GONE);
        // New NFC and alarm controller objects are built on each refresh just to read their
        // current state.
        statusBarView.findViewById(R.id.top_nfc_iv).setVisibility(new NFCController(context).getState() ? View.VISIBLE : View.GONE);
        statusBarView.findViewById(R.id.top_alarm_iv).setVisibility(new AlarmsController(context).getState() ? View.VISIBLE : View.GONE);
    }

    /**
     * Must be called once after construction and before setFullExpand or updateButtonStates. It
     * looks up the views, wires all tile listeners, registers both receivers and ends by painting
     * every tile.
     */
    public void initView() {
        // Lets the service attach its gesture handling to the panel root and each tile container.
        setTouchListeners();
        controlPanel_one_top_ll = statusBarView.findViewById(R.id.controlPanel_one_top_ll);
        controlPanel_one_mid_ll = statusBarView.findViewById(R.id.controlPanel_one_mid_ll);
        controlPanel_one_bottom_ll = statusBarView.findViewById(R.id.controlPanel_one_bottom_ll);
        brighness_seek_bar = statusBarView.findViewById(R.id.brighness_seek_bar);
        sound_seek_bar = statusBarView.findViewById(R.id.sound_seek_bar);
        setSeekbarColor(brighness_seek_bar);
        setSeekbarColor(sound_seek_bar);
        // The bar runs from 0 to maxBrightness, e.g. 0..1023 on most Android 10+ devices, and its
        // progress is handed unchanged to utils.setBrightness.
        brighness_seek_bar.setMax(maxBrightness);
        // utils.getBoxBrightness gets the bar only with WRITE_SETTINGS. It runs before the change
        // listener is attached, so any progress it sets here triggers no brightness write.
        if (Constants.checkSystemWritePermission(context)) {
            utils.getBoxBrightness(brighness_seek_bar, context);
        }
        brighness_seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress of 0 or 1 is ignored, so dragging to the far left keeps the last value
                // above 1 that was written. Write failures are swallowed; without the permission,
                // the error text is shown instead.
                if (progress > 1)
                    try {
                        if (Constants.checkSystemWritePermission(context)) {
                            utils.setBrightness(progress, context);
                        } else {
                            setErrorText(context.getString(R.string.enable_control_center_options));
                        }
                    } catch (Exception e) {

                    }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The volume bar uses the music stream with a range of 0..getStreamMaxVolume. It is
        // positioned before its listener is attached, so the initial setProgress does not call
        // setStreamVolume.
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume  = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        sound_seek_bar.setMax(maxVolume);
        sound_seek_bar.setProgress(currentVolume);
        sound_seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    // Volume writes are gated on the WRITE_SETTINGS check. Flags 0 means no system
                    // volume UI appears, and errors are dropped.
                    if (Constants.checkSystemWritePermission(context)) {
                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress,0);
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Switches between automatic and manual brightness mode. When switching to manual, the off
        // animation plays before the write. When switching to automatic, the on animation plays
        // after it, so a failed write skips that animation.
        statusBarView.findViewById(R.id.auto_brightness_ll).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // The write throws without WRITE_SETTINGS, and the error text is shown.
                    if (utils.getBrightMode(context) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                        utils.setLottiViewState(auto_brightness_iv, "mid", "end", false);
                        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    } else {
                        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                        utils.setLottiViewState(auto_brightness_iv, "start", "mid", true);
                    }
                } catch (Exception e) {

                    setErrorText(context.getString(R.string.enable_control_center_options));
                }
            }
        });

        // The hotspot tile targets the settings TetherSettings screen by explicit component.
        statusBarView.findViewById(R.id.hotspot_ll).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.TetherSettings"));
                // Below Android 10 the activity is started directly and any start failure is
                // ignored. From Android 10 on, the intent and the hotspot label are stored in the
                // service's buttonName and launchIntent fields before expandSystemPanel is called.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    try {
                        context.startActivity(intent);
                    } catch (Exception e) {

                    }
                    onPanelItemClickListner.onItemClicked(false, true);
                } else {
                    ((MAccessibilityService) context).buttonName = utils.getHotspotLabel();
                    ((MAccessibilityService) context).launchIntent = intent;
                    ((MAccessibilityService) context).expandSystemPanel();
                }
                // The icon shows on right away, whatever the real state. Three seconds later it is
                // set from utils.isHotspotOn, so an unchanged hotspot reverts the icon to off.
                utils.setLottiViewState(hotspot_iv, "start", "mid", true);

                statusBarView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (utils.isHotspotOn(context)) {
                            utils.setLottiViewState(hotspot_iv, "start", "mid", true);
                        } else {
                            utils.setLottiViewState(hotspot_iv, "mid", "end", false);
                        }
                    }
                }, 3000);
            }
        });

        wifi_iv = statusBarView.findViewById(R.id.wifi_iv);
        // A long press opens the screen from WifiController's intent instead of toggling.
        statusBarView.findViewById(R.id.wifi_ll).setOnLongClickListener((view)->{
            context.startActivity(new WifiController(context).getIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            onPanelItemClickListner.onItemClicked(false, true);
            return true;
        });
        statusBarView.findViewById(R.id.wifi_ll).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WifiManager wifi_manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Before Android 10, Wi-Fi is flipped directly through WifiManager. The icon is
                // not touched here; it updates when NETWORK_STATE_CHANGED_ACTION reaches
                // mInfoReceiver.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    if (wifi_manager.isWifiEnabled()) {
                        wifi_manager.setWifiEnabled(false);
                    } else {
                        wifi_manager.setWifiEnabled(true);
                    }
                } else {
                    // From Android 10, a loop animation toward the opposite state starts while the
                    // Wi-Fi panel is opened through the service. The final icon again comes from
                    // the network-state broadcast.
                    if (wifi_manager.isWifiEnabled()) {
                        utils.setLottiViewLoopAnimation(wifi_iv, "mid", "end");
                    } else {
                        utils.setLottiViewLoopAnimation(wifi_iv, "start", "mid");
                    }

                    // show panel with wifi settings
                    Intent panelIntent = new Intent(Settings.Panel.ACTION_WIFI);
                    panelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ((MAccessibilityService) context).buttonName = utils.getWifiLabel();
                    ((MAccessibilityService) context).launchIntent = panelIntent;
                    ((MAccessibilityService) context).expandSystemPanel();
                }
            }
        });
        airplane_iv = statusBarView.findViewById(R.id.airplane_iv);

        // Delegates to onAirPlaneBtnClick.
        statusBarView.findViewById(R.id.airplane_ll).setOnClickListener((v)->{
                onAirPlaneBtnClick();
        });


        bluetooth_iv = statusBarView.findViewById(R.id.bluetooth_iv);
        statusBarView.findViewById(R.id.bluetooth_ll).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                BluetoothAdapter bluetooth_adapter = BluetoothAdapter.getDefaultAdapter();
                // Up to Android 11 the adapter is toggled directly, and nothing happens when the
                // device has no adapter. From Android 12 the second branch covers every remaining
                // level and opens Bluetooth settings through the service. The icon follows
                // BluetoothAdapter.ACTION_STATE_CHANGED in mInfoReceiver.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                    if (bluetooth_adapter != null) {
                        if (bluetooth_adapter.isEnabled()) {
                            bluetooth_adapter.disable();
                        } else {
                            bluetooth_adapter.enable();
                        }
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ((MAccessibilityService) context).buttonName = utils.getBlueToothLabel();
                    ((MAccessibilityService) context).launchIntent = intent;
                    ((MAccessibilityService) context).expandSystemPanel();
                }
            }
        });
        data_iv = statusBarView.findViewById(R.id.data_iv);
        statusBarView.findViewById(R.id.data_ll).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Before Android 10, two screens are tried in order: the data-usage summary by
                // explicit component, then data-roaming settings. The listener is notified only
                // after a successful start, and if both fail nothing happens.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    try {
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
                        context.startActivity(intent);
                        onPanelItemClickListner.onItemClicked(false, true);
                    } catch (Exception e) {
                        try {
                            context.startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            onPanelItemClickListner.onItemClicked(false, true);
                        } catch (Exception ee) {

                        }
                    }
                } else {
                    // From Android 10, the internet-connectivity panel opens through the service
                    // and the data icon is re-read one second later.
                    Intent i = new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ((MAccessibilityService) context).buttonName = utils.getDataLabel();
                    ((MAccessibilityService) context).launchIntent = i;
                    ((MAccessibilityService) context).expandSystemPanel();

                    statusBarView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            utils.mobilecheack(context, data_iv);
                        }
                    }, 1000);
                }
            }
        });
        location_iv = statusBarView.findViewById(R.id.location_iv);

        statusBarView.findViewById(R.id.location_ll).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Toggling and the icon update happen inside utils.toggleLocation; the listener is
                // notified only when that call returns false.
                if (!utils.toggleLocation(context, location_iv)) {
                    onPanelItemClickListner.onItemClicked(false, true);
                }

            }
        });
        flash_iv = statusBarView.findViewById(R.id.torch_iv);
        // The torch starts drawn off; updateButtonStates at the end of initView redraws it from
        // isFlashOn.
        utils.setLottiViewState(flash_iv, "mid", "end", false);
        statusBarView.findViewById(R.id.torch_ll).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                turnFlashOnOff();
            }
        });

        // The settings and background tiles tint their icons with the on_text color. After the
        // activity start they call showHidePanel(false, true) on the service, even when the start
        // threw ActivityNotFoundException.
        LottieAnimationView settings_iv = statusBarView.findViewById(R.id.settings_iv);
        utils.setLottieAnimColor(settings_iv, context.getResources().getColor(R.color.on_text));
        statusBarView.findViewById(R.id.settings_ll).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                ((MAccessibilityService) context).showHidePanel(false, true);
            }
        });
        LottieAnimationView background_iv = statusBarView.findViewById(R.id.background_iv);
        utils.setLottieAnimColor(background_iv, context.getResources().getColor(R.color.on_text));

        statusBarView.findViewById(R.id.background_ll).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(context,WallpapersCategoryActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                ((MAccessibilityService) context).showHidePanel(false, true);
            }
        });

        // The initial rotation icon is set only with WRITE_SETTINGS; updateButtonStates later
        // redraws it without that check.
        rotate_iv = statusBarView.findViewById(R.id.rotate_iv);
        if (Constants.checkSystemWritePermission(context)) {
            if (Constants.isRotationOn(context)) {
                utils.setLottiViewState(rotate_iv, "start", "mid", true);
            } else {
                utils.setLottiViewState(rotate_iv, "mid", "end", false);
            }
        }
        // Delegates to onRotateBtnClick.
        statusBarView.findViewById(R.id.rotate_ll).setOnClickListener((v)->{
                onRotateBtnClick();
        });


        sound_iv = statusBarView.findViewById(R.id.sound_iv);
        statusBarView.findViewById(R.id.sound_ll).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A click passes true to changeSoundMode, while updateButtonStates passes false.
                // Any exception here shows the notification-permission message.
                try {
                    utils.changeSoundMode(context, true, sound_iv);
                } catch (Exception e) {

                    setErrorText(context.getString(R.string.enable_notification_permission));

                }
            }
        });

        // Looked up late in initView, but still before updateButtonStates first draws them.
        auto_brightness_iv = statusBarView.findViewById(R.id.auto_brightness_iv);
        hotspot_iv = statusBarView.findViewById(R.id.hotspot_iv);


        Typeface.createFromAsset(context.getAssets(), "roboto_light.ttf");

        // A single filter takes system state changes, the hotspot state action as a literal
        // string, the package-suffixed notification action, the three gesture actions, dialog
        // closing and screen/user events. All of them are handled by mInfoReceiver.
        IntentFilter mInfoFilter = new IntentFilter();
        mInfoFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        mInfoFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        mInfoFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        mInfoFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mInfoFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mInfoFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        mInfoFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        mInfoFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        // The same package-suffixed action also reaches notiReceiver through
        // LocalBroadcastManager; in mInfoReceiver it only leads to a status-row refresh.
        mInfoFilter.addAction("from_notification_service" + context.getPackageName());
        mInfoFilter.addAction(GESTURE_LOCK_SCREEN);
        mInfoFilter.addAction(GESTURE_SCREEN_SHOT);
        mInfoFilter.addAction(GESTURE_POWER_MENU);
        mInfoFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        mInfoFilter.addAction(Intent.ACTION_SCREEN_ON);
        mInfoFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mInfoFilter.addAction(Intent.ACTION_USER_PRESENT);

        // From Android 13 the flag-taking registerReceiver overload is called directly; on earlier
        // versions ContextCompat applies RECEIVER_NOT_EXPORTED.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            context.registerReceiver(mInfoReceiver, mInfoFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else{
            ContextCompat.registerReceiver(context, mInfoReceiver, mInfoFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        // notiReceiver listens on the in-process LocalBroadcastManager; registration failures are
        // logged, not rethrown.
        IntentFilter notiFilter = new IntentFilter();
        notiFilter.addAction("from_notification_service" + context.getPackageName());
        try {
            LocalBroadcastManager.getInstance(context).registerReceiver(notiReceiver, notiFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Paints every tile once all views and listeners are in place.
        updateButtonStates();
    }


    /**
     * Toggling auto-rotate needs WRITE_SETTINGS; without it, only the error text is shown.
     */
    private void onRotateBtnClick() {
        if (Constants.checkSystemWritePermission(context)) {
            utils.toggleAutoRotate(context, rotate_iv);
        } else {
            setErrorText(context.getString(R.string.enable_control_center_options));
        }
    }
    /**
     * Last Wi-Fi state decoded from NETWORK_STATE_CHANGED_ACTION; it is false until that broadcast
     * arrives and is read by updateButtonStates.
     */
    boolean isWifiOn;

    /**
     * Below Android 10, airplane mode is changed through utils, the icon is re-read and the
     * listener is notified. From Android 10, the icon animates toward the opposite state and the
     * internet-connectivity panel opens through the service.
     */
    private void onAirPlaneBtnClick() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            utils.modifyAirplanemode(context);
            utils.isAirplaneModeOn(context, airplane_iv);
            onPanelItemClickListner.onItemClicked(false, true);
        } else {
            if (utils.isAirplaneModeOn(context)) {
                utils.setLottiViewLoopAnimation(airplane_iv, "mid", "end");
            } else {
                utils.setLottiViewLoopAnimation(airplane_iv, "start", "mid");
            }

            // show panel with internet settings coz we can't turn on off airplane mode
            Intent panelIntent = new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
            panelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ((MAccessibilityService) context).buttonName = utils.getAirPlaneLabel();
            ((MAccessibilityService) context).launchIntent = panelIntent;
            ((MAccessibilityService) context).expandSystemPanel();
        }
    }

    /**
     * True for both the CHARGING and FULL status, so a full battery on the charger still counts as
     * charging; read by setTopIconState.
     */
    boolean isCharging = false;
    /**
     * Handles every action in mInfoFilter. Gesture actions trigger a global action on the service
     * and then broadcast `in`. Every other action falls through to refreshes picked by its action.
     */
    private BroadcastReceiver mInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The same intent is broadcast app-wide, not locally, after whichever gesture action
            // ran.
            Intent in = new Intent();
            in.setAction("xxx.yyy.zzz.ok");

            // The lock-screen and screenshot global actions exist only from API 28, so those two
            // gestures are ignored below Android 9; the power dialog is handled on all versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (intent.getAction().matches(GESTURE_LOCK_SCREEN))
                {
                    ((MAccessibilityService) PanelViewOne.this.context).performGlobalAction(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN);
                    PanelViewOne.this.context.sendBroadcast(in);
                }
                if (intent.getAction().matches(GESTURE_SCREEN_SHOT))
                {
                    ((MAccessibilityService) PanelViewOne.this.context).performGlobalAction(AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT);
                    PanelViewOne.this.context.sendBroadcast(in);
                }
            }
            if (intent.getAction().matches(GESTURE_POWER_MENU))
            {
                ((MAccessibilityService) PanelViewOne.this.context).performGlobalAction(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG);
                PanelViewOne.this.context.sendBroadcast(in);
            }


            // A missing status extra yields -1, which counts as not charging; status FULL yields
            // true.
            if (intent.getAction().matches(Intent.ACTION_BATTERY_CHANGED)) {
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL;
            }
            // Runs for every action, gestures included, and after isCharging is updated so the
            // battery icon sees the new value.
            setTopIconState();

            // Each tile refresh below is tied to one action; battery, ringer, hotspot and screen
            // actions refresh no tile here.
            if (intent.getAction().matches(WifiManager.NETWORK_STATE_CHANGED_ACTION))
                isWifiOn = utils.isWifiOn(intent, wifi_iv);
            if (intent.getAction().matches(Intent.ACTION_AIRPLANE_MODE_CHANGED))
                utils.isAirplaneModeOn(PanelViewOne.this.context, airplane_iv);
            if (intent.getAction().matches(BluetoothAdapter.ACTION_STATE_CHANGED))
                utils.isBluetoothOn(bluetooth_iv);

            if (intent.getAction().matches(Intent.ACTION_CONFIGURATION_CHANGED) ||
                    intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION))
                utils.gpsstate(PanelViewOne.this.context, location_iv);

            // KeyguardManager is fetched on every broadcast but only consulted for the three
            // screen/user actions.
            String action = intent.getAction();
            KeyguardManager myKM = (KeyguardManager) PanelViewOne.this.context.getSystemService(Context.KEYGUARD_SERVICE);

            if (action.equals(Intent.ACTION_USER_PRESENT) || action.equals(Intent.ACTION_SCREEN_OFF)
                    || action.equals(Intent.ACTION_SCREEN_ON)) {
                // The service's lock flag follows keyguard restricted-input mode on screen on,
                // screen off and unlock.
                if (myKM.inKeyguardRestrictedInputMode()) {
                    // it is locked
                    ((MAccessibilityService) PanelViewOne.this.context).isPhoneLocked = true;
                } else {
                    // it is not locked
                    ((MAccessibilityService) PanelViewOne.this.context).isPhoneLocked = false;
                }
            }
        }
    };


    /**
     * Tints both the progress track and the thumb with the tile color from utils; called again on
     * each updateButtonStates.
     */
    private void setSeekbarColor(AppCompatSeekBar seekbar) {

        seekbar.getProgressDrawable().setColorFilter(utils.getTile_color(), PorterDuff.Mode.SRC_IN);
        seekbar.getThumb().setColorFilter(utils.getTile_color(), PorterDuff.Mode.SRC_IN);

    }

    /**
     * Shows the message in the service's error_text view; updateButtonStates hides it again.
     */
    private void setErrorText(String text) {
        ((TextView) ((MAccessibilityService) context).statusBarView.findViewById(R.id.error_text)).setText(text);
        ((MAccessibilityService) context).statusBarView.findViewById(R.id.error_text).setVisibility(View.VISIBLE);
    }

    /**
     * Redraws every tile from current state and hides any error text left by an earlier action. It
     * requires initView to have found the views.
     */
    public void updateButtonStates() {

        // Wi-Fi uses the cached isWifiOn instead of querying WifiManager.
        utils.setWifiState(isWifiOn, wifi_iv);
        isFlashOn();
        setTopIconState();


        setSeekbarColor(brighness_seek_bar);
        setSeekbarColor(sound_seek_bar);
        ((MAccessibilityService) context).statusBarView.findViewById(R.id.error_text).setVisibility(View.GONE);

        // Brightness mode, hotspot and rotation are read fresh here; the other tiles go through
        // utils helpers that take the icon.
        if (utils.getBrightMode(context) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            utils.setLottiViewState(auto_brightness_iv, "start", "mid", true);
        } else {
            utils.setLottiViewState(auto_brightness_iv, "mid", "end", false);
        }
        if (utils.isHotspotOn(context)) {
            utils.setLottiViewState(hotspot_iv, "start", "mid", true);
        } else {
            utils.setLottiViewState(hotspot_iv, "mid", "end", false);
        }
        utils.changeSoundMode(context,false,sound_iv);
        utils.isAirplaneModeOn(context, airplane_iv);
        utils.isBluetoothOn(bluetooth_iv);
        utils.mobilecheack(context, data_iv);
        utils.gpsstate(context, location_iv);
        if (Constants.isRotationOn(context)) {
            utils.setLottiViewState(rotate_iv, "start", "mid", true);
        } else {
            utils.setLottiViewState(rotate_iv, "mid", "end", false);
        }
    }

    /**
     * Releases the torch callback and both receivers. If initView never ran, unregisterReceiver
     * throws IllegalArgumentException; it is caught, and the LocalBroadcastManager step is
     * skipped.
     */
    public void doCleanUp() {
        try {
            if (torchCallback != null)
                mCameraManager.unregisterTorchCallback(torchCallback);
            if (mInfoReceiver != null)
                context.unregisterReceiver(mInfoReceiver);
            if (notiReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(notiReceiver);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Flips the torch on mCameraId and the flag, then redraws the icon. Without a flash,
     * mCameraManager is null, and the caught NullPointerException leaves the flag unchanged. A
     * failed setTorchMode likewise leaves it as it was, and the torch callback overwrites it on
     * every report.
     */
    private void turnFlashOnOff() {
        try {
            if (!isFlashOn) {
                mCameraManager.setTorchMode(mCameraId, true);
                isFlashOn = true;
            } else {
                mCameraManager.setTorchMode(mCameraId, false);
                isFlashOn = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        isFlashOn();
    }

    /**
     * Only redraws the torch icon from the flag; it queries no hardware.
     */
    private void isFlashOn() {
        if (isFlashOn) {
            utils.setLottiViewState(flash_iv, "start", "mid", true);
        } else {
            utils.setLottiViewState(flash_iv, "mid", "end", false);
        }
    }

    /**
     * Forwards package-suffixed notification broadcasts to the service's updateNotificationList
     * and ignores a null intent.
     */
    BroadcastReceiver notiReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {                                         // notification list update from the notification service
                // The package name comes from the receiver's context parameter, while the outer
                // context is the one cast to the service.
                if (intent.getAction().matches("from_notification_service" + context.getPackageName())) {
                    if (intent.getAction().equals("from_notification_service" + context.getPackageName())) {
                        ((MAccessibilityService) PanelViewOne.this.context).updateNotificationList(intent);
                    }
                }
            }
        }
    };

    /**
     * Checked once in the constructor to decide whether torch control is set up.
     */
    public static boolean hasCameraFlash(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Returns the last supported preview size, relying on list order for "smallest", or null when
     * the list is empty.
     */
    private Camera.Size getSmallestPreviewSize(Camera.Parameters parameters) {
        Camera.Size result = null;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes.size() > 0) result = sizes.get(sizes.size() - 1);
        return result;
    }

    /**
     * Picks the entry with the smallest width×height, and ties keep the earlier entry. Example:
     * 1280×720 (921600), then 640×480 (307200), then 320×240 (76800) yields 320×240. An empty list
     * returns null.
     */
    private Camera.Size getSmallestPictureSize(Camera.Parameters parameters) {
        Camera.Size result = null;

        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            if (result == null) {
                result = size;
            } else {
                int resultArea = result.width * result.height;
                int newArea = size.width * size.height;

                if (newArea < resultArea) result = size;
            }
        }

        return result;
    }

    /**
     * Hands the panel root and each tile container, including settings and background, to the
     * service's initializeGesture.
     */
    private void setTouchListeners() {
        ((MAccessibilityService) context).initializeGesture(statusBarView.findViewById(R.id.controlPanel_one_parent));
        ((MAccessibilityService) context).initializeGesture(statusBarView.findViewById(R.id.wifi_ll));
        ((MAccessibilityService) context).initializeGesture(statusBarView.findViewById(R.id.sound_ll));
        ((MAccessibilityService) context).initializeGesture(statusBarView.findViewById(R.id.bluetooth_ll));
        ((MAccessibilityService) context).initializeGesture(statusBarView.findViewById(R.id.rotate_ll));
        ((MAccessibilityService) context).initializeGesture(statusBarView.findViewById(R.id.airplane_ll));
        ((MAccessibilityService) context).initializeGesture(statusBarView.findViewById(R.id.torch_ll));
        ((MAccessibilityService) context).initializeGesture(statusBarView.findViewById(R.id.data_ll));
        ((MAccessibilityService) context).initializeGesture(statusBarView.findViewById(R.id.location_ll));
        ((MAccessibilityService) context).initializeGesture(statusBarView.findViewById(R.id.hotspot_ll));
        ((MAccessibilityService) context).initializeGesture(statusBarView.findViewById(R.id.auto_brightness_ll));
        ((MAccessibilityService) context).initializeGesture(statusBarView.findViewById(R.id.background_ll));
        ((MAccessibilityService) context).initializeGesture(statusBarView.findViewById(R.id.settings_ll));
    }

    /**
     * Fades in the whole panel view and scales in the first four icons; all four share one
     * Animation instance.
     */
    public void startPanelUpperAnimations() {
        statusBarView.findViewById(R.id.wifi_iv).startAnimation(fadeinAndScaleUp);
        statusBarView.findViewById(R.id.sound_iv).startAnimation(fadeinAndScaleUp);
        statusBarView.findViewById(R.id.bluetooth_iv).startAnimation(fadeinAndScaleUp);
        statusBarView.findViewById(R.id.rotate_iv).startAnimation(fadeinAndScaleUp);
        statusBarView.startAnimation(fadeinAnim);
    }

    /**
     * Scales in the remaining six tile icons; unlike the upper set, no view-wide fade runs here.
     */
    public void startPanelLowerAnimations() {
        statusBarView.findViewById(R.id.airplane_iv).startAnimation(fadeinAndScaleUp);
        statusBarView.findViewById(R.id.torch_iv).startAnimation(fadeinAndScaleUp);
        statusBarView.findViewById(R.id.data_iv).startAnimation(fadeinAndScaleUp);
        statusBarView.findViewById(R.id.location_iv).startAnimation(fadeinAndScaleUp);
        statusBarView.findViewById(R.id.hotspot_iv).startAnimation(fadeinAndScaleUp);
        statusBarView.findViewById(R.id.auto_brightness_iv).startAnimation(fadeinAndScaleUp);
    }
}
