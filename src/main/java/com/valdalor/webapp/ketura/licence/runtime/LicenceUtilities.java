package com.valdalor.webapp.ketura.licence.runtime;

import com.valdalor.application.ApplicationException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;

public class LicenceUtilities
{
    private static final String HASH_ALGORITHM_SHA1 = "SHA1";
    private static final String PROVIDER_SUN = "SUN";

    private LicenceUtilities()
    {
        // use static methods
    }

    /*
     * Converts a Map of String pairs to a String of String pairs suitable for input to a method that hashes the Licence data.
     */
    public final static String convertMapToStringOfNameValuePairsSeparatedByDoubleHash(SortedMap<String, String> mapStringPairs) throws IllegalArgumentException
    {
        // An empty map is rejected as well as a null one, and both cases throw
        // NullPointerException.
        if ((mapStringPairs == null) || (mapStringPairs.size() == 0))
        {
            throw new NullPointerException("mapStringPairs must not be null or empty");
        }

        // mapStringPairs is a Map of String Pairs. entrySet() returns a set of Map.Entry objects
        Iterator iteratorMapEntries = mapStringPairs.entrySet().iterator();
        StringBuffer sbLicenceDataStringOfStringPairs = new StringBuffer();
        // Entries come out in the SortedMap's key order. For example, {a=1, b=2} gives "a=1##b=2",
        // and a single entry gives "a=1" with no separator. Changing this format changes every
        // hash.
        while (iteratorMapEntries.hasNext())
        {
            Map.Entry<String, String> entryCurrent = (Map.Entry<String, String>) iteratorMapEntries.next();
            sbLicenceDataStringOfStringPairs.append((String) entryCurrent.getKey());
            sbLicenceDataStringOfStringPairs.append('=');
            sbLicenceDataStringOfStringPairs.append((String) entryCurrent.getValue());
            // each name value pair must be separated by "##"
            if (iteratorMapEntries.hasNext())
            {
                sbLicenceDataStringOfStringPairs.append("##");
            }
        }
        return sbLicenceDataStringOfStringPairs.toString();
    }

    /*
     * Generates the SHA1 hash of the Licence Data that is used to check against the binary withdrawn licence file for withdrawn licences. The licence data passed to the method has been converted to a
     * String by the caller; its bytes are fed to update() and the hash is obtained via digest(). Throws ApplicationException if problems are encountered generating the hash.
     */
    public static byte[] hashLicenceData(String licenceFileData) throws ApplicationException
    {
        // With assertions disabled, an empty string is hashed; a null string fails at getBytes
        // with NullPointerException.
        assert (licenceFileData.length() > 0);

        MessageDigest md;
        // Get the MessageDigest instance, specifying the algorithm to be used.
        try
        {
            // Requires the SUN provider. If it or SHA1 is unavailable, an ApplicationException is
            // thrown.
            md = MessageDigest.getInstance(HASH_ALGORITHM_SHA1, PROVIDER_SUN);
        }
        catch (NoSuchAlgorithmException thisNoSuchAlgorithmException)
        {
            throw new ApplicationException("NoSuchAlgorithmException has been thrown whilst trying to hash licence data.", thisNoSuchAlgorithmException);
        }
        catch (NoSuchProviderException thisNoSuchProviderException)
        {
            throw new ApplicationException("NoSuchProviderException has been thrown whilst trying to hash licence data.", thisNoSuchProviderException);
        }

        // step 1 feed the bytes of the input String (Licence Data) to the digest
        md.update(licenceFileData.getBytes());

        // step 2 run the digest method on the instance to get the byte array returned
        byte[] hash = md.digest();

        return hash;
    }
}
