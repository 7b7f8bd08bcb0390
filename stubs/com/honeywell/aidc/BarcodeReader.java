// Stand-in for com.honeywell.aidc.BarcodeReader (Honeywell AIDC scanner SDK, a device library); no
// registry here serves it. A reader of the device's one scan engine, with no optics: the reader
// that last claimed the engine gets its trigger and read events. BarcodeReader.scan(data, codeId)
// stands for the user pulling the trigger at a code: trigger pressed, the code is read if the
// reader is decoding (in "clientControl" trigger mode only after the app called decode(true)),
// trigger released; a decode that ends without a read (data null, or softwareTrigger(true) then
// false) gives a failure event.
package com.honeywell.aidc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BarcodeReader {
    public interface BarcodeListener {
        void onBarcodeEvent(BarcodeReadEvent event);

        void onFailureEvent(BarcodeFailureEvent event);
    }

    public interface TriggerListener {
        void onTriggerEvent(TriggerStateChangeEvent event);
    }

    /** Properties this device model lacks: setting or getting one throws, as the SDK does. */
    public static final Set<String> UNSUPPORTED = ConcurrentHashMap.newKeySet();

    private static volatile BarcodeReader sClaimed;

    private final Map<String, Object> mProperties = new HashMap<>();
    private final List<BarcodeListener> mBarcodeListeners = new CopyOnWriteArrayList<>();
    private final List<TriggerListener> mTriggerListeners = new CopyOnWriteArrayList<>();
    private volatile boolean mDecoding;
    private boolean mClosed;

    BarcodeReader() {
    }

    /** The user pulls the trigger with this code (null: none) in front of the scanner. */
    public static void scan(String data, String codeId) {
        BarcodeReader reader = sClaimed;
        if (reader == null) return;
        reader.pressTrigger(true);
        if (reader.mDecoding && data != null) {
            reader.mDecoding = false;
            BarcodeReadEvent event = new BarcodeReadEvent(data, codeId);
            for (BarcodeListener listener : reader.mBarcodeListeners) listener.onBarcodeEvent(event);
        }
        reader.pressTrigger(false);
    }

    /** Wiring of this stand-in: the reader that last claimed the engine (null: none). */
    public static BarcodeReader claimed() {
        return sClaimed;
    }

    private void pressTrigger(boolean pressed) {
        TriggerStateChangeEvent event = new TriggerStateChangeEvent(pressed);
        for (TriggerListener listener : mTriggerListeners) listener.onTriggerEvent(event);
        if (!"clientControl".equals(mProperties.get("TRIG_CONTROL_MODE"))) setDecoding(pressed);
    }

    private void setDecoding(boolean decoding) {
        if (decoding) {
            mDecoding = true;
        } else if (mDecoding) {
            mDecoding = false;
            BarcodeFailureEvent event = new BarcodeFailureEvent();
            for (BarcodeListener listener : mBarcodeListeners) listener.onFailureEvent(event);
        }
    }

    private void checkClaimed() throws ScannerUnavailableException, ScannerNotClaimedException {
        if (mClosed) throw new ScannerUnavailableException("reader closed");
        if (sClaimed != this) throw new ScannerNotClaimedException("scanner not claimed");
    }

    private void checkSupported(String name) throws UnsupportedPropertyException {
        if (UNSUPPORTED.contains(name)) throw new UnsupportedPropertyException(name);
    }

    public void setProperty(String name, boolean value) throws UnsupportedPropertyException {
        checkSupported(name);
        mProperties.put(name, value);
    }

    public void setProperty(String name, String value) throws UnsupportedPropertyException {
        checkSupported(name);
        mProperties.put(name, value);
    }

    public boolean getBooleanProperty(String name) throws UnsupportedPropertyException {
        checkSupported(name);
        return Boolean.TRUE.equals(mProperties.get(name));
    }

    public String getStringProperty(String name) throws UnsupportedPropertyException {
        checkSupported(name);
        return (String) mProperties.get(name);
    }

    public void addBarcodeListener(BarcodeListener listener) {
        mBarcodeListeners.add(listener);
    }

    public void removeBarcodeListener(BarcodeListener listener) {
        mBarcodeListeners.remove(listener);
    }

    public void addTriggerListener(TriggerListener listener) {
        mTriggerListeners.add(listener);
    }

    public void removeTriggerListener(TriggerListener listener) {
        mTriggerListeners.remove(listener);
    }

    public void claim() throws ScannerUnavailableException {
        if (mClosed) throw new ScannerUnavailableException("reader closed");
        sClaimed = this;
    }

    public void release() {
        mDecoding = false;
        if (sClaimed == this) sClaimed = null;
    }

    public void close() {
        release();
        mBarcodeListeners.clear();
        mTriggerListeners.clear();
        mClosed = true;
    }

    /** Aimer and light have no optics to drive here; they only require the claim. */
    public void aim(boolean on) throws ScannerUnavailableException, ScannerNotClaimedException {
        checkClaimed();
    }

    public void light(boolean on) throws ScannerUnavailableException, ScannerNotClaimedException {
        checkClaimed();
    }

    public void decode(boolean on) throws ScannerUnavailableException, ScannerNotClaimedException {
        checkClaimed();
        setDecoding(on);
    }

    public void softwareTrigger(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException {
        checkClaimed();
        setDecoding(on);
    }
}
