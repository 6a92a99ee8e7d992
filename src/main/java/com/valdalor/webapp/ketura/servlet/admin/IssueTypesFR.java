/*
 * Handles the issue type list on the global issue settings page. Add redirects to the page for a
 * new issue type, and DeleteSelected removes the checked issue types. Deletion first compares the
 * number selected with the stored count of issue types, so a request cannot remove every issue
 * type. It then checks the user's permission, deletes each id and commits once.
 */
package com.valdalor.webapp.ketura.servlet.admin;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.Issue;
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

public class IssueTypesFR
                        extends     AuthenticatedArticleServlet
{

	/* (non-Javadoc)
	 * @see com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet#doRequest(com.valdalor.application.db.IDatabase, java.sql.Connection, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void doRequest(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, SQLException, ServletException, IOException
	{

		String action = RequestUtilities.getFormSubmitAction(request);

		if(action.equals("Add"))
		{

			sendRedirectResponse(request, response, URIs.getLocation(request, "/Admin/AddIssueTypeF.xml"), null);

		}
		else if(action.equals("DeleteSelected"))
		{
			handleDeleteSelectedAction(database, connection, request, response);
		}
		else
		{
			throw new ApplicationException(-101);
		}
	}

	protected void handleDeleteSelectedAction(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException, SQLException
	{

		// The ids come from the checked ktSel boxes on the list.
		Integer issueTypeIds[] = ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(request, "ktSel", true);

		// Don't allow the deletion of all issue types

		Integer numberOfIssueTypes = Issue.getCountOfIssueTypes(database, connection);

		// A missing count, or a selection as large as the count, is refused: with three issue
		// types, selecting three raises the error, while selecting two goes ahead.
		if(numberOfIssueTypes == null || issueTypeIds.length >= numberOfIssueTypes.intValue())
		{
			throw new ApplicationException(-12012);
		}

		// Delete the selected issue types

		User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_VIEW_MODIFY_GLOBAL_ISSUE_SETTINGS.getPermissionId());

		for(int i = 0; i < issueTypeIds.length; ++i)
		{
			// Each deletion is recorded against the logged-on user's id.
			Admin.deleteIssueType(database, connection, User.getLoggedOnUserId(request), issueTypeIds[i]);
		}

		// All deletions commit together after the loop, and the redirect then reopens the issue
		// types tab.
		database.commit(connection);

		sendRedirectResponseWithChangesAppliedNotice(request, response, URIs.getLocation(request, "/Admin/GlobalIssueSettingsF.xml"), "IssueTypes", null);
	}
}
