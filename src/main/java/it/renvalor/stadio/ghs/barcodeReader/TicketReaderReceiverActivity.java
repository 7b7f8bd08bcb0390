/*
 * Base activity that owns at most one TicketReader and drives it from the activity lifecycle.
 * resume, pause and dismiss follow onResume, onPause and onDestroy, and tag-discovered NFC intents
 * are passed on for decoding. A subclass supplies a reader in one of two ways: it overrides
 * createTicketReader, which is called on each resume while no reader is set, or it calls
 * setTicketReader at any time.
 */
package it.renvalor.stadio.ghs.barcodeReader;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import androidx.lifecycle.Lifecycle;

import it.renvalor.stadio.ghs.barcodeReader.nfc.NfcCardDecoder;
import it.renvalor.stadio.ghs.ui.AGuardianActivity;
import it.renvalor.stadio.guardianlib.Utility;

public abstract class TicketReaderReceiverActivity extends AGuardianActivity {
    private TicketReader mTicketReader;

    @Override protected void onResume() {
        // The default createTicketReader returns null, so without an override or a setTicketReader
        // call this activity has no reader and the calls below are skipped.
        if(mTicketReader == null) mTicketReader = createTicketReader();
        Utility.debug(getClass(), "[TicketReader] onResume %s (%s/%s)", mTicketReader, hashCode(), mTicketReader != null ? mTicketReader.hashCode() : 0);
        super.onResume();
        // Runs after super.onResume. In onPause the reader is paused after super.onPause.
        if(mTicketReader != null) mTicketReader.resume();
    }

    @Override protected void onPause() {
        Utility.debug(getClass(), "[TicketReader] onPause %s (%s/%s)", mTicketReader, hashCode(), mTicketReader != null ? mTicketReader.hashCode() : 0);
        super.onPause();
        if(mTicketReader != null) mTicketReader.pause();
    }

    @Override protected void onDestroy() {
        Utility.debug(getClass(), "[TicketReader] onDestroy %s (%s/%s)", mTicketReader, hashCode(), mTicketReader != null ? mTicketReader.hashCode() : 0);
        // The reader is dismissed before the activity's own teardown.
        if(mTicketReader != null) mTicketReader.dismiss();
        super.onDestroy();
    }

    @Override protected void onNewIntent(Intent intent) {
        // Only this action is handled; any other intent is ignored, and super.onNewIntent is not
        // called.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            Tag nfcTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if(nfcTag != null && mTicketReader != null) mTicketReader.requestDecodeNfcTag(nfcTag);
        }
    }


    protected void setTicketReader(TicketReader ticketReader) {
        Utility.debug(getClass(), "[TicketReader] setTicketReader");
        // The reader being replaced is dismissed first. If the activity is already RESUMED,
        // onResume will not run again until the next resume, so the new reader is started here.
        if(mTicketReader != null) mTicketReader.dismiss();
        mTicketReader = ticketReader;
        if(getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
            Utility.debug(getClass(), "[TicketReader] setTicketReader: acivity is already resumed, starting reader");
            mTicketReader.resume();
        }
    }

    protected TicketReader getTicketReader() { return mTicketReader; }

    protected TicketReader createTicketReader() { return null; }

    public abstract void onNfcNotAvailable();

    public abstract void onNfcDisabled();

    protected abstract void onNfcCardDecoderCreated(NfcCardDecoder nfcCardDecoder);

    protected abstract void onTicketReaderCreated(TicketReader ticketReader);
}
