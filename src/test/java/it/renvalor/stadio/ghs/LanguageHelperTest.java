/*
 * Checks that the language preference decides the PIN screen's text: pinMessage stores the choice,
 * then builds PinActivity and reads its message, so the language is applied when the activity is
 * created.
 */
package it.renvalor.stadio.ghs;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.renvalor.stadio.ghs.ui.PinActivity;

@RunWith(RobolectricTestRunner.class)
public class LanguageHelperTest {

    /** The PIN screen's message, after the language in pref_setup_language (and its custom code). */
    private static String pinMessage(String language, String custom) {
        // commit() rather than apply(), so both values are written before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_setup_language", language).putString("pref_setup_language_custom", custom).commit();
        PinActivity pin = Robolectric.buildActivity(PinActivity.class).setup().get();
        return ((TextView) pin.findViewById(R.id.text_pin_message)).getText().toString();
    }

    @Test
    public void choosingItalianShowsItalian() {
        // With a named language, the custom code (here English) plays no part.
        assertEquals("Inserisci il PIN per continuare", pinMessage("it", "en"));
    }

    @Test
    public void customCodeAndSystemLanguage() {
        // "custom" takes its language from pref_setup_language_custom.
        assertEquals("Inserisci il PIN per continuare", pinMessage("custom", "it"));
        // back to the system's language (English here)
        assertEquals("Enter the PIN to continue", pinMessage("system", "it"));
    }
}
