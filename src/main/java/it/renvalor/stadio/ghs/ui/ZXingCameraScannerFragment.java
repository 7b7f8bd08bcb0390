/*
 * Shows a ZXing camera preview in a fragment, passes each decoded barcode's text and format name
 * to codeRead, and echoes the text in an overlay label. A code seen again within
 * getRejectDuplicateCodeMillis is skipped by resuming the preview instead of reporting it.
 * onEnableCamera and onDisableCamera start and stop the camera and carry the flash setting across
 * sessions in the "camera_scanner_flash" preference. Tapping the preview toggles the flash.
 */
package it.renvalor.stadio.ghs.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.Result;

import it.renvalor.stadio.ghs.R;

import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * A Fragment to handle {@link android.hardware.Camera} scanner demands
 * using the ZXing barcode scanner library
 */
public class ZXingCameraScannerFragment extends ACameraScannerFragment implements ZXingScannerView.ResultHandler {
	private ZXingScannerView mScannerView;
	private TextView 		mTxtOverlayCode;
	private long			mLastReadingTime=0;
	private String			mLastDataRead=null;

	/**
	 * Instantiate a new Fragment
	 * @param callback Callback invoked when a bar code occurs
	 * @param enableOnStart Enable immediately the {@link android.hardware.Camera} scanner
	 * @return A new instance of fragment {@link ZXingCameraScannerFragment}
	 */
	public static ZXingCameraScannerFragment create(ACameraScannerFragment.Callback callback, boolean enableOnStart) {
		ZXingCameraScannerFragment fragment = new ZXingCameraScannerFragment();
		fragment.setCallback(callback);
		fragment.setEnableCameraOnStart(enableOnStart);
		return fragment;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mScannerView=new BorderlessScannerView(getActivity());
		mScannerView.setOnClickListener((v) -> mScannerView.toggleFlash());

		return mScannerView;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		LayoutInflater inflater = LayoutInflater.from(view.getContext());
		// The overlay is inflated into the scanner view's parent container, so it sits over the
		// preview, and the inflate call returns that parent, which is searched for the overlay
		// label.
		View layout=inflater.inflate(R.layout.view_zxing_overlay, (ViewGroup)view.getParent());
		mTxtOverlayCode=(TextView)layout.findViewById(R.id.txt_overlay_code);
	}

	/**
	 * Overridden to get notified when a barcode is scanned. If scanning is rejected
	 * {@link ZXingCameraScannerFragment#continueReading()} will be called immediately
	 */
	@Override public void handleResult(Result rawResult) {
		String text=rawResult.getText();
		// A result with null text is dropped without resuming the preview.
		if (text != null) {
			// Reject duplicate events?
			if (getRejectDuplicateCodeMillis() > 0) {
				// A zero mLastReadingTime means nothing has been read yet. Example with a 2000 ms
				// window: "A" at 0 ms is reported, "A" again at 1500 ms is skipped, and "B" at
				// 1800 ms is reported and restarts the window. "A" at 3000 ms is then reported
				// because it no longer equals the last code; skipped reads never move
				// mLastReadingTime.
				if (mLastReadingTime == 0 || SystemClock.uptimeMillis() - mLastReadingTime > getRejectDuplicateCodeMillis()) {
					mLastDataRead=text;
					mLastReadingTime=SystemClock.uptimeMillis();
					mTxtOverlayCode.setText(mLastDataRead);
					mTxtOverlayCode.setVisibility(View.VISIBLE);
					codeRead(mLastDataRead, rawResult.getBarcodeFormat().name());
				} else if (text.equals(mLastDataRead)) {
					// A skipped duplicate never reaches codeRead, so the preview is resumed here;
					// reported codes do not resume it in this method.
					continueReading();
				} else {
					mLastDataRead=text;
					mLastReadingTime=SystemClock.uptimeMillis();
					mTxtOverlayCode.setText(mLastDataRead);
					mTxtOverlayCode.setVisibility(View.VISIBLE);
					codeRead(mLastDataRead, rawResult.getBarcodeFormat().name());
				}
			} else { // Do not reject duplicate readings
				mLastDataRead=text;
				mLastReadingTime=SystemClock.uptimeMillis();
				mTxtOverlayCode.setText(mLastDataRead);
				mTxtOverlayCode.setVisibility(View.VISIBLE);
				codeRead(mLastDataRead, rawResult.getBarcodeFormat().name());
			}
		}
	}

	@Override protected void onEnableCamera() {
		mTxtOverlayCode.setVisibility(View.GONE);
		mScannerView.setVisibility(View.VISIBLE);
		mScannerView.startCamera();
		mScannerView.setResultHandler(this);
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Restores the flash state saved by onDisableCamera, defaulting to off.
		mScannerView.setFlash(prefs.getBoolean("camera_scanner_flash", false));
		setContainerVisibility(View.VISIBLE);
	}

	@Override protected void onDisableCamera() {
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The flash state is saved first, while the camera it is read from is still open.
		prefs.edit().putBoolean("camera_scanner_flash", mScannerView.getFlash()).apply();
		mScannerView.stopCameraPreview();
		mScannerView.stopCamera();
		mScannerView.setVisibility(View.GONE);
		mTxtOverlayCode.setVisibility(View.GONE);
		setContainerVisibility(View.GONE);
	}

	@Override protected void continueReading() {
		// Passes this fragment again as the result handler, so the next decoded code reaches
		// handleResult.
		mScannerView.resumeCameraPreview(this);
	}

	static class BorderlessScannerView extends ZXingScannerView {
		public BorderlessScannerView(Context context) {
			super(context);
		}

		/**
		 * Replaces the default viewfinder with a CameraFinderView whose mask and border are turned
		 * off, leaving the whole preview uncovered.
		 */
		@Override protected IViewFinder createViewFinderView(Context context) {
			CameraFinderView view=new CameraFinderView(context);
			view.setViewFinderMaskEnabled(false);
			view.setViewFinderBorderEnabled(false);
			return view;
		}
	}
}
