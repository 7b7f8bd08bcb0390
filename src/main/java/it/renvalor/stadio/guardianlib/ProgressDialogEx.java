package it.renvalor.stadio.guardianlib;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * ProgressDialog whose progress text (e.g. "1.5 KB / 20 KB") is written by a {@link ProgressFormatter}
 * instead of the plain "progress/max" numbers.
 */
public class ProgressDialogEx extends ProgressDialog {

	/**
	 * Writes the text shown beside the bar of a horizontal progress dialog.
	 */
	public interface ProgressFormatter {
		String format(int progress, int max);
	}

	private ProgressFormatter mProgressFormatter;

	public ProgressDialogEx(Context context) {
		super(context);
	}

	/**
	 * @param formatter the formatter of the progress text, applied from now on
	 */
	public void setProgressFormatter(ProgressFormatter formatter) {
		mProgressFormatter = formatter;
		applyFormatter(getProgress());
	}

	@Override
	public void setProgress(int value) {
		applyFormatter(value);
		super.setProgress(value);
	}

	/**
	 * ProgressDialog formats the text with String.format(format, progress, max): the formatted
	 * text, with its '%' escaped, becomes the format itself.
	 */
	private void applyFormatter(int progress) {
		if (mProgressFormatter != null)
			setProgressNumberFormat(mProgressFormatter.format(progress, getMax()).replace("%", "%%"));
	}
}
