/*
 * Handles the form actions posted from the project plan page: it picks a handler from the submit
 * action name, and each handler reads its request parameters, checks the user's permission,
 * updates project plans or milestones, commits, and redirects back to a tab of the project page so
 * a browser refresh does not resubmit. Many handlers read both the new and the "original" value of
 * a field and pass both down, so the update can compare them with the stored data. Making a
 * project active can take up to three requests. Apply may first serve a warning page or an
 * issue-conflict page instead of saving. ApplyIssuePlacement recomputes the conflicting issues,
 * checks them against the user's choices, moves the issues, saves, and only after the commit
 * queues scheduler cache refreshes for every plan it changed.
 */
package com.valdalor.webapp.ketura.servlet.projectplan;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.IDatabase;
import com.valdalor.appserver.http.RequestUtilities;
import com.valdalor.appserver.http.request.ValueVerifier;
import com.valdalor.appserver.servlet.Localization;
import com.valdalor.webapp.ketura.api.Admin;
import com.valdalor.webapp.ketura.api.Milestone;
import com.valdalor.webapp.ketura.api.ProjectPlan;
import com.valdalor.webapp.ketura.api.User;
import com.valdalor.webapp.ketura.api.scheduler.SchedulerFactory;
import com.valdalor.webapp.ketura.constants.FieldDisplaySizes;
import com.valdalor.webapp.ketura.constants.Permission;
import com.valdalor.webapp.ketura.constants.URIs;
import com.valdalor.webapp.ketura.db.SchedulerDateCacheUpdater;
import com.valdalor.webapp.ketura.servlet.AuthenticatedArticleServlet;
import com.valdalor.webapp.ketura.servlet.milestone.MilestoneFR;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Every handler receives the database and connection from doRequest and calls database.commit
 * itself before it redirects; handlers that redirect without changing data never commit.
 */
public class ProjectPlanFR extends AuthenticatedArticleServlet {
    /**
     * Package-private, so other classes in this package can read the "true" flag value by name.
     */
    static final String UNKNOWN_END_DATE = "true";
    /**
     * Issue placement parameters are named with this prefix followed by the issue id, e.g.
     * "Issue_42" refers to issue 42.
     */
    private static final String REQUEST_PARAMETER_NAME_PREFIX_FOR_ISSUE_PLACEMENT_PARAMETER = "Issue_";
    /**
     * Radio value, compared case-insensitively, meaning the issue stays with the currently active
     * project and is therefore taken out of the project being made active.
     */
    private static final String REQUEST_PARAMETER_VALUE_KEEP_WITHIN_ACTIVE_PROJECT = "KeepWithinActiveProject";
    /**
     * Length limit passed to the parser when an issue placement radio value is read.
     */
    private static final int MAX_LENGTH_OF_PLACEMENT_RADIO_BUTTON_VALUE_PARAMETER = 32;
    /**
     * Only whether this parameter is present is checked, never its value; its presence means the
     * user has already passed the alternative-project warning page.
     */
    private static final String REQUEST_PARAMETER_NAME_CONFIRMATION_TO_MAKE_ALTERANTIVE_PROJECT_ACTIVE
            = "ConfirmationToMakeAlterantiveProjectActive";

    /**
     * Dispatches on the submit action name to exactly one handler; each handler either redirects
     * or serves a page, so nothing further happens here after it returns.
     */
    @Override
    protected void doRequest(IDatabase database,
                             Connection connection,
                             HttpServletRequest request,
                             HttpServletResponse response) throws ApplicationException, SQLException, ServletException, IOException {

        String formSubmitAction = RequestUtilities.getFormSubmitAction(request);

        if (formSubmitAction.equals("Apply")) {
            handleApplyAction(database, connection, request, response);
        } else if (formSubmitAction.equals("New")) {
            handleNewAction(request, response);
        } else if (formSubmitAction.equals("MoveUp")) {
            handleMoveUpAction(database, connection, request, response);
        } else if (formSubmitAction.equals("MoveDown")) {
            handleMoveDownAction(database, connection, request, response);
        } else if (formSubmitAction.equals("CompareMilestones")) {
            handleCompareMilestonesAction(database, connection, request, response);
        } else if (formSubmitAction.equals("DeleteSelected")) {
            handleDeleteSelectedAction(database, connection, request, response);
        } else if (formSubmitAction.equals("SetAsCurrent")) {
            handleSetAsCurrentAction(database, connection, request, response);
        } else if (formSubmitAction.equals("SetDesiredDateToCalculatedDate")) {
            handleSetDesiredDateToCalculatedDate(database, connection, request, response);
        } else if (formSubmitAction.equals("FilterDetails")) {
            handleFilterDetailsAction(request, response);
        } else if (formSubmitAction.equals("FilterUsersDetails")) {
            handleFilterUsersDetailsAction(request, response);
        } else if (formSubmitAction.equals("SetBaselineDateUsingDetailTab")) {
            // Both baseline-date actions share one handler and differ only in the tab the redirect
            // selects afterwards.
            handleSetBaselineDateAction(database, connection, request, response, "ProjectPlanDetail");
        } else if (formSubmitAction.equals("SetBaselineDateUsingTrendsTab")) {
            // Same baseline update as above, but the user is returned to the "Trends" tab instead
            // of "ProjectPlanDetail".
            handleSetBaselineDateAction(database, connection, request, response, "Trends");
        } else if (formSubmitAction.equals("Cancel")) {
            handleCancelAction(request, response);
        } else if (formSubmitAction.equals("ApplyIssuePlacement")) {
            handleApplyIssuePlacementAction(database, connection, request, response);
        } else {
            // Any action name not listed above is rejected with error code -101 rather than
            // ignored.
            throw new ApplicationException(-101);
        }

    }

    /**
     * Discards the edits by redirecting to the general tab of the same project plan, without
     * touching the database or checking permissions.
     */
    private void handleCancelAction(HttpServletRequest request,
                                    HttpServletResponse response) throws ApplicationException, IOException {
        // The id is parsed as an object id, not copied raw, so a missing or malformed id fails
        // here instead of producing a bad redirect URL.
        Integer projectPlanId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "ProjectPlanId", true);
        HashMap<String, String> params = new HashMap<String, String>(1);
        params.put("ProjectPlanId", projectPlanId.toString());
        sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Projects/ProjectF.xml"), "ProjectPlanGeneral", params);
    }

    /**
     * Second step of activation, reached from the issue-conflict page. It parses the same project
     * fields as handleApplyAction, checks that the set of issues the user placed still equals the
     * set now in conflict, removes each issue from either this plan or the active plans, updates
     * the plan, commits, and queues every changed plan for a scheduler cache refresh.
     */
    private void handleApplyIssuePlacementAction(IDatabase database,
                                                 Connection connection,
                                                 HttpServletRequest request,
                                                 HttpServletResponse response) throws ApplicationException, SQLException, IOException {
        // Parse
        Integer projectPlanId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "ProjectPlanId", true);
        // The "original" values are those the form was rendered with; updateProjectPlan receives
        // them alongside the new ones.
        String originalName = ValueVerifier.parseOriginalParameterValueAsString(request, "Name", 100, true, true);
        String name = ValueVerifier.parseParameterValueAsString(request, "Name", 100, true, true);
        Locale locale = Localization.getPreferredSupportedLocaleFromRequest(getServletContext(), request);
        GregorianCalendar startDate = ValueVerifier.parseParameterValueAsDate(request, "StartDate", true, true,
                Admin.getSystemLongDateFormatAsString(database, connection), locale);
        GregorianCalendar originalStartDate = ValueVerifier.parseOriginalParameterValueAsDate(request, "StartDate", true, true,
                Admin.getSystemLongDateFormatAsString(database, connection), locale);
        // Unlike handleApplyAction, Active here counts as true whenever the parameter is present
        // with any value, and as false when it is absent.
        Boolean active = ValueVerifier.parseParameterValueAsString(request, "Active", FieldDisplaySizes.SIZE_INTEGER, false, false)
                == null ? Boolean.FALSE : Boolean.TRUE;
        // The original value is read as a boolean, while the new value above comes from whether
        // the parameter is present.
        Boolean originalActive = ValueVerifier.parseOriginalParameterValueAsBoolean(request, "Active", true, true);
        // This single value is later passed to updateProjectPlan as both the new and the original
        // current milestone.
        Integer currentMilestoneId = ValueVerifier.parseParameterValueAsInteger(request, "CurrentMilestoneId", false, true,
                Admin.getDigitGroupingSeparator(database, connection));
        Integer alternativeForProjectPlanId = ValueVerifier.parseParameterValueAsInteger(request, "AlternativeForProjectPlanId",
                false, false, Admin.getDigitGroupingSeparator(database, connection));
        Integer originalAlternativeForProjectPlanId = ValueVerifier.parseOriginalParameterValueAsInteger(request, "AlternativeForProjectPlanId",
                false, false, Admin.getDigitGroupingSeparator(database, connection));

        // Check user access rights
        User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_MODIFY_PROJECTS.getPermissionId());

        // The calendar values are converted to SQL timestamps through their millisecond time for
        // the database update.
        Timestamp startDateTimestamp = new Timestamp(startDate.getTimeInMillis());
        Timestamp originalStartDateTimestamp = new Timestamp(originalStartDate.getTimeInMillis());

        // ============ Begin: Validate request and transfer issues to another project if requested =======================
        //    The issue list may have changed between issue placement page presentation and issue placement submission.
        //    So the set of issues currently causing conflict of this project with other active projects is
        //     computed and compared with the set computed from the parameters in the form.

        // Parse details
        Set[] removeIssuesToMoveThemToAlternatePlacement
                = getSetOfIssuesToRemoveFromTheProjectBeingMadeActiveAndSetOfIssuesToRemoveFromActiveProjects(request);
        // Index 0 holds issues to take out of this project (the user chose to keep them in the
        // active project), matching the order of the returned array.
        Set<Integer> issuesToRemoveFromThisProject = removeIssuesToMoveThemToAlternatePlacement[0];
        // Index 1 holds issues to take out of the other active projects, so they remain only in
        // this one.
        Set<Integer> issuesToRemoveFromActiveProjects = removeIssuesToMoveThemToAlternatePlacement[1];

        // Recomputed from the database now, because issues may have been reassigned since the
        // conflict page was shown.
        Set<Integer> reportedIssuesCausingConflict = ProjectPlan.getSubsetOfIssuesThatWouldBeInConflictIfProjectWereMadeActive(
                database, connection, projectPlanId);
        // The union of both choices; each conflicting issue must appear in it exactly as a key,
        // whichever way it was placed.
        Set<Integer> setOfIssuesToMoveOfOneWayOrTheOther = new HashSet<Integer>(
                issuesToRemoveFromActiveProjects.size() + issuesToRemoveFromThisProject.size());
        setOfIssuesToMoveOfOneWayOrTheOther.addAll(issuesToRemoveFromActiveProjects);
        setOfIssuesToMoveOfOneWayOrTheOther.addAll(issuesToRemoveFromThisProject);

        // Check
        if (!reportedIssuesCausingConflict.equals(setOfIssuesToMoveOfOneWayOrTheOther)) {
            // The check runs before any issue is removed, so a stale form changes nothing; e.g.
            // current conflicts {5, 7} but form choices only {5} cause error -12000.
            throw new ApplicationException(-12000,
                    "The conflicting issues have changed since issue placement confirmation has been asked.");
        }

        // Remove from active projects.
        // ...This leaves the scheduler cache out of date.
        Set<Integer> listOfProjectPlansToRecache
                = ProjectPlan.removeSetOfIssuesFromActiveProjectsLeavingScheduleCacheOutOfDate(database, connection, issuesToRemoveFromActiveProjects);
        // The removal call returns null when nothing was removed, so an empty set is used instead
        // and the recache loop below just does nothing.
        if (listOfProjectPlansToRecache == null) { // null when nothing was removed
            listOfProjectPlansToRecache = new HashSet<Integer>();
        }

        // Remove from this project
        // ...This only leaves the scheduler cache out of date if some issues were removed from the
        //    project.
        if (ProjectPlan.removeSetOfIssuesFromProjectPossiblyLeavingScheduleCacheOutOfDate(
                database, connection, projectPlanId, issuesToRemoveFromThisProject)) {
            // This plan needs recaching only when the removal reports that it actually took issues
            // out.
            listOfProjectPlansToRecache.add(projectPlanId);
        }
        // ============ End: Validate request and transfer issues to another project if requested =========================

        // Update the project plan
        ProjectPlan.updateProjectPlan(database, connection, User.getLoggedOnUserId(request), projectPlanId, name, originalName,
                startDateTimestamp, originalStartDateTimestamp, active, originalActive, currentMilestoneId, currentMilestoneId,
                alternativeForProjectPlanId, originalAlternativeForProjectPlanId);

        // Commit the transaction
        database.commit(connection);

        // Update the scheduler cache
        for (Integer id : listOfProjectPlansToRecache) {
            // Queued only after the commit, so if any earlier step throws, no plan is queued.
            SchedulerDateCacheUpdater.addProjectToRecacheQueue(id);
        }

        // Handle sending redirect response (this prevents the current request being reprocessed on refresh etc.)
        HashMap<String, String> params = new HashMap<String, String>(1);
        // Returns to the general tab of the same plan with a changes-applied notice.
        params.put("ProjectPlanId", projectPlanId.toString());
        sendRedirectResponseWithChangesAppliedNotice(request, response, URIs.getLocation(request, "/Projects/ProjectF.xml"), "ProjectPlanGeneral", params);
    }

    /**
     * Scans every request parameter name starting with "Issue_" and sorts its issue id into one of
     * two sets by the radio value: KeepWithinActiveProject (in any letter case) goes to the
     * this-project set, any other value to the active-projects set. For example
     * Issue_12=KeepWithinActiveProject and Issue_15=MoveHere give [{12}, {15}]. A non-numeric
     * suffix makes Integer.valueOf throw NumberFormatException.
     */
    private Set<Integer>[] getSetOfIssuesToRemoveFromTheProjectBeingMadeActiveAndSetOfIssuesToRemoveFromActiveProjects(HttpServletRequest request)
            throws ApplicationException {
        // Initialize
        Set<Integer> issuesToRemoveFromActiveProject = new HashSet<Integer>();
        Set<Integer> issuesToRemoveFromThisProject = new HashSet<Integer>();

        // Loop over parameters
        Enumeration enumeration = request.getParameterNames();
        while (enumeration.hasMoreElements()) {
            // Parameter names carry the issue ids, so they are read one by one rather than by a
            // fixed name.
            String paramName = (String) enumeration.nextElement();

            // Only process issue placement decision parameters
            if (paramName.startsWith(REQUEST_PARAMETER_NAME_PREFIX_FOR_ISSUE_PLACEMENT_PARAMETER)) {
                // Decode
                Integer issueId = Integer.valueOf(paramName.substring(REQUEST_PARAMETER_NAME_PREFIX_FOR_ISSUE_PLACEMENT_PARAMETER.length()));
                // Get the value
                assert (request.getParameterValues(paramName).length == 1);
                // Add the value to the set being built
                if (ValueVerifier.parseParameterValueAsString(
                        request, paramName, MAX_LENGTH_OF_PLACEMENT_RADIO_BUTTON_VALUE_PARAMETER, true, true)
                        .equalsIgnoreCase(REQUEST_PARAMETER_VALUE_KEEP_WITHIN_ACTIVE_PROJECT)) {
                    // The issue stays in the active project, so it must leave the project being
                    // made active.
                    issuesToRemoveFromThisProject.add(issueId);
                } else {
                    // Any value other than the keep value moves the issue to this project by
                    // taking it out of the active projects.
                    issuesToRemoveFromActiveProject.add(issueId);
                }
            }
        }
        // Order matters: callers read index 0 as this-project removals and index 1 as
        // active-project removals.
        return new Set[]{issuesToRemoveFromThisProject, issuesToRemoveFromActiveProject};
    }

    /**
     * Sets a milestone baseline date through MilestoneFR.setBaselineDate using the request's
     * preferred locale, then returns to the given tab of the project page.
     */
    private void handleSetBaselineDateAction(IDatabase database,
                                             Connection connection,
                                             HttpServletRequest request,
                                             HttpServletResponse response,
                                             String tabName) throws SQLException, ApplicationException, IOException {

        // The baseline date is handled entirely by the milestone servlet's shared method; this
        // class adds only the redirect.
        MilestoneFR.setBaselineDate(database, connection, request,
                Localization.getPreferredSupportedLocaleFromRequest(getServletContext(), request));
        // Send redirect
        String projectPlanId = RequestUtilities.getUnsafeRequestParameterForRedirection(request, "ProjectPlanId");
        // The plan id is passed into the redirect as the raw parameter string, obtained through
        // the redirection-specific accessor rather than parsed as an integer.
        HashMap<String, String> params = new HashMap<String, String>(1);
        params.put("ProjectPlanId", projectPlanId);
        sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Projects/ProjectF.xml"), tabName, params);

    }

    /**
     * Stores the chosen details filter as a user property for two page URIs, the referring form
     * and the printable project page, so both show the same filter; then it returns to the detail
     * tab.
     */
    private void handleFilterDetailsAction(HttpServletRequest request,
                                           HttpServletResponse response) throws ApplicationException, IOException {
        Integer projectPlanId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "ProjectPlanId", true);
        // The filter value is limited to 32 characters by the parser.
        String filterDetails = ValueVerifier.parseParameterValueAsString(request, "ktFilterDetails", 32, true, true);

        // The filter is submitted from the project page
        assert (RequestUtilities.getLocalReferrerURI(request, false)).equals("/Projects/ProjectF.xml");
        // Set the filter used in the form
        User.setUserProperty(request, "ktFilterDetails", filterDetails, RequestUtilities.getReferrerURI(request, false), false);
        // Set the filter used in the print page format
        User.setUserProperty(request, "ktFilterDetails", filterDetails, URIs.getLocation(request, "/Projects/ProjectForPrintingF.xml"), false);

        // Handle sending redirect response (this prevents the current request being reprocessed on refresh etc.)
        HashMap<String, String> params = new HashMap<String, String>(1);
        // Redirects to the "ProjectPlanDetail" tab where the filter was chosen.
        params.put("ProjectPlanId", projectPlanId.toString());
        sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Projects/ProjectF.xml"), "ProjectPlanDetail", params);
    }

    /**
     * Same as the details filter, but stores the users filter under "ktFilterUsersDetails" for
     * both pages and returns to the "Users" tab.
     */
    private void handleFilterUsersDetailsAction(HttpServletRequest request,
                                                HttpServletResponse response) throws ApplicationException, IOException {
        Integer projectPlanId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "ProjectPlanId", true);
        // The filter value is limited to 32 characters, as for the details filter.
        String filterUsersDetails = ValueVerifier.parseParameterValueAsString(request, "ktFilterUsersDetails", 32, true, true);

        // The filter is submitted from the project page
        assert (RequestUtilities.getLocalReferrerURI(request, false)).equals("/Projects/ProjectF.xml");
        // Set the filter used in the form
        User.setUserProperty(request, "ktFilterUsersDetails", filterUsersDetails, RequestUtilities.getReferrerURI(request, false), false);
        // Set the filter used in the print page format
        User.setUserProperty(request, "ktFilterUsersDetails", filterUsersDetails, URIs.getLocation(request, "/Projects/ProjectForPrintingF.xml"), false);

        // Handle sending redirect response (this prevents the current request being reprocessed on refresh etc.)
        HashMap<String, String> params = new HashMap<String, String>(1);
        // Redirects to the "Users" tab where the filter was chosen.
        params.put("ProjectPlanId", projectPlanId.toString());
        sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Projects/ProjectF.xml"), "Users", params);
    }

    /**
     * Opens the add-milestone page for this plan by redirecting with the raw ProjectPlanId; it
     * neither reads the database nor checks permissions.
     */
    private void handleNewAction(HttpServletRequest request,
                                 HttpServletResponse response) throws IOException {
        HashMap<String, String> params = new HashMap<String, String>(1);
        params.put("ProjectPlanId", RequestUtilities.getUnsafeRequestParameterForRedirection(request, "ProjectPlanId"));
        sendRedirectResponse(request, response, URIs.getLocation(request, "/Milestones/AddMilestoneF.xml"), params);
    }

    /**
     * Deletes each selected milestone from the plan. For each one it first asks whether new issues
     * are added to that milestone; if any is, the user is sent to a warning page after the commit
     * instead of back to the milestones tab.
     */
    protected void handleDeleteSelectedAction(IDatabase database,
                                              Connection connection,
                                              HttpServletRequest request,
                                              HttpServletResponse response) throws ApplicationException, IOException, SQLException {
        // Parse
        Integer projectPlanId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "ProjectPlanId", true);
        // The "ktSel" checkbox values give the selected milestone ids.
        Integer[] selectedMilestoneIds = ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(request, "ktSel", true);

        // Check user access rights
        User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_MODIFY_MILESTONES.getPermissionId());

        // Get ready for update
        boolean deletedMilestoneWasDestinationOfWorkflow = false;

        // The workflow check for each milestone runs before that milestone is deleted.
        for (int i = 0; i < selectedMilestoneIds.length; i++) {
            // Check if milestone is part of a workflow as destination
            if (Milestone.areNewIssuesAddedToMilestone(database, connection, selectedMilestoneIds[i])) {
                // The flag only ever turns on, so one such milestone among many is enough to show
                // the warning page.
                deletedMilestoneWasDestinationOfWorkflow = true;
            }
            // Update in DB
            ProjectPlan.deleteMilestone(database, connection, User.getLoggedOnUserId(request), projectPlanId, selectedMilestoneIds[i]);
        }
        // Commit the transaction
        database.commit(connection);
        // Handle sending redirect response (this prevents the current request being reprocessed on refresh etc.)
        if (deletedMilestoneWasDestinationOfWorkflow) {
            // Warning page path: the plan id is carried so the page can lead back to this plan.
            HashMap<String, String> params = new HashMap<String, String>(1);
            params.put("ProjectPlanId", projectPlanId.toString());
            sendRedirectResponse(request, response, URIs.getLocation(request,
                    "/Milestones/DeletedMilestonesWereDestinationOfWorkflowWarningF.xml"), params);
        } else {
            // Normal path: back to the milestones tab of the same plan.
            HashMap<String, String> params = new HashMap<String, String>(1);
            params.put("ProjectPlanId", projectPlanId.toString());
            sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Projects/ProjectF.xml"), "ProjectPlanMilestones", params);
        }
    }

    /**
     * Changes the plan's current milestone. Passing the originally shown value with the flag set
     * to true lets updateCurrentMilestone apply optimistic concurrency control, checking the
     * stored value against what the user saw.
     */
    protected void handleSetAsCurrentAction(IDatabase database,
                                            Connection connection,
                                            HttpServletRequest request,
                                            HttpServletResponse response) throws ApplicationException, IOException, SQLException {
        // Parse
        Integer projectPlanId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "ProjectPlanId", true);
        // The original value is read as an option from the same "CurrentMilestoneIdForProject"
        // field as the new value below.
        Integer originalCurrentMilestoneId = ValueVerifier.parseOriginalParameterValueAsOption(request, "CurrentMilestoneIdForProject", true);
        Integer currentMilestoneId = ValueVerifier.parseParameterValueAsOption(request, "CurrentMilestoneIdForProject", true);

        // Check user access rights
        User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_MODIFY_PROJECTS.getPermissionId());

        // Update in DB with optimistic concurrency control
        assert (RequestUtilities.getLocalReferrerURI(request, false)).equals("/Projects/ProjectF.xml");
        // The logged-on user id is passed along with the new and original milestone ids.
        ProjectPlan.updateCurrentMilestone(database, connection, User.getLoggedOnUserId(request), projectPlanId,
                currentMilestoneId, originalCurrentMilestoneId, true); // "true" = Perform optimistic concurrency control

        // Commit
        database.commit(connection);

        // Handle sending redirect response (this prevents the current request being reprocessed on refresh etc.)
        HashMap<String, String> params = new HashMap<String, String>(1);
        params.put("ProjectPlanId", projectPlanId.toString());
        sendRedirectResponseWithSelectedTab(request, response, URIs.getLocation(request, "/Projects/ProjectF.xml"), "ProjectPlanMilestones", params);
    }

    /**
     * Moves each selected milestone up one place by swapping it with its predecessor, walking the
     * selection front to back. With list A,B,C,D and ids arriving as B,C: swapping B gives
     * B,A,C,D, then swapping C gives B,C,A,D, so the block moves up together.
     */
    protected void handleMoveUpAction(IDatabase database,
                                      Connection connection,
                                      HttpServletRequest request,
                                      HttpServletResponse response) throws ApplicationException, IOException, SQLException {
        // Parse
        Integer projectPlanId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "ProjectPlanId", true);
        // The selected ids come from the "ktSel" checkboxes, the same parameter that is carried
        // into the redirect.
        Integer[] selectedMilestoneIds = ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(request, "ktSel", true);

        // Check user access rights
        User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_MODIFY_PROJECTS.getPermissionId());

        // Update in DB
        for (int i = 0; i < selectedMilestoneIds.length; i++) {
            // Each swap is a separate database call, and all swaps are committed together
            // afterwards.
            Milestone.swapMilestoneWithPrevious(database, connection, User.getLoggedOnUserId(request), selectedMilestoneIds[i]);
        }
        // Commit the transaction
        database.commit(connection);
        // Handle sending redirect response (this prevents the current request being reprocessed on refresh etc.)
        // - must include current the milestone selection in the redirect parameters
        HashMap<String, Object> params = new HashMap<String, Object>(2);
        // The map holds Object values because "ktSel" is added as the raw String array of selected
        // values.
        params.put("ProjectPlanId", projectPlanId.toString());
        // Carrying the selection through the redirect keeps the moved milestones checked, so the
        // user can press Move again.
        params.put("ktSel", request.getParameterValues("ktSel"));
        sendRedirectResponseWithChangesAppliedNotice(request, response, URIs.getLocation(request, "/Projects/ProjectF.xml"), "ProjectPlanMilestones", params);

    }

    /**
     * Moves each selected milestone down one place by swapping it with its successor, walking the
     * selection back to front. With list A,B,C,D and ids arriving as B,C: swapping C gives
     * A,B,D,C, then swapping B gives A,D,B,C. Going front to back would swap B and C with each
     * other and undo the move.
     */
    protected void handleMoveDownAction(IDatabase database,
                                        Connection connection,
                                        HttpServletRequest request,
                                        HttpServletResponse response) throws ApplicationException, IOException, SQLException {
        // Parse
        Integer projectPlanId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "ProjectPlanId", true);
        // The selected ids come from the "ktSel" checkboxes, as for moving up.
        Integer[] selectedMilestoneIds = ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(request, "ktSel", true);

        // Check user access rights
        User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_MODIFY_PROJECTS.getPermissionId());

        // Update in DB
        for (int i = selectedMilestoneIds.length - 1; i > -1; i--) {
            // The loop counts down from the last index to 0, so the last selected milestone moves
            // first.
            Milestone.swapMilestoneWithNext(database, connection, User.getLoggedOnUserId(request), selectedMilestoneIds[i]);
        }
        // Commit the transaction
        database.commit(connection);
        // Handle sending redirect response (this prevents the current request being reprocessed on refresh etc.)
        // - must include current the milestone selection in the redirect parameters
        HashMap<String, Object> params = new HashMap<String, Object>(2);
        // The selection is carried through the redirect exactly as in handleMoveUpAction.
        params.put("ProjectPlanId", projectPlanId.toString());
        params.put("ktSel", request.getParameterValues("ktSel"));
        sendRedirectResponseWithChangesAppliedNotice(request, response, URIs.getLocation(request, "/Projects/ProjectF.xml"), "ProjectPlanMilestones", params);
    }

    /**
     * First step for saving the general tab. When Active changes from false to true, it may serve
     * a page instead of saving: a warning for an alternative project not yet confirmed, or the
     * issue-conflict page when issues are still held by other active projects. In both cases it
     * returns before any update or commit.
     */
    protected void handleApplyAction(IDatabase database,
                                     Connection connection,
                                     HttpServletRequest request,
                                     HttpServletResponse response) throws ApplicationException, IOException, SQLException {
        // Parse
        Integer projectPlanId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "ProjectPlanId", true);
        // New and original values are parsed the same way as in handleApplyIssuePlacementAction,
        // except for the Active field.
        String originalName = ValueVerifier.parseOriginalParameterValueAsString(request, "Name", 100, true, true);
        String name = ValueVerifier.parseParameterValueAsString(request, "Name", 100, true, true);
        Locale locale = Localization.getPreferredSupportedLocaleFromRequest(getServletContext(), request);
        GregorianCalendar startDate = ValueVerifier.parseParameterValueAsDate(request, "StartDate", true, true,
                Admin.getSystemLongDateFormatAsString(database, connection), locale);
        GregorianCalendar originalStartDate = ValueVerifier.parseOriginalParameterValueAsDate(request, "StartDate", true, true,
                Admin.getSystemLongDateFormatAsString(database, connection), locale);
        // Read as a checkbox, unlike the presence test used in handleApplyIssuePlacementAction.
        Boolean active = ValueVerifier.parseParameterValueAsCheckbox(request, "Active");
        Boolean originalActive = ValueVerifier.parseOriginalParameterValueAsCheckbox(request, "Active");
        // As in the issue placement handler, this value is later passed to updateProjectPlan as
        // both the new and the original current milestone.
        Integer currentMilestoneId = ValueVerifier.parseParameterValueAsInteger(request, "CurrentMilestoneId", false, true,
                Admin.getDigitGroupingSeparator(database, connection));
        Integer alternativeForProjectPlanId = ValueVerifier.parseParameterValueAsInteger(request, "AlternativeForProjectPlanId",
                false, false, Admin.getDigitGroupingSeparator(database, connection));
        Integer originalAlternativeForProjectPlanId = ValueVerifier.parseOriginalParameterValueAsInteger(request, "AlternativeForProjectPlanId",
                false, false, Admin.getDigitGroupingSeparator(database, connection));

        // Check user access rights
        User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_MODIFY_PROJECTS.getPermissionId());

        // Convert dates to timestamps
        Timestamp startDateTimestamp = new Timestamp(startDate.getTimeInMillis());
        // Original timestamps are passed along with the new ones so the update can compare them
        // with the stored values.
        Timestamp originalStartDateTimestamp = new Timestamp(originalStartDate.getTimeInMillis());

        // == Validate

        // If making project active
        if (Boolean.TRUE.equals(active) && Boolean.FALSE.equals(originalActive)) {

            //    If the project is an alternative project and making it active has not been confirmed yet
            if (originalAlternativeForProjectPlanId != null
                    && !ValueVerifier.doesParameterExist(request, REQUEST_PARAMETER_NAME_CONFIRMATION_TO_MAKE_ALTERANTIVE_PROJECT_ACTIVE)) {
                // run non-fatal warning screen to make sure user understands the implications of
                // making this an active project
                RequestUtilities.overrideRequestParameterValue(request, "NameOfAlternativeProject",
                        ProjectPlan.getObjectName(database, connection, originalAlternativeForProjectPlanId));
                // The alternative project's name is written into the request parameters so the
                // warning page can display it; the page is served directly, not by redirect.
                serveArticle(database, connection, request, response,
                        getServletContext().getRealPath("/Projects/MakingAlternativeProjectActiveWarningF.xml"));
                // Nothing is saved; the user has to resubmit with the confirmation parameter to
                // get past this branch.
                return;
            }

            //    If the project cannot be made active because issues are allocated to other projects that
            //    are active
            Set<Integer> issues = ProjectPlan.getSubsetOfIssuesThatWouldBeInConflictIfProjectWereMadeActive(
                    database, connection, projectPlanId);
            // An empty set means activation conflicts with no other active project, and the update
            // goes ahead.
            if (!issues.isEmpty()) {
                // Ask the user what to do about it
                serveArticle(database, connection, request, response,
                        getServletContext().getRealPath("/Projects/IssueConflictsResolutionF.xml"));
                // Nothing is saved here; issue placement decisions are resolved by the separate
                // ApplyIssuePlacement action.
                return;
            }
        }

        // Reached when the plan is not being activated, or when activation has been confirmed and
        // causes no conflict.
        ProjectPlan.updateProjectPlan(database, connection, User.getLoggedOnUserId(request), projectPlanId, name, originalName,
                startDateTimestamp, originalStartDateTimestamp, active, originalActive,
                currentMilestoneId, currentMilestoneId, alternativeForProjectPlanId,
                originalAlternativeForProjectPlanId);
        // Commit the transaction
        database.commit(connection);
        // Handle sending redirect response (this prevents the current request being reprocessed on refresh etc.)
        HashMap<String, String> params = new HashMap<String, String>(1);
        // Back to the general tab with a changes-applied notice.
        params.put("ProjectPlanId", projectPlanId.toString());
        sendRedirectResponseWithChangesAppliedNotice(request, response, URIs.getLocation(request, "/Projects/ProjectF.xml"), "ProjectPlanGeneral", params);
    }

    /**
     * Redirects to the milestone comparison page with the selected ids joined by commas; fewer
     * than two selected raises error -12052 before the plan id is even parsed.
     */
    protected void handleCompareMilestonesAction(IDatabase database,
                                                 Connection connection,
                                                 HttpServletRequest request,
                                                 HttpServletResponse response) throws ApplicationException, IOException, SQLException {
        // Parse
        Integer[] selectedMilestoneIds = ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(request, "ktSel", true);
        // A comparison needs at least two milestones, so a single selection is rejected.
        if (selectedMilestoneIds.length < 2) {
            throw new ApplicationException(-12052);
        }
        Integer projectPlanId = ValueVerifier.parseParameterValueAsIntegerObjectId(request, "ProjectPlanId", true);

        // Check user access rights
        User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_MODIFY_MILESTONES.getPermissionId());

        // Redirect
        StringBuffer milestoneList = new StringBuffer();
        // A comma follows every id but the last; e.g. ids 3, 8, 11 give "3,8,11".
        for (int i = 0; i < selectedMilestoneIds.length; i++) {
            milestoneList.append(
                    i < selectedMilestoneIds.length - 1 ?
                            (selectedMilestoneIds[i]).toString() + "," :
                            (selectedMilestoneIds[i]).toString()
            );
        }
        HashMap<String, String> params = new HashMap<String, String>(2);
        // The comparison page receives the list under "Milestones" and also the plan id.
        params.put("Milestones", milestoneList.toString());
        params.put("ProjectPlanId", projectPlanId.toString());
        // The target is a ".srv" location, unlike the ".xml" pages used elsewhere in this class.
        sendRedirectResponse(request, response, URIs.getLocation(request, "/Milestones/CompareMilestonesF.srv"), params);
    }

    /**
     * Sets each selected milestone's desired end date to its actual or scheduled end date, taken
     * from the schedule of that milestone's own project plan. The form's per-milestone desired
     * date is passed along as the second date. Any milestone flagged as lacking allocation or
     * lacking an applicable expected date throws -12060, so the commit after the loop is never
     * reached.
     */
    private void handleSetDesiredDateToCalculatedDate(IDatabase database,
                                                      Connection connection,
                                                      HttpServletRequest request,
                                                      HttpServletResponse response) throws ApplicationException, SQLException, IOException {
        // Parse
        Integer[] selectedMilestoneIds = ValueVerifier.parseParameterValuesAsSelectedIntegerObjectIds(request, "ktSel", true);

        // Check user access rights
        User.checkUserHasPermission(database, connection, request, Permission.PERMISSION_MODIFY_MILESTONES.getPermissionId());

        // Update
        for (int i = 0; i < selectedMilestoneIds.length; i++) {
            // Each milestone's form fields are named with the milestone id as a suffix.
            Integer milestoneId = selectedMilestoneIds[i];
            // Check
            assert milestoneId != null;
            // Parse
            String desiredEndDateParameterName = "DesiredEndDateForMilestone_" + milestoneId;
            // This flag and the next one are hidden form values; only the exact string "true"
            // counts as set.
            String notEnoughAllocationParameterName = "NotEnoughAllocationToScheduleExpectedEndForMilestone_"
                    + milestoneId;
            // Suffix naming as above, e.g. "ExpectedEndDateNotApplicableForMilestone_7" for
            // milestone 7.
            String expectedEndDateNotApplicableParameterName = "ExpectedEndDateNotApplicableForMilestone_"
                    + milestoneId;
            // The desired end date shown in the form; it becomes the last argument of the update
            // call below.
            GregorianCalendar desiredEndDate = ValueVerifier.parseParameterValueAsTimestamp(request, desiredEndDateParameterName, true, true);
            // Expected end date must be something
            boolean notEnoughAllocationToSchedule = "true".equals(RequestUtilities.getUnsafeRequestParameter(request, notEnoughAllocationParameterName));
            // Both flags are read raw; any value other than "true", including a missing parameter,
            // counts as false.
            boolean expectedEndDateNotApplicable = "true".equals(RequestUtilities.getUnsafeRequestParameter(request, expectedEndDateNotApplicableParameterName));
            // Without a calculated date there is nothing to copy, so the whole request fails
            // instead of skipping this milestone.
            if (notEnoughAllocationToSchedule || expectedEndDateNotApplicable) {
                // Thrown inside the loop, so milestones processed before this one also reach no
                // commit.
                throw new ApplicationException(-12060);
            }
            // Convert parsed date to format that can be stored
            Timestamp desiredEndDateAsTimestamp = new Timestamp(desiredEndDate.getTimeInMillis());
            // Get the new date to set to
            Integer projectId = Milestone.getMilestoneProjectPlanId(database, connection, milestoneId);
            // The schedule is looked up per milestone from its own plan id, not from the page's
            // ProjectPlanId; false is passed as the second argument.
            Timestamp newDesiredEndDate = SchedulerFactory.getScheduleForProjectPlan(database, connection, projectId)
                    .getActualOrScheduledEndDateForMilestone(milestoneId, false);
            // Update in DB
            Milestone.updateMilestoneDesiredEndDate(database, connection, User.getLoggedOnUserId(request), milestoneId,
                    newDesiredEndDate,
                    desiredEndDateAsTimestamp);
        }
        // Commit the transaction
        database.commit(connection);
        // Handle sending redirect response (this prevents the current request being reprocessed on refresh etc.)
        HashMap<String, String> params = new HashMap<String, String>(1);
        // The plan id for the redirect is copied from the raw request parameter through the
        // redirection accessor, not parsed.
        params.put("ProjectPlanId", RequestUtilities.getUnsafeRequestParameterForRedirection(request, "ProjectPlanId"));
        // Back to the milestones tab with a changes-applied notice.
        sendRedirectResponseWithChangesAppliedNotice(request, response, URIs.getLocation(request, "/Projects/ProjectF.xml"), "ProjectPlanMilestones", params);
    }
}
