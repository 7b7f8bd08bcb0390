/*
 * Answers every ticket as successful and valid without going online, and records passage-action
 * tickets on the whitelist as passages without authorization. Registrations pass through a subject
 * and OperatorEmitOnePerSecond, so the timer writes them at most one per second. dismiss completes
 * the subject, which writes any still queued at once.
 */
package it.renvalor.stadio.ghs.validator.provider;

import android.content.Context;

import it.renvalor.stadio.ghs.data.Ticket;
import it.renvalor.stadio.ghs.data.WhiteList;
import it.renvalor.stadio.ghs.validator.ValidatorResponse;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

public class CounterProvider implements Provider
{
	private static final String VALIDATOR = "CounterProvider";

	private final Context mContext;

	private final PublishSubject<Ticket> mObserver;

	private final WhiteList mWhiteList;


	public CounterProvider(Context context, WhiteList whiteList)
	{
		mContext = context;
		mWhiteList = whiteList;
		mObserver = PublishSubject.create();
		mObserver.asObservable()
				.lift(new OperatorEmitOnePerSecond())
				.subscribe(new Action1<Ticket>()
				{
					@Override
					public void call(Ticket ticket)
					{
						mWhiteList.registerPassageWithoutAuthorization(ticket.getCode(), ticket.getSource(), VALIDATOR, ticket.getPassageDirection());
					}
				});
	}

	@Override
	public void pause()
	{

	}

	@Override
	public void resume()
	{

	}

	@Override
	public void dismiss()
	{
		if (mObserver != null)
			mObserver.onCompleted();
	}

	@Override
	public ValidatorResponse validate(final Ticket ticket)
	{
		// Only passage actions are registered, yet every ticket gets a successful response, which
		// ends TicketValidator's search at this provider.
		if (ticket.getAction() == Ticket.ACTION_VALIDATION_PASSAGE)
			mObserver.onNext(ticket);

		return ValidatorResponse.successful()
				.setProvider(this)
				.setTicket(ticket)
				.setOnline(false)
				.setValid(true);
	}

	/**
	 * Emette in onNext al più un ticket al secondo; al completamento, i rimasti tutti insieme
	 **/
	private class OperatorEmitOnePerSecond implements Observable.Operator<Ticket, Ticket>
	{
		@Override
		public Subscriber<? super Ticket> call(final Subscriber<? super Ticket> child)
		{
			// A concurrent queue, because onNext adds from the producer's thread while the
			// interval timer polls from another.
			final Queue<Ticket> tickets = new ConcurrentLinkedQueue<Ticket>();

			// The timer starts as soon as the operator is subscribed, ticking at once and then
			// every second. Each tick emits at most one ticket, so three tickets that arrive
			// together are registered about one second apart.
			final Subscription globalSubscription = Observable.interval(0, 1, TimeUnit.SECONDS)
				.subscribe(new Action1<Long>()
				{
					@Override
					public void call(Long aLong)
					{
						Ticket ticket = tickets.poll();
						if (ticket != null)
							child.onNext(ticket);
					}
				});

			return new Subscriber<Ticket>(child)
			{

				@Override
				public void onNext(Ticket ticket)
				{
					tickets.add(ticket);
				}

				@Override
				public void onCompleted()
				{
					// Tickets still queued at completion are emitted at once, so none is lost.
					globalSubscription.unsubscribe();
					for (Ticket ticket = tickets.poll(); ticket != null; ticket = tickets.poll())
						child.onNext(ticket);
				}

				@Override
				public void onError(Throwable e)
				{
					// On error the queued tickets are dropped and the error is not passed on.
					globalSubscription.unsubscribe();
				}
			};
		}
	}
}
