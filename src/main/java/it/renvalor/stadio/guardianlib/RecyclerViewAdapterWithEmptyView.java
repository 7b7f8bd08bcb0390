package it.renvalor.stadio.guardianlib;

import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * An abstract Adapter that shows an empty view when it's data is empty
 *
 * @param <VH> The type of the ViewHolder to for which this Adapter is intended
 * @see androidx.recyclerview.widget.RecyclerView.Adapter
 */
public abstract class RecyclerViewAdapterWithEmptyView<VH extends RecyclerView.ViewHolder> extends
        RecyclerView.Adapter<VH> {

    /**
     * Default status of an adapter.
     */
    public static final int DEFAULT_EMPTY_STATUS = 0;

    private int mEmptyViewStatus = DEFAULT_EMPTY_STATUS;

    private SparseArray<View> mEmptyViews;

    private boolean mObserverRegistered;

    /**
     * Changing the status does not update visibility by itself. It takes effect on the next data
     * notification or the next setEmptyView call with a non-null view.
     */
    public void useEmptyView(int emptyViewStatus) {
        mEmptyViewStatus = emptyViewStatus;
    }

    /**
     * Set an empty view for default status.
     *
     * @param view the empty view
     */
    public void setEmptyView(View view) {
        setEmptyView(DEFAULT_EMPTY_STATUS, view);
    }

    /**
     * Set an empty view for a status of the adapter. <br>
     * This view will be shown only if this adapter has 0 items and this adapter is used with the specified status.
     *
     * @param status the status the empty view is associated with.
     * @param view   the empty view. You can supply <code>null</code> to remove the specified status.
     */
    public void setEmptyView(int status, View view) {
        // The array is created lazily, so adapters that never set an empty view allocate nothing
        // and never register the observer.
        if (mEmptyViews == null) {
            mEmptyViews = new SparseArray<>();
        }
        // Removing a view only drops it from the map. Its current visibility is left as it was.
        if (view == null) {
            mEmptyViews.remove(status);
        } else {
            mEmptyViews.put(status, view);
            // Registers the observer and immediately syncs visibility to the current item count.
            ensureEmptyViewObserver();
        }
    }

    /**
     * Get the previously set empty view for default status
     *
     * @return the empty view or <code>null</code>
     */
    public View getEmptyView() {
        // Use Default Empty View
        return getEmptyView(DEFAULT_EMPTY_STATUS);
    }

    /**
     * Get the previously set empty view for the specified status
     *
     * @param status the status of the adapter
     * @return the empty view or <code>null</code>
     */
    public View getEmptyView(int status) {
        if (mEmptyViews == null)
            return null;
        return mEmptyViews.get(status);
    }

    /**
     * Registers at most one observer per adapter, however many views or statuses are set. The flag
     * prevents each setEmptyView call from adding another observer.
     */
    private void ensureEmptyViewObserver() {
        if (!mObserverRegistered) {
            // Only whole-data changes, inserts and removals can change the item count, so
            // range-changed and moved events are not observed.
            registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyEmptyView();
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    notifyEmptyView();
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    notifyEmptyView();
                }
            });
            mObserverRegistered = true;
        }
        // Runs on every call, including when the observer already exists, so a newly added view
        // gets the right visibility at once.
        notifyEmptyView();
    }

    /**
     * At most one view is VISIBLE: the one keyed by the current status, and only when there are no
     * items. Every other registered view is set to GONE.
     */
    private void notifyEmptyView() {
        if (mEmptyViews != null) {
            int itemCount = getItemCount();
            int numViews = mEmptyViews.size();
            for (int i = 0; i < numViews; i++) {
                mEmptyViews.valueAt(i).setVisibility(itemCount == 0 && mEmptyViews.keyAt(i) == mEmptyViewStatus ? View.VISIBLE : View.GONE);
            }
        }
    }
}
