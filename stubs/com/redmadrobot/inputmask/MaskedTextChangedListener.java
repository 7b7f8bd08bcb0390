// Stand-in for com.redmadrobot.inputmask.MaskedTextChangedListener (redmadrobot input-mask
// library); no registry here serves it. A small working replacement for masks such as
// "[____]-[____]": inside brackets each "_" takes one letter or digit, everything else is a fixed
// character. Typed text is rewritten to the mask (characters that fit no place are dropped, the
// caret goes to the end) and the value listener gets whether every place is filled and the
// extracted value, the letters and digits alone. With autocomplete, fixed characters that follow
// the typed ones are added at once, except while deleting.
package com.redmadrobot.inputmask;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

public class MaskedTextChangedListener implements TextWatcher, View.OnFocusChangeListener {
    public interface ValueListener {
        void onTextChanged(boolean maskFilled, String extractedValue);
    }

    /** The mask as a sequence of places: '\0' for a letter-or-digit place, else a fixed character. */
    private final String mPlaces;
    private int mSlotCount;
    private final boolean mAutocomplete;
    private final EditText mField;
    private final TextWatcher mListener;
    private final ValueListener mValueListener;
    private boolean mDeleting;
    private boolean mFormatting;

    public MaskedTextChangedListener(String format, boolean autocomplete, EditText field,
                                     TextWatcher listener, ValueListener valueListener) {
        StringBuilder places = new StringBuilder();
        boolean inBrackets = false;
        for (char c : format.toCharArray()) {
            if (c == '[') inBrackets = true;
            else if (c == ']') inBrackets = false;
            else if (inBrackets && c == '_') {
                places.append('\0');
                mSlotCount++;
            } else places.append(c);
        }
        mPlaces = places.toString();
        mAutocomplete = autocomplete;
        mField = field;
        mListener = listener;
        mValueListener = valueListener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (mListener != null && !mFormatting) mListener.beforeTextChanged(s, start, count, after);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mFormatting) return;
        mDeleting = before > 0 && count == 0;
        if (mListener != null) mListener.onTextChanged(s, start, before, count);
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mFormatting) return;
        format(s, mAutocomplete && !mDeleting);
        if (mListener != null) mListener.afterTextChanged(s);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus && mAutocomplete) format(mField.getText(), true);
    }

    private void format(Editable s, boolean autocomplete) {
        String text = s.toString();
        StringBuilder formatted = new StringBuilder();
        StringBuilder value = new StringBuilder();
        int i = 0;
        for (char place : mPlaces.toCharArray()) {
            if (place != '\0') {
                if (i >= text.length() && !autocomplete) break;
                formatted.append(place);
                if (i < text.length() && text.charAt(i) == place) i++;
            } else {
                while (i < text.length() && !Character.isLetterOrDigit(text.charAt(i))) i++;
                if (i >= text.length()) break;
                formatted.append(text.charAt(i));
                value.append(text.charAt(i++));
            }
        }
        if (!formatted.toString().equals(text)) {
            mFormatting = true;
            s.replace(0, s.length(), formatted);
            mFormatting = false;
        }
        Selection.setSelection(s, s.length());
        if (mValueListener != null) {
            mValueListener.onTextChanged(value.length() == mSlotCount, value.toString());
        }
    }
}
