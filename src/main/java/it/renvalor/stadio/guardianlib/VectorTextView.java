/*
 * Extends a text view with an optional border, drawn as four lines under the text, and with
 * compound drawables set from resource ids through VectorViewHelper, which loads them with
 * AppCompatResources below API 21. Construction reads the border width and color and a default
 * drawable side from attributes, then passes the attributes to the helper. The int-resource
 * drawable setters go through the helper, which on API 21 and up calls back into the methods
 * ending in 21, and those go straight to the superclass. The border setters rebuild the paint that
 * onDraw checks on each draw.
 */
package it.renvalor.stadio.guardianlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.annotation.IntDef;
import androidx.appcompat.widget.AppCompatTextView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An extension of {@link AppCompatTextView} that provides an optional border.
 */
public class VectorTextView extends AppCompatTextView implements VectorViewHelper.IVectorCompliant {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ DrawableSide.UNKNOWN, DrawableSide.LEFT, DrawableSide.TOP, DrawableSide.RIGHT, DrawableSide.BOTTOM })
    public @interface DrawableSide {
        int UNKNOWN = -1;
        int LEFT = 0;
        int TOP = 1;
        int RIGHT = 2;
        int BOTTOM = 3;
    }

    /**
     * Allocated only when a border paint is built, then reused by onDraw as the target of
     * getDrawingRect.
     */
    private Rect mBorderRect;
    private int mBorderColor;
    /**
     * Null whenever the width is not positive or the color is zero, which turns border drawing
     * off.
     */
    private Paint mBorderPaint;
    private int mBorderWidth;
    /**
     * One of the DrawableSide values, UNKNOWN when the attribute is absent; the single-argument
     * drawable setters use it as their side.
     */
    private int mDrawableSide;

    public VectorTextView(Context context) {
        this(context, null);
    }

    public VectorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
        // The helper returns at once when attrs is null, so the one-argument constructor sets no
        // compat drawables or tint.
        VectorViewHelper.setup(this, attrs);
    }

    public VectorTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
        VectorViewHelper.setup(this, attrs);
    }

    private void init(Context ctx, AttributeSet attrs) {
        // Initialize properties
        TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.VectorTextView);
        // The cast truncates the pixel dimension; the default of zero leaves the border off.
        mBorderWidth = (int) a.getDimension(R.styleable.VectorTextView_borderWidth, 0);
        mBorderColor = a.getColor(R.styleable.VectorTextView_borderColor, 0);
        setupBorderPaint();

        mDrawableSide = a.getInt(R.styleable.VectorTextView_drawableCompatSide, DrawableSide.UNKNOWN);

        a.recycle();
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(int left, int top, int right, int bottom) {
        // On API 21 and up the helper calls back into setCompoundDrawablesWithIntrinsicBounds21;
        // below 21 it loads the ids with AppCompatResources and sets the Drawable objects instead.
        VectorViewHelper.setCompoundDrawablesWithIntrinsicBounds(this, left, top, right, bottom);
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds21(int left, int top, int right, int bottom) {
        // This must call super, because calling the overridden int setter here would go back into
        // the helper and loop on API 21 and up.
        super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }

    @DrawableSide
    public int getDrawableSide() {
        return mDrawableSide;
    }

    /**
     * Each branch passes zero for the other three sides, so this sets one side and clears the
     * rest; an unknown side clears all four.
     */
    public void setCompoundDrawableWithIntrinsicBounds(@DrawableSide int side, int res) {
        switch (side) {
            case DrawableSide.LEFT:
                VectorViewHelper.setCompoundDrawablesWithIntrinsicBounds(this, res, 0, 0, 0);
                break;
            case DrawableSide.TOP:
                VectorViewHelper.setCompoundDrawablesWithIntrinsicBounds(this, 0, res, 0, 0);
                break;
            case DrawableSide.RIGHT:
                VectorViewHelper.setCompoundDrawablesWithIntrinsicBounds(this, 0, 0, res, 0);
                break;
            case DrawableSide.BOTTOM:
                VectorViewHelper.setCompoundDrawablesWithIntrinsicBounds(this, 0, 0, 0, res);
                break;
            default:
                VectorViewHelper.setCompoundDrawablesWithIntrinsicBounds(this, 0, 0, 0, 0);
                break;
        }
    }

    public void setCompoundDrawableWithIntrinsicBounds(int res) {
        // When no drawableCompatSide attribute was given, the side is UNKNOWN and this call clears
        // every drawable instead of setting res.
        setCompoundDrawableWithIntrinsicBounds(mDrawableSide, res);
    }

    /**
     * Uses the same side mapping as the helper-routed version, but calls the superclass directly,
     * so no compat loading takes place.
     */
    public void setCompoundDrawableWithIntrinsicBounds21(@DrawableSide int side, int res) {
        switch (side) {
            case DrawableSide.LEFT:
                super.setCompoundDrawablesWithIntrinsicBounds(res, 0, 0, 0);
                break;
            case DrawableSide.TOP:
                super.setCompoundDrawablesWithIntrinsicBounds(0, res, 0, 0);
                break;
            case DrawableSide.RIGHT:
                super.setCompoundDrawablesWithIntrinsicBounds(0, 0, res, 0);
                break;
            case DrawableSide.BOTTOM:
                super.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, res);
                break;
            default:
                super.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                break;
        }
    }

    public void setCompoundDrawableWithIntrinsicBounds21(int res) {
        setCompoundDrawableWithIntrinsicBounds21(mDrawableSide, res);
    }

    public void setBorderWidth(int width) {
        // An unchanged value returns early, so repeated calls neither rebuild the paint nor
        // redraw.
        if (mBorderWidth != width) {
            mBorderWidth = width;
            setupBorderPaint();
            invalidate();
            requestLayout();
        }
    }

    public void setBorderColor(int color) {
        if (mBorderColor != color) {
            mBorderColor = color;
            setupBorderPaint();
            invalidate();
            requestLayout();
        }
    }

    private void setupBorderPaint() {
        // A zero width or a zero color leaves mBorderPaint null, so onDraw skips the border
        // entirely.
        if (mBorderWidth > 0 && mBorderColor != 0) {
            mBorderRect = new Rect();
            mBorderPaint = new Paint();
            mBorderPaint.setStrokeWidth(mBorderWidth);
            mBorderPaint.setColor(mBorderColor);
        } else {
            mBorderPaint = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBorderPaint != null) {
            getDrawingRect(mBorderRect);
            // Insetting by half the stroke keeps each centered stroke inside the view: with width
            // 4 on a drawing rect from 0 to 100, the edges move to 2 and 98, and the strokes cover
            // 0 to 4 and 96 to 100.
            mBorderRect.inset(mBorderWidth/2, mBorderWidth/2);
            // The horizontal lines run from x 0 to right plus the width, 102 in that example,
            // while the vertical lines use the inset left and right.
            canvas.drawLine(0.0f, mBorderRect.top, mBorderRect.right + mBorderWidth, mBorderRect.top, mBorderPaint);
            canvas.drawLine(mBorderRect.left, mBorderRect.top, mBorderRect.left, mBorderRect.bottom, mBorderPaint);
            canvas.drawLine(0.0f, mBorderRect.bottom, mBorderRect.right + mBorderWidth, mBorderRect.bottom, mBorderPaint);
            canvas.drawLine(mBorderRect.right, mBorderRect.top, mBorderRect.right, mBorderRect.bottom, mBorderPaint);
        }
        // Called after the border so the text and the drawables paint on top of it.
        super.onDraw(canvas);
    }

}
