/*
 * Adds a switch that blocks swipe paging, and a lock that moves to a page, blocks swipes and
 * remembers the page that unlock returns to.
 */
package it.renvalor.stadio.guardianlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ViewPagerEx extends ViewPager {

    private boolean mScrollEnabled = true;
    private int mItemBeforeLock;

    public ViewPagerEx(Context context) {
        super(context);
    }

    public ViewPagerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollEnabled(boolean value) {
        mScrollEnabled = value;
    }

    public boolean isScrollEnabled() {
        return mScrollEnabled;
    }

    public void lock(int item) {
        int current = getCurrentItem();
        // Locking again on the current item while locked keeps the position saved by the earlier
        // lock, so unlock() still returns there.
        if (current != item || mScrollEnabled) {
            mItemBeforeLock = current;
        }
        // setCurrentItem is not checked against mScrollEnabled, because only touch handling is, so
        // lock and unlock can move the page from code while swipes are blocked.
        setCurrentItem(item);
        setScrollEnabled(false);
    }

    public void unlock(int item) {
        setScrollEnabled(true);
        setCurrentItem(item);
    }

    public void unlock() {
        unlock(mItemBeforeLock);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false while disabled lets child views keep getting touches, and onTouchEvent
        // refusing them stops swipes.
        return mScrollEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mScrollEnabled && super.onTouchEvent(event);
    }

}
