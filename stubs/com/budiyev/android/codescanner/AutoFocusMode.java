// Stand-in for com.budiyev.android.codescanner.AutoFocusMode (budiyev code-scanner library); no
// registry here serves that library. Only the mode ui.CodeScannerActivity uses.
package com.budiyev.android.codescanner;

public enum AutoFocusMode {
    CONTINUOUS
}
