/*
 * Sends each GET request on to the home page under the same scheme, host and port the client used,
 * carrying the ktUserId request parameter across when one is given.
 */
package com.valdalor.webapp.ketura.servlet;

import com.valdalor.application.ApplicationException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The root directory redirect servlet.
 */
public class RootRedirect extends HttpServlet
{
    /**
     * Handles the HTTP GET request.
     *
     * @param      httpServletRequest The HTTP request object.
     * @param      httpServletResponse The HTTP response object.
     */
    @Override
    public void doGet(HttpServletRequest httpServletRequest,
                      HttpServletResponse httpServletResponse) throws ServletException, IOException
    {
        // Redirect to '/Ketura/User/HomePageF.xml'.

        StringBuffer redirectURI = new StringBuffer();
        redirectURI.append(httpServletRequest.getScheme());
        redirectURI.append("://");
        redirectURI.append(httpServletRequest.getServerName());
        redirectURI.append(":");
        redirectURI.append(httpServletRequest.getServerPort());
        redirectURI.append("/Ketura/User/HomePageF.xml");

        String userId;

        try
        {
            userId = com.valdalor.appserver.http.request.ValueVerifier.parseParameterValueAsString(httpServletRequest,
                                                                                                "ktUserId",
                                                                                                64,
                                                                                                false,
                                                                                                false);
        }
        catch (ApplicationException e)
        {
            // Wraps the parse failure because doGet may only throw ServletException or
            // IOException.
            throw new ServletException("There was a problem parsing the ktUserId request parameter value.",e);
        }

        // A null result leaves the redirect URL without a query string.
        if (userId != null)
        {
            // For ktUserId=abc the target becomes …/HomePageF.xml?ktUserId=abc.
            redirectURI.append("?ktUserId=" + userId);
        }

        // sendRedirect answers with a temporary redirect to the built absolute URL.
        httpServletResponse.sendRedirect(redirectURI.toString());
    }
}
