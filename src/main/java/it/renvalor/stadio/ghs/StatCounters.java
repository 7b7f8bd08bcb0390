/*
 * Keeps eighteen ticket counters for reads, validations and queries, loaded from the default
 * shared preferences when the object is built and changed in memory by the recording methods. Each
 * recording method, and reset, ends with save. When persistence is on, save pushes a signal into a
 * subject that is sampled every five seconds on the computation scheduler, and each sampled signal
 * writes all counters back through apply. setPersistent(true) must be called before changes are
 * written. dismiss stops the sampled writes and, if persistence is on, writes the final values
 * directly. The getters return single counters or sums of groups of them.
 */
package it.renvalor.stadio.ghs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.concurrent.TimeUnit;

import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class StatCounters {

    /**
     * Backing store for the counters; the constructor reads the same keys that apply writes, so a
     * key renamed in one place must be renamed in the other.
     */
    private final SharedPreferences mSharedPreferences;
    /**
     * Read outcomes; getReadCount adds these two together.
     */
    private int mReadCountSuccessful;
    private int mReadCountFailure;

    /**
     * Valid outcomes, one counter for each mix of online or offline, validation or query, and in
     * or out.
     */
    private int mOnlineValidationValidInCount;
    private int mOnlineValidationValidOutCount;
    private int mOfflineValidationValidInCount;
    private int mOfflineValidationValidOutCount;
    private int mOnlineQueryValidInCount;
    private int mOnlineQueryValidOutCount;
    private int mOfflineQueryValidInCount;
    private int mOfflineQueryValidOutCount;

    /**
     * Not-valid outcomes, laid out the same way as the valid ones above.
     */
    private int mOnlineValidationNotValidInCount;
    private int mOnlineValidationNotValidOutCount;
    private int mOfflineValidationNotValidInCount;
    private int mOfflineValidationNotValidOutCount;
    private int mOnlineQueryNotValidInCount;
    private int mOnlineQueryNotValidOutCount;
    private int mOfflineQueryNotValidInCount;
    private int mOfflineQueryNotValidOutCount;
    /**
     * While false, save does nothing, so changes stay in memory unless a later save or dismiss
     * runs with this set to true.
     */
    private boolean mPersistent;
    /**
     * Non-null only between setPersistent(true) and setPersistent(false) or dismiss; each value
     * pushed into it is a request to write, and the value itself is ignored.
     */
    private PublishSubject<Integer> mDBSubject;

    /**
     * A key that is not yet stored yields 0, so the first run starts every counter at zero.
     */
    StatCounters(Context c) {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);

        mReadCountSuccessful = mSharedPreferences.getInt("pref_stats_ticket_read_successful_count", 0);
        mReadCountFailure = mSharedPreferences.getInt("pref_stats_ticket_read_failure_count", 0);
        mOnlineValidationValidInCount = mSharedPreferences.getInt("pref_stats_ticket_online_validation_valid_in_count", 0);
        mOnlineValidationValidOutCount = mSharedPreferences.getInt("pref_stats_ticket_online_validation_valid_out_count", 0);
        mOfflineValidationValidInCount = mSharedPreferences.getInt("pref_stats_ticket_offline_validation_valid_in_count", 0);
        mOfflineValidationValidOutCount = mSharedPreferences.getInt("pref_stats_ticket_offline_validation_valid_out_count", 0);
        mOnlineQueryValidInCount = mSharedPreferences.getInt("pref_stats_ticket_online_query_valid_in_count", 0);
        mOnlineQueryValidOutCount = mSharedPreferences.getInt("pref_stats_ticket_online_query_valid_out_count", 0);
        mOfflineQueryValidInCount = mSharedPreferences.getInt("pref_stats_ticket_offline_query_valid_in_count", 0);
        mOfflineQueryValidOutCount = mSharedPreferences.getInt("pref_stats_ticket_offline_query_valid_out_count", 0);
        mOnlineValidationNotValidInCount = mSharedPreferences.getInt("pref_stats_ticket_online_validation_notvalid_in_count", 0);
        mOnlineValidationNotValidOutCount = mSharedPreferences.getInt("pref_stats_ticket_online_validation_notvalid_out_count", 0);
        mOfflineValidationNotValidInCount = mSharedPreferences.getInt("pref_stats_ticket_offline_validation_notvalid_in_count", 0);
        mOfflineValidationNotValidOutCount = mSharedPreferences.getInt("pref_stats_ticket_offline_validation_notvalid_out_count", 0);
        mOnlineQueryNotValidInCount = mSharedPreferences.getInt("pref_stats_ticket_online_query_notvalid_in_count", 0);
        mOnlineQueryNotValidOutCount = mSharedPreferences.getInt("pref_stats_ticket_online_query_notvalid_out_count", 0);
        mOfflineQueryNotValidInCount = mSharedPreferences.getInt("pref_stats_ticket_offline_query_notvalid_in_count", 0);
        mOfflineQueryNotValidOutCount = mSharedPreferences.getInt("pref_stats_ticket_offline_query_notvalid_out_count", 0);

    }

    /**
     * Writes every counter in one editor, so the stored values change together;
     * SharedPreferences.Editor.apply commits asynchronously and does not report failure.
     */
    private void apply() {
        mSharedPreferences.edit()
                .putInt("pref_stats_ticket_read_successful_count", mReadCountSuccessful)
                .putInt("pref_stats_ticket_read_failure_count", mReadCountFailure)
                .putInt("pref_stats_ticket_online_validation_valid_in_count", mOnlineValidationValidInCount)
                .putInt("pref_stats_ticket_online_validation_valid_out_count", mOnlineValidationValidOutCount)
                .putInt("pref_stats_ticket_offline_validation_valid_in_count", mOfflineValidationValidInCount)
                .putInt("pref_stats_ticket_offline_validation_valid_out_count", mOfflineValidationValidOutCount)
                .putInt("pref_stats_ticket_online_query_valid_in_count", mOnlineQueryValidInCount)
                .putInt("pref_stats_ticket_online_query_valid_out_count", mOnlineQueryValidOutCount)
                .putInt("pref_stats_ticket_offline_query_valid_in_count", mOfflineQueryValidInCount)
                .putInt("pref_stats_ticket_offline_query_valid_out_count", mOfflineQueryValidOutCount)
                .putInt("pref_stats_ticket_online_validation_notvalid_in_count", mOnlineValidationNotValidInCount)
                .putInt("pref_stats_ticket_online_validation_notvalid_out_count", mOnlineValidationNotValidOutCount)
                .putInt("pref_stats_ticket_offline_validation_notvalid_in_count", mOfflineValidationNotValidInCount)
                .putInt("pref_stats_ticket_offline_validation_notvalid_out_count", mOfflineValidationNotValidOutCount)
                .putInt("pref_stats_ticket_online_query_notvalid_in_count", mOnlineQueryNotValidInCount)
                .putInt("pref_stats_ticket_online_query_notvalid_out_count", mOnlineQueryNotValidOutCount)
                .putInt("pref_stats_ticket_offline_query_notvalid_in_count", mOfflineQueryNotValidInCount)
                .putInt("pref_stats_ticket_offline_query_notvalid_out_count", mOfflineQueryNotValidOutCount)
                .apply();
    }

    /**
     * Does not write by itself. The five-second sample merges bursts, so ten validations within
     * one window lead to a single apply that carries the latest values.
     */
    private void save() {
        if (mPersistent)
            mDBSubject.onNext(0);
    }

    /**
     * Only the in-memory values are zeroed. The stored values are replaced through save, which
     * writes nothing while persistence is off.
     */
    public void reset() {
        mReadCountSuccessful = 0;
        mReadCountFailure = 0;
        mOnlineValidationValidInCount = 0;
        mOnlineValidationValidOutCount = 0;
        mOfflineValidationValidInCount = 0;
        mOfflineValidationValidOutCount = 0;
        mOnlineQueryValidInCount = 0;
        mOnlineQueryValidOutCount = 0;
        mOfflineQueryValidInCount = 0;
        mOfflineQueryValidOutCount = 0;
        mOnlineValidationNotValidInCount = 0;
        mOnlineValidationNotValidOutCount = 0;
        mOfflineValidationNotValidInCount = 0;
        mOfflineValidationNotValidOutCount = 0;
        mOnlineQueryNotValidInCount = 0;
        mOnlineQueryNotValidOutCount = 0;
        mOfflineQueryNotValidInCount = 0;
        mOfflineQueryNotValidOutCount = 0;
        save();
    }


    /**
     * Calling this with true again keeps the existing subject, so no second subscription or second
     * write timer is created.
     */
    public void setPersistent(boolean persistent) {
        mPersistent = persistent;

        if (mPersistent) {
            if (mDBSubject == null) {
                mDBSubject = PublishSubject.create();
                // observeOn moves the write off the caller's thread, and sample emits at most the
                // latest signal from each five-second window. The subscription is not stored;
                // completing the subject ends it.
                mDBSubject.asObservable()
                        .observeOn(Schedulers.computation())
                        .sample(5, TimeUnit.SECONDS)
                        .subscribe(integer -> {
                            apply();
                        });
            }
        } else {
            if (mDBSubject != null) {
                // Completing the subject ends the sampled pipeline. Clearing the field lets a
                // later setPersistent(true) build a new one.
                mDBSubject.onCompleted();
                mDBSubject = null;
            }
        }
    }


    public void ticketReadSuccessful() {
        mReadCountSuccessful++;

        save();
    }

    public void ticketReadFailure() {
        mReadCountFailure++;
        save();
    }

    /**
     * way is compared against the character 'I', and any other value, such as 'O' or 0, is counted
     * as out. For example, valid=false, way='I', online=true increments
     * mOnlineValidationNotValidInCount.
     */
    public void validation(boolean valid, int way, boolean online) {
        if (valid) {
            if (online) {
                if (way == 'I')
                    mOnlineValidationValidInCount++;
                else
                    mOnlineValidationValidOutCount++;
            } else {
                if (way == 'I')
                    mOfflineValidationValidInCount++;
                else
                    mOfflineValidationValidOutCount++;
            }
        } else {

            if (online) {
                if (way == 'I')
                    mOnlineValidationNotValidInCount++;
                else
                    mOnlineValidationNotValidOutCount++;
            } else {
                if (way == 'I')
                    mOfflineValidationNotValidInCount++;
                else
                    mOfflineValidationNotValidOutCount++;
            }

        }
        // Runs after whichever counter was incremented, so each call asks for exactly one write.
        save();
    }

    /**
     * Same branching as validation, but it updates the query counters, so a query never changes
     * the validation totals.
     */
    public void query(boolean valid, int way, boolean online) {
        if (valid) {
            if (online) {
                if (way == 'I')
                    mOnlineQueryValidInCount++;
                else
                    mOnlineQueryValidOutCount++;
            } else {
                if (way == 'I')
                    mOfflineQueryValidInCount++;
                else
                    mOfflineQueryValidOutCount++;
            }

        } else {

            if (online) {
                if (way == 'I')
                    mOnlineQueryNotValidInCount++;
                else
                    mOnlineQueryNotValidOutCount++;
            } else {
                if (way == 'I')
                    mOfflineQueryNotValidInCount++;
                else
                    mOfflineQueryNotValidOutCount++;
            }
        }
        save();
    }

    /**
     * Successful plus failed reads, so 7 successes and 3 failures give 10.
     */
    public int getReadCount() {
        return mReadCountSuccessful + mReadCountFailure;
    }

    public int getReadSuccessfulCount() {
        return mReadCountSuccessful;
    }

    /**
     * All eight validation counters, valid and not valid, in both directions and both modes.
     */
    public int getValidationCount() {
        return mOnlineValidationValidInCount + mOnlineValidationValidOutCount
                + mOfflineValidationValidInCount + mOfflineValidationValidOutCount
                + mOnlineValidationNotValidInCount + mOnlineValidationNotValidOutCount
                + mOfflineValidationNotValidInCount + mOfflineValidationNotValidOutCount;
    }

    public int getOnlineValidationValidCount() {
        return mOnlineValidationValidInCount + mOnlineValidationValidOutCount;
    }

    /**
     * Valid validations only; it equals getOnlineValidationValidCount plus
     * getOfflineValidationValidCount.
     */
    public int getValidationValidCount() {
        return mOnlineValidationValidInCount + mOnlineValidationValidOutCount
                + mOfflineValidationValidInCount + mOfflineValidationValidOutCount;
    }

    public int getOfflineValidationValidCount() {
        return mOfflineValidationValidInCount + mOfflineValidationValidOutCount;
    }

    /**
     * All eight query counters, whatever the result, direction or mode.
     */
    public int getQueryCount() {
        return mOnlineQueryValidInCount + mOnlineQueryValidOutCount
                + mOfflineQueryValidInCount + mOfflineQueryValidOutCount
                + mOnlineQueryNotValidInCount + mOnlineQueryNotValidOutCount
                + mOfflineQueryNotValidInCount + mOfflineQueryNotValidOutCount;
    }


    /**
     * Valid queries only, online and offline, in both directions.
     */
    public int getQueryValidCount() {
        return mOnlineQueryValidInCount + mOnlineQueryValidOutCount
                + mOfflineQueryValidInCount + mOfflineQueryValidOutCount;
    }

    /**
     * Completing the subject first stops further sampled writes. The direct apply then stores any
     * changes made inside the last sample window, which would otherwise not be written.
     */
    public void dismiss() {
        if (mDBSubject != null) {
            mDBSubject.onCompleted();
            mDBSubject = null;
        }

        if (mPersistent) {
            apply();
        }
    }
}
