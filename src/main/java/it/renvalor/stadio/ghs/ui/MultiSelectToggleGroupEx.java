package it.renvalor.stadio.ghs.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nex3z.togglebuttongroup.FlowLayout;
import com.nex3z.togglebuttongroup.R;
import com.nex3z.togglebuttongroup.button.OnCheckedChangeListener;
import com.nex3z.togglebuttongroup.button.ToggleButton;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * <p>An extended {@link MultiSelectToggleGroup} class with minimum and maximum
 * selection counts and unique selection on long click.</p>
 */
public class MultiSelectToggleGroupEx extends FlowLayout {

    /**
     * A negative value means no limit. The maximum can come from XML; the minimum only from
     * setMinSelectCount.
     */
    private int mMaxSelectCount = -1;
    private int mMinSelectCount = -1;

    private CheckedStateTracker mCheckedStateTracker;
    private CompoundButtonCheckedStateTracker mCompoundButtonStateTracker;
    protected int mInitialCheckedId = View.NO_ID;
    private _OnLongClickListener mOnLongClickListener;
    private PassThroughHierarchyChangeListener mPassThroughListener;
    private OnCheckedStateChangeListener mOnCheckedStateChangeListener;

    public MultiSelectToggleGroupEx(@NonNull Context context) {
        this(context, null);
    }

    public MultiSelectToggleGroupEx(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // TOGGLE BUTTON GROUP
        TypedArray tbgTypedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ToggleButtonGroup, 0, 0);
        try {
            // Only the first attribute of each styleable is read, and every array is recycled even
            // if reading it throws.
            mInitialCheckedId = tbgTypedArray.getResourceId(R.styleable.ToggleButtonGroup_android_checkedButton, View.NO_ID);
        } finally {
            tbgTypedArray.recycle();
        }

        // MULTY SELECT TOGGLE BUTTON GROUP
        TypedArray mstbgTypedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MultiSelectToggleGroup, 0, 0);
        try {
            mMaxSelectCount = mstbgTypedArray.getInt(R.styleable.MultiSelectToggleGroup_tbgMaxSelect, -1);
        } finally {
            mstbgTypedArray.recycle();
        }

        init();
    }

    private void init() {
        mPassThroughListener = new PassThroughHierarchyChangeListener();
        // The internal listener is registered through super, because the override below only
        // stores the user's listener and never replaces this one.
        super.setOnHierarchyChangeListener(mPassThroughListener);
    }

    @Override
    public void setOnHierarchyChangeListener(OnHierarchyChangeListener listener) {
        // the user listener is delegated to our pass-through listener
        mPassThroughListener.mOnHierarchyChangeListener = listener;
    }

    protected void setCheckedStateForView(int viewId, boolean checked) {
        View checkedView = findViewById(viewId);
        // An id that is missing or not Checkable is silently ignored.
        if (checkedView != null && checkedView instanceof Checkable) {
            ((Checkable) checkedView).setChecked(checked);
        }
    }

    protected void toggleCheckedStateForView(int viewId) {
        View checkedView = findViewById(viewId);
        if (checkedView != null && checkedView instanceof Checkable) {
            ((Checkable) checkedView).toggle();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void setStateTracker(ToggleButton btn) {
        // One tracker instance, created lazily, is shared by all ToggleButton children.
        if (mCheckedStateTracker == null) {
            mCheckedStateTracker = new CheckedStateTracker();
        }
        btn.setOnCheckedChangeListener(mCheckedStateTracker);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void clearStateTracker(ToggleButton btn) {
        btn.setOnCheckedChangeListener(null);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void setStateTracker(CompoundButton btn) {
        if (mCompoundButtonStateTracker == null) {
            mCompoundButtonStateTracker = new CompoundButtonCheckedStateTracker();
        }
        btn.setOnCheckedChangeListener(mCompoundButtonStateTracker);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void clearStateTracker(CompoundButton btn) {
        btn.setOnCheckedChangeListener(null);
    }

    private void setChildOnLongClickListener(View child) {
        if (mOnLongClickListener == null) {
            mOnLongClickListener = new _OnLongClickListener();
        }
        child.setOnLongClickListener(mOnLongClickListener);
    }

    private void clearChildOnLongClickListener(View child) {
        child.setOnLongClickListener(null);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected int generateIdForView(View v) {
        // At or below API 17 the id comes from hashCode; above it, from View.generateViewId.
        return (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) ? v.hashCode() : View.generateViewId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Applied after inflation so the child with this id already exists for findViewById.
        if (mInitialCheckedId != View.NO_ID) {
            setCheckedStateForView(mInitialCheckedId, true);
        }
    }

    protected <T extends View & Checkable> void onChildCheckedChange(T buttonView, boolean isChecked) {
        // Order matters: the min pass re-enables every checkable child, so the max pass comes
        // after it and disables the unchecked ones again when the maximum is reached.
        checkMinSelectCount();
        checkMaxSelectCount();

        notifyCheckedStateChange(buttonView.getId(), isChecked);
    }

    /**
     * <p>Sets the selection to the element with the specified id.</p>
     * <p>
     * The contained {@link View} must be a {@link Checkable}
     *
     * @param id
     * @see #check(int, boolean)
     */
    public void check(int id) {
        setCheckedStateForView(id, true);
    }

    /**
     * <p>Sets the selection to the element with the specified id.</p>
     * <p>
     * The contained {@link View} must be a {@link Checkable}
     *
     * @param id
     * @param shouldCheck
     * @see #check(int)
     */
    public void check(int id, boolean shouldCheck) {
        setCheckedStateForView(id, shouldCheck);
    }

    /**
     * <p>Clears the current selection in the group.</p>
     */
    public void clearCheck() {
        // Only ToggleButton children are affected; CompoundButton children keep their state. The
        // same holds for checkAll and getCheckedIds.
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v instanceof ToggleButton) {
                ((ToggleButton) v).setChecked(false);
            }
        }
    }

    /**
     * <p>Checks all the toggle buttons in the group.</p>
     */
    public void checkAll() {
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v instanceof ToggleButton) {
                ((ToggleButton) v).setChecked(true);
            }
        }
    }

    public Set<Integer> getCheckedIds() {
        // LinkedHashSet keeps the ids in child order.
        Set<Integer> checkedIds = new LinkedHashSet<>();

        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v instanceof ToggleButton) {
                if (((ToggleButton) v).isChecked()) {
                    checkedIds.add(v.getId());
                }
            }
        }

        return checkedIds;
    }

    /**
     * <p>Sets the selection the opposite state of the element with the specified id.</p>
     * <p>
     * The contained {@link View} must be a {@link Checkable}
     *
     * @param id
     */
    public void toggle(int id) {
        toggleCheckedStateForView(id);
    }

    /**
     * <p>Register a callback to be invoked when a {@link ToggleButton} is toggled
     * in this group.</p>
     *
     * @param listener the callback to call on toggled state change
     */
    public void setOnCheckedChangeListener(OnCheckedStateChangeListener listener) {
        mOnCheckedStateChangeListener = listener;
    }

    public int getMaxSelectCount() {
        return mMaxSelectCount;
    }

    public void setMaxSelectCount(int maxSelectCount) {
        this.mMaxSelectCount = maxSelectCount;
        // Applied at once, so enable states match the new limit without waiting for a toggle.
        checkMaxSelectCount();
    }

    /**
     * Every Checkable child is counted, and only unchecked ones change state. With a maximum of 2
     * and two checked, the rest are disabled; unchecking one re-enables them.
     */
    private void checkMaxSelectCount() {
        if(mMaxSelectCount < 0) {
            return;
        }

        List<View> disableViews = new ArrayList<>();
        int selectedCount = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v instanceof Checkable) {
                if(((Checkable) v).isChecked()) {
                    selectedCount ++;
                } else {
                    disableViews.add(v);
                }
            }
        }

        if(selectedCount >= mMaxSelectCount) {
            for (View v : disableViews) {
                v.setEnabled(false);
            }
        } else {
            for (View v : disableViews) {
                v.setEnabled(true);
            }
        }
    }

    public int getMinSelectCount() {
        return mMinSelectCount;
    }

    public void setMinSelectCount(int minSelectCount) {
        this.mMinSelectCount = minSelectCount;
        checkMinSelectCount();
        checkMaxSelectCount();
    }

    /**
     * At or below the minimum, the checked children are disabled so they cannot be unchecked. With
     * a minimum of 1 and one checked, that one is locked; with two checked, all are enabled. With
     * none checked, nothing is locked.
     */
    private void checkMinSelectCount() {
        if(mMinSelectCount < 0) {
            return;
        }

        int childCount = getChildCount();
        List<View> enabledViews = new ArrayList<>();
        int selectedCount = 0;

        for (int i = 0; i < childCount; i++) {
            View v = getChildAt(i);
            if (v instanceof Checkable) {
                if(((Checkable) v).isChecked()) {
                    selectedCount ++;
                    enabledViews.add(v);
                }
                v.setEnabled(true);
            }
        }

        if(selectedCount <= mMinSelectCount) {
            for (View v : enabledViews) {
                v.setEnabled(false);
            }
        }
    }

    /**
     * Leaves only currentView checked. Each setChecked call that changes state fires the tracker,
     * so the limit checks and the listener run once per change.
     */
    private void checkUnique(View currentView) {
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v instanceof Checkable) {
                Checkable checkable = (Checkable) v;
                if(checkable.isChecked()) {
                    if(v != currentView) checkable.setChecked(false);
                }
                else {
                    if(v == currentView) checkable.setChecked(true);
                }
            }
        }
    }

    /**
     * <p>This set of interfaces represents the result of the check state of a child
     * by clicking it or by calling {@link #check(int)} or {@link #toggle(int)}.</p>
     */
    public interface OnCheckedStateChangeListener {
        /**
         * <p>Called when the checked state of a {@link ToggleButton} in this
         * group has changed.</p>
         *
         * @param toggleButtonGroup
         * @param checkedId
         * @param isChecked
         */
        void onCheckedStateChanged(MultiSelectToggleGroupEx toggleButtonGroup, int checkedId, boolean isChecked);
    }

    /**
     * A pass-through listener acts upon the events and dispatches them
     * to another listener. This allows the group to set its own internal
     * hierarchy change listener without preventing the user to setup his.
     */
    private class PassThroughHierarchyChangeListener implements
            OnHierarchyChangeListener {
        private OnHierarchyChangeListener mOnHierarchyChangeListener;

        /**
         * {@inheritDoc}
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        public void onChildViewAdded(View parent, View child) {

            // Only direct Checkable children get trackers and the long-click listener. The user's
            // listener is called for every child either way.
            if (parent == MultiSelectToggleGroupEx.this && child instanceof Checkable) {
                final int id = child.getId();
                // checks for existence of an id so we don't unintentionally override user defined ids
                if (id == View.NO_ID) {
                    child.setId(generateIdForView(child));
                }
                if (child instanceof ToggleButton) {
                    ToggleButton button = (ToggleButton) child;
                    setStateTracker(button);
                } else if (child instanceof CompoundButton) {
                    CompoundButton button = (CompoundButton) child;
                    setStateTracker(button);
                }

                setChildOnLongClickListener(child);
            }

            if (mOnHierarchyChangeListener != null) {
                mOnHierarchyChangeListener.onChildViewAdded(parent, child);
            }
        }

        /**
         * {@inheritDoc}
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        public void onChildViewRemoved(View parent, View child) {
            if (parent == MultiSelectToggleGroupEx.this && child instanceof Checkable) {
                // Detaching stops a removed child from driving this group's checks and
                // notifications.
                if (child instanceof ToggleButton) {
                    ToggleButton button = (ToggleButton) child;
                    clearStateTracker(button);
                } else if (child instanceof CompoundButton) {
                    CompoundButton button = (CompoundButton) child;
                    clearStateTracker(button);
                }

                clearChildOnLongClickListener(child);
            }

            if (mOnHierarchyChangeListener != null) {
                mOnHierarchyChangeListener.onChildViewRemoved(parent, child);
            }
        }
    }

    /**
     * <p>A delegate to listen the state of checked changed for a toggle button
     * to be used as a child in this group.</p>
     */
    private class CheckedStateTracker implements OnCheckedChangeListener {

        /**
         * {@inheritDoc}
         */
        public <T extends View & Checkable> void onCheckedChanged(T view, boolean isChecked) {

            onChildCheckedChange(view, isChecked);
        }
    }

    /**
     * <p>A delegate to listen the state of checked changed for a compound button
     * to be used as a child in this group.</p>
     */
    private class CompoundButtonCheckedStateTracker implements CompoundButton.OnCheckedChangeListener {

        /**
         * {@inheritDoc}
         */
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            onChildCheckedChange(buttonView, isChecked);
        }
    }

    /**
     * A long click on a child checks it and unchecks all the other children.
     */
    private class _OnLongClickListener implements OnLongClickListener {

        /**
         * {@inheritDoc}
         */
        public boolean onLongClick(View v) {

            checkUnique(v);

            // Returning true consumes the long click, so no ordinary click follows it.
            return true;
        }
    }

    /**
     * <p>Notifies the listener, if any, that the checked state of a child has changed.</p>
     *
     * @param id
     */
    private void notifyCheckedStateChange(int id, boolean isChecked) {
        if (mOnCheckedStateChangeListener != null) {
            mOnCheckedStateChangeListener.onCheckedStateChanged(this, id, isChecked);
        }
    }
}
