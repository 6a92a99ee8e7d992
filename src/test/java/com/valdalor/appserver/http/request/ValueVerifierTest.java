/*
 * Checks how ValueVerifier reads single strings, options, their kt-prefixed originals, multi-value
 * selections and checkboxes from a request, and which error codes it raises. Each test fills
 * m_parameters, which a proxy request serves through getParameterValues, and assertErrorCode
 * passes only when the call throws ApplicationException with the given code.
 */
package com.valdalor.appserver.http.request;

import com.valdalor.application.ApplicationException;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Assert;
import org.junit.Test;

/**
 * The request forms of ValueVerifier, read from a request as the handlers read them (the value
 * helpers are covered by test/api/RequestParameterParsing).
 */
public class ValueVerifierTest
{
    private final Map<String, String[]> m_parameters = new HashMap<String, String[]>();

    /**
     * Only getParameterValues is answered, looking the name up in m_parameters, so a name never
     * put gives null; every other request method returns null.
     */
    private final HttpServletRequest m_request = (HttpServletRequest) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
        ( proxy, method, args ) -> method.getName().equals( "getParameterValues" ) ? m_parameters.get( args[0] ) : null );

    @Test
    public void requiredFieldLeftEmptyIsRefused() throws Exception
    {
        m_parameters.put( "user", new String[] { "" } );
        // The same empty "user" value is refused with -114 when the fourth argument is true and
        // comes back as "" when it is false.
        assertErrorCode( -114, () -> ValueVerifier.parseParameterValueAsString( m_request, "user", 64, true, true ) );
        Assert.assertEquals( "", ValueVerifier.parseParameterValueAsString( m_request, "user", 64, false, true ) );
        // A name missing from the map throws -104 while the last argument is true; with both flags
        // false the call returns null instead.
        assertErrorCode( -104, () -> ValueVerifier.parseParameterValueAsString( m_request, "password", 64, false, true ) );
        Assert.assertNull( ValueVerifier.parseParameterValueAsString( m_request, "password", 64, false, false ) );
    }

    @Test
    public void originalValueIsReadFromItsKtOrigTwin() throws Exception
    {
        m_parameters.put( "GroupId", new String[] { "-1" } );
        m_parameters.put( "ktOrigGroupId", new String[] { "" } );
        Assert.assertEquals( Integer.valueOf( -1 ), ValueVerifier.parseParameterValueAsOption( m_request, "GroupId", true ) );
        // The original value is read from "ktOrigGroupId", whose empty string gives null even
        // though "GroupId" itself holds -1.
        Assert.assertNull( ValueVerifier.parseOriginalParameterValueAsOption( m_request, "GroupId", true ) );
        assertErrorCode( -104, () -> ValueVerifier.parseParameterValueAsOption( m_request, "UserId", true ) );
    }

    @Test
    public void selectionAndCheckbox() throws Exception
    {
        // With no "ktSel" entry the selection call throws -102; the two ids put next come back in
        // the order given.
        assertErrorCode( -102, () -> ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds( m_request, "ktSel", true ) );
        m_parameters.put( "ktSel", new String[] { "1000", "1001" } );
        Assert.assertArrayEquals( new Integer[] { 1000, 1001 }, ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds( m_request, "ktSel", true ) );
        // An absent checkbox reads as FALSE, and the value "1" as TRUE.
        Assert.assertEquals( Boolean.FALSE, ValueVerifier.parseParameterValueAsCheckbox( m_request, "IsActive" ) );
        m_parameters.put( "IsActive", new String[] { "1" } );
        Assert.assertEquals( Boolean.TRUE, ValueVerifier.parseParameterValueAsCheckbox( m_request, "IsActive" ) );
    }

    private interface Call { void run() throws ApplicationException; }

    private static void assertErrorCode( int iCode, Call call )
    {
        try
        {
            call.run();
            // Assert.fail throws AssertionError, which the catch below does not take, so a call
            // that returns normally fails the test.
            Assert.fail( "expected error " + iCode );
        }
        catch( ApplicationException e )
        {
            Assert.assertEquals( iCode, e.getErrorCode() );
        }
    }
}
