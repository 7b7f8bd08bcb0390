package it.renvalor.stadio.ghs;

/**
 * Generic callback with one argument
 */
public interface Callback<T> {
    /**
     * Called once the work finishes, with its result.
     */
    void onDone(T arg);
}
