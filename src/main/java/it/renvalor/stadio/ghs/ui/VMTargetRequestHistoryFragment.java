/*
 * Shows the request history held in the host activity's white list cache as a filterable list
 * whose visible rows are chosen by an action-type and status bitmask (mFilter) and a target id
 * (mTarget). Both values are loaded from default shared preferences when the view is created and
 * saved back when it is destroyed. Toggle changes in a bottom sheet update them and emit on a
 * PublishSubject, which debounces for 500 ms and then rebuilds the list through fillAdapter on the
 * main thread. Messages from the activity either rebuild the whole list or insert, refresh or
 * remove one request. Row buttons send abort or clone messages back carrying the request id.
 */
package it.renvalor.stadio.ghs.ui;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.nex3z.togglebuttongroup.SingleSelectToggleGroup;
import com.nex3z.togglebuttongroup.button.LabelToggle;

import it.renvalor.stadio.ghs.Constants;
import it.renvalor.stadio.ghs.GuardianApplication;
import it.renvalor.stadio.ghs.R;
import it.renvalor.stadio.ghs.data.VMTarget;
import it.renvalor.stadio.ghs.data.VMTargetPool;
import it.renvalor.stadio.ghs.data.VMTargetRequest;
import it.renvalor.stadio.ghs.data.WhiteList;
import it.renvalor.stadio.guardianlib.RecyclerViewAdapterWithEmptyView;
import it.renvalor.stadio.guardianlib.StringUtils;
import it.renvalor.stadio.guardianlib.Utility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.PublishSubject;

/**
 * The host must be a VMHomeActivity: getActivity() is cast to it, and mWeakHome.get() is
 * dereferenced directly in the filter callbacks and in the message handler.
 */
public class VMTargetRequestHistoryFragment extends VMHomeFragment {

    /**
     * Each flag is one bit of mFilter, from bit 1 to bit 10, and bit 0 is unused. The first six
     * flags select request statuses and the last four select action types. canShow accepts a
     * request only when at least one type bit and at least one status bit match it.
     */
    private static final int FLAG_FILTER_AUTHORIZED = 1 << 1;
    private static final int FLAG_FILTER_NOTAUTHORIZED = 1 << 2;
    private static final int FLAG_FILTER_PASSED = 1 << 3;
    private static final int FLAG_FILTER_NOTPASSED = 1 << 4;
    private static final int FLAG_FILTER_ERROR = 1 << 5;
    private static final int FLAG_FILTER_NOTERROR = 1 << 6;
    private static final int FLAG_FILTER_TICKET = 1 << 7;
    private static final int FLAG_FILTER_INFO = 1 << 8;
    private static final int FLAG_FILTER_MANUAL = 1 << 9;
    private static final int FLAG_FILTER_PREAUTH = 1 << 10;
    /**
     * Bits 1 through 10 all set, which is 2^11 - 2 = 2046. This is the default when no filter has
     * been saved, so a first launch shows every type and every status.
     */
    private static final int FLAG_ALL = FLAG_FILTER_AUTHORIZED | FLAG_FILTER_NOTAUTHORIZED |
            FLAG_FILTER_PASSED | FLAG_FILTER_NOTPASSED |
            FLAG_FILTER_ERROR | FLAG_FILTER_NOTERROR |
            FLAG_FILTER_TICKET | FLAG_FILTER_INFO | FLAG_FILTER_PREAUTH | FLAG_FILTER_MANUAL;
    /**
     * Means "all targets" in mTarget. It is also the tag of the all-targets toggle, which is why a
     * request whose target id is 0 never gets a toggle of its own.
     */
    private static final int NO_TARGET = 0;

    /**
     * Set to true while the target toggles are rebuilt. While it is set, both checked-change
     * listeners return at once, so removeAllViews and setChecked neither overwrite mTarget nor
     * queue a refill.
     */
    private boolean freezeCheckedChangeListener = false;
    private RecyclerView.AdapterDataObserver mAdapterDataObserver;
    /**
     * Weakly held host activity, read again each time the current white list is needed.
     */
    private WeakReference<VMHomeActivity> mWeakHome;
    private _Adapter mAdapter;
    private TextView mTxtFilterCount;
    /**
     * Bitmask of the FLAG_FILTER_* bits currently selected.
     */
    private int mFilter;
    /**
     * Selected target id, or NO_TARGET to accept requests from every target.
     */
    private int mTarget;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Passed to the adapter and from there into each view holder. Selecting a row does nothing.
     * Abort sends the abort message and retry sends the clone message, each with the request id as
     * the first integer argument.
     */
    private OnVMTargetRequestActionListener mOnVMTargetRequestActionListener = new OnVMTargetRequestActionListener() {
        @Override
        public void onRequestSelected(int adapterPosition) {

        }

        @Override
        public void onAbortRequest(int requestId) {
            sendMessage(Constants.MSG_FROM_FRAGMENT_ABORT_REQUEST, requestId, null);
        }

        @Override
        public void onRetryRequest(int requestId) {
            sendMessage(Constants.MSG_FROM_FRAGMENT_CLONE_REQUEST, requestId, null);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view returned by the superclass is discarded. This fragment inflates its own layout
        // below.
        super.onCreateView(inflater,container,savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_vm_history, container, false);
        RecyclerView lstRequest = rootView.findViewById(R.id.list_request);
        GuardianApplication gapp = (GuardianApplication) getActivity().getApplication();
        final Context context = getContext();

        // Both keys must match the ones written in onDestroyView, otherwise the filter resets to
        // FLAG_ALL and NO_TARGET on every visit.
        mFilter = PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_vm_history_filter_status", FLAG_ALL);
        mTarget = PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_vm_history_filter_target", NO_TARGET);
        // Throws ClassCastException if the fragment is hosted by any other activity.
        mWeakHome = new WeakReference<VMHomeActivity>((VMHomeActivity) getActivity());

        mTxtFilterCount = rootView.findViewById(R.id.text_filter_count);
        // With reverseLayout set to true, adapter position 0 is drawn at the bottom. The highest
        // request id, which the SparseArray keeps last, therefore appears at the top.
        mLinearLayoutManager = new LinearLayoutManager(context,RecyclerView.VERTICAL,true);
        // The target pool is used only at bind time, to look up the description shown for each
        // request's target.
        mAdapter = new _Adapter(context,gapp.getVMTargetPool());
        // The listener must be set before any row is created, because each view holder copies it
        // once in its constructor.
        mAdapter.setOnVMTargetRequestActionListener(mOnVMTargetRequestActionListener);
        mAdapter.setEmptyView(rootView.findViewById(R.id.empty_list));
        // onChanged fires after notifyDataSetChanged, which is called by set and by
        // setOnVMTargetRequestActionListener. Single-row inserts from change() are deliberately
        // ignored, so live updates do not move the scroll position.
        mAdapter.registerAdapterDataObserver(mAdapterDataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Scroll to the last item after a short delay
                lstRequest.postDelayed(() -> {
                    // The count is read when the delayed runnable runs, not when the change was
                    // reported, so it reflects whatever arrived during the 250 ms. For example, 5
                    // rows scroll to position 4, and 0 rows skip scrolling entirely.
                    int itemCount = mAdapter.getItemCount();
                    if (itemCount > 0) {
                        itemCount--;
                        // A failed scroll is logged rather than rethrown, so a list that changes
                        // under the delay cannot crash the UI thread.
                        try {
                            lstRequest.scrollToPosition(itemCount);
                        } catch (IllegalArgumentException e) {
                            Utility.warn(VMTargetRequestHistoryFragment.class, "Error during scroll %s", e.getMessage());
                        }
                    }
                }, 250);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
            }
        });
        // Called before the layout manager and adapter are attached. If the white list is still
        // null here, the list stays empty until MSG_TO_FRAGMENT_CACHE_READY arrives.
        fillAdapter(mWeakHome.get().getWhiteList());

        lstRequest.setLayoutManager(mLinearLayoutManager);
        lstRequest.setAdapter(mAdapter);

        //------------------------------------------------------------------------------------------
        // Inizializza logica filtro
        //------------------------------------------------------------------------------------------
        PublishSubject<Void> subject = PublishSubject.create();
        // Debounce collapses a burst of toggle taps into one fillAdapter call, 500 ms after the
        // last tap. In RxJava 1 the timed debounce emits on the computation scheduler, so
        // observeOn is needed to move the adapter update back to the main thread.
        subject.asObservable()
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(e -> fillAdapter(mWeakHome.get().getWhiteList()));
        // Single-select group whose toggles are rebuilt each time the filter sheet is opened.
        SingleSelectToggleGroup group_filter_target = rootView.findViewById(R.id.group_filter_target);
        group_filter_target.setOnCheckedChangeListener((group, checkedId) -> {
            if (freezeCheckedChangeListener) { return;}
            View checkedButton = group.findViewById(checkedId);
            if (checkedButton != null) {
                // The tag is the Integer target id attached when the toggle was built, and it is
                // unboxed here. If no button is found for checkedId, the filter falls back to all
                // targets.
                mTarget = (int)checkedButton.getTag();
            } else {
                mTarget = NO_TARGET;
            }
            subject.onNext(null);
        });
        // The initial checked states mirror the mFilter bits. They are applied before the listener
        // is attached, so restoring them does not queue a refill.
        MultiSelectToggleGroupEx group_filter_type = rootView.findViewById(R.id.group_filter_type);
        group_filter_type.setMinSelectCount(1);
        group_filter_type.check(R.id.btn_filter_ticket, (mFilter & FLAG_FILTER_TICKET) != 0);
        group_filter_type.check(R.id.btn_filter_info, (mFilter & FLAG_FILTER_INFO) != 0);
        group_filter_type.check(R.id.btn_filter_manual, (mFilter & FLAG_FILTER_MANUAL) != 0);
        group_filter_type.check(R.id.btn_filter_preauth, (mFilter & FLAG_FILTER_PREAUTH) != 0);
        MultiSelectToggleGroupEx group_filter_status = rootView.findViewById(R.id.group_filter_status);
        group_filter_status.setMinSelectCount(1);
        group_filter_status.check(R.id.btn_filter_authorized, (mFilter & FLAG_FILTER_AUTHORIZED) != 0);
        group_filter_status.check(R.id.btn_filter_notauthorized, (mFilter & FLAG_FILTER_NOTAUTHORIZED) != 0);
        group_filter_status.check(R.id.btn_filter_passed, (mFilter & FLAG_FILTER_PASSED) != 0);
        group_filter_status.check(R.id.btn_filter_notpassed, (mFilter & FLAG_FILTER_NOTPASSED) != 0);
        group_filter_status.check(R.id.btn_filter_error, (mFilter & FLAG_FILTER_ERROR) != 0);
        group_filter_status.check(R.id.btn_filter_noterror, (mFilter & FLAG_FILTER_NOTERROR) != 0);
        // One listener serves both groups and maps each button id to its flag, setting or clearing
        // that bit. For example, unchecking the ticket button when mFilter is 2046 gives 2046 &
        // ~128 = 1918. Ids outside the switch leave mFilter unchanged but still emit.
        MultiSelectToggleGroupEx.OnCheckedStateChangeListener group_filter_listener = (group, checkedId, isChecked) -> {
            if (freezeCheckedChangeListener) { return;}
            switch (checkedId) {
                case R.id.btn_filter_ticket: {
                    mFilter = isChecked ? (mFilter | FLAG_FILTER_TICKET) : (mFilter & ~FLAG_FILTER_TICKET);
                    break;
                }
                case R.id.btn_filter_info: {
                    mFilter = isChecked ? (mFilter | FLAG_FILTER_INFO) : (mFilter & ~FLAG_FILTER_INFO);
                    break;
                }
                case R.id.btn_filter_manual: {
                    mFilter = isChecked ? (mFilter | FLAG_FILTER_MANUAL) : (mFilter & ~FLAG_FILTER_MANUAL);
                    break;
                }
                case R.id.btn_filter_preauth: {
                    mFilter = isChecked ? (mFilter | FLAG_FILTER_PREAUTH) : (mFilter & ~FLAG_FILTER_PREAUTH);
                    break;
                }
                case R.id.btn_filter_authorized: {
                    mFilter = isChecked ? (mFilter | FLAG_FILTER_AUTHORIZED) : (mFilter & ~FLAG_FILTER_AUTHORIZED);
                    break;
                }
                case R.id.btn_filter_notauthorized: {
                    mFilter = isChecked ? (mFilter | FLAG_FILTER_NOTAUTHORIZED) : (mFilter & ~FLAG_FILTER_NOTAUTHORIZED);
                    break;
                }
                case R.id.btn_filter_passed: {
                    mFilter = isChecked ? (mFilter | FLAG_FILTER_PASSED) : (mFilter & ~FLAG_FILTER_PASSED);
                    break;
                }
                case R.id.btn_filter_notpassed: {
                    mFilter = isChecked ? (mFilter | FLAG_FILTER_NOTPASSED) : (mFilter & ~FLAG_FILTER_NOTPASSED);
                    break;
                }
                case R.id.btn_filter_error: {
                    mFilter = isChecked ? (mFilter | FLAG_FILTER_ERROR) : (mFilter & ~FLAG_FILTER_ERROR);
                    break;
                }
                case R.id.btn_filter_noterror: {
                    mFilter = isChecked ? (mFilter | FLAG_FILTER_NOTERROR) : (mFilter & ~FLAG_FILTER_NOTERROR);
                    break;
                }
            }
            // Emits on the subject so the debounced subscriber rebuilds the list with the new
            // mask.
            subject.onNext(null);
        };
        group_filter_type.setOnCheckedChangeListener(group_filter_listener);
        group_filter_status.setOnCheckedChangeListener(group_filter_listener);

        // The filter sheet starts hidden. The filter button toggles between hidden and collapsed.
        BottomSheetBehavior behavior = BottomSheetBehavior.from(rootView.findViewById(R.id.filter));
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        rootView.findViewById(R.id.btn_filter).setOnClickListener(v -> {
            if (behavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            } else {
                // Records whether the current mTarget still belongs to some request in the cache.
                boolean found = false;
                //--------------------------------------------------------------------------
                // Reallesta toggle di selezione target in base alla lista corrente di cache
                //--------------------------------------------------------------------------
                freezeCheckedChangeListener = true;
                // Rebuilt from scratch on every open, because the set of targets in the cache can
                // change while the sheet is hidden.
                group_filter_target.removeAllViews();
                LabelToggle btnAllTarget = new LabelToggle(context);
                btnAllTarget.setText(context.getString(R.string.request_filter_all_targets));
                btnAllTarget.setTag(NO_TARGET);
                group_filter_target.addView(btnAllTarget);
                WhiteList whiteList = mWeakHome.get().getWhiteList();
                if (whiteList != null) {
                    // The TreeSet removes duplicate ids and sorts them ascending. For example,
                    // requests for targets 7, 3 and 7 yield the toggles 3 and 7, in that order.
                    TreeSet<Integer> targets = new TreeSet<>();
                    VMTargetRequest[] array = whiteList.getVMTargetRequestCache().toArray(null);
                    for(VMTargetRequest r:array) {
                        targets.add(r.getTargetId());
                    }
                    for(Integer target:targets) {
                        // Id 0 is skipped because NO_TARGET is already the tag of the all-targets
                        // toggle.
                        if (target != NO_TARGET) {
                            LabelToggle btnTarget = new LabelToggle(context);
                            btnTarget.setText(String.format("%s", target));
                            btnTarget.setTag(target);
                            // Compares the int mTarget with the unboxed Integer, so this is a
                            // numeric comparison.
                            if (mTarget == target) {
                                btnTarget.setChecked(true);
                                found = true;
                            }
                            group_filter_target.addView(btnTarget);
                        }
                    }
                }
                // If the saved target is no longer in the cache, the filter falls back to all
                // targets. mTarget is changed directly while the listeners are frozen, so this
                // step queues no refill.
                if (!found) {
                    mTarget = NO_TARGET;
                    btnAllTarget.setChecked(true);
                }
                // Cleared before the sheet is shown, so the user's taps reach the listeners again.
                freezeCheckedChangeListener = false;
                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });
        // These calls run while the listeners are not frozen, so each one updates mFilter or
        // mTarget and emits. The debounce merges them into a single rebuild. Child 0 is the
        // all-targets toggle, which is always added first in each rebuild.
        rootView.findViewById(R.id.btn_show_all).setOnClickListener(v -> {
            group_filter_status.checkAll();
            group_filter_type.checkAll();
            group_filter_target.check(group_filter_target.getChildAt(0).getId());
        });
        //--------------------------------------------------------------------------
        // Used to hide filter on BACK
        //--------------------------------------------------------------------------
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        // Reacts only to the ACTION_UP of BACK. It consumes the key when the sheet is visible and
        // hides the sheet. Otherwise it returns false, so normal back navigation proceeds.
        rootView.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                if (behavior.getState()!=BottomSheetBehavior.STATE_HIDDEN) {
                    behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        });

        return rootView;
    }

    /**
     * Rebuilds the adapter from the whole cache. total counts requests whose action carries all
     * bits of ACTION_FLAG_VALIDATE_TO_PASS or of ACTION_VM_TICKET_INFO. count is the subset that
     * also matches mTarget and canShow. For example, 3 of 10 shows "3/10"; equal counts, including
     * 0/0 for a null white list, hide the counter.
     */
    private void fillAdapter(WhiteList whiteList) {
        int count = 0;
        int total = 0;
        if (whiteList != null) {
            VMTargetRequest[] array = whiteList.getVMTargetRequestCache().toArray(null);
            // An empty cache clears the adapter with set(null). A null white list leaves the
            // adapter untouched.
            if (array.length > 0) {
                ArrayList<VMTargetRequest> list = new ArrayList<>(array.length);
                count = 0;
                total = 0;
                for (VMTargetRequest request : array) {
                    // Each test requires every bit of the constant, not just any overlap.
                    if ((request.getAction() & VMTargetRequest.ACTION_FLAG_VALIDATE_TO_PASS) == VMTargetRequest.ACTION_FLAG_VALIDATE_TO_PASS ||
                            ((request.getAction() & VMTargetRequest.ACTION_VM_TICKET_INFO) == VMTargetRequest.ACTION_VM_TICKET_INFO)) {
                        total++;
                        if ((mTarget == NO_TARGET || (mTarget == request.getTargetId())) && canShow(request.getAction(), request.getRequestStatus())) {
                            list.add(request);
                            count++;
                        } else {
                            Utility.debug(VMTargetRequestHistoryFragment.class, "SKIP a %s t %s", request.getAction(), request.getTargetId());
                        }
                    }
                }
                // Replaces all rows and notifies a full change, which triggers the delayed scroll
                // in the observer.
                mAdapter.set(list);
            } else {
                mAdapter.set(null);
            }
        }
        if (count != total) {
            mTxtFilterCount.setText(String.format("%s/%s",count,total));
            mTxtFilterCount.setVisibility(View.VISIBLE);
        } else {
            mTxtFilterCount.setVisibility(View.GONE);
        }
    }

    /**
     * Works in two stages. First, the action, with the wait-passage bit removed, must equal the
     * action constant of one selected type flag. Then the status must match any one selected
     * status flag. The status groups overlap: PASSED satisfies both the passed and the authorized
     * flags. For example, with only the ticket and authorized bits set, an unlock action with the
     * wait-passage bit and status NOT_PASSED is accepted.
     */
    private boolean canShow(int action, int requestStatus) {
        boolean showMe = false;
        // Special (0x1000) and unknown (0x100) actions are never shown
        if ((action & VMTargetRequest.ACTION_VM_SPECIAL) != VMTargetRequest.ACTION_VM_SPECIAL && (action & VMTargetRequest.ACTION_FLAG_NO_CONFIRMATION) != VMTargetRequest.ACTION_FLAG_NO_CONFIRMATION) {
            // Clears the wait-passage bit so that an unlock waiting for passage still compares
            // equal to ACTION_VM_TICKET_UNLOCK in the exact comparisons below.
            action = action & ~VMTargetRequest.ACTION_FLAG_WAIT_PASSAGE;
            // These are exact equalities rather than bit tests, so an action carrying any other
            // extra bit matches no type flag and is hidden.
            if ((((mFilter & FLAG_FILTER_PREAUTH) != 0) && (action == VMTargetRequest.ACTION_VM_TICKET_PREAUTH)) ||
                    (((mFilter & FLAG_FILTER_TICKET) != 0) && (action == VMTargetRequest.ACTION_VM_TICKET_UNLOCK)) ||
                    (((mFilter & FLAG_FILTER_INFO) != 0) && (action == VMTargetRequest.ACTION_VM_TICKET_INFO)) ||
                    (((mFilter & FLAG_FILTER_MANUAL) != 0) && (action == VMTargetRequest.ACTION_VM_MANUAL_UNLOCKS))) {
                showMe = true;
            }
        }
        if (showMe) {
            if (((mFilter & FLAG_FILTER_PASSED) != 0) && (requestStatus == VMTargetRequest.RequestStatus.PASSED)) {
                return true;
            }
            if (((mFilter & FLAG_FILTER_NOTPASSED) != 0) && (requestStatus == VMTargetRequest.RequestStatus.NOT_PASSED)) {
                return true;
            }
            if (((mFilter & FLAG_FILTER_NOTAUTHORIZED) != 0) && (requestStatus == VMTargetRequest.RequestStatus.UNAUTHORIZED)) {
                return true;
            }
            // The authorized flag covers every status reached after authorization: waiting to
            // pass, passed and not passed.
            if (((mFilter & FLAG_FILTER_AUTHORIZED) != 0) && (requestStatus == VMTargetRequest.RequestStatus.WAITING_TO_PASS ||
                    requestStatus == VMTargetRequest.RequestStatus.PASSED ||
                    requestStatus == VMTargetRequest.RequestStatus.NOT_PASSED)) {
                return true;
            }
            // The error flag covers the five device and internal failure statuses.
            if (((mFilter & FLAG_FILTER_ERROR) != 0) && (requestStatus == VMTargetRequest.RequestStatus.NOT_EXISTING_DEVICE ||
                    requestStatus == VMTargetRequest.RequestStatus.NOT_READY_OR_AVAILABLE ||
                    requestStatus == VMTargetRequest.RequestStatus.NOT_RUNNING_DEVICE ||
                    requestStatus == VMTargetRequest.RequestStatus.NOT_SUPPORTED_COMMAND ||
                    requestStatus == VMTargetRequest.RequestStatus.INTERNAL_ERROR)) {
                return true;
            }
            // The not-error flag is the exact complement of the error set, so it also accepts
            // statuses such as WAITING_AUTHORIZATION and NONE.
            if (((mFilter & FLAG_FILTER_NOTERROR) != 0) && (requestStatus != VMTargetRequest.RequestStatus.NOT_EXISTING_DEVICE &&
                    requestStatus != VMTargetRequest.RequestStatus.NOT_READY_OR_AVAILABLE &&
                    requestStatus != VMTargetRequest.RequestStatus.NOT_RUNNING_DEVICE &&
                    requestStatus != VMTargetRequest.RequestStatus.NOT_SUPPORTED_COMMAND &&
                    requestStatus != VMTargetRequest.RequestStatus.INTERNAL_ERROR)) {
                return true;
            }
        }
        // Returns false when no type matched, or when a type matched but no selected status flag
        // fits.
        return false;
    }

    @Override
    public void onMessageReceived(int what, int arg1, int arg2, int arg3, Object obj) {
        // A cache-ready message triggers a full rebuild. A request-changed message carries the
        // request id in arg1 and updates only that row. The filter counter is recomputed only by
        // the full rebuild.
        switch (what) {
            case Constants.MSG_TO_FRAGMENT_CACHE_READY: {
                fillAdapter(mWeakHome.get().getWhiteList());
                break;
            }
            case Constants.MSG_TO_FRAGMENT_REQUEST_CHANGED: {
                WhiteList whiteList = mWeakHome.get().getWhiteList();
                if (whiteList != null) {
                    // Looks up the request in the cache by the id carried in arg1. An unknown id
                    // yields null and is ignored.
                    VMTargetRequest request = whiteList.getVMTargetRequestCache().get(arg1);
                    if (request != null) {
                        int action = request.getAction();
                        // Probing and reader-list requests never reach the list, whatever the
                        // filter.
                        if (action != VMTargetRequest.ACTION_VM_PROBING && action != VMTargetRequest.ACTION_VM_READER_LIST && action != VMTargetRequest.ACTION_VM_FULL_READER_LIST) {
                            Utility.debug(VMHomeActivity.class, "%s req changed => %s", request.getRequestId(), request.getRequestStatus());
                            // Uses the same target and canShow test as fillAdapter. The
                            // action-flag test that fillAdapter applies before counting is not
                            // part of this path.
                            if ((mTarget == NO_TARGET || (mTarget == request.getTargetId())) && canShow(request.getAction(), request.getRequestStatus())) {
                                // change inserts a request that was not listed or refreshes one
                                // that was. remove does nothing when the id is absent. Together
                                // they let a request enter or leave the list as its status moves
                                // through the filter.
                                mAdapter.change(request);
                            } else {
                                mAdapter.remove(request);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistered here because the adapter outlives nothing but this view, and a new adapter
        // and observer are created on each onCreateView.
        if (mAdapterDataObserver != null) {
            mAdapter.unregisterAdapterDataObserver(mAdapterDataObserver);
            mAdapterDataObserver = null;
        }
        // Uses the same keys read in onCreateView. apply() writes asynchronously, so the call does
        // not block view teardown.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("pref_vm_history_filter_status", mFilter).putInt("pref_vm_history_filter_target", mTarget).apply();
        super.onDestroyView();
    }

    /**
     * Callbacks from a row to the fragment. Abort and retry carry a request id, while selection
     * carries an adapter position.
     */
    private interface OnVMTargetRequestActionListener {
        void onRequestSelected(int adapterPosition);
        void onAbortRequest(int requestId);
        void onRetryRequest(int requestId);
    }

    /**
     * Keeps the id of the bound request so that the abort and retry buttons report that id rather
     * than a position that may shift as rows are inserted or removed.
     */
    private static class _ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Overwritten on every bind, so a click always refers to the request most recently bound
         * to this row.
         */
        int requestId;
        /**
         * Captured once at construction and never refreshed afterwards.
         */
        OnVMTargetRequestActionListener mOnVMTargetRequestActionListener;

        CardView root;
        TextView txtTarget;
        TextView txtLastModifiedDate;
        TextView txtLastModifiedTime;
        AppCompatImageView imgRequestAction;
        TextView txtRequestInfo;
        TextView txtRequestStatus;
        AppCompatImageView imgRequestStatus;
        Button btnRequestAbort;
        Button btnRequestRetry;
        TextView txtRequestAborting;

        _ViewHolder(final View itemView, OnVMTargetRequestActionListener listener) {
            super(itemView);
            mOnVMTargetRequestActionListener = listener;

            root = itemView.findViewById(R.id.root);
            txtTarget = itemView.findViewById(R.id.text_target);
            txtLastModifiedDate = itemView.findViewById(R.id.text_last_modified_date);
            txtLastModifiedTime = itemView.findViewById(R.id.text_last_modified_time);
            imgRequestAction = itemView.findViewById(R.id.img_request_action);
            txtRequestInfo = itemView.findViewById(R.id.text_request_info);
            txtRequestStatus = itemView.findViewById(R.id.text_request_status);
            imgRequestStatus = itemView.findViewById(R.id.img_request_status);
            btnRequestAbort = itemView.findViewById(R.id.btn_request_abort);
            btnRequestRetry = itemView.findViewById(R.id.btn_request_retry);
            txtRequestAborting = itemView.findViewById(R.id.text_request_aborting);

            // The row, the abort button and the retry button share this handler, and onClick tells
            // them apart by view id.
            itemView.setOnClickListener(this);

            btnRequestAbort.setOnClickListener(this);
            btnRequestRetry.setOnClickListener(this);

        }

        /**
         * Fills every view of the row for one request. target may be null when the pool has no
         * entry for the request's target id.
         */
        void bind(VMTargetRequest request,VMTarget target) {
            final Context context = itemView.getContext();
            final int action = request.getAction();
            requestId = request.getRequestId();
            // Shows the raw target id with a fixed label when the pool has no matching target.
            if (target == null) {
                txtTarget.setText(String.format("[%s] Unknown reader", request.getTargetId()));
            } else {
                txtTarget.setText(String.format("[%s] %s", request.getTargetId(), StringUtils.nvl(target.getDescr(), "")));
            }
            txtLastModifiedDate.setText(parseLastModifiedDate(request.getLastModified()));
            txtLastModifiedTime.setText(parseLastModifiedTime(request.getLastModified()));
            // The branches are tested in order and the first match wins. Special actions are
            // checked first, so an action carrying several of these bits gets the earliest label.
            if ((action & VMTargetRequest.ACTION_VM_SPECIAL) == VMTargetRequest.ACTION_VM_SPECIAL) {
                imgRequestAction.setImageDrawable(null);
                // Shows the action code as a character.
                txtRequestInfo.setText(String.format("Special action %s", (char)action));
            } else if ((action & VMTargetRequest.ACTION_VM_TICKET_INFO) == VMTargetRequest.ACTION_VM_TICKET_INFO) {
                imgRequestAction.setImageResource(R.drawable.ic_srequest_info);
                txtRequestInfo.setText(context.getString(R.string.request_info_with_ticket, request.getCode()));
            } else if ((action & VMTargetRequest.ACTION_VM_TICKET_PREAUTH) == VMTargetRequest.ACTION_VM_TICKET_PREAUTH) {
                imgRequestAction.setImageResource(R.drawable.ic_srequest_preauth);
                txtRequestInfo.setText(context.getString(R.string.request_unlock_with_ticket_preauth, request.getCode()));
            } else if ((action & VMTargetRequest.ACTION_FLAG_WITH_TICKET) == VMTargetRequest.ACTION_FLAG_WITH_TICKET) {
                imgRequestAction.setImageResource(R.drawable.ic_srequest_ticket);
                txtRequestInfo.setText(context.getString(R.string.request_unlock_with_ticket, request.getCode()));
            } else if ((action & VMTargetRequest.ACTION_FLAG_MANUAL_UNLOCKS) == VMTargetRequest.ACTION_FLAG_MANUAL_UNLOCKS) {
                imgRequestAction.setImageResource(R.drawable.ic_srequest_manual);
                txtRequestInfo.setText(context.getString(R.string.request_manual_unlocks, request.getManualUnlocks(), request.getDonePassages()));
            }
            // Each status sets its own background colour, text and icon.
            switch (request.getRequestStatus()) {
                case VMTargetRequest.RequestStatus.WAITING_AUTHORIZATION: {
                    imgRequestStatus.setBackgroundColor(Utility.getColor(context, R.color.colorRequestStatusWaitingAuhtorization));
                    txtRequestStatus.setText(R.string.vm_request_status_waiting_authorization);
                    imgRequestStatus.setImageResource(R.drawable.ic_srequest_status_waiting);
                    break;
                }
                case VMTargetRequest.RequestStatus.NONE: {
                    imgRequestStatus.setBackgroundColor(Utility.getColor(context, R.color.colorRequestStatusError));
                    txtRequestStatus.setText(R.string.vm_request_status_none);
                    imgRequestStatus.setImageDrawable(null);
                    break;
                }
                case VMTargetRequest.RequestStatus.UNAUTHORIZED: {
                    imgRequestStatus.setBackgroundColor(Utility.getColor(context, R.color.colorRequestStatusError));
                    txtRequestStatus.setText(R.string.vm_request_status_unauthorized);
                    imgRequestStatus.setImageResource(R.drawable.ic_srequest_status_unauthorized);
                    break;
                }
                case VMTargetRequest.RequestStatus.NOT_PASSED: {
                    imgRequestStatus.setBackgroundColor(Utility.getColor(context, R.color.colorRequestStatusNotPassed));
                    txtRequestStatus.setText(R.string.vm_request_status_not_passed);
                    imgRequestStatus.setImageResource(R.drawable.ic_srequest_status_nontpassed);
                    break;
                }
                case VMTargetRequest.RequestStatus.PASSED: {
                    imgRequestStatus.setBackgroundColor(Utility.getColor(context, R.color.colorRequestStatusPassed));
                    txtRequestStatus.setText(R.string.vm_request_status_passed);
                    // Uses a separate icon when more than one manual unlock was requested.
                    if (request.getManualUnlocks()>1) {
                        imgRequestStatus.setImageResource(R.drawable.ic_srequest_status_passed_multi);
                    } else {
                        imgRequestStatus.setImageResource(R.drawable.ic_srequest_status_passed);
                    }
                    break;
                }
                case VMTargetRequest.RequestStatus.NOT_EXISTING_DEVICE: {
                    imgRequestStatus.setBackgroundColor(Utility.getColor(context, R.color.colorRequestStatusError));
                    txtRequestStatus.setText(R.string.vm_request_status_not_existing_device);
                    imgRequestStatus.setImageResource(R.drawable.ic_srequest_status_error);
                    break;
                }
                case VMTargetRequest.RequestStatus.NOT_SUPPORTED_COMMAND: {
                    imgRequestStatus.setBackgroundColor(Utility.getColor(context, R.color.colorRequestStatusError));
                    txtRequestStatus.setText(R.string.vm_request_status_not_supported_command);
                    imgRequestStatus.setImageResource(R.drawable.ic_srequest_status_error);
                    break;
                }
                case VMTargetRequest.RequestStatus.NOT_RUNNING_DEVICE: {
                    imgRequestStatus.setBackgroundColor(Utility.getColor(context, R.color.colorRequestStatusError));
                    txtRequestStatus.setText(R.string.vm_request_status_not_running_device);
                    imgRequestStatus.setImageResource(R.drawable.ic_srequest_status_error);
                    break;
                }
                case VMTargetRequest.RequestStatus.NOT_READY_OR_AVAILABLE: {
                    imgRequestStatus.setBackgroundColor(Utility.getColor(context, R.color.colorRequestStatusError));
                    txtRequestStatus.setText(R.string.vm_request_status_not_ready);
                    imgRequestStatus.setImageResource(R.drawable.ic_srequest_status_error);
                    break;
                }
                // An internal-done status gets the info treatment only for info requests. For any
                // other action it is rendered like an unknown status.
                case VMTargetRequest.RequestStatus.INTERNAL_DONE: {
                    // Info status is meaningful only for info requests
                    if ((action & VMTargetRequest.ACTION_VM_TICKET_INFO) == VMTargetRequest.ACTION_VM_TICKET_INFO) {
                        imgRequestStatus.setBackgroundColor(Utility.getColor(context, R.color.colorRequestModeInfo));
                        VMTargetRequest.Info info = request.getInfo();
                        // The info may be absent even when the status is done, and that case has
                        // its own label.
                        if (info != null) {
                            txtRequestStatus.setText(StringUtils.join(", ", true, info.authDescr, info.owner));
                            if (info.authorized == VMTargetRequest.Info.AUTHORIZED) {
                                imgRequestStatus.setImageResource(R.drawable.ic_srequest_status_passed);
                            } else {
                                imgRequestStatus.setImageResource(R.drawable.ic_srequest_status_unauthorized);
                            }
                        } else {
                            txtRequestStatus.setText(R.string.vm_request_status_special_noinfo);
                            imgRequestStatus.setImageResource(R.drawable.ic_srequest_status_error);
                        }
                    } else {
                        imgRequestStatus.setBackgroundColor(Utility.getColor(context, R.color.colorRequestStatusError));
                        // The status code is formatted as a character into the unknown-status
                        // string.
                        txtRequestStatus.setText(context.getString(R.string.vm_request_status_special_unkown, (char)request.getRequestStatus()));
                        imgRequestStatus.setImageDrawable(null);
                    }
                    break;
                }
                case VMTargetRequest.RequestStatus.WAITING_TO_PASS: {
                    imgRequestStatus.setBackgroundColor(Utility.getColor(context, R.color.colorRequestStatusWaitingToPass));
                    txtRequestStatus.setText(R.string.vm_request_status_waiting_to_pass);
                    imgRequestStatus.setImageResource(R.drawable.ic_srequest_status_waiting);
                    break;
                }
                // Any status not listed above gets the error colour and shows its code as a
                // character.
                default: {
                    imgRequestStatus.setBackgroundColor(Utility.getColor(context, R.color.colorRequestStatusError));
                    txtRequestStatus.setText(context.getString(R.string.vm_request_status_special_unkown, (char)request.getRequestStatus()));
                    imgRequestStatus.setImageDrawable(null);
                    break;
                }
            }
            // Exactly one of the three controls is visible: the aborting label when an abort is
            // pending, the abort button for an active request, and the retry button otherwise.
            if (request.mustBeAborted()) {
                btnRequestAbort.setVisibility(View.GONE);
                btnRequestRetry.setVisibility(View.GONE);
                txtRequestAborting.setVisibility(View.VISIBLE);
            } else {
                if (request.isActive()) {
                    btnRequestAbort.setVisibility(View.VISIBLE);
                    btnRequestRetry.setVisibility(View.GONE);
                } else {
                    btnRequestAbort.setVisibility(View.GONE);
                    btnRequestRetry.setVisibility(View.VISIBLE);
                }
                txtRequestAborting.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View view) {
            // Dispatches by the id of the clicked view. Any view other than the two buttons counts
            // as a row selection.
            switch (view.getId()) {
                case R.id.btn_request_abort: {
                    if (mOnVMTargetRequestActionListener != null) {
                        mOnVMTargetRequestActionListener.onAbortRequest(requestId);
                    }
                    break;
                }
                case R.id.btn_request_retry: {
                    if (mOnVMTargetRequestActionListener != null) {
                        mOnVMTargetRequestActionListener.onRetryRequest(requestId);
                    }
                    break;
                }
                default: {
                    if (mOnVMTargetRequestActionListener != null) {
                        // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a layout
                        // is pending.
                        mOnVMTargetRequestActionListener.onRequestSelected(getAdapterPosition());
                    }
                    break;
                }
            }
        }

        /**
         * Expects exactly 14 digits. For example, "12345678901234" becomes "1234-56-78". Any other
         * length is returned unchanged.
         */
        static String parseLastModifiedDate(String lastModified) {
            if (lastModified.length() == 14) {
                return lastModified.substring(0, 4) + "-" + lastModified.substring(4, 6) + "-" + lastModified.substring(6, 8);
            }
            return lastModified;
        }

        /**
         * Takes characters 8 to 13 of a 14-character value. For example, "12345678901234" becomes
         * "90:12.34", with a dot before the last pair. Any other length is returned unchanged.
         */
        static String parseLastModifiedTime(String lastModified) {
            if (lastModified.length() == 14) {
                return lastModified.substring(8, 10) + ":" + lastModified.substring(10, 12) + "." + lastModified.substring(12, 14);
            }
            return lastModified;
        }

    }

    /**
     * Rows are stored in a SparseArray keyed by request id. Its ascending key order defines the
     * adapter positions, and the keys double as stable item ids.
     */
    private static class _Adapter extends RecyclerViewAdapterWithEmptyView<_ViewHolder> {
        private LayoutInflater mLayoutInflater;
        private SparseArray<VMTargetRequest> mRequests;
        private VMTargetPool mTargetPool;
        private OnVMTargetRequestActionListener mOnVMTargetRequestActionListener;

        _Adapter(final Context context, final VMTargetPool targetPool) {
            // Stable ids let RecyclerView match rows to the same requests across
            // notifyDataSetChanged.
            setHasStableIds(true);
            mLayoutInflater = LayoutInflater.from(context);
            mTargetPool = targetPool;
            mRequests = new SparseArray<>();
        }

        /**
         * Requests with duplicate ids keep only the last one given. A null argument simply empties
         * the list.
         */
        void set(final Iterable<VMTargetRequest> requests) {
            mRequests.clear();
            if (requests != null) {
                for (VMTargetRequest request:requests) {
                    mRequests.put(request.getRequestId(),request);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Inserts or refreshes one request. The insert is reported at the request's index in the
         * SparseArray, which keeps the ids in ascending order.
         */
        void change(final VMTargetRequest request) {
            // A negative index means the id is not stored yet.
            int index = mRequests.indexOfKey(request.getRequestId());
            if (index<0) {
                mRequests.put(request.getRequestId(),request);
                // The position is read again after put, because the insertion index depends on the
                // other keys. For example, with keys 3 and 8, inserting 5 reports position 1.
                notifyItemRangeInserted(mRequests.indexOfKey(request.getRequestId()),1);
            } else {
                // An existing entry keeps the stored object, and only that row is rebound.
                notifyItemRangeChanged(index,1);
            }
        }

        /**
         * Does nothing when the id is not present.
         */
        public void remove(final VMTargetRequest request) {
            int index = mRequests.indexOfKey(request.getRequestId());
            if (index>=0) {
                mRequests.removeAt(index);
                notifyItemRemoved(index);
            }

        }

        /**
         * Only view holders created after this call receive the new listener, because each holder
         * copies it in its constructor.
         */
        void setOnVMTargetRequestActionListener(OnVMTargetRequestActionListener listener) {
            mOnVMTargetRequestActionListener = listener;
            notifyDataSetChanged();
        }

        @Override
        public _ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Each new row is inflated with the listener currently held by the adapter.
                return new _ViewHolder(mLayoutInflater.inflate(R.layout.item_vm_request,parent,false),mOnVMTargetRequestActionListener);
        }

        @Override
        public void onBindViewHolder(_ViewHolder holder, int position) {
            // The position maps to the request with the position-th smallest id.
            VMTargetRequest request = mRequests.valueAt(position);
            holder.bind(request,mTargetPool.get(request.getTargetId()));
        }

        @Override
        public long getItemId(int position) {
            // The item id is the request id, which setHasStableIds(true) relies on.
            return mRequests.keyAt(position);
        }

        @Override
        public int getItemCount() {
            // The size of the SparseArray. It is zero after set(null), and then the empty view is
            // used.
            return mRequests.size();
        }
    }

}
