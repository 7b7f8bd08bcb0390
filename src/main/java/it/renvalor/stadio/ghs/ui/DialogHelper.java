/*
 * Shows one dialog at a time, either a plain message or a progress dialog, and funnels every
 * public call through a Handler bound to the main looper, so callers on any thread can use it
 * while dialogs are only created and dismissed on the UI thread. Each public method packs its
 * text, maximum and format flag into a Message; the handler callback dismisses the current dialog
 * before building a new one and keeps it in mMessageDialog. Showing a dialog or updating progress
 * restarts a ten-second timer that dismisses the dialog if nothing else arrives.
 */
package it.renvalor.stadio.ghs.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import it.renvalor.stadio.guardianlib.ProgressDialogEx;
import it.renvalor.stadio.guardianlib.StringUtils;

public class DialogHelper {
   /**
    * Message codes for msg.what; HIDE_ON_TIMEOUT is also the id that gets removed and re-posted to
    * restart the auto-dismiss timer.
    */
   private static final int    HIDE            = 0;
   private static final int    SHOW            = 1;
   private static final int    SHOW_PROGRESS   = 2;
   private static final int    UPDATE_PROGRESS = 3;
   private static final int    HIDE_ON_TIMEOUT = 4;

   /**
    * Idle time before auto-dismiss; for example, updates at 0 s and 9 s keep the dialog up until
    * 19 s unless another update arrives.
    */
   private static final int    DEFAULT_TIMEOUT_MS = 10 * 1000;

   private static final int    FLAG_PROGRESS_DEFAULT = 0;
   private static final int    FLAG_PROGRESS_IN_BYTES = 1;

   private final Context    mContext;
   private final Handler    mHandler;
   private       Dialog     mMessageDialog;

   public DialogHelper(Context context) {
      mContext        = context;
      // Runs on the main thread, which is the only place mMessageDialog is written; isShowing
      // reads it without going through the handler.
      mHandler        = new Handler(context.getMainLooper(), (msg) -> {
         switch(msg.what) {
            case HIDE           :
               // A pending timeout is dropped so it cannot fire later against a dialog shown after
               // this hide.
               DialogHelper.this.mHandler.removeMessages(HIDE_ON_TIMEOUT);
               ensureDismiss();
               break;

            case SHOW           :
               ensureDismiss();
               mMessageDialog = (new AlertDialog.Builder(mContext))
                                             .setMessage((CharSequence) msg.obj)
                                             .show();

               DialogHelper.this.mHandler.removeMessages(HIDE_ON_TIMEOUT);
               // Removing before re-posting keeps at most one timeout queued, so the dialog closes
               // ten seconds after the most recent show.
               DialogHelper.this.mHandler.sendEmptyMessageDelayed(HIDE_ON_TIMEOUT, DEFAULT_TIMEOUT_MS);
               break;

            case SHOW_PROGRESS  :
               ensureDismiss();
               ProgressDialogEx pDialog = new ProgressDialogEx(mContext);
               pDialog.setTitle(null);
               pDialog.setMessage((CharSequence) msg.obj);
               // arg1 carries the maximum; 0 means no maximum was given and selects an
               // indeterminate spinner, while a positive value selects a horizontal bar.
               pDialog.setIndeterminate(msg.arg1 == 0);
               pDialog.setCancelable(false);
               pDialog.setOnCancelListener(null);
               pDialog.setProgressStyle(msg.arg1 == 0 ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
               pDialog.setMax(msg.arg1);

               // arg2 carries the format flag; with the bytes flag the label shows current and
               // maximum as human-readable sizes.
               if(msg.arg2 == FLAG_PROGRESS_IN_BYTES) {
                  pDialog.setProgressFormatter((progress, max) -> String.format("%s / %s", StringUtils.toHumanReadableBytes(progress, 1), StringUtils.toHumanReadableBytes(max, 1)));
               }

               pDialog.show();
               mMessageDialog = pDialog;

               DialogHelper.this.mHandler.removeMessages(HIDE_ON_TIMEOUT);
               DialogHelper.this.mHandler.sendEmptyMessageDelayed(HIDE_ON_TIMEOUT, DEFAULT_TIMEOUT_MS);
               break;

            case UPDATE_PROGRESS:
               // Updates only reach a progress dialog; for a plain message or no dialog the value
               // is dropped, but the timeout is still restarted.
               if(mMessageDialog instanceof ProgressDialogEx) {
                  ((ProgressDialogEx) mMessageDialog).setProgress(msg.arg1);
               }

               DialogHelper.this.mHandler.removeMessages(HIDE_ON_TIMEOUT);
               DialogHelper.this.mHandler.sendEmptyMessageDelayed(HIDE_ON_TIMEOUT, DEFAULT_TIMEOUT_MS);
               break;

            case HIDE_ON_TIMEOUT:
            default:
               ensureDismiss();
               break;
         }

         return false;
      });
   }

   public void showMessage(@StringRes int resId) {
      showMessage(mContext.getText(resId));
   }

   public void showMessage(CharSequence text) {
      Message msg = mHandler.obtainMessage(SHOW);
      msg.obj = text;

      mHandler.sendMessage(msg);
   }

   public void showProgress(@StringRes int resId) {
      showProgress(mContext.getText(resId));
   }

   public void showProgress(@StringRes int resId, int max) {
      showProgress(mContext.getText(resId), max);
   }

   /**
    * obtainMessage hands back a message with arg1 and arg2 at 0, so this overload shows an
    * indeterminate spinner in the default format.
    */
   public void showProgress(CharSequence text) {
      Message msg = mHandler.obtainMessage(SHOW_PROGRESS);
      msg.obj = text;

      mHandler.sendMessage(msg);
   }

   public void showProgress(CharSequence text, int max) {
      Message msg = mHandler.obtainMessage(SHOW_PROGRESS);
      msg.obj = text;
      msg.arg1 = max;

      mHandler.sendMessage(msg);
   }

   public void updateProgress(int progress) {
      Message msg = mHandler.obtainMessage(UPDATE_PROGRESS);
      msg.arg1 = progress;

      mHandler.sendMessage(msg);
   }

   public void showProgressInBytes(@StringRes int resId, int max) {
      showProgressInBytes(mContext.getText(resId), max);
   }

   public void showProgressInBytes(CharSequence text, int max) {
      Message msg = mHandler.obtainMessage(SHOW_PROGRESS);
      msg.obj = text;
      msg.arg1 = max;
      msg.arg2 = FLAG_PROGRESS_IN_BYTES;

      mHandler.sendMessage(msg);
   }

   public void updateProgressInBytes(int progress) {
      Message msg = mHandler.obtainMessage(UPDATE_PROGRESS);
      msg.arg1 = progress;
      msg.arg2 = FLAG_PROGRESS_IN_BYTES;

      mHandler.sendMessage(msg);
   }

   /**
    * HIDE also clears any pending timeout.
    */
   public void hide() {
      mHandler.sendEmptyMessage(HIDE);
   }

   /**
    * A delayed HIDE is not cancelled by a later show, so when it fires it dismisses whichever
    * dialog is current at that moment.
    */
   public void hide(int delayMillis) {
      mHandler.sendEmptyMessageDelayed(HIDE, delayMillis);
   }

   /**
    * Also false when the dialog was closed through another route while the reference is still
    * held.
    */
   public boolean isShowing() {
      return mMessageDialog != null && mMessageDialog.isShowing();
   }

   private void ensureDismiss() {
      if(mMessageDialog != null) {
         mMessageDialog.dismiss();
         mMessageDialog = null;
      }
   }
}
