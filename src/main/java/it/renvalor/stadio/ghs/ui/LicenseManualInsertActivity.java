/*
 * Lets the user activate a license by typing an activation code into a masked field or by scanning
 * one with the ticket reader (camera, barcode or NFC). Every input path ends in
 * checkActivationCode, which parses the code into a License and hands it to the shared
 * LicenseManager for validation. A result of 1 shows the activated license in a dialog whose OK
 * button records the check time and launches the start activity chosen by preferences. The screen
 * also shows this device's product key, which can be copied or shared.
 */
package it.renvalor.stadio.ghs.ui;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.redmadrobot.inputmask.MaskedTextChangedListener;

import it.renvalor.stadio.ghs.R;
import it.renvalor.stadio.ghs.barcodeReader.TicketReader;
import it.renvalor.stadio.ghs.barcodeReader.TicketReaderReceiverActivity;
import it.renvalor.stadio.ghs.barcodeReader.nfc.NfcCardDecoder;
import it.renvalor.stadio.ghs.data.Ticket;
import it.renvalor.stadio.ghs.license.License;
import it.renvalor.stadio.ghs.license.LicenseManager;
import it.renvalor.stadio.guardianlib.StringUtils;
import it.renvalor.stadio.guardianlib.Utility;

@IgnoreLicense
public class LicenseManualInsertActivity extends TicketReaderReceiverActivity implements TicketReader.Callback
{
    /**
     * Holds the value extracted by the mask listener on each text change; the Done key and the
     * Activate button both check this value, so it stays null until the user has typed something.
     */
    private String mExtractedValue;
    private SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_license_manual_insert);

        // Assigned before the ticket reader is built, because the reader hooks
        // onTicketReaderCreated and onNfcCardDecoderCreated read their settings from it, and
        // start() reads the launch mode from it.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        //
        //  TICKET READER
        //
        setTicketReader(new TicketReader.Builder()
                .withActivity(this)
                .setTicketReaderType("NONE")
                .useNfc()
                .enableBarcodes(PreferenceManager.getDefaultSharedPreferences(this))
                .setCallback(this)
                .create());

        final EditText editText = (EditText) findViewById(R.id.text_activation_code);
        final Button btnActivate = (Button) findViewById(R.id.btn_activate);

        // The mask lays the input out as five groups of four characters joined by dashes. The
        // callback receives the extracted value, enables Activate only while that value passes
        // License.isActivationCodeCompliant, and stores it for the later check.
        final MaskedTextChangedListener listener =
                new MaskedTextChangedListener("[____]-[____]-[____]-[____]-[____]",
                        true,
                        editText,
                        null,
                        (maskFilled, activationCode) -> {
                            btnActivate.setEnabled(License.isActivationCodeCompliant(activationCode));
                            mExtractedValue = activationCode;
                        });

        editText.addTextChangedListener(listener);
        editText.setOnFocusChangeListener(listener);

        editText.setOnEditorActionListener((v, actionId, event) -> {
            if(actionId == EditorInfo.IME_ACTION_DONE) {
                checkActivationCode(mExtractedValue);
            }
            // Returning false leaves the Done action unconsumed, so the keyboard's default
            // handling still runs after the check.
            return false;
        });

        btnActivate.setOnClickListener(v -> checkActivationCode(mExtractedValue));

        // The same key string is used both by the copy-on-click handler and by the share intent
        // below.
        String productKey = LicenseManager.getLicenseManager().generateDeviceKey(this, true);

        TextView textProductKey = (TextView) findViewById(R.id.txt_product_key);
        textProductKey.setText(productKey);
        textProductKey.setClickable(true);

        textProductKey.setOnClickListener(v -> {
            final ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // If the clipboard service is unavailable, the click does nothing and no toast
            // appears.
            if (clipboardManager != null) {
                final ClipData productKeyClip = ClipData.newPlainText("Activation Code", productKey);
                clipboardManager.setPrimaryClip(productKeyClip);
                Toast.makeText(LicenseManualInsertActivity.this,
                        R.string.product_key_copied,
                        Toast.LENGTH_LONG).show();
            }
        });

        View btnShare = findViewById(R.id.btn_share);
        btnShare.setOnClickListener(v -> startActivity(Intent.createChooser(new Intent()
                .setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_SUBJECT, getText(R.string.share_product_key_subject))
                .putExtra(Intent.EXTRA_TEXT, productKey)
                .setType("text/plain"), getText(R.string.share_product_key_title))));

        View btnCamera = findViewById(R.id.btn_camera);
        // A code read by the camera arrives through onTicketRead, just like barcode and NFC reads.
        btnCamera.setOnClickListener(v -> getTicketReader().showOneTimeCamera("Read activation code"));

        TextView textVersion = (TextView) findViewById(R.id.txt_version);
        if(textVersion != null) {
            String versionText = String.format("Ver. %s (%s) - v%s%s", "1.8-u", 69, "1.7.0.0", "");

            textVersion.setText(versionText);
        }
    }

    /**
     * A null or empty code is ignored and no dialog appears. A code that fails the compliance
     * test, or that throws while being parsed or validated, reports result 2. Otherwise the value
     * returned by validateLicense is passed on unchanged.
     */
    private void checkActivationCode(final String activationCode){
        if (!StringUtils.isNullOrEmpty(activationCode)) {
            if (License.isActivationCodeCompliant(activationCode)) {
                try {
                    final License license = License.parseActivationCode(activationCode);

                    final int validationResult = LicenseManager.getLicenseManager()
                            .validateLicense(LicenseManualInsertActivity.this, license, true);

                    onActivationCodeChecked(validationResult);
                } catch (Exception ex) {
                    Utility.error(LicenseCheckerActivity.class, "error checking license", ex);
                    onActivationCodeChecked(2);

                }
            }
            else {
                onActivationCodeChecked(2);
            }
        }
    }

    /**
     * Only result 1 counts as success. Any other value, including the 2 used for malformed codes,
     * shows the generic not-activated warning.
     */
    private void onActivationCodeChecked(int result) {
        if (result == 1) {
            // The dialog cannot be cancelled, so the only way out is OK, which calls start() and
            // leaves this screen.
            new AlertDialog.Builder(this, R.style.Dialog_Light)
                    .setIcon(R.drawable.ic_key)
                    .setTitle(R.string.license_activated_title)
                    .setMessage(LicenseManager.getLicenseManager()
                            .getLicense()
                            .toHumanReadable(this))
                    .setCancelable(false)
                    .setPositiveButton(R.string.license_activated_ok, (dialog, which) -> start())
                    .show();
        } else {
            showWarning(getString(R.string.license_not_activated_message));
        }
    }

    @Override
    public void onTicketRead(Ticket ticket) {
        // The read is moved to the UI thread because the check ends by showing dialogs.
        runOnUiThread(() -> checkActivationCode(ticket.getCode()));
    }

    /**
     * Failed reads are ignored, so no warning is shown for them.
     */
    @Override
    public void onTicketReadFailure(Ticket ticket, Throwable t) {

    }

    @Override
    public void onTicketReaderNotAvailable() {

    }

    @Override
    public void onTicketReaderTriggerChanged(boolean isTriggered, int triggerCode) {

    }

    @Override
    public void onNfcNotAvailable() {

    }

    @Override
    public void onNfcDisabled() {

    }

    @Override
    protected void onTicketReaderCreated(TicketReader ticketReader) {
        // Both beeps default to off when the preferences were never set.
        ticketReader.setBeepOnGoodRead(mSharedPreferences.getBoolean("pref_sound_good_read_enabled", false));
        ticketReader.setBeepOnBadRead(mSharedPreferences.getBoolean("pref_sound_bad_read_enabled", false));
    }

    @Override
    protected void onNfcCardDecoderCreated(NfcCardDecoder nfcCardDecoder) {
        nfcCardDecoder.setReverseUid(mSharedPreferences.getBoolean("pre_nfc_uid_reverse", false));
    }

    private void showMessage(String message) {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_saccept)
                .setTitle(R.string.license_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Uses the warning icon and the shared license title, and has a single OK button that only
     * closes the dialog.
     */
    private void showWarning(String message) {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_warning)
                .setTitle(R.string.license_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Records the validation time on the current license, then picks one target: the virtual
     * reader preference wins over the counter preference, and the default action is used when
     * neither is set.
     */
    private void start() {
        LicenseManager.getLicenseManager().getLicense().updateValidationCheckTime();

        Intent intent;
        if (mSharedPreferences.getBoolean("pref_vm_enabled", false)) {
            Utility.info(getClass(), "LAUNCH VIRTUAL READER");
            intent = new Intent("it.renvalor.stadio.ghs.action.VIRTUAL_READER")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        } else if (mSharedPreferences.getBoolean("pref_counter_enabled", false)) {
            Utility.info(getClass(), "LAUNCH COUNTER");
            intent = new Intent("it.renvalor.stadio.ghs.action.COUNTER")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        } else {
            Utility.info(getClass(), "LAUNCH DEFAULT");
            intent = new Intent("it.renvalor.stadio.ghs.action.DEFAULT")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        }

        startActivity(intent);

        // Closing this activity after launching keeps it out of the back stack of the new task.
        finish();
    }
}
