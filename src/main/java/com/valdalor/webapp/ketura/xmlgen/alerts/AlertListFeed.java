package com.valdalor.webapp.ketura.xmlgen.alerts;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.I18nUtils;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.appserver.xmlgen.XMLAddData;
import com.valdalor.webapp.ketura.api.Contact;
import com.valdalor.webapp.ketura.api.GlobalProperty;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.constants.L10n;
import com.valdalor.webapp.ketura.db.procedure.SortableQueryProcedure;
import com.valdalor.webapp.ketura.licence.runtime.InetAddrInfo;
import com.valdalor.webapp.ketura.xmlgen.admin.AuditTrailFormatter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Generates a list of all of the current alerts for a user and formats the xml response as a feed.
 * <p>
 *
 */
public class AlertListFeed extends AlertList {

    /*************************************************************************/
    /*                                                                       */
    /* ~ IXMLRecordSetGenerator methods                                      */
    /*                                                                       */
    /*************************************************************************/

    /**
     * Gets a list of alert information formatted for atom syndication.
     * <p>
     *
     * @param database      The IDatabase object used to access the database.
     * @param dbConnection  The DB connection to use to generate the xml.
     * @param xml           Root element in which the xml is created.
     * @param context       ServletContext object.
     * @param request      A valid http servlet request object.
     * @param response     A valid http servlet response object.
     * @param first         The row number that should be generated as the first record.
     * @param last          The row number that should be generated as the last record.
     * @param schemaOnly    Flag whether the generator should only process parameters without doing any actual work.
     * @throws SQLException If a database error occurs.
     * @throws ApplicationException An ApplicationException containing a fault code that can be interpreted by
     *                            the user interface and a short human readable message.
     */
    @Override
    public void generate(IDatabase database, Connection dbConnection, Element xml, ServletContext context,
            HttpServletRequest request, HttpServletResponse response, int first, int last, boolean schemaOnly)
            throws SQLException, ApplicationException {

    	// A schema-only request returns before authentication, so it neither checks nor rejects the
    	// credentials.
    	if (schemaOnly) {
    		return;
    	}

        // The user comes from the UserId and MD5 request parameters, not from the logged-on user.
        // It must be verified before any metadata or rows are added, so a failure produces no
        // partial feed.
        if (!canAuthenticateUser(database, dbConnection, request, response, context)) {
        	throw new ApplicationException(-10000, "Authentication failed for supplied user id and md5 password hash.");
        }


        Locale userLocale = Localization.getPreferredSupportedLocaleFromRequest(context, request);
        Map globalProperties = GlobalProperty.getGlobalPropertiesCached(database, dbConnection);

        // This is the same UserId parameter that was just authenticated. It is parsed again and
        // later binds ForUserId at the query.
        Integer userId = getUserId(request);
        String userName = Contact.getObjectName(database, dbConnection, User.getContactId(database, dbConnection, userId));
        String title = I18nUtils.replace(L10n.getResourceString(userLocale, "2003"), userName);
        String URIForOtherUsers = getURIForOtherUsers(context);
        String applicationTitle = Utils.getApplicationTitle(context, request, globalProperties);
        XMLAddData.addMetaItem(xml, "Title", title);
        XMLAddData.addMetaItem(xml, "LinkAlternateURL", URIForOtherUsers);
        XMLAddData.addMetaItem(xml, "LinkAlternateTitle", applicationTitle);
        // The self link repeats the request URL and query string, so it carries the UserId and MD5
        // parameters needed to fetch the feed again.
        XMLAddData.addMetaItem(xml, "LinkSelfURL", request.getRequestURL() + "?" + request.getQueryString());
        XMLAddData.addMetaItem(xml, "LinkSelfTitle", title);
        // The feed timestamp is the current time, formatted in UTC. 'T' and 'Z' are literal
        // characters in the pattern.
        XMLAddData.addMetaItem(xml, "Updated", DateUtils.getUTCSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(DateUtils.getCurrentDateTimeAsTimestamp()));
        XMLAddData.addMetaItem(xml, "AuthorName", applicationTitle);
        // This feed identifier is constant. Feed readers use it to recognise the feed, so it must
        // not change between requests.
        XMLAddData.addMetaItem(xml, "Id", "tag:ketura.valdalor.com,2008:AlertFeed");



        // Entries are formatted by the feed-specific subclass, which adds Atom fields. Options 2
        // differs from the 0 used by AlertList.
        AuditTrailFormatter formattingSupport = new AlertListFeedFormatter(database, dbConnection, context,
        		Localization.getPreferredSupportedLocaleFromRequest(context, request), 2);

        SortableQueryProcedure procedure = new SortableQueryProcedure(SQL_ALERT_LIST, request, xml, PERMITTED_SORT_BY_VALUES);

        // The userId bound here is the authenticated request parameter, not
        // User.getLoggedOnUserId.
        XMLAddData.addRecordsFromProcedure(xml, formattingSupport, database, dbConnection, procedure,
						                   new Object[] {userId}, first, last);

    }

   /**
    * Checks whether the supplied user and md5 hash are valid. This check is used to validate that this alert list feed may be used
    * as an Atom feed.
    *
    * @param context       ServletContext object.
    * @param req      A valid http servlet request object.
    * @param res     A valid http servlet response object.
    * @return Flag indicating whether the suppled user id and hash are valid.
    * @throws ApplicationException, SQLException
    */
	private final boolean canAuthenticateUser(IDatabase database, Connection dbConnection, HttpServletRequest req, HttpServletResponse res, ServletContext context) throws ApplicationException, SQLException {

		   	// The MD5 parameter is limited to the hex-string length of the message hash. It is
		   	// passed together with the UserId parameter.
		   	Integer userId = User.canAuthenticate(database, dbConnection, getUserId(req),
				                          ValueVerifier.parseParameterValueAsString(req, "MD5", User.getMessageHashLengthForHexString(), true, true));

			// Integer.MAX_VALUE is the value treated as a failed authentication. The comparison
			// unboxes the returned Integer.
			if (userId == Integer.MAX_VALUE) {
				return false;
			}
			return true;


	}

	/**
	 * Gets the UserId parameter from the request.
	 * @param req  A valid http servlet request object.
	 * @throws ApplicationException An ApplicationException containing a fault code that can be interpreted by
     *                            the user interface and a short human readable message.
	 */
	private Integer getUserId(HttpServletRequest request) throws ApplicationException {

		// The user id is read from the "UserId" request parameter.
		return ValueVerifier.parseParameterValueAsInteger(request, "UserId", true, true, '&');
	}


	/**
	 * Gets the URI that can be used by other users to access the server.
	 *
	 *
	 * @param context       ServletContext object.
	 * @return The URI that other users can use to access the server.
	 * @throws ApplicationException If the IP address of the localhost could not be determined.
	 */
	private String getURIForOtherUsers(ServletContext context) throws ApplicationException {
		try {
			// The port comes from the "HostPort" context init parameter. Any ApplicationException
			// is rewrapped with a hostname message and the original as cause.
			return  InetAddrInfo.getURIForUsersToAccessKetura(context.getInitParameter("HostPort"));
		} catch (ApplicationException ex) {
			// The IP address/machine name of the localhost could not be determined.
			throw new ApplicationException("Unable to determine the hostname of  localhost.", ex);
		}

	}
}
