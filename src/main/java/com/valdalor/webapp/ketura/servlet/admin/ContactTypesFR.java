/*
 * Handles the contact types table on the system settings page. Apply updates the edited rows,
 * checking each against its original name and description, and commits once. Add redirects to the
 * add dialogue. DeleteSelected removes each ticked id and commits once. Both data-changing paths
 * parse their parameters before the global-properties permission check and redirect back to the
 * ContactTypes tab.
 */
package com.valdalor.webapp.ketura.servlet.admin;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.webapp.ketura.api.ContactType;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;
import com.valdalor.webapp.ketura.servlet.Utils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ContactTypesFR extends AuthenticatedArticleServlet
{
	/**
	 * Controls processing when the submit action is passed as an HTTP request parameter.
	 */
	protected void doRequest(IDatabase db, Connection cn, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, SQLException, ServletException, IOException
	{
		// Anything other than Apply, Add or DeleteSelected ends in ApplicationException -101.
		String formSubmitAction = RequestUtilities.getFormSubmitAction(request);

		if (formSubmitAction.equals("Apply")) {

			handleApplyAction(db, cn, request, response);
		}
		else if (formSubmitAction.equals("Add"))//Create a new contact type
		{
			this.sendRedirectResponse(request, response, URIs.getLocation(request, "/Admin/AddContactTypeF.xml"), null);
		}
		else if (formSubmitAction.equals("DeleteSelected"))
		{
			handleDeleteSelectedAction(db, cn, request, response);
		}
		else
		{
			throw new ApplicationException(-101);
		}
	}

	protected void handleApplyAction(IDatabase db, Connection cn, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException, SQLException
	{
		// 1. Parameter value collection and verification. The catch here is the Original*
		//    parameters which are special properties passed along with the lists of row
		//    Ids and which are used to ensure the underlying database data has not been
		//    concurrently modified.

		Integer[] contactTypeIds                   = ValueVerifier.parseParameterValuesAsIntegerObjectIds(request, "ContactType", true);
		// These arrays are parallel, one entry per table row, and capped at 64 characters. The
		// name is required and the description is optional.
		String[]  contactTypeNames                 = ValueVerifier.parseParameterValuesAsStrings(request, "Name", 64, true, true);
		// The Original values are what the page showed when it loaded. They are passed to the
		// update so it can tell whether the row changed in the database in the meantime.
		String[]  contactTypeNameOriginals         = ValueVerifier.parseOriginalParameterValuesAsStrings(request, "Name", 64, true, true);
		String[]  contactTypeDescriptions          = ValueVerifier.parseParameterValuesAsStrings(request, "Description", 64, false, true);
		String[]  contactTypeDescriptionOriginals  = ValueVerifier.parseOriginalParameterValuesAsStrings(request, "Description", 64, false, true);

		// 2. User authorisation.

		User.checkUserHasPermission(db, cn, request, Permission.PERMISSION_VIEW_MODIFY_GLOBAL_SYSTEM_PROPERTIES.getPermissionId());

		// 3. Update the database for any changed table rows.

		Collection<Integer> indicesOfModifiedTableRows = Utils.getIndicesOfModifiedTableRows(request);

		for (int index : indicesOfModifiedTableRows)
		{
			ContactType.updateContactType(db, cn, User.getLoggedOnUserId(request), contactTypeIds[index], contactTypeNames[index], contactTypeNameOriginals[index], contactTypeDescriptions[index], contactTypeDescriptionOriginals[index]);
		}

		// All row updates share one commit, made after the loop finishes.
		db.commit(cn);

		this.sendRedirectResponseWithChangesAppliedNotice(request, response, URIs.getLocation(request, "/Admin/SystemSettingsF.xml"), "ContactTypes", null);
	}

	/**
	 * Deletes each id ticked in the ktSel checkboxes, recording the logged-on user against each
	 * delete. It commits once at the end, then reopens the ContactTypes tab without the
	 * changes-applied notice.
	 */
	protected void handleDeleteSelectedAction(IDatabase db, Connection cn, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException, SQLException
	{
		Integer[] typesOfContactForDeletionIds = ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(request, "ktSel", true);

		User.checkUserHasPermission(db, cn, request, Permission.PERMISSION_VIEW_MODIFY_GLOBAL_SYSTEM_PROPERTIES.getPermissionId());

		for (int i = 0; i < typesOfContactForDeletionIds.length; i++)
		{
			ContactType.deleteContactType(db, cn, User.getLoggedOnUserId(request), typesOfContactForDeletionIds[i]);
		}

		db.commit(cn);

		this.sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Admin/SystemSettingsF.xml"), "ContactTypes", null);
	}
}
