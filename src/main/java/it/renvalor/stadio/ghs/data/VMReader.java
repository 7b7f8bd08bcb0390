/*
 * Abstract base that holds a reader's state: numeric id, description, type, entry and exit
 * sectors, enabled flag and status. Subclasses fill these through protected setters, and other
 * code reads them through getters and the isEnabled, isOnline, isOffline and isInAlarm checks. A
 * new reader starts disabled and offline, with both sectors empty.
 */
package it.renvalor.stadio.ghs.data;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class VMReader {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            ReaderType.UNKNOWN,
            ReaderType.GUFO,
            ReaderType.GUARDIAN,
            ReaderType.PDA,
    })
    public @interface ReaderType {
        int UNKNOWN = 0;
        int GUFO = 1;
        int GUARDIAN = 2;
        int PDA = 3;
    }

    /**
     * isOnline and isOffline each match one value and isInAlarm matches the last four, so
     * NOT_READY satisfies none of the three checks.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            ReaderStatus.OFFLINE,
            ReaderStatus.ONLINE,
            ReaderStatus.NOT_READY,
            ReaderStatus.EMERGENCY,
            ReaderStatus.STUCK_OPEN,
            ReaderStatus.ALARM_OR_FAULT,
            ReaderStatus.GLOBAL_EXIT,
    })
    public @interface ReaderStatus {
        int OFFLINE = 0;
        int ONLINE = 1;
        int NOT_READY = 2;
        int EMERGENCY = 3;
        int STUCK_OPEN = 4;
        int ALARM_OR_FAULT = 5;
        int GLOBAL_EXIT = 6;
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            DisabledState.ENABLED,
            DisabledState.DISABLED
    })
    public @interface DisabledState {
        int ENABLED = 0;
        int DISABLED = 1;
    }

    /**
     * Its fields have no setters of their own; VMReader writes them directly through its protected
     * setSector methods.
     */
    public static class Sector {
        private String mId;
        private String mDescr;

        public String getId() {
            return mId;
        }
        public String getDescr() {
            return mDescr;
        }
    }


    private int mId;

    private String mDescr;

    private Sector mSectorIn;
    private Sector mSectorOut;

    /**
     * Not set by the constructor, so it stays 0, UNKNOWN, until a subclass calls setReaderType.
     */
    private int mReaderType;
    private int mDisabledState;

    private int mReaderStatus;

    public VMReader(int id) {
        mId = id;
        mDisabledState = DisabledState.DISABLED;
        mReaderStatus = ReaderStatus.OFFLINE;
        // Each sector is created once and changed in place, so a Sector already returned by a
        // getter shows later id or description changes.
        mSectorIn = new Sector();
        mSectorOut = new Sector();
    }

    public int getId() {
        return mId;
    }

    protected void setDescr(String descr) {
        mDescr = descr;
    }
    public String getDescr() {
        return mDescr;
    }

    protected void setReaderType(@ReaderType int type) {
        mReaderType = type;
    }

    public @ReaderType int getReaderType() {
        return mReaderType;
    }


    protected void setSectorIn(String id) {
        mSectorIn.mId = id;
    }
    protected void setSectorInDescr(String descr) {
        mSectorIn.mDescr = descr;
    }
    public Sector getSectorIn() {
        return mSectorIn;
    }


    protected void setSectorOut(String id) {
        mSectorOut.mId = id;
    }
    protected void setSectorOutDescr(String descr) {
        mSectorOut.mDescr = descr;
    }
    public Sector getSectorOut() {
        return mSectorOut;
    }

    protected void setDisabledState(@DisabledState int state) {
        mDisabledState = state;
    }

    public @DisabledState int getDisabledState() {
        return mDisabledState;
    }

    /**
     * Only ENABLED counts as enabled; any other value, including the initial DISABLED, gives
     * false.
     */
    public boolean isEnabled() {
        return mDisabledState == DisabledState.ENABLED;
    }

    protected void setReaderStatus(@ReaderStatus int status) {
        mReaderStatus = status;
    }

    public @ReaderStatus int getReaderStatus() {
        return mReaderStatus;
    }

    public boolean isOnline() {
        return mReaderStatus == ReaderStatus.ONLINE;
    }

    public boolean isOffline() {
        return mReaderStatus == ReaderStatus.OFFLINE;
    }

    /**
     * True for EMERGENCY, STUCK_OPEN, ALARM_OR_FAULT or GLOBAL_EXIT; false for OFFLINE, ONLINE and
     * NOT_READY.
     */
    public boolean isInAlarm() {
        return mReaderStatus == ReaderStatus.EMERGENCY
                || mReaderStatus == ReaderStatus.STUCK_OPEN
                || mReaderStatus == ReaderStatus.ALARM_OR_FAULT
                || mReaderStatus == ReaderStatus.GLOBAL_EXIT;
    }
}
