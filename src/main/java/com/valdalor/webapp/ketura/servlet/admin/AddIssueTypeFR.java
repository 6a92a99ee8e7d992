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
 * The <code>AddIssueType</code> servlet.
 */
public class AddIssueTypeFR extends AuthenticatedArticleServlet
{
	/**
	 * Entry point for the add-issue-type form. Apply creates the type, Cancel returns to the
	 * IssueTypes tab of the global issue settings page, and any other value throws -101.
	 */
	protected void doRequest(IDatabase database, Connection connection,
		HttpServletRequest request, HttpServletResponse response)
		throws ApplicationException, SQLException, ServletException, IOException
	{
		// verify the type of form submission
		String sFormSubmitAction = RequestUtilities.getFormSubmitAction(request);

		if(sFormSubmitAction.equals("Apply")) {
			// This path redirects with the changes-applied notice, while Cancel only selects the
			// tab.
			handleApplyAction(database, connection, request, response);
		} else if(sFormSubmitAction.equals("Cancel")) {
			// exit gracefully without making any changes
			sendRedirectResponseWithSelectedTab(request, response,
                URIs.getLocation(request, "/Admin/GlobalIssueSettingsF.xml"),
                "IssueTypes", null);
		} else {
			// form submitted without Apply or Cancel (internal error)
			throw new ApplicationException(-101);
		}
	}

	/**
	 * handleApplyAction
	 * Creates the new issue type upon clicking the Apply button.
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
		// All three texts are parsed before the permission check, so malformed input is reported
		// first.
		String sDescription = ValueVerifier.parseParameterValueAsString(request,
			"Description", 4000, false, true);
		// The default issue description is stored with the type and passed unchanged to
		// createIssueType.
		String sIssueDescriptionDefault = ValueVerifier.parseParameterValueAsString(
			request, "IssueDescriptionDefault",
				4000, false, true);

		// check if the user has the correct permissions
		User.checkUserHasPermission(database, connection, request,
			Permission.PERMISSION_VIEW_MODIFY_GLOBAL_ISSUE_SETTINGS.getPermissionId());

		// add the issue type
		Admin.createIssueType(database, connection,
			User.getLoggedOnUserId(request), sName,
			sDescription, sIssueDescriptionDefault);

		// issue a database commit
		database.commit(connection);

		// show the web page again with the new issue type
		sendRedirectResponseWithChangesAppliedNotice(request, response,
        	URIs.getLocation(request, "/Admin/GlobalIssueSettingsF.xml"),
    		"IssueTypes", null);
	}
}
