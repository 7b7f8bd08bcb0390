// Stand-in for com.budiyev.android.codescanner.CodeScanner (budiyev code-scanner library); no
// registry here serves that library. There is no camera: the scanner keeps the decode callback and
// the preview state, and CodeScannerView.scan(text, format) delivers a code to it as a zxing
// Result.
package com.budiyev.android.codescanner;

import android.content.Context;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class CodeScanner {
    public static final List<BarcodeFormat> ALL_FORMATS =
            Collections.unmodifiableList(Arrays.asList(BarcodeFormat.values()));

    public interface DecodeCallback {
        void onDecoded(Result result);
    }

    private final ScanMode mScanMode;
    private final List<BarcodeFormat> mFormats;
    private final DecodeCallback mDecodeCallback;
    private boolean mPreviewActive;

    private CodeScanner(Builder builder, CodeScannerView view) {
        mScanMode = builder.mScanMode;
        mFormats = builder.mFormats;
        mDecodeCallback = builder.mDecodeCallback;
        view.mCodeScanner = this;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void startPreview() {
        mPreviewActive = true;
    }

    public void releaseResources() {
        mPreviewActive = false;
    }

    public boolean isPreviewActive() {
        return mPreviewActive;
    }

    void decode(String text, BarcodeFormat format) {
        if (!mPreviewActive || !mFormats.contains(format)) return;
        if (mScanMode == ScanMode.SINGLE) mPreviewActive = false;
        if (mDecodeCallback != null) mDecodeCallback.onDecoded(new Result(text, null, null, format));
    }

    /**
     * Focus and flash have no camera to act on here, so those settings are accepted and dropped.
     */
    public static final class Builder {
        private ScanMode mScanMode = ScanMode.SINGLE;
        private List<BarcodeFormat> mFormats = ALL_FORMATS;
        private DecodeCallback mDecodeCallback;

        public Builder scanMode(ScanMode scanMode) {
            mScanMode = scanMode;
            return this;
        }

        public Builder formats(List<BarcodeFormat> formats) {
            mFormats = formats;
            return this;
        }

        public Builder autoFocus(boolean autoFocus) {
            return this;
        }

        public Builder autoFocusMode(AutoFocusMode autoFocusMode) {
            return this;
        }

        public Builder autoFocusInterval(long interval) {
            return this;
        }

        public Builder flash(boolean flash) {
            return this;
        }

        public Builder onDecoded(DecodeCallback callback) {
            mDecodeCallback = callback;
            return this;
        }

        public CodeScanner build(Context context, CodeScannerView view) {
            return new CodeScanner(this, view);
        }
    }
}
