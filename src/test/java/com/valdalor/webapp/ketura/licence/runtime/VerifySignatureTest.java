/*
 * Checks that the withdrawn-licence signature check answers false without throwing, both when the
 * servlet context has no such resource and when it serves a short ASCII string.
 */
package com.valdalor.webapp.ketura.licence.runtime;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;

import javax.servlet.ServletContext;

import junit.framework.TestCase;

public class VerifySignatureTest extends TestCase {

	/**
	 * A servlet context whose resources are the given bytes, or none when bytes is null.
	 */
	private static ServletContext contextServing(final byte[] bytes) {
		// Every getResourceAsStream call gets a new stream over the same bytes. All other methods,
		// and every call when bytes is null, return null.
		return (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
				new Class[] { ServletContext.class }, (proxy, method, args) ->
						method.getName().equals("getResourceAsStream") && bytes != null ? new ByteArrayInputStream(bytes) : null);
	}

	public void testWithdrawnLicenceFileCheckGivesFalseAndDoesNotThrow() throws Exception {
		assertFalse(VerifySignature.isSignatureOfBinaryFileContainingHashesOfWithdrawnLicencesValid(contextServing(null)));
		assertFalse(VerifySignature.isSignatureOfBinaryFileContainingHashesOfWithdrawnLicencesValid(
				contextServing("MCwCFAQb5wUYMLNFRHlqPm0tBtp6DVwDAhRy87T8zYXnHHE65iGHE2BEmvpf7Q==".getBytes("US-ASCII"))));
	}
}
