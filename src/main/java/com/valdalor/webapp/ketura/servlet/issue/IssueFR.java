/*
 * Handles the form submissions posted from the issue pages. doRequest reads the submit action name
 * and passes the request to one handler. Handlers that change data parse each field, check the
 * user's permission, update through Issue or Milestone, commit on the shared connection, and then
 * redirect to an issue page with a chosen tab, usually with a changes-applied notice. Handlers
 * that only navigate check nothing and redirect with the parsed IssueId. Edit handlers read each
 * field together with the value the form was rendered with, so fields left out fall back to that
 * value and only real changes need permission.
 */
package com.valdalor.webapp.ketura.servlet.issue;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.Issue;
import com.valdalor.webapp.ketura.api.Milestone;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.api.Utils;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;
import com.valdalor.webapp.ketura.servlet.ValueVerifier;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * Request handler for the issue form. It holds no instance state; every handler works only from
 * its arguments, so the same servlet instance can serve concurrent requests.
 */
public class IssueFR extends AuthenticatedArticleServlet {
	/**
	 * Submit action names. doRequest compares each one exactly, with case, against the value from
	 * RequestUtilities.getFormSubmitAction.
	 */
	private static final String SHOW_WORK_ACTIVITY_FOR_PERIOD = "Show";
	private static final String APPLY = "Apply";
	private static final String ADD_ATTACHMENT = "AddAttachment";
	private static final String DELETE_SELECTED_CONTACTS = "DeleteSelectedContacts";
	private static final String ADD_CONTACT = "AddContact";
	private static final String ADD_COMMENT = "AddComment";
	private static final String DELETE_SELECTED_RELATED_ISSUES = "DeleteSelectedRelatedIssues";
	private static final String ADD_RELATED_ISSUE = "AddRelatedIssue";
	private static final String DELETE_SELECTED_ATTACHMENTS = "DeleteSelectedAttachments";
	private static final String FILTER = "Filter";
	private static final String UPDATE_TASK_SET = "UpdateTaskSet";
	private static final String TASK_SET_CATEGORY = "TaskSetCategory";

	/**
	 * Parameter names posted by the schedule table. The priority and date handler reads them from
	 * the request, not from the issue details form.
	 */
	private static final String MILESTONE_ID = "MilestoneIdInScheduleTable";
	private static final String ISSUE_PRIORITY = "PriorityInScheduleTable";
	private static final String REMOVE_ISSUE_FROM_SELECTED_MILESTONE = "RemoveIssueFromMilestones";
	private static final String SET_ISSUE_START_AND_END_DATES = "IssueStartAndEndDate";

	private static final String RESET_ISSUE_DETAILS_FORM = "ResetIssueDetailsForm";

	/**
	 * The two placeholders are bound in order as component id and then issue state.
	 * handleApplyAction reads the single PromptForComment column from the result as a Boolean.
	 */
	private static final String SQL_GET_PROMPT_FOR_COMMENT_VALUE = "SELECT PromptForComment FROM tblComponentIssueStates WHERE ComponentId = ? AND IssueState = ? ";

	/**
	 * The one parameter that carries the issue id between pages. Most handlers parse it as an
	 * integer; the redirect helpers copy it as raw text.
	 */
	private static final String REQUEST_PARAMETER_NAME_FOR_ISSUE_ID = "IssueId";

	/**
	 * Set to "true" on the comment page redirect when the update added unassigned tasks, so that
	 * page also knows to show them.
	 */
	private static final String REQUEST_PARAMETER_NAME_FOR_SHOWING_UNASSIGNED_TASKS_SECTION = "ShowUnassignedTasks";

	@Override
	protected void doRequest(IDatabase idb, Connection conn, HttpServletRequest req, HttpServletResponse resp)
			throws ApplicationException, IOException, SQLException, ServletException {
		// The action string is the only thing that chooses a handler. Each handler then reads its
		// own parameters.
		final String SUBMIT_ACTION = RequestUtilities.getFormSubmitAction(req);

		// The branches are tested in order and match only exact names. Any other value reaches the
		// final else, which throws ApplicationException with code -101, so nothing is changed and
		// no redirect is sent.
		if (SUBMIT_ACTION.equals(APPLY))
			handleApplyAction(idb, conn, req, resp);
		else if (SUBMIT_ACTION.equals(ADD_ATTACHMENT))
			handleAddAttachmentAction(req, resp);
		else if (SUBMIT_ACTION.equals(DELETE_SELECTED_ATTACHMENTS))
			handleDeleteSelectedAttachmentsAction(idb, conn, req, resp);
		else if (SUBMIT_ACTION.equals(ADD_RELATED_ISSUE))
			handleAddRelatedIssueAction(req, resp);
		else if (SUBMIT_ACTION.equals(DELETE_SELECTED_RELATED_ISSUES))
			handleDeleteSelectedRelatedIssuesAction(idb, conn, req, resp);
		else if (SUBMIT_ACTION.equals(ADD_COMMENT))
			handleAddCommentAction(req, resp);
		else if (SUBMIT_ACTION.equals(ADD_CONTACT))
			handleAddContactAction(req, resp);
		else if (SUBMIT_ACTION.equals(DELETE_SELECTED_CONTACTS))
			handleDeleteSelectedContactsAction(idb, conn, req, resp);
		else if (SUBMIT_ACTION.equals(FILTER))
			handleFilterAction(idb, conn, req, resp);
		else if (SUBMIT_ACTION.equals(UPDATE_TASK_SET))
			handleUpdateTaskSetAction(idb, conn, req, resp);
		else if (SUBMIT_ACTION.equals(REMOVE_ISSUE_FROM_SELECTED_MILESTONE))
			handleRemoveIssueFromMilestonesAction(idb, conn, req, resp);
		else if (SUBMIT_ACTION.equals(SET_ISSUE_START_AND_END_DATES))
			handleSetIssueStartAndEndDatesAction(idb, conn, req, resp);
		else if (SUBMIT_ACTION.equals(RESET_ISSUE_DETAILS_FORM))
			handleResetIssueDetailsForm(req, resp);
		else if (SUBMIT_ACTION.equals(SHOW_WORK_ACTIVITY_FOR_PERIOD))
			handleShowWorkActivityForPeriodAction(idb, conn, req, resp);
		else {
			// An unexpected submit action was received!
			throw new ApplicationException(-101);
		}
	}

	/**
	 * Saves the date range chosen for the activity view and sends the user back to the page they
	 * came from with the Activity tab selected. It needs only view permission because no issue
	 * data changes.
	 */
	protected void handleShowWorkActivityForPeriodAction(IDatabase idb, Connection conn, HttpServletRequest req,
			HttpServletResponse resp) throws ApplicationException, IOException, SQLException {
		User.checkUserHasPermission(idb, conn, req, com.valdalor.webapp.ketura.constants.Permission.PERMISSION_VIEW_ISSUES.getPermissionId());

		// The issue id is copied as raw text into the redirect parameters, so the page that comes
		// back shows the same issue.
		final HashMap<String, String> sourceRequestParams = new HashMap<String, String>();
		final String issueIdParameter = REQUEST_PARAMETER_NAME_FOR_ISSUE_ID;
		sourceRequestParams.put(issueIdParameter,
				RequestUtilities.getUnsafeRequestParameterForRedirection(req, issueIdParameter));

		// The date range control is parsed against the IssueF.xml page location. The chosen period
		// is stored in the user's properties, so the Activity tab can read it after the redirect
		// instead of taking it from the URL.
		ValueVerifier.parseParameterDateRangeControlUsingAndUpdatingUserProperties(idb, conn, req, getServletContext(),
				com.valdalor.webapp.ketura.constants.URIs.getLocation(req, "/Issues/IssueF.xml"));

		// Goes to the referrer URI, not a fixed page, so the user returns to whichever view posted
		// the form.
		sendRedirectResponseWithSelectedTab(req, resp, RequestUtilities.getReferrerURI(req, false), "Activity",
				sourceRequestParams);
	}

	/**
	 * Sends the user to the page for adding a contact. This handler checks no permission and
	 * writes nothing to the database.
	 */
	private void handleAddContactAction(HttpServletRequest req, HttpServletResponse resp)
			throws ApplicationException, IOException {
		// The id is parsed as an integer and then turned back into a string for the redirect. Only
		// a value that parses as an id is passed on, not the raw request text.
		final Integer ISSUE_ID = com.valdalor.appserver.http.request.ValueVerifier.parseParameterValueAsIntegerObjectId(req,
				REQUEST_PARAMETER_NAME_FOR_ISSUE_ID, true);

		final HashMap<String, String> targetRequestParameters = new HashMap<String, String>(1);
		targetRequestParameters.put("IssueId", String.valueOf(ISSUE_ID));

		sendRedirectResponse(req, resp,
				com.valdalor.webapp.ketura.constants.URIs.getLocation(req, "/Issues/AddContactToIssueF.xml"),
				targetRequestParameters);
	}

	/**
	 * Opens the add-comment page with the CommentDetails tab selected. It is the same target that
	 * handleApplyAction uses when a state change asks for a comment.
	 */
	private void handleAddCommentAction(HttpServletRequest req, HttpServletResponse resp)
			throws ApplicationException, IOException {
		final Integer ISSUE_ID = com.valdalor.appserver.http.request.ValueVerifier.parseParameterValueAsIntegerObjectId(req,
				REQUEST_PARAMETER_NAME_FOR_ISSUE_ID, true);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("IssueId", String.valueOf(ISSUE_ID));

		sendRedirectResponseWithSelectedTab(req, resp,
				com.valdalor.webapp.ketura.constants.URIs.getLocation(req, "/Issues/AddCommentF.xml"), "CommentDetails",
				params);
	}

	/**
	 * Sends the user to the related-issue picker for this issue. No data changes here.
	 */
	private void handleAddRelatedIssueAction(HttpServletRequest req, HttpServletResponse resp)
			throws ApplicationException, IOException {
		final Integer ISSUE_ID = com.valdalor.appserver.http.request.ValueVerifier.parseParameterValueAsIntegerObjectId(req,
				REQUEST_PARAMETER_NAME_FOR_ISSUE_ID, true);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("IssueId", String.valueOf(ISSUE_ID));

		sendRedirectResponse(req, resp,
				com.valdalor.webapp.ketura.constants.URIs.getLocation(req, "/Issues/AddRelatedIssueF.xml"), params);
	}

	/**
	 * Sends the user to the attachment upload page for this issue. No data changes here.
	 */
	private void handleAddAttachmentAction(HttpServletRequest req, HttpServletResponse resp)
			throws ApplicationException, IOException {
		final Integer ISSUE_ID = com.valdalor.appserver.http.request.ValueVerifier.parseParameterValueAsIntegerObjectId(req,
				REQUEST_PARAMETER_NAME_FOR_ISSUE_ID, true);

		final HashMap<String, String> targetRequestParameters = new HashMap<String, String>(1);
		targetRequestParameters.put("IssueId", String.valueOf(ISSUE_ID));

		sendRedirectResponse(req, resp,
				com.valdalor.webapp.ketura.constants.URIs.getLocation(req, "/Issues/AddAttachmentF.xml"),
				targetRequestParameters);
	}

	/**
	 * Saves the issue details form. It parses every submitted field and its original value, checks
	 * permission only for fields that changed, updates and commits, and then picks one of three
	 * redirects. It goes to the comment page if the new state asks for a comment, to the
	 * unassigned-tasks page if tasks were added, or back to the issue page.
	 */
	protected void handleApplyAction(IDatabase idb, Connection conn, HttpServletRequest req, HttpServletResponse resp)
			throws ApplicationException, IOException, SQLException {
		// The issue id is parsed first. Every later step, including the update and the redirects,
		// is keyed on it.
		final Integer ISSUE_ID = com.valdalor.appserver.http.request.ValueVerifier.parseParameterValueAsIntegerObjectId(req,
				REQUEST_PARAMETER_NAME_FOR_ISSUE_ID, true);

		// Summary is limited to 255 characters. The boolean arguments differ from those used for
		// the original summary below, so the submitted and original values are not parsed under
		// the same settings.
		final String SUMMARY = com.valdalor.appserver.http.request.ValueVerifier.parseParameterValueAsString(req, "Summary",
				255, true, false);
		// Description allows up to 15728640 characters, which is 15 × 1048576.
		final String DESCRIPTION = com.valdalor.appserver.http.request.ValueVerifier.parseParameterValueAsString(req, "Description",
				15728640, false, false);
		// Option fields come back as Integer ids. A null here is treated as not submitted, and the
		// update then falls back to the original value.
		final Integer TYPE_ID = com.valdalor.appserver.http.request.ValueVerifier.parseParameterValueAsOption(req, "IssueType", false);

		final Integer STATE = com.valdalor.appserver.http.request.ValueVerifier.parseParameterValueAsOption(req, "State", false);
		final Integer COMPONENT_ID = com.valdalor.appserver.http.request.ValueVerifier.parseParameterValueAsOption(req, "ComponentId", false);
		final String ISSUE_COMPONENT_BUILD = com.valdalor.appserver.http.request.ValueVerifier.parseParameterValueAsString(req, "ComponentBuild",
				32, false, false);
		final String FIXED_COMPONENT_BUILD = com.valdalor.appserver.http.request.ValueVerifier.parseParameterValueAsString(req, "FixedInComponentBuild",
				32, false, false);
		final String ISSUE_COMPONENT_VERSION_ID = com.valdalor.appserver.http.request.ValueVerifier.parseParameterValueAsString(req, "ComponentVersionId",
				com.valdalor.webapp.ketura.constants.FieldDisplaySizes.SIZE_INTEGER, false, false);
		final String FIXED_COMPONENT_VERSION_ID = com.valdalor.appserver.http.request.ValueVerifier.parseParameterValueAsString(req,
				"FixedInComponentVersionId", com.valdalor.webapp.ketura.constants.FieldDisplaySizes.SIZE_INTEGER, false,
				false);

		// Severity is read the same way as type and state. Its permission check below uses general
		// issue modify permission.
		final Integer SEVERITY_ID = com.valdalor.appserver.http.request.ValueVerifier.parseParameterValueAsOption(req, "Severity", false);

		// Original values come in as a second set of parameters. They are passed to updateIssue
		// beside each new value, and they are the fallback when a new value is null.
		final String ORIG_SUMMARY = com.valdalor.appserver.http.request.ValueVerifier.parseOriginalParameterValueAsString(req, "Summary",
				255, true, true);
		final String ORIG_DESCRIPTION = com.valdalor.appserver.http.request.ValueVerifier.parseOriginalParameterValueAsString(req, "Description",
				15728640, false, false);
		final Integer ORIG_TYPE_ID = com.valdalor.appserver.http.request.ValueVerifier.parseOriginalParameterValueAsIntegerObjectId(req, "IssueType",
				true);
		final Integer ORIG_STATE = com.valdalor.appserver.http.request.ValueVerifier.parseOriginalParameterValueAsIntegerObjectId(req, "State", true);
		final Integer ORIG_COMPONENT_ID = com.valdalor.appserver.http.request.ValueVerifier.parseOriginalParameterValueAsIntegerObjectId(req, "ComponentId",
				true);
		final String ORIG_ISSUE_COMPONENT_BUILD = com.valdalor.appserver.http.request.ValueVerifier.parseOriginalParameterValueAsString(req, "ComponentBuild",
				32, false, false);
		final String ORIG_FIXED_COMPONENT_BUILD = com.valdalor.appserver.http.request.ValueVerifier.parseOriginalParameterValueAsString(req, "FixedInComponentBuild",
				32, false, false);
		final String ORIG_ISSUE_COMPONENT_VERSION_ID = com.valdalor.appserver.http.request.ValueVerifier.parseOriginalParameterValueAsString(req, "ComponentVersionId",
				com.valdalor.webapp.ketura.constants.FieldDisplaySizes.SIZE_INTEGER, false, false);
		final String ORIG_FIXED_COMPONENT_VERSION_ID = com.valdalor.appserver.http.request.ValueVerifier.parseOriginalParameterValueAsString(req, "FixedInComponentVersionId",
				com.valdalor.webapp.ketura.constants.FieldDisplaySizes.SIZE_INTEGER, false, true);
		final Integer ORIG_SEVERITY_ID = com.valdalor.appserver.http.request.ValueVerifier.parseOriginalParameterValueAsIntegerObjectId(req, "Severity", true);

		// Each field is checked on its own. A check runs only when the field was submitted and
		// differs from its original, so saving an unchanged form needs no modify permission at
		// all.
		verifyIssuePermission(idb, conn, req, "Summary",
				com.valdalor.webapp.ketura.constants.Permission.PERMISSION_MODIFY_ISSUES.getPermissionId());

		verifyIssuePermission(idb, conn, req, "Description",
				com.valdalor.webapp.ketura.constants.Permission.PERMISSION_MODIFY_ISSUES.getPermissionId());

		verifyIssuePermission(idb, conn, req, "IssueType", com.valdalor.webapp.ketura.constants.Permission.PERMISSION_MODIFY_ISSUES.getPermissionId());

		// State is the one field checked against PERMISSION_MODIFY_ISSUE_STATE. A user who has
		// only that permission can change the state, as long as every other field stays at its
		// original value.
		verifyIssuePermission(idb, conn, req, "State", com.valdalor.webapp.ketura.constants.Permission.PERMISSION_MODIFY_ISSUE_STATE.getPermissionId());

		verifyIssuePermission(idb, conn, req, "Severity", com.valdalor.webapp.ketura.constants.Permission.PERMISSION_MODIFY_ISSUES.getPermissionId());

		verifyIssuePermission(idb, conn, req, "ComponentId",
				com.valdalor.webapp.ketura.constants.Permission.PERMISSION_MODIFY_ISSUES.getPermissionId());

		verifyIssuePermission(idb, conn, req, "ComponentVersionId",
				com.valdalor.webapp.ketura.constants.Permission.PERMISSION_MODIFY_ISSUES.getPermissionId());

		verifyIssuePermission(idb, conn, req, "FixedInComponentVersionId",
				com.valdalor.webapp.ketura.constants.Permission.PERMISSION_MODIFY_ISSUES.getPermissionId());

		verifyIssuePermission(idb, conn, req, "FixedInComponentBuild",
				com.valdalor.webapp.ketura.constants.Permission.PERMISSION_MODIFY_ISSUES.getPermissionId());

		verifyIssuePermission(idb, conn, req, "ComponentBuild",
				com.valdalor.webapp.ketura.constants.Permission.PERMISSION_MODIFY_ISSUES.getPermissionId());

		// Update the issue details, falling back to the original values for fields not submitted

		Issue.IssueDetails result = Issue.updateIssue(idb, conn, User.getLoggedOnUserId(req), ISSUE_ID,

				// Summary
				(SUMMARY == null) ? ORIG_SUMMARY : SUMMARY, ORIG_SUMMARY,

				// Description
				(DESCRIPTION == null) ? ORIG_DESCRIPTION : DESCRIPTION, ORIG_DESCRIPTION,

				// Issue Type
				(TYPE_ID == null) ? ORIG_TYPE_ID : TYPE_ID, ORIG_TYPE_ID,

				// Issue State
				(STATE == null) ? ORIG_STATE : STATE, ORIG_STATE,

				// Severity
				(SEVERITY_ID == null) ? ORIG_SEVERITY_ID : SEVERITY_ID, ORIG_SEVERITY_ID,

				// Issue Component
				(COMPONENT_ID == null) ? ORIG_COMPONENT_ID : COMPONENT_ID, ORIG_COMPONENT_ID,

				// Issue Component Version ID
				(ISSUE_COMPONENT_VERSION_ID == null) ? ORIG_ISSUE_COMPONENT_VERSION_ID : ISSUE_COMPONENT_VERSION_ID,
				ORIG_ISSUE_COMPONENT_VERSION_ID,

				// Issue Component Build
				(ISSUE_COMPONENT_BUILD == null) ? ORIG_ISSUE_COMPONENT_BUILD : ISSUE_COMPONENT_BUILD,
				ORIG_ISSUE_COMPONENT_BUILD,

				// Fixed In Component Version ID
				(FIXED_COMPONENT_VERSION_ID == null) ? ORIG_FIXED_COMPONENT_VERSION_ID : FIXED_COMPONENT_VERSION_ID,
				(ORIG_FIXED_COMPONENT_VERSION_ID),

				// Fixed In Component Build
				(FIXED_COMPONENT_BUILD == null) ? ORIG_FIXED_COMPONENT_BUILD : FIXED_COMPONENT_BUILD,
				(ORIG_FIXED_COMPONENT_BUILD));

		// The update is committed before the comment-prompt lookup and the redirect, so the saved
		// changes stay in place even if a later step fails.
		idb.commit(conn);

		// Check whether the issue state prompts for a comment and the user
		// may add one
		final boolean CONFIRM_COMMENT = ((Boolean) Utils.getRecordItem(idb, conn, SQL_GET_PROMPT_FOR_COMMENT_VALUE,
				new Object[] { (COMPONENT_ID == null) ? ORIG_COMPONENT_ID : COMPONENT_ID, (STATE == null) ? ORIG_STATE : STATE }, "PromptForComment"))
						.booleanValue()
						&& User.hasPermission(idb, conn, User.getLoggedOnUserId(req),
								com.valdalor.webapp.ketura.constants.Permission.PERMISSION_ADD_COMMENT_TO_ISSUE.getPermissionId());

		// A null STATE means the state field was not posted, so it does not count as a change,
		// even though the update used ORIG_STATE. For example, ORIG_STATE 3 and STATE 5 give true,
		// while STATE 3 or STATE null give false.
		final boolean IS_STATE_CHANGE = (STATE != null) && (!STATE.equals(ORIG_STATE));

		// The comment prompt takes priority over the unassigned-tasks page. It needs the state's
		// PromptForComment flag for the effective component, the add-comment permission, and a
		// real state change.
		if (CONFIRM_COMMENT && IS_STATE_CHANGE) {
			HashMap<String, String> params = new HashMap<String, String>();

			// These flags and the original form id tell the comment page it was opened by a state
			// change. RequestUtilities copies the form id as raw text.
			params.put("ktAuto", "true");
			params.put("ktStateChange", "true");
			params.put("origFormId", RequestUtilities.getUnsafeRequestParameterForRedirection(req, "ktFormId"));

			// Passes on the unassigned-task result, which this branch would otherwise hide because
			// it returns before the unassigned-tasks redirect.
			if (result.wereOneOrMoreUnassignedTasksAdded())
				params.put(REQUEST_PARAMETER_NAME_FOR_SHOWING_UNASSIGNED_TASKS_SECTION, "true");

			params.put(REQUEST_PARAMETER_NAME_FOR_ISSUE_ID, String.valueOf(ISSUE_ID));

			// Added task ids are joined with commas, so ids 12 and 15 become "12,15". The
			// parameter is left out when the list is null or empty.
			if (result.getAddedTaskIds() != null && result.getAddedTaskIds().size() > 0)
				params.put("AddedTaskIds", StringUtils.join(result.getAddedTaskIds().toArray(), ','));

			sendRedirectResponseWithSelectedTab(req, resp, com.valdalor.webapp.ketura.constants.URIs.getLocation(req, "/Issues/AddCommentF.xml"),
					"CommentDetails", params);

			// The return stops the method here, so the tasks branch and the default branch cannot
			// send a second redirect on the same response.
			return;
		}

		// Check and see whether any unassigned tasks were added
		if (result.wereOneOrMoreUnassignedTasksAdded()) {
			// Check and see whether the user has the permission to modify tasks
			if (User.hasPermission(idb, conn, User.getLoggedOnUserId(req), com.valdalor.webapp.ketura.constants.Permission.PERMISSION_MODIFY_TASKS.getPermissionId())) {
				// Reached only when unassigned tasks were added and the user may modify tasks.
				// Without that permission, control falls through to the plain issue page.
				HashMap<String, String> params = new HashMap<String, String>(1);
				params.put(REQUEST_PARAMETER_NAME_FOR_ISSUE_ID, String.valueOf(ISSUE_ID));

				if (result.getAddedTaskIds() != null && result.getAddedTaskIds().size() > 0)
					params.put("AddedTaskIds", StringUtils.join(result.getAddedTaskIds().toArray(), ','));

				// The return after this redirect keeps the default redirect below from running as
				// well.
				sendRedirectResponse(req, resp,
						com.valdalor.webapp.ketura.constants.URIs.getLocation(req, "/Issues/UnassignedTasksF.xml"), params);
				return;
			}
		}

		// The default outcome: go back to the issue page with the IssueDetails tab and a
		// changes-applied notice.
		HashMap<String, String> params = new HashMap<String, String>(1);
		params.put(REQUEST_PARAMETER_NAME_FOR_ISSUE_ID, String.valueOf(ISSUE_ID));
		sendRedirectResponseWithChangesAppliedNotice(req, resp, com.valdalor.webapp.ketura.constants.URIs.getLocation(req, "/Issues/IssueF.xml"),
				"IssueDetails", params);
	}

	/**
	 * Saves the summary, description and category of a task set. One permission check covers the
	 * whole form, unlike the per-field checks in handleApplyAction.
	 */
	protected void handleUpdateTaskSetAction(IDatabase idb, Connection conn, HttpServletRequest req,
			HttpServletResponse resp) throws ApplicationException, IOException, SQLException {
		final Integer ISSUE_ID = com.valdalor.appserver.http.request.ValueVerifier.parseParameterValueAsIntegerObjectId(req,
				REQUEST_PARAMETER_NAME_FOR_ISSUE_ID, true);

		// These parses pass true as the last argument, while the matching fields in
		// handleApplyAction pass false. A null result still falls back to the original value in
		// the update call.
		final String SUMMARY = com.valdalor.appserver.http.request.ValueVerifier.parseParameterValueAsString(req, "Summary",
				255, true, true);
		final String ORIG_SUMMARY = com.valdalor.appserver.http.request.ValueVerifier.parseOriginalParameterValueAsString(req, "Summary",
				255, true, true);

		final String DESCRIPTION = com.valdalor.appserver.http.request.ValueVerifier.parseParameterValueAsString(req, "Description",
				15728640, false, true);
		final String ORIG_DESCRIPTION = com.valdalor.appserver.http.request.ValueVerifier.parseOriginalParameterValueAsString(req, "Description",
				15728640, false, true);

		final String TASK_SET_CATEGORY = com.valdalor.appserver.http.request.ValueVerifier.parseParameterValueAsString(req, "TaskSetCategory",
				100, false, true);
		final String ORIG_TASK_SET_CATEGORY = com.valdalor.appserver.http.request.ValueVerifier.parseOriginalParameterValueAsString(req, "TaskSetCategory",
				100, false, true);

		// Check and see whether the current user has the permission to modify
		// task sets
		User.checkUserHasPermission(idb, conn, req,
				com.valdalor.webapp.ketura.constants.Permission.PERMISSION_MODIFY_TASK_SETS.getPermissionId());

		Issue.updateTaskSet(idb, conn, User.getLoggedOnUserId(req), ISSUE_ID,

				// Summary
				(SUMMARY == null) ? ORIG_SUMMARY : SUMMARY, ORIG_SUMMARY,

				// Description
				(DESCRIPTION == null) ? ORIG_DESCRIPTION : DESCRIPTION, ORIG_DESCRIPTION,

				// Task Set Category
				(TASK_SET_CATEGORY == null) ? ORIG_TASK_SET_CATEGORY : TASK_SET_CATEGORY, ORIG_TASK_SET_CATEGORY);

		// Commits the task-set update before redirecting to TaskSetF.xml.
		idb.commit(conn);

		HashMap<String, String> params = new HashMap<String, String>(1);

		params.put("IssueId", String.valueOf(ISSUE_ID));
		sendRedirectResponseWithChangesAppliedNotice(req, resp,
				com.valdalor.webapp.ketura.constants.URIs.getLocation(req, "/Issues/TaskSetF.xml"), "IssueDetails", params);
	}

	/**
	 * Deletes every attachment checked in the ktSel list from this issue. The permission check
	 * runs once before the loop, and a single commit follows it.
	 */
	protected void handleDeleteSelectedAttachmentsAction(IDatabase idb, Connection conn, HttpServletRequest req,
			HttpServletResponse resp) throws ApplicationException, IOException, SQLException {
		// ktSel is a multi-valued parameter holding the ids of the checked rows.
		final Integer[] SELECTED_ATTACHMENT_IDS = com.valdalor.appserver.http.request.ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(req,
				"ktSel", true);

		final Integer ISSUE_ID = com.valdalor.appserver.http.request.ValueVerifier.parseParameterValueAsIntegerObjectId(req,
				REQUEST_PARAMETER_NAME_FOR_ISSUE_ID, true);

		User.checkUserHasPermission(idb, conn, req,
				com.valdalor.webapp.ketura.constants.Permission.PERMISSION_DELETE_ISSUE_ATTACHMENTS.getPermissionId());

		// The client's preferred supported locale is worked out once and passed to each delete as
		// the locale for messages.
		Locale clientLocaleForMessage = Localization.getPreferredSupportedLocaleFromRequest(getServletContext(), req);
		// Deletes run one at a time in array order. If the parsed array is empty, the loop does
		// nothing and the method still commits and redirects.
		for (int i = 0; i < SELECTED_ATTACHMENT_IDS.length; i++)
			Issue.deleteAttachment(idb, conn, clientLocaleForMessage, User.getLoggedOnUserId(req), SELECTED_ATTACHMENT_IDS[i],
					ISSUE_ID);

		idb.commit(conn);

		redirectToIssuePageWithChangesAppliedNotice(req, resp, "Related");
	}

	/**
	 * Same flow as the attachment delete, but for contacts. Note the different argument order in
	 * the call: issue id, then contact id, then user id.
	 */
	protected void handleDeleteSelectedContactsAction(IDatabase idb, Connection conn, HttpServletRequest req,
			HttpServletResponse resp) throws ApplicationException, IOException, SQLException {
		final Integer[] SELECTED_RELATED_CONTACT_ID_SET = com.valdalor.appserver.http.request.ValueVerifier
				.parseParameterValuesAsSelectedIntegerObjectIds(req, "ktSel", true);

		final Integer ISSUE_ID = com.valdalor.appserver.http.request.ValueVerifier.parseParameterValueAsIntegerObjectId(req,
				REQUEST_PARAMETER_NAME_FOR_ISSUE_ID, true);

		User.checkUserHasPermission(idb, conn, req,
				com.valdalor.webapp.ketura.constants.Permission.PERMISSION_REMOVE_ISSUE_CONTACTS.getPermissionId());

		// Each selected contact is removed in turn before the single commit below.
		for (int i = 0; i < SELECTED_RELATED_CONTACT_ID_SET.length; i++)
			Issue.deleteContactFromIssue(idb, conn, ISSUE_ID, SELECTED_RELATED_CONTACT_ID_SET[i],
					User.getLoggedOnUserId(req));

		idb.commit(conn);

		redirectToIssuePageWithChangesAppliedNotice(req, resp, "Related");
	}

	/**
	 * Removes the issue from every milestone checked in ktSel. The permission needed is milestone
	 * modify permission, not issue permission.
	 */
	protected void handleRemoveIssueFromMilestonesAction(IDatabase idb, Connection conn, HttpServletRequest req,
			HttpServletResponse resp) throws ApplicationException, IOException, SQLException {
		final Integer ISSUE_ID = com.valdalor.appserver.http.request.ValueVerifier.parseParameterValueAsIntegerObjectId(req,
				REQUEST_PARAMETER_NAME_FOR_ISSUE_ID, true);

		final Integer[] SELECTED_MILESTONE_ID_SET = com.valdalor.appserver.http.request.ValueVerifier
				.parseParameterValuesAsSelectedIntegerObjectIds(req, "ktSel", true);

		// Check and see whether the current user has the permission to modify
		// milestones
		User.checkUserHasPermission(idb, conn, req,
				com.valdalor.webapp.ketura.constants.Permission.PERMISSION_MODIFY_MILESTONES.getPermissionId());

		// No separate commit call follows this loop. Each removal goes through
		// removeIssueFromMilestoneWithCommit.
		for (int i = 0; i < SELECTED_MILESTONE_ID_SET.length; i++)
			Milestone.removeIssueFromMilestoneWithCommit(idb, conn, User.getLoggedOnUserId(req),
					SELECTED_MILESTONE_ID_SET[i], ISSUE_ID);

		redirectToIssuePageWithChangesAppliedNotice(req, resp, "Schedule");
	}

	/**
	 * Saves the priority and the must-start and must-end dates from a schedule table row. Each
	 * part is updated only when it changed, and each part checks its own permission.
	 */
	protected void handleSetIssueStartAndEndDatesAction(IDatabase idb, Connection conn, HttpServletRequest req,
			HttpServletResponse resp) throws ApplicationException, IOException, SQLException {
		final Integer ISSUE_ID = com.valdalor.appserver.http.request.ValueVerifier.parseParameterValueAsIntegerObjectId(req,
				REQUEST_PARAMETER_NAME_FOR_ISSUE_ID, true);

		final Integer MILESTONE_ID = com.valdalor.appserver.http.request.ValueVerifier.parseParameterValueAsIntegerObjectId(req,
				IssueFR.MILESTONE_ID, true);
		// Priority must lie between 1 and 999. The digit grouping separator from Admin settings is
		// passed to the parser with it.
		final Integer ISSUE_PRIORITY = com.valdalor.appserver.http.request.ValueVerifier.parseParameterValueAsIntegerWithinRange(req,
				IssueFR.ISSUE_PRIORITY,
				true, false,
				1, 999, Admin.getDigitGroupingSeparator(idb, conn));
		final Integer ORIG_ISSUE_PRIORITY = com.valdalor.appserver.http.request.ValueVerifier.parseOriginalParameterValueAsIntegerWithinRange(req,
				IssueFR.ISSUE_PRIORITY,
				true, false,
				1, 999, Admin.getDigitGroupingSeparator(idb, conn));

		// Dates are parsed with the client's locale and the system long date format, read again
		// from Admin for each of the four dates.
		Locale locale = Localization.getPreferredSupportedLocaleFromRequest(getServletContext(), req);

		final GregorianCalendar ORIG_IMS_START_DATE = com.valdalor.appserver.http.request.ValueVerifier.parseOriginalParameterValueAsDate(req, "StartDate",
				false,
				true, Admin.getSystemLongDateFormatAsString(idb, conn),
				locale);

		final GregorianCalendar ORIG_IMS_END_DATE = com.valdalor.appserver.http.request.ValueVerifier.parseOriginalParameterValueAsDate(req, "EndDate",
				false, true,
				Admin.getSystemLongDateFormatAsString(idb, conn),
				locale);

		final GregorianCalendar IMS_START_DATE = com.valdalor.appserver.http.request.ValueVerifier.parseParameterValueAsDate(req, "StartDate", false, true,
				Admin.getSystemLongDateFormatAsString(idb, conn),
				locale);

		final GregorianCalendar IMS_END_DATE = com.valdalor.appserver.http.request.ValueVerifier.parseParameterValueAsDate(req, "EndDate", false, true,
				Admin.getSystemLongDateFormatAsString(idb, conn),
				locale);

		// The priority is updated only when a new value was posted and differs from the original.
		// For example, original 5 and new 7 update, new 5 is skipped, and null is skipped.
		if ((ISSUE_PRIORITY != null) && (!ISSUE_PRIORITY.equals(ORIG_ISSUE_PRIORITY))) {
			User.checkUserHasPermission(idb, conn, req,
					com.valdalor.webapp.ketura.constants.Permission.PERMISSION_MODIFY_MILESTONES.getPermissionId());

			Milestone.updateMilestoneIssuePriority(idb, conn, User.getLoggedOnUserId(req), MILESTONE_ID,
					ISSUE_ID, ISSUE_PRIORITY, ORIG_ISSUE_PRIORITY);
		}

		// This runs the check and update if either date changed. The && inside each half binds
		// tighter than the || between them. For one date: both null gives false, new null with an
		// original set gives true (clearing), new set with original null gives true, and two equal
		// values give false.
		if (((IMS_START_DATE != null) || (ORIG_IMS_START_DATE != null))
				&& (((IMS_START_DATE == null) || (!IMS_START_DATE.equals(ORIG_IMS_START_DATE))))
				||
				((IMS_END_DATE != null) || (ORIG_IMS_END_DATE != null))
						&& (((IMS_END_DATE == null) || (!IMS_END_DATE.equals(ORIG_IMS_END_DATE))))) {
			// Check and see whether the user has the permission to modify issues
			User.checkUserHasPermission(idb, conn, req,
					com.valdalor.webapp.ketura.constants.Permission.PERMISSION_MODIFY_ISSUES.getPermissionId());

			// New and original dates are both cut to the start of the day, so a time part left by
			// parsing does not count as a difference at save time.
			Issue.updateIssueMustStartAndMustEndDates(idb, conn, ISSUE_ID,
					User.getLoggedOnUserId(req),
					(IMS_START_DATE == null) ? null : DateUtils.getStartOfDay(IMS_START_DATE),
					(ORIG_IMS_START_DATE == null) ? null : DateUtils.getStartOfDay(ORIG_IMS_START_DATE),
					(IMS_END_DATE == null) ? null : DateUtils.getStartOfDay(IMS_END_DATE),
					(ORIG_IMS_END_DATE == null) ? null : DateUtils.getStartOfDay(ORIG_IMS_END_DATE));
		}

		// One commit covers both the priority update and the date update.
		idb.commit(conn);

		redirectToIssuePageWithChangesAppliedNotice(req, resp, "Schedule");
	}

	/**
	 * Redirects to the issue page with the given tab and a changes-applied notice. The IssueId is
	 * copied from the raw request for redirection, not re-serialised from a parsed value.
	 */
	private void redirectToIssuePageWithChangesAppliedNotice(HttpServletRequest req, HttpServletResponse resp,
			String selectedTabName) throws IOException {
		final HashMap<String, String> targetRequestParameterSet = new HashMap<String, String>();

		final String issueIdParameter = REQUEST_PARAMETER_NAME_FOR_ISSUE_ID;
		targetRequestParameterSet.put(issueIdParameter,
				RequestUtilities.getUnsafeRequestParameterForRedirection(req, issueIdParameter));

		sendRedirectResponseWithChangesAppliedNotice(req, resp,
				com.valdalor.webapp.ketura.constants.URIs.getLocation(req, "/Issues/IssueF.xml"), selectedTabName,
				targetRequestParameterSet);
	}

	/**
	 * Same as the helper above but without the changes-applied notice. handleFilterAction uses it
	 * after saving a filter.
	 */
	private void redirectToIssuePage(HttpServletRequest req, HttpServletResponse resp, String selectedTabName)
			throws IOException {
		final HashMap<String, String> targetRequestParameterSet = new HashMap<String, String>();

		final String issueIdParameter = REQUEST_PARAMETER_NAME_FOR_ISSUE_ID;
		targetRequestParameterSet.put(issueIdParameter,
				RequestUtilities.getUnsafeRequestParameterForRedirection(req, issueIdParameter));

		sendRedirectResponseWithSelectedTab(req, resp, com.valdalor.webapp.ketura.constants.URIs.getLocation(req, "/Issues/IssueF.xml"),
				selectedTabName, targetRequestParameterSet);
	}

	/**
	 * Removes the selected related-issue links. It needs general issue modify permission and
	 * commits once after the loop.
	 */
	protected void handleDeleteSelectedRelatedIssuesAction(IDatabase idb, Connection conn, HttpServletRequest req,
			HttpServletResponse resp) throws ApplicationException, IOException, SQLException {
		final Integer[] SELECTED_RELATED_ISSUE_ID_SET = com.valdalor.appserver.http.request.ValueVerifier
				.parseParameterValuesAsSelectedIntegerObjectIds(req, "ktSel", true);
		final Integer ISSUE_ID = com.valdalor.appserver.http.request.ValueVerifier.parseParameterValueAsIntegerObjectId(req,
				REQUEST_PARAMETER_NAME_FOR_ISSUE_ID, true);

		User.checkUserHasPermission(idb, conn, req,
				com.valdalor.webapp.ketura.constants.Permission.PERMISSION_MODIFY_ISSUES.getPermissionId());

		// Each call passes the current issue id and one selected related id, so only links from
		// this issue are targeted.
		for (int i = 0; i < SELECTED_RELATED_ISSUE_ID_SET.length; i++)
			Issue.deleteRelatedIssue(idb, conn, User.getLoggedOnUserId(req), ISSUE_ID, SELECTED_RELATED_ISSUE_ID_SET[i]);

		idb.commit(conn);

		redirectToIssuePageWithChangesAppliedNotice(req, resp, "Related");
	}

	/**
	 * Stores the submitted filter as user properties and reloads the issue page on the
	 * IssueDetails tab.
	 */
	protected void handleFilterAction(IDatabase idb, Connection conn, HttpServletRequest req, HttpServletResponse resp)
			throws ApplicationException, IOException, SQLException {
		String filterDetails = RequestUtilities.getUnsafeRequestParameterForRedirection(req, "ktFilterDetails");

		HashMap<String, String> targetRequestParameterSet = new HashMap<String, String>();
		targetRequestParameterSet.put("ktFilterDetails", filterDetails);

		// The filter is recorded for both the issue page and its printing page, so the printed
		// view shows the same filter.
		User.setUserPropertiesForPage(req, "/Issues/IssueF.xml", new String[] { "ktFilterDetails" });
		User.setUserPropertiesForPage(req, "/Issues/IssueForPrintingF.xml", new String[] { "ktFilterDetails" });

		redirectToIssuePage(req, resp, "IssueDetails");
	}

	/**
	 * Discards edits by reloading the issue page on the IssueDetails tab. Nothing is parsed beyond
	 * the id and nothing is written.
	 */
	private void handleResetIssueDetailsForm(HttpServletRequest req, HttpServletResponse resp)
			throws ApplicationException, IOException {
		final Integer ISSUE_ID = com.valdalor.appserver.http.request.ValueVerifier.parseParameterValueAsIntegerObjectId(req,
				REQUEST_PARAMETER_NAME_FOR_ISSUE_ID, true);

		final HashMap<String, String> targetRequestParameters = new HashMap<String, String>(1);

		targetRequestParameters.put(REQUEST_PARAMETER_NAME_FOR_ISSUE_ID, String.valueOf(ISSUE_ID));
		sendRedirectResponseWithSelectedTab(req, resp, com.valdalor.webapp.ketura.constants.URIs.getLocation(req, "/Issues/IssueF.xml"),
				"IssueDetails",
				targetRequestParameters);
	}

	/**
	 * Checks the permission only when the field was posted and its raw text differs from the
	 * matching ktOrig parameter. For example, Summary "A" with ktOrigSummary "A" skips the check,
	 * while "B" runs it.
	 */
	private void verifyIssuePermission(IDatabase idb, Connection conn, HttpServletRequest req,
			String issuePropertyParamName,
			int userPermission)
					throws ApplicationException, IOException, SQLException {
		// Both sides are compared as raw request text before any parsing. A missing field gives
		// null and skips the check, so fields absent from the form never need permission.
		if ((RequestUtilities.getUnsafeRequestParameter(req, issuePropertyParamName) != null) &&
				(!RequestUtilities.getUnsafeRequestParameter(req, issuePropertyParamName).equals(
						RequestUtilities.getUnsafeRequestParameter(req, "ktOrig" + issuePropertyParamName)))) {
			User.checkUserHasPermission(idb, conn, req, userPermission);
		}
	}
}
