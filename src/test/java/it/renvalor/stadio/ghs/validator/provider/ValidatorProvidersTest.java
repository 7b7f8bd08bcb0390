/*
 * Tests the central server channels below the screens. PdaEmulator and VMPDAEmulator are fed
 * packets straight through parsePacket, with no socket. HelloSocketFactory and
 * IvreaSistemiEmulator talk over loopback sockets, where the test plays the server and reads and
 * writes its lines. Every channel gets the same proxy callback, and each test dismisses what it
 * built.
 */
package it.renvalor.stadio.ghs.validator.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import it.renvalor.stadio.ghs.GuardianApplication;
import it.renvalor.stadio.ghs.data.Ticket;
import it.renvalor.stadio.ghs.data.VMTargetRequest;
import it.renvalor.stadio.ghs.data.WhiteList;
import it.renvalor.stadio.ghs.validator.TicketValidator;
import it.renvalor.stadio.ghs.validator.ValidatorResponse;

/** The central server channels as the home screens join them, with the test playing the server. */
@RunWith(RobolectricTestRunner.class)
public class ValidatorProvidersTest {

    /** A home screen's callback that only answers the status questions (battery 0, not charging, ...). */
    private static VMProviderCallback callback() {
        // Every method returns false for boolean, 0f for float, 0 for int and null otherwise. A
        // callback method with another primitive return type would make the proxy throw
        // NullPointerException, since null cannot be unboxed.
        return (VMProviderCallback) Proxy.newProxyInstance(VMProviderCallback.class.getClassLoader(), new Class<?>[]{VMProviderCallback.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? (Object) false
                        : method.getReturnType() == float.class ? (Object) 0f : method.getReturnType() == int.class ? (Object) 0 : null);
    }

    private static Ticket ticket(String code) {
        return Ticket.create(code, null, Ticket.Source.BARCODE, Ticket.Maker.CAMERA);
    }

    private static PdaEmulator.Packet packet(int command, byte[] data) {
        PdaEmulator.Packet packet = new PdaEmulator.Packet();
        packet.charset = StandardCharsets.UTF_8;
        packet.reset();
        packet.command = command;
        packet.data = data;
        return packet;
    }

    @Test
    public void aTicketNoProviderAnswersIsAnsweredAndTheNextOneIsValidatedToo() throws Exception {
        // as the performance screen joins them: one channel, here not connected
        CopyOnWriteArrayList<ValidatorResponse> responses = new CopyOnWriteArrayList<>();
        TicketValidator validator = new TicketValidator.Builder()
                .addProvider(new PdaEmulator(RuntimeEnvironment.getApplication(), "01234567890", 1, 1000, StandardCharsets.UTF_8, null, null, callback()))
                .create(new TicketValidator.Callback() {
                    public void onValidationAccepted(Ticket ticket) {
                    }

                    public void onValidationSkipped(Ticket ticket) {
                    }

                    public void onValidationResponse(ValidatorResponse response) {
                        responses.add(response);
                    }
                });
        // The second ticket is sent only after the first has its failed response, which checks
        // that the validator still takes and answers work. Each round waits up to 5 s for exactly
        // i responses in all.
        for (int i = 1; i <= 2; i++) {
            assertTrue(validator.requestValidation(ticket("1111111" + i)));
            for (int t = 0; t < 100 && responses.size() < i; t++) Thread.sleep(50);
            assertEquals(i, responses.size());
            assertFalse(responses.get(i - 1).isSuccessful());
        }
        validator.dismiss();
    }

    @Test
    public void aTicketTheServerLeftUnansweredIsNoLongerShownAfterTheTimeout() throws Exception {
        PdaEmulator channel = new PdaEmulator(RuntimeEnvironment.getApplication(), "01234567890", 1, 1000, StandardCharsets.UTF_8, null, null, callback());
        // the server's challenge for the key: each byte XOR (key[a] + a) over the key
        int mask = 0;
        byte[] key = "01234567890".getBytes(StandardCharsets.US_ASCII);
        // For the 11-byte key the mask is the XOR of key[a] + a for a from 0 to 10. It fills the
        // second half of the challenge, against '0' in the first half.
        for (int a = 0; a < key.length; a++) mask ^= key[a] + a;
        byte[] challenge = new byte[16];
        Arrays.fill(challenge, 0, 8, (byte) '0');
        Arrays.fill(challenge, 8, 16, (byte) ('0' ^ mask));
        assertTrue(channel.parsePacket(packet(PdaEmulator.CMD_CHALLENGE, challenge)));

        // No server answers, so validate returns the timeout response. The status request after it
        // is answered into status.resp.
        ValidatorResponse response = channel.validate(ticket("12345678"));
        assertEquals("timeout", response.getResponse());
        PdaEmulator.Packet status = packet(PdaEmulator.CMD_STATUSRQ, PdaEmulator.Packet.EMPTYDATA);
        channel.parsePacket(status);
        // The first eight characters of the reply must all be '0', which the test name ties to the
        // ticket no longer being shown.
        assertEquals("00000000", new String(status.resp, 0, 8, StandardCharsets.US_ASCII));
        channel.dismiss();
    }

    @Test
    public void aListThatCannotBeUnzippedIsAnsweredWithTheErrorAndFailsItsRequest() throws Exception {
        GuardianApplication app = (GuardianApplication) RuntimeEnvironment.getApplication();
        boolean[] created = new boolean[1];
        // as the virtual reader screen makes it
        WhiteList whiteList = new WhiteList.Builder()
                .useVMTargetRequestCache(app.getVMTargetRequestCache())
                .useVMTargetPool(app.getVMTargetPool(), false)
                .useVMReaderPool(app.getVMReaderPool())
                .create(app, new WhiteList.WhiteListCallback() {
                    public void onWhiteListCreated(WhiteList whiteList) {
                        created[0] = true;
                    }

                    public void onWhiteListWritingData(WhiteList whiteList, int action, boolean bulk) {
                    }
                });
        // WhiteList reports creation through its callback. Up to 100 rounds of idling the main
        // looper and sleeping 50 ms, about 5 s, wait for onWhiteListCreated.
        for (int t = 0; t < 100 && !created[0]; t++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(created[0]);
        VMPDAEmulator channel = new VMPDAEmulator(app, "01234567890", 1, 1000, StandardCharsets.UTF_8, whiteList, null, callback());
        // a zip cut short by the link: its entry's data ends early
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("list"));
            // Seeded random bytes barely compress, so the deflated entry stays far longer than the
            // 200 bytes kept below. The cut therefore falls inside its data, the same way on every
            // run.
            byte[] random = new byte[4096];
            new java.util.Random(1).nextBytes(random);
            out.write(random);
        }
        byte[] cut = Arrays.copyOf(zip.toByteArray(), 200);
        for (String tag : new String[]{"VLIST", "GLIST"}) {
            // Each list has its own request. It is saved before its answer is parsed, and its
            // status is what the last assert reads.
            VMTargetRequest request = tag.equals("VLIST") ? whiteList.requestVMTargetList() : whiteList.requestVMReaderList();
            whiteList.saveVMTargetRequest(request);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write(tag.getBytes(StandardCharsets.US_ASCII));
            // The payload is the tag, then the data length as four upper-case hex digits (200
            // becomes "00C8"), then the cut zip.
            data.write(String.format("%04X", cut.length).getBytes(StandardCharsets.US_ASCII));
            data.write(cut);
            PdaEmulator.Packet packet = packet(1, data.toByteArray());
            assertTrue(channel.parsePacket(packet));
            // The tag is passed as the assert message so a failure names the list that broke.
            assertTrue(tag, packet.error);
            assertFalse(tag, tag.equals(new String(packet.resp, StandardCharsets.US_ASCII)));
            assertEquals(tag, VMTargetRequest.RequestStatus.INTERNAL_ERROR, request.getRequestStatus());
        }
        channel.dismiss();
        whiteList.dismiss();
    }

    @Test
    public void theHelloIsAnsweredWhenItsRandomComesInALaterSegment() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            // The server side runs on another thread. It sends the hello line and waits 300 ms so
            // the random arrives in a later segment. It then reads exactly 24 bytes, looping
            // because one read may return fewer. A closed stream gives "closed" and an exception
            // gives its text, so the assert shows what went wrong.
            CompletableFuture<String> answer = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = server.accept()) {
                    socket.setSoTimeout(3000);
                    OutputStream out = socket.getOutputStream();
                    out.write("Hello!\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    Thread.sleep(300);
                    out.write("0000ABCD".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    InputStream in = socket.getInputStream();
                    byte[] reply = new byte[24];
                    for (int n = 0, r; n < 24; n += r) {
                        if ((r = in.read(reply, n, 24 - n)) < 0) return "closed";
                    }
                    return new String(reply, StandardCharsets.US_ASCII);
                } catch (Exception ex) {
                    return ex.toString();
                }
            });
            HelloSocketFactory factory = new HelloSocketFactory("127.0.0.1", server.getLocalPort(), "0.0.0.1", 1000, 2000);
            // The 24 expected bytes are the echoed hello, then 01000000 for the device id, then
            // 0x01000000 ^ 0xABCD = 0x0100ABCD as "0100ABCD", giving "Hello!\r\n010000000100ABCD".
            try (Socket socket = factory.waitForSocket()) {
                // device id 0.0.0.1 and device id XOR random
                assertEquals("Hello!\r\n01000000" + String.format("%08X", 0x01000000 ^ 0xABCD), answer.get(5, TimeUnit.SECONDS));
            }
        }
    }

    /** One answer of the emulator, up to its CR. */
    private static String line(InputStream in) throws Exception {
        StringBuilder line = new StringBuilder();
        // c starts at 0 only so the loop is entered. Each read character is appended by the update
        // step before the check, so the CR is kept and "SA\r" comes back whole. End of stream
        // returns what was read plus "(closed)".
        for (int c = 0; c != '\r'; line.append((char) c)) {
            if ((c = in.read()) < 0) return line + "(closed)";
        }
        return line.toString();
    }

    @Test
    public void aLateAnswerDoesNotAnswerTheNextTicket() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        IvreaSistemiEmulator emulator = new IvreaSistemiEmulator(port, callback());
        // Before resume(), with no server connected, the ticket is not successful.
        assertFalse(emulator.validate(ticket("T0")).isSuccessful());
        emulator.resume();
        // The test connects to the port the emulator was built with, so resume() must have it
        // accepting by now.
        try (Socket server = new Socket("127.0.0.1", port)) {
            server.setSoTimeout(3000);
            OutputStream out = server.getOutputStream();
            InputStream in = server.getInputStream();
            // the server checks, the link is up; it checks again until the ticket is offered
            out.write("S\r".getBytes(StandardCharsets.US_ASCII));
            assertEquals("SA\r", line(in));
            CompletableFuture<ValidatorResponse> first = CompletableFuture.supplyAsync(() -> emulator.validate(ticket("T1")));
            String asked = "";
            // The ticket is offered as "#" plus its code in reply to a status check once
            // validate() has it. The server therefore polls every 20 ms, up to 40 times, until it
            // reads "#T1\r".
            for (int i = 0; i < 40 && !asked.equals("#T1\r"); i++) {
                Thread.sleep(20);
                out.write("S\r".getBytes(StandardCharsets.US_ASCII));
                asked = line(in);
            }
            assertEquals("#T1\r", asked);
            assertFalse(first.get(5, TimeUnit.SECONDS).isSuccessful());
            // the server answers after the one second timeout
            out.write("P001 Valid\r".getBytes(StandardCharsets.US_ASCII));
            assertEquals("SA\r", line(in));
            // The late P line must not be kept as T2's answer. With no answer of its own, T2 fails
            // as well.
            assertFalse(emulator.validate(ticket("T2")).isSuccessful());
        } finally {
            emulator.dismiss();
        }
    }
}
