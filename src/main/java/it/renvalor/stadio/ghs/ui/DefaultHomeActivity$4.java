package it.renvalor.stadio.ghs.ui;

import it.renvalor.stadio.ghs.barcodeReader.TicketReader;
import it.renvalor.stadio.ghs.data.Ticket;
import it.renvalor.stadio.guardianlib.Utility;

/**
 * Factory that ignores the read code and cycles through the sorted white list codes, read once in
 * the constructor.
 */
class DefaultHomeActivity$4 implements TicketReader.TicketFactory {
    final DefaultHomeActivity activity;
    final boolean triggerOnFailure;
    final String codes[];
    int prog;

    DefaultHomeActivity$4(DefaultHomeActivity defaulthomeactivity, boolean flag) {
        activity = defaulthomeactivity;
        triggerOnFailure = flag;
        prog = 0;
        codes = Utility.sort(activity.mWhiteList.getWhiteListCache().getCodes());
    }

    @Override
    public Ticket produce(String s, String s1, int i, int j) {
        // Wraps to the first code. With 3 codes the order is 0, 1, 2, 0 and so on. An empty list
        // makes as[0] throw ArrayIndexOutOfBoundsException.
        if(prog >= codes.length)
            prog = 0;
        String as[] = codes;
        int k = prog;
        prog = k + 1;
        return Ticket.create(as[k], s1, i, j);
    }

    @Override
    public boolean canProduceTicketOnFailure() {
        return triggerOnFailure;
    }
}
