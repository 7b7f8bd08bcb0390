// Stand-in for com.scandit.datacapture.barcode.feedback.BarcodeCaptureFeedback (Scandit Data
// Capture SDK); no registry here serves that SDK. The feedback given on a recognized code; there is
// no vibrator or speaker here, so it is only kept.
package com.scandit.datacapture.barcode.feedback;

import com.scandit.datacapture.core.common.feedback.Feedback;

public final class BarcodeCaptureFeedback {
    private Feedback mSuccess;

    public void setSuccess(Feedback success) {
        mSuccess = success;
    }
}
