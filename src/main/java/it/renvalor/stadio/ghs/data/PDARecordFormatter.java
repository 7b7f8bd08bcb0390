/*
 * Converts a whitelist record to and from one PDA text line. The line has a fixed prefix of
 * status, last passage, direction, validity date and policy, followed by code, owner, notes, birth
 * date and fare separated by tabs and ended by CR LF. The parser accepts this long layout and also
 * a short one without last passage and direction, choosing between them by the bytes at positions
 * 18 and 24. Owner and notes use the configured charset both ways, and all other text uses the
 * platform default charset.
 */
package it.renvalor.stadio.ghs.data;

import it.renvalor.stadio.ghs.validator.provider.PdaEmulator;
import it.renvalor.stadio.guardianlib.StringUtils;
import it.renvalor.stadio.guardianlib.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * encode/decode pda record
 */
public class PDARecordFormatter implements WhiteList.WLRecordFormatter, WhiteList.WLRecordParser {

    /**
     * Fourteen spaces, the width of a last passage time, so a null value still keeps every later
     * byte at its fixed offset.
     */
    private final static String EMPTY_LASTPASSAGE = "              ";
    /**
     * A blank validity date (bytes 16 to 23), with the '/' at 18 that parse looks for.
     */
    private final static String EMPTY_VALIDITYDATE = "  /  /  ";
    /**
     * Returned when writing fails; callers get an empty array, never null.
     */
    private final static byte[] EMPTYDATA = new byte[]{};

    private final Charset mCharset;

    public PDARecordFormatter() {
        this(null);
    }

    public PDARecordFormatter(Charset charset) {
        // With no charset given, owner and notes are encoded and decoded as US-ASCII.
        mCharset = charset == null ? StandardCharsets.US_ASCII : charset;
    }

    @Override
    public byte[] formatWhiteListRecord(WLRecord r) {

        try {

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so status, direction and
            // policy must each fit in one byte.
            out.write(r.status);

            // last passage, empty if null
            out.write((r.lastPassage == null ? EMPTY_LASTPASSAGE : r.lastPassage).getBytes());
            // Byte 15. lastPassage must be exactly 14 characters and validityDate exactly 8,
            // because parse reads every later field from fixed offsets.
            out.write(r.direction);

            if (!StringUtils.isNullOrEmpty(r.validityDate)) {
                out.write(r.validityDate.getBytes());
            } else {
                // With no validity date the slot is written blank, so later bytes keep their
                // offsets and parse takes the long layout.
                Utility.warn(PDARecordFormatter.class, "validity date empty for %s", r.code);
                out.write(EMPTY_VALIDITYDATE.getBytes());
            }

            // Bytes 24 and 26 are spaces around the policy at 25. Parse tests byte 24 for this
            // space and starts reading the code at byte 27.
            out.write(' ');
            out.write(r.policy);
            out.write(' ');

            // r.code must not be null. A null or empty owner, notes, birth date or fare still
            // writes its tab, so the field count stays at five.
            out.write(r.code.getBytes());
            out.write('\t');
            if (!StringUtils.isNullOrEmpty(r.owner)) {
                out.write(r.owner.getBytes(mCharset));
            }
            out.write('\t');
            if (!StringUtils.isNullOrEmpty(r.notes)) {
                out.write(r.notes.getBytes(mCharset));
            }
            out.write('\t');
            if (!StringUtils.isNullOrEmpty(r.birthDate)) {
                out.write(r.birthDate.getBytes());
            }
            out.write('\t');
            if (!StringUtils.isNullOrEmpty(r.fare)) {
                out.write(r.fare.getBytes());
            }
            // The CR ends the fare field for the parser, and the LF after it is never read.
            out.write('\r');
            out.write('\n');

            return out.toByteArray();

        } catch (IOException e) {
            Utility.error(PdaEmulator.class, "error formatting manual record", e);
        }

        // Reached only after an IOException has been logged, so a failed record becomes an empty
        // array.
        return EMPTYDATA;
    }

    @Override
    public WLRecord parseWhiteListRecord(byte[] data) {

        // Reading bytes 18 and 24 requires data of at least 25 bytes; shorter input throws
        // ArrayIndexOutOfBoundsException.
        final WLRecord record = new WLRecord();

        // bytes 1 to 14 hold the last passage time
        if (data[18] == '/' && data[24] == ' ') {

            // tab/CR separated fields start after the fixed part
            String[] f = new String[5];
            int start = 27;
            int j = 0;
            // Scanning stops after five separators. A field not ended by a tab or CR stays null,
            // so data that lacks a final CR leaves fare null.
            for (int i = start; i < data.length && j < 5; i++) {
                if (data[i] == '\t' || data[i] == '\r') {
                    // owner and notes (fields 1 and 2) were written with mCharset
                    f[j] = new String(data, start, i - start, j == 1 || j == 2 ? mCharset : Charset.defaultCharset());
                    j++;
                    start = i + 1;
                }
            }

            record.code = f[0];
            record.status = data[0];
            record.lastPassage = StringUtils.nvl(new String(data, 1, 14), null);
            record.direction = data[15];
            // The validity date is returned raw, so a blank slot comes back as "  /  /  " and
            // never as null.
            record.validityDate = new String(data, 16, 8);
            // Policy is read as a raw byte from offset 25, the slot between the two spaces written
            // by formatWhiteListRecord.
            record.policy = data[25];
            record.owner = f[1];
            record.notes = f[2];
            record.birthDate = f[3];
            record.fare = f[4];

        } else {

            String[] f = new String[5];
            // Short layout: status at byte 0, validity date at bytes 1 to 8, policy at byte 10,
            // and the code from byte 12. Bytes 9 and 11 are not read.
            int start = 12;
            int j = 0;
            for (int i = start; i < data.length && j < 5; i++) {
                if (data[i] == '\t' || data[i] == '\r') {
                    f[j] = new String(data, start, i - start, j == 1 || j == 2 ? mCharset : Charset.defaultCharset());
                    j++;
                    start = i + 1;
                }
            }

            record.code = f[0];
            record.status = data[0];
            // The short layout has no slot for last passage or direction, so they get null and a
            // space.
            record.lastPassage = null;
            record.direction = ' ';
            record.validityDate = new String(data, 1, 8);
            record.policy = data[10];
            record.owner = f[1];
            record.notes = f[2];
            record.birthDate = f[3];
            record.fare = f[4];
        }

        return record;
    }

}
