// Stand-in for com.ebanx.swipebtn.SwipeButton (ebanx swipe-button library); no registry here serves
// it. A small working widget: a track with a thumb at its start; dragging the thumb to the end of
// the track (at least 80% of the way) or flinging it to the right makes the button active and fires
// the active listener. Once active it ignores touches until toggleState() turns it back. Its label
// is the layout's android:text.
package com.ebanx.swipebtn;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SwipeButton extends FrameLayout {
    public interface OnActiveListener {
        void onActive();
    }

    private static final int COLOR_TRACK = Color.rgb(0x9E, 0x9E, 0x9E);
    private static final int COLOR_TRACK_ACTIVE = Color.rgb(0x38, 0x8E, 0x3C);
    private static final int COLOR_THUMB = Color.rgb(0x19, 0x76, 0xD2);

    private final View mThumb;
    private final GestureDetector mFlingDetector;
    private OnActiveListener mOnActiveListener;
    private boolean mActive;
    private float mDownX;

    public SwipeButton(Context context) {
        this(context, null);
    }

    public SwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        int size = Math.round(48 * getResources().getDisplayMetrics().density);
        setMinimumHeight(size);

        // The label is read from android:text, whereas the ebanx library takes its label from its
        // own inner_text attribute.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        TextView label = new TextView(context);
        label.setText(a.getText(0));
        a.recycle();
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.WHITE);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mThumb = new View(context);
        mThumb.setBackgroundColor(COLOR_THUMB);
        addView(mThumb, new LayoutParams(size, LayoutParams.MATCH_PARENT, Gravity.START));

        mFlingDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (velocityX > Math.abs(velocityY) && !mActive) setActive(true);
                return true;
            }
        });
        setActive(false);
    }

    public void setOnActiveListener(OnActiveListener listener) {
        mOnActiveListener = listener;
    }

    public boolean isActive() {
        return mActive;
    }

    public void toggleState() {
        setActive(!mActive);
    }

    private float track() {
        return Math.max(1, getWidth() - mThumb.getWidth());
    }

    private void setActive(boolean active) {
        mActive = active;
        mThumb.setTranslationX(active ? track() : 0);
        setBackgroundColor(active ? COLOR_TRACK_ACTIVE : COLOR_TRACK);
        if (active && mOnActiveListener != null) mOnActiveListener.onActive();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mActive || !isEnabled()) return false;
        if (mFlingDetector.onTouchEvent(event) && mActive) return true;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                mThumb.setTranslationX(Math.min(track(), Math.max(0, event.getX() - mDownX)));
                return true;
            case MotionEvent.ACTION_UP:
                if (event.getX() - mDownX >= 0.8f * track()) setActive(true);
                else mThumb.setTranslationX(0);
                return true;
            case MotionEvent.ACTION_CANCEL:
                mThumb.setTranslationX(0);
                return true;
        }
        return true;
    }
}
