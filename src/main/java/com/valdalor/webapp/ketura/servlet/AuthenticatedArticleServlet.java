package com.valdalor.webapp.ketura.servlet;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.SessionUtilities;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.servlet.UnauthenticatedArticleServlet;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.servlet.user.LogOnFR;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class represents a secured servlet that can serve up XML documents.  Requests from users that are not
 * authenticated are forwarded to the user log on page.
 */
public class AuthenticatedArticleServlet extends UnauthenticatedArticleServlet
{
    /**
     * This constant is used to store the requested page request parameter name.  This is used after a user logs on, to redirect back to
     * the originally requested page.
     */
    public static final String REQUESTED_PAGE_URI_ATTRIBUTE_NAME = AuthenticatedArticleServlet.class.getName() + ".RequestedPageURI";

    /**
     * This constant is used to store the requested page request parameter name.  This is used after a user logs on, to redirect back to
     * the originally requested page.
     */
    public static final String REQUESTED_PAGE_PARAMETERS_ATTRIBUTE_NAME = AuthenticatedArticleServlet.class.getName() + ".RequestedPageParameters";

    /**
     * This constant is used to store the user attribute name.
     */
    public static final String AUTHENTICATED_USER_ATTRIBUTE_NAME = "user";

    /**
     * This constant value identifies the cookie parameter value that identifies the user, for automatically logging on without
     * any user intervention, when the appropriate settings exist.
     */
    public static final String AUTO_LOG_ON_COOKIE_NAME_FOR_USER = AuthenticatedArticleServlet.class.getName() + ".user";

    /**
     * This constant value identifies the cookie parameter value that holds the user's password hash, for automatically logging on without
     * any user intervention, when the appropriate settings exist.
     */
    public static final String AUTO_LOG_ON_COOKIE_NAME_FOR_PASSWORD = AuthenticatedArticleServlet.class.getName() + ".password";

    /**
     * This constant value identifies the cookie parameter value that identifies the checkbox state, for automatically logging on without
     * any user intervention, when the appropriate settings exist.
     */
    public static final String AUTO_LOG_ON_COOKIE_NAME_FOR_CHECKBOX = AuthenticatedArticleServlet.class.getName() + ".autologon";

    /**
     * This method returns the permissions that the authenticated user possesses.
     * @param testDatabase The IDatabase object used to interface to the database.
     * @param testConnection An open connection to the database.
     * @param request The HttpServletRequest object that represents the request.
     * @param response The HttpServletResponse object that can be used to generate any content to be returned to the client.
     * @return Returns a set of integers that define the permission values that the user possesses.
     */
    @Override
    protected final Set<Integer> getPermissionsForUser(IDatabase testDatabase,
                                             Connection testConnection,
                                             HttpServletRequest request,
                                             HttpServletResponse response) throws SQLException, ApplicationException
    {
        assert SessionUtilities.isUserPropertiesAttributeSet(request.getSession());

        return User.getPermissions(testDatabase,
                                   testConnection,
                                   (Integer) SessionUtilities.getUserProperties(request.getSession()).getUserId());
     }

    /**
     * This method returns the authenticated users id.  This is first retrieved from the session attribute and if that fails
     * an automatic log on is attempted.  If neither succeeds, the user is forwarded to the log on page.
     * @param testDatabase The IDatabase object used to interface to the database.
     * @param testConnection An open connection to the database.
     * @param request The HttpServletRequest object that represents the request.
     * @param response The HttpServletResponse object that can be used to generate any content to be returned to the client.
     * @return Returns the authenticated users id, or null if the user was forwarded to the log on page.
     */
    @Override
    protected final Object authenticateUser(final IDatabase testDatabase,
                                      final Connection testConnection,
                                      final HttpServletRequest request,
                                      final HttpServletResponse response) throws ApplicationException, ServletException, IOException
    {
        // If there is a user properties object in the session, this means that the client has authenticated themselves, so return
        // their user id.
        if (SessionUtilities.isUserPropertiesAttributeSet(request.getSession()) &&
            SessionUtilities.getUserProperties(request.getSession()).getUserId() !=
            UNAUTHENTICATED_USER)
        {
            return SessionUtilities.getUserProperties(request.getSession()).getUserId();
        }

        // Try and authenticate the user via an auto-logon.
        Integer userId = LogOnFR.attemptAutoLogOn(testDatabase, testConnection, request, getServletContext());

        if (userId != null)
        {
            return userId;
        }

        // This user is not authenticated.  Redirect them to the user logon page.
        forwardToLogOnPage(request,response);

        return null;
    }

    /**
     * This method redirects a redundant request back to the referring page, and otherwise defers to the superclass.
     * @param testDatabase The IDatabase object used to interface to the database.
     * @param testConnection An open connection to the database.
     * @param request The HttpServletRequest object that represents the request.
     * @param response The HttpServletResponse object that can be used to generate any content to be returned to the client.
     * @param requestApplied true if the request was flagged as redundant.
     * @throws ApplicationException
     * @throws IOException
     * @throws SQLException
     * @throws ServletException
     */
    @Override
    protected void doRequest(IDatabase testDatabase,
                             Connection testConnection,
                             HttpServletRequest request,
                             HttpServletResponse response,
                             boolean requestApplied)
        throws ApplicationException, IOException, SQLException, ServletException
    {
        if (requestApplied)
        {
            // Redirect back to the page which made the request that was flagged as redundant.
            response.sendRedirect(response.encodeRedirectURL(RequestUtilities.getReferrerURIWithFilteredQueryString(request)));
        }
        else
        {
           super.doRequest(testDatabase, testConnection, request, response, requestApplied);
        }
    }

    /**
     * This method forwards the user to the log on page.
     * @param request The HttpServletRequest object that represents the request.
     * @param response The HttpServletResponse object that can be used to generate any content to be returned to the client.
     * @throws ServletException This exception can occur if there is a problem forwarding to the logon page.
     * @throws IOException Occurs if there is an error getting the output stream to write the XML to.
     * @throws ApplicationException Occurs if the localized XML page for the request could not be found.
     */
    public final void forwardToLogOnPage(HttpServletRequest request,
                                         HttpServletResponse response) throws ServletException, IOException, ApplicationException
    {
        if (this.getClass().getName().equals(AuthenticatedArticleServlet.class.getName()))
        {
            // Make sure the localized XML page for this request exists.
            //
            File xmlFile = new File(Localization.getLocalizedXmlPage(this.getRealPathForRequestURI(request),
                                                                     request.getLocales(),
                                                                     this.getServletContext()).getPageName());

                if (!xmlFile.exists())
                {
                    throw new ApplicationException(-100,
                        xmlFile.getPath());
                }
        }

        // Store requested URI in order to return to the requested page once user logs in.
        request.getSession().setAttribute(REQUESTED_PAGE_URI_ATTRIBUTE_NAME,
                                          RequestUtilities.getLocation(request));

        // Store requested page parameters, in order to return to the requested page once user logs in.
        request.getSession().setAttribute(REQUESTED_PAGE_PARAMETERS_ATTRIBUTE_NAME,
                                          getRequestedPageParameters(request));

        RequestDispatcher rd = request.getRequestDispatcher("/User/LogOnF.xml");
        rd.forward(request,response);

    }

    /**
     * This method returns the parameters for a given request.
     * @param request The HttpServletRequest object that represents the request.
     * @return Returns the requested page parameters.
     */
    private static HashMap<String,String> getRequestedPageParameters(HttpServletRequest request)
    {
        HashMap<String,String> parameters = new HashMap<String,String>();

        Set<Map.Entry<String,String[]>> set = request.getParameterMap().entrySet();
        for (Map.Entry<String,String[]> entry : set)
        {
            String[] valueList = entry.getValue();
            parameters.put(entry.getKey(),valueList[0]);
        }

        return parameters;
    }

    /**
     * This method is overriden to ensure POST based requests are re-directed to the homepage, and not the current service suspended
     * page.
     * @param request The HttpServletRequest object that represents the request.
     * @param response The HttpServletResponse object that can be used to generate any content to be returned to the client.
     * @throws IOException Can occur if there is a problem sending the redirect response.
     */
    @Override
    protected void reportServiceSuspendedError(HttpServletRequest request, HttpServletResponse response)  throws IOException
    {
        if (request.getMethod().equalsIgnoreCase("POST"))
        {
            // Redirect to the homepage.
            //
            sendRedirectResponseWithSelectedTab(request,
                                                response,
                                                URIs.getLocation(request,"/User/HomePageF.xml"),
                                                "Overview",
                                                null);
        }
        else
        {
            super.reportServiceSuspendedError(request, response);
        }

    }

}
