// Stand-in for com.honeywell.aidc.TriggerStateChangeEvent (Honeywell AIDC scanner SDK, a device
// library); no registry here serves it. The scanner's trigger was pressed (true) or released.
package com.honeywell.aidc;

public class TriggerStateChangeEvent {
    private final boolean mState;

    public TriggerStateChangeEvent(boolean state) {
        mState = state;
    }

    public boolean getState() {
        return mState;
    }
}
