/*
 * Stores an ALLOWED licence with a given lic_expiration, reloads LicenseManager and creates a
 * Launcher to see where it goes. A past expiration must route to the licence check and rewrite
 * lic_validity as LICENSE_EXPIRED; a far-future one must route to the default home. The first test
 * also opens the licence request screen to check that it reports the expiry.
 */
package it.renvalor.stadio.ghs.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.renvalor.stadio.ghs.R;
import it.renvalor.stadio.ghs.license.LicenseManager;

/** A stored licence past its expiration date is expired at start and sent to the request screen. */
@RunWith(RobolectricTestRunner.class)
public class LicenseExpirationTest {

    private Intent launch(String expiration) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putInt("pref_requirements_ver", 1).putInt("lic_validity", LicenseManager.ALLOWED)
                .putString("lic_expiration", expiration).commit();
        LicenseManager.getLicenseManager().readLicense();
        Launcher launcher = Robolectric.buildActivity(Launcher.class).create().get();
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void pastExpirationExpiresTheLicence() {
        // Passing the expiration must both route to the licence check and change the stored
        // validity.
        Intent next = launch("200101");
        assertEquals("it.renvalor.stadio.ghs.action.CHECK_LICENSE", next.getAction());
        assertEquals(LicenseManager.LICENSE_EXPIRED, PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("lic_validity", 0));
        // A device ID is set before the licence screen is created.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d5e6f");
        // the request screen, without its automatic check, says that the licence has expired
        LicenseCheckerReloadedActivity screen = Robolectric.buildActivity(LicenseCheckerReloadedActivity.class,
                new Intent(next.getAction())).create().get();
        TextView title = screen.findViewById(R.id.text_license_title);
        // The title must use the expired-licence text, read back from the stored LICENSE_EXPIRED
        // state.
        assertEquals(screen.getString(R.string.text_license_expired), title.getText().toString());
    }

    @Test
    public void futureExpirationKeepsTheLicence() {
        assertEquals("it.renvalor.stadio.ghs.action.DEFAULT", launch("991231").getAction());
    }
}
