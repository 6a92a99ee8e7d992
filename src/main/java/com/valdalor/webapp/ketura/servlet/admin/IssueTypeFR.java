/*
 * Handles submissions of the issue type edit form. Apply writes each changed table row back
 * through Issue.updateIssueType and commits, while Cancel returns to the issue types tab of the
 * global issue settings page. doRequest picks the branch from the submitted action name.
 * handleApplyAction then parses the form, checks the permission, runs the updates and redirects,
 * in that order.
 */
package com.valdalor.webapp.ketura.servlet.admin;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.webapp.ketura.api.Issue;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;
import com.valdalor.webapp.ketura.servlet.Utils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IssueTypeFR
                       extends     AuthenticatedArticleServlet
{
	/* (non-Javadoc)
	 * @see com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet#doRequest(com.valdalor.application.db.IDatabase, java.sql.Connection, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void doRequest(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, SQLException, ServletException, IOException
	{

		// The action name decides the branch; any value other than Apply or Cancel ends in an
		// ApplicationException.
		String action = RequestUtilities.getFormSubmitAction(request);

		if(action.equals("Apply"))
		{
			handleApplyAction(database, connection, request, response);
		}
		else if(action.equals("Cancel"))
		{
			sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Admin/GlobalIssueSettingsF.xml"), "IssueTypes", null);
		}
		else
		{
			throw new ApplicationException(-101);
		}

	}

	protected void handleApplyAction(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException, SQLException
	{

		// The id, name, description and default description arrays are parallel, with one entry
		// per table row. Each field is read twice, once as the edited value and once as the
		// original value the form was shown with, and both are passed on to the update.
		Integer issueTypeIds[] = ValueVerifier.parseParameterValuesAsIntegerObjectIds(request, "IssueType", true);
		String names[] = ValueVerifier.parseParameterValuesAsStrings(request, "Name", 64, true, true);
		String originalNames[] = ValueVerifier.parseOriginalParameterValuesAsStrings(request, "Name", 64, true, true);
		String descriptions[] = ValueVerifier.parseParameterValuesAsStrings(request, "Description", 4000, false, true);
		String originalDescriptions[] = ValueVerifier.parseOriginalParameterValuesAsStrings(request, "Description", 4000, false, true);
		String defaultDescriptions[] = ValueVerifier.parseParameterValuesAsStrings(request, "IssueDescriptionDefault", 4000, false, true);
		String originalDefaultDescriptions[] = ValueVerifier.parseOriginalParameterValuesAsStrings(request, "IssueDescriptionDefault", 4000, false, true);

		User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_VIEW_MODIFY_GLOBAL_ISSUE_SETTINGS.getPermissionId());

		// Only rows reported as modified are written; for example, with three rows of which only
		// the second was edited, the loop runs once with index 1.
		for(int index : Utils.getIndicesOfModifiedTableRows(request))
		{
			Issue.updateIssueType(database, connection, User.getLoggedOnUserId(request), issueTypeIds[index], names[index], originalNames[index], descriptions[index], originalDescriptions[index], defaultDescriptions[index], originalDefaultDescriptions[index]);
		}

		// A single commit after the loop makes all row updates take effect together.
		database.commit(connection);

		HashMap<String, String> additionalParameterTable = new HashMap<String, String>(1);
		// The first row's id is carried into the redirect so the edit page reopens on that issue
		// type.
		additionalParameterTable.put("IssueType", String.valueOf(issueTypeIds[0]));

		sendRedirectResponseWithChangesAppliedNotice(request, response, URIs.getLocation(request, "/Admin/IssueTypeF.xml"), "IssueType", additionalParameterTable);
	}
}
