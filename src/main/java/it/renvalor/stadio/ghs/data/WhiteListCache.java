/*
 * Keeps an in-memory map of ticket records keyed by uppercased code, a queue of manual passages
 * waiting for upload, and running status counters. putWhiteList merges a list record into the map,
 * then uses mustUpdatePassage to apply a newer queued manual passage for the same code and
 * validity day. addManualPassage updates the ticket and appends to the queue, while onAdd and
 * onChange adjust the counters on every status change. All public mutators share one monitor lock;
 * the count getters and the codes() and tickets() views do not take it.
 */
package it.renvalor.stadio.ghs.data;

import it.renvalor.stadio.guardianlib.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WhiteListCache
{
	/**
	 * Matches a validity date such as "25/12/23" and captures day, month and two-digit year, so
	 * mustUpdatePassage can rebuild it as "20231225".
	 */
	private static final Pattern validityDatePattern = Pattern.compile("^(\\d{2})/(\\d{2})/(\\d{2})$");
	/**
	 * Splits a 14-digit last passage such as "20231225183000" into its 8-digit day "20231225" and
	 * its 6-digit time.
	 */
	private static final Pattern passageDatePattern = Pattern.compile("^(\\d{8})(\\d{6})$");

	/**
	 * Empties the ticket map and zeroes the four status counters; the manual passage queue and its
	 * upload count stay as they are (see clearManualPassages).
	 */
	public synchronized void clearWhiteList()
	{
		mManualPassedTicketCount = 0;
		mPassedTicketCount = 0;
		mEnabledTicketCount = 0;
		mTotalTicketCount = 0;
		mTickets.clear();
	}
	
	/**
	 * Stores a copy of the record when its uppercased code is new; otherwise it copies the fields
	 * onto the stored object through WLRecord.copy rather than replacing that object.
	 */
	public synchronized void putWhiteList(WLRecord rec)
	{
		String code = formatCode(rec.code);
		WLRecord existing = mTickets.get(code);
		if (existing==null)
		{
			existing = WLRecord.copy(rec, new WLRecord());
			mTickets.put(code, existing);
			onAdd(existing);
		}
		else
		{
			// A passed record carrying the same last passage as a local
			//  manual passage keeps the locally assigned manual status.
			int previousStatus = existing.status;
			// This changes rec.status on the caller's object, so the copy below keeps the manual
			// status; e.g. a stored manual passed record with last passage "20231225183000" stays
			// manual when a passed record with the same passage arrives.
			if ((existing.status==WhiteListContract.STATUS_PASSED_MANUAL) && (rec.status==WhiteListContract.STATUS_PASSED) && (rec.lastPassage!=null) && rec.lastPassage.equals(existing.lastPassage))
			{
				// Restore existing status
				rec.status = previousStatus;
			}
			WLRecord.copy(rec, existing);
			// onChange removes the counters of previousStatus and adds those of the new status, so
			// the total stays the same.
			onChange(existing, previousStatus);
		}
		// Check if a manual passage record exists for this code
		// Update it if it is for the same validity date and last passage is more recent
		Integer index = mLastPassageIndex.get(code);
		// mLastPassageIndex points at the latest queued manual passage for this code, so a list
		// refresh carrying an older passage does not undo a local one.
		if (index!=null)
		{
			WLRecord manual = mManualPassages.get(index);
			if (mustUpdatePassage(existing, manual))
			{
				Utility.debug(WhiteListCache.class, "[%s] last passage updated %s (was %s)", existing.code, manual.lastPassage, existing.lastPassage);
				// The status is saved before copyPassage because the passage copy may change it,
				// and onChange needs the value being replaced.
				int mergedStatus = existing.status;
				WLRecord.copyPassage(manual, existing);
				onChange(existing, mergedStatus);
			}
		}
	}
	
	/**
	 * Applies passage data to the stored ticket, or stores a copy of the whole record when the
	 * code is unknown; the manual passage queue is left untouched.
	 */
	public synchronized void updateWhiteListPassage(WLRecord rec)
	{
		// Find existing
		WLRecord existing = mTickets.get(formatCode(rec.code));
		if (existing==null)
		{
			WLRecord copy = WLRecord.copy(rec, new WLRecord());
			mTickets.put(formatCode(copy.code), copy);
			onAdd(copy);
		}
		else
		{
			// Update passage info on existing ticket
			int previousStatus = existing.status;
			WLRecord.copyPassage(rec, existing);
			mTickets.put(formatCode(existing.code), existing);
			onChange(existing, previousStatus);
		}
	}
	
	/**
	 * Lookup uses the uppercased code, so "ab12" and "AB12" find the same record; a null code
	 * throws NullPointerException in formatCode.
	 */
	public synchronized WLRecord getWhiteListRecord(String code)
	{
		return mTickets.get(formatCode(code));
	}

	/**
	 * Empties the upload queue, its per-code index and the upload count; passages already copied
	 * into tickets remain there.
	 */
	public synchronized void clearManualPassages()
	{
		mTicketToUploadCount = 0;
		mManualPassages.clear();
		mLastPassageIndex.clear();
	}
	
	/**
	 * Each call appends one entry to the upload queue, even when no ticket exists, and adds one to
	 * mTicketToUploadCount. Repeated calls for the same code append again, while mLastPassageIndex
	 * keeps only the latest position.
	 */
	public synchronized void addManualPassage(WLRecord rec)
	{
		String code = formatCode(rec.code);
		WLRecord existing = mTickets.get(code);
		if (existing!=null)
		{
			// Save current status
			int previousStatus = existing.status;
			// Update passage info
			WLRecord.copyPassage(rec, existing);
			mTickets.put(code,  existing);
			onChange(existing, previousStatus);			
			// Add a copy for uploading queue
			WLRecord copy = new WLRecord();
			// The queued copy starts from the updated ticket so it carries the ticket's other
			// fields, then takes the passage fields from rec.
			WLRecord.copy(existing, copy);
			WLRecord.copyPassage(rec, copy);
			mManualPassages.add(copy);
		}
		else
		{
			// Add a copy for uploading queue
			Utility.debug(WhiteListCache.class, "addManualPasage: passage without ticket [%s]", code);
			WLRecord copy = new WLRecord();
			WLRecord.copy(rec, copy);
			mManualPassages.add(copy);
		}
		// New manual passage, so it must be uploaded
		mLastPassageIndex.put(code, mManualPassages.size()-1);
		mTicketToUploadCount++;
	}
	
	public synchronized WLRecord[] getManualPassages()
	{
		// Returns a snapshot taken under the lock; later queue changes do not affect it.
		return mManualPassages.toArray(new WLRecord[mManualPassages.size()]);
	}
	
	public synchronized Iterable<WLRecord> manualPassages()
	{
		// Returns a read-only view of the live queue, so it reflects later additions and clears.
		return Collections.unmodifiableList(mManualPassages);
	}

	public synchronized String[] getCodes()
	{
		return mTickets.keySet().toArray(new String[0]);
	}
	
	/**
	 * Not synchronized; the view is backed by the live map and changes with it.
	 */
	public Iterable<String> codes()
	{
		return Collections.unmodifiableSet(mTickets.keySet());
	}
	
	public Iterable<WLRecord> tickets()
	{
		return Collections.unmodifiableCollection(mTickets.values());
	}
	
	public int getTotalTicketCount()
	{
		return mTotalTicketCount;
	}

	public int getEnabledTicketCount()
	{
		return mEnabledTicketCount;
	}
	
	public int getPassedTicketCount()
	{
		return mPassedTicketCount;
	}

	public int getManualPassedTicketCount()
	{
		return mManualPassedTicketCount;
	}

	public int getTicketToUploadCount()
	{
		return mTicketToUploadCount;
	}

	/**
	 * Reads the total counter rather than the map; clearWhiteList resets both.
	 */
	public boolean isEmpty()
	{
		return mTotalTicketCount==0;
	}
	
	/**
	 * Builds one Counter per distinct validity date string, null included, from the tickets. It
	 * then adds the queued manual passages and returns the counters sorted by date string, with
	 * null first.
	 */
	public synchronized Counter[] countByValidityDate()
	{
		HashMap<String,Counter> counters = new HashMap<>();
		for (WLRecord record : mTickets.values())
		{
			Counter counter = counters.get(record.validityDate);
			if (counter==null)
			{
				counter = new Counter();
				counter.validityDate = record.validityDate;
				counters.put(record.validityDate, counter);
			}
			switch (record.status)
			{
			case WhiteListContract.STATUS_PASSED_MANUAL:
				counter.passedManual++;
				counter.passed++;
				counter.total++;
				break;
			case WhiteListContract.STATUS_PASSED:
				counter.passed++;
				counter.total++;
				break;
			case WhiteListContract.STATUS_VOIDED:
			case WhiteListContract.STATUS_BLACKLIST:
				counter.notValid++;
				counter.total++;
				break;
			default:
				counter.total++;
				break;
			}
		}
		for (WLRecord manual : mManualPassages)
		{
			Counter counter = counters.get(manual.validityDate);
			if (counter==null)
			{
				counter = new Counter();
				counter.validityDate = manual.validityDate;
				counters.put(manual.validityDate, counter);
			}
			WLRecord actual = mTickets.get(formatCode(manual.code));
			// A manual passage counts as passed only when its ticket does not already show that
			// same last passage; once merged, the ticket's own status count above already includes
			// it. Every queued entry counts toward toUpload.
			if ((actual==null) || (actual.lastPassage==null) || !actual.lastPassage.equals(manual.lastPassage))
			{
				counter.passed++;
				counter.passedManual++;
			}
			counter.toUpload++;
		}
		Counter[] array = counters.values().toArray(new Counter[0]);
		// The sort compares the raw dd/MM/yy strings, so it orders by day first; e.g. "02/01/24"
		// sorts before "25/12/23".
		Arrays.sort(array);
		return array;
	}
	
	// --- Internal methods
	
	private String formatCode(String code)
	{
		// Upper-casing uses the default locale.
		return code.toUpperCase();
	}
	
	/**
	 * Returns true only when the update's last passage is 14 digits, its day equals the ticket's
	 * validity day (or the validity date does not parse), and it is later than the ticket's last
	 * passage or the ticket has none. E.g. validity "25/12/23" gives "20231225", and update
	 * "20231225183000" against stored "20231225150000" returns true.
	 */
	private boolean mustUpdatePassage(WLRecord existing, WLRecord update)
	{
		// Ticket's validity date as yyyyMMdd
		Matcher validityMatch = validityDatePattern.matcher(existing.validityDate);
		String validityDate;
		if (validityMatch.matches() && (validityMatch.groupCount()==3))
			validityDate = String.format("20%s%s%s", validityMatch.group(3), validityMatch.group(2), validityMatch.group(1));
		else
			validityDate = null;
		Matcher passageMatch = passageDatePattern.matcher(update.lastPassage);
		if (passageMatch.matches() && (passageMatch.groupCount()==2))
		{
			String passageDate = passageMatch.group(1);
			// A plain string comparison orders these fixed-width digit strings by time.
			return ((validityDate==null) || (validityDate.compareTo(passageDate)==0)) && // Manual passage's date matches the ticket's validity date
					((existing.lastPassage==null) || (update.lastPassage.compareTo(existing.lastPassage)>0)); // Manual passage is newer than the ticket's last passage
		}
		else
			return false;
	}
	
	/**
	 * The enabled count covers default, passed and manual passed; passed covers both passed kinds.
	 * Voided, blacklisted and any other status count only in the total.
	 */
	private void onAdd(WLRecord record)
	{
		mTotalTicketCount++;
		switch (record.status)
		{
		case WhiteListContract.STATUS_DEFAULT:
			mEnabledTicketCount++;
			break;
		case WhiteListContract.STATUS_PASSED:
			mPassedTicketCount++;
			mEnabledTicketCount++;
			break;
		case WhiteListContract.STATUS_PASSED_MANUAL:
			mManualPassedTicketCount++;
			mPassedTicketCount++;
			mEnabledTicketCount++;
			break;
		case WhiteListContract.STATUS_VOIDED:
		case WhiteListContract.STATUS_BLACKLIST:
			break;
		default:
		}
	}
	
	/**
	 * Meant for a record already counted in the total: it removes the contribution of
	 * previousStatus and adds that of the current status. Utility.warn is called when a manual
	 * passed status is lost.
	 */
	private void onChange(WLRecord record, int previousStatus)
	{
		if ((previousStatus==WhiteListContract.STATUS_PASSED_MANUAL) && (record.status!=previousStatus))
			Utility.warn(WhiteListCache.class, "[%s] changed status from '%s' to '%s'", record.code, (char)previousStatus, (char)record.status);
		// Remove previous status from counters
		switch (previousStatus)
		{
		case WhiteListContract.STATUS_DEFAULT:
			mEnabledTicketCount--;
			break;
		case WhiteListContract.STATUS_PASSED:
			mPassedTicketCount--;
			mEnabledTicketCount--;
			break;
		case WhiteListContract.STATUS_PASSED_MANUAL:
			mPassedTicketCount--;
			mManualPassedTicketCount--;
			mEnabledTicketCount--;
			break;
		case WhiteListContract.STATUS_VOIDED:
		case WhiteListContract.STATUS_BLACKLIST:
			break;
		default:
			break;
		}
		// Add new status to counters
		switch (record.status)
		{
		case WhiteListContract.STATUS_DEFAULT:
			mEnabledTicketCount++;
			break;
		case WhiteListContract.STATUS_PASSED:
			mPassedTicketCount++;
			mEnabledTicketCount++;
			break;
		case WhiteListContract.STATUS_PASSED_MANUAL:
			mManualPassedTicketCount++;
			mPassedTicketCount++;
			mEnabledTicketCount++;
			break;
		case WhiteListContract.STATUS_VOIDED:
		case WhiteListContract.STATUS_BLACKLIST:
			break;
		default:
			break;
		}
	}
	
	/**
	 * Tickets keyed by uppercased code.
	 */
	private final HashMap<String,WLRecord> mTickets = new HashMap<>();
	/**
	 * Upload queue of manual passages in arrival order; it may hold several entries for one code.
	 */
	private final List<WLRecord> mManualPassages = new ArrayList<>();
	/**
	 * Maps an uppercased code to the index in mManualPassages of its latest entry; the indexes
	 * stay valid until clearManualPassages.
	 */
	private final HashMap<String,Integer> mLastPassageIndex = new HashMap<>();
	private int mManualPassedTicketCount;
	private int mPassedTicketCount;
	private int mEnabledTicketCount;
	private int mTotalTicketCount;
	/**
	 * Counts addManualPassage calls since the last clearManualPassages.
	 */
	private int mTicketToUploadCount = 0;

	/**
	 * Per-validity-date totals filled by countByValidityDate; passedManual is always a subset of
	 * passed, and toUpload counts queued manual passages.
	 */
	public static class Counter implements Comparable<Counter>
	{
		public String validityDate;
		public int passed;
		public int toUpload;
		public int passedManual;
		public int notValid;
		public int total;

		@Override
		public int compareTo(Counter that)
		{
			// Null validity dates sort first
			if (this.validityDate==null)
			{
				return -1;
			}
			else if (that.validityDate==null)
			{
				return 1;
			}
			else
				return this.validityDate.compareTo(that.validityDate);
		}
		
	}
}
