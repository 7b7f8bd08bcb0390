// Stand-in for com.honeywell.aidc.BarcodeReadEvent (Honeywell AIDC scanner SDK, a device library);
// no registry here serves it. A code the scanner read.
package com.honeywell.aidc;

public class BarcodeReadEvent {
    private final String mBarcodeData;
    private final String mCodeId;

    public BarcodeReadEvent(String barcodeData, String codeId) {
        mBarcodeData = barcodeData;
        mCodeId = codeId;
    }

    public String getBarcodeData() {
        return mBarcodeData;
    }

    public String getCodeId() {
        return mCodeId;
    }
}
