/*
 * Manages the app's SQLite database file. On first use it creates the whitelist, passages, history
 * and virtual reader request tables, and it migrates older schema versions forward. It also opens
 * the database for reading with bounded retries, either blocking or on a background thread that
 * reports through Callback. close sets a flag that stops any retry loop still running. execScalar
 * runs a query and returns the first column of its first row as a boxed Java value.
 */
package it.renvalor.stadio.ghs.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

/**
 * helper class for managing the database access
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "GuardianHS.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version, so each
     * step there must leave an old database with the same tables and columns that onCreate builds.
     */
    private static final int DATABASE_VERSION = 5;

    /**
     * Set by close so a retry loop in tryOpenReadable stops after its current attempt. Nothing
     * clears it, so once the helper is closed, any later tryOpenReadable makes exactly one
     * attempt.
     */
    private boolean mCancel;


    /**
     * openReadable calls this on its own background thread, not the caller's, and db is null when
     * no open succeeded in time.
     */
    public interface Callback {
        void onOpen(SQLiteDatabase db);
    }

    public DataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // cCode is UNIQUE with ON CONFLICT REPLACE, so inserting a code that already exists
        // deletes the old row and stores the new one in its place.
        db.execSQL("CREATE TABLE tWhiteList (_id INTEGER PRIMARY KEY, cCode TEXT NOT NULL, nStatus INTEGER NOT NULL, cLastPassage TEXT, nPassageDirection INTEGER NOT NULL, cValidityDate TEXT NOT NULL, nPolicy INTEGER NOT NULL, cOwner TEXT, cNotes TEXT, cBirthDate TEXT, cFare TEXT, cOnlineCreationDate TEXT, UNIQUE (cCode) ON CONFLICT REPLACE)");
        db.execSQL(PassagesContract.SQL_CREATE);
        db.execSQL(HistoryContract.SQL_CREATE);
        // The same statement appears in onUpgrade for versions below 3, and the two must stay
        // identical. A request with an nRequestId already present replaces the earlier row.
        db.execSQL("CREATE TABLE tVirtualReaderTargetRequests (_id INTEGER PRIMARY KEY, nTargetId INTEGER NOT NULL, nAction INTEGER NOT NULL, cCode TEXT NOT NULL, nPassageDirection INTEGER NOT NULL, nManualUnlocks INTEGER NOT NULL, nToDoUnlocks INTEGER NOT NULL, nDonePassages INTEGER NOT NULL, nRequestStatus INTEGER NOT NULL, cLastModified TEXT NOT NULL, nRequestId INTEGER NOT NULL, bInfo BLOB,nAuth INTEGER, cAuthDescr TEXT, cReaders TEXT, UNIQUE (nRequestId) ON CONFLICT REPLACE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Only a version 1 database gets the history table here; any later stored version is
        // expected to have it already.
        if (oldVersion == 1) {
            db.execSQL(HistoryContract.SQL_CREATE);
        }

        // Below version 3 the table is created whole with every current column, so none of the
        // ALTER steps run. For example, 2 to 5 runs only this CREATE, while 3 to 5 runs all three
        // ALTERs.
        if (oldVersion < 3) {
            db.execSQL("CREATE TABLE tVirtualReaderTargetRequests (_id INTEGER PRIMARY KEY, nTargetId INTEGER NOT NULL, nAction INTEGER NOT NULL, cCode TEXT NOT NULL, nPassageDirection INTEGER NOT NULL, nManualUnlocks INTEGER NOT NULL, nToDoUnlocks INTEGER NOT NULL, nDonePassages INTEGER NOT NULL, nRequestStatus INTEGER NOT NULL, cLastModified TEXT NOT NULL, nRequestId INTEGER NOT NULL, bInfo BLOB,nAuth INTEGER, cAuthDescr TEXT, cReaders TEXT, UNIQUE (nRequestId) ON CONFLICT REPLACE)");
        } else {
            // ALTER TABLE only appends columns. Here version 3 databases get nAuth and cAuthDescr,
            // and version 3 and 4 databases get cReaders.
            if (oldVersion < 4) {
                db.execSQL("ALTER TABLE tVirtualReaderTargetRequests ADD COLUMN nAuth INTEGER");
                db.execSQL("ALTER TABLE tVirtualReaderTargetRequests ADD COLUMN cAuthDescr TEXT");
            }
            if (oldVersion < 5) {
                db.execSQL("ALTER TABLE tVirtualReaderTargetRequests ADD COLUMN cReaders TEXT");
            }
        }
    }

    /*
     * downgrades are ignored instead of failing
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public synchronized void close() {
        // The flag is set before super.close, so a loop in tryOpenReadable on another thread stops
        // retrying instead of reopening a helper that is being closed.
        mCancel = true;
        super.close();
    }


    /**
     * we try to open db for maximum 'maxWait' milliseconds; the method will return with a null databse
     * if db cannot be opened (e.g., db is busy from another instance).
     *
     * @param maxWait
     * @return database
     */
    public SQLiteDatabase tryOpenReadable(int maxWait) {

        // Example: maxWait 1000 at uptime 5000 gives a deadline of 6000, and attempts spaced by
        // 200 ms sleeps continue until uptime passes 6000. The uptime clock is not affected by
        // changes to the wall clock.
        long deadline = maxWait + SystemClock.uptimeMillis();
        // A do-while loop makes at least one attempt even when maxWait is zero or negative.
        do {
            try {
                return getReadableDatabase();
            } catch (SQLiteException e) {
                // Only SQLiteException is retried; any other exception propagates to the caller.
                SystemClock.sleep(200);
            }
        } while (!mCancel && deadline >= SystemClock.uptimeMillis());

        // Reached when close has cancelled the loop or the deadline has passed, so callers must
        // handle null.
        return null;
    }

    /**
     * async (thread) open of db
     *
     * @param maxWait
     * @param callback
     */
    public void openReadable(final int maxWait, final Callback callback) {
        // Each call starts a new thread, and the callback runs on that thread once the open has
        // succeeded or given up.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onOpen(tryOpenReadable(maxWait));
            }
        });
        t.start();
    }


    /**
     * Returns null when the query gives no row or the first column is NULL. Integers are read with
     * getInt, so values outside the int range are truncated, and floating values come back as
     * Float, so callers must cast by the column's storage type.
     */
    public static Object execScalar(SQLiteDatabase db, String sql, String[] parms) {

        // try-with-resources closes the cursor on every return path, including the early returns
        // inside the switch.
        try (Cursor cursor = db.rawQuery(sql, parms)) {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {

                switch (cursor.getType(0)) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        return cursor.getInt(0);

                    case Cursor.FIELD_TYPE_FLOAT:
                        return cursor.getFloat(0);

                    case Cursor.FIELD_TYPE_STRING:
                        return cursor.getString(0);

                    case Cursor.FIELD_TYPE_BLOB:
                        return cursor.getBlob(0);
                }
            }
        }

        return null;
    }

}
