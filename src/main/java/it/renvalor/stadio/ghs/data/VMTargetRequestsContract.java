/*
 * Describes the SQLite table that stores requests: its name, its column names, the CREATE and
 * DELETE statements, and column positions for reading a cursor built from ALL_COLUMNS. Each row
 * holds one request, keyed uniquely by request id, with an info BLOB and the authorization and
 * reader columns.
 */
package it.renvalor.stadio.ghs.data;

import android.provider.BaseColumns;

public class VMTargetRequestsContract implements BaseColumns {

    public static final String TABLE_NAME = "tVirtualReaderTargetRequests";

    public static final String COLUMN_NAME_TARGET_ID = "nTargetId";

    public static final String COLUMN_NAME_ACTION = "nAction";

    public static final String COLUMN_NAME_CODE = "cCode";

    public static final String COLUMN_NAME_PASSAGEDIRECTION = "nPassageDirection";

    public static final String COLUMN_NAME_MANUALUNLOCKS = "nManualUnlocks";

    public static final String COLUMN_NAME_TODOUNLOCKS = "nToDoUnlocks";

    public static final String COLUMN_NAME_DONEPASSAGES = "nDonePassages";

    public static final String COLUMN_NAME_REQUESTSTATUS = "nRequestStatus";

    public static final String COLUMN_NAME_LASTMODIFIED = "cLastModified";

    public static final String COLUMN_NAME_REQUESTID = "nRequestId";

    public static final String COLUMN_NAME_INFO = "bInfo";

    public static final String COLUMN_NAME_AUTH = "nAuth";

    public static final String COLUMN_NAME_AUTHDESCR = "cAuthDescr";

    public static final String COLUMN_NAME_READERS = "cReaders";

    /**
     * These positions match the order of ALL_COLUMNS, so they hold only for a query that projects
     * exactly that array; adding a column means updating both.
     */
    public static final int COLUMN_INDEX__ID = 0;

    public static final int COLUMN_INDEX_TARGET_ID = 1;

    public static final int COLUMN_INDEX_ACTION = 2;

    public static final int COLUMN_INDEX_CODE = 3;

    public static final int COLUMN_INDEX_PASSAGEDIRECTION = 4;

    public static final int COLUMN_INDEX_MANUALUNLOCKS = 5;

    public static final int COLUMN_INDEX_TODOUNLOCKS = 6;

    public static final int COLUMN_INDEX_DONEPASSAGES = 7;

    public static final int COLUMN_INDEX_REQUESTSTATUS = 8;

    public static final int COLUMN_INDEX_LASTMODIFIED = 9;

    public static final int COLUMN_INDEX_REQUESTID = 10;

    public static final int COLUMN_INDEX_INFO = 11;

    public static final int COLUMN_INDEX_AUTH = 12;

    public static final int COLUMN_INDEX_AUTHDESCR = 13;

    public static final int COLUMN_INDEX_READERS = 14;

    /**
     * These are character codes: 'I' is 73, 'O' is 79 and the space default is 32.
     */
    public static final int DIRECTION_IN = 'I';

    public static final int DIRECTION_OUT = 'O';

    public static final int DIRECTION_DEFAULT = ' ';

    /**
     * The value is fourteen digits of fixed width with the year first, so stored values sort in
     * time order as plain text.
     */
    public static final String LASTMODIFIED_FORMAT = "yyyyMMddHHmmss";

    public static final String[] ALL_COLUMNS = new String[] {_ID, COLUMN_NAME_TARGET_ID, COLUMN_NAME_ACTION, COLUMN_NAME_CODE,
            COLUMN_NAME_PASSAGEDIRECTION, COLUMN_NAME_MANUALUNLOCKS, COLUMN_NAME_TODOUNLOCKS, COLUMN_NAME_DONEPASSAGES,
            COLUMN_NAME_REQUESTSTATUS, COLUMN_NAME_LASTMODIFIED, COLUMN_NAME_REQUESTID, COLUMN_NAME_INFO, COLUMN_NAME_AUTH,
            COLUMN_NAME_AUTHDESCR, COLUMN_NAME_READERS
    };

    /**
     * Every column is NOT NULL except info, auth, auth description and readers. UNIQUE on the
     * request id with ON CONFLICT REPLACE makes SQLite delete the old row and insert the new one
     * when a request id is written again, so saving a request twice leaves one row.
     */
    public static final String SQL_CREATE = "CREATE TABLE " + TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY" + ", " + COLUMN_NAME_TARGET_ID
            + " INTEGER NOT NULL" + ", " + COLUMN_NAME_ACTION + " INTEGER NOT NULL" + ", " + COLUMN_NAME_CODE + " TEXT NOT NULL" + ", "
            + COLUMN_NAME_PASSAGEDIRECTION + " INTEGER NOT NULL" + ", " + COLUMN_NAME_MANUALUNLOCKS + " INTEGER NOT NULL" + ", "
            + COLUMN_NAME_TODOUNLOCKS + " INTEGER NOT NULL" + ", " + COLUMN_NAME_DONEPASSAGES + " INTEGER NOT NULL" + ", "
            + COLUMN_NAME_REQUESTSTATUS + " INTEGER NOT NULL" + ", " + COLUMN_NAME_LASTMODIFIED + " TEXT NOT NULL" + ", "
            + COLUMN_NAME_REQUESTID + " INTEGER NOT NULL" + ", " + COLUMN_NAME_INFO + " BLOB" + "," + COLUMN_NAME_AUTH + " INTEGER, "
            + COLUMN_NAME_AUTHDESCR + " TEXT, " + COLUMN_NAME_READERS + " TEXT" + ", UNIQUE (" + COLUMN_NAME_REQUESTID + ") ON CONFLICT REPLACE"
            + ")";

    /**
     * Removes all rows but keeps the table.
     */
    public static final String SQL_TRUNCATE = "DELETE FROM " + TABLE_NAME;

    /**
     * The constructor is private, so the class only holds constants.
     */
    private VMTargetRequestsContract() {
    }

}
