package it.renvalor.stadio.ghs.ui;

import it.renvalor.stadio.ghs.barcodeReader.TicketReader;
import it.renvalor.stadio.ghs.data.Ticket;
import it.renvalor.stadio.guardianlib.StringUtils;

/**
 * Factory that ignores the read code and numbers the tickets 1, 2, 3 and so on, per instance.
 */
class DefaultHomeActivity$3 implements TicketReader.TicketFactory {
    final DefaultHomeActivity activity;
    final boolean triggerOnFailure;
    int prog;

    DefaultHomeActivity$3(DefaultHomeActivity defaulthomeactivity, boolean flag) {
        activity = defaulthomeactivity;
        triggerOnFailure = flag;
        prog = 0;
    }

    @Override
    public Ticket produce(String s, String s1, int i, int j) {
        prog++;
        // Example: prog 42 gives "0000000042" before getLast takes 8 characters.
        return Ticket.create(StringUtils.getLast((new StringBuilder("00000000")).append(prog).toString(), 8), s1, i, j);
    }

    @Override
    public boolean canProduceTicketOnFailure() {
        return triggerOnFailure;
    }
}
