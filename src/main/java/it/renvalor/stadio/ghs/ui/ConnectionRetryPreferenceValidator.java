/*
 * Accepts a connection retry value only if it parses as an integer strictly above the stored
 * pref_ca_connection_timeout (0 if unset); null or non-numeric input is rejected.
 */
package it.renvalor.stadio.ghs.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import it.renvalor.stadio.guardianlib.PreferenceValidator;

public class ConnectionRetryPreferenceValidator extends PreferenceValidator {
    private final SharedPreferences mSharedPreferences;

    public ConnectionRetryPreferenceValidator(Context context, String[] dependentKeys) {
        super(context, dependentKeys);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public boolean validate(Object newValue) {
        if(newValue != null) {
            try {
                int value = Integer.parseInt(newValue.toString());
                // Example: with a stored timeout of 5000, a retry of 5000 is rejected and 5001 is
                // accepted.
                return value > mSharedPreferences.getInt("pref_ca_connection_timeout", 0);
            } catch(NumberFormatException ignored) {
            }
        }
        return false;
    }
}
