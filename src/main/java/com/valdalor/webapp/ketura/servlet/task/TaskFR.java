/*
 * Handles the task details form. doRequest sends "Apply" to handleApplyAction, "Reset" straight to
 * redirectToTaskPage without the changes-applied notice, and "MarkAsComplete" to
 * handleMarkAsCompleteAction; any other action throws ApplicationException -101. Apply reads each
 * field twice, as the submitted value and as its original counterpart, and fills in unsent fields
 * from the originals. It then checks permissions and the issue state and swaps unchanged work
 * values for their seconds values before updating, stopping a displaced assignee's timer, logging,
 * committing and redirecting. Mark-as-complete commits the completion, then sends the user to the
 * issue's change-state page or back to the task page.
 */
package com.valdalor.webapp.ketura.servlet.task;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.Issue;
import com.valdalor.webapp.ketura.api.Task;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.api.WorkJournal;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class TaskFR extends AuthenticatedArticleServlet
{
    /**
     * The work fields arrive in two forms: a work value read through the application's work
     * parser, and a plain integer number of seconds under the *Seconds names.
     */
    private static final String REQUEST_PARAMETER_NAME_FOR_TAB_NAME_TO_WHICH_TO_RETURN =
            "TabNameToWhichToReturn";
    private static final String REQUEST_PARAMETER_NAME_FOR_ISSUE_ID =
        "IssueId";
    private static final String REQUEST_PARAMETER_NAME_FOR_TASK_ID =
        "TaskId";
    private static final String REQUEST_PARAMETER_NAME_FOR_TASK_SUMMARY =
        "Summary";
    private static final String REQUEST_PARAMETER_NAME_FOR_TASK_DESCRIPTION =
        "Description";
    private static final String REQUEST_PARAMETER_NAME_FOR_TASK_WORK_REMAINING_SECONDS =
        "WorkRemainingSeconds";
    private static final String REQUEST_PARAMETER_NAME_FOR_TASK_WORK_PLANNED_SECONDS =
        "WorkPlannedSeconds";
    private static final String REQUEST_PARAMETER_NAME_FOR_TASK_WORK_REMAINING =
        "WorkRemaining";
    private static final String REQUEST_PARAMETER_NAME_FOR_TASK_WORK_PLANNED =
        "WorkPlanned";
    private static final String REQUEST_PARAMETER_NAME_FOR_TASK_ASSIGNED_USER_ID =
        "AssignedUserId";

    /**
     * Indicates that the "Changes applied." field is shown on a redirection response.
     */
    private static final boolean CHANGES_APPLIED_FIELD_SHOWN =
        true;

    /**
     * Indicates that the "Changes applied." field is not shown on a redirection response.
     */
    private static final boolean CHANGES_APPLIED_FIELD_NOT_SHOWN =
        false;

    public TaskFR()
    {
    }

    protected void doRequest(
        IDatabase database,
        Connection connection,
        HttpServletRequest request,
        HttpServletResponse response)
        throws ApplicationException, SQLException, ServletException, IOException
    {
        // Process the event.
        String formSubmitAction =
            RequestUtilities.getFormSubmitAction(
                request);
        if (formSubmitAction.equals("Apply"))
        {
            handleApplyAction(
                database,
                connection,
                request,
                response);
        }
        else if (formSubmitAction.equals("Reset"))
        {
            // Reset writes nothing and only redirects, reusing the same referer-or-Details logic
            // as Apply but without the notice.
            redirectToTaskPage(
                request,
                response,
                     CHANGES_APPLIED_FIELD_NOT_SHOWN);
        }
        else if (formSubmitAction.equals("MarkAsComplete"))
        {
            handleMarkAsCompleteAction(
                database,
                connection,
                request,
                response);
        }
        else
        {
            throw new ApplicationException(
                -101);
        }
    }

    /**
     * Permission and issue-state checks run on the parsed values before unchanged fields are
     * swapped for their seconds values, so a field the user left alone is judged as unchanged. The
     * update, timer stop and log then share one commit.
     */
    protected void handleApplyAction(
        IDatabase database,
        Connection connection,
        HttpServletRequest request,
        HttpServletResponse response)
        throws ApplicationException, IOException, SQLException
    {
        // Validate the request parameter(s).
        Integer taskId =
            ValueVerifier.parseParameterValueAsIntegerObjectId(
                request,
                REQUEST_PARAMETER_NAME_FOR_TASK_ID,
                true);
        Integer issueId =
            ValueVerifier.parseParameterValueAsIntegerObjectId(
                request,
                REQUEST_PARAMETER_NAME_FOR_ISSUE_ID,
                true);
        // Issue type -1 is handled as a task set: only PERMISSION_MODIFY_TASK_SETS is checked, and
        // work remaining comes from WorkRemainingSeconds or from work planned instead of from the
        // WorkRemaining field.
        boolean isTaskTheIdOfATaskSet =
            (
                Issue.getIssueType(
                    database,
                    connection,
                    issueId).intValue()
                == -1);
        String summary =
            ValueVerifier.parseParameterValueAsString(
                request,
                REQUEST_PARAMETER_NAME_FOR_TASK_SUMMARY,
                255,
                true,
                false);
        String description =
            ValueVerifier.parseParameterValueAsString(
                request,
                REQUEST_PARAMETER_NAME_FOR_TASK_DESCRIPTION,
                15728640,
                false,
                false);
        // The original values come from the original-value counterparts of the same fields. They
        // serve as fallbacks, as the baseline for change detection and permission checks, and as
        // the "before" values passed to the update and the log.
        String originalSummary =
            ValueVerifier.parseOriginalParameterValueAsString(
                request,
                REQUEST_PARAMETER_NAME_FOR_TASK_SUMMARY,
                255,
                true,
                true);
        String originalDescription =
            ValueVerifier.parseOriginalParameterValueAsString(
                request,
                REQUEST_PARAMETER_NAME_FOR_TASK_DESCRIPTION,
                15728640,
                false,
                true);
        // The digit grouping separator is looked up again for each of the six numeric parses in
        // this method, always with the same database and connection.
        Long workPlanned =
            com.valdalor.webapp.ketura.servlet.ValueVerifier.parseParameterValueAsWorkValue(
                database,
                connection,
                request,
                REQUEST_PARAMETER_NAME_FOR_TASK_WORK_PLANNED,
                true,
                false,
                Admin.getDigitGroupingSeparator(
                    database,
                    connection));
        Long originalWorkPlanned =
            com.valdalor.webapp.ketura.servlet.ValueVerifier.parseOriginalParameterValueAsWorkValue(
                database,
                connection,
                request,
                REQUEST_PARAMETER_NAME_FOR_TASK_WORK_PLANNED,
                true,
                true,
                Admin.getDigitGroupingSeparator(
                    database,
                    connection));
        Long workRemaining =
            com.valdalor.webapp.ketura.servlet.ValueVerifier.parseParameterValueAsWorkValue(
                database,
                connection,
                request,
                REQUEST_PARAMETER_NAME_FOR_TASK_WORK_REMAINING,
                true,
                false,
                Admin.getDigitGroupingSeparator(
                    database,
                    connection));
        Long originalWorkRemaining =
            com.valdalor.webapp.ketura.servlet.ValueVerifier.parseOriginalParameterValueAsWorkValue(
                database,
                connection,
                request,
                REQUEST_PARAMETER_NAME_FOR_TASK_WORK_REMAINING,
                true,
                false,
                Admin.getDigitGroupingSeparator(
                    database,
                    connection));
        // The seconds fields are parsed as Integer and widened to Long so they can replace the
        // work values below. If a parse yields null, longValue throws NullPointerException.
        Long workPlannedSeconds =
            new Long(
                ValueVerifier.parseParameterValueAsInteger(
                    request,
                    REQUEST_PARAMETER_NAME_FOR_TASK_WORK_PLANNED_SECONDS,
                    true,
                    true,
                    Admin.getDigitGroupingSeparator(
                        database,
                        connection)).longValue());
        Long workRemainingSeconds =
            new Long(
                ValueVerifier.parseParameterValueAsInteger(
                    request,
                    REQUEST_PARAMETER_NAME_FOR_TASK_WORK_REMAINING_SECONDS,
                    true,
                    true,
                    Admin.getDigitGroupingSeparator(
                        database,
                        connection)).longValue());
        // The original work values are also kept as their raw submitted strings, which are passed
        // to Task.log alongside the numbers.
        String originalWorkPlannedAsStringTime =
            ValueVerifier.parseOriginalParameterValueAsString(
                request,
                REQUEST_PARAMETER_NAME_FOR_TASK_WORK_PLANNED,
                255,
                true,
                true);
        String originalWorkRemainingAsStringTime =
            ValueVerifier.parseOriginalParameterValueAsString(
                request,
                REQUEST_PARAMETER_NAME_FOR_TASK_WORK_REMAINING,
                255,
                true,
                false);
        Integer assignedUserId =
            ValueVerifier.parseParameterValueAsOption(
                request,
                REQUEST_PARAMETER_NAME_FOR_TASK_ASSIGNED_USER_ID,
                false);
        Integer originalAssignedUserId =
            ValueVerifier.parseOriginalParameterValueAsOption(
                request,
                REQUEST_PARAMETER_NAME_FOR_TASK_ASSIGNED_USER_ID,
                true);
        // When the form has no AssignedUserId field at all, the original assignee is kept. The
        // absence then does not count as a change, and the timer-stopping step below is skipped.
        if (!ValueVerifier.doesParameterExist(
                    request,
                    REQUEST_PARAMETER_NAME_FOR_TASK_ASSIGNED_USER_ID))
        {
            assignedUserId =
                originalAssignedUserId;
        }
        // Fall back to the original values for fields that weren't submitted.
        if (workPlanned == null)
        {
            workPlanned = originalWorkPlanned;
        }
        if (summary == null) {
            summary=originalSummary;
        }
        if (description == null) {
            description=originalDescription;
        }
        // Get the ID of the user logged on for this request.
        Integer loggedOnUserId =
            User.getLoggedOnUserId(
                request);
        // Check that the user may make the requested changes.
        if (isTaskTheIdOfATaskSet)
        {
            User.checkUserHasPermission(
                database,
                connection,
                request,
                Permission.PERMISSION_MODIFY_TASK_SETS.getPermissionId());
            // For a task set, the work remaining values are taken from
            // 'workRemainingSeconds'; if the work planned value changed,
            // it is used as the new work remaining value.
            workRemaining = workRemainingSeconds;
            originalWorkRemaining = workRemainingSeconds;
            if (!workPlanned.equals(
                        originalWorkPlanned))
            {
                workRemaining = workPlanned;
            }
        }
        else
        {
            // For other issue types, a submitted remaining value is kept if present, otherwise the
            // original is used. checkTaskFieldPermissions is then given every new value next to
            // its original, together with the logged-on user's permission set.
            if (workRemaining == null)
            {
                workRemaining = originalWorkRemaining;
            }
            Task.checkTaskFieldPermissions(
                database,
                connection,
                request,
                loggedOnUserId,
                taskId,
                summary,
                assignedUserId,
                workPlanned,
                workRemaining,
                originalSummary,
                originalAssignedUserId,
                originalWorkPlanned,
                originalWorkRemaining,
                User.getPermissions(
                    database,
                    connection,
                    loggedOnUserId), description, originalDescription);
        }
        // Don't allow the user to modify the "Work remaining" value for a
        // non-active issue.
        if (!Issue.isIssueStateActive(
                database,
                connection,
                issueId)
            &&
                !StringUtils.equals(
                    String.valueOf(
                        originalWorkRemaining),
                    String.valueOf(
                        workRemaining)))
        {
            throw new ApplicationException(
                -12068);
        }
        // Update the task.
        assert summary != null;
        assert description != null;
        assert workPlanned != null;
        assert workRemaining != null;
        assert originalWorkRemaining != null;
        // An unchanged "Work planned" value is passed on as its value in seconds.
        if (workPlanned.equals(
                originalWorkPlanned))
        {
            workPlanned = workPlannedSeconds;
        }
        // An unchanged "Work remaining" value is passed on as its value in seconds.
        if (workRemaining.equals(
                originalWorkRemaining))
        {
            workRemaining = workRemainingSeconds;
        }
        // updateTask receives each new value next to its original, or next to its seconds
        // counterpart for the work fields.
        Task.updateTask(
            database,
            connection,
            loggedOnUserId,
            taskId,
            summary,
            originalSummary,
            assignedUserId,
            originalAssignedUserId,
            workPlanned,
            workPlannedSeconds,
            workRemaining,
            workRemainingSeconds,
            description, originalDescription);
        // Stop the work timer if one exists for the previously-assigned user.
        if (
            originalAssignedUserId != null
            &&
                (
                    assignedUserId == null
                    || !assignedUserId.equals(
                            originalAssignedUserId)))
        {
            WorkJournal.stopWorkTimerForUserIfTimed(
                database,
                connection,
                loggedOnUserId,
                originalAssignedUserId,
                DateUtils.getCurrentDateTimeAsTimestamp());
        }
        // Log the changes to the task.
        Task.log(
                database,
                connection,
                loggedOnUserId,
                taskId,
                workPlanned,
                originalWorkPlanned,
                originalWorkPlannedAsStringTime,
                workRemaining,
                originalWorkRemaining,
                originalWorkRemainingAsStringTime,
                isTaskTheIdOfATaskSet);
        // A single commit covers the update, the timer stop and the log, and it happens before the
        // redirect.
        database.commit(
            connection);
        redirectToTaskPage(
            request,
            response,
                     CHANGES_APPLIED_FIELD_SHOWN);
    }

    /**
     * A successful referer redirect ends the method. Otherwise the task page opens on its Details
     * tab with only TaskId carried over, and the changes-applied notice appears only when
     * showChangesApplied is true.
     */
    private void redirectToTaskPage(
        HttpServletRequest request,
        HttpServletResponse response,
        boolean showChangesApplied)
        throws IOException, ApplicationException
    {
        // Redirect back to the referer URI if it exists.  If the
        // referring page doesn't exist, redirect the user to the
        // task page's details tab.
        if (
            redirectToRefererIfExists(
                request,
                response))
        {
            return;
        }
        HashMap requestParameterValuesForRedirection =
            new HashMap(
                1);
        requestParameterValuesForRedirection.put(
            REQUEST_PARAMETER_NAME_FOR_TASK_ID,
            RequestUtilities.getUnsafeRequestParameterForRedirection(
                request,
                REQUEST_PARAMETER_NAME_FOR_TASK_ID));
        if (showChangesApplied)
        {
            sendRedirectResponseWithChangesAppliedNotice(
                request,
                response,
                URIs.getLocation(
                    request,
                "/Tasks/TaskF.xml"),
                "Details",
                requestParameterValuesForRedirection);
        }
        else
        {
            sendRedirectResponseWithSelectedTab(
                request,
                response,
                URIs.getLocation(
                    request,
                "/Tasks/TaskF.xml"),
                "Details",
                requestParameterValuesForRedirection);
        }
    }

    /**
     * Requires PERMISSION_MODIFY_TASKS, with no own-tasks or task-set alternative. The completion
     * is committed before the issue's remaining tasks are examined and before any redirect.
     */
    protected void handleMarkAsCompleteAction(
        IDatabase database,
        Connection connection,
        HttpServletRequest request,
        HttpServletResponse response)
        throws ApplicationException, IOException, SQLException
    {
        // Validate the request parameter(s).
        Integer taskId =
            ValueVerifier.parseParameterValueAsIntegerObjectId(
                request,
                REQUEST_PARAMETER_NAME_FOR_TASK_ID,
                true);
        // Check that the user has permission to modify tasks.
        User.checkUserHasPermission(
            database,
            connection,
            request,
            Permission.PERMISSION_MODIFY_TASKS.getPermissionId());
        // Mark the task as complete.
        Task.markTaskAsComplete(
            database,
            connection,
            User.getLoggedOnUserId(
                request),
            taskId);
        database.commit(
            connection);
        HashMap requestParameterValuesForRedirection =
            new HashMap(
                4);
        // If the issue has no more incomplete tasks and the referer exists,
        // redirect the user to the page for changing the issue state;
        // otherwise redirect back to the task page.
        Integer issueId =
            Task.getIssueIdOfTask(
                database,
                connection,
                taskId);
        // The change-state page is considered only when no incomplete tasks remain on the issue;
        // otherwise the user goes back to the task page with the notice.
        if (!Issue.hasIncompleteTasks(
            database,
            connection,
            issueId))
        {
            // getReferer's result is compared by identity with the REFERER_INFO_DOES_NOT_EXIST
            // sentinel. A real result holds the referer at index 0 and its tab at index 1; both
            // are forwarded to ChangeIssueStateF.xml together with the issue id.
            String[] refererInfo =
                        getReferer(request, response, requestParameterValuesForRedirection);
            if (refererInfo == REFERER_INFO_DOES_NOT_EXIST)
            {
                // With no referer info, the user falls back to the task page with the
                // changes-applied notice.
                redirectToTaskPage(
                    request,
                    response,
                       CHANGES_APPLIED_FIELD_SHOWN);
            }
            else
            {
                requestParameterValuesForRedirection.put(
                    "Referer",
                    refererInfo[0]);
                requestParameterValuesForRedirection.put(
                    REQUEST_PARAMETER_NAME_FOR_TAB_NAME_TO_WHICH_TO_RETURN,
                    refererInfo[1]);
                requestParameterValuesForRedirection.put(
                    REQUEST_PARAMETER_NAME_FOR_ISSUE_ID,
                    String.valueOf(issueId));
                sendRedirectResponseWithSelectedTab(
                   request,
                   response,
                   URIs.getLocation(
                       request,
                   "/Issues/ChangeIssueStateF.xml"),
                   "ChangeIssueState",
                   requestParameterValuesForRedirection);
            }
        }
        else
        {
            redirectToTaskPage(
                request,
                response,
                   CHANGES_APPLIED_FIELD_SHOWN);
        }
    }
}
