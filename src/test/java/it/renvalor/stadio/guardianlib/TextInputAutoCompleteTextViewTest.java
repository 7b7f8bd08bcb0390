/*
 * Checks that a TextInputAutoCompleteTextView placed in a TextInputLayout hands the layout's hint
 * to the input method. The hint travels through the EditorInfo that onCreateInputConnection fills.
 */
package it.renvalor.stadio.guardianlib;

import static org.junit.Assert.assertEquals;

import android.view.ContextThemeWrapper;
import android.view.inputmethod.EditorInfo;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.renvalor.stadio.ghs.R;

@RunWith(RobolectricTestRunner.class)
public class TextInputAutoCompleteTextViewTest {

    @Test
    public void theInputMethodGetsTheHintOfTheTextInputLayout() {
        // TextInputLayout checks its context's theme, so the views are built on a context wrapped
        // in AppTheme rather than on the bare application.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        TextInputLayout layout = new TextInputLayout(context);
        layout.setHint("Owner");
        TextInputAutoCompleteTextView view = new TextInputAutoCompleteTextView(context);
        layout.addView(view);
        EditorInfo info = new EditorInfo();
        view.onCreateInputConnection(info);
        assertEquals("Owner", String.valueOf(info.hintText));
    }
}
