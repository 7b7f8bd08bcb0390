/*
 * Opens the performance test screen on a free loopback port, lets CentralServer connect to it, and
 * reads the screen's debug list through its own adapter. The log must start with start, contain
 * ready and a connected line from 127.0.0.1. A click on the reload button must then log
 * onTicketReaderCreated a second time. The await helper polls every 100 ms for up to 100 tries,
 * about 10 s, and returns the last lines whether or not the condition held, so each assertion
 * prints the whole log on failure.
 */
package it.renvalor.stadio.ghs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import it.renvalor.stadio.ghs.R;
import standin.CentralServer;

@RunWith(RobolectricTestRunner.class)
public class PerfTestActivityTest {

    @Test
    public void logsTheCentralServerConnectionAndRebuildsTheReader() throws Exception {
        int port;
        // A socket on port 0 receives a free port number; it is closed at once so the screen's
        // side can bind that port.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        // The port is stored before setup so the screen reads it when it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("pref_ca_port", port).commit();
        ActivityController<PerfTestActivity> controller = Robolectric.buildActivity(PerfTestActivity.class,
                new Intent("it.renvalor.stadio.ghs.action.PERF_TEST")).setup();
        PerfTestActivity activity = controller.get();
        try (CentralServer server = new CentralServer("01234567890")) {
            server.connect("127.0.0.1", port);
            List<String> log = await(activity, lines -> lines.stream().anyMatch(line -> line.startsWith("connected")));
            assertTrue(log.toString(), log.get(0).equals("start") && log.contains("ready"));
            assertTrue(log.toString(), log.stream().anyMatch(line -> line.startsWith("connected /127.0.0.1")));
            activity.findViewById(R.id.btn_reload_ticket_reader).performClick();
            // One creation at start plus one from the reload makes two.
            log = await(activity, lines -> lines.stream().filter("onTicketReaderCreated"::equals).count() == 2);
            assertEquals(log.toString(), 2, log.stream().filter("onTicketReaderCreated"::equals).count());
        }
        // Runs the screen's shutdown callbacks once the server has been closed.
        controller.pause().stop().destroy();
    }

    /** The list's lines once done holds, or after 10 s. */
    private static List<String> await(PerfTestActivity activity, Predicate<List<String>> done) throws InterruptedException {
        List<String> log = log(activity);
        for (int i = 0; i < 100 && !done.test(log); i++) {
            Thread.sleep(100);
            log = log(activity);
        }
        return log;
    }

    /** The lines the screen's list shows, through its own adapter. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static List<String> log(PerfTestActivity activity) {
        // Idling first lets list updates posted to the main thread reach the adapter before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.lstDebug);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder for each line, bound by the adapter's own code, reads every line as
            // the screen renders it, whether or not that row is laid out; view type 0 is used for
            // all.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            lines.add(((TextView) holder.itemView.findViewById(android.R.id.text1)).getText().toString());
        }
        return lines;
    }
}
