package it.renvalor.stadio.ghs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import it.renvalor.stadio.ghs.R;
import it.renvalor.stadio.ghs.license.LicenseManager;
import it.renvalor.stadio.guardianlib.GSHelper;
import standin.LicenseServer;

/** The licence request screen against the refusing stand-in, and its slots answer. */
@RunWith(RobolectricTestRunner.class)
public class LicenseRequestTest {
    /**
     * Prefix for the screen's intent extras; start appends AUTO_CHECK to ask for a status check as
     * soon as the screen opens.
     */
    private static final String EXTRA = "it.renvalor.stadio.ghs.EXTRA_LICENSE_";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void device() {
        // The same ANDROID_ID for every test, written before any activity is built and reads it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d5e6f");
    }

    private ActivityController<LicenseCheckerReloadedActivity> start(int port, boolean autoCheck) {
        // commit is synchronous, so the server address is stored before the activity reads it
        // during setup.
        prefs.edit().putString("pref_lic_license_server", "127.0.0.1:" + port).commit();
        Intent intent = new Intent("it.renvalor.stadio.ghs.action.CHECK_LICENSE").addCategory(Intent.CATEGORY_DEFAULT);
        if (autoCheck) {
            intent.putExtra(EXTRA + "AUTO_CHECK", true);
        }
        // setup runs create, start, postCreate, resume and visible, so with AUTO_CHECK a request
        // may already be in flight when this returns.
        return Robolectric.buildActivity(LicenseCheckerReloadedActivity.class, intent).setup();
    }

    @Test
    public void formIsSavedSentAndRefused() throws Exception {
        prefs.edit().putString("pref_lic_license_owner", "owner@example.org").commit();
        // Port 0 lets the server pick a free port; the resource block closes it before the saved
        // form fields are checked, so those checks do not depend on a live server.
        try (LicenseServer server = LicenseServer.start(0)) {
            Activity activity = start(server.getPort(), true).get();
            // the automatic status check: the stand-in holds no licence for this device
            await(() -> prefs.getInt("lic_validity", 0) == LicenseManager.LICENSE_INVALIDATED);
            // The owner field is filled from the preference written before the screen opened.
            assertEquals("owner@example.org", field(activity, R.id.text_owner).getText().toString());
            field(activity, R.id.text_firstname).setText("Anna");
            field(activity, R.id.text_lastname).setText("Rossi");
            field(activity, R.id.text_organization).setText("Stadio");
            activity.findViewById(R.id.btn_send).performClick();
            // The owner is refused; the names typed above are then expected in preferences, read
            // after the server has closed.
            assertEquals(activity.getString(R.string.license_online_owner_not_valid), answer());
        }
        assertEquals("Anna", prefs.getString("pref_lic_license_firstname", null));
        assertEquals("Rossi", prefs.getString("pref_lic_license_lastname", null));
        assertEquals("Stadio", prefs.getString("pref_lic_license_organization", null));
        assertNotEquals(LicenseManager.ALLOWED, LicenseManager.getLicenseManager().readLicense().Validity);
    }

    @Test
    public void slotsAnswerWarnsWhenEmptyElseTheChosenSlotIsSent() throws Exception {
        // A one-element array lets the handler lambda read a slot list that the test replaces
        // between requests; it starts empty.
        String[] answer = {"[]"};
        // Each request body is URL-decoded and queued here, so the test can later inspect what the
        // screen sent.
        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            received.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
            // Every reply says more_slots_available; only the slots array differs between the two
            // sends.
            byte[] body = ("{\"resp\":\"more_slots_available\",\"slots\":" + answer[0] + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            prefs.edit().putString("pref_lic_license_owner", "owner@example.org").commit();
            ActivityController<LicenseCheckerReloadedActivity> controller = start(server.getAddress().getPort(), false);
            LicenseCheckerReloadedActivity activity = controller.get();
            activity.findViewById(R.id.btn_send).performClick();
            // An empty slots array yields the error dialog with "empty slots" as its argument
            // instead of opening the chooser.
            assertEquals(activity.getString(R.string.license_online_error2, "empty slots"), answer());

            // Two slots, S0 and S1, so the next send must start the slot chooser for a result
            // instead of showing an error.
            answer[0] = "[{\"slot\":\"S0\",\"expiration\":0},{\"slot\":\"S1\",\"expiration\":271231}]";
            activity.findViewById(R.id.btn_send).performClick();
            ShadowActivity.IntentForResult chooser = null;
            // The send is asynchronous; up to 200 rounds, about 10 s, are polled until the
            // chooser's start is recorded.
            for (int i = 0; i < 200 && chooser == null; i++) {
                idle();
                chooser = shadowOf(activity).getNextStartedActivityForResult();
            }
            assertEquals(1009, chooser.requestCode);
            assertEquals("it.renvalor.stadio.ghs.action.CHOOSE_SLOT_LICENSE", chooser.intent.getAction());

            // The chooser is built from a copy of the intent the screen started; that intent must
            // carry both slots, since the list then shows two rows.
            LicenseSlotChooserActivity slots = Robolectric.buildActivity(LicenseSlotChooserActivity.class, new Intent(chooser.intent)).setup().get();
            RecyclerView list = slots.findViewById(R.id.list_slot);
            // Lets the adapter lay out its rows before they are counted.
            idle();
            assertEquals(2, list.getChildCount());
            list.getChildAt(0).performClick();  // the slot with an expiration comes before the unlimited one
            assertTrue(slots.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(slots).getResultCode());

            // Drops the bodies of earlier sends so the next poll returns only the request made
            // after the choice.
            received.clear();
            // Hands the chooser's result back to the screen under the recorded intent, as if the
            // chooser had returned it.
            shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, shadowOf(slots).getResultIntent());
            // Pausing and resuming runs the screen's lifecycle callbacks after the result, as
            // after a real return from the chooser, before the follow-up request is awaited.
            controller.pause().resume();
            String request = null;
            for (int i = 0; i < 200 && request == null; i++) {
                idle();
                request = received.poll();
            }
            // The follow-up request must name S1, the slot in row 0, and the owner from
            // preferences; on failure the body itself is the message.
            assertTrue(request, request.contains("slot=S1") && request.contains("owner=owner@example.org"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aTokenOnlyRequestFollowsATemporaryRedirect() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/old")) {
                exchange.getResponseHeaders().add("Location", "/new");
                exchange.sendResponseHeaders(307, -1);
            } else {
                byte[] body = "{\"resp\":\"moved\"}".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // as on the device, the HTTP stack leaves a POST's 307 to the app
        HttpURLConnection.setFollowRedirects(false);
        try {
            // Holds the resp string or the error object; null means nothing has arrived yet.
            Object[] result = {null};
            new GSHelper.Builder()
                    .setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/old")
                    .authToken("t")
                    .onResponse(response -> result[0] = response.optString("resp"))
                    .onError(error -> result[0] = error)
                    .send();
            // moved comes only from the /new path, so getting it proves GSHelper itself followed
            // the 307 from /old.
            await(() -> result[0] != null);
            assertEquals("moved", result[0]);
        } finally {
            HttpURLConnection.setFollowRedirects(true);
            server.stop(0);
        }
    }

    private static TextView field(Activity activity, int id) {
        // The ids name TextInputLayout wrappers; the text lives in their inner EditText.
        return ((TextInputLayout) activity.findViewById(id)).getEditText();
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // Idling runs only main-thread work, so the sleep gives background network threads time to
        // post their results.
        Thread.sleep(50);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
        }
        // The condition is checked again after the loop so a timeout fails here, not in a later
        // null access.
        assertTrue(condition.getAsBoolean());
    }

    /** The message of the dialog that follows the waiting dialog. */
    private static String answer() throws InterruptedException {
        // ProgressDialog is also an AlertDialog, so it is excluded to wait for the answer dialog
        // shown after it.
        await(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        return message;
    }
}
