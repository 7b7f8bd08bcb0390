/*
 * Connects the device scanner SDK (ScanManager) to the ticket reader source. The constructor sets
 * up the scanner and builds two listeners: a decode-state callback and a broadcast receiver.
 * onResume registers the receiver at once and registers the state callback one second later on
 * mHandler; onPause undoes both, and destroy releases everything. Decoded barcodes arrive as
 * "device.common.USERMSG" broadcasts. Each one is read into a reused DecodeResult and turned into
 * a Ticket by the factory, or reported as a failure. State changes report through the listeners
 * passed in whether the scanner is ready or unavailable.
 */
package it.renvalor.stadio.ghs.barcodeReader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import device.common.DecodeResult;
import device.common.DecodeStateCallback;
import device.sdk.ScanManager;

import it.renvalor.stadio.ghs.data.Ticket;
import it.renvalor.stadio.guardianlib.Utility;

import java.lang.ref.WeakReference;
import java.util.HashMap;

class PointMobileTicketReaderSource extends ATicketReaderSource {
    /**
     * Cleared in destroy. The receiver and the unavailable branch check it for null, so events
     * that arrive after destroy go nowhere.
     */
    private TicketReader.Callback mCallback;
    /**
     * Held weakly so the source does not keep the activity alive; every use checks get() for null.
     */
    private WeakReference<TicketReaderReceiverActivity> mActivityRef;

    /**
     * One instance is reused for every read; recycle() resets it before each fetch.
     */
    private final DecodeResult mDecodeResult;
    private BroadcastReceiver mScanResultReceiver;

    private ScanManager mScanManager;
    private final Handler mHandler;
    private DecodeStateCallback mDecodeStateCallback;
    /**
     * Set true only when onResume found the activity and registered the receiver, and cleared in
     * onPause, so destroy never unregisters a receiver that is not registered.
     */
    private boolean mIsReceiverRegistered;

    PointMobileTicketReaderSource(TicketReader.Callback callback, TicketReader.TicketFactory ticketFactory, TicketReaderReceiverActivity activity, HashMap<String, Boolean> barcodeFormats, OnTicketReaderSourceReady onTicketReaderSourceReady, boolean beepOnScan) {
        super(callback, ticketFactory, activity, barcodeFormats, onTicketReaderSourceReady);

        mCallback = callback;
        mActivityRef = new WeakReference<>(activity);

        mScanManager = new ScanManager();
        mScanManager.aDecodeSetTriggerMode(0);
        // The boolean maps to 1 or 0, the same way as in setBeepOnGoodRead.
        mScanManager.aDecodeSetBeepEnable(beepOnScan ? 1 : 0);

        mDecodeResult = new DecodeResult();

        // The no-argument Handler binds to the looper of the thread that builds this source. Both
        // the state callback and the delayed initScanManager run there.
        mHandler = new Handler();
        mDecodeStateCallback = new DecodeStateCallback(mHandler) {
            // states 1 and 2 mean the scanner is ready, 3 and 4 that it is not available
            @Override
            public void onChangedState(int state) {
                switch (state) {
                    case 1:
                    case 2:
                        onTicketReaderSourceReady.onTicketReaderSourceReady();
                        break;
                    case 3:
                    case 4:
                        if (mCallback != null) mCallback.onTicketReaderNotAvailable();
                        break;
                }
            }
        };

        mScanResultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Utility.debug(PointMobileTicketReaderSource.class,"Received intent %s", intent);
                // After destroy both fields are null, so a broadcast still being delivered is
                // dropped.
                if(mScanManager == null || mCallback == null) return;
                try {
                    if ("device.common.USERMSG".equals(intent.getAction())) {
                        mScanManager.aDecodeGetResult(mDecodeResult.recycle());
                        // A length of 0 means nothing was decoded. The factory may still build a
                        // ticket with an empty code and null symbology; if it cannot, a failure
                        // with null arguments is reported.
                        if(mDecodeResult.decodeLength > 0) {
                            mCallback.onTicketRead(ticketFactory.produce(mDecodeResult.toString(), mDecodeResult.symName, Ticket.Source.BARCODE, Ticket.Maker.BARCODE_READER));
                        } else {
                            if(ticketFactory.canProduceTicketOnFailure()) mCallback.onTicketRead(ticketFactory.produce("", null, Ticket.Source.BARCODE, Ticket.Maker.BARCODE_READER));
                            else mCallback.onTicketReadFailure(null, null);
                        }
                    } else {
                        // "device.scanner.EVENT" is in the filter, but it reaches this branch and
                        // is only logged.
                        Utility.warn(PointMobileTicketReaderSource.class, "Intent action '%s' not expected", intent.getAction());
                    }
                } catch(Exception anomaly) {
                    // An exception thrown while fetching or converting the result gets the same
                    // handling as an empty read.
                    if(ticketFactory.canProduceTicketOnFailure()) mCallback.onTicketRead(ticketFactory.produce("", null, Ticket.Source.BARCODE, Ticket.Maker.BARCODE_READER));
                    else mCallback.onTicketReadFailure(null, null);
                }
            }
        };
    }

    @Override void setBeepOnGoodRead(boolean enabled) {
        if(mScanManager != null) mScanManager.aDecodeSetBeepEnable(enabled ? 1 : 0);
    }

    /**
     * Bad-read beep, light and software trigger do nothing for this scanner.
     */
    @Override void setBeepOnBadRead(boolean enabled) { }

    @Override void setTurnOnLightWhileReading(boolean enabled) { }

    @Override void trigger(boolean startDecode) { }

    @Override
    void onPause() {
        // Undoes both registrations made in onResume, and drops a state callback registration still
        // pending. The receiver must have been registered, or unregisterReceiver throws.
        mHandler.removeCallbacksAndMessages(null);
        if(mScanManager != null) mScanManager.aUnregisterDecodeStateCallback(mDecodeStateCallback);
        TicketReaderReceiverActivity activity = mActivityRef.get();
        if (activity != null) activity.unregisterReceiver(mScanResultReceiver);
        mIsReceiverRegistered = false;
    }

    @Override
    void onResume() {
        // The scanner is set up one second after resume; readiness is then reported through states
        // 1 and 2 of the callback.
        mHandler.postDelayed(this::initScanManager, 1000);
        TicketReaderReceiverActivity activity = mActivityRef.get();
        if(activity != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("device.common.USERMSG");
            filter.addAction("device.scanner.EVENT");
            activity.registerReceiver(mScanResultReceiver, filter);
            // Stays false if the activity was already gone, so onPause and destroy can tell the
            // receiver was not registered.
            mIsReceiverRegistered = true;
        }
    }

    private void initScanManager() {
        if(mScanManager != null) {
            mScanManager.aRegisterDecodeStateCallback(mDecodeStateCallback);
            mScanManager.aDecodeSetResultType(0);
        }
    }

    @Override
    void destroy() {
        TicketReaderReceiverActivity activity = mActivityRef.get();
        // After a pause the receiver is already unregistered.
        if(activity != null && mIsReceiverRegistered) activity.unregisterReceiver(mScanResultReceiver);
        if(mScanManager != null) mScanManager.aUnregisterDecodeStateCallback(mDecodeStateCallback);
        // With these nulled, the receiver returns early and setBeepOnGoodRead does nothing.
        mScanManager = null;
        mActivityRef = null;
        mCallback = null;
    }
}
