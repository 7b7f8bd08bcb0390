/*
 * Unchecked exception whose message is the string passed to its constructor.
 */
package it.renvalor.stadio.ghs.ui;

public class RxEventBusException extends RuntimeException {
    public RxEventBusException(String function) {
        super(function);
    }
}
