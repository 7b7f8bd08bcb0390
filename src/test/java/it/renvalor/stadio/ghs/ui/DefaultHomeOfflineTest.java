/*
 * Runs DefaultHomeActivity offline against the white list. Codes are placed either directly in the
 * database table with storeInWhiteList or through the screen's white list, then awaited in the
 * application's WhiteListCache, then read through the camera or onTicketRead, and finally the
 * result and message texts are polled. The static helpers await and storeInWhiteList are also used
 * by DefaultHomeModesTest. One test builds a version 3 database by hand to check that it is
 * upgraded and its white list loaded.
 */
package it.renvalor.stadio.ghs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.scandit.datacapture.barcode.data.Symbology;
import com.scandit.datacapture.core.source.Camera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import it.renvalor.stadio.ghs.GuardianApplication;
import it.renvalor.stadio.ghs.R;
import it.renvalor.stadio.ghs.data.DataBaseHelper;
import it.renvalor.stadio.ghs.data.HistoryContract;
import it.renvalor.stadio.ghs.data.PassagesContract;
import it.renvalor.stadio.ghs.data.Ticket;
import it.renvalor.stadio.ghs.data.WhiteListCache;
import it.renvalor.stadio.ghs.data.WhiteListContract;
import it.renvalor.stadio.guardianlib.AppClock;

@RunWith(RobolectricTestRunner.class)
public class DefaultHomeOfflineTest {

    /**
     * Stays null when a test fails before building the activity; tearDown skips it in that case.
     */
    private ActivityController<DefaultHomeActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * Checks the condition first, so a state that is already done returns without idling. After
     * each false poll it fails with "timed out" once the deadline has passed, and otherwise idles
     * the main looper and sleeps 20 ms so background threads can progress. With millis 5000 that
     * gives at most about 250 polls.
     */
    static void await(BooleanSupplier done, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The codes in the white list's table only, as the app finds them in a fresh process. */
    static void storeInWhiteList(String... codes) {
        // Opening through DataBaseHelper creates or upgrades the app database. Each code is bound
        // as a parameter into an otherwise fixed row, and try-with-resources closes the database
        // after the inserts.
        try (SQLiteDatabase db = new DataBaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()) {
            for (String code : codes) {
                db.execSQL("INSERT INTO tWhiteList (cCode, nStatus, nPassageDirection, cValidityDate, nPolicy, cOwner) VALUES (?, 0, 32, '**/**/**', 48, 'Rossi')",
                        new Object[]{code});
            }
        }
    }

    @Test
    public void whiteListedCodeIsValidThenAlreadyPassed() throws Exception {
        // Committed before setup, so the activity reads the preference when it is created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_scadint_enabled", true).commit();
        controller = Robolectric.buildActivity(DefaultHomeActivity.class,
                new Intent("it.renvalor.stadio.ghs.action.DEFAULT")).setup();
        DefaultHomeActivity home = controller.get();
        GuardianApplication app = (GuardianApplication) RuntimeEnvironment.getApplication();
        // The record reaches the cache asynchronously, so the scan waits until the cache returns
        // it.
        home.mWhiteList.addWhiteList("12345678", 0, null, ' ', "**/**/**", 0, "Owner", null, null, null, null);
        await(() -> app.getWhiteListCache().getWhiteListRecord("12345678") != null, 5000);

        TextView result = home.findViewById(R.id.text_result);
        TextView message = home.findViewById(R.id.text_message);
        // Camera permission is granted before the click, so the camera opens without a request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        home.findViewById(R.id.btn_camera).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Feeds the code to the default camera as a CODE128 read, which travels the camera's path
        // to the screen.
        Camera.getDefaultCamera().scan("12345678", Symbology.CODE128);
        await(() -> app.getString(R.string.validation_manual_valid_entry).contentEquals(message.getText()), 10000);
        assertEquals(app.getString(R.string.home_result_valid), result.getText().toString());

        // The second read of the same code goes straight to onTicketRead, and the ticket is now
        // refused as already passed.
        home.onTicketRead(Ticket.create("12345678", null, Ticket.Source.BARCODE, Ticket.Maker.CAMERA));
        await(() -> app.getString(R.string.validation_already_passed_entry).contentEquals(message.getText()), 10000);
        assertEquals(app.getString(R.string.home_result_not_valid), result.getText().toString());
    }

    @Test
    public void unknownCodeOfflineIsNotValid() throws Exception {
        controller = Robolectric.buildActivity(DefaultHomeActivity.class,
                new Intent("it.renvalor.stadio.ghs.action.DEFAULT")).setup();
        DefaultHomeActivity home = controller.get();
        GuardianApplication app = (GuardianApplication) RuntimeEnvironment.getApplication();
        TextView message = home.findViewById(R.id.text_message);
        // A code that is neither in the database nor in the cache, read with no server reachable,
        // is reported as not existing.
        home.onTicketRead(Ticket.create("99999999", null, Ticket.Source.BARCODE, Ticket.Maker.CAMERA));
        await(() -> app.getString(R.string.validation_not_exists).contentEquals(message.getText()), 10000);
        assertEquals(app.getString(R.string.home_result_not_valid),
                ((TextView) home.findViewById(R.id.text_result)).getText().toString());
        // The read counts as a validation but not as a valid one.
        assertEquals(0, app.getStatCounters().getValidationValidCount());
        assertEquals(1, app.getStatCounters().getValidationCount());
    }

    /**
     * A manual passage later on the day of the ticket's last passage (an exit) outlives the
     * ticket's reload, as the central server sends it again: the ticket stays passed, and counted
     * as a manual passage.
     */
    @Test
    public void manualPassageOutlivesAReloadOfItsTicket() throws Exception {
        // Stored before start, so the screen's white list loads it from the database into the
        // cache.
        storeInWhiteList("12345678");
        controller = Robolectric.buildActivity(DefaultHomeActivity.class,
                new Intent("it.renvalor.stadio.ghs.action.DEFAULT")).setup();
        DefaultHomeActivity home = controller.get();
        GuardianApplication app = (GuardianApplication) RuntimeEnvironment.getApplication();
        WhiteListCache cache = app.getWhiteListCache();
        await(() -> cache.getWhiteListRecord("12345678") != null, 5000);
        // Builds today's date from AppClock in yyyyMMdd form followed by 000000, so the passage
        // time is the start of the current day.
        String earlierToday = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(AppClock.newDate()) + "000000";
        // Marks the ticket passed with direction 'O' at that time; the passed count in the cache
        // then becomes 1.
        home.mWhiteList.addWhiteList("12345678", WhiteListContract.STATUS_PASSED, earlierToday, 'O', "**/**/**", 48, "Rossi", null, null, null, null);
        await(() -> cache.getPassedTicketCount() == 1, 5000);

        TextView message = home.findViewById(R.id.text_message);
        // Reading it now is accepted as a manual valid entry, which raises the manual passed count
        // to 1.
        home.onTicketRead(Ticket.create("12345678", null, Ticket.Source.BARCODE, Ticket.Maker.CAMERA));
        await(() -> app.getString(R.string.validation_manual_valid_entry).contentEquals(message.getText()), 10000);
        await(() -> cache.getManualPassedTicketCount() == 1, 5000);

        // The same passed record arrives again, as a reload does; it must not clear the manual
        // passage that followed it.
        home.mWhiteList.addWhiteList("12345678", WhiteListContract.STATUS_PASSED, earlierToday, 'O', "**/**/**", 48, "Rossi", null, null, null, null);
        // the cache stage takes the actions in turn: the next record shows the reload is done
        home.mWhiteList.addWhiteList("87654321", WhiteListContract.STATUS_DEFAULT, null, ' ', "**/**/**", 48, "Bianchi", null, null, null, null);
        // Once the later record is in the cache, the reload before it has been applied.
        await(() -> cache.getWhiteListRecord("87654321") != null, 5000);
        // Both counts are unchanged by the reload.
        assertEquals(1, cache.getManualPassedTicketCount());
        assertEquals(1, cache.getPassedTicketCount());

        // The ticket is still passed after the reload, so a new read is refused as already passed.
        home.onTicketRead(Ticket.create("12345678", null, Ticket.Source.BARCODE, Ticket.Maker.CAMERA));
        await(() -> app.getString(R.string.validation_already_passed_entry).contentEquals(message.getText()), 10000);
    }

    /** A database left at version 3 is upgraded at its first open, and the white list it holds loads on start. */
    @Test
    public void whiteListOfAVersion3DatabaseLoads() throws Exception {
        // The database file is created by hand before the app opens it; the parent directory must
        // exist first.
        File path = RuntimeEnvironment.getApplication().getDatabasePath("GuardianHS.db");
        path.getParentFile().mkdirs();
        // Current create statements are used for three tables, while the readers' request table
        // gets an older schema. setVersion(3) marks the file as version 3 for DataBaseHelper.
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null)) {
            db.execSQL(WhiteListContract.SQL_CREATE);
            db.execSQL(PassagesContract.SQL_CREATE);
            db.execSQL(HistoryContract.SQL_CREATE);
            // version 3: no nAuth, cAuthDescr and cReaders yet
            db.execSQL("CREATE TABLE tVirtualReaderTargetRequests (_id INTEGER PRIMARY KEY, nTargetId INTEGER NOT NULL, nAction INTEGER NOT NULL, cCode TEXT NOT NULL, nPassageDirection INTEGER NOT NULL, nManualUnlocks INTEGER NOT NULL, nToDoUnlocks INTEGER NOT NULL, nDonePassages INTEGER NOT NULL, nRequestStatus INTEGER NOT NULL, cLastModified TEXT NOT NULL, nRequestId INTEGER NOT NULL, bInfo BLOB, UNIQUE (nRequestId) ON CONFLICT REPLACE)");
            db.setVersion(3);
        }
        // storeInWhiteList opens the file through DataBaseHelper, so the upgrade from version 3
        // happens here, before the activity starts.
        storeInWhiteList("12345678");
        controller = Robolectric.buildActivity(DefaultHomeActivity.class,
                new Intent("it.renvalor.stadio.ghs.action.DEFAULT")).setup();
        GuardianApplication app = (GuardianApplication) RuntimeEnvironment.getApplication();
        // The record appearing in the cache shows the upgraded database opens and its white list
        // loads.
        await(() -> app.getWhiteListCache().getWhiteListRecord("12345678") != null, 5000);
    }
}
