package it.renvalor.stadio.ghs.ui;

import android.content.Context;

import it.renvalor.stadio.guardianlib.PreferenceValidator;

/**
 * Accepts a device id in dotted form, four numbers from 0 to 255 separated by '.', as
 * {@link it.renvalor.stadio.ghs.validator.provider.HelloSocketFactory} reads it. For example,
 * "10.0.1.27" passes, while "10.0.1", "10.0.1.256" and "10.0.a.1" fail.
 */
public class DeviceIdPreferenceValidator extends PreferenceValidator {

    public DeviceIdPreferenceValidator(Context context, String[] keys) {
        super(context, keys);
    }

    @Override
    public boolean validate(Object newValue) {
        if (newValue == null)
            return false;

        String[] parts = newValue.toString().split("\\.", -1);
        if (parts.length != 4)
            return false;

        for (String part : parts) {
            if (!part.matches("[0-9]{1,3}") || Integer.parseInt(part) > 255)
                return false;
        }
        return true;
    }
}
