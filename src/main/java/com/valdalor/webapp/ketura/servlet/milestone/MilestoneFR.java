/*
 * Handles form submissions from the milestone view. It picks a handler by the submit action name,
 * and every handler ends by redirecting the browser. Most handlers only store per-user view
 * preferences: the details filter, the users filter, the date range and the baseline date. Each
 * preference is saved for both the milestone page and its printing page, so the two stay in step.
 * Apply is the only path that changes the milestone itself, and it commits before redirecting. An
 * unknown action throws ApplicationException(-101).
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
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet that handles requests generated from the MilestoneF.srv servlet.
 */
public class MilestoneFR extends AuthenticatedArticleServlet {

	/**
	 * Default constructor
	 */
	public MilestoneFR() {}

	@Override
	protected void doRequest(final IDatabase db, final Connection conn, final HttpServletRequest req, final HttpServletResponse res) throws ApplicationException, SQLException, ServletException, IOException {

		// The action name is compared with String.equals, so matching is exact and case-sensitive;
		// a name that differs only in case falls through to the -101 exception.
		final String submitAction = RequestUtilities.getFormSubmitAction(req);

		if (submitAction.equals("Apply")){
			handleApplyAction(db, conn, req, res);
		}else if (submitAction.equals("Show")) {
			handleShowAction(db, conn, req, res);
		}else if (submitAction.equals("FilterDetails")) {
			handleFilterDetailsAction(req, res);		
		}else if (submitAction.equals("FilterUsersDetails")) {
			handleFilterUsersDetailsAction(req, res);	
		}else if (submitAction.equals("SetBaselineDateUsingDetailTab")) {
			// Both baseline-date actions share one handler and differ only in which tab of the
			// milestone page the redirect selects: "MilestoneDetail" here, "Trends" below.
			handleSetBaselineDateAction(db, conn, req, res, "MilestoneDetail");		
		}else if (submitAction.equals("SetBaselineDateUsingTrendsTab")) {
			handleSetBaselineDateAction(db, conn, req, res, "Trends");			
		}else if (submitAction.equals("RedirectToWorkflowPage")) {
			handleRedirectToWorkflowPageAction(req, res);			
		}else if (submitAction.equals("RedirectToProjectPage")) {
			handleRedirectToProjectPageAction(req, res);
		}else throw new ApplicationException(-101);
	}

	/**
	 * @param req
	 * @param res
	 */
	private void handleRedirectToWorkflowPageAction(final HttpServletRequest req, final HttpServletResponse res) throws ApplicationException, IOException {

		// Passing null adds no query parameters, so the workflow page opens on its "Workflow" tab
		// with no object selected.
		sendRedirectResponseWithSelectedTab(req, res, URIs.getLocation(req, "/Admin/TaskSetsF.xml"), "Workflow" , null);
	}

	/**
	 * @param req
	 * @param res
	 */
	private void handleRedirectToProjectPageAction(final HttpServletRequest req, final HttpServletResponse res) throws ApplicationException, IOException {
		
		// ProjectPlanId is required and must parse as an object id; a missing or malformed value
		// fails here, before any redirect is sent.
		final Integer dataObjectId = ValueVerifier.parseParameterValueAsIntegerObjectId(req, "ProjectPlanId", true);
		final HashMap<String, String> params = new HashMap<String, String>(1);
		params.put("ProjectPlanId", dataObjectId.toString());
		sendRedirectResponseWithSelectedTab(req, res, URIs.getLocation(req, "/Projects/ProjectF.xml"), "ProjectPlanMilestones", params);
	}
	/**
	 * @param db
	 * @param conn
	 * @param req
	 * @param res
	 * @param tabName
	 */
	private void handleSetBaselineDateAction(final IDatabase db, final Connection conn, final HttpServletRequest req, final HttpServletResponse res, final String tabName) throws SQLException, ApplicationException, IOException {

		// The locale comes from the request so that setBaselineDate can parse the date text in the
		// user's language, using the system long date format.
		setBaselineDate(db, conn, req, Localization.getPreferredSupportedLocaleFromRequest(getServletContext(), req));

		// Unlike the filter handlers, MilestoneId is taken raw for the redirect and is not parsed
		// as an integer id first.
		final String milestoneId = RequestUtilities.getUnsafeRequestParameterForRedirection(req, "MilestoneId");
		final HashMap<String, String> params = new HashMap<String, String>(1);
		params.put("MilestoneId", milestoneId);
		sendRedirectResponseWithSelectedTab(req, res, URIs.getLocation(req, "/Milestones/MilestoneF.xml"), tabName, params);
	}

	/**
	 * @param req
	 * @param res
	 */
	private void handleFilterDetailsAction(final HttpServletRequest req, final HttpServletResponse res) throws ApplicationException, IOException {
		
		final Integer dataObjectId = ValueVerifier.parseParameterValueAsIntegerObjectId(req, "MilestoneId", true);
		// The filter value is limited to 32 characters and is required.
		final String filterDetails = ValueVerifier.parseParameterValueAsString(req, "ktFilterDetails", 32, true, true);
		
		// The check runs only when assertions are enabled. The referrer matters because it is used
		// as the scope of the stored preference on the next line.
		assert RequestUtilities.getLocalReferrerURI(req, false).equals("/Milestones/MilestoneF.xml");
		
		// Update the users prefs for both views.
		User.setUserProperty(req, "ktFilterDetails", filterDetails, RequestUtilities.getReferrerURI(req, false), false);
		// The same filter is written again under the printing page's location, so a printout shows
		// the same filtered details as the screen.
		User.setUserProperty(req, "ktFilterDetails", filterDetails, URIs.getLocation(req, "/Milestones/MilestoneForPrintingF.xml"), false);
		
		
		// Redirect to the milestone detail.
		final HashMap<String, String> params = new HashMap<String, String>(1);
		params.put("MilestoneId", dataObjectId.toString());
		sendRedirectResponseWithSelectedTab(req, res, URIs.getLocation(req, "/Milestones/MilestoneF.xml"), "MilestoneDetail", params);
	}

	/**
	 * @param req
	 * @param res
	 */
	private void handleFilterUsersDetailsAction(final HttpServletRequest req, final HttpServletResponse res) throws ApplicationException, IOException {
		
		final Integer dataObjectId = ValueVerifier.parseParameterValueAsIntegerObjectId(req, "MilestoneId", true);
		final String filterUsersDetails = ValueVerifier.parseParameterValueAsString(req, "ktFilterUsersDetails", 32, true, true);
		
		// As in the details filter, the preference is stored under the referring page's location
		// and then copied to the printing page.
		assert RequestUtilities.getLocalReferrerURI(req, false).equals("/Milestones/MilestoneF.xml");
		
		// Update the users prefs for both views.
		User.setUserProperty(req, "ktFilterUsersDetails", filterUsersDetails, RequestUtilities.getReferrerURI(req, false), false);
		User.setUserProperty(req, "ktFilterUsersDetails", filterUsersDetails, URIs.getLocation(req, "/Milestones/MilestoneForPrintingF.xml"), false);
		
		
		// Redirect to the milestone users tab.
		final HashMap<String, String> params = new HashMap<String, String>(1);
		params.put("MilestoneId", dataObjectId.toString());
		sendRedirectResponseWithSelectedTab(req, res, URIs.getLocation(req, "/Milestones/MilestoneF.xml"), "Users", params);
	}

	/**
	 * @param db
	 * @param conn
	 * @param req
	 * @param res
	 */
	private void handleShowAction(final IDatabase db, final Connection conn, final HttpServletRequest req, final HttpServletResponse res) throws SQLException, ApplicationException, IOException {
		
		// Update the users date range preferences for both views.

		final HashMap<String, String> params = new HashMap<String, String>(1);
		// The id is copied unparsed into the redirect parameters, and the redirect lands on the
		// "Activity" tab.
		params.put("MilestoneId", RequestUtilities.getUnsafeRequestParameterForRedirection(req, "MilestoneId"));
		// The same date range control is parsed twice, once for each page's user properties, so
		// the screen and printing views keep identical ranges.
		com.valdalor.webapp.ketura.servlet.ValueVerifier.parseParameterDateRangeControlUsingAndUpdatingUserProperties(db, conn, req, getServletContext(), URIs.getLocation(req, "/Milestones/MilestoneF.xml"));
		com.valdalor.webapp.ketura.servlet.ValueVerifier.parseParameterDateRangeControlUsingAndUpdatingUserProperties(db, conn, req, getServletContext(), URIs.getLocation(req, "/Milestones/MilestoneForPrintingF.xml"));
		sendRedirectResponseWithSelectedTab(req, res, URIs.getLocation(req, "/Milestones/MilestoneF.xml"), "Activity", params);
	}

	/**
	 * Sets the baseline date user property for the referring view and its printing view.
	 */
	public static void setBaselineDate(final IDatabase db, final Connection conn, final HttpServletRequest req, Locale locale) throws SQLException, ApplicationException {

		// The date is parsed with the system long date format in the given locale, and the
		// resulting Calendar is turned into a Date for storage.
		final Date baselineDate = ValueVerifier.parseParameterValueAsDate(req, "ktFilterBaselineDate", true, true, Admin.getSystemLongDateFormatAsString(db, conn), locale).getTime();

		// Set user property for both the referring view and the printing view.
		User.setUserPropertyAsDate(db, conn, req, "ktFilterBaselineDate", baselineDate, RequestUtilities.getReferrerURI(req, false));
		// The baseline is always saved for the referrer first. The second copy depends on where
		// the request came from. If the referrer is the milestone page, the milestone printing
		// page gets the value; any other referrer, such as a project page, sends it to the project
		// printing page instead.
		if (URIs.getLocation(req, "/Milestones/MilestoneF.xml").equals(RequestUtilities.getReferrerURI(req, false)))
			User.setUserPropertyAsDate(db, conn, req, "ktFilterBaselineDate", baselineDate, URIs.getLocation(req, "/Milestones/MilestoneForPrintingF.xml"));
		else User.setUserPropertyAsDate(db, conn, req, "ktFilterBaselineDate", baselineDate, URIs.getLocation(req, "/Projects/ProjectForPrintingF.xml"));
	}

	/**
	 * @param db
	 * @param conn
	 * @param req
	 * @param res
	 * @throws ApplicationException
	 */
	protected void handleApplyAction(final IDatabase db, final Connection conn, final HttpServletRequest req, final HttpServletResponse res) throws ApplicationException, IOException, SQLException {

		// parse the form parameters
		final Integer milestoneId = ValueVerifier.parseParameterValueAsIntegerObjectId(req, "MilestoneId", true);
		// The original values are read alongside the edited ones, and both are passed to
		// updateMilestone for the name, the completion date and the commence-work flag.
		final String originalMilestoneName = ValueVerifier.parseOriginalParameterValueAsString(req, "Name", 100, true, true);
		final String milestoneName = ValueVerifier.parseParameterValueAsString(req, "Name", 100, true, true);
		// CommenceWork is parsed as an integer using the system digit grouping separator. Only the
		// value 1 is treated as true when passed to updateMilestone, so 0, or any other number,
		// means false.
		final Integer milestoneCommenceWork = ValueVerifier.parseParameterValueAsInteger(req, "CommenceWork", true, true, Admin.getDigitGroupingSeparator(db, conn));
		final Integer originalMilestoneCommenceWork = ValueVerifier.parseParameterValueAsInteger(req, "OriginalCommenceWork", true, true, Admin.getDigitGroupingSeparator(db, conn));
		
		// The permission check comes after parsing, so malformed input is rejected first. It still
		// comes before any update, so a user without modify rights changes nothing.
		User.checkUserHasPermission(db, conn, req, Permission.PERMISSION_MODIFY_MILESTONES.getPermissionId());

		// Getting the preferred locale of the user from the request
		final Locale locale = Localization.getPreferredSupportedLocaleFromRequest(getServletContext(), req);

		// reparse the desired completion date.
		final Timestamp desiredCompletionDate = new Timestamp(ValueVerifier.parseParameterValueAsDate(req, "DesiredCompletionDate", true, true, Admin.getSystemLongDateFormatAsString(db, conn), locale).getTimeInMillis());
		// Both dates become Timestamps built from Calendar milliseconds, so the time-of-day part
		// of the parsed value is kept.
		final Timestamp originalDesiredCompletionDate = new Timestamp(ValueVerifier.parseOriginalParameterValueAsDate(req, "DesiredCompletionDate", true, true, Admin.getSystemLongDateFormatAsString(db, conn), locale).getTimeInMillis());

		// update the milestone
		Milestone.updateMilestone(db, conn, User.getLoggedOnUserId(req), milestoneId, milestoneName, originalMilestoneName, desiredCompletionDate, originalDesiredCompletionDate, milestoneCommenceWork.intValue() == 1, originalMilestoneCommenceWork.intValue() == 1);
		// The commit comes before the redirect, so the update is stored before the browser
		// requests the refreshed milestone page.
		db.commit(conn);

		final HashMap<String, String> params = new HashMap<String, String>(1);
		params.put("MilestoneId", milestoneId.toString());
		// The redirect carries a changes-applied notice and returns the user to the "General" tab
		// of the same milestone.
		sendRedirectResponseWithChangesAppliedNotice(req, res, URIs.getLocation(req, "/Milestones/MilestoneF.xml"), "General", params);
	}
}
