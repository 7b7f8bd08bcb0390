/*
 * Reads one column of the current Cursor row, checking isNull first so SQL NULL comes back as Java
 * null rather than a typed value.
 */
package it.renvalor.stadio.guardianlib;

import android.database.Cursor;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

public final class CursorHelper {
	
	public static String tryGetString(Cursor c, int columnIndex) {
		return c.isNull(columnIndex) ? null : c.getString(columnIndex);
	}
	
	public static Integer tryGetInteger(Cursor c, int columnIndex) {
		return c.isNull(columnIndex) ? null : Integer.valueOf(c.getInt(columnIndex));
	}
	
	public static Date tryGetDate(Cursor c, int columnIndex, DateFormat sdf) {
		if (c.isNull(columnIndex)) {
			return null;
		}
		// Text the format cannot parse also yields null, indistinguishable from a NULL column.
		try {
			return sdf.parse(c.getString(columnIndex));
		}
		catch (ParseException e) {
			return null;
		}
	}

}
