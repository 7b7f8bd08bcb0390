/*
 * A dialog preference that edits a list of targets. The stored string separates entries with ';',
 * while the dialog's text box shows one entry per line. onSetInitialValue loads or persists the
 * starting value, onBindDialogView fills the box, and onDialogClosed turns the lines back into the
 * ';' form and persists them on OK. getSummary rebuilds the cached summary from the current value,
 * and setSummary ignores its argument and shows that cache, so getSummary must run first for the
 * shown text to be current.
 */
package it.renvalor.stadio.ghs.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import it.renvalor.stadio.ghs.R;
import it.renvalor.stadio.guardianlib.StringUtils;

public class VMTargetPreference
    extends DialogPreference
{
	/**
	 * Format string with one %s slot for the targets, from the summary attribute; when null the
	 * summary is the raw value.
	 */
	private String mSummary;
	private String mDialogMessage;
	private String mCurrentValue;

	private EditText mTxtTargets;

	/**
	 * Text shown in place of the targets when no value is set.
	 */
	private final String mNone;

	/**
	 * Written by getSummary and read by setSummary, which is how the two share the formatted text.
	 */
	private CharSequence mFormattedSummary;


	public VMTargetPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		mNone = context.getString(R.string.none);

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.VMTargetPreference, 0, 0);

		try
		{
			mSummary = a.getString(R.styleable.VMTargetPreference_android_summary);
			mDialogMessage = a.getString(R.styleable.VMTargetPreference_android_dialogMessage);
		}
		finally
		{
			// Recycled in finally so the TypedArray is released even if reading an attribute
			// throws.
			a.recycle();
		}

		setDialogLayoutResource(R.layout.dialog_preference_virtualreadertarget);
		setDialogMessage(mDialogMessage);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		setDialogIcon(null);
	}


	@Override
	protected void onBindDialogView(View view)
	{
		super.onBindDialogView(view);

		mTxtTargets = view.findViewById(R.id.txt_targets);

		// Stored "A;B" is shown as two lines, "A" and "B"; nothing is set when no value exists
		// yet.
		if (mCurrentValue != null)
			mTxtTargets.setText(mCurrentValue.replace(';', '\n'));
	}


	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		if (positiveResult)
		{
			// Only OK persists; cancelling keeps the old value. Two lines "A" and "B" become
			// "A;B".
			mCurrentValue = mTxtTargets.getText().toString().replace('\n', ';');
			persistString(mCurrentValue);
		}

		// getSummary computes the text and refreshes the cache before setSummary shows it.
		setSummary(getSummary());
	}


	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue)
	{
		if (restorePersistedValue)
		{
			// Restore existing state
			mCurrentValue = getPersistedString("");
		}
		else
		{
			// Set default state from the XML attribute
			mCurrentValue = (String)defaultValue;
			persistString(mCurrentValue);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		return a.getString(index);
	}


	@Override
	public CharSequence getSummary()
	{
		final String targets = mCurrentValue;
		final String summary = mSummary;

		if (summary == null)
			mFormattedSummary = StringUtils.nvl((CharSequence)targets, (CharSequence)mNone);
		else
			mFormattedSummary = String.format(summary, targets == null ? mNone : targets);

		return mFormattedSummary;
	}

	@Override
	public void setSummary(CharSequence summary)
	{
		// The argument is ignored, so every caller gets the text last built by getSummary.
		super.setSummary(mFormattedSummary);
	}

}
