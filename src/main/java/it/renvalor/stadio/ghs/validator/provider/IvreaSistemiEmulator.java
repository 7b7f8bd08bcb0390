/*
 * TCP server that stands in for a validation server. A background thread accepts one client at a
 * time and answers its single-letter polls. Meanwhile validate, on the caller's thread, parks the
 * ticket in a shared ValidationRequest and waits. When the client polls with 'S' and a ticket is
 * waiting, the code goes out as "#code\r", the reply line decides validity, and a semaphore
 * releases the waiting call. mCancel, mConnected and the request object are shared between these
 * threads, and resume must run before validate can succeed.
 */
package it.renvalor.stadio.ghs.validator.provider;

import it.renvalor.stadio.ghs.data.Ticket;
import it.renvalor.stadio.ghs.validator.ValidatorResponse;
import it.renvalor.stadio.guardianlib.StringUtils;
import it.renvalor.stadio.guardianlib.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provider che emula il server di validazione, in ascolto su una porta TCP.
 */
public class IvreaSistemiEmulator
    implements Provider {

    private static final char CHECK = 'S';
    private static final char VERSION = 'V';
    /**
     * Carriage return byte; each received chunk is cut at its last one.
     */
    private static final int LINE_SEPARATOR = 13;
    private static final String CHECK_RESP = "SA\r";
    /**
     * Milliseconds validate waits for the client's next poll and its reply.
     */
    private static final int TIMEOUT = 1000;

    private static final Charset ASCII = Charset.forName("ASCII");

    private final int mPort;
    private final OnlineProviderCallback mCallback;
    private final ValidationRequest mValidationRequest;
    /**
     * A reply is valid when it starts with P00 and a digit from 1 to 9. "P004..." is valid;
     * "P000..." and "N001..." are not.
     */
    private final Pattern mValidTicketRegex = Pattern.compile("^P00[1-9]");
    private ServerSocket mServer;
    private boolean mCancel;
    private boolean mConnected;

    /**
     * Hand-off between validate and the connection thread. A set mTicket means a ticket awaits a
     * poll, and the semaphore, which starts with no permits, carries the answer back.
     */
    private static class ValidationRequest {
        Ticket mTicket;
        final Semaphore mWaitHandle = new Semaphore(0);
        boolean mAuthorized;

        /**
         * Blocks for up to timeout ms. On a timeout mTicket stays set, so the client's next poll
         * still receives that ticket.
         */
        boolean waitFor(Ticket ticket, int timeout)
            throws InterruptedException {
            // a permit left by an answer that came after its timeout belongs to no ticket
            mWaitHandle.drainPermits();
            mTicket = ticket;
            return mWaitHandle.tryAcquire(timeout, TimeUnit.MILLISECONDS);
        }

        boolean isWaiting() {
            return mTicket != null;
        }

        /**
         * mAuthorized is written before release, so a thread that acquires the permit sees the new
         * value.
         */
        void done(boolean valid) {
            mTicket = null;
            mAuthorized = valid;
            mWaitHandle.release();
        }

        /**
         * Drops any pending ticket without releasing a permit, so a validate call still waiting
         * simply times out.
         */
        void reset() {
            mTicket = null;
            mAuthorized = false;
        }
    }

    public IvreaSistemiEmulator(
        int port,
        OnlineProviderCallback callback
    ) {
        mPort = port;
        mCallback = callback;
        mValidationRequest = new ValidationRequest();
        // True means stopped, and resume only starts a server from this state.
        mCancel = true;
    }

    @Override
    public void resume() {
        if (mCancel) {
            mCancel = false;

            try {
                mServer = new ServerSocket(mPort);

                // Reports the channel disconnected, then serves each accepted client to completion
                // before accepting the next. An accept error is logged and the loop tries again
                // until mCancel is set.
                new Thread(() -> {
                    mCallback.onConnectionChanged(IvreaSistemiEmulator.this, Provider.PRIMARY_CHANNEL, false, null);

                    while (!mCancel) {
                        try {
                            Utility.debug(
                                IvreaSistemiEmulator.class,
                                "waiting for connection..."
                            );
                            Socket socket = mServer.accept();
                            manageSocket(socket);
                        } catch (IOException ex) {
                            Utility.error(
                                IvreaSistemiEmulator.class,
                                "wait for socket",
                                ex
                            );
                        }
                    }
                }).start();
            } catch (IOException ex) {
                Utility.error(
                    IvreaSistemiEmulator.class,
                    "create server",
                    ex
                );
            }
        }
    }

    @Override
    public void pause() {
        Utility.debug(IvreaSistemiEmulator.class, "psuse");
        try {
            // The flag is set before closing, so the accept thread, woken by the close with an
            // exception, leaves its loop.
            mCancel = true;
            if (mServer != null) {
                mServer.close();
            }
        } catch (IOException ex) {
            Utility.error(IvreaSistemiEmulator.class, "cancel error", ex);
        }
    }

    @Override
    public ValidatorResponse validate(Ticket ticket) {
        Utility.debug(
            IvreaSistemiEmulator.class,
            "validate %s",
            ticket.getCode()
        );

        // Fails at once when there is no listening server or no connected client, instead of
        // waiting for a poll that cannot come.
        if (mServer == null || mServer.isClosed() || !mConnected) {
            return ValidatorResponse
                .error()
                .setProvider(this)
                .setOnline(true)
                .setTicket(ticket);
        }

        try {
            // True only if the connection thread answered within TIMEOUT; otherwise an error
            // response is returned.
            if (mValidationRequest.waitFor(ticket, TIMEOUT)) {
                return ValidatorResponse
                    .successful()
                    .setProvider(this)
                    .setTicket(ticket)
                    .setValid(mValidationRequest.mAuthorized)
                    .setOnline(true);
            }

            return ValidatorResponse
                .error()
                .setProvider(this)
                .setTicket(ticket)
                .setOnline(true);
        } catch (InterruptedException ex) {
            return ValidatorResponse
                .error()
                .setProvider(this)
                .setTicket(ticket)
                .setOnline(true);
        }
    }

    @Override
    public void dismiss() {
        // Uses the same stop sequence as pause, so resume can start the server again afterwards.
        Utility.debug(IvreaSistemiEmulator.class, "cancel");
        try {
            mCancel = true;
            if (mServer != null) {
                mServer.close();
            }
        } catch (IOException ex) {
            Utility.error(IvreaSistemiEmulator.class, "cancel error", ex);
        }
    }

    private void manageSocket(Socket socket)
        throws IOException {
        Utility.debug(
            IvreaSistemiEmulator.class,
            "accepted %s",
            socket.getRemoteSocketAddress()
        );
        // A new client must not receive a ticket left pending by the previous connection.
        mValidationRequest.reset();
        mConnected = true;
        mCallback.onConnectionChanged(
            IvreaSistemiEmulator.this,
            Provider.PRIMARY_CHANNEL,
            true,
            socket.getRemoteSocketAddress().toString()
        );

        byte[] bytes = new byte[256];

        OutputStream os = null;
        InputStream is = null;
        try {
            os = socket.getOutputStream();
            is = socket.getInputStream();

            // A chunk with no carriage return makes read return 0, which ends the session just
            // like end of stream. Only the first byte of each chunk selects the command.
            while (!mCancel && read(is, bytes) > 0) {
                if (bytes[0] == VERSION) {
                    send(
                        os,
                        String.format(
                            "ver %s\r",
                            mCallback.readVersion(IvreaSistemiEmulator.this).version
                        )
                    );
                } else if (bytes[0] == CHECK) {
                    if (mValidationRequest.isWaiting()) {
                        send(os, "#" + mValidationRequest.mTicket.getCode() + "\r");
                        int read = read(is, bytes);
                        // The reply keeps its trailing carriage return and is decoded with the
                        // platform charset. If no carriage return arrived, s is empty and the
                        // ticket counts as not valid.
                        String s = new String(bytes, 0, read);
                        Matcher matcher = mValidTicketRegex.matcher(s);
                        mValidationRequest.done(matcher.find());
                        // Text after the four-character code becomes the message; for example,
                        // "P001WELCOME\r" gives "WELCOME\r". It is passed to StringUtils.split
                        // with 16 and rejoined with newlines.
                        String text = s.length() >= 4 ? s.substring(4) : "";
                        mCallback.onMessageReceived(
                            IvreaSistemiEmulator.this,
                            Provider.PRIMARY_CHANNEL,
                            true,
                            OnlineProviderCallback.MSG_TYPE_VALIDATION_RESPONSE,
                            StringUtils.join(
                                "\n",
                                false,
                                StringUtils.split(text, 16)
                            )
                        );
                    }

                    // An 'S' poll ends with this acknowledgement, sent after the ticket exchange
                    // when there was one.
                    send(os, CHECK_RESP);
                }
            }
        } finally {
            mConnected = false;
            // A disconnect is reported only while the provider is still running, so no event is
            // sent after pause or dismiss.
            if (!mCancel) {
                mCallback.onConnectionChanged(
                    IvreaSistemiEmulator.this,
                    Provider.PRIMARY_CHANNEL,
                    false,
                    null
                );
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    Utility.error(
                        IvreaSistemiEmulator.class,
                        "closing socket in",
                        ex
                    );
                }
            }

            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                    Utility.error(
                        IvreaSistemiEmulator.class,
                        "closing socket out",
                        ex
                    );
                }
            }

            if (!socket.isClosed()) {
                try {
                    socket.close();
                } catch (IOException ex) {
                    Utility.error(
                        IvreaSistemiEmulator.class,
                        "closing socket",
                        ex
                    );
                }
            }
        }
    }

    /**
     * Returns the length up to and including the last carriage return of one read; for example,
     * "V\r" gives 2. It returns 0 when the chunk has none or when the stream has ended and read
     * returns -1.
     */
    private int read(InputStream is, byte[] buffer)
        throws IOException {
        int read = is.read(buffer);

        for (int i = read; i > 0; i--) {
            if (buffer[i - 1] == LINE_SEPARATOR) {
                return i;
            }
        }

        return 0;
    }

    private void send(OutputStream os, String message)
        throws IOException {
        // Encoded as ASCII and flushed at once, so the client sees each line without delay.
        byte[] bytes = message.getBytes(ASCII);
        os.write(bytes);
        os.flush();
    }
}
