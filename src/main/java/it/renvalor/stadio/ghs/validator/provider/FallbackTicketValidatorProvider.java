/*
 * Fallback provider with no validation ability: its lifecycle calls do nothing and every ticket is
 * answered as not valid.
 */
package it.renvalor.stadio.ghs.validator.provider;

import it.renvalor.stadio.ghs.data.Ticket;
import it.renvalor.stadio.ghs.validator.ValidatorResponse;
import it.renvalor.stadio.guardianlib.Utility;

/**
 * Provider di default da usare se non si hanno capacità di validare il ticket.
 */
public class FallbackTicketValidatorProvider
    implements Provider {

    @Override
    public void dismiss() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    /**
     * Logs the code and whether it runs on the main loop. It then returns a response built from
     * successful() but marked offline and not valid, so callers get a normal result instead of an
     * error.
     */
    @Override
    public ValidatorResponse validate(Ticket ticket) {
        Utility.debug(
            FallbackTicketValidatorProvider.class,
            "validating %s (main %s)",
            ticket.getCode(),
            Utility.isMainLoop()
        );
        return ValidatorResponse
            .successful()
            .setProvider(this)
            .setOnline(false)
            .setTicket(ticket)
            .setValid(false);
    }
}
