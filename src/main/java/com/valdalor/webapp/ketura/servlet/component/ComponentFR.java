package com.valdalor.webapp.ketura.servlet.component;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.webapp.ketura.api.Component;
import com.valdalor.webapp.ketura.api.Issue;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * Handle form requests from the F: TOPIC form.
 */
public class ComponentFR extends AuthenticatedArticleServlet
{
	/**
	 * Submit action names from the topic form. Each must match exactly, because doRequest compares
	 * with equals.
	 */
	private static final String				CREATE_TASK_SET		= "CreateTaskSet";
	private static final String				FILTER				= "Filter";
	private static final String				ACT_ON_ISSUES		= "ActOnIssues";
	private static final String				DELETE_SELECTED_ISSUES = "DeleteSelectedIssues";
	private static final String				PRINT_SELECTED		= "PrintSelected";

	@Override
	protected void doRequest(IDatabase db, Connection cn, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, SQLException, ServletException, IOException
	{
		final String actionId = RequestUtilities.getFormSubmitAction(request);

		if (actionId.equals(FILTER))
		{
			handleFilterAction(db, cn, request, response);
		}
		else if (actionId.equals(ACT_ON_ISSUES))
		{
			handleActOnIssuesAction(db, cn, request, response);
		}
		else if (actionId.equals(DELETE_SELECTED_ISSUES))
		{
			handleDeleteSelectedAction(db, cn, request, response);
		}
		else if (actionId.equals(PRINT_SELECTED))
		{
			// Check that the current user has permission to view the list of
			// issues.
			ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(request, "ktSel", true);
			// The ktSel parse above discards its result. It only rejects an invalid selection
			// before the permission check and the forward.
			User.checkUserHasPermission(db, cn, request, Permission.PERMISSION_VIEW_ISSUES.getPermissionId());

			// Forwarded, not redirected, so the printing form receives this same request, ktSel
			// included, and no redirect parameters are built.
			request.getRequestDispatcher("/Issues/IssuesForPrintingF.xml").forward(request, response);
		}
		else if (actionId.equals(CREATE_TASK_SET))
		{
			final Map<String, String> redirectionParameters = new HashMap<String, String>(1);

			// ComponentId passed through unparsed, only so the task set form knows which topic it
			// came from.
			redirectionParameters.put("ComponentId", RequestUtilities.getUnsafeRequestParameterForRedirection(request, "ComponentId"));

			sendRedirectResponse(request, response, URIs.getLocation(request, "/Admin/AddTaskSetF.xml"), redirectionParameters);
		}
		else
		{
			throw (new ApplicationException(-101));
		}
	}

	/**
	 * Handle form submit action {@link #FILTER}<br>
	 * <br>
	 * The user is sent to the same form, with the filtered tabular list of issues.
	 *
	 * @param db
	 *            database
	 * @param cn
	 *            open connection to the database specified by db.
	 * @param request
	 *            HTTP request being processed.
	 * @param response
	 *            HTTP response being sent.
	 * @throws ApplicationException
	 *             on application errors.
	 * @throws SQLException
	 *             on database errors.
	 * @throws IOException
	 *             on I/O errors.
	 */
	protected void handleFilterAction(IDatabase db, Connection cn, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException, SQLException
	{
		// Parsed first, so an invalid ComponentId fails before the permission check and before any
		// filter is stored.
		final Integer componentId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "ComponentId", true);

		User.checkUserHasPermission(db, cn, request, Permission.PERMISSION_VIEW_ISSUES.getPermissionId());

		// The filter values are passed through unparsed. Each is both stored as a user property
		// for the topic form and put in the redirect, so the filter applies now and on later
		// visits.
		final String filterSeverity = RequestUtilities.getUnsafeRequestParameterForRedirection(request, "ktFilterSeverity");
		final String filterState = RequestUtilities.getUnsafeRequestParameterForRedirection(request, "ktFilterState");
		final String filterType = RequestUtilities.getUnsafeRequestParameterForRedirection(request, "ktFilterType");
		final String filterMilestoneId = RequestUtilities.getUnsafeRequestParameterForRedirection(request, "ktFilterMilestoneId");
		final Map<String, String> redirectionParameters = new HashMap<String, String>();

		redirectionParameters.put("ktFilterSeverity", filterSeverity);
		redirectionParameters.put("ktFilterState", filterState);
		redirectionParameters.put("ktFilterType", filterType);
		redirectionParameters.put("ktFilterMilestoneId", filterMilestoneId);

		User.setUserProperty(request, "ktFilterSeverity", filterSeverity, URIs.getLocation(request, "/Topics/TopicF.xml"), false);
		User.setUserProperty(request, "ktFilterState", filterState, URIs.getLocation(request, "/Topics/TopicF.xml"), false);
		User.setUserProperty(request, "ktFilterType", filterType, URIs.getLocation(request, "/Topics/TopicF.xml"), false);
		User.setUserProperty(request, "ktFilterMilestoneId", filterMilestoneId, URIs.getLocation(request, "/Topics/TopicF.xml"), false);

		redirectionParameters.put("ComponentId", String.valueOf(componentId));

		// Redirect the user back to the same form, displaying the issue list
		// tab.
		sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Topics/TopicF.xml"), "IssueList", redirectionParameters);
	}

	/**
	 * Handle form submit action {@link #ACT_ON_ISSUES}.<br>
	 * <br>
	 * The user is sent to the F: ACT_ON_ISSUES form, to perform some operation on the currently selected issue list members.
	 *
	 * @param db
	 *            database
	 * @param cn
	 *            open connection to the database specified by db.
	 * @param request
	 *            HTTP request being processed.
	 * @param response
	 *            HTTP response being sent.
	 * @throws ApplicationException
	 *             on application errors.
	 * @throws SQLException
	 *             on database errors.
	 * @throws IOException
	 *             on I/O errors.
	 */
	protected void handleActOnIssuesAction(IDatabase db, Connection cn, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException, SQLException
	{
		final Integer[] selectedIssueIds = ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(request, "ktSel", true);

		// The current user needs at least one of the issue editing
		// permissions to be allowed to act on issues.
		final Set<Integer> permissions = User.getPermissions(db, cn, User.getLoggedOnUserId(request));
		// Holding any one of these seven permissions is enough. Without all of them, -106 is
		// thrown before anything is stored.
		final boolean userHasAtLeastOneComponentEditingPermission = permissions.contains(Permission.PERMISSION_MODIFY_ISSUES.getPermissionId())
			|| permissions.contains(Permission.PERMISSION_MODIFY_ISSUE_STATE.getPermissionId()) || permissions.contains(Permission.PERMISSION_MODIFY_TASKS.getPermissionId())
			|| permissions.contains(Permission.PERMISSION_MODIFY_OWN_TASKS.getPermissionId()) || permissions.contains(Permission.PERMISSION_MODIFY_MILESTONES.getPermissionId())
			|| permissions.contains(Permission.PERMISSION_MODIFY_OWN_TASK_WORK_PLANNED.getPermissionId())
			|| permissions.contains(Permission.PERMISSION_MODIFY_TASK_WORK_PLANNED_AND_WORK_REMAINING.getPermissionId());

		if (!userHasAtLeastOneComponentEditingPermission)
		{
			throw (new ApplicationException(-106));
		}
		final Map<String, String> redirectionParameters = new HashMap<String, String>();

		// The selection travels as a user property rather than in the URL. For example, ids 12, 40
		// and 7 are stored as "12,40,7" for the act-on-issues form.
		User.setUserProperty(request, "SelectedIssues", StringUtils.join(selectedIssueIds, ","), URIs.getLocation(request, "/Issues/ActOnIssuesF.xml"), false);

		// If there are more issues selected than can be held on one page
		// of the result set, the user should be warned of this in the
		// next form.
		if (selectedIssueIds.length > User.getUserResultSetSize(request))
		{
			// Set only when the selection outgrows one result page. For example, 60 selected with
			// a result set size of 50.
			redirectionParameters.put("ShowMessage", "true");
		}

		// Parsed after the selection has been stored, so a bad ComponentId fails with the
		// SelectedIssues property already set.
		final Integer componentId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "ComponentId", true);

		redirectionParameters.put("ComponentId", componentId.toString());
		// The component name is looked up here and passed on, so the next form can show it.
		redirectionParameters.put("ComponentName", Component.getObjectName(db, cn, componentId));
		redirectionParameters.put("NumberOfSelectedIssues", Integer.toString(selectedIssueIds.length));
		// Lets the next form return to the page this request came from.
		redirectionParameters.put("Referer", RequestUtilities.getLocalReferrerURI(request, false));

		// Redirect the user to the form allowing them to act on the
		// selected list of issues.
		sendRedirectResponse(request, response, URIs.getLocation(request, "/Issues/ActOnIssuesF.xml"), redirectionParameters);
	}

	/**
	 * Handle form submit action {@link #DELETE_SELECTED_ISSUES}<br>
	 * <br>
	 * The user is sent to the same form, with the tabular list of issues from the selected component.
	 *
	 * @param db
	 *            database
	 * @param cn
	 *            open connection to the database specified by db.
	 * @param request
	 *            HTTP request being processed.
	 * @param response
	 *            HTTP response being sent.
	 * @throws ApplicationException
	 *             on application errors.
	 * @throws SQLException
	 *             on database errors.
	 * @throws IOException
	 *             on I/O errors.
	 */
	protected void handleDeleteSelectedAction(IDatabase db, Connection cn, HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException, SQLException
	{
		final Integer[] selectedIssueIds = ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(request, "ktSel", true);
		// Both parameters are parsed before the permission check, so malformed input fails before
		// any deletion.
		final Integer componentId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "ComponentId", true);

		User.checkUserHasPermission(db, cn, request, Permission.PERMISSION_MODIFY_ISSUES.getPermissionId());

		// Unlike the other handlers, no db.commit follows this loop. If a deletion throws, the
		// remaining ids are not attempted.
		for (int i = 0; i < selectedIssueIds.length; i++)
		{
			Issue.deleteIssueWithCommit(db, cn, User.getLoggedOnUserId(request), selectedIssueIds[i]);
		}

		final Map<String, String> redirectionParameters = new HashMap<String, String>();

		redirectionParameters.put("ComponentId", String.valueOf(componentId));

		// Redirect the user back to the same form, displaying an updated
		// issue list tab.
		sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Topics/TopicF.xml"), "IssueList", redirectionParameters);
	}
}
