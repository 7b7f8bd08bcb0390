/*
 * Application object that prepares preferences and shared process-wide objects once at startup:
 * caches, pools, statistics counters, GSHelper and the license manager. Activities get these
 * through the getters. The current home activity is tracked through a weak reference so that
 * restartApp and exitApp can finish it. Only the most recently registered home stays open.
 */
package it.renvalor.stadio.ghs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import it.renvalor.stadio.ghs.data.VMReaderPool;
import it.renvalor.stadio.ghs.data.VMTargetPool;
import it.renvalor.stadio.ghs.data.VMTargetRequestCache;
import it.renvalor.stadio.ghs.data.WhiteListCache;
import it.renvalor.stadio.ghs.license.LicenseManager;
import it.renvalor.stadio.ghs.ui.AGuardianActivity;
import it.renvalor.stadio.ghs.ui.Launcher;
import it.renvalor.stadio.guardianlib.GSHelper;
import it.renvalor.stadio.guardianlib.StringUtils;
import it.renvalor.stadio.guardianlib.Utility;

import java.lang.ref.WeakReference;
import java.util.Objects;

public class GuardianApplication extends MultiDexApplication {

    private StatCounters mStatCounters;
    private WhiteListCache mWhiteListCache;
    private VMTargetRequestCache mVMTargetRequestCache;
    private VMTargetPool mVMTargetPool;
    private VMReaderPool mVMReaderPool;

    /**
     * Weak, so the application object does not keep a finished activity alive.
     */
    private WeakReference<AGuardianActivity> mWeakHome;

    @Override
    public void onCreate() {
        super.onCreate();
        Utility.initLog("GHS", false);
        Utility.debug(GuardianApplication.class, "onCreate (%s/%s) is home: %s, is desktop: %s, ticket reader: %s",
                Build.MANUFACTURER, Build.MODEL, BuildConfig.HOME_MODE, BuildConfig.DESKTOP_MODE, BuildConfig.TICKET_READER);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Here false applies the general defaults only if default values have never been applied
        // to these preferences.
        PreferenceManager.setDefaultValues(this, R.xml.pref_general, false);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        boolean defaultsSet = pref.getBoolean("pref_default_set", false);
        // The other preference files are seeded only once, guarded by the pref_default_set flag.
        // With true they are read again, so keys missing from the preferences get their defaults.
        if (!defaultsSet) {
            Utility.info(GuardianApplication.class, "set default values for all preference files");
            PreferenceManager.setDefaultValues(this, R.xml.pref_notification, true);
            PreferenceManager.setDefaultValues(this, R.xml.pref_connection, true);
            PreferenceManager.setDefaultValues(this, R.xml.pref_data, true);
            PreferenceManager.setDefaultValues(this, R.xml.pref_barcode, true);
            pref.edit()
                    .putBoolean("pref_default_set", true)
                    .putBoolean("pref_exit_with_double_back", Build.MODEL.equals("EDA70") || !BuildConfig.HOME_MODE)
                    .putBoolean("pref_scadint_enabled", BuildConfig.SCANDIT_ENABLED_DEFAULT)
                    .apply();
        }
        mWhiteListCache = new WhiteListCache();
        mVMTargetRequestCache = new VMTargetRequestCache();
        mVMTargetPool = new VMTargetPool();
        mVMReaderPool = new VMReaderPool();

        mStatCounters = new StatCounters(this);
        // In demo mode the counters are kept across restarts; otherwise they start from zero at
        // each process start.
        if (pref.getBoolean("pref_demo_mode", false)) {
            mStatCounters.setPersistent(true);
        } else {
            mStatCounters.reset();
        }

        GSHelper.init(this, false);

        new LicenseManager.Builder(this)
                .setLicenseStore(new LicenseManager.SharedPreferenceLicenseStore(this))
                .define();
    }

    @Override
    public void onTerminate() {
        Utility.debug(GuardianApplication.class, "onTerminate");
        mStatCounters.dismiss();
        super.onTerminate();
    }

    public WhiteListCache getWhiteListCache() {
        return mWhiteListCache;
    }

    public VMTargetRequestCache getVMTargetRequestCache() {
        return mVMTargetRequestCache;
    }

    public VMTargetPool getVMTargetPool() {
        return mVMTargetPool;
    }

    public VMReaderPool getVMReaderPool() {
        return mVMReaderPool;
    }

    public StatCounters getStatCounters() {
        return mStatCounters;
    }

    /**
     * Finishes a previous home that is still alive before tracking the new one, so only one home
     * instance stays open.
     */
    public void registerHome(AGuardianActivity home) {
        if (mWeakHome != null) {
            AGuardianActivity old = mWeakHome.get();
            if (old != null && !old.isFinishing() && !old.isDestroyed()) {
                Utility.debug(GuardianApplication.class, "finish prev home instansce");
                old.finish();
                old.dismiss();
            }
            mWeakHome = null;
        }
        mWeakHome = new WeakReference<>(home);
    }

    /**
     * Finishes the current home, then asks AlarmManager to start Launcher after delayMillis.
     * RTC_WAKEUP uses wall-clock time and wakes the device. When action is null it falls back to
     * the restart action through StringUtils.nvl. FLAG_IMMUTABLE is required for PendingIntents on
     * newer Android versions.
     */
    public void restartApp(int delayMillis, String action) {
        AGuardianActivity home = mWeakHome != null ? mWeakHome.get() : null;
        if (home != null && !home.isDestroyed()) {
            home.finish();
            home.dismiss();
        }
        Utility.info(GuardianApplication.class, "scheduling restart in %s ms", delayMillis);
        ((AlarmManager) Objects.requireNonNull(getSystemService(ALARM_SERVICE))).set(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + delayMillis,
                PendingIntent.getActivity(this, 0,
                        new Intent(this, Launcher.class)
                                .setAction(StringUtils.nvl(action, "it.renvalor.stadio.ghs.ACTION_RESTART"))
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
        );
    }

    /**
     * Only finishes the registered home activity; the process itself is not ended here.
     */
    public void exitApp() {
        if (mWeakHome == null) {
            Utility.warn(getClass(), "Home activity not registered properly: cannot exit.");
        } else {
            AGuardianActivity home = mWeakHome.get();
            if (home != null && !home.isDestroyed()) {
                home.finish();
                home.dismiss();
            }
        }
    }

    /**
     * Shows the system chooser for the default home app. NEW_TASK is set on the chooser intent so
     * that it can be started from a non-activity context. When ctx is null, the application's base
     * context is used.
     */
    public void showHomeChooser(Context ctx) {
        Intent i = Intent.createChooser(
                new Intent(Intent.ACTION_MAIN)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addCategory(Intent.CATEGORY_HOME),
                getText(R.string.choose_home_app))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (ctx != null) {
            ctx.startActivity(i);
        } else {
            getBaseContext().startActivity(i);
        }
    }
}
