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
     * Copies every field into emitter, allocating one when it is null, and returns it. Object
     * fields are shared references, not duplicated.
     */
    static WLRecord copy(WLRecord record, WLRecord emitter) {
        if (emitter == null) {
            emitter = new WLRecord();
        }
        emitter.code = record.code;
        emitter.status = record.status;
        emitter.lastPassage = record.lastPassage;
        emitter.direction = record.direction;
        emitter.validityDate = record.validityDate;
        emitter.policy = record.policy;
        emitter.owner = record.owner;
        emitter.notes = record.notes;
        emitter.birthDate = record.birthDate;
        emitter.fare = record.fare;
        emitter.source = record.source;
        emitter.validator = record.validator;
        emitter.onlineStatus = record.onlineStatus;
        emitter.onlineCreationDate = record.onlineCreationDate;
        return emitter;
    }

    /**
     * Copies only the passage fields: status, last passage, direction, source, validator and
     * online status. Code, validity, policy, owner, notes, birth date, fare and creation date in
     * emitter are left as they were, or as null or 0 when emitter was just allocated.
     */
    static WLRecord copyPassage(WLRecord record, WLRecord emitter) {
        if (emitter == null) {
            emitter = new WLRecord();
        }
        emitter.status = record.status;
        emitter.lastPassage = record.lastPassage;
        emitter.direction = record.direction;
        emitter.source = record.source;
        emitter.validator = record.validator;
        emitter.onlineStatus = record.onlineStatus;
        return emitter;
    }

}
