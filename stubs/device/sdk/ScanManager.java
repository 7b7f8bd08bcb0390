// Stand-in for device.sdk.ScanManager (Point Mobile scanner SDK, a device library); no registry here
// serves it. The device's scan service, with no optics: it reports itself ready (state 1) to each
// state callback registered, and ScanManager.scan(context, data, symName) stands for a read: the
// service keeps it as its last decode and broadcasts "device.common.USERMSG", after which
// aDecodeGetResult hands it out. An empty or null data is a decode that read nothing.
package device.sdk;

import android.content.Context;
import android.content.Intent;

import device.common.DecodeResult;
import device.common.DecodeStateCallback;

import java.nio.charset.StandardCharsets;

public class ScanManager {
    private static byte[] sLastValue = new byte[0];
    private static String sLastSymName;

    public ScanManager() {
    }

    /** A read by the scanner: kept as the last decode and announced by broadcast. */
    public static void scan(Context context, String data, String symName) {
        synchronized (ScanManager.class) {
            sLastValue = data == null ? new byte[0] : data.getBytes(StandardCharsets.UTF_8);
            sLastSymName = symName;
        }
        context.sendBroadcast(new Intent("device.common.USERMSG"));
    }

    public void aDecodeGetResult(DecodeResult result) {
        synchronized (ScanManager.class) {
            result.decodeValue = sLastValue.clone();
            result.decodeLength = sLastValue.length;
            result.symName = sLastSymName;
        }
    }

    /** The scanner is always there, so it is reported ready once, when the callback registers. */
    public void aRegisterDecodeStateCallback(DecodeStateCallback callback) {
        callback.postState(1);
    }

    public void aUnregisterDecodeStateCallback(DecodeStateCallback callback) {
    }

    /** Trigger mode, beep and result type have no hardware to set here. */
    public void aDecodeSetTriggerMode(int mode) {
    }

    public void aDecodeSetBeepEnable(int enable) {
    }

    public void aDecodeSetResultType(int type) {
    }
}
