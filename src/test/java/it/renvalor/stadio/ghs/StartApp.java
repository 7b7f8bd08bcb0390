/*
 * Follows the app's start-up chain one activity at a time. Each intent is resolved with the
 * package manager, the resolved activity is built and set up with that intent, and the activity it
 * starts becomes the next intent. Between steps the main looper is idled until a dialog shows or
 * the activity finishes, and the dialog's text is printed. The licence server preference is
 * written before the first activity, and the app-wide queue of started activities is cleared after
 * each step.
 */
package it.renvalor.stadio.ghs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.LicenseServer;

/**
 * Starts the app as Android does: the application, then Launcher, then each activity that the one
 * before starts, printing every step. Location permission is granted when asked, as a user would.
 * The licence server is the stand-in, on loopback. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        GuardianApplication app = (GuardianApplication) RuntimeEnvironment.getApplication();
        System.out.println("application started: " + app.getClass().getName());
        // a device has its id; Robolectric's has none until set
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d5e6f");
        // The server's port is read back with getPort and stored before any activity is built, so
        // every step reaches it; the try block closes the server when the walk ends.
        try (LicenseServer server = LicenseServer.start(0)) {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("pref_lic_license_server", "127.0.0.1:" + server.getPort()).commit();
            Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            // At most eight steps, so two activities that start each other cannot loop forever.
            for (int step = 1; next != null && step <= 8; step++) {
                // No match means the intent leaves the app; it is printed whole and the walk
                // stops.
                ResolveInfo resolved = app.getPackageManager().resolveActivity(next, 0);
                System.out.printf("%d. %s -> %s%n", step, next.getAction() == null ? "(by class)" : next.getAction(),
                        resolved == null ? "(outside the app) " + next : resolved.activityInfo.name);
                if (resolved == null) {
                    break;
                }
                ActivityInfo info = resolved.activityInfo;
                Activity activity = Robolectric.buildActivity(
                        Class.forName(info.name).asSubclass(Activity.class), next).setup().get();
                ShadowActivity shadow = shadowOf(activity);
                // Only the last request is answered, and the permission is granted to the app
                // before the result is reported, so a check inside the callback already sees it.
                ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
                if (request != null) {
                    System.out.println("   asks for " + String.join(", ", request.requestedPermissions) + ": granted");
                    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
                    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                            new int[] {PackageManager.PERMISSION_GRANTED});
                }
                // Up to 50 rounds of idling plus 100 ms of real time, about five seconds, for work
                // off the main thread to finish.
                for (int i = 0; i < 50 && ShadowAlertDialog.getLatestAlertDialog() == null && !activity.isFinishing(); i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(100);
                }
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // The latest dialog is kept across steps, so it is printed only while it is
                // showing.
                if (dialog != null && dialog.isShowing()) {
                    TextView message = dialog.findViewById(android.R.id.message);
                    System.out.println("   shows: " + (message == null ? "" : message.getText()));
                }
                next = shadow.getNextStartedActivity();
                // the queue is app-wide: what this step left there is not the next step's
                shadowOf(app).clearNextStartedActivities();
            }
        }
    }
}
