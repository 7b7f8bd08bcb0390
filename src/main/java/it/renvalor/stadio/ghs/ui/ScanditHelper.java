package it.renvalor.stadio.ghs.ui;

import com.scandit.datacapture.barcode.capture.BarcodeCaptureSettings;
import com.scandit.datacapture.barcode.data.Symbology;

/**
 * Settings shared by the Scandit scanners ({@link ScanditActivity}, {@link ScanditCameraScannerFragment}).
 */
public class ScanditHelper {

    /**
     * New capture settings with every symbology enabled, as the other camera scanners of the app
     * read every format.
     */
    public static BarcodeCaptureSettings createSettings() {
        BarcodeCaptureSettings settings = new BarcodeCaptureSettings();
        for (Symbology symbology : Symbology.values())
            settings.enableSymbology(symbology, true);
        return settings;
    }
}
