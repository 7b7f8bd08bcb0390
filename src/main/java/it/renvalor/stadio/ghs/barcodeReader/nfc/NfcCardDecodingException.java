/*
 * Pairs the underlying failure, as cause, with the NfcCard being decoded, which getCard returns.
 */
package it.renvalor.stadio.ghs.barcodeReader.nfc;

public class NfcCardDecodingException extends Exception
{
    private final NfcCard mCard;

    public NfcCardDecodingException(NfcCard card, Throwable e)
    {
        super(e);

        mCard = card;
    }

    public NfcCard getCard()
    {
        return mCard;
    }
}
