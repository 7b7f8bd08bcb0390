package it.renvalor.stadio.ghs.license;

import android.content.Context;
import android.os.SystemClock;

import it.renvalor.stadio.ghs.R;
import it.renvalor.stadio.guardianlib.ConvertUtils;
import it.renvalor.stadio.guardianlib.StringUtils;
import it.renvalor.stadio.guardianlib.Utility;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

//  AABBCCDDEEFF HH N XXXX C
//
//  AA to FF: Checkcode (first six bytes of an md5 digest, hex)
//    HH: the version, always base 36
//    N : the letter H if the HH should be negative 
//    X : expiration date, yyMMdd written as a number in base 36
//    C : checksum character

/**
 * Representation of a normalized license activation code.
 * Licenses are loaded from the LicenseStore configured in LicenseManager,
 * which checks the Check Code against the device key.
 */
public class License 
{
	// normalized license;
	public String ActivationCode;
	public byte[] CheckCode;
	public int Version = 0;
    public String Expiration = LicenseManager.FOREVER;	// yyMMdd
    public int Validity = LicenseManager.UNKNOWN;		// one of the LicenseManager validity codes
    public long ActivationSystemDate;
    private long mValidationCheckTime;

    private static final long VALIDATION_CHECK_TIMEOUT = TimeUnit.HOURS.toMillis(1);

	private static Pattern ACTIVATION_CODE_PATTERN = 
			Pattern.compile("^([a-fA-F0-9]{2}){6}([a-zA-Z0-9]){8}$");


	public boolean isForever()
    {
        return LicenseManager.FOREVER.equals(Expiration) || "000000".equals(Expiration);
    }

    public String toHumanReadable(Context context)
    {
        return context.getString(
            R.string.license_tohumanreadable,
            Version == LicenseManager.ALL_VERSION 
                ? context.getText(R.string.license_tohumanreadable_version_all)
                : (Version < 0
                    ? context.getString(R.string.license_tohumanreadable_version_upto, Math.abs(Version))
                    : Version),
            isForever() 
                ? context.getString(R.string.license_tohumanreadable_expiration_none)
                : ConvertUtils.formatDateString6(Expiration),
           ActivationCode == null
               ? ""
               : StringUtils.join("-", false, StringUtils.split(ActivationCode, 4))
        );
    }
	
	public static boolean isActivationCodeCompliant(String str)
	{
		return str != null && ACTIVATION_CODE_PATTERN.matcher(str).matches();
	}
    
	public static String normalizeActivationCode(String activationCode)
	{
		return activationCode.replaceAll("[-\\s]", "").toUpperCase();
	}
	
	public static License parseActivationCode(String source) throws LicenseParserException
	{
	    Utility.debug(License.class, "parsing %s", source);
	    
		String activationCode = normalizeActivationCode(source);
		
		if(!ACTIVATION_CODE_PATTERN.matcher(activationCode).matches()) throw new LicenseParserException("Activation code format not valid.");
		
		//Checkcode
		byte[] checkCode = ConvertUtils.hextToBytes(activationCode, 0, 12);
		
		License license = new License();
		license.ActivationCode = activationCode;
		license.CheckCode = checkCode;		
		license.Version = Integer.parseInt(activationCode.substring(12, 14), 36) * (activationCode.charAt(14) == 'H' ? -1 : 1);
		license.Expiration = String.format(Locale.ROOT, "%06d", Integer.parseInt(activationCode.substring(15, 19), 36));
		
		return license;
	}

    public void updateValidationCheckTime()
    {
        mValidationCheckTime = SystemClock.uptimeMillis();
    }
    public boolean wasValidatedRecently()
    {
        return SystemClock.uptimeMillis() - mValidationCheckTime <= VALIDATION_CHECK_TIMEOUT;
    }
}
