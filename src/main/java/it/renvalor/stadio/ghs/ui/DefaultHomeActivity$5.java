package it.renvalor.stadio.ghs.ui;

import it.renvalor.stadio.ghs.barcodeReader.TicketReader;
import it.renvalor.stadio.ghs.data.Ticket;
import it.renvalor.stadio.guardianlib.Utility;

import java.util.Random;

/**
 * Factory that ignores the read code and picks a random white list code. The list is read once in
 * the constructor.
 */
class DefaultHomeActivity$5 implements TicketReader.TicketFactory {
    final DefaultHomeActivity activity;
    final boolean triggerOnFailure;
    final String codes[];
    final Random mRandom;

    DefaultHomeActivity$5(DefaultHomeActivity defaulthomeactivity, boolean flag)
    {
        activity = defaulthomeactivity;
        triggerOnFailure = flag;
        codes = Utility.sort(activity.mWhiteList.getWhiteListCache().getCodes());
        mRandom = new Random();
    }

    @Override
    public Ticket produce(String s, String s1, int i, int j) {
        // An empty codes array makes nextInt(0) throw IllegalArgumentException.
        return Ticket.create(codes[mRandom.nextInt(codes.length)], s1, i, j);
    }

    @Override
    public boolean canProduceTicketOnFailure() {
        return triggerOnFailure;
    }
}
