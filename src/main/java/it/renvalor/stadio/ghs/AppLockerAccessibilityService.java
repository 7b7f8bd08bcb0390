/*
 * An accessibility service that keeps the user inside this app while one of its own windows is in
 * front. Window-change events switch key catching on or off through the shared flag mCatchButtons,
 * and send back presses to dismiss the recents screen and one phone package. While the flag is
 * set, onKeyEvent consumes Home and App Switch, opening Launcher or broadcasting a menu action
 * instead.
 */
package it.renvalor.stadio.ghs;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import it.renvalor.stadio.ghs.ui.Launcher;
import it.renvalor.stadio.guardianlib.Utility;

public class AppLockerAccessibilityService extends AccessibilityService {

    private static final String PACKAGE_ANDROID_LAUNCHER = "com.android.launcher3";
    private static final String PACKAGE_SYSTEM_UI = "com.android.systemui";
    private static final String PACKAGE_PHONE = "com.qualcomm.qti.phonefeature";
    private static final String PACKAGE_GHS = BuildConfig.APPLICATION_ID;

    private static final String CLASS_RECENTS_ACTIVITY =
            PACKAGE_SYSTEM_UI + ".recents.RecentsActivity";

    /**
     * Set when this app's window comes to the front and cleared when the home launcher does; it
     * starts false, so no keys are caught before the first window event.
     */
    private boolean mCatchButtons;
    /**
     * Obtained in onServiceConnected, so it is null until the service connects.
     */
    private Vibrator mVibrator;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Only window state changes are handled, because only they mark which package's window is
        // now in front.
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
            return;
        AccessibilityNodeInfo source = event.getSource();

        if (source == null)
            return;
        String packageName = source.getPackageName().toString();

        // Each branch returns, so only windows from other packages reach the debug log at the end.
        if (PACKAGE_ANDROID_LAUNCHER.equals(packageName)) {
            mCatchButtons = false;
            return;

        } else if (PACKAGE_GHS.equals(packageName)) {
            mCatchButtons = true;
            return;

        } else if (PACKAGE_PHONE.equals(packageName)) {
            // A back press is sent as soon as a window from this package appears, closing it
            // again.
            performGlobalAction(GLOBAL_ACTION_BACK);
            return;

        } else if (PACKAGE_SYSTEM_UI.equals(packageName)) {
            String className = event.getClassName().toString();

            // Other System UI windows, such as the status bar, are left alone; only the recents
            // screen is closed with back.
            if (CLASS_RECENTS_ACTIVITY.equals(className)) {
                performGlobalAction(GLOBAL_ACTION_BACK);
            }
            return;
        }
        Utility.debug(AppLockerAccessibilityService.class,
                "TYPE_WINDOW_STATE_CHANGED %s => %s", packageName, event.getClassName());
    }

    @Override
    public void onInterrupt() {
        // Stops any vibration still running when the system interrupts the service.
        mVibrator.cancel();
    }

    @Override
    protected void onServiceConnected() {
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }

    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                // Without catching, the key falls through to super and the system handles it
                // normally.
                if (mCatchButtons) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        mVibrator.vibrate(50);
                    } else {
                        // Runs on the key release. NEW_TASK is needed because the activity is
                        // started from a service and not from an activity.
                        startActivity(new Intent(this, Launcher.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                    // Returning true consumes both the press and the release, so the system never
                    // goes to the home screen.
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_APP_SWITCH:
                if (mCatchButtons) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // The broadcast goes out once, on the press only, but the release is also
                        // consumed so the system does not open recents.
                        sendBroadcast(new Intent("it.renvalor.stadio.action.MENU").addCategory("android.intent.category.DEFAULT"));
                    }
                    return true;
                }
                break;
            default:
                Utility.debug(AppLockerAccessibilityService.class, "onKeyEvent %s (%s)", keyCode, KeyEvent.keyCodeToString(keyCode));
                break;
        }
        return super.onKeyEvent(event);
    }
}
