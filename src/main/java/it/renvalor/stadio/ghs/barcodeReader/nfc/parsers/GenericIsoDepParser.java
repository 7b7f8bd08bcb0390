/*
 * Accepts any tag with IsoDep tech and labels it a generic ISO 14443-4 card whose code is its UID.
 */
package it.renvalor.stadio.ghs.barcodeReader.nfc.parsers;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import it.renvalor.stadio.ghs.barcodeReader.nfc.NfcCard;
import it.renvalor.stadio.ghs.barcodeReader.nfc.NfcCardDecoder;

import java.util.Arrays;

public class GenericIsoDepParser implements NfcCardDecoder.TagParser
{
    @Override
    public boolean canParse(Tag tag)
    {
        // the tech list is not sorted, so a linear lookup is needed
        return Arrays.asList(tag.getTechList()).contains(IsoDep.class.getCanonicalName());
    }

    @Override
    public boolean parse(Tag tag, NfcCard card)
    {
        card.mTagType = "ISO 14443-4";
        card.mCardType = "Generic";
        // parse always returns true, so once the decoder's loop reaches this parser for an IsoDep
        // tag, the search stops here.
        card.setCode(card.mUID);

        return true;
    }
}
