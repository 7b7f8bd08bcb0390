/*
 * Collects a snapshot of the build and device: version strings and code from BuildConfig, fixed
 * settings and requirements numbers, and the model, maker, OS and current locale language.
 */
package it.renvalor.stadio.ghs;

import android.content.Context;
import android.os.Build;

import it.renvalor.stadio.guardianlib.Utility;

public class AppVersion {
    public int settings;
    public int requirements;
    public String version;
    public String versionName;
    public int versionCode;
    public String model;
    public String manufacturer;
    public String os;
    public String language;

    public static AppVersion current(Context context) {
        AppVersion appVersion = new AppVersion();
        appVersion.version = BuildConfig.PDA_VERSION;
        appVersion.versionName = BuildConfig.VERSION_NAME;
        appVersion.versionCode = BuildConfig.VERSION_CODE;
        // Fixed numbers written into every snapshot, not read from preferences or BuildConfig.
        appVersion.settings = 9;
        appVersion.requirements = 1;
        appVersion.model = Build.MODEL;
        appVersion.manufacturer = Build.MANUFACTURER;
        // For example, release "11" with SDK 30 gives "Android 11 (api 30)".
        appVersion.os = String.format("Android %s (api %s)", Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
        appVersion.language = Utility.getCurrentLocale(context).getLanguage();
        return appVersion;
    }
}
