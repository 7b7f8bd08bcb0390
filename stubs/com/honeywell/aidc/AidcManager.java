// Stand-in for com.honeywell.aidc.AidcManager (Honeywell AIDC scanner SDK, a device library); no
// registry here serves it. The connection to the scan service: ready at once, it makes the barcode
// readers.
package com.honeywell.aidc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class AidcManager {
    public interface CreatedCallback {
        void onCreated(AidcManager manager);
    }

    private final List<BarcodeReader> mReaders = new ArrayList<>();

    private AidcManager() {
    }

    public static void create(Context context, CreatedCallback callback) {
        callback.onCreated(new AidcManager());
    }

    public BarcodeReader createBarcodeReader() {
        BarcodeReader reader = new BarcodeReader();
        mReaders.add(reader);
        return reader;
    }

    public void close() {
        for (BarcodeReader reader : mReaders) reader.close();
        mReaders.clear();
    }
}
