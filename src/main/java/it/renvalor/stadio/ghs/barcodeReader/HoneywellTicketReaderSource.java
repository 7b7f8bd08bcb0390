/*
 * Connects a barcode reader from the Honeywell AIDC library to the ticket-reader source contract.
 * The constructor only stores state and builds three callbacks. The reader itself is created when
 * onResume finds none and calls initHoneywell, whose AidcManager callback then creates,
 * configures, wires and claims it. Decoded scans go through the barcode listener into the ticket
 * factory and on to the callback. Hardware trigger changes drive aim, optional light and decode.
 * onPause and onResume release and reclaim the reader, and destroy detaches and closes everything
 * and drops the activity and callback references.
 */
package it.renvalor.stadio.ghs.barcodeReader;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.ScannerNotClaimedException;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.UnsupportedPropertyException;

import it.renvalor.stadio.ghs.data.Ticket;
import it.renvalor.stadio.guardianlib.Utility;

import java.lang.ref.WeakReference;
import java.util.HashMap;

class HoneywellTicketReaderSource extends ATicketReaderSource {
	/**
	 * Maps preference keys to AIDC decoder property names. The static block at the end fills it
	 * once. Preference keys missing from this map are skipped during configuration, so a new
	 * preference has an effect only after an entry is added here.
	 */
	private static final HashMap<String, String> mPrefToHoneywellProperties = new HashMap<>();

	/**
	 * Held weakly so this source does not keep the activity alive. If the activity has been
	 * collected, initHoneywell does nothing.
	 */
	private WeakReference<TicketReaderReceiverActivity> mActivityRef;
	/**
	 * destroy sets this to null. The listeners copy it into a local and check that local before
	 * calling it.
	 */
	private TicketReader.Callback mCallback;
	private AidcManager mManager;
	/**
	 * Assigned only inside onCreated, so it stays null until AidcManager.create has called back.
	 * The beep setters, onPause, onResume and destroy check it for null before using it.
	 */
	private BarcodeReader mBarcodeReader;
	private BarcodeReader.BarcodeListener mBarcodeListener;
	private BarcodeReader.TriggerListener mTriggerListener;
	private AidcManager.CreatedCallback mAidcManagerCreatedCallback;
	/**
	 * The trigger listener reads this on every trigger change, so setTurnOnLightWhileReading takes
	 * effect at the next press without reconfiguring the reader.
	 */
	private boolean mTurnOnLightWhileReading;


	/**
	 * The beep flags are not applied here. onCreated captures them and applies them once the
	 * reader exists.
	 */
	HoneywellTicketReaderSource(TicketReader.Callback callback, TicketReader.TicketFactory ticketFactory, TicketReaderReceiverActivity activity, HashMap<String, Boolean> enabledBarcodes, ATicketReaderSource.OnTicketReaderSourceReady onTicketReaderSourceReady, boolean pTurnOnLightWhileReading, boolean pBeepOnGoodRead, boolean pBeepOnBadRead) {
		super(callback, ticketFactory, activity, enabledBarcodes, onTicketReaderSourceReady);
		mCallback = callback;
		mActivityRef = new WeakReference<>(activity);
		mTurnOnLightWhileReading = pTurnOnLightWhileReading;

		mBarcodeListener = new BarcodeReader.BarcodeListener() {
			@Override
			public void onBarcodeEvent(BarcodeReadEvent event) {
				// Reading the field once into a local means a destroy that nulls the field between
				// the check and the call cannot cause a null dereference.
				final TicketReader.Callback mCallback = HoneywellTicketReaderSource.this.mCallback;
				if(mCallback != null) {
					mCallback.onTicketRead(ticketFactory.produce(event.getBarcodeData(), event.getCodeId(), Ticket.Source.BARCODE, Ticket.Maker.BARCODE_READER));
				}
			}

			@Override
			public void onFailureEvent(BarcodeFailureEvent event) {
				final TicketReader.Callback mCallback = HoneywellTicketReaderSource.this.mCallback;
				if(mCallback != null) {
					// On a failed decode the factory may still build a ticket, from empty data
					// with a null code id. Otherwise the failure is reported with no data at all.
					if (ticketFactory.canProduceTicketOnFailure())
						mCallback.onTicketRead(ticketFactory.produce("", null, Ticket.Source.BARCODE, Ticket.Maker.BARCODE_READER));
					else
						mCallback.onTicketReadFailure(null, null);
				}
			}
		};

		// One state value drives aim, light and decode. A press (true) starts all three and a
		// release (false) stops them.
		mTriggerListener = event -> {
			try {
				boolean state = event.getState();
				mCallback.onTicketReaderTriggerChanged(state, Ticket.Maker.BARCODE_READER);
				mBarcodeReader.aim(state);
				// The light is switched only while the flag is set. Clearing the flag between a
				// press and its release leaves light(false) unsent for that release.
				if(mTurnOnLightWhileReading)
					mBarcodeReader.light(state);
				mBarcodeReader.decode(state);
			} catch(ScannerUnavailableException | ScannerNotClaimedException e) {
				Utility.error(HoneywellTicketReaderSource.class, "Scanner unavailable", e);
				mCallback.onTicketReaderNotAvailable();
			}
		};

		// AidcManager.create invokes this once the manager is ready, and all reader setup happens
		// inside it.
		mAidcManagerCreatedCallback = new AidcManager.CreatedCallback() {
			@Override
			public void onCreated(AidcManager manager) {
				mManager = manager;
				mBarcodeReader = mManager.createBarcodeReader();
				Utility.debug(HoneywellTicketReaderSource.class, "onCreated %s", mBarcodeReader.toString());
				try {
					mBarcodeReader.setProperty("DPR_LAUNCH_BROWSER", false);
					mBarcodeReader.setProperty("DPR_SCAN_TO_INTENT", false);
					// Example: {"pref_barcode_QR": true, "pref_other": true} sets DEC_QR_ENABLED
					// to true and ignores pref_other because it has no mapping.
					for(String pref : enabledBarcodes.keySet()) {
						String honeywellProperty = mPrefToHoneywellProperties.get(pref);
						if(honeywellProperty != null) {
							Boolean enabled = enabledBarcodes.get(pref);
							// a decoder this model lacks must not keep the later properties from being set
							try {
								// A null Boolean in the map is treated as false.
								mBarcodeReader.setProperty(honeywellProperty, enabled != null && enabled);
							} catch(UnsupportedPropertyException e) {
								Utility.error(HoneywellTicketReaderSource.class, "Failed to apply properties", e);
							}
						}
					}
					// These three run after the decoder loop inside the outer try. If an earlier
					// outer call throws, the remaining settings are skipped, but the listeners
					// below are still added.
					mBarcodeReader.setProperty("TRIG_CONTROL_MODE", "clientControl");
					mBarcodeReader.setProperty("NTF_GOOD_READ_ENABLED", pBeepOnGoodRead);
					mBarcodeReader.setProperty("NTF_BAD_READ_ENABLED", pBeepOnBadRead);
				} catch(UnsupportedPropertyException e) {
					Utility.error(HoneywellTicketReaderSource.class, "Failed to apply properties", e);
				}

				// The listeners are added and readiness is signalled before the claim. A claim
				// failure here is only logged, whereas onResume also reports it to the callback.
				mBarcodeReader.addBarcodeListener(mBarcodeListener);
				mBarcodeReader.addTriggerListener(mTriggerListener);
				onTicketReaderSourceReady.onTicketReaderSourceReady();
				try {
					mBarcodeReader.claim();
				} catch(ScannerUnavailableException e) {
					Utility.error(HoneywellTicketReaderSource.class, "Failed to claim", e);
				}
			}
		};
	}

	/**
	 * Has no effect before the reader exists. At creation, onCreated applies the constructor's
	 * flag instead.
	 */
	@Override
	void setBeepOnGoodRead(boolean value) {
		if(mBarcodeReader != null)
			try {
				mBarcodeReader.setProperty("NTF_GOOD_READ_ENABLED", value);
			} catch(UnsupportedPropertyException e) {
				Utility.error(HoneywellTicketReaderSource.class, "setBeepOnGoodRead failed", e);
			}
	}

	@Override
	void setBeepOnBadRead(boolean value) {
		if(mBarcodeReader != null)
			try {
				mBarcodeReader.setProperty("NTF_BAD_READ_ENABLED", value);
			} catch(UnsupportedPropertyException e) {
				Utility.error(HoneywellTicketReaderSource.class, "setBeepOnBadRead failed", e);
			}
	}

	@Override
	void setTurnOnLightWhileReading(boolean value) {
		mTurnOnLightWhileReading = value;
	}

	/**
	 * Software counterpart of the hardware trigger. Scanner exceptions are logged and not passed
	 * to the callback.
	 */
	@Override
	void trigger(boolean state) {
		try {
			mBarcodeReader.softwareTrigger(state);
		} catch(ScannerNotClaimedException | ScannerUnavailableException e) {
			Utility.error(HoneywellTicketReaderSource.class, "demo", e);
		}
	}

	/**
	 * Asynchronous: this returns at once and mBarcodeReader is set later, when
	 * mAidcManagerCreatedCallback.onCreated runs.
	 */
	private void initHoneywell() {
		final TicketReaderReceiverActivity activity = mActivityRef.get();
		if(activity != null)
			AidcManager.create(activity, mAidcManagerCreatedCallback);
	}

	/**
	 * Releases the claim but keeps the reader object, so the next onResume takes the claim branch
	 * instead of creating the reader again.
	 */
	@Override
	void onPause() {
		if(mBarcodeReader != null) {
			Utility.debug(HoneywellTicketReaderSource.class, "Honeywell reader release");
			mBarcodeReader.release();
		}
	}

	@Override
	void onResume() {
		// mAidcManagerCreatedCallback is always set by the constructor, so this branch is decided
		// by mBarcodeReader. Each resume before creation completes starts another create.
		if(mBarcodeReader == null && mAidcManagerCreatedCallback != null) {
			Utility.warn(HoneywellTicketReaderSource.class, "barcode reader null on resume: create again");
			initHoneywell();
		}
		else if(mBarcodeReader != null) {
			try {
				Utility.debug(HoneywellTicketReaderSource.class, "Honeywell reader claim");
				mBarcodeReader.claim();
			} catch(ScannerUnavailableException e) {
				Utility.error(HoneywellTicketReaderSource.class, "claim reader error", e);
				final TicketReader.Callback mCallback = this.mCallback;
				if(mCallback != null)
					mCallback.onTicketReaderNotAvailable();
			}
		}
	}

	/**
	 * Listeners are removed before the reader is closed. Nulling the reader afterwards makes the
	 * beep setters and onPause do nothing.
	 */
	@Override
	void destroy() {
		if(mBarcodeReader != null) {
			mBarcodeReader.removeBarcodeListener(mBarcodeListener);
			mBarcodeReader.removeTriggerListener(mTriggerListener);
			mBarcodeReader.close();
			mBarcodeReader = null;
		}

		if(mManager != null)
			mManager.close();

		mActivityRef = null;
		// With the callback gone, barcode events that arrive later are ignored by the null check
		// in the listener.
		mCallback = null;
	}

	static {
		// Each value is passed unchanged as a setProperty name with a Boolean, so it must exactly
		// match a property the reader accepts. Otherwise UnsupportedPropertyException is logged.
		mPrefToHoneywellProperties.put("pref_barcode_CODABAR", "DEC_CODABAR_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_CODE39", "DEC_CODE39_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_UPCA", "DEC_UPCA_ENABLE");
		mPrefToHoneywellProperties.put("pref_barcode_EAN13", "DEC_EAN13_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_EAN13_CHECK_DIGIT_TRANSMIT_ENABLED", "DEC_EAN13_CHECK_DIGIT_TRANSMIT");
		mPrefToHoneywellProperties.put("pref_barcode_CODE128", "DEC_CODE128_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_I25", "DEC_I25_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_AZTEC", "DEC_AZTEC_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_DATAMATRIX", "DEC_DATAMATRIX_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_GS1_128", "DEC_GS1_128_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_CODE93", "DEC_CODE93_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_EAN8", "DEC_EAN8_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_EAN8_CHECK_DIGIT_TRANSMIT_ENABLED", "DEC_EAN8_CHECK_DIGIT_TRANSMIT");
		mPrefToHoneywellProperties.put("pref_barcode_CODE39_FULL_ASCII", "DEC_CODE39_FULL_ASCII_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_TLC39", "DEC_TLC39_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_PDF417", "DEC_PDF417_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_M25", "DEC_M25_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_IATA25", "DEC_IATA25_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_EAN13_2CHAR_ADDENDA", "DEC_EAN13_2CHAR_ADDENDA_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_UPCE_5CHAR_ADDENDA", "DEC_UPCE_5CHAR_ADDENDA_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_S25", "DEC_S25_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_COMPOSITE", "DEC_COMPOSITE_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_EAN13_5CHAR_ADDENDA", "DEC_EAN13_5CHAR_ADDENDA_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_EAN8_5CHAR_ADDENDA", "DEC_EAN8_5CHAR_ADDENDA_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_UPCE_2CHAR_ADDENDA", "DEC_UPCE_2CHAR_ADDENDA_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_MAXICODE", "DEC_MAXICODE_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_KOREA_POST", "DEC_KOREA_POST_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_EAN8_2CHAR_ADDENDA", "DEC_EAN8_2CHAR_ADDENDA_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_CODABAR_CONCAT", "DEC_CODABAR_CONCAT_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_CODABLOCK_A", "DEC_CODABLOCK_A_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_HANXIN", "DEC_HANXIN_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_CODE39_BASE32", "DEC_CODE39_BASE32_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_UPCA_5CHAR_ADDENDA", "DEC_UPCA_5CHAR_ADDENDA_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_CODABLOCK_F", "DEC_CODABLOCK_F_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_CODE11", "DEC_CODE11_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_MSI", "DEC_MSI_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_HK25", "DEC_HK25_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_RSS_EXPANDED", "DEC_RSS_EXPANDED_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_RSS_LIMITED", "DEC_RSS_LIMITED_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_TELEPEN", "DEC_TELEPEN_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_UPCE1", "DEC_UPCE1_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_TRIOPTIC", "DEC_TRIOPTIC_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_UPCA_2CHAR_ADDENDA", "DEC_UPCA_2CHAR_ADDENDA_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_MICROPDF", "DEC_MICROPDF_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_C128_ISBT", "DEC_C128_ISBT_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_UPCE0", "DEC_UPCE0_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_RSS_14", "DEC_RSS_14_ENABLED");
		mPrefToHoneywellProperties.put("pref_barcode_QR", "DEC_QR_ENABLED");
	}
}
