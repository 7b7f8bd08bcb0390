/*
 * Shows the device's recorded passages in three swipeable tabs: history, passages already sent
 * online, and passages waiting to be sent. The activity opens the database asynchronously, counts
 * the rows for each tab and then builds a pager whose fragments share that single database handle.
 * Each fragment runs keyset-paged SQL through PassageAdapter, which loads fifteen rows at a time
 * and appends a "load more" row while pages keep coming back full. Long-pressing a row opens a
 * detail dialog, and the history tab can be emptied after a PIN check, which then refreshes both
 * the counters and the list.
 */
package it.renvalor.stadio.ghs.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import it.renvalor.stadio.ghs.Constants;
import it.renvalor.stadio.ghs.LanguageHelper;
import it.renvalor.stadio.ghs.R;
import it.renvalor.stadio.ghs.data.DataBaseHelper;
import it.renvalor.stadio.ghs.data.PassagesContract;
import it.renvalor.stadio.ghs.data.WhiteListContract;
import it.renvalor.stadio.guardianlib.AppClock;
import it.renvalor.stadio.guardianlib.CursorHelper;
import it.renvalor.stadio.guardianlib.StringUtils;
import it.renvalor.stadio.guardianlib.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.glxn.qrgen.android.QRCode;

/**
 * Owns the database handle for its whole lifetime: it is opened in onCreate, lent to every
 * QueryFragment, and closed in onDestroy.
 */
public class HistoryActivity extends NfcCatchActivity {

    /**
     * Pager positions, which double as the tab type that QueryFragment uses to choose its SQL; the
     * order here is the order of the tabs.
     */
    static final int TAB_HISTORY = 0;
    static final int TAB_ONLINE = 1;
    static final int TAB_OFFLINE = 2;

    /**
     * Set only once the asynchronous open completes, so it stays null until then and stays null
     * for good if the open fails; package-private so the pager adapter can pass it to new
     * fragments.
     */
    SQLiteDatabase mDatabase;
    private DataBaseHelper mDataBaseHelper;
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No saved state: the system would rebuild the tab fragments without their database and
        // type (see getItem), so the adapter builds them anew once the database is open.
        super.onCreate(null);
        LanguageHelper.changeLanguage(this);
        setContentView(R.layout.activity_history);
        mDataBaseHelper = new DataBaseHelper(this);
        // A null database in the callback is treated as a timeout: it is logged and no tabs are
        // ever built, so the screen stays empty.
        mDataBaseHelper.openReadable(3000, new DataBaseHelper.Callback() {
            @Override
            public void onOpen(SQLiteDatabase db) {
                mDatabase = db;
                if (mDatabase != null) {
                    refreshCounters();
                } else {
                    Utility.warn(HistoryActivity.class, "open database timeout");
                }
            }
        });
    }

    /**
     * Runs three COUNT queries and hands the results to prepareTabs; it is called after the open
     * and again whenever a refresh intent arrives.
     */
    private void refreshCounters() {
        // Rows with status 85 are counted as offline and rows with status 32 as online; these feed
        // the offline and online tab titles.
        Cursor query = mDatabase.rawQuery("SELECT COUNT(*) FROM tPassages WHERE nOnlineStatus = 85", null);
        int offlineCount = 0;
        if (query.moveToNext()) {
            offlineCount = query.getInt(0);
        }
        query.close();

        query = mDatabase.rawQuery("SELECT COUNT(*) FROM tPassages WHERE nOnlineStatus = 32", null);
        int onlineCount = 0;
        if (query.moveToNext()) {
            onlineCount = query.getInt(0);
        }
        query.close();

        // Only column 0, the row count, is read; the extra column does not affect the count.
        query = mDatabase.rawQuery("SELECT COUNT(*), -1 AS nOnlineStatus FROM tHistory", null);
        int historyCount = 0;
        if (query.moveToNext()) {
            historyCount = query.getInt(0);
        }
        query.close();

        // prepareTabs switches to the UI thread itself, so this method may be called from whatever
        // thread delivers the open callback.
        prepareTabs(historyCount, offlineCount, onlineCount);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Sent by QueryFragment.clearHistory with FLAG_ACTIVITY_SINGLE_TOP, so an activity already
        // on top receives it here and recounts instead of being recreated.
        if (intent != null && "it.renvalor.stadio.ghs.ACTION_REFRESH_COUNTERS".equals(intent.getAction())) {
            refreshCounters();
        }
    }

    @Override
    protected void onDestroy() {
        // The database is closed before its helper; each is checked because the open may never
        // have completed.
        if (mDatabase != null) {
            mDatabase.close();
        }
        if (mDataBaseHelper != null) {
            mDataBaseHelper.close();
        }
        super.onDestroy();
    }

    /**
     * On the first call it creates the pager; on later calls it only renames the existing tabs.
     * The counts are final because the anonymous adapter captures them.
     */
    private void prepareTabs(final int historyCount, final int offlineCount, final int onlineCount) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The adapter is built only once. Its getPageTitle keeps the counts from this
                // first call, so later updates must go through the else branch, which sets the tab
                // texts directly.
                if (mViewPager == null) {
                    mViewPager = (ViewPager) findViewById(R.id.container);
                    mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
                        @Override
                        public Fragment getItem(int position) {
                            // The database is handed over through a field, not fragment arguments,
                            // so onCreate keeps the system from recreating these fragments.
                            return QueryFragment.newInstance(position, mDatabase);
                        }

                        // Each title formats its tab's count into a string resource; an unknown
                        // position falls back to "-".
                        @Override
                        public CharSequence getPageTitle(int position) {
                            switch (position) {
                                case TAB_ONLINE:
                                    return getString(R.string.tab_online, onlineCount);
                                case TAB_OFFLINE:
                                    return getString(R.string.tab_offline, offlineCount);
                                case TAB_HISTORY:
                                    return getString(R.string.tab_history, historyCount);
                            }
                            return "-";
                        }

                        @Override
                        public int getCount() {
                            return 3;
                        }
                    });
                    // With three pages, a limit of two keeps every fragment alive, so each tab
                    // keeps its loaded list and scroll position while the user swipes.
                    mViewPager.setOffscreenPageLimit(2);
                } else {
                    // Each tab is renamed in place, using the same three string resources as
                    // getPageTitle with the new counts.
                    TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
                    tabs.getTabAt(TAB_HISTORY).setText(getString(R.string.tab_history, historyCount));
                    tabs.getTabAt(TAB_ONLINE).setText(getString(R.string.tab_online, onlineCount));
                    tabs.getTabAt(TAB_OFFLINE).setText(getString(R.string.tab_offline, offlineCount));
                }
            }
        });
    }

    /**
     * One tab's list. Its type chooses the query, and it reads the database handle the activity
     * lends it. Only the history type shows a menu, which lets the user clear the history.
     */
    public static class QueryFragment extends Fragment {

        private int mType;
        private PassageAdapter mAdapter;
        private SQLiteDatabase mDatabase;

        /**
         * The fields are set directly rather than through fragment arguments, so a fragment
         * rebuilt by the system would have a null database and type 0.
         */
        public static QueryFragment newInstance(int type, SQLiteDatabase database) {
            QueryFragment fragment = new QueryFragment();
            fragment.mDatabase = database;
            fragment.mType = type;
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_history, container, false);
            // Without a database the bare layout is returned and mAdapter stays null, so nothing
            // is listed.
            if (mDatabase == null) {
                return rootView;
            }

            RecyclerView listPassages = (RecyclerView) rootView.findViewById(R.id.list_passages);
            listPassages.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
            // The adapter calls onLoadMore with null for the first page and with the last loaded
            // row after that, and calls onShowItemDetail on a long press.
            listPassages.setAdapter(mAdapter = new PassageAdapter(rootView.getContext(), new PassageAdapter.OnLoadMoreListener() {
                @Override
                public List<PassageAdapter.Item> onLoadMore(PassageAdapter.Item last, int limit) {
                    StringBuilder query = new StringBuilder();
                    // The history query reads tHistory, while the other two tabs read tPassages.
                    // Both left-join tWhiteList and select the same column order, so the cursor
                    // loop below reads both by the same indices. Because AND binds tighter than
                    // OR, the history WHERE means "older date, or same date with a lower _id".
                    if (mType == TAB_HISTORY) {
                        query.append("SELECT ")
                                .append("  H.").append("_id")
                                .append(", H.").append("cCode")
                                .append(", H.").append("cPassageDate").append(" AS PASSAGEDATE")
                                .append(", H.").append("nStatus")
                                .append(", H.").append("nPassageDirection")
                                .append(", H.").append("nOnlineStatus")
                                .append(", W.").append("cValidityDate")
                                .append(", W.").append("cOwner")
                                .append(", W.").append("cNotes")
                                .append(", W.").append("cFare")
                                .append(", W.").append("cLastPassage")
                                .append(", W.").append("nPassageDirection")
                                .append(", W.").append("nStatus")
                                .append(" FROM ").append("tHistory").append(" H LEFT OUTER JOIN ").append("tWhiteList").append(" W")
                                .append(" ON ").append(" H.").append("cCode").append(" = ").append(" W.").append("cCode")
                                .append(" WHERE PASSAGEDATE").append(" < '").append(last == null ? "ZZZZZZZZZZZZZZ" : last.passageDate).append("'")
                                .append(" OR PASSAGEDATE = ? AND H._id < ?")
                                .append(" ORDER BY PASSAGEDATE DESC, H._id DESC").append(" LIMIT ").append(limit);
                    } else {
                        // The passage date falls back to the white list's last passage date, and
                        // the status falls back to a value chosen by nOnlineStatus when there is
                        // no white-list row.
                        query.append("SELECT ")
                                .append("  P.").append("_id")
                                .append(", P.").append("cCode")
                                .append(", IFNULL(P.").append("cPassageDate").append(", W.").append("cLastPassage").append(") AS PASSAGEDATE")
                                .append(", IFNULL(W.").append("nStatus").append(", CASE(nOnlineStatus) WHEN 85 THEN 77 ELSE 9").append(" END)")
                                .append(", P.").append("nPassageDirection")
                                .append(", P.").append("nOnlineStatus")
                                .append(", W.").append("cValidityDate")
                                .append(", W.").append("cOwner")
                                .append(", W.").append("cNotes")
                                .append(", W.").append("cFare")
                                .append(", W.").append("cLastPassage")
                                .append(", W.").append("nPassageDirection")
                                .append(", W.").append("nStatus")
                                .append(" FROM ").append("tPassages").append(" P LEFT OUTER JOIN ").append("tWhiteList").append(" W")
                                .append(" ON ").append(" P.").append("cCode").append(" = ").append(" W.").append("cCode")
                                .append(" WHERE ");
                        // Keeps rows whose white-list status is one of the two "passed" values,
                        // rows with no white-list status, and rows that have either a white-list
                        // last passage or a passage date of their own.
                        query.append(" (W.").append("nStatus").append(" IN (").append(WhiteListContract.STATUS_PASSED).append(", ").append(WhiteListContract.STATUS_PASSED_MANUAL).append(")").append(" OR W.").append("nStatus").append(" IS NULL").append(" OR (").append(" W.").append("cLastPassage").append(" IS NOT NULL OR P.").append("cPassageDate").append(" IS NOT NULL))");
                        // The online and offline tabs differ only in this filter on
                        // P.nOnlineStatus. Any other type would list every passage that passes the
                        // filter above.
                        if (mType == TAB_ONLINE) {
                            query.append(" AND ").append(" P.").append("nOnlineStatus").append(" = ").append(PassagesContract.ONLINE_STATUS_DONE);
                        } else if (mType == TAB_OFFLINE) {
                            query.append(" AND ").append(" P.").append("nOnlineStatus").append(" = ").append(PassagesContract.ONLINE_STATUS_TO_UPLOAD);
                        }

                        // Keyset paging on PASSAGEDATE and then _id, newest first. Each page asks
                        // for rows older than the last row already shown, or of its date with a
                        // lower _id. On the first page there is no last row, so a string of Z's is
                        // used, which sorts after any digit-only date. Rows whose PASSAGEDATE is
                        // NULL never satisfy the comparison and are never listed.
                        query.append(" AND (PASSAGEDATE").append(" < '").append(last == null ? "ZZZZZZZZZZZZZZ" : last.passageDate).append("'")
                                .append(" OR PASSAGEDATE = ? AND P._id < ?)")
                                .append(" ORDER BY ").append(" PASSAGEDATE DESC, P._id DESC")
                                .append(" LIMIT ").append(limit);
                    }

                    // Returns at most limit items; the adapter treats a short page as the end of
                    // the data.
                    List<PassageAdapter.Item> items = new ArrayList<>();
                    // The query always contains two placeholders, for the tie-break on date and
                    // id. With no last row they get filler values, and the Z bound alone decides
                    // which rows appear on the first page.
                    Cursor resultSet = mDatabase.rawQuery(query.toString(), last == null ? new String[] {"", "0"}
                            : new String[] {last.passageDate, String.valueOf(last._id)});
                    while (resultSet.moveToNext()) {
                        PassageAdapter.Item item = new PassageAdapter.Item();
                        item.tab = mType;
                        // Column indices follow the SELECT order. Columns 8 and 9, notes and fare,
                        // are not read here.
                        item._id = resultSet.getLong(0);
                        item.ticketCode = resultSet.getString(1);
                        item.passageDate = resultSet.getString(2);
                        item.status = resultSet.getInt(3);
                        item.passageDirection = resultSet.getInt(4);
                        item.onlineStatus = resultSet.getInt(5);
                        // Only the validity date is read through CursorHelper.tryGetString; the
                        // other columns use plain cursor getters.
                        item.validityDate = CursorHelper.tryGetString(resultSet, 6);
                        item.owner = resultSet.getString(7);
                        item.whiteListPassage = resultSet.getString(10);
                        item.whiteListPassageDirection = resultSet.getInt(11);
                        item.whiteListStatus = resultSet.getInt(12);
                        items.add(item);
                    }
                    resultSet.close();
                    return items;
                }
            }, new PassageAdapter.OnShowItemDetailListener() {
                @Override
                public void onShowItemDetail(PassageAdapter.Item item) {
                    // The dialog is inflated with a null parent because the AlertDialog supplies
                    // the container.
                    View root = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_history_detail, null);
                    TextView viewTicketCode = (TextView) root.findViewById(R.id.text_ticket_code);
                    TextView viewPassageDate = (TextView) root.findViewById(R.id.text_passage_date);
                    TextView viewPassageDirection = (TextView) root.findViewById(R.id.text_passage_direction);
                    TextView viewPassageStatus = (TextView) root.findViewById(R.id.text_passage_status);
                    viewTicketCode.setText(item.ticketCode);
                    viewPassageDate.setText(formatPassageDate(item.passageDate));
                    viewPassageDirection.setText(directionToStringChar(item.passageDirection));
                    viewPassageStatus.setText(statusToStringChar(item.status));
                    ImageView viewImage = (ImageView) root.findViewById(R.id.image_ticket_code);
                    // Draws the ticket code as a black-on-light-gray QR bitmap using the QRGen
                    // library.
                    viewImage.setImageBitmap(QRCode.from(item.ticketCode).withColor(Color.BLACK, Color.LTGRAY).bitmap());
                    TextView viewTicketValidity = (TextView) root.findViewById(R.id.text_ticket_validity);
                    TextView viewTicketOwner = (TextView) root.findViewById(R.id.text_ticket_owner);
                    viewTicketValidity.setText(getString(R.string.ticket_detail_validity, StringUtils.nvl(item.validityDate, "")));
                    viewTicketOwner.setText(StringUtils.nvl(item.owner, ""));
                    // This TextView variable is reused in turn for the last passage, last
                    // direction and status fields, which all come from the joined white-list row.
                    viewTicketOwner = (TextView) root.findViewById(R.id.text_ticket_lastpassage);
                    viewTicketOwner.setText(formatPassageDate(item.whiteListPassage));
                    viewTicketOwner = (TextView) root.findViewById(R.id.text_ticket_lastdirection);
                    viewTicketOwner.setText(directionToStringChar(item.whiteListPassageDirection));
                    viewTicketOwner = (TextView) root.findViewById(R.id.text_ticket_status);
                    viewTicketOwner.setText(statusToStringChar(item.whiteListStatus));
                    new AlertDialog.Builder(getActivity())
                            .setView(root)
                            .show();
                }

                // Directions are stored as character codes. 'I' and 'O' map to localized entry and
                // exit labels, and any other code is shown as its raw character.
                private String directionToStringChar(int direction) {
                    switch (direction) {
                        case 'I':
                            return getString(R.string.direction_entry);
                        case 'O':
                            return getString(R.string.direction_exit);
                    }
                    // A row with no white-list match reads 0 for this column, so the result is the
                    // NUL character rather than an empty string.
                    return "" + (char) direction;
                }

                // Maps each known white-list status to a localized label; an unknown status is
                // shown as its character code.
                private String statusToStringChar(int status) {
                    switch (status) {
                        case WhiteListContract.STATUS_PASSED:
                            return getString(R.string.status_passed);
                        case WhiteListContract.STATUS_DEFAULT:
                            return getString(R.string.status_default);
                        case WhiteListContract.STATUS_VOIDED:
                            return getString(R.string.status_voided);
                        case WhiteListContract.STATUS_BLACKLIST:
                            return getString(R.string.status_blacklist);
                        case WhiteListContract.STATUS_PASSED_MANUAL:
                            return getString(R.string.status_passed_manual);
                        case WhiteListContract.STATUS_NOT_AUTHORIZED:
                            return getString(R.string.status_notauthorized);
                    }
                    return "" + (char) status;
                }

                // Turns the compact yyyyMMddHHmmss text into "yyyy-MM-dd HH:mm:ss" by slicing at
                // fixed offsets. A null date becomes empty text, and a shorter string is returned
                // unchanged.
                private String formatPassageDate(String date) {
                    // The guard on at least 14 characters keeps every substring below in range;
                    // any characters after the fourteenth are dropped.
                    if (date == null || date.length() < 14) {
                        return StringUtils.nvl(date, "");
                    }

                    return date.substring(0, 4) +
                            "-" + date.substring(4, 6) +
                            "-" + date.substring(6, 8) +
                            " " + date.substring(8, 10) +
                            ":" + date.substring(10, 12) +
                            ":" + date.substring(12, 14);
                }
            }));
            // Loads the first page right away; a fragment that received no database never reaches
            // this point.
            mAdapter.reload();
            return rootView;
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // Only the history tab adds the clear-history item, but every fragment opts into the
            // menu in onCreate.
            if (mType == TAB_HISTORY) {
                inflater.inflate(R.menu.menu_history, menu);
            }
            super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Clearing is not done at once. A PIN screen is opened first, and the result comes
            // back to onActivityResult with REQUEST_CLEAR_HISTORY.
            if (item.getItemId() == R.id.action_clear_history) {
                Intent openPinLoginIntent = new Intent(getActivity(), PinActivity.class);
                openPinLoginIntent.putExtra("it.renvalor.stadio.ghs.EXTRA_PIN_MESSAGE", getText(R.string.unlock_clear_history));
                // Passes the stored PIN from default shared preferences to the PIN screen under
                // the pref_pin key.
                openPinLoginIntent.putExtra("it.renvalor.stadio.ghs.EXTRA_PIN_PIN", PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_pin", ""));
                startActivityForResult(openPinLoginIntent, Constants.REQUEST_CLEAR_HISTORY);
                return true;
            }
            return false;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // The history is deleted only on RESULT_OK; a cancelled or failed PIN entry does
            // nothing. Other request codes go to the superclass.
            if (requestCode == Constants.REQUEST_CLEAR_HISTORY) {
                if (resultCode == Activity.RESULT_OK) {
                    clearHistory();
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

        private void clearHistory() {
            // An indeterminate progress dialog that the user can cancel stays up while the delete
            // runs in the background.
            final ProgressDialog dialog = ProgressDialog.show(getActivity(), null, getText(R.string.waiting), true, true);
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    // The activity may already have closed the database, so the delete is skipped
                    // when the handle is null or closed.
                    if (mDatabase != null && mDatabase.isOpen()) {
                        mDatabase.execSQL("DELETE FROM tHistory");
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    dialog.dismiss();
                    // Re-delivers the activity to itself so that onNewIntent recounts the rows and
                    // the history tab title shows the new total.
                    getActivity().startActivity(new Intent(getActivity(), HistoryActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .setAction("it.renvalor.stadio.ghs.ACTION_REFRESH_COUNTERS"));
                    // Reloads from the first page, which after the delete returns no rows and so
                    // leaves the list empty.
                    mAdapter.reload();
                }
            }.execute();
        }
    }

    /**
     * Holds the loaded rows plus, when the last page came back full, a trailing marker row that
     * loads the next page when tapped. Paging state is simply the list contents: the row before
     * the marker serves as the keyset cursor.
     */
    private static class PassageAdapter extends RecyclerView.Adapter<PassageAdapter.ViewHolder> {

        /**
         * Receives the last data row, or null for the first page, and returns up to limit rows
         * that come after it.
         */
        interface OnLoadMoreListener {
            List<Item> onLoadMore(Item last, int limit);
        }

        /**
         * ViewHolders report taps through this interface: ACTION_LOAD_MORE from the marker row and
         * ACTION_DEFAULT from a long press on a data row.
         */
        interface OnItemSelectedListener {
            int ACTION_DEFAULT = 0;
            int ACTION_LOAD_MORE = 2;

            void onItemSelected(int position, int action);
        }

        interface OnShowItemDetailListener {
            void onShowItemDetail(Item item);
        }

        /**
         * Used both as Item.type and as the RecyclerView view type, so getItemViewType returns the
         * item's type unchanged.
         */
        private static final int VIEW_TYPE_NORMAL = 0;
        private static final int VIEW_TYPE_MORE = 2;
        /**
         * Page size. A page of exactly this size adds the marker; a shorter page means the data
         * has run out.
         */
        private static final int LIMIT = 15;

        /**
         * One list row. Data rows are filled from the cursor, while marker rows from loadMore()
         * carry only their type, so their _id stays 0.
         */
        static class Item {
            long _id;
            String ticketCode;
            String passageDate;
            int status;
            int onlineStatus;
            int passageDirection;
            int type = VIEW_TYPE_NORMAL;
            int tab;
            String validityDate;
            String owner;
            String whiteListPassage;
            int whiteListPassageDirection;
            int whiteListStatus;

            /**
             * Creates the marker row. onBindViewHolder renders it with the load-more text only.
             */
            static Item loadMore() {
                Item item = new Item();
                item.type = VIEW_TYPE_MORE;
                return item;
            }
        }

        /**
         * Binds one of two layouts. Marker rows react to clicks and data rows to long clicks. The
         * listener is set by onCreateViewHolder after construction.
         */
        static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            ImageView mImageValidationResponse;
            ImageView mImagePassageOnline;
            TextView mText1;
            TextView mTextPassageDate;
            TextView mTextTicketCode;
            TextView mTextPassageDirection;
            TextView mTextTicketStatus;
            OnItemSelectedListener mOnItemSelectedListener;

            ViewHolder(View itemView, int viewType) {
                super(itemView);
                // Only the views for the given type are looked up, so fields for the other type
                // stay null and onBindViewHolder must branch on the same type.
                if (viewType == VIEW_TYPE_MORE) {
                    itemView.setClickable(true);
                    itemView.setOnClickListener(this);
                    mText1 = (TextView) itemView.findViewById(android.R.id.text1);
                } else if (viewType == VIEW_TYPE_NORMAL) {
                    itemView.setLongClickable(true);
                    itemView.setOnLongClickListener(this);
                    mImageValidationResponse = (ImageView) itemView.findViewById(R.id.image_validation_resp);
                    mImagePassageOnline = (ImageView) itemView.findViewById(R.id.image_passage_online);
                    mTextPassageDate = (TextView) itemView.findViewById(R.id.text_passage_date);
                    mTextTicketCode = (TextView) itemView.findViewById(R.id.text_ticket_code);
                    mTextPassageDirection = (TextView) itemView.findViewById(R.id.text_passage_direction);
                    mTextTicketStatus = (TextView) itemView.findViewById(R.id.text_passage_status);
                }
            }

            @Override
            public void onClick(View v) {
                mOnItemSelectedListener.onItemSelected(getAdapterPosition(), OnItemSelectedListener.ACTION_LOAD_MORE);
            }

            @Override
            public boolean onLongClick(View v) {
                mOnItemSelectedListener.onItemSelected(getAdapterPosition(), OnItemSelectedListener.ACTION_DEFAULT);
                return true;
            }
        }

        /**
         * Shared by all holders. It handles paging and detail requests against mItems.
         */
        private final OnItemSelectedListener mOnItemSelectedListener = new OnItemSelectedListener() {

            @Override
            public void onItemSelected(int position, int action) {
                // Ignores taps that arrive while the list is empty.
                if (mItems.size() > 0) {
                    if (action == OnItemSelectedListener.ACTION_LOAD_MORE) {
                        // The marker sits last, so size - 2 is the last data row. For example,
                        // after the first full page the list has 16 entries and index 14 is the
                        // 15th data row.
                        List<Item> items = mOnLoadMoreListener.onLoadMore(mItems.get(mItems.size() - 2), LIMIT);
                        // The marker is removed and added back only if the new page is full. If 15
                        // rows come back, 15 are appended and the marker returns; if 7 come back,
                        // they are appended with no marker; if none come back, only the marker
                        // disappears.
                        Item lastItem = mItems.remove(mItems.size() - 1);
                        if (items.size() > 0) {
                            mItems.addAll(items);
                            if (items.size() == LIMIT) {
                                mItems.add(lastItem);
                            }
                        }
                        notifyDataSetChanged();
                    } else {
                        Item item = mItems.get(position);
                        mOnShowItemDetailListener.onShowItemDetail(item);
                    }
                }
            }
        };

        private final Context mContext;
        private List<Item> mItems;
        private final OnLoadMoreListener mOnLoadMoreListener;
        private final OnShowItemDetailListener mOnShowItemDetailListener;
        /**
         * Parses and formats dates in the same compact yyyyMMddHHmmss layout used by the stored
         * dates.
         */
        private final SimpleDateFormat mPassageDateFormat;
        private final String mToday;

        PassageAdapter(Context context, OnLoadMoreListener loadMoreListener, OnShowItemDetailListener onShowItemDetailListener) {
            mContext = context;
            mOnLoadMoreListener = loadMoreListener;
            mOnShowItemDetailListener = onShowItemDetailListener;
            mPassageDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            // The first 8 characters of a formatted date give yyyyMMdd, so a stored date that
            // starts with this prefix falls on the day the adapter was created.
            mToday = mPassageDateFormat.format(AppClock.newDate()).substring(0, 8);
            mItems = new ArrayList<>();
            // Stable ids come from each row's _id, so every marker row shares the id 0.
            setHasStableIds(true);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Marker rows use the platform's single-line item layout; every other type uses the
            // passage card.
            View view = LayoutInflater.from(mContext).inflate(viewType == VIEW_TYPE_MORE ? android.R.layout.simple_list_item_1 : R.layout.card_passage, parent, false);
            ViewHolder holder = new ViewHolder(view, viewType);
            holder.mOnItemSelectedListener = mOnItemSelectedListener;
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Item item = mItems.get(position);
            if (item.type == VIEW_TYPE_MORE) {
                holder.mText1.setText(mContext.getText(R.string.load_more));
            } else {
                holder.mTextTicketCode.setText(item.ticketCode);
                String passageDate = item.passageDate;
                // The parsed date is reused below to choose the layout; if it cannot be parsed,
                // the date text is blank and a default status gets no icon.
                Date passageDateTime = parsePassageDate(passageDate);
                if (passageDateTime == null) {
                    holder.mTextPassageDate.setText("");
                } else if (passageDate.startsWith(mToday)) {
                    holder.mTextPassageDate.setText(mContext.getString(R.string.text_passage_date_today, parsePassageDate(passageDate)));
                } else {
                    holder.mTextPassageDate.setText(mContext.getString(R.string.text_passage_date, parsePassageDate(passageDate)));
                }
                int status = item.status;
                // The status code is shown as a raw character in the card.
                char statusChar = (char) status;
                holder.mTextTicketStatus.setText(Character.toString(statusChar));
                // Rows on the offline tab, passed rows, and default rows that have a usable date
                // all get the accept icon and the "valid" colour.
                if (item.tab == TAB_OFFLINE || status == WhiteListContract.STATUS_PASSED || status == WhiteListContract.STATUS_PASSED_MANUAL || (status == WhiteListContract.STATUS_DEFAULT && passageDateTime != null)) {
                    holder.mImageValidationResponse.setImageResource(R.drawable.ic_saccept);
                    holder.mImageValidationResponse.setBackgroundColor(_getColor(R.color.colorValidationValid));
                    holder.mTextPassageDirection.setText(item.passageDirection == 'O' ? R.string.text_passage_direction_exit : R.string.text_passage_direction_entry);
                } else if (status == WhiteListContract.STATUS_DEFAULT) {
                    holder.mImageValidationResponse.setImageResource(0);
                    holder.mImageValidationResponse.setBackgroundColor(_getColor(R.color.colorValidationDefault));
                    holder.mTextPassageDirection.setText(null);
                } else {
                    holder.mImageValidationResponse.setImageResource(R.drawable.ic_shalt);
                    holder.mImageValidationResponse.setBackgroundColor(_getColor(R.color.colorValidationNotValid));
                    holder.mTextPassageDirection.setText(item.passageDirection == 'O' ? R.string.text_passage_direction_exit : R.string.text_passage_direction_entry);
                }
                // 85 marks a passage not yet sent to the server
                if (item.onlineStatus == PassagesContract.ONLINE_STATUS_TO_UPLOAD) {
                    holder.mImagePassageOnline.setImageResource(R.drawable.ic_notsent);
                } else {
                    holder.mImagePassageOnline.setImageResource(R.drawable.ic_sent);
                }
            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        /**
         * Stable ids come from the row's database _id, which is why setHasStableIds is enabled.
         */
        @Override
        public long getItemId(int position) {
            return mItems.get(position)._id;
        }

        @Override
        public int getItemViewType(int position) {
            return mItems.get(position).type;
        }

        /**
         * Drops every loaded row and loads the first page by passing null as the last row.
         */
        public void reload() {
            mItems.clear();
            List<Item> items = mOnLoadMoreListener.onLoadMore(null, LIMIT);
            if (items.size() > 0) {
                mItems.addAll(items);
                // A marker is added only after a full page. With exactly 15 rows in total it still
                // appears, and tapping it then just removes it.
                if (items.size() == LIMIT) {
                    mItems.add(Item.loadMore());
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Returns null for a null or unparseable date; callers treat null as "no usable date".
         */
        private Date parsePassageDate(String passageDate) {
            if (passageDate == null) return null;
            try {
                return mPassageDateFormat.parse(passageDate);
            } catch (ParseException ignored) {
            }
            return null;
        }

        @SuppressWarnings("deprecation")
        @TargetApi(Build.VERSION_CODES.M)
        private int _getColor(int colorResId) {
            // Context.getColor exists only from API 23 (M); older versions fall back to the
            // deprecated Resources.getColor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return mContext.getColor(colorResId);
            } else {
                return mContext.getResources().getColor(colorResId);
            }
        }
    }
}
