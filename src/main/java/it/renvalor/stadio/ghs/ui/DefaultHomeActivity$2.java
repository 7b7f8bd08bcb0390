package it.renvalor.stadio.ghs.ui;

import it.renvalor.stadio.ghs.barcodeReader.TicketReader;
import it.renvalor.stadio.ghs.data.Ticket;
import it.renvalor.stadio.guardianlib.StringUtils;

import java.util.Random;

/**
 * Factory that ignores the read code s and creates a random code. s1, i and j are passed through
 * unchanged.
 */
class DefaultHomeActivity$2 implements TicketReader.TicketFactory {
    final DefaultHomeActivity activity;
    final boolean triggerOnFailure;
    final Random mRandom;

    DefaultHomeActivity$2(DefaultHomeActivity defaulthomeactivity, boolean flag)
    {
        activity = defaulthomeactivity;
        triggerOnFailure = flag;
        mRandom = new Random();
    }

    @Override
    public Ticket produce(String s, String s1, int i, int j) {
        // Prefixing eight zeros ensures the string has at least eight characters before getLast
        // takes 8.
        return Ticket.create(StringUtils.getLast((new StringBuilder("00000000")).append(mRandom.nextInt()).toString(), 8), s1, i, j);
    }

    @Override
    public boolean canProduceTicketOnFailure() {
        return triggerOnFailure;
    }
}
