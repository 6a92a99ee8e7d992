/*
 * Handles the bulk-action form that acts on a set of selected issues. doRequest reads the submit
 * action and hands it to exactly one handler. Each handler checks permissions, applies one change
 * to every selected issue id over the shared connection, commits, and redirects to the page named
 * by the Referer parameter. A state change first checks every distinct component of the selection.
 * If any component rejects the target state, the request parameters are rewritten and a
 * confirmation page is served instead of changing anything. The milestone add or move runs its own
 * conflict check and commit, then either redirects or serves its own confirmation page.
 */
package com.valdalor.webapp.ketura.servlet.issue;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.Component;
import com.valdalor.webapp.ketura.api.Issue;
import com.valdalor.webapp.ketura.api.Milestone;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.db.SchedulerDateCacheUpdater;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * Every handler writes through the connection passed into doRequest, so nothing is stored until
 * db.commit or a WithCommit milestone call runs. When handleChangeState serves its confirmation
 * page, the callers return before committing or redirecting.
 */
public class IssuesFR extends AuthenticatedArticleServlet {

	/**
	 * Parameter names come in pairs, one per form section: the act-on-individual-issues section
	 * and the Reschedule section. The boolean passed as bAction picks the Reschedule-suffixed name
	 * when true and the plain name when false, so the two sections post distinct names.
	 */
	private static final String PARAMETER_NAME_FOR_SELETED_OPTION_FOR_ACT_ON_INDIVIDUAL_ACTIONS_ON_ISSUES_SECTION = "SelectedOption";

	// Act On Individual Actions On Issues Section
	private static final String PARAMETER_NAME_FOR_PRIORITY_FOR_ACT_ON_INDIVIDUAL_ACTIONS_ON_ISSUES_SECTION = "Priority";

	private static final String PARAMETER_NAME_FOR_FIELD_SELECTED_FOR_STATE_FOR_ACT_ON_INDIVIDUAL_ACTIONS_ON_ISSUES_SECTION = "FieldSelectedForState";

	private static final String PARAMETER_NAME_FOR_VALUE_SELETED_FOR_ASSIGN_TASKS_FOR_ACT_ON_INDIVIDUAL_ACTIONS_ON_ISSUES_SECTION = "ValueSelectedForAssignTasks";

	private static final String PARAMETER_NAME_FOR_VALUE_OF_SELECTED_USER_ID_FOR_ACT_ON_INDIVIDUAL_ACTIONS_ON_ISSUES_SECTION = "ValueOfSelectedUserId";

	// Reschedule Section
	private static final String PARAMETER_NAME_FOR_FIELD_SELECTED_FOR_STATE_FOR_RESCHEDULE_SECTION = "FieldSelectedForStateReschedule";

	private static final String PARAMETER_NAME_FOR_VALUE_SELETED_FOR_ASSIGN_TASKS_FOR_RESCHEDULE_SECTION = "ValueSelectedForAssignTasksReschedule";

	private static final String PARAMETER_NAME_FOR_VALUE_OF_SELECTED_USER_ID_FOR_RESCHEDULE_SECTION = "ValueOfSelectedUserIdReschedule";

	private static final String PARAMETER_NAME_FOR_SELETED_OPTION_FOR_RESCHEDULE_SECTION = "SelectedOptionReschedule";

	private final static String PARAMETER_NAME_FOR_PRIORITY_FOR_RESCHEDULE_SECTION = "PriorityReschedule";

	// Context Value for Methods
	private static final boolean ACTION_FROM_RESCHEDULE_SECTION = true;
	/**
	 * Values passed as bAction to the shared handlers: true reads the Reschedule names, false the
	 * plain ones.
	 */
	private static final boolean ACTION_FROM_ACT_ON_INDIVIDUAL_ACTIONS_ON_ISSUES_SECTION = false;

	/**
	 * Initial capacity for the per-request set of components already checked against a target
	 * state. It only sizes the HashSet and does not cap how many components it can hold.
	 */
	private static int LIKELY_NUMBER_OF_UNIQUE_COMPONENTS_FOR_A_SET_OF_ISSUES_ACTED_UPON_BY_A_USER = 3;

	@SuppressWarnings("deprecation")
	protected void doRequest(IDatabase db, Connection con,
			HttpServletRequest oRequest, HttpServletResponse oResponse)
			throws ApplicationException, SQLException, ServletException,
			IOException {
		// Each accepted submit value maps to one handler. Any other value throws
		// ApplicationException -101 before any parameter is parsed or any data changes.
		String sSubmit = RequestUtilities.getFormSubmitAction(oRequest);
		if (sSubmit.equals("ModifySelectedIssues"))
			handleModifySelectedIssuesAction(db, con, oRequest, oResponse);
		else if (sSubmit.equals("PrintSelected")) {
			handlePrintSelectedAction(db, con, oRequest, oResponse);
		} else if (sSubmit.equals("RescheduleIssues")) {
			handleRescheduleIssuesAction(db, con, oRequest, oResponse);
		} else if (sSubmit.equals("Cancel")) {
			// Cancel passes a null notice key, which selects the plain redirect without the
			// changes-applied notice.
			redirectBackToPageInReferParam(db, con, oRequest, oResponse, null);
		} else if (sSubmit.equals("ChangeAllowedStates")) {
			handleChangeAllowedStates(db, con, oRequest, oResponse);
		} else if (sSubmit.equals("DoNotChangeStates")) {
			handleDoNotChangeStates(db, con, oRequest, oResponse);
		} else
			throw new ApplicationException(-101);
	}

	private void handleDoNotChangeStates(IDatabase db, Connection con,
			HttpServletRequest oRequest, HttpServletResponse oResponse) throws ApplicationException, SQLException, IOException {
		// Leaves every issue state as it was and only redirects back with the IssueList notice.
		redirectBackToPageInReferParam(db, con, oRequest, oResponse, "IssueList");
	}

	private void handleChangeAllowedStates(IDatabase db, Connection con,
			HttpServletRequest oRequest, HttpServletResponse oResponse) throws ApplicationException, SQLException, IOException {
		// Only the exact value AddAssociatedTaskSet turns on adding the state's task set. An
		// absent parameter or any other value leaves it false.
		String sAddTasksFromTaskSet = ValueVerifier.parseParameterValueAsString(oRequest, "AddTasksFromAssociatedTaskSet", 100, false, false);
		boolean bAddStateTaskSet = sAddTasksFromTaskSet != null && "AddAssociatedTaskSet".equals(sAddTasksFromTaskSet);

		// IssueIdIntegers and StateId are the same parameter names that handleChangeState
		// overrides before serving its confirmation page, so this handler acts on that selection
		// and target state.
		Set<Integer> setIssueIds = ValueVerifier.parseParameterValueAsSetOfPrefixedObjectIds(
				oRequest, "IssueIdIntegers", true, true, ' ');
		Integer nStateId = ValueVerifier.parseParameterValueAsOption(oRequest, "StateId", true);
		// Checkbox values come back null when the box was not posted, so a non-null value means it
		// was ticked.
		Boolean bMoveToMilestone = ValueVerifier.parseParameterValueAsBoolean(oRequest, "ktSelCheckboxForMoveOrAddIssueToMilestone", false, false);
		Boolean bAssignTasks = ValueVerifier.parseParameterValueAsBoolean(oRequest, "ktSelCheckboxForAssignTasks", false, false);

		User.checkUserHasPermission(db, con, oRequest, Permission.PERMISSION_MODIFY_ISSUE_STATE.getPermissionId());


		Integer nUserId = User.getLoggedOnUserId(oRequest);
		//ToDo Improve from 2N auth.
		Iterator<Integer> oIterator = setIssueIds.iterator();
		Set<Integer> oAuthorizedComponents = new HashSet<Integer>(LIKELY_NUMBER_OF_UNIQUE_COMPONENTS_FOR_A_SET_OF_ISSUES_ACTED_UPON_BY_A_USER);

		// Unlike handleChangeState, an issue whose component rejects the state is skipped silently
		// and the loop carries on. Only accepting components are cached, so a rejecting component
		// is queried again for each of its issues. Example: issues 7 and 8 sit in component 2,
		// which rejects the state, and issue 9 sits in component 3, which accepts it. The check
		// then runs twice for component 2 and once for component 3, and only issue 9 is updated.
		while (oIterator.hasNext()) {
			Integer oIssueId = oIterator.next();
			InMemoryResultSet oInMemoryResultSetIssueInfo =
				Issue.getIssueInfo(db, con, oIssueId);
			Integer nComponentId      = (Integer) oInMemoryResultSetIssueInfo.getObject(0, "ComponentId");
			Integer nCurrentStateId   = (Integer) oInMemoryResultSetIssueInfo.getObject(0, "State");

			// If a component has not previously been authorized, authorize for authorized components.
			boolean bAuthorized = oAuthorizedComponents.contains(nComponentId);
			if (!bAuthorized && Issue.isIssueStateTypeValidForComponent(db, con, nStateId, nComponentId)) {
				oAuthorizedComponents.add(nComponentId);
				bAuthorized = true;
			}
			if (bAuthorized)
				Issue.updateStateForIssue(db, con, oIssueId, nStateId,
						nCurrentStateId, nComponentId, nComponentId, nUserId, bAddStateTaskSet, true);

			// handleAssignTasks walks the whole issue set on each call and reads the
			// Reschedule-section parameter names.
			if (bAssignTasks != null)
				handleAssignTasks(db, con, oRequest, setIssueIds, ACTION_FROM_RESCHEDULE_SECTION);
		}
		// Saves the chosen state under the act-on-section parameter name for the referring page.
		setUserPropertiesForPage(oRequest, new String[]{PARAMETER_NAME_FOR_FIELD_SELECTED_FOR_STATE_FOR_ACT_ON_INDIVIDUAL_ACTIONS_ON_ISSUES_SECTION});

		// State and task changes are committed before the optional milestone step, which commits
		// its own additions only when it finds no conflicts.
		db.commit(con);

		// With the move box ticked, the milestone step decides the response: it redirects with the
		// Schedule notice or serves its confirmation page. Otherwise this redirects with the
		// IssueList notice.
		if (bMoveToMilestone != null) {
			handleAddOrMoveIssuesToMilestone(db, con, oRequest, oResponse, setIssueIds, "Schedule", true);
		} else {
			redirectBackToPageInReferParam(db, con, oRequest, oResponse, "IssueList");
		}
	}

	@SuppressWarnings("deprecation")
	private void handleRescheduleIssuesAction(IDatabase db, Connection con,
			HttpServletRequest oRequest,
	HttpServletResponse oResponse) throws ApplicationException, SQLException, ServletException, IOException {
		Boolean bChangeState = ValueVerifier.parseParameterValueAsBoolean(oRequest, "ktSelCheckboxForChangeState", false, false);
		Boolean bAssignTasks = ValueVerifier.parseParameterValueAsBoolean(oRequest, "ktSelCheckboxForAssignTasks", false, false);
		Boolean bMoveToMilestone = ValueVerifier.parseParameterValueAsBoolean(oRequest, "ktSelCheckboxForMoveOrAddIssueToMilestone", false, false);
		Set<Integer> setIssueIds = ValueVerifier.parseParameterValueAsSetOfPrefixedObjectIds(
				oRequest, "SelectedIssues", true, true, ' ');

		// An empty selection, or a form with no action box ticked, is rejected before any
		// permission check or change.
		if (setIssueIds.size() == 0)
			throw new ApplicationException(-105, "Expected comma list of issue ids");
		if (bChangeState == null && bAssignTasks == null && bMoveToMilestone == null)
			throw new ApplicationException(-102);

		// All four permission checks run whichever boxes are ticked, so a user without any one of
		// them cannot use this section even for a single action.
		User.checkUserHasPermission(db, con, oRequest, Permission.PERMISSION_MODIFY_MILESTONES.getPermissionId());
		User.checkUserHasPermission(db, con, oRequest, Permission.PERMISSION_MODIFY_ISSUES.getPermissionId());
		User.checkUserHasPermission(db, con, oRequest, Permission.PERMISSION_MODIFY_TASKS.getPermissionId());
		User.checkUserHasPermission(db, con, oRequest, Permission.PERMISSION_MODIFY_ISSUE_STATE.getPermissionId());


		// The nullable checkbox values are reduced to flags (ticked means non-null). These flags
		// are then stored as user properties keyed to the referrer URI.
		boolean bfChangeState = bChangeState != null;
		boolean bfAssignTasks = bAssignTasks != null;
		boolean bfMoveToMilestone = bMoveToMilestone != null;
		
		// Preserve selection for actions by using user properties.
		User.setUserProperty(oRequest, "ktSelCheckboxForChangeState", Boolean.toString(bfChangeState), RequestUtilities.getReferrerURI(oRequest, false), false);
		User.setUserProperty(oRequest, "ktSelCheckboxForAssignTasks", Boolean.toString(bfAssignTasks), RequestUtilities.getReferrerURI(oRequest, false), false);
		User.setUserProperty(oRequest, "ktSelCheckboxForMoveOrAddIssueToMilestone", Boolean.toString(bfMoveToMilestone), RequestUtilities.getReferrerURI(oRequest, false), false);

		// Process general table actions we can process immediately database changes then milestone operation.
		// *Forward to confirmation page if there is a problem.
		if (bfChangeState && handleChangeState(db, con, oRequest, oResponse, setIssueIds, true, true))
			return;
		else if (bfAssignTasks)
			handleAssignTasks(db, con, oRequest, setIssueIds, ACTION_FROM_RESCHEDULE_SECTION);
		// Commits only when a state or task change ran. If handleChangeState served the
		// confirmation page, the method has already returned and nothing is committed. The state
		// change always passes true for adding the state's task set. Task assignment still runs
		// after a state change that finished, because the else-if is reached whenever the combined
		// condition is false.
		if (bfChangeState || bfAssignTasks) db.commit(con);

		// The milestone step commits its own additions and sends the response itself. Without it,
		// the request redirects with the IssueList notice.
		if (bfMoveToMilestone == true)
			handleAddOrMoveIssuesToMilestone(db, con, oRequest, oResponse, setIssueIds, "IssueList", true);
		else
			redirectBackToPageInReferParam(db, con, oRequest, oResponse, "IssueList");
	}

	private void handlePrintSelectedAction(IDatabase db, Connection con, 
			   HttpServletRequest oRequest, HttpServletResponse oResponse) 
	throws ApplicationException, SQLException, ServletException, IOException {
		// Required Permissions
		User.checkUserHasPermission(db, con, oRequest, Permission.PERMISSION_VIEW_ISSUES.getPermissionId());
		
		// Forwards instead of redirecting, so the print page receives this same request and all of
		// its parameters.
		RequestDispatcher oRequestDispatcher = oRequest.getRequestDispatcher("/Issues/IssuesForPrintingF.xml");
		oRequestDispatcher.forward(oRequest, oResponse);
	}

	//This form is used with both issue list and milestone page, so keep that in mind.
	private void handleModifySelectedIssuesAction(IDatabase db,
			Connection con, HttpServletRequest oRequest,
			HttpServletResponse oResponse) throws ApplicationException,
			IOException, SQLException {
		// ktSel names the chosen bulk operation. It is saved among the referring page's user
		// properties before the operation runs.
		String sSelectedOption = ValueVerifier.parseParameterValueAsString(oRequest, "ktSel", 100, false, true);
		Set<Integer> setIssueIds = ValueVerifier.parseParameterValueAsSetOfPrefixedObjectIds(
				oRequest, "SelectedIssues", true, true, ' ');
		if (setIssueIds.size() == 0)
			throw new ApplicationException(-105,
					"Expected comma list of issue ids");
		
		User.checkUserHasPermission(db, con, oRequest, Permission.PERMISSION_MODIFY_ISSUES.getPermissionId());

		setUserPropertiesForPage(oRequest,
				new String[] { "ktSel" });

		// The milestone branch returns at once because handleAddOrMoveIssuesToMilestone commits
		// and sends the response itself. Every other branch falls through to the shared commit and
		// redirect. An option that matches no branch changes nothing but still commits and
		// redirects.
		if (sSelectedOption.equals("AddOrMoveIssuesToMilestone")) {
			handleAddOrMoveIssuesToMilestone(db, con, oRequest, oResponse, setIssueIds, "IssueList", false);
			return;
		} else if (sSelectedOption.equals("ChangeComponent")) {
			handleChangeComponent(db, con, oRequest, setIssueIds);
		} else if (sSelectedOption.equals("ChangeSeverity")) {
			handleChangeSeverity(db, con, oRequest, setIssueIds);
		} else if (sSelectedOption.equals("ChangeState")) {
			// Only the exact value AddAssociatedTaskSet enables the state's task set. A true
			// return from handleChangeState means the confirmation page was served, so the method
			// returns without committing or redirecting.
			boolean bAddStateTaskSet = "AddAssociatedTaskSet".equals(ValueVerifier.parseParameterValueAsString(oRequest, "AddTasksFromAssociatedTaskSet", 100, false, false));
			if (handleChangeState(db, con, oRequest, oResponse, setIssueIds, bAddStateTaskSet, false))
				return;
		} else if (sSelectedOption.equals("ChangeType")) {
			handleChangeType(db, con, oRequest, setIssueIds);
		} else if (sSelectedOption.equals("AssignTasks")) {
			handleAssignTasks(db, con, oRequest, setIssueIds, ACTION_FROM_ACT_ON_INDIVIDUAL_ACTIONS_ON_ISSUES_SECTION);
		} else if (sSelectedOption.equals("ChangeAssignedUserIdForTasks")) {
			handleChangeAssignedUserIdForTasks(db, con, oRequest, setIssueIds);
		} else if (sSelectedOption.equals("UpdatePlannedWork")) {
			handleUpdatePlannedWork(db, con, oRequest, setIssueIds);
		} else if (sSelectedOption.equals("AddTasksFromTaskSet")) {
			handleAddTasksFromTaskSet(db, con, oRequest, setIssueIds);
		} else if (sSelectedOption.equals("DeleteAllTasksFromIssues")) {
			handleDeleteAllTasksFromIssues(db, con, oRequest, setIssueIds);
		} else if (sSelectedOption.equals("DeleteTasksWithNoWorkDoneFromIssues")) {
			handleDeleteTasksWithNoWorkDoneFromIssues(db, con, oRequest, setIssueIds);
		} else if (sSelectedOption.equals("ChangeIssuesPriorities")) {
			handleChangeIssuesPriorities(db, con, oRequest, setIssueIds);
		}
		
		// The commit comes before the redirect, so the response is only decided once the changes
		// are stored.
		db.commit(con);
		redirectBackToPageInReferParam(db, con, oRequest, oResponse, "IssueList");
	}

	private static void handleChangeIssuesPriorities(IDatabase db,
			Connection con, HttpServletRequest oRequest,
			Set<Integer> setIssueIds) throws ApplicationException, SQLException {
		// The priority must be an integer from 1 to 999, parsed with the configured digit grouping
		// separator. It is passed with the context milestone id and the acting user for the whole
		// set at once.
		Integer nPriority = ValueVerifier.parseParameterValueAsIntegerWithinRange(oRequest,
				"IssuePriority", true, true, 1, 999,
				Admin.getDigitGroupingSeparator(db, con));
		Integer nContextMilestoneId = ValueVerifier.parseParameterValueAsOption(oRequest, "ContextMilestoneId", true);
		Milestone.addPriorityToSetOfIssues(db, con, User.getLoggedOnUserId(oRequest),
				nContextMilestoneId, nPriority, setIssueIds);
	}

	private static void handleDeleteTasksWithNoWorkDoneFromIssues(IDatabase db,
			Connection con, HttpServletRequest oRequest,
			Set<Integer> setIssueIds) throws ApplicationException, SQLException {
		
		// Needs task permission in addition to the issue permission the caller already checked.
		// Tasks with no work done are removed one issue at a time.
		User.checkUserHasPermission(db, con, oRequest, Permission.PERMISSION_MODIFY_TASKS.getPermissionId());
		
		Iterator<Integer> oIterator = setIssueIds.iterator();
		while (oIterator.hasNext()) {
			Integer nIssueId = oIterator.next();
			Issue.deleteIssueTasksWithNoWorkDone(db, con, User.getLoggedOnUserId(oRequest), nIssueId);
		}
	}

	private static void handleDeleteAllTasksFromIssues(IDatabase db,
			Connection con, HttpServletRequest oRequest,
			Set<Integer> setIssueIds) throws ApplicationException, SQLException {
		
		// Needs task permission in addition to the caller's issue permission. All tasks are
		// removed one issue at a time.
		User.checkUserHasPermission(db, con, oRequest, Permission.PERMISSION_MODIFY_TASKS.getPermissionId());
		
		Iterator<Integer> oIterator = setIssueIds.iterator();
		while (oIterator.hasNext()) {
			Integer nIssueId = oIterator.next();
			Issue.deleteIssueTasks(db, con, User.getLoggedOnUserId(oRequest), nIssueId);
		}
	}

	private static void handleAddTasksFromTaskSet(IDatabase db,
			Connection con, HttpServletRequest oRequest,
			Set<Integer> setIssueIds) throws ApplicationException, SQLException {
		String sMethodAddTasksFromTaskSetToIssues = "FieldSelectedForAddTasksFromTaskSetToIssues";
		// The task set id comes from an option field whose name is also used to save the choice as
		// a user property.
		Integer nTaskSetId = ValueVerifier.parseParameterValueAsOption(
				oRequest, sMethodAddTasksFromTaskSetToIssues, true);

		// Checking user has permission to modify issues.
		User.checkUserHasPermission(db,	con, oRequest, Permission.PERMISSION_MODIFY_ISSUES.getPermissionId());

		Iterator<Integer> oIterator = setIssueIds.iterator();
		while (oIterator.hasNext()) {
			Integer nIssueId = oIterator.next();
			// A fresh set is passed for each issue to collect created ids, and it is not read
			// after the call.
			Set<Integer> createdEntityIds = new HashSet<>();
			Issue.copyTasksFromTaskSet(db, con, User.getLoggedOnUserId(oRequest), false, nTaskSetId, nIssueId, createdEntityIds);
		}
		setUserPropertiesForPage(oRequest, new String[] { sMethodAddTasksFromTaskSetToIssues });
	}

	private static void handleUpdatePlannedWork(IDatabase db, Connection con,
			HttpServletRequest oRequest, Set<Integer> setIssueIds)
			throws ApplicationException, SQLException {
		Iterator<Integer> oIterator = setIssueIds.iterator();
		Integer nUserId = User.getLoggedOnUserId(oRequest);
		
		// Without the global permission, every task on an issue must be assigned to the current
		// user, and that user must also hold the own-work permission. The first issue that fails
		// throws -106, so the caller's commit is never reached. Example: user 5 holds only the
		// own-work permission. Issue 10, whose two tasks are both assigned to 5, passes. Issue 11,
		// with one task assigned to 6, throws. An issue with no tasks passes, because the loop has
		// nothing to check.
		boolean bAbleToModifyTaskWorkForAllIssues = User.hasPermission(db, con, nUserId, Permission.PERMISSION_MODIFY_TASK_WORK_PLANNED_AND_WORK_REMAINING.getPermissionId());
		boolean bAbleToModifyOwnTaskWorkForIssues = User.hasPermission(db, con, 
				nUserId, Permission.PERMISSION_MODIFY_OWN_TASK_WORK_PLANNED.getPermissionId());
		while (oIterator.hasNext()) {
			Integer nIssueId = oIterator.next();
			
			if (!bAbleToModifyTaskWorkForAllIssues) {
				//Each hash map holds one task's information.
				Vector<HashMap<String, Object>> vecTasksFromIssue = Issue.getVectorHashMapsForIssueTasks(db, con, new Object[]{nIssueId, null});
				for (HashMap<String, Object> hmTaskFromIssue : vecTasksFromIssue) {
					if (!nUserId.equals((Integer) hmTaskFromIssue.get("AssignedUserId")) ||
							!bAbleToModifyOwnTaskWorkForIssues)
						throw new ApplicationException(-106);
				}
			}
			
			// Runs only after the issue passed the check above, or straight away when the global
			// permission is held.
			Issue.setIssueTaskPlannedWorkToExpectedWork(db, con,
					nUserId, nIssueId);
		}
	}

	private static void handleChangeAssignedUserIdForTasks(IDatabase db,
			Connection con, HttpServletRequest oRequest,
			Set<Integer> setIssueIds) throws ApplicationException, SQLException {
		
		User.checkUserHasPermission(db, con, oRequest, Permission.PERMISSION_MODIFY_TASKS.getPermissionId());
		
		// Both user ids come from option fields and are passed, with the acting user, to each
		// issue's update. They are saved afterwards so the referring page keeps the pair.
		Integer nOldUserId = ValueVerifier.parseParameterValueAsOption(oRequest, "ValueOfOldUserId", true);
		Integer nNewUserId = ValueVerifier.parseParameterValueAsOption(oRequest, "ValueOfNewUserId", true);
		Iterator<Integer> oIterator = setIssueIds.iterator();
		while (oIterator.hasNext()) {
			Integer nIssueId = oIterator.next();
			Issue.updateTaskAssignedUserId(db, con, nIssueId, nOldUserId,
					nNewUserId, User.getLoggedOnUserId(oRequest));
		}
		setUserPropertiesForPage(oRequest, new String[] {
				"ValueOfOldUserId", "ValueOfNewUserId" });
	}

	private static void handleAssignTasks(IDatabase db, Connection con,
			HttpServletRequest oRequest, Set<Integer> setIssueIds, boolean bAction)
			throws ApplicationException, SQLException {
		// bAction chooses which section's pair of parameter names is read and later saved.
		String sAssignTasks = bAction ? 
				PARAMETER_NAME_FOR_VALUE_SELETED_FOR_ASSIGN_TASKS_FOR_RESCHEDULE_SECTION :
					PARAMETER_NAME_FOR_VALUE_SELETED_FOR_ASSIGN_TASKS_FOR_ACT_ON_INDIVIDUAL_ACTIONS_ON_ISSUES_SECTION;
		String sAssignedTaskAssigned = bAction ? 
				PARAMETER_NAME_FOR_VALUE_OF_SELECTED_USER_ID_FOR_RESCHEDULE_SECTION :
					PARAMETER_NAME_FOR_VALUE_OF_SELECTED_USER_ID_FOR_ACT_ON_INDIVIDUAL_ACTIONS_ON_ISSUES_SECTION;
		Integer nAssignTasks = ValueVerifier.parseParameterValueAsOption(oRequest, sAssignTasks, true);
		Integer nAssignedUser = ValueVerifier.parseParameterValueAsOption(
				oRequest, sAssignedTaskAssigned, true);

		User.checkUserHasPermission(db, con, oRequest,
				Permission.PERMISSION_MODIFY_TASKS.getPermissionId());
		Iterator<Integer> oIterator = setIssueIds.iterator();
		while (oIterator.hasNext()) {
			Integer nIssueId = oIterator.next();
			// The same assigned user and assignment choice are applied to every selected issue,
			// one issue at a time.
			Issue.assignTasksInIssueToUserId(db, con, nIssueId,
					nAssignedUser, User.getLoggedOnUserId(oRequest), nAssignTasks);
		}
		setUserPropertiesForPage(oRequest, new String[] {
				sAssignTasks, sAssignedTaskAssigned });
	}

	private static void handleChangeType(IDatabase db, Connection con,
			HttpServletRequest oRequest, Set<Integer> setIssueIds)
			throws ApplicationException, SQLException {
		User.checkUserHasPermission(db, con, oRequest, Permission.PERMISSION_MODIFY_ISSUES.getPermissionId());
		// The same issue type is applied to each selected issue, and the choice is saved under
		// FieldSelectedForIssueType for the referring page.
		Integer nIssueType = ValueVerifier.parseParameterValueAsOption(
				oRequest, "FieldSelectedForIssueType", true);
		Iterator<Integer> oIterator = setIssueIds.iterator();

		while (oIterator.hasNext()) {
			Integer nIssueId = oIterator.next();
			Issue.updateIssueType(db, con, nIssueId, nIssueType, User
					.getLoggedOnUserId(oRequest));
		}
		setUserPropertiesForPage(oRequest,
				new String[] { "FieldSelectedForIssueType" });
	}

	
	/**
	 * Returns true when it has served the confirmation page and changed nothing, and false after
	 * updating every selected issue. Callers must stop without committing or redirecting on true.
	 * It works in two passes, so no issue changes unless every component in the selection accepts
	 * the target state.
	 */
	private boolean handleChangeState(IDatabase db, Connection con,
			HttpServletRequest oRequest, HttpServletResponse oResponse,
			Set<Integer> setIssueIds, boolean bAddStateTaskSet, boolean bAction) throws ApplicationException, SQLException,
			IOException {
		final String sFieldSelectedForState = bAction ?
				PARAMETER_NAME_FOR_FIELD_SELECTED_FOR_STATE_FOR_RESCHEDULE_SECTION :
					PARAMETER_NAME_FOR_FIELD_SELECTED_FOR_STATE_FOR_ACT_ON_INDIVIDUAL_ACTIONS_ON_ISSUES_SECTION;
		
		// The parameter name depends on bAction, so each section reads and later saves its own
		// state field.
		Integer nStateId = ValueVerifier.parseParameterValueAsOption(oRequest,
				sFieldSelectedForState, true);

		User.checkUserHasPermission(db, con, oRequest,
				Permission.PERMISSION_MODIFY_ISSUE_STATE.getPermissionId());
		
		Integer nUserId = User.getLoggedOnUserId(oRequest);
		//ToDo Improve from 2N auth.
		Iterator<Integer> oIterator = setIssueIds.iterator();
		Set<Integer> oAuthorizedComponents = new HashSet<Integer>(LIKELY_NUMBER_OF_UNIQUE_COMPONENTS_FOR_A_SET_OF_ISSUES_ACTED_UPON_BY_A_USER);

		//Authorize all components selected regardless of state changing authorized.
		//If there is a component in the state changing group who can not change
		//the state to selection, we should enter change state confirmation page.
		while (oIterator.hasNext()) {
			Integer oIssueId = oIterator.next();
			InMemoryResultSet oInMemoryResultSetIssueInfo =
				Issue.getIssueInfo(db, con, oIssueId);
			Integer nComponentId      = (Integer) oInMemoryResultSetIssueInfo.getObject(0, "ComponentId");

			// If a component has not previously been authorized, authorize for authorized components.
			if (!oAuthorizedComponents.contains(nComponentId)) {
				// Components that accept the state are cached so each one is queried once. The
				// first component that rejects the state ends the check and switches to the
				// confirmation page.
				if (Issue.isIssueStateTypeValidForComponent(db, con, nStateId, nComponentId))
					oAuthorizedComponents.add(nComponentId);
				else {
					// The context milestone is rewritten only when it parses as an integer;
					// otherwise the parameter is left as posted.
					Integer nContextMilestoneId = ValueVerifier.parseParameterValueAsInteger(oRequest,
							"ContextMilestoneId", false, false, Admin.getDigitGroupingSeparator(db, con));
					if (nContextMilestoneId != null)
						RequestUtilities.overrideRequestParameterValue(oRequest, "ContextMilestoneId",
								String.valueOf(nContextMilestoneId));
					// Ids are joined with commas, for example the set {3, 12} becomes "3,12", in
					// the set's iteration order.
					RequestUtilities.overrideRequestParameterValue(oRequest, "IssueIdIntegers",
							StringUtils.join(setIssueIds.toArray(), ','));
					RequestUtilities.overrideRequestParameterValue(oRequest, "StateId", String.valueOf(nStateId));
					RequestUtilities.overrideRequestParameterValue(oRequest, "StateName",
							Issue.getIssueStateTypeName(db, con, nStateId));

					// The confirmation page depends on the referrer. The milestone page and the
					// topic page each have their own, and a single issue page throws
					// ApplicationException -1.
					String sReferingPage = ValueVerifier.parseParameterValueAsString(oRequest, "Referer", 1024, true, true);
					String sNextPage = null;
					if (sReferingPage.equals("/Milestones/MilestoneF.xml"))
						sNextPage = "/Milestones/ChangeIssueStatesConfirmationF.xml";
					else if (sReferingPage.equals("/Topics/TopicF.xml"))
						sNextPage = "/Issues/ChangeIssueStatesConfirmationF.xml";
					else if (sReferingPage.equals("/Issues/IssueF.xml"))
						throw new ApplicationException(-1); //ToDo Create Error here.
					// Serves the page within this request and returns true before any issue has
					// been updated.
					serveArticle(db, con, oRequest, oResponse, super.getServletContext().getRealPath(sNextPage));
					return true;
				}
			}
		}

		// Second pass: every component is now known to accept the state, so each issue is read
		// again and updated.
		oIterator = setIssueIds.iterator();
		while (oIterator.hasNext()) {
			Integer oIssueId = oIterator.next();
			InMemoryResultSet oInMemoryResultSetIssueInfo =
				Issue.getIssueInfo(db, con, oIssueId);
			Integer nComponentId      = (Integer) oInMemoryResultSetIssueInfo.getObject(0, "ComponentId");
			Integer nCurrentStateId   = (Integer) oInMemoryResultSetIssueInfo.getObject(0, "State");

			// The current component is passed for both component arguments. The current state is
			// read fresh for each issue.
			Issue.updateStateForIssue(db, con, oIssueId, nStateId,
					nCurrentStateId, nComponentId, nComponentId, nUserId, bAddStateTaskSet, true);
		}
		// Saves the chosen state under the section's own parameter name.
		setUserPropertiesForPage(oRequest, new String[] { sFieldSelectedForState });
		
		return false;
	}

	private static void handleChangeSeverity(IDatabase db, Connection con,
			HttpServletRequest oRequest, Set<Integer> setIssueIds)
			throws ApplicationException, SQLException {
		User.checkUserHasPermission(db, con, oRequest,
				Permission.PERMISSION_MODIFY_ISSUES.getPermissionId());
		// The same severity is applied to each selected issue, and the choice is saved for the
		// referring page.
		Integer nSeverity = ValueVerifier.parseParameterValueAsOption(
				oRequest, "FieldSelectedForSeverity", true);
		Iterator<Integer> oIterator = setIssueIds.iterator();

		while (oIterator.hasNext()) {
			Integer nIssueId = oIterator.next();
			Issue.updateSeverityForIssue(db, con, nIssueId, nSeverity, User
					.getLoggedOnUserId(oRequest));
		}
		setUserPropertiesForPage(oRequest, new String[] { "FieldSelectedForSeverity" });
	}

	private static void handleChangeComponent(IDatabase db, Connection con,
			HttpServletRequest oRequest, Set<Integer> setIssueIds)
			throws ApplicationException, SQLException {
		// Needs topic modification permission rather than issue permission. A missing selection
		// throws NullPointerException and an unknown component id throws ApplicationException
		// -11000, both before any issue is moved.
		User.checkUserHasPermission(db, con, oRequest, Permission.PERMISSION_MODIFY_TOPICS.getPermissionId());
		
		Integer nSelectedComponentId = ValueVerifier.parseParameterValueAsOption(oRequest, "FieldSelectedForComponent", true);
		if (nSelectedComponentId == null)
			throw new NullPointerException("sComponentId request parameter is missing");
		if (!Component.existsComponentId(db, con, nSelectedComponentId))
			throw new ApplicationException(-11000);
		Iterator<Integer> oIterator = setIssueIds.iterator();
		while (oIterator.hasNext()) {
			Integer nIssueId = oIterator.next();
			Issue.updateIssueComponent(db, con, nIssueId, nSelectedComponentId, User
					.getLoggedOnUserId(oRequest));
		}
		setUserPropertiesForPage(oRequest, new String[] { "FieldSelectedForComponent" });
	}

	private void handleAddOrMoveIssuesToMilestone(IDatabase db,
			Connection con, HttpServletRequest oRequest,
			HttpServletResponse oResponse, Set<Integer> setIssueIds, String sReferingPageNoticeKey, boolean bAction)
			throws ApplicationException, SQLException, IOException {
		
		User.checkUserHasPermission(db, con, oRequest,
				Permission.PERMISSION_MODIFY_MILESTONES.getPermissionId());

		// Both names follow bAction, so the Reschedule and act-on sections read their own option
		// and priority fields.
		final String PARAMETER_NAME_FOR_SELECTED_OPTION = bAction ?
				PARAMETER_NAME_FOR_SELETED_OPTION_FOR_RESCHEDULE_SECTION :
					PARAMETER_NAME_FOR_SELETED_OPTION_FOR_ACT_ON_INDIVIDUAL_ACTIONS_ON_ISSUES_SECTION;
		final String PARAMETER_NAME_FOR_PRIORITY = bAction ?
				PARAMETER_NAME_FOR_PRIORITY_FOR_RESCHEDULE_SECTION  :
					PARAMETER_NAME_FOR_PRIORITY_FOR_ACT_ON_INDIVIDUAL_ACTIONS_ON_ISSUES_SECTION;

		String sSelectedOption = ValueVerifier.parseParameterValueAsString(oRequest,
				PARAMETER_NAME_FOR_SELECTED_OPTION, 64, false, false);
		Integer nMilestoneId = ValueVerifier.parseParameterValueAsOption(oRequest,
					"MilestoneId", true);
		Integer nPriority = null;
		Integer nCurrentMilestone = null;

		// Any exception while parsing the priority, including a value outside 1 to 999, is
		// replaced by ApplicationException -12043.
		try {
			nPriority = ValueVerifier.parseParameterValueAsIntegerWithinRange(oRequest,
					PARAMETER_NAME_FOR_PRIORITY, true, true, 1, 999, Admin.getDigitGroupingSeparator(db, con));
		} catch (Exception ne) {
			throw new ApplicationException(-12043);
		}

		// A ContextMilestoneId that is not a number counts as absent, which turns the operation
		// into an add rather than a move.
		try {
			nCurrentMilestone = ValueVerifier.parseParameterValueAsInteger(oRequest,
				"ContextMilestoneId", false, false, Admin.getDigitGroupingSeparator(db, con));
		} catch (NumberFormatException ne) {
			nCurrentMilestone = null;
		}

		// A move happens only when MoveToMilestone is chosen and the target differs from the
		// context milestone. Example: with context 4 and target 4, the source passed on is null
		// and the operation is an add. With context 4 and target 9, the issues move from 4 to 9.
		boolean bSelectedOption = (sSelectedOption != null);
		boolean bEligibleMilestoneMove = bSelectedOption
				&& sSelectedOption.equals("MoveToMilestone")
				&& !nMilestoneId.equals(nCurrentMilestone);

		// Priority and target milestone are always saved; the option is saved only when one was
		// posted.
		setUserPropertiesForPage(oRequest, new String[] {
				PARAMETER_NAME_FOR_PRIORITY,
				"MilestoneId"
		});
		if (bSelectedOption)
			setUserPropertiesForPage(oRequest, new String[] {
				PARAMETER_NAME_FOR_SELECTED_OPTION
			});

		// Delegate the addition or moving of issues to milestone.
		doAddOrMoveOperation(db, con, oRequest, oResponse, setIssueIds, nPriority, nMilestoneId,
				bEligibleMilestoneMove ? nCurrentMilestone : null, sReferingPageNoticeKey);
	}

	/**
	 * Sets user properties for this page, if an alternate page (i.e. milestone-page) is the referer, then we set the
	 * properties to be applied to that page instead.
	 * @param oRequest
	 * @param sSettings
	 * @throws ApplicationException
	 */
	private static void setUserPropertiesForPage(HttpServletRequest oRequest, String[] sSettings) 
	throws ApplicationException {
		
		// Alternate referer window could be from Milestone Page or Issue Page most likely.
		String sReferer = ValueVerifier.parseParameterValueAsString(oRequest, "Referer", 15 * 1024 * 1024, true, true);

		/**
		 * Below checks that the head reference is equal to a list of constant values, used as a 
		 * reference point as to where set the properties. This will mean that in the event of any
		 * renaming of this condition, this function will need to be updated. 
		 */
		if (sReferer.equals("/Milestones/MilestoneF.xml"))
			User.setUserPropertiesForPage(oRequest, "/Milestones/ActOnIssuesF.xml", sSettings);
		else if (sReferer.equals("/Topics/TopicF.xml"))
			User.setUserPropertiesForPage(oRequest, "/Issues/ActOnIssuesF.xml", sSettings);
		else if (sReferer.equals("/Issues/IssueF.xml"))
			User.setUserPropertiesForPage(oRequest, "/Issues/IssueF.xml", sSettings);
	}

	private void redirectBackToPageInReferParam(IDatabase db, Connection con, HttpServletRequest oRequest,
			HttpServletResponse oResponse, String noticePageKey) throws IOException, ApplicationException, SQLException {
		HashMap<String, String> oParameters = new HashMap<String,String>(2);
		// The redirect target comes from the Referer parameter. Each of the three known pages gets
		// its own id parameter copied from the form, and any other referrer throws -101.
		String sReferingPage = ValueVerifier.parseParameterValueAsString(oRequest, "Referer", 1024, true, true);

		if (sReferingPage.equals("/Milestones/MilestoneF.xml")) {
			oParameters.put("MilestoneId", RequestUtilities.getUnsafeRequestParameterForRedirection(oRequest, "ContextMilestoneId"));
		} else if (sReferingPage.equals("/Topics/TopicF.xml")) {
			oParameters.put("ComponentId", RequestUtilities.getUnsafeRequestParameterForRedirection(oRequest, "ComponentId"));
		} else if (sReferingPage.equals("/Issues/IssueF.xml")) {
			oParameters.put("IssueId", RequestUtilities.getUnsafeRequestParameterForRedirection(oRequest, "SelectedIssues"));
		} else
			throw new ApplicationException(-101);

		String sFieldName = null;

		// The selection is carried back as ktSel only when its raw value is shorter than 750
		// characters, and IssueIdIntegers is preferred over SelectedIssues. Example: a
		// 900-character IssueIdIntegers with a 40-character SelectedIssues sends SelectedIssues.
		// If both are too long, no ktSel is sent.
		if (RequestUtilities.getUnsafeRequestParameterForRedirection(oRequest, "IssueIdIntegers") != null)
			if (RequestUtilities.getUnsafeRequestParameterForRedirection(oRequest, "IssueIdIntegers").length() < 750)
				sFieldName = "IssueIdIntegers";
		if (sFieldName == null)
			if (RequestUtilities.getUnsafeRequestParameterForRedirection(oRequest, "SelectedIssues") != null)
				if (RequestUtilities.getUnsafeRequestParameterForRedirection(oRequest, "SelectedIssues").length() < 750)
					sFieldName = "SelectedIssues";
		if (sFieldName != null) oParameters.put("ktSel", 
				RequestUtilities.getUnsafeRequestParameterForRedirection(oRequest, sFieldName));

		// Clears the stored SelectedIssues property for the referring page's location before
		// redirecting.
		User.setUserProperty(oRequest, "SelectedIssues", "", URIs.getLocation(oRequest, sReferingPage), false);

		// A non-null notice key adds the changes-applied notice to the redirect.
		if (noticePageKey != null)
			sendRedirectResponseWithChangesAppliedNotice(oRequest, oResponse, URIs.getLocation(oRequest, sReferingPage), noticePageKey, oParameters);
		else
			sendRedirectResponse(oRequest, oResponse, URIs.getLocation(oRequest, sReferingPage), oParameters);
	}

	/**
	 * Wraps logic for choosing to add or move selected issues to a new milestone. If none of the issues would be in
	 * conflict with the target milestone, the operation is carried out and the user is redirected back; otherwise
	 * the add issue confirmation page is served.
	 * @param db
	 * @param con
	 * @param oRequest
	 * @param oResponse
	 * @param setIssueIds
	 * @param nPriority
	 * @param nMilestoneId
	 * @param nCurrentMilestoneIdOfIssues
	 * @param sReferingPageNoticeKey
	 * @throws ApplicationException
	 * @throws SQLException
	 * @throws IOException
	 */
	private void doAddOrMoveOperation(IDatabase db, Connection con,
			HttpServletRequest oRequest, HttpServletResponse oResponse,
			Set<Integer> setIssueIds, Integer nPriority,
			Integer nMilestoneId, Integer nCurrentMilestoneIdOfIssues, String sReferingPageNoticeKey)
	throws ApplicationException, SQLException, IOException {
		/**
		 * Gather issues that would be in conflict with the move / add operation.
		 */
		Set<Integer> setIssueIdsInMilestoneThatWouldBeInConflictIfAddedTo =
			Milestone.getSubsetOfIssuesThatWouldBeInConflictIfAddedToMilestone(
				db, con, nMilestoneId, nCurrentMilestoneIdOfIssues, setIssueIds
			);
		// The conflict set is computed for the target milestone, given the source milestone (null
		// for an add). The operation runs directly only when that set is empty.
		if (setIssueIdsInMilestoneThatWouldBeInConflictIfAddedTo.isEmpty()) {
			/** No conflicts found, so apply the operation directly. */
			Integer nMilestoneToScheduleIssuesBeforeAddingToMilestoneOrNull = null;
			if (nCurrentMilestoneIdOfIssues != null) {
				// Remove the issues from the source milestone; its schedule is recached below.
				nMilestoneToScheduleIssuesBeforeAddingToMilestoneOrNull = Milestone.removeSetOfIssuesFromMilestoneLeavingScheduleCacheOutOfDate(
					db, con, User.getLoggedOnUserId(oRequest), nCurrentMilestoneIdOfIssues, setIssueIds
				);
			}
			// Adds the issues with their priority and commits. The removal from the source
			// milestone above runs on the same connection before this committing call. The source
			// milestone's schedule is queued for recaching only afterwards.
			Milestone.addIssuesToMilestoneRemovingConflictsUpdatingScheduleCachesWithCommit(
				db, con, User.getLoggedOnUserId(oRequest), nMilestoneId, nPriority, setIssueIds
			);
			if (nMilestoneToScheduleIssuesBeforeAddingToMilestoneOrNull != null) 
				SchedulerDateCacheUpdater.addProjectToRecacheQueue(nMilestoneToScheduleIssuesBeforeAddingToMilestoneOrNull);
			
			// Redirects back with the caller's notice key once the add or move is stored.
			redirectBackToPageInReferParam(db, con, oRequest, oResponse, sReferingPageNoticeKey);
			return;
		}
		
		// Bounce back confirm overriding...
		RequestUtilities.overrideRequestParameterValue(oRequest, 
				"IssueIdIntegers", StringUtils.join(setIssueIds.toArray(), ','));
		// These overrides use the plain Priority and SelectedOption names whichever section
		// posted. SelectedOption becomes MoveToMilestone whenever a source milestone was given,
		// and otherwise keeps the posted value.
		RequestUtilities.overrideRequestParameterValue(oRequest, "Priority", String.valueOf(nPriority));
		RequestUtilities.overrideRequestParameterValue(oRequest, "MilestoneId", String.valueOf(nMilestoneId));
		RequestUtilities.overrideRequestParameterValue(oRequest, "SelectedOption", 
				nCurrentMilestoneIdOfIssues != null ? "MoveToMilestone" :
				RequestUtilities.getUnsafeRequestParameterForRedirection(oRequest, "SelectedOption"));
		
		// Serves the confirmation page within this request instead of redirecting, and makes no
		// milestone change on this path.
		serveArticle(db, con, oRequest, oResponse, super.getServletContext().getRealPath("/Milestones/AddIssueConfirmationF.xml"));
	}
}
