package com.valdalor.webapp.ketura.servlet.milestone;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.webapp.ketura.api.Milestone;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.db.SchedulerDateCacheUpdater;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet that handles requests generated from the CompareMilestonesF.srv servlet.
 */
public class CompareMilestonesFR extends AuthenticatedArticleServlet {

	/**
	 * The form parameter name used to check to for the Cancel form submit action.
	 */
	private static final String FORM_PARAM_NAME_PROJECT_PLAN_ID = "ProjectPlanId";

	/**
	 * The form parameter name used to check to for the Cancel form submit action.
	 */
	private static final String FORM_PARAM_NAME_MILESTONES = "Milestones";

	/**
	 * The prefix for the form parameter name for each issue moved to a milestone. This is followed by the issue id. The
	 * milestone id & source milestone id are then appened to this, seperated by a : (Issue_3345:3567).
	 */
	public static final String PREFIX_FORM_PARAM_NAME_ISSUE_MOVE = "Issue_";
	
	/**
	 * The prefix for the form parameter name for each issue moved to a milestone. This is followed by the issue id. The
	 * milestone id is then appened to this (Priority_3345).
	 */
	private static final String PREFIX_FORM_PARAM_NAME_PRIORITY = "Priority_";
	
	/**
	 * The separator for the component part of the issue move form parameter name. It separates the target milestoneid
	 * from the source milestone id.
	 */
	public static final String SEPARATOR_FORM_PARAM_VALUE_ISSUE_MOVE = ":";

	/**
	 * The form submit action used to filter the issues in the miestones.
	 */
	private static final String FILTER = "Filter";

	/**
	 * The form submit action used to Apply the changes to moving issues between milestones.
	 */
	private static final String ACTION_APPLY = "Apply";

	/**
	 * The form submit action used to Preview the changes to moving issues between milestones.
	 */
	private static final String ACTION_PREVIEW = "Preview";

	/**
	 * The form submit action used to Cancel this article.
	 */
	private static final String ACTION_CANCEL = "Cancel";

	/**
	 * Default constructor
	 */
	public CompareMilestonesFR() {
	}

	/**
	 * Dispatches on the name of the submit button. Preview and Filter forward to the view servlet,
	 * and Apply and Cancel redirect to the project page. Any other action raises an
	 * ApplicationException.
	 */
	@Override
	protected void doRequest(final IDatabase db, final Connection conn, final HttpServletRequest req, final HttpServletResponse res) throws ApplicationException, IOException, SQLException, ServletException {

		final String submitAction = RequestUtilities.getFormSubmitAction(req);

		if (submitAction.equals(ACTION_PREVIEW)) {
			handlePreviewAction(db, conn, req, res);
		} else if (submitAction.equals(ACTION_APPLY)) {
			handleApplyAction(db, conn, req, res);
		} else if (submitAction.equals(ACTION_CANCEL)) {
			handleCancelAction(req, res);
		} else if (submitAction.equals(FILTER)) {
			handleFilterAction(db, conn, req, res);
		} else throw new ApplicationException(-101);
	}

	/**
	 * @param req
	 * @param res
	 */
	private void handleCancelAction(final HttpServletRequest req, final HttpServletResponse res) throws IOException, ApplicationException {

		// redirect to the view that render's the canceled article.
		final HashMap<String, String> params = new HashMap<String, String>(2);
		// Cancel writes nothing. The project plan id is required. The milestones parameter is
		// echoed back as ktSel, so the project page can reselect the milestones the request came
		// from.
		params.put(FORM_PARAM_NAME_PROJECT_PLAN_ID, ValueVerifier.parseParameterValueAsIntegerObjectId(req, FORM_PARAM_NAME_PROJECT_PLAN_ID, true).toString());
		params.put("ktSel", RequestUtilities.getUnsafeRequestParameterForRedirection(req, FORM_PARAM_NAME_MILESTONES));
		sendRedirectResponseWithSelectedTab(req, res, URIs.getLocation(req, "/Projects/ProjectF.xml"), "ProjectPlanMilestones", params);
	}

	/**
	 * @param db
	 * @param conn
	 * @param req
	 * @param res
	 */
	private void handlePreviewAction(final IDatabase db, final Connection conn, final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {

		// forward the request back to the servlet that handles viewing of this article.
		final RequestDispatcher dispatcher = req.getRequestDispatcher("/Milestones/CompareMilestonesF.srv");
		// Preview writes nothing. Because the request is forwarded rather than redirected, the
		// pending Issue_ and Priority_ parameters reach the view servlet unchanged.
		dispatcher.forward(req, res);
	}

	/**
	 * @param db
	 * @param conn
	 * @param req
	 * @param res
	 */
	private void handleApplyAction(final IDatabase db, final Connection conn, final HttpServletRequest req, final HttpServletResponse res) throws ApplicationException, SQLException, IOException {

		// The permission to modify milestones is checked before any issue is moved. All moves are
		// then committed together by the single commit after the loop.
		final Integer projectPlanId = ValueVerifier.parseParameterValueAsIntegerObjectId(req, FORM_PARAM_NAME_PROJECT_PLAN_ID, true);

		User.checkUserHasPermission(db, conn, req, Permission.PERMISSION_MODIFY_MILESTONES.getPermissionId());

		// each milestone id is the key to an hashmap of issue ids. The value of each issue id stores its priority value
		final HashMap<Integer, HashMap<Integer, Integer>> issuesForEachMilestone = getIssuesForEachMilestone(req, PREFIX_FORM_PARAM_NAME_ISSUE_MOVE, SEPARATOR_FORM_PARAM_VALUE_ISSUE_MOVE);

		// for each milestone, add the issues moved to it.
		final Set<?> set = issuesForEachMilestone.entrySet();
		// Each key is a target milestone id, and each value maps an issue id to its new priority.
		// With no Issue_ parameters the map is empty, and the commit, queueing and redirect still
		// happen.
		final Iterator<?> iterator = set.iterator();

		while (iterator.hasNext()) {
			final Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterator.next();
			final Integer milestoneId = (Integer) entry.getKey();
			// These asserts only run with assertions enabled. getIssuesForEachMilestone never puts
			// a null key or a non-HashMap value.
			assert milestoneId != null;
			assert entry.getValue() instanceof HashMap;

			final HashMap<Integer, Integer> issues = (HashMap<Integer, Integer>) entry.getValue();

			// This call leaves the schedule cache alone, so the whole project is queued for
			// recaching once, after the loop.
			Milestone.addIssuesPreservingPriortiesToMilestoneRemovingConflictsWithoutUpdatingScheduleCache(db, conn, User.getLoggedOnUserId(req), milestoneId, issues);
		}
		
		// The project is queued only after this commit returns. If the commit throws, nothing is
		// queued and no redirect is sent.
		db.commit(conn);

		// queue the project for recaching of its schedule dates
		SchedulerDateCacheUpdater.addProjectToRecacheQueue(projectPlanId);

		final HashMap<String, String> params = new HashMap<String, String>(2);
		params.put("ProjectPlanId", projectPlanId.toString());
		// This is the same ktSel round trip as Cancel, so the redirect returns to the same
		// milestone selection with a changes-applied notice.
		params.put("ktSel", RequestUtilities.getUnsafeRequestParameterForRedirection(req, FORM_PARAM_NAME_MILESTONES));
		sendRedirectResponseWithChangesAppliedNotice(req, res, URIs.getLocation(req, "/Projects/ProjectF.xml"), "ProjectPlanMilestones", params);
	}

	/**
	 * @param db
	 * @param conn
	 * @param req
	 * @param res
	 */
	protected void handleFilterAction(final IDatabase db, final Connection conn, final HttpServletRequest req, final HttpServletResponse res) throws ApplicationException, SQLException, ServletException, IOException {

		// The four filter values are stored against the location of the view servlet, which is the
		// same servlet the request is forwarded to below.
		User.checkUserHasPermission(db, conn, req, Permission.PERMISSION_VIEW_ISSUES.getPermissionId());

		final String filterSeverity = RequestUtilities.getUnsafeRequestParameterForRedirection(req, "ktFilterSeverity");
		final String filterState = RequestUtilities.getUnsafeRequestParameterForRedirection(req, "ktFilterState");
		final String filterType = RequestUtilities.getUnsafeRequestParameterForRedirection(req, "ktFilterType");
		final String filterComponentId = RequestUtilities.getUnsafeRequestParameterForRedirection(req, "ktFilterComponentId");

		User.setUserProperty(req, "ktFilterSeverity", filterSeverity, URIs.getLocation(req, "/Milestones/CompareMilestonesF.srv"), false);
		User.setUserProperty(req, "ktFilterState", filterState, URIs.getLocation(req, "/Milestones/CompareMilestonesF.srv"), false);
		User.setUserProperty(req, "ktFilterType", filterType, URIs.getLocation(req, "/Milestones/CompareMilestonesF.srv"), false);
		User.setUserProperty(req, "ktFilterComponentId", filterComponentId, URIs.getLocation(req, "/Milestones/CompareMilestonesF.srv"), false);

		// forward the request back to the servlet that handles viewing of this article.
		final RequestDispatcher dispatcher = req.getRequestDispatcher("/Milestones/CompareMilestonesF.srv");
		dispatcher.forward(req, res);
	}

	/**
	 * A static method to retuen a HashMap containg each issue id that was moved to a new milestone as the key and an
	 * array of integers as the value with the source milestone Id at index array position 0 and the target milestone id
	 * at index position 1 This method can be called from a servlet and used to determine which issues were moved to
	 * which milestones.
	 * 
	 * @param req - the HttpServletRequest object
	 * @param prefix - the prefix string found for all issue move form param names.
	 * @param separator - the separator string found for all issue move form param names.
	 * @return a HashMap containg Integers and Integer arrays
	 */
	public static HashMap<Integer, Integer[]> getHashMapOfIssueMoves(HttpServletRequest req, String prefix, String separator) {

		// a hashmap of issue id to its source and target milestone ids.
		final HashMap<Integer, Integer[]> issuesEachMoved = new HashMap<Integer, Integer[]>();

		// Each Issue_<issueId> parameter has the value <source><separator><target>. For example,
		// Issue_3345=12:40 gives the entry 3345 -> {12, 40}. Parameters without the prefix are
		// ignored.
		final Enumeration<?> parameterNames = req.getParameterNames();

		while (parameterNames.hasMoreElements()) {

			final String paramName = (String) parameterNames.nextElement();
			if (paramName.startsWith(prefix)) {

				// The rest of the name after the prefix must be a decimal integer, or
				// Integer.valueOf throws NumberFormatException. "Issue_007" and "Issue_7" both
				// give 7, and whichever comes later in the enumeration replaces the other.
				final Integer issueId = Integer.valueOf(paramName.substring(prefix.length()));
				final String value = RequestUtilities.getUnsafeRequestParameter(req, paramName);
				assert value.indexOf(separator) != -1;

				// split takes a regular expression, so the separator must have no special regex
				// meaning, as ":" does not. The value must hold both ids for index 1 to exist.
				final String[] milestones = value.split(separator);
				final Integer sourceMilestoneId = Integer.valueOf(milestones[0]);
				final Integer targetMilestoneId = Integer.valueOf(milestones[1]);

				// add issueid and source to target milestone id.
				issuesEachMoved.put(issueId, new Integer[] { sourceMilestoneId, targetMilestoneId });
			}
		}

		return issuesEachMoved;
	}

	/**
	 * A static method to return a HashMap containg a list of each milestone to move issues to as the key and a map of
	 * ids of issues to move to it, with their priorities, as the values. This method can be called from a servlet and
	 * used to determine which issues were moved to which milestones. @see CompareMilestonesFR.handleApplyAction for a
	 * usage.
	 * 
	 * @param req - the HttpServletRequest object
	 * @param prefix - the prefix string found for all issue move form param names.
	 * @param separator - the separator string found for all issue move form param names.
	 * @return a HashMap of milestone ids to HashMaps of issue ids and priorities
	 * @throws ApplicationException
	 */
	public static HashMap<Integer, HashMap<Integer, Integer>> getIssuesForEachMilestone(HttpServletRequest req, String prefix, String separator) throws ApplicationException {

		// a hashmap of milestone id to a hashmap of issue id to priority.
		final HashMap<Integer, HashMap<Integer, Integer>> issuesMovedToEachMilestone = new HashMap<Integer, HashMap<Integer, Integer>>();

		// Groups the moves by target milestone and ignores the source id. For example,
		// Issue_3345=12:40 with Priority_3345=5 and Issue_3346=12:40 with Priority_3346=6 give 40
		// -> {3345 -> 5, 3346 -> 6}.
		final Enumeration<?> parameterNames = req.getParameterNames();

		while (parameterNames.hasMoreElements()) {

			final String paramName = (String) parameterNames.nextElement();
			if (paramName.startsWith(prefix)) {

				final Integer issueId = Integer.valueOf(paramName.substring(prefix.length()));
				final String value = RequestUtilities.getUnsafeRequestParameter(req, paramName);
				assert value.indexOf(separator) != -1;

				// Only the text after the first separator is parsed, so "12:40" gives target 40.
				// Without a separator, indexOf returns -1 and the whole value is read as the
				// target id.
				final Integer targetMilestoneId = Integer.valueOf(value.substring(value.indexOf(separator) + 1));

				// Parse the new priority the issue was moved onto the new milestone with.
				final Integer priority = ValueVerifier.parseParameterValueAsInteger(req, PREFIX_FORM_PARAM_NAME_PRIORITY + issueId , true, true, '&');
				
				// add to the map of all issues for the target milestone.
				HashMap<Integer, Integer> targetMilestoneIssues = issuesMovedToEachMilestone.get(targetMilestoneId);
				// A target milestone gets its inner map with its first issue, and later issues for
				// it go into the same map. A repeated issue id keeps only the last priority put.
				if (targetMilestoneIssues == null) {
					targetMilestoneIssues = new HashMap<Integer, Integer>();
					issuesMovedToEachMilestone.put(targetMilestoneId, targetMilestoneIssues);
				}

				// add issueid to be moved to the target milestone id.
				targetMilestoneIssues.put(issueId, priority);
			}
		}
		return issuesMovedToEachMilestone;
	}
}
