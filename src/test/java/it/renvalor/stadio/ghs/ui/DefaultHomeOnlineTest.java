package it.renvalor.stadio.ghs.ui;

import static it.renvalor.stadio.ghs.ui.DefaultHomeOfflineTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;

import it.renvalor.stadio.ghs.R;
import it.renvalor.stadio.ghs.data.Ticket;
import standin.CentralServer;

@RunWith(RobolectricTestRunner.class)
public class DefaultHomeOnlineTest {

    private ActivityController<DefaultHomeActivity> controller;
    private final CentralServer server = new CentralServer("01234567890");
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        server.close();
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Starts the home listening on a free port and connects the stand-in to it. */
    private DefaultHomeActivity startConnected() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        prefs.edit().putInt("pref_ca_port", port).commit();
        controller = Robolectric.buildActivity(DefaultHomeActivity.class,
                new Intent("it.renvalor.stadio.ghs.action.DEFAULT")).setup();
        server.connect("127.0.0.1", port);
        await(server::isConnected, 10000);
        return controller.get();
    }

    @Test
    public void listedCodeIsValidUnlistedIsNot() throws Exception {
        server.setValidCodes(Collections.singletonMap("11111111", "Gate 3"));
        DefaultHomeActivity home = startConnected();

        TextView result = home.findViewById(R.id.text_result);
        TextView message = home.findViewById(R.id.text_message);
        home.onTicketRead(Ticket.create("11111111", null, Ticket.Source.BARCODE, Ticket.Maker.CAMERA));
        await(() -> message.getText().toString().contains("Gate 3"), 10000);
        assertEquals(home.getString(R.string.home_result_valid), result.getText().toString());

        home.onTicketRead(Ticket.create("22222222", null, Ticket.Source.BARCODE, Ticket.Maker.CAMERA));
        await(() -> message.getText().toString().contains("Not valid"), 10000);
        assertEquals(home.getString(R.string.home_result_not_valid), result.getText().toString());
    }

    @Test
    public void serverTimeSetupNameAndLanguageReachThePreferences() throws Exception {
        DefaultHomeActivity home = startConnected();
        server.command("time 20300102030405");
        server.command("setup 000D 0 1 00FF00 5 3");
        server.command("desc Gate North");
        assertNotNull(server.awaitReceived("SENT DESC", 10000));
        shadowOf(Looper.getMainLooper()).idle();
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
        await(home::isFinishing, 5000);
        assertEquals("it", prefs.getString("pref_setup_language", null));
    }
}
