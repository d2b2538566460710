/*
 * Hosts a pull-down control panel from inside an accessibility service. Once connected, it adds
 * two overlay windows along the top of the screen: a thin handle whose touch opens the panel, and
 * a window holding the inflated panel layout. That layout and the service itself are handed to
 * PanelViewOne. Tiles the app cannot switch itself go through shared public fields. A caller sets
 * buttonName and launchIntent, then calls expandSystemPanel, and the next accessibility event
 * searches the system's window for that label. onServiceConnected must run before everything else
 * here, because it creates the views and PanelViewOne that the other methods use and that
 * onDestroy removes.
 */
package com.talvelor.services;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.service.notification.StatusBarNotification;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.talvelor.R;
import com.talvelor.views.PanelViewOne;

import java.util.ArrayList;

public class MAccessibilityService extends AccessibilityService implements OnPanelItemClickListner {
    /**
     * The extra of a "from_notification_service" broadcast that holds the current notifications.
     */
    public static final String EXTRA_NOTIFICATIONS = "notifications";
    /**
     * Measured in raw pixels, not dp. A finger must move more than this vertically between down
     * and up to count as a swipe. For example, a down at 100 and an up at 600 move 500 pixels,
     * which is enough to expand the panel.
     */
    private static final int SWIPE_DISTANCE = 100;

    /**
     * Null until onServiceConnected runs, so showHidePanel and the swipe listener can only work on
     * a connected service.
     */
    public View statusBarView;
    /**
     * Set with launchIntent before expandSystemPanel: the label of the system's quick-settings tile
     * to click on the next accessibility event.
     */
    public String buttonName;
    /**
     * The fallback started when no node in the active window carries buttonName's text. It lasts
     * for a single event, just as buttonName does.
     */
    public Intent launchIntent;
    /**
     * Nothing in this class sets this flag. While it is true, a request to show the panel returns
     * before anything changes.
     */
    public boolean isPhoneLocked = false;
    /**
     * updateNotificationList replaces this list wholesale rather than merging into it, and never
     * leaves it null.
     */
    public ArrayList<StatusBarNotification> notificationList = new ArrayList<>();

    /**
     * This is assigned last in onServiceConnected, after both windows are added. onDestroy
     * therefore uses it as the sign that there are windows to remove.
     */
    private PanelViewOne panelViewOne;
    private WindowManager windowManager;
    private FrameLayout panelWindow;
    private View handleView;

    /**
     * The handle window goes first, so the panel covers it while shown. statusBarView is not the
     * panel window's root itself, since PanelViewOne starts view animations on it.
     */
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // The handle opens the panel on ACTION_DOWN, without waiting for a move or an up.
        // Returning true claims the rest of the gesture, so the app below the strip never receives
        // it.
        handleView = new View(this);
        handleView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                showHidePanel(true, true);
            }
            return true;
        });
        // Added before the panel window, so it is the first view in the window manager's list; the
        // tests rely on index 0 being the handle.
        windowManager.addView(handleView, getWindowParams(getResources().getDimensionPixelSize(R.dimen.handle_height)));

        panelWindow = new FrameLayout(this);
        // The theme wrapper applies R.style.AppTheme to the inflated views. Passing false for
        // attachToRoot, followed by addView, makes the FrameLayout the parent while the layout
        // keeps its own parameters.
        statusBarView = LayoutInflater.from(new ContextThemeWrapper(this, R.style.AppTheme))
                .inflate(R.layout.panel_view_one, panelWindow, false);
        // Starts hidden; only the handle or a call to showHidePanel makes it visible.
        statusBarView.setVisibility(View.GONE);
        panelWindow.addView(statusBarView);
        windowManager.addView(panelWindow, getWindowParams(WindowManager.LayoutParams.WRAP_CONTENT));

        // initView has to run right after construction, before the first showHidePanel uses the
        // tile states.
        panelViewOne = new PanelViewOne(statusBarView, this, this);
        panelViewOne.initView();
    }

    /**
     * Full width at the top of the screen. Touches outside the window reach the apps below.
     */
    private WindowManager.LayoutParams getWindowParams(int height) {
        // TYPE_ACCESSIBILITY_OVERLAY is the window type an accessibility service may add without
        // the draw-over-apps permission. FLAG_NOT_FOCUSABLE leaves key input with the app behind,
        // and FLAG_LAYOUT_IN_SCREEN lets the window cover the status bar area.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, height,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        return params;
    }

    /**
     * The panel stays shut while the phone is locked. When hidden the panel window shrinks to
     * nothing.
     */
    public void showHidePanel(boolean show, boolean animate) {
        if (show) {
            if (isPhoneLocked) {
                return;
            }
            // Tile states are refreshed before the animations start, so the panel opens showing
            // current values. setFullExpand(false) makes every opening start collapsed, whatever
            // the last swipe left behind.
            statusBarView.setVisibility(View.VISIBLE);
            panelViewOne.updateButtonStates();
            panelViewOne.setFullExpand(false);
            panelViewOne.startPanelUpperAnimations();
            panelViewOne.startPanelLowerAnimations();
        } else {
            if (animate) {
                statusBarView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            }
            statusBarView.setVisibility(View.GONE);
        }
    }

    /**
     * Delegates straight to showHidePanel, so a listener call goes through the same lock check as
     * the handle.
     */
    @Override
    public void onItemClicked(boolean show, boolean animate) {
        showHidePanel(show, animate);
    }

    /**
     * A swipe up closes the panel and a swipe down expands it. Shorter moves are left to the view,
     * so taps and long presses keep working.
     */
    public void initializeGesture(View view) {
        // Replaces any touch listener the view already had.
        view.setOnTouchListener(new View.OnTouchListener() {
            // Each view given to this method gets its own listener, and so its own downY. It holds
            // the screen Y of the last ACTION_DOWN, in raw coordinates, so a view that moves does
            // not change the distance.
            float downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downY = event.getRawY();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A negative distance means the finger moved up. For example, a down at 600
                    // and an up at 100 give -500, past -100, so the panel closes. Returning true
                    // keeps the up from the view, so a swipe never also counts as a click. A
                    // 50-pixel drift falls through to false and the view's own click still fires.
                    float distance = event.getRawY() - downY;
                    if (distance < -SWIPE_DISTANCE) {
                        showHidePanel(false, true);
                        return true;
                    }
                    if (distance > SWIPE_DISTANCE) {
                        panelViewOne.setFullExpand(true);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Apps may not switch most radios themselves, so the system's quick settings are opened and
     * onAccessibilityEvent clicks the tile named by buttonName.
     */
    public void expandSystemPanel() {
        // The panel is hidden at once, with no fade, before quick settings open. The events caused
        // by that opening reach onAccessibilityEvent, so buttonName must already be set.
        showHidePanel(false, false);
        performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS);
    }

    /**
     * The first event after expandSystemPanel clicks the tile, or its clickable parent, and starts
     * launchIntent where no tile has that label. Both are then cleared.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // With no label pending, every event is ignored, so the tree search only runs after a
        // request.
        if (buttonName == null) {
            return;
        }
        // getRootInActiveWindow can return null. findNodeByText then returns null, and the code
        // falls through to launchIntent.
        AccessibilityNodeInfo node = findNodeByText(getRootInActiveWindow(), buttonName);
        // A label is often a plain text child of the clickable tile, so the search climbs through
        // parents. For example, in a tree of root, then a clickable tile, then a label, the label
        // matches and its parent tile is clicked.
        while (node != null && !node.isClickable()) {
            node = node.getParent();
        }
        if (node != null) {
            node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        } else if (launchIntent != null) {
            // The context here is a service, so launchIntent has to carry FLAG_ACTIVITY_NEW_TASK
            // for startActivity to accept it.
            startActivity(launchIntent);
        }
        // Both fields are cleared after a single attempt, whether or not anything matched. A
        // later, unrelated event therefore cannot click a tile or start the intent a second time.
        buttonName = null;
        launchIntent = null;
    }

    /**
     * Searches depth-first in pre-order, and the first node whose whole text equals the label
     * wins. The comparison is exact and case-sensitive, so a longer text that merely contains the
     * label does not match.
     */
    private AccessibilityNodeInfo findNodeByText(AccessibilityNodeInfo node, String text) {
        if (node == null) {
            return null;
        }
        if (node.getText() != null && text.contentEquals(node.getText())) {
            return node;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo found = findNodeByText(node.getChild(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Required by AccessibilityService; nothing is done here.
     */
    @Override
    public void onInterrupt() {
    }

    public void updateNotificationList(Intent intent) {
        // A missing extra gives null, which is replaced with an empty list.
        ArrayList<StatusBarNotification> notifications = intent.getParcelableArrayListExtra(EXTRA_NOTIFICATIONS);
        notificationList = notifications != null ? notifications : new ArrayList<>();
    }

    @Override
    public void onDestroy() {
        // doCleanUp runs before the windows go. Removing a view that was never added would throw,
        // which is why this is guarded by the field set last on connect.
        if (panelViewOne != null) {
            panelViewOne.doCleanUp();
            windowManager.removeView(panelWindow);
            windowManager.removeView(handleView);
        }
        super.onDestroy();
    }
}
