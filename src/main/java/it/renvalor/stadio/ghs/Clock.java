/*
 * Calls Clock.Callback.onClockTick once at once, then again at each interval, with the first
 * repeat aligned to the next minute boundary. A single Timer lasts until dismiss(), while pause()
 * and resume() cancel and recreate the task on it. Ticks from the timer run on the Timer's own
 * thread, not the caller's.
 */
package it.renvalor.stadio.ghs;

import it.renvalor.stadio.guardianlib.AppClock;

import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

public class Clock {
    private Timer mTimer;
    private TimerTask mTask;
    private Callback mCallback;
    /**
     * Time between ticks in milliseconds, as passed to scheduleAtFixedRate.
     */
    private int mInterval;

    public Clock(int interval, Callback callback) {
        if (interval <= 0)
            throw new IllegalArgumentException("interval must be greater than 0: " + interval);
        mInterval = interval;
        mCallback = callback;
        mTimer = new Timer();
    }

    public void resume() {
        // A non-null mTask means the clock is already running, so a second resume does nothing.
        if (mTask == null) {
            mCallback.onClockTick();

            long now = AppClock.currentTimeMillis();
            GregorianCalendar tmp = new GregorianCalendar();
            tmp.setTimeInMillis(now);
            tmp.set(GregorianCalendar.SECOND, 0);
            // Seconds are zeroed but milliseconds are kept. For example, 10:15:42.300 becomes
            // 10:16:00.300, giving a delay of 18000 ms.
            tmp.add(GregorianCalendar.MINUTE, 1);

            long timeDiff = tmp.getTimeInMillis() - now;
            mTimer.scheduleAtFixedRate(mTask = new TimerTask() {
                @Override
                public void run() {
                    mCallback.onClockTick();
                }
            }, timeDiff, mInterval);
        }
    }

    public void pause() {
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
    }

    /**
     * Aligns the schedule to the minute again, and ticks once at once, but only while the clock is
     * running.
     */
    public void resync() {
        if (mTask != null) {
            pause();
            resume();
        }
    }

    /**
     * Cancels the Timer for good; a new Clock is needed to tick again.
     */
    public void dismiss() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mCallback = null;
    }

    public interface Callback {
        void onClockTick();
    }
}
