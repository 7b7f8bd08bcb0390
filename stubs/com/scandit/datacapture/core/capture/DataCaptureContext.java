// Stand-in for com.scandit.datacapture.core.capture.DataCaptureContext (Scandit Data Capture SDK);
// no registry here serves that SDK. Joins a frame source (the stand-in camera) to the capture modes
// built on it. The licence key is the SDK's own and is not checked here.
package com.scandit.datacapture.core.capture;

import com.scandit.datacapture.barcode.capture.BarcodeCapture;
import com.scandit.datacapture.barcode.data.Symbology;
import com.scandit.datacapture.core.common.async.Callback;
import com.scandit.datacapture.core.source.Camera;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DataCaptureContext {
    private final List<BarcodeCapture> mModes = new CopyOnWriteArrayList<>();

    private DataCaptureContext() {
    }

    public static DataCaptureContext forLicenseKey(String licenseKey) {
        return new DataCaptureContext();
    }

    public void setFrameSource(Camera camera, Callback<Boolean> whenDone) {
        if (camera != null) camera.setDataCaptureContext(this);
        if (whenDone != null) whenDone.run(true);
    }

    public void addMode(BarcodeCapture mode) {
        mModes.add(mode);
    }

    /** Wiring of this stand-in: a code seen by the frame source. */
    public void processCode(String data, Symbology symbology) {
        for (BarcodeCapture mode : mModes) mode.processCode(data, symbology);
    }
}
