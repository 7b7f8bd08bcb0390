/*
 * Lifecycle and validation contract shared by ticket validators; the channel constants tag primary
 * (1) and backup (0).
 */
package it.renvalor.stadio.ghs.validator.provider;

import it.renvalor.stadio.ghs.data.Ticket;
import it.renvalor.stadio.ghs.validator.ValidatorResponse;

public interface Provider {
    int PRIMARY_CHANNEL = 1;
    int BACKUP_CHANNEL = 0;

    void resume();

    void pause();

    void dismiss();

    ValidatorResponse validate(Ticket ticket);
}
