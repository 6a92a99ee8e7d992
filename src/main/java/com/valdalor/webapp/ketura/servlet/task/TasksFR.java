/*
 * Receives the form posts made from task lists and routes each one, by the name of its submit
 * action, to a handler that either changes tasks or only redirects. The handlers that change data
 * follow one order: parse the per-row and selection parameters, check the logged on user's
 * permissions through User or against the task's stored assignee, call Task, Issue, Alert, Event
 * or WorkJournal on the shared connection, call db.commit(cn) once, then redirect. Multi-row forms
 * arrive as parallel arrays indexed by row, keyed by TaskId, with original copies of fields used
 * to tell edited values from unchanged ones. Redirects rebuild their query in a HashMap, most
 * often IssueId, UserId, the ktSelTasks selection and a tab name, so the user returns to the
 * issue, task set, user or home page. Task set forms are told apart from issue forms by an
 * IssueType of -1.
 */
package com.valdalor.webapp.ketura.servlet.task;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.Alert;
import com.valdalor.webapp.ketura.api.Event;
import com.valdalor.webapp.ketura.api.Issue;
import com.valdalor.webapp.ketura.api.Task;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.api.WorkJournal;
import com.valdalor.webapp.ketura.constants.EventType;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;
import com.valdalor.webapp.ketura.servlet.Utils;
import com.valdalor.webapp.ketura.servlet.workjournal.WorkJournalFR;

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

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Handles all actions that may be performed on the Tasks list.
 */
public class TasksFR extends AuthenticatedArticleServlet {

    // Begin request parameter constants
    private static final String REQUEST_PARAMETER_NAME_SELECTION = "ktSelTasks";
    /**
     * Issue type of the page the form came from. Handlers compare it with -1, as an Integer or as
     * the string "-1": a match takes the task set path (MODIFY_TASK_SETS permission, TaskSetF.xml
     * or AddFromTaskSetF.xml), and any other value takes the issue path;
     * Integer.valueOf(-1).equals(null) is false, so a null parse result also takes the issue path.
     */
    private static final String REQUEST_PARAMETER_NAME_FOR_ISSUE_TYPE = "IssueType";
    private static final String REQUEST_PARAMETER_NAME_FOR_ISSUE_ID = "IssueId";
    /**
     * One TaskId value is posted per table row. The other per-row parameters (summary, assigned
     * user, work values, seconds) are read as arrays indexed in step with it, so index j of each
     * such array describes the task aiTaskId[j].
     */
    private static final String REQUEST_PARAMETER_NAME_FOR_TASK_ID = "TaskId";
    /**
     * Work done per row in seconds; only the Delete Selected handler reads it, to send tasks with
     * work done to the confirmation page instead of deleting them at once.
     */
    private static final String REQUEST_PARAMETER_NAME_FOR_TASK_WORK_DONE_SECONDS = "WorkDoneSeconds";
    private static final String REQUEST_PARAMETER_NAME_FOR_TASK_SUMMARY = "Summary";
    private static final String REQUEST_PARAMETER_NAME_FOR_TASK_DESCRIPTION = "Description";
    /**
     * The Seconds parameters hold each row's work as a number of seconds and act as the baseline:
     * a typed work value counts as changed only when its parsed Long differs from this number.
     */
    private static final String REQUEST_PARAMETER_NAME_FOR_TASK_WORK_REMAINING_SECONDS = "WorkRemainingSeconds";
    private static final String REQUEST_PARAMETER_NAME_FOR_TASK_WORK_PLANNED_SECONDS = "WorkPlannedSeconds";
    /**
     * WorkRemaining and WorkPlanned hold the text the user typed; they are parsed into Long work
     * values using the digit grouping separator from Admin, and are also read back as raw strings
     * for logging, alerts and events.
     */
    private static final String REQUEST_PARAMETER_NAME_FOR_TASK_WORK_REMAINING = "WorkRemaining";
    private static final String REQUEST_PARAMETER_NAME_FOR_TASK_WORK_PLANNED = "WorkPlanned";
    /**
     * Besides naming the posted assigned user field, this constant is used as the column name when
     * permission checks read the stored assignee from the first row of Task.getTaskDetails.
     */
    private static final String REQUEST_PARAMETER_NAME_FOR_TASK_ASSIGNED_USER_ID = "AssignedUserId";
    /**
     * Only the Apply handler reads TaskOrder, and there only to check that one value arrived per
     * row.
     */
    private static final String REQUEST_PARAMETER_NAME_FOR_TASK_ORDER = "TaskOrder";


    // End request parameter constants

    @Override
    protected void doRequest(IDatabase db, Connection cn, HttpServletRequest request, HttpServletResponse response)
            throws ApplicationException, SQLException, ServletException, IOException {
        // Dispatches on the submit action name from RequestUtilities.getFormSubmitAction, testing
        // the names top to bottom. Any name matched by no branch falls through to
        // ApplicationException -101. The database and connection passed in are shared by every
        // handler, and each handler decides for itself whether to commit.
        String strSubmitAction;

        strSubmitAction = RequestUtilities.getFormSubmitAction(request);
        if (strSubmitAction.equals("Apply")) {
            handleApplyAction(db, cn, request, response);
        } else if (strSubmitAction.equals("Add")) {
            handleAddTaskAction(db, cn, request, response);
        } else if ("ViewPending".equals(strSubmitAction)) {
            handleViewPendingAction(request, response);
        } else if ("AddFromTaskSet".equals(strSubmitAction)) {
            handleAddFromTaskSetAction(request, response);
        } else if (strSubmitAction.equals("DeleteSelected")) {
            handleDeleteSelectedAction(db, cn, request, response);
        } else if (strSubmitAction.equals("DeleteSelectedForTaskSet")) {
            handleDeleteSelectedForTaskSetAction(db, cn, request, response);
        } else if (strSubmitAction.equals("ModifySelectedTasks")) {
            handleModifySelectedTasksAction(db, cn, request, response);
        } else if ("MarkNotInProgress".equals(strSubmitAction)) {
            handleMarkNotInProgressAction(db, cn, request, response);
        } else if ("MarkInProgress".equals(strSubmitAction)) {
            handleMarkInProgressAction(db, cn, request, response);
        } else if ("MarkAsComplete".equals(strSubmitAction)) {
            handleMarkAsCompleteAction(db, cn, request, response);
        } else if ("MovePrevious".equals(strSubmitAction)) {
            handleMovePreviousAction(db, cn, request, response);
        } else if ("MoveNext".equals(strSubmitAction)) {
            handleMoveNextAction(db, cn, request, response);
        } else if (strSubmitAction.startsWith("WT_Start_")) {
            // WT_Start_ and WT_Stop_ are matched by prefix; the rest of the action name is parsed
            // as the task id inside the handler, so WT_Start_42 starts the timer on task 42 and
            // WT_Stop_17 stops it on task 17.
            handleStartWorkTimerFromTableAction(db, cn, request, response);
        } else if (strSubmitAction.startsWith("WT_Stop_")) {
            handleStopWorkTimerFromTableAction(db, cn, request, response);
        } else if ("StartTimer".equals(strSubmitAction)) {
            handleStartWorkTimerAction(db, cn, request, response);
        } else if ("StopTimer".equals(strSubmitAction)) {
            handleStopWorkTimerAction(db, cn, request, response);
        } else if ("Filter".equals(strSubmitAction)) {
            handleFilterAction(db, cn, request, response);
        } else if ("ActOnTasks".equals(strSubmitAction)) {
            handleActOnTasksAction(db, cn, request, response);
        } else if ("Cancel".equals(strSubmitAction)) {
            // Cancel writes nothing; it returns to the page named by the Referrer parameter, with
            // the Ids and selection that redirectToRefererPage rebuilds from this request.
            redirectToRefererPage(request, response);
        } else if ("UpdateTaskWorkPlannedAndWorkRemaining".equals(strSubmitAction)) {
            handleUpdateTaskWorkPlannedAndWorkRemaining(db, cn, request, response);
        } else if ("ProceedWithTasksDeletion".equals(strSubmitAction)) {
            handleProceedWithTaskDeletionAction(db, cn, request, response);
        } else if ("CancelConfirmation".equals(strSubmitAction)) {
            handleCancelTaskDeletionAction(request, response);
        } else if ("PrintSelected".equals(strSubmitAction)) {
            // The selection is parsed here, but the array is not kept. Because forward hands on
            // the same request object, the print page receives ktSelTasks and every other
            // parameter as posted, once the VIEW_ISSUES check has passed.
            ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(request, REQUEST_PARAMETER_NAME_SELECTION, true);
            User.checkUserHasPermission(db, cn, request, Permission.PERMISSION_VIEW_ISSUES.getPermissionId());
            request.getRequestDispatcher("/Issues/IssuesForPrintingF.xml").forward(request, response);
        } else if ("AssignUnassignedTasks".equals(strSubmitAction)) {
            /* Does nothing except apply the changes to the assigned user id. */
            handleAssignUnassignedTasks(db, cn, request, response);
        } else if ("CancelAssignUnassignedTasks".equals(strSubmitAction)) {
            /* Just redirect to the milestone if one was specified in the GET parameters otherwise display the issue
            details page. */
            Integer iMilestoneId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "MilestoneId", false);
            // MilestoneId may be absent, giving null. When it is present the user goes back to the
            // milestone's IssueList tab with only MilestoneId in the query; otherwise to the
            // issue's IssueDetails tab keyed by IssueId. No data is changed on this path.
            if (iMilestoneId != null) {
                HashMap mapOfPageMetaData = new HashMap();
                mapOfPageMetaData.put("MilestoneId", iMilestoneId.toString());
                sendRedirectResponseWithSelectedTab(request,
                                                    response,
                                                    URIs.getLocation(request, "/Milestones/MilestoneF.xml"),
                                                    "IssueList",
                                                    mapOfPageMetaData
                );
            } else {
                sendRedirectResponseWithSelectedTab(request,
                                                    response,
                                                    URIs.getLocation(request, "/Issues/IssueF.xml"),
                                                    "IssueDetails",
                                                    getMapOfIssueId(request)
                );
            }
        } else {
            /* An action we didn't expect or one without an action ?!? */
            throw new ApplicationException(-101);
        }
    }

    /**
     * Handles the Add FROM Task Set action.
     */
    private void handleAddFromTaskSetAction(HttpServletRequest request,
                                            HttpServletResponse response) throws IOException, ApplicationException {
        // Writes nothing: it copies IssueId and IssueType from the request into the redirect and
        // sets ktFilterTaskSetCategory to any. The target depends on the raw IssueType text:
        // exactly "-1" leads to AddFromTaskSetF.xml, and any other text, or none, to
        // AddFromTaskSetToIssueF.xml.
        HashMap mapOfPageMetaData = new HashMap(3);
        mapOfPageMetaData.put(
                "IssueId",
                RequestUtilities.getUnsafeRequestParameterForRedirection(request, "IssueId"));
        /* Make sure we show tasks matching any issue type */
        mapOfPageMetaData.put("ktFilterTaskSetCategory", "any");

        mapOfPageMetaData.put(
                REQUEST_PARAMETER_NAME_FOR_ISSUE_TYPE,
                RequestUtilities.getUnsafeRequestParameterForRedirection(request, REQUEST_PARAMETER_NAME_FOR_ISSUE_TYPE));

        /* Redirect to the most appropriate Add From Task Set page */
        if (String.valueOf(-1)
                .equals(RequestUtilities.getUnsafeRequestParameter(request, REQUEST_PARAMETER_NAME_FOR_ISSUE_TYPE))) {
            /* Use the add From page that lets you choose the task set */
            sendRedirectResponse(request,
                                 response,
                                 URIs.getLocation(request, "/Issues/AddFromTaskSetF.xml"),
                                 mapOfPageMetaData);
        } else {
            sendRedirectResponse(
                    request,
                    response,
                    URIs.getLocation(request, "/Issues/AddFromTaskSetToIssueF.xml"),
                    mapOfPageMetaData);
        }
    }

    /**
     * Handles the View Pending action.
     */
    private void handleViewPendingAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // No database access and no permission check: the user is sent to the home page with the
        // PendingTasks tab selected and PendingTasks=0 in the query.
        HashMap mapOfPageMetaData = new HashMap(1);
        mapOfPageMetaData.put("PendingTasks", "0");
        sendRedirectResponseWithSelectedTab(request,
                                            response,
                                            URIs.getLocation(request, "/User/HomePageF.xml"),
                                            "PendingTasks",
                                            mapOfPageMetaData);
    }

    /**
     * Handles the Add action.
     */
    private void handleAddTaskAction(IDatabase db,
                                     Connection cn,
                                     HttpServletRequest request,
                                     HttpServletResponse response)
            throws IOException, SQLException, ApplicationException {

        // Creates nothing itself: it parses the IssueId, checks the issue's state and redirects to
        // AddTaskF.xml.
        Integer iIssueId;
        HashMap mapOfPageMetaData;

        iIssueId = ValueVerifier.parseParameterValueAsIntegerObjectId(request,
                                                                      REQUEST_PARAMETER_NAME_FOR_ISSUE_ID,
                                                                      true);
        // The state check runs before the redirect, so the add form is never reached for an issue
        // that is not active; nothing has been written yet, so there is nothing to undo when
        // -12069 is thrown.
        if (!Issue.isIssueStateActive(db, cn, iIssueId)) {
            /* Cannot add a task to an issue that is not in the active state. */
            throw new ApplicationException(-12069);
        }
        // IssueId is written back from the parsed Integer, so the redirect carries the parsed
        // number, while IssueType is copied as the raw request text.
        mapOfPageMetaData = new HashMap(2);
        mapOfPageMetaData.put(REQUEST_PARAMETER_NAME_FOR_ISSUE_ID, String.valueOf(iIssueId));
        mapOfPageMetaData.put(
                REQUEST_PARAMETER_NAME_FOR_ISSUE_TYPE,
                RequestUtilities.getUnsafeRequestParameterForRedirection(request, REQUEST_PARAMETER_NAME_FOR_ISSUE_TYPE));

        sendRedirectResponse(request,
                             response,
                             URIs.getLocation(request, "/Tasks/AddTaskF.xml"),
                             mapOfPageMetaData);
    }

    /**
     * Handles the Delete Selected action.
     */
    protected void handleDeleteSelectedAction(IDatabase db,
                                              Connection cn,
                                              HttpServletRequest request,
                                              HttpServletResponse response)
            throws ApplicationException, IOException, SQLException {

        // Deletes in one step only when none of the selected tasks has work against it; otherwise
        // it writes nothing and sends the user to a confirmation page, whose proceed action lands
        // in handleProceedWithTaskDeletionAction. Work is detected in two ways: a positive
        // WorkDoneSeconds value on the task's row, and journal entries found by
        // Task.addTasksToSetIfWorkEntriesExist.
        Integer[] aiSelectedTaskId;
        Integer[] aiTaskId;
        Integer[] aiTaskWorkDoneSeconds;
        int i;
        int j;
        StringBuffer sbSelectedTasksForDeletion;
        Set setOfTasksWithWork;
        StringBuffer sbSelectedTasksWithWork;
        Iterator itWorkEntriesList;
        HashMap mapOfPageMetaData;

        // ktSelTasks holds the ids of the ticked rows, while TaskId and WorkDoneSeconds hold one
        // value per displayed row, parsed with the digit grouping separator from Admin; a selected
        // id therefore has to be looked up in TaskId to find its row.
        aiSelectedTaskId = ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(
                request, REQUEST_PARAMETER_NAME_SELECTION, true);
        aiTaskId = ValueVerifier.parseParameterValuesAsIntegers(
                request,
                REQUEST_PARAMETER_NAME_FOR_TASK_ID,
                false,
                true,
                Admin.getDigitGroupingSeparator(db, cn));
        aiTaskWorkDoneSeconds = ValueVerifier.parseParameterValuesAsIntegers(
                request,
                REQUEST_PARAMETER_NAME_FOR_TASK_WORK_DONE_SECONDS,
                true,
                true,
                Admin.getDigitGroupingSeparator(db, cn));
        // Permission is checked after parsing but before any lookup of work entries or any delete;
        // MODIFY_TASKS is required whoever the tasks are assigned to.
        User.checkUserHasPermission(db,
                                    cn,
                                    request,
                                    Permission.PERMISSION_MODIFY_TASKS.getPermissionId());
        // Comma separated list of the selected ids that were found among the table rows; it
        // becomes the SelectedTasksForDeletion parameter of the confirmation page.
        sbSelectedTasksForDeletion = new StringBuffer();
        /* This set will contain the tasks that have work done on them.  We will make the user confirm the
        operation. */
        setOfTasksWithWork = new HashSet();
        // Matches each selected id against every row to find its index j in the parallel arrays.
        // Example: ktSelTasks [7], TaskId [5, 7], WorkDoneSeconds [0, 3600] gives j = 1 for task
        // 7; the list becomes "7," and, as 3600 > 0, task 7 enters setOfTasksWithWork. An empty
        // WorkDoneSeconds array or a null entry counts as no work.
        for (i = 0; i < aiSelectedTaskId.length; i++) {
            for (j = 0; j < aiTaskId.length; j++) {
                if (aiSelectedTaskId[i].equals(aiTaskId[j])) {
                    sbSelectedTasksForDeletion.append(aiSelectedTaskId[i].toString());
                    sbSelectedTasksForDeletion.append(",");
                    /* We need to know if this task has work done against it */
                    if (aiTaskWorkDoneSeconds.length != 0
                        && aiTaskWorkDoneSeconds[j] != null
                        && aiTaskWorkDoneSeconds[j].intValue() > 0) {
                        setOfTasksWithWork.add(aiSelectedTaskId[i]);
                    }
                }
            }
        }
        /* Add to the set the selected tasks for which work journal entries exist. */
        Task.addTasksToSetIfWorkEntriesExist(db, cn, aiSelectedTaskId, setOfTasksWithWork);
        // Any task with work sends the user to the confirmation page. The trailing comma of each
        // list is cut with substring(0, length - 1), so "7,9," becomes "7,9". The ids with work
        // come from a HashSet, so their order in SelectedTasks is not fixed.
        if (setOfTasksWithWork.size() > 0) {
            itWorkEntriesList = setOfTasksWithWork.iterator();
            sbSelectedTasksWithWork = new StringBuffer();
            while (itWorkEntriesList.hasNext()) {
                sbSelectedTasksWithWork.append((Integer) itWorkEntriesList.next());
                sbSelectedTasksWithWork.append(",");
            }
            // getMapOfIssueId returns a new map on each call, so adding the two lists here does
            // not affect any other caller.
            mapOfPageMetaData = getMapOfIssueId(request);
            mapOfPageMetaData.put(
                    "SelectedTasksForDeletion",
                    sbSelectedTasksForDeletion.substring(
                            0,
                            sbSelectedTasksForDeletion.length() - 1));
            mapOfPageMetaData.put(
                    "SelectedTasks",
                    sbSelectedTasksWithWork.substring(
                            0,
                            sbSelectedTasksWithWork.length() - 1));
            // No commit on this branch, because nothing has been deleted; the deletion waits for
            // the confirmation request.
            sendRedirectResponse(request,
                                 response,
                                 URIs.getLocation(request, "/Tasks/DeleteTasksConfirmationPageF.xml"),
                                 mapOfPageMetaData);
        } else {
            // No selected task has work: each one is deleted through Task.deleteTask in the name
            // of the logged on user, then a single commit covers all of them before the redirect
            // to the issue's Tasks tab.
            for (i = 0; i < aiSelectedTaskId.length; i++) {
                Task.deleteTask(db,
                                cn,
                                User.getLoggedOnUserId(request),
                                aiSelectedTaskId[i]);
            }
            db.commit(cn);
            sendRedirectResponseWithSelectedTab(request,
                                                response,
                                                URIs.getLocation(request, "/Issues/IssueF.xml"),
                                                "Tasks",
                                                getMapOfIssueId(request));
        }
    }

    /**
     * Handles the ProceedWithTaskDeletion action, which deletes the tasks confirmed for deletion, including those
     * with work done.
     */
    protected void handleProceedWithTaskDeletionAction(IDatabase db,
                                                       Connection cn,
                                                       HttpServletRequest request,
                                                       HttpServletResponse response)
            throws ApplicationException, IOException, SQLException {


        // Second step of deletion, reached from the confirmation page. It reads
        // SelectedTasksForDeletion, the comma list built by handleDeleteSelectedAction, into a
        // Set, so a repeated id is deleted once. Tasks with work are deleted like the others, with
        // no further look at work entries.
        Set setOfTasksForDeletion;
        Iterator it;
        HashMap mapOfPageMetaData;

        setOfTasksForDeletion =
                ValueVerifier.parseParameterValueAsSetOfPrefixedObjectIds(
                        request, "SelectedTasksForDeletion", true, true, ' ');
        // The permission is checked again because the confirmation arrives as a separate request;
        // MODIFY_TASKS is required before any delete.
        User.checkUserHasPermission(db,
                                    cn,
                                    request,
                                    Permission.PERMISSION_MODIFY_TASKS.getPermissionId());
        it = setOfTasksForDeletion.iterator();
        while (it.hasNext()) {
            Task.deleteTask(db,
                            cn,
                            User.getLoggedOnUserId(request),
                            (Integer) it.next());
        }
        // One commit covers the whole set; the user then returns to the issue's Tasks tab using
        // the IssueId from this request.
        db.commit(cn);
        mapOfPageMetaData = getMapOfIssueId(request);
        sendRedirectResponseWithSelectedTab(request,
                                            response,
                                            URIs.getLocation(request, "/Issues/IssueF.xml"),
                                            "Tasks",
                                            mapOfPageMetaData);
    }

    /**
     * Redirects back to the referring page.
     */
    private void redirectToRefererPage(HttpServletRequest request,
                                       HttpServletResponse response) throws IOException, ApplicationException {
        // Builds the way back for Cancel and for handleModifySelectedTasksAction. The target page
        // comes from the Referrer parameter, and the Id that page needs is parsed from this
        // request: IssueId for IssueF.xml and TaskSetF.xml, UserId for UserF.xml, nothing for any
        // other page. The SelectedTasks values are renamed to ktSelTasks in the redirect.
        String strRefererURI;
        HashMap mapOfMetaData;
        String strTabNameToWhichToReturn;

        strRefererURI = ValueVerifier.parseParameterValueAsString(
                request, "Referrer", 15728640, true, true);
        /* For the issue, the task set and the user pages we need to return an Id for the page. */
        mapOfMetaData = new HashMap();
        // The literals are on the left of equals, so a null Referrer simply matches none of the
        // pages rather than throwing, and no Id is added.
        if ("/Issues/IssueF.xml".equals(strRefererURI) || "/Issues/TaskSetF.xml".equals(strRefererURI)) {
            mapOfMetaData.put(
                    REQUEST_PARAMETER_NAME_FOR_ISSUE_ID,
                    String.valueOf(
                            ValueVerifier.parseParameterValueAsIntegerObjectId(request,
                                                                               REQUEST_PARAMETER_NAME_FOR_ISSUE_ID,
                                                                               true)));
        } else if ("/Users/UserF.xml".equals(strRefererURI)) {
            mapOfMetaData.put(
                    "UserId",
                    String.valueOf(
                            ValueVerifier.parseParameterValueAsIntegerObjectId(request, "UserId", true)));
        }
        /* Always return with the selection, if there is one. */
        mapOfMetaData.put(
                REQUEST_PARAMETER_NAME_SELECTION,
                request.getParameterValues("SelectedTasks"));
        /* We might want to return to a specific tab. */
        strTabNameToWhichToReturn = RequestUtilities.getUnsafeRequestParameterForRedirection(request,
                                                                                             "TabNameToWhichToReturn");
        // A missing or empty TabNameToWhichToReturn gives a plain redirect; otherwise the named
        // tab is selected on the referring page.
        if (strTabNameToWhichToReturn == null || strTabNameToWhichToReturn.length() == 0) {
            sendRedirectResponse(request,
                                 response,
                                 URIs.getLocation(request, strRefererURI),
                                 mapOfMetaData);
        } else {
            sendRedirectResponseWithSelectedTab(request,
                                                response,
                                                URIs.getLocation(request, strRefererURI),
                                                strTabNameToWhichToReturn,
                                                mapOfMetaData);
        }
    }

    /**
     * Handles the CancelConfirmation action.
     */
    private void handleCancelTaskDeletionAction(HttpServletRequest request,
                                                HttpServletResponse response) throws IOException, ApplicationException {


        HashMap mapOfPageMetaData;

        // Writes nothing: the user returns to the issue's Tasks tab with IssueId and the
        // ktSelTasks value copied back from the request.
        mapOfPageMetaData = getMapOfIssueId(request);
        mapOfPageMetaData.put(
                REQUEST_PARAMETER_NAME_SELECTION,
                RequestUtilities.getUnsafeRequestParameterForRedirection(request, REQUEST_PARAMETER_NAME_SELECTION));
        sendRedirectResponseWithSelectedTab(request,
                                            response,
                                            URIs.getLocation(request, "/Issues/IssueF.xml"),
                                            "Tasks",
                                            mapOfPageMetaData);
    }

    /**
     * Handles the Apply action.
     */
    protected void handleApplyAction(IDatabase db,
                                     Connection cn,
                                     HttpServletRequest request,
                                     HttpServletResponse response)
            throws ApplicationException, IOException, SQLException {


        // Saves inline edits of work planned and work remaining made in a task table. Every
        // per-row array is parsed first and checked against the TaskId count; then only rows
        // reported by Utils.getIndicesOfModifiedTableRows are examined, and a row is updated only
        // when its planned or remaining work differs from the original. Summary, assigned user and
        // description are passed as both new and old value, so this path changes work values only.
        // One commit follows the loop.
        Integer[] aiTaskId;
        Integer[] aiAssignedUserId;
        String[] asOriginalWorkPlanned;
        String[] asOriginalWorkRemaining;
        String[] asSummary;
        String[] asDescription;
        Long[] asNewWorkPlanned;
        Long[] asOldWorkPlanned;
        Long[] asNewWorkRemaining;
        Long[] asOldWorkRemaining;
        Integer[] aiWorkPlannedSeconds;
        Integer[] aiWorkRemainingSeconds;
        Integer[] aiTaskOrder;
        Boolean[] aiInProgress;
        Set setModifyTaskPermissions;
        int i;
        HashMap mapOfMetaData;
        String strReferer;

        aiTaskId = ValueVerifier.parseParameterValuesAsIntegerObjectIds(
                request, REQUEST_PARAMETER_NAME_FOR_TASK_ID, true);
        aiAssignedUserId = ValueVerifier.parseParameterValuesAsIntegers(
                request,
                REQUEST_PARAMETER_NAME_FOR_TASK_ASSIGNED_USER_ID,
                true,
                true,
                Admin.getDigitGroupingSeparator(db, cn));
        asSummary = ValueVerifier.parseParameterValuesAsStrings(
                request,
                REQUEST_PARAMETER_NAME_FOR_TASK_SUMMARY,
                255,
                true,
                true);
        asDescription = ValueVerifier.parseParameterValuesAsStrings(
                request,
                REQUEST_PARAMETER_NAME_FOR_TASK_DESCRIPTION,
                15728640,
                false,
                true);
        // The work values are parsed by the ValueVerifier in com.valdalor.webapp.ketura.servlet,
        // written in full because the imported ValueVerifier from appserver has the same simple
        // name; this one takes db and cn as well. The result may be null, which the length checks
        // and the loop below allow for.
        asNewWorkPlanned = com.valdalor.webapp.ketura.servlet.ValueVerifier.parseParameterValuesAsWorkValues(
                db,
                cn,
                request,
                REQUEST_PARAMETER_NAME_FOR_TASK_WORK_PLANNED,
                true,
                false,
                Admin.getDigitGroupingSeparator(db, cn));
        // The parseOriginal variants read what each work field held before the user's edits, in
        // the same Long form as the new values, so the two can be compared per row.
        asOldWorkPlanned =
                com.valdalor.webapp.ketura.servlet.ValueVerifier.parseOriginalParameterValuesAsWorkValues(
                        db,
                        cn,
                        request,
                        REQUEST_PARAMETER_NAME_FOR_TASK_WORK_PLANNED,
                        true,
                        false,
                        Admin.getDigitGroupingSeparator(db, cn));
        asNewWorkRemaining = com.valdalor.webapp.ketura.servlet.ValueVerifier.parseParameterValuesAsWorkValues(
                db,
                cn,
                request,
                REQUEST_PARAMETER_NAME_FOR_TASK_WORK_REMAINING,
                true,
                true,
                Admin.getDigitGroupingSeparator(db, cn));
        asOldWorkRemaining =
                com.valdalor.webapp.ketura.servlet.ValueVerifier.parseOriginalParameterValuesAsWorkValues(
                        db,
                        cn,
                        request,
                        REQUEST_PARAMETER_NAME_FOR_TASK_WORK_REMAINING,
                        true,
                        true,
                        Admin.getDigitGroupingSeparator(db, cn));
        // The seconds arrays are the fallback whenever a parsed work array is null, and they are
        // the value passed to Task.updateTask and Task.log next to each new work value.
        aiWorkPlannedSeconds = ValueVerifier.parseParameterValuesAsIntegers(
                request,
                REQUEST_PARAMETER_NAME_FOR_TASK_WORK_PLANNED_SECONDS,
                true,
                true,
                Admin.getDigitGroupingSeparator(db, cn));
        aiWorkRemainingSeconds = ValueVerifier.parseParameterValuesAsIntegers(
                request,
                REQUEST_PARAMETER_NAME_FOR_TASK_WORK_REMAINING_SECONDS,
                true,
                true,
                Admin.getDigitGroupingSeparator(db, cn));
        aiTaskOrder = ValueVerifier.parseParameterValuesAsIntegers(
                request,
                REQUEST_PARAMETER_NAME_FOR_TASK_ORDER,
                true,
                true,
                Admin.getDigitGroupingSeparator(db, cn));
        aiInProgress = ValueVerifier.parseParameterValuesAsBooleans(
                request,
                "InProgress",
                true,
                true);
        /* The original work values as entered by the user, used when logging. */
        asOriginalWorkPlanned = ValueVerifier.parseOriginalParameterValuesAsStrings(
                request,
                REQUEST_PARAMETER_NAME_FOR_TASK_WORK_PLANNED,
                255,
                true,
                false);
        asOriginalWorkRemaining = ValueVerifier.parseOriginalParameterValuesAsStrings(
                request,
                REQUEST_PARAMETER_NAME_FOR_TASK_WORK_REMAINING,
                255,
                true,
                true);
        // Referer names the page the redirect returns to after the commit.
        strReferer = ValueVerifier.parseParameterValueAsString(
                request, "Referer", 255, true, true);

        // i serves here as the expected row count: the number of raw TaskId values. Each per-row
        // array must have exactly that many entries, otherwise ApplicationException -10000 is
        // thrown with a message naming the array; three TaskId values with two Summary values
        // stops the request before any update.
        i = request.getParameterValues(REQUEST_PARAMETER_NAME_FOR_TASK_ID).length;
        if (asSummary.length != i) {
            throw new ApplicationException(-10000,
                                           "TasksFR.Apply cannot find submitted summary values.");
        }
        if (asDescription.length != i) {
            throw new ApplicationException(-10000,
                                           "TasksFR.Apply cannot find submitted description values.");
        }
        if (aiAssignedUserId.length != i) {
            throw new ApplicationException(-10000,
                                           "TasksFR.Apply cannot find submitted iAssignedUserId values.");
        }
        if (aiInProgress.length != i) {
            throw new ApplicationException(-10000,
                                           "TasksFR.Apply cannot find submitted iInProgress values.");
        }
        if (aiTaskOrder.length != i) {
            throw new ApplicationException(-10000,
                                           "TasksFR.Apply cannot find submitted iTaskOrder values.");
        }
        if (aiWorkPlannedSeconds.length != i) {
            throw new ApplicationException(-10000,
                                           "TasksFR.Apply cannot find submitted iWorkPlannedSeconds values.");
        }
        if (aiWorkRemainingSeconds.length != i) {
            throw new ApplicationException(-10000,
                                           "TasksFR.Apply cannot find submitted iWorkRemainingSeconds values.");
        }
        // The four work arrays may be null, and a null array skips its length check; the loop then
        // falls back to the seconds arrays for it.
        if (asNewWorkPlanned != null && asNewWorkPlanned.length != i) {
            throw new ApplicationException(-10000,
                                           "TasksFR.Apply cannot find submitted sNewWorkPlanned values.");
        }
        if (asOldWorkPlanned != null && asOldWorkPlanned.length != i) {
            throw new ApplicationException(-10000,
                                           "TasksFR.Apply cannot find submitted sOldWorkPlanned values.");
        }
        if (asNewWorkRemaining != null && asNewWorkRemaining.length != i) {
            throw new ApplicationException(-10000,
                                           "TasksFR.Apply cannot find submitted sNewWorkRemaining values.");
        }
        if (asOldWorkRemaining != null && asOldWorkRemaining.length != i) {
            throw new ApplicationException(-10000,
                                           "TasksFR.Apply cannot find submitted sOldWorkRemaining values.");
        }

        /* Make a note of the current tab name so that we can return to that tab afterwards. */
        String strTabName;
        // TabName is passed on to the redirect so the user comes back to the tab the form was
        // posted from.
        strTabName = ValueVerifier.parseParameterValueAsString(
                request, "TabName", 32, true, false);
        // The logged on user's permissions are read once, and the same set is handed to
        // Task.checkTaskFieldPermissions for every row.
        setModifyTaskPermissions = User.getPermissions(db, cn, User.getLoggedOnUserId(request));

        /* Apply changes only to the modified rows. */
        for (Integer iModifiedRow : Utils.getIndicesOfModifiedTableRows(request)) {
            // From here i is a row index from Utils.getIndicesOfModifiedTableRows, so it indexes
            // aiTaskId and every parallel array; rows not listed are never touched.
            i = iModifiedRow;

            // A row takes part only when at least one of the new work arrays exists and has a
            // non-null entry for it.
            if ((asNewWorkPlanned != null && asNewWorkPlanned[i] != null)
                || (asNewWorkRemaining != null && asNewWorkRemaining[i] != null)) {
                Long sWorkPlannedToAudit;
                Long sWorkRemainingToAudit;
                Long sOldWorkPlannedToAudit;
                Long sOldWorkRemainingToAudit;

                /* Compare the submitted work values with the values that existed before the changes. */
                sWorkPlannedToAudit = (asNewWorkPlanned == null
                                       ? Long.valueOf(aiWorkPlannedSeconds[i].longValue())
                                       : asNewWorkPlanned[i]);
                // Each of the four values falls back to the row's seconds when its array is null,
                // so if both the new and the old array of a field are null, the pair compares
                // equal and that field counts as unchanged.
                sWorkRemainingToAudit = (asNewWorkRemaining == null
                                         ? Long.valueOf(aiWorkRemainingSeconds[i].longValue())
                                         : asNewWorkRemaining[i]);
                sOldWorkPlannedToAudit = (asOldWorkPlanned == null
                                          ? Long.valueOf(aiWorkPlannedSeconds[i].longValue())
                                          : asOldWorkPlanned[i]);
                sOldWorkRemainingToAudit = (asOldWorkRemaining == null
                                            ? Long.valueOf(aiWorkRemainingSeconds[i].longValue())
                                            : asOldWorkRemaining[i]);
                // When the new value equals the original, both are replaced by the row's seconds,
                // so an unchanged field is passed on as its exact second count. Example: new and
                // original planned both parse to the same Long and WorkPlannedSeconds is 7200:
                // both become 7200 and the pair stays equal.
                if (sWorkPlannedToAudit.equals(sOldWorkPlannedToAudit)) {
                    /* If the work was not modified, set the inputs that will be audited to the value of the work
                    in seconds. */
                    sWorkPlannedToAudit = sOldWorkPlannedToAudit = aiWorkPlannedSeconds[i].longValue();
                }
                if (sWorkRemainingToAudit.equals(sOldWorkRemainingToAudit)) {
                    /* If the work was not modified, set the inputs that will be audited to the value of the work
                    in seconds. */
                    sWorkRemainingToAudit = sOldWorkRemainingToAudit = aiWorkRemainingSeconds[i].longValue();
                }
                // Only a real change in planned or remaining work leads to a check and an update.
                // The row's summary, assigned user and description are passed as both new and old
                // values, so the field permission check sees differences in the work values only.
                if (!(sWorkPlannedToAudit.equals(sOldWorkPlannedToAudit)) || !(sWorkRemainingToAudit.equals(sOldWorkRemainingToAudit))) {
                    Task.checkTaskFieldPermissions(db,
                                                   cn,
                                                   request,
                                                   User.getLoggedOnUserId(request),
                                                   aiTaskId[i],
                                                   asSummary[i],
                                                   aiAssignedUserId[i],
                                                   sWorkPlannedToAudit,
                                                   sWorkRemainingToAudit,
                                                   asSummary[i],
                                                   aiAssignedUserId[i],
                                                   sOldWorkPlannedToAudit,
                                                   sOldWorkRemainingToAudit,
                                                   setModifyTaskPermissions,
                                                   asDescription[i],
                                                   asDescription[i]);
                    // The update receives each new work value paired with the row's seconds as its
                    // old value, and the other fields unchanged.
                    Task.updateTask(db,
                                    cn,
                                    User.getLoggedOnUserId(request),
                                    aiTaskId[i],
                                    asSummary[i],
                                    asSummary[i],
                                    aiAssignedUserId[i],
                                    aiAssignedUserId[i],
                                    sWorkPlannedToAudit,
                                    Long.valueOf(aiWorkPlannedSeconds[i].longValue()),
                                    sWorkRemainingToAudit,
                                    Long.valueOf(aiWorkRemainingSeconds[i].longValue()),
                                    asDescription[i],
                                    asDescription[i]);
                    // Task.log records the new work value, the seconds and the original string for
                    // both fields. Each original string is null when its array is null or empty;
                    // otherwise entry i is used.
                    Task.log(db,
                             cn,
                             User.getLoggedOnUserId(request),
                             aiTaskId[i],
                             sWorkPlannedToAudit,
                             aiWorkPlannedSeconds[i].longValue(),
                             (asOriginalWorkPlanned == null || asOriginalWorkPlanned.length == 0
                              ? null
                              : asOriginalWorkPlanned[i]),
                             sWorkRemainingToAudit,
                             aiWorkRemainingSeconds[i].longValue(),
                             (asOriginalWorkRemaining == null || asOriginalWorkRemaining.length == 0
                              ? null
                              : asOriginalWorkRemaining[i]),
                             false);
                }
            }
        }
        // One commit covers every modified row; an exception from a check on a later row leaves
        // the method before this commit is reached.
        db.commit(cn);

        // UserId is added only when the request has one, for returns to a user page; Referer
        // itself supplies the page.
        mapOfMetaData = new HashMap(2);
        /* Return a UserId if one was passed in */
        if (ValueVerifier.doesParameterExist(request, "UserId")) {
            mapOfMetaData.put(
                    "UserId",
                    String.valueOf(
                            ValueVerifier.parseParameterValueAsIntegerObjectId(request, "UserId", true)));
        }
        sendRedirectResponseWithChangesAppliedNotice(request,
                                                     response,
                                                     URIs.getLocation(request, strReferer),
                                                     strTabName,
                                                     mapOfMetaData);
    }

    /**
     * Handles the UpdateTaskWorkPlannedAndWorkRemaining action.
     */
    protected void handleUpdateTaskWorkPlannedAndWorkRemaining(IDatabase db,
                                                               Connection cn,
                                                               HttpServletRequest request,
                                                               HttpServletResponse response)
            throws ApplicationException, IOException, SQLException {

        // Saves work planned, work remaining and assigned user for every task row of an issue or
        // task set form, not only modified rows. For each task it checks permissions, raises list
        // alerts around the update, updates the task, raises change alerts and logs events, in
        // that order. One commit follows the loop, and the user goes back to the Tasks tab of the
        // issue or task set page.
        Integer[] aiTaskId;
        Integer iIssueId;
        Long[] asNewWorkPlanned;
        Long[] asNewWorkRemaining;
        Integer[] aiAssignedUserId;
        Integer[] aiOriginalAssignedUserId;
        String[] asWorkPlanned;
        String[] asOriginalWorkPlanned;
        String[] asWorkRemaining;
        String[] asOriginalWorkRemaining;
        Integer[] aiWorkPlannedSeconds;
        Integer[] aiWorkRemainingSeconds;
        int i;
        Integer iIssueType;
        Integer iLoggedOnUserId;

        aiTaskId = ValueVerifier.parseParameterValuesAsIntegerObjectIds(
                request,
                REQUEST_PARAMETER_NAME_FOR_TASK_ID,
                true);
        iIssueId = ValueVerifier.parseParameterValueAsIntegerObjectId(
                request, REQUEST_PARAMETER_NAME_FOR_ISSUE_ID, true);
        // Parsed work values per row; each is compared below with the row's seconds to detect a
        // change.
        asNewWorkPlanned = com.valdalor.webapp.ketura.servlet.ValueVerifier.parseParameterValuesAsWorkValues(
                db,
                cn,
                request,
                REQUEST_PARAMETER_NAME_FOR_TASK_WORK_PLANNED,
                true,
                false,
                Admin.getDigitGroupingSeparator(db, cn));
        asNewWorkRemaining = com.valdalor.webapp.ketura.servlet.ValueVerifier.parseParameterValuesAsWorkValues(
                db,
                cn,
                request,
                REQUEST_PARAMETER_NAME_FOR_TASK_WORK_REMAINING,
                true,
                false,
                Admin.getDigitGroupingSeparator(db, cn));
        // New and original assigned user ids per row; a null entry stands for an unassigned task,
        // which is logged as unassigned user further down.
        aiAssignedUserId = ValueVerifier.parseParameterValuesAsOptions(
                request, REQUEST_PARAMETER_NAME_FOR_TASK_ASSIGNED_USER_ID, false);
        aiOriginalAssignedUserId =
                ValueVerifier.parseOriginalParameterValuesAsOptions(request,
                                                                    REQUEST_PARAMETER_NAME_FOR_TASK_ASSIGNED_USER_ID, false);
        aiWorkPlannedSeconds = ValueVerifier.parseParameterValuesAsIntegers(
                request,
                REQUEST_PARAMETER_NAME_FOR_TASK_WORK_PLANNED_SECONDS,
                true,
                false,
                Admin.getDigitGroupingSeparator(db, cn));
        aiWorkRemainingSeconds = ValueVerifier.parseParameterValuesAsIntegers(
                request,
                REQUEST_PARAMETER_NAME_FOR_TASK_WORK_REMAINING_SECONDS,
                true,
                false,
                Admin.getDigitGroupingSeparator(db, cn));
        // The raw work strings, new and original, are what the alerts and events report, so these
        // carry the user's own wording rather than seconds.
        asOriginalWorkPlanned = ValueVerifier.parseOriginalParameterValuesAsStrings(
                request,
                REQUEST_PARAMETER_NAME_FOR_TASK_WORK_PLANNED,
                255,
                true,
                false);
        asWorkPlanned = ValueVerifier.parseParameterValuesAsStrings(
                request,
                REQUEST_PARAMETER_NAME_FOR_TASK_WORK_PLANNED,
                255,
                true,
                false);
        asWorkRemaining = ValueVerifier.parseParameterValuesAsStrings(
                request,
                REQUEST_PARAMETER_NAME_FOR_TASK_WORK_REMAINING,
                255,
                true,
                false);
        asOriginalWorkRemaining = ValueVerifier.parseOriginalParameterValuesAsStrings(
                request,
                REQUEST_PARAMETER_NAME_FOR_TASK_WORK_REMAINING,
                255,
                true,
                false);
        // IssueType -1 marks a task set form: only MODIFY_TASK_SETS is then checked per task and
        // the redirect goes to TaskSetF.xml; any other value uses the per-field checks for issues.
        iIssueType = ValueVerifier.parseParameterValueAsInteger(
                request,
                REQUEST_PARAMETER_NAME_FOR_ISSUE_TYPE,
                false,
                false,
                Admin.getDigitGroupingSeparator(db, cn));
        iLoggedOnUserId = User.getLoggedOnUserId(request);

        // Without a posted AssignedUserId the originals stand in, so every assignment compares
        // equal, no assignment permission or alert is triggered, and the update receives the same
        // id twice.
        if (aiAssignedUserId == null) {
            aiAssignedUserId = aiOriginalAssignedUserId;
        }

        // Each pass handles one row i. The checks run inside the loop, so a failing check on a
        // later row stops the method after earlier rows were updated but before the commit.
        for (i = 0; i < aiTaskId.length; i++) {
            // For issues, an assignment change is checked against the original assignee. Example:
            // logged on user 5 moves a task from user 5 to user 8: the original 5 equals 5, so
            // MODIFY_OWN_TASKS is required. Giving an unassigned task to user 5 reaches the second
            // branch and passes a null original, which never equals 5, so MODIFY_TASKS is
            // required.
            if (Integer.valueOf(-1).equals(iIssueType)) {
                /* Task set */
                User.checkUserHasPermission(db,
                                            cn,
                                            request,
                                            Permission.PERMISSION_MODIFY_TASK_SETS.getPermissionId());
            } else {
                /* Issue: check the assigned user and the planned/remaining values against the original ones. */
                if (aiOriginalAssignedUserId[i] != null && !aiOriginalAssignedUserId[i].equals(aiAssignedUserId[i])) {
                    /* Check for this because this represents a change in the assigned user. */
                    checkLoggedOnUserHasPermissionToModifyTask(db,
                                                               cn,
                                                               request,
                                                               iLoggedOnUserId,
                                                               aiOriginalAssignedUserId[i]);
                } else if (aiAssignedUserId[i] != null && !aiAssignedUserId[i].equals(aiOriginalAssignedUserId[i])) {
                    /* Check for this because this represents a change in the assigned user. */
                    checkLoggedOnUserHasPermissionToModifyTask(db,
                                                               cn,
                                                               request,
                                                               iLoggedOnUserId,
                                                               aiOriginalAssignedUserId[i]);
                }
                // Long.valueOf unboxes the Integer seconds, so 3600 becomes 3600L and compares
                // with the parsed Long; a null parsed value also counts as a change. Any change in
                // planned work needs the planned work permission judged against the original
                // assignee.
                if (!Long.valueOf(aiWorkPlannedSeconds[i]).equals(asNewWorkPlanned[i])) {
                    checkLoggedOnUserHasPermissionToModifyTaskPlannedWork(db,
                                                                          cn,
                                                                          request,
                                                                          iLoggedOnUserId,
                                                                          aiOriginalAssignedUserId[i]);
                }
                // A change in remaining work needs its own permission and, in addition, an issue
                // in the active state; ApplicationException -12068 stops the request before this
                // task is updated.
                if (!Long.valueOf(aiWorkRemainingSeconds[i]).equals(asNewWorkRemaining[i])) {
                    checkLoggedOnUserHasPermissionToModifyTaskWorkRemaining(
                            db,
                            cn,
                            request,
                            iLoggedOnUserId,
                            aiOriginalAssignedUserId[i]);
                    if (!(Issue.isIssueStateActive(db, cn, iIssueId))) {
                        /* Cannot modify the work remaining of a task of an issue that is not in the active state. */
                        throw new ApplicationException(-12068);
                    }
                }
            }
            /* If the assigned user has changed, raise alerts for the task leaving the pending and in progress
            lists. */
            if (!ObjectUtils.equals(aiOriginalAssignedUserId[i], aiAssignedUserId[i])) {
                // These two alerts run before Task.updateTask, while this method has not yet
                // changed the task's assignment, and only when the new assignee differs from the
                // original; ObjectUtils.equals treats two nulls as equal.
                Alert.raisePossibleAlertNotificationForTaskRemovedFromPendingList(
                        db,
                        cn,
                        User.getLoggedOnUserId(request),
                        aiTaskId[i]);
                Alert.raisePossibleAlertNotificationForTaskRemovedFromInProgressList(
                        db, cn, User.getLoggedOnUserId(request), aiTaskId[i]);
            }
            /* Note whether the task is in either the pending list or the in progress list of the original assigned
            user before updating it. */
            boolean bTaskIsInPendingOrInProgressListForUser = Task.isTaskInPendingOrInProgressListsForUser(db,
                                                                                                           cn,
                                                                                                           aiTaskId[i],
                                                                                                           aiOriginalAssignedUserId[i]);
            // The list membership above is read before this update so that it describes the
            // original assignee. Task.updateTask receives the new and original assignee and each
            // new work value with the row's seconds as its old value.
            Task.updateTask(
                    db,
                    cn,
                    User.getLoggedOnUserId(request),
                    aiTaskId[i],
                    aiAssignedUserId[i],
                    aiOriginalAssignedUserId[i],
                    asNewWorkPlanned[i],
                    Long.valueOf(aiWorkPlannedSeconds[i].longValue()),
                    asNewWorkRemaining[i],
                    Long.valueOf(aiWorkRemainingSeconds[i].longValue()));
            /* Raise an alert for the task being added to a pending list if the assigned user has changed, or if the
            task was not in a list before and its work remaining has changed. */
            if (!ObjectUtils.equals(aiOriginalAssignedUserId[i], aiAssignedUserId[i])) {
                // After the update, a changed assignee always gives the added to pending list
                // alert. Otherwise the alert is raised only when the task was in neither list of
                // the original assignee and its remaining work changed, such as remaining moved
                // from 0 to 3600 seconds on a task outside both lists.
                Alert.raisePossibleAlertNotificationForTaskAddedToPendingList(db,
                                                                              cn,
                                                                              iLoggedOnUserId,
                                                                              aiTaskId[i]);
            } else if (!bTaskIsInPendingOrInProgressListForUser
                    && !ObjectUtils.equals(asNewWorkRemaining[i], Long.valueOf(aiWorkRemainingSeconds[i]))) {
                Alert.raisePossibleAlertNotificationForTaskAddedToPendingList(db,
                                                                              cn,
                                                                              iLoggedOnUserId,
                                                                              aiTaskId[i]);
            }
            // The summaries are read after the update, once per task, and shared by the three
            // change alerts below.
            String _issueSummary = Issue.getIssueSummary(db, cn, iIssueId);
            String _taskSummary = Task.getTaskSummary(db, cn, aiTaskId[i]);
            // Each raiseAlertsIfRequired call decides for itself whether to raise; this method
            // passes new and original values side by side, ids for the assignee and the raw typed
            // strings for work.
            Alert.raiseAlertsIfRequiredForIssueTaskAssignedUserIdModified(
                    db,
                    cn,
                    User.getLoggedOnUserId(request),
                    iIssueId,
                    _issueSummary,
                    aiTaskId[i],
                    _taskSummary,
                    aiAssignedUserId[i],
                    aiOriginalAssignedUserId[i]);
            /* Raise alerts using the work values as entered by the user. */
            Alert.raiseAlertsIfRequiredForIssueTaskWorkRemainingModified(db,
                                                                         cn,
                                                                         User.getLoggedOnUserId(request),
                                                                         iIssueId,
                                                                         _issueSummary,
                                                                         aiTaskId[i],
                                                                         _taskSummary,
                            asWorkRemaining[i],
                            asOriginalWorkRemaining[i]);
            Alert.raiseAlertsIfRequiredForIssueTaskWorkPlannedModified(db,
                                                                       cn,
                                                                       User.getLoggedOnUserId(request),
                                                                       iIssueId,
                                                                       _issueSummary,
                                                                       aiTaskId[i],
                                                                       _taskSummary,
                            asWorkPlanned[i],
                            asOriginalWorkPlanned[i]);

            // Planned work is logged through Event.log only when it changed against the seconds;
            // remaining work goes through Event.logIfChanged under the same test, and the assignee
            // is always passed to Event.logIfChanged, with names from User.getUserName and null
            // shown as unassigned user.
            if (!Long.valueOf(aiWorkPlannedSeconds[i]).equals(asNewWorkPlanned[i])) {
                Event.log(db,
                          cn,
                          User.getLoggedOnUserId(request),
                          EventType.EVENT_TASK_MODIFIED,
                          aiTaskId[i],
                          Task.getObjectName(db, cn, aiTaskId[i]),
                          "WorkPlanned",
                          asWorkPlanned[i],
                          asOriginalWorkPlanned[i],
                          iIssueId);
            }
            if (!Long.valueOf(aiWorkRemainingSeconds[i]).equals(asNewWorkRemaining[i])) {
                Event.logIfChanged(db,
                                   cn,
                                   User.getLoggedOnUserId(request),
                                   EventType.EVENT_TASK_MODIFIED,
                                   aiTaskId[i],
                                   Task.getObjectName(db, cn, aiTaskId[i]),
                                   "WorkRemaining",
                                   asWorkRemaining[i],
                                   asOriginalWorkRemaining[i],
                                   iIssueId);
            }
            Event.logIfChanged(db,
                               cn,
                               User.getLoggedOnUserId(request),
                               EventType.EVENT_TASK_MODIFIED,
                               aiTaskId[i],
                               Task.getObjectName(db, cn, aiTaskId[i]),
                               "AssignedUserId",
                               aiAssignedUserId[i] == null
                               ? "unassigned user"
                               : User.getUserName(db, cn, aiAssignedUserId[i]),
                               aiOriginalAssignedUserId[i] == null
                               ? "unassigned user"
                               : User.getUserName(db, cn, aiOriginalAssignedUserId[i]),
                               iIssueId);

        } /* For each task */

        // A single commit covers all rows; getMapOfIssueId supplies IssueId, and iIssueType picks
        // the task set or issue page.
        db.commit(cn);
        /* Return to the issue or task set page. */
        redirectToIssueOrTaskSetPage(request, response, getMapOfIssueId(request), iIssueType);
    }

    /**
     * Checks to see whether a given logged on user has permission to modify a task. If the task is assigned to the
     * logged on user then another permission is checked.
     *
     * @param db               IDatabase
     * @param cn               Connection
     * @param request          HttpServletRequest
     * @param iLoggedOnUserId  Integer
     * @param iAssignedUserId  Integer
     * @throws SQLException
     * @throws ApplicationException
     */
    private static void checkLoggedOnUserHasPermissionToModifyTask(IDatabase db,
                                                                   Connection cn,
                                                                   HttpServletRequest request,
                                                                   Integer iLoggedOnUserId,
                                                                   Integer iAssignedUserId)
            throws SQLException, ApplicationException {

        // iLoggedOnUserId.equals(null) is false, so an unassigned task requires MODIFY_TASKS;
        // iLoggedOnUserId itself must not be null. Example: logged on 5 with assignee 5 gives
        // MODIFY_OWN_TASKS; assignee 8 gives MODIFY_TASKS.
        if (iLoggedOnUserId.equals(iAssignedUserId)) {
            User.checkUserHasPermission(db,
                                        cn,
                                        request,
                                        Permission.PERMISSION_MODIFY_OWN_TASKS.getPermissionId());
        } else {
            User.checkUserHasPermission(db,
                                        cn,
                                        request,
                                        Permission.PERMISSION_MODIFY_TASKS.getPermissionId());
        }
    }

    /**
     * Checks to see whether a given logged on user has permission to modify the planned work of a task. If the task
     * is assigned to the logged on user then another permission is checked.
     *
     * @param db               IDatabase
     * @param cn               Connection
     * @param request          HttpServletRequest
     * @param iLoggedOnUserId  Integer
     * @param iAssignedUserId  Integer
     * @throws SQLException
     * @throws ApplicationException
     */
    private static void checkLoggedOnUserHasPermissionToModifyTaskPlannedWork(IDatabase db,
                                                                              Connection cn,
                                                                              HttpServletRequest request,
                                                                              Integer iLoggedOnUserId,
                                                                              Integer iAssignedUserId)
            throws SQLException, ApplicationException {

        // Planned work on one's own task needs MODIFY_OWN_TASK_WORK_PLANNED; on anyone else's, or
        // an unassigned one, the combined MODIFY_TASK_WORK_PLANNED_AND_WORK_REMAINING permission,
        // which the work remaining check shares.
        if (iLoggedOnUserId.equals(iAssignedUserId)) {
            User.checkUserHasPermission(db,
                                        cn,
                                        request,
                                        Permission.PERMISSION_MODIFY_OWN_TASK_WORK_PLANNED.getPermissionId());
        } else {
            User.checkUserHasPermission(db,
                                        cn,
                                        request,
                                        Permission.PERMISSION_MODIFY_TASK_WORK_PLANNED_AND_WORK_REMAINING.getPermissionId());
        }
    }

    /**
     * Checks to see whether a given logged on user has permission to modify the remaining work of a task. If the
     * task is assigned to the logged on user then another permission is checked.
     *
     * @param db                IDatabase
     * @param cn                Connection
     * @param request           HttpServletRequest
     * @param iLoggedOnUserId   Integer
     * @param iAssignedUserId   Integer
     */
    private static void checkLoggedOnUserHasPermissionToModifyTaskWorkRemaining(IDatabase db,
                                                                                Connection cn,
                                                                                HttpServletRequest request,
                                                                                Integer iLoggedOnUserId,
                                                                                Integer iAssignedUserId)
            throws SQLException, ApplicationException {

        // Own tasks need MODIFY_OWN_TASK_WORK_REMAINING; the others fall to the same combined
        // permission as planned work, so a user holding it may change both values on any task.
        if (iLoggedOnUserId.equals(iAssignedUserId)) {
            User.checkUserHasPermission(db,
                                        cn,
                                        request,
                                        Permission.PERMISSION_MODIFY_OWN_TASK_WORK_REMAINING.getPermissionId());
        } else {
            User.checkUserHasPermission(db,
                                        cn,
                                        request,
                                        Permission.PERMISSION_MODIFY_TASK_WORK_PLANNED_AND_WORK_REMAINING.getPermissionId());
        }
    }

    /**
     * Handles the DeleteSelectedForTaskSet action.
     */
    protected void handleDeleteSelectedForTaskSetAction(IDatabase db,
                                                        Connection cn,
                                                        HttpServletRequest request,
                                                        HttpServletResponse response)
            throws ApplicationException, IOException, SQLException {

        // Task set deletion differs from issue deletion: no work check and no confirmation page.
        // MODIFY_TASK_SETS is required, every selected task is deleted, one commit follows, and
        // the user returns to the Tasks tab of TaskSetF.xml.
        Integer[] aiTaskId;
        int i;

        aiTaskId = ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(request,
                                                                                REQUEST_PARAMETER_NAME_SELECTION,
                                                                                true);
        User.checkUserHasPermission(db,
                                    cn,
                                    request,
                                    Permission.PERMISSION_MODIFY_TASK_SETS.getPermissionId());
        for (i = 0; i < aiTaskId.length; i++) {
            Task.deleteTask(db, cn, User.getLoggedOnUserId(request), aiTaskId[i]);
        }
        db.commit(cn);
        sendRedirectResponseWithSelectedTab(request,
                                            response,
                                            URIs.getLocation(request, "/Issues/TaskSetF.xml"),
                                            "Tasks",
                                            getMapOfIssueId(request));
    }

    /**
     * Checks to see if a given logged on user has permission to modify the planned work of a given task.
     *
     * @param db              IDatabase
     * @param cn              Connection
     * @param request         HttpServletRequest
     * @param iLoggedOnUserId Integer
     * @param iTaskId         Integer
     * @throws SQLException
     * @throws ApplicationException
     */
    private static void checkLoggedOnUserHasModifyTaskPlannedWorkPermission(IDatabase db,
                                                                            Connection cn,
                                                                            HttpServletRequest request,
                                                                            Integer iLoggedOnUserId,
                                                                            Integer iTaskId)
            throws SQLException, ApplicationException {

        /* Check that the logged on user has permission to modify the selected task(s) */
        if (iLoggedOnUserId.equals((Integer) Task.getTaskDetails(db, cn, iTaskId)
                .getObject(0, REQUEST_PARAMETER_NAME_FOR_TASK_ASSIGNED_USER_ID))) {
            // Unlike checkLoggedOnUserHasPermissionToModifyTaskPlannedWork, which is given an
            // assignee id by its caller, this variant looks the assignee up in row 0 of
            // Task.getTaskDetails under the AssignedUserId column; the cast expects that column to
            // hold an Integer.
            User.checkUserHasPermission(db,
                                        cn,
                                        request,
                                        Permission.PERMISSION_MODIFY_OWN_TASK_WORK_PLANNED.getPermissionId());
        } else {
            User.checkUserHasPermission(db,
                                        cn,
                                        request,
                                        Permission.PERMISSION_MODIFY_TASK_WORK_PLANNED_AND_WORK_REMAINING.getPermissionId());
        }

    }

    /**
     * Checks to see if a given logged on user has permission to modify a given task. If the task is assigned to the
     * logged on user then the Modify Own Tasks permission is used otherwise the Modify Tasks permission is checked.
     *
     * @param db              IDatabase
     * @param cn              Connection
     * @param request         HttpServletRequest
     * @param iLoggedOnUserId Integer
     * @param iTaskId         Integer
     * @throws SQLException
     * @throws ApplicationException
     */
    private static void checkLoggedOnUserHasModifyTaskPermission(IDatabase db,
                                                                 Connection cn,
                                                                 HttpServletRequest request,
                                                                 Integer iLoggedOnUserId,
                                                                 Integer iTaskId)
            throws SQLException, ApplicationException {

        /* Check that the logged on user has permission to modify the selected task(s) */
        if (iLoggedOnUserId.equals((Integer) Task.getTaskDetails(db, cn, iTaskId)
                .getObject(0, REQUEST_PARAMETER_NAME_FOR_TASK_ASSIGNED_USER_ID))) {
            // Same lookup as the planned work variant; a null stored assignee never equals the
            // logged on user, so unassigned tasks require MODIFY_TASKS.
            User.checkUserHasPermission(db,
                                        cn,
                                        request,
                                        Permission.PERMISSION_MODIFY_OWN_TASKS.getPermissionId());
        } else {
            User.checkUserHasPermission(db,
                                        cn,
                                        request,
                                        Permission.PERMISSION_MODIFY_TASKS.getPermissionId());
        }
    }

    /**
     * Handles various actions for the Modify Selected task.
     */
    protected void handleModifySelectedTasksAction(IDatabase db,
                                                   Connection cn,
                                                   HttpServletRequest request,
                                                   HttpServletResponse response)
            throws ApplicationException, IOException, SQLException {

        // Applies a bulk action chosen on ActOnTasksF.xml to the ids in SelectedTasks, the comma
        // list built by handleActOnTasksAction. ktSel names the action and is stored as a user
        // property of that page before anything runs. Three actions are known; any other value
        // changes nothing, yet the commit and the redirect still happen.
        Set setSelectedTasks;
        String strAction;

        setSelectedTasks =
                ValueVerifier.parseParameterValueAsSetOfPrefixedObjectIds(request, "SelectedTasks", true, true, ' ');
        strAction = ValueVerifier.parseParameterValueAsString(request, "ktSel", 15728640, true, true);
        User.setUserPropertiesForPage(
                request,
                "/Tasks/ActOnTasksF.xml",
                new String[]{"ktSel"});
        // The Set is handed on as Object[]; each helper casts the entries to Integer, checks
        // permission per task and leaves committing to this method.
        if (strAction.equals("UpdatePlannedWork")) {
            updateTasksPlannedWork(db,
                                   cn,
                                   request,
                                   setSelectedTasks.toArray());
        } else if (strAction.equals("AssignTasks")) {
            conditionallyReassignTasks(db,
                                       cn,
                                       request,
                                       setSelectedTasks.toArray());
        } else if (strAction.equals("ChangeAssignedUserIdForTasks")) {
            changeAssignedUserIdForSelectedTasks(db,
                                                 cn,
                                                 request,
                                                 setSelectedTasks.toArray());
        }

        db.commit(cn);
        // The return goes through redirectToRefererPage, which reads Referrer and, for the issue,
        // task set or user page, the matching Id from this request.
        redirectToRefererPage(request, response);
    }

    /**
     * Updates the planned work of a given set of tasks to the sum of the work done and work remaining of each of the
     * tasks. Permission checking is taken care of inside this method.
     *
     * @param db                  IDatabase
     * @param cn                  Connection
     * @param request             HttpServletRequest
     * @param aiSetSelectedTaskId Object[]
     * @throws ApplicationException
     * @throws SQLException
     */
    private void updateTasksPlannedWork(IDatabase db,
                                        Connection cn,
                                        HttpServletRequest request,
                                        Object[] aiSetSelectedTaskId)
            throws ApplicationException, SQLException {

        // Checks and updates alternate task by task: a failing check on the third task throws
        // after the first two were set, and because this method never commits, the commit in
        // handleModifySelectedTasksAction is not reached.
        Integer iLoggedOnUserId;
        int i;

        /* Check that the logged on user has permission to modify the selected task(s) */
        iLoggedOnUserId = User.getLoggedOnUserId(request);
        for (i = 0; i < aiSetSelectedTaskId.length; i++) {
            checkLoggedOnUserHasModifyTaskPlannedWorkPermission(db,
                                                                cn,
                                                                request,
                                                                iLoggedOnUserId,
                                                                (Integer) aiSetSelectedTaskId[i]);
            /* Set the work planned to the sum of work done and work remaining for the task */
            Task.setPlannedWorkToSumOfWorkDoneAndWorkRemaining(db,
                                                               cn,
                                                               iLoggedOnUserId,
                                                               (Integer) aiSetSelectedTaskId[i]);
        }
    }

    /**
     * Conditionally reassigns the selected tasks to a selected user. Permission checking is taken care of inside
     * this method.
     *
     * @param db                  IDatabase
     * @param cn                  Connection
     * @param request             HttpServletRequest
     * @param aiSetSelectedTaskId Object[]
     * @throws ApplicationException
     * @throws SQLException
     */
    private void conditionallyReassignTasks(IDatabase db,
                                            Connection cn,
                                            HttpServletRequest request,
                                            Object[] aiSetSelectedTaskId)
            throws ApplicationException, SQLException {

        // ValueSelectedForAssignTasks is parsed as an object id and ValueOfSelectedUserId as an
        // option; both are passed unchanged to Task.conditionallyReassignTask for every selected
        // task, after the per-task permission check based on the stored assignee.
        Integer iValueSelectedForAssignTasks;
        Integer iSelectedUserId;
        int i;
        Integer iLoggedOnUserId;

        iValueSelectedForAssignTasks = ValueVerifier.parseParameterValueAsIntegerObjectId(
                request, "ValueSelectedForAssignTasks", true);
        iSelectedUserId = ValueVerifier.parseParameterValueAsOption(
                request,
                "ValueOfSelectedUserId",
                true);

        /* Check that the logged on user has permission to modify the selected task(s) */
        iLoggedOnUserId = User.getLoggedOnUserId(request);
        for (i = 0; i < aiSetSelectedTaskId.length; i++) {
            checkLoggedOnUserHasModifyTaskPermission(db,
                                                     cn,
                                                     request,
                                                     iLoggedOnUserId,
                                                     (Integer) aiSetSelectedTaskId[i]);
            Task.conditionallyReassignTask(db,
                                           cn,
                                           request,
                                           User.getLoggedOnUserId(request),
                                           (Integer) aiSetSelectedTaskId[i],
                                           iSelectedUserId,
                                           iValueSelectedForAssignTasks);
        }
        // Both choices are stored as user properties of ActOnTasksF.xml only after every task was
        // processed, so a failed permission check skips this call.
        User.setUserPropertiesForPage(request, "/Tasks/ActOnTasksF.xml",
                                      new String[]{"ValueSelectedForAssignTasks", "ValueOfSelectedUserId"});
    }

    /**
     * Changes the assigned user id of a given set of tasks. Permission checking is taken care of inside this method.
     *
     * @param db                  IDatabase
     * @param cn                  Connection
     * @param request             HttpServletRequest
     * @param aiSetSelectedTaskId Object[]
     * @throws ApplicationException
     * @throws SQLException
     */
    private void changeAssignedUserIdForSelectedTasks(IDatabase db,
                                                      Connection cn,
                                                      HttpServletRequest request,
                                                      Object[] aiSetSelectedTaskId)
            throws ApplicationException, SQLException {

        // Moves each selected task from ValueOfOldUserId to ValueOfNewUserId through
        // Task.changeTaskAssignedToUserIdToAnotherUser; the permission check per task uses the
        // assignee stored in the database, not the old user id from the form.
        Integer iOldUserId;
        Integer iNewUserId;
        int i;
        Integer iLoggedOnUserId;

        iOldUserId = ValueVerifier.parseParameterValueAsOption(
                request,
                "ValueOfOldUserId",
                true);
        iNewUserId = ValueVerifier.parseParameterValueAsOption(
                request,
                "ValueOfNewUserId",
                true);

        /* Check that the logged on user has permission to modify the selected task(s) */
        iLoggedOnUserId = User.getLoggedOnUserId(request);
        for (i = 0; i < aiSetSelectedTaskId.length; i++) {
            checkLoggedOnUserHasModifyTaskPermission(db,
                                                     cn,
                                                     request,
                                                     iLoggedOnUserId,
                                                     (Integer) aiSetSelectedTaskId[i]);
            Task.changeTaskAssignedToUserIdToAnotherUser(db,
                                                         cn,
                                                         iLoggedOnUserId,
                                                         (Integer) aiSetSelectedTaskId[i],
                                                         iOldUserId,
                                                         iNewUserId);
        }
        // As in conditionallyReassignTasks, the two chosen users are stored for ActOnTasksF.xml
        // only once the loop completes.
        User.setUserPropertiesForPage(
                request,
                "/Tasks/ActOnTasksF.xml",
                new String[]{"ValueOfOldUserId", "ValueOfNewUserId"});
    }

    /**
     * Handles the MarkNotInProgress action.
     */
    protected void handleMarkNotInProgressAction(IDatabase db,
                                                 Connection cn,
                                                 HttpServletRequest request,
                                                 HttpServletResponse response)
            throws ApplicationException, IOException, SQLException {

        // Clears the in progress flag of the selected tasks. Both permissions are read once as
        // booleans; each task is then judged with its assignee read from Task.getTaskDetails, and
        // the flag is changed through Task.updateTaskInProgressFlag in the name of the logged on
        // user. An empty selection skips the database work and the commit but still redirects.
        Integer[] aiSelectedTaskId, aiTaskId, aiAssignedUserId;
        int i, j;
        Integer iLoggedOnUserId;
        boolean bHasModifyOwnTasksPermission;
        boolean bHasModifyTasksPermission;
        String strReferer;

        aiSelectedTaskId = ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(
                request, REQUEST_PARAMETER_NAME_SELECTION, true);
        aiTaskId = ValueVerifier.parseParameterValuesAsIntegerObjectIds(
                request, REQUEST_PARAMETER_NAME_FOR_TASK_ID, true);
        aiAssignedUserId = ValueVerifier.parseParameterValuesAsOptions(
                request, REQUEST_PARAMETER_NAME_FOR_TASK_ASSIGNED_USER_ID, false);
        if (aiSelectedTaskId.length > 0) {
            iLoggedOnUserId = User.getLoggedOnUserId(request);
            bHasModifyOwnTasksPermission = User.hasPermission(db,
                                                              cn,
                                                              iLoggedOnUserId,
                                                              Permission.PERMISSION_MODIFY_OWN_TASKS.getPermissionId());
            bHasModifyTasksPermission = User.hasPermission(db,
                                                           cn,
                                                           iLoggedOnUserId,
                                                           Permission.PERMISSION_MODIFY_TASKS.getPermissionId());
            for (i = 0; i < aiSelectedTaskId.length; i++) {
                // Each selected id is matched to its row j in TaskId; a selected id with no row is
                // skipped, and aiTaskId[j] is used from here on.
                for (j = 0; j < aiTaskId.length; j++) {
                    if (aiSelectedTaskId[i].equals(aiTaskId[j])) {
                        assert aiAssignedUserId != null;
                        assert aiAssignedUserId[j] != null;
                        Integer iTaskAssignedUserId = (Integer) Task.getTaskDetails(db, cn, aiTaskId[j])
                                .getObject(0, REQUEST_PARAMETER_NAME_FOR_TASK_ASSIGNED_USER_ID);
                        // Allowed when the user holds MODIFY_TASKS, or holds MODIFY_OWN_TASKS and
                        // is the stored assignee. Example: user 5 holding only MODIFY_OWN_TASKS on
                        // a task of user 8: the first test is true and 5 differs from 8, so
                        // ApplicationException -106 is thrown and no earlier flag change is
                        // committed.
                        if (!bHasModifyTasksPermission
                                && (!iLoggedOnUserId.equals(iTaskAssignedUserId) || !bHasModifyOwnTasksPermission)) {
                            throw new ApplicationException(-106);
                        }
                        Task.updateTaskInProgressFlag(db,
                                                      cn,
                                                      aiTaskId[j],
                                                      iTaskAssignedUserId,
                                                      Boolean.FALSE,
                                                      iLoggedOnUserId);
                    }
                }
            }
            db.commit(cn);
        }
        // Referer picks the return: the home page opens on its InProgress tab, the issue page on
        // Tasks with IssueId, and any other page is reached with no extra parameters.
        strReferer = ValueVerifier.parseParameterValueAsString(request, "Referer", 1024, true, true);
        if (strReferer.equals("/User/HomePageF.xml")) {
            sendRedirectResponseWithSelectedTab(request,
                                                response,
                                                URIs.getLocation(request, strReferer),
                                                "InProgress",
                                                null);
        } else if (strReferer.equals("/Issues/IssueF.xml")) {
            sendRedirectResponseWithSelectedTab(request,
                                                response,
                                                URIs.getLocation(request, strReferer),
                                                "Tasks",
                                                getMapOfIssueId(request));
        } else {
            sendRedirectResponse(request,
                                 response,
                                 URIs.getLocation(request, strReferer),
                                 null);
        }
    }

    /**
     * Handles the MarkInProgress action.
     */
    protected void handleMarkInProgressAction(IDatabase db,
                                              Connection cn,
                                              HttpServletRequest request,
                                              HttpServletResponse response)
            throws ApplicationException, IOException, SQLException {

        // Mirror of handleMarkNotInProgressAction with Boolean.TRUE: same selection matching, same
        // per-task permission rule against the stored assignee, one commit.
        Integer[] aiSelectedTaskId, aiTaskId;
        Integer[] aiAssignedUserId;
        int i, j;
        Integer iLoggedOnUserId;
        boolean bHasModifyOwnTasksPermission;
        boolean bHasModifyTasksPermission;
        String strReferer;

        aiSelectedTaskId = ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(
                request, REQUEST_PARAMETER_NAME_SELECTION, true);
        aiTaskId = ValueVerifier.parseParameterValuesAsIntegerObjectIds(
                request, REQUEST_PARAMETER_NAME_FOR_TASK_ID, true);
        aiAssignedUserId = ValueVerifier.parseParameterValuesAsOptions(
                request, REQUEST_PARAMETER_NAME_FOR_TASK_ASSIGNED_USER_ID, false);
        if (aiSelectedTaskId.length > 0) {
            iLoggedOnUserId = User.getLoggedOnUserId(request);
            bHasModifyOwnTasksPermission = User.hasPermission(db,
                                                              cn,
                                                              iLoggedOnUserId,
                                                              Permission.PERMISSION_MODIFY_OWN_TASKS.getPermissionId());
            bHasModifyTasksPermission = User.hasPermission(db,
                                                           cn,
                                                           iLoggedOnUserId,
                                                           Permission.PERMISSION_MODIFY_TASKS.getPermissionId());
            for (i = 0; i < aiSelectedTaskId.length; i++) {
                for (j = 0; j < aiTaskId.length; j++) {
                    if (aiSelectedTaskId[i].equals(aiTaskId[j])) {
                        assert aiAssignedUserId != null;
                        assert aiAssignedUserId[j] != null;
                        Integer iTaskAssignedUserId = (Integer) Task.getTaskDetails(db, cn, aiTaskId[j])
                                .getObject(0, REQUEST_PARAMETER_NAME_FOR_TASK_ASSIGNED_USER_ID);
                        if (!bHasModifyTasksPermission
                                && (!iLoggedOnUserId.equals(iTaskAssignedUserId) || !bHasModifyOwnTasksPermission)) {
                            throw new ApplicationException(-106);
                        }
                        Task.updateTaskInProgressFlag(db,
                                                      cn,
                                                      aiTaskId[j],
                                                      iTaskAssignedUserId,
                                                      Boolean.TRUE,
                                                      iLoggedOnUserId);
                    }
                }
            }
            db.commit(cn);
        }
        strReferer = ValueVerifier.parseParameterValueAsString(request, "Referer", 1024, true, true);
        // From the home page the user lands on the PendingTasks tab here, rather than InProgress
        // as after marking not in progress; the issue page and other pages are handled the same
        // way.
        if (strReferer.equals("/User/HomePageF.xml")) {
            sendRedirectResponseWithSelectedTab(request,
                                                response,
                                                URIs.getLocation(request, strReferer),
                                                "PendingTasks",
                                                null);

        } else if (strReferer.equals("/Issues/IssueF.xml")) {
            sendRedirectResponseWithSelectedTab(request,
                                                response,
                                                URIs.getLocation(request, strReferer),
                                                "Tasks",
                                                getMapOfIssueId(request));
        } else {
            sendRedirectResponse(request,
                                 response,
                                 URIs.getLocation(request, strReferer),
                                 null);
        }
    }

    /**
     * Handles the MarkAsComplete action.
     */
    protected void handleMarkAsCompleteAction(IDatabase db,
                                              Connection cn,
                                              HttpServletRequest request,
                                              HttpServletResponse response)
            throws ApplicationException, IOException, SQLException {

        // Marks the selected tasks complete, then offers to change the state of any issue left
        // with no incomplete task. After the commit the route depends on how many such issues
        // there are: none returns to Referer, one goes to ChangeIssueStateF.xml, several go to
        // ChangeMultipleIssueStatesF.xml with their ids joined.
        Integer iIssueId, iUserId;
        String strReferer;
        String strTabNameToWhichToReturn;
        String strTabName;
        Integer[] aiSelectedTaskId;
        int i;
        Set setIssues, setIssuesWithoutIncompleteTasks;
        Iterator it;
        Integer iIssueIdToUse;
        HashMap mapOfMetaData;

        iIssueId = null;
        iUserId = null;
        strReferer = ValueVerifier.parseParameterValueAsString(
                request, "Referer", 15728640, false, false);
        strTabNameToWhichToReturn =
                RequestUtilities.getUnsafeRequestParameterForRedirection(request, "TabNameToWhichToReturn");
        strTabName = RequestUtilities.getUnsafeRequestParameterForRedirection(request, "TabName");
        // The literal is on the left, so a null Referer matches neither page and neither IssueId
        // nor UserId is parsed.
        if ("/Issues/IssueF.xml".equals(strReferer)) {
            iIssueId = ValueVerifier.parseParameterValueAsIntegerObjectId(request,
                                                                          REQUEST_PARAMETER_NAME_FOR_ISSUE_ID,
                                                                          true);
        }
        if ("/Users/UserF.xml".equals(strReferer)) {
            iUserId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "UserId", true);
        }
        aiSelectedTaskId = ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(
                request, REQUEST_PARAMETER_NAME_SELECTION, true
        );
        /* Sanity check: Loggedin user should hold either modify tasks or modify own tasks permission */
        checkPermissionToModifyTasks(db, cn, request, aiSelectedTaskId);
        /* Mark tasks as complete */
        setIssues = new HashSet();
        // Tasks already complete are skipped, so they are neither marked again nor add their
        // issue. The HashSet keeps each issue once: tasks 3 and 4 of issue 10 give {10}.
        for (i = 0; i < aiSelectedTaskId.length; i++) {
            if (!Task.isTaskComplete(db, cn, aiSelectedTaskId[i])) {
                Task.markTaskAsComplete(db, cn, User.getLoggedOnUserId(request), aiSelectedTaskId[i]);
                setIssues.add(Task.getIssueIdOfTask(db, cn, aiSelectedTaskId[i]));
            }
        }
        // The completion is committed before the issue checks below, which only read data and lead
        // to a redirect.
        db.commit(cn);

        // Keeps the issues for which Issue.hasIncompleteTasks is now false: issue 10 with task 5
        // still open drops out, while issue 12 with nothing left stays.
        setIssuesWithoutIncompleteTasks = new HashSet(setIssues.size());
        for (it = setIssues.iterator(); it.hasNext(); ) {
            iIssueIdToUse = (Integer) it.next();
            if (!Issue.hasIncompleteTasks(db, cn, iIssueIdToUse)) {
                setIssuesWithoutIncompleteTasks.add(iIssueIdToUse);
            }
        }

        // Only values actually known are added: IssueId and UserId when parsed for the referring
        // page, TabName when posted.
        mapOfMetaData = new HashMap(2);
        if (iIssueId != null) {
            mapOfMetaData.put(REQUEST_PARAMETER_NAME_FOR_ISSUE_ID, String.valueOf(iIssueId));
        }
        if (iUserId != null) {
            mapOfMetaData.put("UserId", String.valueOf(iUserId));
        }
        if (strTabName != null) {
            mapOfMetaData.put("TabName", String.valueOf(strTabName));
        }

        // Exactly one issue: ChangeIssueStateF.xml also receives Referer and, if posted,
        // TabNameToWhichToReturn for the way back, and IssueId from the set when the referrer did
        // not supply one.
        if (setIssuesWithoutIncompleteTasks.size() == 1) {
            mapOfMetaData.put("Referer", strReferer);
            if (strTabNameToWhichToReturn != null) {
                mapOfMetaData.put("TabNameToWhichToReturn", strTabNameToWhichToReturn);
            }

            // toArray()[0] reads the single element of the set, so {12} gives IssueId 12.
            if (iIssueId == null) {
                /* The issue Id is not yet known but the next page needs it, so add it. */
                mapOfMetaData.put(REQUEST_PARAMETER_NAME_FOR_ISSUE_ID, String.valueOf((setIssuesWithoutIncompleteTasks.toArray())[0]));
            }
            if (strTabName != null) {
                /* We went to a specific tab */
                sendRedirectResponseWithSelectedTab(request,
                                                    response,
                                                    URIs.getLocation(request, "/Issues/ChangeIssueStateF.xml"),
                                                    "ChangeIssueState",
                                                    mapOfMetaData);
            } else {
                /* We went to the default tab */
                sendRedirectResponse(request,
                                     response,
                                     URIs.getLocation(request, "/Issues/ChangeIssueStateF.xml"),
                                     mapOfMetaData);
            }
        } else if (setIssuesWithoutIncompleteTasks.isEmpty()) {
            // No issue to offer: straight back to Referer, on TabName if it was posted, with the
            // Ids gathered above.
            if (strTabName != null) {
                sendRedirectResponseWithSelectedTab(request,
                                                    response,
                                                    URIs.getLocation(request, strReferer),
                                                    strTabName,
                                                    mapOfMetaData);
            } else {
                sendRedirectResponse(request,
                                     response,
                                     URIs.getLocation(request, strReferer),
                                     mapOfMetaData);
            }
        } else {
            // Several issues: their ids are joined with commas into SelectedIssues, so {10, 12}
            // gives "10,12" or "12,10", as a HashSet has no order.
            mapOfMetaData.put("Referer", strReferer);
            if (strTabNameToWhichToReturn != null) {
                mapOfMetaData.put("TabNameToWhichToReturn", strTabNameToWhichToReturn);
            }
            mapOfMetaData.put("SelectedIssues", StringUtils.join(setIssuesWithoutIncompleteTasks.toArray(), ","));
            sendRedirectResponse(request, response,
                                 URIs.getLocation(request, "/Issues/ChangeMultipleIssueStatesF.xml"),
                                 mapOfMetaData);
        }
    }

    /**
     * Checks that a loggedin user has permission to modify the selected tasks either in entirety or for tasks that
     * are assigned to that user.
     *
     * @param db                  IDatabase
     * @param cn                  Connection
     * @param request             HttpServletRequest
     * @param aiSelectedTaskId    Integer[]
     * @throws SQLException
     * @throws ApplicationException
     */
    private static void checkPermissionToModifyTasks(IDatabase db,
                                                     Connection cn,
                                                     HttpServletRequest request,
                                                     Integer[] aiSelectedTaskId)
            throws SQLException, ApplicationException {
        // MODIFY_TASKS passes at once. Otherwise MODIFY_OWN_TASKS passes only when
        // Task.countTasksNotAssignedToUserFromGroupOfTasks reports 0 for the selection; every
        // other case throws ApplicationException -106. Example: selection [3, 4] with task 4
        // assigned to someone else gives a count of 1, so a user holding only MODIFY_OWN_TASKS is
        // refused for both tasks.
        if (User.hasPermission(db,
                               cn,
                               User.getLoggedOnUserId(request),
                               Permission.PERMISSION_MODIFY_TASKS.getPermissionId())) {
            return;
        }
        if (User.hasPermission(db,
                               cn,
                               User.getLoggedOnUserId(request),
                               Permission.PERMISSION_MODIFY_OWN_TASKS.getPermissionId())) {
            if (Task.countTasksNotAssignedToUserFromGroupOfTasks(
                    db,
                    cn,
                    aiSelectedTaskId,
                    User.getLoggedOnUserId(request)) == 0) {
                return;
            }
        }
        throw new ApplicationException(-106);
    }

    /**
     * Handles the Move Next action.
     */
    protected void handleMoveNextAction(IDatabase db,
                                        Connection cn,
                                        HttpServletRequest request,
                                        HttpServletResponse response)
            throws ApplicationException, IOException, SQLException {

        // Moves the selected tasks one place down as a block. The permission depends on IssueType,
        // MODIFY_TASK_SETS for -1 and MODIFY_TASKS otherwise, and is checked before the selection
        // is parsed.
        Integer[] iaSelectedTaskId;
        Integer iIssueType;
        int i;

        iIssueType = ValueVerifier.parseParameterValueAsInteger(request,
                                                                REQUEST_PARAMETER_NAME_FOR_ISSUE_TYPE,
                                                                false,
                                                                false,
                                                                Admin.getDigitGroupingSeparator(db, cn));

        if (Integer.valueOf(-1).equals(iIssueType)) {
            /* Task set */
            User.checkUserHasPermission(db,
                                        cn,
                                        request,
                                        Permission.PERMISSION_MODIFY_TASK_SETS.getPermissionId());
        } else {
            /* Issue */
            User.checkUserHasPermission(db,
                                        cn,
                                        request,
                                        Permission.PERMISSION_MODIFY_TASKS.getPermissionId());
        }
        /* A group of tasks is selected in the top list box on the page. */
        iaSelectedTaskId = ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(request,
                                                                                        REQUEST_PARAMETER_NAME_SELECTION,
                                                                                        true);
        /* Move the tasks as a group, starting from the last selected task. */
        for (i = iaSelectedTaskId.length; i > 0; i--) {
            // The loop runs from the last selected id back to the first, indexing with i - 1. If
            // swapTaskWithNext exchanges a task with the one after it and the ids come in page
            // order, then with A, B, C, D and B, C selected, C goes first giving A, B, D, C, then
            // B giving A, D, B, C; taking B first would put C before B and the next swap would
            // undo the move.
            Task.swapTaskWithNext(db,
                                  cn,
                                  User.getLoggedOnUserId(request),
                                  iaSelectedTaskId[i - 1]);
        }
        db.commit(cn);
        // The redirect carries IssueId and every ktSelTasks value, so the moved tasks can stay
        // selected after the move.
        redirectToIssueOrTaskSetPage(request,
                                     response,
                                     getRedirectRequestParametersForTaskMovement(request),
                                     iIssueType);
    }

    /**
     * Handles the Move Previous action.
     */
    protected void handleMovePreviousAction(IDatabase db,
                                            Connection cn,
                                            HttpServletRequest request,
                                            HttpServletResponse response)
            throws ApplicationException, IOException, SQLException {

        // Moves the selected tasks one place up. The selection is parsed before the permission
        // check here, and the ids are taken first to last, the reverse of handleMoveNextAction: if
        // swapTaskWithPrevious exchanges a task with the one before it, then with A, B, C, D and
        // B, C selected, B gives B, A, C, D and C then gives B, C, A, D.
        Integer[] iaSelectedTaskId;
        Integer iIssueType;
        int i;

        /* A group of tasks is selected in the top list box on the page. */
        iaSelectedTaskId = ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(
                request, REQUEST_PARAMETER_NAME_SELECTION, true);
        iIssueType = ValueVerifier.parseParameterValueAsInteger(request,
                                                                REQUEST_PARAMETER_NAME_FOR_ISSUE_TYPE,
                                                                false,
                                                                false,
                                                                Admin.getDigitGroupingSeparator(db, cn));
        if (Integer.valueOf(-1).equals(iIssueType)) {
            /* Task set */
            User.checkUserHasPermission(db,
                                        cn,
                                        request,
                                        Permission.PERMISSION_MODIFY_TASK_SETS.getPermissionId());
        } else {
            /* Issue */
            User.checkUserHasPermission(db,
                                        cn,
                                        request,
                                        Permission.PERMISSION_MODIFY_TASKS.getPermissionId());
        }
        for (i = 0; i < iaSelectedTaskId.length; i++) {
            Task.swapTaskWithPrevious(db, cn, User.getLoggedOnUserId(request), iaSelectedTaskId[i]);
        }
        // One commit after all swaps; the redirect uses the same parameters as Move Next.
        db.commit(cn);
        redirectToIssueOrTaskSetPage(request,
                                     response,
                                     getRedirectRequestParametersForTaskMovement(request),
                                     iIssueType);
    }

    /**
     * Builds a fresh map holding IssueId as raw text and the whole String[] of ktSelTasks values;
     * the map is typed with Object values so an array and a string can sit side by side.
     */
    private HashMap<String, Object> getRedirectRequestParametersForTaskMovement(HttpServletRequest request)
            throws ApplicationException {

        HashMap result;

        result = new HashMap();

        result.put(REQUEST_PARAMETER_NAME_FOR_ISSUE_ID, RequestUtilities.getUnsafeRequestParameterForRedirection
                (request, REQUEST_PARAMETER_NAME_FOR_ISSUE_ID));
        result.put(REQUEST_PARAMETER_NAME_SELECTION, request.getParameterValues(REQUEST_PARAMETER_NAME_SELECTION));

        return result;
    }

    /**
     * Starts the work timer for the task whose id is part of the submit action name.
     */
    protected void handleStartWorkTimerFromTableAction(IDatabase db,
                                                       Connection cn,
                                                       HttpServletRequest request,
                                                       HttpServletResponse response)
            throws ApplicationException, IOException, SQLException {

        // Permission is checked for the work journal user from WorkJournalFR.getWorkJournalUserId
        // before the task id is read. The id is the text after the prefix: "WT_Start_" has 9
        // characters, so "WT_Start_42" yields "42" and task 42; a suffix that is not a number
        // makes Integer.valueOf throw NumberFormatException.
        WorkJournalFR.checkUserHasPermissionToModifyWorkJournal(
                db,
                cn,
                request,
                WorkJournalFR.getWorkJournalUserId(db, cn, request));
        startWorkTimer(db,
                       cn,
                       request,
                       response,
                       Integer.valueOf(RequestUtilities.getFormSubmitAction(request).substring("WT_Start_".length())));
    }

    /**
     * Starts the work timer for the task given by the TaskId parameter.
     */
    protected void handleStartWorkTimerAction(IDatabase db,
                                              Connection cn,
                                              HttpServletRequest request,
                                              HttpServletResponse response)
            throws ApplicationException, IOException, SQLException {

        Integer iTaskId;

        // Same as the table variant, except that the task id comes from the TaskId parameter and
        // is parsed before the work journal permission check.
        iTaskId = ValueVerifier.parseParameterValueAsIntegerObjectId(
                request, REQUEST_PARAMETER_NAME_FOR_TASK_ID, true);
        WorkJournalFR.checkUserHasPermissionToModifyWorkJournal(
                db,
                cn,
                request,
                WorkJournalFR.getWorkJournalUserId(db, cn, request));
        startWorkTimer(db, cn, request, response, iTaskId);
    }

    /**
     * Starts the work timer for a given task.
     */
    protected void startWorkTimer(IDatabase db,
                                  Connection cn,
                                  HttpServletRequest request,
                                  HttpServletResponse response,
                                  Integer iTaskId)
            throws ApplicationException, SQLException, IOException {

        // The three guards throw NullPointerException with a message before any database call, so
        // a null argument fails here instead of somewhere deeper.
        if (db == null || cn == null) {
            throw new NullPointerException("db and/or cn must not be null");
        }
        if (request == null || response == null) {
            throw new NullPointerException("request and/or response must not be null");
        }
        if (iTaskId == null) {
            throw new NullPointerException("iTaskId must not be null");
        }

        // The timer is started for the logged on user and committed at once, before the redirect.
        WorkJournal.startWorkTimer(db, cn, User.getLoggedOnUserId(request), iTaskId);
        db.commit(cn);
        // When Referer is posted the user returns to that page's InProgress tab; otherwise the
        // home page's InProgress tab is used.
        if (ValueVerifier.doesParameterExist(request, "Referer")) {
            sendRedirectResponseWithSelectedTab(
                    request,
                    response,
                    URIs.getLocation(
                            request,
                            ValueVerifier.parseParameterValueAsString(request, "Referer", 15728640, true, true)),
                    "InProgress",
                    null);
        } else {
            sendRedirectResponseWithSelectedTab(request,
                                                response,
                                                URIs.getLocation(request, "/User/HomePageF.xml"),
                                                "InProgress",
                                                null);
        }
    }

    /**
     * Stops the work timer for the task whose id is part of the submit action name.
     */
    protected void handleStopWorkTimerFromTableAction(IDatabase db,
                                                      Connection cn,
                                                      HttpServletRequest request,
                                                      HttpServletResponse response)
            throws ApplicationException, IOException, SQLException {

        // As for starting: "WT_Stop_" has 8 characters, so "WT_Stop_17" gives task 17.
        WorkJournalFR.checkUserHasPermissionToModifyWorkJournal(
                db,
                cn,
                request,
                WorkJournalFR.getWorkJournalUserId(db, cn, request));
        stopWorkTimer(db,
                      cn,
                      request,
                      response,
                      Integer.valueOf(RequestUtilities
                              .getFormSubmitAction(request).substring("WT_Stop_".length())));
    }

    /**
     * Stops the timer for the task given by the TaskId parameter, read under the literal name
     * rather than the constant, after the same work journal permission check as the other timer
     * actions.
     */
    protected void handleStopWorkTimerAction(IDatabase db,
                                             Connection cn,
                                             HttpServletRequest request,
                                             HttpServletResponse response)
            throws ApplicationException, IOException, SQLException {

        Integer iTaskId;

        iTaskId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "TaskId", true);
        WorkJournalFR.checkUserHasPermissionToModifyWorkJournal(db,
                                                                cn,
                                                                request,
                                                                WorkJournalFR.getWorkJournalUserId(db, cn, request));
        stopWorkTimer(db, cn, request, response, iTaskId);
    }

    /**
     * Same null guards as startWorkTimer, then WorkJournal.stopWorkTimerForTaskIfTimed for the
     * logged on user and an immediate commit. The return page is chosen differently from starting:
     * the ReferrerURI parameter only has to exist, and the target comes from
     * RequestUtilities.getReferrerURI.
     */
    protected void stopWorkTimer(IDatabase db,
                                 Connection cn,
                                 HttpServletRequest request,
                                 HttpServletResponse response,
                                 Integer iTaskId)
            throws ApplicationException, SQLException, IOException {


        if (db == null || cn == null) {
            throw new NullPointerException("db and/or cn must not be null");
        }
        if (request == null || response == null) {
            throw new NullPointerException("request and/or response must not be null");
        }
        if (iTaskId == null) {
            throw new NullPointerException("iTaskId must not be null");
        }

        WorkJournal.stopWorkTimerForTaskIfTimed(db,
                                                cn,
                                                User.getLoggedOnUserId(request),
                                                iTaskId);
        db.commit(cn);

        if (ValueVerifier.doesParameterExist(request, "ReferrerURI")) {
            // A referrer equal to the home page location goes to its InProgress tab; any other
            // referrer, fetched again with true, gets a plain redirect. Without ReferrerURI the
            // home page's InProgress tab is used.
            if (RequestUtilities.getReferrerURI(request, false)
                    .equals(URIs.getLocation(request, "/User/HomePageF.xml"))) {
                sendRedirectResponseWithSelectedTab(request,
                                                    response,
                                                    URIs.getLocation(request, "/User/HomePageF.xml"),
                                                    "InProgress",
                                                    null);
            } else {
                sendRedirectResponse(request, response, RequestUtilities.getReferrerURI(request, true), null);
            }
        } else {
            sendRedirectResponseWithSelectedTab(request,
                                                response,
                                                URIs.getLocation(request, "/User/HomePageF.xml"),
                                                "InProgress",
                                                null);
        }
    }

    /**
     * Handles the Filter action.
     */
    protected void handleFilterAction(IDatabase db,
                                      Connection cn,
                                      HttpServletRequest request,
                                      HttpServletResponse response)
            throws ApplicationException, IOException, SQLException {

        // Stores the filter choices for the referring page and returns there with them in the
        // query. Reading the filters needs VIEW_OWN_TASK when the request comes from the home
        // page, compared without regard to case, or when UserId is the logged on user; otherwise
        // VIEW_TASKS. A missing UserId is null and never equals the user's id, so outside the home
        // page it requires VIEW_TASKS.
        String strReferer;
        String strFilterPrefix;
        String strComponentId;
        String strIssuesStateId;
        String strMilestoneId;
        String strCompletedState;
        HashMap mapOfMetaData;
        Integer iUserId;

        /*
        Check that the loggedin user has the correct permissions. User might have originated from different pages e.g.
        User page and Home page.
        */
        strReferer = ValueVerifier.parseParameterValueAsString(
                request, "Referer", 1024, true, true);
        iUserId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "UserId", false);
        if ("/User/HomePageF.xml".equalsIgnoreCase(strReferer)
                || User.getLoggedOnUserId(request).equals(iUserId)) {
            User.checkUserHasPermission(db,
                                        cn,
                                        request,
                                        Permission.PERMISSION_VIEW_OWN_TASK.getPermissionId());
        } else {
            User.checkUserHasPermission(db,
                                        cn,
                                        request,
                                        Permission.PERMISSION_VIEW_TASKS.getPermissionId());
        }
        /* Try and get a filter prefix - sometimes there may not be one */
        strFilterPrefix =
                RequestUtilities.getUnsafeRequestParameterForRedirection(request, "FilterPrefix") == null ? ""
                        : RequestUtilities.getUnsafeRequestParameterForRedirection(request, "FilterPrefix");
        /* Get the values of all the filters */
        strComponentId =
                RequestUtilities.getUnsafeRequestParameterForRedirection(request, "ktFilter" + strFilterPrefix + "ComponentId");
        // Parameter names are built as ktFilter + prefix + field: with prefix Top, ComponentId is
        // read from ktFilterTopComponentId, and with no FilterPrefix, which becomes the empty
        // string, from ktFilterComponentId.
        strIssuesStateId =
                RequestUtilities.getUnsafeRequestParameterForRedirection(request, "ktFilter" + strFilterPrefix + "IssuesStateId");
        strMilestoneId =
                RequestUtilities.getUnsafeRequestParameterForRedirection(request, "ktFilter" + strFilterPrefix + "MilestoneId");
        strCompletedState =
                RequestUtilities.getUnsafeRequestParameterForRedirection(request, "ktFilter" + strFilterPrefix + "CompletedState");

        // Only filters that were posted are copied into the redirect; a null value is left out
        // rather than sent empty.
        mapOfMetaData = new HashMap(4);
        if (strComponentId != null) {
            mapOfMetaData.put("ktFilter" + strFilterPrefix + "ComponentId", strComponentId);
        }
        if (strIssuesStateId != null) {
            mapOfMetaData.put("ktFilter" + strFilterPrefix + "IssuesStateId", strIssuesStateId);
        }
        if (strMilestoneId != null) {
            mapOfMetaData.put("ktFilter" + strFilterPrefix + "MilestoneId", strMilestoneId);
        }
        if (strCompletedState != null) {
            mapOfMetaData.put("ktFilter" + strFilterPrefix + "CompletedState", strCompletedState);
        }

        /* Persist the values of the filters */
        persistFilterValues(request, strFilterPrefix);

        /* Redirect back to the appropriate page */
        if (ValueVerifier.doesParameterExist(request, "UserId")) {
            // UserId and IssueId are copied as raw text when present, so a user or issue page gets
            // back the Id it needs.
            mapOfMetaData.put("UserId", RequestUtilities.getUnsafeRequestParameterForRedirection(request, "UserId"));
        }
        if (ValueVerifier.doesParameterExist(request, REQUEST_PARAMETER_NAME_FOR_ISSUE_ID)) {
            mapOfMetaData.put(
                    REQUEST_PARAMETER_NAME_FOR_ISSUE_ID,
                    RequestUtilities.getUnsafeRequestParameterForRedirection(request, REQUEST_PARAMETER_NAME_FOR_ISSUE_ID));
        }
        sendRedirectResponse(request,
                             response,
                             URIs.getLocation(request, strReferer),
                             mapOfMetaData);
    }

    /**
     * Persists the user properties for all the possible filters on the referring page.
     *
     * @param request      HttpServletRequest
     * @param strFilterPrefix String
     */
    private void persistFilterValues(HttpServletRequest request,
                                     String strFilterPrefix)
            throws ApplicationException {


        // The page key is the Referer parsed again from the request, so the properties are stored
        // against the page the user came from. Five names are stored, one call each, including
        // ProjectPlanId, which handleFilterAction does not put into the redirect.
        String strReferer;

        strReferer = ValueVerifier.parseParameterValueAsString(
                request, "Referer", 1024, true, true);
        User.setUserPropertiesForPage(request, strReferer, new String[]{"ktFilter" + strFilterPrefix + "ComponentId"});
        User.setUserPropertiesForPage(request, strReferer, new String[]{"ktFilter" + strFilterPrefix + "IssuesStateId"});
        User.setUserPropertiesForPage(request, strReferer, new String[]{"ktFilter" + strFilterPrefix + "ProjectPlanId"});
        User.setUserPropertiesForPage(request, strReferer, new String[]{"ktFilter" + strFilterPrefix + "MilestoneId"});
        User.setUserPropertiesForPage(request, strReferer, new String[]{"ktFilter" + strFilterPrefix + "CompletedState"});
    }

    /**
     * Handles the ActOnTasks action.
     */
    protected void handleActOnTasksAction(IDatabase db,
                                          Connection cn,
                                          HttpServletRequest request,
                                          HttpServletResponse response)
            throws ApplicationException, IOException, SQLException {

        // Checks permission on the selection, then sends the user to ActOnTasksF.xml with the
        // parameters the follow-up requests read: SelectedTasks for
        // handleModifySelectedTasksAction, Referrer and the page's Id for redirectToRefererPage,
        // and TabNameToWhichToReturn when one was posted. Nothing is written to the database.
        Integer[] aiSelectedTaskId;
        int iResultSetSize;
        HashMap mapOfMetaData;
        String strSelectedTasks;
        String strReferrerURI;

        aiSelectedTaskId = ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(request,
                                                                                        REQUEST_PARAMETER_NAME_SELECTION,
                                                                                        true);
        /* Check if the loggedin user has permission to act on the selected tasks */
        checkPermissionToModifyTasks(db, cn, request, aiSelectedTaskId);

        iResultSetSize = aiSelectedTaskId.length;
        mapOfMetaData = new HashMap(4);
        // StringUtils.join turns the selection [3, 7, 9] into "3,7,9".
        strSelectedTasks = StringUtils.join(aiSelectedTaskId, ",");
        /* Check if all the selected tasks might be shown on this page */
        if (iResultSetSize > User.getUserResultSetSize(request)) {
            // ShowMessage is set only when the selection is larger than the user's result set
            // size, as with 30 tasks and a size of 25.
            mapOfMetaData.put("ShowMessage", "true");
        }
        /* Pass on the referrer and its Id, if the page was accessed from a known page */
        strReferrerURI = RequestUtilities.getLocalReferrerURI(request, false);
        // The referrer comes from RequestUtilities.getLocalReferrerURI; each known page gets its
        // own Referrer value and, for the issue, task set and user pages, the Id parsed from this
        // request. An unknown referrer adds neither.
        if ("/Issues/IssueF.xml".equals(strReferrerURI)) {
            mapOfMetaData.put(REQUEST_PARAMETER_NAME_FOR_ISSUE_ID,
                              String.valueOf(ValueVerifier.parseParameterValueAsIntegerObjectId(request,
                                                                                                REQUEST_PARAMETER_NAME_FOR_ISSUE_ID,
                                                                                                true)));
            mapOfMetaData.put("Referrer", "/Issues/IssueF.xml");
        } else if ("/Issues/TaskSetF.xml".equals(strReferrerURI)) {
            mapOfMetaData.put(REQUEST_PARAMETER_NAME_FOR_ISSUE_ID, String.valueOf(
                    ValueVerifier.parseParameterValueAsIntegerObjectId(request,
                                                                       REQUEST_PARAMETER_NAME_FOR_ISSUE_ID,
                                                                       true)));
            mapOfMetaData.put("Referrer", "/Issues/TaskSetF.xml");
        } else if ("/Users/UserF.xml".equals(strReferrerURI)) {
            mapOfMetaData.put(
                    "UserId",
                    String.valueOf(
                            ValueVerifier.parseParameterValueAsIntegerObjectId(request, "UserId", true)));
            mapOfMetaData.put("Referrer", "/Users/UserF.xml");
        } else if ("/User/HomePageF.xml".equals(strReferrerURI)) {
            mapOfMetaData.put("Referrer", "/User/HomePageF.xml");
        }
        mapOfMetaData.put("SelectedTasks", strSelectedTasks);
        /* We might want to return to a specific tab */
        String strTabNameToWhichToReturn;
        strTabNameToWhichToReturn = RequestUtilities.getUnsafeRequestParameterForRedirection(request,
                                                                                             "TabNameToWhichToReturn");
        if (strTabNameToWhichToReturn != null && strTabNameToWhichToReturn.length() != 0) {
            mapOfMetaData.put("TabNameToWhichToReturn", strTabNameToWhichToReturn);
        }
        /* Redirect the user to the ActOnTasks page */
        sendRedirectResponse(request,
                             response,
                             URIs.getLocation(request, "/Tasks/ActOnTasksF.xml"),
                             mapOfMetaData);
    }

    /**
     * Redirects to the task set page if iIssueType is the task set type, otherwise to the issue page.
     *
     * @param request      HttpServletRequest
     * @param response     HttpServletResponse
     * @param mapOfMetaData Map
     * @param iIssueType   Integer
     * @throws ApplicationException
     * @throws IOException
     * @throws SQLException
     */
    protected void redirectToIssueOrTaskSetPage(HttpServletRequest request,
                                                HttpServletResponse response,
                                                HashMap<String, Object> mapOfMetaData,
                                                Integer iIssueType)
            throws ApplicationException, IOException, SQLException {
        // Both targets open on the Tasks tab with the changes applied notice; only IssueType -1
        // selects TaskSetF.xml, and any other value, null included, the issue page.
        if (Integer.valueOf(-1).equals(iIssueType)) {
            /* Redirect to the task set */
            sendRedirectResponseWithChangesAppliedNotice(request,
                                                         response,
                                                         URIs.getLocation(request, "/Issues/TaskSetF.xml"),
                                                         "Tasks",
                                                         mapOfMetaData);
        } else {
            /* Redirect to the issue page */
            sendRedirectResponseWithChangesAppliedNotice(request,
                                                         response,
                                                         URIs.getLocation(request, "/Issues/IssueF.xml"),
                                                         "Tasks",
                                                         mapOfMetaData);
        }
    }

    /**
     * Returns a Map containing the single parameter IssueId which is obtained from a request object.
     *
     * @param request HttpServletRequest
     * @return HashMap
     * @throws ApplicationException
     */
    private static HashMap<String, Object> getMapOfIssueId(HttpServletRequest request)
            throws ApplicationException {
        // A new HashMap on every call, so callers may add entries, as the delete and cancel
        // handlers do; the IssueId is copied as raw request text.
        HashMap mapOfIssueId;
        mapOfIssueId = new HashMap();
        mapOfIssueId.put(
                REQUEST_PARAMETER_NAME_FOR_ISSUE_ID,
                RequestUtilities.getUnsafeRequestParameterForRedirection(request,
                                                                         REQUEST_PARAMETER_NAME_FOR_ISSUE_ID));
        return mapOfIssueId;
    }

    /**
     * Sets the assigned user id of unassigned tasks and continues.
     */
    protected void handleAssignUnassignedTasks(IDatabase db,
                                               Connection cn,
                                               HttpServletRequest request,
                                               HttpServletResponse response)
            throws ApplicationException, IOException, SQLException {

        // Assignment first, then the commit, then the same redirect as
        // CancelAssignUnassignedTasks: the milestone's IssueList tab when MilestoneId is posted,
        // else the issue's IssueDetails tab.
        assignUnassignedTasks(db, cn, request);
        db.commit(cn);
        Integer iMilestoneId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "MilestoneId", false);
        if (iMilestoneId != null) {
            HashMap mapOfPageMetaData = new HashMap();
            mapOfPageMetaData.put("MilestoneId", iMilestoneId.toString());
            sendRedirectResponseWithSelectedTab(request,
                                                response,
                                                URIs.getLocation(request, "/Milestones/MilestoneF.xml"),
                                                "IssueList",
                                                mapOfPageMetaData
            );
        } else {
            sendRedirectResponseWithSelectedTab(request,
                                                response,
                                                URIs.getLocation(request, "/Issues/IssueF.xml"),
                                                "IssueDetails",
                                                getMapOfIssueId(request)
            );
        }
    }

    /**
     * Sets the assigned user id of unassigned tasks.
     *
     * @param db IDatabase
     * @param cn Connection
     * @param request HttpServletRequest
     */
    public static void assignUnassignedTasks(IDatabase db,
                                             Connection cn,
                                             HttpServletRequest request)
            throws ApplicationException, SQLException {

        // Public and static, and never commits, so a caller must commit afterwards, as
        // handleAssignUnassignedTasks does. For each TaskId row it checks an assignment change
        // against the original assignee, updates the assignment through Task.updateAssignedUser
        // and raises the assignee alert; work values and list alerts are not touched.
        Integer iTaskId[] = ValueVerifier.parseParameterValuesAsIntegerObjectIds(
                request,
                REQUEST_PARAMETER_NAME_FOR_TASK_ID,
                true);
        Integer iIssueId = ValueVerifier.parseParameterValueAsIntegerObjectId(
                request, REQUEST_PARAMETER_NAME_FOR_ISSUE_ID, true);
        Integer iAssignedUserId[] = ValueVerifier.parseParameterValuesAsOptions(
                request,
                REQUEST_PARAMETER_NAME_FOR_TASK_ASSIGNED_USER_ID,
                false);
        Integer iOriginalAssignedUserId[] = ValueVerifier.parseOriginalParameterValuesAsOptions(
                request,
                REQUEST_PARAMETER_NAME_FOR_TASK_ASSIGNED_USER_ID,
                false);

        Integer iLoggedOnUserId = User.getLoggedOnUserId(request);

        // With no posted AssignedUserId the originals stand in, so each row compares equal and no
        // permission is checked, though the update and alert calls still run with equal ids.
        if (iAssignedUserId == null) {
            iAssignedUserId = iOriginalAssignedUserId;
        }

        for (int i = 0; i < iTaskId.length; i++) {

            // Both branches test for a changed assignee and check it against the original
            // assignee: an unassigned task given to user 5 reaches the second branch and, as null
            // never equals the logged on id, requires MODIFY_TASKS.
            if (iOriginalAssignedUserId[i] != null && !iOriginalAssignedUserId[i].equals(iAssignedUserId[i])) {
                /* Check for this because this represents a change in the assigned user. */
                checkLoggedOnUserHasPermissionToModifyTask(db,
                                                           cn,
                                                           request,
                                                           iLoggedOnUserId,
                                                           iOriginalAssignedUserId[i]
                );
            } else if (iAssignedUserId[i] != null && !iAssignedUserId[i].equals(iOriginalAssignedUserId[i])) {
                /* Check for this because this represents a change in the assigned user. */
                checkLoggedOnUserHasPermissionToModifyTask(db,
                                                           cn,
                                                           request,
                                                           iLoggedOnUserId,
                                                           iOriginalAssignedUserId[i]
                );
            }
            Task.updateAssignedUser(db,
                                    cn,
                                    User.getLoggedOnUserId(request),
                                    iTaskId[i],
                                    iAssignedUserId[i],
                                    iOriginalAssignedUserId[i]
            );
            // Summaries are read after the update, once per task, for the alert text; the issue
            // summary is read again on each pass.
            String _issueSummary = Issue.getIssueSummary(db, cn, iIssueId);
            String _taskSummary = Task.getTaskSummary(db, cn, iTaskId[i]);
            Alert.raiseAlertsIfRequiredForIssueTaskAssignedUserIdModified(
                    db,
                    cn,
                    User.getLoggedOnUserId(request),
                    iIssueId,
                    _issueSummary,
                    iTaskId[i],
                    _taskSummary,
                    iAssignedUserId[i],
                    iOriginalAssignedUserId[i]
            );
        }
    }

}
