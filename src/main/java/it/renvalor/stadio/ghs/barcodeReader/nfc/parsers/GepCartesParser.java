/*
 * Reads MifareUltralight tags whose page 10 starts with the bytes G, E, P, and takes the fourth
 * byte as a state that sets the card type. After filling the card, it offers the state to the
 * optional OnCardReadListener, and if the listener returns a different byte, page 10 is rewritten
 * with the marker and that byte. Tags without the marker, or whose reading fails with an
 * IOException, are rejected so the decoder can try other parsers.
 */
package it.renvalor.stadio.ghs.barcodeReader.nfc.parsers;

import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;

import it.renvalor.stadio.ghs.barcodeReader.nfc.NfcCard;
import it.renvalor.stadio.ghs.barcodeReader.nfc.NfcCardDecoder;
import it.renvalor.stadio.guardianlib.Utility;

import java.io.IOException;
import java.util.Arrays;

public class GepCartesParser implements NfcCardDecoder.TagParser
{
    /**
     * State byte values: VALID and VALID_2 both map to the valid type, while NO_LONGER_VALID and
     * NO_LONGER_VALID_2 both map to the no-longer-valid type.
     */
    public static final byte NOT_VALID = 0;
    public static final byte VALID = 17;
    public static final byte NO_LONGER_VALID = 16;
    public static final byte VALID_2 = 1;
    public static final byte NO_LONGER_VALID_2 = 3;

    private static final String MIFARE_ULTRALIGHT_C = "MIFARE ULTRALIGHT-C";
    private static final String MIFARE_ULTRALIGHT = "MIFARE ULTRALIGHT";
    private static final String MIFARE_ULTRALIGHT_UNKNOWN = "MIFARE ULTRALIGHT UNKNOWN";

    private static final String GEP_VALID_TYPE = "GEP VALID";
    private static final String GEP_NOT_VALID_TYPE = "GEP NOT VALID";
    private static final String GEP_NO_LONGER_VALID_TYPE = "GEP NO LONGER VALID";

    private static final int PAGE_OFFSET = 10;
    private static final byte G = (byte)'G';
    private static final byte E = (byte)'E';
    private static final byte P = (byte)'P';

    /**
     * May be null, in which case no state is written back.
     */
    private final OnCardReadListener mOnCardReadListener;

    public interface OnCardReadListener
    {
        byte onCardRead(GepCartesParser parser, NfcCard card, byte state);
    }

    public GepCartesParser(OnCardReadListener onCardReadListener)
    {
        mOnCardReadListener = onCardReadListener;
    }


    @Override
    public boolean canParse(Tag tag)
    {
        // the tech list is not sorted, so a linear lookup is needed
        return Arrays.asList(tag.getTechList()).contains(MifareUltralight.class.getCanonicalName());
    }

    @Override
    public boolean parse(Tag tag, NfcCard card)
    {
        MifareUltralight mifare = MifareUltralight.get(tag);
        byte[] data;

        try
        {
            mifare.connect();

            // readPages returns four pages, 16 bytes, starting at PAGE_OFFSET; only the first four
            // bytes, page 10 itself, are checked.
            data = mifare.readPages(PAGE_OFFSET);

            if (data[0] == G && data[1] == E && data[2] == P)
            {
                fill(card, mifare.getType(), data[3]);

                if (mifare.isConnected() && mOnCardReadListener != null)
                {
                    // The card was filled with the state read, not the one written: for data[3] =
                    // VALID (17) and a returned NO_LONGER_VALID (16), mCardType stays valid while
                    // page 10 becomes G, E, P, 16.
                    byte newStatus = mOnCardReadListener.onCardRead(this, card, data[3]);

                    if (newStatus != data[3])
                    {
                        byte[] newData = new byte[] {G, E, P, newStatus};

                        mifare.writePage(PAGE_OFFSET, newData);
                    }
                }
            }
            else
                return false;
        }
        catch (IOException e)
        {
            Utility.error(GepCartesParser.class, "parseWhiteListRecord", e);

            // The finally block still closes the tag before false is returned.
            return false;
        }
        finally
        {
            if (mifare != null)
                try
                {
                    mifare.close();
                }
                catch (IOException e)
                {
                    Utility.error(GepCartesParser.class, "parseWhiteListRecord", e);
                }
        }

        return true;
    }

    /**
     * A state byte outside the five constants leaves mCardType unchanged.
     */
    private void fill(NfcCard card, int mifareType, byte state)
    {
        switch (mifareType)
        {
            case MifareUltralight.TYPE_ULTRALIGHT:
                card.mTagType = MIFARE_ULTRALIGHT;
                break;

            case MifareUltralight.TYPE_ULTRALIGHT_C:
                card.mTagType = MIFARE_ULTRALIGHT_C;
                break;

            default:
                card.mTagType = MIFARE_ULTRALIGHT_UNKNOWN;
                break;
        }

        switch (state)
        {
            case VALID:
            case VALID_2:
                card.mCardType = GEP_VALID_TYPE;
                break;

            case NO_LONGER_VALID:
            case NO_LONGER_VALID_2:
                card.mCardType = GEP_NO_LONGER_VALID_TYPE;
                break;

            case NOT_VALID:
                card.mCardType = GEP_NOT_VALID_TYPE;
                break;
        }

        card.setCode(card.mUID);
    }

    /**
     * VALID_2 (1) gives true, while NO_LONGER_VALID_2 (3) gives false.
     */
    public boolean isCardUsed(byte oldState)
    {
        return  (oldState == VALID || oldState == VALID_2);
    }
}
