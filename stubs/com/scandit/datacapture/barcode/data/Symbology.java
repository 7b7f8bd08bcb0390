// Stand-in for com.scandit.datacapture.barcode.data.Symbology (Scandit Data Capture SDK); no
// registry here serves that SDK. The symbologies that match the app's pref_barcode_* settings.
package com.scandit.datacapture.barcode.data;

public enum Symbology {
    EAN13_UPCA, UPCE, EAN8, CODE39, CODE93, CODE128, CODE11, CODE25, CODABAR, INTERLEAVED_TWO_OF_FIVE,
    MATRIX_TWO_OF_FIVE, IATA_TWO_OF_FIVE, MSI_PLESSEY, GS1_DATABAR, GS1_DATABAR_EXPANDED,
    GS1_DATABAR_LIMITED, QR, DATA_MATRIX, AZTEC, MAXICODE, PDF417, MICRO_PDF417
}
