/*
 * Reads an ISO 15693 (NfcV) tag block by block and finds a header by its two-byte magic value. It
 * checks the header's CRC-16 and RSA-decrypts the payload with a public key chosen by an index
 * stored in the header. Keys are registered through Builder before parsing, and the parser keeps
 * them along with a counter for numbering void codes. parse fills the NfcCard with code, owner,
 * tax code, birth date, country and gender. It records a status when the content or UID check
 * fails, the key is missing or the tag is lost.
 */
package it.renvalor.stadio.ghs.barcodeReader.nfc.parsers;

import android.content.res.AssetManager;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcV;
import android.util.Base64;
import android.util.SparseArray;

import it.renvalor.stadio.ghs.barcodeReader.nfc.NfcCard;
import it.renvalor.stadio.ghs.barcodeReader.nfc.NfcCardDecoder;
import it.renvalor.stadio.guardianlib.ConvertUtils;
import it.renvalor.stadio.guardianlib.Utility;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class HellasVeronaCardParser implements NfcCardDecoder.TagParser {

    /**
     * These values are written to card.mStatus. Any value other than STATUS_VALID_CARD after
     * decryption makes parse replace the code with a VOID-RFID number.
     */
    public static final int STATUS_VALID_CARD = 0;
    public static final int STATUS_CONTENT_CHANGED = 1;
    public static final int STATUS_CLONED_CARD = 2;
    public static final int STATUS_NO_PUBLIC_KEY = 3;
    public static final int STATUS_CARD_LOST = 10;

    /**
     * Each read reply is one leading byte followed by these 4 data bytes. That is why replies are
     * copied from index 1, and why a reply of 4 bytes or fewer means there is no such block.
     */
    private static final int BLOCK_SIZE = 4;
    /**
     * Header layout on the tag is 2 magic bytes, 2 CRC bytes, 4 content-info bytes, then the
     * encrypted data. So the ciphertext starts 8 bytes after the header offset.
     */
    private static final int CRC_LEN = 2;
    private static final int CONTENT_INFO_LEN = 4;

    private static final byte FLAGS = 0x20;
    private static final byte READ_SINGLE_BLOCK = 0x20;
    private static final int MAGIC_NUMBER_LEN = 2;
    /**
     * The 12-bit client code in the content info must equal this value, or parse returns false.
     */
    private static final int TESSERA_DEL_TIFOSO = 12;
    private static final byte[] MAGIC_NUMBER_HEADER = {0x73, 0x4E};     // sN
    private static final byte[] MAGIC_NUMBER_MESSAGE = {0x12, (byte) 0xAF, 0x27, 0x4E}; // 12 AF 274E

    private static final String HELLAS_CARD_TYPE = "Tessera del tifoso, Hellas Verona";
    private static final String CORPORATE_CARD_TYPE = "Corporate, Hellas Verona";

    /**
     * States of the field reader in parse. Each state sets how many bytes are gathered into the
     * buffer before the switch handles them.
     */
    private static final int ACTION_FIND_MAGIC_NUMBER = 1;
    private static final int ACTION_READ_CRC = 2;
    private static final int ACTION_READ_CONTENT_INFO = 3;

    /**
     * RSA keys indexed by the key number found in the content info.
     */
    private SparseArray<RSAPublicKey> mPublicKeys;
    /**
     * Counts the void codes issued by this instance. It is pre-incremented, so the first code is
     * VOID-RFID-000000000001.
     */
    private int mVoidRfidIndex = 0;

    /**
     * Instances are made only through Builder.create, which sets mPublicKeys.
     */
    private HellasVeronaCardParser() {}

    public static class Builder {
        private final SparseArray<RSAPublicKey> mPublicKeys = new SparseArray<>();

        /**
         * Opens the named asset and hands it to publicKey, which closes it when done. If the open
         * fails, the error is logged and the builder is returned with no key added.
         */
        public Builder publicKeyFromAssetFile(int keyId, AssetManager assetManager, String name) {
            try {
                InputStream is = assetManager.open(name);
                return publicKey(keyId, is);
            } catch (IOException e) {
                Utility.error(Builder.class, "try open file", e);
            }

            return this;
        }

        /**
         * Accepts PEM-style text: lines starting with five dashes are dropped, and the rest is
         * joined, Base64-decoded and read as an X.509 RSA public key. A failure is only logged, so
         * cards naming that index later get STATUS_NO_PUBLIC_KEY. A repeated keyId replaces the
         * earlier key.
         */
        public Builder publicKey(int keyId, InputStream is) {
            StringBuilder sb = new StringBuilder();

            BufferedReader br = null;

            try {
                br = new BufferedReader(new InputStreamReader(is));

                String line;

                while ((line = br.readLine()) != null) {
                    if (line.startsWith("-----")) continue;

                    sb.append(line);
                }

                byte[] buffer = Base64.decode(sb.toString(), Base64.DEFAULT);
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(buffer));
                mPublicKeys.put(keyId, (RSAPublicKey) publicKey);
            } catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException e) {
                Utility.error(HellasVeronaCardParser.class, "error reading public key file", e);
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        Utility.error(HellasVeronaCardParser.class, "error reading public key file", e);
                    }
                }
            }

            return this;
        }

        /**
         * The parser holds a reference to the builder's array, so keys added to the builder
         * afterwards are seen by this parser too.
         */
        public HellasVeronaCardParser create() {
            HellasVeronaCardParser parser = new HellasVeronaCardParser();
            parser.mPublicKeys = mPublicKeys;

            return parser;
        }
    }

    @Override
    public boolean canParse(Tag tag) {
        // the tech list is not sorted, so a linear lookup is needed
        return Arrays.asList(tag.getTechList()).contains(NfcV.class.getCanonicalName());
    }

    @Override
    public boolean parse(Tag tag, NfcCard card) {
        NfcV nfc = NfcV.get(tag);

        try {
            nfc.connect();

            // Only byte 10 changes between reads; the rest of the request is built once.
            byte[] command = new byte[11];
            command[0] = FLAGS;
            command[1] = READ_SINGLE_BLOCK;
            // 2-9 uid
            // 10 block index

            System.arraycopy(tag.getId(), 0, command, 2, 8);

            // blockIndex is the next block to fetch. offsetRead starts at 1 so the reply's leading
            // byte is skipped, and a null readBlocks forces the first read.
            int blockIndex = 0;
            byte[] readBlocks = null;
            int offsetRead = 1;

            // Collects the data bytes of every block read from block 0 on, so positions in it are
            // byte offsets from the start of tag memory.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            int action = ACTION_FIND_MAGIC_NUMBER;
            int fieldLen = MAGIC_NUMBER_LEN;
            byte[] buffer = new byte[fieldLen];
            // Number of bytes skipped before the magic value, which is where the header starts in
            // stream.
            int headerOffset = 0;

            int contentLen = 0;
            int crc = 0;

            RSAPublicKey publicKey = null;

            // Each pass fills buffer with the next buffer.length bytes, fetching a new block
            // whenever the current reply is used up. The switch then handles the field according
            // to action.
            while (true) {
                // read from input to buffer
                for (int i = 0; i < buffer.length; i++) {
                    if (readBlocks == null || readBlocks.length < offsetRead + 1) {
                        // the block number is one byte: past block 255 the reads would start again at block 0
                        if (blockIndex > 0xFF) {
                            return false;
                        }

                        command[10] = (byte) blockIndex++;
                        readBlocks = nfc.transceive(command);

                        // no such block: the memory ended before the field
                        if (readBlocks.length <= BLOCK_SIZE) {
                            return false;
                        }

                        stream.write(readBlocks, 1, BLOCK_SIZE);
                        offsetRead = 1;
                    }

                    buffer[i] = readBlocks[offsetRead++];
                }

                switch (action) {
                    case ACTION_FIND_MAGIC_NUMBER:
                        // The search moves in steps of 2 bytes, so only a magic value at an even
                        // offset is found. Example: a magic value in bytes 4-5 gives headerOffset
                        // 4 after two misses.
                        if (buffer[0] == MAGIC_NUMBER_HEADER[0] && buffer[1] == MAGIC_NUMBER_HEADER[1]) {
                            // magic number found
                            fieldLen = CRC_LEN;
                            buffer = new byte[fieldLen];
                            action = ACTION_READ_CRC;
                        } else {
                            headerOffset += buffer.length;
                        }
                        break;

                    case ACTION_READ_CRC:
                        // The CRC is stored low byte first.
                        crc = ConvertUtils.fromLitteEndian2(buffer);
                        fieldLen = CONTENT_INFO_LEN;
                        buffer = new byte[fieldLen];
                        action = ACTION_READ_CONTENT_INFO;
                        break;

                    case ACTION_READ_CONTENT_INFO:
                        // Bits 0-9 hold the content length in blocks, bits 10-19 the key index and
                        // bits 20-31 the client code. Example: 0x00C00405 gives contentLen 5, key
                        // index 1 and client code 12.
                        int contentInfo = ConvertUtils.fromLitteEndian4(buffer);
                        contentLen = contentInfo & 0x3FF;
                        int rsaKeyIndex = (contentInfo >> 10) & 0x3FF;
                        int clientCode = (contentInfo >> 20) & 0xFFF;

                        if (clientCode != TESSERA_DEL_TIFOSO) {
                            return false;
                        }

                        publicKey = mPublicKeys.get(rsaKeyIndex);

                        if (publicKey == null) {
                            card.mStatus = STATUS_NO_PUBLIC_KEY;
                            return false;
                        }

                        // read data section
                        while (contentLen > 0) {
                            command[10] = (byte) blockIndex++;
                            readBlocks = nfc.transceive(command);

                            if (readBlocks.length > BLOCK_SIZE) {
                                stream.write(readBlocks, 1, BLOCK_SIZE);
                            }

                            contentLen--;
                        }

                        Utility.debug(HellasVeronaCardParser.class, "len %s", stream.size());

                        byte[] encryptBuffer = stream.toByteArray();

                        // At least one byte must follow the 8-byte header.
                        if (headerOffset < 0 || encryptBuffer.length <= headerOffset + 8) {
                            return false;
                        }

                        // The stored CRC bytes are zeroed so the CRC is computed over the header
                        // with an empty CRC field, plus everything read after it.
                        encryptBuffer[headerOffset + 2] = 0;
                        encryptBuffer[headerOffset + 3] = 0;

                        int calcCrc = calcCrc16(encryptBuffer, headerOffset, encryptBuffer.length - headerOffset);

                        if (crc != calcCrc) {
                            return false;
                        }

                        try {
                            // The ciphertext runs from the end of the 8-byte header through the
                            // last block read.
                            byte[] decryptedBuffer = decrypt(encryptBuffer, headerOffset + 8, encryptBuffer.length - headerOffset - 8, publicKey);

                            // Decrypted layout: bytes 0-3 magic, 4-7 first UID bytes, 8-19 code,
                            // 20-63 owner, 64-79 tax code, 80-83 day count, 84-85 country code and
                            // 86 gender. Hence at least 87 bytes are needed.
                            if (decryptedBuffer == null || decryptedBuffer.length < 87) {
                                return false;
                            }

                            // A magic mismatch does not stop parsing; the card is still filled but
                            // flagged.
                            if (MAGIC_NUMBER_MESSAGE[0] != decryptedBuffer[0]
                                    || MAGIC_NUMBER_MESSAGE[1] != decryptedBuffer[1]
                                    || MAGIC_NUMBER_MESSAGE[2] != decryptedBuffer[2]
                                    || MAGIC_NUMBER_MESSAGE[3] != decryptedBuffer[3])
                                card.mStatus = STATUS_CONTENT_CHANGED;

                            byte[] uid = tag.getId();

                            // This check runs after the magic check, so a UID mismatch overrides
                            // STATUS_CONTENT_CHANGED.
                            if (uid == null || uid.length < 4
                                    || uid[0] != decryptedBuffer[4] || uid[1] != decryptedBuffer[5] || uid[2] != decryptedBuffer[6] || uid[3] != decryptedBuffer[7])
                                card.mStatus = STATUS_CLONED_CARD;

                            card.setCode(new String(decryptedBuffer, 8, 12));
                            // NUL padding becomes spaces and is then trimmed.
                            card.mOwner = new String(decryptedBuffer, 20, 44).replace((char) 0, ' ').trim();
                            card.mTaxCode = new String(decryptedBuffer, 64, 16).replace((char) 0, ' ').trim();

                            // data di nascita (giorni dal 1/1/1900)
                            int days = ConvertUtils.fromLitteEndian4(decryptedBuffer, 80);

                            // Example: a day count of 1 gives 2 January 1900, formatted as
                            // 19000102. A count of 0 or less leaves mBirthDate unset.
                            if (days > 0) {
                                GregorianCalendar cal = new GregorianCalendar();
                                cal.set(1900, Calendar.JANUARY, 1);
                                cal.add(Calendar.DAY_OF_MONTH, days);
                                card.mBirthDate = String.format(Locale.getDefault(), "%1$tY%1$tm%1$td", cal.getTimeInMillis());
                            }

                            card.mCountryCode = ConvertUtils.fromLitteEndian2(decryptedBuffer, 84);
                            card.mGender = (char) decryptedBuffer[86];
                            card.mTagType = "ISO 15693";
                            // Codes starting with STORE get the corporate type.
                            card.mCardType = card.getCode().startsWith("STORE") ? CORPORATE_CARD_TYPE : HELLAS_CARD_TYPE;

                            // The card's own code moves to mCode2 and a sequential void code takes
                            // its place.
                            if (card.mStatus != STATUS_VALID_CARD) {
                                card.mCode2 = card.getCode();
                                card.setCode(String.format(Locale.getDefault(), "VOID-RFID-%012d", ++mVoidRfidIndex));
                            }

                            return true;
                        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException
                                | BadPaddingException | IllegalBlockSizeException e) {
                            Utility.error(HellasVeronaCardParser.class, "decrypt", e);
                        }

                        // Reached after a logged decrypt error.
                        return false;
                }
            }
        } catch (TagLostException e) {
            // TagLostException extends IOException, so it must be caught first. The card is
            // reported as read, with its UID as the code and STATUS_CARD_LOST.
            card.setCode(card.mUID);
            card.mStatus = STATUS_CARD_LOST;
            return true;

        } catch (IOException e) {
            Utility.error(HellasVeronaCardParser.class, "parseWhiteListRecord", e);
            return false;
        } finally {
            if (nfc != null) {
                try {
                    nfc.close();
                } catch (IOException e) {
                    Utility.error(HellasVeronaCardParser.class, "parseWhiteListRecord", e);
                }
            }
        }
    }

    /**
     * Bitwise CRC-16 starting at 0xFFFF. Each byte is XORed into the low end, followed by 8 right
     * shifts, with 0x8408 XORed in whenever the bit shifted out was 1.
     */
    private int calcCrc16(byte[] data, int offset, int len) {
        int w = 0xffff;
        int b;

        for (int i = offset, l = offset + len; i < l; i++) {
            w ^= (data[i] & 0xff);

            for (b = 0; b < 8; b++) {
                if ((w & 0x0001) == 1) {
                    w = (w >> 1) ^ 0x8408;
                } else {
                    w = w >> 1;
                }
            }
        }

        return w;
    }

    private byte[] decrypt(byte[] buffer, int offset, int len, Key key)
            throws NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException,
            BadPaddingException, InvalidKeyException {
        // Decrypting with the public key means the payload must have been encrypted with the
        // matching private key.
        Cipher c = Cipher.getInstance("RSA");
        c.init(Cipher.DECRYPT_MODE, key);
        return c.doFinal(buffer, offset, len);
    }

}
