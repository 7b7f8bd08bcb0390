package it.renvalor.stadio.guardianlib;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.List;

/**
 * Hides an anchored ViewGroup when a bottom sheet rises over it, like the FloatingActionButton
 * behavior.
 */
public class ViewGroupCoordinatorLayoutBehavior extends CoordinatorLayout.Behavior<ViewGroup> {

    private static final boolean AUTO_HIDE_DEFAULT = true;
    private boolean mAutoHideEnabled = AUTO_HIDE_DEFAULT;
    private Rect mShadowPadding = new Rect();

    public ViewGroupCoordinatorLayoutBehavior() {
    }

    public ViewGroupCoordinatorLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onAttachedToLayoutParams(@NonNull CoordinatorLayout.LayoutParams layoutParams) {
        // Makes the view dodge bottom insets such as snackbars by default. An explicitly set
        // dodgeInsetEdges is kept.
        if (layoutParams.dodgeInsetEdges == Gravity.NO_GRAVITY) {
            layoutParams.dodgeInsetEdges = Gravity.BOTTOM;
        }
    }

    @Override
    public boolean onDependentViewChanged(@NonNull CoordinatorLayout parent, @NonNull ViewGroup fab, @NonNull View dependency) {
        if (isBottomSheet(dependency)) {
            updateFabVisibilityForBottomSheet(dependency, fab);
        }
        // Returning false tells CoordinatorLayout that this behavior has not moved the view.
        return false;
    }

    private static boolean isBottomSheet(@NonNull View view) {
        final ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof CoordinatorLayout.LayoutParams) {
            return ((CoordinatorLayout.LayoutParams) lp).getBehavior() instanceof BottomSheetBehavior;
        }
        return false;
    }

    private boolean shouldUpdateVisibility(@NonNull View dependency, @NonNull ViewGroup viewGroup) {
        // Assumes the view is a direct child of CoordinatorLayout, since the cast would fail
        // otherwise.
        final CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) viewGroup.getLayoutParams();
        if (!mAutoHideEnabled) {
            return false;
        }
        // Only a bottom sheet that this view is anchored to controls its visibility.
        return lp.getAnchorId() == dependency.getId();
    }

    private boolean updateFabVisibilityForBottomSheet(@NonNull View bottomSheet, @NonNull ViewGroup fab) {
        if (!shouldUpdateVisibility(bottomSheet, fab)) {
            return false;
        }
        final CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();

        // Hides when the sheet top passes the view's half height plus top margin. E.g. height 56
        // and margin 16 give a threshold of 44, so a sheet top at 40 hides it. INVISIBLE keeps the
        // layout space.
        if (bottomSheet.getTop() < (fab.getHeight() / 2 + lp.topMargin)) {
            fab.setVisibility(View.INVISIBLE);
        } else {
            fab.setVisibility(View.VISIBLE);
        }
        return true;
    }

    @Override
    public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull ViewGroup child, int layoutDirection) {
        // First, let's make sure that the visibility of the FAB is consistent
        final List<View> dependencies = parent.getDependencies(child);
        for (int i = 0, count = dependencies.size(); i < count; i++) {
            final View dependency = dependencies.get(i);
            // Stops at the first anchored bottom sheet that set the visibility.
            if (isBottomSheet(dependency) && updateFabVisibilityForBottomSheet(dependency, child)) {
                break;
            }
        }
        // Now let's delegate to the parent which will position the fab
        parent.onLayoutChild(child, layoutDirection);
        // Now let's adjust the FAB position by taking into consideration the shadow
        offsetIfNeeded(parent, child);
        // The child has been laid out here, so the default layout is skipped
        return true;
    }

    /**
     * Offsets our layout position by the shadow padding if we're on one of
     * our parent's edges.
     */
    private void offsetIfNeeded(CoordinatorLayout parent, ViewGroup fab) {
        final Rect padding = mShadowPadding;
        if (padding != null && padding.centerX() > 0 && padding.centerY() > 0) {
            final CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();

            int offsetTB = 0, offsetLR = 0;

            if (fab.getRight() >= parent.getWidth() - lp.rightMargin) {
                // If we're on the right edge, shift the FAB by the right padding
                offsetLR = padding.right;
            } else if (fab.getLeft() <= lp.leftMargin) {
                // If we're on the left edge, shift the FAB back by the left padding
                offsetLR = -padding.left;
            }
            if (fab.getBottom() >= parent.getHeight() - lp.bottomMargin) {
                // If we're on the bottom edge, shift the FAB by the bottom padding
                offsetTB = padding.bottom;
            } else if (fab.getTop() <= lp.topMargin) {
                // If we're on the top edge, shift the FAB back by the top padding
                offsetTB = -padding.top;
            }

            if (offsetTB != 0) {
                ViewCompat.offsetTopAndBottom(fab, offsetTB);
            }
            if (offsetLR != 0) {
                ViewCompat.offsetLeftAndRight(fab, offsetLR);
            }
        }
    }

}
