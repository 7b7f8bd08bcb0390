/*
 * Drives DefaultHomeActivity against a CentralServer under Robolectric, checking its effects in
 * views, preferences, the white-list cache, the database or started intents. Each test finds a
 * free port and stores it as pref_ca_port, then starts the activity. The server connects to that
 * port and sends text commands. The server's log of received lines is the shared channel:
 * awaitReceived waits for a line with a given prefix, and clearReceived empties the log between
 * rounds. Polling goes through await from DefaultHomeOfflineTest, and tearDown closes the server
 * before pausing, stopping and destroying the activity.
 */
package it.renvalor.stadio.ghs.ui;

import static it.renvalor.stadio.ghs.ui.DefaultHomeOfflineTest.await;
import static it.renvalor.stadio.ghs.ui.DefaultHomeOfflineTest.storeInWhiteList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import it.renvalor.stadio.ghs.BuildConfig;
import it.renvalor.stadio.ghs.Constants;
import it.renvalor.stadio.ghs.GuardianApplication;
import it.renvalor.stadio.ghs.R;
import it.renvalor.stadio.ghs.data.DataBaseHelper;
import it.renvalor.stadio.ghs.data.Ticket;
import it.renvalor.stadio.ghs.data.WhiteListCache;
import it.renvalor.stadio.guardianlib.Utility;
import standin.CentralServer;

@RunWith(RobolectricTestRunner.class)
public class DefaultHomeOnlineTest {

    /**
     * Holds the white-list and update files the server sends; JUnit deletes them after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Null until startOffline builds an activity, so tearDown only tears down one that exists.
     */
    private ActivityController<DefaultHomeActivity> controller;
    /**
     * Set by startOffline and reused by connect, so startOffline must run before connect.
     */
    private int port;
    /**
     * JUnit makes a new instance for each test, so each test gets its own server; tearDown closes
     * it.
     */
    private final CentralServer server = new CentralServer("01234567890");
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        server.close();
        // The null check covers a test that failed before startOffline built the activity.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Starts the home listening on a free port and connects the stand-in to it. */
    private DefaultHomeActivity startConnected() throws Exception {
        // The activity has to be up and listening on the stored port before connect reaches for
        // it.
        DefaultHomeActivity home = startOffline();
        connect();
        return home;
    }

    private DefaultHomeActivity startOffline() throws Exception {
        // Binding port 0 lets the system pick an unused port; the socket is closed at once so the
        // activity can bind that port itself.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // commit writes synchronously, so the port is stored before setup creates the activity
        // that reads it.
        prefs.edit().putInt("pref_ca_port", port).commit();
        controller = Robolectric.buildActivity(DefaultHomeActivity.class,
                new Intent("it.renvalor.stadio.ghs.action.DEFAULT")).setup();
        return controller.get();
    }

    private void connect() throws Exception {
        // Then polls isConnected through await for up to 10000 ms.
        server.connect("127.0.0.1", port);
        await(server::isConnected, 10000);
    }

    @Test
    public void listedCodeIsValidUnlistedIsNot() throws Exception {
        // Only this one code is valid, with its message; any other code read is expected to come
        // back not valid.
        server.setValidCodes(Collections.singletonMap("11111111", "Gate 3"));
        DefaultHomeActivity home = startConnected();

        TextView result = home.findViewById(R.id.text_result);
        TextView message = home.findViewById(R.id.text_message);
        home.onTicketRead(Ticket.create("11111111", null, Ticket.Source.BARCODE, Ticket.Maker.CAMERA));
        // The answer comes back over the socket asynchronously, so the message text is awaited
        // first and the result label checked only after it.
        await(() -> message.getText().toString().contains("Gate 3"), 10000);
        assertEquals(home.getString(R.string.home_result_valid), result.getText().toString());

        home.onTicketRead(Ticket.create("22222222", null, Ticket.Source.BARCODE, Ticket.Maker.CAMERA));
        await(() -> message.getText().toString().contains("Not valid"), 10000);
        assertEquals(home.getString(R.string.home_result_not_valid), result.getText().toString());
    }

    @Test
    public void serverTimeSetupNameAndLanguageReachThePreferences() throws Exception {
        DefaultHomeActivity home = startConnected();
        // The test expects pref_servertime_gap to hold the server time minus the local time,
        // checked below with a 60000 ms tolerance.
        server.command("time 20300102030405");
        server.command("setup 000D 0 1 00FF00 5 3");
        server.command("desc Gate North");
        // Only the acknowledgement of the last command is awaited; the time and setup commands are
        // expected to be applied by then. Idling the main looper next lets the posted UI updates,
        // such as the device name, run.
        assertNotNull(server.awaitReceived("SENT DESC", 10000));
        shadowOf(Looper.getMainLooper()).idle();
        // Computed after the commands ran, so it drifts from the stored gap by the elapsed time,
        // which the 60000 ms delta absorbs.
        long expectedGap = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).parse("20300102030405").getTime()
                - System.currentTimeMillis();
        assertEquals(expectedGap, prefs.getLong("pref_servertime_gap", 0), 60000);
        assertTrue(prefs.getBoolean("pref_setup_manual_mode", false));
        assertEquals(1, prefs.getInt("pref_setup_validation_mode", 0));
        assertEquals(1, prefs.getInt("pref_setup_direction", 0));
        assertEquals(Color.rgb(0, 255, 0), prefs.getInt("pref_setup_color", 0));
        assertEquals(5000, prefs.getLong("pref_setup_discard_timeout", 0));
        assertEquals(3, prefs.getInt("pref_setup_min_length", 0));
        assertEquals("Gate North", ((TextView) home.findViewById(R.id.text_device_name)).getText().toString());

        server.command("lang it");
        assertNotNull(server.awaitReceived("SENT LANGUAGE", 10000));
        // After a language change the activity is expected to finish itself, and the language code
        // to be stored.
        await(home::isFinishing, 5000);
        assertEquals("it", prefs.getString("pref_setup_language", null));
    }

    @Test
    public void offlinePassagesAreCollectedPlainAndZippedThenCleared() throws Exception {
        // The code is stored before the activity starts, and the cache is awaited to contain it,
        // so the read below validates against the white list with no server connected.
        storeInWhiteList("12345678");
        DefaultHomeActivity home = startOffline();
        GuardianApplication app = (GuardianApplication) home.getApplication();
        await(() -> app.getWhiteListCache().getWhiteListRecord("12345678") != null, 5000);
        TextView message = home.findViewById(R.id.text_message);
        // Read while offline, so the passage is kept locally as one to upload; connect runs only
        // after the manual-entry message has appeared.
        home.onTicketRead(Ticket.create("12345678", null, Ticket.Source.BARCODE, Ticket.Maker.CAMERA));
        await(() -> app.getString(R.string.validation_manual_valid_entry).contentEquals(message.getText()), 10000);
        connect();

        // The plain and zipped forms must report the same single record; clearReceived before each
        // round stops awaitReceived from matching the previous round's lines.
        for (String form : new String[]{"passages", "passages zip"}) {
            server.clearReceived();
            server.command(form);
            assertEquals("PASSAGES 1 records", server.awaitReceived("PASSAGES", 10000));
            // Given a timeout of 0, the record line and end marker are expected to be in the log
            // already once the header is.
            String passage = server.awaitReceived("PASSAGE ", 0);
            // passed must be a 14-digit timestamp and the direction I.
            assertTrue(passage, passage.matches("PASSAGE 12345678 passed=\\d{14} direction=I validity=\\*\\*/\\*\\*/\\*\\* status=M policy=0 owner=Rossi"));
            assertNotNull(server.awaitReceived("SENT WLGETPASSMEND", 0));
        }
        server.command("clearpass");
        // After the acknowledgement, both the cache's upload count and the tPassages table are
        // expected to drop to 0.
        assertNotNull(server.awaitReceived("SENT WLCLEARPASS", 10000));
        await(() -> app.getWhiteListCache().getTicketToUploadCount() == 0, 5000);
        // The database stays open for the whole polling loop, so await queries the same handle
        // each time.
        try (SQLiteDatabase db = new DataBaseHelper(app).getReadableDatabase()) {
            await(() -> DatabaseUtils.queryNumEntries(db, "tPassages") == 0, 5000);
        }
    }

    @Test
    public void zippedWhiteListFillsTheListAndAnEmptyOneClearsIt() throws Exception {
        // a stored record shows when the first load from the database is done: records pushed before it leave the cache
        storeInWhiteList("33333333");
        DefaultHomeActivity home = startConnected();
        WhiteListCache cache = ((GuardianApplication) home.getApplication()).getWhiteListCache();
        // Waiting for the initial database load first makes the later total of 3 mean 1 stored
        // record plus 2 pushed ones.
        await(() -> cache.getTotalTicketCount() == 1, 5000);
        File list = folder.newFile("wl.txt");
        // One record per line, fields separated by semicolons: code, a name and the validity.
        Files.write(list.toPath(), "11111111;Rossi;**/**/**\n22222222;Bianchi;**/**/**\n".getBytes(StandardCharsets.UTF_8));
        // A plain wlzip adds the pushed records to the stored one: the total goes from 1 to 3.
        server.command("wlzip " + list);
        await(() -> cache.getTotalTicketCount() == 3, 10000);
        assertNotNull(cache.getWhiteListRecord("22222222"));

        // The upd form with an empty file is expected to leave the list empty, stored record
        // included.
        server.command("wlzip " + folder.newFile("empty.txt") + " upd");
        assertNotNull(server.awaitReceived("SENT UPDWLZIPEND", 10000));
        await(() -> cache.getTotalTicketCount() == 0, 10000);
    }

    @Test
    public void updateFileReachesTheInstallStep() throws Exception {
        DefaultHomeActivity home = startConnected();
        // The bytes need not be a real package; the test only checks they are copied byte for
        // byte.
        byte[] apk = "an update".getBytes(StandardCharsets.US_ASCII);
        // zipOf names each zip after its entry; only the second holds an entry called
        // BuildConfig.APK_FILENAME.
        File wrong = zipOf("other.txt", apk), update = zipOf(BuildConfig.APK_FILENAME, apk);
        // A zip without the expected entry completes its transfer but must not lead to an install.
        server.command("update " + wrong);
        assertNotNull(server.awaitReceived("SENT UPDZIPEND", 15000));
        // the app holds no APK and keeps asking: the next file given goes at once
        server.command("update " + update);
        // One-element arrays let the lambda below keep state between polls.
        ShadowActivity.IntentForResult[] install = new ShadowActivity.IntentForResult[1];
        int[] installs = new int[1];
        // the home asked for permissions before: the install is the last request started
        await(() -> {
            // Each poll takes one intent off the for-result queue and counts the install requests.
            // It stops once the queue is empty and an install has been seen, so installs proves
            // exactly one was started.
            ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
            if (started != null && Intent.ACTION_INSTALL_PACKAGE.equals(started.intent.getAction())) {
                install[0] = started;
                installs[0]++;
            }
            return started == null && install[0] != null;
        }, 15000);
        assertEquals(1, installs[0]);
        assertEquals(Constants.REQUEST_INSTALL_APK, install[0].requestCode);
        // The file at the path Utility.resolveFile gives for the APK name must hold exactly the
        // bytes from the zip entry.
        assertArrayEquals(apk, Files.readAllBytes(Utility.resolveFile(home, BuildConfig.APK_FILENAME).toPath()));
    }

    private File zipOf(String entry, byte[] content) throws Exception {
        File file = folder.newFile(entry + ".zip");
        // Closing the stream in try-with-resources finishes the zip before the file is returned.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content);
        }
        return file;
    }
}
