/*
 * Handles posts from the add-milestone form by its submit action. "Apply" parses the inputs,
 * checks the modify-milestones permission, stores the new milestone, commits and redirects to the
 * project plan's milestones tab with a changes-applied notice. "Cancel" redirects to the same tab
 * and writes nothing. Any other action raises application error -101.
 */
package com.valdalor.webapp.ketura.servlet.milestone;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.Milestone;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * {@code AddMilestoneFR}, the form action-receiver servlet for AddMilestoneF.xml.
 */

public class AddMilestoneFR extends AuthenticatedArticleServlet {
	
	/* (non-Javadoc)
	 * @see com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet#doRequest(com.valdalor.application.db.IDatabase, java.sql.Connection, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doRequest(final IDatabase db, final Connection con, HttpServletRequest req, final HttpServletResponse res) throws ApplicationException, SQLException, ServletException, IOException {
		final String formSubmitAction = RequestUtilities.getFormSubmitAction(req);
		// The action names are compared exactly, so a differently cased value such as "apply"
		// falls through to the -101 error.
		if (formSubmitAction.equals("Apply"))
			handleApplyAction(db, con, req, res);
		else if (formSubmitAction.equals("Cancel")) {
			final Map redirParams = new HashMap(1);
			// Cancel copies ProjectPlanId through without parsing it as an object ID, so the
			// redirect carries whatever value the form posted.
			redirParams.put("ProjectPlanId", RequestUtilities.getUnsafeRequestParameterForRedirection(req, "ProjectPlanId"));
			sendRedirectResponseWithSelectedTab(req, res, URIs.getLocation(req, "/Projects/ProjectF.xml"),
					"ProjectPlanMilestones", redirParams);
		}
		else
			throw new ApplicationException(-101);		
	}
	
	/**
	 * Handles the user clicking the apply button on the Add Milestone Form.
	 * 
	 * @param db the database abstraction object.
	 * @param con the connection with which database communication should be effected.
	 * @param req the request.
	 * @param res the response.
	 * @throws ApplicationException
	 * @throws IOException
	 * @throws SQLException
	 */

	protected void handleApplyAction(final IDatabase db, final Connection con, final HttpServletRequest req, final HttpServletResponse res) throws ApplicationException, IOException, SQLException {
		final String name = ValueVerifier.parseParameterValueAsString(req, "Name", 100, true, true);
		final Integer projectPlanId = ValueVerifier.parseParameterValueAsIntegerObjectId(req, "ProjectPlanId", true);
		// The admin-configured digit grouping separator is passed so a number written with
		// grouping can still be read as an integer.
		final Integer commenceWork = ValueVerifier.parseParameterValueAsInteger(req, "CommenceWork", false, true, Admin.getDigitGroupingSeparator(db, con));
		// The date is read with the system's long date format and the locale preferred by the
		// request, and its milliseconds become the stored Timestamp.
		final Timestamp desiredCompletionDate = new Timestamp(ValueVerifier.parseParameterValueAsDate(req, "DesiredCompletionDate", true, true, Admin.getSystemLongDateFormatAsString(db, con), 
				Localization.getPreferredSupportedLocaleFromRequest(getServletContext(), req)).getTimeInMillis());
		// All parameters are parsed before the permission check, so malformed input is reported
		// first, while nothing is written until the check passes.
		User.checkUserHasPermission(db, con, req, Permission.PERMISSION_MODIFY_MILESTONES.getPermissionId());
		// Only a CommenceWork value of exactly 1 starts work; 0, 2 or any other integer gives
		// false.
		Milestone.addNew(db, con, User.getLoggedOnUserId(req), name, desiredCompletionDate, projectPlanId, commenceWork.intValue() == 1);
		// The insert is committed here, before the redirect is sent to the browser.
		db.commit(con);
		final Map redirParams = new HashMap(1);
		redirParams.put("ProjectPlanId", projectPlanId.toString());
		sendRedirectResponseWithChangesAppliedNotice(req, res, URIs.getLocation(req, "/Projects/ProjectF.xml"),
				"ProjectPlanMilestones", redirParams);
	}
}
