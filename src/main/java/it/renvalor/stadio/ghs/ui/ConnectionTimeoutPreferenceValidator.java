/*
 * Accepts any integer connection timeout and keeps the stored retry above it, the same rule
 * ConnectionRetryPreferenceValidator enforces from the retry side; null or non-numeric input is
 * rejected.
 */
package it.renvalor.stadio.ghs.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import it.renvalor.stadio.guardianlib.PreferenceValidator;

public class ConnectionTimeoutPreferenceValidator extends PreferenceValidator {

    private final SharedPreferences mSharedPreferences;

    public ConnectionTimeoutPreferenceValidator(Context context, String[] dependentKeys) {
        super(context, dependentKeys);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public boolean validate(Object newValue) {
        if(newValue != null) {
            try {
                int connectionTimeout = Integer.parseInt(newValue.toString());
                int connectionRetry = mSharedPreferences.getInt("pref_ca_connection_retry", 0);
                // Example: a new timeout of 8000 with a stored retry of 6000 rewrites the retry to
                // 9000, while a retry of 9500 is left alone. The write happens during validation,
                // before the timeout itself is saved.
                if(connectionRetry <= connectionTimeout ) {
                    mSharedPreferences
                            .edit()
                            .putInt("pref_ca_connection_retry", connectionTimeout + 1000)
                            .apply();
                }
                return true;
            } catch(NumberFormatException ignored) {
            }
        }
        return false;
    }
}
