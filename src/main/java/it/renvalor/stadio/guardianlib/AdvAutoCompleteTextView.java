/*
 * An autocomplete text field that reports a released Back key as an IME_ACTION_PREVIOUS editor
 * action before the input method sees the key. It also offers hideKeyboard, which drops focus and
 * then closes the soft keyboard after a delay. Because the key is still passed to the superclass,
 * the usual Back handling runs as well.
 */
package it.renvalor.stadio.guardianlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class AdvAutoCompleteTextView extends AppCompatAutoCompleteTextView {
  public AdvAutoCompleteTextView(Context context) {
    super(context);
  }
  
  public AdvAutoCompleteTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
  public AdvAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }
  
  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    Utility.debug(AdvAutoCompleteTextView.class, "is back %s (act %s, rep %s)", keyCode == KeyEvent.KEYCODE_BACK, event.getAction(), event.getRepeatCount());
    // Back key released while the keyboard is shown
    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
      onEditorAction(EditorInfo.IME_ACTION_PREVIOUS); 
    return super.onKeyPreIme(keyCode, event);
  }
  
  public void hideKeyboard() {
    clearFocus();
    // Focus is cleared at once, but the hide runs 200 ms later on the view's queue; if the service
    // lookup returns null, nothing is hidden.
    postDelayed(new Runnable() {
          @Override
          public void run() {
            InputMethodManager inputMethodManager = (InputMethodManager)AdvAutoCompleteTextView.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null)
              inputMethodManager.hideSoftInputFromWindow(AdvAutoCompleteTextView.this.getWindowToken(), 0); 
          }
        },  200L);
  }
}
