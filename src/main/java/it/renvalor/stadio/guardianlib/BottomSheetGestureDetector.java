/*
 * Wires a bottom sheet to fling gestures and, when asked, to the activity's back dispatcher.
 * create builds the listener, which sets the sheet's initial state, and keeps the sheet and the
 * optional back callback on the detector so hide() can act outside gestures. The back callback is
 * enabled only after an up fling collapses the sheet. It is disabled again whenever the sheet is
 * hidden by Back, a down fling or hide().
 */
package it.renvalor.stadio.guardianlib;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * Gesture detector that drives a BottomSheetBehavior: an up fling collapses it and a down fling
 * hides it. Back can optionally hide it too.
 */
public class BottomSheetGestureDetector extends GestureDetector {
  private BottomSheetBehavior mBottomSheet;
  
  private OnBackPressedCallback mOnBackPressedCallback;
  
  private BottomSheetGestureDetector(Context context, GestureDetector.OnGestureListener listener) {
    super(context, listener);
  }
  
  public static BottomSheetGestureDetector create(ComponentActivity activity, final BottomSheetBehavior bottomSheet, int initialState, boolean handleBack) {
    OnBackPressedCallback onBackPressedCallback;
    if (handleBack) {
      // Starts disabled so Back is not consumed until an up fling opens the sheet; when it runs it
      // hides the sheet and disables itself, so the next Back reaches other handlers.
      onBackPressedCallback = new OnBackPressedCallback(false) {
          @Override
          public void handleOnBackPressed() {
            bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
            setEnabled(false);
          }
        };
      activity.getOnBackPressedDispatcher().addCallback(activity, onBackPressedCallback);
      final OnBackPressedCallback registeredCallback = onBackPressedCallback;
      // Also drops the callback from the dispatcher on ON_DESTROY.
      activity.getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
              if (event == Lifecycle.Event.ON_DESTROY)
                registeredCallback.remove(); 
            }
          });
    } else {
      onBackPressedCallback = null;
    } 
    BottomSheetBehaviorOnGestureListener gestureListener = new BottomSheetBehaviorOnGestureListener(bottomSheet, initialState, onBackPressedCallback);
    BottomSheetGestureDetector bottomSheetGestureDetector = new BottomSheetGestureDetector(activity, gestureListener);
    bottomSheetGestureDetector.mBottomSheet = bottomSheet;
    bottomSheetGestureDetector.mOnBackPressedCallback = onBackPressedCallback;
    return bottomSheetGestureDetector;
  }
  
  public void hide() {
    this.mBottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
    if (this.mOnBackPressedCallback != null)
      this.mOnBackPressedCallback.setEnabled(false); 
  }
  
  private static final class BottomSheetBehaviorOnGestureListener extends GestureDetector.SimpleOnGestureListener {
    private BottomSheetBehavior mBottomSheet;
    
    private OnBackPressedCallback mOnBackPressedCallback;
    
    BottomSheetBehaviorOnGestureListener(BottomSheetBehavior bottomSheet, int initialState, OnBackPressedCallback onBackPressedCallback) {
      this.mBottomSheet = bottomSheet;
      // Setting the state here means create() applies initialState immediately.
      bottomSheet.setState(initialState);
      this.mOnBackPressedCallback = onBackPressedCallback;
    }
    
    @Override
    public boolean onDown(MotionEvent event) {
      // The result of onDown is what the detector's onTouchEvent returns for the down event, so
      // returning true lets a caller that forwards this value keep receiving the gesture.
      return true;
    }
    
    @Override
    public boolean onFling(MotionEvent startEvent, MotionEvent endEvent, float velocityX, float velocityY) {
      // UNKNOWN falls to default and is not consumed. LEFT and RIGHT are consumed with no change.
      // DOWN hides the sheet unless it is already hidden. UP leaves the switch to collapse the
      // sheet and enable Back.
      switch (getDirection(startEvent.getX(), startEvent.getY(), endEvent.getX(), endEvent.getY())) {
        default:
          return false;
        case LEFT:
        case RIGHT:
          return true;
        case DOWN:
          if (this.mBottomSheet.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            this.mBottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
            if (this.mOnBackPressedCallback != null)
              this.mOnBackPressedCallback.setEnabled(false); 
          } 
          return true;
        case UP:
          break;
      } 
      this.mBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
      if (this.mOnBackPressedCallback != null)
        this.mOnBackPressedCallback.setEnabled(true); 
      return true;
    }
    
    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
      if (this.mBottomSheet.getState() != BottomSheetBehavior.STATE_HIDDEN)
        Utility.debug(getClass(), "onSingleTapConfirmed %s,%s", event.getX(), event.getY()); 
      return super.onSingleTapConfirmed(event);
    }
    
    /**
     * Gives the angle in degrees from start to end: a drag from (100,500) to (110,200) gives about
     * 88, which is UP, and one from (100,200) to (100,500) gives -90, which is DOWN. 135 counts as
     * UP and -135 as DOWN, while exactly -45 falls in no range and gives UNKNOWN.
     */
    private Direction getDirection(float x1, float y1, float x2, float y2) {
      // screen y grows downwards, so it is inverted to get the usual angle
      double angle = Math.toDegrees(Math.atan2((y1 - y2), (x2 - x1)));
      if (angle > 45.0D && angle <= 135.0D)
        return Direction.UP; 
      if ((angle >= 135.0D && angle <= 180.0D) || (angle < -135.0D && angle > -180.0D))
        return Direction.LEFT; 
      if (angle < -45.0D && angle >= -135.0D)
        return Direction.DOWN; 
      if (angle > -45.0D && angle <= 45.0D)
        return Direction.RIGHT; 
      return Direction.UNKNOWN;
    }
    
    enum Direction {
      UNKNOWN, UP, DOWN, LEFT, RIGHT;
    }
  }
}
