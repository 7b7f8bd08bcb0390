// Stand-in for com.scandit.datacapture.barcode.capture.BarcodeCaptureSettings (Scandit Data Capture
// SDK); no registry here serves that SDK. Which symbologies a capture recognizes (none until
// enabled) and how long a repeated code is withheld.
package com.scandit.datacapture.barcode.capture;

import com.scandit.datacapture.barcode.data.Symbology;
import com.scandit.datacapture.core.time.TimeInterval;

import java.util.EnumSet;
import java.util.Set;

public final class BarcodeCaptureSettings {
    private final EnumSet<Symbology> mEnabledSymbologies = EnumSet.noneOf(Symbology.class);
    long mCodeDuplicateFilterMillis;

    public BarcodeCaptureSettings() {
    }

    public void enableSymbology(Symbology symbology, boolean enabled) {
        if (enabled) mEnabledSymbologies.add(symbology);
        else mEnabledSymbologies.remove(symbology);
    }

    public void enableSymbologies(Set<Symbology> symbologies) {
        mEnabledSymbologies.addAll(symbologies);
    }

    boolean isSymbologyEnabled(Symbology symbology) {
        return mEnabledSymbologies.contains(symbology);
    }

    /** A code read again within this interval of its last report is not reported again. */
    public void setCodeDuplicateFilter(TimeInterval interval) {
        mCodeDuplicateFilterMillis = interval.asMillis();
    }
}
