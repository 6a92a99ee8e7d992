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
 * The <code>AddIssueStateType</code> servlet.
 */
public class AddIssueStateTypeFR extends AuthenticatedArticleServlet
{
	/**
	 * Entry point for the add-state-type form. Apply creates the type, Cancel returns to the
	 * IssueStateTypes tab of the global issue settings page, and any other value throws -101.
	 */
	protected void doRequest(IDatabase database, Connection connection,
		HttpServletRequest request, HttpServletResponse response)
		throws ApplicationException, SQLException, ServletException, IOException
	{
		// verify the type of form submission
		String sFormSubmitAction = RequestUtilities.getFormSubmitAction(request);

		if(sFormSubmitAction.equals("Apply")) {
			// Unlike Cancel, this path ends with a redirect that carries the changes-applied
			// notice.
			handleApplyAction(database, connection, request, response);
		} else if(sFormSubmitAction.equals("Cancel")) {
			// exit gracefully without making any changes
			sendRedirectResponseWithSelectedTab(request, response,
                URIs.getLocation(request, "/Admin/GlobalIssueSettingsF.xml"),
                "IssueStateTypes", null);
		} else {
			// form submitted without Apply or Cancel (internal error)
			throw new ApplicationException(-101);
		}
	}

	/**
	 * handleApplyAction
	 * Creates the new issue state type upon clicking the Apply button.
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
			"Name", 32, true, true);
		// Name, Description and IsActive are all read before the permission check, so invalid
		// input is reported first.
		String sDescription = ValueVerifier.parseParameterValueAsString(request,
			"Description", 100,
			false, true);
		// IsActive is read as a checkbox and passed to createIssueStateType as a Boolean.
		Boolean isActive = ValueVerifier.parseParameterValueAsCheckbox(request,
			"IsActive");

		// check if the user has the correct permissions
		User.checkUserHasPermission(database, connection, request,
			Permission.PERMISSION_VIEW_MODIFY_GLOBAL_ISSUE_SETTINGS.getPermissionId());

		// add the issue state type
		Admin.createIssueStateType(database, connection,
			User.getLoggedOnUserId(request), sName, sDescription, isActive);

		// issue a database commit
		database.commit(connection);

		// show the web page again with the new issue state type
		sendRedirectResponseWithChangesAppliedNotice(request, response,
        	URIs.getLocation(request, "/Admin/GlobalIssueSettingsF.xml"),
    		"IssueStateTypes", null);
	}
}
