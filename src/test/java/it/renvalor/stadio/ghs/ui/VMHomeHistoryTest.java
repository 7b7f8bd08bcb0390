/*
 * Seeds two ticket unlock requests directly into the tVirtualReaderTargetRequests table, one
 * PASSED and one UNAUTHORIZED, then opens the home screen through VMHomeScreen and checks its
 * history page. The list is compared as the joined row text that await polls for. Filter toggles
 * must leave only the refused request, with a count of 1/2. Pressing retry on that row must bring
 * up the status page for a new request with the same ticket code.
 */
package it.renvalor.stadio.ghs.ui;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.renvalor.stadio.ghs.R;
import it.renvalor.stadio.ghs.data.DataBaseHelper;
import it.renvalor.stadio.ghs.data.VMTargetRequest;

@RunWith(RobolectricTestRunner.class)
public class VMHomeHistoryTest extends VMHomeScreen {

    /** A past ticket request as the screen stores it. */
    private static void store(SQLiteDatabase db, int id, int target, String code, int status) {
        // Only id, target, code and status differ between rows; the action is always a ticket
        // unlock and the counters start at 0.
        ContentValues row = new ContentValues();
        row.put("nRequestId", id);
        row.put("nTargetId", target);
        row.put("nAction", VMTargetRequest.ACTION_VM_TICKET_UNLOCK);
        row.put("cCode", code);
        row.put("nPassageDirection", 73);
        row.put("nManualUnlocks", 0);
        row.put("nToDoUnlocks", 0);
        row.put("nDonePassages", 0);
        row.put("nRequestStatus", status);
        row.put("cLastModified", "20260101120000");
        db.insert("tVirtualReaderTargetRequests", null, row);
    }

    @Test
    public void historyFiltersByStatusAndRetries() throws Exception {
        // Both rows are written and the helper closed before the screen opens, so the history
        // finds them at start.
        try (DataBaseHelper helper = new DataBaseHelper(RuntimeEnvironment.getApplication())) {
            store(helper.getWritableDatabase(), 1, 7, "T100", VMTargetRequest.RequestStatus.PASSED);
            store(helper.getWritableDatabase(), 2, 12, "X999", VMTargetRequest.RequestStatus.UNAUTHORIZED);
        }
        open();
        // Page 4 of the home screen is the request history.
        showPage(4);
        View history = page(VMTargetRequestHistoryFragment.class);
        RecyclerView list = history.findViewById(R.id.list_request);
        // Both rows appear with their status text, T100 Passed first.
        await(() -> rows(list, R.id.text_request_info, R.id.text_request_status)
                .equals("Unlock with ticket T100 Passed|Unlock with ticket X999 Not authorised|"));

        // only the refused ones
        history.findViewById(R.id.btn_filter).performClick();
        history.findViewById(R.id.btn_filter_passed).performClick();
        history.findViewById(R.id.btn_filter_authorized).performClick();
        history.findViewById(R.id.btn_filter_noterror).performClick();
        await(() -> rows(list, R.id.text_request_info).equals("Unlock with ticket X999|"));
        // 1 of the 2 stored rows passes the filter.
        assertEquals("1/2", ((TextView) history.findViewById(R.id.text_filter_count)).getText().toString());

        // retry: a new request for the same target and code waits for confirmation
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_request_retry).performClick();
        TextView info = page(VMTargetRequestStatusFragment.class).findViewById(R.id.text_request_info);
        await(() -> "Unlock with ticket X999".equals(info.getText().toString()));
    }
}
