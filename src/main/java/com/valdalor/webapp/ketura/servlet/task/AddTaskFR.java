/*
 * Handles the add-task form. doRequest reads the submit action, sends "Apply" to handleApplyAction
 * and "Cancel" to handleCancelAction, and rejects any other action with ApplicationException -101.
 * Apply checks the logged-on user's permissions against the target issue's type, reads and
 * validates the task fields, creates the task, can start a work timer, commits, and then
 * redirects. Cancel writes nothing and only redirects. Both paths end in
 * redirectRequestBackToOriginatingPage, which picks the home page, the task-set page or the issue
 * page from the TabNameToWhichToReturn and IssueType request parameters.
 */
package com.valdalor.webapp.ketura.servlet.task;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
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
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AddTaskFR extends AuthenticatedArticleServlet
{
    /**
     * Request parameter names read by handleApplyAction; IssueId is also copied into the redirect
     * when no return tab is given.
     */
    private static final String REQUEST_PARAMETER_NAME_FOR_ISSUE_ID = "IssueId";
    private static final String REQUEST_PARAMETER_NAME_FOR_TASK_SUMMARY = "Summary";
    private static final String REQUEST_PARAMETER_NAME_FOR_TASK_DESCRIPTION = "Description";
    private static final String REQUEST_PARAMETER_NAME_FOR_TASK_WORK_REMAINING = "WorkRemaining";
    private static final String REQUEST_PARAMETER_NAME_FOR_TASK_WORK_PLANNED = "WorkPlanned";
    private static final String REQUEST_PARAMETER_NAME_FOR_TASK_ASSIGNED_USER_ID = "AssignedUserId";

    public AddTaskFR()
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
        // Only the exact, case-sensitive strings "Apply" and "Cancel" are accepted; any other
        // action ends in ApplicationException -101 below.
        if (formSubmitAction.equals("Apply"))
        {
            handleApplyAction(
                database,
                connection,
                request,
                response);
        }
        else
        {
            if (formSubmitAction.equals("Cancel"))
            {
                handleCancelAction(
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
    }

    /**
     * Nothing is written to the database here. The return tab is read and passed straight on, so
     * Cancel reaches the same page Apply would, except that Cancel never forces the InProgress
     * tab.
     */
    private void handleCancelAction(
        IDatabase database,
        Connection connection,
        HttpServletRequest request,
        HttpServletResponse response)
        throws ApplicationException, IOException, SQLException
    {
        // Redirect back to the originating page.
        redirectRequestBackToOriginatingPage(
            request,
            response,
            RequestUtilities.getUnsafeRequestParameterForRedirection(
                request,
                "TabNameToWhichToReturn"));
    }

    /**
     * With a tab name, the target is the user home page opened on that tab. Without one, it is the
     * task-set page when IssueType is "-1" and the issue page otherwise, both opened on the Tasks
     * tab with IssueId as the only extra parameter. Example: no TabNameToWhichToReturn,
     * IssueType=-1 and IssueId=42 give TaskSetF.xml, tab Tasks, IssueId=42.
     */
    private void redirectRequestBackToOriginatingPage(
        HttpServletRequest request,
        HttpServletResponse response,
        String tabName)
        throws ApplicationException, IOException, SQLException
    {
        // Redirect back to the originating page on the indicated tab.
        if (tabName != null)
        {
            sendRedirectResponseWithSelectedTab(
                request,
                response,
                URIs.getLocation(
                    request,
                    "/User/HomePageF.xml"),
                tabName,
                null);
        }
        else
        {
            HashMap requestParameterValuesForRedirection =
                new HashMap(
                    1);
            requestParameterValuesForRedirection.put(
                REQUEST_PARAMETER_NAME_FOR_ISSUE_ID,
                RequestUtilities.getUnsafeRequestParameterForRedirection(
                    request,
                    REQUEST_PARAMETER_NAME_FOR_ISSUE_ID));
            // IssueType is compared as the string "-1", so a missing parameter or any other value
            // selects the issue page.
            if (
                String.valueOf(
                    -1).equals(
                    RequestUtilities.getUnsafeRequestParameter(
                        request,
                        "IssueType")))
            {
                sendRedirectResponseWithSelectedTab(
                    request,
                    response,
                    URIs.getLocation(
                        request,
                        "/Issues/TaskSetF.xml"),
                    "Tasks",
                    requestParameterValuesForRedirection);
            }
            else
            {
                sendRedirectResponseWithSelectedTab(
                    request,
                    response,
                    URIs.getLocation(
                        request,
                        "/Issues/IssueF.xml"),
                    "Tasks",
                    requestParameterValuesForRedirection);
            }
        }
    }

    /**
     * The issue type decides which permission is required and which fields are read, so it is
     * looked up before any task field is parsed. All writes then happen before the single commit
     * at the end.
     */
    private void handleApplyAction(
        IDatabase database,
        Connection connection,
        HttpServletRequest request,
        HttpServletResponse response)
        throws ApplicationException, IOException, SQLException
    {
        // Read once and reused for every numeric parameter parsed below.
        char digitGroupingSeparator =
            Admin.getDigitGroupingSeparator(
                database,
                connection);
        Integer issueId =
            ValueVerifier.parseParameterValueAsInteger(
                request,
                REQUEST_PARAMETER_NAME_FOR_ISSUE_ID,
                true,
                true,
                digitGroupingSeparator);
        // Issue type -1 selects the task-set rules: PERMISSION_MODIFY_TASK_SETS is required, and
        // both the assigned user and the planned work come from the form.
        boolean isInputTheIdOfATaskSet =
            (
                Issue.getIssueType(
                    database,
                    connection,
                    issueId).intValue()
                == -1);
        Integer loggedOnUserId =
            User.getLoggedOnUserId(
                request);
        Set loggedOnUserPermissions =
            User.getPermissions(
                database,
                connection,
                loggedOnUserId);
        boolean hasPermissionToAddTasks =
            loggedOnUserPermissions.contains(
                    Permission.PERMISSION_MODIFY_TASKS.getPermissionId());
        // A failed check throws ApplicationException -106 before any task field is parsed. For any
        // other issue type, either PERMISSION_MODIFY_TASKS or PERMISSION_MODIFY_OWN_TASKS is
        // enough.
        if (isInputTheIdOfATaskSet)
        {
            if (
                !loggedOnUserPermissions.contains(
                    Permission.PERMISSION_MODIFY_TASK_SETS.getPermissionId()))
            {
                throw new ApplicationException(
                    -106);
            }
        }
        else
        {
            if (
                !(
                    hasPermissionToAddTasks
                    || loggedOnUserPermissions.contains(
                            Permission.PERMISSION_MODIFY_OWN_TASKS.getPermissionId())))
            {
                throw new ApplicationException(
                    -106);
            }
        }
        Integer assignedUserId;
        // A user who got past the checks on a non-task-set issue without PERMISSION_MODIFY_TASKS
        // holds only the own-tasks permission. The new task is therefore assigned to that user,
        // and any AssignedUserId in the request is ignored.
        if (
            !isInputTheIdOfATaskSet
            && !hasPermissionToAddTasks)
        {
            assignedUserId = loggedOnUserId;
        }
        else
        {

            assignedUserId =
                    ValueVerifier.parseParameterValueAsOption(
                        request,
                        REQUEST_PARAMETER_NAME_FOR_TASK_ASSIGNED_USER_ID,
                        true);
        }
        String summary =
            ValueVerifier.parseParameterValueAsString(
                request,
                REQUEST_PARAMETER_NAME_FOR_TASK_SUMMARY,
                255,
                true,
                true);
        String description =
            ValueVerifier.parseParameterValueAsString(
                request,
                REQUEST_PARAMETER_NAME_FOR_TASK_DESCRIPTION,
                15728640,
                false,
                true);
        Long workPlanned;
        // Exactly one of the two work values is parsed: WorkPlanned when the assignee comes from
        // the form, WorkRemaining otherwise. The two conditions are complements, which is what the
        // two asserts below rely on.
        if (
            isInputTheIdOfATaskSet
            || hasPermissionToAddTasks)
        {

            workPlanned =
                com.valdalor.webapp.ketura.servlet.ValueVerifier.parseParameterValueAsWorkValue(
                    database,
                    connection,
                    request,
                    REQUEST_PARAMETER_NAME_FOR_TASK_WORK_PLANNED,
                    true,
                    true,
                    digitGroupingSeparator);
        }
        else
        {
            workPlanned = null;
        }
        Long workRemaining;
        if (
            !isInputTheIdOfATaskSet
            && !hasPermissionToAddTasks)
        {
            workRemaining =
                com.valdalor.webapp.ketura.servlet.ValueVerifier.parseParameterValueAsWorkValue(
                    database,
                    connection,
                    request,
                    REQUEST_PARAMETER_NAME_FOR_TASK_WORK_REMAINING,
                    true,
                    true,
                    digitGroupingSeparator);
        }
        else
        {
            workRemaining = null;
        }
        assert workPlanned != null || workRemaining != null;
        assert workPlanned == null || workRemaining == null;
        // Ensures both values end up set. A planned value is copied into remaining (planned 3600
        // gives remaining 3600), while an own-tasks user gets planned 0 and keeps the remaining
        // value they entered.
        if (workPlanned != null)
        {
            workRemaining = workPlanned;
        }
        else
        {
            workPlanned = new Long(0);
        }
        // TaskIdForDefaults is optional. When present, the new task gets that task's TaskOrder
        // plus one (TaskOrder 4 gives 5); when absent, a null order is passed to createTask.
        Integer pasteTaskId =
            ValueVerifier.parseParameterValueAsInteger(
                request,
                "TaskIdForDefaults",
                true,
                false,
                digitGroupingSeparator);
        Boolean startWorkTimer =
            ValueVerifier.parseParameterValueAsCheckbox(
                request,
                "StartLogging");
        Integer taskOrder = null;
        if (pasteTaskId != null)
        {
            taskOrder = new Integer(1
                + ((Integer)Task.getTaskDetails(
                    database,
                    connection,
                    pasteTaskId).
                    getObject(
                        0,
                        "TaskOrder"))
                            .intValue());
        }
        int taskId =
            Task.createTask(
                database,
                connection,
                loggedOnUserId,
                assignedUserId,
                issueId,
                Boolean.FALSE,
                summary,
                workPlanned,
                workRemaining,
                taskOrder,
                description);
        // Called after the task is created, with the add-task page path and the field names
        // AssignedUserId, WorkPlanned and WorkRemaining.
        User.setUserPropertiesForPage(
            request,
            "/Tasks/AddTaskF.xml",
            new String[] {
                "AssignedUserId",
                "WorkPlanned",
                "WorkRemaining"});
        String tabName =
            RequestUtilities.getUnsafeRequestParameterForRedirection(
                request,
                "TabNameToWhichToReturn");
        // Start work timer if requested.
        if (
            startWorkTimer != null
            && startWorkTimer.booleanValue())
        {
            assert loggedOnUserId.equals(assignedUserId);
            WorkJournal.startWorkTimer(
                database,
                connection,
                loggedOnUserId,
                taskId);
            tabName = "InProgress";
        }
        // Task creation and any started timer are committed together before the redirect; an
        // exception earlier in this method means this commit is never reached.
        database.commit(connection);
        redirectRequestBackToOriginatingPage(
            request,
            response,
            tabName);
    }
}
