// Stand-in for com.scandit.datacapture.core.source.Camera (Scandit Data Capture SDK); no registry
// here serves that SDK. The device's one camera, with no image: scan(data, symbology) stands for a
// code in front of it, which reaches the capture modes of the context it feeds while it is on.
package com.scandit.datacapture.core.source;

import com.scandit.datacapture.barcode.data.Symbology;
import com.scandit.datacapture.core.capture.DataCaptureContext;
import com.scandit.datacapture.core.common.async.Callback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Camera {
    private static Camera sDefaultCamera;

    private final List<TorchListener> mTorchListeners = new CopyOnWriteArrayList<>();
    private FrameSourceState mState = FrameSourceState.OFF;
    private TorchState mTorchState = TorchState.OFF;
    private DataCaptureContext mDataCaptureContext;

    private Camera() {
    }

    public static synchronized Camera getDefaultCamera() {
        if (sDefaultCamera == null) sDefaultCamera = new Camera();
        return sDefaultCamera;
    }

    public void switchToDesiredState(FrameSourceState state, Callback<Boolean> whenDone) {
        mState = state;
        if (whenDone != null) whenDone.run(true);
    }

    public void setDesiredTorchState(TorchState torchState) {
        if (torchState == mTorchState) return;
        mTorchState = torchState;
        for (TorchListener listener : mTorchListeners) listener.onTorchStateChanged(torchState);
    }

    public void addTorchListener(TorchListener listener) {
        mTorchListeners.add(listener);
    }

    public void removeTorchListener(TorchListener listener) {
        mTorchListeners.remove(listener);
    }

    /** Wiring of this stand-in: called by DataCaptureContext.setFrameSource. */
    public void setDataCaptureContext(DataCaptureContext context) {
        mDataCaptureContext = context;
    }

    /**
     * A code comes in front of the camera. While the camera is on, the context it feeds hands it
     * to its enabled barcode captures; otherwise nothing sees it.
     */
    public void scan(String data, Symbology symbology) {
        DataCaptureContext context = mDataCaptureContext;
        if (mState == FrameSourceState.ON && context != null) context.processCode(data, symbology);
    }
}
