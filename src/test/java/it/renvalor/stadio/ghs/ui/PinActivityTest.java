/*
 * Checks that the virtual reader settings open only after the PIN screen returns RESULT_OK. The
 * settings screen starts the PIN screen for a result with request code 1005. Three wrong entries
 * close the PIN screen with RESULT_CANCELED, and the settings stay on the header list. The right
 * digits close it with RESULT_OK, and the page holding pref_vm_enabled is shown. Results are
 * handed back through receiveResult, then pending fragment transactions run before the shown
 * fragment is inspected.
 */
package it.renvalor.stadio.ghs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import it.renvalor.stadio.ghs.R;

@RunWith(RobolectricTestRunner.class)
public class PinActivityTest {

    /**
     * Index i holds the id of digit i's button, so a digit character maps to its key by
     * subtracting '0'.
     */
    private static final int[] KEYS = {R.id.button_pin_0, R.id.button_pin_1, R.id.button_pin_2, R.id.button_pin_3,
            R.id.button_pin_4, R.id.button_pin_5, R.id.button_pin_6, R.id.button_pin_7, R.id.button_pin_8, R.id.button_pin_9};

    private static void type(PinActivity pin, String digits) {
        for (char c : digits.toCharArray()) pin.findViewById(KEYS[c - '0']).performClick();
    }

    @Test
    public void virtualReaderSettingsOpenOnlyBehindTheRightPin() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.btn_virtual_reader_settings).performClick();
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(1005, request.requestCode);
        Intent intent = request.intent;

        PinActivity wrong = Robolectric.buildActivity(PinActivity.class, intent).setup().get();
        for (int attempt = 1; attempt <= 3; attempt++) {
            type(wrong, "321");
            // The screen must stay open after the first and second wrong entries and finish after
            // the third.
            assertEquals(attempt == 3, wrong.isFinishing());
            // Advances the main looper clock by 500 ms so work the screen delays after an attempt
            // has run before the next one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(wrong).getResultCode());
        shadowOf(settings).receiveResult(intent, Activity.RESULT_CANCELED, null);
        settings.getFragmentManager().executePendingTransactions();
        // A cancelled PIN leaves the settings on the header list.
        assertTrue(settings.getFragmentManager().findFragmentById(android.R.id.content) instanceof SettingsActivity.HeaderFragment);

        PinActivity right = Robolectric.buildActivity(PinActivity.class, intent).setup().get();
        // Typing 123 is enough for the screen to finish with RESULT_OK at once.
        type(right, "123");
        assertTrue(right.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(right).getResultCode());
        shadowOf(settings).receiveResult(intent, Activity.RESULT_OK, null);
        settings.getFragmentManager().executePendingTransactions();
        PreferenceFragment page = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // The virtual reader page is recognised by its pref_vm_enabled preference.
        assertNotNull(page.findPreference("pref_vm_enabled"));
    }
}
