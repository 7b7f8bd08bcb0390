/*
 * Shows a full-screen camera preview that scans barcodes and returns the first recognized one to
 * the caller as the activity result. onCreate reads the title and license from the intent, binds
 * the default camera to a capture context whose barcode capture reports to this activity, and
 * requests the camera permission, cancelling on refusal. onResume and onPause switch capture and
 * camera on and off. onBarcodeScanned puts the code and its symbology name into the result and
 * finishes.
 */
package it.renvalor.stadio.ghs.ui;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.github.jksiezni.permissive.Permissive;
import com.scandit.datacapture.barcode.capture.BarcodeCapture;
import com.scandit.datacapture.barcode.capture.BarcodeCaptureListener;
import com.scandit.datacapture.barcode.capture.BarcodeCaptureSession;
import com.scandit.datacapture.barcode.data.Barcode;
import com.scandit.datacapture.barcode.ui.overlay.BarcodeCaptureOverlay;
import com.scandit.datacapture.core.capture.DataCaptureContext;
import com.scandit.datacapture.core.common.feedback.Feedback;
import com.scandit.datacapture.core.data.FrameData;
import com.scandit.datacapture.core.source.Camera;
import com.scandit.datacapture.core.source.FrameSourceState;
import com.scandit.datacapture.core.ui.DataCaptureView;
import com.scandit.datacapture.core.ui.control.TorchSwitchControl;

import it.renvalor.stadio.guardianlib.StringUtils;
import it.renvalor.stadio.guardianlib.Utility;

import java.util.List;

public class ScanditActivity extends AppCompatActivity implements BarcodeCaptureListener {

    /**
     * Set only after the license and camera checks pass; null means setup stopped early, and the
     * lifecycle methods then skip camera work.
     */
    private BarcodeCapture mBarcodeCapture;
    /**
     * Non-null whenever mBarcodeCapture is set, which is why onPause and onResume test only
     * mBarcodeCapture.
     */
    private Camera mCamera;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String title = getIntent().getStringExtra("it.renvalor.stadio.ghs.EXTRA_CAMERA_TITLE");
        if (!StringUtils.isNullOrEmpty(title)) {
            setTitle(title);
        }

        String scanditLicense = getIntent().getStringExtra("it.renvalor.stadio.ghs.EXTRA_CODE_SCANNER_LICENSE");
        // Without a license or a camera onCreate returns before setContentView, leaving the
        // activity open with no content and no result set.
        if (scanditLicense == null) {
            Utility.warn(ScanditCameraScannerFragment.class, "Scanti license not found: " +
                    "cannot create barcode camera scanner");
            return;
        }

        mCamera = Camera.getDefaultCamera();
        if (mCamera == null) {
            Utility.warn(ScanditCameraScannerFragment.class, "Camera not found: " +
                    "cannot create barcode camera scanner");
            return;
        }

        DataCaptureContext context = DataCaptureContext.forLicenseKey(scanditLicense);
        // The camera becomes this context's frame source; it is switched on in onResume, not here.
        context.setFrameSource(mCamera, null);

        mBarcodeCapture = BarcodeCapture.forDataCaptureContext(context,
                ScanditHelper.createSettings());

        mBarcodeCapture.getFeedback().setSuccess(new Feedback(null, null)); // no success feedback

        // Register self as a listener to get informed about captured barcodes.
        mBarcodeCapture.addListener(this);

        // To visualize the on-going barcode capturing process on screen, setup a data capture view
        // that renders the camera preview. The view must be connected to the data capture context.
        TorchSwitchControl switchTorch = new TorchSwitchControl(this);
        DataCaptureView dataCaptureView = DataCaptureView.newInstance(this, context);
        dataCaptureView.addControl(switchTorch);
        // Passing null removes the zoom gesture from the preview.
        dataCaptureView.setZoomGesture(null);
        setContentView(dataCaptureView);

        // Add a barcode capture overlay to the data capture view to render the location of captured
        // barcodes on top of the video preview.
        BarcodeCaptureOverlay
                .newInstance(mBarcodeCapture, dataCaptureView);

        // Refusal ends the activity with RESULT_CANCELED; no handler is set for a grant.
        new Permissive.Request(Manifest.permission.CAMERA)
                .whenPermissionsRefused(perms -> {
                    setResult(RESULT_CANCELED);
                    finish();
                })
                .execute(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mBarcodeCapture != null) {
            mBarcodeCapture.setEnabled(false);
            // Capture is disabled before the camera is switched off, and onResume turns both on in
            // the same order.
            mCamera.switchToDesiredState(FrameSourceState.OFF, null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mBarcodeCapture != null) {
            mBarcodeCapture.setEnabled(true);
            mCamera.switchToDesiredState(FrameSourceState.ON, null);
        }
    }

    @Override
    public void onBarcodeScanned(BarcodeCapture barcodeCapture,
                                 BarcodeCaptureSession session, FrameData frameData) {
        List<Barcode> barcodes = session.getNewlyRecognizedBarcodes();
        // Only the first newly recognized barcode is returned and any others in the same frame are
        // dropped; an empty list leaves capture running for later frames.
        if (barcodes.size() > 0) {
            Barcode barcode = barcodes.get(0);
            setResult(RESULT_OK, new Intent()
                    .putExtra("it.renvalor.stadio.ghs.EXTRA_CODE_SCANNER_CODE", barcode.getData())
                    .putExtra("it.renvalor.stadio.ghs.EXTRA_CODE_SCANNER_FORMAT", barcode.getSymbology().name()));
            finish();
        }
    }

    /**
     * Required by BarcodeCaptureListener; these events need no action here.
     */
    @Override
    public void onObservationStarted(BarcodeCapture barcodeCapture) {
    }

    @Override
    public void onObservationStopped(BarcodeCapture barcodeCapture) {
    }

    @Override
    public void onSessionUpdated(BarcodeCapture barcodeCapture,
                                 BarcodeCaptureSession session, FrameData frameData) {
    }
}
