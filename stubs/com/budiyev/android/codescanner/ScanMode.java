// Stand-in for com.budiyev.android.codescanner.ScanMode (budiyev code-scanner library); no registry
// here serves that library. Only the mode ui.CodeScannerActivity uses.
package com.budiyev.android.codescanner;

public enum ScanMode {
    /** The preview stops after the first decoded code. */
    SINGLE
}
