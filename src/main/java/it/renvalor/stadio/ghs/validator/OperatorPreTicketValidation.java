/*
 * Filters the ticket stream before validation. A ticket is forwarded only if its pre-validation
 * key has at least minLength characters and is not a repeat of the previous such key within
 * delayms of the last forwarded ticket. Every dropped ticket goes to onSkip. The setters change
 * fields that the subscriber reads on each onNext, so new limits apply from the next ticket of a
 * running stream.
 */
package it.renvalor.stadio.ghs.validator;

import android.os.SystemClock;

import it.renvalor.stadio.ghs.data.Ticket;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.exceptions.Exceptions;
import rx.functions.Action1;

/**
 * Operatore che scarta i ticket con chiave di pre-validazione più corta della lunghezza minima e i ticket uguali al
 * precedente ricevuti entro il ritardo indicato.
 */
public class OperatorPreTicketValidation implements Observable.Operator<Ticket, Ticket>
{
	private int minLength;

	private long delayms;

	private final Action1<? super Ticket> onSkip;

	public OperatorPreTicketValidation(int minLength, long delay, TimeUnit unit, Action1<? super Ticket> onSkip)
	{
		this.onSkip = onSkip;
		setMinLength(minLength);
		setDelay(delay, unit);
	}

	public void setMinLength(int minLength)
	{
		this.minLength = minLength;
	}

	public void setDelay(long delay, TimeUnit unit)
	{
		this.delayms = unit.toMillis(delay);
	}

	@Override
	public Subscriber<? super Ticket> call(final Subscriber<? super Ticket> child)
	{
		return new Subscriber<Ticket>(child)
		{
			boolean hasPrevious;

			String previousKey;

			long previousTime = 0;

			@Override
			public void onNext(Ticket ticket)
			{
				final String key = ticket.getPreTicketValidationKey();
				if (key.length() >= minLength)
				{
					String previous = previousKey;
					previousKey = key;

					if (hasPrevious)
					{
						// A delay of 0 turns the repeat check off. previousTime moves only when a
						// ticket is forwarded, so with a 2000 ms delay a key rescanned every 500
						// ms is skipped until 2000 ms after it was last forwarded.
						if (delayms == 0 || !key.equals(previous) || (SystemClock.uptimeMillis() - previousTime) > delayms)
						{
							previousTime = SystemClock.uptimeMillis();
							child.onNext(ticket);
						} else
							skip(ticket);
					} else
					{
						hasPrevious = true;
						previousTime = SystemClock.uptimeMillis();
						child.onNext(ticket);
					}
				} else
					skip(ticket);
			}

			@Override
			public void onError(Throwable throwable)
			{
				child.onError(throwable);
			}

			@Override
			public void onCompleted()
			{
				child.onCompleted();
			}

			void skip(Ticket ticket)
			{
				try
				{
					onSkip.call(ticket);

					// The dropped ticket used up one requested item, so one more is requested from
					// upstream to replace it.
					request(1);
				} catch (Throwable t)
				{
					// A fatal error is rethrown; any other failure of onSkip reaches the child as
					// onError, which ends the stream.
					Exceptions.throwOrReport(t, child, ticket);
				}
			}
		};
	}
}
