/*
 * Drives the virtual reader screen end to end against the central server peer. A ticket read by
 * the camera and one typed on the keyboard are each confirmed with a swipe on the status page. For
 * each, the test checks the event the server logs and the steps the status list shows. It then
 * checks how the pager and the retry button behave after Back, and that the action grid still
 * selects by tag once a child is removed.
 */
package it.renvalor.stadio.ghs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import it.renvalor.stadio.ghs.R;
import it.renvalor.stadio.guardianlib.ViewPagerEx;

@RunWith(RobolectricTestRunner.class)
public class VMHomeRequestTest extends VMHomeScreen {

    /** The steps of the request on the status page, once it was sent. */
    private static String steps(View status) {
        // The list is looked up on every call, so a page that has no step list yet gives an empty
        // string instead of failing. Otherwise each row's status text is closed by '|', as in
        // "Sent to the central system|Authorised|Passed|".
        RecyclerView list = status.findViewById(R.id.list_step);
        return list == null ? "" : rows(list, R.id.text_request_status);
    }

    @Test
    public void ticketRequestIsAuthorisedThenPassedAndAnUnlistedCodeIsRefused() throws Exception {
        // Written before open(), and target 7 is the target the server then logs for both tickets.
        prefs().edit().putInt("pref_vm_last_target_id", 7).commit();
        open();
        View status = page(VMTargetRequestStatusFragment.class);
        TextView info = status.findViewById(R.id.text_request_info);
        // a swipe on the status page before any request does nothing
        swipe(status.findViewById(R.id.btn_request_confirm));

        // the camera reads a code, confirmed with a swipe
        mHome.findViewById(R.id.btn_toggle_camera).performClick();
        // The camera page is started for a result. Waiting until it is queued avoids taking a null
        // request, and taking it consumes it, so later peeks see only newer starts.
        await(() -> shadowOf(mHome).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult camera = shadowOf(mHome).getNextStartedActivityForResult();
        assertEquals(CodeScannerActivity.class.getName(), camera.intent.getComponent().getClassName());
        // The code comes back under the scanner's extra key with RESULT_OK, which is the shape the
        // screen reads a scanned code from.
        shadowOf(mHome).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("it.renvalor.stadio.ghs.EXTRA_CODE_SCANNER_CODE", "T100"));
        await(() -> "Unlock with ticket T100".equals(info.getText().toString()));
        swipe(status.findViewById(R.id.btn_request_confirm));
        serverSaw("VM TICKET target=7 code=T100 VALID");
        await(() -> steps(status).equals("Sent to the central system|Authorised|Passed|"));
        assertEquals("retry", status.findViewById(R.id.btn_request_retry_abort).getTag());

        // back on the action page, a typed code the central system does not know
        mHome.onBackPressed();
        mHome.findViewById(R.id.btn_toggle_keyboard).performClick();
        TextView code = mHome.findViewById(R.id.text_ticket_code);
        code.setText("X999");
        // IME_ACTION_DONE submits the typed code as the keyboard's Done key would, with no
        // separate button involved.
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        await(() -> "Unlock with ticket X999".equals(info.getText().toString()));
        swipe(status.findViewById(R.id.btn_request_confirm));
        serverSaw("VM TICKET target=7 code=X999 NOT VALID");
        await(() -> steps(status).equals("Sent to the central system|Not authorised|"));

        // back on the action page, the status page swiped to again: a retry from it, cancelled
        // with Back, leaves the status page in front
        mHome.onBackPressed();
        ViewPagerEx pager = mHome.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        showPage(1);
        assertEquals("retry", status.findViewById(R.id.btn_request_retry_abort).getTag());
        status.findViewById(R.id.btn_request_retry_abort).performClick();
        // Pager scrolling turning off is taken as the sign that the retry has started. Back is
        // pressed only then, so it meets the running retry.
        await(() -> !pager.isScrollEnabled());
        mHome.onBackPressed();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void actionGridSelectsAfterTheSelectedButtonIsRemoved() throws Exception {
        open();
        GridLayoutEx grid = mHome.findViewById(R.id.action_group);
        // Going by the test name, the button tagged 130 is the selected one. Removing it first
        // checks that selectByTag still works when the earlier selection is no longer a child of
        // the grid.
        grid.removeView(grid.findViewWithTag("130"));
        grid.selectByTag("3");
        assertTrue(grid.findViewWithTag("3").isSelected());
    }
}
