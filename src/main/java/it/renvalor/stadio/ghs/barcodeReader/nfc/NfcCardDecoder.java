/*
 * Decodes NFC tags asynchronously into NfcCard objects through an ordered list of TagParser
 * plug-ins. A Builder fills one Settings object, and create() hands that object to the decoder.
 * Each tag passed to requestDecode goes through an Rx subject: the callback hears onTagFound,
 * parsers are tried on the computation scheduler, the first that succeeds is moved to the front,
 * and the card goes to onNfcCardDecoded. A failure in the pipeline is reported to
 * onNfcCardDecodingError and the pipeline resubscribes, so later tags are still decoded.
 */
package it.renvalor.stadio.ghs.barcodeReader.nfc;

import android.content.Context;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;

import it.renvalor.stadio.ghs.R;
import it.renvalor.stadio.guardianlib.ConvertUtils;
import it.renvalor.stadio.guardianlib.StringUtils;
import it.renvalor.stadio.guardianlib.Utility;

import java.util.ArrayList;
import java.util.HashMap;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class NfcCardDecoder
{
    public interface TagParser
    {
        boolean canParse(Tag tag);
        boolean parse(Tag tag, NfcCard card);
    }

    public  interface Callback
    {
        void onTagFound(Tag tag);

        void onNfcCardDecoded(NfcCard card);

        void onNfcCardDecodingError(Throwable throwable);
    }

    /**
     * Standard names shown for each tech class; getTagType uses them only for tags that no parser
     * could decode.
     */
    private static final String NFCA_STANDARD = "ISO 14443-3A";
    private static final String NFCB_STANDARD = "ISO 14443-3B";
    private static final String NFCF_STANDARD = "JIS 6319-4";
    private static final String NFCV_STANDARD = "ISO 15693";
    private static final String ISODEP_STANDARD = "ISO 14443-4";

    private static final HashMap<String, String> mTechStandards = new HashMap<>();

    static
    {
        mTechStandards.put(NfcA.class.getCanonicalName(), NFCA_STANDARD);
        mTechStandards.put(NfcB.class.getCanonicalName(), NFCB_STANDARD);
        mTechStandards.put(NfcF.class.getCanonicalName(), NFCF_STANDARD);
        mTechStandards.put(NfcV.class.getCanonicalName(), NFCV_STANDARD);
        mTechStandards.put(IsoDep.class.getCanonicalName(), ISODEP_STANDARD);
    }

    private PublishSubject<Tag> mObserver;
    private Settings mSettings;

    private NfcCardDecoder(Settings settings)
    {
        mSettings = settings;
        mObserver = PublishSubject.create();

        // onTagFound runs on the thread chosen by mEmitCallbackOnMainThread, but parsing always
        // moves to the computation scheduler, since parsers may connect to and read the tag.
        mObserver.asObservable()
                .observeOn(mSettings.mEmitCallbackOnMainThread ? AndroidSchedulers.mainThread() : Schedulers.computation())
                .doOnNext(tag -> mSettings.mCallback.onTagFound(tag))
                .observeOn(Schedulers.computation())
                .map(tag -> {
                    NfcCard card = new NfcCard();

                    if (mSettings.mReverseUid)
                        card.mUID = ConvertUtils.bytesToHexReverse(tag.getId());
                    else
                        card.mUID = ConvertUtils.bytesToHex(tag.getId());

                    Utility.debug(NfcCardDecoder.class, "parseWhiteListRecord card uid %s (%s)", card.mUID, StringUtils.join(", ", true, tag.getTechList()));

                    boolean decoded = false;

                    // Parsers are tried in list order; one whose canParse or parse returns false
                    // is skipped, and the first success ends the loop.
                    for (int idx = 0; idx < mSettings.mParsers.size(); ++idx)
                    {
                        TagParser parser = mSettings.mParsers.get(idx);

                        Utility.debug(NfcCardDecoder.class, "try with %s", parser.getClass().getSimpleName());

                        if (parser.canParse(tag))
                        {
                            if (parser.parse(tag, card))
                            {
                                card.mParser = parser.getClass().getCanonicalName();

                                Utility.debug(NfcCardDecoder.class, "%s decoded with %s => mCode: %s", card.mUID, card.mParser, card.getCode());

                                // Promotes the winning parser so the next tag tries it first: with
                                // parsers [A, B, C] and C succeeding at index 2, the list becomes
                                // [C, A, B]. The break right after stops iteration over the
                                // reordered list.
                                moveParserFirst(idx);

                                decoded = true;
                                break;
                            }
                        }
                    }

                    // Fallback for an undecoded tag: its UID becomes the code, and the tag type
                    // lists the standards of its techs.
                    if (!decoded)
                    {
                        card.setCode(card.mUID);
                        card.mCardType = mSettings.mContext.getString(R.string.unknown_card_type);
                        card.mTagType = getTagType(tag);
                        card.mIssuer = mSettings.mContext.getString(R.string.unknown);
                    }
                    else if (card.mIssuer == null)
                    {
                        // Runs only when a parser succeeded but left mIssuer null. A 12-digit code
                        // such as 014123456789 takes the issuer registered for prefix 014, and a
                        // prefix missing from that table leaves mIssuer null.
                        if (TesseraDelTifosoHelper.isTesseraDelTifoso(card.getCode()))
                            card.mIssuer = TesseraDelTifosoHelper.getIssuer(card.getCode());
                        else
                            card.mIssuer = mSettings.mContext.getString(R.string.unknown);
                    }

                    return card;
                })
                .observeOn(mSettings.mEmitCallbackOnMainThread ? AndroidSchedulers.mainThread() : Schedulers.computation())
                .retry((numberOfFailures, throwable) ->
                {
                    // Returning true resubscribes after every failure; numberOfFailures keeps
                    // counting across them.
                    Utility.error(NfcCardDecoder.class, "parsing error " + numberOfFailures, throwable);

                    mSettings.mCallback.onNfcCardDecodingError(throwable);

                    return true;
                })
                .subscribe(new Subscriber<NfcCard>() {
                    @Override
                    public void onError(Throwable e)
                    {
                        Utility.error(NfcCardDecoder.class, "parsing error", e);

                        mSettings.mCallback.onNfcCardDecodingError(e);
                    }

                    @Override
                    public void onNext(NfcCard card)
                    {
                        if (card == null)
                            return;

                        mSettings.mCallback.onNfcCardDecoded(card);
                    }

                    @Override
                    public void onCompleted() {}
                });
    }

    /**
     * Returns at once; the result arrives later through the Callback, on the main thread or the
     * computation scheduler as configured.
     */
    public void requestDecode(Tag tag)
    {
        mObserver.onNext(tag);
    }

    @SuppressWarnings("unused")
    public boolean isReverseUid()
    {
        return mSettings.mReverseUid;
    }

    /**
     * Writes the shared Settings, so it applies to tags decoded after this call.
     */
    public void setReverseUid(boolean reverse)
    {
        mSettings.mReverseUid = reverse;
    }

    private void moveParserFirst(int idx)
    {
        if (idx <= 0)
            return;

        mSettings.mParsers.add(0, mSettings.mParsers.remove(idx));
    }

    /**
     * A tech absent from mTechStandards yields a null entry in the array passed to join.
     */
    private String getTagType(Tag tag)
    {
        String[] techs = tag.getTechList();
        String[] stds = new String[techs.length];

        for (int idx = 0; idx < techs.length; ++idx)
        {
            stds[idx] = mTechStandards.get(techs[idx]);
        }

        return StringUtils.join(", ", true, stds);
    }

    public static class Builder
    {
        private final Settings mSettings = new Settings();

        public Builder(Context context)
        {
            mSettings.mContext = context;
        }

        public Builder addParser(TagParser parser)
        {
            mSettings.mParsers.add(parser);

            return this;
        }

        public Builder setReverseUid(boolean reverseUid)
        {
            mSettings.mReverseUid = reverseUid;

            return this;
        }

        public Builder setEmitCallbackOnMainThread(boolean emitCallbackOnMainThread)
        {
            mSettings.mEmitCallbackOnMainThread = emitCallbackOnMainThread;

            return this;
        }

        /**
         * The decoder keeps this Builder's Settings object itself, so later Builder calls still
         * change that decoder, and a second create() yields a decoder sharing the same settings.
         */
        public NfcCardDecoder create(Callback callback)
        {
            mSettings.mCallback = callback;

            return new NfcCardDecoder(mSettings);
        }
    }

    /**
     * Mutable configuration shared by the Builder and the decoder; parsers keep the order they
     * were added in until moveParserFirst reorders them.
     */
    private static class Settings
    {
        private final ArrayList<TagParser> mParsers = new ArrayList<>();
        private Context mContext;
        private boolean mReverseUid;
        private boolean mEmitCallbackOnMainThread;
        private Callback mCallback;
    }
}
