/*
 * Validates tickets offline against a local WhiteList and turns the whitelist's numeric result
 * into a ValidatorResponse with a localized message. A passage action records the passage through
 * the whitelist and waits for its result; any other action only asks whether the ticket could
 * pass. Both calls use passback-on-exit checking. The provider keeps only the context and
 * whitelist, so its lifecycle methods do nothing.
 */
package it.renvalor.stadio.ghs.validator.provider;

import android.content.Context;

import it.renvalor.stadio.ghs.R;
import it.renvalor.stadio.ghs.data.Ticket;
import it.renvalor.stadio.ghs.data.WhiteList;
import it.renvalor.stadio.ghs.validator.ValidatorResponse;
import it.renvalor.stadio.guardianlib.Utility;

public class WhiteListTicketValidatorProvider implements Provider {
    private final WhiteList mWhiteList;
    private final Context mContext;

    public WhiteListTicketValidatorProvider(Context context, WhiteList whiteList) {
        super();

        mContext = context;
        mWhiteList = whiteList;
    }

    /**
     * No threads or resources are held, so dismiss, pause and resume have nothing to release or
     * restart.
     */
    @Override
    public void dismiss() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public ValidatorResponse validate(Ticket ticket) {
        Utility.debug(WhiteListTicketValidatorProvider.class, "validating %s (main %s)", ticket.getCode(), Utility.isMainLoop());

        int response;

        // Only ACTION_VALIDATION_PASSAGE changes the whitelist; every other action is a read-only
        // check. The passage call is given this class's simple name and the value 3000L.
        if (ticket.getAction() == Ticket.ACTION_VALIDATION_PASSAGE) {
            response = mWhiteList.performManualPassageAndWait(ticket.getCode(), ticket.getSource(), getClass().getSimpleName(), ticket.getPassageDirection(), WhiteList.PASSBACK_ON_EXIT, 3000L);
        }

        else {
            response = mWhiteList.canPass(ticket.getCode(), ticket.getPassageDirection(), WhiteList.PASSBACK_ON_EXIT);
        }

        // Every response is built as successful, meaning the lookup ran; validity is set
        // separately in the switch, and the result is always marked offline.
        ValidatorResponse result = ValidatorResponse.successful()
                .setProvider(this)
                .setOnline(false)
                .setTicket(ticket);

        // 73 = entry direction
        switch (response) {
            case WhiteList.CAN_PASS_OK:
                return result.setValid(true).setResponse(
                        mContext.getString(
                                ticket.getPassageDirection() == Ticket.PassageDirection.IN ?
                                        R.string.validation_manual_valid_entry :
                                        R.string.validation_manual_valid_exit
                        )
                );

            case WhiteList.CAN_PASS_ALREADY_PASSED:
                return result.setValid(false).setResponse(
                        mContext.getString(
                                ticket.getPassageDirection() == Ticket.PassageDirection.IN ?
                                        R.string.validation_already_passed_entry :
                                        R.string.validation_already_passed_exit
                        )
                );

            case WhiteList.CAN_PASS_VOIDED:
                return result.setValid(false).setResponse(mContext.getString(R.string.validation_voided));

            case WhiteList.CAN_PASS_BLACKLIST:
                return result.setValid(false).setResponse(mContext.getString(R.string.validation_blacklist));

            // Unknown and unauthorized tickets get the same not-exists message, so the user cannot
            // tell them apart.
            case WhiteList.CAN_PASS_TICKET_NOT_EXISTS:
            case WhiteList.CAN_PASS_NOT_AUTHORIZED:
                return result.setValid(false).setResponse(mContext.getString(R.string.validation_not_exists));

            // Any code not listed above is shown as a generic validation error with valid set to
            // false.
            default:
                return result.setValid(false).setResponse(mContext.getString(R.string.validation_error));
        }
    }
}
