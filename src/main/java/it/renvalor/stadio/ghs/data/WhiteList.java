package it.renvalor.stadio.ghs.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;

import it.renvalor.stadio.ghs.Callback;
import it.renvalor.stadio.guardianlib.AppClock;
import it.renvalor.stadio.guardianlib.ConvertUtils;
import it.renvalor.stadio.guardianlib.CursorHelper;
import it.renvalor.stadio.guardianlib.MemoryStream;
import it.renvalor.stadio.guardianlib.ReusablePool;
import it.renvalor.stadio.guardianlib.StringUtils;
import it.renvalor.stadio.guardianlib.Utility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

/**
 * Gestisce le operazioni sulla white-list (per i controlli di accesso)
 */
public class WhiteList
{
	/**
	 * Placeholder validity date and policy for passages registered without authorization.
	 */
	private static final String VALIDITY_DATE_NOT_AS_IMPORTANT = "01/01/01";
	private static final int POLICY_NOT_AS_IMPORTANT = 32;
	/**
	 * CAN_PASS_VOIDED and CAN_PASS_BLACKLIST are also ticket status codes, and canPass returns the
	 * status itself for them. Negative values only ever appear as results.
	 */
	public static final int CAN_PASS_OK = 0;
	public static final int CAN_PASS_VOIDED = 65;
	public static final int CAN_PASS_BLACKLIST = 66;
	public static final int CAN_PASS_NOT_AUTHORIZED = 95;
	public static final int CAN_PASS_UNKNOWN = -1;
	public static final int CAN_PASS_ERROR = -2;
	public static final int CAN_PASS_TICKET_NOT_EXISTS = -3;
	public static final int CAN_PASS_ALREADY_PASSED = -4;
	// non passa se il ticket risulta già passato
	public static final int PASSBACK_UNIQUE_ENTRY = 0;
	// non passa se il ticket risulta già passato e l'ultimo passaggio non è in uscita
	public static final int PASSBACK_ON_EXIT = 1;
	/**
	 * States of the tag/length/data parsers in fillVMTargetRequestInfo and
	 * importGenericReaderFromZip.
	 */
	private static final int STEP_CMD = 0;
	private static final int STEP_CMD_OR_TAG = 1;
	private static final int STEP_LEN = 2;
	private static final int STEP_DATA = 3;
	private static final byte CMD_WL_SEND = (byte) 0x83;
	private static final byte CMD_GALI_SET = (byte) 0x8E;
	public static final byte TAG_EVID = (byte) 0x02;
	public static final byte TAG_GAON = (byte) 0x6E;
	public static final byte TAG_CART = (byte) 0x05;
	public static final byte TAG_GAID = (byte) 0x32;
	public static final byte TAG_ORPO = (byte) 0x68;
	public static final byte TAG_TCOD = (byte) 0x07;
	public static final byte TAG_TALT = (byte) 0x08;
	public static final byte TAG_AREA = (byte) 0x0F;
	public static final byte TAG_SENO = (byte) 0x65;
	public static final byte TAG_ISTI = (byte) 0x63;
	public static final byte TAG_SIFI = (byte) 0x64;
	public static final byte TAG_TIDE = (byte) 0x2F;
	public static final byte TAG_STAT = (byte) 0x09;
	public static final byte TAG_NAME = (byte) 0x0B;
	public static final byte TAG_DNAS = (byte) 0x0C;
	public static final byte TAG_GATY = (byte) 0x36;
	public static final byte TAG_GASE = (byte) 0x37;
	public static final byte TAG_PASS = (byte) 0x14;
	public static final byte TAG_PASV = (byte) 0x12;
	public static final byte TAG_PAST = (byte) 0x11;
	public static final byte TAG_PASD = (byte) 0x13;
	public static final byte TAG_GADI = (byte) 0x34;
	public static final byte TAG_GADE = (byte) 0x33;
	public static final byte TAG_GASO = (byte) 0x43;
	public static final byte TAG_GASD = (byte) 0x5C;
	public static final byte TAG_GAST = (byte) 0x5D;
	public static final byte TAG_DBDE = (byte) 0x61;
	public static final byte TAG_LNAS = (byte) 0x6C;
	public static final byte TAG_TITI = (byte) 0x0E;
	public static final byte TAG_TISY = (byte) 0x62;
	public static final byte TAG_SELD = (byte) 0x6D;
	public static final byte TAG_TISC = (byte) 0x66;
	public static final byte TAG_TISD = (byte) 0x67;
	public static final byte TAG_STAD = (byte) 0x6B;
	public static final byte TAG_MTCO = (byte) 0x69;
	public static final byte TAG_MTDE = (byte) 0x6A;
	public static final byte TAG_DVAL = (byte) 0x4D;
	public static final byte TAG_DVA1 = (byte) 0x5E;
	public static final byte TAG_DVA2 = (byte) 0x5F;
	public static final byte TAG_EVTI = (byte) 0x60;
	public static final byte TAG_NOTE = (byte) 0x0D;
	public static final byte TAG_PRST = (byte) 0x55;
	public static final byte TAG_UPDT = (byte) 0x10;
	/**
	 * Codes for WLAction.action. The cache stage and the DB stage each handle only part of them.
	 */
	private static final int ACTION_SET_PASSAGE = 'O';
	private static final int ACTION_SAVE_VM_REQUEST = 'S';
	private static final int ACTION_CLEAR_VM_REQUEST = 'c';
	private static final int ACTION_UPDATE_VM_TARGET_STATUS = 's';
	private static final int ACTION_UPDATE_VM_TARGET = 'T';
	private static final int ACTION_UPDATE_VM_READER = 'R';
	private static final int ACTION_CLEAR_VM_TARGET = 't';
	private static final int ACTION_CLEAR_VM_READER = 'r';
	private static final int ACTION_MANUAL_PASSAGE_WITHOUT_AUTHORIZATION = 'p';
	private static final int ACTION_CLEAR_PASSAGES = 'u';
	private static final int ACTION_UPDATE_WHITE_LIST = 'U';
	private static final int ACTION_CLEAR_WHITE_LIST = 'C';
	private static final int ACTION_CLEAR_HISTORY = 'h';
	private static final int ACTION_HISTORY = 'H';
	private static final int ACTION_LOAD_CACHE_FROM_DB = 'l';
	private static final int ACTION_MANUAL_PASSAGE = 'P';
	/**
	 * Used only between dismiss() and the finally block of the DB stage.
	 */
	private final Object mWritingWaitHandleOnDismiss = new Object();
	/**
	 * Seeded in loadVMTargetRequestsFromDB with the highest stored request id.
	 */
	private final AtomicInteger mUniqueRequestId = new AtomicInteger();
	private final Builder mBuilder;
	private final ReusablePool<WLAction> mWLActionPool;
	private ThreadPoolExecutor mThreadPool;
	private ContentValues mWhiteListValues;
	private ContentValues mWhiteListPassageValues;
	private ContentValues mPassageValues;
	private ContentValues mHistoryValues;
	private ContentValues mVMTargetRequestValues;
	private final DateFormat mLastPassageFormat;
	private final DateFormat mValidityDateFormat;
	private final Pattern mValidityDateForeverPattern;
	private DataBaseHelper mDataBaseHelper;
	private PublishSubject<WLAction> mCacheSubject;
	private PublishSubject<WLAction> mDBSubject;
	private boolean mIsWriting;
	private volatile boolean mDismiss;

	/**
	 * Changes go through two serial stages. mCacheSubject updates the in-memory caches one action
	 * at a time and forwards to mDBSubject, which writes batches to SQLite. Public methods return
	 * as soon as the action is queued, before either stage has run.
	 */
	private WhiteList(Context context, Builder builder)
	{
		mBuilder = builder;
		// With an unbounded queue the executor never grows past its one core thread, so init,
		// imports and exports run one at a time in submission order. Rejected tasks are only
		// logged.
		mThreadPool = new ThreadPoolExecutor(1, 2, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
		mThreadPool.setRejectedExecutionHandler((r, e) -> Utility.error(WhiteList.class, "thread rejected"));

		// Every queued WLAction comes from this pool and is handed back by releaseAll once its DB
		// batch ends. After that, the same instance may carry another request. A manual passage
		// that a caller waits on never reaches the DB stage (it gets a copy), so it is not reused.
		mWLActionPool = new ReusablePool<>(10, WLAction::new);
		mWhiteListValues = new ContentValues();
		mWhiteListPassageValues = new ContentValues();
		mPassageValues = new ContentValues();
		mHistoryValues = new ContentValues();
		mVMTargetRequestValues = new ContentValues();
		mLastPassageFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
		// canPass compares this format's output with the stored validity date as strings. Apart
		// from the forever pattern, only a date equal to today's dd/MM/yy passes.
		mValidityDateFormat = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
		// ATTENZIONE: i \ vanno fatti doppi per funzionare
		mValidityDateForeverPattern = Pattern.compile("\\*\\*.\\*\\*.\\*\\*");
		mDataBaseHelper = new DataBaseHelper(context);
		// Caches and pools not given to the Builder are created here and stored back into it.
		// dismiss() later clears these Builder fields.
		if (mBuilder.mWhiteListCache == null)
		{
			mBuilder.mWhiteListCache = new WhiteListCache();
		}
		if (mBuilder.mVMTargetRequestCache == null)
		{
			mBuilder.mVMTargetRequestCache = new VMTargetRequestCache();
		}
		if (mBuilder.mVMTargetPool == null)
		{
			mBuilder.mVMTargetPool = new VMTargetPool();
		}
		if (mBuilder.mVMReaderPool == null)
		{
			mBuilder.mVMReaderPool = new VMReaderPool();
		}

		mCacheSubject = PublishSubject.create();
		// The buffer is sized at 1048576 so bulk imports can queue many actions ahead of the cache
		// stage. retry resubscribes after any upstream error and never gives up.
		mCacheSubject.asObservable()
			.observeOn(Schedulers.computation(), 1048576)
			.retry((count, e) ->
			{
				Utility.error(WhiteList.class, "on error retry, count: " + String.valueOf(count), e);
				return true;
			})
			.observeOn(Schedulers.computation())
			.subscribe(action ->
			{
				// Actions still queued at dismiss() end here: the DB subject and the caches are gone.
				if (mDismiss)
				{
					return;
				}
				switch (action.action)
				{
					// canPass runs here on the cache thread, so it sees every cache change queued
					// before this request.
					case ACTION_MANUAL_PASSAGE:
						int result = canPass(action.code, action.direction, action.passbackAlgorithm);
						switch (result)
						{
							case CAN_PASS_OK:
								action.status = 'M'; // passaggio manuale
								mBuilder.mWhiteListCache.addManualPassage(action);
								// The waiting caller reads action after the wait, so the DB stage,
								// which hands its actions back to the pool, gets a copy.
								WLAction passage = mWLActionPool.get();
								WLAction.copy(action, passage);
								passage.action = ACTION_MANUAL_PASSAGE;
								mDBSubject.onNext(passage);
								break;
							// Voided and blacklisted tickets keep their own status code; every
							// other refusal becomes CAN_PASS_NOT_AUTHORIZED. Refused passages are
							// not stored in the cache or the DB. The status set here is what the
							// history copy records, if the waiting caller has not timed out first.
							case CAN_PASS_VOIDED:
							case CAN_PASS_BLACKLIST:
								action.status = result;
								break;
							default:
								action.status = CAN_PASS_NOT_AUTHORIZED;
								break;
						}
						// This is set before notify so the thread waiting in
						// performManualPassageAndWait reads the final value.
						action.asyncOperationResult = result;
						synchronized (action.waitHandle)
						{
							action.waitHandle.notify();
						}
						break;
					case ACTION_MANUAL_PASSAGE_WITHOUT_AUTHORIZATION:
						action.status = 'M';
						mBuilder.mWhiteListCache.addManualPassage(action);
						mDBSubject.onNext(action);
						break;
					case ACTION_CLEAR_PASSAGES:
						mBuilder.mWhiteListCache.clearManualPassages();
						mDBSubject.onNext(action);
						break;
					case ACTION_SET_PASSAGE:
						mBuilder.mWhiteListCache.updateWhiteListPassage(action);
						mDBSubject.onNext(action);
						break;
					case ACTION_CLEAR_WHITE_LIST:
						mBuilder.mWhiteListCache.clearWhiteList();
						mDBSubject.onNext(action);
						break;
					case ACTION_UPDATE_WHITE_LIST:
						mBuilder.mWhiteListCache.putWhiteList(action);
						mDBSubject.onNext(action);
						break;
					// These need no cache change here. The VM request cache is updated by the
					// calling method itself.
					case ACTION_HISTORY:
					case ACTION_CLEAR_HISTORY:
					case ACTION_SAVE_VM_REQUEST:
					case ACTION_CLEAR_VM_REQUEST:
						mDBSubject.onNext(action);
						break;
					// VM target and reader actions end here and never reach the DB stage.
					default:
						break;
				}
			});

		mDBSubject = PublishSubject.create();
		// debounce closes a buffer once 250 ms pass with no new action, so a burst of actions is
		// written as one list in one transaction. publish shares the single upstream subscription
		// between the buffer and its closing signal.
		mDBSubject.asObservable()
			.observeOn(Schedulers.computation(), 1048576)
			.publish(o -> o.buffer(o.debounce(250, TimeUnit.MILLISECONDS)))
			.retry((count, e) ->
			{
				Utility.error(WhiteList.class, "on error retry, count: " + String.valueOf(count), e);
				return true;
			})
			.observeOn(Schedulers.computation())
			.subscribe(actions ->
			{
				// Empty buffers are skipped, and nothing is written once dismiss() has started.
				if (actions.size() > 0 && !mDismiss)
				{
					// currentThreadTimeMillis counts this thread's CPU time, not elapsed time, so
					// the logged duration leaves out waiting.
					final long start = SystemClock.currentThreadTimeMillis();
					SQLiteDatabase db = null;
					int rows = 0;
					int written = 0;
					// A batch of more than 10000 actions is reported to the callback as a bulk
					// write.
					boolean longOperation = actions.size() > 10000;
					try
					{
						mIsWriting = true;
						mBuilder.mCallback.onWhiteListWritingData(this, WhiteListCallback.ACTION_WRITE_START, longOperation);
						db = mDataBaseHelper.getWritableDatabase();
						db.beginTransaction();
						for (WLAction a : actions)
						{
							// Breaking out still commits the actions already processed, because
							// setTransactionSuccessful follows the loop.
							if (mDismiss)
							{
								break;
							}
							switch (a.action)
							{
								case ACTION_CLEAR_WHITE_LIST:
									db.execSQL("DELETE FROM tWhiteList");
									break;
								case ACTION_CLEAR_PASSAGES:
									db.execSQL("DELETE FROM tPassages");
									break;
								case ACTION_CLEAR_HISTORY:
									if (a.keepRecords > 0)
									{
										// This keeps the keepRecords rows with the highest _id.
										// With ids 1..100 and keepRecords 10, the MIN of the top
										// ten is 91, so rows 1..90 are deleted.
										db.execSQL("DELETE FROM tHistory WHERE _id < (SELECT MIN(_id) FROM (SELECT _id FROM tHistory ORDER BY _id DESC  LIMIT " + a.keepRecords + "))");
									}
									else
									{
										db.execSQL("DELETE FROM tHistory");
									}
									break;
								case ACTION_CLEAR_VM_REQUEST:
									if (a.keepRecords > 0)
									{
										// Same keep rule as the history purge: a positive
										// keepRecords keeps that many of the newest rows.
										db.execSQL("DELETE FROM tVirtualReaderTargetRequests WHERE _id < (SELECT MIN(_id) FROM (SELECT _id FROM tVirtualReaderTargetRequests ORDER BY _id DESC  LIMIT " + a.keepRecords + "))");
									}
									else
									{
										db.execSQL("DELETE FROM tVirtualReaderTargetRequests");
									}
									break;
								case ACTION_MANUAL_PASSAGE:
									// The passage row is inserted even when no whitelist row was
									// updated. Compare ACTION_SET_PASSAGE.
									rows = db.update("tWhiteList", prepareWhiteListPassageValues(a), "cCode=?", new String[]{a.code});
									if (rows != 1)
									{
										Utility.warn(WhiteList.class, "error during update in %s (resp %s)",
											"tWhiteList",
											rows);
									}
									long result = db.insert("tPassages", null, preparePassageValues(a));
									if (result == -1)
									{
										Utility.warn(WhiteList.class, "error during insert in %s",
											"tPassages");
									}
									break;
								case ACTION_MANUAL_PASSAGE_WITHOUT_AUTHORIZATION:
									result = db.insert("tPassages", null, preparePassageValues(a));
									if (result == -1)
									{
										Utility.warn(WhiteList.class, "error during insert in %s", "tPassages");
									}
									break;
								case ACTION_UPDATE_WHITE_LIST:
									// se il codice esiste aggiorna se no inserisce
									result = db.insertWithOnConflict("tWhiteList", null, prepareWhiteListValues(a), SQLiteDatabase.CONFLICT_REPLACE);
									if (result == -1)
									{
										Utility.warn(WhiteList.class, "error during insert/replace in %s", "tWhiteList");
									}
									break;
								case ACTION_SET_PASSAGE:
									// Online passages are inserted into tPassages only when
									// exactly one whitelist row matched cCode.
									rows = db.update("tWhiteList", prepareWhiteListPassageValues(a), "cCode=?", new String[]{a.code});
									if (rows != 1)
									{
										Utility.warn(WhiteList.class, "error during online passage (resp %s)",
											rows);
									}
									else
									{
										result = db.insert("tPassages", null, preparePassageValues(a));
										if (result == -1)
										{
											Utility.warn(WhiteList.class, "error during insert in %s", "tPassages");
										}
									}
									break;
								case ACTION_LOAD_CACHE_FROM_DB:
									// This runs inside the batch transaction, so it reads the
									// table after all earlier actions of the same batch.
									mBuilder.mCallback.onWhiteListWritingData(this, WhiteListCallback.ACTION_LOAD_CACHE, longOperation);
									loadCacheFromDB(db);
									break;
								case ACTION_HISTORY:
									result = db.insert("tHistory", null, prepareHistoryValues(a));
									if (result == -1)
									{
										Utility.warn(WhiteList.class, "error during insert in %s", "tHistory");
									}
									break;
								case ACTION_SAVE_VM_REQUEST:
									// se inserisco per due volte la stessa cosa non cambia nulla
									result = db.insertWithOnConflict("tVirtualReaderTargetRequests", null, prepareVMTargetRequestValues(a), SQLiteDatabase.CONFLICT_REPLACE);
									if (result == -1)
									{
										Utility.warn(WhiteList.class, "error during insert in %s", "tVirtualReaderTargetRequests");
									}
									else
									{
										Utility.warn(WhiteList.class, "VM req insert (%s) a %s c %s s %s", result, a.action, a.code, a.status);
									}
									break;
								case ACTION_CLEAR_VM_TARGET:
									break;
								case ACTION_CLEAR_VM_READER:
									break;
								case ACTION_UPDATE_VM_TARGET:
									break;
								case ACTION_UPDATE_VM_READER:
									break;
								case ACTION_UPDATE_VM_TARGET_STATUS:
									break;
							}
							// index is 1-based and counts every action of the batch, including
							// those with no DB work.
							mBuilder.mCallback.onDataWritten(this, ++written, actions.size());
						}
						// This is reached only without an exception. Otherwise endTransaction
						// rolls back the whole batch.
						if (db.isOpen())
						{
							db.setTransactionSuccessful();
						}
					}
					catch (Exception e)
					{
						Utility.error(WhiteList.class, "error updating white-list", e);
					}
					finally
					{
						// Actions go back to the pool even on error, so no field of this batch may
						// be read after this line.
						mWLActionPool.releaseAll(actions);
						if (db != null && db.isOpen())
						{
							try
							{
								db.endTransaction();
							}
							catch (Exception e)
							{
								Utility.error(WhiteList.class, "error closing db", e);
							}
							// The database is closed after each batch and reopened by
							// getWritableDatabase for the next one.
							db.close();
						}
						mIsWriting = false;
						mBuilder.mCallback.onWhiteListWritingData(this, WhiteListCallback.ACTION_WRITE_END, longOperation);
						// This wakes dismiss(), which waits up to 2000 ms for the running batch to
						// finish before closing the helper.
						if (mDismiss)
						{
							Utility.debug(WhiteList.class, "notify end transaction");
							synchronized (mWritingWaitHandleOnDismiss)
							{
								mWritingWaitHandleOnDismiss.notify();
							}
						}
						Utility.debug(WhiteList.class, ">>> completed %s actions on db in %s ms (pool capacity %s, reusable %s)", actions.size(), SystemClock.currentThreadTimeMillis() - start, mWLActionPool.getCapacity(), mWLActionPool.getReusablePoolSize());
					}
				}
			});
		init();
	}

	/**
	 * This runs on the pool thread. VM requests are loaded first so mUniqueRequestId continues
	 * after the stored ids. A readable backup file takes precedence: the whitelist and passages
	 * are cleared and refilled from it, and the DB is not read. Otherwise mLoadWhiteListFromDB
	 * decides, and LOAD_FROM_DB_NEVER or any other value loads nothing.
	 */
	private void init()
	{
		mThreadPool.execute(() ->
		{
			// dismiss() lets this run even after it has closed the DB and dropped the caches.
			if (mDismiss)
			{
				return;
			}
			Utility.debug(WhiteList.class, "load VM requests from DB");
			loadVMTargetRequestsFromDB();
			if (mBuilder.mWhiteListBackupFile != null && mBuilder.mWhiteListBackupFile.exists() && mBuilder.mWhiteListBackupFile.canRead())
			{
				Utility.debug(WhiteList.class, "import data from file: %s", mBuilder.mWhiteListBackupFile);
				try (InputStream in = new FileInputStream(mBuilder.mWhiteListBackupFile))
				{
					// The file's first ZIP entry must be named wlist.txt. If it is not, no record
					// is imported, but the clears below still run.
					WLRecord[] whiteList = importFromZip(in, mBuilder.mBackupFileParser, "wlist.txt");
					// The clears are queued on the same subject before the records, so they are
					// applied first.
					clearWhiteList();
					clearPassages();
					for (WLRecord i : whiteList)
					{
						addWhiteList(i);
					}
				}
				catch (IOException e)
				{
					Utility.error(WhiteList.class, e, "error during import from file: %s", mBuilder.mWhiteListBackupFile.getAbsolutePath());
				}
			}
			else if (mBuilder.mLoadWhiteListFromDB == Builder.LOAD_FROM_DB_ALWAYS)
			{
				Utility.debug(WhiteList.class, "fill cache reading data from DB");
				WLAction action = mWLActionPool.get();
				action.reset();
				action.action = ACTION_LOAD_CACHE_FROM_DB;
				mDBSubject.onNext(action);
			}
			else if (mBuilder.mLoadWhiteListFromDB == Builder.LOAD_FROM_DB_IFEMPTY)
			{
				if (mBuilder.mWhiteListCache.isEmpty())
				{
					Utility.debug(WhiteList.class, "cache is empty: fill it reading data from DB");
					WLAction action = mWLActionPool.get();
					action.reset();
					action.action = ACTION_LOAD_CACHE_FROM_DB;
					mDBSubject.onNext(action);
				}
			}
			// This is called once the loads are queued, not once they have been applied.
			mBuilder.mCallback.onWhiteListCreated(this);
		});
	}

	/**
	 * One ContentValues per table is reused for every row. This holds only because the DB stage
	 * runs one batch at a time on one thread. Each call puts the same keys, so no value from an
	 * earlier row survives.
	 */
	private ContentValues prepareWhiteListValues(WLAction whiteList)
	{
		mWhiteListValues.put("cCode", whiteList.code);
		mWhiteListValues.put("nStatus", whiteList.status);
		mWhiteListValues.put("cLastPassage", whiteList.lastPassage);
		mWhiteListValues.put("nPassageDirection", whiteList.direction);
		mWhiteListValues.put("cValidityDate", whiteList.validityDate);
		mWhiteListValues.put("nPolicy", whiteList.policy);
		mWhiteListValues.put("cOwner", whiteList.owner);
		mWhiteListValues.put("cNotes", whiteList.notes);
		mWhiteListValues.put("cBirthDate", whiteList.birthDate);
		mWhiteListValues.put("cFare", whiteList.fare);
		mWhiteListValues.put("cOnlineCreationDate", whiteList.onlineCreationDate);
		return mWhiteListValues;
	}

	private ContentValues prepareWhiteListPassageValues(WLAction whiteList)
	{
		mWhiteListPassageValues.put("nStatus", whiteList.status);
		mWhiteListPassageValues.put("cLastPassage", whiteList.lastPassage);
		mWhiteListPassageValues.put("nPassageDirection", whiteList.direction);
		return mWhiteListPassageValues;
	}

	private ContentValues preparePassageValues(WLAction passage)
	{
		mPassageValues.put("cCode", passage.code);
		mPassageValues.put("nSource", passage.source);
		mPassageValues.put("cPassageDate", passage.lastPassage);
		mPassageValues.put("cValidator", passage.validator);
		mPassageValues.put("nPassageDirection", passage.direction);
		mPassageValues.put("nOnlineStatus", passage.onlineStatus);
		return mPassageValues;
	}

	private ContentValues prepareHistoryValues(WLAction passage)
	{
		mHistoryValues.put("cCode", passage.code);
		mHistoryValues.put("cPassageDate", passage.lastPassage);
		mHistoryValues.put("nPassageDirection", passage.direction);
		mHistoryValues.put("nOnlineStatus", passage.onlineStatus);
		mHistoryValues.put("nStatus", passage.status);
		mHistoryValues.put("nSource", passage.source);
		mHistoryValues.put("cValidator", passage.validator);
		return mHistoryValues;
	}

	private ContentValues prepareVMTargetRequestValues(WLAction vmReq)
	{
		mVMTargetRequestValues.put("nTargetId", vmReq.targetId);
		mVMTargetRequestValues.put("nAction", vmReq.requestAction);
		mVMTargetRequestValues.put("cCode", vmReq.code);
		mVMTargetRequestValues.put("nPassageDirection", vmReq.direction);
		mVMTargetRequestValues.put("nManualUnlocks", vmReq.manualUnlocks);
		mVMTargetRequestValues.put("nToDoUnlocks", vmReq.toDoUnlocks);
		mVMTargetRequestValues.put("nDonePassages", vmReq.donePassages);
		mVMTargetRequestValues.put("nRequestStatus", vmReq.status);
		mVMTargetRequestValues.put("cLastModified", vmReq.lastModified);
		mVMTargetRequestValues.put("nRequestId", vmReq.requestId);
		mVMTargetRequestValues.put("bInfo", vmReq.info);
		mVMTargetRequestValues.put("nAuth", vmReq.infoAuth);
		mVMTargetRequestValues.put("cAuthDescr", vmReq.infoAuthDesc);
		mVMTargetRequestValues.put("cReaders", vmReq.readers);
		return mVMTargetRequestValues;
	}

	/**
	 * Aggiunge una riga alla white-list.
	 *
	 * @param code                Codice del ticket.
	 * @param status              Codice stato del ticket.
	 * @param lastPassage         Data e ora fomattati come yyyyMMddHHmmss dell'ultimo passaggio. Può essere null.
	 * @param direction           Direzione dell'ultimo passaggio: 'O' = uscita, 'I' = entrata
	 * @param validityDate        Data di validità nel formato dd/MM/yy. Può essere null.
	 * @param owner               Intestatario del ticket.
	 * @param notes               Annotazioni sul ticket.
	 * @param birthDate           Data di nascita del proprietario nel formato yyyyMMdd. Può essere null.
	 * @param fare                Tariffa.
	 * @param onlineCreationDate  Data di creazione del ticket.
	 */
	public void addWhiteList(String code, int status, String lastPassage, int direction, String validityDate, int policy, String owner, String notes, String birthDate, String fare, String onlineCreationDate)
	{
		WLAction whiteList = mWLActionPool.get();
		whiteList.reset();
		whiteList.action = ACTION_UPDATE_WHITE_LIST;
		whiteList.code = code;
		whiteList.status = status;
		whiteList.lastPassage = lastPassage;
		whiteList.direction = direction;
		whiteList.validityDate = validityDate;
		whiteList.policy = policy;
		whiteList.owner = owner;
		whiteList.notes = notes;
		whiteList.birthDate = birthDate;
		whiteList.fare = fare;
		whiteList.onlineCreationDate = onlineCreationDate;
		mCacheSubject.onNext(whiteList);
	}

	/**
	 * Aggiunge una riga alla white-list. Vedi {@link #addWhiteList(String, int, String, int, String, int, String, String, String, String, String)}
	 *
	 * @param record    Dati del ticket da aggiungere.
	 */
	public void addWhiteList(WLRecord record)
	{
		WLAction whiteList = mWLActionPool.get();
		whiteList.reset();
		whiteList.action = ACTION_UPDATE_WHITE_LIST;
		WLRecord.copy(record, whiteList);
		mCacheSubject.onNext(whiteList);
	}

	/**
	 * Rimuove tutta la white-list.
	 */
	public void clearWhiteList()
	{
		WLAction whiteList = mWLActionPool.get();
		whiteList.reset();
		whiteList.action = ACTION_CLEAR_WHITE_LIST;
		mCacheSubject.onNext(whiteList);
	}

	/**
	 * Elimina la tabella delle notifiche dei passaggi manuali.
	 */
	public void clearPassages()
	{
		WLAction whiteList = mWLActionPool.get();
		whiteList.reset();
		whiteList.action = ACTION_CLEAR_PASSAGES;
		mCacheSubject.onNext(whiteList);
	}

	/**
	 * Rimuove la storia dalla tabella di History, mantenendo gli ultimi record se last è maggiore di zero.
	 */
	public void clearHistory(int last)
	{
		WLAction whiteList = mWLActionPool.get();
		whiteList.reset();
		whiteList.action = ACTION_CLEAR_HISTORY;
		whiteList.keepRecords = last;
		mCacheSubject.onNext(whiteList);
	}

	/**
	 * Esegue un passaggio manuale: controlla con canPass(...) se il ticket può passare e, in caso
	 * positivo, registra il passaggio con lo stato 'M' e la data corrente. Il passaggio viene
	 * aggiunto in ogni caso alla storia.
	 *
	 * @param code      Numero della carta
	 * @param source    Fonte del passaggio
	 * @param validator Identificativo del lettore che ha effettuato il passaggio
	 * @param direction Direzione del passaggio
	 * @param algorithm canPass(...) può usare uno dei due algoritmi previsti
	 *                  <ul>
	 *                      <li>{@link #PASSBACK_UNIQUE_ENTRY}
	 *                      <li>{@link #PASSBACK_ON_EXIT}
	 *                  </ul>
	 * @param delay	il tempo massimo di attesa del risultato
	 * @return il risultato di canPass(...), oppure {@link #CAN_PASS_UNKNOWN} se non disponibile entro il tempo di attesa
	 */
	public int performManualPassageAndWait(String code, int source, String validator, int direction, int algorithm, long delay)
	{

		WLAction history = mWLActionPool.get();
		history.reset();
		history.action = ACTION_MANUAL_PASSAGE;
		history.status = 'M';
		history.code = code;
		history.source = source;
		history.validator = validator;
		synchronized (mLastPassageFormat)
		{
			history.lastPassage = mLastPassageFormat.format(AppClock.newDate());
		}
		history.direction = direction;
		history.passbackAlgorithm = algorithm;
		// 'U' (85) is the onlineStatus that loadCacheFromDB reloads as manual passages.
		history.onlineStatus = 'U';
		// This stays -1, CAN_PASS_UNKNOWN, if the wait ends before the cache stage answers.
		history.asyncOperationResult = CAN_PASS_UNKNOWN;

		try
		{
			synchronized (history.waitHandle)
			{
				// Queued while holding the handle, so the cache stage's notify can't come before
				// the wait. wait(0) waits with no time limit, and a negative delay throws
				// IllegalArgumentException.
				mCacheSubject.onNext(history);
				history.waitHandle.wait(delay);
			}
		}
		catch (InterruptedException e)
		{
			Utility.error(WhiteList.class, "wait error", e);
		}

		// The history copy is queued after the wait so it carries the status chosen by the cache
		// stage. After a timeout it keeps 'M'.
		WLAction historyCopy = mWLActionPool.get();
		WLAction.copy(history, historyCopy);
		historyCopy.action = ACTION_HISTORY;
		mCacheSubject.onNext(historyCopy);
		return history.asyncOperationResult;

	}

	/**
	 * Registra un passaggio con la data corrente. Se autorizzato aggiorna la white-list e la
	 * tabella dei passaggi; in ogni caso aggiunge il passaggio alla storia.
	 *
	 * @param code           Numero della carta
	 * @param source         Fonte del passaggio
	 * @param validator      Identificativo del lettore che ha effettuato il passaggio
	 * @param direction      Direzione del passaggio
	 * @param authorized     true se il passaggio è stato autorizzato
	 */
	public void registerPassage(String code, int source, String validator, int direction, boolean authorized)
	{

		WLAction history = mWLActionPool.get();
		history.reset();
		history.action = ACTION_SET_PASSAGE;
		// Refused passages reach only the history. The whitelist and tPassages are left unchanged.
		history.status = authorized ? WhiteListContract.STATUS_PASSED : CAN_PASS_NOT_AUTHORIZED;
		history.code = code;
		history.source = source;
		history.validator = validator;
		synchronized (mLastPassageFormat)
		{
			history.lastPassage = mLastPassageFormat.format(AppClock.newDate());
		}
		history.direction = direction;
		// An onlineStatus of ' ' keeps these passages out of the manual passages reloaded by
		// loadCacheFromDB, which takes only 85.
		history.onlineStatus = ' ';
		if (authorized)
		{
			mCacheSubject.onNext(history);
		}

		WLAction historyCopy = mWLActionPool.get();
		WLAction.copy(history, historyCopy);
		historyCopy.action = ACTION_HISTORY;
		mCacheSubject.onNext(historyCopy);

	}

	/**
	 * Registra un passaggio manuale senza controllo di autorizzazione, con la data corrente,
	 * e lo aggiunge alla storia.
	 *
	 * @param code      Numero della carta
	 * @param source    Fonte del passaggio
	 * @param validator Identificativo del lettore che ha effettuato il passaggio
	 * @param direction Direzione del passaggio
	 */
	public void registerPassageWithoutAuthorization(String code, int source, String validator, int direction)
	{
		WLAction history = mWLActionPool.get();
		history.reset();
		history.action = ACTION_MANUAL_PASSAGE_WITHOUT_AUTHORIZATION;
		history.status = WhiteListContract.STATUS_PASSED;
		history.code = code;
		history.source = source;
		history.validator = validator;
		synchronized (mLastPassageFormat)
		{
			history.lastPassage = mLastPassageFormat.format(AppClock.newDate());
		}
		history.direction = direction;
		history.onlineStatus = ' ';
		// These are placeholder validity and policy values, because this action never goes through
		// canPass.
		history.validityDate = VALIDITY_DATE_NOT_AS_IMPORTANT;
		history.policy = POLICY_NOT_AS_IMPORTANT;
		mCacheSubject.onNext(history);

		WLAction historyCopy = mWLActionPool.get();
		WLAction.copy(history, historyCopy);
		historyCopy.action = ACTION_HISTORY;
		mCacheSubject.onNext(historyCopy);

	}

	/**
	 * Controlla se un numero di carta può passare (simulando un passaggio).<br>
	 *
	 * @param code      Codice del ticket.
	 * @param direction Direzione del passaggio: in uscita ('O') il passaggio è sempre consentito
	 * @param algorithm canPass(...) può usare uno dei due algoritmi previsti
	 *                  <ul>
	 *                      <li>{@link #PASSBACK_UNIQUE_ENTRY}
	 *                      <li>{@link #PASSBACK_ON_EXIT}
	 *                  </ul>
	 * @return Uno dei valori possibili:
	 * <ul>
	 * <li>{@link #CAN_PASS_OK}</li>
	 * <li>{@link #CAN_PASS_TICKET_NOT_EXISTS}</li>
	 * <li>{@link #CAN_PASS_NOT_AUTHORIZED}</li>
	 * <li>{@link #CAN_PASS_ALREADY_PASSED}</li>
	 * <li>{@link #CAN_PASS_VOIDED}</li>
	 * <li>{@link #CAN_PASS_BLACKLIST}</li>
	 * </ul>
	 */
	public int canPass(String code, int direction, int algorithm)
	{
		// The checks run in this order. A missing code gives CAN_PASS_TICKET_NOT_EXISTS. Next the
		// validity date is checked for every direction, so even an exit with a null or non-current
		// date returns CAN_PASS_NOT_AUTHORIZED. Only after that does an exit ('O') pass, with no
		// passback or status check.
		int result = CAN_PASS_OK;
		WLRecord record = mBuilder.mWhiteListCache.getWhiteListRecord(code);
		if (record != null)
		{
			String currentDate;
			// canPass runs on the cache thread and on callers' threads; SimpleDateFormat is not
			// thread-safe.
			synchronized (mValidityDateFormat)
			{
				currentDate = mValidityDateFormat.format(AppClock.newDate());
			}
			if (record.validityDate != null && (mValidityDateForeverPattern.matcher(record.validityDate).find() || currentDate.equals(record.validityDate)))
			{
				if (direction != 'O')
				{
					if (algorithm == PASSBACK_UNIQUE_ENTRY)
					{
						// non passa se già passato
						if (!StringUtils.isNullOrEmpty(record.lastPassage))
						{
							result = CAN_PASS_ALREADY_PASSED;
						}
						else
						{
							// Ticket statuses share their numbers with CAN_PASS_VOIDED and
							// CAN_PASS_BLACKLIST, so the status itself becomes the result.
							if (!isValidStatus(record.status))
							{
								result = record.status;
							}
						}
					}
					else if (algorithm == PASSBACK_ON_EXIT)
					{
						// Entry is refused only while the last recorded passage was not an exit.
						// An empty lastPassage always allows it.
						if (!StringUtils.isNullOrEmpty(record.lastPassage) && record.direction != 'O')
						{
							result = CAN_PASS_ALREADY_PASSED;
						}
						else
						{
							if (!isValidStatus(record.status))
							{
								result = record.status;
							}
						}
					}
				}
			}
			else
			{
				result = CAN_PASS_NOT_AUTHORIZED;
			}
		}
		else
		{
			result = CAN_PASS_TICKET_NOT_EXISTS;
		}
		return result;
	}

	/**
	 * Restituisce l'elenco dei passaggi manuali (rappresentato da un vettore di {@link WLRecord}).
	 *
	 * @return  Elenco passaggi.
	 */
	public WLRecord[] getManualPassages()
	{
		return mBuilder.mWhiteListCache.getManualPassages();
	}

	/**
	 * Restituisce la cache in cui è memorizzata la white-list.
	 *
	 * @return  Cache della white-list.
	 */
	public WhiteListCache getWhiteListCache()
	{
		return mBuilder.mWhiteListCache;
	}

	/**
	 * Esporta la white-list in una entry di un archivio ZIP.
	 *
	 * @param list      Vettore di entry della white-list.
	 * @param out       Stream su cui scrivere lo zip.
	 * @param formatter Formatter per serializzare ogni entry.
	 * @param fileName  Nome dell'entry nello zip.
	 * @return  Numero di entry esportate nello zip.
	 * @throws IOException Errore scrittura stream di output.
	 */
	public int exportToZip(Iterable<WLRecord> list, OutputStream out, WLRecordFormatter formatter, String fileName) throws IOException
	{
		int nbr = 0;
		// Records are buffered in memory first so the entry size is known before putNextEntry.
		// Closing the ZipOutputStream closes out as well. Formatter output is joined as-is, so for
		// importFromZip to read it back each record must end with '\n'.
		try (MemoryStream stream = new MemoryStream(); ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(out)))
		{
			for (WLRecord r : list)
			{
				byte[] data = formatter.formatWhiteListRecord(r);
				stream.getOutput().write(data);
				++nbr;
			}
			ZipEntry zipEntry = new ZipEntry(fileName);
			zipEntry.setSize(stream.size());
			zipEntry.setTime(AppClock.currentTimeMillis());
			zipOut.putNextEntry(zipEntry);
			stream.setPosition(0);
			stream.getOutput().writeTo(zipOut);
			zipOut.closeEntry();
		}
		return nbr;
	}

	/**
	 * Importa le entry dal file ZIP dato.
	 *
	 * @param in            Stream su cui leggere lo zip.
	 * @param parser        Parser usato per tradurre ogni riga del file zip in una entry della white-list.
	 * @param importFileName Nome dell'entry dello zip da leggere.
	 * @return Vettore delle singole entry della white-list.
	 * @throws IOException Errore lettura stream di input.
	 */
	public WLRecord[] importFromZip(InputStream in, WLRecordParser parser, String importFileName) throws IOException
	{
		// One creation stamp, to the millisecond, is shared by every record of this import.
		final String onlineCreationDate = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault()).format(AppClock.newDate());
		List<WLRecord> wl = new ArrayList<>();
		try (ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(in)))
		{
			ZipEntry zipEntry = zipIn.getNextEntry();
			// Only the first entry is read, and its name must equal importFileName. Otherwise a
			// warning is logged and an empty array is returned.
			if (zipEntry != null && importFileName.equals(zipEntry.getName()))
			{
				byte[] buffer = new byte[2048];
				int bufferCount;
				int lastIndex;
				byte[] entry = new byte[0];
				while ((bufferCount = zipIn.read(buffer, 0, buffer.length)) > 0)
				{
					lastIndex = 0;
					for (int i = 0; i < bufferCount; ++i)
					{
						if (buffer[i] == '\n')
						{
							// The record bytes include the '\n'. For example, a carried-over entry
							// of 2 bytes plus buffer bytes 0..1, with '\n' at i = 1, gives 2 + 1 -
							// 0 + 1 = 4 bytes.
							byte[] tmp = new byte[entry.length + i - lastIndex + 1];
							System.arraycopy(entry, 0, tmp, 0, entry.length);
							System.arraycopy(buffer, lastIndex, tmp, entry.length, i - lastIndex + 1);
							// The parser must return a non-null record, and its onlineCreationDate
							// is overwritten.
							WLRecord record = parser.parseWhiteListRecord(tmp);
							record.onlineCreationDate = onlineCreationDate;
							wl.add(record);
							entry = new byte[0];
							lastIndex = i + 1;
						}
					}
					// conserva la riga incompleta per il blocco successivo
					if (lastIndex < bufferCount)
					{
						if (entry.length == 0)
						{
							entry = new byte[bufferCount - lastIndex];
							System.arraycopy(buffer, lastIndex, entry, 0, bufferCount - lastIndex);
						}
						else
						{
							byte[] tmp = new byte[entry.length + bufferCount - lastIndex];
							System.arraycopy(entry, 0, tmp, 0, entry.length);
							System.arraycopy(buffer, lastIndex, tmp, entry.length, bufferCount - lastIndex);
							entry = tmp;
						}
					}
				}
			}
			else if (zipEntry == null)
			{
				Utility.warn(WhiteList.class, "Import WL from ZIP: no file found");
			}
			else
			{
				Utility.warn(WhiteList.class, "Import WL from ZIP: wrong file name (%s)", zipEntry.getName());
			}
		}
		// Bytes after the last '\n' are never parsed, so every record must end with '\n'.
		return wl.toArray(new WLRecord[0]);
	}

	/**
	 * Aggiunge alla white-list con modalità asincona le voci dell'array passato
	 *
	 * @param whiteList vettore di tutte le voci da aggiungere
	 */
	public void addAllWhiteListAsync(WLRecord[] whiteList)
	{
		// This runs on the pool thread and stops at dismiss(). The logged count is the array
		// length even when it stopped early.
		mThreadPool.execute(() ->
		{
			long start = SystemClock.currentThreadTimeMillis();
			for (WLRecord record : whiteList)
			{
				if (mDismiss)
				{
					break;
				}
				addWhiteList(record);
			}
			Utility.debug(WhiteList.class, "async added %s records in %s ms", whiteList.length, SystemClock.currentThreadTimeMillis() - start);
		});
	}

	private void loadCacheFromDB(SQLiteDatabase db)
	{
		Utility.debug(WhiteList.class, "loadWhiteListFromDB");
		// The cache is emptied before reading, so only DB content remains. Columns are read by
		// position in WhiteListContract.ALL_COLUMNS, with index 0 unused, so changing that order
		// breaks the mapping. onlineCreationDate is not restored.
		mBuilder.mWhiteListCache.clearManualPassages();
		mBuilder.mWhiteListCache.clearWhiteList();
		try (Cursor cursor = db.query(false, "tWhiteList", WhiteListContract.ALL_COLUMNS,
			null, null, null, null, null, null))
		{
			while (cursor.moveToNext())
			{
				WLRecord whiteList = new WLRecord();
				whiteList.code = cursor.getString(WhiteListContract.COLUMN_INDEX_CODE);
				whiteList.status = cursor.getInt(WhiteListContract.COLUMN_INDEX_STATUS);
				whiteList.lastPassage = CursorHelper.tryGetString(cursor, WhiteListContract.COLUMN_INDEX_LASTPASSAGE);
				whiteList.direction = cursor.getInt(WhiteListContract.COLUMN_INDEX_DIRECTION);
				whiteList.validityDate = cursor.getString(WhiteListContract.COLUMN_INDEX_VALIDITYDATE);
				whiteList.policy = cursor.getInt(WhiteListContract.COLUMN_INDEX_POLICY);
				whiteList.owner = CursorHelper.tryGetString(cursor, WhiteListContract.COLUMN_INDEX_OWNER);
				whiteList.notes = CursorHelper.tryGetString(cursor, WhiteListContract.COLUMN_INDEX_NOTES);
				whiteList.birthDate = CursorHelper.tryGetString(cursor, WhiteListContract.COLUMN_INDEX_BIRTHDATE);
				whiteList.fare = CursorHelper.tryGetString(cursor, WhiteListContract.COLUMN_INDEX_FARE);
				mBuilder.mWhiteListCache.putWhiteList(whiteList);
			}
		}
		// Only passages with nOnlineStatus 85 ('U', as set by performManualPassageAndWait) come
		// back as manual passages.
		try (Cursor c = db.query(false, "tPassages", PassagesContract.ALL_COLUMNS,
			"nOnlineStatus=85", null, null, null, null, null))
		{
			while (c.moveToNext())
			{
				String code = c.getString(PassagesContract.COLUMN_INDEX_CODE);
				WLRecord record = new WLRecord();
				record.code = code;
				record.source = c.getInt(PassagesContract.COLUMN_INDEX_SOURCE);
				record.lastPassage = CursorHelper.tryGetString(c, PassagesContract.COLUMN_INDEX_PASSAGEDATE);
				record.validator = CursorHelper.tryGetString(c, PassagesContract.COLUMN_INDEX_VALIDATOR);
				record.direction = c.getInt(PassagesContract.COLUMN_INDEX_PASSAGEDIRECTION);
				record.onlineStatus = c.getInt(PassagesContract.COLUMN_INDEX_ONLINESTATUS);
				record.status = 'M';
				mBuilder.mWhiteListCache.addManualPassage(record);
			}
		}
		Utility.debug(WhiteList.class, ">>>>>> import from DB: tickets %s, enabled %s, pass %s, man %s, offline %s, last %s (pool capacity %s, reusable %s)",
			mBuilder.mWhiteListCache.getTotalTicketCount(),
			mBuilder.mWhiteListCache.getEnabledTicketCount(),
			mBuilder.mWhiteListCache.getPassedTicketCount(),
			mBuilder.mWhiteListCache.getManualPassedTicketCount(),
			mBuilder.mWhiteListCache.getTicketToUploadCount(),
			0,
			mWLActionPool.getCapacity(),
			mWLActionPool.getReusablePoolSize());
	}

	/**
	 * Restituisce il numero complessivo dei ticket nella cache
	 */
	public int getTotalTicketCount()
	{
		return mBuilder.mWhiteListCache.getTotalTicketCount();
	}

	/**
	 * Restituisce il numero dei ticket attivi nella cache
	 */
	public int getEnabledTicketCount()
	{
		return mBuilder.mWhiteListCache.getEnabledTicketCount();
	}

	/**
	 * Restituisce il numero dei ticket" gia passati" nella cache
	 */
	public int getPassedTicketCount()
	{
		return mBuilder.mWhiteListCache.getPassedTicketCount();
	}

	/**
	 * Restituisce il numero dei ticket " passaggi manuali " nella cache
	 */
	public int getManualPassedTicketCount()
	{
		return mBuilder.mWhiteListCache.getManualPassedTicketCount();
	}

	/**
	 * Restituisce il numero dei record della tabella passages da caricare
	 */
	public int getTicketToUploadCount()
	{
		return mBuilder.mWhiteListCache.getTicketToUploadCount();
	}

	public boolean isWritingOnDatabase()
	{
		return mIsWriting;
	}

	/**
	 *  Importa la whitelist da zip usando un Thread.
	 *
	 * @param context       Application Context.
	 * @param uri           File URI da cui importare la whitelist.
	 * @param parser        Parser per tradurre ogni riga dello zip in una entry della white-list.
	 * @param fileName      Nome dell'entry dello zip.
	 * @param callback      Call-back con il numero di entry importate, -1 in caso di errore.
	 */
	public void importWhiteListFromZipAsync(Context context, Uri uri, WLRecordParser parser, String fileName, Callback<Integer> callback)
	{
		mThreadPool.execute(() ->
		{
			try (InputStream in = context.getContentResolver().openInputStream(uri))
			{
				WLRecord[] whiteList = importFromZip(in, parser, fileName);
				for (WLRecord i : whiteList)
				{
					if (mDismiss)
					{
						break;
					}
					addWhiteList(i);
				}
				// This reports the number parsed, even when dismiss() stopped queuing early. The
				// callback runs on the pool thread.
				if (callback != null) callback.onDone(whiteList.length);
			}
			catch (IOException e)
			{
				Utility.error(WhiteList.class, e, "Error importing whitelist from %s", uri);
				if (callback != null) callback.onDone(-1);
			}
		});
	}

	/**
	 * Salva la whitelist in uno zip usando un thread.
	 *
	 * @param context       Application Context.
	 * @param uri           File URI.
	 * @param formatter     Formatter per tranforma ogni entry della white-list in un blocco di byte per l'entry dello zip.
	 * @param fileName      Nome dell'entry dello zip
	 * @param callback callback con il numero delle entry nello zip, -1 in caso di errore
	 */
	public void exportWhiteListToZipAsync(Context context, Uri uri, WLRecordFormatter formatter, String fileName, Callback<Integer> callback)
	{
		mThreadPool.execute(() ->
		{
			try (OutputStream out = context.getContentResolver().openOutputStream(uri))
			{
				// A null stream from the resolver becomes an IOException, so the callback gets -1.
				if (out == null)
				{
					throw new IOException("Cannot create stream for " + uri);
				}
				int nbr = exportToZip(getWhiteListCache().tickets(), out, formatter, fileName);
				if (callback != null) callback.onDone(nbr);
			}
			catch (IOException e)
			{
				Utility.error(WhiteList.class, e, "Error saving whitelist to %s", uri);
				if (callback != null) callback.onDone(-1);
			}
		});
	}

	/**
	 * Salva la richiesta in cache e, in modo asincrono, sul DB.
	 *
	 * @param request   Request da salvare sul DB.
	 */
	public void saveVMTargetRequest(VMTargetRequest request)
	{
		// memorizza subito la richiesta in cache senza aspettare che
		// l'operazione su db sia terminata
		mBuilder.mVMTargetRequestCache.put(request);
		WLAction action = mWLActionPool.get();
		action.reset();
		action.action = ACTION_SAVE_VM_REQUEST;
		action.targetId = request.getTargetId();
		action.requestAction = request.getAction();
		action.code = request.getCode();
		action.direction = request.getPassageDirection();
		action.manualUnlocks = request.getManualUnlocks();
		action.toDoUnlocks = request.getToDoUnlocks();
		action.donePassages = request.getDonePassages();
		action.status = request.getRequestStatus();
		action.lastModified = request.getLastModified();
		action.requestId = request.getRequestId();
		// Readers are stored as one comma-joined string and split back with Utility.extractInts on
		// load.
		action.readers = StringUtils.join(",", request.getReaders());
		VMTargetRequest.Info info = request.getInfo();
		if (info != null)
		{
			action.info = info.data;
			action.infoAuth = info.authorized;
			action.infoAuthDesc = info.authDescr;
		}
		mCacheSubject.onNext(action);
	}

	/**
	 * Dato un targetId restituisce l'active VMTargetRequest o null se non ce
	 * ne sono.
	 *
	 * @param targetId	id del target
	 * @return	VMTargetRequest
	 */
	public VMTargetRequest getActiveVMTargetRequest(int targetId)
	{
		return mBuilder.mVMTargetRequestCache.getActiveRequest(targetId);
	}

	/**
	 * Crea una nuova richiesta per il target con l'azione passata. Restituisce null
	 * quando il target non esiste oppure esiste già una request attiva.
	 *
	 * @param targetId	id del target
	 * @param action	azione da fare
	 * @return	una VMTargetRequest o null se non si la può creare
	 */
	public VMTargetRequest createNewVMTargetRequest(int targetId, int action)
	{
		// il target deve essere ammesso (salvo target sconosciuti consentiti o nessun elenco di ammessi)
		// e non deve avere altre request attive
		if (mBuilder.mAllowUnknownTarget || !mBuilder.mVMTargetPool.hasAllowedTargets() || mBuilder.mVMTargetPool.isTargetAllowed(targetId))
		{
			if (!mBuilder.mVMTargetRequestCache.hasActiveRequest(targetId))
			{
				// Ids come from mUniqueRequestId, which init seeds with the highest stored id, so
				// new ids continue after it.
				return new _VMTargetRequest(mUniqueRequestId.incrementAndGet(), targetId, action);
			}
			else
			{
				Utility.warn(WhiteList.class, "createNewVMTargetRequest: there is already an active request for %s", targetId);
			}
		}
		else
		{
			Utility.warn(WhiteList.class, "createNewVMTargetRequest: target %s not found", targetId);
		}
		return null;
	}

	/**
	 * Crea una nuova richiesta copiandola da un'altra pre-esistente
	 * (controllando che non ci sono duplicati)
	 *
	 * @param request	VMTargetRequest
	 * @return	VMTargetRequest
	 */
	public VMTargetRequest createNewVMTargetRequest(VMTargetRequest request)
	{
		VMTargetRequest result = createNewVMTargetRequest(request.getTargetId(), request.getAction());
		if (result != null)
		{
			result.setCode(request.getCode());
			result.setType(request.getType());
			result.setSource(request.getSource());
			result.setMaker(request.getMaker());
			result.setPassageDirection(request.getPassageDirection());
			result.setManualUnlocks(request.getManualUnlocks());
		}
		return result;
	}

	/**
	 * Crea una nuova request senza target (target 0) per un'azione speciale.
	 *
	 * @param action	azione
	 * @return VMTargetRequest o null se l'azione non è speciale
	 */
	public VMTargetRequest createNewVMTargetRequestWithoutTarget(int action)
	{
		// Only actions with bit 0x1000 set are accepted. 4100 is 0x1004 and passes; 64 is 0x40 and
		// does not, so requestVMTargetList builds its request directly.
		if ((action & VMTargetRequest.ACTION_VM_SPECIAL) == VMTargetRequest.ACTION_VM_SPECIAL)
		{
			return new _VMTargetRequest(mUniqueRequestId.incrementAndGet(), 0, action);
		}
		else
		{
			Utility.warn(WhiteList.class, "createNewVMTargetRequestWithoutTarget: %s is not a special action", action);
		}
		return null;
	}

	/**
	 * Crea una nuova request per ottenere l'elenco dei target. Essendo
	 * un'operazione speciale non prevede il controllo precedente sull'esistenza
	 * di una precedente request
	 *
	 * @return	VMTargetRequest
	 */
	public VMTargetRequest requestVMTargetList()
	{
		return new _VMTargetRequest(mUniqueRequestId.incrementAndGet(), 0, VMTargetRequest.ACTION_VM_READER_LIST);
	}

	/**
	 * Crea una nuova request per ottenere l'elenco dei lettori. Essendo
	 * un'operazione speciale non prevede il controllo precedente sull'esistenza
	 * di una precedente request
	 */
	public VMTargetRequest requestVMReaderList()
	{
		return new _VMTargetRequest(mUniqueRequestId.incrementAndGet(), 0, VMTargetRequest.ACTION_VM_FULL_READER_LIST);
	}

	/**
	 * Aggiorna lo status del target specificato (sia nel targetPool che nel
	 * readerPool).
	 */
	public void updateVMTargetStatus(int targetId, int updateBits, int targetStatus)
	{

		// Target ids of 0 or below are ignored. Target and reader both get the readerStatus
		// derived from targetStatus.
		if (targetId > 0)
		{
			int readerStatus = VMTarget.calcReaderStatus(targetStatus);
			// prima di tutto aggiorna il pool dei target
			VMTarget target = mBuilder.mVMTargetPool.getDeadOrAlive(targetId);
			if (target != null)
			{
				target.setTargetStatus(targetStatus);
				target.setReaderStatus(readerStatus);
			}

			// devo aggiornare anche il VMReader con il target corrispondente
			VMReader reader = mBuilder.mVMReaderPool.get(targetId);
			if (reader != null)
			{
				reader.setReaderStatus(readerStatus);
			}

			WLAction whiteList = mWLActionPool.get();
			whiteList.reset();
			whiteList.action = ACTION_UPDATE_VM_TARGET_STATUS;
			mCacheSubject.onNext(whiteList);
		}

	}

	/**
	 * Purge delle VMTargetRequest: mantiene le ultime keepRecords, o le elimina tutte se keepRecords non è positivo.
	 */
	public void clearVMRequests(int keepRecords)
	{
		// Same keep rule as the SQL purge: a positive count keeps the newest, anything else
		// removes all.
		if (keepRecords > 0)
		{
			mBuilder.mVMTargetRequestCache.retainLast(keepRecords);
		}
		else
		{
			mBuilder.mVMTargetRequestCache.removeAll();
		}
		WLAction action = mWLActionPool.get();
		action.reset();
		action.action = ACTION_CLEAR_VM_REQUEST;
		action.keepRecords = keepRecords;
		mCacheSubject.onNext(action);
	}

	/**
	 * Riempie le info della richiesta decodificando i tag contenuti nei dati.
	 *
	 * @param result	info da riempire
	 * @param data		dati
	 * @param offset	offset
	 * @param charset	charset per le stringhe
	 */
	public void fillVMTargetRequestInfo(VMTargetRequest.Info result, byte[] data, int offset, Charset charset)
	{
		try
		{
			// Nothing in result changes when offset is at or past the end of data.
			if (data.length <= offset)
			{
				Utility.warn(WhiteList.class, "Cannot fill request info: data len %s offset %s", data.length, offset);
				return;
			}
			int step = STEP_CMD;
			byte tag = (byte) 0x00;
			byte len = 0;
			byte[] dataBuf = null;
			int dataBufOffset = 0;

			// This is a byte state machine. It skips bytes until CMD_WL_SEND, then reads a tag,
			// one length byte and that many data bytes, and goes back to expecting a tag. A
			// CMD_WL_SEND byte where a tag is expected is skipped, so that value can never work as
			// a tag.
			for (int pos = offset; pos < data.length; ++pos)
			{
				switch (step)
				{
					case STEP_CMD:
						if (data[pos] == CMD_WL_SEND)
						{
							step = STEP_CMD_OR_TAG;
						}
						break;
					case STEP_CMD_OR_TAG:
						if (data[pos] == CMD_WL_SEND)
						{
							step = STEP_CMD_OR_TAG;
						}
						else
						{
							tag = data[pos];
							step = STEP_LEN;
						}
						break;
					case STEP_LEN:
						// The length is a signed byte, so only 1 to 127 opens a data field. A
						// length byte of 0x80 or more reads as negative (0x90 is -112) and, like
						// 0, sends the next byte back to tag parsing with no data.
						len = data[pos];
						if (len > 0)
						{
							dataBufOffset = 0;
							dataBuf = new byte[len];
							step = STEP_DATA;
						}
						else
						{
							step = STEP_CMD_OR_TAG;
						}
						break;
					case STEP_DATA:
						dataBuf[dataBufOffset] = data[pos];
						// A field is decoded only once all len bytes have arrived. A field cut off
						// by the end of data is never assigned to result.
						if (++dataBufOffset >= len)
						{
							switch (tag)
							{
								case TAG_STAT:
									result.statusTicket = new String(dataBuf, charset);
									break;
								case TAG_NAME:
									result.owner = new String(dataBuf, charset);
									break;
								case TAG_DNAS:
									result.birthDate = ConvertUtils.toDate3Str(dataBuf, 0);
									// A birth date of 19010101 is stored as an empty string, so it
									// counts as not set.
									if ("19010101".equals(result.birthDate))
									{
										result.birthDate = "";
									}
									break;
								case TAG_TALT:
									result.codeAlt = new String(dataBuf, charset);
									break;
								case TAG_NOTE:
									result.notes = new String(dataBuf, charset);
									break;
								case TAG_TIDE:
									result.priceCategoryDescr = new String(dataBuf, charset);
									break;
								case TAG_LNAS:
									result.birthPlace = new String(dataBuf, charset);
									break;
								case TAG_TITI:
									result.priceCategory = new String(dataBuf, charset);
									break;
								case TAG_DVAL:
									result.validityDate = ConvertUtils.toDate3Str(dataBuf, 0);
									break;
								case TAG_DBDE:
									result.dataBase = new String(dataBuf, charset);
									break;
								case TAG_EVTI:
									result.performance = new String(dataBuf, charset);
									break;
								case TAG_MTCO:
									result.mediaTypeCode = new String(dataBuf, charset);
									break;
								case TAG_MTDE:
									result.mediaTypeDescr = new String(dataBuf, charset);
									break;
								case TAG_CART:
									result.emiCard = new String(dataBuf, charset);
									break;
								case TAG_DVA1:
									result.validityDateStart = ConvertUtils.toDateTime5Str(dataBuf, 0);
									break;
								case TAG_DVA2:
									result.validityDateEnd = ConvertUtils.toDateTime5Str(dataBuf, 0);
									break;
								case TAG_ORPO:
									result.ordinePosto = new String(dataBuf, charset);
									break;
								case TAG_PRST:
									result.emiProg = new String(dataBuf, charset);
									break;
								case TAG_ISTI:
									result.issuingDate = ConvertUtils.toDateTime5Str(dataBuf, 0);
									break;
								case TAG_SIFI:
									result.sigilloFiscale = new String(dataBuf, charset);
									break;
								case TAG_TCOD:
									result.code = new String(dataBuf, charset);
									break;
								case TAG_STAD:
									result.statusTicketDescr = new String(dataBuf, charset);
									break;
								case TAG_SENO:
									result.seasonTicketCode = new String(dataBuf, charset);
									break;
								case TAG_TISC:
									result.ticketingSectionCode = new String(dataBuf, charset);
									break;
								case TAG_TISD:
									result.ticketingSectionDescr = new String(dataBuf, charset);
									break;
								case TAG_TISY:
									result.ticketingSystemCode = new String(dataBuf, charset);
									break;
								case TAG_SELD:
									result.sectorList = new String(dataBuf, charset);
									break;
								case TAG_GASD:
									result.passageSectorDescr = new String(dataBuf, charset);
									break;
								case TAG_PAST:
									result.passageDate = ConvertUtils.toDateTime6Str(dataBuf, 0);
									break;
								case TAG_PASV:
									result.passageGateId = ConvertUtils.fromLitteEndian2(dataBuf);
									break;
								case TAG_PASD:
									// Any first byte other than 0x00 maps to 'I'.
									result.passageDirection = (dataBuf[0] == 0x00) ? 'O' : 'I';
									break;
								case TAG_PASS:
									result.passageSector = new String(dataBuf, charset);
									break;
								case TAG_GADE:
									result.passageGateDescr = new String(dataBuf, charset);
									break;
								default:
									break;
							}

							step = STEP_CMD_OR_TAG;
						}
						break;
				}
			}
			// result.data gets every byte from offset onward, unknown tags included. It is not set
			// when an exception stops parsing, but fields decoded before the exception stay in
			// result.
			result.data = Arrays.copyOfRange(data, offset, data.length);
		}
		catch (Exception e)
		{
			// Errors, including a null data array, are logged and swallowed; the caller keeps
			// whatever was filled so far.
			Utility.warn(WhiteList.class, "fillVMTargetRequestInfo error", e);
		}
	}

	/**
	 * This reads one ZIP entry with the same tag/length/data layout as fillVMTargetRequestInfo,
	 * opened by CMD_GALI_SET. classToLoad needs a public constructor taking an Integer, because
	 * getConstructor only finds public ones.
	 */
	private <T extends VMReader> T[] importGenericReaderFromZip(Class<T> classToLoad, InputStream in, Charset charset, String importFile) throws IOException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException
	{

		Constructor<T> ctor = classToLoad.getConstructor(Integer.class);
		List<T> readers = new ArrayList<>();
		ZipInputStream zipIn = null;
		try
		{
			zipIn = new ZipInputStream(new BufferedInputStream(in));
			ZipEntry zipEntry = zipIn.getNextEntry();
			// Only the first entry of the archive is read. A null importFile accepts it under any
			// name.
			if (zipEntry != null && (importFile == null || importFile.equals(zipEntry.getName())))
			{
				byte[] buffer = new byte[2048];
				int lenBuffer;

				int step = STEP_CMD;
				byte tag = 0;
				byte len = 0;
				byte[] data = null;
				int dataOffset = 0;
				T entry = null;

				while ((lenBuffer = zipIn.read(buffer, 0, buffer.length)) > 0)
				{

					for (int pos = 0; pos < lenBuffer; ++pos)
					{

						switch (step)
						{
							case STEP_CMD:
								if (buffer[pos] == CMD_GALI_SET)
								{
									step = STEP_CMD_OR_TAG;
								}
								break;
							case STEP_CMD_OR_TAG:
								if (buffer[pos] == CMD_GALI_SET)
								{
									step = STEP_CMD_OR_TAG;
								}
								else
								{
									tag = buffer[pos];
									step = STEP_LEN;
								}
								break;
							case STEP_LEN:
								// The length is a signed byte: at most 127 data bytes. A value of
								// 0, or 0x80 and above, carries no data.
								len = buffer[pos];
								if (len > 0)
								{
									data = new byte[len];
									dataOffset = 0;
									step = STEP_DATA;
								}
								else
								{
									step = STEP_CMD_OR_TAG;
								}
								break;
							case STEP_DATA:
								data[dataOffset] = buffer[pos];
								if (++dataOffset >= len)
								{
									// il tag GAID crea un nuovo elemento,
									// i tag successivi lo completano
									if (tag == TAG_GAID)
									{
										entry = ctor.newInstance(ConvertUtils.fromLitteEndian2(data));
										readers.add(entry);
									}
									else
									{
										// Tags that arrive before the first GAID have no entry to
										// complete and are dropped.
										if (entry != null)
										{
											switch (tag)
											{
												case TAG_GAST:
													entry.setSectorOutDescr(new String(data, charset));
													break;
												case TAG_GATY:
													entry.setReaderType(data[0]);
													break;
												case TAG_GADI:
													entry.setDisabledState(data[0]);
													break;
												case TAG_GADE:
													entry.setDescr(new String(data, charset));
													break;
												case TAG_GASE:
													entry.setSectorIn(new String(data, charset));
													break;
												case TAG_GASD:
													entry.setSectorInDescr(new String(data, charset));
													break;
												case TAG_GAON:
													entry.setReaderStatus(data[0]);
													break;
												case TAG_GASO:
													entry.setSectorOut(new String(data, charset));
													break;
												default:
													// non previsto
													break;
											}
										}
									}
									step = STEP_CMD_OR_TAG;
								}
								break;
						}
					}
				}
			}
			else
			{
				if (zipEntry == null)
				{
					Utility.warn(WhiteList.class, "Import targets from ZIP: no file found");
				}
				else
				{
					Utility.warn(WhiteList.class, "Import targets from ZIP: wrong file name (%s)", zipEntry.getName());
				}
			}
			// Array.newInstance gives a T[] of the runtime class, which generic array creation
			// cannot.
			return readers.toArray((T[]) Array.newInstance(classToLoad, readers.size()));
		}
		finally
		{
			// Closing the ZipInputStream also closes the caller's stream.
			if (zipIn != null)
			{
				zipIn.close();
			}
		}
	}

	/**
	 * Importa i VMTarget da un file zip binario.
	 */
	public VMTarget[] importTargetsFromZip(InputStream in, Charset charset, String importFile) throws IOException
	{
		try
		{
			return importGenericReaderFromZip(_VMTarget.class, in, charset, importFile);
		}
		catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException e)
		{
			Utility.error(WhiteList.class, "Error importTargetsFromZip", e);
			return new _VMTarget[0];
		}
	}

	/**
	 * Aggiunge il target al pool e ritorna immediatamente.
	 *
	 * @param target	target
	 */
	public void addVMTarget(VMTarget target)
	{
		mBuilder.mVMTargetPool.put(target);
		WLAction action = mWLActionPool.get();
		action.reset();
		action.action = ACTION_UPDATE_VM_TARGET;
		mCacheSubject.onNext(action);

	}

	/**
	 * Aggiunge in forma asincrona un certo numero di target alla VMTargetPool.
	 *
	 * @param targets VMTarget vettore da importare
	 */
	public void addAllVMTargetAsync(VMTarget[] targets)
	{
		mThreadPool.execute(() ->
		{
			long start = SystemClock.currentThreadTimeMillis();
			for (VMTarget target : targets)
			{
				if (mDismiss)
				{
					break;
				}
				addVMTarget(target);
			}
			Utility.debug(WhiteList.class, "async added %s targets in %s ms", targets.length, SystemClock.currentThreadTimeMillis() - start);
		});
	}

	/**
	 * Cancella tutti i target.
	 */
	public void clearVMTargets()
	{
		mBuilder.mVMTargetPool.clear();
		WLAction action = mWLActionPool.get();
		action.reset();
		action.action = ACTION_CLEAR_VM_TARGET;
		mCacheSubject.onNext(action);
	}

	/**
	 * Importa i VMReader da un file zip binario.
	 */
	public VMReader[] importReadersFromZip(InputStream in, Charset charset, String importFile) throws IOException
	{
		try
		{
			return importGenericReaderFromZip(_VMReader.class, in, charset, importFile);
		}
		catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException e)
		{
			Utility.error(WhiteList.class, "Error importReadersFromZip", e);
			return new _VMReader[0];
		}
	}

	/**
	 * Aggiunge il reader al pool e ritorna immediatamente.
	 *
	 * @param reader	reader
	 */
	public void addVMReader(VMReader reader)
	{
		mBuilder.mVMReaderPool.put(reader);
		WLAction action = mWLActionPool.get();
		action.reset();
		action.action = ACTION_UPDATE_VM_READER;
		mCacheSubject.onNext(action);
	}

	/**
	 * Cancella tutti i Reader.
	 */
	public void clearVMReaders()
	{
		mBuilder.mVMReaderPool.clear();
		WLAction action = mWLActionPool.get();
		action.reset();
		action.action = ACTION_CLEAR_VM_READER;
		mCacheSubject.onNext(action);

	}

	public VMTargetRequestCache getVMTargetRequestCache()
	{
		return mBuilder.mVMTargetRequestCache;
	}

	private void loadVMTargetRequestsFromDB()
	{
		try (SQLiteDatabase db = mDataBaseHelper.getReadableDatabase())
		{
			int maxVMTargetRequestId = 0;
			try (Cursor requests = db.query(false, "tVirtualReaderTargetRequests", VMTargetRequestsContract.ALL_COLUMNS,
				null, null, null, null, null, null))
			{
				while (requests.moveToNext())
				{
					// Columns are read by position in VMTargetRequestsContract.ALL_COLUMNS:
					// request id at 10, target id at 1, action at 2.
					VMTargetRequest request = new _VMTargetRequest(requests.getInt(VMTargetRequestsContract.COLUMN_INDEX_REQUESTID),
						requests.getInt(VMTargetRequestsContract.COLUMN_INDEX_TARGET_ID),
						requests.getInt(VMTargetRequestsContract.COLUMN_INDEX_ACTION));
					request.setCode(requests.getString(VMTargetRequestsContract.COLUMN_INDEX_CODE));
					request.setPassageDirection(requests.getInt(VMTargetRequestsContract.COLUMN_INDEX_PASSAGEDIRECTION));
					request.setManualUnlocks(requests.getInt(VMTargetRequestsContract.COLUMN_INDEX_MANUALUNLOCKS));
					request.setToDoUnlocks(requests.getInt(VMTargetRequestsContract.COLUMN_INDEX_TODOUNLOCKS));
					request.setDonePassages(requests.getInt(VMTargetRequestsContract.COLUMN_INDEX_DONEPASSAGES));
					request.setRequestStatus(requests.getInt(VMTargetRequestsContract.COLUMN_INDEX_REQUESTSTATUS));
					request.setLastModified(requests.getString(VMTargetRequestsContract.COLUMN_INDEX_LASTMODIFIED));
					// One Info takes both the auth columns (12, 13) and the blob at 11, parsed by
					// fillVMTargetRequestInfo. It is attached if either source is non-null.
					VMTargetRequest.Info info = new VMTargetRequest.Info();
					if (!requests.isNull(VMTargetRequestsContract.COLUMN_INDEX_AUTHDESCR))
					{
						info.authorized = requests.getInt(VMTargetRequestsContract.COLUMN_INDEX_AUTH);
						info.authDescr = requests.getString(VMTargetRequestsContract.COLUMN_INDEX_AUTHDESCR);
						request.setInfo(info);
					}
					if (!requests.isNull(VMTargetRequestsContract.COLUMN_INDEX_INFO))
					{
						fillVMTargetRequestInfo(info, requests.getBlob(VMTargetRequestsContract.COLUMN_INDEX_INFO), 0, Charset.defaultCharset());
						request.setInfo(info);
					}
					if (!requests.isNull(VMTargetRequestsContract.COLUMN_INDEX_READERS))
					{
						request.setReaders(Utility.extractInts(requests.getString(VMTargetRequestsContract.COLUMN_INDEX_READERS)));
					}
					if (request.getRequestId() > maxVMTargetRequestId)
					{
						maxVMTargetRequestId = request.getRequestId();
					}
					mBuilder.mVMTargetRequestCache.put(request);
				}
				// With stored ids 3, 7 and 5, the counter is set to 7 and the next request gets 8.
				mUniqueRequestId.set(maxVMTargetRequestId);
				Utility.debug(WhiteList.class, ">>>>>> import from DB: %s VirtualReader requests)", mBuilder.mVMTargetRequestCache.size());
			}
		}
	}

	/**
	 * Chiude la coda di thread e rilascia le risorse
	 */
	public void dismiss()
	{
		// This is set first so import loops, a pending init and both stages stop early. shutdown
		// still lets queued tasks run, and the pool thread gets up to 2000 ms to end them. The
		// subjects are completed next, and the helper is closed only after the running batch ends
		// or 2000 ms pass.
		mDismiss = true;
		if (mThreadPool != null)
		{
			mThreadPool.shutdown();
			// A running init or import ends before the DB is closed and the caches are dropped.
			try
			{
				mThreadPool.awaitTermination(2000, TimeUnit.MILLISECONDS);
			}
			catch (InterruptedException e)
			{
				Utility.error(WhiteList.class, "error wait on dismiss", e);
			}
			mThreadPool = null;
		}
		if (mDBSubject != null)
		{
			mDBSubject.onCompleted();
			mDBSubject = null;
		}
		if (mCacheSubject != null)
		{
			mCacheSubject.onCompleted();
			mCacheSubject = null;
		}
		if (mIsWriting)
		{
			Utility.debug(WhiteList.class, "wait end transaction");
			synchronized (mWritingWaitHandleOnDismiss)
			{
				try
				{
					mWritingWaitHandleOnDismiss.wait(2000);
				}
				catch (InterruptedException e)
				{
					Utility.error(WhiteList.class, "error wait on dismiss", e);
				}
			}
		}
		if (mDataBaseHelper != null)
		{
			mDataBaseHelper.close();
			mDataBaseHelper = null;
		}
		if (mBuilder.mWhiteListCache != null)
		{
			mBuilder.mWhiteListCache = null;
		}
		if (mBuilder.mVMTargetRequestCache != null)
		{
			mBuilder.mVMTargetRequestCache = null;
		}
		if (mBuilder.mVMTargetPool != null)
		{
			mBuilder.mVMTargetPool = null;
		}
		mBuilder.mCallback = null;

		mWhiteListValues = null;
		mWhiteListPassageValues = null;
		mPassageValues = null;
		mHistoryValues = null;
		mVMTargetRequestValues = null;
	}

	// uno status è valido se non è uno dei seguenti:
	// BLACK_LIST
	// VOIDED
	private boolean isValidStatus(int status)
	{
		// Statuses use the same numbers as CAN_PASS_VOIDED and CAN_PASS_BLACKLIST.
		return !(status == CAN_PASS_VOIDED || status == CAN_PASS_BLACKLIST);

	}

	/**
	 * Write callbacks come from the DB stage's computation thread; onWhiteListCreated comes from
	 * the pool thread. onDataWritten gets a 1-based index and the batch size.
	 */
	public interface WhiteListCallback
	{
		int ACTION_LOAD_CACHE = 3;
		int ACTION_WRITE_START = 1;
		int ACTION_WRITE_END = 2;

		void onWhiteListCreated(WhiteList whiteList);

		void onWhiteListWritingData(WhiteList whiteList, int action, boolean bulk);

		default void onDataWritten(WhiteList whiteList, int index, int size)
		{
		}
	}

	public interface WLRecordFormatter
	{
		/**
		 * Esporta un singolo elemento whiteList in array di byte.
		 *
		 * @param whiteListItem    Elemento da esportare.
		 * @return data bytes.
		 */
		byte[] formatWhiteListRecord(WLRecord whiteListItem);
	}

	/**
	 * data is one line including its trailing '\n'.
	 */
	public interface WLRecordParser
	{
		/**
		 * Importa un singolo elemento whiteList.
		 *
		 * @param data    Data bytes per ogni elemento da importare.
		 * @return whiteList parsata da data bytes.
		 */
		WLRecord parseWhiteListRecord(byte[] data);
	}

	private static class _VMReader extends VMReader
	{
		public _VMReader(Integer readerId)
		{
			super(readerId);
		}
	}

	private static class _VMTarget extends VMTarget
	{
		public _VMTarget(Integer targetId)
		{
			super(targetId);
		}
	}

	private static class _VMTargetRequest extends VMTargetRequest
	{
		_VMTargetRequest(int requestId, int targetId, int action)
		{
			super(requestId, targetId, action);
		}
	}

	/**
	 * This is a pooled request carrier. Its fields survive reuse, so each user calls reset() after
	 * get(). waitHandle is created once per instance and kept across reuse.
	 */
	private static class WLAction extends WLRecord
	{
		int action;
		int asyncOperationResult;
		int keepRecords;

		int requestId;
		int requestAction;
		int targetId;
		int manualUnlocks;
		int toDoUnlocks;
		int donePassages;
		byte[] info;
		int infoAuth;
		String infoAuthDesc;
		String readers;
		String lastModified;

		int passbackAlgorithm;
		final Object waitHandle = new Object();

		void reset()
		{
			code = null;
			status = 0;
			lastPassage = null;
			direction = 0;
			validityDate = null;
			policy = 0;
			owner = null;
			notes = null;
			birthDate = null;
			fare = null;
			source = 0;
			validator = null;
			onlineStatus = 0;
			action = 0;
			onlineCreationDate = null;
			passbackAlgorithm = 0;

			asyncOperationResult = 0;
			keepRecords = 0;

			requestId = 0;
			requestAction = 0;
			targetId = 0;
			manualUnlocks = 0;
			toDoUnlocks = 0;
			donePassages = 0;
			info = null;
			infoAuth = 0;
			infoAuthDesc = null;
			readers = null;
			lastModified = null;
		}
	}

	public static class Builder
	{
		/**
		 * Non legge dal db
		 */
		public static final int LOAD_FROM_DB_NEVER = 0;
		/**
		 * Legge sempre dal DB in modo asincrono
		 */
		public static final int LOAD_FROM_DB_ALWAYS = 1;
		/**
		 * Legge dal DB solo se la cache è vuota
		 */
		public static final int LOAD_FROM_DB_IFEMPTY = 2;
		private WhiteListCallback mCallback;
		private boolean mAllowUnknownTarget;
		private WhiteListCache mWhiteListCache;
		private VMTargetRequestCache mVMTargetRequestCache;
		private VMTargetPool mVMTargetPool;
		private VMReaderPool mVMReaderPool;
		private int mLoadWhiteListFromDB;
		private File mWhiteListBackupFile;
		private WLRecordParser mBackupFileParser;

		/**
		 * If useCache is never called, mLoadWhiteListFromDB stays 0, which is LOAD_FROM_DB_NEVER.
		 */
		public Builder useCache(WhiteListCache whiteList, int loadWhiteListFromDB)
		{
			mWhiteListCache = whiteList;
			mLoadWhiteListFromDB = loadWhiteListFromDB;
			return this;
		}

		public Builder useVMTargetRequestCache(VMTargetRequestCache request)
		{
			mVMTargetRequestCache = request;
			return this;
		}

		/**
		 * allowUnknownTarget lets createNewVMTargetRequest skip the pool check.
		 */
		public Builder useVMTargetPool(VMTargetPool target, boolean allowUnknownTarget)
		{
			mVMTargetPool = target;
			mAllowUnknownTarget = allowUnknownTarget;
			return this;
		}

		public Builder useVMReaderPool(VMReaderPool reader)
		{
			mVMReaderPool = reader;
			return this;
		}

		public Builder importFromFile(File file, WLRecordParser parser)
		{
			mWhiteListBackupFile = file;
			mBackupFileParser = parser;
			return this;
		}

		/**
		 * The new instance keeps this Builder and writes its default caches into it.
		 */
		public WhiteList create(Context context, WhiteListCallback callback)
		{
			mCallback = callback;
			return new WhiteList(context, this);
		}
	}

}
