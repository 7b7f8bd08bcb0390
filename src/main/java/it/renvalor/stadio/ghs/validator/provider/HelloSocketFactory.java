/*
 * Client-side socket source that connects to a fixed host and port and completes a hello handshake
 * before handing the socket over. waitForSocket retries connections, spaced by the retry timeout,
 * until one succeeds or cancel is called. On each connection it scans incoming bytes for the
 * eight-byte header and takes the next eight bytes as a hex check value. It answers with the
 * header, the device id, and the id XORed with that check, eight bytes each. The device id is a
 * dotted string packed into an int by the constructor.
 */
package it.renvalor.stadio.ghs.validator.provider;

import android.os.SystemClock;

import it.renvalor.stadio.guardianlib.ConvertUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

public class HelloSocketFactory
    implements SocketFactory {

    /**
     * Handshake parser state: first matching the header, then collecting the eight check bytes.
     */
    private enum Step {
        CheckHeader,
        ReadRndCheck
    }

    private static final byte[] HELLO_PACKET_HEADER = "Hello!\r\n".getBytes();

    /**
     * Packed form of the dotted deviceId from toIpv4. It is used both as the id that is sent and
     * as the XOR key.
     */
    private int mDeviceId;
    private int mRetryTimeout;
    private int mConnectionTimeout;
    private SocketAddress mAddress;
    private boolean mCancel;

    private static final int PACKET_HEAD_LEN = 8;
    private static final int PACKET_DEVICE_ID_LEN = 8;
    private static final int PACKET_RND_CHECK_LEN = 8;

    /**
     * Uptime of the last connection attempt, zero before the first one. It persists across calls,
     * so retry spacing also applies to later waits.
     */
    private long mLastTry;

    /**
     * Rejects an empty hostname or deviceId, a port outside 0..65535, a non-positive
     * connectionTimeout, and a retryTimeout not above connectionTimeout. For example, connection
     * 3000 with retry 3000 throws.
     */
    public HelloSocketFactory(String hostname, int port, String deviceId, int connectionTimeout, int retryTimeout) {
        if (hostname.length() == 0) {
            throw new IllegalArgumentException("hostname empty:" + hostname);
        } else if (port < 0 || port > 65535) {
            throw new IllegalArgumentException("port out of range:" + port);
        } else if (deviceId.length() == 0) {
            throw new IllegalArgumentException("deviceId empty:" + deviceId);
        } else if (connectionTimeout <= 0) {
            throw new IllegalArgumentException("connectionTimeout not valid:" + connectionTimeout);
        } else if (retryTimeout <= connectionTimeout) {
            throw new IllegalArgumentException("retryTimeout must be greater than connectionTimeout:" + retryTimeout);
        }

        mAddress = new InetSocketAddress(hostname, port);
        mDeviceId = toIpv4(deviceId);
        mConnectionTimeout = connectionTimeout;
        mRetryTimeout = retryTimeout;
    }

    @Override
    public Socket waitForSocket() throws IOException {
        // Each call clears the flag, so only a cancel made during a wait stops it.
        mCancel = false;

        while (!mCancel) {
            if (mLastTry > 0) {
                // Sleeps out the rest of the retry interval. With retryTimeout 5000 and the last
                // attempt 1200 ms ago it sleeps 3800 ms; if more than 5000 ms have passed it goes
                // straight on.
                long wait = mRetryTimeout - (SystemClock.uptimeMillis() - mLastTry);
                if (wait > 0) {
                    SystemClock.sleep(wait);
                }
            }

            mLastTry = SystemClock.uptimeMillis();

            Socket socket = new Socket();
            try {
                socket.connect(mAddress, mConnectionTimeout);

                OutputStream os = socket.getOutputStream();
                InputStream is = socket.getInputStream();

                Step step = Step.CheckHeader;
                int headIndex = 0;
                int bytesRead;
                byte[] rndCheck = null;
                int bytesIdx;

                byte[] bytes = new byte[128];

                // Header "Hello!\r\n" seguito dal controllo casuale, anche in più letture
                while (!mCancel && (bytesRead = is.read(bytes)) > 0) {
                    for (bytesIdx = 0; bytesIdx < bytesRead && !mCancel; bytesIdx++) {
                        if (step == Step.CheckHeader) {
                            // On a mismatch, matching restarts at the first header byte with the
                            // next input byte. headIndex is later reused as the index into
                            // rndCheck.
                            if (HELLO_PACKET_HEADER[headIndex] != bytes[bytesIdx]) {
                                headIndex = 0;
                                continue;
                            }

                            headIndex++;
                            if (headIndex >= PACKET_HEAD_LEN) {
                                step = Step.ReadRndCheck;
                                headIndex = 0;
                                rndCheck = new byte[PACKET_RND_CHECK_LEN];
                            }
                        } else {
                            rndCheck[headIndex] = bytes[bytesIdx];
                            headIndex++;
                            if (headIndex >= PACKET_RND_CHECK_LEN) {
                                int rndCheckValue = ConvertUtils.hexToInt32(rndCheck, 0, PACKET_RND_CHECK_LEN);

                                // The reply value is the id XORed with the check; for example, id
                                // 0x00000007 and check 0x00000003 give 0x00000004.
                                int rndp = mDeviceId ^ rndCheckValue;
                                // Converto il packet in risposta
                                byte[] data = new byte[8 * 3];
                                System.arraycopy(HELLO_PACKET_HEADER, 0, data, 0, 8);
                                System.arraycopy(ConvertUtils.intToHexBytes8(mDeviceId), 0, data, 8, 8);
                                System.arraycopy(ConvertUtils.intToHexBytes8(rndp), 0, data, 16, 8);
                                os.write(data);
                                os.flush();
                                // The socket is returned open with the handshake done. Any bytes
                                // that followed the check in the same read are dropped.
                                return socket;
                            }
                        }
                    }
                }

                // chiusa dal server o annullata prima della risposta: si riprova
                socket.close();
            } catch (SocketTimeoutException ignored) {
            } catch (IOException ex) {
                // Any I/O failure other than a connect timeout closes the socket and ends the wait
                // by rethrowing, with no more retries. A connect timeout instead falls through to
                // the next attempt.
                if (!socket.isClosed()) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }

                throw ex;
            }
        }

        // Reached only after cancel, so callers must handle null.
        return null;
    }

    @Override
    public void cancel() {
        mCancel = true;
    }

    private int toIpv4(String deviceId) {
        byte[] bytes = new byte[4];
        String[] split = deviceId.split("\\.");
        int j = split.length - 1;

        for (int i = 3; i >= 0 && j >= 0; i--) {
            bytes[i] = (byte) (Integer.parseInt(split[j--]) & 0xFF);
        }

        return ConvertUtils.fromLitteEndian4(bytes, 0);
    }
}
