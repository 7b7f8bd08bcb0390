// Stand-in for com.scandit.datacapture.barcode.data.Barcode (Scandit Data Capture SDK); no registry
// here serves that SDK. A recognized code: its data and symbology.
package com.scandit.datacapture.barcode.data;

public final class Barcode {
    private final String mData;
    private final Symbology mSymbology;

    public Barcode(String data, Symbology symbology) {
        mData = data;
        mSymbology = symbology;
    }

    public String getData() {
        return mData;
    }

    public Symbology getSymbology() {
        return mSymbology;
    }
}
