/*
 * Lets the user pick one special action from a toggle group, confirm it with a swipe button, and
 * send it as a request for a set of readers, while a list shows the status of those readers. The
 * fragment talks to its host only through sendMessage and onMessageReceived. The host supplies
 * reader ids with MSG_TO_FRAGMENT_SELECT_SPECIAL_ACTION, and the fragment resolves each id in the
 * application's reader pool and hands the readers to the adapter. Confirming builds a
 * VMTargetRequest from the white list with the chosen action code. When the host reports that this
 * request changed, the root moves to a result layout through a constraint transition, and the
 * chosen code survives rotation through the saved bundle.
 */
package it.renvalor.stadio.ghs.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;
import androidx.transition.TransitionManager;

import com.ebanx.swipebtn.SwipeButton;
import com.nex3z.togglebuttongroup.SingleSelectToggleGroup;

import it.renvalor.stadio.ghs.Constants;
import it.renvalor.stadio.ghs.GuardianApplication;
import it.renvalor.stadio.ghs.R;
import it.renvalor.stadio.ghs.data.VMReader;
import it.renvalor.stadio.ghs.data.VMReaderPool;
import it.renvalor.stadio.ghs.data.VMTargetRequest;
import it.renvalor.stadio.ghs.data.WhiteList;
import it.renvalor.stadio.guardianlib.StringUtils;
import it.renvalor.stadio.guardianlib.Utility;

import java.lang.ref.WeakReference;

public class VMTargetRequestSpecialFragment extends VMHomeFragment {
	/**
	 * Bundle key under which onSaveInstanceState stores mAction and onCreateView reads it back.
	 */
	private static final String KEY_ACTION = "VMTargetRequestSpecialFragment_Action"; //$NON-NLS-1$

	/**
	 * Callback that changeLayout runs once, after the layout transition it starts has ended.
	 */
	private interface OnTransitionEndListener {
		void onTransitionEnd();
	}

	//Vista
	private ConstraintLayout mRoot;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * Holds the readers currently shown; onMessageReceived refills it and refreshes single rows
	 * when a reader's status changes.
	 */
	private _Adapter mAdapter;
	//Logica
	private WeakReference<VMHomeActivity> mWeakHome;
	/**
	 * Request built by the last swipe confirm; null before that or when the white list could not
	 * build one. It is matched by id against MSG_TO_FRAGMENT_REQUEST_CHANGED and its readers are
	 * resent on retry.
	 */
	private VMTargetRequest mRequest;
	/**
	 * Reader ids received from the host; null until the first
	 * MSG_TO_FRAGMENT_SELECT_SPECIAL_ACTION. They are copied into each new request and resolved
	 * against the pool whenever the list is rebuilt.
	 */
	private int[] mReaders;
	//Animazioni
	private AutoTransition mChangeLayoutTransition = new AutoTransition();
	//Pool
	private VMReaderPool mReaderPool;
	//Da salvare/ripristinare con rotazionre
	private int mAction;
	/**
	 * Its active state tells onMessageReceived whether a confirm already happened, in which case
	 * the button is reset and the base layout restored.
	 */
	private SwipeButton mBtnRequestConfirm;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater,container,savedInstanceState);
		View _View = inflater.inflate(R.layout.fragment_vm_special, container, false);

		_View.setFocusableInTouchMode(true);
		_View.requestFocus();
		// Back is handled on key up only, so one press sends a single cancel message; argument 1
		// tells the host that the back key was the cause.
		_View.setOnKeyListener((view,keyCode,keyEvent)-> {
			if ((keyCode==KeyEvent.KEYCODE_BACK)&&(keyEvent.getAction()==KeyEvent.ACTION_UP)) {
				//Indico il fragment di provenienza
				sendMessage(Constants.MSG_FROM_FRAGMENT_CANCEL_OR_HIDE_REQUEST,1,null);
				return true;
			}
			return false;
		});

		mRoot = _View.findViewById(R.id.root);
		mWeakHome = new WeakReference<>((VMHomeActivity)getActivity());

		//Recupero i riferimenti
		TextView  textRequestInfo = _View.findViewById(R.id.text_request_info);
		SingleSelectToggleGroup group = _View.findViewById(R.id.group_special_action);

		//Recupero lo stato dalla rotazione
		mAction = 4168;
		// With no saved state mAction stays 4168, which is 4096 | 0x48, the code the confirm
		// listener builds for btn_action_activation_on, so that button starts checked.
		if (savedInstanceState!=null) {
			mAction = savedInstanceState.getInt(KEY_ACTION,4168);
		}
		//Imposto il dafult
		switch (mAction) {
			// Each case maps a saved code back to the button that produced it; a code with no case
			// leaves the group as the layout defines it.
			case 4112:
				group.check(R.id.btn_action_emergency_off);
				break;
			case 4120:
				group.check(R.id.btn_action_emergency_on);
				break;
			case 4128:
				group.check(R.id.btn_action_notready_off);
				break;
			case 4136:
				group.check(R.id.btn_action_notready_on);
				break;
			case 4224:
				group.check(R.id.btn_action_global_exit_off);
				break;
			case 4232:
				group.check(R.id.btn_action_global_exit_on);
				break;
			case 4160:
				group.check(R.id.btn_action_activation_off);
				break;
			case 4168:
				group.check(R.id.btn_action_activation_on);
				break;
		}

		//Lista lettori
		RecyclerView listReadersStatus = _View.findViewById(R.id.list_reader);
		mAdapter = new _Adapter(getContext());
		listReadersStatus.setLayoutManager(new LinearLayoutManager(getContext()));
		listReadersStatus.setAdapter(mAdapter);
		// Shared pool owned by the application, looked up by reader id when the list is filled.
		mReaderPool = ((GuardianApplication)getActivity().getApplication()).getVMReaderPool();

		mBtnRequestConfirm = _View.findViewById(R.id.btn_request_confirm);
		// Does nothing when the activity has been released or has no white list. Otherwise the
		// action code is rebuilt from the checked button, and the matching text is shown.
		mBtnRequestConfirm.setOnActiveListener(()->{
			VMHomeActivity _Home = mWeakHome.get();
			if (_Home!=null) {
				WhiteList _WhiteList = _Home.getWhiteList();
				if (_WhiteList!=null) {
					// Reset to the base 4096 (0x1000) before ORing, so bits from an earlier
					// confirm never mix in. For example, emergency off gives 0x1010 = 4112 and
					// emergency on gives 0x1018 = 4120; each "on" code is its "off" code plus
					// 0x08. If no case matches, mAction stays 4096.
					mAction = 4096;
					int _IdCheck = group.getCheckedId();
					switch (_IdCheck) {
						case R.id.btn_action_global_exit_off:
							mAction |= 0x80;
							textRequestInfo.setText(R.string.request_special_global_exit_off);
							break;
						case R.id.btn_action_global_exit_on:
							mAction |= 0x88;
							textRequestInfo.setText(R.string.request_special_global_exit_on);
							break;
						case R.id.btn_action_notready_off:
							mAction |= 0x20;
							textRequestInfo.setText(R.string.request_special_notready_off);
							break;
						case R.id.btn_action_notready_on:
							mAction |= 0x28;
							textRequestInfo.setText(R.string.request_special_notready_on);
							break;
						case R.id.btn_action_emergency_off:
							mAction |= 0x10;
							textRequestInfo.setText(R.string.request_special_emergency_off);
							break;
						case R.id.btn_action_emergency_on:
							mAction |= 0x18;
							textRequestInfo.setText(R.string.request_special_emergency_on);
							break;
						case R.id.btn_action_activation_off:
							mAction |= 0x40;
							textRequestInfo.setText(R.string.request_special_activation_off);
							break;
						case R.id.btn_action_activation_on:
							mAction |= 0x48;
							textRequestInfo.setText(R.string.request_special_activation_on);
							break;
					}
					// The request is created without a target; the readers come from mReaders,
					// passed as it stands, null included.
					mRequest = _WhiteList.createNewVMTargetRequestWithoutTarget(mAction);
					if (mRequest!=null) {
						//Indico in modo esplicito i lettori selezionati
						mRequest.setReaders(mReaders);
						//Traccio la richiesta
						sendMessage(Constants.MSG_FROM_FRAGMENT_SEND_REQUEST,0,mRequest);
					} else {
						// The swipe button stays active here, so the next SELECT_SPECIAL_ACTION
						// message resets it.
						Utility.warn(VMTargetRequestSpecialFragment.class,"Cannot create request"); //$NON-NLS-1$
					}
				}
			}
		});

		//SwipeToRefresh
		mSwipeRefreshLayout = _View.findViewById(R.id.swipe_list_reader);
		// Refresh only asks the host to reread the readers. The spinner is stopped when
		// MSG_TO_FRAGMENT_UPDATE_READERS or MSG_TO_FRAGMENT_SELECT_SPECIAL_ACTION arrives.
		mSwipeRefreshLayout.setOnRefreshListener(()->{
			//Richiedo l'aggiornamento dello stato dei lettori
			sendMessage(Constants.MSG_FROM_FRAGMENT_READ_READERS,0,null);
		});
		//Retry
		View btnRequestRetry = _View.findViewById(R.id.btn_request_retry);
		// Resends the last request's reader ids to the host with MSG_FROM_FRAGMENT_SHOW_SPECIAL;
		// before the first confirm a click does nothing.
		btnRequestRetry.setOnClickListener(click->{
			//Ripeto l'invio della richiesta
			if (mRequest!=null) {
				sendMessage(Constants.MSG_FROM_FRAGMENT_SHOW_SPECIAL,0,mRequest.getReaders());
			}
		});

		return _View;
	}

	@Override
	public void onMessageReceived(int message,int argument,int option,int extra,Object content) {
		switch (message) {
			case Constants.MSG_TO_FRAGMENT_UPDATE_READERS:
				//Aggiorno la lista dei lettori
				if (mReaders==null||mReaders.length==0) {
					// A missing or empty id list empties the list instead of looking anything up
					// in the pool.
					mAdapter.set(null);
				} else {
					//Recupero i lettori dal pool
					VMReader[] _Readers = new VMReader[mReaders.length];
					for (int nIdx=0;nIdx<mReaders.length;nIdx++) {
						// Ids are resolved in the order received; the adapter then orders the rows
						// by reader id.
						_Readers[nIdx] = mReaderPool.get(mReaders[nIdx]);
					}
					mAdapter.set(_Readers);
				}
				mSwipeRefreshLayout.setRefreshing(false);
				break;

			case Constants.MSG_TO_FRAGMENT_ERR_OFFLINE:
			// Both errors ask the host to cancel or hide with argument 0, while the back key sends
			// 1.
			case Constants.MSG_TO_FRAGMENT_ERR_SKIPPED:
				//Richiedo il cambio di fragment
				sendMessage(Constants.MSG_FROM_FRAGMENT_CANCEL_OR_HIDE_REQUEST,0,null);
				break;

			// If a request was already confirmed, the button is flipped back and the list is
			// refilled only after the transition to the base layout ends. Otherwise the list is
			// refilled at once.
			case Constants.MSG_TO_FRAGMENT_SELECT_SPECIAL_ACTION:
				//Ricevo i lettori disponibili
				mReaders = (int[])content;
				//Ripristino il pulsante ed il layout
				if (mBtnRequestConfirm.isActive()) {
					mBtnRequestConfirm.toggleState();
					changeLayout(R.layout.fragment_vm_special,()->{
						//Aggiorno la lista
						if (mReaders==null||mReaders.length==0) {
							mAdapter.set(null);
						} else {
							//Recupero i lettori dal pool
							VMReader[] _Readers = new VMReader[mReaders.length];
							for (int nIdx=0;nIdx<mReaders.length;nIdx++) {
								_Readers[nIdx] = mReaderPool.get(mReaders[nIdx]);
							}
							mAdapter.set(_Readers);
						}
						mSwipeRefreshLayout.setRefreshing(false);
					});
				} else {
					//Aggiorno la lista
					if (mReaders==null||mReaders.length==0) {
						mAdapter.set(null);
					} else {
						//Recupero i lettori dal pool
						VMReader[] _Readers = new VMReader[mReaders.length];
						for (int nIdx=0;nIdx<mReaders.length;nIdx++) {
							_Readers[nIdx] = mReaderPool.get(mReaders[nIdx]);
						}
						mAdapter.set(_Readers);
					}
					mSwipeRefreshLayout.setRefreshing(false);
				}
				break;

			case Constants.MSG_TO_FRAGMENT_REQUEST_CHANGED:
				//Verifico che sia la richiesta corrente
				if (mRequest!=null&&mRequest.getRequestId()==argument) {
					changeLayout(R.layout.fragment_vm_special_with_result,null);
				}
				break;

			case Constants.MSG_TO_FRAGMENT_UPDATE_READER_STATUS:
				//Aggiorno lo stato del lettore
				mAdapter.updateStatus(argument);
				break;
		}
	}

	/**
	 * Only mAction is saved; the reader ids and the request are not kept across rotation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		//Recupero lo stato corrente
		outState.putInt(KEY_ACTION,mAction);
	}

	/**
	 * Moves mRoot to the constraints of another layout resource with an animated transition, then
	 * optionally runs a callback when the transition ends.
	 */
	private void changeLayout(int resource,OnTransitionEndListener listener) {
		if (listener!=null) {
			// The listener removes itself at the first end, so it fires once and repeated calls do
			// not pile listeners onto the shared transition.
			mChangeLayoutTransition.addListener(new TransitionListenerAdapter() {
				@Override
				public void onTransitionEnd(Transition transition) {
					//Rimuovo il listener
					mChangeLayoutTransition.removeListener(this);
					//Notifica
					listener.onTransitionEnd();
				}
			});
		}
		//Applico il nuovo layout
		ConstraintSet _ConstraintSet = new ConstraintSet();
		// Only constraints are read from the resource; applyTo matches them to the children of
		// mRoot by view id, so both layouts must use the same ids.
		_ConstraintSet.clone(getContext(),resource);
		_ConstraintSet.applyTo(mRoot);
		TransitionManager.beginDelayedTransition(mRoot,mChangeLayoutTransition);
	}

	/**
	 * Keeps readers in a SparseArray keyed by reader id, whose keys stay sorted, so row positions
	 * follow ascending id order, not the order received.
	 */
	private static class _Adapter extends RecyclerView.Adapter<_ViewHolder> {
		private LayoutInflater mLayoutInflater;
		private SparseArray<VMReader> mReaders = new SparseArray<>();

		_Adapter(Context context) {
			mLayoutInflater = LayoutInflater.from(context);
		}

		void clear() {
			mReaders.clear();
			notifyDataSetChanged();
		}

		/**
		 * Replaces the whole content; readers sharing an id collapse into the last one put.
		 */
		void set(VMReader[] readers) {
			mReaders.clear();
			if (readers!=null) {
				for (VMReader reader:readers) {
					mReaders.put(reader.getId(),reader);
				}
			}
			notifyDataSetChanged();
		}

		/**
		 * indexOfKey returns the same sorted index that onBindViewHolder reads through valueAt, so
		 * the redrawn row is the one showing that reader.
		 */
		void updateStatus(int reader) {
			//Recupero
			int nIdx = mReaders.indexOfKey(reader);
			if (nIdx>=0) {
				notifyItemChanged(nIdx);
			}
		}

		@Override
		public _ViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
			return new _ViewHolder(mLayoutInflater.inflate(R.layout.item_vm_reader,parent,false));
		}

		@Override
		public void onBindViewHolder(_ViewHolder holder,int position) {
			holder.bind(mReaders.valueAt(position));
		}

		@Override
		public int getItemCount() {
			return mReaders.size();
		}
	}

	/**
	 * Holds the views of one reader row; bind fills them from a VMReader.
	 */
	private static class _ViewHolder extends RecyclerView.ViewHolder {
		CardView mRoot;
		TextView mTxtReaderId;
		TextView mTxtReaderDescr;
		TextView mTxtReaderStatus;
		ImageView mImgReaderStatus;
		ImageView mImgReaderType;
		View mViewReaderColor;

		_ViewHolder(View itemView) {
			super(itemView);
			mRoot = itemView.findViewById(R.id.root);
			mTxtReaderId = itemView.findViewById(R.id.text_reader_id);
			mTxtReaderDescr = itemView.findViewById(R.id.text_reader_descr);
			mTxtReaderStatus = itemView.findViewById(R.id.text_reader_status);
			mImgReaderStatus = itemView.findViewById(R.id.img_reader_status);
			mImgReaderType = itemView.findViewById(R.id.img_reader_type);
			mViewReaderColor = itemView.findViewById(R.id.view_reader_color);
		}

		/**
		 * Every row is marked selected. A disabled reader shows the disabled state whatever its
		 * status; an enabled one gets an icon, colour and text per status, and an unlisted status
		 * shows its raw value.
		 */
		void bind(VMReader reader) {
			Context context = itemView.getContext();
			//Evidenzio la voce selezionata
			mRoot.setSelected(true);
			//Codice
			mTxtReaderId.setText(String.format("%s",reader.getId())); //$NON-NLS-1$
			mTxtReaderDescr.setText(StringUtils.nvl(reader.getDescr(),""));
			//Stato
			if (!reader.isEnabled()) {
				mImgReaderStatus.setImageResource(R.drawable.ic_sreader_disabled);
				mImgReaderStatus.setColorFilter(Utility.getColor(context,R.color.colorReaderStatusDisabled));
				mTxtReaderStatus.setText(R.string.reader_disabled);
			} else {
				switch (reader.getReaderStatus()) {
					case VMReader.ReaderStatus.OFFLINE:
						mImgReaderStatus.setImageResource(R.drawable.ic_sreader_offline);
						mImgReaderStatus.setColorFilter(Utility.getColor(context,R.color.colorReaderStatusAlarm));
						mTxtReaderStatus.setText(R.string.reader_status_offline);
						break;
					case VMReader.ReaderStatus.ONLINE:
						mImgReaderStatus.setImageResource(R.drawable.ic_sreader_online);
						mImgReaderStatus.setColorFilter(Utility.getColor(context,R.color.colorReaderStatusOnline));
						mTxtReaderStatus.setText(R.string.reader_status_online);
						break;
					case VMReader.ReaderStatus.NOT_READY:
						mImgReaderStatus.setImageResource(R.drawable.ic_sreader_alarm);
						mImgReaderStatus.setColorFilter(Utility.getColor(context,R.color.colorReaderStatusAlarm));
						mTxtReaderStatus.setText(R.string.reader_status_notready);
						break;

					case VMReader.ReaderStatus.EMERGENCY:
						mImgReaderStatus.setImageResource(R.drawable.ic_sreader_alarm);
						mImgReaderStatus.setColorFilter(Utility.getColor(context,R.color.colorReaderStatusAlarm));
						mTxtReaderStatus.setText(R.string.reader_status_emergency);
						break;

					case VMReader.ReaderStatus.STUCK_OPEN:
						mImgReaderStatus.setImageResource(R.drawable.ic_sreader_alarm);
						mImgReaderStatus.setColorFilter(Utility.getColor(context,R.color.colorReaderStatusAlarm));
						mTxtReaderStatus.setText(R.string.reader_status_stuckopen);
						break;

					case VMReader.ReaderStatus.ALARM_OR_FAULT:
						mImgReaderStatus.setImageResource(R.drawable.ic_sreader_alarm);
						mImgReaderStatus.setColorFilter(Utility.getColor(context,R.color.colorReaderStatusAlarm));
						mTxtReaderStatus.setText(R.string.reader_status_alarmorfault);
						break;

					case VMReader.ReaderStatus.GLOBAL_EXIT:
						mImgReaderStatus.setImageResource(R.drawable.ic_sreader_alarm);
						mImgReaderStatus.setColorFilter(Utility.getColor(context,R.color.colorReaderStatusAlarm));
						mTxtReaderStatus.setText(R.string.reader_status_global_exit);
						break;

					default: {
						mImgReaderStatus.setImageResource(R.drawable.ic_srequest_status_error);
						mImgReaderStatus.setColorFilter(Utility.getColor(context,R.color.colorReaderStatusAlarm));
						mTxtReaderStatus.setText(String.format("Unknown status %s",reader.getReaderStatus()));
					}
				}
			}
			//Icona tipo lettore
			switch (reader.getReaderType()) {
				case VMReader.ReaderType.GUFO:
					mImgReaderType.setImageResource(R.drawable.ic_saxgufo);
					break;
				case VMReader.ReaderType.GUARDIAN:
					mImgReaderType.setImageResource(R.drawable.ic_sguardian);
					break;
				case VMReader.ReaderType.PDA:
					mImgReaderType.setImageResource(R.drawable.ic_spda);
					break;
				// An unknown type clears the icon so a recycled row does not keep the icon of the
				// reader it showed before.
				default:
					mImgReaderType.setImageDrawable(null);
			}
		}
	}
}
