/*
 * Holds the data decoded from one NFC tag as a Ticket whose source is RFID and maker NFC, and
 * makes it Parcelable so a card can cross Android component boundaries. The decoder and its
 * parsers fill the public fields, while the code itself lives in the Ticket base and is carried
 * through getCode and setCode.
 */
package it.renvalor.stadio.ghs.barcodeReader.nfc;

import android.os.Parcel;
import android.os.Parcelable;

import it.renvalor.stadio.ghs.data.Ticket;

public class NfcCard extends Ticket implements Parcelable
{
    public String    mUID;
    public String    mCardType;
    public String    mTagType;
    public String    mIssuer;
    public String    mOwner;
    public String    mTaxCode;
    public String    mBirthDate;
    public int       mCountryCode;
    public char      mGender;
    public String    mCode2;
    public int       mStatus;
    /**
     * Canonical class name of the parser that decoded the card; it stays null when no parser
     * succeeded.
     */
    public String mParser;

    public final static int STATUS_VALID_CARD = 0;
    public final static int STATUS_CARD_LOST = 10;

    public NfcCard()
    {
        super();

        setSource(Ticket.Source.RFID);
        setMaker(Ticket.Maker.NFC);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so adding or moving a field
     * needs the same change in both. Source and maker are not parcelled; this() sets them again.
     */
    public NfcCard(Parcel in)
    {
        this();

        mUID = in.readString();
        mCardType = in.readString();
        mTagType = in.readString();
        setCode(in.readString());
        mIssuer = in.readString();
        mOwner = in.readString();
        mTaxCode = in.readString();
        mBirthDate = in.readString();
        mCountryCode = in.readInt();
        // mGender travels as one byte, so only its low eight bits survive the round trip.
        mGender = (char)in.readByte();
        mCode2 = in.readString();
        mStatus = in.readInt();
        mParser = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(mUID);
        out.writeString(mCardType);
        out.writeString(mTagType);
        out.writeString(getCode());
        out.writeString(mIssuer);
        out.writeString(mOwner);
        out.writeString(mTaxCode);
        out.writeString(mBirthDate);
        out.writeInt(mCountryCode);
        out.writeByte((byte)mGender);
        out.writeString(mCode2);
        out.writeInt(mStatus);
        out.writeString(mParser);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<NfcCard> CREATOR = new ClassLoaderCreator<NfcCard>()
    {
        @Override
        public NfcCard createFromParcel(Parcel parcel, ClassLoader classLoader)
        {
            return new NfcCard(parcel);
        }

        @Override
        public NfcCard createFromParcel(Parcel parcel)
        {
            return new NfcCard(parcel);
        }

        @Override
        public NfcCard[] newArray(int size)
        {
            return new NfcCard[size];
        }
    };
}
