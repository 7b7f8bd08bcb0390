/*
 * Drives a scanner that is configured by broadcast and reports results by broadcast. The
 * constructor sends one configuration intent and signals readiness at once. A receiver turns each
 * successful result broadcast into a ticket. The receiver is registered in onResume and
 * unregistered in onPause or destroy. The beep, light and trigger methods do nothing for this
 * source.
 */
package it.renvalor.stadio.ghs.barcodeReader;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import it.renvalor.stadio.ghs.Constants;
import it.renvalor.stadio.ghs.data.Ticket;
import it.renvalor.stadio.guardianlib.StringUtils;
import it.renvalor.stadio.guardianlib.Utility;

import java.lang.ref.WeakReference;
import java.util.HashMap;

class NewlandTicketReaderSource extends ATicketReaderSource {
	/**
	 * Guards unregisterReceiver, because Android throws IllegalArgumentException when asked to
	 * unregister a receiver that is not registered.
	 */
	private boolean mIsNewlandReceiverRegistered;
	private BroadcastReceiver mNewlandReceiver;
	private WeakReference<TicketReaderReceiverActivity> mActivityRef;
	private TicketReader.Callback mCallback;


	NewlandTicketReaderSource(TicketReader.Callback callback, final TicketReader.TicketFactory ticketFactory, TicketReaderReceiverActivity activity, HashMap<String, Boolean> enabledBarcodes, ATicketReaderSource.OnTicketReaderSourceReady onTicketReaderSourceReady) {
		super(callback, ticketFactory, activity, enabledBarcodes, onTicketReaderSourceReady);
		mCallback = callback;
		mActivityRef = new WeakReference<>(activity);
		mNewlandReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A ticket is produced only when the data is non-empty and the state equals
				// SCAN_STATE_OK. Any other result is dropped without calling onTicketReadFailure.
				final String value = intent.getStringExtra(Constants.SCAN_BARCODE1);
				final String state = intent.getStringExtra(Constants.SCAN_STATE);
				if(!StringUtils.isNullOrEmpty(value) && !StringUtils.isNullOrEmpty(state) && state.equals(Constants.SCAN_STATE_OK))
				{
					// The barcode type is read as an int, -1 when the extra is absent, and passed
					// on as its decimal string, such as "-1".
					if(mCallback != null)
						mCallback.onTicketRead(ticketFactory.produce(value, Integer.toString(intent.getIntExtra(Constants.SCAN_BARCODE_TYPE, -1)), Ticket.Source.BARCODE, Ticket.Maker.BARCODE_READER));
				}
			}
		};

		// This configuration is sent only once, at construction. It is not sent again on resume.
		Intent i = new Intent("ACTION_BAR_SCANCFG");
		i.putExtra(Constants.EXTRA_TRIG_MODE, Constants.TRIG_MODE_CONTINUOS)
				.putExtra(Constants.EXTRA_SCAN_MODE, Constants.SCAN_MODE_API)
				.putExtra(Constants.EXTRA_SCAN_AUTOENT, Constants.SCAN_AUTOENT_OFF)
				.putExtra(Constants.EXTRA_SCAN_NOTY_SND, 0)
				.putExtra(Constants.EXTRA_SCAN_NOTY_LED, Constants.SCAN_NOTY_LED_ON);
		activity.sendBroadcast(i);
		// Readiness is signalled right after sending, without waiting for any reply from the
		// scanner service.
		onTicketReaderSourceReady.onTicketReaderSourceReady();
	}

	/**
	 * Has no effect for this source, because the scanner's sound setting is fixed by the
	 * configuration broadcast.
	 */
	@Override
	void setBeepOnGoodRead(boolean value) {
	}

	@Override
	void setBeepOnBadRead(boolean value) {
	}

	@Override
	void setTurnOnLightWhileReading(boolean value) {

	}

	@Override
	void trigger(boolean state) {

	}

	@Override
	void onPause() {
		if(mNewlandReceiver != null) {
			final Activity activity = mActivityRef.get();
			if(activity != null && mIsNewlandReceiverRegistered) {
				Utility.debug(TicketReader.class, "unregister Newland receiver");
				activity.unregisterReceiver(mNewlandReceiver);
				mIsNewlandReceiverRegistered = false;
			}
		}
	}

	@Override
	void onResume() {
		if(mNewlandReceiver != null) {
			final Activity activity = mActivityRef.get();
			if(activity != null) {
				Utility.debug(TicketReader.class, "register Newland receiver");
				// Result broadcasts arrive only between this registration and the next onPause or
				// destroy.
				activity.registerReceiver(mNewlandReceiver, new IntentFilter("nlscan.action.SCANNER_RESULT"));
				mIsNewlandReceiverRegistered = true;
			}
		}
	}

	@Override
	void destroy() {
		if(mNewlandReceiver != null) {
			final Activity activity = mActivityRef.get();
			if(activity != null && mIsNewlandReceiverRegistered) {
				activity.unregisterReceiver(mNewlandReceiver);
				mIsNewlandReceiverRegistered = false;
			}
		}
		// After this, the receiver's null check on mCallback makes any late broadcast a no-op.
		mActivityRef = null;
		mCallback = null;
	}
}
