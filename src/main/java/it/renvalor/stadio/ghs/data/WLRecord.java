package it.renvalor.stadio.ghs.data;

/**
 * Fields are package-private, so only this package reads and writes them directly.
 */
public class WLRecord {

    String code;
    int status;
    String lastPassage;
    int direction;
    String validityDate;
    int policy;
    String owner;
    String notes;
    String birthDate;
    String fare;
    int source;
    String validator;
    int onlineStatus;
    String onlineCreationDate;

    public WLRecord() {
    }

    public void setOnlineCreationDate(String onlineCreationDate) {
        this.onlineCreationDate = onlineCreationDate;
    }

    public void forceStatus(int status) {
        this.status = status;
    }

    /**
     * Copies every field into target, allocating one when it is null, and returns it. Object
     * fields are shared references, not duplicated.
     */
    static WLRecord copy(WLRecord record, WLRecord target) {
        if (target == null) {
            target = new WLRecord();
        }
        target.code = record.code;
        target.status = record.status;
        target.lastPassage = record.lastPassage;
        target.direction = record.direction;
        target.validityDate = record.validityDate;
        target.policy = record.policy;
        target.owner = record.owner;
        target.notes = record.notes;
        target.birthDate = record.birthDate;
        target.fare = record.fare;
        target.source = record.source;
        target.validator = record.validator;
        target.onlineStatus = record.onlineStatus;
        target.onlineCreationDate = record.onlineCreationDate;
        return target;
    }

    /**
     * Copies only the passage fields: status, last passage, direction, source, validator and
     * online status. Code, validity, policy, owner, notes, birth date, fare and creation date in
     * target are left as they were, or as null or 0 when target was just allocated.
     */
    static WLRecord copyPassage(WLRecord record, WLRecord target) {
        if (target == null) {
            target = new WLRecord();
        }
        target.status = record.status;
        target.lastPassage = record.lastPassage;
        target.direction = record.direction;
        target.source = record.source;
        target.validator = record.validator;
        target.onlineStatus = record.onlineStatus;
        return target;
    }

}
