package it.renvalor.stadio.ghs.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * Helper class to push updates on a {@link View} from another thread
 * using {@link Handler#sendMessage(Message)} mechanisms.
 *
 * @param <V> View class to update
 * @param <T> Update value
 *
 */
public class ViewUpdateHelper<V extends View, T> {
	/**
	 * Callback required to handle updates on the UI coming from
	 * other threads of execution
	 *
	 * @param <T> Update value
	 *
	 */
	public interface Callback<T> {
		/**
		 * Callback invoked when an update has to be made to the associated {@link View}
		 *
		 * @param id View id
		 * @param val Update value
		 */
		void onUpdate(int id, T val);
	}

	private Handler				mHandler;
	private boolean				mPause;

	/**
	 * Create an helper instance to push updates to a {@link View} using an update {@link Handler}.
	 *
	 * @param ctx Context required to get the {@link android.os.Looper}
	 * @param klass Type of the update value
	 * @param callback Callback invoked from the {@link Handler}
	 */
	public ViewUpdateHelper(@NonNull Context ctx, final @NonNull Class<T> klass, final @NonNull Callback<T> callback) {
		// The handler runs on the main looper, so onUpdate always runs on the UI thread whatever
		// thread posted the update. what 0 carries an update and what 1 is only consumed. mPause
		// is checked again at delivery, so updates already queued when pause() is called are
		// dropped.
		mHandler=new Handler(ctx.getMainLooper(), (msg) -> {
			if (msg.what == 1) {
				return true;
			} else if (msg.what == 0 && !mPause) {
				// klass.cast throws ClassCastException if msg.obj is not a T.
				callback.onUpdate(msg.arg1, klass.cast(msg.obj));
				return false;
			}

			return false;
		});
	}

	/**
	 * Add an update {@link Message} to the internal {@link Handler}
	 *
	 * @param view {@link View} to update
	 * @param val Update value
	 */
	public void requestUpdate(@NonNull V view, @NonNull T val) {
		requestUpdate(view.getId(), val);
	}

	/**
	 * Add an update {@link Message} to the internal {@link Handler}
	 *
	 * @param viewId View id
	 * @param val Update value
	 */
	synchronized public void requestUpdate(int viewId, @NonNull T val) {
		if (!mPause) {
			Message msg=mHandler.obtainMessage(0);
			msg.arg1=viewId;
			msg.obj=val;
			mHandler.sendMessage(msg);
		}

		return;
	}

	/**
	 * Pause this update handler until a subsequent call to {@link ViewUpdateHelper#resume()}
	 * occurs
	 */
	public void pause() {
		mPause=true;
		// Queued updates are discarded, not delayed until resume().
		mHandler.removeMessages(0);
	}

	/**
	 * Resume this update handler to allow pushing updates to the {@link View}
	 */
	public void resume() {
		mPause=false;
	}

	/**
	 * Dismiss this update handler. After this call, no update messages will be posted or processed
	 */
	synchronized public void dismiss() {
		mPause=true;
		if (mHandler != null) {
			mHandler.removeMessages(0);
			mHandler.sendEmptyMessage(1);
			// After dismiss, mHandler is null and the helper cannot be reused.
			mHandler=null;
		}
	}
}
