/*
 * Handles the countries table on the system settings page. Apply updates the edited rows, checking
 * each against its original name, and commits once. Add redirects to the add dialogue.
 * DeleteSelected removes each ticked id and commits once. Both data-changing paths check the
 * global-properties permission after parsing and redirect back to the Countries tab.
 */
package com.valdalor.webapp.ketura.servlet.admin;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.Country;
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

public class CountriesFR extends AuthenticatedArticleServlet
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

		} else if (formSubmitAction.equals("Add")) {//Create a new country
			this.sendRedirectResponse(request, response, URIs.getLocation(request, "/Admin/AddCountryF.xml"), null);
		} else if (formSubmitAction.equals("DeleteSelected")) {

			handleDeleteSelectedAction(db, cn, request, response);

		} else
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

		Integer[] countryIds             = ValueVerifier.parseParameterValuesAsIntegers(request, "CountryId", true, true, Admin.getDigitGroupingSeparator(db, cn));
		// The ids are parsed as integers using the system digit grouping separator. The ids, the
		// names and their originals are parallel arrays indexed by table row.
		String[]  countryNames           = ValueVerifier.parseParameterValuesAsStrings(request, "Name", 64, true, true);
		// The original names let the update notice if the row changed in the database since the
		// page was loaded.
		String[]  countryNameOriginals   = ValueVerifier.parseOriginalParameterValuesAsStrings(request, "Name", 64, true, true);

		// 2. User authorisation.

		User.checkUserHasPermission(db, cn, request, Permission.PERMISSION_VIEW_MODIFY_GLOBAL_SYSTEM_PROPERTIES.getPermissionId());

		// 3. Update the database for any changed table rows.

		Collection<Integer> indicesOfModifiedTableRows = Utils.getIndicesOfModifiedTableRows(request);

		// Only modified rows are written. Each index selects the matching id, name and original
		// name from the three arrays.
		for (int index : indicesOfModifiedTableRows)
		{
			Country.updateCountry(db, cn, User.getLoggedOnUserId(request), countryIds[index], countryNames[index], countryNameOriginals[index]);
		}

		// One commit covers every country updated in the loop.
		db.commit(cn);

		this.sendRedirectResponseWithChangesAppliedNotice(request, response, URIs.getLocation(request, "/Admin/SystemSettingsF.xml"), "Countries", null);
	}

	/**
	 * Deletes each id ticked in the ktSel checkboxes under the logged-on user and commits once at
	 * the end. The redirect to the Countries tab carries no changes-applied notice.
	 */
	protected void handleDeleteSelectedAction(IDatabase db, Connection cn, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException, SQLException
	{
		Integer[] countriesForDeletionIds = ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(request, "ktSel", true);

		User.checkUserHasPermission(db, cn, request, Permission.PERMISSION_VIEW_MODIFY_GLOBAL_SYSTEM_PROPERTIES.getPermissionId());

		for (int i = 0; i < countriesForDeletionIds.length; i++)
		{
			Country.deleteCountry(db, cn, User.getLoggedOnUserId(request), countriesForDeletionIds[i]);
		}

		db.commit(cn);

		this.sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Admin/SystemSettingsF.xml"), "Countries", null);
	}
}
