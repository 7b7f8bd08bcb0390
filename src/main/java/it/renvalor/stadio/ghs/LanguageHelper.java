/*
 * Switches the app's resource locale to a language chosen in shared preferences, which can be the
 * system default, a custom code, or a code stored directly. The preference-reading overload
 * delegates to the explicit one, which resolves the language code and updates the resource
 * configuration only when the language actually differs.
 */
package it.renvalor.stadio.ghs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import java.util.Locale;

public final class LanguageHelper
{
    public static boolean changeLanguage(final Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Missing preferences default to following the system language, with English as the
        // fallback custom code.
        String language = sharedPreferences.getString("pref_setup_language", "system");
        String customLanguage = sharedPreferences.getString("pref_setup_language_custom", Locale.ENGLISH.getLanguage());
        return changeLanguage(context, language, customLanguage);
    }

    public static boolean changeLanguage(final Context context, final String language, final String customLanguage)
    {
        String currentLanguage;
        // "custom" uses customLanguage, "system" uses the JVM default locale, and any other value
        // is taken as a language code itself.
        if ("custom".equals(language))
        {
            currentLanguage = customLanguage;
        }
        else if ("system".equals(language))
        {
            // get system default language
            currentLanguage = Locale.getDefault().getLanguage();
        }
        else
        {
            currentLanguage = language;
        }
        // The locale is built from a language code alone, so country and variant are dropped.
        Locale currentLocale = new Locale(currentLanguage);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // Only the language is compared, so a switch such as en_US to en_GB counts as unchanged;
        // the method returns true only when it rewrote the configuration.
        if (configuration.locale != null && configuration.locale.getLanguage().equals(currentLocale.getLanguage()))
        {
            // same language, do nothing
            return false;
        }
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // The Configuration object returned by getConfiguration() is modified directly, then
        // pushed back with updateConfiguration so the resources take on the new locale.
        configuration.setLocale(currentLocale);
        resources.updateConfiguration(configuration, displayMetrics);
        return true;
    }
}
