/*
 * Base activity that makes every subclass pass a recent license validation and offers an immersive
 * full-screen mode. onCreate either sends the user to the START action when the license needs
 * checking again, or keeps the decor view, builds a main-looper handler and then calls the onReady
 * hook. Hiding and showing the system bars goes through handler messages, so a hide can be delayed
 * and cancelled, and regaining focus hides the bars again while the mode is enabled. While the
 * activity is started, a receiver forwards MENU broadcasts to onNewIntent.
 */
package it.renvalor.stadio.ghs.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import it.renvalor.stadio.ghs.license.License;
import it.renvalor.stadio.ghs.license.LicenseManager;
import it.renvalor.stadio.guardianlib.Utility;

public abstract class AGuardianActivity extends AppCompatActivity {
    /**
     * Message codes for the hide handler, each matched in the callback built in onCreate.
     */
    private static final int MSG_HIDE_UI = 359;
    private static final int MSG_SHOW_UI = 915;
    private static final int MSG_HIDE_STOP = 271;
    /**
     * Milliseconds to wait before hiding the system bars; another hide request within this window
     * restarts the wait.
     */
    private static final int DEFAULT_HIDE_UI_DELAY = 300;
    /**
     * Set by dismiss, so onDestroy can tell whether dismiss has already run.
     */
    private boolean mDismissed;
    private boolean mImmersiveModeEnabled;
    private View mDecorView;
    private Handler mHideHandler;
    private AppLockerBroadcastReceiver mAppLockerBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Activities annotated with IgnoreLicense skip the license check
        IgnoreLicense ignoreLicence = getClass().getAnnotation(IgnoreLicense.class);
        License license = LicenseManager.getLicenseManager().getLicense();
        // When this branch redirects, mDecorView and mHideHandler stay null and onReady is never
        // called, which is why the immersive-mode methods below check for null.
        if(ignoreLicence == null && !license.wasValidatedRecently()) {
            Utility.warn(getClass(), "The license must be checked again -> start ACTION_START");
            // Starts the START action in a fresh task that replaces the current one, then finishes
            // this instance.
            startActivity(
                    new Intent("it.renvalor.stadio.action.START")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        } else {
            mDecorView = getWindow().getDecorView();
            // Returning true for MSG_HIDE_STOP consumes the message with no effect; the other
            // cases return false, which lets the Handler's own handleMessage run after this
            // callback.
            mHideHandler = new Handler(getMainLooper(), msg -> {
                switch(msg.what) {
                    case MSG_HIDE_UI:
                        Utility.debug(AGuardianActivity.class, "enter immersive mode");
                        // With IMMERSIVE rather than IMMERSIVE_STICKY, a swipe from the screen
                        // edge clears these flags, so they must be set again to hide the bars;
                        // onWindowFocusChanged does this whenever focus returns.
                        mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE
                        );
                        break;
                    case MSG_SHOW_UI:
                        Utility.debug(AGuardianActivity.class, "exit immersive mode");
                        // The LAYOUT_ flags stay set, so content keeps its full-screen layout
                        // while the bars are shown and doesn't jump.
                        mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        );
                        break;
                    case MSG_HIDE_STOP:
                        return true;
                }
                return false;
            });
            onReady();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Created once and reused across stop and start cycles.
        if(mAppLockerBroadcastReceiver == null) {
            mAppLockerBroadcastReceiver = new AppLockerBroadcastReceiver();
        }
        IntentFilter filter = new IntentFilter("it.renvalor.stadio.action.MENU");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on every start and unregistered in onStop, so MENU broadcasts arrive only
        // while the activity is visible. From Android 13 on it says that only this app (its app
        // locker service) sends them; Android 14 refuses a receiver that doesn't say.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mAppLockerBroadcastReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mAppLockerBroadcastReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onStart and removes the same receiver instance.
        unregisterReceiver(mAppLockerBroadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Skips dismiss if a subclass has already called it.
        if(!mDismissed) {
            mDismissed = true;
            dismiss();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && mImmersiveModeEnabled) {
            enterImmersiveMode();
        }
    }

    public void setImmersiveModeEnabled(final boolean enable) {
        mImmersiveModeEnabled = enable;
        // Before onCreate, or after the license redirect, only the flag is stored;
        // onWindowFocusChanged applies it later.
        if(mDecorView != null) {// activity has already been created
            if(enable) {
                enterImmersiveMode();
            } else {
                exitImmersiveMode();
            }
        }
    }

    public boolean isImmersiveModeEnabled() {
        return mImmersiveModeEnabled;
    }

    private void enterImmersiveMode(int delay) {
        if(mHideHandler != null) {
            // Removing the pending hide first merges repeated requests: three calls within 300 ms
            // give one hide, 300 ms after the last call.
            mHideHandler.removeMessages(MSG_HIDE_UI);
            mHideHandler.sendEmptyMessageDelayed(MSG_HIDE_UI, delay);
        }
    }

    public void enterImmersiveMode() {
        enterImmersiveMode(DEFAULT_HIDE_UI_DELAY);
    }

    public void exitImmersiveMode() {
        if(mHideHandler != null) {
            // Drops a queued hide so it can't undo this show a moment later.
            mHideHandler.removeMessages(MSG_HIDE_UI);
            mHideHandler.sendEmptyMessage(MSG_SHOW_UI);
        }
    }

    public void dismiss() {
        mDismissed = true;
        if(mHideHandler != null) {
            // Cancels a queued hide so the decor view isn't changed after dismissal.
            mHideHandler.removeMessages(MSG_HIDE_UI);
            mHideHandler.sendEmptyMessage(MSG_HIDE_STOP);
        }
    }

    /**
     * Hook called at the end of onCreate, only when the license check passed and the handler
     * exists.
     */
    protected void onReady() {
    }

    public final class AppLockerBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // MENU broadcasts reach subclasses through onNewIntent, the same entry point as a new
            // intent delivered to the activity.
            AGuardianActivity.this.onNewIntent(intent);
        }
    }
}
