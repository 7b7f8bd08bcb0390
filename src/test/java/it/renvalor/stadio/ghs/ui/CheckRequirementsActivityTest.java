/*
 * Drives CheckRequirementsActivity through the three answers its location permission request can
 * get (granted, denied and interrupted), and checks the home screen's restart from the launcher.
 * The helper answer feeds a single result to the last recorded request and then idles the main
 * looper, so any dialog or started activity exists before the test checks for it. The preference
 * "pref_requirements_ver" becomes 1 only on a grant and stays at its default of 0 in the other
 * cases.
 */
package it.renvalor.stadio.ghs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import it.renvalor.stadio.ghs.R;

@RunWith(RobolectricTestRunner.class)
public class CheckRequirementsActivityTest {

    /**
     * First asserts that the request's first permission was fine location, then replays the
     * request's own code and permissions with the one given result.
     */
    private static void answer(CheckRequirementsActivity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantedStoresTheRequirementsAndStartsLauncherAgain() {
        CheckRequirementsActivity activity = Robolectric.buildActivity(CheckRequirementsActivity.class).setup().get();
        // The permission is granted in the application's shadow as well as in the answer, so a
        // later check of the permission state agrees with the result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        // After a grant the requirements version is stored as 1, the launcher is started again and
        // this activity finishes.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("pref_requirements_ver", 0));
        assertEquals(Launcher.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedExplainsAndOpensTheAppDetails() {
        CheckRequirementsActivity activity = Robolectric.buildActivity(CheckRequirementsActivity.class).setup().get();
        answer(activity, PackageManager.PERMISSION_DENIED);
        // A denial shows an AlertDialog whose message is the permission explanation string.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.required_permission_explanation),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button opens the system's details screen for the app, and the requirements
        // version is still not stored.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("pref_requirements_ver", 0));
    }

    /** An interrupted request answers with no results: the permission was not granted. */
    @Test
    public void interruptedRequestIsNotTakenAsGranted() {
        CheckRequirementsActivity activity = Robolectric.buildActivity(CheckRequirementsActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Empty permission and result arrays are what an interrupted request delivers; they must
        // lead to the same explanation dialog as a denial.
        activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.required_permission_explanation),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("pref_requirements_ver", 0));
    }

    @Test
    public void aScreenWhoseLicenceWasNotValidatedRecentlyRestartsFromLauncher() {
        // Moving the shadow clock ahead two hours before the home screen is created makes it
        // finish at once and start an intent by action.
        ShadowSystemClock.advanceBy(Duration.ofHours(2));
        DefaultHomeActivity home = Robolectric.buildActivity(DefaultHomeActivity.class).create().get();
        assertTrue(home.isFinishing());
        Intent start = shadowOf(home).getNextStartedActivity();
        // The intent names an action rather than a component; resolving it through the package
        // manager shows the manifest maps that action to Launcher.
        assertEquals("it.renvalor.stadio.action.START", start.getAction());
        assertEquals(Launcher.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(start, 0).activityInfo.name);
    }
}
