/*
 * A mutable value object for one code: its text, how it is encoded, the kind of source and the
 * input device that produced it, the requested action and the passage direction. create fills the
 * first four values and leaves action and direction at 0. The annotation interfaces limit these
 * int values to the listed constants, but only at lint time, because SOURCE retention drops them
 * from the compiled class.
 */
package it.renvalor.stadio.ghs.data;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * simple code object
 */
public class Ticket {

    public static final String EMPTY_CODE = "";

    public static final String EXTRA_CODE = "Ticket.EXTRA_CODE";
    public static final String EXTRA_BARCODE_TYPE = "Ticket.EXTRA_BARCODE_TYPE";

    /**
     * Because 0 means passage, a Ticket whose action is never set asks for a passage, not a query.
     */
    public static final int ACTION_VALIDATION_QUERY     = 1;
    public static final int ACTION_VALIDATION_PASSAGE   = 0; // default

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            Source.UNKNOWN,
            Source.BARCODE,
            Source.RFID,
            Source.MANUAL,
    })
    public @interface Source {
        // Source values are character codes: space 32, 'B' 66, 'R' 82 and 'M' 77.
        int UNKNOWN = ' ';
        int BARCODE = 'B';
        int RFID = 'R';
        int MANUAL = 'M';   // manual entry
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            Maker.UNKNOWN,
            Maker.BARCODE_READER,
            Maker.CAMERA,
            Maker.NFC,
            Maker.KEYBOARD,
    })
    public @interface Maker {
        // Unlike Source, Maker uses small consecutive integers from 0 to 4.
        int UNKNOWN = 0;
        int BARCODE_READER = 1;
        int CAMERA = 2;
        int NFC = 3;
        int KEYBOARD = 4;
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            PassageDirection.IN,
            PassageDirection.OUT,
    })
    public @interface PassageDirection {
        // The same character codes as the direction constants in the passages and history tables:
        // 'I' is 73 and 'O' is 79.
        int IN = 'I';
        int OUT = 'O';
    }

    private String mCode;
    private String mType;         // how the code is encoded
    /**
     * Both start as UNKNOWN, so a Ticket built without create reports an unknown source and
     * device.
     */
    private int mSource = Source.UNKNOWN;
    private int mMaker = Maker.UNKNOWN;

    private int mAction;
    /**
     * Starts at 0, which is neither IN nor OUT until setPassageDirection is called.
     */
    private int mPassageDirection;

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        this.mCode = code;
    }

    public String getType() { return mType; }

    public void setType(String type) {
        this.mType = type;
    }

    public @Source int getSource() {
        return mSource;
    }

    public void setSource(int source) {
        this.mSource = source;
    }

    public @Maker int getMaker() {
        return mMaker;
    }

    public void setMaker(@Maker int maker) {
        this.mMaker = maker;
    }

    public int getAction() {
        return mAction;
    }

    public void setAction(int action) {
        this.mAction = action;
    }

    public @PassageDirection int getPassageDirection() { return mPassageDirection; }

    public void setPassageDirection(int passageDirection) { this.mPassageDirection = passageDirection; }

    /**
     * Returns the code itself, so two tickets with equal codes give the same key.
     */
    public String getPreTicketValidationKey() {
        return mCode;
    }

    public static Ticket create(String code, String type, @Source int source, @Maker int maker) {
        Ticket me = new Ticket();
        me.setCode(code);
        me.setType(type);
        me.setSource(source);
        me.setMaker(maker);
        return me;
    }
}
