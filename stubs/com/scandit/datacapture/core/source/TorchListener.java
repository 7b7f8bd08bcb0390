// Stand-in for com.scandit.datacapture.core.source.TorchListener (Scandit Data Capture SDK); no
// registry here serves that SDK.
package com.scandit.datacapture.core.source;

public interface TorchListener {
    void onTorchStateChanged(TorchState torchState);
}
