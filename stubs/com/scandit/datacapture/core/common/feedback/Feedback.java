// Stand-in for com.scandit.datacapture.core.common.feedback.Feedback (Scandit Data Capture SDK); no
// registry here serves that SDK. A feedback is a vibration and a sound, either may be null; there
// is no vibrator or speaker here, so it is only held.
package com.scandit.datacapture.core.common.feedback;

public final class Feedback {
    /** Vibration and Sound are only named here as the types of the constructor's arguments. */
    public static final class Vibration {
        private Vibration() {
        }
    }

    public static final class Sound {
        private Sound() {
        }
    }

    private final Vibration mVibration;
    private final Sound mSound;

    public Feedback(Vibration vibration, Sound sound) {
        mVibration = vibration;
        mSound = sound;
    }
}
