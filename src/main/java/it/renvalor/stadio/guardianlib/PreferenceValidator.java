package it.renvalor.stadio.guardianlib;

import android.content.Context;

/**
 * Validates the value typed into a preference.
 * <p>{@link EditTextPreferenceWithSummary} builds it by reflection from its <i>validator</i> attribute,
 * through the constructor {@code (Context, String[])}, and enables the OK button of its dialog only
 * while {@link #validate(Object)} returns true.</p>
 */
public abstract class PreferenceValidator {

	/**
	 * @param context the preference's context
	 * @param args the parts of the <i>validator</i> attribute split on '$' (the class name first,
	 *             then the optional arguments); may be null
	 */
	public PreferenceValidator(Context context, String[] args) {
	}

	/**
	 * @param newValue the value to check (the typed text)
	 * @return true if the value may be stored
	 */
	public abstract boolean validate(Object newValue);
}
