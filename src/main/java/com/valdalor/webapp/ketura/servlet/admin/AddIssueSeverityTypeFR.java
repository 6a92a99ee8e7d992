package com.valdalor.webapp.ketura.servlet.admin;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.webapp.ketura.api.Admin;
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
 * The <code>AddIssueSeverityType</code> servlet.
 */
public class AddIssueSeverityTypeFR extends AuthenticatedArticleServlet
{
	/**
	 * Entry point for the add-severity form. Apply creates the type, Cancel returns to the
	 * IssueSeverityTypes tab of the global issue settings page, and any other submit value throws
	 * -101.
	 */
	protected void doRequest(IDatabase database, Connection connection,
		HttpServletRequest request, HttpServletResponse response)
		throws ApplicationException, SQLException, ServletException, IOException
	{
		// verify the type of form submission
		String sFormSubmitAction = RequestUtilities.getFormSubmitAction(request);

		if(sFormSubmitAction.equals("Apply")) {
			// All inputs, Weight included, are parsed before the permission check, so bad input is
			// reported first.
			handleApplyAction(database, connection, request, response);
		} else if(sFormSubmitAction.equals("Cancel")) {
			// exit gracefully without making any changes
			sendRedirectResponseWithSelectedTab(request, response,
                URIs.getLocation(request, "/Admin/GlobalIssueSettingsF.xml"),
                "IssueSeverityTypes", null);
		} else {
			// form submitted without Apply or Cancel (internal error)
			throw new ApplicationException(-101);
		}
	}

	/**
	 * handleApplyAction
	 * Creates the new issue severity type upon clicking the Apply button.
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
			"Severity", 64, true, true);
		String sDescription = ValueVerifier.parseParameterValueAsString(request,
			"Description", 4000, false, true);
		// This 0 is never used: the catch below always throws, so nWeight is set only by a
		// successful parse.
		int nWeight = 0;
		// Weight must be an integer from 0 to 100, read using the digit grouping separator from
		// the admin settings.
		try {
			nWeight = ValueVerifier.parseParameterValueAsIntegerWithinRange(request,
				"Weight", false, true, 0,
				100, Admin.getDigitGroupingSeparator(database, connection));
		}
		catch(ApplicationException applicationException) {
			// Any failure reading Weight, whether not a number or out of range, is reported as
			// -12007; the original exception is not kept.
			throw new ApplicationException(-12007);
		}

		// check if the user has the correct permissions
		User.checkUserHasPermission(database, connection, request,
			Permission.PERMISSION_VIEW_MODIFY_GLOBAL_ISSUE_SETTINGS.getPermissionId());

		// add the issue severity type
		Admin.createIssueSeverityType(database, connection,
			User.getLoggedOnUserId(request), sName,	sDescription, nWeight);

		// issue a database commit
		database.commit(connection);

		// show the web page again with the new issue severity type
		sendRedirectResponseWithSelectedTab(request, response,
        	URIs.getLocation(request, "/Admin/GlobalIssueSettingsF.xml"),
    		"IssueSeverityTypes", null);
	}
}
