/*
 * Shows recorded passages in a RecyclerView, switched between three views by a radio group:
 * history, passages not yet sent, and sent passages. On creation a background thread keeps trying
 * to open a readable database for about three seconds. It then counts the rows behind each filter,
 * writes the counts onto the radio buttons and loads the history list; if no database opened, the
 * activity finishes. Each filter change builds a SQL query on the calling thread and posts its
 * cursor and row count to the nested adapter on the UI thread. onDestroy and the loader share the
 * activity lock and the mCancel flag, so teardown closes cursor, database and helper only while no
 * loader holds them.
 */
package it.renvalor.stadio.ghs.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.renvalor.stadio.ghs.LanguageHelper;
import it.renvalor.stadio.ghs.R;
import it.renvalor.stadio.ghs.data.DataBaseHelper;
import it.renvalor.stadio.ghs.data.PassagesContract;
import it.renvalor.stadio.ghs.data.WhiteListContract;
import it.renvalor.stadio.guardianlib.AppClock;
import it.renvalor.stadio.guardianlib.CursorHelper;
import it.renvalor.stadio.guardianlib.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Registers itself as the filter group's listener, so every checked button toasts a message and
 * reloads the list.
 */
public class ReadingsActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * Set to null in onDestroy; applyFilter checks it to decide whether to hand its cursor over or
     * close it.
     */
    private PassageAdapter mAdapter;
    private DataBaseHelper mDataBaseHelper;
    /**
     * Written by the loader thread, read by applyFilter and closed in onDestroy under the activity
     * lock.
     */
    private SQLiteDatabase mDatabase;
    private DialogHelper mDialogHelper;
    /**
     * Volatile so the loader's retry loop sees the value written by onDestroy without taking the
     * lock.
     */
    private volatile boolean mCancel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageHelper.changeLanguage(this);
        setContentView(R.layout.activity_readings);
        mDialogHelper = new DialogHelper(this);
        mDataBaseHelper = new DataBaseHelper(this);
        // Starts without a cursor, so getItemCount is zero until the first applyFilter result is
        // posted.
        mAdapter = new PassageAdapter(this, null);
        RecyclerView list = findViewById(R.id.list_passages);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(mAdapter);
        ((RadioGroup) findViewById(R.id.group_filter)).setOnCheckedChangeListener(this);
        // Must run after the adapter and the list exist, because the loader ends by filling the
        // adapter and setting button texts.
        waitForDbAndUpdate();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Maps the checked button to the toast text shown before the list is rebuilt for that
        // filter.
        int msgId = 0;
        switch (checkedId) {
            case R.id.button_filter_history:
                msgId = R.string.filter_show_history;
                break;
            case R.id.button_filter_notsent:
                msgId = R.string.filter_show_notsent;
                break;
            case R.id.button_filter_sent:
                msgId = R.string.filter_show_sent;
                break;
        }
        Toast.makeText(this, getText(msgId), Toast.LENGTH_SHORT).show();
        applyFilter(checkedId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Setting mCancel first stops the loader thread's retry loop and keeps it from touching
        // views or finishing the activity after this point. The lock waits for a loader already
        // past its mCancel check to finish with the database.
        synchronized (this) {
            mCancel = true;
            if (mAdapter != null) {
                mAdapter.dismiss();
                mAdapter = null;
            }
            if (mDatabase != null) {
                mDatabase.close();
                mDatabase = null;
            }
            if (mDataBaseHelper != null) {
                mDataBaseHelper.close();
                mDataBaseHelper = null;
            }
        }
    }

    /**
     * Shows the waiting dialog, then starts a thread that calls getReadableDatabase until it
     * succeeds, onDestroy sets mCancel, or the deadline passes, sleeping 200 ms after each
     * failure. With every attempt failing, that is roughly fifteen tries in the 3000 ms window.
     */
    private void waitForDbAndUpdate() {
        mDialogHelper.showProgress(R.string.waiting);
        if (mDatabase != null)
            mDatabase.close();
        new Thread(() -> {
            // Uptime is used because it only moves forward, so a wall-clock change cannot stretch
            // or cut the wait.
            long mustDie = SystemClock.uptimeMillis() + 3000L;
            do {
                try {
                    mDatabase = mDataBaseHelper.getReadableDatabase();
                    // Leaving here skips the sleep, so a first-try success starts counting at
                    // once.
                    break;
                } catch (SQLiteException e) {
                    Utility.error(ReadingsActivity.class, "getReadableDatabase", e);
                }
                SystemClock.sleep(200L);
            } while (!mCancel && mustDie >= SystemClock.uptimeMillis());
            // The counting, the button update and the first applyFilter all run while holding the
            // lock onDestroy needs, so the database cannot be closed under the query.
            synchronized (ReadingsActivity.this) {
                if (!mCancel) {
                    if (mDatabase != null) {
                        String sql = "SELECT COUNT(*), P."
                                + "nOnlineStatus" +
                                " FROM "
                                + "tWhiteList"
                                + " W"
                                + " LEFT OUTER JOIN " + "tPassages"
                                + " P"
                                + " ON "
                                + " W." + "cCode"
                                + " = "
                                + " P." + "cCode"
                                + " WHERE "
                                + " W." + "nStatus"
                                + " IN (" + WhiteListContract.STATUS_PASSED + ", " + WhiteListContract.STATUS_PASSED_MANUAL + ")"
                                + " OR"
                                + " ( W." + "nStatus"
                                + " = " + WhiteListContract.STATUS_DEFAULT
                                + " AND "
                                + " W." + "cLastPassage"
                                + " IS NOT NULL)"
                                + " GROUP BY "
                                + "  P." + "nOnlineStatus"
                                + " UNION "
                                + " SELECT COUNT(*), 0 AS " + "nOnlineStatus"
                                + " FROM " + "tHistory";
                        // Rows are grouped by passage online status. A whitelist row with no matching
                        // passage joins as NULL status: no filter lists it, so it is not counted. The
                        // row from tHistory always reports status 0.
                        Cursor c = mDatabase.rawQuery(sql, null);
                        int countNotSent = 0;
                        int countSent = 0;
                        int countHistory = 0;
                        while (c.moveToNext()) {
                            // Groups whose online status is NULL are skipped before any total is
                            // touched.
                            if (c.isNull(1)) continue;
                            int count = c.getInt(0);
                            // 32 counts as sent and 85 as not sent. The tHistory row adds to the
                            // history total.
                            switch (c.getInt(1)) {
                                case PassagesContract.ONLINE_STATUS_DONE:
                                    countSent += count;
                                    break;
                                case PassagesContract.ONLINE_STATUS_TO_UPLOAD:
                                    countNotSent += count;
                                    break;
                                default:
                                    countHistory += count;
                                    break;
                            }
                        }
                        c.close();
                        // The two arrays are matched by index, so the id order and the count order
                        // must stay the same.
                        prepareFilterButton(new int[] { R.id.button_filter_history, R.id.button_filter_notsent, R.id.button_filter_sent },
                                new int[] { countHistory, countNotSent, countSent });
                        mDialogHelper.hide();
                        // Runs on the loader thread, so the history query executes here and only
                        // the adapter swap goes to the UI thread; no radio button is checked by
                        // this call.
                        applyFilter(R.id.button_filter_history);
                    } else {
                        mDialogHelper.hide();
                        // finish must run on the UI thread; the dialog is hidden first so it does
                        // not outlive the activity.
                        runOnUiThread(ReadingsActivity.this::finish);
                    }
                }
            }
        }).start();
    }

    /**
     * Posts to the UI thread because the loader calls it. Each count is formatted with the
     * grouping separator of the current configuration locale, falling back to the default locale;
     * in an English locale 12345 becomes "12,345".
     */
    private void prepareFilterButton(final int[] viewId, final int[] nValue) {
        runOnUiThread(() -> {
            Configuration cfg = getResources().getConfiguration();
            Locale locale = cfg.locale == null ? Locale.getDefault() : cfg.locale;
            for (int i = 0; i < viewId.length; i++)
                ((RadioButton) findViewById(viewId[i])).setText(String.format(locale, "%,d", nValue[i]));
        });
    }

    /**
     * Both query shapes return the same column names, because the adapter's init looks columns up
     * by name. History reads tHistory and fills the whitelist-only columns with NULL. The other
     * filters join whitelist rows to their passages and keep only the passed statuses, or the
     * default status with a recorded last passage.
     */
    private void applyFilter(int filterBtnId) {
        StringBuilder sql;
        if (filterBtnId == R.id.button_filter_history) {
            sql = new StringBuilder()
                    .append("SELECT ")
                    .append("  ")
                    .append("_id")
                    .append(", ")
                    .append("cCode")
                    .append(", ")
                    .append("cPassageDate")
                    .append(" ")
                    .append("PASSAGEDATE")
                    .append(", ")
                    .append("nStatus")
                    .append(", ")
                    .append("nPassageDirection")
                    .append(", ")
                    .append("nOnlineStatus")
                    .append(", NULL AS ")
                    .append("cValidityDate")
                    .append(", NULL AS ")
                    .append("cOwner")
                    .append(", NULL AS ")
                    .append("cNotes")
                    .append(", NULL AS ")
                    .append("cFare")
                    .append(" FROM ")
                    .append("tHistory")
                    .append(" ORDER BY ")
                    .append("PASSAGEDATE")
                    .append(" DESC");
        } else {
            // IFNULL takes the passage date and falls back to the whitelist's last passage when no
            // passage row matched, so PASSAGEDATE is set for the rows the WHERE clause admits.
            sql = new StringBuilder()
                    .append("SELECT ")
                    .append("  W.")
                    .append("_id")
                    .append(", W.")
                    .append("cCode")
                    .append(", IFNULL(P.")
                    .append("cPassageDate")
                    .append(", W.")
                    .append("cLastPassage")
                    .append(") PASSAGEDATE")
                    .append(", W.")
                    .append("nStatus")
                    .append(", P.")
                    .append("nPassageDirection")
                    .append(", P.")
                    .append("nOnlineStatus")
                    .append(", W.")
                    .append("cValidityDate")
                    .append(", W.")
                    .append("cOwner")
                    .append(", W.")
                    .append("cNotes")
                    .append(", W.")
                    .append("cFare")
                    .append(" FROM ")
                    .append("tWhiteList")
                    .append(" W")
                    .append(" LEFT OUTER JOIN ")
                    .append("tPassages")
                    .append(" P")
                    .append(" ON ")
                    .append(" W.")
                    .append("cCode")
                    .append(" = ")
                    .append(" P.")
                    .append("cCode")
                    .append(" WHERE ")
                    .append(" (W.")
                    .append("nStatus")
                    .append(" IN (")
                    .append(WhiteListContract.STATUS_PASSED)
                    .append(", ")
                    .append(WhiteListContract.STATUS_PASSED_MANUAL)
                    .append(")")
                    .append(" OR (")
                    .append(" W.")
                    .append("nStatus")
                    .append(" = ")
                    .append(WhiteListContract.STATUS_DEFAULT)
                    .append(" AND ")
                    .append(" W.")
                    .append("cLastPassage")
                    .append(" IS NOT NULL")
                    .append("))");
            // Only the sent and not-sent buttons narrow by online status; any other id leaves the
            // joined query unfiltered.
            switch (filterBtnId) {
                case R.id.button_filter_sent:
                    sql.append(" AND ")
                            .append(" P.")
                            .append("nOnlineStatus")
                            .append(" = ")
                            .append(PassagesContract.ONLINE_STATUS_DONE);
                    break;
                case R.id.button_filter_notsent:
                    sql.append(" AND ")
                            .append(" P.")
                            .append("nOnlineStatus")
                            .append(" = ")
                            .append(PassagesContract.ONLINE_STATUS_TO_UPLOAD);
                    break;
            }
            // In SQLite, NULL sorts below every value, so in DESC order rows without a passage
            // come after those with one and are then ordered by the merged PASSAGEDATE.
            sql.append(" ORDER BY ")
                    .append(" P.")
                    .append("cPassageDate")
                    .append(" DESC")
                    .append(", PASSAGEDATE DESC");
        }
        // The count handed to the adapter is the rows this query returns: a larger one makes
        // onBindViewHolder throw for the missing positions.
        Cursor c = mDatabase.rawQuery(sql.toString(), null);
        // getCount makes the query run on this thread, so the UI thread only swaps cursors.
        final int finalCount = c.getCount();
        // Left after onDestroy, the rows are closed instead.
        runOnUiThread(() -> {
            if (mAdapter != null) mAdapter.changeCursor(c, finalCount);
            else c.close();
        });
    }

    /**
     * Binds one cursor row to each card. Column indexes are cached by init each time the cursor
     * changes, and the item count comes from the caller rather than from the cursor.
     */
    private static class PassageAdapter extends RecyclerView.Adapter<PassageAdapter.ViewHolder> {

        private static final int VIEW_TYPE_NORMAL = 0;
        private static final int VIEW_TYPE_EXTENDED = 1;

        private final Context mContext;
        private final SimpleDateFormat mPassageDateFormat;
        /**
         * The yyyyMMdd part of the current time, computed once. A stored passage date that starts
         * with it is shown with the "today" text, so a list kept open past midnight still compares
         * against the day it was built.
         */
        private final String mToday;
        /**
         * Holds the long-press toggle state per adapter position, written only through the
         * listener below.
         */
        private final SparseBooleanArray mExtendedItems;
        private final PassageAdapter.OnItemSelectedListener mOnItemSelectedListener =
                new PassageAdapter.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int position, boolean isSelected) {
                        mExtendedItems.put(position, isSelected);
                    }
                };
        /**
         * Column indexes found by name in init; getColumnIndex returns -1 for a column the query
         * did not return.
         */
        private int mColId;
        private int mColTicketCode;
        private int mColPassageDate;
        private int mColStatus;
        private int mColPassageDirection;
        private int mColOnlineStatus;
        private int mColValidityDate;
        private int mCount;
        private Cursor mCursor;

        PassageAdapter(Context context, Cursor cursor) {
            mContext = context;
            mCursor = cursor;
            mExtendedItems = new SparseBooleanArray();
            // Stored passage dates use this 14-digit layout; the same instance formats mToday and
            // parses every row.
            mPassageDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            mToday = mPassageDateFormat.format(AppClock.newDate()).substring(0, 8);
            init();
            // Stable ids come from the _id column through getItemId.
            setHasStableIds(true);
        }

        /**
         * Runs from the constructor and from changeCursor; it must follow every cursor replacement
         * because indexes can differ between the two query shapes.
         */
        private void init() {
            if (mCursor != null) {
                mColId = mCursor.getColumnIndex("_id");
                mColTicketCode = mCursor.getColumnIndex("cCode");
                mColPassageDate = mCursor.getColumnIndex("PASSAGEDATE");
                mColStatus = mCursor.getColumnIndex("nStatus");
                mColPassageDirection = mCursor.getColumnIndex("nPassageDirection");
                mColOnlineStatus = mCursor.getColumnIndex("nOnlineStatus");
                mColValidityDate = mCursor.getColumnIndex("cValidityDate");
                // the row count is passed in through changeCursor
            } else {
                // Without a cursor the list is empty.
                mCount = 0;
            }
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // A position beyond the cursor's rows fails here, which is why the count passed to
            // changeCursor has to equal the rows returned.
            if (!mCursor.moveToPosition(position)) {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }
            holder.mTextTicketCode.setText(mCursor.getString(mColTicketCode));
            String passageDate = CursorHelper.tryGetString(mCursor, mColPassageDate);
            // Null when the string is missing or does not parse; such rows get an empty date text.
            Date dt = parsePassageDate(passageDate);
            if (dt == null) {
                holder.mTextPassageDate.setText("");
            } else {
                // The today prefix chooses between the two format strings; the date is parsed
                // again for the argument.
                if (passageDate.startsWith(mToday))
                    holder.mTextPassageDate.setText(mContext.getString(R.string.text_passage_date_today, parsePassageDate(passageDate)));
                else
                    holder.mTextPassageDate.setText(mContext.getString(R.string.text_passage_date, parsePassageDate(passageDate)));
            }
            // A passed or manually passed status, or the default status with a parsed date, shows
            // the accept icon and the direction. The default status without a date shows no icon
            // and no direction. Any other status shows the halt icon and still shows the
            // direction.
            int status = mCursor.getInt(mColStatus);
            if (status == WhiteListContract.STATUS_PASSED
                    || status == WhiteListContract.STATUS_PASSED_MANUAL
                    || (status == WhiteListContract.STATUS_DEFAULT && dt != null)) {
                holder.mImageValidationResponse.setImageResource(R.drawable.ic_saccept);
                holder.mImageValidationResponse.setBackgroundColor(_getColor(R.color.colorValidationValid));
                holder.mTextPassageDirection.setText(
                        mCursor.getInt(mColPassageDirection) == PassagesContract.DIRECTION_OUT ?
                                R.string.text_passage_direction_exit :
                                R.string.text_passage_direction_entry);
            } else if (status == WhiteListContract.STATUS_DEFAULT) {
                holder.mImageValidationResponse.setImageResource(0);
                holder.mImageValidationResponse.setBackgroundColor(_getColor(R.color.colorValidationDefault));
                holder.mTextPassageDirection.setText(null);
            } else {
                holder.mImageValidationResponse.setImageResource(R.drawable.ic_shalt);
                holder.mImageValidationResponse.setBackgroundColor(_getColor(R.color.colorValidationNotValid));
                holder.mTextPassageDirection.setText(
                        mCursor.getInt(mColPassageDirection) == PassagesContract.DIRECTION_OUT ?
                                R.string.text_passage_direction_exit :
                                R.string.text_passage_direction_entry);
            }
            // Only ONLINE_STATUS_TO_UPLOAD shows the not-sent icon; every other value shows the
            // sent icon.
            if (mCursor.getInt(mColOnlineStatus) == PassagesContract.ONLINE_STATUS_TO_UPLOAD) {
                holder.mImagePassageOnline.setImageResource(R.drawable.ic_notsent);
            } else {
                holder.mImagePassageOnline.setImageResource(R.drawable.ic_sent);
            }
        }

        @Override
        public PassageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent for layout params but not attached, since RecyclerView
            // attaches the view itself.
            View inflater = LayoutInflater.from(mContext).inflate(R.layout.card_passage, parent, false);
            PassageAdapter.ViewHolder holder = new PassageAdapter.ViewHolder(inflater);
            holder.mOnItemSelectedListener = mOnItemSelectedListener;
            return holder;
        }

        @Override
        public int getItemCount() {
            return mCount;
        }

        @Override
        public long getItemId(int position) {
            // -1 is returned when the cursor cannot reach the position.
            return mCursor.moveToPosition(position) ? mCursor.getLong(mColId) : -1;
        }

        /**
         * DateFormat.parse reads from the start of the string, so text after a valid 14-digit
         * prefix does not make it fail; only null or an unparseable start gives null.
         */
        private Date parsePassageDate(String passageDate) {
            Date dt = null;
            if (passageDate != null) {
                try {
                    dt = mPassageDateFormat.parse(passageDate);
                } catch (ParseException e) {
                    // ignored
                }
            }
            return dt;
        }

        @SuppressWarnings("deprecation")
        private int _getColor(int resId) {
            // API 23 and later read the color through Context; older releases use the Resources
            // call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return mContext.getColor(resId);
            }
            return mContext.getResources().getColor(resId);
        }

        /**
         * Closes the previous cursor before taking the new one, so the adapter owns exactly one
         * open cursor. The indexes are then reloaded and the whole list is redrawn.
         */
        public void changeCursor(Cursor cursor, int count) {
            if (mCursor != null) {
                mCursor.close();
            }
            mCursor = cursor;
            mCount = count;
            init();
            notifyDataSetChanged();
        }

        /**
         * Closes and drops the cursor but leaves mCount unchanged; it is called from onDestroy
         * after the list is no longer shown.
         */
        public void dismiss() {
            if (mCursor != null)
                mCursor.close();
            mCursor = null;
        }

        interface OnItemSelectedListener {
            void onItemSelected(int position, boolean isSelected);
        }

        /**
         * Each holder keeps its own toggle flag and reports every long press to the adapter's
         * listener.
         */
        static class ViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {

            boolean mExtended;
            OnItemSelectedListener mOnItemSelectedListener;
            final ImageView mImageValidationResponse;
            final ImageView mImagePassageOnline;
            final TextView mTextPassageDate;
            final TextView mTextTicketCode;
            final TextView mTextPassageDirection;

            ViewHolder(View view) {
                super(view);
                view.setLongClickable(true);
                view.setOnLongClickListener(this);
                mImageValidationResponse = view.findViewById(R.id.image_validation_resp);
                mImagePassageOnline = view.findViewById(R.id.image_passage_online);
                mTextPassageDate = view.findViewById(R.id.text_passage_date);
                mTextTicketCode = view.findViewById(R.id.text_ticket_code);
                mTextPassageDirection = view.findViewById(R.id.text_passage_direction);
            }

            @Override
            public boolean onLongClick(View v) {
                mExtended = !mExtended;
                // getAdapterPosition can be RecyclerView.NO_POSITION while an adapter update is
                // pending, and that value is then passed on as the position.
                mOnItemSelectedListener.onItemSelected(getAdapterPosition(), mExtended);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        }
    }

}
