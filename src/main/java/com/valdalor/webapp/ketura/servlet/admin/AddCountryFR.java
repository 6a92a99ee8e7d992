package com.valdalor.webapp.ketura.servlet.admin;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.webapp.ketura.api.Country;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The <code>AddCountry</code> servlet.
 */
public class AddCountryFR extends AuthenticatedArticleServlet
{
	/**
	 * Entry point for the add-country form. Apply creates the country, Cancel goes back to the
	 * Countries tab of the system settings page without changes, and any other submit value throws
	 * -101.
	 */
	protected void doRequest(IDatabase database, Connection connection,
		HttpServletRequest request, HttpServletResponse response)
		throws ApplicationException, SQLException, ServletException, IOException
	{
		// verify the type of form submission
		String sFormSubmitAction = RequestUtilities.getFormSubmitAction(request);

		// The action string is compared case-sensitively, so "apply" ends in the -101 branch.
		if(sFormSubmitAction.equals("Apply")) {
			// The name is parsed before the permission check, and the country is created and
			// committed only after the check passes. An exception from createCountry skips the
			// commit and the redirect.
			handleApplyAction(database, connection, request, response);
		} else if(sFormSubmitAction.equals("Cancel")) {
			// exit gracefully without making any changes
			sendRedirectResponseWithSelectedTab(request, response,
                URIs.getLocation(request, "/Admin/SystemSettingsF.xml"),
                "Countries", null);
		} else {
			// form submitted without Apply or Cancel (internal error)
			throw new ApplicationException(-101);
		}
	}

	/**
	 * handleApplyAction
	 * Creates the new country upon clicking the Apply button.
	 *
	 * @param database
	 * @param connection database connection handle
	 * @param request client request
	 * @param response server response
	 *
	 * @throws ApplicationException ApplicationException
	 * @throws IOException IOException
	 * @throws SQLException SQLException
	 */
	protected void handleApplyAction(IDatabase database,
		Connection connection, HttpServletRequest request,
		HttpServletResponse response)
		throws ApplicationException, IOException, SQLException
	{
		// verify request parameters
		String sName = ValueVerifier.parseParameterValueAsString(request,
			"Name", 64, true, true);

		// check if the user has the correct permissions
		User.checkUserHasPermission(database, connection, request,
			Permission.PERMISSION_VIEW_MODIFY_GLOBAL_SYSTEM_PROPERTIES.getPermissionId());

		// create the country
		Country.createCountry(database, connection,
			User.getLoggedOnUserId(request), sName);

		// issue a database commit
		database.commit(connection);

		// show the web page again with the new country
		sendRedirectResponseWithSelectedTab(request, response,
        	URIs.getLocation(request, "/Admin/SystemSettingsF.xml"),
    		"Countries", null);
	}
}
