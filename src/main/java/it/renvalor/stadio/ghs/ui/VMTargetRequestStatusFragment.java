/*
 * Shows one request for a target and walks it from confirmation to result. A confirm message fills
 * the header card (target id, description, mode icon, text and passage switch) and either waits
 * for the swipe button or goes straight to the result layout. Confirming swaps the root
 * constraints to the result layout and puts one of two child fragments into it. The request is
 * sent only when that layout transition ends. Later status, offline and skip messages that match
 * the current request id are passed on to whichever child is shown, and they also switch the
 * retry/abort button between its modes. mCurrentFragment is the shared state that decides whether
 * such messages are handled at all.
 */
package it.renvalor.stadio.ghs.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;
import androidx.transition.TransitionManager;

import com.ebanx.swipebtn.SwipeButton;
import com.google.android.material.snackbar.Snackbar;

import it.renvalor.stadio.ghs.Constants;
import it.renvalor.stadio.ghs.GuardianApplication;
import it.renvalor.stadio.ghs.R;
import it.renvalor.stadio.ghs.data.Ticket;
import it.renvalor.stadio.ghs.data.VMTargetPool;
import it.renvalor.stadio.ghs.data.VMTargetRequest;
import it.renvalor.stadio.ghs.data.WhiteList;
import it.renvalor.stadio.guardianlib.ConvertUtils;
import it.renvalor.stadio.guardianlib.StringUtils;
import it.renvalor.stadio.guardianlib.Utility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Talks to the rest of the app only through messages: it receives them in onMessageReceived and
 * sends them with sendMessage, passing the request itself or its id. It never calls the activity
 * directly.
 */
public class VMTargetRequestStatusFragment extends VMHomeFragment
{
    /**
     * FRG_STEP and FRG_INFO also serve as indexes into mResultFragments, so they must stay 0 and 1
     * to match the two-slot array built in onCreateView. FRG_NONE means the confirmation layout is
     * showing.
     */
    private final static int FRG_NONE = -1;
    private final static int FRG_STEP = 0;
    private final static int FRG_INFO = 1;
    /**
     * FRG_NONE while the confirmation card is shown, otherwise the index of the child fragment in
     * the result area. Status messages are dropped while it is FRG_NONE, which also keeps -1 from
     * being used as an array index.
     */
    private int mCurrentFragment = FRG_NONE;

    /**
     * Listeners make the two transitions differ: the result transition sends the request when it
     * ends, and the default transition only adjusts the info text size.
     */
    private AutoTransition mResultLayoutTransition;
    private AutoTransition mDefaultLayoutTransition;

    /**
     * Comes from the application object and is used only to look up the description shown for a
     * target id.
     */
    private VMTargetPool mVMTargetPool;

    private WeakReference<VMHomeActivity> mWeakHome;

    /**
     * mPreviousRequest holds the request that the latest confirm message replaced. The retry
     * button reads it to decide whether to clone the older request rather than the current one.
     */
    private VMTargetRequest mRequest, mPreviousRequest;

    /**
     * Created on first use in the request-changed branch and reused after that. It is dismissed on
     * back, when a new ticket is read, and when the default layout comes back.
     */
    private Snackbar mSnackbar;

    /**
     * Built in onCreateView and set to null in onDestroyView, so it exists only while the view
     * does.
     */
    private ARequestResultFragment[] mResultFragments;

    private ConstraintLayout mRoot;

    private ImageView mImgRequestAction;
    private AppCompatTextView mTxtRequestInfo;
    private TextView mTxtTargetId;
    private TextView mTxtTargetDescr;
    private CompoundButton mSwitchPassage;
    private SwipeButton mBtnRequestConfirm;
    private Button mBtnRequestRetryAbort;

    public VMTargetRequestStatusFragment()
    {
    }

    /**
     * Inflates the confirmation layout, wires the back key, the swipe button, the retry/abort
     * button and both layout transitions, and creates the two result children ahead of time so
     * that later messages can index them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_vm_status, container, false);

        // A View's OnKeyListener receives key events only while the view has focus, so the root is
        // made focusable in touch mode and given focus here; without this, back would never reach
        // the listener below.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // Acts only on ACTION_UP of the back key, so one press triggers once. It returns true to
        // consume that press, and false for every other key so that normal handling goes on.
        view.setOnKeyListener((View v, int keyCode, KeyEvent event) ->
        {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
            {
                if (mSnackbar != null && mSnackbar.isShown())
                {
                    mSnackbar.dismiss();
                }

                // mRequest can still be null here if no confirm message has arrived yet; it is
                // sent as the message payload whatever it is.
                sendMessage(Constants.MSG_FROM_FRAGMENT_CANCEL_OR_HIDE_REQUEST, 0, mRequest);

                return true;
            }

            return false;
        });

        // activity
        mWeakHome = new WeakReference<>((VMHomeActivity)getActivity());

        // widget
        mRoot = view.findViewById(R.id.root);
        mImgRequestAction = view.findViewById(R.id.img_request_action);
        mTxtRequestInfo = view.findViewById(R.id.text_request_info);
        mTxtTargetId = view.findViewById(R.id.text_target_id);
        mTxtTargetDescr = view.findViewById(R.id.text_target_descr);
        mSwitchPassage = view.findViewById(R.id.switch_passage);
        mBtnRequestConfirm = view.findViewById(R.id.btn_request_confirm);
        mBtnRequestRetryAbort = view.findViewById(R.id.btn_request_retry_abort);

        // Runs when the swipe button reaches its active state.
        mBtnRequestConfirm.setOnActiveListener(() ->
        {
            // Before the first request there is nothing to confirm: the button goes back.
            if (mRequest == null)
            {
                mBtnRequestConfirm.toggleState();
                return;
            }

            // The switch is hidden for info requests, so their action is left untouched. For every
            // other mode the wait-passage bit follows the switch and no other bit changes: OR sets
            // it, AND with its complement clears it.
            if ((mRequest.getAction() & VMTargetRequest.ACTION_VM_TICKET_INFO) != VMTargetRequest.ACTION_VM_TICKET_INFO)
            {
                // passage flag follows the switch
                if (mSwitchPassage.isChecked())
                {
                    mRequest.setAction(mRequest.getAction() | VMTargetRequest.ACTION_FLAG_WAIT_PASSAGE);
                }
                else
                {
                    mRequest.setAction(mRequest.getAction() & (~VMTargetRequest.ACTION_FLAG_WAIT_PASSAGE));
                }
            }

            // This does not send anything yet; the send happens in the result transition's end
            // callback.
            showResultLayout();
        });

        // The request is sent only once the layout has finished animating to the result form.
        // onTransitionEnd reads mRequest at that moment, so if another confirm message replaced
        // the request during the animation, the newer one is sent.
        mResultLayoutTransition = new AutoTransition();
        mResultLayoutTransition.addListener(new TransitionListenerAdapter()
        {
            @Override
            public void onTransitionEnd(Transition transition)
            {
                sendMessage(Constants.MSG_FROM_FRAGMENT_SEND_REQUEST, 0, mRequest);
            }
        });

        // While the default layout animates, autosizing is turned off and a fixed 14sp size is
        // used. Uniform autosizing comes back at transition end, so the size is worked out again
        // only for the final bounds.
        mDefaultLayoutTransition = new AutoTransition();
        mDefaultLayoutTransition.addListener(new TransitionListenerAdapter()
        {
            @Override
            public void onTransitionStart(Transition transition)
            {
                TextViewCompat.setAutoSizeTextTypeWithDefaults(mTxtRequestInfo, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
                mTxtRequestInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }
            @Override
            public void onTransitionEnd(Transition transition)
            {
                TextViewCompat.setAutoSizeTextTypeWithDefaults(mTxtRequestInfo, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            }
        });

        // The tag and the request's activity must agree: retry needs an inactive request tagged
        // "retry", and abort needs an active request tagged "abort". Any other combination, such
        // as a tag left over from an earlier state, makes the click do nothing.
        mBtnRequestRetryAbort.setOnClickListener(v ->
        {
            if (!(mRequest.isActive()) && "retry".equals(mBtnRequestRetryAbort.getTag()))
            {
                // When the current action equals 259, the value StepFragment sends when its
                // unauthorized step is tapped, and the previous request was an unlock for the same
                // code, the previous request's id is cloned instead of the current one. Otherwise
                // the current request's id is cloned.
                if ((mRequest.getAction() == 259) &&
                        (mPreviousRequest != null) &&
                        (mPreviousRequest.getAction() & VMTargetRequest.ACTION_VM_TICKET_UNLOCK) == VMTargetRequest.ACTION_VM_TICKET_UNLOCK &&
                        (StringUtils.safeCompare(mPreviousRequest.getCode(), mRequest.getCode()) == 0))
                {
                    // Clone and abort messages carry only the request id in arg1 and send null as
                    // the payload.
                    sendMessage(Constants.MSG_FROM_FRAGMENT_CLONE_REQUEST, mPreviousRequest.getRequestId(), null);
                }
                else
                {
                    sendMessage(Constants.MSG_FROM_FRAGMENT_CLONE_REQUEST, mRequest.getRequestId(), null);
                }
            }
            else if ((mRequest.isActive()) && "abort".equals(mBtnRequestRetryAbort.getTag()))
            {
                sendMessage(Constants.MSG_FROM_FRAGMENT_ABORT_REQUEST, mRequest.getRequestId(), null);
            }
        });

        // Two slots, matching FRG_STEP = 0 and FRG_INFO = 1.
        mResultFragments = new ARequestResultFragment[2];
        mResultFragments[FRG_STEP] = new StepFragment();
        mResultFragments[FRG_INFO] = new InfoFragment();

        mVMTargetPool = ((GuardianApplication)getActivity().getApplication()).getVMTargetPool();

        return view;
    }
    /**
     * Status messages carry the request id in arg1. Any message whose id differs from the current
     * request's is ignored, so late updates for a request that has been replaced do not touch the
     * screen.
     */
    @Override
    public void onMessageReceived(int what, int arg1, int arg2, int arg3, Object data)
    {
        switch (what)
        {
            // new request
            case Constants.MSG_TO_FRAGMENT_CONFIRM_REQUEST:
            {
                // The old request is shifted into mPreviousRequest even when the new payload is
                // null. In that case mRequest becomes null, the header is left as it was, and
                // later status messages and ticket reads are dropped until a non-null request
                // arrives.
                mPreviousRequest = mRequest;
                mRequest = (VMTargetRequest)data;

                if (mRequest != null)
                {
                    // The mode branches are checked in a fixed order: info, then pre-auth, then
                    // with-ticket, then manual, and the first one that matches wins. An action
                    // with both the pre-auth and with-ticket bits therefore gets the pre-auth
                    // look. An action with none of them keeps the previous icon and text, and no
                    // child is told about it.
                    int action_value = mRequest.getAction();

                    // The target id is an int, as sendTicketRequest's signature shows; the "%s"
                    // format turns it into text for the TextView.
                    mTxtTargetId.setText(String.format("%s", mRequest.getTargetId()));
                    mTxtTargetDescr.setText(mVMTargetPool.getTargetDescr(mRequest.getTargetId()));

                    if ((action_value & VMTargetRequest.ACTION_VM_TICKET_INFO) == VMTargetRequest.ACTION_VM_TICKET_INFO)
                    {
                        mImgRequestAction.setImageResource(R.drawable.ic_srequest_info);
                        mImgRequestAction.setBackgroundResource(R.drawable.shape_confirm_icon_mode_info);
                        mTxtRequestInfo.setText(getContext().getString(R.string.request_info_with_ticket, mRequest.getCode()));
                        // The switch is hidden for info requests because the swipe handler skips
                        // the passage bit for them.
                        mSwitchPassage.setVisibility(View.GONE);

                        // Only the child that matches the mode is reset. InfoFragment ignores this
                        // call until its view exists, and StepFragment stores the request even
                        // before it has an adapter.
                        mResultFragments[FRG_INFO].onNewRequest(mRequest);
                    }
                    else if ((action_value & VMTargetRequest.ACTION_FLAG_PRE_AUTH) == VMTargetRequest.ACTION_FLAG_PRE_AUTH)
                    {
                        mImgRequestAction.setImageResource(R.drawable.ic_srequest_preauth);
                        mImgRequestAction.setBackgroundResource(R.drawable.shape_confirm_icon_mode_preauth);
                        mTxtRequestInfo.setText(getContext().getString(R.string.request_unlock_with_ticket_preauth, mRequest.getCode()));
                        // The switch starts from the request's own wait-passage bit, and the swipe
                        // handler writes the user's choice back into the action.
                        mSwitchPassage.setChecked((action_value & VMTargetRequest.ACTION_FLAG_WAIT_PASSAGE) == VMTargetRequest.ACTION_FLAG_WAIT_PASSAGE);
                        mSwitchPassage.setVisibility(View.VISIBLE);

                        mResultFragments[FRG_STEP].onNewRequest(mRequest);
                    }
                    else if ((action_value & VMTargetRequest.ACTION_FLAG_WITH_TICKET) == VMTargetRequest.ACTION_FLAG_WITH_TICKET)
                    {
                        mImgRequestAction.setImageResource(R.drawable.ic_srequest_ticket);
                        mImgRequestAction.setBackgroundResource(R.drawable.shape_confirm_icon_mode_ticket);
                        mTxtRequestInfo.setText(getContext().getString(R.string.request_unlock_with_ticket, mRequest.getCode()));
                        mSwitchPassage.setChecked((action_value & VMTargetRequest.ACTION_FLAG_WAIT_PASSAGE) == VMTargetRequest.ACTION_FLAG_WAIT_PASSAGE);
                        mSwitchPassage.setVisibility(View.VISIBLE);

                        mResultFragments[FRG_STEP].onNewRequest(mRequest);
                    }
                    else if ((action_value & VMTargetRequest.ACTION_FLAG_MANUAL_UNLOCKS) == VMTargetRequest.ACTION_FLAG_MANUAL_UNLOCKS)
                    {
                        mImgRequestAction.setImageResource(R.drawable.ic_srequest_manual);
                        mImgRequestAction.setBackgroundResource(R.drawable.shape_confirm_icon_mode_manual);
                        // The text uses the plural form chosen by the request's manual-unlock
                        // count.
                        mTxtRequestInfo.setText(Utility.getPlural(getContext(), R.plurals.request_manual_unlocks, mRequest.getManualUnlocks()));
                        mSwitchPassage.setChecked((action_value & VMTargetRequest.ACTION_FLAG_WAIT_PASSAGE) == VMTargetRequest.ACTION_FLAG_WAIT_PASSAGE);
                        mSwitchPassage.setVisibility(View.VISIBLE);

                        mResultFragments[FRG_STEP].onNewRequest(mRequest);
                    }

                    // With the no-confirmation bit set, the swipe step is skipped and the result
                    // layout appears at once, which sends the request when its transition ends.
                    // Otherwise the confirmation card comes back, and that does nothing if it is
                    // already showing.
                    if ((action_value & VMTargetRequest.ACTION_FLAG_NO_CONFIRMATION) == VMTargetRequest.ACTION_FLAG_NO_CONFIRMATION)
                    {
                        showResultLayout();
                    }
                    else
                    {
                        showDefaultLayout();
                    }
                }
            }
            break;

            // request changed
            case Constants.MSG_TO_FRAGMENT_REQUEST_CHANGED:
            {
                // Three things must hold: there is a current request, its id matches arg1, and a
                // result child is showing. The last check also keeps mResultFragments from being
                // indexed with -1.
                if (mRequest != null && mRequest.getRequestId() == arg1 && mCurrentFragment != FRG_NONE)
                {
                    mResultFragments[mCurrentFragment].onRequestChange(mRequest);

                    // While an abort is pending, the button only changes its text and is disabled.
                    // Its tag and visibility stay as they were, so the click handler cannot fire.
                    if (mRequest.mustBeAborted())
                    {
                        mBtnRequestRetryAbort.setText(R.string.request_aborting);
                        mBtnRequestRetryAbort.setEnabled(false);
                    }
                    else if (mRequest.isActive())
                    {
                        mBtnRequestRetryAbort.setText(R.string.abort_request);
                        mBtnRequestRetryAbort.setTag("abort");
                        mBtnRequestRetryAbort.setVisibility(View.VISIBLE);
                        mBtnRequestRetryAbort.setEnabled(true);
                    }
                    else
                    {
                        // Once the request is no longer active, the button offers retry. The retry
                        // branch of the click handler reads the tag set here.
                        mBtnRequestRetryAbort.setText(R.string.retry_request);
                        mBtnRequestRetryAbort.setTag("retry");
                        mBtnRequestRetryAbort.setVisibility(View.VISIBLE);
                        mBtnRequestRetryAbort.setEnabled(true);

                        int action_value = mRequest.getAction();

                        // The prompt to read a new code appears only for with-ticket requests that
                        // went through the swipe confirmation and did not end in an abnormal
                        // status.
                        if ((action_value & VMTargetRequest.ACTION_FLAG_WITH_TICKET) == VMTargetRequest.ACTION_FLAG_WITH_TICKET &&
                                (action_value & VMTargetRequest.ACTION_FLAG_NO_CONFIRMATION) != VMTargetRequest.ACTION_FLAG_NO_CONFIRMATION &&
                                !(mRequest.isAbnormalStatus()))
                        {

                            // Anchored to the root layout and shown for LENGTH_LONG. The single
                            // instance is reused for every later prompt.
                            if (mSnackbar == null)
                            {
                                mSnackbar = Snackbar.make(mRoot, R.string.read_code_send_new_request, Snackbar.LENGTH_LONG);
                            }
                            mSnackbar.show();
                        }
                    }
                }
            }
            break;

            // connection offline
            case Constants.MSG_TO_FRAGMENT_ERR_OFFLINE:
            {
                // An offline report on the current request lets the child show it and turns the
                // button into retry whatever state it was in before.
                if (mRequest != null && mRequest.getRequestId() == arg1 && mCurrentFragment != FRG_NONE)
                {
                    mResultFragments[mCurrentFragment].onConnectionOffline(mRequest);
                    mBtnRequestRetryAbort.setText(R.string.retry_request);
                    mBtnRequestRetryAbort.setTag("retry");
                    mBtnRequestRetryAbort.setVisibility(View.VISIBLE);
                    mBtnRequestRetryAbort.setEnabled(true);
                }
            }
            break;

            // request skipped
            case Constants.MSG_TO_FRAGMENT_ERR_SKIPPED:
            {
                // A skipped request is treated like offline: the child shows it and retry is
                // offered.
                if (mRequest != null && mRequest.getRequestId() == arg1 && mCurrentFragment != FRG_NONE)
                {
                    mResultFragments[mCurrentFragment].onRequestSkipped(mRequest);
                    mBtnRequestRetryAbort.setText(R.string.retry_request);
                    mBtnRequestRetryAbort.setTag("retry");
                    mBtnRequestRetryAbort.setVisibility(View.VISIBLE);
                    mBtnRequestRetryAbort.setEnabled(true);
                }
            }
            break;

            // code read
            case Constants.MSG_TO_FRAGMENT_TICKET_READ:
            {
                // A read code is ignored before the first request, and while the current request is still active, unless its
                // status is 48. It is also ignored for requests without bit 2. Any snackbar still
                // on screen is dismissed before the new ticket request is sent.
                if (mRequest == null || (mRequest.getRequestStatus() != VMTargetRequest.RequestStatus.NONE) && mRequest.isActive())
                {
                    // Tracing the condition: a request whose status is still NONE passes even
                    // while it is active, so a code read at that point replaces it. An active
                    // request with any other status keeps the screen.
                    break;
                }
                else if ((mRequest.getAction() & VMTargetRequest.ACTION_FLAG_WITH_TICKET) != VMTargetRequest.ACTION_FLAG_WITH_TICKET)
                {
                    break;
                }
                if (mSnackbar != null && mSnackbar.isShown())
                {
                    mSnackbar.dismiss();
                }
                // The new ticket request reuses the current target id and action. The code is the
                // message payload cast to String, so this message must carry a String.
                sendTicketRequest(mRequest.getTargetId(), mRequest.getAction(), (String)data);
            }
            break;
        }
    }

    /**
     * After the view is destroyed no child is considered shown, so status messages are dropped
     * until onCreateView builds the children again.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        mCurrentFragment = FRG_NONE;
        mResultFragments = null;
    }

    /**
     * The target id goes in arg1 and the action in arg2, and the passage direction is always IN
     * here.
     */
    private void sendTicketRequest(int targetId, int action, String code)
    {
        sendMessage(Constants.MSG_FROM_FRAGMENT_CONFIRM_REQUEST_TICKET, targetId, action, Ticket.PassageDirection.IN, code);
    }
    /**
     * Does nothing while the confirmation card is already showing. Otherwise it resets the swipe
     * button if it was left active, closes any snackbar, and restores the constraints stored in
     * the base layout resource. The child fragment stays in its container, and only the
     * constraints change.
     */
    private void showDefaultLayout()
    {
        if (mCurrentFragment != FRG_NONE)
        {
            mCurrentFragment = FRG_NONE;

            if (mBtnRequestConfirm.isActive())
            {
                mBtnRequestConfirm.toggleState();
            }

            if (mSnackbar != null && mSnackbar.isShown())
            {
                mSnackbar.dismiss();
            }

            ConstraintSet constraintSet = new ConstraintSet();

            // Cloning from the layout resource, rather than from the live root, gives back the
            // original constraints whatever state the root is in now.
            constraintSet.clone(getContext(), R.layout.fragment_vm_status);
            constraintSet.applyTo(mRoot);

            TransitionManager.beginDelayedTransition(mRoot, mDefaultLayoutTransition);
        }
    }
    /**
     * Picks the child by the info bit and sets mCurrentFragment before anything else, so status
     * messages that arrive during the animation already reach the right child. It then puts that
     * child into the request_result container and applies the constraints of the with-result
     * layout.
     */
    private void showResultLayout()
    {
        if ((mRequest.getAction() & VMTargetRequest.ACTION_VM_TICKET_INFO) == VMTargetRequest.ACTION_VM_TICKET_INFO)
        {
            mCurrentFragment = FRG_INFO;
        }
        else
        {
            mCurrentFragment = FRG_STEP;
        }

        // commit() only schedules the replacement, so the child's view may not exist yet when
        // onNewRequest or the first status message reaches it.
        getFragmentManager().beginTransaction().replace(R.id.request_result, mResultFragments[mCurrentFragment]).commit();

        ConstraintSet constraintSet = new ConstraintSet();

        constraintSet.clone(getContext(), R.layout.fragment_vm_status_with_result);
        constraintSet.applyTo(mRoot);

        // The transition given here is the one whose end sends MSG_FROM_FRAGMENT_SEND_REQUEST.
        // This method is the only place that sends a confirmed request.
        TransitionManager.beginDelayedTransition(mRoot, mResultLayoutTransition);
    }

    /**
     * Shows what an info request returns: fixed header fields for the authorization result and the
     * ticket, plus a list with one row per whitelist tag, both filled from VMTargetRequest.Info.
     */
    public static class InfoFragment extends ARequestResultFragment
    {
        private _Adapter mAdapter;

        private ImageView imgRequestStatus;
        private TextView txtRequestStatus;
        private TextView txtPerformance;
        private TextView txtTicketRowseat;
        private TextView txtTicketPrice;
        private TextView txtTicketBirthDate;
        private TextView txtTicketBirthPlace;
        private TextView txtTicketOwner;
        private TextView txtTicketLastPassageDate;
        private TextView txtTicketLastPassageGate;
        private TextView txtTicketLastPassageDirection;
        private TextView txtTicketLastPassageSector;
        private TextView txtTicketMediaType;
        private TextView txtTicketStatus;
        private TextView txtTicketNotes;
        private TextView lblTicketDigital;

        public InfoFragment()
        {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View view = inflater.inflate(R.layout.fragment_vm_status_with_result_info, container, false);

            RecyclerView lstInfo = view.findViewById(R.id.list_info);
            lstInfo.setLayoutManager(new LinearLayoutManager(getContext()));
            // The order of mTags sets the row order, 17 rows here. Tags that readHeader and
            // readValue know but that are not in this array, such as TAG_NAME or TAG_PAST, are
            // never shown as rows.
            mAdapter = new _Adapter(getContext());
            mAdapter.mTags = new byte[]
                    {
                            WhiteList.TAG_TCOD, // tcod
                            WhiteList.TAG_TALT, // talt
                            WhiteList.TAG_TISY, // tisy
                            WhiteList.TAG_SELD, // seld
                            WhiteList.TAG_DVAL, // dval
                            WhiteList.TAG_DVA1, // dva1
                            WhiteList.TAG_DVA2, // dva2
                            WhiteList.TAG_DBDE, // dbde
                            WhiteList.TAG_ISTI, // isti
                            WhiteList.TAG_CART, // cart
                            WhiteList.TAG_PRST, // prst
                            WhiteList.TAG_SIFI, // sifi
                            WhiteList.TAG_SENO, // seno
                            WhiteList.TAG_TISC, // tisc
                            WhiteList.TAG_MTCO, // mtco
                            WhiteList.TAG_STAT, // stad
                            WhiteList.TAG_NOTE // note
                    };
            lstInfo.setAdapter(mAdapter);

            // disable nested scrolling on the list
            ViewCompat.setNestedScrollingEnabled(lstInfo, false);

            imgRequestStatus = view.findViewById(R.id.img_request_auth);
            txtRequestStatus = view.findViewById(R.id.text_request_auth);
            txtPerformance = view.findViewById(R.id.text_performance);
            txtTicketRowseat = view.findViewById(R.id.text_ticket_rowseat);
            txtTicketPrice = view.findViewById(R.id.text_ticket_price);
            txtTicketBirthDate = view.findViewById(R.id.text_ticket_birthdate);
            txtTicketBirthPlace = view.findViewById(R.id.text_ticket_birthplace);
            txtTicketOwner = view.findViewById(R.id.text_ticket_owner);
            txtTicketLastPassageDate = view.findViewById(R.id.text_ticket_lastpassage_date);
            txtTicketLastPassageGate = view.findViewById(R.id.text_ticket_lastpassage_gate);
            txtTicketLastPassageDirection = view.findViewById(R.id.text_ticket_lastpassage_direction);
            txtTicketLastPassageSector = view.findViewById(R.id.text_ticket_lastpassage_sector);
            txtTicketMediaType = view.findViewById(R.id.text_ticket_mediatype);
            txtTicketStatus = view.findViewById(R.id.text_ticket_status);
            txtTicketNotes = view.findViewById(R.id.text_ticket_notes);
            lblTicketDigital = view.findViewById(R.id.label_ticket_digital);

            // show more... (jump to the other info label)
            final View anchor = view.findViewById(R.id.label_other_info);
            // The label is expected to sit two levels below a direct child of the scroll view.
            // Adding the header's top to the label's own top gives its offset in the scroll
            // content. For example, a header at 600 and a label at 40 within it scroll to 640.
            anchor.setOnClickListener((v) ->
            {
                // compute scroll Y position relative
                // to the visible area of the root container

                View vwHeader = ((View)v.getParent().getParent());
                int scrollTo = vwHeader.getTop() + v.getTop();

                // scroll over the view
                ((NestedScrollView)view).smoothScrollTo(0, scrollTo);
            });


            return view;
        }

        /**
         * Clears every field and resets the status image, but only once the view exists; an
         * earlier call does nothing. The list adapter keeps its previous Info until the next
         * onRequestChange.
         */
        @Override
        void onNewRequest(VMTargetRequest req)
        {
            if (getView() != null)
            {
                txtRequestStatus.setText("");

                imgRequestStatus.setImageDrawable(null);
                imgRequestStatus.setBackgroundColor(Utility.getColor(getContext(), R.color.colorRequestInfoAuthorized));
                txtPerformance.setText("");
                txtTicketRowseat.setText("");
                txtTicketPrice.setText("");
                txtTicketBirthDate.setText("");
                txtTicketBirthPlace.setText("");
                txtTicketOwner.setText("");
                txtTicketLastPassageDate.setText("");
                txtTicketLastPassageGate.setText("");
                txtTicketLastPassageDirection.setText("");
                txtTicketLastPassageSector.setText("");
                txtTicketMediaType.setText("");
                txtTicketStatus.setText("");
                txtTicketNotes.setText("");
                // INVISIBLE rather than GONE keeps the label's space, so the layout does not shift
                // when it appears.
                lblTicketDigital.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Only INTERNAL_DONE with a non-null Info fills the ticket fields. Every other status sets
         * only the owner text to the request code, the status text and the status image. The list
         * is updated after the switch for every status.
         */
        @Override
        public synchronized void onRequestChange(VMTargetRequest req)
        {

            VMTargetRequest.Info info = req.getInfo();

            switch (req.getRequestStatus())
            {
                case VMTargetRequest.RequestStatus.INTERNAL_DONE:
                {
                    if (info != null)
                    {
                        if (info.authorized == VMTargetRequest.Info.AUTHORIZED)
                        {
                            imgRequestStatus.setImageResource(R.drawable.ic_srequest_status_passed);
                            imgRequestStatus.setBackgroundColor(Utility.getColor(getContext(), R.color.colorRequestInfoAuthorized));
                        }
                        else
                        {
                            imgRequestStatus.setImageResource(R.drawable.ic_srequest_status_unauthorized);
                            imgRequestStatus.setBackgroundColor(Utility.getColor(getContext(), R.color.colorRequestInfoNotAuthorized));
                        }

                        txtRequestStatus.setText(info.authDescr);
                        txtPerformance.setText(info.performance);
                        txtTicketRowseat.setText(info.ordinePosto);
                        // Code and description are joined with " - ". The same pattern is used for
                        // the gate, sector, media type and ticket status below.
                        txtTicketPrice.setText(StringUtils.join(" - ", true, info.priceCategory, info.priceCategoryDescr));
                        txtTicketBirthDate.setText(ConvertUtils.formatDateString8(info.birthDate));
                        txtTicketBirthPlace.setText(info.birthPlace);
                        txtTicketOwner.setText(StringUtils.nvl(info.owner, req.getCode()));

                        // The last-passage fields are filled only when a passage date is present.
                        // Otherwise they keep the empty values set by onNewRequest. The direction
                        // shows exit only for 'O' and entry for any other character.
                        if (!StringUtils.isNullOrEmpty(info.passageDate))
                        {
                            txtTicketLastPassageDate.setText(ConvertUtils.formatDateString14(info.passageDate));
                            txtTicketLastPassageGate.setText(StringUtils.join(" - ", true, info.passageGateId + "", info.passageGateDescr));
                            txtTicketLastPassageDirection.setText(getString(info.passageDirection == 'O' ? R.string.direction_exit : R.string.direction_entry));
                            txtTicketLastPassageSector.setText(StringUtils.join(" - ", true, info.passageSector, info.passageSectorDescr));
                        }

                        txtTicketMediaType.setText(StringUtils.join(" - ", true, info.mediaTypeCode, info.mediaTypeDescr));
                        txtTicketStatus.setText(StringUtils.join(" - ", true, info.statusTicket, info.statusTicketDescr));
                        txtTicketNotes.setText(info.notes);

                        // The label is shown only when the Info reports a digital ticket;
                        // otherwise it stays INVISIBLE so its space is kept.
                        lblTicketDigital.setVisibility(info.isDigital() ? View.VISIBLE : View.INVISIBLE);
                    }
                    else
                    {
                        txtTicketOwner.setText(req.getCode());
                        // A finished request without Info shows its raw status as a character: the
                        // int is cast to char, so a status of 65 would read "Status A".
                        txtRequestStatus.setText(String.format("Status %s", (char)req.getRequestStatus()));
                        imgRequestStatus.setImageDrawable(null);
                        imgRequestStatus.setBackgroundColor(Utility.getColor(getContext(), R.color.colorRequestInfoNotAuthorized));
                    }
                }
                break;
                case VMTargetRequest.RequestStatus.NONE:
                {
                    txtTicketOwner.setText(req.getCode());
                    txtRequestStatus.setText(R.string.waiting);
                    imgRequestStatus.setImageResource(R.drawable.ic_srequest_status_waiting);
                    imgRequestStatus.setBackgroundColor(Utility.getColor(getContext(), R.color.colorRequestInfoAuthorized));
                }
                break;
                case VMTargetRequest.RequestStatus.NOT_EXISTING_DEVICE:
                {
                    txtTicketOwner.setText(req.getCode());
                    txtRequestStatus.setText(R.string.vm_request_status_not_existing_device);
                    imgRequestStatus.setImageResource(R.drawable.ic_srequest_status_error);
                    imgRequestStatus.setBackgroundColor(Utility.getColor(getContext(), R.color.colorRequestInfoNotAuthorized));
                }
                break;
                case VMTargetRequest.RequestStatus.NOT_RUNNING_DEVICE:
                {
                    txtTicketOwner.setText(req.getCode());
                    txtRequestStatus.setText(R.string.vm_request_status_not_running_device);
                    imgRequestStatus.setImageResource(R.drawable.ic_srequest_status_error);
                    imgRequestStatus.setBackgroundColor(Utility.getColor(getContext(), R.color.colorRequestInfoNotAuthorized));
                }
                break;
                case VMTargetRequest.RequestStatus.NOT_READY_OR_AVAILABLE:
                {
                    txtTicketOwner.setText(req.getCode());
                    txtRequestStatus.setText(R.string.vm_request_status_not_ready);
                    imgRequestStatus.setImageResource(R.drawable.ic_srequest_status_error);
                    imgRequestStatus.setBackgroundColor(Utility.getColor(getContext(), R.color.colorRequestInfoNotAuthorized));
                }
                break;
                case VMTargetRequest.RequestStatus.NOT_SUPPORTED_COMMAND:
                {
                    txtTicketOwner.setText(req.getCode());
                    txtRequestStatus.setText(R.string.vm_request_status_not_supported_command);
                    imgRequestStatus.setImageResource(R.drawable.ic_srequest_status_error);
                    imgRequestStatus.setBackgroundColor(Utility.getColor(getContext(), R.color.colorRequestInfoNotAuthorized));
                }
                break;
                default:
                {
                    txtTicketOwner.setText(req.getCode());
                    txtRequestStatus.setText(String.format("Status %s", (char)req.getRequestStatus()));
                    imgRequestStatus.setImageDrawable(null);
                    imgRequestStatus.setBackgroundColor(Utility.getColor(getContext(), R.color.colorRequestInfoNotAuthorized));
                }
                break;
            }

            // The adapter gets the Info for every status, null in the error cases. A null Info
            // makes readValue return null for every row, so all values show empty while the
            // headers stay.
            mAdapter.mInfo = info;
            mAdapter.notifyDataSetChanged();
        }

        /**
         * Only the header area changes: the owner shows the request code and a block icon appears.
         * The list keeps whatever it showed before.
         */
        @Override
        void onConnectionOffline(VMTargetRequest req)
        {
            txtTicketOwner.setText(req.getCode());
            txtRequestStatus.setText(R.string.vm_request_status_special_offline);
            imgRequestStatus.setImageResource(R.drawable.ic_block);
            imgRequestStatus.setBackgroundColor(Utility.getColor(getContext(), R.color.colorRequestInfoNotAuthorized));
        }

        /**
         * Same as the offline case except for the status text.
         */
        @Override
        void onRequestSkipped(VMTargetRequest req)
        {
            txtTicketOwner.setText(req.getCode());
            txtRequestStatus.setText(R.string.vm_request_status_special_skipped);
            imgRequestStatus.setImageResource(R.drawable.ic_block);
            imgRequestStatus.setBackgroundColor(Utility.getColor(getContext(), R.color.colorRequestInfoNotAuthorized));
        }

        /**
         * One row per byte in mTags, showing a localized header and the matching Info value.
         * InfoFragment sets mTags and mInfo directly through package access and then asks for a
         * rebind.
         */
        private static class _Adapter extends RecyclerView.Adapter<_ViewHolder>
        {
            private Context mContext;
            private LayoutInflater mLayoutInflater;

            byte[] mTags;
            VMTargetRequest.Info mInfo;

            _Adapter(Context context)
            {
                mContext = context;
                mLayoutInflater = LayoutInflater.from(mContext);
            }

            @Override
            public int getItemCount()
            {
                // No rows until InfoFragment has assigned the tag array.
                return (mTags == null) ? 0 : mTags.length;
            }
            @Override
            public void onBindViewHolder(_ViewHolder holder, int position)
            {
                holder.mTxtHeader.setText(readHeader(mTags[position]));
                holder.mTxtValue.setText(readValue(mTags[position]));
            }
            @Override
            public _ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                return new _ViewHolder(mLayoutInflater.inflate(R.layout.item_vm_status_with_result_info, parent, false));
            }
            /**
             * Unknown tags give null, which leaves the header TextView empty.
             */
            private String readHeader(byte tag)
            {
                switch (tag)
                {
                    case WhiteList.TAG_ISTI:
                        return mContext.getString(R.string.request_info_header_isti);
                    case WhiteList.TAG_PRST:
                        return mContext.getString(R.string.request_info_header_prst);
                    case WhiteList.TAG_DVA1:
                        return mContext.getString(R.string.request_info_header_dva1);
                    case WhiteList.TAG_DVA2:
                        return mContext.getString(R.string.request_info_header_dva2);
                    case WhiteList.TAG_DVAL:
                        return mContext.getString(R.string.request_info_header_dval);
                    case WhiteList.TAG_EVTI:
                        return mContext.getString(R.string.request_info_header_evti);
                    case WhiteList.TAG_TITI:
                        return mContext.getString(R.string.request_info_header_titi);
                    case WhiteList.TAG_MTCO:
                        return mContext.getString(R.string.request_info_header_mtco);
                    case WhiteList.TAG_ORPO:
                        return mContext.getString(R.string.request_info_header_orpo);
                    case WhiteList.TAG_PASD:
                        return mContext.getString(R.string.request_info_header_pasd);
                    case WhiteList.TAG_CART:
                        return mContext.getString(R.string.request_info_header_cart);
                    case WhiteList.TAG_DBDE:
                        return mContext.getString(R.string.request_info_header_dbde);
                    case WhiteList.TAG_TCOD:
                        return mContext.getString(R.string.request_info_header_tcod);
                    case WhiteList.TAG_NAME:
                        return mContext.getString(R.string.request_info_header_name);
                    case WhiteList.TAG_DNAS:
                        return mContext.getString(R.string.request_info_header_dnas);
                    case WhiteList.TAG_LNAS:
                        return mContext.getString(R.string.request_info_header_lnas);
                    case WhiteList.TAG_SELD:
                        return mContext.getString(R.string.request_info_header_seld);
                    case WhiteList.TAG_NOTE:
                        return mContext.getString(R.string.request_info_header_note);
                    case WhiteList.TAG_SIFI:
                        return mContext.getString(R.string.request_info_header_sifi);
                    case WhiteList.TAG_TISY:
                        return mContext.getString(R.string.request_info_header_tisy);
                    case WhiteList.TAG_SENO:
                        return mContext.getString(R.string.request_info_header_seno);
                    case WhiteList.TAG_TISC:
                        return mContext.getString(R.string.request_info_header_tisc);
                    case WhiteList.TAG_TALT:
                        return mContext.getString(R.string.request_info_header_talt);
                    case WhiteList.TAG_PAST:
                        return mContext.getString(R.string.request_info_header_past);
                    case WhiteList.TAG_PASV:
                        return mContext.getString(R.string.request_info_header_pasv);
                    case WhiteList.TAG_PASS:
                        return mContext.getString(R.string.request_info_header_pass);
                    case WhiteList.TAG_STAT:
                        return mContext.getString(R.string.request_info_header_stad);
                }

                return null;
            }
            /**
             * Returns null for every tag while no Info is set. Paired fields are formatted as
             * "[code] description", and a null description becomes an empty string, so code "X"
             * with no description shows "[X] ".
             */
            private String readValue(byte tag)
            {
                String value = null;

                if (mInfo != null)
                {
                    switch (tag)
                    {
                        case WhiteList.TAG_ISTI:
                            value = mInfo.issuingDate;
                            break;
                        case WhiteList.TAG_DVAL:
                            value = ConvertUtils.formatDateString8(mInfo.validityDate);
                            break;
                        case WhiteList.TAG_DVA1:
                            value = ConvertUtils.formatDateString8(mInfo.validityDateStart);
                            break;
                        case WhiteList.TAG_DVA2:
                            value = ConvertUtils.formatDateString8(mInfo.validityDateEnd);
                            break;
                        case WhiteList.TAG_EVTI:
                            value = mInfo.performance;
                            break;
                        case WhiteList.TAG_CART:
                            value = mInfo.emiCard;
                            break;
                        case WhiteList.TAG_PRST:
                            value = mInfo.emiProg;
                            break;
                        case WhiteList.TAG_DBDE:
                            value = mInfo.dataBase;
                            break;
                        case WhiteList.TAG_TCOD:
                            value = mInfo.code;
                            break;
                        case WhiteList.TAG_NAME:
                            value = mInfo.owner;
                            break;
                        case WhiteList.TAG_LNAS:
                            value = mInfo.birthPlace;
                            break;
                        case WhiteList.TAG_DNAS:
                            value = mInfo.birthDate;
                            break;
                        case WhiteList.TAG_SELD:
                            value = mInfo.sectorList;
                            break;
                        case WhiteList.TAG_NOTE:
                            value = mInfo.notes;
                            break;
                        case WhiteList.TAG_ORPO:
                            value = mInfo.ordinePosto;
                            break;
                        case WhiteList.TAG_PAST:
                            value = mInfo.passageDate;
                            break;
                        case WhiteList.TAG_PASV:
                            // The gate is shown only for a positive gate id, so an id of 0 leaves
                            // the row empty.
                            if (mInfo.passageGateId > 0)
                            {
                                value = String.format("[%s] %s", mInfo.passageGateId, StringUtils.nvl(mInfo.passageGateDescr, ""));
                            }
                            break;
                        case WhiteList.TAG_PASD:
                            // Unlike most tags, this one always gives a string, entry or exit,
                            // even when no passage has happened.
                            value = mContext.getString(mInfo.passageDirection == 'O' ? R.string.direction_exit : R.string.direction_entry);
                            break;
                        case WhiteList.TAG_PASS:
                            if (mInfo.passageSector != null)
                            {
                                value = String.format("[%s] %s", mInfo.passageSector, StringUtils.nvl(mInfo.passageSectorDescr, ""));
                            }
                            break;
                        case WhiteList.TAG_TITI:
                            if (mInfo.priceCategory != null)
                            {
                                value = String.format("[%s] %s", mInfo.priceCategory, StringUtils.nvl(mInfo.priceCategoryDescr, ""));
                            }
                            break;
                        case WhiteList.TAG_MTCO:
                            if (mInfo.mediaTypeCode != null)
                            {
                                value = String.format("[%s] %s", mInfo.mediaTypeCode, StringUtils.nvl(mInfo.mediaTypeDescr, ""));
                            }
                            break;
                        case WhiteList.TAG_SIFI:
                            value = mInfo.sigilloFiscale;
                            break;
                        case WhiteList.TAG_SENO:
                            value = mInfo.seasonTicketCode;
                            break;
                        case WhiteList.TAG_STAT:
                            if (mInfo.statusTicket != null)
                            {
                                value = String.format("[%s] %s", mInfo.statusTicket, StringUtils.nvl(mInfo.statusTicketDescr, ""));
                            }
                            break;
                        case WhiteList.TAG_TISY:
                            value = mInfo.ticketingSystemCode;
                            break;
                        case WhiteList.TAG_TISC:
                            if (mInfo.ticketingSectionCode != null)
                            {
                                value = String.format("[%s] %s", mInfo.ticketingSectionCode, StringUtils.nvl(mInfo.ticketingSectionDescr, ""));
                            }
                            break;
                        case WhiteList.TAG_TALT:
                            value = mInfo.codeAlt;
                            break;
                    }
                }

                return value;
            }
        }

        /**
         * Holds the two text views of an info row; the ids must exist in
         * item_vm_status_with_result_info.
         */
        private static class _ViewHolder extends RecyclerView.ViewHolder
        {
            TextView mTxtHeader;
            TextView mTxtValue;

            _ViewHolder(View itemView)
            {
                super(itemView);

                mTxtHeader = itemView.findViewById(R.id.text_header);
                mTxtValue = itemView.findViewById(R.id.text_value);
            }
        }
    }
    /**
     * Shows the request's progress as a list of steps, each keyed by a request status. A known
     * status either adds a step or rewrites an earlier one, so one card can move from waiting to
     * done.
     */
    public static class StepFragment extends ARequestResultFragment
    {
        private _Adapter mAdapter;

        /**
         * Stored on every onNewRequest, even before the view exists. The unauthorized-step tap
         * reads it to resend the same code to the same target.
         */
        private VMTargetRequest mCurrentRequest;

        public StepFragment()
        {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View view = inflater.inflate(R.layout.fragment_vm_status_with_result_step, container, false);

            RecyclerView lstSteps = view.findViewById(R.id.list_step);
            // The third argument turns on reverse layout, so index 0 is drawn at the bottom and
            // the newest appended step appears at the top.
            lstSteps.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, true));

            mAdapter = new _Adapter(getContext(), (int status) ->
            {
                // tapping the unauthorized step sends a new request for the same code
                if (status == VMTargetRequest.RequestStatus.UNAUTHORIZED)
                {
                    if (mCurrentRequest != null)
                    {
                        // Passes the stored request's own passage direction, unlike the outer
                        // sendTicketRequest, which always sends IN. The action sent is 259.
                        RxEventBus.sendMessage(Constants.MSG_FROM_FRAGMENT_CONFIRM_REQUEST_TICKET, mCurrentRequest.getTargetId(), 259, mCurrentRequest.getPassageDirection(), mCurrentRequest.getCode());
                    }
                }
            });

            lstSteps.setAdapter(mAdapter);

            return view;
        }

        /**
         * Because onNewRequest can arrive before the replace transaction has created this view,
         * the adapter may still be null. In that case only the request is stored, and the list
         * starts empty anyway.
         */
        @Override
        void onNewRequest(VMTargetRequest req)
        {
            mCurrentRequest = req;

            if (mAdapter != null)
            {
                mAdapter.clear();
            }
        }

        /**
         * Tracing a normal run: NONE gives [waiting connection]; WAITING_AUTHORIZATION gives
         * [connected, waiting authorization]; WAITING_TO_PASS gives [connected, authorized,
         * waiting to pass]; PASSED gives [connected, authorized, passed]. A repeated status finds
         * its own step again and updates it in place, so it never adds a duplicate.
         */
        @Override
        public synchronized void onRequestChange(VMTargetRequest req)
        {
            int currentStatus = req.getRequestStatus();

            switch (currentStatus)
            {
                case VMTargetRequest.RequestStatus.NONE:

                    // The passage count goes into passed and the manual-unlock count into
                    // expected. getItemViewType uses expected to pick the manual layout.
                    mAdapter.addOrUpdate(VMTargetRequest.RequestStatus.NONE, R.drawable.ic_srequest_status_waiting, R.color.colorRequestStatusWaitingConn, R.string.vm_request_status_special_waiting_conn, 0, req.getDonePassages(), req.getManualUnlocks(), false);

                    break;

                case VMTargetRequest.RequestStatus.WAITING_AUTHORIZATION:

                    // The NONE step stays keyed as NONE but is shown as done. If no NONE step
                    // exists, the change only logs a warning and the waiting-authorization step is
                    // still added.
                    mAdapter.change(VMTargetRequest.RequestStatus.NONE, VMTargetRequest.RequestStatus.NONE, R.drawable.ic_sdone, R.color.colorRequestStatusWaitingConn, R.string.vm_request_status_special_connected, 0, req.getDonePassages(), req.getManualUnlocks());
                    mAdapter.addOrUpdate(currentStatus, R.drawable.ic_srequest_status_waiting, R.color.colorRequestStatusWaitingAuhtorization, R.string.vm_request_status_waiting_authorization, 0, req.getDonePassages(), req.getManualUnlocks(), false);

                    break;

                case VMTargetRequest.RequestStatus.WAITING_TO_PASS:

                    mAdapter.change(VMTargetRequest.RequestStatus.WAITING_AUTHORIZATION, VMTargetRequest.RequestStatus.WAITING_AUTHORIZATION, R.drawable.ic_sdone, R.color.colorRequestStatusWaitingAuhtorization, R.string.vm_request_status_authorized, 0, req.getDonePassages(), req.getManualUnlocks());
                    mAdapter.addOrUpdate(currentStatus, R.drawable.ic_srequest_status_waiting, R.color.colorRequestStatusWaitingToPass, R.string.vm_request_status_waiting_to_pass, 0, req.getDonePassages(), req.getManualUnlocks(), false);

                    break;
                case VMTargetRequest.RequestStatus.UNAUTHORIZED:

                    // The waiting-authorization step is rekeyed to UNAUTHORIZED and gets the
                    // tap-for-detail hint, so a tap on it reports UNAUTHORIZED to the click
                    // listener above.
                    mAdapter.change(VMTargetRequest.RequestStatus.WAITING_AUTHORIZATION, VMTargetRequest.RequestStatus.UNAUTHORIZED, R.drawable.ic_srequest_status_unauthorized, R.color.colorRequestStatusWaitingAuhtorization, R.string.vm_request_status_unauthorized, R.string.tap_for_detail, req.getDonePassages(), req.getManualUnlocks());

                    break;

                case VMTargetRequest.RequestStatus.PASSED:

                    mAdapter.change(VMTargetRequest.RequestStatus.WAITING_TO_PASS, VMTargetRequest.RequestStatus.PASSED, R.drawable.ic_sdone, R.color.colorRequestStatusPassed, R.string.vm_request_status_passed, 0, req.getDonePassages(), req.getManualUnlocks());

                    break;

                case VMTargetRequest.RequestStatus.NOT_PASSED:

                    // Not-passed and every device error rewrite whichever step is last in the
                    // list, which is the one drawn at the top. If the list is empty nothing
                    // happens.
                    mAdapter.changeLast(VMTargetRequest.RequestStatus.NOT_PASSED, R.drawable.ic_srequest_status_nontpassed, R.color.colorRequestStatusNotPassed, R.string.vm_request_status_not_passed, 0, req.getDonePassages(), req.getManualUnlocks());

                    break;

                case VMTargetRequest.RequestStatus.NOT_EXISTING_DEVICE:

                    mAdapter.changeLast(currentStatus, R.drawable.ic_srequest_status_error, R.color.colorRequestStatusError, R.string.vm_request_status_not_existing_device, 0, req.getDonePassages(), req.getManualUnlocks());

                    break;

                case VMTargetRequest.RequestStatus.NOT_SUPPORTED_COMMAND:

                    mAdapter.changeLast(currentStatus, R.drawable.ic_srequest_status_error, R.color.colorRequestStatusError, R.string.vm_request_status_not_supported_command, 0, req.getDonePassages(), req.getManualUnlocks());

                    break;

                case VMTargetRequest.RequestStatus.NOT_RUNNING_DEVICE:

                    mAdapter.changeLast(currentStatus, R.drawable.ic_srequest_status_error, R.color.colorRequestStatusError, R.string.vm_request_status_not_running_device, 0, req.getDonePassages(), req.getManualUnlocks());

                    break;

                case VMTargetRequest.RequestStatus.NOT_READY_OR_AVAILABLE:

                    mAdapter.changeLast(currentStatus, R.drawable.ic_srequest_status_error, R.color.colorRequestStatusError, R.string.vm_request_status_not_ready, 0, req.getDonePassages(), req.getManualUnlocks());

                    break;

                default:

                    // For a status with no case, the label includes the status cast to char, and
                    // no hint is added. The step is keyed by that status, so repeats update it.
                    mAdapter.addOrUpdate(currentStatus, R.drawable.ic_srequest_status_error, R.color.colorRequestStatusError, getString(R.string.vm_request_status_special_unknown, (char) currentStatus), null, req.getDonePassages(), req.getManualUnlocks(), false);

                    break;

            }
        }

        @Override
        void onConnectionOffline(VMTargetRequest req)
        {
            // Offline and skipped reports share the INTERNAL_ERROR key, so a later one rewrites
            // the earlier step instead of adding a second one.
            mAdapter.addOrUpdate(VMTargetRequest.RequestStatus.INTERNAL_ERROR, R.drawable.ic_block, R.color.colorRequestStatusError, R.string.vm_request_status_special_offline, 0, req.getDonePassages(), req.getManualUnlocks(), false);
        }

        @Override
        void onRequestSkipped(VMTargetRequest req)
        {
            mAdapter.addOrUpdate(VMTargetRequest.RequestStatus.INTERNAL_ERROR, R.drawable.ic_block, R.color.colorRequestStatusError, R.string.vm_request_status_special_skipped, 0, req.getDonePassages(), req.getManualUnlocks(), false);
        }

        /**
         * Keeps the ordered list of Step cards. Callers either add a step keyed by status or
         * rewrite an existing one, and each change is reported to the RecyclerView only as a
         * single inserted or changed item.
         */
        private static class _Adapter extends RecyclerView.Adapter<_ViewHolder>
        {
            private static final int TYPE_STEP = 0;
            private static final int TYPE_MANUAL = 1;
            private static final int TYPE_STICKY = 2;

            private int mLastAnimatedPos = 0;
            private Context mContext;
            private LayoutInflater mLayoutInflater;
            private ArrayList<Step> mSteps;
            /**
             * The number of sticky steps kept at the tail of mSteps. New steps are inserted in
             * front of them.
             */
            private int mStickyCount;

            private OnStepClickListener mOnStepClickListener;

            _Adapter(Context context, OnStepClickListener onStepClickListener)
            {
                mContext = context;
                mLayoutInflater = LayoutInflater.from(mContext);
                mSteps = new ArrayList<>();
                mOnStepClickListener = onStepClickListener;
            }

            void clear()
            {
                mSteps.clear();
                mStickyCount = 0;

                notifyDataSetChanged();
            }
            /**
             * Resolves the label and suggestion resource ids before calling the CharSequence
             * overload. Every caller passes 0 as the suggestion when it wants no hint.
             */
            void addOrUpdate(int status, int icon, int color, int label, int suggestion,  int passed, int expected, boolean sticky)
            {
                addOrUpdate(status, icon, color, mContext.getText(label), Utility.getNullableText(mContext, suggestion), passed, expected, sticky);
            }
            /**
             * Steps are unique by status: the first step with the same status is updated in place
             * and nothing is added. The sticky argument counts only when a new step is created.
             */
            void addOrUpdate(int status, int icon, int color, CharSequence label, CharSequence suggestion, int passed, int expected, boolean sticky)
            {
                int i, count = mSteps.size();

                for (i = 0; i < count; i++)
                {
                    if (mSteps.get(i).status == status)
                    {
                        update(i, status, icon, color, label, suggestion, passed, expected);
                        return;
                    }
                }

                Step step = new Step();

                step.status = status;
                step.icon = icon;
                step.label = label;
                step.suggestion = suggestion;
                step.passed = passed;
                step.expected = expected;

                // The color resource id is turned into a color value once, at insert time.
                // Context.getColor(int) exists only from API 23 (M), so older versions go through
                // Resources.getColor.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    step.color = mContext.getColor(color);
                }
                else
                {
                    step.color = mContext.getResources().getColor(color);
                }

                // sticky steps stay at the end of the list
                if (mStickyCount > 0)
                {
                    // With stickies present the step goes just before them. For example, with 5
                    // steps of which 2 are sticky, the new step is placed at index 3.
                    mSteps.add(count - mStickyCount, step);
                }
                else
                {
                    mSteps.add(step);
                }

                // The sticky mark is set after insertion, so this step itself is placed before any
                // earlier stickies, and later steps go in front of it.
                if (sticky)
                {
                    step.sticky = true;
                    mStickyCount++;
                }

                notifyItemInserted(count);
            }

            /**
             *
             * @param filteredStatus status to search for into the list
             * @param status new status
             * @param icon new icon
             * @param color new color
             * @param label new label
             * @param suggestion new suggestion
             */
            void change(int filteredStatus, int status, int icon, int color, int label, int suggestion, int passed, int expected)
            {
                // Same resolution of resource ids as addOrUpdate, then a search by filteredStatus.
                change(filteredStatus, status, icon, color, mContext.getText(label), Utility.getNullableText(mContext, suggestion), passed, expected);
            }

            /**
             *
             * @param filteredStatus status to search for into the list
             * @param status new status
             * @param icon new icon
             * @param color new color
             * @param label new label
             * @param suggestion new suggestion
             */
            void change(int filteredStatus, int status, int icon, int color, CharSequence label, CharSequence suggestion, int passed, int expected)
            {
                // Rewrites the first step whose status equals filteredStatus, status included, so
                // the step can be rekeyed. Once WAITING_AUTHORIZATION has become UNAUTHORIZED, a
                // later search for WAITING_AUTHORIZATION no longer finds it. When nothing matches,
                // the only effect is a warning in the log.
                int i, count = mSteps.size();

                for (i = 0; i < count; i++)
                {
                    if (mSteps.get(i).status == filteredStatus)
                    {
                        update(i, status, icon, color, label, suggestion, passed, expected);
                        return;
                    }
                }

                Utility.warn(VMTargetRequestStatusFragment.class, "STATUS ITEM %s NOT FOUND", filteredStatus);
            }
            void changeLast(int status, int icon, int color, int label, int suggestion, int passed, int expected)
            {
                changeLast(status, icon, color, mContext.getText(label), Utility.getNullableText(mContext, suggestion), passed, expected);
            }
            void changeLast(int status, int icon, int color, CharSequence label, CharSequence suggestion, int passed, int expected)
            {
                // Targets the last index whatever its status. An empty list makes the call do
                // nothing.
                int count = mSteps.size();

                if (count > 0)
                {
                    update(count - 1, status, icon, color, label, suggestion, passed, expected);
                }
            }
            /**
             * The color resource is resolved first so it can be compared with the stored color
             * value. The item is rebound only when the status, icon, label, color or one of the
             * counts actually differs, which avoids needless rebinds for repeated identical
             * messages.
             */
            private void update(int pos, int status, int icon, int color, CharSequence label, CharSequence suggestion, int passed, int expected)
            {
                Step step = mSteps.get(pos);

                int newColor;

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    newColor = mContext.getColor(color);
                }
                else
                {
                    newColor = mContext.getResources().getColor(color);
                }

                if (step.status != status ||
                        step.icon != icon ||
                        !step.label.equals(label) ||
                        step.color != newColor ||
                        step.passed != passed ||
                        step.expected != expected)
                {
                    step.status = status;
                    step.icon = icon;
                    step.label = label;
                    step.suggestion = suggestion;
                    step.color = newColor;
                    step.passed = passed;
                    step.expected = expected;

                    // A changed item is rebound, and getItemViewType is asked again, so an update
                    // can move a step to the manual layout.
                    notifyItemChanged(pos);
                }

            }

            @Override
            public int getItemCount()
            {
                return mSteps.size();
            }
            /**
             * Sticky wins over everything else. Otherwise a step uses the manual layout only when
             * expected is positive and its status is waiting to pass, not passed or passed. For
             * example, a PASSED step with expected 3 shows the passed/expected counters, and the
             * same step with expected 0 uses the plain layout.
             */
            @Override
            public int getItemViewType(int position)
            {
                Step step = mSteps.get(position);

                if (step.sticky)
                {
                    return TYPE_STICKY;
                }
                else
                {
                    if (step.expected > 0 && (step.status == VMTargetRequest.RequestStatus.WAITING_TO_PASS || step.status == VMTargetRequest.RequestStatus.NOT_PASSED || step.status == VMTargetRequest.RequestStatus.PASSED))
                    {
                        return TYPE_MANUAL;
                    }
                    else
                    {
                        return TYPE_STEP;
                    }
                }
            }
            @Override
            public void onBindViewHolder(_ViewHolder holder, int position)
            {
                holder.bind(mSteps.get(position));
            }
            /**
             * Each of the three view types has its own item layout, and every holder reports
             * clicks to onStepClick.
             */
            @Override
            public _ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                _ViewHolder holder;

                switch (viewType)
                {
                    case TYPE_MANUAL:
                        holder = new _ViewHolder(mLayoutInflater.inflate(R.layout.item_vm_status_with_result_step_manual, parent, false), this::onStepClick);
                        break;
                    case TYPE_STICKY:
                        holder = new _ViewHolder(mLayoutInflater.inflate(R.layout.item_vm_status_with_result_step_sticky, parent, false), this::onStepClick);
                        break;
                    default: // TYPE_STEP
                        holder = new _ViewHolder(mLayoutInflater.inflate(R.layout.item_vm_status_with_result_step, parent, false), this::onStepClick);
                        break;
                }

                return holder;
            }
            @Override
            public void onViewDetachedFromWindow(_ViewHolder holder)
            {
                // A detached row has its running view animation cleared, so a recycled holder does
                // not carry the animation over to another step.
                holder.itemView.clearAnimation();
            }
            /**
             * Turns a click position into that step's status for the fragment's listener. The
             * fragment acts only on UNAUTHORIZED.
             */
            void onStepClick(int position)
            {
                if (mOnStepClickListener != null)
                {
                    mOnStepClickListener.onStepClick(mSteps.get(position).status);
                }
            }
            /**
             * Reports the clicked step's status rather than its position, since positions shift as
             * steps are added.
             */
            interface OnStepClickListener
            {
                void onStepClick(int status);
            }
        }
        /**
         * One card in the step list. passed and expected hold the request's passage and
         * manual-unlock counts at the last update, and sticky is fixed when the step is created.
         */
        private static class Step
        {
            int status;
            int icon;
            int color;
            int passed;
            int expected;
            CharSequence label;
            CharSequence suggestion;
            boolean sticky;
        }
        /**
         * The three item layouts do not all contain the same views. findViewById returns null for
         * a view a layout lacks, which is why bind checks each optional view before using it.
         */
        private static class _ViewHolder extends RecyclerView.ViewHolder
        {
            CardView mRoot;
            ImageView mImgRequestStatus;
            TextView mTxtRequestStatus;
            TextView mTxtPassed;
            TextView mTxtExpected;
            TextView mTxtSuggestion;

            _ViewHolder(View itemView, _Adapter.OnStepClickListener iListener)
            {
                super(itemView);

                mRoot = itemView.findViewById(R.id.root);
                mImgRequestStatus = itemView.findViewById(R.id.img_request_status);
                mTxtRequestStatus = itemView.findViewById(R.id.text_request_status);
                mTxtPassed = itemView.findViewById(R.id.text_passed);
                mTxtExpected = itemView.findViewById(R.id.text_expected);
                mTxtSuggestion = itemView.findViewById(R.id.text_suggestion);

                itemView.setOnClickListener((View v) ->
                {
                    if (iListener != null)
                    {
                        // Reports the holder's current adapter position at click time, not the
                        // position it had when created.
                        iListener.onStepClick(getAdapterPosition());
                    }
                });
            }
            /**
             * An icon id of 0 clears the image. The counts are written as plain numbers, and the
             * suggestion view is hidden when its text is null or empty. The card color is the
             * color value already resolved by the adapter.
             */
            void bind(Step data)
            {
                mRoot.setCardBackgroundColor(data.color);

                if (mImgRequestStatus != null)
                {
                    if (data.icon == 0)
                    {
                        mImgRequestStatus.setImageDrawable(null);
                    }
                    else
                    {
                        mImgRequestStatus.setImageResource(data.icon);
                    }
                }
                if (mTxtPassed != null)
                {
                    mTxtPassed.setText(String.format("%s", data.passed));
                }
                if (mTxtExpected != null)
                {
                    mTxtExpected.setText(String.format("%s", data.expected));
                }
                mTxtRequestStatus.setText(data.label);
                if (mTxtSuggestion != null)
                {
                    if (StringUtils.isNullOrEmpty(data.suggestion))
                    {
                        mTxtSuggestion.setVisibility(View.GONE);
                    }
                    else
                    {
                        mTxtSuggestion.setText(data.suggestion);
                        mTxtSuggestion.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * The contract between the outer fragment and its two result children. onNewRequest arrives
     * with each confirm message for that child's mode, and the other three calls arrive only while
     * that child is the one shown.
     */
    public abstract static class ARequestResultFragment extends Fragment
    {
        abstract void onNewRequest(VMTargetRequest req);

        abstract void onRequestChange(VMTargetRequest req);

        abstract void onConnectionOffline(VMTargetRequest req);

        abstract void onRequestSkipped(VMTargetRequest req);
    }
}
