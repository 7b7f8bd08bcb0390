/*
 * Converts a whitelist record to and from one PDA text line: a fixed prefix, then tab-separated
 * code, owner, notes, birth date and fare ending in CR LF. When formatting, the status byte is
 * always written as 'M', whatever the record's status, and the parser reads that byte back
 * unchanged, so a round trip yields 'M'. The parser picks the long or short layout from the bytes
 * at positions 18 and 24. Owner and notes use the configured charset, and all other text uses the
 * platform default.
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
public class PDARecordFormatterWithHack implements WhiteList.WLRecordFormatter, WhiteList.WLRecordParser {

    /**
     * Fourteen spaces matching the last passage width, so a null value keeps the following offsets
     * fixed.
     */
    private final static String EMPTY_LASTPASSAGE = "              ";
    /**
     * A blank validity date (bytes 16 to 23), with the '/' at 18 that parse looks for.
     */
    private final static String EMPTY_VALIDITYDATE = "  /  /  ";
    /**
     * The empty result for a failed write, so callers never receive null.
     */
    private final static byte[] EMPTYDATA = new byte[]{};

    private final Charset mCharset;

    public PDARecordFormatterWithHack() {
        this(null);
    }

    public PDARecordFormatterWithHack(Charset charset) {
        // A null charset falls back to US-ASCII for owner and notes.
        mCharset = charset == null ? StandardCharsets.US_ASCII : charset;
    }

    @Override
    public byte[] formatWhiteListRecord(WLRecord r) {

        try {

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Byte 0 is the constant 'M'; r.status is never read in this method.
            out.write('M');

            // last passage, empty if null
            out.write((r.lastPassage == null ? EMPTY_LASTPASSAGE : r.lastPassage).getBytes());
            // Direction goes at byte 15. Last passage must be 14 characters and validity date 8,
            // or every later offset read by parse shifts.
            out.write(r.direction);

            if (!StringUtils.isNullOrEmpty(r.validityDate)) {
                out.write(r.validityDate.getBytes());
            } else {
                // With no validity date the slot is written blank, so later bytes keep their
                // offsets and parse takes the long layout.
                Utility.warn(PDARecordFormatterWithHack.class, "validity date empty for %s", r.code);
                out.write(EMPTY_VALIDITYDATE.getBytes());
            }

            // The spaces at 24 and 26 surround the policy at 25; the space at 24 is what parse
            // uses to recognise the long layout.
            out.write(' ');
            out.write(r.policy);
            out.write(' ');

            // r.code must be non-null. Empty optional fields still get their tabs, so the parser
            // always finds five separators.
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
            // The CR ends the last field during parsing, and the trailing LF is ignored.
            out.write('\r');
            out.write('\n');

            return out.toByteArray();

        } catch (IOException e) {
            Utility.error(PdaEmulator.class, "error formatting manual record", e);
        }

        // Returned after an IOException has been logged.
        return EMPTYDATA;
    }

    @Override
    public WLRecord parseWhiteListRecord(byte[] data) {

        // data must hold at least 25 bytes, because bytes 18 and 24 are read before any length
        // check.
        final WLRecord record = new WLRecord();

        // bytes 1 to 14 hold the last passage time
        if (data[18] == '/' && data[24] == ' ') {

            // tab/CR separated fields start after the fixed part
            String[] f = new String[5];
            int start = 27;
            int j = 0;
            // The loop ends after five separators or at the end of data. Any field without a
            // closing tab or CR remains null.
            for (int i = start; i < data.length && j < 5; i++) {
                if (data[i] == '\t' || data[i] == '\r') {
                    // owner and notes (fields 1 and 2) were written with mCharset
                    f[j] = new String(data, start, i - start, j == 1 || j == 2 ? mCharset : Charset.defaultCharset());
                    j++;
                    start = i + 1;
                }
            }

            record.code = f[0];
            // Status is the first byte as written, which for records from this formatter is 'M'.
            record.status = data[0];
            record.lastPassage = StringUtils.nvl(new String(data, 1, 14), null);
            record.direction = data[15];
            // Eight raw characters; a blank date is returned as "  /  /  ", not null.
            record.validityDate = new String(data, 16, 8);
            record.policy = data[25];
            record.owner = f[1];
            record.notes = f[2];
            record.birthDate = f[3];
            record.fare = f[4];

        } else {

            String[] f = new String[5];
            // Short layout: status at byte 0, validity date at bytes 1 to 8, policy at byte 10,
            // code from byte 12.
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
            // No last passage or direction exists in the short layout, so they are set to null and
            // a space.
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
