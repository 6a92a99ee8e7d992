package com.valdalor.webapp.ketura.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.DbUtils;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.application.db.Procedure;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.application.db.ResultSetRowWalker;
import com.valdalor.application.db.UpdateProcedure;
import com.valdalor.appserver.Constants;
import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.I18nUtils;
import com.valdalor.appserver.session.UserProperties;
import com.valdalor.webapp.ketura.api.scheduler.Scheduler;
import com.valdalor.webapp.ketura.api.scheduler.SchedulerFactory;
import com.valdalor.webapp.ketura.constants.EventType;
import com.valdalor.webapp.ketura.db.SchedulerDateCacheUpdater;
import com.valdalor.webapp.ketura.session.UserPropertiesRemover;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;

/**
 * Provides methods associated with milestones.
 *
 */
public class Milestone {

    //SQL

    private static final String SQL_GET_IDS_OF_COMPONENTS_THAT_HAVE_MILESTONE_AS_DESTINATION_FOR_NEW_ISSUES = "SELECT ComponentId FROM tblComponents WHERE MilestoneIdForNewIssues = ?";
    private static final String SQL_DELETE_SNAPSHOT_ENTRIES_FOR_DAY = "DELETE FROM tblMilestoneSnapshots WHERE DayDateTime = ?";
    /**
     * GROUP BY returns each active plan once, however many of its milestones hold issues from the
     * set.
     */
    private static final String SQL_GET_IDS_OF_ACTIVE_PROJECT_PLANS_THAT_HAVE_MILESTONES_WITH_ISSUES_FROM_GIVEN_SET_OF_ISSUES = "SELECT tblMilestones.ProjectPlanId    FROM tblMilestoneIssues    INNER JOIN tblMilestones ON tblMilestoneIssues.MilestoneId = tblMilestones.MilestoneId    INNER JOIN tblProjectPlans ON tblMilestones.ProjectPlanId = tblProjectPlans.ProjectPlanId    WHERE         tblMilestoneIssues.IssueId IN ({0})      AND       tblProjectPlans.Active = 1     GROUP BY tblMilestones.ProjectPlanId";
    /**
     * The flag is compared with 1. When it is 1, milestones of every active plan are included as
     * well as those of the given plan.
     */
    private static final String SQL_REMOVE_SET_OF_ISSUES_FROM_MILESTONES_OF_GIVEN_PROJECT_AND_OPTIONALLY_FROM_ALL_ACTIVE_PROJECTS = "        DELETE FROM tblMilestoneIssues        WHERE         tblMilestoneIssues.IssueId IN ({0})        AND         tblMilestoneIssues.MilestoneId IN        (             SELECT tblMilestones.MilestoneId                 FROM tblMilestones                 INNER JOIN tblProjectPlans ON tblMilestones.ProjectPlanId = tblProjectPlans.ProjectPlanId             WHERE                 tblMilestones.ProjectPlanId = ?                 OR (tblProjectPlans.Active = 1 AND ? = 1)       )";
    /**
     * Parameter order after the issue ids: target plan id, target milestone id, active flag,
     * target plan id again, then the ignored milestone id twice, because the IFNOTNULL clause uses
     * it twice. An issue conflicts if it is in another milestone of the same plan, or, when the
     * flag is 1, in a milestone of another active plan. GROUP BY returns each conflicting issue
     * once, even when it sits in several milestones.
     */
    private static final String SQL_GET_IDS_OF_ISSUES_THAT_WOULD_BE_IN_CONFLICT_IF_ADDED_TO_MILESTONE = " SELECT IssueId FROM tblMilestoneIssues     INNER JOIN tblMilestones ON tblMilestoneIssues.MilestoneId = tblMilestones.MilestoneId     INNER JOIN tblProjectPlans ON tblMilestones.ProjectPlanId = tblProjectPlans.ProjectPlanId WHERE      tblMilestoneIssues.IssueId IN ({0}) AND (     (tblMilestones.ProjectPlanId = ? AND tblMilestones.MilestoneId <> ?) OR (? = 1 AND tblProjectPlans.Active = 1  AND tblMilestones.ProjectPlanId <> ?) ) AND IFNOTNULL(?, ~tblMilestones.MilestoneId <> ?~) GROUP BY IssueId ";
    private static final String SQL_GET_ISSUE_IDS_OF_MILESTONE = "SELECT IssueId FROM tblMilestoneIssues WHERE MilestoneId = ?";
    private static final String SQL_GET_BASELINE_DETAILS = "SELECT     MilestoneId,     DayDateTime,      WorkPlanned,     WorkDone,     WorkRemaining,     WorkPlannedCost,     WorkDoneCost,     WorkRemainingCost,     PlannedCompletionDateTime,     ActualOrExpectedStartDateTime,     ActualOrExpectedEndDateTime,     HasUnassignedWorkRemaining,     PlannedStartDateTime FROM     tblMilestoneSnapshots WHERE     tblMilestoneSnapshots.MilestoneId = ? AND     tblMilestoneSnapshots.DayDateTime = ?";
    private static final String SQL_DELETE_SNAPSHOT_ENTRIES_FOR_MILESTONE = "DELETE FROM tblMilestoneSnapshots WHERE MilestoneId = ?";
    private static final String SQL_DOES_SNAPSHOT_EXIST_FOR_DATE = "SELECT MilestoneId FROM tblMilestoneSnapshots WHERE DayDateTime = ?";
    public static final String SQL_UPDATE_MILESTONE_SNAPSHOT_TABLE = "INSERT INTO tblMilestoneSnapshots  (     MilestoneId,         DayDateTime,         WorkPlanned,         WorkDone,         WorkRemaining,         WorkPlannedCost,         WorkDoneCost,         WorkRemainingCost,         PlannedCompletionDateTime,         ActualOrExpectedStartDateTime,         ActualOrExpectedEndDateTime,         HasUnassignedWorkRemaining,         PlannedStartDateTime ) VALUES     (?,?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * Inner query: one row per task of each milestone in an active plan or in an alternative plan.
     * Work values are divided by 3600 to give hours. Hourly cost is divided by the bound divisor,
     * which is passed three times, once per placeholder. Example: 7200 planned with HourlyCost
     * 2500 and divisor 100 gives 2 * 25.0 = 50.0. Plans without milestones produce NULL
     * MilestoneId rows through the LEFT JOINs and are dropped by the outer WHERE.
     */
    private static final String SQL_GET_DATA_FOR_MILESTONE_SNAPSHOT_TABLE = "SELECT         qryWork.MilestoneId,         SUM(qryWork.WorkPlanned) AS WorkPlanned,         SUM(qryWork.WorkDone) AS WorkDone,         SUM(qryWork.WorkRemaining) AS WorkRemaining,         CAST(SUM(qryWork.WorkPlannedCost) AS DOUBLE) AS WorkPlannedCost,         CAST(SUM(qryWork.WorkDoneCost) AS DOUBLE)  AS WorkDoneCost,         CAST(SUM(qryWork.WorkRemainingCost) AS DOUBLE) AS WorkRemainingCost     FROM         (             SELECT                 tblMilestones.MilestoneId,                 tblTasks.WorkPlanned,                 qryTaskWorkDone.WorkDone AS WorkDone,                 tblTasks.WorkRemaining,                 (CAST(COALESCE(tblTasks.WorkPlanned,0) AS DOUBLE) / 3600.0) * CAST (tblUsers.HourlyCost / ? AS DOUBLE )AS WorkPlannedCost,                 COALESCE(qryTaskWorkDone.WorkDoneCost,0) AS WorkDoneCost,                 (CAST(COALESCE(tblTasks.WorkRemaining,0)  AS DOUBLE) / 3600.0) * CAST (tblUsers.HourlyCost / ? AS DOUBLE)AS WorkRemainingCost             FROM                 tblProjectPlans                     LEFT JOIN tblMilestones ON tblProjectPlans.ProjectPlanId = tblMilestones.ProjectPlanId                     LEFT JOIN tblMilestoneIssues ON tblMilestones.MilestoneId = tblMilestoneIssues.MilestoneId                     LEFT JOIN tblTasks ON tblMilestoneIssues.IssueId = tblTasks.IssueId                     LEFT JOIN tblUsers ON tblTasks.AssignedUserId = tblUsers.UserId                     LEFT JOIN                         (                             SELECT                             tblWorkEntries.TaskId,                             SUM(tblWorkEntries.Duration) AS WorkDone,                             (CAST(SUM(COALESCE(tblWorkEntries.Duration,0))  AS DOUBLE) / 3600.0) * CAST (tblUsers.HourlyCost / ? AS DOUBLE) AS WorkDoneCost                         FROM                             tblWorkEntries                                 INNER JOIN tblUsers ON tblWorkEntries.UserId = tblUsers.UserId                         GROUP BY                             tblWorkEntries.TaskId,                             tblUsers.HourlyCost                     )                     AS qryTaskWorkDone ON tblTasks.TaskId = qryTaskWorkDone.TaskId         WHERE             tblProjectPlans.Active = 1 OR tblProjectPlans.AlternativeForProjectPlanId IS NOT NULL     ) AS qryWork WHERE     MilestoneId IS NOT NULL GROUP BY     qryWork.MilestoneId";
    /**
     * COUNT skips NULLs, and the state join matches only states with IsActive = 0. The first count
     * is therefore the number of issues in an inactive state, and the second counts all issues of
     * the milestone.
     */
    private static final String SQL_GET_TOTAL_COMPLETED_ISSUES_AND_ISSUE_TOTAL_FOR_MILESTONE = " SELECT COUNT(tblIssueStateTypes.IsActive) AS TotalIssuesInactive, COUNT(tblMilestoneIssues.IssueId)  AS TotalIssues FROM tblMilestones INNER JOIN tblMilestoneIssues ON tblMilestones.MilestoneId  = tblMilestoneIssues.MilestoneId AND tblMilestones.MilestoneId = ? INNER JOIN tblIssues ON tblMilestoneIssues.IssueId = tblIssues.IssueId LEFT JOIN tblIssueStateTypes ON tblIssues.State = tblIssueStateTypes.State AND tblIssueStateTypes.IsActive = 0";
    private static final String SQL_ADD_ISSUE_TO_MILESTONE = "INSERT INTO tblMilestoneIssues (MilestoneId,IssueId, Priority) VALUES (?,?,?)";
    /**
     * Both bounds are bound to the same timestamp, so only allocations on that one day match.
     */
    private static final String SQL_ALLOCATION_ON_OR_AFTER = "SELECT UserId FROM tblUserAllocations WHERE UserId = ? AND ProjectPlanId = ? AND Day >= ? AND Day <= ?";
    private static final String SQL_CHECK_ISSUE_EXISTS_IN_MILESTONE = "SELECT IssueId FROM tblMilestoneIssues WHERE IssueId = ? AND MilestoneId = ?";
    private static final String SQL_CHECK_MILESTONE_EXISTS = "SELECT MilestoneId FROM tblMilestones WHERE MilestoneId = ?";
    /**
     * Case-insensitive match within one plan; names in other plans are not compared.
     */
    private static final String SQL_CHECK_MILESTONE_NAME_IS_UNIQUE_WITHIN_PROJECT_PLAN = "SELECT MilestoneId FROM tblMilestones WHERE UPPER(Name) = UPPER(?) AND ProjectPlanId = ?";
    /**
     * Same check as above, but the milestone being renamed is excluded.
     */
    private static final String SQL_CHECK_MILESTONE_NAME_IS_UNIQUE_WITHIN_PROJECT_PLAN_FOR_UPDATE = "SELECT MilestoneId FROM tblMilestones WHERE UPPER(Name) = UPPER(?) AND ProjectPlanId = ? AND MilestoneId <> ?";
    private static final String SQL_REMOVE_ISSUE_FROM_ALL_MILESTONES = "DELETE FROM tblMilestoneIssues WHERE IssueId = ?";
    private static final String SQL_REMOVE_SET_OF_ISSUES_FROM_A_MILESTONE = "DELETE FROM tblMilestoneIssues WHERE IssueId IN ({0}) AND MilestoneId = ?";
    private static final String SQL_DELETE_MILESTONE = "DELETE FROM tblMilestones WHERE MilestoneId = ?";
    /**
     * Any row means the issue is already in a milestone of some active plan.
     */
    private static final String SQL_DOES_ISSUE_BELONG_TO_A_MILESTONE_OF_AN_ACTIVE_PROJECT_PLAN = "SELECT   * FROM      tblMilestoneIssues  INNER JOIN tblMilestones      ON tblMilestoneIssues.MilestoneId = tblMilestones.MilestoneId     AND tblMilestoneIssues.IssueId = ? INNER JOIN tblProjectPlans     ON tblProjectPlans.ProjectPlanId =  tblMilestones.ProjectPlanId     AND tblProjectPlans.Active = 1";
    /**
     * The subquery finds the plan of the given milestone, and that milestone itself is excluded.
     */
    private static final String SQL_DOES_ISSUE_BELONG_TO_ANOTHER_MILESTONE_IN_PROJECT_PLAN = "SELECT IssueId FROM tblMilestoneIssues INNER JOIN tblMilestones ON tblMilestoneIssues.MilestoneId = tblMilestones.MilestoneId AND tblMilestoneIssues.IssueId=? AND tblMilestoneIssues.MilestoneId <> ? WHERE tblMilestones.ProjectPlanId = (SELECT ProjectPlanId FROM tblMilestones WHERE MilestoneId = ?)";
    private static final String SQL_GET_CURRENT_MILESTONE_ORDER = "SELECT MilestoneOrder, ProjectPlanId FROM tblMilestones WHERE MilestoneId = ?";
    /**
     * Sorted descending so the first row is the highest order. A plan with no milestones gives no
     * rows.
     */
    private static final String SQL_GET_HIGHEST_MILESTONE_ORDER_NUMBER = "SELECT MilestoneOrder FROM tblMilestones WHERE ProjectPlanId = ? ORDER BY MilestoneOrder Desc";
    private static final String SQL_GET_MILESTONE_DESIRED_COMPLETION_DATE_TIME = "SELECT DesiredCompletionDateTime FROM tblMilestones WHERE MilestoneId = ?";
    private static final String SQL_GET_MILESTONE_DETAILS = "SELECT tblMilestones.Name,DesiredCompletionDateTime,UsersBeginTogether,tblProjectPlans.Name AS ProjectPlanName, MilestoneOrder FROM tblMilestones INNER JOIN tblProjectPlans ON tblMilestones.ProjectPlanId = tblProjectPlans.ProjectPlanId AND tblMilestones.MilestoneId = ?";
    private static final String SQL_GET_MILESTONE_ISSUE_PRIORITY = "SELECT * FROM tblMilestoneIssues WHERE MilestoneId = ? AND IssueId = ?";
    /**
     * Highest order below the given one, i.e. the previous milestone. NULL when there is none.
     */
    private static final String SQL_GET_NEW_MAX_MILESTONE_ORDER = "SELECT MAX(MilestoneOrder) AS MaximumMilestoneOrder FROM tblMilestones WHERE ProjectPlanId = ? AND MilestoneOrder < ? ";
    /**
     * Lowest order above the given one, i.e. the next milestone. NULL when there is none.
     */
    private static final String SQL_GET_NEW_MIN_MILESTONE_ORDER = "SELECT MIN(MilestoneOrder) As MinimumMilestoneOrder FROM tblMilestones WHERE ProjectPlanId = ? AND MilestoneOrder > ? ";
    private static final String SQL_GET_PROJECT_PLAN_ID_OF_MILESTONE = "SELECT ProjectPlanId FROM tblMilestones WHERE MilestoneId = ?";
    /**
     * LEFT JOIN keeps issues without cache rows for the user; COALESCE turns their work into 0.
     */
    private static final String SQL_GET_TOTAL_WORK_DONE_PLUS_WORK_REMAINING_FOR_USER_ON_MILESTONE = "   SELECT         COALESCE(WorkDone,0) AS TotalWorkDone, COALESCE(WorkRemaining,0) AS TotalWorkRemaining     FROM     (         SELECT             IssueId         FROM             tblMilestoneIssues         WHERE             MilestoneId = ?     ) AS vw1     LEFT JOIN tblCacheIssueWorkByUser ON vw1.IssueId = tblCacheIssueWorkByUser.IssueId AND tblCacheIssueWorkByUser.UserId = ?";
    private static final String SQL_INSERT_MILESTONE = "INSERT INTO tblMilestones (Name, DesiredCompletionDateTime, ProjectPlanId, MilestoneOrder, UsersBeginTogether) VALUES (?,?,?,?,?)";
    private static final String SQL_REMOVE_ALL_ISSUES_FROM_A_MILESTONE = "DELETE FROM tblMilestoneIssues WHERE MilestoneId = ?";
    private static final String SQL_REMOVE_ISSUES_THAT_DO_NOT_EXIST = "SELECT IssueId FROM tblIssues WHERE IssueId IN  ({0})";
    /**
     * The row is matched by order value, which relies on order values being unique within a plan.
     */
    private static final String SQL_UPDATE_CURRENT_MILESTONE_ORDER = "UPDATE tblMilestones SET MilestoneOrder = ? WHERE ProjectPlanId= ? AND MilestoneOrder = ?";
    private static final String SQL_UPDATE_MILESTONE = "UPDATE tblMilestones SET Name = ?, DesiredCompletionDateTime = ?, UsersBeginTogether = ? WHERE MilestoneId = ?";
    private static final String SQL_UPDATE_MILESTONE_DESIRED_COMPLETION_DATE_TIME = "UPDATE tblMilestones SET DesiredCompletionDateTime = ? WHERE MilestoneId = ?";
    private static final String SQL_UPDATE_MILESTONE_ISSUE_PRIORITY = "UPDATE tblMilestoneIssues SET Priority = ? WHERE MilestoneId = ? AND IssueId = ?";
    /**
     * Used only when no milestone of the plan has a lower order.
     */
    private static final String SQL_UPDATE_MILESTONE_ORDER = "UPDATE tblMilestones SET MilestoneOrder = 1 WHERE ProjectPlanId = ? AND MilestoneId = ?";
    private static final String SQL_UPDATE_NEW_MILESTONE_ORDER = "UPDATE tblMilestones SET MilestoneOrder = ? WHERE ProjectPlanId= ? AND MilestoneId = ?";

    public static final boolean UPDATE_SCHEDULE_CACHES = true;
    public static final boolean DO_NOT_UPDATE_SCHEDULE_CACHES = false;

    /** Gets the milestones of given set of issues for the given project plan.*/
    private static final String SQL_GET_MILESTONES_OF_A_SET_OF_ISSUES_FOR_A_PROJECT =
        //from the set of issues, get those that currently belong to a milestone
        "SELECT "
        + "     tblMilestoneIssues.MilestoneId, "
        + "     tblMilestoneIssues.IssueId "
        + "FROM "
        + "     tblMilestoneIssues INNER JOIN tblMilestones "
        + "                                      ON tblMilestoneIssues.MilestoneId = tblMilestones.MilestoneId "
        + "                        INNER JOIN tblProjectPlans "
        + "                                      ON tblMilestones.ProjectPlanId = tblProjectPlans.ProjectPlanId "
        + "WHERE "
        + "     tblMilestoneIssues.IssueId IN ({0}) AND ( "
        //and the milestone is within the given project plan
        + "     tblMilestones.ProjectPlanId = ? OR "
        //or the milestone belongs to any active project plan when that is requested
        + "     (tblProjectPlans.Active = 1 AND ? = 1)) "
        + "   ORDER BY tblMilestoneIssues.MilestoneId ASC";

    /** Gets the milestone id from the milestone name and project plan name.*/
    private static final String SQL_GET_MILESTONE_ID_BY_MILESTONE_NAME =
        " SELECT tblMilestones.MilestoneId "
        + "FROM tblMilestones  "
        + "INNER JOIN tblProjectPlans ON tblProjectPlans.ProjectPlanId = tblMilestones.ProjectPlanId "
        + "WHERE tblProjectPlans.Name = ? AND tblMilestones.Name = ? ";

    /**
     * All members are static; no instances are made.
     */
    private Milestone() {}

    /**
     * Allows an issue to be added to a milestone.
     *
     * <p>If the issue already belongs to the milestone, to another milestone of the same project plan, or (for a milestone
     * of an active project plan) to a milestone of an active project plan, an exception is thrown.</p>
     *
     * <p></p>Assumes:
     * <ol>
     * <li>The issue exists.</li>
     * <li>The milestone exists.</li>
     * <li>The issue does not already belong to the milestone.</li>
     * </ol>
     */
    public static void addIssueToMilestone(final IDatabase db, final Connection cn, final Integer iCurrentUserId, final Integer iMilestoneId, final Integer iIssueId)
            throws ApplicationException, SQLException {

        if (db == null || cn == null) {
           throw new NullPointerException("db and/or cn must not be null.");
        }
        if (iMilestoneId == null) {
            throw new NullPointerException("iMilestoneId must not be null.");
        }

        if (iIssueId == null) {
            throw new NullPointerException("iIssueId must not be null.");
        }

        // Existence is checked first so that a missing issue or milestone gives its own error,
        // before any of the conflict checks below.
        if (!Issue.issueExists(db, cn, iIssueId) || !milestoneExists(db, cn, iMilestoneId)) {
            throw new ApplicationException(-11000);
        }

        // A second row for the same issue and milestone is refused rather than inserted.
        if (issueBelongsToMilestone(db, cn, iMilestoneId, iIssueId)) {
            throw new ApplicationException(-12042);
        }

        // Within one plan an issue may sit in only one milestone.
        if (doesIssueBelongToAnotherMilestoneInProjectPlan(db, cn, iCurrentUserId, iMilestoneId, iIssueId)) {
            throw new ApplicationException(-12053);
        }

        //if the target milestone is on an active project plan
        final Integer iProjectPlanId = getMilestoneProjectPlanId(db, cn, iMilestoneId);
        // Across active plans an issue may sit in only one milestone. This is checked only when
        // the target plan is active. Issues in inactive plans do not block it.
        if (ProjectPlan.getProjectPlanActiveState(db, cn, iProjectPlanId)
                && doesIssueBelongToAMilestoneOfAnActiveProjectPlan(db, cn, iCurrentUserId, iIssueId)) {
            throw new ApplicationException(-12054);
        }

        //no need update the cache here as this method can be used when adding multiple tasks (we only update the cache once done)

        Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_ADD_ISSUE_TO_MILESTONE, new Object[] {iMilestoneId, iIssueId, 100}, true);
        // The issue was inserted with priority 100, inside the 1-999 range that updates enforce.
        // The alert call takes a set, so the single id is wrapped in one.
        final Set<Integer> setIssueIds = new HashSet<Integer>(1);
        setIssueIds.add(iIssueId);
        Alert.raiseAlertsForIssuesAddedToMilestone(db, cn, iCurrentUserId, setIssueIds, iMilestoneId);
    }

    /**
     * Inserts the given issues with their priorities into the given milestone without updating the schedule cache.
     *
     * <p>Assumes:
     * <ol>
     * <li>The issues exist.</li>
     * </ol>
     *
     * @param iDestinationMilestoneId the id of the milestone to add the issues to.
     */
    private static final void insertEntriesIntoTblMilestoneIssuesWithoutUpdatingScheduleCache(final IDatabase db, final Connection cn, final Integer iDestinationMilestoneId, final Map<Integer, Integer> mapIssueIdsToPriorities)
            throws SQLException, ApplicationException {

        if (db == null || cn == null) {
           throw new NullPointerException("db and/or cn must not be null.");
        }
        if (iDestinationMilestoneId == null) {
            throw new NullPointerException("iMilestoneId must not be null.");
        }
        if (mapIssueIdsToPriorities == null) {
            throw new NullPointerException("setIssueIds must not be null.");
        }

        if (mapIssueIdsToPriorities.isEmpty()) {
            return;
        }

        // One parameter row per map entry, each as (milestone, issue, priority), matching the
        // insert's placeholders. Entry order does not matter.
        final Object[][] parameters = new Object[mapIssueIdsToPriorities.size()][3];
        int i = 0;
        for (final Map.Entry<Integer, Integer> currentEntry : mapIssueIdsToPriorities.entrySet()) {
            parameters[i][0] = iDestinationMilestoneId;
            parameters[i][1] = currentEntry.getKey();
            parameters[i][2] = currentEntry.getValue();
            i++;
        }

        //the schedule cache is left for the caller to update
        Utils.executeBatchUpdateProcedureAndReturnRowCounts(db, cn, SQL_ADD_ISSUE_TO_MILESTONE, parameters, true);
    }

    /**
     * Removes a set of issues from a milestone (without updating the schedule caches).
     *
     * <p>The schedule caches are outdated as a result of calling this method directly so the responsibility of updating
     * them lies with the caller.
     *
     * <p>Assumes:
     * <ol>
     * <li>The issues exist.</li>
     * </ol>
     *
     * @param iMilestoneId The milestone from which to remove issues.
     * @param setIssuesToRemove The set of issues to remove.
     * @return the id of the project plan the milestone belongs to, or null if the set is empty.
     */
    public static Integer removeSetOfIssuesFromMilestoneLeavingScheduleCacheOutOfDate(final IDatabase db, final Connection cn, final Integer iCurrentUserId, final Integer iMilestoneId, final Set<Integer> setIssuesToRemove)
            throws ApplicationException, SQLException {

        if (db == null || cn == null) {
           throw new NullPointerException("db and/or cn must not be null.");
        }
        if (iMilestoneId == null) {
            throw new NullPointerException("iMilestoneId must not be null.");
        }

        if (setIssuesToRemove == null) {
            throw new NullPointerException("setIssuesToRemove must not be null.");
        }

        if (setIssuesToRemove.isEmpty()) {
            return null;
        }

        // For a milestone id with no row this returns -1, and that value is returned to the
        // caller.
        final Integer iProjectPlanId = getMilestoneProjectPlanId(db, cn, iMilestoneId);

        // User schedule cache entries of the plan are cleared before the issues are removed.
        // Callers use the returned plan id to rebuild them.
        ProjectPlan.deleteUserScheduleCacheEntries(db, cn, iProjectPlanId);

        // The array is one longer than the set, so the ids fill the front and the last slot takes
        // the milestone id. Example: {4, 9} and milestone 7 give [4, 9, 7] for "IN (?,?) AND
        // MilestoneId = ?".
        final Object[] parameters = setIssuesToRemove.toArray(new Object[setIssuesToRemove.size()+1]);
        parameters[setIssuesToRemove.size()] = iMilestoneId;
        Utils.executeUpdateProcedureAndReturnRowCount(db, cn, I18nUtils.replace(SQL_REMOVE_SET_OF_ISSUES_FROM_A_MILESTONE, DbUtils.getSQLPreparedStatementParameterPlaceholders(setIssuesToRemove.size())), parameters, false);

        Alert.raiseAlertsForIssuesRemovedFromMilestone(db, cn, iCurrentUserId, setIssuesToRemove, iMilestoneId);

        return iProjectPlanId;
    }

    /**
     * Sets the priority of a set of issues within a milestone.
     *
     * <p>The priority must be a value between 1-999.
     *
     * <p>Assumes:
     * <ol>
     * <li>The milestone exists.</li>
     * </ol>
     *
     * @param iPriority The priority.
     * @param setIssueIds The issues to update.
     */
    public static void addPriorityToSetOfIssues(final IDatabase db, final Connection cn, final Integer iCurrentUserId, final Integer iMilestoneId, final Integer iPriority, final Set<Integer> setIssueIds)
            throws ApplicationException, SQLException {

        // Each issue's priority is checked on its own. If one is out of range, updates already
        // made stay on the connection unless the caller rolls back. A null set throws
        // NullPointerException.
        for (final Integer iCurrentIssueId : setIssueIds) {
            updateMilestoneIssuePriorityInDatabase(db, cn, iMilestoneId, iCurrentIssueId, iPriority);
        }
    }

    /**
     * Removes a issue from all milestones.
     *
     * <p>Assumes:
     * <ol>
     * <li>The issue exists.</li>
     * </ol>
     */
    public static void removeIssueFromAllMilestones(final IDatabase db, final Connection cn, final Integer iCurrentUserId, final Integer iIssueId)
            throws ApplicationException, SQLException {

        if (db == null || cn == null) {
           throw new NullPointerException("db and/or cn must not be null.");
        }

        if (iIssueId == null) {
            throw new NullPointerException("iIssueId must not be null.");
        }

        // Only the link rows are removed. No alerts are raised and no schedule cache is touched
        // here.
        Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_REMOVE_ISSUE_FROM_ALL_MILESTONES, new Object[] {iIssueId}, false);
    }

    /**
     * Deletes the given milestone.
     *
     * <p>Assumes:
     * <ol>
     * <li>The milestone exists.</li>
     * </ol>
     *
     * <p>Deletes the milestone and removes it from all components.
     *
     */
    public static void deleteMilestone(final IDatabase db, final Connection cn, final Integer iCurrentUserId, final Integer iMilestoneId)
            throws ApplicationException, SQLException {

        if (db == null || cn == null) {
           throw new NullPointerException("db and/or cn must not be null.");
        }

        if (iMilestoneId == null) {
            throw new NullPointerException("iMilestoneId must not be null.");
        }

        if (iCurrentUserId == null) {
            throw new NullPointerException("iCurrentUserId must not be null.");
        }

        // The name is read first because it is needed for the event logged after the row is gone.
        final String sMilestoneName = getObjectName(db, cn, iMilestoneId);

        //remove the issues from the milestone.
        Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_REMOVE_ALL_ISSUES_FROM_A_MILESTONE, new Object[] {iMilestoneId}, false);

        //remove the milestone from the components
        Component.removeMilestoneFromComponents(db, cn, iMilestoneId);
        // Issue links, component references and snapshots are removed before the milestone row
        // itself, so nothing left refers to the deleted id.
        deleteSnapshotEntriesForMilestone(db, cn, iMilestoneId);

        //delete the milestone
        Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_DELETE_MILESTONE, new Object[] {iMilestoneId}, false);

        //some filters may have referenced the deleted milestone.
        UserProperties.removePrefixedUserPropertiesOfValueFromAllSessionsAndDatabase(db, cn, UserPropertiesRemover.USER_PROPERTIES_REMOVER, Constants.FILTER_PREFIXES, iMilestoneId.toString());

        //log milestone deletion
        Event.log(db, cn, iCurrentUserId, EventType.EVENT_MILESTONE_DELETED, iMilestoneId, sMilestoneName, null, null, null);

        //Remove any alert subscriptions to the milestone.
        Alert.deleteAlertSubscriptionsForMilestone(db, cn, iMilestoneId);
    }

    /**
     * Returns true if the given issue belongs to the milestone of an active project plan, false otherwise.
     *
     * <p></p>Assumes:
     * <ol>
     * <li>The issue exists.</li>
     * </ol>
     */
    private static boolean doesIssueBelongToAMilestoneOfAnActiveProjectPlan(final IDatabase db, final Connection cn, final Integer iCurrentUserId, final Integer iIssueId)
            throws ApplicationException, SQLException {

        if (db == null || cn == null) {
           throw new NullPointerException("db and/or cn must not be null.");
        }

        if (iIssueId == null) {
            throw new NullPointerException("iIssueId must not be null.");
        }

        if (!Issue.issueExists(db, cn, iIssueId)) {
            throw new ApplicationException(-11000);
        }

        return Utils.recordExists(db, cn, SQL_DOES_ISSUE_BELONG_TO_A_MILESTONE_OF_AN_ACTIVE_PROJECT_PLAN, new Object[] {iIssueId});
    }

    /**
     * Returns true if the given issue belongs to another milestone within the project plan, false otherwise.
     *
     * <p></p>Assumes:
     * <ol>
     * <li>The issue and milestone exist.</li>
     * </ol>
     */
    private static boolean doesIssueBelongToAnotherMilestoneInProjectPlan(final IDatabase db, final Connection cn, final Integer iCurrentUserId, final Integer iMilestoneId, final Integer iIssueId)
            throws ApplicationException, SQLException {

        if (db == null || cn == null) {
           throw new NullPointerException("db and/or cn must not be null.");
        }
        if (iMilestoneId == null) {
            throw new NullPointerException("iMilestoneId must not be null.");
        }

        if (iIssueId == null) {
            throw new NullPointerException("iIssueId must not be null.");
        }

        if (!Issue.issueExists(db, cn, iIssueId) || !milestoneExists(db, cn, iMilestoneId)) {
            throw new ApplicationException(-11000);
        }

        return Utils.recordExists(db, cn, SQL_DOES_ISSUE_BELONG_TO_ANOTHER_MILESTONE_IN_PROJECT_PLAN, new Object[] {iIssueId, iMilestoneId, iMilestoneId});
    }

    /**
     * Returns the desired milestone end date given a milestone id.
     *
     * <p>Assumes:
     * <ol>
     * <li>The milestone exists.</li>
     * </ol>
     */
    public static final Timestamp getDesiredEndDateOfMilestone(final IDatabase db, final Connection cn, final Integer iMilestoneId)
            throws SQLException, ApplicationException {

        return (Timestamp) getMilestoneInfo(db, cn, iMilestoneId).getObject(0, "DesiredCompletionDateTime");
    }

    /**
     * Gets the milestone information for the given milestone.
     *
     * <p>Assumes:
     * <ol>
     * <li>The milestone exists.</li>
     * </ol>
     */
    public static InMemoryResultSet getMilestoneInfo(final IDatabase db, final Connection cn, final Integer iMilestoneId)
            throws SQLException, ApplicationException {

        if (db == null || cn == null) {
           throw new NullPointerException("db and/or cn cannot be null.");
        }

        if (iMilestoneId == null) {
            throw new NullPointerException("iMilestoneId should not be null.");
        }

        return Utils.getInMemoryResultSet(db, cn, SQL_GET_MILESTONE_DETAILS, new Object[] {iMilestoneId}, true);
    }

    /**
     * Gets the project plan id of a given milestone.
     *
     * <p>Returns -1 if the milestone doesn't exist.</p>
     */
    public static Integer getMilestoneProjectPlanId(final IDatabase db, final Connection cn, final Integer iMilestoneId)
    		throws ApplicationException, SQLException {

        if (db == null || cn == null) {
           throw new NullPointerException("db and/or cn must not be null.");
        }
        if (iMilestoneId == null) {
            throw new NullPointerException("iProjectPlanId must not be null.");
        }

        // -1 is returned when no row matches. Callers that pass the value on get -1, not null.
        int iProjectPlanId = -1;

        Procedure procedure = new QueryProcedure(SQL_GET_PROJECT_PLAN_ID_OF_MILESTONE, 0);
        try {
        	db.execute(cn, procedure, new Object[] {iMilestoneId});
        	final InMemoryResultSet irsProjectPlanId = procedure.getInMemoryResultSet(db);
    		if (irsProjectPlanId.getCountRows() > 0) {
    			iProjectPlanId = ((Integer) irsProjectPlanId.getObject(0, 1)).intValue();
        	}
    	} finally {
    		procedure.close();
    	}

        return iProjectPlanId;
    }

    /**
     * Gets the milestone name given a milestone id.
     *
     * <p>Assumes:
     * <ol>
     * <li>The milestone corresponding to id <b>iMilestoneId</b> exists.</li>
     * </ol>
     */
    public static String getObjectName(final IDatabase db, final Connection cn, final Integer iMilestoneId)
            throws SQLException, ApplicationException {

        return (String) getMilestoneInfo(db, cn, iMilestoneId).getObject(0, "Name");
    }

    /**
     * Returns true if the issue belongs to the milestone, false otherwise.
     */
    private static boolean issueBelongsToMilestone(final IDatabase db, final Connection cn, final Integer iMilestoneId, final Integer iIssueId)
            throws ApplicationException, SQLException {

        return Utils.recordExists(db, cn, SQL_CHECK_ISSUE_EXISTS_IN_MILESTONE, new Object[] {iIssueId, iMilestoneId});
    }

    /**
     * Returns true if the milestone exists, false otherwise.
    */
    public static boolean milestoneExists(final IDatabase db, final Connection cn, final Integer iMilestoneId)
            throws ApplicationException, SQLException {

        if (db == null || cn == null) {
           throw new NullPointerException("db and/or cn must not be null.");
        }
        if (iMilestoneId == null) {
            throw new NullPointerException("iMilestoneId must not be null.");
        }

        return Utils.recordExists(db, cn, SQL_CHECK_MILESTONE_EXISTS, new Object[] {iMilestoneId});
    }

    /**
     * Gets the subset of issues from the given set of issues that belong to any other milestone within the project plan of the new milestone.
     * If the milestone belongs to an active project plan then the subset of issues that also belong to
     * milestones of other projects that are active also is returned.
     *
     * @param iIgnoredMilestoneId any issues belonging to this milestone are ignored.
     */
    public static Set<Integer> getSubsetOfIssuesThatWouldBeInConflictIfAddedToMilestone(final IDatabase db, final Connection cn, final Integer iMilestoneId, final Integer iIgnoredMilestoneId, final Set<Integer> setIssueIds)
            throws SQLException, ApplicationException {

        if (db == null || cn == null) {
           throw new NullPointerException("db and/or cn must not be null.");
        }
        if (setIssueIds == null) {
            throw new NullPointerException("setIssuesIds must not be null");
        }

        final Set<Integer> setSubsetOfIssues = new HashSet<Integer>();
        // An empty set returns before the query, because an empty IN list is not valid SQL.
        if (setIssueIds.isEmpty()) {
            return setSubsetOfIssues;
        }

        final InMemoryResultSet irsMilestone = ProjectPlan.getProjectPlanInfoGivenMilestoneId(db, cn, iMilestoneId);
        final Integer iTargetMilestoneProjectPlanId = (Integer) irsMilestone.getObject(0, "ProjectPlanId");
        final boolean bProjectPlanActive = ((Boolean) irsMilestone.getObject(0, "Active")).booleanValue();
        // The array is six longer than the set, so toArray puts the issue ids at the front and the
        // six slots after them are filled below. Example: issues {4, 9} give [4, 9, planId,
        // milestoneId, active, planId, ignoredId, ignoredId], matching "IN (?,?)" followed by the
        // six remaining placeholders.
        final Object[] parameters = setIssueIds.toArray(new Object[setIssueIds.size()+6]);
        parameters[setIssueIds.size()] = iTargetMilestoneProjectPlanId;
        parameters[setIssueIds.size() + 1] = iMilestoneId;
        parameters[setIssueIds.size() + 2] = bProjectPlanActive;
        parameters[setIssueIds.size() + 3] = iTargetMilestoneProjectPlanId;
        parameters[setIssueIds.size() + 4] = iIgnoredMilestoneId;
        parameters[setIssueIds.size() + 5] = iIgnoredMilestoneId;

        //find the subset of issues that already belong to a conflicting milestone
        final QueryProcedure q = new QueryProcedure(I18nUtils.replace(SQL_GET_IDS_OF_ISSUES_THAT_WOULD_BE_IN_CONFLICT_IF_ADDED_TO_MILESTONE,
        		DbUtils.getSQLPreparedStatementParameterPlaceholders(setIssueIds.size())), 0);
        try {
            db.execute(cn, q, parameters);
            final ResultSetRowWalker resultWalker = q.getResultSetRowWalker(db);
            while(resultWalker.next()) {
                setSubsetOfIssues.add((Integer) resultWalker.getObject("IssueId"));
            }
        } finally {
            q.close();
        }

        return setSubsetOfIssues;
    }

    /**
     * Returns the subset of issues that exist in the database given a set of issues from the issues table.
     */
    public static Set<Integer> removeNonExistingIssues(final IDatabase db, final Connection cn, final Set<Integer> setIssueIds)
            throws SQLException, ApplicationException {

        if (db == null || cn == null) {
           throw new NullPointerException("db and/or cn must not be null.");
        }

        if (setIssueIds == null) {
            throw new NullPointerException("setIssueIds must not be null.");
        }

        if (setIssueIds.isEmpty()) {
            // For an empty set the caller's own set is returned, not a new one. Otherwise a new
            // set holding only the ids found in tblIssues is returned.
            return setIssueIds;
        }

        final Set<Integer> setSubsetOfIssueIds = new HashSet<Integer>();
        final QueryProcedure q = new QueryProcedure(I18nUtils.replace(SQL_REMOVE_ISSUES_THAT_DO_NOT_EXIST, DbUtils.getSQLPreparedStatementParameterPlaceholders(setIssueIds.size())), 0);
        try {
            db.execute(cn, q, setIssueIds.toArray());
            final ResultSetRowWalker resultWalker = q.getResultSetRowWalker(db);
            while(resultWalker.next()) {
            	setSubsetOfIssueIds.add((Integer) resultWalker.getObject("IssueId"));
            }
        } finally {
            q.close();
        }

        return setSubsetOfIssueIds;
    }

    /**
     * See below. Allows the priority to be specified for all the issues.
     */
    public static Set<Integer> addIssuesToMilestoneRemovingConflictsWithoutUpdatingScheduleCache(final IDatabase db, final Connection cn, final Integer iCurrentUserId, final Integer iDestinationMilestoneId,
                                                                                         final Integer iPriority, final Set<Integer> setIssueIds)
            throws SQLException, ApplicationException {

        if (db == null || cn == null) {
           throw new NullPointerException("db and/or cn must not be null.");
        }
        if (iDestinationMilestoneId == null) {
            throw new NullPointerException("iDestinationMilestoneId must not be null.");
        }

        if (setIssueIds == null) {
            throw new NullPointerException("setIssueIds must not be null.");
        }

        // Every issue gets the same priority. The map is built here because the called method
        // removes entries from it.
        final Map<Integer, Integer> mapIssueIdsToPriorities = new HashMap<Integer, Integer>(setIssueIds.size());
        for (final Integer iCurrentIssueId : setIssueIds) {
            mapIssueIdsToPriorities.put(iCurrentIssueId, iPriority);
        }

        return addIssuesPreservingPriortiesToMilestoneRemovingConflictsWithoutUpdatingScheduleCache(db, cn, iCurrentUserId, iDestinationMilestoneId, mapIssueIdsToPriorities);
    }

    /**
     * Adds the issues of the set to the milestone, removing milestone conflicts if any. The schedule cache won't be updated.
     *
     * @param iDestinationMilestoneId the milestone to add the issues to.
     * @param mapIssueIdsToPriorities a map of priorities keyed by issue id. All the issues and their associated priorities
     * will be added.
     * @return if the project plan of the destination milestone is active, then the ids of the active project plans that had
     * milestones with any of the issues, plus the destination project plan, are returned. Otherwise null is returned.
     */
    public static Set<Integer> addIssuesPreservingPriortiesToMilestoneRemovingConflictsWithoutUpdatingScheduleCache(final IDatabase db, final Connection cn, final Integer iCurrentUserId, final Integer iDestinationMilestoneId,
                                                                                         final Map<Integer, Integer> mapIssueIdsToPriorities)
            throws SQLException, ApplicationException {

        if (db == null || cn == null) {
           throw new NullPointerException("db and/or cn must not be null.");
        }
        if (iDestinationMilestoneId == null) {
            throw new NullPointerException("iDestinationMilestoneId must not be null.");
        }
        if (mapIssueIdsToPriorities == null) {
            throw new NullPointerException("mapIssueIdsToPriorities must not be null.");
        }

        //get the set of issues in the milestone. Remove from issues map these issues are they shouldn't be added.
        final Set<Integer> setIssueIdsInMilestone = getIssueIdsOfMilestoneAsSet(db, cn, iDestinationMilestoneId);
        // This removes entries from the caller's map in place. After the call the map holds only
        // the issues that were actually added.
        for (final Integer iCurrentIssueIdInMilestone : setIssueIdsInMilestone) {
            mapIssueIdsToPriorities.remove(iCurrentIssueIdInMilestone);
        }

        //if there is nothing left in the issues map to be added then there is nothing more to do
        if (mapIssueIdsToPriorities.isEmpty()) {
            // null is also returned for an active plan when every issue was already in the
            // milestone.
            return null;
        }

        //get the active status of the project plan the milestone belongs to
        final InMemoryResultSet irsMilestone = ProjectPlan.getProjectPlanInfoGivenMilestoneId(db, cn, iDestinationMilestoneId);
        final Integer iTargetMilestoneProjectPlanId = (Integer) irsMilestone.getObject(0, "ProjectPlanId");
        final boolean bProjectPlanActive = ((Boolean) irsMilestone.getObject(0, "Active")).booleanValue();

        //if the project plan the milestone belongs to is active then we need
        //the active project plans that currently have milestones with any of the issues
        Set<Integer> setSubsetOfIssueIds = null;

        // Only for an active destination plan are the affected plan ids collected and returned.
        // For an inactive plan the method returns null, and callers then refresh no schedule
        // caches.
        if (bProjectPlanActive) {

            //get the ids of the active project plans that have milestones with any of the issues to be added
            setSubsetOfIssueIds = getIdsOfActiveProjectPlansThatHaveMilestonesWithAnyIssuesFromGivenSet(db, cn, mapIssueIdsToPriorities.keySet());
            //include this milestone's project in the set of projects returned
            setSubsetOfIssueIds.add(iTargetMilestoneProjectPlanId);
        }

        //remove the issues from the milestones of the target project and, if it is active, of all active projects
        removeSetOfIssuesFromMilestonesOfGivenProjectAndOptionallyFromAllActiveProjects(db, cn, iCurrentUserId, mapIssueIdsToPriorities.keySet(), iTargetMilestoneProjectPlanId, bProjectPlanActive);

        //add the issues to the milestone
        insertEntriesIntoTblMilestoneIssuesWithoutUpdatingScheduleCache(db, cn, iDestinationMilestoneId, mapIssueIdsToPriorities);
        // Alerts are raised only for issues that were not in the milestone before.
        Alert.raiseAlertsForIssuesAddedToMilestone(db, cn, iCurrentUserId, mapIssueIdsToPriorities.keySet(), iDestinationMilestoneId);

        return setSubsetOfIssueIds;
    }

    public static void addIssuesToMilestoneRemovingConflictsUpdatingScheduleCachesWithCommit(final IDatabase db, final Connection cn, final Integer iCurrentUserId, final Integer iMilestoneId,
            final Integer iPriority, final Set<Integer> setIssueIds) throws SQLException, ApplicationException {

        final Set<Integer> setProjectPlanIds = addIssuesToMilestoneRemovingConflictsWithoutUpdatingScheduleCache(db, cn, iCurrentUserId, iMilestoneId, iPriority, setIssueIds);
        // Commit comes first because each refresh starts with a rollback, which would otherwise
        // discard the milestone changes just made.
        db.commit(cn);

        // if issues were moved between active project plans then the schedule caches of those plans need refreshing
        if (setProjectPlanIds != null) {
            final Integer iProjectPlanId = (Integer) ProjectPlan.getProjectPlanInfoGivenMilestoneId(db, cn, iMilestoneId).getObject(0, "ProjectPlanId");
            // The destination plan is taken out here and refreshed last, after all other plans
            // from which issues were moved. The set is null when the destination plan is inactive
            // or nothing was added, and then no cache is refreshed.
            setProjectPlanIds.remove(iProjectPlanId);

            // remaining  projects
            for (final Integer iCurrentProjectPlanId : setProjectPlanIds) {
                ProjectPlan.refreshScheduleCachesWithInitialRollbackAndFinalCommit(db, cn, iCurrentProjectPlanId);
            }

            //current project
            ProjectPlan.refreshScheduleCachesWithInitialRollbackAndFinalCommit(db, cn, iProjectPlanId);
        }
    }

    /**
     * Removes the specified set of issues from all milestones of the given project and optionally from the milestones of all active projects.
     * @param iProjectPlanId the project of the milestone the issues are being moved to.
     * @param bIncludeMilestonesFromAllActiveProjects specifies whether the issues should be removed from the milestones of all active projects or just from project specified by iProjectPlanId.
     */
    private static int removeSetOfIssuesFromMilestonesOfGivenProjectAndOptionallyFromAllActiveProjects(final IDatabase db, final Connection cn, final Integer iCurrentUserId, final Set<Integer> setIssueIds, final Integer iProjectPlanId,
                                                                                                                final boolean bIncludeMilestonesFromAllActiveProjects)
        throws SQLException, ApplicationException {

        if (db == null || cn == null) {
            throw new NullPointerException("db and/or cn must not be null.");
         }

        if (setIssueIds == null) {
            throw new NullPointerException("setIssueIds must not be null.");
        }

        if (iProjectPlanId == null) {
            throw new NullPointerException("iProjectPlanId must not be null.");
        }

        //if there are no issues to be removed then no rows are affected
        if (setIssueIds.isEmpty()) {
            return 0;
        }

        // Alerts must be raised before the delete, because their query finds the affected
        // milestones through the rows the delete removes.
        raiseAlertsForIssuesAboutToBeRemovedFromMilestones(db, cn, iCurrentUserId, setIssueIds, iProjectPlanId, bIncludeMilestonesFromAllActiveProjects);

        // Layout: the issue ids, then the plan id, then the flag compared with 1 in the query.
        // Example: {4, 9}, plan 2, flag true give [4, 9, 2, true] for "IN (?,?)", "ProjectPlanId =
        // ?" and "? = 1".
        final Object[] parameters = setIssueIds.toArray(new Object[setIssueIds.size()+2]);
        parameters[setIssueIds.size()] = iProjectPlanId;
        parameters[setIssueIds.size() + 1] = Boolean.valueOf(bIncludeMilestonesFromAllActiveProjects);

        return Utils.executeUpdateProcedureAndReturnRowCount(db, cn, I18nUtils.replace(SQL_REMOVE_SET_OF_ISSUES_FROM_MILESTONES_OF_GIVEN_PROJECT_AND_OPTIONALLY_FROM_ALL_ACTIVE_PROJECTS,
                DbUtils.getSQLPreparedStatementParameterPlaceholders(setIssueIds.size())), parameters, false);
    }

    /**
     * Raises alerts for every set of issues associated with a specific milestone.
     */
    private static void raiseAlertsForIssuesAboutToBeRemovedFromMilestones(final IDatabase db, final Connection cn, final Integer iCurrentUserId, final Set<Integer> setIssueIds, final Integer iProjectPlanId, final boolean bIncludeMilestonesFromAllActiveProjects) throws ApplicationException, SQLException {

        final Object[] parameters = new Object[setIssueIds.size()+2];
        int i = 0;
        for (final Integer iCurrentIssueId : setIssueIds) {
            parameters[i] = iCurrentIssueId;
            i++;
        }
        parameters[i] = iProjectPlanId;
        parameters[i + 1] = Boolean.valueOf(bIncludeMilestonesFromAllActiveProjects);
        final InMemoryResultSet irs = Utils.getInMemoryResultSet(db, cn, parameters, I18nUtils.replace(SQL_GET_MILESTONES_OF_A_SET_OF_ISSUES_FOR_A_PROJECT,
                DbUtils.getSQLPreparedStatementParameterPlaceholders(setIssueIds.size())));
        if (irs.getCountRows() == 0) {
            return;
        }
        // Rows come ordered by MilestoneId, so all issues of a milestone are adjacent. Seeding
        // with the first row's milestone keeps the first iteration from raising an alert for an
        // empty set. Example: rows (3,10), (3,11), (7,12) raise one alert for milestone 3 with
        // {10, 11}, and then, after the loop, one for milestone 7 with {12}.
        Integer iMilestoneId = (Integer) irs.getObject(0, "MilestoneId");
        final Set<Integer> setIssueIdsForMilestone = new HashSet<Integer>(10);

        for (i = 0; i < irs.getCountRows(); i++) {
            final Integer iCurrentMilestoneId = (Integer) irs.getObject(i, "MilestoneId");
            final Integer iCurrentIssueId = (Integer) irs.getObject(i, "IssueId");

            // ObjectUtils.equals also copes with a null milestone id without throwing.
            if (!ObjectUtils.equals(iCurrentMilestoneId, iMilestoneId)) {
                Alert.raiseAlertsForIssuesRemovedFromMilestone(db, cn, iCurrentUserId, setIssueIdsForMilestone, iMilestoneId);
                setIssueIdsForMilestone.clear();
            }

            setIssueIdsForMilestone.add(iCurrentIssueId);
            iMilestoneId = iCurrentMilestoneId;
        }

        // At least one row exists at this point, so the last group always holds an issue.
        assert setIssueIdsForMilestone.size() > 0;

        //send alerts for the last milestone
        Alert.raiseAlertsForIssuesRemovedFromMilestone(db, cn, iCurrentUserId, setIssueIdsForMilestone, iMilestoneId);
    }

    /**
     * Gets the set of active project plans that have milestones with any issues from the given set.
     */
    private static Set<Integer> getIdsOfActiveProjectPlansThatHaveMilestonesWithAnyIssuesFromGivenSet(final IDatabase db, final Connection cn, final Set<Integer> setIssueIds)
            throws SQLException, ApplicationException {

        if (db == null || cn == null) {
           throw new NullPointerException("db and/or cn must not be null.");
        }
        if (setIssueIds == null) {
            throw new NullPointerException("setIssueIds must not be null.");
        }

        final Set<Integer> retVal = new HashSet<Integer>();

        // An empty set returns an empty, modifiable set. The caller adds the destination plan to
        // it.
        if (setIssueIds.isEmpty()) {
            return retVal;
        }

        //Get the set of project plan ids of the set of the issues currently being moved
        final QueryProcedure q = new QueryProcedure(I18nUtils.replace(
        		SQL_GET_IDS_OF_ACTIVE_PROJECT_PLANS_THAT_HAVE_MILESTONES_WITH_ISSUES_FROM_GIVEN_SET_OF_ISSUES,
        		DbUtils.getSQLPreparedStatementParameterPlaceholders(setIssueIds.size())), 0);
        try {
            db.execute(cn, q, setIssueIds.toArray());
            final InMemoryResultSet irs = q.getInMemoryResultSet(db);
            for (int i = 0; i < irs.getCountRows(); i++) {
                retVal.add((Integer) irs.getObject(i, "ProjectPlanId"));
            }
        } finally {
            q.close();
        }

        return retVal;
    }

    /**
     * Get the list of issues belonging to a milestone.
     */
    final static Set<Integer> getIssueIdsOfMilestoneAsSet(final IDatabase db, final Connection cn, final Integer iMilestoneId) throws SQLException, ApplicationException {

        if (db == null || cn == null) {
           throw new NullPointerException("db and/or cn must not be null.");
        }
        if (iMilestoneId == null) {
            throw new NullPointerException("iMilestoneId must not be null.");
        }

        final Set<Integer> setIssueIds = new HashSet<Integer>();
        final QueryProcedure procedure = new QueryProcedure(SQL_GET_ISSUE_IDS_OF_MILESTONE, 0);
        try {
            db.execute(cn, procedure, new Object[] {iMilestoneId});
            final ResultSetRowWalker rsrwIssuesOfMilestone = procedure.getResultSetRowWalker(db);
            while (rsrwIssuesOfMilestone.next()) {
            	setIssueIds.add((Integer) rsrwIssuesOfMilestone.getObject("IssueId"));
            }
        } finally {
            procedure.close();
        }

        return setIssueIds;
    }

    /**
     * Returns true if their are no allocations for the given project plan and user on the given day.
     */
    public static boolean noAllocationOnOrAfter(final IDatabase db, final Connection cn, final Timestamp tsS, final Integer iU, final Integer iPP) throws ApplicationException, SQLException {

        if (db == null || cn == null) {
           throw new NullPointerException("db and/or cn must not be null.");
        }

        if (tsS == null) {
            throw new NullPointerException("tsS must not be null.");
        }

        if (iU == null || !User.userExists(db, cn, iU)) {
            throw new IllegalArgumentException("iUserId must not be null and must exist");
        }

        if (iPP == null || !ProjectPlan.projectPlanExists(db, cn, iPP)) {
            throw new IllegalArgumentException("iProjectPlanId must not be null and must exist");
        }

        boolean bP = false;

        // This changes the caller's timestamp in place to the start of its day before it is used
        // as both bounds.
        DateUtils.resetTimeElementsOfTimestamp(tsS);
        if (!Utils.recordExists(db, cn, SQL_ALLOCATION_ON_OR_AFTER, new Object[] {iU, iPP, tsS, tsS})) {
        	bP = true;
        }

        return bP;
    }

    /**
     * Removes the given issue from the milestone.
     *
     * <p>Assumes:
     * <ol>
     * <li>The issue exists.</li>
     * <li>The milestone exists.</li>
     * <li>The issue belongs to the milestone.</li>
     * </ol>
     */
    public static void removeIssueFromMilestoneWithCommit(final IDatabase db, final Connection cn, final Integer iCurrentUser, final Integer iMilestoneId, final Integer iIssueId)
            throws ApplicationException, SQLException {

        if (db == null || cn == null) {
           throw new NullPointerException("db and/or cn must not be null.");
        }

        if (iMilestoneId == null) {
            throw new NullPointerException("iMilestoneId must not be null.");
        }

        if (iIssueId == null) {
            throw new NullPointerException("iIssueId must not be null.");
        }

        if (!Issue.issueExists(db, cn, iIssueId) || !milestoneExists(db, cn, iMilestoneId)) {
            throw new ApplicationException(-11000);
        }

        final Set<Integer> setIssues = new HashSet<Integer>(1);
        setIssues.add(iIssueId);
        final Integer iProjectPlanId =  Milestone.removeSetOfIssuesFromMilestoneLeavingScheduleCacheOutOfDate(db, cn, iCurrentUser, iMilestoneId, setIssues);
        // Commit before queueing the plan for recaching, so the recache sees the removal. The plan
        // id is not null because the set passed holds one issue.
        db.commit(cn);

        SchedulerDateCacheUpdater.addProjectToRecacheQueue(iProjectPlanId);
    }

    /**
     * Swaps the specified milestone with the next one after it
     * <p>Assumes the milestone exists.</p>
     */
    public static void swapMilestoneWithNext(final IDatabase db, final Connection cn, final Integer iCurrentUserId, final Integer iMilestoneId)
            throws ApplicationException, SQLException {

		if (db == null || cn == null) {
	       throw new NullPointerException("db and/or cn cannot be null.");
	    }
	    if (iMilestoneId == null) {
	        throw new NullPointerException("iTaskId must not be null");
	    }

	    InMemoryResultSet irsMilestone = null;
	    Integer iMilestoneOrder;
	    Integer iProjectPlanId;

	    //obtain the data about the milestone
	    irsMilestone = Utils.getInMemoryResultSet(db, cn, SQL_GET_CURRENT_MILESTONE_ORDER, new Object[] {iMilestoneId}, true);
	    iMilestoneOrder = (Integer) irsMilestone.getObject(0, "MilestoneOrder");
	    iProjectPlanId = (Integer) irsMilestone.getObject(0, "ProjectPlanId");
	    //obtain the next highest milestone order number
	    irsMilestone = Utils.getInMemoryResultSet(db, cn, SQL_GET_NEW_MIN_MILESTONE_ORDER, new Object[] {iProjectPlanId, iMilestoneOrder}, true);
	    // MIN over no rows yields a single NULL row, not an empty result, so null here means this
	    // milestone is already last and nothing is swapped.
	    Integer iNewMilestoneOrder = (Integer) irsMilestone.getObject(0, "MinimumMilestoneOrder");
        //if there is no next milestone then no changes are needed
        if (iNewMilestoneOrder != null) {

            //give the next milestone this milestone's order, then give this milestone the next milestone's order
        	Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_UPDATE_CURRENT_MILESTONE_ORDER, new Object[] {iMilestoneOrder, iProjectPlanId, iNewMilestoneOrder}, false);
        	// This milestone is matched by id, not by order value. After the previous statement it
        	// shares its order value with the neighbour just moved, so matching by order would
        	// catch both rows. Example: this milestone at 2 and the next at 5; the next becomes 2,
        	// then this one becomes 5.
        	Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_UPDATE_NEW_MILESTONE_ORDER, new Object[] {iNewMilestoneOrder, iProjectPlanId, iMilestoneId}, false);
        }

        // When there is no next milestone, the new order passed here is null.
        Event.logIfChanged(db, cn, iCurrentUserId, EventType.EVENT_MILESTONE_MODIFIED, iMilestoneId, getObjectName(db, cn, iMilestoneId), "MilestoneOrder", iNewMilestoneOrder, iMilestoneOrder);
    }

    /**
     * Swaps the specified milestone with the previous one
     * <p>Assumes the milestone exists.</p>
     */
    public static void swapMilestoneWithPrevious(final IDatabase db, final Connection cn, final Integer iCurrentUserId, final Integer iMilestoneId)
            throws ApplicationException, SQLException {
		if (db == null || cn == null) {
		   throw new NullPointerException("db and/or cn cannot be null.");
		}
		if (iMilestoneId == null) {
			throw new NullPointerException("iTaskId must not be null");
		}

		InMemoryResultSet irsMilestone = null;
		Integer iMilestoneOrder;
		Integer iProjectPlanId;

		//obtain the data about the milestone
		irsMilestone = Utils.getInMemoryResultSet(db, cn, SQL_GET_CURRENT_MILESTONE_ORDER, new Object[] {iMilestoneId}, true);
		iMilestoneOrder = (Integer) irsMilestone.getObject(0, "MilestoneOrder");
		iProjectPlanId = (Integer) irsMilestone.getObject(0, "ProjectPlanId");

		//obtain the next lowest milestone order number
		irsMilestone = Utils.getInMemoryResultSet(db, cn, SQL_GET_NEW_MAX_MILESTONE_ORDER, new Object[] {iProjectPlanId, iMilestoneOrder}, true);
		// MAX over no rows still yields one row holding NULL, so null means no earlier milestone.
		// In that case this milestone is moved to order 1. No other milestone of the plan can hold
		// 1, because none has a lower order. Example: the lowest milestone at 3 becomes 1; one
		// already at 1 is left as it is.
		Integer iNewMilestoneOrder = (Integer) irsMilestone.getObject(0, "MaximumMilestoneOrder");

		//there is a new milestone order number
		if (iNewMilestoneOrder != null) {
        	//give the previous milestone this milestone's order, then give this milestone the previous milestone's order
        	Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_UPDATE_CURRENT_MILESTONE_ORDER, new Object[] {iMilestoneOrder, iProjectPlanId, iNewMilestoneOrder}, false);
        	// Same two-step swap as swapMilestoneWithNext: the neighbour is moved by order value
        	// first, then this milestone by id, because for a moment both share the same order
        	// value.
        	Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_UPDATE_NEW_MILESTONE_ORDER, new Object[] {iNewMilestoneOrder, iProjectPlanId, iMilestoneId}, false);
        } else { //there is no previous milestone
        	//set the milestone order value to the minimum
        	Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_UPDATE_MILESTONE_ORDER, new Object[] {iProjectPlanId , iMilestoneId}, false);
        }

        // When there is no previous milestone, the new order passed here is null, even though the
        // stored order may have changed to 1.
        Event.logIfChanged(db, cn, iCurrentUserId, EventType.EVENT_MILESTONE_MODIFIED, iMilestoneId, getObjectName(db, cn, iMilestoneId), "MilestoneOrder", iNewMilestoneOrder, iMilestoneOrder);
    }

    /**
     * Adds new milestone.
     *
     * <p>We check to see the project plan doesn't already have a milestone with the same name.</p>
     *
     **/
    public static int addNew(final IDatabase db, final Connection cn, final Integer iCurrentUserId, final String sName,
    		final Timestamp timestampDesiredCompletionDate, final Integer iProjectPlanId, boolean bUsersBeginTogether)
            throws ApplicationException, SQLException {

        if (db == null || cn == null) {
           throw new NullPointerException("db and/or cn must not be null.");
        }
        if (sName == null) {
            throw new NullPointerException("sName must not be null.");
        }
        if (sName.length() == 0) {
            throw new IllegalArgumentException("sName must not be an empty string.");
        }
        if (timestampDesiredCompletionDate == null) {
            throw new NullPointerException("timestampDesiredCompletionDate must not be null.");
        }

        //check milestone names are unique within the project plan
        if (Utils.recordExists(db, cn, SQL_CHECK_MILESTONE_NAME_IS_UNIQUE_WITHIN_PROJECT_PLAN, new Object[] {sName, iProjectPlanId})) {
            // Names that differ only by case count as duplicates, because the query compares both
            // sides with UPPER.
            throw new ApplicationException(-11002);
        }

        //this is the first milestone in this project plan
        if (ProjectPlan.getProjectPlanMilestonesCount(db, cn, iProjectPlanId) == 0) {
        	//the first milestone of a plan always has users beginning together
        	bUsersBeginTogether = true;
        }

        // The caller's timestamp is changed in place, so the stored desired completion is the
        // start of that day.
        DateUtils.resetTimeElementsOfTimestamp(timestampDesiredCompletionDate);
        // The order is the plan's current highest plus one, so the new milestone comes last.
        final int iMilestoneId = createMilestoneInDatabase(db, cn, sName, timestampDesiredCompletionDate, iProjectPlanId, bUsersBeginTogether);
        Event.log(db, cn, iCurrentUserId, EventType.EVENT_MILESTONE_CREATED, Integer.valueOf(iMilestoneId), sName, null, null, null);
        return iMilestoneId;
    }

    /**
     * Updates the name, desired completion date and users-begin-together setting of a milestone.
     *
     * <p>The original values are checked against the database first. The new name must be unique within the project plan.</p>
     */
    public static void updateMilestone(final IDatabase db, final Connection cn, final Integer iCurrentUserId, final Integer iMilestoneId,
            final String sName, final String sNameOrig, final Timestamp tsDesiredCompletionDate, final Timestamp tsDesiredCompletionDateOrig,
            final boolean bUsersBeginTogether, final boolean bUsersBeginTogetherOrig)
            throws ApplicationException, SQLException {

        if (db == null || cn == null) {
           throw new NullPointerException("db and/or cn must not be null.");
        }
        if (iMilestoneId == null) {
            throw new NullPointerException("iProjectPlanId must not be null.");
        }

        //check that the original form data still matches the database
        final Map<String, Object> mapOriginalValues = new HashMap<String, Object>();
        mapOriginalValues.put("Name", sNameOrig);
        mapOriginalValues.put("DesiredCompletionDateTime", tsDesiredCompletionDateOrig);
        mapOriginalValues.put("UsersBeginTogether", bUsersBeginTogetherOrig ? Boolean.TRUE : Boolean.FALSE);
        // The values the form was loaded with must still match the row; otherwise the update is
        // refused.
        Utils.checkIntegrityOfOriginalFormDataAgainstDatabase(db, cn, SQL_GET_MILESTONE_DETAILS, new Object[] {iMilestoneId}, mapOriginalValues);

        //check milestone names are unique within the project plan
        final Integer iProjectPlanId = getMilestoneProjectPlanId(db, cn, iMilestoneId);
        // The milestone itself is excluded, so saving it under its current name, or with only the
        // case changed, passes.
        if (Utils.recordExists(db, cn, SQL_CHECK_MILESTONE_NAME_IS_UNIQUE_WITHIN_PROJECT_PLAN_FOR_UPDATE, new Object[] {sName, iProjectPlanId, iMilestoneId})) {
            throw new ApplicationException(-11002);
        }

        Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_UPDATE_MILESTONE, new Object[] {sName, tsDesiredCompletionDate, bUsersBeginTogether ? Boolean.TRUE : Boolean.FALSE, iMilestoneId}, true);

        Event.logIfChanged(db, cn, iCurrentUserId, EventType.EVENT_MILESTONE_MODIFIED, iMilestoneId, sName, "Name", sName, sNameOrig);
        Event.logIfChanged(db, cn, iCurrentUserId, EventType.EVENT_MILESTONE_MODIFIED, iMilestoneId, sName, "DesiredCompletionDateTime", tsDesiredCompletionDate, tsDesiredCompletionDateOrig);
    }

    /**
     * Updates the desired end date of a milestone after checking the original value against the database.
     */
    public static void updateMilestoneDesiredEndDate(final IDatabase db, final Connection cn, final Integer iCurrentUserId, final Integer iMilestoneId,
            final Timestamp tsDesiredEndDate, final Timestamp tsDesiredEndDateOrig)
            throws ApplicationException, SQLException {

        if (db == null || cn == null) {
           throw new NullPointerException("db and/or cn must not be null.");
        }
        if (iMilestoneId == null) {
            throw new NullPointerException("iMilestoneId must not be null.");
        }
        if (tsDesiredEndDate == null) {
            throw new NullPointerException("tsDesiredEndDate must not be null.");
        }
        if (tsDesiredEndDateOrig == null) {
            throw new NullPointerException("tsDesiredEndDateOrig must not be null.");
        }

        final Map<String, Object> mapOriginalValues = new HashMap<String, Object>();
        mapOriginalValues.put("DesiredCompletionDateTime", tsDesiredEndDateOrig);
        // The form's original date must still match the stored one before it is overwritten.
        Utils.checkIntegrityOfOriginalFormDataAgainstDatabase(db, cn, SQL_GET_MILESTONE_DESIRED_COMPLETION_DATE_TIME, new Object[] {iMilestoneId}, mapOriginalValues);

        Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_UPDATE_MILESTONE_DESIRED_COMPLETION_DATE_TIME, new Object[] {tsDesiredEndDate, iMilestoneId}, true);
    }

    /**
     * Updates the priority of an issue within a milestone after checking the original priority against the database.
     */
    public static void updateMilestoneIssuePriority(final IDatabase db, final Connection cn, final Integer iCurrentUserId, final Integer iMilestoneId,
            final Integer iIssueId, final Integer iPriority, final Integer iPriorityOrig)
            throws ApplicationException, SQLException {

        if (db == null || cn == null) {
           throw new NullPointerException("db and/or cn must not be null.");
        }
        if (iMilestoneId == null) {
            throw new NullPointerException("iMilestoneId must not be null.");
        }
        if (iIssueId == null) {
            throw new NullPointerException("iIssueId must not be null.");
        }

        final Map<String, Object> mapOriginalValues = new HashMap<String, Object>();
        mapOriginalValues.put("Priority", iPriorityOrig);
        // The original priority must still match the row before the new one is written.
        Utils.checkIntegrityOfOriginalFormDataAgainstDatabase(db, cn, SQL_GET_MILESTONE_ISSUE_PRIORITY, new Object[] {iMilestoneId, iIssueId}, mapOriginalValues);

        updateMilestoneIssuePriorityInDatabase(db, cn, iMilestoneId, iIssueId, iPriority);
    }

    /**
     * Writes the priority (1-999) of an issue within a milestone to the database.
     */
    private static void updateMilestoneIssuePriorityInDatabase(final IDatabase db, final Connection cn, final Integer iMilestoneId,
            final Integer iIssueId, final Integer iPriority)
            throws SQLException, ApplicationException {

        // Allowed range is 1 to 999 inclusive; 0, 1000 and null are refused.
        if (iPriority == null || iPriority.intValue() < 1 || iPriority.intValue() > 999) {
            throw new IllegalArgumentException("iPriority must not be null and within the integer range of 1-999.");
        }

        Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_UPDATE_MILESTONE_ISSUE_PRIORITY, new Object[] {iPriority, iMilestoneId, iIssueId}, true);
    }

    /**
     * Get total work done plus total work remaining for a user-milestone combination.
     */
    public static long work(final IDatabase db, final Connection cn, final Integer iMilestoneId, final Integer iUserId)
            throws ApplicationException, SQLException {

        if (db == null || cn == null) {
           throw new NullPointerException("db and/or cn must not be null.");
        }
        if (iMilestoneId == null || !milestoneExists(db, cn, iMilestoneId)) {
            throw new NullPointerException("iMilestoneId must not be null and must exist.");
        }

        if (iUserId == null || !User.userExists(db, cn, iUserId)) {
            throw new NullPointerException("iUserId must not be null and must exist");
        }

        long lTWRRemaining = 0;

        final QueryProcedure q = new QueryProcedure(SQL_GET_TOTAL_WORK_DONE_PLUS_WORK_REMAINING_FOR_USER_ON_MILESTONE, 0);
        try {
        	db.execute(cn, q, new Object[] {iMilestoneId, iUserId});
        	final ResultSetRowWalker resultWalker = q.getResultSetRowWalker(db);
        	while(resultWalker.next()) {
	            // One row per issue of the milestone. Issues with no cache row for the user add 0
	            // through the COALESCE. Example: (3600 done, 1800 remaining) and an issue with no
	            // cache row give 5400.
	            lTWRRemaining += ((Long) Utils.getNumber(resultWalker.getObject("TotalWorkDone"))).longValue() + ((Long) Utils.getNumber(resultWalker.getObject("TotalWorkRemaining"))).longValue();
	        }
        } finally {
        	q.close();
        }


        // A milestone with no issues returns 0.
        return lTWRRemaining;
    }

    /**
     * Adds new milestone.
     *
     * Returns milestone Id it was created with
     */
    private static int createMilestoneInDatabase(final IDatabase db, final Connection cn, final String sName, final Timestamp timestampDesiredCompletionDate, final Integer iProjectPlanId, final boolean bUsersBeginTogether)
    		throws SQLException, ApplicationException {

        if (db == null || cn == null) {
           throw new NullPointerException("db and/or cn cannot be null.");
        }
        if (sName == null) {
            throw new NullPointerException("sName must not be null.");
        }
        if (sName.length() == 0) {
            throw new IllegalArgumentException("sName must not be an empty string.");
        }
        if (timestampDesiredCompletionDate == null) {
            throw new NullPointerException("timestampDesiredCompletionDate must not be null.");
        }

        //find the next milestone order number
        Integer iNextMilestoneOrder = getNextMilestoneOrderValue(db, cn, iProjectPlanId);

        //return an identity
        //add the milestone with the specified order
        return Utils.executeUpdateProcedureAndReturnIdentity(db, cn, SQL_INSERT_MILESTONE, new Object[] {sName, timestampDesiredCompletionDate, iProjectPlanId, iNextMilestoneOrder, bUsersBeginTogether});

    }

    /**
     * Gets the next highest MilestoneOrder value for a milestone.
     * <p>
     * To achieve this we will get the record with the highest milestone order id and add 1 to it
     */
    private static Integer getNextMilestoneOrderValue(final IDatabase db, final Connection cn, final Integer iProjectPlanId)
            throws ApplicationException, SQLException {

        if (db == null || cn == null) {
           throw new NullPointerException("db and/or cn cannot be null.");
        }
        if (iProjectPlanId == null) {
            throw new NullPointerException("iProjectPlanId must not be null.");
        }

        // Stays 0 for a plan with no milestones, so the first milestone gets order 1.
        int iMaxMilestoneOrder = 0;

        Procedure procedure = new QueryProcedure(SQL_GET_HIGHEST_MILESTONE_ORDER_NUMBER, 0);
        try {
        	db.execute(cn, procedure, new Object[] {iProjectPlanId});
        	final InMemoryResultSet irsHighestMilestoneOrder = procedure.getInMemoryResultSet(db);

            //if there are some records then take the highest order, otherwise
            //assume this is the first milestone
            if (irsHighestMilestoneOrder.getCountRows() > 0) {
            	// Rows are sorted descending, so row 0 holds the highest order.
            	iMaxMilestoneOrder = ((Integer) irsHighestMilestoneOrder.getObject(0, 1)).intValue();
            }
        } finally {
        	procedure.close();
        }

        //increase the milestone order by 1
        iMaxMilestoneOrder++;

        // Gaps are kept: orders 1, 2 and 5 give 6.
        return Integer.valueOf(iMaxMilestoneOrder);
    }

    /**
     * Gets total completed issues and issue total for milestone.
     * <p>
     * Assumes id is valid and milestone id exists.
     * <p>
     * Returns a single record with two columns, total completed issues and issue total in that order
    */
    public static InMemoryResultSet getTotalCompletedIssuesAndIssueTotalForMilestone(final IDatabase db, final Connection cn, final Integer iMilestoneId)
            throws ApplicationException, SQLException {

        // These checks run only with assertions enabled. Otherwise nulls reach the query.
        assert(db != null);
        assert(cn != null);
        assert(iMilestoneId != null);

        return Utils.getInMemoryResultSet(db, cn, SQL_GET_TOTAL_COMPLETED_ISSUES_AND_ISSUE_TOTAL_FOR_MILESTONE, new Object[] {iMilestoneId}, true);
    }

    /**
     * Insert day snapshot data into tblMilestoneSnapshots table - for every milestone for this day.
     * <p>Nothing is added if entries already exist for the day.</p>
     */
    public static void updateMilestoneSnapshots(final IDatabase db, final Connection cn, final Timestamp tsTodaysDateStartOfDay)
            throws ApplicationException, SQLException {

    	if (db == null || cn == null) {
            throw new NullPointerException("db and/or cn must not be null.");
        }

        // Snapshots are keyed by exact DayDateTime. A time part other than midnight would create
        // rows that getBaselineDetails and the per-day delete cannot match for that day.
        if (!DateUtils.isSetToStartOfDayUTCOrNull(tsTodaysDateStartOfDay)) {
        	throw new IllegalArgumentException("tsTodaysDateStartOfDay time should be set to the start of the day.");
        }

        // Any row for the day stops the whole run, so each day is written at most once. A
        // milestone created later that day gets no snapshot for it unless the day's entries are
        // deleted and this is run again.
        if (Utils.recordExists(db, cn, SQL_DOES_SNAPSHOT_EXIST_FOR_DATE, new Object[] {tsTodaysDateStartOfDay})) {
            return;
        }

        final QueryProcedure query = new QueryProcedure(SQL_GET_DATA_FOR_MILESTONE_SNAPSHOT_TABLE, 0);
        final List<Object[]> parameters = new ArrayList<Object[]>();
        try {
            // The accuracy flag only selects how the double costs are turned into longs. The query
            // results themselves do not depend on it.
            final boolean bCurrencyAccuracyIsTwo = GlobalProperty.getGlobalPropertyCached(db, cn, "CurrencyAccuracy").equals("2");
            //the hourly costs are divided by this value in the query
            final Double dHourlyCostDivisor = 100.0;
            // The same divisor fills the three cost placeholders of the query: planned, remaining
            // and done cost.
            db.execute(cn, query, new Object[] {dHourlyCostDivisor, dHourlyCostDivisor, dHourlyCostDivisor});

            final ResultSetRowWalker resultWalker = query.getResultSetRowWalker(db);
            while(resultWalker.next()) {
	            final Integer iMilestoneId = (Integer) resultWalker.getObject("MilestoneId");
	            final Long iWorkPlanned = Utils.getNumber(resultWalker.getObject("WorkPlanned")).longValue();
	            final Long iWorkDone = Utils.getNumber(resultWalker.getObject("WorkDone")).longValue();
	            final Long iWorkRemaining = Utils.getNumber(resultWalker.getObject("WorkRemaining")).longValue();
	            final Long iWorkPlannedCost = XMLGeneratorUtils.getLongRepresentationOfCurrency(Utils.getNumber(resultWalker.getObject("WorkPlannedCost")).doubleValue(), bCurrencyAccuracyIsTwo);
	            final Long iWorkDoneCost = XMLGeneratorUtils.getLongRepresentationOfCurrency(Utils.getNumber(resultWalker.getObject("WorkDoneCost")).doubleValue(), bCurrencyAccuracyIsTwo);
	            final Long iWorkRemainingCost = XMLGeneratorUtils.getLongRepresentationOfCurrency(Utils.getNumber(resultWalker.getObject("WorkRemainingCost")).doubleValue(), bCurrencyAccuracyIsTwo);

	            // Each milestone row fetches the scheduler of its own plan, since the query covers
	            // milestones of several plans.
	            final Scheduler s = SchedulerFactory.getScheduleForProjectPlan(db, cn, getMilestoneProjectPlanId(db, cn, iMilestoneId));

	            final boolean bHasUnassignedWorkRemaining = s.doesMilestoneHaveUnassignedTasks(iMilestoneId);

	            // false asks the scheduler for the remaining (actual or expected) dates. The calls
	            // below with true give the planned dates.
	            final Timestamp timestampMilestoneRemainingEndDate = s.getActualOrScheduledEndDateForMilestone(iMilestoneId, false);
	            final Timestamp timestampMilestoneRemainingStartDate = s.getActualOrScheduledStartDateForMilestone(iMilestoneId, false);

	            final Timestamp timestampMilestonePlannedFinishDate = s.getActualOrScheduledEndDateForMilestone(iMilestoneId, true);
	            final Timestamp timestampMilestonePlannedStartDate = s.getActualOrScheduledStartDateForMilestone(iMilestoneId, true);

	            // Order must match the INSERT column list: the planned finish goes to
	            // PlannedCompletionDateTime, and the remaining start and end go to
	            // ActualOrExpectedStart and ActualOrExpectedEnd. The planned start comes last.
	            parameters.add(new Object[] {iMilestoneId, tsTodaysDateStartOfDay, iWorkPlanned, iWorkDone, iWorkRemaining, iWorkPlannedCost, iWorkDoneCost, iWorkRemainingCost, timestampMilestonePlannedFinishDate, timestampMilestoneRemainingStartDate, timestampMilestoneRemainingEndDate, Boolean.valueOf(bHasUnassignedWorkRemaining), timestampMilestonePlannedStartDate});
	        }
        } finally {
        	query.close();
        }

        //add records
        final UpdateProcedure up = new UpdateProcedure(SQL_UPDATE_MILESTONE_SNAPSHOT_TABLE, false);
        try {
            // All rows are inserted in one batch after the read query is closed, so the day's
            // snapshot is written only after every milestone was computed.
            db.executeBatch(cn, up, parameters.toArray(new Object[parameters.size()][]));
        } finally {
        	up.close();
        }
    }

    /**
     * Deletes all milestone snapshot entries associated with a milestone.
     */
    private static void deleteSnapshotEntriesForMilestone(final IDatabase db, final Connection cn, final Integer iMilestoneId) throws SQLException, ApplicationException {
        if (db == null || cn == null) {
            throw new NullPointerException("db and/or cn must not be null.");
        }

        if (iMilestoneId == null) {
            throw new NullPointerException("iMilestoneId must not be null.");
        }

        // Called by deleteMilestone before the milestone row is removed.
        Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_DELETE_SNAPSHOT_ENTRIES_FOR_MILESTONE, new Object[] {iMilestoneId}, false);
    }

    /**
     * Gets baseline details for milestone.
     * <p>
     * Assumes that this is for a particular milestone and day
     */
    public static InMemoryResultSet getBaselineDetails(final IDatabase db, final Connection cn, final Integer iMilestoneId, final Timestamp tsDay)
            throws ApplicationException, SQLException {

        if (db == null || cn == null) {
            throw new NullPointerException("db and/or cn must not be null.");
        }

        if (iMilestoneId == null) {
            throw new NullPointerException("iMilestoneId must not be null.");
        }

        if (tsDay == null) {
            throw new NullPointerException("tsDay must not be null.");
        }

        // DayDateTime must equal the stored value exactly, so tsDay should be the same
        // start-of-day timestamp the snapshot was written with.
        return Utils.getInMemoryResultSet(db, cn, SQL_GET_BASELINE_DETAILS, new Object[] {iMilestoneId, tsDay}, false);
    }

    /**
     * Deletes milestone snapshot entries for the particular day.
     * @param tsDayDateTime the day whose entries are deleted; must not be null.
     */
    public static void deleteSnapshotEntriesForDay(final IDatabase db, final Connection cn, final Timestamp tsDayDateTime)
            throws SQLException, ApplicationException {

        if (db == null || cn == null) {
            throw new NullPointerException("db and/or cn must not be null.");
        }

        if (tsDayDateTime == null) {
            throw new NullPointerException("tsDayDateTime must not be null.");
        }

        // Clearing a day allows updateMilestoneSnapshots to write that day again, since it skips
        // any day that already has entries.
        Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_DELETE_SNAPSHOT_ENTRIES_FOR_DAY, new Object[] {tsDayDateTime}, false);
    }

    /**
     * Returns true if any component has the milestone as the destination for new issues, false otherwise.
     *
     */
    public static boolean areNewIssuesAddedToMilestone(final IDatabase db, final Connection cn, final Integer iMilestoneId)
            throws ApplicationException, SQLException {

        if (db == null || cn == null) {
            throw new NullPointerException("db and/or cn must not be null.");
         }

        if (iMilestoneId == null) {
            throw new NullPointerException("iMilestoneId must not be null.");
        }

        // Any component that uses this milestone as its destination for new issues makes this
        // true.
        return (Utils.getInMemoryResultSet(db, cn, new Object[] {iMilestoneId}, SQL_GET_IDS_OF_COMPONENTS_THAT_HAVE_MILESTONE_AS_DESTINATION_FOR_NEW_ISSUES).getCountRows()) != 0;
    }

    /**
     * Get milestone id from milestone name
     *
     * <p>This function determines the milestone id of an project plan milestone (by name).</p>
     *
     * @param  projectPlanName the name of the project plan
     * @param  milestoneName   the name of the milestone within the specified project plan
     * @return                 the milestone id
     */
    public static Integer getMilestoneIdFromMilestoneName(final IDatabase db, final Connection cn, final String projectPlanName, final String milestoneName)
            throws SQLException, ApplicationException {

        if (db == null || cn ==null) {
           throw new NullPointerException("db and/or cn cannot be null.");
        }

        return (Integer)Utils.getRecordItem(db, cn, SQL_GET_MILESTONE_ID_BY_MILESTONE_NAME, new Object[] {projectPlanName, milestoneName}, "MilestoneId");
    }

}
