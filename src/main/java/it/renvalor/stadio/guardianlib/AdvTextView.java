/*
 * A text view whose setText overload takes a string resource id with format arguments and shows
 * the formatted text.
 */
package it.renvalor.stadio.guardianlib;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class AdvTextView extends AppCompatTextView {
  public AdvTextView(Context context) {
    super(context);
  }
  
  public AdvTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
  public AdvTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }
  
  /**
   * A call with only an id still resolves to the plain TextView setText(int), since Java prefers
   * non-varargs overloads.
   */
  public void setText(int resId, Object... formatArgs) {
    setText(getContext().getString(resId, formatArgs));
  }
}
