/*
 * Picks the screen that follows app launch from the stored licence state, the preferences and the
 * build flags, starts it, and finishes itself. The licence's expiration is refreshed first, and a
 * validity of 6 goes to the device-not-allowed action before anything else is checked. Otherwise a
 * stored requirements version that differs from the build's opens CheckRequirementsActivity, and
 * test builds open the performance test. A licence that needs a sync goes to the CHECK_LICENSE
 * action with the auto-check extra. In every remaining case the validation time is stamped and the
 * virtual reader, counter or default screen opens.
 */
package it.renvalor.stadio.ghs.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import it.renvalor.stadio.ghs.BuildConfig;
import it.renvalor.stadio.ghs.license.License;
import it.renvalor.stadio.ghs.license.LicenseManager;
import it.renvalor.stadio.guardianlib.Utility;

public class Launcher extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LicenseManager mgr = LicenseManager.getLicenseManager();
        License lic = mgr.getLicense();
        // A licence past its expiration date is stored as expired (26) and goes to the check below.
        mgr.validateExpirationDate(lic, true);

        Intent startIntent;

        // Checked before the requirements and test-mode branches, so validity 6 blocks every other
        // route; CLEAR_TASK also drops any screens already in the task.
        if (lic.Validity == 6)
        {
            startIntent = new Intent("it.renvalor.stadio.ghs.action.DEVICE_NOT_ALLOWED")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        else
        {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);


            int prefReqVer = pref.getInt("pref_requirements_ver", 0);

            // The stored int defaults to 0 when it was never written, so a fresh install takes
            // this branch unless REQUIREMENTS_VER is 0.
            if (prefReqVer != BuildConfig.REQUIREMENTS_VER)
            {
                //Check preferenze e richieste runtime
                Utility.info(getClass(), "LAUNCH CHECK REQUIREMENTS %s != %s", prefReqVer, BuildConfig.REQUIREMENTS_VER);
                startIntent = new Intent(this, CheckRequirementsActivity.class);
            }
            else
            {
                //Test PerfBAR
                if (BuildConfig.TEST_MODE)
                {
                    Utility.info(getClass(), "LAUNCH PERF TEST");
                    startIntent = new Intent("it.renvalor.stadio.ghs.action.PERF_TEST")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                else
                {
                    //Check effettivo
                    boolean connAvailable = Utility.checkConnectivity(this);
                    // Online, a sync is forced when validity is not 1 or the last validation is
                    // not recent; offline, only when validity is not 1. Example: validity 1,
                    // offline, stale validation gives false, so the app starts without contacting
                    // the server.
                    boolean forceLicenseSyncCheck = connAvailable ? lic.Validity != 1 || !lic.wasValidatedRecently() : lic.Validity != 1;

                    if (forceLicenseSyncCheck)
                    {
                        //Lancia l'activity che tenta la validazione di licenza
                        startIntent = new Intent("it.renvalor.stadio.ghs.action.CHECK_LICENSE")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                .putExtra("it.renvalor.stadio.ghs.EXTRA_LICENSE_AUTO_CHECK", true);
                    }
                    else
                    {
                        //Ultima validazione
                        lic.updateValidationCheckTime();


                        // Same priority as LicenseCheckerReloadedActivity.start(): the virtual
                        // reader wins over the counter, and the counter over the default screen.
                        if (pref.getBoolean("pref_vm_enabled", false))
                        {
                            Utility.info(getClass(), "LAUNCH VIRTUAL READER");
                            startIntent = new Intent("it.renvalor.stadio.ghs.action.VIRTUAL_READER")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        else if (pref.getBoolean("pref_counter_enabled", false))
                        {
                            Utility.info(getClass(), "LAUNCH COUNTER");
                            startIntent = new Intent("it.renvalor.stadio.ghs.action.COUNTER")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        else
                        {
                            Utility.info(getClass(), "LAUNCH DEFAULT");
                            startIntent = new Intent("it.renvalor.stadio.ghs.action.DEFAULT")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                    }
                }
            }
        }

        startActivity(startIntent);
        // Finishing after the launch keeps this routing screen out of the back stack.
        finish();
    }
}
