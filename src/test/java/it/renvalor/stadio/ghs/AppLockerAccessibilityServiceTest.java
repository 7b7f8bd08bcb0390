/*
 * Drives the app-locking accessibility service by hand. windowOf feeds it a window-state event
 * whose source node carries a package name, and press hands it a key event and returns whether the
 * service consumed it. The test checks three things in order: Home and app-switch are consumed
 * while the app's own window is in front, they pass through once another package is in front, and
 * the lock still holds after onInterrupt.
 */
package it.renvalor.stadio.ghs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;

import it.renvalor.stadio.ghs.ui.Launcher;

@RunWith(RobolectricTestRunner.class)
public class AppLockerAccessibilityServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void windowOf(AppLockerAccessibilityService service, String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        AccessibilityNodeInfo source = AccessibilityNodeInfo.obtain();
        source.setPackageName(packageName);
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(source);
        service.onAccessibilityEvent(event);
    }

    private static boolean press(AppLockerAccessibilityService service, int action, int keyCode) {
        return service.onKeyEvent(new KeyEvent(action, keyCode));
    }

    @Test
    public void homeAndAppSwitchAreConsumedWhileTheAppIsInFront() {
        AppLockerAccessibilityService service = Robolectric.setupService(AppLockerAccessibilityService.class);
        // setupService only creates the service, so the connection callback is called here before
        // any event arrives.
        service.onServiceConnected();
        windowOf(service, app.getPackageName());
        assertTrue(press(service, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
        assertTrue(press(service, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME));
        // Home is consumed on both its down and up events, and the app's Launcher activity is
        // started in its place.
        assertEquals(Launcher.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(press(service, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_APP_SWITCH));
        // App-switch is answered with a broadcast rather than an activity; get(0) is the first
        // broadcast sent in this test.
        Intent menu = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("it.renvalor.stadio.action.MENU", menu.getAction());

        // the launcher in front: the keys go on to the system
        windowOf(service, "com.android.launcher3");
        assertFalse(press(service, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
        assertFalse(press(service, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_APP_SWITCH));

        // the system interrupts the feedback: Home is still consumed, with its vibration
        service.onInterrupt();
        windowOf(service, app.getPackageName());
        assertTrue(press(service, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
        // The Vibrator shadow shows a vibration running for the consumed Home press.
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }
}
