/*
 * Drives the readers page of the home screen opened through VMHomeScreen. The first test refreshes
 * the list, expects the server to see a GLIST request, and shows all readers grouped by sector. It
 * then selects two and sends them an emergency-on special action. The readers must then show
 * Emergency, and the last cached request must carry the combined action flags and reach PASSED.
 * The second test checks the type filter's selection limit and that BACK closes the screen when no
 * reader is selected and the filter sheet is hidden.
 */
package it.renvalor.stadio.ghs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import it.renvalor.stadio.ghs.R;
import it.renvalor.stadio.ghs.data.VMTargetRequest;

@RunWith(RobolectricTestRunner.class)
public class VMHomeReadersTest extends VMHomeScreen {

    /** A pull on the list: Robolectric draws nothing, so the spinner's animation never ends by itself. */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // mListener is private in SwipeRefreshLayout and is read by name, so a change to that
        // field in the library breaks pull.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Refreshing is set first, as a real pull would, before the listener runs.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void specialActionOnTwoReadersIsSentAndCompletes() throws Exception {
        open();
        showPage(2);
        View readers = page(VMTargetRequestReadersFragment.class);
        RecyclerView list = readers.findViewById(R.id.list_reader);
        pull(readers.findViewById(R.id.swipe_list_reader));
        // The refresh must send the reader list request to the server.
        serverSaw("SENT GLIST 3");
        // by sector; at first only the readers that need attention (offline)
        await(() -> rows(list).equals("[N] North|8 North gate 2 Offline|"));
        // Show all adds the online readers, grouped under their sector headers.
        readers.findViewById(R.id.btn_show_all).performClick();
        await(() -> rows(list).equals("[N] North|7 North gate Online|8 North gate 2 Offline|[S] South|12 South gate Online|"));
        // A long click on position 1, reader 7 under the North header, starts selection; the plain
        // click then adds reader 8.
        list.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("2 readers selected", ((TextView) readers.findViewById(R.id.text_reader_selected)).getText().toString());
        // Done takes the two selected readers to the special action page.
        readers.findViewById(R.id.btn_done).performClick();

        View special = page(VMTargetRequestSpecialFragment.class);
        RecyclerView chosen = special.findViewById(R.id.list_reader);
        await(() -> rows(chosen).equals("7 North gate Online|8 North gate 2 Offline|"));
        special.findViewById(R.id.btn_action_emergency_on).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The confirm control is operated by a swipe, not a click.
        swipe(special.findViewById(R.id.btn_request_confirm));
        serverSaw("VM SPECIAL EMERGENCY on readers=[7, 8]");
        await(() -> rows(chosen).equals("7 North gate Emergency|8 North gate 2 Emergency|"));
        VMTargetRequest[] requests = mHome.getWhiteList().getVMTargetRequestCache().toArray(null);
        // The request just sent is the last one in the white list's request cache.
        VMTargetRequest sent = requests[requests.length - 1];
        // The action is the special base value with both the emergency flag and the on flag ORed
        // in.
        assertEquals(VMTargetRequest.ACTION_VM_SPECIAL | VMTargetRequest.ACTION_FLAG_EMERGENCY | VMTargetRequest.ACTION_FLAG_SPECIAL_ON, sent.getAction());
        await(() -> sent.getRequestStatus() == VMTargetRequest.RequestStatus.PASSED);
    }

    @Test
    public void filterLimitsHoldAndBackLeavesTheScreen() throws Exception {
        open();
        showPage(2);
        View readers = page(VMTargetRequestReadersFragment.class);
        // two of the four types, then at most three: checking the third locks the fourth out
        View other = readers.findViewById(R.id.btn_filter_other), pda = readers.findViewById(R.id.btn_filter_pda);
        other.performClick();
        pda.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((MultiSelectToggleGroupEx) readers.findViewById(R.id.group_filter_type)).setMaxSelectCount(3);
        pda.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reaching the maximum disables the other type's button.
        assertFalse(other.isEnabled());

        // no reader selected and the filter sheet hidden: BACK leaves the screen
        readers.requestFocus();
        mHome.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mHome.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(mHome.isFinishing());
    }
}
