package com.valdalor.webapp.ketura.test.misc;

import com.valdalor.application.ApplicationException;
import com.valdalor.webapp.ketura.licence.runtime.LicenceFile;
import com.valdalor.webapp.ketura.licence.runtime.LicenceUtilities;
import com.valdalor.webapp.ketura.licence.runtime.VerifySignature;

import java.io.File;
import java.util.SortedMap;
import java.util.TreeMap;

import junit.framework.AssertionFailedError;
import junit.framework.TestCase;

/**
 * 
 * Tests that the verifications method in the LicenceFile and VerifySignature classes work
 * as expected
 *
 */
public class VerifyLicenceTest extends TestCase {
	
	/**
	 * The licence signature for the good test licence data. See sample licence xml below.
	 */
	private static final String VALID_BASE64_ENCODED_SINATURE_FOR_TEST_LICENCE= "MCwCFAQb5wUYMLNFRHlqPm0tBtp6DVwDAhRy87T8zYXnHHE65iGHE2BEmvpf7Q==";	
	
	/**
	 * Instantiates a Licence File object from the good test licence file located at
	 * $PerforceDirClientRoot/Software/Products/WebApps/Ketura/Main/Build/TestLicence.xml 
	 * @return A LicenceFile instance made from the above file
	 */
	private LicenceFile instantiateGoodLicenceFileObjectFromFile() throws ApplicationException {
		
		// The PerforceDirClientRoot system property must be set, or the path begins with the text
		// "null".
		String pathToGoodTestLicenceFile = System.getProperty("PerforceDirClientRoot") + File.separator +
		                                   "Software" + File.separator + "Products" + File.separator +
		                                   "WebApps" + File.separator + "Ketura" + File.separator + "Main" +
		                                   File.separator + "Build" + File.separator + "TestLicence.xml";
		File licenceFileSystemRelativeTo = new File(pathToGoodTestLicenceFile);

		// The constructor throws ApplicationException when the file cannot be read or its
		// signature does not match its data.
		return new LicenceFile(licenceFileSystemRelativeTo);	
	}
	
	
	/**
	 * This prepares and returns the SortedMap that is used for some but not all the tests on this class.
	 * 
	 * Note: In a valid entry in the map, each 'entry value' starts and ends with a space.
	 * 
	 * @return A SortedMap corresponding to the licence XML file that is about to be processed.
	 * @throws IllegalArgumentException This is a trivial test method, and should not throw this item
	 */
	private SortedMap<String,String> prepareSortedMapForVerification() throws IllegalArgumentException {
		// A TreeMap keeps keys sorted, so the signing string lists items alphabetically whatever
		// the put order. The signature covers that exact string.
		SortedMap<String,String> map;
		
		// Make the data for the licence
		map = new TreeMap<String,String>();

		// Put all the items in: These all have real values
		map.put("ContactEmail1", " contact1@licensing.example ");
		map.put("ContactEmail2", " contact2@licensing.example ");
		// Each value keeps its leading and trailing space. The spaces are part of the signed text,
		// so trimming them makes verification fail.
		map.put("LicenceExpires", " Never ");
		map.put("LicenceId", " 12345 ");
		map.put("LicenceType", " Internal ");
		map.put("LicensedHosts", " Any ");
		map.put("LicensedTo", " Example Staff ");
		map.put("MaxActiveUsers", " 10 ");
		map.put("SupportExpires", " Never ");
		
		// Now check that that the 'signing String' is as expected
		assertEquals(LicenceUtilities.convertMapToStringOfNameValuePairsSeparatedByDoubleHash(map),"ContactEmail1= contact1@licensing.example ##ContactEmail2= contact2@licensing.example ##LicenceExpires= Never ##LicenceId= 12345 ##LicenceType= Internal ##LicensedHosts= Any ##LicensedTo= Example Staff ##MaxActiveUsers= 10 ##SupportExpires= Never ");
		
		// The map is returned only after the signing string check above has passed. A formatting
		// change therefore shows up there, not as a signature mismatch.
		return map;	
	}
	
	
	/**
	 * Checks that invalid signatures are NOT said to be 'verifiable'
	 */
	public void testBadSignatureVerification() throws ApplicationException {
		// This is the same map the good-signature test uses, so only the signature differs between
		// the two tests.
		SortedMap<String,String> sortedMap = prepareSortedMapForVerification(); 
		
		// The cases are a wrong but base64-looking signature, padding in mid-string, an empty
		// string, and a non-base64 character. Each must return false rather than throw.
		assertFalse(VerifySignature.isSignatureValid(sortedMap, "MC4CFQCCc4T7w4kNPUC281EjjZIm2o6CgAIVAIhgyoOsfh4S/4CsUr8EhgqmTjXE"));
		
		assertFalse(VerifySignature.isSignatureValid(sortedMap, "6zjN1NSs2GrAhUAhPXHqLefUSPCEtYOR43BVIJXtwU=N1NSs2GrAhUAhPXHqL"));
		assertFalse(VerifySignature.isSignatureValid(sortedMap, ""));
		assertFalse(VerifySignature.isSignatureValid(sortedMap, "\u00a3&*CFQCCc4T7w4kNPUC281EjjZIm2o6CgAIVAIhgyoOsfh4S/4CsUr8EhgqmTjXE"));
	}
	
	
	
	/**
	 * 'Tests' the method for saving a Licence File Object to the filesystem works.
	 * This does not test the read back.
	 */
	public void testGoodLicenceFileCreation() throws ApplicationException {
		
		String pathString = System.getProperty("PerforceDirClientRoot") + File.separator +
								   "Software" + File.separator + "Products" + File.separator +
		                           "WebApps" + File.separator + "Ketura" + File.separator + "Main" +
								   File.separator + "Build" + File.separator + File.separator + "Output" +
								   File.separator + "Test" + File.separator;
		// File collapses the doubled separator, so this is Build/Output/Test and two getParentFile
		// calls reach Build.
		File pathFile = new File(pathString);

		// Check that the Build directory is there
		if (pathFile.getParentFile().getParentFile().exists() == false) {
			// Only Build has to exist already; Output and Test are created by mkdirs below.
			throw new IllegalStateException("Build directory must exist!");
		}

		// Ensure the output sub directories of the Build directory are created
		pathFile.mkdirs();

		// The licence is read from the test file and written back out; the written copy is not
		// read back.
		LicenceFile licenceFile = instantiateGoodLicenceFileObjectFromFile(); 
	
		try {
			// pathString ends with a separator, so the file name is appended directly.
			licenceFile.saveToFile(pathString + "NewLicence.xml");
		} catch (ApplicationException e) {
			// Converting the exception reports a save problem as a test failure rather than an
			// error.
			throw new AssertionFailedError("Application Exception occured when saving a good licence to the file system.");
		}
	}
	
	
	/**
	 * Checks that a 'good' signature is said to be 'verifiable'
	 */
	public void testGoodSignatureVerification() throws ApplicationException {
		// This passes only if the map's signing string matches, byte for byte, the data the
		// constant was made from.
		assertTrue(VerifySignature.isSignatureValid(prepareSortedMapForVerification(), VALID_BASE64_ENCODED_SINATURE_FOR_TEST_LICENCE));
	}

	/**
	 * Instantiates a Licence File object from the filesystem
	 */
	public void testInstantiateLicenceFileObjectFromFilenameUsingGoodLicenceFile() {
		// Success here just means construction threw nothing.
		try {
			instantiateGoodLicenceFileObjectFromFile();
		} catch (ApplicationException e) {
			throw new AssertionFailedError("Licence file could not be read, or the signature in the file was invalid for data in the file");
		}
	}


	/**
	 * Instantiates a Licence File object from an XML String
	 * 
	 * It uses the XML string that matches the licence file that about to be tested on
	 */
	public void testInstantiateLicenceFileObjectFromFilenameUsingGoodLicenceString() {
		try {
			// Each item's text, spaces included, equals the map values, so the same signature must
			// verify.
			new LicenceFile(
					"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
					"<al:licence xmlns:al=\"http://www.licence.example/2005/Licence\">" +
					"<al:item name=\"ContactEmail1\"> contact1@licensing.example </al:item>" +
					"<al:item name=\"ContactEmail2\"> contact2@licensing.example </al:item>" +
					"<al:item name=\"LicenceExpires\"> Never </al:item>" +
					"<al:item name=\"LicenceId\"> 12345 </al:item>" +
					"<al:item name=\"LicenceType\"> Internal </al:item>" +
					"<al:item name=\"LicensedHosts\"> Any </al:item>" +
					"<al:item name=\"LicensedTo\"> Example Staff </al:item>" +
					"<al:item name=\"MaxActiveUsers\"> 10 </al:item>" +
					"<al:item name=\"SupportExpires\"> Never </al:item>" +
					"<al:signature>" + VALID_BASE64_ENCODED_SINATURE_FOR_TEST_LICENCE + "</al:signature>" +
					"</al:licence>"
			); 
		} catch (ApplicationException e) {
			throw new AssertionFailedError("Licence XML string could not be read, or the signature in the XML string " +
										   " was invalid for data in the string.");
		}
	}
	

	
	/**
	 * Instantiates a Licence File object from a licence data map and a signature string.
	 * 
	 * It uses a sorted Map with data that exactly matches that in the licence just tested on
	 */
	public void testInstantiateLicenceFileObjectFromLicenceDataMapAndSignatureStringUsingGoodLicenceData() {
		try {
			// This covers the third construction path, a map plus a signature, with no XML or file
			// involved.
			new LicenceFile(
					prepareSortedMapForVerification(), 
					VALID_BASE64_ENCODED_SINATURE_FOR_TEST_LICENCE
			); 
		} catch (ApplicationException e) {
			throw new AssertionFailedError("The map data cound not be verified using the given signature.");
		}
	}
}
