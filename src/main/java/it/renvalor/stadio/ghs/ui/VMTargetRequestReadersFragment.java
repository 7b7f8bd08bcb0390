/*
 * Lists the reader pool's readers under entry-sector headers and lets the user narrow the list,
 * select readers and confirm them. onCreateView wires the views, restores the filter bitmask,
 * search text and selected ids from the Bundle, and fills the list; later toggle changes and
 * search actions pass through a 250 ms debounced PublishSubject into fillAdapter. fillAdapter
 * sorts the readers, keeps those allowed by the target pool and passing canShow, and hands header
 * and reader Items to _Adapter, which owns the selection set and reports its size to
 * onSelectionChanged. onMessageReceived refills or empties the list on host messages, while
 * _FilterAdapter feeds the search suggestions.
 */
package it.renvalor.stadio.ghs.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import it.renvalor.stadio.ghs.Constants;
import it.renvalor.stadio.ghs.GuardianApplication;
import it.renvalor.stadio.ghs.R;
import it.renvalor.stadio.ghs.data.VMReader;
import it.renvalor.stadio.ghs.data.VMReaderPool;
import it.renvalor.stadio.ghs.data.VMTargetPool;
import it.renvalor.stadio.guardianlib.AdvAutoCompleteTextView;
import it.renvalor.stadio.guardianlib.RecyclerViewAdapterWithEmptyView;
import it.renvalor.stadio.guardianlib.StringUtils;
import it.renvalor.stadio.guardianlib.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.PublishSubject;

public class VMTargetRequestReadersFragment extends VMHomeFragment
{
    /**
     * Bundle keys for the state that onSaveInstanceState writes and onCreateView reads back; the
     * class-name prefix keeps them apart from other keys stored in the same Bundle.
     */
    private static final String KEY_FILTER = "VMTargetRequestReadersFragment_Filter";
    private static final String KEY_SEARCH_TEXT = "VMTargetRequestReadersFragment_SearchText";
    private static final String KEY_SELECTED_READERS = "VMTargetRequestReadersFragment_SelectedReaders";

    /**
     * Reader type bits occupy bits 1 to 4. canShow tests each one against VMReader.ReaderType, and
     * FLAG_FILTER_OTHER matches every type that is none of GUFO, GUARDIAN or PDA.
     */
    private static final int FLAG_FILTER_AXGUFO = 1 << 1;
    private static final int FLAG_FILTER_GUARDIAN = 1 << 2;
    private static final int FLAG_FILTER_PDA = 1 << 3;
    private static final int FLAG_FILTER_OTHER = 1 << 4;
    /**
     * Union of the four type bits: 2 + 4 + 8 + 16 = 30 = 0x1E. When all four are set, canShow
     * skips the per-type tests entirely.
     */
    private static final int FLAG_ALL_TYPES = 0x1E;

    /**
     * Status bits occupy bits 5 to 12. FLAG_FILTER_GLOBAL_EXIT takes bit 12 although it is
     * declared between bits 8 and 9, so any new flag must avoid bit 12 as well.
     */
    private static final int FLAG_FILTER_OFFLINE = 1 << 5;
    private static final int FLAG_FILTER_ONLINE = 1 << 6;
    private static final int FLAG_FILTER_NOT_READY = 1 << 7;
    private static final int FLAG_FILTER_EMERGENCY = 1 << 8;
    private static final int FLAG_FILTER_GLOBAL_EXIT = 1 << 12;
    private static final int FLAG_FILTER_STUCK_OPEN = 1 << 9;
    private static final int FLAG_FILTER_ALARM_OR_FAULT = 1 << 10;
    private static final int FLAG_FILTER_DISABLED = 1 << 11;
    /**
     * Union of the eight status bits 5..12: 8192 - 32 = 8160 = 0x1FE0. When all are set, canShow
     * accepts any status, including codes that match no single status bit.
     */
    private static final int FLAG_ALL_STATUS =
        FLAG_FILTER_OFFLINE
        | FLAG_FILTER_ONLINE
        | FLAG_FILTER_NOT_READY
        | FLAG_FILTER_EMERGENCY
        | FLAG_FILTER_GLOBAL_EXIT
        | FLAG_FILTER_STUCK_OPEN
        | FLAG_FILTER_ALARM_OR_FAULT
        | FLAG_FILTER_DISABLED;

    /**
     * Pools taken from GuardianApplication: mReaderPool supplies the readers, and mTargetPool
     * limits which reader ids are counted and listed.
     */
    private VMReaderPool            mReaderPool;
    private VMTargetPool            mTargetPool;
    /**
     * Lower-cased search text applied by canShow, which applies no text test when
     * StringUtils.isNullOrEmpty accepts it. It changes only when confirmed with the search IME
     * action, when the clear button applies an empty text, or when it is restored from the Bundle,
     * never while typing.
     */
    private String                  mSearchText;
    /**
     * Bitmask of the type and status FLAG_ bits that are checked in the two toggle groups; canShow
     * needs both its type test and its status test to pass against it.
     */
    private int                     mFilter;
    private View                    mRoot;
    private SwipeRefreshLayout      mSwipeRefreshLayout;
    private ImageButton             btnFilter;
    private TextView                mTxtFilterCount;
    /**
     * Bottom card showing the selected count; onSelectionChanged shows it when the count becomes
     * positive and hides it at zero, and it replaces btnFilter while it is visible.
     */
    private CardView                mCardReaderSelection;
    private TextView                mTxtReaderSelected;
    private BottomSheetBehavior     bottomSheetBehavior;
    /**
     * List adapter holding header and reader Items plus the selected reader ids; it calls back
     * onSelectionChanged whenever the selection count may have changed.
     */
    private _Adapter                mAdapter;
    /**
     * Slide-up animation for mCardReaderSelection, built on the first show and reused afterwards.
     */
    private TranslateAnimation      mCardReaderSelectionShowAnimation;
    /**
     * Suggestion adapter for the search field; it keeps its own _Reader copies of the pool and
     * matches by substring, independently of mSearchText.
     */
    private _FilterAdapter          mTxtSearchReaderAdapter;

    // ===============================================================================================================
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view returned by super.onCreateView is discarded; rootView, inflated below, is what
        // this fragment returns.
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_vm_readers, container, false);
        GuardianApplication app = (GuardianApplication)getActivity().getApplication();
        RecyclerView list_reader = rootView.findViewById(R.id.list_reader);
        MultiSelectToggleGroupEx group_filter_status = rootView.findViewById(R.id.group_filter_status);
        MultiSelectToggleGroupEx group_filter_type = rootView.findViewById(R.id.group_filter_type);
        AdvAutoCompleteTextView txt_search_reader = rootView.findViewById(R.id.text_search_reader);
        Context context = getContext();

        // ---------------------------------------------------------------------------------------------------
        mFilter = (savedInstanceState != null) ? savedInstanceState.getInt(KEY_FILTER, 62) : 62;
        // mFilter, read just above, defaults to 62 = 0x1E + 32: all four type bits plus
        // FLAG_FILTER_OFFLINE only, so a fresh screen lists the offline, enabled readers of every
        // type. mSearchText has no default and stays null.
        mSearchText = (savedInstanceState != null) ? savedInstanceState.getString(KEY_SEARCH_TEXT) : null;
        // ---------------------------------------------------------------------------------------------------
        mReaderPool = app.getVMReaderPool();
        mRoot = rootView.findViewById(R.id.root);

        btnFilter = rootView.findViewById(R.id.btn_filter);
        mTxtFilterCount = rootView.findViewById(R.id.text_filter_count);
        // The filter panel's sheet state drives both the filter button and the BACK handling
        // below.
        bottomSheetBehavior = BottomSheetBehavior.from(rootView.findViewById(R.id.filter));

        mSwipeRefreshLayout = rootView.findViewById(R.id.swipe_list_reader);
        mCardReaderSelection = rootView.findViewById(R.id.card_reader_selection);
        mTxtReaderSelected = rootView.findViewById(R.id.text_reader_selected);

        // ---------------------------------------------------------------------------------------------------
        mAdapter = new _Adapter(context, this::onSelectionChanged);
        // Empty views are chosen by index through useEmptyView: 0 for no readers, 1 after an
        // offline or skipped error, 2 when readers pass the target pool but canShow rejects them
        // all.
        mAdapter.setEmptyView(0, rootView.findViewById(R.id.empty_list));
        mAdapter.setEmptyView(1, rootView.findViewById(R.id.empty_list_offline));
        mAdapter.setEmptyView(2, rootView.findViewById(R.id.empty_list_filter));
        list_reader.setLayoutManager(new LinearLayoutManager(context));
        list_reader.setAdapter(mAdapter);
        // The suggestions adapter starts empty; set() loads it at the end of onCreateView and on
        // every message handled in onMessageReceived.
        txt_search_reader.setAdapter(mTxtSearchReaderAdapter = new _FilterAdapter(context));
        // ---------------------------------------------------------------------------------------------------
        mTargetPool = app.getVMTargetPool();
        // ---------------------------------------------------------------------------------------------------
        // Filtro sui lettori
        PublishSubject<Object> filterEvent = PublishSubject.create();
        // Every filter signal is debounced, so several toggles within 250 ms produce a single
        // rebuild. The rebuild runs on the main thread because fillAdapter touches views, and it
        // re-reads the pool each time instead of reusing an earlier array.
        filterEvent.asObservable().debounce(250, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(filter -> fillAdapter(mReaderPool.getReaders()));

        // ---------------------------------------------------------------------------------------------------
        // Listener sul cambio di status del filtro tipo/stato lettori
        MultiSelectToggleGroupEx.OnCheckedStateChangeListener checked =
            (group, checkedId, isChecked) ->
            {
                // Each case sets the toggled button's bit when it is checked and clears it
                // otherwise. Example: from the default 62, checking online gives 62 | 64 = 126,
                // which lists both enabled offline readers and online readers of every type.
                switch (checkedId)
                {
                    case R.id.btn_filter_axgufo:
                        this.mFilter = isChecked ? this.mFilter | FLAG_FILTER_AXGUFO : this.mFilter & ~FLAG_FILTER_AXGUFO;
                        break;

                    case R.id.btn_filter_guardian:
                        this.mFilter = isChecked ? this.mFilter | FLAG_FILTER_GUARDIAN : this.mFilter & ~FLAG_FILTER_GUARDIAN;
                        break;

                    case R.id.btn_filter_pda:
                        this.mFilter = isChecked ? this.mFilter | FLAG_FILTER_PDA : this.mFilter & ~FLAG_FILTER_PDA;
                        break;

                    case R.id.btn_filter_other:
                        this.mFilter = isChecked ? this.mFilter | FLAG_FILTER_OTHER : this.mFilter & ~FLAG_FILTER_OTHER;
                        break;

                    case R.id.btn_filter_offline:
                        this.mFilter = isChecked ? this.mFilter | FLAG_FILTER_OFFLINE : this.mFilter & ~FLAG_FILTER_OFFLINE;
                        break;

                    case R.id.btn_filter_online:
                        this.mFilter = isChecked ? this.mFilter | FLAG_FILTER_ONLINE : this.mFilter & ~FLAG_FILTER_ONLINE;
                        break;

                    case R.id.btn_filter_notready:
                        this.mFilter = isChecked ? this.mFilter | FLAG_FILTER_NOT_READY : this.mFilter & ~FLAG_FILTER_NOT_READY;
                        break;

                    case R.id.btn_filter_emergency:
                        this.mFilter = isChecked ? this.mFilter | FLAG_FILTER_EMERGENCY : this.mFilter & ~FLAG_FILTER_EMERGENCY;
                        break;

                    case R.id.btn_filter_global_exit:
                        this.mFilter = isChecked ? this.mFilter | FLAG_FILTER_GLOBAL_EXIT : this.mFilter & ~FLAG_FILTER_GLOBAL_EXIT;
                        break;

                    case R.id.btn_filter_stuckopen:
                        this.mFilter = isChecked ? this.mFilter | FLAG_FILTER_STUCK_OPEN : this.mFilter & ~FLAG_FILTER_STUCK_OPEN;
                        break;

                    case R.id.btn_filter_alarmorfault:
                        this.mFilter = isChecked ? this.mFilter | FLAG_FILTER_ALARM_OR_FAULT : this.mFilter & ~FLAG_FILTER_ALARM_OR_FAULT;
                        break;

                    case R.id.btn_filter_disabled:
                        this.mFilter = isChecked ? this.mFilter | FLAG_FILTER_DISABLED : this.mFilter & ~FLAG_FILTER_DISABLED;
                        break;
                }

                // Any toggle signals the debounced rebuild, including one whose id matches no case
                // above.
                filterEvent.onNext(null);
            };

        // ---------------------------------------------------------------------------------------------------
        group_filter_status.setMinSelectCount(1);
        // The buttons are set from the restored mFilter before the listener is attached, so these
        // calls cannot change mFilter or queue rebuilds. Keeping at least one button checked
        // matters: with no status bit set, canShow's status test can never pass.
        group_filter_status.check(R.id.btn_filter_offline, (this.mFilter & FLAG_FILTER_OFFLINE) != 0);
        group_filter_status.check(R.id.btn_filter_online, (this.mFilter & FLAG_FILTER_ONLINE) != 0);
        group_filter_status.check(R.id.btn_filter_notready, (this.mFilter & FLAG_FILTER_NOT_READY) != 0);
        group_filter_status.check(R.id.btn_filter_emergency, (this.mFilter & FLAG_FILTER_EMERGENCY) != 0);
        group_filter_status.check(R.id.btn_filter_global_exit, (this.mFilter & FLAG_FILTER_GLOBAL_EXIT) != 0);
        group_filter_status.check(R.id.btn_filter_stuckopen, (this.mFilter & FLAG_FILTER_STUCK_OPEN) != 0);
        group_filter_status.check(R.id.btn_filter_alarmorfault, (this.mFilter & FLAG_FILTER_ALARM_OR_FAULT) != 0);
        group_filter_status.check(R.id.btn_filter_disabled, (this.mFilter & FLAG_FILTER_DISABLED) != 0);
        group_filter_status.setOnCheckedChangeListener(checked);

        // ---------------------------------------------------------------------------------------------------
        group_filter_type.setMinSelectCount(1);
        // Same restore for the type group; with no type bit set, no reader can pass canShow's type
        // test.
        group_filter_type.check(R.id.btn_filter_axgufo, (this.mFilter & FLAG_FILTER_AXGUFO) != 0);
        group_filter_type.check(R.id.btn_filter_guardian, (this.mFilter & FLAG_FILTER_GUARDIAN) != 0);
        group_filter_type.check(R.id.btn_filter_pda, (this.mFilter & FLAG_FILTER_PDA) != 0);
        group_filter_type.check(R.id.btn_filter_other, (this.mFilter & FLAG_FILTER_OTHER) != 0);
        group_filter_type.setOnCheckedChangeListener(checked);

        // ---------------------------------------------------------------------------------------------------
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        // The filter sheet starts hidden. The button toggles it between hidden and collapsed, so
        // any state that is not hidden, expanded included, is hidden by the next click.
        btnFilter.setOnClickListener(v ->
            {
                if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN)
                {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
                else
                {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            });

        // ---------------------------------------------------------------------------------------------------
        // Listener  sull'autocomplete del filtro di ricerca
        txt_search_reader.setOnEditorActionListener((v, actionId, event) ->
            {
                // Only the search action applies the typed text to the list; other keystrokes just
                // drive the suggestion dropdown.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    txt_search_reader.dismissDropDown();
                    txt_search_reader.hideKeyboard();
                    // Lower-cased so it can be compared with the lower-cased id and description
                    // text that fillAdapter builds for canShow.
                    mSearchText = txt_search_reader.getText().toString().toLowerCase();
                    filterEvent.onNext(null);
                    return true;
                }
                else if (actionId == EditorInfo.IME_ACTION_PREVIOUS)
                {
                    // Chiude la tastiera e ripristina il testo della ricerca in uso
                    txt_search_reader.hideKeyboard();
                    // Puts back the text of the search that is currently applied, discarding
                    // unconfirmed edits; mSearchText is left unchanged.
                    txt_search_reader.setText(mSearchText);
                    return true;
                }

                return false;
            });

        // ---------------------------------------------------------------------------------------------------
        // Listener sul click in autocomplete
        txt_search_reader.setOnItemClickListener((parent, view, position, id) ->
            {
                // Dropdown items come from _FilterAdapter, which holds _Reader objects, so the
                // cast holds.
                _Reader reader = (_Reader)parent.getItemAtPosition(position);

                // Togliamo il testo
                txt_search_reader.setText("");
                txt_search_reader.hideKeyboard();

                // Selezioniamo il lettore e scrolliamo la lista
                mAdapter.addSelectedReaders(reader.mId);
                // The reader joins the selection even when the filters hide it. getItemPosition
                // then returns -1 and no scroll happens, but the id still counts in the selected
                // total shown on the card.
                int itemPos = mAdapter.getItemPosition(reader.mId);
                // The scroll is posted 200 ms later instead of running at once, after the
                // notifyDataSetChanged issued by addSelectedReaders.
                if (itemPos >= 0) list_reader.postDelayed(() -> list_reader.smoothScrollToPosition(itemPos), 200);
            });

        // ---------------------------------------------------------------------------------------------------
        // Listener di aggiornamento con swipe
        mSwipeRefreshLayout.setOnRefreshListener(() ->
            {
                // _Adapter.clear does not call onSelectionChanged, so the card is hidden here
                // directly. The spinner stays on until the next fillAdapter call, which both
                // message cases in onMessageReceived make.
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                mCardReaderSelection.setVisibility(View.GONE);
                mAdapter.clear();
                sendMessage(Constants.MSG_FROM_FRAGMENT_READ_READERS, 0, null);
            });

        // ---------------------------------------------------------------------------------------------------
        // Pulsante di azzeramento filtro ricerca
        rootView.findViewById(R.id.btn_clear_search).setOnClickListener(v ->
            {
                // Clearing while the field has focus only empties the text and leaves the applied
                // search until the user confirms with the search action; without focus, the empty
                // search is applied at once.
                txt_search_reader.setText("");
                if (!txt_search_reader.hasFocus())
                {
                    mSearchText = txt_search_reader.getText().toString().toLowerCase();
                    filterEvent.onNext(null);
                }
            });

        // ---------------------------------------------------------------------------------------------------
        // Pulsante seleziona tutto
        rootView.findViewById(R.id.btn_select_all).setOnClickListener(v -> mAdapter.selectAll());

        // ---------------------------------------------------------------------------------------------------
        // Pulsante pulisci selezione
        rootView.findViewById(R.id.btn_clear_selection).setOnClickListener(v -> mAdapter.setSelectedReaders(null));

        // ---------------------------------------------------------------------------------------------------
        // Pulsante conferma
        rootView.findViewById(R.id.btn_done).setOnClickListener(v ->
            {
                // Nothing is sent when no reader is selected. The ids come from a HashSet, so
                // their order is unspecified.
                int[] selectedReaders = mAdapter.getSelectedReaders();
                if (selectedReaders.length > 0)
                {
                    sendMessage(Constants.MSG_FROM_FRAGMENT_SHOW_SPECIAL, 0, selectedReaders);
                }
            });

        // ---------------------------------------------------------------------------------------------------
        // Pulsante mostra tutti
        rootView.findViewById(R.id.btn_show_all).setOnClickListener(v ->
            {
                group_filter_status.checkAll();
                group_filter_type.checkAll();
            });

        // ---------------------------------------------------------------------------------------------------
        // Key listener, in modo che tornando indietro se la lista era selezionata, la deseleziono
        rootView.setFocusableInTouchMode(true);
        // The root view takes focus so that its OnKeyListener receives BACK, since a view gets key
        // events only while it holds focus.
        rootView.requestFocus();
        rootView.setOnKeyListener((v, keyCode, event) ->
            {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    // Only the ACTION_UP is consumed, and only while readers are selected or the
                    // sheet shows: that BACK clears the selection and hides the sheet instead of
                    // leaving the screen.
                    if (event.getAction() == KeyEvent.ACTION_UP
                            && (mAdapter.getSelectedReaders().length > 0 || bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN))
                    {
                        // Azzero la selezione dei lettori
                        mAdapter.setSelectedReaders(null);

                        // Riduco il panello dei filtri
                        // Il return true consuma l'evento del pulsante back
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                        return true;
                    }
                }

                return false;
            });

        // ---------------------------------------------------------------------------------------------------
        mAdapter.setSelectedReaders((savedInstanceState == null) ? null : savedInstanceState.getIntArray(KEY_SELECTED_READERS));
        // ---------------------------------------------------------------------------------------------------
        // Riempi la lista con i readers se ci sono già
        if ((mReaderPool != null) && (mReaderPool.size() > 0))
        {
            // Selected ids restored from the Bundle just before are only stored while the adapter
            // has no items; fillAdapter's call to _Adapter.set then marks the matching rows and
            // reports the count, which brings the selection card back.
            VMReader[] readers = mReaderPool.getReaders();
            mTxtSearchReaderAdapter.set(readers);
            fillAdapter(readers);
        }
        else
        {
            // With a missing or empty pool both adapters are emptied; fillAdapter(null) keeps
            // whichever empty view was chosen last.
            mTxtSearchReaderAdapter.set(null);
            fillAdapter(null);
        }

        // ---------------------------------------------------------------------------------------------------
        return rootView;
    }

    // ===============================================================================================================
    @Override
    public void onMessageReceived(int what, int arg1, int arg2, int arg3, Object obj)
    {
        // A reader update reloads the list from the pool, while an offline or skipped error
        // empties it. Both cases drop the selection and end the refresh spinner through
        // fillAdapter.
        switch (what)
        {
            case Constants.MSG_TO_FRAGMENT_UPDATE_READERS:
                // Riempi la lista con i lettori
                mAdapter.useEmptyView(0);
                // setSelectedReaders(null) reports a count of zero to onSelectionChanged only when
                // the adapter still holds items.
                mAdapter.setSelectedReaders(null);
                if ((mReaderPool != null) && (mReaderPool.size() > 0))
                {
                    VMReader[] readers = mReaderPool.getReaders();
                    mTxtSearchReaderAdapter.set(readers);
                    fillAdapter(readers);
                }
                else
                {
                    mTxtSearchReaderAdapter.set(null);
                    fillAdapter(null);
                }
                break;

            case Constants.MSG_TO_FRAGMENT_ERR_OFFLINE:
            case Constants.MSG_TO_FRAGMENT_ERR_SKIPPED:
                // Empty view 1 is picked before fillAdapter(null), which leaves the empty view
                // unchanged, so the offline message stays on screen.
                mAdapter.useEmptyView(1);
                mAdapter.setSelectedReaders(null);
                mTxtSearchReaderAdapter.set(null);
                fillAdapter(null);
                break;
        }
    }

    // ===============================================================================================================
    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        // All three values are read back in onCreateView; an empty ids array restores no
        // selection.
        outState.putIntArray(KEY_SELECTED_READERS, mAdapter.getSelectedReaders());
        outState.putInt(KEY_FILTER, mFilter);
        outState.putString(KEY_SEARCH_TEXT, mSearchText);

    }

    // ===============================================================================================================
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    // ===============================================================================================================
    void showCardReaderSelection()
    {
        // Nascondo il pulsante filtro
        btnFilter.setVisibility(View.GONE);

        // Nascondo il panello dei filtri
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        // Mostro la barra con la quantità selezionata
        if (mCardReaderSelectionShowAnimation == null)
        {
            // Slides up from 100 px below its final place to 0 over 300 ms; it is created once and
            // reused on later shows.
            mCardReaderSelectionShowAnimation = new TranslateAnimation(0, 0, 100, 0);
            mCardReaderSelectionShowAnimation.setDuration(300);
        }

        // Made visible before the animation starts, so the animated card is drawn.
        mCardReaderSelection.setVisibility(View.VISIBLE);
        mCardReaderSelection.startAnimation(mCardReaderSelectionShowAnimation);

    }

    // ===============================================================================================================
    void hideCardReaderSelection()
    {
        // Hides the card without animation and brings the filter button back; it runs for every
        // zero count, even when the card is already hidden.
        btnFilter.setVisibility(View.VISIBLE);
        mCardReaderSelection.setVisibility(View.GONE);
    }

    // ===============================================================================================================
    void onSelectionChanged(int selectionCount)
    {
        // Permette di mostrare del testo sulla barra inferiore con la quantità selezionata
        if (selectionCount > 0)
        {
            // The show step runs only when the card is GONE, so going from 2 to 3 selected readers
            // updates the text without replaying the slide-in; the plural text is refreshed on
            // every positive count.
            if (mCardReaderSelection.getVisibility() == View.GONE) showCardReaderSelection();
            mTxtReaderSelected.setText(Utility.getPlural(mTxtReaderSelected.getContext(), R.plurals.selected_readers, selectionCount));
        }
        else
        {
            hideCardReaderSelection();
        }
    }

    // ===============================================================================================================
    void fillAdapter(VMReader[] readers)
    {
        // readers == null non ci sono ancora lettori
        // readers == [] array vuoto, zero lettori
        if (readers == null)
        {
            // null means no readers are known yet: the list empties, the current empty view stays,
            // and the filter counter is hidden.
            mAdapter.clear();
            mTxtFilterCount.setVisibility(View.GONE);
        }
        else if (readers.length == 0)
        {
            // An empty array resets the empty view to 0, the plain no-readers message.
            mAdapter.useEmptyView(0);
            mAdapter.clear();
            mTxtFilterCount.setVisibility(View.GONE);
        }
        else
        {
            // Ordina con zona d'ingresso
            Arrays.sort(readers, (first, second) ->
                {
                    // Sorts the given array in place by entry sector id, then by reader id, so
                    // each sector's readers are contiguous for the header pass below. Example:
                    // readers 7 and 3 in the same sector end up as 3 then 7.
                    int ret = StringUtils.safeCompareIngoreCase(first.getSectorIn().getId(), second.getSectorIn().getId());
                    if (ret == 0)
                    {
                        // Stessa zona d'ingresso: ordina tramite l'id
                        return first.getId() - second.getId();
                    }

                    return ret;
                });

            // items puts a sector header Item before the first shown reader of each sector.
            // Example: sorted readers (A,3), (A,7), (B,1) give [A, 3, 7, B, 1]. A sector gets a
            // header only if at least one of its readers is shown.
            List<Item> items = new ArrayList<>();
            String old_sector_id = null;

            // total_readers counts the readers the target pool permits, and allowed_readers counts
            // those that also pass canShow. Together they choose the empty view and the x/y
            // counter.
            int allowed_readers = 0;
            int total_readers = 0;

            // Applica il filtro
            for (VMReader reader : readers)
            {
                // When the target pool has no allowed targets, every reader is considered;
                // otherwise only reader ids it allows are counted or shown.
                if (!mTargetPool.hasAllowedTargets() || mTargetPool.isTargetAllowed(reader.getId()))
                {
                    total_readers += 1;
                    // The disabled state is passed separately from the status code. The search
                    // text is '<id> <descr>' lower-cased, for example '12 north gate' for reader
                    // 12.
                    if (canShow(reader.getReaderType(), !reader.isEnabled(), reader.getReaderStatus(), String.format("%s %s", reader.getId(), reader.getDescr()).toLowerCase()))
                    {
                        // Aggiungo il sector se non ancora aggiunto
                        if ((old_sector_id == null) || !old_sector_id.equalsIgnoreCase(reader.getSectorIn().getId()))
                        {
                            // equalsIgnoreCase means adjacent sector ids that differ only in case
                            // share one header, built from the first reader's sector.
                            old_sector_id = reader.getSectorIn().getId();
                            items.add(Item.sector(reader.getSectorIn()));
                        }

                        allowed_readers += 1;
                        items.add(Item.reader(reader));
                    }
                }
            }

            // Chosen before the items are set: 2 tells the user the filters hid everything, 0 that
            // no permitted readers exist.
            mAdapter.useEmptyView((total_readers > 0) ? 2 : 0);
            mAdapter.set(items);

            // Se sono presenti filtri attivi mostro a lato dell'icona il numero di lettori
            if (allowed_readers != total_readers)
            {
                // Shown only while the filters hide something. For example, 4 of 10 permitted
                // readers passing gives '4/10'; when all of them pass, the counter is hidden.
                mTxtFilterCount.setText(String.format("%s/%s", allowed_readers, total_readers));
                mTxtFilterCount.setVisibility(View.VISIBLE);
            }
            else
            {
                mTxtFilterCount.setVisibility(View.GONE);
            }
        }

        // Every path ends the swipe-refresh spinner, the null and empty cases included.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    // ===============================================================================================================
    private boolean canShow(int gate_type, boolean disabled, int gate_status, String text)
    {
        // 1° filtro sul tipo (1 = AXGUFO, 2 = Guardian, 3 = PDA)
        if (((mFilter & FLAG_ALL_TYPES) == FLAG_ALL_TYPES) ||
            (((mFilter & FLAG_FILTER_GUARDIAN) != 0) && (gate_type == VMReader.ReaderType.GUARDIAN)) ||
            (((mFilter & FLAG_FILTER_AXGUFO) != 0) && (gate_type == VMReader.ReaderType.GUFO)) ||
            (((mFilter & FLAG_FILTER_PDA) != 0) && (gate_type == VMReader.ReaderType.PDA)) ||
            (((mFilter & FLAG_FILTER_OTHER) != 0) &&
                (gate_type != VMReader.ReaderType.GUARDIAN) &&
                (gate_type != VMReader.ReaderType.GUFO) &&
                (gate_type != VMReader.ReaderType.PDA)))
        {
            // 2° filtro sullo stato
            if (((mFilter & FLAG_ALL_STATUS) == FLAG_ALL_STATUS) ||
                (((mFilter & FLAG_FILTER_OFFLINE) != 0) && (gate_status == VMReader.ReaderStatus.OFFLINE) && !disabled) ||
                (((mFilter & FLAG_FILTER_ONLINE) != 0) && (gate_status == VMReader.ReaderStatus.ONLINE)) ||
                (((mFilter & FLAG_FILTER_NOT_READY) != 0) && (gate_status == VMReader.ReaderStatus.NOT_READY)) ||
                (((mFilter & FLAG_FILTER_EMERGENCY) != 0) && (gate_status == VMReader.ReaderStatus.EMERGENCY)) ||
                (((mFilter & FLAG_FILTER_GLOBAL_EXIT) != 0) && (gate_status == VMReader.ReaderStatus.GLOBAL_EXIT)) ||
                (((mFilter & FLAG_FILTER_STUCK_OPEN) != 0) && (gate_status == VMReader.ReaderStatus.STUCK_OPEN)) ||
                (((mFilter & FLAG_FILTER_ALARM_OR_FAULT) != 0) && (gate_status == VMReader.ReaderStatus.ALARM_OR_FAULT)) ||
                (((mFilter & FLAG_FILTER_DISABLED) != 0) && disabled))
            {
                // 3° filtro sulla stringa di ricerca
                if (StringUtils.isNullOrEmpty(mSearchText)) return true;

                // Ricerca prima sull'intero testo (id e descrizione)
                if (text.startsWith(mSearchText)) return true;

                // Poi sulle singole parole
                String[] parts = text.split(" ");
                // canShow needs three tests to pass in order. The type test passes if all type
                // bits are set or a set bit matches gate_type. The status test passes if all
                // status bits are set or a set bit matches; OFFLINE counts only enabled readers,
                // and DISABLED counts any disabled reader. The search test accepts a prefix of the
                // whole text or of any space-separated word: for '12 north gate', 'gate' and '12
                // n' match, but 'orth' does not.
                for (String part : parts) if (part.startsWith(mSearchText)) return true;
            }
        }

        // Reached when the type or status test fails, or when the search text prefixes neither the
        // whole text nor any of its words.
        return false;
    }

    // ===============================================================================================================
    private static class _Reader
    {
        /**
         * Reader id, used to select and scroll to the reader when its suggestion is picked.
         */
        int         mId;
        String      mText;
        String      mSearchableText;

        // ===========================================================================================================
        _Reader(VMReader reader)
        {
            mId = reader.getId();
            // Display form '[id] descr', returned by toString and therefore shown as the dropdown
            // row text by ArrayAdapter.
            mText = String.format("[%s] %s", reader.getId(), reader.getDescr());
            // Upper-cased for matching against the upper-cased constraint in performFiltering;
            // unlike mText, it has no brackets.
            mSearchableText = String.format("%s %s", reader.getId(), reader.getDescr()).toUpperCase();
        }

        // ===========================================================================================================
        @Override
        public String toString()
        {
            return mText;
        }
    }

    // ===============================================================================================================
    private static class _FilterAdapter extends ArrayAdapter<_Reader> implements Filterable
    {
        /**
         * Filter instance returned by getFilter; it reads mReaders and replaces the adapter's
         * displayed list.
         */
        private Filter              mFilter;
        /**
         * Master list of all suggestions. The adapter's own list shows only the current filter
         * result, so mReaders must survive clear().
         */
        private ArrayList<_Reader>  mReaders;

        // ===========================================================================================================
        _FilterAdapter(Context context)
        {
            super(context, android.R.layout.simple_list_item_1);
            // Automatic notification is off, so clear and addAll here and in the filter do not
            // each refresh the dropdown; every path ends with an explicit notify call.
            setNotifyOnChange(false);

            mReaders = new ArrayList<>();
            mFilter = new Filter()
                {
                    // ===================================================================================================
                    @Override
                    protected FilterResults performFiltering(CharSequence constraint)
                    {
                        FilterResults result = new FilterResults();

                        // An empty or null constraint returns the whole mReaders list as the
                        // result.
                        if ((constraint == null) || (constraint.length() == 0))
                        {
                            result.values = mReaders;
                            result.count = mReaders.size();
                        }
                        else
                        {
                            // Upper-casing both sides makes the match case-insensitive. Because a
                            // prefix is also contained, both branches reduce to a substring test:
                            // 'GATE' matches '12 NORTH GATE'.
                            String prefix = constraint.toString().toUpperCase();
                            int size = mReaders.size();
                            ArrayList<_Reader> newValues = new ArrayList<>();
                            for (int i = 0; i < size; i += 1)
                            {
                                _Reader value = mReaders.get(i);

                                // Include i reader il cui testo inizia con prefix o lo contiene
                                if (value.mSearchableText.startsWith(prefix)) newValues.add(value);
                                else if (value.mSearchableText.contains(prefix)) newValues.add(value);
                            }

                            result.values = newValues;
                            result.count = newValues.size();
                        }

                        return result;
                    }

                    // ===================================================================================================
                    @Override
                    protected void publishResults(CharSequence constraint, FilterResults results)
                    {
                        // Replaces the displayed list with the result; an empty result invalidates
                        // the dropdown instead of showing zero rows.
                        clear();
                        if ((results != null) && (results.count > 0))
                        {
                            addAll((List<_Reader>)results.values);
                            notifyDataSetChanged();
                        }
                        else
                        {
                            notifyDataSetInvalidated();
                        }
                    }
                };
        }

        // ===========================================================================================================
        void set(VMReader[] readers)
        {
            // Rebuilds both the master list and the displayed list from the pool; with null or no
            // readers, both stay empty.
            mReaders.clear();
            clear();

            if ((readers != null) && (readers.length > 0))
            {
                for (VMReader reader : readers) mReaders.add(new _Reader(reader));
                addAll(mReaders);
            }

            // Needed because automatic notification was turned off in the constructor.
            notifyDataSetChanged();
        }

        // ===========================================================================================================
        @Override
        public Filter getFilter()
        {
            return mFilter;
        }
    }

    // ===============================================================================================================
    private static class _Adapter extends RecyclerViewAdapterWithEmptyView<RecyclerView.ViewHolder>
    {
        // ===========================================================================================================
        private LayoutInflater                          mLayoutInflater;
        /**
         * null means no data (getItemCount gives 0 and getItemPosition gives -1), which differs
         * from an empty list passed to set.
         */
        private List<Item>                              mItems;
        /**
         * Selected reader ids. It may include readers that are not in mItems, such as ones picked
         * from the search while filtered out; updateSelection mirrors it into Item.mSelected for
         * the listed rows.
         */
        private HashSet<Integer>                        mSelectedReaders;
        private OnSelectionChangedListener              mOnSelectionChangedListener;

        // ===========================================================================================================
        _Adapter(Context context, OnSelectionChangedListener listener)
        {
            mSelectedReaders = new HashSet<>();
            mLayoutInflater = LayoutInflater.from(context);
            mOnSelectionChangedListener = listener;
        }

        // ===========================================================================================================
        int getItemPosition(int reader_id)
        {
            // Linear search over headers and readers. It returns the index of the reader row with
            // that id, or -1 when there are no items or the reader is not listed.
            if (mItems == null) return -1;

            for (int i = 0, size = mItems.size(); i < size; i += 1)
            {
                Item item  = mItems.get(i);
                if ((item.mItemType == Item.TYPE_GATE) && (item.mReader.getId() == reader_id)) return i;
            }

            return -1;
        }

        // ===========================================================================================================
        void clear()
        {
            // Drops the items without touching the selection and without calling the selection
            // listener.
            mItems = null;
            notifyDataSetChanged();
        }

        // ===========================================================================================================
        void set(List<Item> items)
        {
            mItems = items;
            // Marks the listed rows from the kept selection before notifying, so a selection
            // survives a rebuild while its ids remain. The listener then gets the full selected
            // count, hidden ids included.
            updateSelection();
            notifyDataSetChanged();
            if (mOnSelectionChangedListener != null) mOnSelectionChangedListener.onSelectionChanged(mSelectedReaders.size());
        }

        // ===========================================================================================================
        void set(List<Item> items, int[] selectedReaders)
        {
            // Goes through setSelectedReaders, which refreshes rows and notifies only when the
            // items are non-empty.
            mItems = items;
            setSelectedReaders(selectedReaders);
        }

        // ===========================================================================================================
        int[] getSelectedReaders()
        {
            // Copies the set into a new array in HashSet iteration order, so callers get no
            // particular order; an empty selection gives a zero-length array, not null.
            int[] readers = new int[mSelectedReaders.size()];
            Iterator<Integer> iterator = mSelectedReaders.iterator();
            for (int i = 0; iterator.hasNext(); i += 1) readers[i] = iterator.next();
            return readers;
        }

        // ===========================================================================================================
        void setSelectedReaders(int...readers)
        {
            // Replaces the selection rather than adding to it; null or no ids leave the selection
            // empty.
            mSelectedReaders.clear();
            addSelectedReaders(readers);
        }

        // ===========================================================================================================
        void addSelectedReaders(int...readers)
        {
            if ((readers != null) && (readers.length > 0))
            {
                for (int reader : readers) mSelectedReaders.add(reader);
            }

            // With no items, the ids are only stored: no row update, no notify and no listener
            // call. They take effect at the next set().
            if ((mItems != null) && (mItems.size() != 0))
            {
                updateSelection();
                notifyDataSetChanged();
                if (mOnSelectionChangedListener != null) mOnSelectionChangedListener.onSelectionChanged(mSelectedReaders.size());
            }
        }

        // ===========================================================================================================
        void selectAll()
        {
            // Selects exactly the listed readers and drops any selected ids that the filters hide.
            mSelectedReaders.clear();

            for (Item item : mItems)
            {
                if (item.mItemType == Item.TYPE_GATE)
                {
                    item.mSelected = true;
                    mSelectedReaders.add(item.mReader.getId());
                }
            }

            notifyDataSetChanged();
            if (mOnSelectionChangedListener != null) mOnSelectionChangedListener.onSelectionChanged(mSelectedReaders.size());
        }

        // ===========================================================================================================
        private void updateSelection()
        {
            // Se non ho selezioni nessun lettore risulta selezionato
            boolean select_all = (mSelectedReaders.size() == 0);
            // Rewrites mSelected on every reader row from mSelectedReaders and leaves headers
            // untouched; an empty set deselects all rows.
            for (Item item : mItems)
            {
                if (item.mItemType == Item.TYPE_GATE)
                {
                    item.mSelected = !select_all && mSelectedReaders.contains(item.mReader.getId());
                }
            }
        }

        // ===========================================================================================================
        @Override
        public int getItemViewType(int position) { return (mItems != null) ? mItems.get(position).mItemType : 0; }

        // ===========================================================================================================
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            // View types are Item.TYPE_GATE and TYPE_SECTOR as returned by getItemViewType;
            // anything other than TYPE_GATE gets a sector header row. Both holders report taps to
            // onItemSelected.
            if (viewType == Item.TYPE_GATE)
            {
                return new _ReaderViewHolder(mLayoutInflater.inflate(R.layout.item_vm_reader, parent, false), this::onItemSelected);
            }
            else
            {
                return new _SectorViewHolder(mLayoutInflater.inflate(R.layout.item_vm_sector, parent, false), this::onItemSelected);
            }
        }

        // ===========================================================================================================
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
        {
            // The holder type follows the item type through getItemViewType, so the casts match.
            Item item = mItems.get(position);
            if (item.mItemType == Item.TYPE_GATE)
            {
                ((_ReaderViewHolder)holder).bind(item);
            }
            else
            {
                ((_SectorViewHolder)holder).bind(item);
            }
        }

        // ===========================================================================================================
        @Override
        public int getItemCount() { return (mItems == null) ? 0 : mItems.size(); }

        // ===========================================================================================================
        void onItemSelected(int position, boolean enable_selection)
        {
            // A plain tap (enable_selection false) toggles only while a selection exists, whereas
            // a long press toggles even from an empty selection and so starts one. Taps and long
            // presses on headers change nothing.
            if ((mSelectedReaders.size() > 0) || enable_selection)
            {
                Item item = mItems.get(position);
                if (item.mItemType == Item.TYPE_GATE)
                {
                    if (item.mSelected)
                    {
                        item.mSelected = false;
                        mSelectedReaders.remove(item.mReader.getId());
                    }
                    else
                    {
                        item.mSelected = true;
                        mSelectedReaders.add(item.mReader.getId());
                    }

                    // Only the touched row is redrawn; the listener then shows, updates or hides
                    // the selection card.
                    notifyItemChanged(position);
                    if (mOnSelectionChangedListener != null) mOnSelectionChangedListener.onSelectionChanged(mSelectedReaders.size());
                }
            }
        }
    }

    // ==============================================================================================================
    private static class _ReaderViewHolder extends RecyclerView.ViewHolder
    {
        CardView                                mRoot;
        TextView                                mTxtReaderId;
        TextView                                mTxtReaderDescr;
        TextView                                mTxtReaderStatus;
        ImageView                               mImgReaderStatus;
        ImageView                               mImgReaderType;
        View                                    mViewReaderColor;

        // ==============================================================================================================
        _ReaderViewHolder(View itemView, OnItemSelectedListener listener)
        {
            super(itemView);

            // Views of item_vm_reader are looked up once per holder and reused on each bind.
            mRoot = itemView.findViewById(R.id.root);
            mTxtReaderId = itemView.findViewById(R.id.text_reader_id);
            mTxtReaderDescr = itemView.findViewById(R.id.text_reader_descr);
            mTxtReaderStatus = itemView.findViewById(R.id.text_reader_status);
            mImgReaderStatus = itemView.findViewById(R.id.img_reader_status);
            mImgReaderType = itemView.findViewById(R.id.img_reader_type);
            mViewReaderColor = itemView.findViewById(R.id.view_reader_color);

            itemView.setOnClickListener(v ->
            {
                // Clicks report the holder's current adapter position; the adapter decides whether
                // a plain click toggles anything.
                if (listener != null) listener.onItemSelected(getAdapterPosition(), false);
            });

            itemView.setOnLongClickListener(v ->
            {
                if (listener != null)
                {
                    // A long click is consumed when a listener exists, so no click follows it.
                    listener.onItemSelected(getAdapterPosition(), true);
                    return true;
                }

                return false;
            });
        }

        // ===========================================================================================================
        void bind(Item item)
        {
            Context context = itemView.getContext();
            // Selection is shown through the card's selected state.
            mRoot.setSelected(item.mSelected);
            mTxtReaderId.setText(String.format("%s", item.mReader.getId()));
            mTxtReaderDescr.setText(StringUtils.nvl(item.mReader.getDescr(), ""));

            // Stato del lettore
            if (!item.mReader.isEnabled())
            {
                // A disabled reader shows the disabled look whatever its status code, in line with
                // canShow, where disabled readers never pass the OFFLINE test.
                mImgReaderStatus.setImageResource(R.drawable.ic_sreader_disabled);
                mImgReaderStatus.setColorFilter(Utility.getColor(context, R.color.colorReaderStatusDisabled));
                mTxtReaderStatus.setText(R.string.reader_disabled);
            }
            else
            {
                // Every branch sets the icon, the tint and the text, so a recycled holder keeps
                // nothing from its previous reader. Alarm-like states share one icon and differ
                // only in text.
                switch (item.mReader.getReaderStatus())
                {
                    case VMReader.ReaderStatus.OFFLINE:
                        mImgReaderStatus.setImageResource(R.drawable.ic_sreader_offline);
                        mImgReaderStatus.setColorFilter(Utility.getColor(context, R.color.colorReaderStatusAlarm));
                        mTxtReaderStatus.setText(R.string.reader_status_offline);
                        break;

                    case VMReader.ReaderStatus.ONLINE:
                        mImgReaderStatus.setImageResource(R.drawable.ic_sreader_online);
                        mImgReaderStatus.setColorFilter(Utility.getColor(context, R.color.colorReaderStatusOnline));
                        mTxtReaderStatus.setText(R.string.reader_status_online);
                        break;

                    case VMReader.ReaderStatus.NOT_READY:
                        mImgReaderStatus.setImageResource(R.drawable.ic_sreader_alarm);
                        mImgReaderStatus.setColorFilter(Utility.getColor(context, R.color.colorReaderStatusAlarm));
                        mTxtReaderStatus.setText(R.string.reader_status_notready);
                        break;

                    case VMReader.ReaderStatus.EMERGENCY:
                        mImgReaderStatus.setImageResource(R.drawable.ic_sreader_alarm);
                        mImgReaderStatus.setColorFilter(Utility.getColor(context, R.color.colorReaderStatusAlarm));
                        mTxtReaderStatus.setText(R.string.reader_status_emergency);
                        break;

                    case VMReader.ReaderStatus.GLOBAL_EXIT:
                        mImgReaderStatus.setImageResource(R.drawable.ic_sreader_alarm);
                        mImgReaderStatus.setColorFilter(Utility.getColor(context, R.color.colorReaderStatusAlarm));
                        mTxtReaderStatus.setText(R.string.reader_status_global_exit);
                        break;

                    case VMReader.ReaderStatus.STUCK_OPEN:
                        mImgReaderStatus.setImageResource(R.drawable.ic_sreader_alarm);
                        mImgReaderStatus.setColorFilter(Utility.getColor(context, R.color.colorReaderStatusAlarm));
                        mTxtReaderStatus.setText(R.string.reader_status_stuckopen);
                        break;

                    case VMReader.ReaderStatus.ALARM_OR_FAULT:
                        mImgReaderStatus.setImageResource(R.drawable.ic_sreader_alarm);
                        mImgReaderStatus.setColorFilter(Utility.getColor(context, R.color.colorReaderStatusAlarm));
                        mTxtReaderStatus.setText(R.string.reader_status_alarmorfault);
                        break;

                    default:
                        // Unmapped status codes get an error icon and a literal text carrying the
                        // raw code, such as 'Unknown status 42'.
                        mImgReaderStatus.setImageResource(R.drawable.ic_srequest_status_error);
                        mImgReaderStatus.setColorFilter(Utility.getColor(context, R.color.colorReaderStatusAlarm));
                        mTxtReaderStatus.setText(String.format("Unknown status %s", item.mReader.getReaderStatus()));
                        break;
                }
            }

            // Tipo del lettore
            switch (item.mReader.getReaderType())
            {
                case VMReader.ReaderType.GUFO:
                    // AXGUFO
                    mImgReaderType.setImageResource(R.drawable.ic_saxgufo);
                    break;

                case VMReader.ReaderType.GUARDIAN:
                    // Guardian
                    mImgReaderType.setImageResource(R.drawable.ic_sguardian);
                    break;

                case VMReader.ReaderType.PDA:
                    // PDA
                    mImgReaderType.setImageResource(R.drawable.ic_spda);
                    break;

                default:
                    // Other types clear the icon so that a recycled row does not show the previous
                    // reader's type.
                    mImgReaderType.setImageDrawable(null);
                    break;
            }
        }
    }

    // ==============================================================================================================
    private static class _SectorViewHolder extends RecyclerView.ViewHolder
    {
        TextView                            mTxtSector;

        // ==============================================================================================================
        _SectorViewHolder(View itemView, OnItemSelectedListener listener)
        {
            super(itemView);

            // Header rows report clicks the same way as reader rows; the adapter ignores them
            // because they are not TYPE_GATE.
            mTxtSector = itemView.findViewById(R.id.text_sector);

            itemView.setOnClickListener(v ->
                {
                    if (listener != null) listener.onItemSelected(getAdapterPosition(), false);
                });

            itemView.setOnLongClickListener(v ->
                {
                    if (listener != null)
                    {
                        listener.onItemSelected(getAdapterPosition(), true);
                        return true;
                    }

                    return false;
                });
        }

        // ===========================================================================================================
        void bind(Item item)
        {
            // Sector id "0" shows the description alone; any other sector shows '[id] descr'.
            if ("0".equals(item.mSector.getId()))
            {
                mTxtSector.setText(item.mSector.getDescr());
            }
            else
            {
                mTxtSector.setText(String.format("[%s] %s", item.mSector.getId(), item.mSector.getDescr()));
            }

            itemView.setSelected(item.mSelected);
        }
    }

    // ==============================================================================================================
    private static class Item
    {
        /**
         * The item type constants double as RecyclerView view types through getItemViewType.
         */
        static final int TYPE_SECTOR = 0;
        static final int TYPE_GATE = 1;

        /**
         * The two factory methods set exactly one of mSector and mReader, according to mItemType.
         */
        int                 mItemType;
        VMReader.Sector     mSector;
        VMReader            mReader;
        /**
         * Selection flag for reader rows, rewritten by updateSelection, selectAll and
         * onItemSelected.
         */
        boolean             mSelected;

        // ==============================================================================================================
        static Item sector(VMReader.Sector sector)
        {
            Item item = new Item();
            item.mItemType = TYPE_SECTOR;
            item.mSector = sector;
            return item;
        }

        // ==============================================================================================================
        static Item reader(VMReader reader)
        {
            Item item = new Item();
            item.mItemType = TYPE_GATE;
            item.mReader = reader;
            return item;
        }
    }

    // ===============================================================================================================
    private interface OnItemSelectedListener { void onItemSelected(int position, boolean longClick); }
    /**
     * Implemented by the fragment's onSelectionChanged, which receives the size of the selected id
     * set, hidden ids included.
     */
    private interface OnSelectionChangedListener { void onSelectionChanged(int selection_count); }
}
