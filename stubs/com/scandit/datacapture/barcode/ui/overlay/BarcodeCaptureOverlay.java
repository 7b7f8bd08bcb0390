// Stand-in for com.scandit.datacapture.barcode.ui.overlay.BarcodeCaptureOverlay (Scandit Data
// Capture SDK); no registry here serves that SDK. It would draw the located codes on the preview;
// the stand-in camera has no image to draw on.
package com.scandit.datacapture.barcode.ui.overlay;

import com.scandit.datacapture.barcode.capture.BarcodeCapture;
import com.scandit.datacapture.core.ui.DataCaptureView;

public final class BarcodeCaptureOverlay {
    private BarcodeCaptureOverlay() {
    }

    public static BarcodeCaptureOverlay newInstance(BarcodeCapture barcodeCapture, DataCaptureView view) {
        return new BarcodeCaptureOverlay();
    }
}
