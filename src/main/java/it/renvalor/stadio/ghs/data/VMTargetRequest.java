/*
 * Models one request sent to a target: an action word built from bit flags, a status from
 * RequestStatus, counters for unlocks and passages, ticket details in Info and the reader ids
 * involved. A new request starts with status NONE, which isActive counts as running, and it stays
 * active until setRequestStatus moves it to any other status. abort only raises a flag;
 * mustBeAborted and wasAborted read that flag together with isActive. getPreTicketValidationKey
 * builds its key from the action, the target and that abort state.
 */
package it.renvalor.stadio.ghs.data;

import android.os.SystemClock;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class VMTargetRequest extends Ticket {

    @IntDef({RequestStatus.PASSED, RequestStatus.WAITING_AUTHORIZATION, RequestStatus.WAITING_TO_PASS, RequestStatus.UNAUTHORIZED,
            RequestStatus.NOT_SUPPORTED_COMMAND, RequestStatus.NOT_RUNNING_DEVICE, RequestStatus.NOT_EXISTING_DEVICE,
            RequestStatus.NOT_READY_OR_AVAILABLE, RequestStatus.NOT_PASSED, RequestStatus.INTERNAL_DONE, RequestStatus.NONE,
            RequestStatus.INTERNAL_ERROR

    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface RequestStatus {

        // Each status is a character code, so NONE is '0', which is 48 and not zero; a zeroed int
        // field does not equal NONE.
        int PASSED = '4';

        int WAITING_AUTHORIZATION = '1';

        int WAITING_TO_PASS = '2';

        int UNAUTHORIZED = '3';

        int NOT_SUPPORTED_COMMAND = 'B';

        int NOT_RUNNING_DEVICE = 'C';

        int NOT_EXISTING_DEVICE = 'A';

        int NOT_READY_OR_AVAILABLE = 'D';

        int NOT_PASSED = '5';

        int INTERNAL_DONE = '_';

        int NONE = '0';

        int INTERNAL_ERROR = '$';

    }

    public static class Info {

        /**
         * These are character codes like the status values: NOT_AUTHORIZED is 48 and AUTHORIZED is
         * 49.
         */
        public static final int NOT_AUTHORIZED = '0';

        public static final int AUTHORIZED = '1';

        public String ordinePosto; // C_ORDPOSTO

        public String code; // | Codice del biglietto | CHAR | C_BIGLIETTO

        public String codeAlt; // C_ALTCODCRD

        public String statusTicketDescr; // C_STTBDS

        public String statusTicket; // | Stato del biglietto. Composto di 3 lettere. La prima indica lo stato, le altre due il sottostato | G_STTIBG | 3

        public String issuingDate; // | Data di emissione biglietto | CHAR | D_BND4CH | 1 | D_EMIBG

        public String mediaTypeCode; // | Tipo del dispositivo fisico che contiene il biglietto | CHAR | 1 | C_SIGLA

        public String mediaTypeDescr; // C_DESESPCTM

        public String sigilloFiscale; // | Sigillo di stampa al momento dell'emissione del biglietto | G_SIG_FISCALE

        public String priceCategory; // | Codice o rappresentazione simbolica del IC_FASCIA_PREZZO | G_FASCIA_PREZZO | 2

        public String priceCategoryDescr; // | Descrizione della IC_FASCIA_PREZZO | C_DESFAC

        public String ticketingSystemCode; // | Codice del sistema di emissione | CHAR | 3 | G_SIGLA_EMISSIONE_BIGLIETTO

        public String validityDate; // | Data ed ora della scadenza del biglietto | CHAR | D_BND4CH | 1 | G_VALIDITA | Data e ora di validita' del
        // biglietto. In ogni caso il valore e' comprensivo della fascia di validita' giornaliera, per cui DataOra di fine validita' del
        // biglietto . Data odierna 23:59:59(ossia fascia '5')

        public String validityDateStart;

        public String validityDateEnd;

        public String ticketingSectionCode; // | Indica il tipo di prodotto del biglietto (abbonamento, carnet, etc) | CHAR | 1 | C_SIGLA

        public String ticketingSectionDescr; // C_DESESPCSG

        public String performance; // | Codice rappresentativo del TI_PRESENTAZ | CHAR | D_BND4CH | 1 | G_TI_PRESENTAZ | Presentazione del
        // biglietto

        public String seasonTicketCode;

        public String sectorList; // | Lista dei settori gestiti separati dal segno più (esempio 1+2+3) | CHAR | 100 | G_SETTORI | Settori
        // abilitati del biglietto (separati = più "+")

        public String passageSector; // | Settore assegnato al varco (per gestione multinominale di stadio senza posto) | CHAR | 1 |
        // P_SETTORE | Parametro opzionale, al momento non usato

        public String passageSectorDescr; // | Descrizione del settore del varco

        public String passageGateDescr;

        public int passageGateId;

        public int passageDirection;

        public String birthPlace; // G_LUOGO_NASCITA

        public String birthDate; // G_DATA_NASCITA

        public String owner; // | Cognome - Nome. Questo campo e' significativo solo per prodotti da 'Precedute da nominativo' , nei quali
        // contiene il nominativo dell'intestatario (da passare anche nel caso 'nominativo pregresso') | G_CONTENUTO | 58

        public String authDescr;

        public int authorized; // AUTHORIZED -> 1, NOT_AUTHORIZED -> 0 - nessun caso 2

        public String emiProg;

        public String notes; // C_APM_NOTE

        public String emiCard;

        public String passageDate;

        public byte[] data; // BLOB

        public String dataBase;

        /**
         * Reads only the second character of statusTicket, which the note on that field gives as
         * the first letter of the sub-state. Null, or a string shorter than two characters, gives
         * false; 'AD' and 'ADX' are digital and 'DA' is not.
         */
        public boolean isDigital() {
            return statusTicket != null && statusTicket.length() >= 2 && statusTicket.charAt(1) == 'D';
        }

    }

    /**
     * These single-bit flags are combined with | into an action word; the ACTION_VM_* values below
     * are the combinations that getPreTicketValidationKey and getHumanReadableAction test for.
     */
    public static final int ACTION_FLAG_INFO_ONLY = 1;

    public static final int ACTION_FLAG_WITH_TICKET = 2;

    public static final int ACTION_FLAG_PRE_AUTH = 4;

    /**
     * This flag is added on top of an unlock action: ACTION_VM_MANUAL_UNLOCKS |
     * ACTION_FLAG_WAIT_PASSAGE is 144 + 8 = 152.
     */
    public static final int ACTION_FLAG_WAIT_PASSAGE = 8;

    public static final int ACTION_FLAG_MANUAL_UNLOCKS = 16;

    public static final int ACTION_FLAG_EMERGENCY = 16;

    public static final int ACTION_FLAG_NOTREADY = 32;

    public static final int ACTION_FLAG_ACTIVATION = 0b1000000;

    public static final int ACTION_FLAG_VALIDATE_TO_PASS = 0b10000000;

    public static final int ACTION_FLAG_GLOBAL_EXIT = 0b10000000;

    public static final int ACTION_VM_TICKET_INFO = ACTION_FLAG_INFO_ONLY | ACTION_FLAG_WITH_TICKET; // 3

    public static final int ACTION_VM_PROBING = ACTION_FLAG_NOTREADY; // 32

    public static final int ACTION_VM_READER_LIST = ACTION_FLAG_ACTIVATION; // 64

    /**
     * 16 + 128 = 144; getPreTicketValidationKey keys these actions by unlock count, not by ticket
     * code.
     */
    public static final int ACTION_VM_MANUAL_UNLOCKS = ACTION_FLAG_MANUAL_UNLOCKS | ACTION_FLAG_VALIDATE_TO_PASS; // 144

    public static final int ACTION_VM_TICKET_UNLOCK = ACTION_FLAG_WITH_TICKET | ACTION_FLAG_VALIDATE_TO_PASS; // 130

    public static final int ACTION_VM_TICKET_PREAUTH = ACTION_FLAG_WITH_TICKET | ACTION_FLAG_PRE_AUTH | ACTION_FLAG_VALIDATE_TO_PASS; // 134

    /**
     * SPECIAL_ON is 8 and SPECIAL_OFF is 0. In the special-action cases of
     * getPreTicketValidationKey the ON bit is added to a sub-flag, so each sub-flag appears both
     * with and without it.
     */
    public static final int ACTION_FLAG_SPECIAL_ON = 0b1000;

    public static final int ACTION_FLAG_SPECIAL_OFF = 0;

    /**
     * 8 shifted left by 9 is 4096, above every other bit here (the highest is 256), so sub-flags
     * fit in the low bits without clashing; ACTION_VM_SPECIAL | ACTION_FLAG_NOTREADY is 4096 + 32
     * = 4128.
     */
    public static final int ACTION_VM_SPECIAL = ACTION_FLAG_SPECIAL_ON << 9;

    public static final int ACTION_FLAG_FULL_READER_LIST = 0b100;

    public static final int ACTION_VM_FULL_READER_LIST = ACTION_FLAG_FULL_READER_LIST | ACTION_VM_SPECIAL; // 4100

    /**
     * This is 256. getHumanReadableAction masks this bit off before matching, so 130 | 256 = 386
     * still prints as ACTION_VM_TICKET_UNLOCK.
     */
    public static final int ACTION_FLAG_NO_CONFIRMATION = 0b100000000;

    private int mRequestId;

    private int mTargetId;

    private int mRequestStatus;

    private boolean mAbort;

    private int mManualUnlocks;

    private int mToDoUnlocks;

    private int mDonePassages;

    private Info mInfo;

    /**
     * The same array object is stored and returned, so changes a caller makes through getReaders
     * show up here.
     */
    private int[] mReaders;

    private String mLastModified;

    /**
     * The constructor is package-private. The ticket code starts empty and the status starts at
     * NONE, so every new request is active.
     */
    VMTargetRequest(int requestId, int targetId, int action) {
        setCode("");
        setAction(action);
        mRequestId = requestId;
        mTargetId = targetId;
        mRequestStatus = RequestStatus.NONE;
    }

    public int getRequestId() {
        return mRequestId;
    }

    public int getTargetId() {
        return mTargetId;
    }

    public void setManualUnlocks(int manualUnlocks) {
        mManualUnlocks = manualUnlocks;
    }

    public int getManualUnlocks() {
        return mManualUnlocks;
    }

    public int getToDoUnlocks() {
        return mToDoUnlocks;
    }

    public void setToDoUnlocks(int toDoUnlocks) {
        mToDoUnlocks = toDoUnlocks;
    }

    public int getDonePassages() {
        return mDonePassages;
    }

    public void setDonePassages(int donePassages) {
        mDonePassages = donePassages;
    }

    public int getRequestStatus() {
        return mRequestStatus;
    }

    public void setRequestStatus(int requestStatus) {
        mRequestStatus = requestStatus;
    }

    public Info getInfo() {
        return mInfo;
    }

    public void setInfo(Info info) {
        mInfo = info;
    }

    public int[] getReaders() {
        return mReaders;
    }

    public void setReaders(int[] readers) {
        mReaders = readers;
    }

    public String getLastModified() {
        return mLastModified;
    }

    public void setLastModified(String lastModified) {
        mLastModified = lastModified;
    }

    /**
     * True while an abort was asked for but the request is still in an active status; once the
     * status moves to any non-active value, the same flag makes wasAborted true instead.
     */
    public boolean mustBeAborted() {
        return mAbort && isActive();
    }

    public boolean wasAborted() {
        return mAbort && !isActive();
    }

    /**
     * Sets the flag only and leaves the status unchanged, so the request stays active until a
     * caller sets a final status.
     */
    public void abort() {
        mAbort = true;
    }

    /**
     * Builds one of three kinds of key. Probing, reader-list and special actions use target,
     * action and elapsedRealtime in milliseconds, so repeated calls give different keys: target 5,
     * action 32 at 123456 ms gives VMTREQ_T5_A32_123456. Manual unlocks use target, action, unlock
     * count and an abort marker, giving VMTREQ_T5_A144_M3_ with no abort pending and
     * VMTREQ_T5_A144_M3_ABORTING after abort. Every other action uses the ticket code, with
     * _ABORTING appended while an abort is pending.
     */
    @Override
    public String getPreTicketValidationKey() {
        final int action = getAction();
        switch (action) {
            case ACTION_VM_PROBING:
            case ACTION_VM_READER_LIST:
            case ACTION_VM_FULL_READER_LIST:
            case ACTION_VM_SPECIAL | ACTION_FLAG_EMERGENCY:
            case ACTION_VM_SPECIAL | ACTION_FLAG_EMERGENCY | ACTION_FLAG_SPECIAL_ON:
            case ACTION_VM_SPECIAL | ACTION_FLAG_NOTREADY:
            case ACTION_VM_SPECIAL | ACTION_FLAG_NOTREADY | ACTION_FLAG_SPECIAL_ON:
            case ACTION_VM_SPECIAL | ACTION_FLAG_ACTIVATION:
            case ACTION_VM_SPECIAL | ACTION_FLAG_ACTIVATION | ACTION_FLAG_SPECIAL_ON:
            case ACTION_VM_SPECIAL | ACTION_FLAG_GLOBAL_EXIT:
            case ACTION_VM_SPECIAL | ACTION_FLAG_GLOBAL_EXIT | ACTION_FLAG_SPECIAL_ON:
                return String.format("VMTREQ_T%s_A%s_%s", mTargetId, action, SystemClock.elapsedRealtime());
            case ACTION_VM_MANUAL_UNLOCKS:
            case ACTION_VM_MANUAL_UNLOCKS | ACTION_FLAG_WAIT_PASSAGE:
                return String.format("VMTREQ_T%s_A%s_M%s_%s", mTargetId, action, getManualUnlocks(), mustBeAborted() ? "ABORTING" : "");
            default:
                return mustBeAborted() ? (getCode() + "_ABORTING") : getCode();
        }
    }

    /**
     * Only WAITING_AUTHORIZATION, WAITING_TO_PASS and NONE count as running; every final outcome,
     * including PASSED, NOT_PASSED and UNAUTHORIZED, returns false.
     */
    public boolean isActive() {
        switch (mRequestStatus) {
            case RequestStatus.WAITING_AUTHORIZATION:
            case RequestStatus.WAITING_TO_PASS:
            case RequestStatus.NONE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Flags internal errors and failures of the device or the command. An UNAUTHORIZED or
     * NOT_PASSED outcome is a normal final result and returns false here, as do the active states.
     */
    public boolean isAbnormalStatus() {
        switch (mRequestStatus) {
            case RequestStatus.INTERNAL_ERROR:
            case RequestStatus.NOT_EXISTING_DEVICE:
            case RequestStatus.NOT_RUNNING_DEVICE:
            case RequestStatus.NOT_SUPPORTED_COMMAND:
            case RequestStatus.NOT_READY_OR_AVAILABLE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Strips ACTION_FLAG_NO_CONFIRMATION first, then names the known combinations; any other
     * value, for example 4128, comes back as the text ACTION followed by two spaces and the
     * number.
     */
    String getHumanReadableAction() {
        int action = getAction() & ~ACTION_FLAG_NO_CONFIRMATION;
        switch (action) {
            case ACTION_VM_TICKET_UNLOCK:
                return "ACTION_VM_TICKET_UNLOCK";
            case ACTION_VM_TICKET_PREAUTH:
                return "ACTION_VM_TICKET_PREAUTH";
            case ACTION_VM_PROBING:
                return "ACTION_VM_PROBING";
            case ACTION_VM_READER_LIST:
                return "ACTION_VM_READER_LIST";
            case ACTION_VM_MANUAL_UNLOCKS:
                return "ACTION_VM_MANUAL_UNLOCKS";
            case ACTION_VM_TICKET_UNLOCK | ACTION_FLAG_WAIT_PASSAGE:
                return "ACTION_VM_TICKET_UNLOCK | ACTION_FLAG_WAIT_PASSAGE";
            case ACTION_VM_TICKET_PREAUTH | ACTION_FLAG_WAIT_PASSAGE:
                return "ACTION_VM_TICKET_PREAUTH | ACTION_FLAG_WAIT_PASSAGE";
            case ACTION_VM_MANUAL_UNLOCKS | ACTION_FLAG_WAIT_PASSAGE:
                return "ACTION_VM_MANUAL_UNLOCKS | ACTION_FLAG_WAIT_PASSAGE";
            case ACTION_VM_TICKET_INFO:
                return "ACTION_VM_TICKET_INFO";
            case ACTION_VM_SPECIAL:
                return "ACTION_VM_SPECIAL";
            case ACTION_VM_FULL_READER_LIST:
                return "ACTION_VM_FULL_READER_LIST";
        }
        return "ACTION  " + action;
    }

}
