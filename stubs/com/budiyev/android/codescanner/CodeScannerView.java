// Stand-in for com.budiyev.android.codescanner.CodeScannerView (budiyev code-scanner library); no
// registry here serves that library. There is no camera: the view is a plain dark preview area, and
// scan(text, format) stands for a code coming into view, which the scanner built on this view hands
// to its decode callback.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;

public class CodeScannerView extends FrameLayout {
    CodeScanner mCodeScanner;

    public CodeScannerView(Context context) {
        this(context, null);
    }

    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
    }

    /**
     * A code comes into view of the camera. It reaches the decode callback only while a scanner
     * built on this view has its preview active and accepts the format.
     */
    public void scan(String text, BarcodeFormat format) {
        if (mCodeScanner != null) mCodeScanner.decode(text, format);
    }
}
