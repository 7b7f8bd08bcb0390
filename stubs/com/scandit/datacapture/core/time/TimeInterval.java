// Stand-in for com.scandit.datacapture.core.time.TimeInterval (Scandit Data Capture SDK); no
// registry here serves that SDK.
package com.scandit.datacapture.core.time;

public final class TimeInterval {
    private final long mMillis;

    private TimeInterval(long millis) {
        mMillis = millis;
    }

    public static TimeInterval millis(long millis) {
        return new TimeInterval(millis);
    }

    public long asMillis() {
        return mMillis;
    }
}
