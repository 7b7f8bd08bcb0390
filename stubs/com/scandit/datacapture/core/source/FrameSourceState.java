// Stand-in for com.scandit.datacapture.core.source.FrameSourceState (Scandit Data Capture SDK); no
// registry here serves that SDK.
package com.scandit.datacapture.core.source;

public enum FrameSourceState {
    ON, OFF
}
