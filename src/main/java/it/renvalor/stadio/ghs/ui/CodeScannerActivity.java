/*
 * Scans one barcode with the camera and returns it to the caller as the activity result: RESULT_OK
 * with the decoded text and format name as extras, or RESULT_CANCELED if the camera permission is
 * refused. An optional title extra replaces the screen title.
 */
package it.renvalor.stadio.ghs.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.budiyev.android.codescanner.AutoFocusMode;
import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.ScanMode;
import com.github.jksiezni.permissive.Permissive;

import it.renvalor.stadio.ghs.R;
import it.renvalor.stadio.guardianlib.StringUtils;

public class CodeScannerActivity extends AppCompatActivity {
    /**
     * Null until the camera permission is granted, so the lifecycle methods check it first.
     */
    private CodeScanner mCodeScanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_codescanner);
        CodeScannerView scannerView = findViewById(R.id.scanner_view);
        String title = getIntent().getStringExtra("it.renvalor.stadio.ghs.EXTRA_CAMERA_TITLE");
        if(!StringUtils.isNullOrEmpty(title)) {
            setTitle(title);
        }
        new Permissive.Request("android.permission.CAMERA")
                .whenPermissionsGranted(permissions -> {
                    // SINGLE scan mode stops after the first decoded code, and ALL_FORMATS accepts
                    // any barcode type the library supports.
                    mCodeScanner = CodeScanner.builder()
                            .scanMode(ScanMode.SINGLE)
                            .formats(CodeScanner.ALL_FORMATS)
                            .autoFocus(true)
                            .autoFocusMode(AutoFocusMode.CONTINUOUS)
                            .autoFocusInterval(2000L)
                            .flash(false)
                            .onDecoded(result -> {
                                // The result and finish are posted to the UI thread, since the
                                // decode callback may arrive on another thread.
                                runOnUiThread(() -> {
                                    setResult(RESULT_OK, new Intent()
                                            .putExtra("it.renvalor.stadio.ghs.EXTRA_CODE_SCANNER_CODE", result.getText())
                                            .putExtra("it.renvalor.stadio.ghs.EXTRA_CODE_SCANNER_FORMAT", result.getBarcodeFormat().name())
                                    );
                                    finish();
                                });
                            }).build(CodeScannerActivity.this, scannerView);
                    mCodeScanner.startPreview();
                })
                .whenPermissionsRefused(permissions -> {
                    setResult(RESULT_CANCELED);
                    finish();
                })
                .execute(CodeScannerActivity.this);
    }

    @Override
    protected void onPause() {
        // The camera is released while paused; onResume restarts the preview only if the scanner
        // has already been built.
        if(mCodeScanner != null) mCodeScanner.releaseResources();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mCodeScanner != null && !mCodeScanner.isPreviewActive()) mCodeScanner.startPreview();
    }
}
