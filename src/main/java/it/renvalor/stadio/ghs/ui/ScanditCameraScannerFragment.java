/*
 * Drives camera barcode scanning through the Scandit SDK and passes each accepted read to
 * codeRead. The DataCaptureContext that create builds from a license key is connected in
 * onCreateView to the default camera, a BarcodeCapture mode and a DataCaptureView that carries a
 * torch control and a text overlay. Every camera, capture and view change runs as a message on a
 * main-looper Handler, and the enable, disable, continue and destroy hooks post to it. Capture is
 * switched off after each read. Scanning resumes only when a start-scan message arrives, either
 * from continueReading or from the duplicate check in onBarcodeScanned.
 */
package it.renvalor.stadio.ghs.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.scandit.datacapture.barcode.capture.BarcodeCapture;
import com.scandit.datacapture.barcode.capture.BarcodeCaptureListener;
import com.scandit.datacapture.barcode.capture.BarcodeCaptureSession;
import com.scandit.datacapture.barcode.capture.BarcodeCaptureSettings;
import com.scandit.datacapture.barcode.data.Barcode;
import com.scandit.datacapture.barcode.ui.overlay.BarcodeCaptureOverlay;
import com.scandit.datacapture.core.capture.DataCaptureContext;
import com.scandit.datacapture.core.common.feedback.Feedback;
import com.scandit.datacapture.core.data.FrameData;
import com.scandit.datacapture.core.source.Camera;
import com.scandit.datacapture.core.source.FrameSourceState;
import com.scandit.datacapture.core.source.TorchListener;
import com.scandit.datacapture.core.source.TorchState;
import com.scandit.datacapture.core.time.TimeInterval;
import com.scandit.datacapture.core.ui.DataCaptureView;
import com.scandit.datacapture.core.ui.control.TorchSwitchControl;

import it.renvalor.stadio.ghs.R;
import it.renvalor.stadio.guardianlib.Utility;

import java.util.List;

public class ScanditCameraScannerFragment extends ACameraScannerFragment implements BarcodeCaptureListener,
        TorchListener {

    /**
     * Message codes for mHandler; they are used only as msg.what values in the switch in
     * onCreateView.
     */
    private static final int MSG_START = 722;
    private static final int MSG_STOP = 558;
    private static final int MSG_PRINT_CODE = 841;
    private static final int MSG_START_SCAN = 395;
    private static final int MSG_STOP_SCAN = 204;
    private static final int MSG_DESTROY = 432;

    /**
     * Created in onCreateView and left null when no camera is found, which is why the lifecycle
     * hooks check it before posting.
     */
    private Handler mHandler;

    private DataCaptureContext mDataCaptureContext;
    /**
     * Last torch state reported by the camera. It is reapplied each time the camera is switched
     * on, so the torch setting survives a stop and restart.
     */
    private TorchState mTorchStatus = TorchState.OFF;

    /**
     * Time (uptimeMillis) and data of the last accepted read. A rejected duplicate updates
     * neither, so the reject window counts from the first accepted read of that code.
     */
    private long mLastReadingTime = 0;
    private String mLastDataRead = null;

    /**
     * The context is built from the license key before the fragment exists. onCreateView uses
     * mDataCaptureContext without a null check, so the fragment has to come from this method.
     */
    public static ScanditCameraScannerFragment create(ACameraScannerFragment.Callback callback, boolean enableCameraOnStart, String licenseKey) {

        DataCaptureContext dataCaptureContext = DataCaptureContext.forLicenseKey(licenseKey);

        ScanditCameraScannerFragment cameraScannerFragment = new ScanditCameraScannerFragment();
        cameraScannerFragment.mDataCaptureContext = dataCaptureContext;

        cameraScannerFragment.setCallback(callback);
        cameraScannerFragment.setEnableCameraOnStart(enableCameraOnStart);

        return cameraScannerFragment;

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Get the default camera
        Camera camera = Camera.getDefaultCamera();
        // Without a camera no view and no handler are created, and the fragment shows nothing.
        if(camera == null) {
            Utility.warn(ScanditCameraScannerFragment.class, "Camera not found: cannot create barcode camera scanner");
            return null;
        }

        // Registered here and removed only by MSG_DESTROY, which keeps mTorchStatus current while
        // the view lives.
        camera.addTorchListener(this);

        // Use the default camera as the frame source of the context
        mDataCaptureContext.setFrameSource(camera, null);

        Activity activity = getActivity();

        // Create the barcode capture settings
        BarcodeCaptureSettings barcodeCaptureSettings = ScanditHelper.createSettings();

        // Set the duplicate filter
        barcodeCaptureSettings.setCodeDuplicateFilter(TimeInterval.millis(getRejectDuplicateCodeMillis()));

        // Create the new barcode capture mode with the settings previously created
        BarcodeCapture barcodeCapture = BarcodeCapture.forDataCaptureContext(mDataCaptureContext, barcodeCaptureSettings);

        // A Feedback with no vibration and no sound silences the SDK's success feedback on reads.
        barcodeCapture.getFeedback().setSuccess(new Feedback(null, null));

        // Register self as a listener to get informed whenever a new barcode was scanned
        barcodeCapture.addListener(this);

        TorchSwitchControl torchSwitchControl = new TorchSwitchControl(activity);

        // Create new DataCaptureView
        DataCaptureView dataCaptureView = DataCaptureView.newInstance(activity, mDataCaptureContext);

        dataCaptureView.addControl(torchSwitchControl);
        // Passing null removes the zoom gesture from the view.
        dataCaptureView.setZoomGesture(null);

        // Hide until the camera is started
        dataCaptureView.setVisibility(View.GONE);


        // Add a BarcodeCaptureOverlay to the DataCaptureView
        BarcodeCaptureOverlay.newInstance(barcodeCapture, dataCaptureView);

        // Gestione messaggio di lettura del codice a barre
        View view = inflater.inflate(R.layout.view_scandit_overlay, dataCaptureView);

        // The overlay layout was inflated into dataCaptureView, so the text view is found there.
        // Tapping it hides it until the next read shows it again.
        final TextView overlayText = (TextView) view.findViewById(R.id.txt_overlay_code);
        overlayText.setOnClickListener(v -> overlayText.setVisibility(View.GONE));

        // Handler delle azioni
        mHandler = new Handler(Looper.getMainLooper(), msg -> {

            // Each case changes camera, capture and view state on the main thread. MSG_START also
            // shows the scanner views, while MSG_START_SCAN only resumes capture after a read and
            // leaves visibility as it is.
            switch (msg.what) {
                case MSG_START:
                    dataCaptureView.setVisibility(View.VISIBLE);
                    setContainerVisibility(View.VISIBLE);

                    barcodeCapture.setEnabled(true);
                    camera.switchToDesiredState(FrameSourceState.ON, null);
                    camera.setDesiredTorchState(mTorchStatus);
                    return false;
                // MSG_STOP_SCAN only turns capture and camera off; MSG_STOP also hides the read
                // text, the capture view and the container.
                case MSG_STOP_SCAN:
                case MSG_STOP:
                    if(msg.what == MSG_STOP) {
                        overlayText.setVisibility(View.GONE);

                        dataCaptureView.setVisibility(View.GONE);
                        setContainerVisibility(View.GONE);
                    }

                    barcodeCapture.setEnabled(false);
                    camera.switchToDesiredState(FrameSourceState.OFF, null);
                    return false;
                // Shows the data that onBarcodeScanned stores in mLastDataRead before it posts
                // this message.
                case MSG_PRINT_CODE:
                    overlayText.setText(mLastDataRead);
                    overlayText.setVisibility(View.VISIBLE);
                    break;
                case MSG_START_SCAN:
                    barcodeCapture.setEnabled(true);
                    camera.switchToDesiredState(FrameSourceState.ON, null);
                    camera.setDesiredTorchState(mTorchStatus);
                    return false;
                // Last message handled: onDestroyView clears the queue and then posts this one, so
                // the camera is switched off and the torch listener dropped.
                case MSG_DESTROY:
                    barcodeCapture.setEnabled(false);
                    camera.switchToDesiredState(FrameSourceState.OFF, null);
                    camera.removeTorchListener(ScanditCameraScannerFragment.this);
                    return true;
            }

            return false;
        });

        return dataCaptureView;
    }

    @Override
    public void onDestroyView() {

        // Pending starts and prints are dropped first so none of them run after the view is gone.
        // The camera is then turned off and its torch listener removed.
        if(mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);

            mHandler.sendEmptyMessage(MSG_DESTROY);
        }

        super.onDestroyView();
    }

    @Override
    protected void onEnableCamera() {

        // Posts a start instead of acting directly, so camera and view changes happen on the main
        // looper in queue order.
        if(mHandler != null)
            mHandler.sendEmptyMessage(MSG_START);
    }

    @Override
    protected void onDisableCamera() {

        // A start-scan still pending from a read would turn the camera back on; MSG_START of the
        // next enable restarts scanning.
        if(mHandler != null) {
            mHandler.removeMessages(MSG_START_SCAN);
            mHandler.sendEmptyMessage(MSG_STOP);
        }
    }

    @Override
    protected void continueReading() {

        // Resumes capture after 250 ms, the same delay used when a duplicate is rejected.
        if(mHandler != null)
            mHandler.sendEmptyMessageDelayed(MSG_START_SCAN, 250);
    }

    @Override
    public void onBarcodeScanned(@NonNull BarcodeCapture barcodeCapture, @NonNull BarcodeCaptureSession barcodeCaptureSession, @NonNull FrameData frameData) {
        // Only the first newly recognized barcode of the frame is handled; any others in the same
        // frame are ignored.
        List<Barcode> barcodes = barcodeCaptureSession.getNewlyRecognizedBarcodes();
        if(barcodes.size() > 0) {

            final Barcode barcode = barcodes.get(0);
            // Capture is paused here and stays paused until a MSG_START_SCAN is handled.
            barcodeCapture.setEnabled(false);

            // A reject window of zero or less turns the check off. Otherwise a read equal to the
            // last accepted data within the window is dropped. With a 2000 ms window, a code
            // accepted at 10000 ms and seen again at 11500 ms (1500 <= 2000) is dropped, while at
            // 12500 ms it is accepted again.
            if(getRejectDuplicateCodeMillis() > 0) {

                if (mLastReadingTime != 0 && mLastDataRead != null) {

                    if ((SystemClock.uptimeMillis() - mLastReadingTime) <= getRejectDuplicateCodeMillis()) {

                        if(barcode.getData().equals(mLastDataRead)) {
                            // Avvisa il controller di continuare con la lettura
                            mHandler.sendEmptyMessageDelayed(ScanditCameraScannerFragment.MSG_START_SCAN, 250);
                            return;
                        }

                    }

                }

            }

            // Stored before MSG_PRINT_CODE is posted, because that message reads this field on the
            // main thread.
            mLastDataRead = barcode.getData();

            // Aggiorna il tempo e l'ultimo dato letto
            mLastReadingTime =  SystemClock.uptimeMillis();

            // Visualizza il testo letto
            mHandler.sendEmptyMessage(ScanditCameraScannerFragment.MSG_PRINT_CODE);

            // Avvisa il controller
            codeRead(mLastDataRead, barcode.getSymbology().name());

        }
    }

    @Override
    public void onObservationStarted(@NonNull BarcodeCapture barcodeCapture) {
        /* Not used. */
    }

    @Override
    public void onObservationStopped(@NonNull BarcodeCapture barcodeCapture) {
        /* Not used */
    }

    @Override
    public void onSessionUpdated(@NonNull BarcodeCapture barcodeCapture, @NonNull BarcodeCaptureSession barcodeCaptureSession, @NonNull FrameData frameData) {
        /* Not used */
    }

    @Override
    public void onTorchStateChanged(@NonNull TorchState torchState) {
        // Only recorded here; MSG_START and MSG_START_SCAN apply it when the camera is next
        // switched on.
        mTorchStatus = torchState;
    }
}
