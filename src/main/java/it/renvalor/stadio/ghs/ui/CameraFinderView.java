package it.renvalor.stadio.ghs.ui;

import android.content.Context;
import android.graphics.Canvas;

import me.dm7.barcodescanner.core.ViewFinderView;

/**
 * The dm7 view finder whose dimming mask and corner border can each be switched off, leaving the
 * camera preview unframed. Both are drawn by default.
 */
public class CameraFinderView extends ViewFinderView {
	private boolean mViewFinderMaskEnabled = true;
	private boolean mViewFinderBorderEnabled = true;

	public CameraFinderView(Context context) {
		super(context);
	}

	public void setViewFinderMaskEnabled(boolean enabled) {
		mViewFinderMaskEnabled = enabled;
		invalidate();
	}

	public void setViewFinderBorderEnabled(boolean enabled) {
		mViewFinderBorderEnabled = enabled;
		invalidate();
	}

	@Override
	public void drawViewFinderMask(Canvas canvas) {
		if (mViewFinderMaskEnabled)
			super.drawViewFinderMask(canvas);
	}

	@Override
	public void drawViewFinderBorder(Canvas canvas) {
		if (mViewFinderBorderEnabled)
			super.drawViewFinderBorder(canvas);
	}
}
