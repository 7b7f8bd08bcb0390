/*
 * Builds a central server peer from target and reader files in a temporary folder and starts
 * VMHomeActivity with the VIRTUAL_READER intent under Robolectric. It gives tests helpers to act
 * on the screen and read it. open() fixes the order: a free port goes into pref_ca_port, then the
 * server is built, then the activity started, and only then does the server connect; close() tears
 * both down after each test. await() is how time passes, running the main looper's fake clock and
 * real threads together, and serverSaw() waits on the server's log through it.
 */
package it.renvalor.stadio.ghs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import it.renvalor.stadio.ghs.R;
import standin.CentralServer;

/**
 * The virtual reader screen as Launcher starts it (action VIRTUAL_READER, behind the licence
 * check), with the central server stand-in as its peer, and what a user sees and does on it.
 */
abstract class VMHomeScreen {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * These stay null until a test builds them, and a test may build only some of them, which is
     * why close() checks each one.
     */
    CentralServer mServer;
    ActivityController<VMHomeActivity> mController;
    VMHomeActivity mHome;

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The stand-in knows two targets, three readers (8 offline) and one valid code. */
    CentralServer server() throws Exception {
        // Each line is one semicolon-separated record that starts with its id. The reader file
        // repeats targets 7 and 12 and adds reader 8.
        File targets = mFolder.newFile("targets.txt");
        Files.write(targets.toPath(), "7;North gate;N;North;;;1;0;1\n12;South gate;S;South;;;2;0;1\n".getBytes());
        File readers = mFolder.newFile("readers.txt");
        Files.write(readers.toPath(), ("7;North gate;N;North;;;1;0;1\n8;North gate 2;N;North;;;1;0;0\n"
                + "12;South gate;S;South;;;2;0;1\n").getBytes());
        CentralServer server = new CentralServer("01234567890");
        // each request step stays long enough for the screen to show it
        server.setTimings(100, 500);
        server.setValidCodes(Collections.singletonMap("T100", "Rossi"));
        // The lists reach the server through its text commands, which take the file path, so the
        // files must be written first.
        server.command("targets " + targets);
        server.command("readers " + readers);
        return server;
    }

    void start() {
        mController = Robolectric.buildActivity(VMHomeActivity.class,
                new Intent("it.renvalor.stadio.ghs.action.VIRTUAL_READER")).setup();
        mHome = mController.get();
    }

    /** Default mode: the screen listens on pref_ca_port and the central system connects. */
    void open() throws Exception {
        int port;
        // Port 0 lets the system pick a free port. The socket is closed at once so the screen can
        // bind the same port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        prefs().edit().putInt("pref_ca_port", port).commit();
        mServer = server();
        start();
        // The server connects only after start() because in this mode the screen is the listener.
        mServer.connect("127.0.0.1", port);
        await(() -> mServer.isConnected());
    }

    @After
    public void close() {
        if (mController != null) mController.pause().stop().destroy();
        if (mServer != null) mServer.close();
    }

    /** Runs the screen (main looper and clock) until the condition holds, 5 s at most. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // Each of up to 100 rounds advances the main looper's clock by 50 ms, running the tasks
        // that fall due, then sleeps 50 ms of real time so socket threads progress. A condition
        // that turns true after 3 rounds has seen 150 ms of both.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // The condition is checked once more, so one made true in the last round still passes.
        // Otherwise the test fails here after about 5 s.
        assertEquals(true, condition.getAsBoolean());
    }

    void serverSaw(String event) throws InterruptedException {
        await(() -> mServer.received().contains(event));
    }

    void showPage(int page) {
        ((ViewPager) mHome.findViewById(R.id.pager)).setCurrentItem(page, false);
    }

    View page(Class<? extends Fragment> type) {
        // The first fragment of that class wins. requireView() fails if that fragment has no view
        // yet, and no match at all raises an AssertionError naming the class.
        for (Fragment f : mHome.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.requireView();
        }
        throw new AssertionError(type.getName());
    }

    /** The target selector the action page opened. */
    VMTargetSelector openSelector() {
        // This consumes the pending start, so a second call needs a second start by the screen.
        ShadowActivity.IntentForResult request = shadowOf(mHome).getNextStartedActivityForResult();
        assertNotNull(request);
        assertEquals(VMTargetSelector.class.getName(), request.intent.getComponent().getClassName());
        return Robolectric.buildActivity(VMTargetSelector.class, request.intent).setup().get();
    }

    void returnFrom(VMTargetSelector selector) {
        ShadowActivity shadow = shadowOf(selector);
        // The selector's own intent is the one the screen started, which lets Robolectric match
        // the result to the screen's request. Idling afterwards runs what the screen posts in
        // response.
        shadowOf(mHome).receiveResult(selector.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void swipe(View button) {
        long t = SystemClock.uptimeMillis();
        // Only a DOWN at x 0 and an UP at x 2000 300 ms later are sent, on the same y with no MOVE
        // between. The button sees just the two ends of a long, fast rightward drag.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 2000, 10, 0));
    }

    /** The rows of a list as the user reads them: each row's texts (of the given views, or all). */
    static String rows(RecyclerView list, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            // A row that is not laid out has no view holder and reads "?". With ids, only those
            // views are read; without them, all texts of the row are read. Each row is trimmed and
            // closed by '|', so an empty list gives "" and two rows give "7 North gate|12 South
            // gate|".
            StringBuilder row = new StringBuilder(h == null ? "?" : ids.length == 0 ? texts(h.itemView) : "");
            for (int id : ids) if (h != null) row.append(((TextView) h.itemView.findViewById(id)).getText()).append(' ');
            s.append(row.toString().trim()).append('|');
        }
        return s.toString();
    }

    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }
}
