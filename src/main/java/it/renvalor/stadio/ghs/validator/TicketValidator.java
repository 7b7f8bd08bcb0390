/*
 * Validates tickets through one Rx pipeline built in the constructor. requestValidation applies
 * the optional fixer and pushes the ticket into a subject, and OperatorPreTicketValidation drops
 * short or repeated keys. Each accepted ticket is then offered to the providers in list order
 * until one answers successfully, and the result reaches Callback on the main thread or on io, as
 * the Builder chose. mValidating is set when a ticket reaches the provider stage and cleared when
 * its response arrives; while it is set, requestValidation refuses new tickets.
 */
package it.renvalor.stadio.ghs.validator;

import it.renvalor.stadio.ghs.data.Ticket;
import it.renvalor.stadio.ghs.validator.provider.Provider;
import it.renvalor.stadio.guardianlib.StringUtils;
import it.renvalor.stadio.guardianlib.Utility;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

/**
 * Valida i ticket interrogando in sequenza i provider fino alla prima risposta riuscita.
 */
public class TicketValidator
{
	private boolean mValidating;

	private final Settings mSettings;

	private OperatorPreTicketValidation mOperatorPreTicketValidation;
	private PublishSubject<Ticket> mObserver;

	private TicketValidator(Settings settings)
	{
		mSettings = settings;
		mObserver = PublishSubject.create();
		// observeOn(io) moves pre-validation and provider calls off the caller's thread, so
		// requestValidation returns once the ticket is queued.
		mObserver.asObservable()
					.observeOn(Schedulers.io())
					.lift(mOperatorPreTicketValidation = new OperatorPreTicketValidation(settings.mDiscardTicketLength,
							settings.mDiscardSameTicketTimeout, TimeUnit.MILLISECONDS,
							new Action1<Ticket>()
							{
								@Override
								public void call(Ticket ticket)
								{
									Utility.warn(TicketValidator.class, "Pre validation failed: SKIP [%s]", ticket.getPreTicketValidationKey());

									// mCallback is read at each event rather than captured, so a
									// callback set by Builder.create after construction, or
									// cleared by dismiss, takes effect here.
									if (TicketValidator.this.mSettings.mCallback != null)
										TicketValidator.this.mSettings.mCallback.onValidationSkipped(ticket);
								}
							}))
					.doOnNext(new Action1<Ticket>()
					{
						@Override
						public void call(Ticket ticket)
						{
							if (TicketValidator.this.mSettings.mCallback != null)
								TicketValidator.this.mSettings.mCallback.onValidationAccepted(ticket);
						}
					})
					.flatMap(new Func1<Ticket, Observable<? extends ValidatorResponse>>()
					{
						@Override
						public Observable<? extends ValidatorResponse> call(final Ticket ticket)
						{
							mValidating = true;
							// Example: with providers A, B and C, if A answers unsuccessfully and
							// B successfully, A's failure is logged and B's response is the one
							// emitted.
							return Observable.from(mSettings.mProviders)
										.observeOn(Schedulers.io())
										.concatMap(
												new Func1<Provider, Observable<? extends ValidatorResponse>>()
												{
													@Override
													public Observable<? extends ValidatorResponse> call(Provider provider)
													{
														return asObservable(provider, ticket);
													}
												})
										// With no successful response this error response is emitted: an
										// error would end the pipeline, and later tickets with it.
										.firstOrDefault(ValidatorResponse.error().setTicket(ticket).setResponse("The ticket could not be validated"),
												new Func1<ValidatorResponse, Boolean>()
										{
											@Override
											public Boolean call(ValidatorResponse validatorResponse)
											{
												if (validatorResponse.isSuccessful())
													return true;

												Utility.warn(TicketValidator.class, "[%s] response for [%s]: unsuccesfull \"%s\"",
														validatorResponse.getProvider(),
														ticket.getCode(),
														validatorResponse.getResponse());

												return false;
											}
										})
										.observeOn(mSettings.mEmitCallbackOnMainThread ? AndroidSchedulers.mainThread() : Schedulers.io());
						}
					})
					.subscribe(new Observer<ValidatorResponse>()
					{
						@Override
						public void onCompleted()
						{
						}

						@Override
						public void onError(Throwable e)
						{
							// An error ends the subscription to the subject, so later tickets
							// reach no provider; mValidating is cleared so that isValidating does
							// not stay true.
							mValidating = false;

							Utility.debug(TicketValidator.class, "!!!no more validator");

							if (mSettings.mCallback != null)
								mSettings.mCallback.onValidationResponse(
									ValidatorResponse.error().setResponse("The ticket could not be validated"));
						}

						@Override
						public void onNext(final ValidatorResponse validatorResponse)
						{
							// Cleared before the callback runs, so the callback may call
							// requestValidation for the next ticket without being refused.
							mValidating = false;

							Utility.debug(TicketValidator.class, "[%s] response for [%s] \"%s\" valid: %s",
									validatorResponse.getProvider(),
									validatorResponse.getTicket().getCode(),
									StringUtils.nvl(validatorResponse.getResponse(), ""),
									validatorResponse.isValid());

							if (mSettings.mCallback != null)
								mSettings.mCallback.onValidationResponse(validatorResponse);
						}
					});
	}

	public void setTicketFixer(TicketFixer ticketFixer)
	{
		mSettings.mTicketFixer = ticketFixer;
	}

	public TicketFixer getTicketFixer()
	{
		return mSettings.mTicketFixer;
	}

	/**
	 * The operator copied the length when it was built, so both the settings and the running
	 * operator are updated; the new length applies from the next ticket.
	 */
	public void setDiscardTicketLength(int length)
	{
		mSettings.mDiscardTicketLength = length;
		mOperatorPreTicketValidation.setMinLength(length);
	}

	/**
	 * As with the length, the running operator receives the new delay, taken as milliseconds.
	 */
	public void setDiscardSameTicketTimeout(long timeout)
	{
		mSettings.mDiscardSameTicketTimeout = timeout;
		mOperatorPreTicketValidation.setDelay(timeout, TimeUnit.MILLISECONDS);
	}

	/**
	 * provider.validate runs at once, when this provider is mapped. An exception becomes an
	 * unsuccessful response marked "unhandled error", so the search moves on to the next provider
	 * instead of failing the chain.
	 */
	private Observable<ValidatorResponse> asObservable(Provider provider, Ticket ticket)
	{
		try
		{
			return Observable.just(provider.validate(ticket));
		} catch (Exception e)
		{
			Utility.error(TicketValidator.class, "error trasforming in observable", e);
			return Observable.just(ValidatorResponse.error().setProvider(provider).setTicket(ticket).setResponse("unhandled error"));
		}
	}

	/**
	 * Returns false, without fixing or queuing the ticket, while an earlier ticket is at the
	 * provider stage. The fixer changes the ticket itself before it is queued. True only means the
	 * ticket was queued: pre-validation may still skip it.
	 */
	public boolean requestValidation(final Ticket ticket)
	{
		if (mValidating)
		{
			Utility.debug(TicketValidator.class, "requestValidation for [%s] SKIPPED", ticket.getCode());
			return false;
		}

		if (mSettings.mTicketFixer != null)
			mSettings.mTicketFixer.fixTicket(ticket);

		mObserver.onNext(ticket);
		return true;
	}

	public boolean isValidating()
	{
		return mValidating;
	}

	public synchronized void resume()
	{
		for (Provider provider : mSettings.mProviders)
			provider.resume();
	}

	public synchronized void pause()
	{
		for (Provider provider : mSettings.mProviders)
			provider.pause();
	}

	/**
	 * Completing the subject ends the pipeline, then the providers are dismissed and the
	 * references dropped. A second call finds mObserver null and only clears the callback again.
	 */
	public void dismiss()
	{
		if (mObserver != null)
		{
			mObserver.onCompleted();

			for (Provider provider : mSettings.mProviders)
				provider.dismiss();

			mSettings.mProviders = null;
			mObserver = null;
			mOperatorPreTicketValidation = null;
		}
		mSettings.mCallback = null;
	}

	/**
	 * Mutable settings held by reference: the Builder fills them and the validator keeps the same
	 * object, so later setters on either write into it.
	 */
	private static class Settings
	{
		ArrayList<Provider> mProviders = new ArrayList<Provider>();

		Callback mCallback;

		TicketFixer mTicketFixer;

		int mDiscardTicketLength;

		long mDiscardSameTicketTimeout;

		boolean mEmitCallbackOnMainThread;
	}

	public static class Builder
	{
		private final Settings mSettings;

		public Builder()
		{
			mSettings = new Settings();
		}

		public Builder addProvider(Provider provider)
		{
			mSettings.mProviders.add(provider);
			return this;
		}

		public Builder setEmitCallbackOnMainThread(boolean emitCallbackOnMainThread)
		{
			mSettings.mEmitCallbackOnMainThread = emitCallbackOnMainThread;
			return this;
		}

		public Builder useTicketFixer(TicketFixer ticketFixer)
		{
			mSettings.mTicketFixer = ticketFixer;
			return this;
		}

		public Builder discardSameTicketTimeout(long timeout)
		{
			mSettings.mDiscardSameTicketTimeout = timeout;
			return this;
		}

		public Builder discardTicketLength(int length)
		{
			mSettings.mDiscardTicketLength = length;
			return this;
		}

		/**
		 * The callback is stored after the validator is built; the pipeline reads it only when
		 * events arrive.
		 */
		public TicketValidator create(TicketValidator.Callback callback)
		{
			TicketValidator service = new TicketValidator(mSettings);
			mSettings.mCallback = callback;
			return service;
		}
	}

	public interface Callback
	{
		/** Il ticket deve essere validato **/
		void onValidationAccepted(Ticket ticket);

		/** Il ticket non deve essere validato perchè troppo corto o uguale al precedente **/
		void onValidationSkipped(Ticket ticket);

		/** Il ticket risulta valido, invalido, in errore **/
		void onValidationResponse(ValidatorResponse response);
	}

	public interface TicketFixer
	{
		void fixTicket(Ticket ticket);
	}
}
