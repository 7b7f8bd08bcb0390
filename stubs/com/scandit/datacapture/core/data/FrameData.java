// Stand-in for com.scandit.datacapture.core.data.FrameData (Scandit Data Capture SDK); no registry
// here serves that SDK. A frame of the camera; the stand-in camera has no image, so a frame carries
// nothing.
package com.scandit.datacapture.core.data;

public final class FrameData {
}
