/*
 * Grid whose children are selected by tapping them or by tag, with the selected child's row and
 * column weight animated from 1 to 2 and the previous selection animated back. One WeightAnimator
 * per child is kept, keyed by the child's hashCode, and is created when the view is added and
 * cancelled when it is removed. Taps are detected in onInterceptTouchEvent on ACTION_UP without
 * consuming the event, so children still get their own touch handling.
 */
package it.renvalor.stadio.ghs.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import androidx.gridlayout.widget.GridLayout;

public class GridLayoutEx extends GridLayout {
   private               OnChildClickListener mOnChildClickListener;
   private               SparseArray<WeightAnimator> mWeightAnimators;
   private               View                 mSelectedChild;

   public GridLayoutEx(Context context) {
      this(context, null);
   }

   public GridLayoutEx(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public GridLayoutEx(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);

      mWeightAnimators = new SparseArray<>();
   }

   @Override
   public void onViewAdded(View child) {
      super.onViewAdded(child);

      // The key is the view's hashCode; performSelect looks the animator up by the same key.
      mWeightAnimators.put(child.hashCode(), new WeightAnimator(child));
   }

   @Override
   public void onViewRemoved(View child) {
      super.onViewRemoved(child);

      // A running animation would go on setting the weight of the detached child.
      WeightAnimator animator = mWeightAnimators.get(child.hashCode());
      if(animator != null) {
         animator.mAnimator.cancel();
      }
      mWeightAnimators.remove(child.hashCode());

      if(mSelectedChild == child) {
         mSelectedChild = null;
      }
   }

   @Override
   public boolean onInterceptTouchEvent(MotionEvent event) {
      int       action = event.getAction();
      Rect      childRect = new Rect();

      // Only the release position is tested, and the first child whose hit rectangle contains it
      // is selected.
      if(action == MotionEvent.ACTION_UP) {
         for(int i = 0; i < getChildCount(); ++i) {
            View v = getChildAt(i);
            v.getHitRect(childRect);

            if(childRect.contains((int) event.getX(), (int) event.getY())) {
               performSelect(v, false);
               break;
            }
         }
      }

      // The hit test only observes, so interception follows GridLayout's default.
      return super.onInterceptTouchEvent(event);
   }

   public void setOnChildClickListener(OnChildClickListener listener) {
      mOnChildClickListener = listener;
   }

   public OnChildClickListener getOnChildClickListener() {
      return mOnChildClickListener;
   }

   public void selectByTag(Object tag) {
      // Programmatic selection never calls the listener; a tag no child carries yields null and
      // clears the current selection.
      performSelect(findViewWithTag(tag), true);
   }

   private void performSelect(View selection, boolean force) {
      // A newly selected child animates up from the animator's current state, while the old one
      // reverses back towards weight 1.
      if(mSelectedChild != selection) {
         if(mSelectedChild != null) {
            mSelectedChild.setSelected(false);
            mWeightAnimators.get(mSelectedChild.hashCode()).mAnimator.reverse();
         }

         mSelectedChild = selection;

         if(mSelectedChild != null) {
            mSelectedChild.setSelected(true);
            mWeightAnimators.get(mSelectedChild.hashCode()).mAnimator.start();

            if(!force && mOnChildClickListener != null) {
               mOnChildClickListener.onChildClick(this, selection);
            }
         }
      } else if(mSelectedChild != null) {
         if(!force && mOnChildClickListener != null) {
            mOnChildClickListener.onChildClick(this, selection);
         }
      }
   }

   public interface OnChildClickListener {
      void onChildClick(GridLayoutEx parent, View selection);
   }

   private static class WeightAnimator {
      View           mView;
      ObjectAnimator    mAnimator;

      WeightAnimator(View view) {
         mView = view;
         // ObjectAnimator drives the "weight" property through the public setWeight method by
         // name, so that method's name and signature must stay as they are.
         mAnimator = ObjectAnimator.ofFloat(this, "weight", new float[] { 1.0f, 2.0f }).setDuration(250L);
      }

      /**
       * Sets the same weight on both the row and column spec, then asks the parent grid to lay out
       * again so the new weight takes effect.
       */
      public void setWeight(float weight) {
         GridLayout.LayoutParams  params = (LayoutParams) mView.getLayoutParams();
         params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, weight);
         params.rowSpec    = GridLayout.spec(GridLayout.UNDEFINED, weight);
         mView.getParent().requestLayout();
      }
   }
}
