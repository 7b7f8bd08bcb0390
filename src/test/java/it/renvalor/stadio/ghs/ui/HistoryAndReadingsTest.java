/*
 * Writes a known set of passages into tHistory and tPassages through WhiteList and
 * WhiteListTicketValidatorProvider, then checks HistoryActivity and ReadingsActivity against it.
 * The history screen is checked for tab counts, paging, the detail dialog and PIN-guarded
 * clearing, the readings screen for its filters. writePassages shifts AppClock by one minute per
 * read so rows get distinct, ordered times, and resetClock restores it after each test. count
 * reads table sizes through a fresh DataBaseHelper, list finds a tab's RecyclerView by its
 * fragment tag, and codes binds every adapter row to read its text. waitFor keeps idling the main
 * looper while background writers and loaders finish.
 */
package it.renvalor.stadio.ghs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import it.renvalor.stadio.ghs.R;
import it.renvalor.stadio.ghs.data.DataBaseHelper;
import it.renvalor.stadio.ghs.data.Ticket;
import it.renvalor.stadio.ghs.data.WhiteList;
import it.renvalor.stadio.ghs.data.WhiteListCache;
import it.renvalor.stadio.ghs.validator.provider.WhiteListTicketValidatorProvider;
import it.renvalor.stadio.guardianlib.AppClock;

/**
 * Passages written as the validators write them: 14 white-list tickets passed online, 2 passed
 * offline, an unknown code refused offline, a refusal online, and a pushed white-list row already
 * passed (its passage uploaded and cleared). History then holds 18 rows, tPassages 14 online and 2
 * offline.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryAndReadingsTest {

    /**
     * The Robolectric application, used for the database, preferences and the white list.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void writePassages() {
        WhiteList wl = openWhiteList();
        // Sixteen codes are listed so they can pass; NOPE is left out so the offline validator
        // refuses it.
        for (String code : new String[]{"T01", "T02", "T03", "T04", "T05", "T06", "T07", "T08", "T09", "T10", "T11", "T12", "T13", "T14", "OFF1", "OFF2"})
            wl.addWhiteList(code, ' ', null, ' ', "**/**/**", 0, null, null, null, null, null);
        // PUSHED is added as already passed, so it adds no row: history ends with 14 online + 3
        // offline reads + 1 refusal = 18, tPassages with 14 + 2 = 16.
        wl.addWhiteList("PUSHED", 9, "20240101120000", 'I', "**/**/**", 0, null, null, null, null, null);
        // one read a minute, as PdaEmulator (online) and WhiteListTicketValidatorProvider (offline) record them
        int minute = 0;
        // minute runs from 1 to 18 across all reads, and the gap is -60000 × (20 − minute). The
        // first read lands 19 minutes in the past and REFUSED 2 minutes in the past, so each later
        // read is newer by one minute.
        for (int i = 1; i <= 14; i++) {
            AppClock.setGap(-60_000L * (20 - ++minute));
            wl.registerPassage(String.format("T%02d", i), Ticket.Source.BARCODE, "PdaEmulator", 'I', true);
        }
        WhiteListTicketValidatorProvider offline = new WhiteListTicketValidatorProvider(app, wl);
        for (String code : new String[]{"OFF1", "OFF2", "NOPE"}) {
            AppClock.setGap(-60_000L * (20 - ++minute));
            Ticket t = Ticket.create(code, "QR", Ticket.Source.BARCODE, Ticket.Maker.CAMERA);
            t.setPassageDirection('I');
            // OFF1 and OFF2 are on the list and must pass; NOPE must be refused.
            assertEquals(!code.equals("NOPE"), offline.validate(t).isValid());
        }
        AppClock.setGap(-60_000L * (20 - ++minute));
        // Passing false records an online refusal: a history row with no passage.
        wl.registerPassage("REFUSED", Ticket.Source.BARCODE, "PdaEmulator", 'I', false);
        // Reset before waiting, so nothing else runs with a shifted clock.
        AppClock.setGap(0);
        // The passages are written asynchronously, so both counts are polled until they reach 18
        // and 16.
        waitFor(() -> count("tHistory") == 18 && count("tPassages") == 16);
        wl.dismiss();
    }

    /**
     * Opens the list with an empty cache that is never loaded from the database. A latch waits for
     * onWhiteListCreated, and waitFor idles the main looper so a callback posted there can run.
     */
    private WhiteList openWhiteList() {
        CountDownLatch created = new CountDownLatch(1);
        WhiteList wl = new WhiteList.Builder().useCache(new WhiteListCache(), WhiteList.Builder.LOAD_FROM_DB_NEVER)
                .create(app, new WhiteList.WhiteListCallback() {
                    public void onWhiteListCreated(WhiteList whiteList) { created.countDown(); }
                    public void onWhiteListWritingData(WhiteList whiteList, int action, boolean bulk) { }
                });
        waitFor(() -> created.getCount() == 0);
        return wl;
    }

    @After
    public void resetClock() {
        // AppClock.setGap is static, so the gap is restored even when a test fails and cannot leak
        // into the next one.
        AppClock.setGap(0);
    }

    @Test
    public void historyTabsShowCountsPagesAndDetail() {
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        TabLayout tabs = history.findViewById(R.id.tabs);
        // The tabs appear only once their counts are loaded, so their number is polled first.
        waitFor(() -> tabs.getTabCount() == 3);
        assertEquals("History (18)", tabs.getTabAt(HistoryActivity.TAB_HISTORY).getText().toString());
        assertEquals("Online (14)", tabs.getTabAt(HistoryActivity.TAB_ONLINE).getText().toString());
        assertEquals("Offline (2)", tabs.getTabAt(HistoryActivity.TAB_OFFLINE).getText().toString());

        // Lists are newest first, so OFF2, read after OFF1, leads the offline tab.
        assertEquals(List.of("OFF2", "OFF1"), codes(list(history, HistoryActivity.TAB_OFFLINE)));
        List<String> online = codes(list(history, HistoryActivity.TAB_ONLINE));
        assertEquals(14, online.size());
        assertEquals("T14", online.get(0));

        RecyclerView all = list(history, HistoryActivity.TAB_HISTORY);
        List<String> page = codes(all);
        // The first page holds the 15 newest rows: REFUSED, NOPE, OFF2, OFF1 and T14 down to T04.
        // Position 15 is the load-more row.
        assertEquals(List.of("REFUSED", "NOPE", "OFF2", "OFF1", "T14"), page.subList(0, 5));
        assertEquals(16, page.size()); // a page of 15 and "load more"
        assertEquals("Load more…", page.get(15));
        // Scrolling lays out position 15, so findViewHolderForAdapterPosition returns a holder
        // instead of null.
        all.scrollToPosition(15);
        idle();
        all.findViewHolderForAdapterPosition(15).itemView.performClick();
        List<String> more = codes(all);
        // The 3 remaining rows replace the load-more row: 15 + 3 = 18.
        assertEquals(18, more.size());
        assertEquals(List.of("T03", "T02", "T01"), more.subList(15, 18));

        all.scrollToPosition(0);
        idle();
        // Position 2 is OFF2; a long click opens its detail dialog with status, code and a code
        // image.
        all.findViewHolderForAdapterPosition(2).itemView.performLongClick();
        idle();
        Dialog detail = ShadowDialog.getLatestDialog();
        assertEquals("OFF2", ((TextView) detail.findViewById(R.id.text_ticket_code)).getText().toString());
        assertEquals("Passed (manual)", ((TextView) detail.findViewById(R.id.text_ticket_status)).getText().toString());
        assertNotNull(((ImageView) detail.findViewById(R.id.image_ticket_code)).getDrawable());
    }

    /** A refusal in the same second as T04, the last row of the first page. */
    @Test
    public void loadMoreListsRowsOfTheSameSecondAsThePageEnd() {
        WhiteList wl = openWhiteList();
        // Registered with the clock gap at 0, TWIN starts as the newest history row, 19 in all.
        wl.registerPassage("TWIN", Ticket.Source.BARCODE, "PdaEmulator", 'I', false);
        waitFor(() -> count("tHistory") == 19);
        wl.dismiss();
        // two reads in the same second: TWIN's row takes T04's time
        try (DataBaseHelper helper = new DataBaseHelper(app)) {
            // Copying T04's cPassageDate puts TWIN in the same second as the last row of the first
            // page. Loading more must still return every one of the 19 rows, tied rows included.
            helper.getWritableDatabase().execSQL("UPDATE tHistory SET cPassageDate ="
                    + " (SELECT cPassageDate FROM tHistory WHERE cCode = 'T04') WHERE cCode = 'TWIN'");
        }
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        TabLayout tabs = history.findViewById(R.id.tabs);
        waitFor(() -> tabs.getTabCount() == 3);
        RecyclerView all = list(history, HistoryActivity.TAB_HISTORY);
        all.scrollToPosition(15);
        idle();
        all.findViewHolderForAdapterPosition(15).itemView.performClick();
        List<String> rows = codes(all);
        assertEquals(19, rows.size());
        assertTrue(rows.containsAll(List.of("T04", "TWIN", "T03", "T01")));
    }

    /** Recreated (as on rotation), the tabs list their rows and the history still clears. */
    @Test
    public void recreatedHistoryShowsItsTabsAndClears() {
        // The stored PIN is what askPin expects to find in the PIN request's extra.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_pin", "2580").commit();
        ActivityController<HistoryActivity> controller = Robolectric.buildActivity(HistoryActivity.class).setup();
        waitFor(() -> ((TabLayout) controller.get().findViewById(R.id.tabs)).getTabCount() == 3);
        idle();
        // recreate rebuilds the activity as a configuration change would; the tabs must load again
        // and the online list still hold 14 rows.
        controller.recreate();
        HistoryActivity history = controller.get();
        TabLayout tabs = history.findViewById(R.id.tabs);
        waitFor(() -> tabs.getTabCount() == 3);
        assertEquals(14, list(history, HistoryActivity.TAB_ONLINE).getAdapter().getItemCount());

        Intent pinRequest = askPin(history);
        // The PIN result is sent with no data; the clear is still expected to run and start the
        // next activity.
        shadowOf(history).receiveResult(pinRequest, Activity.RESULT_OK, null);
        waitFor(() -> shadowOf(history).getNextStartedActivity() != null);
        assertEquals(0, count("tHistory"));
    }

    /** Leaving the screen before the rows its loader found reach the list. */
    @Test
    public void readingsClosedBeforeItsRowsArriveDoesNotCrash() throws InterruptedException {
        // Threads alive before create are noted, so the loader threads started by create can be
        // told apart.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<ReadingsActivity> controller = Robolectric.buildActivity(ReadingsActivity.class).create();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(10_000);
        controller.destroy();
        idle();
    }

    @Test
    public void clearHistoryBehindThePinKeepsPassages() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_pin", "2580").commit();
        ActivityController<HistoryActivity> controller = Robolectric.buildActivity(HistoryActivity.class).setup();
        HistoryActivity history = controller.get();
        TabLayout tabs = history.findViewById(R.id.tabs);
        waitFor(() -> tabs.getTabCount() == 3);
        RecyclerView all = list(history, HistoryActivity.TAB_HISTORY);

        // A cancelled PIN request clears nothing: all 18 history rows remain.
        shadowOf(history).receiveResult(askPin(history), Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(18, count("tHistory"));

        Intent pinRequest = askPin(history);
        // A real PinActivity gets the request intent; pressing 2, 5, 8, 0 matches the stored PIN
        // and must set RESULT_OK.
        PinActivity pin = Robolectric.buildActivity(PinActivity.class, pinRequest).setup().get();
        for (int key : new int[]{R.id.button_pin_2, R.id.button_pin_5, R.id.button_pin_8, R.id.button_pin_0})
            pin.findViewById(key).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        shadowOf(history).receiveResult(pinRequest, Activity.RESULT_OK, shadowOf(pin).getResultIntent());
        Intent[] refresh = new Intent[1];
        // The started intent is kept in a one-element array so the lambda can capture it.
        waitFor(() -> (refresh[0] = shadowOf(history).getNextStartedActivity()) != null);
        assertEquals("it.renvalor.stadio.ghs.ACTION_REFRESH_COUNTERS", refresh[0].getAction());
        // The refresh intent is delivered back to the same activity through newIntent so it
        // updates its counters.
        controller.newIntent(refresh[0]);
        idle();

        // Clearing empties tHistory only: tPassages keeps its 16 rows, the offline tab still
        // counts 2, and the history list has no rows and no load-more row.
        assertEquals(0, count("tHistory"));
        assertEquals(16, count("tPassages"));
        assertEquals("History (0)", tabs.getTabAt(HistoryActivity.TAB_HISTORY).getText().toString());
        assertEquals("Offline (2)", tabs.getTabAt(HistoryActivity.TAB_OFFLINE).getText().toString());
        assertEquals(0, all.getAdapter().getItemCount());
    }

    @Test
    public void readingsFiltersShowTheirRows() {
        ReadingsActivity readings = Robolectric.buildActivity(ReadingsActivity.class).setup().get();
        RecyclerView list = readings.findViewById(R.id.list_passages);
        RadioButton history = readings.findViewById(R.id.button_filter_history);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        // The filter buttons show counts: 18 history rows, 2 not sent (offline) and 14 sent
        // (online).
        assertEquals("18", history.getText().toString());
        assertEquals("2", ((RadioButton) readings.findViewById(R.id.button_filter_notsent)).getText().toString());
        assertEquals("14", ((RadioButton) readings.findViewById(R.id.button_filter_sent)).getText().toString());
        List<String> rows = codes(list);
        // All 18 rows are listed here, with no page limit and no load-more row.
        assertEquals(18, rows.size());
        assertEquals(List.of("REFUSED", "NOPE", "OFF2", "OFF1", "T14"), rows.subList(0, 5));

        readings.findViewById(R.id.button_filter_notsent).performClick();
        idle();
        assertEquals(List.of("OFF2", "OFF1"), codes(list));

        readings.findViewById(R.id.button_filter_sent).performClick();
        idle();
        rows = codes(list);
        assertEquals(14, rows.size());
        assertEquals("T14", rows.get(0));
    }

    private static Intent askPin(HistoryActivity history) {
        // Clicking the clear-history menu item must start the PIN screen for a result.
        assertTrue(shadowOf(history).clickMenuItem(R.id.action_clear_history));
        Intent pinRequest = shadowOf(history).getNextStartedActivityForResult().intent;
        // The same start shows up in both shadow queues; taking it from both leaves them empty, so
        // later polls of getNextStartedActivity see only newer starts.
        assertEquals(pinRequest, shadowOf(history).getNextStartedActivity());
        assertEquals("2580", pinRequest.getStringExtra("it.renvalor.stadio.ghs.EXTRA_PIN_PIN"));
        return pinRequest;
    }

    private RecyclerView list(HistoryActivity history, int tab) {
        idle();
        // The tag is the one FragmentPagerAdapter gives its pages, built from the pager's id and
        // the tab position; idling first lets the pages attach. Each page's root view is the
        // RecyclerView.
        Fragment page = history.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + tab);
        return (RecyclerView) page.getView();
    }

    /** The code (or the "load more" text) of each row, as the list's adapter binds it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<String> codes(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A new holder is created and bound for each position instead of reading laid-out
            // views, so rows off screen are included too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView code = holder.itemView.findViewById(R.id.text_ticket_code);
            // The load-more row has no text_ticket_code view, so its text is read from
            // android.R.id.text1.
            if (code == null) code = holder.itemView.findViewById(android.R.id.text1);
            codes.add(code.getText().toString());
        }
        return codes;
    }

    private int count(String table) {
        // A new helper and cursor are opened and closed on each call; table is always a fixed name
        // from these tests.
        try (DataBaseHelper helper = new DataBaseHelper(app);
             Cursor c = helper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most 10 s. */
    private static void waitFor(BooleanSupplier condition) {
        // The deadline is 10 s from now on the nanoTime clock; past it, the loop fails with "timed
        // out".
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            idle();
            try {
                // The 20 ms sleep gives background threads time to run between idles; an
                // interruption fails the test as an AssertionError.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
