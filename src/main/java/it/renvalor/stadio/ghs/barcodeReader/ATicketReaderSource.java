/*
 * Base type for ticket reader sources, built with the reader's callback, ticket factory, receiver
 * activity, enabled barcode map and readiness listener. Subclasses implement triggering, lifecycle
 * pause, resume and destroy, beep settings and the reading light.
 */
package it.renvalor.stadio.ghs.barcodeReader;

import java.util.HashMap;

abstract class ATicketReaderSource {

    interface OnTicketReaderSourceReady {
        void onTicketReaderSourceReady();
    }

    ATicketReaderSource(TicketReader.Callback callback, TicketReader.TicketFactory ticketFactory, TicketReaderReceiverActivity readerReceiverActivity, HashMap<String, Boolean> enabledBarcodes, OnTicketReaderSourceReady onTicketReaderSourceReady) {
    }

    abstract void trigger(boolean status);

    abstract void destroy();

    abstract void onResume();

    abstract void onPause();

    abstract void setBeepOnGoodRead(boolean beep);

    abstract void setBeepOnBadRead(boolean beep);

    abstract void setTurnOnLightWhileReading(boolean enable);
}
