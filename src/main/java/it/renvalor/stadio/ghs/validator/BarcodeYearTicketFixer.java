/*
 * Strips the first four characters from a ticket code of exactly twelve digits starting with 2000
 * through 2010, so 200912345678 becomes 12345678; other codes are unchanged.
 */
package it.renvalor.stadio.ghs.validator;

import it.renvalor.stadio.ghs.data.Ticket;

import java.util.regex.Pattern;

public class BarcodeYearTicketFixer implements TicketValidator.TicketFixer
{
	private final Pattern mPattern;

	public BarcodeYearTicketFixer()
	{
		mPattern = Pattern.compile("^20((0[0-9])|10)\\d{8}$");
	}

	@Override
	public void fixTicket(final Ticket ticket)
	{
		final String code = ticket.getCode();
		if (mPattern.matcher(code).find())
			ticket.setCode(code.substring(4));
	}
}
