// Stand-in for device.common.DecodeStateCallback (Point Mobile scanner SDK, a device library); no
// registry here serves it. Told of the scanner's state on the handler it was made with.
package device.common;

import android.os.Handler;
import android.os.Looper;

public abstract class DecodeStateCallback {
    private final Handler mHandler;

    public DecodeStateCallback(Handler handler) {
        mHandler = handler != null ? handler : new Handler(Looper.getMainLooper());
    }

    public abstract void onChangedState(int state);

    /** Wiring of this stand-in: the scan service reports a state on the callback's handler. */
    public final void postState(int state) {
        mHandler.post(() -> onChangedState(state));
    }
}
