/*
 * Checks that DialogHelper accepts styled text from Html.fromHtml for both its message and
 * progress dialogs, and that each shows the text with the markup removed. The main looper is idled
 * after each call so the dialog is shown before ShadowDialog.getLatestDialog reads it.
 */
package it.renvalor.stadio.ghs.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.Html;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {

    /** A styled text (not a String) shows as a message and as a progress text. */
    @Test
    public void styledTextsAreShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogHelper helper = new DialogHelper(activity);

        helper.showMessage(Html.fromHtml("<b>Gate</b> closed", Html.FROM_HTML_MODE_LEGACY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Gate closed", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        helper.showProgress(Html.fromHtml("<i>Loading</i>", Html.FROM_HTML_MODE_LEGACY));
        shadowOf(Looper.getMainLooper()).idle();
        // The progress text is read through the ProgressDialog shadow, not through a view lookup.
        assertEquals("Loading", shadowOf((android.app.ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }
}
