/*
 * Handles posts from the audit trail admin pages and picks a branch from the form submit action.
 * Clear and Cancel only redirect. Filter and Show store the filter choices and the date range as
 * user properties, then redirect to a page. PurgeEvents parses a required date, checks the
 * delete-events permission, deletes every event up to the end of that day, commits, and stores the
 * date as a user property for the purge dialogue. Each path ends in a redirect or an
 * ApplicationException.
 */
package com.valdalor.webapp.ketura.servlet.admin;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.Event;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;
import com.valdalor.webapp.ketura.servlet.ValueVerifier;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuditTrailFR extends AuthenticatedArticleServlet
{
	/**
	 * Controls processing when the submit action is passed as an HTTP request parameter. The possibilities are:
	 *
	 * <ul>
	 *    <li><b><code>Clear</code></b>
	 *        processes a request to open the 'Purge Audit Trail' configuration dialogue.</li>
	 *    <li><b><code>Filter</code></b>
	 *        processes a request to change filtering settings.</li>
	 *    <li><b><code>Show</code></b>
	 *        processes a request to change filtering settings whilst filtering by date.</li>
	 *    <li><b><code>PurgeEvents</code></b>
	 *        processes a request to purge all events from the audit prior to a certain date.</li>
	 *    <li><b><code>Cancel</code></b>
	 *        processes a request to cancel purging the audit trail.</li>
	 * </ul>
	 */
	protected void doRequest(IDatabase db, Connection cn, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, SQLException, ServletException, IOException
	{
		// The submit action is read once and compared against five fixed names; any other value
		// ends in ApplicationException -101.
		String formSubmitAction = RequestUtilities.getFormSubmitAction(request);

		// Clear and Cancel touch no data; they only send the browser to the purge dialogue or back
		// to the audit trail page.
		if (formSubmitAction.equals("Clear"))
			sendRedirectResponse(request, response, URIs.getLocation(request, "/Admin/PurgeAuditTrailF.xml"), null);
		else if (formSubmitAction.equals("Filter"))
			handleFilterAction(db, cn, request, response);
		else if (formSubmitAction.equals("Show"))
			handleShowAction(db, cn, request, response);
		else if (formSubmitAction.equals("PurgeEvents"))
			handlePurgeAuditTrailAction(db, cn, request, response);
		else if (formSubmitAction.equals("Cancel"))
			sendRedirectResponse(request, response, URIs.getLocation(request, "/Admin/AuditTrailF.xml"), null);
		else
			throw new ApplicationException(-101);
	}

	/**
	 * Validates the date range control and writes it into the user properties keyed to the audit
	 * trail page, then sends the browser back to the page the request came from.
	 */
	protected void handleShowAction(IDatabase db, Connection cn, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException, SQLException
	{
		// Nothing is added to this map, so it reaches the redirect empty.
		HashMap<String, Object> params = new HashMap<String, Object>();

		ValueVerifier.parseParameterDateRangeControlUsingAndUpdatingUserProperties(db, cn, request, this.getServletContext(), URIs.getLocation(request, "/Admin/AuditTrailF.xml"));

		sendRedirectResponse(request, response, RequestUtilities.getReferrerURI(request, false), params);
	}

	/**
	 * The date is parsed before the permission check, and the delete runs after it, so a user
	 * without the delete-events permission removes nothing.
	 */
	protected void handlePurgeAuditTrailAction(IDatabase db, Connection cn, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException, SQLException
	{
		// The date is parsed with the system long date format and the locale preferred by the
		// request, and getTime() turns the returned calendar into a Date.
		Date fromDate = com.valdalor.appserver.http.request.ValueVerifier.parseParameterValueAsDate(request, "FromDate", true, true, Admin.getSystemLongDateFormatAsString(db, cn), Localization.getPreferredSupportedLocaleFromRequest(this.getServletContext(), request)).getTime();

		User.checkUserHasPermission(db, cn, request, Permission.PERMISSION_DELETE_EVENTS.getPermissionId());

		//
		// The end of the given day is taken as the cut-off for deletion.
		//
		Event.deleteEventsPriorToSpecifiedDate(db, cn, Localization.getPreferredSupportedLocaleFromRequest(this.getServletContext(), request), User.getLoggedOnUserId(request), DateUtils.getEndOfDay(DateUtils.getNewUTCGregorianCalendar(fromDate)));

		// The deletion is committed before the chosen date is saved as a user property and before
		// the redirect is sent.
		db.commit(cn);

		// The date is stored against the purge dialogue's location, not the audit trail page.
		User.setUserPropertyAsDate(db, cn, request, "FromDate", fromDate, URIs.getLocation(request, "/Admin/PurgeAuditTrailF.xml"));

		sendRedirectResponse(request, response, URIs.getLocation(request, "/Admin/AuditTrailF.xml"), null);
	}

	/**
	 * Saves the created-by and event-type filters as user properties for the local referring page.
	 * It then redirects to the audit trail page with query parameters built from the same request.
	 */
	protected void handleFilterAction(IDatabase db, Connection cn, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException, SQLException
	{
		User.setUserPropertiesForPage(request, RequestUtilities.getLocalReferrerURI(request, false), new String[]{ "ktFilterCreatedBy", "ktFilterEventType"});

		sendRedirectResponse(request, response, URIs.getLocation(request, "/Admin/AuditTrailF.xml"), getRequestParametersForRedirectedPage(db, cn, request, this.getServletContext()));
	}

	/**
	 * Runs the same date range validation and property update as Show, then copies only the
	 * non-empty filter values into the redirect parameters.
	 */
	private static HashMap<String, Object> getRequestParametersForRedirectedPage(IDatabase db, Connection cn, HttpServletRequest request, ServletContext context) throws SQLException, ApplicationException
	{
		HashMap<String, Object> requestParameters = new HashMap<String, Object>();

		//
		// Validates the date range control parameters and updates their counterpart user properties.
		//
		ValueVerifier.parseParameterDateRangeControlUsingAndUpdatingUserProperties(db, cn, request, context, URIs.getLocation(request, "/Admin/AuditTrailF.xml"));

		addRequestParameterToMap(request, requestParameters, "ktFilterEventType");
		addRequestParameterToMap(request, requestParameters, "ktFilterCreatedBy");

		return requestParameters;
	}

	/**
	 * A parameter is added only when it is present and not empty. For example,
	 * ktFilterEventType="" leaves the map without that key, while ktFilterEventType="Login" adds
	 * the pair unchanged.
	 */
	public static void addRequestParameterToMap(HttpServletRequest request, HashMap<String, Object> map, String parameterName)
	{
		if (RequestUtilities.getUnsafeRequestParameterForRedirection(request, parameterName) != null && RequestUtilities.getUnsafeRequestParameterForRedirection(request, parameterName).length() != 0) {

			map.put(parameterName, RequestUtilities.getUnsafeRequestParameterForRedirection(request, parameterName));
		}
	}
}
