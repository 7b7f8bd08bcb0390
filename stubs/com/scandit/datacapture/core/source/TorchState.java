// Stand-in for com.scandit.datacapture.core.source.TorchState (Scandit Data Capture SDK); no
// registry here serves that SDK.
package com.scandit.datacapture.core.source;

public enum TorchState {
    ON, OFF
}
