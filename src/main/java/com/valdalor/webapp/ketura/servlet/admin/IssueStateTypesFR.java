/*
 * Processes the issue state types table on the global issue settings page. "Apply" rewrites every
 * submitted row and takes each row's active flag from the checked IsActive values. "Add" redirects
 * to the page for adding a state type. "DeleteSelected" removes the checked types except the one
 * with id -1, and any other action raises -101. Both writing paths check the global issue settings
 * permission before their first change, commit once at the end, and redirect to
 * GlobalIssueSettingsF.xml with a changes-applied notice on the IssueStateTypes tab.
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

public class IssueStateTypesFR extends AuthenticatedArticleServlet
{
	protected void doRequest(IDatabase oDatabase, Connection oDatabaseConnection, HttpServletRequest oRequest,
			HttpServletResponse oResponse) throws ApplicationException, SQLException, ServletException, IOException
	{
		String sAction = RequestUtilities.getFormSubmitAction(oRequest);

		if (sAction.equals("Apply")) {
			handleApplyAction(oDatabase, oDatabaseConnection, oRequest, oResponse);
		} else if (sAction.equals("Add")) {
			// This redirect passes no tab, unlike the matching Add action for severity types.
			sendRedirectResponse(oRequest, oResponse, URIs.getLocation(oRequest, "/Admin/AddIssueStateTypeF.xml"),
					null);
		} else if (sAction.equals("DeleteSelected")) {
			handleDeleteSelectedAction(oDatabase, oDatabaseConnection, oRequest, oResponse);
		} else {
			throw new ApplicationException(-101);
		}
	}

	protected void handleApplyAction(IDatabase oDatabase, Connection oDatabaseConnection, HttpServletRequest oRequest,
			HttpServletResponse oResponse) throws ApplicationException, IOException, SQLException
	{
		// These are parallel arrays indexed by table row. Names are limited to 32 characters and
		// descriptions to 100. Only the original IsActive values are read by position.
		Integer[] oStateIds = ValueVerifier.parseParameterValuesAsIntegerObjectIds(oRequest, "State", true);
		String[] sNames = ValueVerifier.parseParameterValuesAsStrings(oRequest, "Name", 32, true, true);
		String[] sOriginalNames = ValueVerifier.parseOriginalParameterValuesAsStrings(oRequest, "Name", 32, true, true);
		String[] sDescriptions = ValueVerifier.parseParameterValuesAsStrings(oRequest, "Description", 100, false, true);
		String[] sOriginalDescriptions = ValueVerifier.parseOriginalParameterValuesAsStrings(oRequest, "Description",
				100, false, true);
		Boolean[] oOriginalIsActive = ValueVerifier.parseOriginalParameterValuesAsBooleans(oRequest, "IsActive", false,
				false);

		User.checkUserHasPermission(oDatabase, oDatabaseConnection, oRequest,
				Permission.PERMISSION_VIEW_MODIFY_GLOBAL_ISSUE_SETTINGS.getPermissionId());

		// Every row is updated, not only the modified ones. The loop bound comes from sNames, so
		// oStateIds and the original arrays must have at least as many entries.
		for (int i = 0; i < sNames.length; i++) {
			// The current active flag is matched by state id rather than by position, because the
			// submitted IsActive values name the checked states.
			Boolean oIsActive = getValueOfIsActiveForStateId(oRequest, oStateIds[i]);

			Issue.updateIssueStateType(oDatabase, oDatabaseConnection, User.getLoggedOnUserId(oRequest), oStateIds[i],
					sNames[i], sOriginalNames[i], sDescriptions[i], sOriginalDescriptions[i], oIsActive,
					oOriginalIsActive[i]);
		}
		oDatabase.commit(oDatabaseConnection);
		sendRedirectResponseWithChangesAppliedNotice (oRequest, oResponse, URIs.getLocation(oRequest, "/Admin/GlobalIssueSettingsF.xml"), "IssueStateTypes", null);
	}

	protected void handleDeleteSelectedAction(IDatabase oDatabase, Connection oDatabaseConnection, HttpServletRequest oRequest,
			HttpServletResponse oResponse) throws ApplicationException, IOException, SQLException
	{
		Integer[] oSelectedStateTypes = ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(oRequest, "ktSel",
				true);

		User.checkUserHasPermission(oDatabase, oDatabaseConnection, oRequest,
				Permission.PERMISSION_VIEW_MODIFY_GLOBAL_ISSUE_SETTINGS.getPermissionId());

		// Each id is checked just before its own deletion. For a selection of 4 then -1, state
		// type 4 is deleted and then -12011 is raised before the commit is reached.
		for (int i = 0; i < oSelectedStateTypes.length; i++) {
			// The state type with id -1 may not be deleted.
			if (oSelectedStateTypes[i].intValue() == -1) {
				throw new ApplicationException(-12011);
			}
			Admin.deleteIssueStateType(oDatabase, oDatabaseConnection, User.getLoggedOnUserId(oRequest),
					oSelectedStateTypes[i]);
		}
		oDatabase.commit(oDatabaseConnection);
		sendRedirectResponseWithChangesAppliedNotice (oRequest, oResponse, URIs.getLocation(oRequest, "/Admin/GlobalIssueSettingsF.xml"), "IssueStateTypes", null);
	}

	/**
	 ** Post-conditions:
	 **	Returns true if the State is active (i.e. the checkbox corresponding to it is checked on the form), else false.
	 **
	 ** @param oRequest The request made to the Servlet.
	 ** @param oStateId The Id of the State.
	 ** @return True if the checkbox for the State has been checked, else false;
	 ** @exception ApplicationException Thrown if any parsing of a parameter fails.
	 **/
	private static Boolean getValueOfIsActiveForStateId(HttpServletRequest oRequest, Integer oStateId)
			throws ApplicationException
	{
		// A state counts as inactive unless its id is found, which includes the case where no
		// IsActive values were sent and the array is null.
		boolean bIsActive = false;

		String[] sActiveStates = ValueVerifier.parseParameterValuesAsStrings(oRequest, "IsActive", 64, false, false);

		if (null != sActiveStates) {
			for (int i = 0; i < sActiveStates.length; i++) {
				// Matching is exact string equality with the id's decimal form, so "7" matches
				// state 7 but "07" does not. The values are parsed again on every call, which is
				// once per row in handleApplyAction.
				if (sActiveStates[i].equals(oStateId.toString())) {
					bIsActive = true;
					break;
				}
			}
		}
		return bIsActive;
	}
}
