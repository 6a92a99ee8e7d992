package com.valdalor.webapp.ketura.servlet.milestone;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.Milestone;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.db.SchedulerDateCacheUpdater;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;
import com.valdalor.webapp.ketura.servlet.Utils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * Form handler for the issue list on a milestone page. It dispatches on the submitted form action,
 * and any action it does not recognise raises ApplicationException(-101).
 */
public class MilestoneIssuesFR extends AuthenticatedArticleServlet
{
	/**
	 * Used both as the request parameter name and as the user property name for the issue detail
	 * filter.
	 */
	private static final String	PARAMETER_NAME_FILTER_ISSUE_DETAILS = "ktFilterIssueDetails";
	
	protected void doRequest(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, SQLException, ServletException, IOException
	{
		String	formSubmitAction = RequestUtilities.getFormSubmitAction(request);

		if (formSubmitAction.equals("Apply")) {
			this.handleApplyAction(database, connection, request, response);
		}
		else if (formSubmitAction.equals("Add")) {
			HashMap	redirectParameters = new HashMap(1);

			// MilestoneId is copied into the redirect as sent and is not parsed as an integer
			// here.
			redirectParameters.put("MilestoneId", RequestUtilities.getUnsafeRequestParameterForRedirection(request, "MilestoneId"));
			this.sendRedirectResponse(request, response, URIs.getLocation(request, "/Milestones/AddIssueF.xml"), redirectParameters);
		}
		else if (formSubmitAction.equals("RemoveSelected")) {
			this.handleRemoveSelectedAction(database, connection, request, response);
		}
		else if (formSubmitAction.equals("ActOnIssues")) {
			this.handleActOnIssuesAction(database, connection, request, response);
		}
		else if (formSubmitAction.equals("Filter")) {
			this.handleFilterAction(database, connection, request, response);
		}
		else if (formSubmitAction.equals("PrintSelected")) {
			// The parsed ids are discarded, so this call only validates the ktSel selection before
			// the print page is reached.
			ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(request, "ktSel", true);

			User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_VIEW_ISSUES.getPermissionId());
			// A forward keeps the same request, so the ktSel parameters stay available to the
			// print page.
			request.getRequestDispatcher("/Issues/IssuesForPrintingF.xml").forward(request, response);
		}
		else if (formSubmitAction.equals("FilterIssueDetails")) {
			this.handleMilestoneIssuesFilterDetailsAction(request, response);
		}
		else {
			throw new ApplicationException(-101);
		}
	}

	/**
	 * Process the requested form action of Apply (issue priorities within milestone).
	 *
	 * @param database a IDatabase object.
	 * @param connection a Connection object.
	 * @param request the ServletRequest object associated with the request.
	 * @param response the ServletResponse object for constructing the response.
	 * @throws ApplicationException in the event of a known error being caught.
	 * @throws IOException in the event of an IO error on the response stream.
	 * @throws SQLException in the event of a SQL error being reported by the database.
	 */
	protected void handleApplyAction(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException, SQLException
	{
		// The milestone id, issue ids and priorities are all required.
		Integer			milestoneId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "MilestoneId", true);
		Integer[]		issueIds = ValueVerifier.parseParameterValuesAsIntegerObjectIds(request, "IssueId", true);
		// New priorities must lie from 1 to 999, so a value of 0 or 1000 is rejected. The digit
		// grouping separator comes from the admin settings.
		Integer[]		priorities = ValueVerifier.parseParameterValuesAsIntegersWithinRange(request, "Priority", true, true, 1, 999, Admin.getDigitGroupingSeparator(database, connection));
		// Reads the original values of the same Priority field. This array is indexed by row
		// alongside issueIds and priorities.
		Integer[]		originalPriorities = ValueVerifier.parseOriginalParameterValuesAsIntegersWithinRange(request, "Priority", true, true, 1, 999, Admin.getDigitGroupingSeparator(database, connection));
		Iterator		index;

		User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_MODIFY_MILESTONES.getPermissionId());
		// Only the table rows the user changed are written back
		index = Utils.getIndicesOfModifiedTableRows(request).iterator();
		while (index.hasNext()) {
			// Row index into the three parallel arrays. It assumes that IssueId, Priority and the
			// original Priority values line up row by row.
			int	index2 = ((Integer) index.next()).intValue();

			Milestone.updateMilestoneIssuePriority(database, connection, User.getLoggedOnUserId(request), milestoneId, issueIds[index2], priorities[index2], originalPriorities[index2]);
		}
		// All row updates are committed together, once, after the loop.
		database.commit(connection);

		HashMap	redirectParameters = new HashMap(1);

		redirectParameters.put("MilestoneId", milestoneId.toString());
		this.sendRedirectResponseWithChangesAppliedNotice(request, response, URIs.getLocation(request, "/Milestones/MilestoneF.xml"), "IssueList", redirectParameters);
	}

	/**
	 * Process the requested form action of RemoveSelected (selected issues from the milestone).
	 *
	 * @param database a IDatabase object.
	 * @param connection a Connection object.
	 * @param request the ServletRequest object associated with the request.
	 * @param response the ServletResponse object for constructing the response.
	 * @throws ApplicationException in the event of a known error being caught.
	 * @throws IOException in the event of an IO error on the response stream.
	 * @throws SQLException in the event of a SQL error being reported by the database.
	 */
	protected void handleRemoveSelectedAction(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException, SQLException
	{
		Integer		milestoneId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "MilestoneId", true);
		Integer[]	selectedIssueIds = ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(request, "ktSel", true);
		Set			issueIdSet;
		Integer		projectId;

		User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_MODIFY_MILESTONES.getPermissionId());

		// A set drops repeated ids, so an id selected twice is removed only once.
		issueIdSet = new HashSet(selectedIssueIds.length);
		for (int i = 0; i < selectedIssueIds.length; i++) {
			issueIdSet.add(selectedIssueIds[i]);
		}

		// The returned project id may be null. Only a non-null id is queued for recaching below.
		projectId = Milestone.removeSetOfIssuesFromMilestoneLeavingScheduleCacheOutOfDate(database, connection, User.getLoggedOnUserId(request), milestoneId, issueIdSet);
		database.commit(connection);

		if (projectId != null) {
			// The recache is queued only after the commit.
			SchedulerDateCacheUpdater.addProjectToRecacheQueue(projectId);
		}

		HashMap		redirectParameters = new HashMap(1);

		redirectParameters.put("MilestoneId", milestoneId.toString());
		this.sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Milestones/MilestoneF.xml"), "IssueList", redirectParameters);
	}

	/**
	 * Process the requested form action of Filter (on the milestone's issues).
	 *
	 * @param database a IDatabase object.
	 * @param connection a Connection object.
	 * @param request the ServletRequest object associated with the request.
	 * @param response the ServletResponse object for constructing the response.
	 * @throws ApplicationException in the event of a known error being caught.
	 * @throws IOException in the event of an IO error on the response stream.
	 * @throws SQLException in the event of a SQL error being reported by the database.
	 */
	protected void handleFilterAction(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException, SQLException
	{
		User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_VIEW_ISSUES.getPermissionId());

		// The same filter settings are stored for the milestone page and for its printing page, so
		// both show the same issues.
		User.setUserPropertiesForPage(request, "/Milestones/MilestoneF.xml", new String[]{"ktFilterSeverity", "ktFilterState", "ktFilterType", "ktFilterComponentId", "ktFilterUserId"});
		User.setUserPropertiesForPage(request, "/Milestones/MilestoneForPrintingF.xml", new String[]{"ktFilterSeverity", "ktFilterState", "ktFilterType", "ktFilterComponentId", "ktFilterUserId"});

		HashMap	redirectParameters = new HashMap();

		// The filter values are also passed unparsed in the redirect, together with MilestoneId.
		redirectParameters.put("ktFilterSeverity", RequestUtilities.getUnsafeRequestParameterForRedirection(request, "ktFilterSeverity"));
		redirectParameters.put("ktFilterState", RequestUtilities.getUnsafeRequestParameterForRedirection(request, "ktFilterState"));
		redirectParameters.put("MilestoneId", RequestUtilities.getUnsafeRequestParameterForRedirection(request, "MilestoneId"));
		redirectParameters.put("ktFilterType", RequestUtilities.getUnsafeRequestParameterForRedirection(request, "ktFilterType"));
		redirectParameters.put("ktFilterComponentId", RequestUtilities.getUnsafeRequestParameterForRedirection(request, "ktFilterComponentId"));
		redirectParameters.put("ktFilterUserId", RequestUtilities.getUnsafeRequestParameterForRedirection(request, "ktFilterUserId"));
		this.sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Milestones/MilestoneF.xml"), "IssueList", redirectParameters);
	}

	/**
	 * Process the requested form action of ActOnIssues (selected issues within milestone).
	 *
	 * @param database a IDatabase object.
	 * @param connection a Connection object.
	 * @param request the ServletRequest object associated with the request.
	 * @param response the ServletResponse object for constructing the response.
	 * @throws ApplicationException in the event of a known error being caught.
	 * @throws IOException in the event of an IO error on the response stream.
	 * @throws SQLException in the event of a SQL error being reported by the database.
	 */
	protected void handleActOnIssuesAction(IDatabase database, Connection connection, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException, SQLException
	{
		Integer		milestoneId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "MilestoneId", true);
		Integer[]	selectedIssueIds = ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(request, "ktSel", true);
		int			selectedIssueCount = selectedIssueIds.length;

		// The selection is stored as a comma-joined id list on the ActOnIssues page. For example,
		// ids 4, 7 and 9 become "4,7,9".
		User.setUserProperty(request, "SelectedIssues", StringUtils.join(selectedIssueIds, ","), URIs.getLocation(request, "/Milestones/ActOnIssuesF.xml"), false);

		HashMap	redirectParameters = new HashMap(5);

		// ShowMessage is set when the selection exceeds the user's result set size, for example 60
		// selected with a size of 50.
		if (selectedIssueCount > User.getUserResultSetSize(request)) {
			redirectParameters.put("ShowMessage", "true");
		}
		redirectParameters.put("ContextMilestoneId", milestoneId.toString());
		redirectParameters.put("MilestoneName", Milestone.getObjectName(database, connection, milestoneId));
		redirectParameters.put("NumberOfSelectedIssues", Integer.toString(selectedIssueCount));
		// The local referrer is passed along so the target page knows which page the request came
		// from.
		redirectParameters.put("Referer", RequestUtilities.getLocalReferrerURI(request, false));
		this.sendRedirectResponse(request, response, URIs.getLocation(request, "/Milestones/ActOnIssuesF.xml"), redirectParameters);
	}

	/**
	 * Processes the user's action to save filter details.
	 *
	 * @param request the ServletRequest object associated with the request.
	 * @param response the ServletResponse object for constructing the response.
	 * @throws ApplicationException in the event of a known error being caught.
	 * @throws IOException in the event of an IO error on the response stream or protocol error.
	 */
	private void handleMilestoneIssuesFilterDetailsAction(HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException
	{
		Integer	milestoneId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "MilestoneId", true);
		// The filter value is limited to 32 characters.
		String	filterIssueDetails = ValueVerifier.parseParameterValueAsString(request, MilestoneIssuesFR.PARAMETER_NAME_FILTER_ISSUE_DETAILS, 32, true, true);

		// This check only runs when assertions are enabled. Otherwise a different referrer is used
		// without complaint.
		assert RequestUtilities.getLocalReferrerURI(request, false).equals("/Milestones/MilestoneF.xml");
		// The filter is stored for the referring page and for the printing page, so both pages
		// keep the same detail filter.
		User.setUserProperty(request, MilestoneIssuesFR.PARAMETER_NAME_FILTER_ISSUE_DETAILS, filterIssueDetails, RequestUtilities.getReferrerURI(request, false), false);
		User.setUserProperty(request, MilestoneIssuesFR.PARAMETER_NAME_FILTER_ISSUE_DETAILS, filterIssueDetails, URIs.getLocation(request, "/Milestones/MilestoneForPrintingF.xml"), false);

		HashMap	redirectParameters = new HashMap(1);

		redirectParameters.put("MilestoneId", milestoneId.toString());
		this.sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Milestones/MilestoneF.xml"), "IssueList", redirectParameters);
	}
}
