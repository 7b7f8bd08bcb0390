/*
 * Holds the app-wide license state. A Builder collects optional allowed device models and a
 * LicenseStore, and define() publishes the shared instance that getLicenseManager() returns;
 * before define() it returns null. readLicense() loads the stored License and demotes it when the
 * device model is not listed, and getLicense() reuses that cached result until its validity is
 * known. validateLicense() checks the checksum character, then compares the check code with an MD5
 * of an AES encryption tied to the device key, and can persist the outcome.
 * validateExpirationDate() can afterwards turn an allowed license into an expired one.
 */
package it.renvalor.stadio.ghs.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import it.renvalor.stadio.guardianlib.AppClock;
import it.renvalor.stadio.guardianlib.ConvertUtils;
import it.renvalor.stadio.guardianlib.StringUtils;
import it.renvalor.stadio.guardianlib.Utility;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class LicenseManager
{
    /**
     * Expiration value meaning no expiry; License.isForever also accepts "000000".
     */
    public static final String FOREVER = "010101";
    public static final int FOREVER_INT = 10101;
    public static final int ALL_VERSION = 0;
    
    /**
     * Validity codes are stored in License.Validity and persisted as ints; only ALLOWED is checked
     * further for expiry.
     */
    public static final int UNKNOWN = 0;
    public static final int ALLOWED = 1;
    public static final int NOT_ALLOWED = 2;
    public static final int DEVICE_NOT_ALLOWED = 6;
    public static final int LICENSE_NOT_ALLOWED = 10;
    public static final int LICENSE_EXPIRED = 26;
    public static final int LICENSE_BAD_VERSION = 42;
    public static final int LICENSE_INVALIDATED = 58;
    
    /**
     * yyMMdd strings of equal length compare lexicographically in date order within one century,
     * which validateExpirationDate relies on.
     */
    private final DateFormat mExpirationDateFormat;
    private final LicenseHelperParams mParams;
    private License mLicense;
    
    /**
     * Set by Builder.define; each call replaces the previous instance.
     */
    private static LicenseManager mInstance;
    
    public static LicenseManager getLicenseManager()
    {
        return mInstance;
    }
    
    
    private LicenseManager(LicenseHelperParams params)
    {
        mParams = params;
        mExpirationDateFormat = new SimpleDateFormat("yyMMdd", Utility.getCurrentLocale(params.mContext));
    }
    
	public License getLicense()
	{
	    // A license whose validity is still UNKNOWN is re-read from the store on every call, so an
	    // unvalidated license is never served from the cache.
	    return mLicense == null || mLicense.Validity == UNKNOWN 
	        ? readLicense()
	        : mLicense;
	}

	
	public License readLicense()
	{
        // Starts from License defaults (Version 0, Expiration FOREVER, Validity UNKNOWN), so with
        // no store the result stays UNKNOWN.
        License license = new License();
        if(mParams.mLicenseStore != null)
        {
            mParams.mLicenseStore.loadLicense(license);
        }

        // The check runs only when at least one model was registered. The key must match the
        // "manufacturer$$model" form built in Builder.allowDeviceModel. A mismatch overrides any
        // stored validity, including ALLOWED.
        if(mParams.mDeviceModels != null && mParams.mDeviceModels.size() > 0)
        {
            String deviceModel = String.format("%s$$%s", Build.MANUFACTURER, Build.MODEL);
            if(!mParams.mDeviceModels.contains(deviceModel))
            {
                 // model not allowed
                 license.Validity = DEVICE_NOT_ALLOWED;
            }
        }
        
        // Cached even when the device is rejected; a DEVICE_NOT_ALLOWED license is then returned
        // by getLicense without re-reading.
        mLicense = license;

        return license;
	}



	/**
     * @param application current application context
     * @return a String that uniquely identifies the device
     */
    public String generateDeviceKey(final Context application, boolean split)
    {
        // a 15-length ANDROID_ID is padded to 16 characters
        // by inserting a '0' before its last character
        final String deviceId = Settings.Secure.getString(
                application.getContentResolver(),
                Settings.Secure.ANDROID_ID).toUpperCase();
        // For example, ABCDEFGHIJKLMNO becomes ABCDEFGHIJKLMN0O; keys of any other length pass
        // through unchanged.
        String result = (deviceId.length() == 15)
            ? (deviceId.substring(0, 14) + '0' + deviceId.charAt(14))
            : deviceId;
        // The split form groups characters by four joined with "-", e.g. 16 characters give four
        // groups.
        return split 
            ? StringUtils.join("-", true, StringUtils.split(result.toUpperCase(), 4))
            : result;
    }
    
	/**
     * Validates the license
     * @param context current context
     * @return the resulting validity code
     */
    public int validateLicense(Context context, License license, boolean persist)
    {
        // default: not allowed
        int validationResult = LICENSE_NOT_ALLOWED;

        // Any encoding or crypto failure is logged and leaves the result at LICENSE_NOT_ALLOWED.
        try 
        {
            // Validate
            byte[] ac = license.ActivationCode.getBytes("UTF-8");
            // XORs every byte except the last, which is the checksum character itself. The sum is
            // reduced mod 36 and printed as one uppercase base-36 digit; e.g. an XOR of 40 gives
            // 4, so the code must end in '4'.
            byte sum = 0;
            for(int i = 0; i < ac.length - 1; i++)
            {
                sum ^= ac[i];
            }
            char checksumChar = Integer.toString(sum % 36, 36).toUpperCase().charAt(0);
            
            if(checksumChar != license.ActivationCode.charAt(license.ActivationCode.length() - 1))
            {
            	// A checksum mismatch yields NOT_ALLOWED. A valid checksum whose check code does
            	// not match keeps the LICENSE_NOT_ALLOWED default.
            	validationResult = NOT_ALLOWED;
            }
            else
            {
            	// Uses the unsplit key, so the derived bytes depend on the padded ANDROID_ID
            	// without separators.
            	final String deviceKey = generateDeviceKey(context, false);
            	final byte[] deviceKeyBytes = deviceKey.getBytes();
            	
                final byte[] deviceIvBytes = "it.renvalor.stadio.ghs.u".getBytes();

                final MessageDigest md5 = MessageDigest.getInstance("MD5");
                // The fixed secret hashes into the AES key and the device key hashes into the IV.
                // The constant string is the encrypted cleartext, so the result varies only with
                // the device key.
                final byte[] activationKeyValidationBytes = CryptoHelper.encryptWithKnownIV(
                    "LICENSE_SECRET_PLACEHOLDER".getBytes("UTF-8"),
                    deviceKeyBytes,
                    deviceIvBytes);
                    
                // Only the first 6 MD5 bytes are kept, matching the 6-byte check code parsed from
                // the first 12 hex characters of the activation code.
                final byte[] hashedActivationKey = new byte[6];
                System.arraycopy(md5.digest(activationKeyValidationBytes), 0, hashedActivationKey, 0, 6);
                
                // Examples: Version 69 passes and 70 fails; -69 and -80 pass, -10 fails; 0
                // (ALL_VERSION) passes.
                if(Utility.equals(hashedActivationKey, 0, license.CheckCode, 0, 6))
                {
                    // a positive version must be exactly 69, a negative ("up to") one must reach at least 69
                    if(license.Version > 0 ? (license.Version != 69) : (license.Version < 0 && Math.abs(license.Version) < 69))
                    {
                        // bad version
                        validationResult = LICENSE_BAD_VERSION;
                    }
                    else
                    {
                        validationResult = ALLOWED;
                    }
                }
            }
        }
        catch(UnsupportedEncodingException | GeneralSecurityException ex)
        {
            Utility.error(LicenseManager.class, "error checking license", ex);
        }

        // Validity is written to the caller's license even when persist is false.
        license.Validity = validationResult;
        if(persist)
        {
            // Persisting stamps the wall-clock activation date and the uptime-based check time,
            // saves through mLicenseStore and caches the license. A store must therefore be
            // configured when persist is true.
            license.ActivationSystemDate = System.currentTimeMillis();
            license.updateValidationCheckTime();
            mParams.mLicenseStore.saveLicense(license);
            mLicense = license;
        }
        return validationResult;
    }

    public int validateExpirationDate(License license, boolean persist)
    {
    	// Only an ALLOWED license that expires is checked; any other validity is returned
    	// unchanged.
    	if((license.Validity == ALLOWED) && !license.isForever())
    	{
            // Expires only when today is strictly after Expiration, so the expiration day itself
            // is still valid.
            if(mExpirationDateFormat.format(AppClock.newDate()).compareTo(license.Expiration) > 0)
            {
                license.Validity = LICENSE_EXPIRED;
                if(persist)
                {
                    mParams.mLicenseStore.saveLicense(license);
                    mLicense = license;
                }
            }
        }

        return license.Validity;
    }

    public void invalidateLicense(Context context, License license, boolean persist)
    {
        // Clearing the cache makes the next getLicense read the store again, which holds
        // LICENSE_INVALIDATED only if persisted.
        license.Validity = LICENSE_INVALIDATED;
        if(persist && mParams.mLicenseStore != null)
        {
            mParams.mLicenseStore.saveLicense(license);
        }

        mLicense = null;
    }
    
    public void removeLicense()
    {
        if(mParams.mLicenseStore != null)
        {
            // Passing null asks the store to erase its license; SharedPreferenceLicenseStore
            // removes every license key.
            mParams.mLicenseStore.saveLicense(null);
        }

        mLicense = null;
    }

    /**
     * A container for license helper parameters.
     */
    private static class LicenseHelperParams
    {
        /**
         * Used only for the locale of the expiration date format.
         */
        final Context mContext;
    	/**
    	 * Null means every model is accepted; entries have the "manufacturer$$model" form.
    	 */
    	List<String> mDeviceModels;
    	LicenseStore mLicenseStore;

    	LicenseHelperParams(Context context) { this.mContext = context; }
    }
    
    /**
     * Builder class for LicenseManager objects. Use this class to customize
     * a LicenseManager and then call define() to create it using
     * the set parameters.
     */
    public static class Builder
    {
        private final LicenseHelperParams mParams;
        
        public Builder(Context context) { mParams = new LicenseHelperParams(context); }
        
        public Builder allowDeviceModel(String manufacturer, String model)
        {
        	// Created lazily, so a builder that never calls this leaves the model check off.
        	if(mParams.mDeviceModels == null) mParams.mDeviceModels = new ArrayList<>();
        	mParams.mDeviceModels.add(String.format("%s$$%s", manufacturer, model));
        	return this;
        }
        
        public Builder setLicenseStore(LicenseStore licenseStore)
        {
            mParams.mLicenseStore = licenseStore;
            return this;
        }

        /**
         * Creates the LicenseManager using the parameters set
         * in the Builder and stores it as the shared instance
         * @return the instance of the class built
         */
        public LicenseManager define()
        {
            // Replaces the shared instance; an earlier instance keeps its own cached license.
            mInstance = new LicenseManager(mParams);
            return mInstance;
        }
    }
    
    /**
     * loadLicense fills the given License in place and returns its validity; saveLicense(null)
     * removes the stored license.
     */
    public interface LicenseStore
    {
        int loadLicense(License license);
        void saveLicense(License license);
    }

    /**
     * A simple shared preference store for licenses
     */
    public static class SharedPreferenceLicenseStore implements LicenseStore
    {
        private SharedPreferences mSharedPreferences;

        public SharedPreferenceLicenseStore(Context context)
        {
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        @Override
        public void saveLicense(License license)
        {
            if(license == null)
            {
                mSharedPreferences.edit()
                    .remove("lic_activation_code")
                    .remove("lic_checkcode")
                    .remove("lic_version")
                    .remove("lic_expiration")
                    .remove("lic_validity")
                    .remove("lic_activation_date")
                    .apply();
            } else
            {
                // CheckCode is kept as hex, and apply() writes asynchronously.
                mSharedPreferences.edit()
                        .putString("lic_activation_code", license.ActivationCode)
                        .putString("lic_checkcode", ConvertUtils.bytesToHex(license.CheckCode))
                        .putInt("lic_version", license.Version)
                        .putString("lic_expiration", license.Expiration)
                        .putInt("lic_validity", license.Validity)
                        .putLong("lic_activation_date", license.ActivationSystemDate)
                        .apply();
            }
        }

        @Override
        public int loadLicense(License license)
        {
            try
            {
                // Missing keys fall back to the same defaults as a new License. If an exception
                // occurs, fields set so far stay, but Validity becomes UNKNOWN, so getLicense
                // retries on its next call.
                license.ActivationCode = mSharedPreferences.getString("lic_activation_code", null);
                license.CheckCode = ConvertUtils.hextToBytes(mSharedPreferences.getString("lic_checkcode", ""));
                license.Version = mSharedPreferences.getInt("lic_version", ALL_VERSION);
                license.Expiration = mSharedPreferences.getString("lic_expiration", FOREVER);
                license.Validity = mSharedPreferences.getInt("lic_validity", UNKNOWN);
                license.ActivationSystemDate = mSharedPreferences.getLong("lic_activation_date", 0L);
            } catch(Exception ex)
            {
                Utility.error(SharedPreferenceLicenseStore.class, "error during loading license", ex);
                license.Validity = UNKNOWN;
            }

            return license.Validity;
        }
    }
    
    /**
     * A test license store 
     */
    public static class DebugLicenseStore implements LicenseStore
    {
        /**
         * A fixed license reported as ALLOWED and never expiring, with a null CheckCode and
         * Version 0.
         */
        private License mDebugLicense = new License();
        
        public DebugLicenseStore(Context context)
        {
            mDebugLicense.ActivationCode = "DEBUG";
            mDebugLicense.Expiration = FOREVER;
            mDebugLicense.Validity = ALLOWED;
        }
        
        @Override
        public int loadLicense(License license)
        {
            license.ActivationCode = mDebugLicense.ActivationCode;
            license.CheckCode = mDebugLicense.CheckCode;
            license.Version = mDebugLicense.Version;
            license.Expiration = mDebugLicense.Expiration;
            license.Validity = mDebugLicense.Validity;
            license.ActivationSystemDate = mDebugLicense.ActivationSystemDate;

            // always valid
            return license.Validity;
        }

        /**
         * Saving is ignored, so validation results never change what loadLicense returns.
         */
        @Override
        public void saveLicense(License license)
        {
        }
    }
}
