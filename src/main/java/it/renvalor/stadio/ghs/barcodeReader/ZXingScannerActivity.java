/*
 * Camera barcode scanner screen built on ZXingScannerView. It takes the allowed formats from the
 * launching intent, starts the camera in onStart and stops it in onStop. The flash state is kept
 * in default shared preferences between sessions. The first decoded barcode goes back to the
 * caller as RESULT_OK with its text and format name, and the activity finishes.
 */
package it.renvalor.stadio.ghs.barcodeReader;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import it.renvalor.stadio.ghs.Constants;
import it.renvalor.stadio.ghs.R;
import it.renvalor.stadio.ghs.data.Ticket;
import it.renvalor.stadio.ghs.ui.NfcCatchActivity;

import java.util.ArrayList;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ZXingScannerActivity extends NfcCatchActivity implements ZXingScannerView.ResultHandler {
    public static final int REQUEST_CODE = 9001;

    private ZXingScannerView mScannerView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zxing_scanner);

        ViewGroup contentFrame = findViewById(R.id.frm_scanner);
        mScannerView = new ZXingScannerView(this);
        mScannerView.setResultHandler(this);
        contentFrame.addView(mScannerView);

        Intent intent = getIntent();
        if (intent != null) {
            // Each integer is a BarcodeFormat ordinal, used as an index into values(); for example
            // 0 selects BarcodeFormat.values()[0].
            ArrayList<Integer> barcodeFormats = intent.getIntegerArrayListExtra(TicketReader.EXTRA_BARCODEFORMATS);
            ArrayList<BarcodeFormat> formats = new ArrayList<>(barcodeFormats.size());
            for (int i : barcodeFormats) formats.add(BarcodeFormat.values()[i]);
            mScannerView.setFormats(formats);
        }

        // The button flips the current flash state.
        findViewById(R.id.btn_flash).setOnClickListener(view -> mScannerView.setFlash(!mScannerView.getFlash()));
    }

    @Override public void onStart() {
        super.onStart();

        mScannerView.startCamera();
        // The saved flash state, false if none was saved, is applied after the camera has started.
        mScannerView.setFlash(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Constants.CAMERA_SCANNER_FLASH_ON, false));
    }

    @Override public void onStop() {
        // Saved before stopCamera, while getFlash still reports the live state.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(Constants.CAMERA_SCANNER_FLASH_ON, mScannerView.getFlash()).apply();
        mScannerView.stopCamera();
        super.onStop();
    }

    @Override public void handleResult(Result rawResult) {
        String code = rawResult.getText();
        // The enum constant name, e.g. "QR_CODE" for BarcodeFormat.QR_CODE.
        String barcodeType = rawResult.getBarcodeFormat().name();
        Intent intent = new Intent();
        intent.putExtra(Ticket.EXTRA_CODE, code);
        intent.putExtra(Ticket.EXTRA_BARCODE_TYPE, barcodeType);
        // Finishing right after the first result means only one barcode is returned per launch.
        setResult(RESULT_OK, intent);
        finish();
    }
}
