/*
 * Checks how the screen gets its targets. It covers the selector opened from the gate button, the
 * refresh round trip that makes the server send the target list, the choice that labels the gate
 * button and the last-used order. It also checks that in caller mode the screen connects to the
 * server itself.
 */
package it.renvalor.stadio.ghs.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.renvalor.stadio.ghs.R;

@RunWith(RobolectricTestRunner.class)
public class VMHomeTargetTest extends VMHomeScreen {

    @Test
    public void targetListArrivesAndATargetIsChosen() throws Exception {
        open();
        TextView gate = mHome.findViewById(R.id.btn_gate_selector);
        gate.performClick();
        VMTargetSelector selector = openSelector();
        assertEquals("", rows(selector.findViewById(R.id.list_target)));
        // no targets yet: refresh asks the central system, and the selector opens again on them
        shadowOf(selector).clickMenuItem(R.id.action_refresh);
        // Refresh ends the selector with a result. Handing that result back is what leads to the
        // server logging that it sent two targets and to the selector being started again.
        returnFrom(selector);
        serverSaw("SENT VLIST 2");
        await(() -> shadowOf(mHome).peekNextStartedActivityForResult() != null);
        selector = openSelector();
        RecyclerView list = selector.findViewById(R.id.list_target);
        assertEquals("7 North gate|12 South gate|", rows(list, R.id.text_target_id, R.id.text_target_descr));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        returnFrom(selector);
        assertEquals("[12] South gate", gate.getText().toString());
        // the last used target comes first
        gate.performClick();
        assertEquals("12|7|", rows(openSelector().findViewById(R.id.list_target), R.id.text_target_id));
    }

    @Test
    public void inCallerModeTheScreenConnectsToPrefCaPort() throws Exception {
        mServer = server();
        // listen() with port 0 returns the port actually bound, and that port goes into the
        // preferences before start().
        int port = mServer.listen("127.0.0.1", 0);
        prefs().edit().putBoolean("pref_ca_connection_caller_mode", true).putInt("pref_ca_port", port).commit();
        start();
        await(() -> mServer.isConnected());
        // The third entry of the server's log is the screen's greeting, carrying device id
        // 0.0.0.1.
        assertEquals("HELLO 0.0.0.1", mServer.received().get(2));
    }
}
