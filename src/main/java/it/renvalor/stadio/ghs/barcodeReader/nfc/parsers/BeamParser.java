/*
 * Decodes tags carrying NDEF data, taking the payload of the first record in the message cached at
 * discovery as the card code.
 */
package it.renvalor.stadio.ghs.barcodeReader.nfc.parsers;

import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;

import it.renvalor.stadio.ghs.barcodeReader.nfc.NfcCard;
import it.renvalor.stadio.ghs.barcodeReader.nfc.NfcCardDecoder;
import it.renvalor.stadio.guardianlib.ConvertUtils;
import it.renvalor.stadio.guardianlib.Utility;

import java.util.Arrays;

public class BeamParser implements NfcCardDecoder.TagParser
{
    @Override
    public boolean canParse(Tag tag)
    {
        // the tech list is not sorted, so a linear lookup is needed
        return Arrays.asList(tag.getTechList()).contains(Ndef.class.getCanonicalName());
    }

    @Override
    public boolean parse(Tag tag, NfcCard card)
    {
        // Ndef.get returns null when the tag does not support NDEF.
        Ndef ndef = Ndef.get(tag);

        if (ndef == null)
            return false;

        // The cached message needs no connect and no tag I/O.
        NdefMessage message = ndef.getCachedNdefMessage();

        // a tag formatted for NDEF may hold no message
        if (message == null)
            return false;

        Utility.debug(BeamParser.class, "parseWhiteListRecord: %s", ConvertUtils.bytesToHex(message.toByteArray(), ", "));

        // The payload bytes become a string in the platform default charset, and mIssuer is left
        // null so the decoder fills it afterwards.
        card.setCode(new String(message.getRecords()[0].getPayload()));
        card.mTagType = "Beam";
        card.mCardType = "";

        return true;
    }
}
