package com.valdalor.webapp.ketura.licence.runtime;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.ServletContext;

import junit.framework.TestCase;

public class VerifySignatureTest extends TestCase {

	private static SortedMap<String, String> licenceData() {
		SortedMap<String, String> map = new TreeMap<String, String>();
		map.put("LicenceId", " 12345 ");
		map.put("MaxActiveUsers", " 10 ");
		return map;
	}

	/**
	 * A servlet context whose resources are the given bytes, or none when bytes is null.
	 */
	private static ServletContext contextServing(final byte[] bytes) {
		return (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
				new Class[] { ServletContext.class }, (proxy, method, args) ->
						method.getName().equals("getResourceAsStream") && bytes != null ? new ByteArrayInputStream(bytes) : null);
	}

	public void testMalformedSignaturesAreInvalidNotErrors() throws Exception {
		assertFalse(VerifySignature.isSignatureValid(licenceData(), ""));
		assertFalse(VerifySignature.isSignatureValid(licenceData(), "\u00a3&*not base64"));
		assertFalse(VerifySignature.isSignatureValid(licenceData(), null));
	}

	public void testWellFormedDsaSignatureDoesNotVerifyWithoutTheMakersKey() throws Exception {
		assertFalse(VerifySignature.isSignatureValid(licenceData(), "MCwCFAQb5wUYMLNFRHlqPm0tBtp6DVwDAhRy87T8zYXnHHE65iGHE2BEmvpf7Q=="));
	}

	public void testWithdrawnLicenceFileCheckGivesFalseAndDoesNotThrow() throws Exception {
		assertFalse(VerifySignature.isSignatureOfBinaryFileContainingHashesOfWithdrawnLicencesValid(contextServing(null)));
		assertFalse(VerifySignature.isSignatureOfBinaryFileContainingHashesOfWithdrawnLicencesValid(
				contextServing("MCwCFAQb5wUYMLNFRHlqPm0tBtp6DVwDAhRy87T8zYXnHHE65iGHE2BEmvpf7Q==".getBytes("US-ASCII"))));
	}
}
