package it.renvalor.stadio.guardianlib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;

import java.lang.reflect.InvocationTargetException;

/**
 * EditTextPreference che supporta la formattazione personalizzata del summary e due flag aggiuntivi
 * <ul>
 * 	<li>summary - stringa di formattazione utilizzata per il summary</li>
 *  <li>trim - se true, attiva l'eliminazione degli spazi prima e dopo il testo</li>
 *  <li>validator - nome completo della classe utilizzata per validare l'input, seguito da eventuali parametri opzionali separati dal simbolo '$'. Es: <i>com.miaapp.MiaClasseValidazione$12.45</i></li>
 *  <li>valueType - text (default), integer o longInteger: un numero viene salvato come int o long, il tipo con cui il codice lo legge</li>
 * </ul> 
 *
 */
public class EditTextPreferenceWithSummary extends EditTextPreference {
	private static final String ATTR_SUMMARY = "summary";
	private static final String ATTR_VALIDATOR = "validator";
	
	private String mSummary = null;
	private CharSequence mFormattedSummary;
	private PreferenceValidator mPreferenceValidator;
	private boolean mTrim;
	private int mValueType;

	public EditTextPreferenceWithSummary(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.EditTextPreferenceWithSummary, 0, 0);
		try {
			mSummary = a.getString(R.styleable.EditTextPreferenceWithSummary_android_summary);
			mTrim = a.getBoolean(R.styleable.EditTextPreferenceWithSummary_trim, false);
			mValueType = a.getInt(R.styleable.EditTextPreferenceWithSummary_valueType, 0);
			String validatorClass = a.getString(R.styleable.EditTextPreferenceWithSummary_validator);
			if (!StringUtils.isNullOrEmpty(validatorClass)) {
				String[] parts = validatorClass.split("\\$"); // Valori separati da '$', il primo valore viene assegnato a validatorClass e i successivi sono argomenti per la validazione
				validatorClass = parts[0];
				try {
					Class<?> clazz = Class.forName(validatorClass);
					mPreferenceValidator = (PreferenceValidator)clazz.getConstructor(Context.class, String[].class).newInstance(context, parts);
				} catch (ClassNotFoundException | IllegalAccessException | InstantiationException | NoSuchMethodException | InvocationTargetException x) {
					Utility.error(EditTextPreferenceWithSummary.class, "init validator error", x);
				}
			}
		} finally {
			a.recycle();
		}
	}
	
	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		if (mPreferenceValidator != null) {
			final AlertDialog d = (AlertDialog)getDialog();
			final Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
			final EditText t = getEditText();
			b.setEnabled(mPreferenceValidator.validate(getText()));
			t.addTextChangedListener(new TextWatcher() {
				@Override public void afterTextChanged(Editable s) {}
			
				@Override public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {}
			
				@Override public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					b.setEnabled(mPreferenceValidator.validate(s));
				}
			});
		}
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		setSummary(getSummary());
	}
	
	@Override
	public CharSequence getSummary() {
		CharSequence value = getText();
		if (mSummary == null) {
			mFormattedSummary = value;
		} else {
			mFormattedSummary = String.format(mSummary, value == null ? "" : value);
		}
		return mFormattedSummary;
	}
	
	@Override
	public void setSummary(CharSequence summary) {
		super.setSummary(mFormattedSummary);
	}
	
	@Override
	protected boolean persistString(String value) {
		if (mValueType == 0 || value == null || !shouldPersist()) return super.persistString(value);
		try {
			return mValueType == 1 ? persistInt(Integer.parseInt(value.trim())) : persistLong(Long.parseLong(value.trim()));
		} catch (NumberFormatException x) {
			return false;
		}
	}
	
	@Override
	protected String getPersistedString(String defaultReturnValue) {
		if (mValueType == 0 || !shouldPersist() || !getSharedPreferences().contains(getKey())) return super.getPersistedString(defaultReturnValue);
		return mValueType == 1 ? String.valueOf(getPersistedInt(0)) : String.valueOf(getPersistedLong(0));
	}
	
	@Override
	public void setText(String text) {
		if (mTrim && text != null) {
			super.setText(text.trim());
		} else {
			super.setText(text);
		}
	}
}
