/*
 * Drives the manual licence activation screen under Robolectric with a fixed ANDROID_ID. It first
 * checks that the product key is shown and copied to the clipboard on click. It then checks that a
 * too-short code and a well-formed code for another device are both refused with the same dialog
 * message. After the refusals it drains the main looper and checks that neither the stored
 * preference nor the licence manager reports ALLOWED, and that the screen stays open.
 */
package it.renvalor.stadio.ghs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import it.renvalor.stadio.ghs.R;
import it.renvalor.stadio.ghs.license.LicenseManager;

/** Manual activation: codes typed into the masked field are checked and refused. */
@RunWith(RobolectricTestRunner.class)
public class LicenseManualInsertTest {

    @Test
    public void malformedAndWrongCodesAreRefusedAndNothingIsStoredAsValid() {
        Application app = RuntimeEnvironment.getApplication();
        // The product key is derived from this value: 5e1f0a2b3c4d5e6f becomes
        // 5E1F-0A2B-3C4D-5E6F, upper-cased and split into groups of four, as the assertions below
        // show.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d5e6f");
        LicenseManualInsertActivity activity = Robolectric.buildActivity(LicenseManualInsertActivity.class,
                new Intent("it.renvalor.stadio.ghs.action.MANUAL_INSERT_LICENSE")).setup().get();
        EditText code = activity.findViewById(R.id.text_activation_code);
        Button activate = activity.findViewById(R.id.btn_activate);
        String refused = activity.getString(R.string.license_not_activated_message);

        TextView productKey = activity.findViewById(R.id.txt_product_key);
        assertEquals("5E1F-0A2B-3C4D-5E6F", productKey.getText().toString());
        productKey.performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("5E1F-0A2B-3C4D-5E6F", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Eight characters keep the activate button disabled, so this code is submitted through
        // the keyboard's DONE action instead of a click.
        code.setText("12ab34cd");
        assertFalse(activate.isEnabled());
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(refused, message());

        // the right form and checksum, but a check code that is not this device's
        code.setText("0123456789AB1X00000J");
        assertTrue(activate.isEnabled());
        activate.performClick();
        assertEquals(refused, message());

        // Runs the work the refusals posted to the main thread before the stored state is read, so
        // a late save would still be caught.
        shadowOf(Looper.getMainLooper()).idle();
        // A missing key reads as 0; the check only requires that the stored validity is not
        // ALLOWED.
        assertNotEquals(LicenseManager.ALLOWED, PreferenceManager.getDefaultSharedPreferences(app).getInt("lic_validity", 0));
        assertNotEquals(LicenseManager.ALLOWED, LicenseManager.getLicenseManager().getLicense().Validity);
        assertFalse(activity.isFinishing());
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        // Clearing the shadow's record means the next call cannot return this already dismissed
        // dialog; the message is still read from the shadow after dismissal.
        ShadowAlertDialog.reset();
        return shadowOf(dialog).getMessage().toString();
    }
}
