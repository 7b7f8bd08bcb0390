/*
 * Blocking source of connected sockets; cancel ends a wait in progress.
 */
package it.renvalor.stadio.ghs.validator.provider;

import java.io.IOException;
import java.net.Socket;

public interface SocketFactory {
    Socket waitForSocket()
        throws IOException;

    void cancel();
}
