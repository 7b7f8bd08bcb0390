/*
 * A linear layout that draws all its children through one color filter, such as a PorterDuff tint,
 * by rendering them into an offscreen layer whose paint carries the filter.
 */
package it.renvalor.stadio.guardianlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ColorFilterLinearLayout extends LinearLayout {
  private final Paint mPaint = new Paint();
  
  public ColorFilterLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
  /**
   * Stores the filter on the shared paint, which dispatchDraw reads on each draw; passing null
   * drops the filter.
   */
  public void setColorFilter(ColorFilter colorFilter) {
    this.mPaint.setColorFilter(colorFilter);
  }
  
  public void setColorFilter(int color, PorterDuff.Mode mode) {
    setColorFilter(new PorterDuffColorFilter(color, mode));
  }
  
  @Override
  protected void dispatchDraw(Canvas canvas) {
    // The layer is composited with mPaint on restore, which is when the filter takes effect.
    canvas.saveLayer(null, this.mPaint, Canvas.ALL_SAVE_FLAG);
    super.dispatchDraw(canvas);
    canvas.restore();
  }
}
