/*
 * Reads a card code from a MIFARE Classic tag by authenticating sector 1 with key A and reading
 * its first block. The code is decoded from packed BCD digits (version 2) or from 12 ASCII digits
 * (version 1). fill then sets the tag type from the memory size and stores the code and card type
 * in the NfcCard. parse returns false when authentication, decoding or I/O fails.
 */
package it.renvalor.stadio.ghs.barcodeReader.nfc.parsers;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;

import it.renvalor.stadio.ghs.barcodeReader.nfc.NfcCard;
import it.renvalor.stadio.ghs.barcodeReader.nfc.NfcCardDecoder;
import it.renvalor.stadio.guardianlib.Utility;

import java.io.IOException;
import java.util.Arrays;

public class ViolaCardParser implements NfcCardDecoder.TagParser {
    private static final int SECTOR_INDEX = 1;
    private static final byte FF = (byte) 0xFF;
    /**
     * The six-byte key A used to authenticate sector 1.
     */
    private static final byte[] KEY_A = {FF, FF, FF, FF, FF, FF};

    /**
     * Only the first ten characters are used, because only digits 0-9 are written.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    private static final String VIOLA_CARD_V1_TYPE = "Tessera del tifoso, Viola Card V.1";
    private static final String VIOLA_CARD_V2_TYPE = "Tessera del tifoso, Viola Card V.2";

    @Override
    public boolean canParse(Tag tag) {
        // the tech list is not sorted, so a linear lookup is needed
        return Arrays.asList(tag.getTechList()).contains(MifareClassic.class.getCanonicalName());
    }

    @Override
    public boolean parse(Tag tag, NfcCard card) {
        MifareClassic mifare = MifareClassic.get(tag);

        try {
            mifare.connect();

            if (mifare.authenticateSectorWithKeyA(SECTOR_INDEX, KEY_A)) {
                Utility.debug(ViolaCardParser.class, "authenticateSectorWithKeyA ok");

                // A MIFARE Classic block is 16 bytes; only bytes 0-11 are examined.
                byte[] data = mifare.readBlock(mifare.sectorToBlock(SECTOR_INDEX));
                char[] code = new char[12];

                // viola card v.2 uses bcd encoding
                boolean bcdEncoding = data[6] == 0;

                // BCD needs byte 6 to be zero, and bytes 0-5 then pack two digits each. Example:
                // 12 34 56 78 90 12 00 gives 123456789012.
                for (int i = 0; i < 6; i++) {
                    int digit1 = (data[i] & 0xff) >>> 4;
                    int digit2 = data[i] & 0xf;

                    // only the low digit of a byte with a valid high digit is checked
                    if (digit1 >= 0 && digit1 <= 9 && (digit2 < 0 || digit2 > 9)) {
                        bcdEncoding = false;
                        break;
                    }
                }

                if (bcdEncoding) {
                    for (int i = 0; i < 6; i++) {
                        int digit1 = (data[i] & 0xff) >>> 4;
                        int digit2 = data[i] & 0xf;

                        if (digit1 >= 0 && digit1 <= 9) {
                            code[i * 2] = hexArray[digit1];
                            code[i * 2 + 1] = hexArray[digit2];
                        }
                    }

                    fill(card, mifare.getSize(), code, VIOLA_CARD_V2_TYPE);
                    return true;
                }

                // A version 1 code keeps ASCII digits in bytes 0-11. Its byte 6 is a digit, never
                // zero, so it cannot have taken the BCD branch above.
                bcdEncoding = true;

                for (int i = 0; i <code.length; i++) {
                    if (data[i] < '0' || data[i] > '9') {
                        bcdEncoding = false;
                        break;
                    }

                    code[i] = (char) data[i];
                }

                if (bcdEncoding) {
                    fill(card, mifare.getSize(), code, VIOLA_CARD_V1_TYPE);
                    return true;
                }
            } else {
                Utility.warn(ViolaCardParser.class, "authenticateSectorWithKeyA failed");
            }
        } catch (IOException e) {
            Utility.error(ViolaCardParser.class, "parseWhiteListRecord", e);
            return false;
        } finally {
            if (mifare != null) {
                try {
                    mifare.close();
                } catch (IOException e) {
                    Utility.error(ViolaCardParser.class, "parseWhiteListRecord", e);
                }
            }
        }

        // Reached when authentication fails or neither encoding matches.
        return false;
    }

    /**
     * Unknown sizes show the byte count; for example, 8192 gives MIFARE (8192).
     */
    private void fill(NfcCard card, int size, char[] code, String cardType) {
        switch (size) {
            case MifareClassic.SIZE_4K:
                card.mTagType = "MIFARE 4K";
                break;

            case MifareClassic.SIZE_2K:
                card.mTagType = "MIFARE 2K";
                break;

            case MifareClassic.SIZE_1K:
                card.mTagType = "MIFARE 1K";
                break;

            case MifareClassic.SIZE_MINI:
                card.mTagType = "MIFARE MINI";
                break;

            default:
                card.mTagType = "MIFARE (" + size + ")";
        }

        card.setCode(new String(code));
        card.mCardType = cardType;
    }
}
