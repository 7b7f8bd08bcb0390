/*
 * Builds a ReaderActivity around a TicketReader configured per test. It checks that each source
 * (embedded and one-shot cameras, Honeywell, Newland, Point Mobile and demo mode) delivers codes
 * to the callback. The static setup consumer must be set before the activity is built, because
 * createTicketReader runs during setup and applies it to a builder that already holds the activity
 * and callback. Reads land in lists checked after the main looper is idled, and tearDown closes
 * the screen so each test releases its reader.
 */
package it.renvalor.stadio.ghs.barcodeReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;

import com.budiyev.android.codescanner.CodeScannerView;
import com.google.zxing.BarcodeFormat;
import com.honeywell.aidc.BarcodeReader;
import com.scandit.datacapture.barcode.data.Symbology;
import com.scandit.datacapture.core.source.Camera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import device.sdk.ScanManager;
import it.renvalor.stadio.ghs.BuildConfig;
import it.renvalor.stadio.ghs.R;
import it.renvalor.stadio.ghs.barcodeReader.nfc.NfcCardDecoder;
import it.renvalor.stadio.ghs.data.Ticket;
import it.renvalor.stadio.ghs.ui.CodeScannerActivity;
import it.renvalor.stadio.ghs.ui.DefaultHomeActivity;

@RunWith(RobolectricTestRunner.class)
public class TicketReaderTest {

    /** A screen that reads tickets as the app's screens do; each test sets up its reader. */
    public static class ReaderActivity extends TicketReaderReceiverActivity implements TicketReader.Callback {
        /**
         * Id given to the container view in onCreate; useScanditFragment places its fragment
         * there.
         */
        static final int CONTAINER = 0x7f0f0001;
        /**
         * Static and shared: start overwrites it for every activity built, including those of
         * NfcCardDecoderTest.
         */
        static Consumer<TicketReader.Builder> setup;
        /**
         * Copy-on-write lists, so a callback from another thread and the test's checks can touch
         * them at the same time.
         */
        final List<Ticket> tickets = new CopyOnWriteArrayList<>();
        final List<String> read = new CopyOnWriteArrayList<>();
        final List<Object> failures = new CopyOnWriteArrayList<>();

        @Override protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(CONTAINER);
            setContentView(container);
        }

        @Override protected TicketReader createTicketReader() {
            TicketReader.Builder builder = new TicketReader.Builder().withActivity(this).setCallback(this);
            setup.accept(builder);
            return builder.create();
        }

        @Override public void onTicketRead(Ticket ticket) { tickets.add(ticket); read.add(ticket.getCode()); }
        /**
         * A failure is stored as its ticket when there is one, otherwise as the exception.
         */
        @Override public void onTicketReadFailure(Ticket ticket, Throwable ex) { failures.add(ticket != null ? ticket : ex); }
        @Override public void onTicketReaderTriggerChanged(boolean trigger, int maker) { }
        @Override public void onTicketReaderNotAvailable() { }
        @Override public void onNfcNotAvailable() { }
        @Override public void onNfcDisabled() { }
        @Override protected void onTicketReaderCreated(TicketReader ticketReader) { }
        /**
         * Reads pre_nfc_uid_reverse when the decoder is created, so a test must commit it before
         * starting the reader.
         */
        @Override protected void onNfcCardDecoderCreated(NfcCardDecoder nfcCardDecoder) {
            nfcCardDecoder.setReverseUid(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pre_nfc_uid_reverse", false));
        }
    }

    private ActivityController<ReaderActivity> mController;

    /**
     * Package-private so NfcCardDecoderTest can start the same screen without the camera
     * permission; the extra idle runs work that setup posted to the main looper.
     */
    static ActivityController<ReaderActivity> start(Consumer<TicketReader.Builder> setup) {
        ReaderActivity.setup = setup;
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private ReaderActivity startReader(Consumer<TicketReader.Builder> setup) {
        // The camera permission is granted before the screen starts, so sources that need it can
        // open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        mController = start(setup);
        return mController.get();
    }

    @After
    public void tearDown() {
        // closing the screen releases the reader and its sources
        mController.pause().stop().destroy();
    }

    /**
     * Advances the test clock by millis, then sleeps 5 ms of real time so background threads can
     * act on it.
     */
    private static void idle(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(5);
    }

    @Test
    public void embeddedCameraReadReachesCallback() {
        ReaderActivity activity = startReader(b -> b.useScanditFragment(ReaderActivity.CONTAINER, "licence"));
        activity.getTicketReader().showCamera();
        shadowOf(Looper.getMainLooper()).idle();
        Camera.getDefaultCamera().scan("CAM123", Symbology.QR);
        // The idle lets the read reach the callback before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("CAM123"), activity.read);
    }

    /** Hidden right after a read, the camera stays off until it is shown again. */
    @Test
    public void embeddedCameraHiddenAfterAReadStaysOff() throws InterruptedException {
        ReaderActivity activity = startReader(b -> b.useScanditFragment(ReaderActivity.CONTAINER, "licence").enableContinuosReading(2000));
        activity.getTicketReader().showCamera();
        shadowOf(Looper.getMainLooper()).idle();
        Camera.getDefaultCamera().scan("CAM1", Symbology.QR);
        // hideCamera is called right after the read, before any waiting; CAM2, scanned while
        // hidden, must never arrive.
        activity.getTicketReader().hideCamera();
        idle(500);
        Camera.getDefaultCamera().scan("CAM2", Symbology.QR);
        idle(500);
        assertEquals(List.of("CAM1"), activity.read);
        // Showing the camera again is enough for the next scan to be read, with no further wait.
        activity.getTicketReader().showCamera();
        shadowOf(Looper.getMainLooper()).idle();
        Camera.getDefaultCamera().scan("CAM3", Symbology.QR);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("CAM1", "CAM3"), activity.read);
    }

    @Test
    public void oneShotCameraReadReachesCallback() {
        ReaderActivity activity = startReader(TicketReader.Builder::useCameraActivity);
        // Starts CodeScannerActivity for a result; the test then plays that activity itself with
        // the started intent.
        activity.getTicketReader().showOneTimeCamera("title");
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CodeScannerActivity.class.getName(), started.getComponent().getClassName());
        CodeScannerActivity scanner = Robolectric.buildActivity(CodeScannerActivity.class, started).setup().get();
        ((CodeScannerView) scanner.findViewById(R.id.scanner_view)).scan("ONE456", BarcodeFormat.CODE_128);
        shadowOf(Looper.getMainLooper()).idle();
        // The scanner's result code and intent are returned by hand, as Android would when it
        // finishes.
        shadowOf(activity).receiveResult(started, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ONE456"), activity.read);
    }

    /** The screen is recreated (e.g. turned) while the scanner screen is open: its result must not crash it. */
    @Test
    public void cameraResultAfterRecreationDoesNotCrash() {
        ReaderActivity activity = startReader(TicketReader.Builder::useCameraActivity);
        activity.getTicketReader().showCamera();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // recreate builds a new instance, and the result is delivered to it for a request the old
        // instance made.
        ReaderActivity recreated = mController.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(recreated).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("it.renvalor.stadio.ghs.EXTRA_CODE_SCANNER_CODE", "ROT1"));
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing is read, and reaching this line means no exception was thrown.
        assertEquals(List.of(), recreated.read);
    }

    /** A device model without one of the enabled decoders still gets the trigger mode and beep settings. */
    @Test
    public void honeywellSettingsApplyPastAnUnsupportedDecoder() throws Exception {
        // Listed properties are rejected by the claimed reader; the list is static, so finally
        // empties it for later tests.
        BarcodeReader.UNSUPPORTED.add("DEC_HANXIN_ENABLED");
        try {
            startReader(b -> b.setTicketReaderType("HONEYWELL").beepOnGoodRead()
                    .enableBarcodes(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())));
            BarcodeReader reader = BarcodeReader.claimed();
            // Trigger mode and the good-read beep are still set even though setting
            // DEC_HANXIN_ENABLED was rejected.
            assertEquals("clientControl", reader.getStringProperty("TRIG_CONTROL_MODE"));
            assertTrue(reader.getBooleanProperty("NTF_GOOD_READ_ENABLED"));
        } finally {
            BarcodeReader.UNSUPPORTED.clear();
        }
    }

    @Test
    public void newlandBroadcastReachesCallback() {
        ReaderActivity activity = startReader(b -> b.setTicketReaderType("NEWLAND"));
        // Newland results arrive as a broadcast, with the code in SCAN_BARCODE1 and SCAN_STATE set
        // to "ok".
        activity.sendBroadcast(new Intent("nlscan.action.SCANNER_RESULT").putExtra("SCAN_BARCODE1", "NL789").putExtra("SCAN_STATE", "ok"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("NL789"), activity.read);
    }

    /** Its receiver, unregistered on pause, must not be unregistered again when the screen closes. */
    @Test
    public void pointMobileReadReachesCallbackAndScreenCloses() {
        ReaderActivity activity = startReader(b -> b.setTicketReaderType("POINTMOBILE"));
        // A double unregister would show in tearDown, which pauses and then destroys the screen.
        ScanManager.scan(activity, "PM321", "QR");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("PM321"), activity.read);
    }

    @Test
    public void demoModeDeliversProgressiveTicketsWithoutHardwareSource() throws Exception {
        // createDemoTicketFactory is private, so it is reached by reflection on an activity that
        // is built but never set up.
        Method factory = DefaultHomeActivity.class.getDeclaredMethod("createDemoTicketFactory", int.class, boolean.class);
        factory.setAccessible(true);
        TicketReader.TicketFactory progressive = (TicketReader.TicketFactory) factory.invoke(
                Robolectric.buildActivity(DefaultHomeActivity.class).get(), 2, false);
        ReaderActivity activity = startReader(b -> b.setTicketReaderType(BuildConfig.TICKET_READER));
        activity.getTicketReader().demoMode(true, 1000, 2, progressive);
        // the presses run on the reader's demo thread, on the test clock; then the count is spent
        for (int i = 0; i < 400 && activity.read.size() < 2; i++) idle(250);
        // Twenty more rounds, five seconds of test clock, make sure no third ticket follows.
        for (int i = 0; i < 20; i++) idle(250);
        // The progressive factory numbers tickets as eight zero-padded digits starting from 1.
        assertEquals(List.of("00000001", "00000002"), activity.read);
    }
}
