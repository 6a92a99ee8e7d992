package com.valdalor.appserver.http;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Assert;
import org.junit.Test;

/**
 * The query string that RequestUtilities rebuilds from a request's parameters and overrides.
 */
public class RequestUtilitiesTest
{
    private final Map<String, String[]> m_parameters = new HashMap<String, String[]>();

    private final Map<String, Object> m_attributes = new HashMap<String, Object>();

    private final HttpServletRequest m_request = (HttpServletRequest) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
        ( proxy, method, args ) -> {
            switch( method.getName() )
            {
                case "getParameterMap": return m_parameters;
                case "getAttribute": return m_attributes.get( args[ 0 ] );
                case "setAttribute": m_attributes.put( ( String )args[ 0 ], args[ 1 ] ); return null;
                default: return null;
            }
        } );

    /** A value holding '&', '=' or a space stays one value of the query string; ktSort parameters are left out; a null override stays the text null. */
    @Test
    public void filteredQueryStringEncodesEachValue() throws Exception
    {
        m_parameters.put( "Summary", new String[] { "R&D=1 x" } );
        m_parameters.put( "ktSortIssues", new String[] { "Summary" } );
        Assert.assertEquals( "Summary=R%26D%3D1+x", RequestUtilities.getQueryStringFiltered( m_request ) );

        RequestUtilities.overrideRequestParameterValue( m_request, "Summary", "a&b" );
        Assert.assertEquals( "Summary=a%26b", RequestUtilities.getQueryStringFiltered( m_request ) );

        RequestUtilities.overrideRequestParameterValue( m_request, "Summary", (String) null );
        Assert.assertEquals( "Summary=null", RequestUtilities.getQueryStringFiltered( m_request ) );
    }
}
