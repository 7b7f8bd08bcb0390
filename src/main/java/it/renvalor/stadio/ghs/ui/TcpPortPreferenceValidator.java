/*
 * Accepts a preference value only if its text parses as an integer from 1 to 65535, the range of
 * TCP port numbers.
 */
package it.renvalor.stadio.ghs.ui;

import android.content.Context;

import it.renvalor.stadio.guardianlib.PreferenceValidator;

public class TcpPortPreferenceValidator extends PreferenceValidator {

    public TcpPortPreferenceValidator(Context context, String[] keys) {
        super(context, keys);

    }

    @Override
    public boolean validate(Object newValue) {

        // Null, non-numeric text, 0 and negatives are rejected; "8080" passes and "70000" fails.
        if(newValue == null)
            return false;

        try {
            int tcpPort = Integer.parseInt(newValue.toString());
            return tcpPort > 0 && tcpPort <= 65535;
        }
        catch (NumberFormatException ex) {

        }

        return false;

    }
}
