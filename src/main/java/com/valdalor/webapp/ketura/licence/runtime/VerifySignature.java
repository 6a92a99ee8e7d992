package com.valdalor.webapp.ketura.licence.runtime;

import com.valdalor.application.ApplicationException;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.SortedMap;

import javax.servlet.ServletContext;

import org.apache.commons.io.IOUtils;

/**
 * Verifies the DSA signatures (SHA1withDSA, Base64-encoded DER) of licence data and of the binary
 * file of withdrawn licence hashes against the maker's public key.
 * <p>
 * The maker's public key is not available to this build: {@link #X509_ENCODED_PUBLIC_KEY} is empty,
 * so there is no key to verify with and every signature is reported as invalid. No key pair is made
 * here, and no key is read from outside the class.
 */
public class VerifySignature
{
    private static final String SIGNATURE_ALGORITHM = "SHA1withDSA";
    private static final String KEY_ALGORITHM = "DSA";

    /**
     * The maker's DSA public key in X.509 encoding; not available, so empty.
     */
    private static final byte[] X509_ENCODED_PUBLIC_KEY = {};

    /**
     * The file of 20-byte hashes of withdrawn licences that LicenceFile reads, and its signature.
     */
    private static final String WITHDRAWN_LICENCES_FILE = "/WEB-INF/bytes.dat";
    private static final String WITHDRAWN_LICENCES_SIGNATURE_FILE = "/WEB-INF/bytes.sig";

    private VerifySignature()
    {
        // use static methods
    }

    /**
     * Returns whether sBase64EncodedSignature is the maker's signature of the licence data in the map,
     * taken as the "name=value##name=value" string that LicenceUtilities builds. A signature that is
     * not Base64 or not a DSA signature is invalid, not an error.
     */
    public static boolean isSignatureValid(SortedMap<String, String> sortedMap, String sBase64EncodedSignature) throws ApplicationException
    {
        String sLicenceData = LicenceUtilities.convertMapToStringOfNameValuePairsSeparatedByDoubleHash(sortedMap);
        return isSignatureValid(sLicenceData.getBytes(), sBase64EncodedSignature);
    }

    /**
     * Returns whether /WEB-INF/bytes.sig holds the maker's signature of /WEB-INF/bytes.dat. A missing
     * file gives false; only a read error throws ApplicationException.
     */
    public static boolean isSignatureOfBinaryFileContainingHashesOfWithdrawnLicencesValid(ServletContext servletContext) throws ApplicationException
    {
        byte abData[] = readResource(servletContext, WITHDRAWN_LICENCES_FILE);
        byte abSignature[] = readResource(servletContext, WITHDRAWN_LICENCES_SIGNATURE_FILE);
        if (abData == null || abSignature == null)
        {
            return false;
        }
        return isSignatureValid(abData, new String(abSignature, java.nio.charset.StandardCharsets.US_ASCII).trim());
    }

    private static boolean isSignatureValid(byte abData[], String sBase64EncodedSignature)
    {
        if (sBase64EncodedSignature == null)
        {
            return false;
        }
        PublicKey publicKey = getPublicKey();
        if (publicKey == null)
        {
            return false;
        }
        try
        {
            byte abSignature[] = Base64.getDecoder().decode(sBase64EncodedSignature);
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initVerify(publicKey);
            signature.update(abData);
            return signature.verify(abSignature);
        }
        catch (IllegalArgumentException notBase64)
        {
            return false;
        }
        catch (GeneralSecurityException notASignature)
        {
            return false;
        }
    }

    /**
     * Returns the maker's public key, or null when it is not available.
     */
    private static PublicKey getPublicKey()
    {
        if (X509_ENCODED_PUBLIC_KEY.length == 0)
        {
            return null;
        }
        try
        {
            return KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(new X509EncodedKeySpec(X509_ENCODED_PUBLIC_KEY));
        }
        catch (GeneralSecurityException thisException)
        {
            return null;
        }
    }

    private static byte[] readResource(ServletContext servletContext, String sPath) throws ApplicationException
    {
        InputStream inputStream = servletContext.getResourceAsStream(sPath);
        if (inputStream == null)
        {
            return null;
        }
        try
        {
            return IOUtils.toByteArray(inputStream);
        }
        catch (IOException thisIOException)
        {
            throw new ApplicationException("A problem has occurred while reading " + sPath + ".", thisIOException);
        }
        finally
        {
            IOUtils.closeQuietly(inputStream);
        }
    }
}
