// Stand-in for com.scandit.datacapture.barcode.capture.BarcodeCapture (Scandit Data Capture SDK);
// no registry here serves that SDK. The barcode capture mode of a context: while enabled, a code
// that the stand-in camera sees (Camera.scan) in an enabled symbology reaches its listeners as a
// session with that one newly recognized code.
package com.scandit.datacapture.barcode.capture;

import android.os.SystemClock;

import com.scandit.datacapture.barcode.data.Barcode;
import com.scandit.datacapture.barcode.data.Symbology;
import com.scandit.datacapture.barcode.feedback.BarcodeCaptureFeedback;
import com.scandit.datacapture.core.capture.DataCaptureContext;
import com.scandit.datacapture.core.data.FrameData;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BarcodeCapture {
    private final BarcodeCaptureSettings mSettings;
    private final BarcodeCaptureFeedback mFeedback = new BarcodeCaptureFeedback();
    private final List<BarcodeCaptureListener> mListeners = new CopyOnWriteArrayList<>();
    private boolean mEnabled = true;
    private String mLastData;
    private long mLastReportTime;

    private BarcodeCapture(BarcodeCaptureSettings settings) {
        mSettings = settings;
    }

    public static BarcodeCapture forDataCaptureContext(DataCaptureContext context, BarcodeCaptureSettings settings) {
        BarcodeCapture barcodeCapture = new BarcodeCapture(settings);
        if (context != null) context.addMode(barcodeCapture);
        return barcodeCapture;
    }

    public BarcodeCaptureFeedback getFeedback() {
        return mFeedback;
    }

    public void addListener(BarcodeCaptureListener listener) {
        mListeners.add(listener);
        listener.onObservationStarted(this);
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /** Wiring of this stand-in: a code seen by the context's frame source. */
    public void processCode(String data, Symbology symbology) {
        if (!mEnabled || !mSettings.isSymbologyEnabled(symbology)) return;
        long now = SystemClock.uptimeMillis();
        if (mSettings.mCodeDuplicateFilterMillis > 0 && data.equals(mLastData)
                && now - mLastReportTime <= mSettings.mCodeDuplicateFilterMillis) return;
        mLastData = data;
        mLastReportTime = now;
        BarcodeCaptureSession session = new BarcodeCaptureSession(
                Collections.singletonList(new Barcode(data, symbology)));
        FrameData frameData = new FrameData();
        for (BarcodeCaptureListener listener : mListeners) listener.onBarcodeScanned(this, session, frameData);
        for (BarcodeCaptureListener listener : mListeners) listener.onSessionUpdated(this, session, frameData);
    }
}
