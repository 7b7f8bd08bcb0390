/*
 * Holds one provider's answer for a ticket as a mutable object. It starts from successful() or
 * error() and is filled through setters that each return the same instance, so the calls chain.
 * TicketValidator picks a provider's response by isSuccessful and logs isValid; fields that are
 * never set stay null or false.
 */
package it.renvalor.stadio.ghs.validator;

import it.renvalor.stadio.ghs.data.Ticket;
import it.renvalor.stadio.ghs.validator.provider.Provider;

public class ValidatorResponse
{
	/**
	 * Oggetto che ha effettuato la ricerca
	 **/
	private Provider mProvider;

	/**
	 * Ticket ricercato
	 **/
	private Ticket mTicket;

	/**
	 * Dati di risposta
	 **/
	private String mResponse;

	/**
	 * Server online
	 **/
	private boolean mOnline;

	/**
	 * Risposta corretta
	 **/
	private boolean mSuccessful;

	/**
	 * Ticket valido
	 **/
	private boolean mValid;

	/**
	 * Private, so every instance comes from successful() or error(), which set mSuccessful first.
	 */
	private ValidatorResponse()
	{
	}

	public Provider getProvider()
	{
		return mProvider;
	}

	public Ticket getTicket()
	{
		return mTicket;
	}

	public String getResponse()
	{
		return mResponse;
	}

	public boolean isSuccessful()
	{
		return mSuccessful;
	}

	public boolean isValid()
	{
		return mValid;
	}

	public boolean isOnline()
	{
		return mOnline;
	}

	public ValidatorResponse setProvider(Provider source)
	{
		this.mProvider = source;
		return this;
	}

	public ValidatorResponse setTicket(Ticket ticket)
	{
		this.mTicket = ticket;
		return this;
	}

	public ValidatorResponse setResponse(String response)
	{
		this.mResponse = response;
		return this;
	}

	public ValidatorResponse setValid(boolean valid)
	{
		this.mValid = valid;
		return this;
	}

	public ValidatorResponse setOnline(boolean online)
	{
		this.mOnline = online;
		return this;
	}

	public ValidatorResponse setSuccessful(boolean successful)
	{
		this.mSuccessful = successful;
		return this;
	}

	public static ValidatorResponse successful()
	{
		ValidatorResponse response = new ValidatorResponse();
		response.mSuccessful = true;
		return response;
	}

	/**
	 * Only mSuccessful is set; the caller must add the ticket, the provider and the message, as
	 * TicketValidator does.
	 */
	public static ValidatorResponse error()
	{
		ValidatorResponse response = new ValidatorResponse();
		response.mSuccessful = false;
		return response;
	}
}
