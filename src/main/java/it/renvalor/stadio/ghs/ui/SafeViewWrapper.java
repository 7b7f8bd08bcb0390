/*
 * Runs view updates from any thread on the main thread while holding the view only weakly. A
 * request made on the main loop calls the callback or setEnabled at once. From another thread it
 * is posted as a Message to a Handler on the view's main looper, whose callback repeats the pause
 * and null-view checks before acting. dismiss stops all later work.
 */
package it.renvalor.stadio.ghs.ui;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import it.renvalor.stadio.guardianlib.Utility;

import java.lang.ref.WeakReference;

public class SafeViewWrapper<V extends View, T> {

    private static final int MSG_UPDATE = 0;
    private static final int MSG_STOP = 1;
    private static final int MSG_INTERNAL = 2;

    private static final int ARG_ENABLED_MASK = 3;
    private static final int ARG_DISABLED = 2;
    private static final int ARG_ENABLED = 3;

    public interface Callback<V, T> {
        void onUpdate(V view, T obj, int arg1, int arg2);
    }

    /**
     * Weak, so a pending update does not keep a destroyed view alive; each use reads it once and
     * does nothing if it was collected.
     */
    private final WeakReference<V> mView;
    private Handler mHandler;
    private Callback<V, T> mCallback;
    private boolean mPause;
    private Class<T> mKlass;

    public SafeViewWrapper(V view, Class<T> klass, Callback<V, T> callback) {

        this.mView = new WeakReference<>(view);
        mCallback = callback;
        mKlass = klass;

        // Returning false passes the message on to Handler.handleMessage, which does nothing by
        // default; only MSG_STOP is marked handled.
        mHandler = new Handler(view.getContext().getMainLooper(), msg -> {
            V heldView = mView.get();

            switch (msg.what) {
                case MSG_UPDATE:
                    if (!mPause && heldView != null) {
                        // Class.cast gives null for a null obj and throws ClassCastException if
                        // the object is not a T.
                        mCallback.onUpdate(heldView, mKlass.cast(msg.obj), msg.arg1, msg.arg2);
                    }
                    break;
                case MSG_STOP:
                    return true;
                case MSG_INTERNAL:
                    // arg1 carries 3 for enabled and 2 for disabled, both non-zero under the mask,
                    // so a message with arg1 0 is ignored; 3 != 2 gives true and 2 != 2 gives
                    // false.
                    if (!mPause && heldView != null && ((msg.arg1 & ARG_ENABLED_MASK) != 0)) {
                        heldView.setEnabled(msg.arg1 != ARG_DISABLED);
                    }
                    break;
            }
            return false;
        });

    }

    public V getView() {
        return mView.get();
    }

    public void requestUpdate(T obj) {
        requestUpdate(obj, 0, 0);
    }

    public void requestUpdate(T obj, int arg1) {
        requestUpdate(obj, arg1, 0);
    }

    /**
     * On the main loop the callback runs synchronously, so it can overtake updates posted earlier
     * from other threads and still queued.
     */
    synchronized public void requestUpdate(T obj, int arg1, int arg2) {
        if (!mPause) {
            if (Utility.isMainLoop()) {
                V heldView = mView.get();
                if (heldView != null) {
                    mCallback.onUpdate(heldView, mKlass.cast(obj), arg1, arg2);
                }
            } else {
                Message msg = mHandler.obtainMessage(MSG_UPDATE);
                msg.obj = obj;
                msg.arg1 = arg1;
                msg.arg2 = arg2;
                mHandler.sendMessage(msg);
            }
        }
    }

    synchronized public void setEnabled(boolean enabled) {
        if (!mPause) {
            if (Utility.isMainLoop()) {
                V heldView = mView.get();
                if (heldView != null) {
                    heldView.setEnabled(enabled);
                }
            } else {
                Message msg = mHandler.obtainMessage(MSG_INTERNAL);
                msg.arg1 = ARG_ENABLED_MASK & (enabled ? ARG_ENABLED : ARG_DISABLED);
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Afterwards every request is ignored, because mPause is checked before the cleared handler is
     * touched. Queued updates are removed before the handler is cleared. Synchronized with the
     * requests, so none sees mPause unset and then the cleared handler.
     */
    synchronized public void dismiss() {
        mPause = true;
        if (mHandler != null) {
            mHandler.removeMessages(MSG_UPDATE);
            mHandler.removeMessages(MSG_INTERNAL);
            mHandler.sendEmptyMessage(MSG_STOP);
            mHandler = null;
        }
    }

}
