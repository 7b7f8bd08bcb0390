package it.renvalor.stadio.ghs.ui;

import it.renvalor.stadio.ghs.barcodeReader.TicketReaderReceiverActivity;
import it.renvalor.stadio.ghs.license.LicenseManager;

/**
 * LicenseCheckerActivity.java
 * Comunica lo stato della licenza quando l'activity e' pronta
 * @deprecated
 */
@Deprecated
public abstract class LicenseCheckerActivity extends TicketReaderReceiverActivity
{
    //region BaseActivity impl

    @Override
    protected void onReady()
    {
        super.onReady();

        // Reports the stored Validity once the activity is ready, after super.onReady(). No
        // request is made here, so the value may be stale.
        LicenseManager lm = LicenseManager.getLicenseManager();
        onLicenseValidationResponse(lm.getLicense().Validity);
    }

    //endregion

    /**
     * Metodo chiamato per comunicare lo stato della licenza
     * @param validationType stato di validita' della licenza
     */
    protected abstract void onLicenseValidationResponse(int validationType);
}
