/*
 * Tests three settings paths on a SettingsActivity built for each test, since JUnit makes a new
 * instance per test method. The port dialog's OK button stays disabled for 0 and 70000 and is
 * enabled for 8080, and the accepted value is stored as an int. Exporting renders a QR page per
 * group; the connection page's image is decoded with ZXing, matched with ZHGSFormatMatcher, and
 * passed to SettingsHelper.fromJSON after the preferences were overwritten. The import must
 * restore the exported values and keep the unset backup host absent. The last test checks that
 * showHomeChooser starts a chooser intent both with null and with the application as argument.
 */
package it.renvalor.stadio.ghs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;

import it.renvalor.stadio.ghs.GuardianApplication;
import it.renvalor.stadio.ghs.R;
import it.renvalor.stadio.ghs.SettingsHelper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final SettingsActivity mActivity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);

    @Test
    public void portTypedInConnectionPageIsStoredAsIntWithinRange() {
        ListView headers = mActivity.findViewById(R.id.list_headers);
        // Position 2 in the header list opens the page that holds pref_ca_port.
        headers.performItemClick(null, 2, 2);
        mActivity.getFragmentManager().executePendingTransactions();
        PreferenceFragment page = (PreferenceFragment) mActivity.getFragmentManager().findFragmentById(android.R.id.content);
        EditTextPreference port = (EditTextPreference) page.findPreference("pref_ca_port");
        ListView list = page.getView().findViewById(android.R.id.list);
        // The preference's row is found by identity in the fragment's list and clicked, which
        // opens its edit dialog.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == port) list.performItemClick(null, i, i);
        }
        Button ok = ((AlertDialog) port.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        // The range check runs while the text changes, before OK is pressed, so the button state
        // is read right after each entry.
        port.getEditText().setText("0");
        assertFalse(ok.isEnabled());
        port.getEditText().setText("70000");
        assertFalse(ok.isEnabled());
        port.getEditText().setText("8080");
        assertTrue(ok.isEnabled());
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The value must be stored as an int; a string under this key would make getInt throw
        // ClassCastException.
        assertEquals(8080, mPrefs.getInt("pref_ca_port", 0));
    }

    @Test
    public void exportedQrCodeReadsBackIntoTheSameSettings() throws Exception {
        // the backup host was never set
        mPrefs.edit().putInt("pref_ca_port", 4321).putString("pref_ca_connection_key", "k-42")
                .putBoolean("pref_ca_connection_caller_mode", true).remove("pref_ca_hostname_backup").commit();
        // The export menu item fills a pager with pages, each titled with a settings group's
        // header.
        shadowOf(mActivity).clickMenuItem(R.id.action_export_settings);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup pager = mActivity.findViewById(R.id.pager_export_settings);
        View page = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView title = pager.getChildAt(i).findViewById(R.id.text_settings);
            // If no page carries the connection title, page stays null and the bitmap lookup
            // fails.
            if (title.getText().toString().equals(mActivity.getString(R.string.pref_header_connection))) page = pager.getChildAt(i);
        }
        // The rendered QR bitmap's ARGB pixels are copied out for ZXing's luminance source.
        Bitmap qr = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.image_settings)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();

        // The matcher's groups are used as: 1 a number passed as fromJSON's first argument, 2 the
        // settings group, 3 the JSON object.
        Matcher m = SettingsHelper.ZHGSFormatMatcher(text);
        assertTrue(text, m.matches());
        assertEquals(String.valueOf(SettingsHelper.GROUP_CONNECTION), m.group(2));
        // Different values are written first, so the checks below show the import restored the
        // exported ones rather than leaving them.
        mPrefs.edit().putInt("pref_ca_port", 1).putString("pref_ca_connection_key", "other")
                .putBoolean("pref_ca_connection_caller_mode", false).commit();
        SettingsHelper.fromJSON(Integer.parseInt(m.group(1)), new JSONObject(m.group(3)), mPrefs, Integer.parseInt(m.group(2)));
        assertEquals(4321, mPrefs.getInt("pref_ca_port", 0));
        assertEquals("k-42", mPrefs.getString("pref_ca_connection_key", null));
        assertTrue(mPrefs.getBoolean("pref_ca_connection_caller_mode", false));
        // The backup host was absent at export, and the import must not create it.
        assertFalse(mPrefs.contains("pref_ca_hostname_backup"));
    }

    @Test
    public void homeChooserOpensFromANonActivityContext() {
        GuardianApplication app = (GuardianApplication) mActivity.getApplication();
        // Neither null nor the application is an activity; each call must still start an
        // ACTION_CHOOSER intent, read back from the application's shadow.
        app.showHomeChooser(null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
        app.showHomeChooser(app);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
    }
}
