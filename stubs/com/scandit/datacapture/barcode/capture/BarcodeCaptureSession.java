// Stand-in for com.scandit.datacapture.barcode.capture.BarcodeCaptureSession (Scandit Data Capture
// SDK); no registry here serves that SDK. The codes recognized in one frame.
package com.scandit.datacapture.barcode.capture;

import com.scandit.datacapture.barcode.data.Barcode;

import java.util.List;

public final class BarcodeCaptureSession {
    private final List<Barcode> mNewlyRecognizedBarcodes;

    BarcodeCaptureSession(List<Barcode> newlyRecognizedBarcodes) {
        mNewlyRecognizedBarcodes = newlyRecognizedBarcodes;
    }

    public List<Barcode> getNewlyRecognizedBarcodes() {
        return mNewlyRecognizedBarcodes;
    }
}
