/*
 * Extends VMReader with a gate status and a static table that turns that status into a reader
 * status. The status is a character code from TargetStatus. Subclasses and classes in this package
 * set it through setTargetStatus; other callers can only read it and pass the value to
 * calcReaderStatus to get the matching ReaderStatus.
 */
package it.renvalor.stadio.ghs.data;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class VMTarget extends VMReader {

    @IntDef({TargetStatus.FORCED_PASSAGE, TargetStatus.NOT_CLOSED, TargetStatus.NO_GATE_CONTROL, TargetStatus.OPEN_ENTRY_ONE_SHOT,
            TargetStatus.UNLOCKING, TargetStatus.OPEN, TargetStatus.NORMAL, TargetStatus.BUSY, TargetStatus.EMERGENCY, TargetStatus.GLOBAL_EXIT,
            TargetStatus.INTERLOCKED, TargetStatus.DISABLED, TargetStatus.NOT_READY, TargetStatus.UNKNOWN, TargetStatus.EMERGENCY_HW,
            TargetStatus.GLOBAL_EXIT_HW, TargetStatus.DISABLED_HW
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface TargetStatus {

        // This is the only code here that isn't a letter; a new target's status field starts at 0,
        // so it reads as UNKNOWN until a status is set.
        int UNKNOWN = 0;

        //"Pulsante premuto"
        int FORCED_PASSAGE = 'K'; //75

        //"Cliente in camera"
        int NOT_CLOSED = 'L'; //76

        //"No gestione controllo"
        int NO_GATE_CONTROL = 'N'; //78

        //"Uscita consentita (intelliget alarm)"
        int OPEN_ENTRY_ONE_SHOT = 'O'; //79

        //"Sblocco in corso"
        int UNLOCKING = 'X'; //88

        //"Sbarra aperta"
        int OPEN = 'Y'; //89

        //"Tutto normale"
        int NORMAL = 'H'; //72

        //"Occupato"
        int BUSY = 'I'; //73

        //"Stop alarm" //HW
        int EMERGENCY = 'G'; //71

        //"Global Exit"
        int GLOBAL_EXIT = 'S'; //83

        //"Blocco"
        int INTERLOCKED = 'i'; //105

        //"Manutenzione"
        int DISABLED = 'C'; //67

        //"Non pronto"
        int NOT_READY = 'W'; //87

        //"Out of Service"
        int DISABLED_HW = 'c'; //99

        //"Stop alarm"
        int EMERGENCY_HW = 'g'; //103

        //"Global Exit"
        int GLOBAL_EXIT_HW = 's'; //115

    }

    private int mTargetStatus;

    public VMTarget(int id) {
        super(id);
    }

    protected void setTargetStatus(int targetStatus) {
        mTargetStatus = targetStatus;
    }

    public int getTargetStatus() {
        return mTargetStatus;
    }

    // Maps a gate status to the numeric reader status code
    public static int calcReaderStatus(int targetStatus) {

        // Forced passage, unlocking, open, busy and interlocked all count as online. Each
        // lowercase variant maps like its uppercase twin, so 'g' and 'G' both give EMERGENCY. The
        // disabled and not-ready states give NOT_READY, and so does any code not listed, such as 0
        // or an unexpected letter, through default.
        switch (targetStatus) {
            case TargetStatus.NORMAL:
                return ReaderStatus.ONLINE;
            case TargetStatus.FORCED_PASSAGE:
                return ReaderStatus.ONLINE;
            case TargetStatus.NOT_CLOSED:
                return ReaderStatus.STUCK_OPEN;
            case TargetStatus.NO_GATE_CONTROL:
                return ReaderStatus.ALARM_OR_FAULT;
            case TargetStatus.OPEN_ENTRY_ONE_SHOT:
                return ReaderStatus.ONLINE;
            case TargetStatus.UNLOCKING:
                return ReaderStatus.ONLINE;
            case TargetStatus.OPEN:
                return ReaderStatus.ONLINE;
            case TargetStatus.BUSY:
                return ReaderStatus.ONLINE;
            case TargetStatus.EMERGENCY:
            case TargetStatus.EMERGENCY_HW:
                return ReaderStatus.EMERGENCY;
            case TargetStatus.GLOBAL_EXIT:
            case TargetStatus.GLOBAL_EXIT_HW:
                return ReaderStatus.GLOBAL_EXIT;
            case TargetStatus.INTERLOCKED:
                return ReaderStatus.ONLINE;
            case TargetStatus.DISABLED:
            case TargetStatus.DISABLED_HW:
            case TargetStatus.NOT_READY:
            case TargetStatus.UNKNOWN:
            default:
                return ReaderStatus.NOT_READY;
        }
    }

}
