/*
 * Checks where Launcher sends the app for each stored preference state: requirements check,
 * licence check, device-not-allowed screen, or a home screen chosen by preference. launch creates
 * a Launcher, requires that it finishes itself, and returns the intent it started. resolve maps an
 * action-only intent to its activity class through the package manager. Each licence test calls
 * readLicense after writing lic_validity, so LicenseManager picks up the stored value before the
 * launch.
 */
package it.renvalor.stadio.ghs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import it.renvalor.stadio.ghs.license.LicenseManager;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private Intent launch() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).create().get();
        assertTrue(launcher.isFinishing());
        return shadowOf(launcher).getNextStartedActivity();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void freshInstallGoesToRequirementsCheck() {
        // With nothing stored by the test, the defaults are expected to be written already.
        assertEquals(true, prefs().getBoolean("pref_default_set", false));
        assertEquals(CheckRequirementsActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void withoutLicenceGoesToLicenceCheck() {
        // A requirements version of 1 lets the launcher past the requirements check; with no
        // licence stored it goes to the licence check with its automatic check on.
        prefs().edit().putInt("pref_requirements_ver", 1).commit();
        Intent next = launch();
        assertEquals("it.renvalor.stadio.ghs.action.CHECK_LICENSE", next.getAction());
        assertTrue(next.getBooleanExtra("it.renvalor.stadio.ghs.EXTRA_LICENSE_AUTO_CHECK", false));
        assertEquals(LicenseCheckerReloadedActivity.class.getName(), resolve(next));
    }

    @Test
    public void deviceNotAllowedWinsOverEverything() {
        // Set without any requirements version, yet it still decides the target.
        prefs().edit().putInt("lic_validity", LicenseManager.DEVICE_NOT_ALLOWED).commit();
        LicenseManager.getLicenseManager().readLicense();
        Intent next = launch();
        assertEquals(LicenseDeviceNotAllowedActivity.class.getName(), resolve(next));
    }

    @Test
    public void validLicenceRoutesByPreference() {
        prefs().edit().putInt("pref_requirements_ver", 1).putInt("lic_validity", LicenseManager.ALLOWED).commit();
        LicenseManager.getLicenseManager().readLicense();
        assertEquals(DefaultHomeActivity.class.getName(), resolve(launch()));
        // The counter flag keeps DefaultHomeActivity but with the COUNTER action.
        prefs().edit().putBoolean("pref_counter_enabled", true).commit();
        Intent counter = launch();
        assertEquals("it.renvalor.stadio.ghs.action.COUNTER", counter.getAction());
        assertEquals(DefaultHomeActivity.class.getName(), resolve(counter));
        // The counter flag is still set here, so the VM flag wins over it.
        prefs().edit().putBoolean("pref_vm_enabled", true).commit();
        assertEquals(VMHomeActivity.class.getName(), resolve(launch()));
    }

    @Test
    public void aStaleValidationIsCheckedAgainOnlyWhenOnline() {
        prefs().edit().putInt("pref_requirements_ver", 1).putInt("lic_validity", LicenseManager.ALLOWED).commit();
        LicenseManager.getLicenseManager().readLicense();
        // Moving the clock on by 2 hours makes the stored validation stale, so with a network the
        // licence is checked again.
        ShadowSystemClock.advanceBy(Duration.ofHours(2));
        assertEquals("it.renvalor.stadio.ghs.action.CHECK_LICENSE", launch().getAction());
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the stale validation is let through and the default home opens.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("it.renvalor.stadio.ghs.action.DEFAULT", launch().getAction());
    }

    private static String resolve(Intent intent) {
        // Resolves with no flags and reads the name of the activity the intent reaches.
        return RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name;
    }
}
