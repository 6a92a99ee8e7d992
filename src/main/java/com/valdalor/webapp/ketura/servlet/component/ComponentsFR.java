/*
 * Handles form submissions that manage components: doRequest reads the submitted action name and
 * passes the request to one handler per action, or throws ApplicationException(-101) for any other
 * name. Handlers that change database rows parse their request parameters, check a permission
 * through User, call Component for each affected id, commit the connection once at the end and
 * then redirect to a page and tab. The act-on-selected and modify handlers form a two-request flow
 * through ActOnTopicsF: the first packs the chosen component ids into redirect parameters, and the
 * second reads component ids back along with operation ids posted in ktSel. Per-page user
 * properties record which operations and source options were last applied on ActOnTopicsF.
 */
package com.valdalor.webapp.ketura.servlet.component;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.webapp.ketura.api.Component;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The database and connection arrive through doRequest, and each handler that writes rows commits
 * that connection itself before it redirects.
 */
public class ComponentsFR extends AuthenticatedArticleServlet
{
	/**
	 * Serves as both the request parameter that holds the filter style and the user property name
	 * it is saved under on two pages.
	 */
	private static final String PARAMETER_NAME_FILTER_ISSUE_TOPIC_DETAILS = "ktFilterIssueTopicsDetails";

	/**
	 * Submit action values that doRequest matches against the posted action, one branch per value.
	 */
	private static final String ACT_ON_SELECTED_COMPONENTS = "ActOnSelected";

	private static final String ADD_COMPONENT = "Add";

	private static final String DELETE_COMPONENTS = "DeleteSelected";

	private static final String MODIFY_COMPONENTS = "ModifySelectedComponents";

	private static final String CANCEL = "Cancel";

	private static final String APPLY_DEFAULT_MILESTONE = "ApplyDefaultMilestone";

	private static final String APPLY_DEFAULT_MILESTONES = "ApplyDefaultMilestones";

	/**
	 * Operation ids compared with the ids posted in ktSel by the modify step; their string forms
	 * "2", "1" and "3" are also the user property names that flag an operation as applied on
	 * ActOnTopicsF.
	 */
	private static final Integer CHANGE_STATE_BEHAVIOUR = 2;

	private static final Integer CHANGE_WORK_FLOW = 1;

	private static final Integer CHANGE_NEW_ISSUES_MILESTONE = 3;

	/**
	 * Names the redirect parameter that carries the chosen component ids to ActOnTopicsF, and the
	 * parameter read back when the modify form is submitted.
	 */
	private static final String SELECTED_COMPONENTS = "SelectedComponents";

	private static final String ACTION_FILTER_ISSUE_TOPICS_DETAILS = "FilterIssueTopicsDetails";

	@Override
	protected void doRequest(IDatabase database, Connection databaseConnection, HttpServletRequest request,
			HttpServletResponse response) throws ApplicationException, SQLException, ServletException, IOException
	{
		// All action values are distinct, so at most one branch matches and the order of the tests
		// does not change the result.
		final String action = RequestUtilities.getFormSubmitAction(request);

		if (action.equals(ADD_COMPONENT))
		{
			// Adding only redirects to the add page, so no permission check or write happens here.
			sendRedirectResponse(request, response, URIs.getLocation(request, "/Topics/AddTopicF.xml"), null);
		}
		else if (action.equals(DELETE_COMPONENTS))
		{
			handleDeleteSelectedAction(database, databaseConnection, request, response);
		}
		else if (action.equals(ACT_ON_SELECTED_COMPONENTS))
		{
			handleActOnComponentsAction(database, databaseConnection, request, response);
		}
		else if (action.equals(MODIFY_COMPONENTS))
		{
			handleModifySelectedComponentsAction(database, databaseConnection, request, response);
		}
		else if (action.equals(CANCEL))
		{
			sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request,
					"/Admin/TaskSetsF.xml"), "Workflow", null);
		}
		else if (action.equals(APPLY_DEFAULT_MILESTONE))
		{
			handleApplyDefaultMilestoneAction(database, databaseConnection, request, response);
		}
		else if (action.equals(APPLY_DEFAULT_MILESTONES))
		{
			handleApplyDefaultMilestonesAction(database, databaseConnection, request, response);
		}
		else if (action.equals(ACTION_FILTER_ISSUE_TOPICS_DETAILS))
		{
			handleIssueTopicsFilterDetailsAction(request, response);
		}
		else
		{
			throw new ApplicationException(-101);
		}
	}

	private void handleApplyDefaultMilestoneAction(IDatabase database, Connection databaseConnection,
			HttpServletRequest request, HttpServletResponse response) throws IOException, ApplicationException,
			SQLException
	{
		// The helper commits before returning, so the redirect is sent only after the changes are
		// stored; if it throws, no redirect is sent.
		defaultMilestoneActionsHelper(database, databaseConnection, request);

		// Redirect back to 'NewIssues' tab on ConfigureF

		HashMap<String, String> hashParameters = new HashMap<String, String>();
		// Passes the posted ComponentId through to the redirect so ConfigureF receives the same
		// component id the form submitted.
		hashParameters.put("ComponentId", RequestUtilities
				.getUnsafeRequestParameterForRedirection(request, "ComponentId"));

		sendRedirectResponseWithChangesAppliedNotice(request, response, URIs.getLocation(request,
				"/Topics/ConfigureF.xml"), "NewIssues", hashParameters);
	}

	private void handleApplyDefaultMilestonesAction(IDatabase database, Connection databaseConnection,
			HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException,
			SQLException
	{
		// Same update and commit as the single-component action; only the redirect target differs.
		defaultMilestoneActionsHelper(database, databaseConnection, request);

		// Redirect back to 'Workflow' tab on TaskSetsF

		sendRedirectResponseWithChangesAppliedNotice(request, response, URIs.getLocation(request,
				"/Admin/TaskSetsF.xml"), "Workflow", null);
	}

	/**
	 * Applies a new default milestone to each posted component whose milestone differs from the
	 * value the form originally showed, then commits once.
	 */
	private void defaultMilestoneActionsHelper(IDatabase database, Connection databaseConnection,
			HttpServletRequest request) throws ApplicationException, SQLException
	{
		// The three arrays are parallel: index i of componentIds, milestoneIds and
		// originalMilestoneIds all describe the same form row.
		Integer[] componentIds = ValueVerifier.parseParameterValuesAsIntegerObjectIds(request,
				"ComponentId", true);

		Integer[] milestoneIds = ValueVerifier.parseParameterValuesAsIntegers(request,
				"AddNewIssuesToMilestone", false, true, '&');

		Integer[] originalMilestoneIds = ValueVerifier.parseOriginalParameterValuesAsIntegers(request,
				"AddNewIssuesToMilestone", false, true, '&');

		// The permission is checked after parsing but before any write, so a user without it
		// changes nothing.
		User.checkUserHasPermission(database, databaseConnection, request,
				Permission.PERMISSION_VIEW_MODIFY_GLOBAL_ISSUE_SETTINGS.getPermissionId());

		// The loop relies on the three lengths being equal, and this check runs only when JVM
		// assertions are enabled.
		assert milestoneIds.length == originalMilestoneIds.length && milestoneIds.length == componentIds.length;

		for (int i = 0; i < milestoneIds.length; i++)
		{

			// A null-aware inequality: new 5 with original 5 is skipped; new null with original 7
			// is updated through the second clause; new 4 with original null is updated through
			// the first; both null is skipped.
			if ((milestoneIds[i] != null && !milestoneIds[i].equals(originalMilestoneIds[i]))
					|| (originalMilestoneIds[i] != null && !originalMilestoneIds[i].equals(milestoneIds[i])))
			{
				Component.updateComponentDefaultMilestone(database, databaseConnection, Localization
						.getPreferredSupportedLocaleFromRequest(getServletContext(), request), User
						.getLoggedOnUserId(request), componentIds[i], milestoneIds[i], originalMilestoneIds[i]);
			}
		}

		// One commit covers every row updated above.
		database.commit(databaseConnection);
	}

	private void handleDeleteSelectedAction(IDatabase database, Connection databaseConnection,
			HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException,
			SQLException
	{
		// In this action ktSel holds the ids of the components ticked on the page.
		Integer[] componentIds = ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(request,
				"ktSel", true);

		User.checkUserHasPermission(database, databaseConnection, request, Permission.PERMISSION_MODIFY_TOPICS
				.getPermissionId());

		// Each selected component is deleted in turn, and the single commit after the loop stores
		// all deletions together.
		for (int i = 0; i < componentIds.length; i++)
		{
			Component.deleteComponent(database, databaseConnection, User.getLoggedOnUserId(request), componentIds[i]);
		}

		database.commit(databaseConnection);

		sendRedirectResponseWithChangesAppliedNotice(request, response, URIs.getLocation(request,
				"/Admin/GlobalIssueSettingsF.xml"), "IssueTopics", null);
	}

	/**
	 * Makes no database change and checks no permission; it only forwards the selection to
	 * ActOnTopicsF.
	 */
	private void handleActOnComponentsAction(IDatabase database, Connection databaseConnection,
			HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException,
			SQLException
	{
		/*
		 * Redirect to ActOnTopicsF with selected components encoded as a comma separated list
		 */
		Integer[] componentsSelected = ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(request,
				"ktSel", true);

		HashMap<String, String> hashParameters = new HashMap<String, String>();
		StringBuffer componentBuffer = new StringBuffer();

		for (int i = 0; i < componentsSelected.length; i++)
		{
			componentBuffer.append(componentsSelected[i].toString()).append(",");
		}

		// ShowMessage is added only when more components are selected than the user's result set
		// size.
		if (componentsSelected.length > User.getUserResultSetSize(request))
		{
			hashParameters.put("ShowMessage", Boolean.toString(true));
		}

		String componentStr = componentBuffer.toString();

		// Removes the trailing comma left by the loop, so ids 3 and 8 become "3,8," and then
		// "3,8".
		hashParameters.put(SELECTED_COMPONENTS, componentStr.substring(0, componentStr.length() - 1));

		// Number of components selected

		hashParameters.put("NumberOfSelectedComponents", String.valueOf(componentsSelected.length));

		// The page the user came from

		hashParameters.put("Referer", RequestUtilities
				.getLocalReferrerURI(request, true));

		sendRedirectResponse(request, response, URIs.getLocation(request, "/Topics/ActOnTopicsF.xml"),
				hashParameters);
	}

	private void handleModifySelectedComponentsAction(IDatabase database, Connection databaseConnection,
			HttpServletRequest request, HttpServletResponse response) throws ApplicationException, IOException,
			SQLException
	{
		// Here ktSel holds the ids of the chosen operations (1, 2 or 3), not component ids.
		HashMap<Integer, Integer> currentOperations = getMapOfSelectedOperations(request);
		// Target component ids are read from a single space-separated parameter value and
		// collected into a Set, so a repeated id is handled once.
		Set<Integer> componentIds = ValueVerifier.parseParameterValueAsSetOfPrefixedObjectIds(request,
				SELECTED_COMPONENTS, true, true, ' ');

		User.checkUserHasPermission(database, databaseConnection, request, Permission.PERMISSION_MODIFY_TOPICS
				.getPermissionId());

		// Reset the per-operation user properties of ActOnTopicsF before applying the selected ones

		clearUserPropertyForPage(request);

		// Operations run in the fixed order 1, 2, 3 whatever order they were ticked in; if any
		// handler throws, the commit below is not reached.
		if (currentOperations.containsKey(CHANGE_WORK_FLOW))
		{
			handleChangeIssueStateTransition(database, databaseConnection, request, componentIds);
		}

		if (currentOperations.containsKey(CHANGE_STATE_BEHAVIOUR))
		{
			handleCopyStateBehaviour(database, databaseConnection, request, componentIds);
		}

		if (currentOperations.containsKey(CHANGE_NEW_ISSUES_MILESTONE))
		{
			handleCopyNewIssuesMilestone(database, databaseConnection, request, componentIds);
		}

		// One commit covers every copy made by the selected operations.
		database.commit(databaseConnection);

		sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request,
				"/Admin/TaskSetsF.xml"), "Workflow", null);
	}

	/*
	 * Copy Issue State transitions helper methods
	 */
	private void handleChangeIssueStateTransition(IDatabase database, Connection databasConnection,
			HttpServletRequest request, Set<Integer> componentIds) throws ApplicationException, SQLException
	{
		// Resolves the component whose transitions are copied to every id in componentIds.
		Integer sourceComponentId = ValueVerifier.parseParameterValueAsIntegerObjectId(request,
				"ComponentWorkFlowSelected", true);

		// Every selected component receives a copy of the source component's transitions.
		// A missing or unknown source throws -11000 before anything is copied.
		if (sourceComponentId != null && Component.existsComponentId(database, databasConnection, sourceComponentId))
		{
			for (Integer componentId : componentIds)
			{
				Component.copyIssueStateTransitions(database, databasConnection, sourceComponentId, componentId);
			}

			// Remember the selected option and mark this operation as selected

			User.setUserPropertiesForPage(request, "/Topics/ActOnTopicsF.xml",
					new String[]
					{ "ComponentWorkFlowSelected" });

			// Flags operation 1 as applied, overriding the "0" set by clearUserPropertyForPage
			// earlier in the same request.
			User.setUserProperty(request, CHANGE_WORK_FLOW.toString(), "1", URIs.getLocation(request,
					"/Topics/ActOnTopicsF.xml"), false);
		}
		else
		{
			throw new ApplicationException(-11000);
		}
	}

	/*
	 * Copy State behaviour helper methods
	 */
	private void handleCopyStateBehaviour(IDatabase database, Connection databaseConnection,
			HttpServletRequest request, Set<Integer> componentIds) throws ApplicationException, SQLException
	{
		// Resolves the component whose state behaviour configuration is copied to every id in
		// componentIds.
		Integer sourceComponentId = ValueVerifier.parseParameterValueAsIntegerObjectId(request,
				"ComponentSelectedForChangeStateBehaviour", true);

		// The source must be present and exist before any target is touched; otherwise -11000 is
		// thrown and no copy happens.
		if (sourceComponentId != null
				&& Component.existsComponentId(database, databaseConnection, sourceComponentId))
		{
			for (Integer componentId : componentIds)
			{
				Component.copyStateBehaviourConfiguration(database, databaseConnection, sourceComponentId,
						componentId);
			}

			/*
			 * Mark this operation as selected and remember the selected option
			 */
			User.setUserProperty(request, CHANGE_STATE_BEHAVIOUR.toString(), "1", URIs.getLocation(request,
					"/Topics/ActOnTopicsF.xml"), false);

			User.setUserPropertiesForPage(request, "/Topics/ActOnTopicsF.xml",
					new String[]
					{ "ComponentSelectedForChangeStateBehaviour" });
		}
		else
		{
			throw new ApplicationException(-11000);
		}
	}

	/*
	 * Copy New Issues Milestone helper methods
	 */
	private void handleCopyNewIssuesMilestone(IDatabase database, Connection databaseConnection,
			HttpServletRequest request, Set<Integer> componentIds) throws ApplicationException, SQLException
	{
		// The component whose new issues milestone configuration is copied

		Integer sourceComponentId = ValueVerifier.parseParameterValueAsIntegerObjectId(request,
				"ComponentSelectedForChangeNewIssuesMilestone", true);

		if (sourceComponentId != null && Component.existsComponentId(database, databaseConnection, sourceComponentId))
		{
			for (Integer componentId : componentIds)
			{
				Component.copyNewIssuesMilestoneConfiguration(database, databaseConnection, sourceComponentId, componentId);
			}

			/*
			 * Mark this operation as selected and remember the selected option
			 */
			User.setUserProperty(request, CHANGE_NEW_ISSUES_MILESTONE.toString(), "1", URIs.getLocation(request,
					"/Topics/ActOnTopicsF.xml"), false);

			User.setUserPropertiesForPage(request, "/Topics/ActOnTopicsF.xml",
					new String[]
					{ "ComponentSelectedForChangeNewIssuesMilestone" });
		}
		else
		{
			throw new ApplicationException(-11000);
		}
	}

	/**
	 * Writes "0" for all three operation flags on ActOnTopicsF, so after a modify request only the
	 * operations applied in that request are flagged "1".
	 */
	private void clearUserPropertyForPage(HttpServletRequest request)
	{
		User.setUserProperty(request, CHANGE_STATE_BEHAVIOUR.toString(), "0", URIs.getLocation(request,
				"/Topics/ActOnTopicsF.xml"), false);

		User.setUserProperty(request, CHANGE_WORK_FLOW.toString(), "0", URIs.getLocation(request,
				"/Topics/ActOnTopicsF.xml"), false);

		User.setUserProperty(request, CHANGE_NEW_ISSUES_MILESTONE.toString(), "0", URIs.getLocation(request,
				"/Topics/ActOnTopicsF.xml"), false);
	}

	/*
	 * Local helper methods
	 */
	private HashMap<Integer, Integer> getMapOfSelectedOperations(HttpServletRequest request) throws ApplicationException
	{
		// The map is used as a set: each selected operation id is stored as both key and value,
		// and callers only test containsKey.
		HashMap<Integer, Integer> currentUserOperations = new HashMap<Integer, Integer>();

		Integer[] operationsSelected = ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(request,
				"ktSel", true);

		// When no operation is selected the empty map is returned, and the modify step then
		// applies nothing but still commits and redirects.
		if (operationsSelected == null)
		{
			return currentUserOperations;
		}

		for (int i = 0; i < operationsSelected.length; i++)
		{
			currentUserOperations.put(operationsSelected[i], operationsSelected[i]);
		}

		return currentUserOperations;
	}

	private void handleIssueTopicsFilterDetailsAction(HttpServletRequest request, HttpServletResponse response)
			throws ApplicationException, IOException
	{
		// Reads the filter style value that is stored below for two pages.
		String filterByStyle = ValueVerifier.parseParameterValueAsString(request,
				PARAMETER_NAME_FILTER_ISSUE_TOPIC_DETAILS, 32, true,
				true);

		// Saves the style for the page the request came from, so that page shows the same filter
		// when it is shown again.
		User.setUserProperty(request, PARAMETER_NAME_FILTER_ISSUE_TOPIC_DETAILS, filterByStyle, RequestUtilities
				.getReferrerURI(request, false), false);

		// Saves the same style for the milestone printing page, so both pages share the chosen
		// filter.
		User.setUserProperty(request, PARAMETER_NAME_FILTER_ISSUE_TOPIC_DETAILS, filterByStyle, URIs.getLocation(
				request, "/Milestones/MilestoneForPrintingF.xml"), false);

		// Redirects to the IssueTopics tab whatever the referring page was.
		sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request,
				"/Admin/GlobalIssueSettingsF.xml"), "IssueTopics", null);
	}
}
