/*
 * Checked exception signalling that an activation code could not be parsed, carrying a message, a
 * cause, or both.
 */
package it.renvalor.stadio.ghs.license;

public class LicenseParserException extends Exception
{
	public LicenseParserException(String message)
	{
		super(message);
	}
	
	public LicenseParserException(String message, Throwable throwable)
	{
		super(message, throwable);
	}
	
	public LicenseParserException(Throwable throwable)
	{
		super(throwable);
	}
}
