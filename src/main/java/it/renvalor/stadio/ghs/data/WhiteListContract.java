/*
 * Holds the SQLite schema constants for the ticket white list. These are the column names, their
 * positions in ALL_COLUMNS, the character codes for status and passage direction, the text date
 * formats, and the create and truncate statements. The create statement makes the code unique with
 * ON CONFLICT REPLACE, so inserting an existing code replaces its row.
 */
package it.renvalor.stadio.ghs.data;

import android.provider.BaseColumns;

public final class WhiteListContract implements BaseColumns
{
	
	// --- Tabelle
	
	public static final String TABLE_NAME = "tWhiteList";
	
	// --- Campi
	
	public static final String COLUMN_NAME_CODE = "cCode";
	/**
	 * Holds one of the STATUS_ character codes, stored as an integer.
	 */
	public static final String COLUMN_NAME_STATUS = "nStatus";
	/**
	 * Text in LASTPASSAGE_FORMAT, or null when there has been no passage.
	 */
	public static final String COLUMN_NAME_LASTPASSAGE = "cLastPassage";
	public static final String COLUMN_NAME_PASSAGEDIRECTION = "nPassageDirection";
	/**
	 * Text in VALIDITYDATE_FORMAT.
	 */
	public static final String COLUMN_NAME_VALIDITYDATE = "cValidityDate";
	public static final String COLUMN_NAME_POLICY = "nPolicy";
	public static final String COLUMN_NAME_OWNER = "cOwner";
	public static final String COLUMN_NAME_NOTES = "cNotes";
	public static final String COLUMN_NAME_BIRTHDATE = "cBirthDate";
	public static final String COLUMN_NAME_FARE = "cFare";
	public static final String COLUMN_NAME_ONLINECREATIONDATE = "cOnlineCreationDate";

	/**
	 * Column order used for queries; each entry's position matches the COLUMN_INDEX_ constant for
	 * that column, so the two must change together.
	 */
	public static final String[] ALL_COLUMNS = new String[] {
		_ID,
		COLUMN_NAME_CODE,
		COLUMN_NAME_STATUS,
		COLUMN_NAME_LASTPASSAGE,
		COLUMN_NAME_PASSAGEDIRECTION,
		COLUMN_NAME_VALIDITYDATE,
		COLUMN_NAME_POLICY,
		COLUMN_NAME_OWNER,
		COLUMN_NAME_NOTES,
		COLUMN_NAME_BIRTHDATE,
		COLUMN_NAME_FARE,
		COLUMN_NAME_ONLINECREATIONDATE
	};
	
	/**
	 * Cursor positions within ALL_COLUMNS; e.g. status is read at index 2.
	 */
	public static final int COLUMN_INDEX__ID = 0;
	public static final int COLUMN_INDEX_CODE = 1;
	public static final int COLUMN_INDEX_STATUS = 2;
	public static final int COLUMN_INDEX_LASTPASSAGE = 3;
	public static final int COLUMN_INDEX_DIRECTION = 4;
	public static final int COLUMN_INDEX_VALIDITYDATE = 5;
	public static final int COLUMN_INDEX_POLICY = 6;
	public static final int COLUMN_INDEX_OWNER = 7;
	public static final int COLUMN_INDEX_NOTES = 8;
	public static final int COLUMN_INDEX_BIRTHDATE = 9;
	public static final int COLUMN_INDEX_FARE = 10;
	public static final int COLUMN_INDEX_ONLINECREATIONDATE = 11;
	
	// --- Stati ---
	
	public static final int STATUS_DEFAULT = 32; // space
	/**
	 * Status values are character codes, which is why WhiteListCache casts them to char in its
	 * warning. STATUS_NOT_AUTHORIZED has no case in WhiteListCache's counters, so such tickets
	 * count only in the total.
	 */
	public static final int STATUS_PASSED = 9; // tab
	public static final int STATUS_PASSED_MANUAL = 77; // M
	public static final int STATUS_BLACKLIST = 66; // B
	public static final int STATUS_VOIDED = 65; // A
	public static final int STATUS_NOT_AUTHORIZED = 95; // _
	
	// --- Direzione passaggio ---

	public static final int DIRECTION_DEFAULT = 32; // space
	/**
	 * Direction values are character codes stored in the integer direction column.
	 */
	public static final int DIRECTION_IN = 73; // I
	public static final int DIRECTION_OUT = 79; // O

	// --- Date formats
	
	public static final String LASTPASSAGE_FORMAT = "yyyyMMddHHmmss";
	/**
	 * These formats line up with the patterns in WhiteListCache: validity "25/12/23" corresponds
	 * to passage day "20231225", and the fixed-width digits of LASTPASSAGE_FORMAT let passages be
	 * compared as plain strings.
	 */
	public static final String VALIDITYDATE_FORMAT = "dd/MM/yy";
	/**
	 * 17 characters, with millisecond precision.
	 */
	public static final String ONLINECREATIONDATE_FORMAT = "yyyyMMddHHmmssSSS";
	
	// --- SQL per creazione tabella
	
	public static final String SQL_CREATE =
		"CREATE TABLE " + TABLE_NAME + " (" +
			_ID + " INTEGER PRIMARY KEY, " +
			COLUMN_NAME_CODE + " TEXT NOT NULL, " +
			COLUMN_NAME_STATUS + " INTEGER NOT NULL, " +
			COLUMN_NAME_LASTPASSAGE + " TEXT, " + // CHAR (14): yyyyMMddHHmmss
			COLUMN_NAME_PASSAGEDIRECTION + " INTEGER NOT NULL, " +
			COLUMN_NAME_VALIDITYDATE + " TEXT NOT NULL, " + // CHAR (8): dd/MM/yy
			COLUMN_NAME_POLICY + " INTEGER NOT NULL, " +
			COLUMN_NAME_OWNER + " TEXT, " +
			COLUMN_NAME_NOTES + " TEXT, " +
			COLUMN_NAME_BIRTHDATE + " TEXT, " +
			COLUMN_NAME_FARE + " TEXT, " +
            COLUMN_NAME_ONLINECREATIONDATE + " TEXT, " + // CHAR(17): yyyyMMddHHmmssSSS
			"UNIQUE (" + COLUMN_NAME_CODE + ") ON CONFLICT REPLACE" +
		")";
	
	// --- SQL per pulitura database
	
	public static final String SQL_TRUNCATE = "DELETE FROM " + TABLE_NAME;
	
	/**
	 * The private constructor stops this constants holder from being instantiated.
	 */
	private WhiteListContract()
	{
	}
}
