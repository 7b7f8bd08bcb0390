/*
 * Defines the tHistory table: its name, its column names, positional indexes that match
 * ALL_COLUMNS, the CREATE and DELETE statements, and the character codes stored in its direction,
 * online status and status columns. DataBaseHelper runs SQL_CREATE on a new database and when
 * upgrading from version 1. The class cannot be instantiated and serves only as a holder of
 * constants.
 */
package it.renvalor.stadio.ghs.data;

import android.provider.BaseColumns;

/**
 * structure and defaults for history table
 */
public final class HistoryContract implements BaseColumns {

    // To prevent someone from accidentally instantiating the contract class,
    // make the constructor private.
    private HistoryContract() {
    }

    public static final String TABLE_NAME = "tHistory";

    public static final String COLUMN_NAME_CODE = "cCode";
    public static final String COLUMN_NAME_SOURCE = "nSource";
    public static final String COLUMN_NAME_PASSAGEDATE = "cPassageDate";
    public static final String COLUMN_NAME_VALIDATOR = "cValidator";
    public static final String COLUMN_NAME_PASSAGEDIRECTION = "nPassageDirection";
    public static final String COLUMN_NAME_ONLINESTATUS = "nOnlineStatus";
    public static final String COLUMN_NAME_STATUS = "nStatus";

    /**
     * Each index is that column's position in ALL_COLUMNS, so the indexes are valid only for
     * cursors queried with that projection in that order. Adding a column means updating both.
     */
    public static final int COLUMN_INDEX__ID = 0;
    public static final int COLUMN_INDEX_CODE = 1;
    public static final int COLUMN_INDEX_SOURCE = 2;
    public static final int COLUMN_INDEX_PASSAGEDATE = 3;
    public static final int COLUMN_INDEX_VALIDATOR = 4;
    public static final int COLUMN_INDEX_PASSAGEDIRECTION = 5;
    public static final int COLUMN_INDEX_ONLINESTATUS = 6;
    public static final int COLUMN_INDEX_STATUS = 7;

    /**
     * A DELETE with no WHERE clause removes every row but keeps the table and its definition.
     */
    public static final String SQL_TRUNCATE = "DELETE FROM " + TABLE_NAME;

    /**
     * Only the passage date and the validator may be null; an insert that leaves out code, source,
     * direction, online status or status fails on NOT NULL.
     */
    public static final String SQL_CREATE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    _ID + " INTEGER PRIMARY KEY" +
                    ", " + COLUMN_NAME_CODE + " TEXT NOT NULL" +
                    ", " + COLUMN_NAME_SOURCE + " INTEGER NOT NULL" +
                    ", " + COLUMN_NAME_PASSAGEDATE + " TEXT" +
                    ", " + COLUMN_NAME_VALIDATOR + " TEXT" +
                    ", " + COLUMN_NAME_PASSAGEDIRECTION + " INTEGER NOT NULL" +
                    ", " + COLUMN_NAME_ONLINESTATUS + " INTEGER NOT NULL" +
                    ", " + COLUMN_NAME_STATUS + " INTEGER NOT NULL" +
                    ")";


    // COLUMNS To USE, specified by name or index
    public static final String[] ALL_COLUMNS = {
            _ID,
            COLUMN_NAME_CODE,
            COLUMN_NAME_SOURCE,
            COLUMN_NAME_PASSAGEDATE,
            COLUMN_NAME_VALIDATOR,
            COLUMN_NAME_PASSAGEDIRECTION,
            COLUMN_NAME_ONLINESTATUS,
            COLUMN_NAME_STATUS,
    };

    // Constants, Mappers, Defaults
    public static final int DIRECTION_DEFAULT   = ' ';
    /**
     * Directions are stored as character codes in an INTEGER column: 'I' is 73, 'O' is 79 and the
     * default space is 32.
     */
    public static final int DIRECTION_IN        = 'I';
    public static final int DIRECTION_OUT       = 'O';

    /**
     * These are the two values kept in nOnlineStatus to mark whether a history row still has to be
     * uploaded.
     */
    public static final int ONLINE_STATUS_TO_UPLOAD = 'U'; // not uploaded pass
    public static final int ONLINE_STATUS_DONE      = ' '; // passage already uploaded

    // by convention, code status is made as character, same as code type
    public static final int STATUS_DEFAULT          = ' ';
    public static final int STATUS_VOIDED           = 'A';
    public static final int STATUS_BLACKLIST        = 'B';
    /**
     * Unlike the other status codes, this one is a tab character, value 9, not a letter.
     */
    public static final int STATUS_PASSED           = '\t';
    public static final int STATUS_PASSED_MANUAL    = 'M';


    /**
     * format in which passage dates are stored
     */
    public static final String PASSAGEDATE_FORMAT = "yyyyMMddHHmmss";
}
