package it.renvalor.stadio.ghs.ui;

import android.app.Fragment;
import android.view.View;

import it.renvalor.stadio.guardianlib.Utility;

import java.util.Objects;

/**
 * Base for camera scanner fragments. Subclasses supply the start, stop and continue hooks.
 * setCallback must be called before the camera is enabled or disabled, because both call mCallback
 * without a null check.
 */
public abstract class ACameraScannerFragment extends Fragment {
    protected abstract void onEnableCamera();
    protected abstract void onDisableCamera();
    protected abstract void continueReading();

    public interface Callback {
        void onCodeRead(ACameraScannerFragment fragment, String code, String format);
        void onCameraEnabled(ACameraScannerFragment fragment);
        void onCameraDisabled(ACameraScannerFragment fragment, boolean hasRead);
    }

    private Callback mCallback;
    private boolean mEnableCameraOnStart; // by default false
    /**
     * A value above zero keeps the camera reading after each code. Zero or less stops it after the
     * first code.
     */
    private long mRejectDuplicateCodeTimeout;
    private boolean mIsShown;
    private boolean mHasReadCode;

    @Override
    public void onResume() {
        // Auto start happens only when it was requested and the camera is not already on. This
        // runs before super.onResume.
        if(mEnableCameraOnStart && !mIsShown) {
            enableCamera();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // Does nothing if the camera is already off, so the callback fires only for a session that
        // was really active.
        disableCamera();
        super.onPause();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Enable or disabled (default) the camera reading on start of the fragment.
     * @param enabled True if auto start, false by default
     */
    public void setEnableCameraOnStart(boolean enabled) {
        mEnableCameraOnStart = enabled;
    }

    /**
     *
     * Return true if you configured the Camera to be auto-started on {@link #onResume()} event.
     * @return {@code true} if the camera is auto started on {@link #onResume()} event.
     */
    public boolean isEnableCameraOnStart() {
        return mEnableCameraOnStart;
    }

    /**
     * Return true if the camera is enabled
     * @return true if the camera is enabled
     */
    public boolean isCameraEnabled() {
        return mIsShown;
    }

    public void setContinuousReading(long millis) {
        mRejectDuplicateCodeTimeout = millis;
    }

    protected long getRejectDuplicateCodeMillis() {
        return mRejectDuplicateCodeTimeout;
    }

    /**
     * The mIsShown guard makes repeated calls do nothing. mHasReadCode is reset so that hasRead
     * describes only this session.
     */
    synchronized public void enableCamera() {
        if(!mIsShown) {
            mIsShown = true;
            mHasReadCode = false;
            onEnableCamera();
            mCallback.onCameraEnabled(this);
        }
    }

    synchronized public void disableCamera() {
        if(mIsShown) {
            onDisableCamera();
            // mIsShown is cleared only after the callback, so isCameraEnabled still returns true
            // inside onCameraDisabled.
            mCallback.onCameraDisabled(this, mHasReadCode);
            mIsShown = false;
        }
    }

    /**
     * mHasReadCode is set before the callback, so a later onCameraDisabled reports true.
     */
    protected void codeRead(String code, String format) {
        mHasReadCode = true;
        mCallback.onCodeRead(this, code, format);
        if(mRejectDuplicateCodeTimeout > 0) {
            continueReading();
        } else {
            disableCamera();
        }
    }

    /**
     * A null view (before the view exists or after it is destroyed) or a null parent is logged,
     * not thrown.
     */
    protected void setContainerVisibility(int visibility) {
        try {
            ((View) Objects.requireNonNull(getView()).getParent()).setVisibility(visibility);
        } catch (NullPointerException e) {
            Utility.error("Cannot set camera fragment parent visibility", e);
        }
    }
}
