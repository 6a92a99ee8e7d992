/*
 * Processes the issue severity types table on the global issue settings page. "Apply" writes the
 * rows that the form reports as modified. "Add" redirects to the page for adding a type, with the
 * IssueSeverityTypes tab selected. "DeleteSelected" removes the checked types as long as at least
 * one would remain, and any other action raises -101. Both writing paths check the global issue
 * settings permission before their first change, commit once after all changes, and redirect back
 * to GlobalIssueSettingsF.xml.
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
import com.valdalor.webapp.ketura.servlet.Utils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IssueSeverityTypesFR extends AuthenticatedArticleServlet
{
	protected void doRequest(IDatabase oDatabase, Connection oDatabaseConnection, HttpServletRequest oRequest,
			HttpServletResponse oResponse) throws ApplicationException, SQLException, ServletException, IOException
	{
		String sAction = RequestUtilities.getFormSubmitAction(oRequest);

		if (sAction.equals("Apply")) {
			handleApplyAction(oDatabase, oDatabaseConnection, oRequest, oResponse);
		} else if (sAction.equals("Add")) {
			sendRedirectResponseWithSelectedTab(oRequest, oResponse, URIs.getLocation(oRequest, "/Admin/AddIssueSeverityTypeF.xml"), "IssueSeverityTypes", null);
		} else if (sAction.equals("DeleteSelected")) {
			handleDeleteSelectedAction(oDatabase, oDatabaseConnection, oRequest, oResponse);
		} else {
			throw new ApplicationException(-101);
		}
	}

	protected void handleApplyAction(IDatabase oDatabase, Connection oDatabaseConnection, HttpServletRequest oRequest,
			HttpServletResponse oResponse) throws ApplicationException, IOException, SQLException
	{
		// These arrays are parallel: the same index in each refers to the same table row, and the
		// current and original values are passed together to updateIssueSeverityType. Names are
		// limited to 64 characters and descriptions to 4000.
		Integer[] oSeverityTypeIds = ValueVerifier.parseParameterValuesAsIntegerObjectIds(oRequest, "SeverityType", true);
		String[] sNames = ValueVerifier.parseParameterValuesAsStrings(oRequest, "Name", 64, true, true);
		String[] sOriginalNames = ValueVerifier.parseOriginalParameterValuesAsStrings(oRequest, "Name", 64, true, true);
		String[] sDescriptions = ValueVerifier.parseParameterValuesAsStrings(oRequest, "Description", 4000, false, true);
		String[] sOriginalDescriptions = ValueVerifier.parseOriginalParameterValuesAsStrings(oRequest, "Description",
				4000, false, true);
		Integer[] oWeights;
		// Weights must lie between 0 and 100, and any parse failure is replaced by error -12007
		// without the original cause. The digit grouping separator is read from the database for
		// each of the two weight parses.
		try {
			oWeights = ValueVerifier.parseParameterValuesAsIntegersWithinRange(oRequest, "Weight", true, true, 0, 100,
					Admin.getDigitGroupingSeparator(oDatabase, oDatabaseConnection));
		} catch (ApplicationException oException) {
			throw new ApplicationException(-12007);
		}
		Integer[] oOriginalWeights;
		try {
			oOriginalWeights = ValueVerifier.parseOriginalParameterValuesAsIntegersWithinRange(oRequest, "Weight", true,
					true, 0, 100, Admin.getDigitGroupingSeparator(oDatabase, oDatabaseConnection));
		} catch (ApplicationException oException) {
			throw new ApplicationException(-12007);
		}
		// The permission check comes after all parsing, so malformed input is reported before a
		// missing permission, but it still comes before every update.
		User.checkUserHasPermission(oDatabase, oDatabaseConnection, oRequest,
				Permission.PERMISSION_VIEW_MODIFY_GLOBAL_ISSUE_SETTINGS.getPermissionId());
		// Only modified rows are updated. An index such as 2 selects oSeverityTypeIds[2],
		// sNames[2], oWeights[2] and so on, so every array must cover that row.
		for (Integer oRow : Utils.getIndicesOfModifiedTableRows(oRequest)) {
			int iRow = oRow.intValue();
			Issue.updateIssueSeverityType(oDatabase, oDatabaseConnection, User.getLoggedOnUserId(oRequest),
					oSeverityTypeIds[iRow], sNames[iRow], sOriginalNames[iRow], sDescriptions[iRow],
					sOriginalDescriptions[iRow], oWeights[iRow], oOriginalWeights[iRow]);
		}
		// The commit is reached only if every update returned normally.
		oDatabase.commit(oDatabaseConnection);
		sendRedirectResponseWithChangesAppliedNotice (oRequest, oResponse, URIs.getLocation(oRequest, "/Admin/GlobalIssueSettingsF.xml"), "IssueSeverityTypes", null);
	}

	protected void handleDeleteSelectedAction(IDatabase oDatabase, Connection oDatabaseConnection, HttpServletRequest oRequest,
			HttpServletResponse oResponse) throws ApplicationException, IOException, SQLException
	{
		Integer[] oSelectedSeverityTypes = ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(oRequest,
				"ktSel", true);

		// At least one severity type must remain after the deletion.
		Integer oIssueSeverityTypesCount = Issue.getCountOfIssueSeverityTypes(oDatabase, oDatabaseConnection);
		// Example: with 3 severity types stored, selecting 3 gives 3 >= 3 and error -12008, while
		// selecting 2 passes. A null count is also rejected. This check runs before the permission
		// check.
		if (oIssueSeverityTypesCount == null || oSelectedSeverityTypes.length >= oIssueSeverityTypesCount.intValue()) {
			throw new ApplicationException(-12008);
		}

		User.checkUserHasPermission(oDatabase, oDatabaseConnection, oRequest,
				Permission.PERMISSION_VIEW_MODIFY_GLOBAL_ISSUE_SETTINGS.getPermissionId());

		for (int i = 0; i < oSelectedSeverityTypes.length; i++) {

			Admin.deleteIssueSeverityType(oDatabase, oDatabaseConnection, User.getLoggedOnUserId(oRequest), oSelectedSeverityTypes[i]);
		}
		oDatabase.commit(oDatabaseConnection);
		// Unlike Apply, this redirect carries the selected tab but no changes-applied notice.
		sendRedirectResponseWithSelectedTab (oRequest, oResponse, URIs.getLocation(oRequest, "/Admin/GlobalIssueSettingsF.xml"), "IssueSeverityTypes", null);
	}

}
