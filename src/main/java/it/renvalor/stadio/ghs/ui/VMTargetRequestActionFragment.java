/*
 * Screen where the user picks an action and a target, then enters a ticket code or an unlock count
 * and sends the request to the host through sendMessage. Action, target id and unlock count are
 * first restored from shared preferences and then from saved instance state, and are written back
 * in onSaveInstanceState and onDestroyView. The host reports back through onMessageReceived with
 * scanned codes, refreshed targets or offline errors. The target selector runs as a result
 * activity; when it asks for a refresh, the fragment asks the host to reload targets and reopens
 * the selector once the update message arrives. The code field's input type doubles as the editing
 * state: TYPE_NULL means manual editing is off.
 */
package it.renvalor.stadio.ghs.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.Toast;

import it.renvalor.stadio.ghs.Constants;
import it.renvalor.stadio.ghs.GuardianApplication;
import it.renvalor.stadio.ghs.R;
import it.renvalor.stadio.ghs.data.Ticket;
import it.renvalor.stadio.ghs.data.VMReader;
import it.renvalor.stadio.ghs.data.VMTarget;
import it.renvalor.stadio.ghs.data.VMTargetPool;
import it.renvalor.stadio.ghs.data.VMTargetRequest;
import it.renvalor.stadio.guardianlib.AdvEditText;
import it.renvalor.stadio.guardianlib.StringUtils;
import it.renvalor.stadio.guardianlib.Utility;
import it.renvalor.stadio.guardianlib.VectorButton;

import java.lang.ref.WeakReference;

public class VMTargetRequestActionFragment
	extends VMHomeFragment
{
	/**
	 * Bundle keys for the instance state saved in onSaveInstanceState.
	 */
	private static final String KEY_TARGET = "VirtualReaderTargetRequestActionFragment_Target";
	private static final String KEY_ACTION = "VirtualReaderTargetRequestActionFragment_Action";
	private static final String KEY_MANUAL_UNLOCKS = "VirtualReaderTargetRequestActionFragment_ManualUnlocks";

	private WeakReference<VMHomeActivity> mWeakHome;
	private VMTargetPool mTargetPool;
	private DialogHelper mDialogHelper;

	private AdvEditText mTxtTicketCode;
	private ImageButton mBtnCamera;
	private VectorButton btnGateSelector;
	/**
	 * -1 means no target chosen; onTargetSelected then shows the hint text.
	 */
	private int mTargetId;
	/**
	 * Tested against ACTION_FLAG_WITH_TICKET to decide whether a ticket code or an unlock count is
	 * expected.
	 */
	private int mAction;
	/**
	 * Set when a target refresh was requested from the selector; the next update or offline
	 * message clears it.
	 */
	private boolean mShowTargetSelectorAsap;
	/**
	 * Last unlock count entered; defaults to 1 and prefills the numeric editor.
	 */
	private int mManualUnlocks;



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.fragment_vm_action, container, false);

		mTxtTicketCode = v.findViewById(R.id.text_ticket_code);
		mBtnCamera = v.findViewById(R.id.btn_toggle_camera);

		mWeakHome = new WeakReference<>((VMHomeActivity)getActivity());

		mTargetPool = ((GuardianApplication)getActivity().getApplication()).getVMTargetPool();
		mDialogHelper = new DialogHelper(getContext());

		mTxtTicketCode.setOnEditorActionListener((textView, actionId, event) ->
		{
			// PREVIOUS cancels: it clears the field and closes the editor.
			if (actionId == EditorInfo.IME_ACTION_PREVIOUS)
			{
				stopManualEdit("");

				return true;
			}

			if (actionId == EditorInfo.IME_ACTION_DONE)
			{
				final String ticketCode = textView.getText().toString();

				if (!StringUtils.isNullOrEmpty(ticketCode))
				{
					// Actions carrying the ticket flag send the typed text as a ticket code; the
					// manual unlock action reads it as a count instead.
					if ((mAction & VMTargetRequest.ACTION_FLAG_WITH_TICKET) == VMTargetRequest.ACTION_FLAG_WITH_TICKET)
					{
						sendTicketRequest(ticketCode);
						stopManualEdit(null);
					}
					else if (mAction == VMTargetRequest.ACTION_VM_MANUAL_UNLOCKS)
					{
						// In this mode the field uses TYPE_CLASS_NUMBER. A count of 0 leaves the
						// editor open and sends nothing.
						final int unlocks = Integer.parseInt(ticketCode);

						if (unlocks > 0)
						{
							mManualUnlocks = unlocks;
							sendManualRequest(unlocks);
							stopManualEdit(null);
						}
					}
				}
				else
					stopManualEdit(null);

				return true;
			}

			return false;
		});

		final GridLayoutEx grp = v.findViewById(R.id.action_group);

		grp.setOnChildClickListener((parent, v1) ->
		{
			// Each child's tag holds its action number as a string; the same format is used by
			// selectByTag on restore.
			mAction = Integer.parseInt((String)v1.getTag());

			onActionSelected(true);
		});

		btnGateSelector = v.findViewById(R.id.btn_gate_selector);
		btnGateSelector.setOnClickListener((v1) ->
		{
			// The editor is closed before leaving for the selector so the keyboard does not stay
			// up.
			stopManualEdit(null);

			startActivityForResult(new Intent(getContext(), VMTargetSelector.class), Constants.REQUEST_ENTER_VM_TARGET_SELECTOR);
		});

		v.findViewById(R.id.btn_toggle_keyboard).setOnClickListener(v1 ->
		{
			if ((mAction & VMTargetRequest.ACTION_FLAG_WITH_TICKET) == VMTargetRequest.ACTION_FLAG_WITH_TICKET)
			{
				// Ticket actions keep the current text; the count mode refills it with the last
				// count, e.g. "1" by default.
				toggleManualEdit(null, InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			}
			else
			{
				toggleManualEdit(String.format("%s", mManualUnlocks), InputType.TYPE_CLASS_NUMBER);
			}
		});

		mBtnCamera.setOnClickListener(v1 ->
		{
			sendMessage(Constants.MSG_FROM_FRAGMENT_SHOW_CAMERA, 0, null);
		});

		// retrieve last UI status from shared preferences
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

		// Defaults when nothing is stored: ticket unlock action, no target, one unlock.
		mAction = prefs.getInt("pref_vm_last_action", VMTargetRequest.ACTION_VM_TICKET_UNLOCK);
		mTargetId = prefs.getInt("pref_vm_last_target_id", -1);
		mManualUnlocks = prefs.getInt("pref_vm_last_manual_unlocks", 1);

		// and/or override it with current instance state, if available
		if (savedInstanceState != null)
		{
			// Saved instance state takes precedence over the preference values read above.
			mAction = savedInstanceState.getInt(KEY_ACTION, mAction);
			mTargetId = savedInstanceState.getInt(KEY_TARGET, mTargetId);
			mManualUnlocks = savedInstanceState.getInt(KEY_MANUAL_UNLOCKS, mManualUnlocks);
		}

		grp.selectByTag(Integer.toString(mAction));

		// false so that restoring the screen never opens the keyboard; only a user tap does.
		onActionSelected(false);
		onTargetSelected();

		return v;
	}


	@Override
	public void onResume()
	{
		super.onResume();

		// Returning to the screen always leaves the field empty and not editable.
		stopManualEdit("");
	}


	@Override
	public void onMessageReceived(int command, int arg1, int arg2, int arg3, Object o)
	{
		switch (command)
		{
			case Constants.MSG_TO_FRAGMENT_TICKET_READ:
			{
				final String resultText = (String)o;

				// Scanned codes are ignored unless the current action takes a ticket.
				if ((mAction & VMTargetRequest.ACTION_FLAG_WITH_TICKET) == VMTargetRequest.ACTION_FLAG_WITH_TICKET)
				{
					mTxtTicketCode.setText(resultText);
					sendTicketRequest(resultText);
				}

				break;
			}

			case Constants.MSG_TO_FRAGMENT_ERR_OFFLINE:
			{
				// Only handled while a refresh is pending; the wait dialog is closed and the
				// selector is not reopened.
				if (mShowTargetSelectorAsap)
				{
					mDialogHelper.hide();

					mShowTargetSelectorAsap = false;

					stopManualEdit(null);

					Toast.makeText(getContext(), R.string.vm_request_status_special_offline, Toast.LENGTH_LONG).show();
				}

				break;
			}

			case Constants.MSG_TO_FRAGMENT_UPDATE_TARGETS:
				// The pool may have changed, so the button label is rebuilt before any reopen.
				onTargetSelected();

				if (mShowTargetSelectorAsap)
				{
					mDialogHelper.hide();

					mShowTargetSelectorAsap = false;

					stopManualEdit(null);

					startActivityForResult(new Intent(getContext(), VMTargetSelector.class), Constants.REQUEST_ENTER_VM_TARGET_SELECTOR);
				}

				break;

			case Constants.MSG_TO_FRAGMENT_SELECT_TARGET:
			{
				// Reuses the button's click listener, so the editor is closed and the selector
				// opened the same way as on a tap.
				btnGateSelector.performClick();
				break;
			}
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == Constants.REQUEST_ENTER_VM_TARGET_SELECTOR)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// -1 if the result lacks the extra, which onTargetSelected shows as no target.
				mTargetId = data.getIntExtra(Constants.EXTRA_VM_TARGET_ID, -1);

				onTargetSelected();
			}
			else if (resultCode == Constants.RESULT_NEED_REFRESH)
			{
				// The wait dialog stays until an update or offline message clears
				// mShowTargetSelectorAsap.
				mDialogHelper.showMessage("Reading data. Please wait...");

				sendMessage(Constants.MSG_FROM_FRAGMENT_READ_TARGETS, 0, null);

				mShowTargetSelectorAsap = true;
			}
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// save fragment state
		outState.putInt(KEY_TARGET, mTargetId);
		outState.putInt(KEY_ACTION, mAction);
		outState.putInt(KEY_MANUAL_UNLOCKS, mManualUnlocks);
	}


	@Override
	public void onDestroyView()
	{
		// Saved on every view teardown so the last choices come back on the next onCreateView even
		// without instance state.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

		// always save fragment data to shared preferences
		prefs.edit()
			.putInt("pref_vm_last_target_id", mTargetId)
			.putInt("pref_vm_last_action", mAction)
			.putInt("pref_vm_last_manual_unlocks", mManualUnlocks).apply();

		super.onDestroyView();
	}

	// update the UI for the selected action
	private void onActionSelected(boolean manualUpdate)
	{
		switch (mAction)
		{
			case VMTargetRequest.ACTION_VM_TICKET_INFO:
				mBtnCamera.setVisibility(View.VISIBLE);
				mTxtTicketCode.setHint(R.string.read_code_for_info);
				stopManualEdit("");

				break;

			// Unlock counts are typed, so the camera is hidden and the editor opens only after a
			// user selection.
			case VMTargetRequest.ACTION_VM_MANUAL_UNLOCKS:
				mBtnCamera.setVisibility(View.GONE);
				mTxtTicketCode.setHint(R.string.unlock_count);

				if (manualUpdate)
					startManualEdit(String.format("%s", mManualUnlocks), InputType.TYPE_CLASS_NUMBER);
				else
					stopManualEdit("");

				break;

			default:
				mBtnCamera.setVisibility(View.VISIBLE);
				mTxtTicketCode.setHint(R.string.read_code_to_unlock);
				stopManualEdit("");

				break;

		}
	}

	// toggle the text editor for manual reading
	private void toggleManualEdit(String text, int inputType)
	{
		// Comparing the input type works as an on/off test: a second tap with the same type closes
		// the editor, and any other type opens it.
		if (mTxtTicketCode.getInputType() == inputType)
			stopManualEdit(null);
		else
			startManualEdit(text, inputType);
	}

	// start the manual edit with the given input type
	private void startManualEdit(String text, int inputType)
	{
		if (text != null)
			mTxtTicketCode.setText(text);

		mTxtTicketCode.setInputType(inputType);
		// Clearing focus before requesting it gives the field focus afresh even if it already had
		// it, so the text can be selected and the keyboard shown.
		mTxtTicketCode.clearFocus();
		mTxtTicketCode.requestFocus();
		mTxtTicketCode.selectAll();
		mTxtTicketCode.showKeyboard();
	}

	// stop the manual edit and optionally replace the text
	private void stopManualEdit(String text)
	{
		if (text != null)
			mTxtTicketCode.setText(text);

		// TYPE_NULL marks the editor as already closed, so repeat calls only replace the text.
		if (mTxtTicketCode.getInputType() != InputType.TYPE_NULL)
		{
			mTxtTicketCode.setSelected(false);
			mTxtTicketCode.clearFocus();
			mTxtTicketCode.setInputType(InputType.TYPE_NULL);
			mTxtTicketCode.setSingleLine(false);
			mTxtTicketCode.hideKeyboard();
		}
	}

	private void onTargetSelected()
	{
		// The hint is shown when no target is set, or when the pool restricts targets and this id
		// is not among the allowed ones.
		if ((mTargetId < 0) ||
			(mTargetPool.hasAllowedTargets() && !mTargetPool.isTargetAllowed(mTargetId)))
		{
			btnGateSelector.setText(R.string.target_selector_hint);
			btnGateSelector.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_starget_selector, 0);
		}
		else
		{
			final VMTarget target = mTargetPool.get(mTargetId);

			if (target != null && !StringUtils.isNullOrEmpty(target.getDescr()))
			{
				// For example, id 12 with description "North gate" shows "[12] North gate"; the
				// left icon then follows the reader type.
				btnGateSelector.setText(String.format("[%s] %s", target.getId(), target.getDescr()));

				Utility.debug(VMTargetRequestActionFragment.class, "type %s (gufo %s)", target.getReaderType(), target.getReaderType() == VMReader.ReaderType.GUFO);

				switch (target.getReaderType())
				{
					case VMReader.ReaderType.GUFO: // gufo
						btnGateSelector.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_saxgufo, 0, R.drawable.ic_starget_selector, 0);
						break;

					case VMReader.ReaderType.GUARDIAN: // guardian
						btnGateSelector.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sguardian, 0, R.drawable.ic_starget_selector, 0);
						break;

					case VMReader.ReaderType.PDA: // pda
						btnGateSelector.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_spda, 0, R.drawable.ic_starget_selector, 0);
						break;

					default:
						btnGateSelector.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_starget_selector, 0);
						break;

				}
			}
			else
			{
				// An allowed id the pool does not know, or one without a description, still shows
				// its number, e.g. "[12] Unknown reader".
				btnGateSelector.setText(String.format("[%s] Unknown reader", mTargetId));
				btnGateSelector.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_starget_selector, 0);
			}
		}
	}

	private void sendTicketRequest(String ticketCode)
	{
		// The host receives target id, action, direction IN and the ticket code; the manual
		// request below sends the count in place of the code.
		sendMessage(Constants.MSG_FROM_FRAGMENT_CONFIRM_REQUEST_TICKET, mTargetId, mAction, Ticket.PassageDirection.IN, ticketCode);
	}

	private void sendManualRequest(int quantityFree)
	{
		sendMessage(Constants.MSG_FROM_FRAGMENT_CONFIRM_REQUEST_MANUAL, mTargetId, mAction, Ticket.PassageDirection.IN, quantityFree);
	}
}
