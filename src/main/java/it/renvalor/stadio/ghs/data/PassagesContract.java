/*
 * Defines the tPassages table: its name, its column names, positional indexes matching
 * ALL_COLUMNS, the CREATE and DELETE statements, and the character codes for direction and online
 * status. DataBaseHelper runs SQL_CREATE when it creates a new database. The private constructor
 * keeps this a pure holder of constants.
 */
package it.renvalor.stadio.ghs.data;

import android.provider.BaseColumns;

/**
 * structure and defaults for passages table
 */
public final class PassagesContract implements BaseColumns {

    // To prevent someone from accidentally instantiating the contract class,
    // make the constructor private.
    private PassagesContract() {
    }

    public static final String TABLE_NAME = "tPassages";

    public static final String COLUMN_NAME_CODE = "cCode";
    public static final String COLUMN_NAME_SOURCE = "nSource";
    public static final String COLUMN_NAME_PASSAGEDATE = "cPassageDate";
    public static final String COLUMN_NAME_VALIDATOR = "cValidator";
    public static final String COLUMN_NAME_PASSAGEDIRECTION = "nPassageDirection";
    public static final String COLUMN_NAME_ONLINESTATUS = "nOnlineStatus";

    /**
     * Valid only for cursors built with ALL_COLUMNS in its listed order; a new column needs an
     * entry in both places.
     */
    public static final int COLUMN_INDEX__ID = 0;
    public static final int COLUMN_INDEX_CODE = 1;
    public static final int COLUMN_INDEX_SOURCE = 2;
    public static final int COLUMN_INDEX_PASSAGEDATE = 3;
    public static final int COLUMN_INDEX_VALIDATOR = 4;
    public static final int COLUMN_INDEX_PASSAGEDIRECTION = 5;
    public static final int COLUMN_INDEX_ONLINESTATUS = 6;

    /**
     * Deletes every row while keeping the table definition.
     */
    public static final String SQL_TRUNCATE = "DELETE FROM " + TABLE_NAME;

    /**
     * Passage date and validator are nullable; code, source, direction and online status must be
     * supplied on every insert.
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
    };

    // Constants, Mappers, Defaults
    public static final int DIRECTION_DEFAULT   = ' ';
    /**
     * Stored as character codes in an INTEGER column, so 'I' is saved as 73 and 'O' as 79.
     */
    public static final int DIRECTION_IN        = 'I';
    public static final int DIRECTION_OUT       = 'O';


    /**
     * The two values used in nOnlineStatus to tell rows still to upload from rows already sent.
     */
    public static final int ONLINE_STATUS_TO_UPLOAD = 'U'; // not uploaded pass
    public static final int ONLINE_STATUS_DONE      = ' '; // passage already uploaded


    /**
     * format in which passage dates are stored
     */
    public static final String PASSAGEDATE_FORMAT = "yyyyMMddHHmmss";
}
