/*
 * An edit text that, like the autocomplete field, turns a released Back key into an
 * IME_ACTION_PREVIOUS editor action and then passes the key on to the superclass. It adds delayed
 * showKeyboard and hideKeyboard calls and a setText that formats a string resource.
 */
package it.renvalor.stadio.guardianlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

public class AdvEditText extends AppCompatEditText {
  public AdvEditText(Context context) {
    super(context);
  }

  public AdvEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AdvEditText(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * Formats the string resource with the given arguments through Context.getString and sets the
   * result, so a resource %1$d items with 3 gives 3 items.
   */
  public void setText(int resId, Object... formatArgs) {
    setText(getContext().getString(resId, formatArgs));
  }

  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    // Back key released while the keyboard is shown
    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
      onEditorAction(EditorInfo.IME_ACTION_PREVIOUS);
    return super.onKeyPreIme(keyCode, event);
  }

  public void showKeyboard() {
    // Asks the input method to show the keyboard for this view 200 ms later; focus is not
    // requested here.
    postDelayed(new Runnable() {
        @Override
        public void run() {
          InputMethodManager inputMethodManager = (InputMethodManager)AdvEditText.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
          if (inputMethodManager != null)
            inputMethodManager.showSoftInput(AdvEditText.this, 0);
        }
      }, 200L);
  }

  public void hideKeyboard() {
    clearFocus();
    // Focus is cleared at once and the keyboard is hidden for this window 200 ms later, skipped if
    // the service lookup is null.
    postDelayed(new Runnable() {
        @Override
        public void run() {
          InputMethodManager inputMethodManager = (InputMethodManager)AdvEditText.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
          if (inputMethodManager != null)
            inputMethodManager.hideSoftInputFromWindow(AdvEditText.this.getWindowToken(), 0);
        }
      }, 200L);
  }
}
