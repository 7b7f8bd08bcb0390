/*
 * Checks that white list records survive three kinds of use: export to a zip stream and import
 * back, a format-then-parse round trip through each of two formatters, and dismissing a white list
 * while work is still pending. Each test builds its WhiteList through WhiteList.Builder against
 * the Robolectric application. The zip test calls exportToZip and importFromZip directly on that
 * instance. The dismiss test sends uncaught thread exceptions and RxJava errors into one list,
 * expects it to stay empty, and restores both handlers in its finally block.
 */
package it.renvalor.stadio.ghs.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import rx.plugins.RxJavaHooks;

/**
 * The white list zip export and import (the home screen's menu): records are buffered in a
 * MemoryStream, zipped, and read back line by line. Also the record formats on their own, and the
 * white list's dismiss.
 */
@RunWith(RobolectricTestRunner.class)
public class WhiteListZipTest {

    @Test
    public void exportedWhiteListImportsBackTheSameRecords() throws Exception {
        // The callbacks do nothing, and the test does not wait for onWhiteListCreated before
        // exporting and importing.
        WhiteList wl = new WhiteList.Builder().create(RuntimeEnvironment.getApplication(), new WhiteList.WhiteListCallback() {
            public void onWhiteListCreated(WhiteList whiteList) { }
            public void onWhiteListWritingData(WhiteList whiteList, int action, boolean bulk) { }
        });
        // about 60 bytes a record: the buffer grows past its first 1 KB and lines cross the
        // import's 2 KB read blocks
        List<WLRecord> records = new ArrayList<>();
        // Even and odd indexes alternate two shapes. Even records have a blank status, a blank
        // direction and a null last passage; odd ones have 'M', 'I' and a timestamp. This way both
        // null and set fields cross the round trip, and 80 records of about 60 bytes come to
        // nearly 5 KB.
        for (int i = 0; i < 80; i++) {
            WLRecord r = new WLRecord();
            // %04d pads to four digits (i = 7 gives "CODE0007"), so every code is unique and has
            // the same length.
            r.code = String.format("CODE%04d", i);
            r.status = i % 2 == 0 ? ' ' : 'M';
            r.lastPassage = i % 2 == 0 ? null : "20240102030405";
            r.direction = i % 2 == 0 ? ' ' : 'I';
            r.validityDate = "**/**/**";
            r.policy = 'N';
            r.owner = "Owner " + i;
            r.notes = "note";
            r.birthDate = "19800101";
            r.fare = "F" + i;
            records.add(r);
        }
        PDARecordFormatter formatter = new PDARecordFormatter();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The returned count must match the 80 records passed in. The import gets the same
        // formatter and the same entry name, so it reads back exactly what was written.
        assertEquals(80, wl.exportToZip(records, zip, formatter, "wlist.txt"));
        WLRecord[] back = wl.importFromZip(new ByteArrayInputStream(zip.toByteArray()), formatter, "wlist.txt");
        // Dismissing before the assertions means the white list's threads are released even when a
        // comparison fails.
        wl.dismiss();

        // The records are compared index by index, so the import must keep the export order as
        // well as the count.
        assertEquals(80, back.length);
        for (int i = 0; i < 80; i++) {
            WLRecord r = records.get(i), b = back[i];
            assertEquals(r.code, b.code);
            assertEquals(r.status, b.status);
            assertEquals(r.lastPassage, b.lastPassage);
            assertEquals(r.direction, b.direction);
            assertEquals(r.validityDate, b.validityDate);
            assertEquals(r.policy, b.policy);
            assertEquals(r.owner, b.owner);
            assertEquals(r.notes, b.notes);
            assertEquals(r.birthDate, b.birthDate);
            assertEquals(r.fare, b.fare);
        }
    }

    /**
     * Owner and notes come back in the formatter's charset, and a record without validity date
     * keeps the fixed layout, with both formatters (the zip's and the central server's).
     */
    @Test
    public void bothFormattersReadBackNonAsciiTextAndARecordWithoutValidityDate() {
        // a charset other than the platform's
        Charset charset = StandardCharsets.UTF_8.equals(Charset.defaultCharset()) ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8;
        // Because the charset is not the platform default, a formatter that ignored its charset
        // would garble "Müller Niño" and "è già passato", and the owner and notes checks would
        // fail.
        WLRecord dated = new WLRecord();
        dated.code = "CODE0001";
        dated.status = 'M';
        dated.lastPassage = null;
        dated.direction = ' ';
        dated.validityDate = "**/**/**";
        dated.policy = 'N';
        dated.owner = "Müller Niño";
        dated.notes = "è già passato";
        dated.birthDate = "19800101";
        dated.fare = "F1";
        // undated starts from dated's fields; only the fields set below differ, with validityDate
        // null as the case under test.
        WLRecord undated = WLRecord.copy(dated, null);
        undated.code = "CODE0002";
        undated.lastPassage = "20240102030405";
        undated.direction = 'I';
        undated.validityDate = null;
        undated.owner = "Rossi";
        undated.notes = "note";
        // Each formatter is held as Object because it is cast both to WLRecordParser and to
        // WLRecordFormatter; both get the same charset.
        Object[] formatters = {new PDARecordFormatter(charset), new PDARecordFormatterWithHack(charset)};
        for (Object formatter : formatters) {
            for (WLRecord r : new WLRecord[]{dated, undated}) {
                WLRecord b = ((WhiteList.WLRecordParser) formatter).parseWhiteListRecord(
                        ((WhiteList.WLRecordFormatter) formatter).formatWhiteListRecord(r));
                // The label names the formatter class and the code, for example
                // "PDARecordFormatter CODE0002", so a failure shows which pair broke. validityDate
                // itself is not compared; the other fields must still land in their places.
                String what = formatter.getClass().getSimpleName() + " " + r.code;
                assertEquals(what, r.code, b.code);
                assertEquals(what, r.status, b.status);
                assertEquals(what, r.lastPassage, b.lastPassage);
                assertEquals(what, r.direction, b.direction);
                assertEquals(what, r.policy, b.policy);
                assertEquals(what, r.owner, b.owner);
                assertEquals(what, r.notes, b.notes);
                assertEquals(what, r.birthDate, b.birthDate);
                assertEquals(what, r.fare, b.fare);
            }
        }
    }

    /**
     * Dismissed at once after its creation, or with actions still queued, the white list raises no
     * error on its threads.
     */
    @Test
    public void dismissWithWorkPendingRaisesNoError() throws Exception {
        // The list is synchronized because errors arrive from the white list's own threads, not
        // from the test thread.
        List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions on any thread and errors routed through RxJavaHooks both end up in
        // errors instead of being lost or crashing elsewhere.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(e));
        RxJavaHooks.setOnError(errors::add);
        try {
            // its init still to run or running
            new WhiteList.Builder().create(RuntimeEnvironment.getApplication(), new WhiteList.WhiteListCallback() {
                public void onWhiteListCreated(WhiteList whiteList) { }
                public void onWhiteListWritingData(WhiteList whiteList, int action, boolean bulk) { }
            }).dismiss();

            // The second white list has its own cache and LOAD_FROM_DB_NEVER, so its creation does
            // not read the database.
            WhiteListCache cache = new WhiteListCache();
            CountDownLatch created = new CountDownLatch(1);
            WhiteList wl = new WhiteList.Builder().useCache(cache, WhiteList.Builder.LOAD_FROM_DB_NEVER)
                    .create(RuntimeEnvironment.getApplication(), new WhiteList.WhiteListCallback() {
                        public void onWhiteListCreated(WhiteList whiteList) { created.countDown(); }
                        public void onWhiteListWritingData(WhiteList whiteList, int action, boolean bulk) { }
                    });
            // Waits up to 5 seconds for onWhiteListCreated, so the init has finished before any
            // work is queued.
            assertTrue(created.await(5, TimeUnit.SECONDS));
            // While this thread holds the cache's monitor, the passage, the add and the dismiss
            // all happen, so dismiss always finds the add still waiting in the queue.
            synchronized (cache) {
                // the cache stage stops at its first look into the cache, so what follows stays queued
                assertEquals(WhiteList.CAN_PASS_UNKNOWN, wl.performManualPassageAndWait("99999999", 0, "T", 'I', WhiteList.PASSBACK_ON_EXIT, 1));
                // Queued behind the blocked cache stage; it can run only after the monitor is
                // released.
                wl.addWhiteList("12345678", ' ', null, ' ', "**/**/**", 'N', "Rossi", null, null, null, null);
                wl.dismiss();
            }
            // After the monitor is released, half a second lets the threads drain or drop the
            // queued work and report any error.
            Thread.sleep(500);
            // Comparing against the string "[]" puts any captured errors into the failure message.
            assertEquals("[]", errors.toString());
        } finally {
            // Restores RxJava's default error handling and the previous default handler, so later
            // tests run unaffected.
            RxJavaHooks.reset();
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
