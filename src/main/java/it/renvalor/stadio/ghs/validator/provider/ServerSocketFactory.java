/*
 * Server-side socket source that listens on one port and hands out accepted client sockets.
 */
package it.renvalor.stadio.ghs.validator.provider;

import it.renvalor.stadio.guardianlib.Utility;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class ServerSocketFactory
    implements SocketFactory {

    private final int mPort;
    private ServerSocket mServer;

    public ServerSocketFactory(int port) {
        mPort = port;
    }

    /**
     * Binds lazily on first use and returns null if binding fails. Otherwise it blocks in accept,
     * which throws if cancel closes the server in the meantime.
     */
    @Override
    public Socket waitForSocket()
        throws IOException {
        if (mServer == null) {
            try {
                mServer = new ServerSocket(mPort);
            } catch (IOException ex) {
                return null;
            }
        }

        return mServer.accept();
    }

    /**
     * Closes and forgets the server, so the next waitForSocket binds the port again.
     */
    @Override
    public void cancel() {
        ServerSocket server = mServer;
        if (server != null) {
            try {
                server.close();
            } catch (IOException ex) {
                Utility.error(
                    ServerSocketFactory.class,
                    "cancel error",
                    ex
                );
            } finally {
                mServer = null;
            }
        }
    }
}
