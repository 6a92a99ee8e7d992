package com.valdalor.webapp.ketura.api;

import com.valdalor.application.ApplicationException;
import com.valdalor.application.db.DbUtils;
import com.valdalor.application.db.IDatabase;
import com.valdalor.application.db.InMemoryResultSet;
import com.valdalor.application.db.QueryProcedure;
import com.valdalor.application.db.ResultSetRowWalker;
import com.valdalor.application.db.UpdateProcedure;
import com.valdalor.appserver.Constants;
import com.valdalor.appserver.DateUtils;
import com.valdalor.appserver.I18nUtils;
import com.valdalor.appserver.session.UserProperties;
import com.valdalor.webapp.ketura.api.scheduler.IssueInfo;
import com.valdalor.webapp.ketura.api.scheduler.MilestoneInfo;
import com.valdalor.webapp.ketura.api.scheduler.ProjectInfo;
import com.valdalor.webapp.ketura.api.scheduler.Scheduler;
import com.valdalor.webapp.ketura.api.scheduler.SchedulerFactory;
import com.valdalor.webapp.ketura.constants.EventType;
import com.valdalor.webapp.ketura.constants.L10n;
import com.valdalor.webapp.ketura.db.SchedulerDateCacheUpdater;
import com.valdalor.webapp.ketura.session.UserPropertiesRemover;
import com.valdalor.webapp.ketura.xmlgen.XMLGeneratorUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Static helpers for project plans and their milestones, snapshots and schedule caches. Every
 * method takes the database and connection from the caller. Unless a method says it commits, the
 * caller owns the transaction.
 */
public class ProjectPlan {
	// finds components that use a milestone of the project as the milestone for new issues
	private static final String SQL_GET_IDS_OF_COMPONENTS_THAT_HAVE_MILESTONES_OF_A_PROJECT_AS_DESTINATION_FOR_NEW_ISSUES = "SELECT     ComponentId FROM     tblMilestones         INNER JOIN tblComponents ON tblComponents.MilestoneIdForNewIssues = tblMilestones.MilestoneId WHERE     tblMilestones.ProjectPlanId = ?";

	/**
	 * Deletes the snapshot rows of every project for that day, not of one project. Afterwards
	 * updateProjectSnapshots will write that day's snapshot again.
	 */
	private static final String SQL_DELETE_SNAPSHOT_ENTRIES_FOR_DAY = "DELETE FROM tblProjectSnapshots WHERE DayDateTime = ?";

	/**
	 * Both parameters are matched by equality, so the day must be the same start-of-day value that
	 * updateProjectSnapshots stored.
	 */
	private static final String SQL_GET_BASELINE_DETAILS = "SELECT     ProjectId,     DayDateTime,      WorkPlanned,     WorkDone,     WorkRemaining,     WorkPlannedCost,     WorkDoneCost,     WorkRemainingCost,     PlannedCompletionDateTime,     ActualOrExpectedStartDateTime,     ActualOrExpectedEndDateTime,     HasUnassignedWorkRemaining,     PlannedStartDateTime FROM     tblProjectSnapshots WHERE     tblProjectSnapshots.ProjectId = ? AND     tblProjectSnapshots.DayDateTime = ?";

	private static final String SQL_DELETE_MILESTONE_SNAPSHOT_ENTRIES_FOR_PROJECT = "DELETE FROM     tblMilestoneSnapshots WHERE     MilestoneId IN         (SELECT MilestoneId FROM tblMilestones WHERE tblMilestones.ProjectPlanId = ?)";

	private static final String SQL_DELETE_PROJECT_SNAPSHOT_ENTRIES_FOR_PROJECT = "DELETE FROM tblProjectSnapshots WHERE ProjectId = ?";

	private static final String SQL_DOES_SNAPSHOT_EXIST_FOR_DATE = "SELECT ProjectId FROM tblProjectSnapshots WHERE DayDateTime = ?";

	/**
	 * The value array built in updateProjectSnapshots must follow this column order exactly, from
	 * ProjectId through PlannedStartDateTime.
	 */
	public static final String SQL_UPDATE_PROJECT_SNAPSHOT_TABLE = "INSERT INTO tblProjectSnapshots  (     ProjectId,         DayDateTime,         WorkPlanned,         WorkDone,         WorkRemaining,         WorkPlannedCost,         WorkDoneCost,         WorkRemainingCost,         PlannedCompletionDateTime,         ActualOrExpectedStartDateTime,         ActualOrExpectedEndDateTime,         HasUnassignedWorkRemaining,         PlannedStartDateTime ) VALUES     (?,?,?,?,?,?,?,?,?,?,?,?,?)";

	/**
	 * All three parameters are the same divisor for tblUsers.HourlyCost. Durations are divided by
	 * 3600.0 to turn seconds into hours before they are multiplied by the cost. Only active plans
	 * and plans that are an alternative are included.
	 */
	private static final String SQL_GET_DATA_FOR_PROJECT_SNAPSHOT_TABLE = "SELECT         qry1.ProjectPlanId,         qry1.StartDateTime,         COALESCE(qry1.WorkPlanned, 0) AS WorkPlanned,     COALESCE(qry1.WorkDone,0) AS WorkDone,         COALESCE(qry1.WorkRemaining, 0) AS WorkRemaining,         CAST(COALESCE(qry1.WorkPlannedCost, 0) AS DOUBLE) AS WorkPlannedCost,         qry1.WorkDoneCost AS WorkDoneCost,         CAST(COALESCE(qry1.WorkRemainingCost, 0) AS DOUBLE) AS WorkRemainingCost     FROM         ( SELECT         qryWork.ProjectPlanId,         qryWork.StartDateTime,         SUM(qryWork.WorkPlanned) AS WorkPlanned,     SUM(qryWork.WorkDone) AS WorkDone,         SUM(qryWork.WorkRemaining) AS WorkRemaining,         CAST(SUM(qryWork.WorkPlannedCost) AS DOUBLE) AS WorkPlannedCost,         CAST(SUM(qryWork.WorkDoneCost) AS DOUBLE)  AS WorkDoneCost,         CAST(SUM(qryWork.WorkRemainingCost) AS DOUBLE) AS WorkRemainingCost     FROM         (             SELECT                 tblProjectPlans.ProjectPlanId,                 tblProjectPlans.StartDateTime,                 tblTasks.WorkPlanned,                 qryTaskWorkDone.WorkDone AS WorkDone,                 tblTasks.WorkRemaining,                 (CAST(COALESCE(tblTasks.WorkPlanned,0) AS DOUBLE) / 3600.0) * CAST (tblUsers.HourlyCost / ? AS DOUBLE) AS WorkPlannedCost,             COALESCE(qryTaskWorkDone.WorkDoneCost,0) AS WorkDoneCost,                 (CAST(COALESCE(tblTasks.WorkRemaining,0) AS DOUBLE) / 3600.0) * CAST (tblUsers.HourlyCost / ? AS DOUBLE) AS WorkRemainingCost             FROM                 tblProjectPlans                     LEFT JOIN tblMilestones ON tblProjectPlans.ProjectPlanId = tblMilestones.ProjectPlanId                     LEFT JOIN tblMilestoneIssues ON tblMilestones.MilestoneId = tblMilestoneIssues.MilestoneId                     LEFT JOIN tblTasks ON tblMilestoneIssues.IssueId = tblTasks.IssueId                     LEFT JOIN tblUsers ON tblTasks.AssignedUserId = tblUsers.UserId                     LEFT JOIN                         (                             SELECT                                 tblWorkEntries.TaskId,                                 SUM(tblWorkEntries.Duration) AS WorkDone,                                 (CAST(SUM(COALESCE(tblWorkEntries.Duration,0))  AS DOUBLE) / 3600.0) * CAST (tblUsers.HourlyCost / ? AS DOUBLE) AS WorkDoneCost                             FROM                                 tblWorkEntries                                     INNER JOIN tblUsers ON tblWorkEntries.UserId = tblUsers.UserId                             GROUP BY                                 tblWorkEntries.TaskId,                                 tblUsers.HourlyCost                         )                         AS qryTaskWorkDone ON tblTasks.TaskId = qryTaskWorkDone.TaskId             WHERE                 (tblProjectPlans.Active = 1 OR tblProjectPlans.AlternativeForProjectPlanId IS NOT NULL)             ) AS qryWork     GROUP BY         qryWork.ProjectPlanId,         qryWork.StartDateTime   ) AS qry1";

	/**
	 * COUNT on tblIssueStateTypes.IsActive counts only rows where the LEFT JOIN matched, which
	 * means issues whose state has IsActive = 0; COUNT skips the NULLs from unmatched rows. With 5
	 * issues, 2 of them in inactive states, this gives TotalIssuesInactive 2 and TotalIssues 5.
	 */
	private static final String SQL_GET_TOTAL_COMPLETED_ISSUES_AND_ISSUE_TOTAL_FOR_PROJECT = " SELECT COUNT(tblIssueStateTypes.IsActive) AS TotalIssuesInactive, COUNT(tblMilestoneIssues.IssueId)  AS TotalIssues FROM tblMilestones INNER JOIN tblMilestoneIssues ON tblMilestones.MilestoneId  = tblMilestoneIssues.MilestoneId AND tblMilestones.ProjectPlanId = ? INNER JOIN tblIssues ON tblMilestoneIssues.IssueId = tblIssues.IssueId LEFT JOIN tblIssueStateTypes ON tblIssues.State = tblIssueStateTypes.State AND tblIssueStateTypes.IsActive = 0";

	/**
	 * Sorted by MilestoneOrder descending, so the first row holds the desired completion date of
	 * the last milestone.
	 */
	public static final String SQL_GET_DESIRED_COMPLETION_DATE_OF_PROJECT_PLAN = " SELECT DesiredCompletionDateTime FROM tblMilestones WHERE ProjectPlanId = ? ORDER BY MilestoneOrder DESC";

	public static final String COLNAME_PERCENTAGE_COMPLETE = "PercentageComplete";

	public static final String SQL_COL_TOTAL_ISSUES_INACTIVE = "TotalIssuesInactive";
	public static final String SQL_COL_TOTAL_ISSUES = "TotalIssues";

	/**
	 * Issue totals are aggregated per plan in a subquery. They join in as one value per plan and
	 * appear in the GROUP BY, so the milestone and issue joins cannot multiply them.
	 */
	private static final String SQL_GET_PROJECT_PLANS = "SELECT     tblProjectPlans.ProjectPlanId,     tblProjectPlans.Name,     tblProjectPlans.Active,   tblProjectPlans.AlternativeForProjectPlanId,     SUM(COALESCE(tblCacheIssueValues.WorkRemaining,0)) AS WorkRemaining,     SUM(COALESCE(tblCacheIssueValues.WorkDone,0)) AS WorkDone,     tblCacheProjectPlanScheduleDates.ActualOrExpectedStartDateTime,     tblCacheProjectPlanScheduleDates.ActualOrExpectedEndDateTime,     tblCacheProjectPlanScheduleDates.ActualOrPlannedStartDateTime,     tblCacheProjectPlanScheduleDates.ActualOrPlannedEndDateTime, tblCacheProjectPlanScheduleDates.HasUnassignedWorkRemaining,     qryIssueTotals.TotalIssuesInactive,     qryIssueTotals.TotalIssues FROM     tblProjectPlans         LEFT JOIN         (             SELECT                 tblMilestones.ProjectPlanId,                 COUNT(tblIssueStateTypes.IsActive) AS TotalIssuesInactive,                 COUNT(tblMilestoneIssues.IssueId)  AS TotalIssues             FROM                 tblMilestones                     INNER JOIN tblMilestoneIssues ON tblMilestones.MilestoneId  = tblMilestoneIssues.MilestoneId                     INNER JOIN tblIssues ON tblMilestoneIssues.IssueId = tblIssues.IssueId                     LEFT JOIN tblIssueStateTypes ON tblIssues.State = tblIssueStateTypes.State AND tblIssueStateTypes.IsActive = 0             GROUP BY                 tblMilestones.ProjectPlanId         ) AS qryIssueTotals ON tblProjectPlans.ProjectPlanId = qryIssueTotals.ProjectPlanId         LEFT JOIN tblMilestones ON tblProjectPlans.ProjectPlanId = tblMilestones.ProjectPlanId         LEFT JOIN tblMilestoneIssues ON tblMilestones.MilestoneId = tblMilestoneIssues.MilestoneId         LEFT JOIN tblCacheIssueValues ON tblMilestoneIssues.IssueId = tblCacheIssueValues.IssueId         LEFT JOIN tblCacheProjectPlanScheduleDates ON tblProjectPlans.ProjectPlanId = tblCacheProjectPlanScheduleDates.ProjectPlanId WHERE     IFNOTNULL(?, ~tblProjectPlans.Active = ?~)     AND  IFNOTNULL(?, ~tblProjectPlans.AlternativeForProjectPlanId IS NOT NULL~) GROUP BY     tblProjectPlans.ProjectPlanId,     tblProjectPlans.Name,     tblProjectPlans.Active,  tblProjectPlans.AlternativeForProjectPlanId,     tblCacheProjectPlanScheduleDates.ActualOrExpectedStartDateTime,     tblCacheProjectPlanScheduleDates.ActualOrExpectedEndDateTime,     tblCacheProjectPlanScheduleDates.ActualOrPlannedStartDateTime,     tblCacheProjectPlanScheduleDates.ActualOrPlannedEndDateTime,     tblCacheProjectPlanScheduleDates.HasUnassignedWorkRemaining,     qryIssueTotals.TotalIssuesInactive,     qryIssueTotals.TotalIssues ORDER BY     tblProjectPlans.Name";

	public static final String COLNAME_IS_CURRENT = "IsCurrent";

	public static final String COLNAME_COMPLETION_DATE_DESIRED = "CompletionDateDesired";

	public static final String COLNAME_MILESTONE_ID = "MilestoneId";

	public static final String COLNAME_MILESTONE_NAME = "MilestoneName";

	public static final String COLNAME_ACTUAL_START_DATE_TIME = "ActualStartDateTime";

	public static final String COLNAME_WORK_DONE = "WorkDone";

	public static final String COLNAME_WORK_REMAINING = "WorkRemaining";

	public static final String COLNAME_TOTAL_ISSUES_INACTIVE = "TotalIssuesInactive";

	public static final String COLNAME_TOTAL_ISSUES = "TotalIssues";

	public static final String COLNAME_USERS_BEGIN_TOGETHER = "UsersBeginTogether";

	/**
	 * All three parameters take the same project plan id. The COALESCE calls make milestones
	 * without issues report 0 rather than NULL, and rows come back in MilestoneOrder.
	 */
	public static final String SQL_GET_PROJECT_PLAN_MILESTONES_SCHEDULE_INFO = "   SELECT  tblMilestones.UsersBeginTogether AS UsersBeginTogether,tblMilestones.MilestoneId AS MilestoneId,      tblMilestones.Name AS MilestoneName,      tblMilestones.DesiredCompletionDateTime AS CompletionDateDesired,  tblMilestones.IsCurrent AS IsCurrent,     CAST(COALESCE(qryWork.WorkDone, 0) AS BIGINT) AS WorkDone,     CAST(COALESCE(qryWork.WorkRemaining, 0) AS BIGINT) AS WorkRemaining,     COALESCE(qryIssueStateSummaryByMilestone.TotalIssuesInactive,0) AS TotalIssuesInactive,     COALESCE(qryIssueStateSummaryByMilestone.TotalIssues,0) AS TotalIssues FROM (     SELECT * FROM tblProjectPlans WHERE tblProjectPlans.ProjectPlanId = ? )   AS qryProjectPlans3 INNER JOIN tblMilestones      ON qryProjectPlans3.ProjectPlanId = tblMilestones.ProjectPlanId LEFT JOIN (     SELECT         qryProjectPlanMilestones.MilestoneId,         SUM(tblCacheIssueValues.WorkDone) AS WorkDone,         SUM(tblCacheIssueValues.WorkRemaining) AS WorkRemaining     FROM     (         SELECT * FROM tblMilestones WHERE tblMilestones.ProjectPlanId = ?     ) AS qryProjectPlanMilestones     LEFT JOIN tblMilestoneIssues         ON qryProjectPlanMilestones.MilestoneId = tblMilestoneIssues.MilestoneId     LEFT JOIN tblCacheIssueValues         ON tblMilestoneIssues.IssueId = tblCacheIssueValues.IssueId     GROUP BY qryProjectPlanMilestones.MilestoneId ) AS qryWork     ON qryWork.MilestoneId = tblMilestones.MilestoneId LEFT JOIN     (         SELECT             tblMilestones.MilestoneId,             COUNT(tblIssueStateTypes.IsActive) AS TotalIssuesInactive,             COUNT(tblMilestoneIssues.IssueId)  AS TotalIssues         FROM             tblMilestones                 INNER JOIN tblMilestoneIssues ON tblMilestones.MilestoneId  = tblMilestoneIssues.MilestoneId                 INNER JOIN tblIssues ON tblMilestoneIssues.IssueId = tblIssues.IssueId                 LEFT JOIN tblIssueStateTypes ON tblIssues.State = tblIssueStateTypes.State AND tblIssueStateTypes.IsActive = 0         WHERE             tblMilestones.ProjectPlanId = ?         GROUP BY             tblMilestones.MilestoneId     ) AS qryIssueStateSummaryByMilestone ON tblMilestones.MilestoneId = qryIssueStateSummaryByMilestone.MilestoneId ORDER BY tblMilestones.MilestoneOrder";

	private static final String SQL_CHECK_PROJECT_PLAN_NAME_IS_UNIQUE = "SELECT ProjectPlanId FROM tblProjectPlans WHERE UPPER(Name) = UPPER(?)";

	private static final String SQL_DELETE_PROJECT_PLAN = "DELETE FROM tblProjectPlans WHERE ProjectPlanId = ?";

	private static final String SQL_DELETE_PROJECT_PLAN_MILESTONES = "DELETE FROM tblMilestones WHERE ProjectPlanId = ?";

	private static final String SQL_DELETE_PROJECT_PLAN_ALLOCATIONS = "DELETE FROM tblUserAllocations WHERE ProjectPlanId = ?";

	private static final String SQL_DOES_PROJECT_PLAN_EXIST = "SELECT ProjectPlanId FROM tblProjectPlans WHERE ProjectPlanId = ?";

	/**
	 * An id that is null or unknown matches no row, so the callers get false.
	 */
	private static final String SQL_GET_ACTIVE_OR_ALTERNATIVE_PROJECT_PLAN = "SELECT     ProjectPlanId FROM     tblProjectPlans WHERE     tblProjectPlans.ProjectPlanId = ? AND      (tblProjectPlans.Active = 1 OR     AlternativeForProjectPlanId IS NOT NULL)";

	private static final String SQL_GET_ACTIVE_PROJECT_PLAN = "SELECT     ProjectPlanId FROM     tblProjectPlans WHERE     tblProjectPlans.ProjectPlanId = ? AND      tblProjectPlans.Active = 1";

	/**
	 * No parameters. This lists every plan whose schedule cache is kept up to date.
	 */
	private static final String SQL_GET_ALL_ACTIVE_OR_ALTERNATIVE_PROJECT_PLAN_IDS = "SELECT    ProjectPlanId FROM    tblProjectPlans WHERE    tblProjectPlans.Active = 1 OR    AlternativeForProjectPlanId IS NOT NULL";

	private static final String SQL_GET_COUNT_ISSUES_FOR_EACH_MILESTONE = "SELECT      qryProjectPlanMilestoneIds.MilestoneId,      COUNT(tblMilestoneIssues.IssueId) AS IssueCount FROM (     SELECT tblMilestones.MilestoneId     FROM tblMilestones      WHERE tblMilestones.ProjectPlanId = ? ) qryProjectPlanMilestoneIds LEFT JOIN tblMilestoneIssues     ON qryProjectPlanMilestoneIds.MilestoneId = tblMilestoneIssues.MilestoneId GROUP BY qryProjectPlanMilestoneIds.MilestoneId";

	private static final String SQL_GET_PROJECT_PLAN_ISSUES = " SELECT             IssueId         FROM             tblMilestones                 INNER JOIN tblMilestoneIssues ON tblMilestones.MilestoneId = tblMilestoneIssues.MilestoneId         WHERE             tblMilestones.ProjectPlanId = ?";

	private static final String SQL_GET_MILESTONES_OF_PROJECT_PLAN = "SELECT MilestoneId FROM tblMilestones WHERE ProjectPlanId = ? ORDER BY MilestoneOrder Asc";

	private static final String SQL_GET_PROJECT_PLAN_ACTIVE_STATE = "SELECT tblProjectPlans.Active FROM tblProjectPlans WHERE tblProjectPlans.ProjectPlanId = ?";

	private static final String SQL_GET_PROJECT_PLAN_DETAILS = "SELECT ProjectPlanId, Name, StartDateTime, Active, AlternativeForProjectPlanId FROM tblProjectPlans WHERE ProjectPlanId = ?";

	private static final String SQL_GET_PROJECT_PLAN_MILESTONES = "SELECT MilestoneId,Name,DesiredCompletionDateTime,MilestoneOrder,UsersBeginTogether FROM tblMilestones WHERE ProjectPlanId = ? ORDER BY MilestoneOrder ASC";

	private static final String SQL_GET_PROJECT_PLAN_MILESTONES_COUNT = "SELECT COUNT(*) FROM tblMilestones WHERE ProjectPlanId = ?";

	/**
	 * Parameter order Name, StartDateTime, Active, AlternativeForProjectPlanId matches
	 * createProjectPlanInDatabase.
	 */
	private static final String SQL_INSERT_PROJECT_PLAN = "INSERT INTO tblProjectPlans (Name,StartDateTime,Active, AlternativeForProjectPlanId) VALUES (?,?,?,?)";

	private static final String SQL_MOVE_USER_ALLOCATION_FROM_PROJECT_TO_PROJECT = "UPDATE tblUserAllocations SET tblUserAllocations.ProjectPlanId = ? WHERE tblUserAllocations.ProjectPlanId = ?";

	private static final String SQL_REMOVE_MILESTONE_ISSUES = "DELETE FROM tblMilestoneIssues WHERE MilestoneId = ?";

	private static final String SQL_GET_PROJECT_PLAN_NAMES = "SELECT Name  FROM tblProjectPlans ";

	private static final String SQL_UNSET_ALTERNATIVE_PROJECT_PLANS = "UPDATE tblProjectPlans SET AlternativeForProjectPlanId = NULL WHERE AlternativeForProjectPlanId = ?";

	private static final String SQL_DELETE_PROJECT_PLAN_ALLOCATION = "DELETE FROM tblUserAllocations WHERE ProjectPlanId = ?";

	private static final String SQL_SELECT_USER_ALLOCATED_TO_PROJECT = "SELECT *  FROM tblUserAllocations WHERE ProjectPlanId = ?";

	private static final String SQL_UPDATE_ALTERNATIVE_PROJECT_PLAN_RELATIONSHIP_WHERE_PROJECTS_ARE_ALTERNATIVES_FOR_A_PROJECT = "UPDATE tblProjectPlans SET AlternativeForProjectPlanId = ? WHERE AlternativeForProjectPlanId = ? AND ProjectPlanId <> ?";

	/**
	 * Parameter order is Name, StartDateTime, Active, AlternativeForProjectPlanId, then the id of
	 * the plan to update.
	 */
	private static final String SQL_UPDATE_PROJECT_PLAN = "UPDATE tblProjectPlans SET Name = ?,StartDateTime = ?,Active =?, AlternativeForProjectPlanId = ? WHERE ProjectPlanId = ?";

	private static final String SQL_UPDATE_NEW_ISSUES_MILESTONE_FOR_COMPONENT = "UPDATE tblComponents SET MilestoneIdForNewIssues = NULL WHERE MilestoneIdForNewIssues IN (@MILESTONE_LIST@)";

	/**
	 * Both parameters are the milestone id. The subqueries read that milestone's own row, so it
	 * must still exist. The descending order puts the milestone immediately before it first.
	 */
	private static final String SQL_GET_PREVIOUS_CURRENT_MILESTONE = "  SELECT     MilestoneId FROM     tblMilestones WHERE     tblMilestones.ProjectPlanId =         (             SELECT                 ProjectPlanId             FROM                 tblMilestones             WHERE                 MilestoneId = ?         )     AND     tblMilestones.MilestoneOrder <         (             SELECT                 MilestoneOrder             FROM                 tblMilestones             WHERE             MilestoneId = ?         ) ORDER BY     tblMilestones.MilestoneOrder DESC";

	/**
	 * Parameters are the plan id three times. The COALESCE keeps a NULL out of the NOT IN list; a
	 * NULL there would make NOT IN unknown for every row, and the query would return nothing.
	 */
	private static final String SQL_GET_ISSUES_THAT_ARE_ALSO_IN_ACTIVE_PROJECTS_APART_FROM_THOSE_THAT_ARE_AN_ALTERNATIVE = "    SELECT     tblMilestoneIssues.IssueId FROM     tblProjectPlans         INNER JOIN tblMilestones ON tblProjectPlans.ProjectPlanId = tblMilestones.ProjectPlanId         INNER JOIN tblMilestoneIssues ON tblMilestones.MilestoneId = tblMilestoneIssues.MilestoneId WHERE     tblProjectPlans.Active = 1 AND     tblProjectPlans.ProjectPlanId <> ? AND     tblProjectPlans.ProjectPlanId  NOT IN (                                                                                         SELECT                                                                                             COALESCE(tblProjectPlans.AlternativeForProjectPlanId,0)                                                                                         FROM                                                                                             tblProjectPlans                                                                                         WHERE                                                                                             tblProjectPlans.ProjectPlanId = ?                                                                                     ) AND     tblMilestoneIssues.IssueId IN                                                                 (                                                                     SELECT                                                                         tblMilestoneIssues.IssueId                                                                     FROM                                                                         tblMilestones                                                                             INNER JOIN tblMilestoneIssues ON tblMilestones.MilestoneId = tblMilestoneIssues.MilestoneId                                                                     WHERE                                                                         tblMilestones.ProjectPlanId = ?                                                                 )";

	private static final String SQL_DELETE_ROW_FROM_TBL_CACHE_PROJECT_PLAN_DATES_TABLE = "DELETE FROM tblCacheProjectPlanScheduleDates WHERE ProjectPlanId = ?";

	/**
	 * Column order matches the values in refreshProjectScheduleCache. The expected dates come
	 * before the planned dates.
	 */
	private static final String SQL_INSERT_ROW_INTO_TBL_CACHE_PROJECT_PLAN_DATES_TABLE = "INSERT INTO tblCacheProjectPlanScheduleDates (ProjectPlanId,ActualOrExpectedStartDateTime,ActualOrExpectedEndDateTime,ActualOrPlannedStartDateTime,ActualOrPlannedEndDateTime,HasUnassignedWorkRemaining) VALUES (?, ?, ?, ?,?,?)";

	private static final String SQL_DELETE_ROWS_FROM_USER_SCHEDULE_DATES_CACHE = " DELETE FROM     tblCacheUserScheduleDates WHERE     IssueId IN (@LIST_OF_PROJECT_PLAN_ISSUES@)";

	/**
	 * One row per user per active issue, with values in the order user, issue, date. The date may
	 * be NULL.
	 */
	private static final String SQL_UPDATE_USER_SCHEDULE_DATES_CACHE = "INSERT INTO tblCacheUserScheduleDates (UserId,IssueId,ScheduledForDateTime) VALUES (?,?,?)";

	/**
	 * {0} is replaced by one "?" per issue id. Only milestones of active plans are affected.
	 */
	private static final String SQL_REMOVE_SET_OF_ISSUES_FROM_ALL_ACTIVE_PROJECTS = " DELETE FROM tblMilestoneIssues WHERE     tblMilestoneIssues.IssueId IN ({0}) AND MilestoneId IN (     SELECT MilestoneId FROM tblMilestones      INNER JOIN tblProjectPlans ON tblProjectPlans.ProjectPlanId = tblMilestones.ProjectPlanId     WHERE tblProjectPlans.Active = 1 )";

	/**
	 * {0} is replaced by one "?" per issue id. The plan id is bound last, after all the issue ids.
	 */
	private static final String SQL_REMOVE_SET_OF_ISSUES_FROM_PROJECT = " DELETE FROM tblMilestoneIssues WHERE      tblMilestoneIssues.IssueId IN ({0}) AND     tblMilestoneIssues.MilestoneId IN     (         SELECT tblMilestones.MilestoneId FROM tblMilestones WHERE tblMilestones.ProjectPlanId = ?     )";

	/**
	 * {0} is replaced by one "?" per issue id. The GROUP BY returns each active plan once, however
	 * many of the issues it holds.
	 */
	private static final String SQL_SELECT_SET_OF_ACTIVE_PROJECT_PLAN_IDS_FOR_A_SET_OF_ISSUE_IDS = " SELECT tblProjectPlans.ProjectPlanId FROM tblProjectPlans INNER JOIN tblMilestones     ON         tblProjectPlans.Active = 1     AND         tblProjectPlans.ProjectPlanId = tblMilestones.ProjectPlanId INNER JOIN tblMilestoneIssues     ON         tblMilestones.MilestoneId = tblMilestoneIssues.MilestoneId     AND         tblMilestoneIssues.IssueId IN ({0}) GROUP BY tblProjectPlans.ProjectPlanId";

	/**
	 * Written only through the synchronized setter, so reads and writes share the class lock.
	 */
	private static Timestamp m_tsScheduleCachesLastUpdateTime = null;

	/**
	 * Used together with the next statement. Milestones up to and including the given order become
	 * current, and all later ones do not.
	 */
	private static final String SQL_MAKE_MILESTONES_CURRENT_IF_EQUAL_OR_BEFORE_A_MILESTONE_ORDER = "UPDATE tblMilestones SET IsCurrent = 1 WHERE ProjectPlanId = ? AND MilestoneOrder <= ?";

	private static final String SQL_MAKE_MILESTONES_NOT_CURRENT_IF_AFTER_A_MILESTONE_ORDER = "UPDATE tblMilestones SET IsCurrent = 0 WHERE ProjectPlanId = ? AND MilestoneOrder > ?";

	/**
	 * Returns null when no milestone of the plan is flagged.
	 */
	private static final String SQL_GET_CURRENT_MILESTONE_FOR_PROJECT_PLAN = "SELECT MilestoneId FROM tblMilestones WHERE ProjectPlanId = ? AND IsCurrent = 1 ORDER BY MilestoneOrder DESC ";

	private static final String SQL_MAKE_ALL_MILESTONES_NOT_CURRENT = "UPDATE tblMilestones SET IsCurrent = 0 WHERE ProjectPlanId = ?";

	public static final boolean SHOULD_LOG = true;

	public static final boolean SHOULD_NOT_LOG = false;

	public static final boolean SHOULD_AUTOMATICALLY_CREATE_ISSUE_TOPIC = true;

	public static final boolean SHOULD_NOT_AUTOMATICALLY_CREATE_ISSUE_TOPIC = false;

	private ProjectPlan() {
		// should never be called as this class is static only
	}

	/**
	 * Creates a plan with three default milestones and, if asked, a component of the same name.
	 * Does not commit.
	 */
	public static int addNew(IDatabase db, Connection cn, Locale l, Integer iCurrentUserId, String sName, Timestamp timestampStartDate, Boolean bIsActive, boolean bAddNewComponent) throws ApplicationException,
			SQLException {
		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (sName == null) {
			throw new NullPointerException("sName must not be null.");
		}
		if (sName.length() == 0) {
			throw new IllegalArgumentException("sName must not be an empty string.");
		}
		if (timestampStartDate == null) {
			throw new NullPointerException("timestampStartDate must not be null.");
		}
		// Names are compared case-insensitively through UPPER, so "Plan" and "PLAN" clash.
		if (Utils.recordExists(db, cn, SQL_CHECK_PROJECT_PLAN_NAME_IS_UNIQUE, new Object[] { sName })) {
			throw new ApplicationException(-11002);
		}
		// The time of day is cleared before the plan and its default milestones store this date.
		DateUtils.resetTimeElementsOfTimestamp(timestampStartDate);
		int projectPlanId = createProjectPlanInDatabase(db, cn, sName, timestampStartDate, bIsActive, null);
		Event.log(db, cn, iCurrentUserId, EventType.EVENT_PROJECT_PLAN_CREATED, Integer.valueOf(projectPlanId), sName, null, null, null);

		// create the default milestones
		int firstMilestoneId = Milestone.addNew(db, cn, iCurrentUserId, L10n.getResourceString(l, "102"), timestampStartDate, projectPlanId, true);
		Milestone.addNew(db, cn, iCurrentUserId, L10n.getResourceString(l, "103"), timestampStartDate, projectPlanId, false);
		Milestone.addNew(db, cn, iCurrentUserId, L10n.getResourceString(l, "104"), timestampStartDate, projectPlanId, false);
		// bIsActive is unboxed here, so a null value throws NullPointerException once the plan and
		// milestones are already written.
		if (bIsActive) {
			updateCurrentMilestone(db, cn, iCurrentUserId, projectPlanId, firstMilestoneId, null, SHOULD_LOG);
		}

		// If a component with this name already exists, no component is created and no error is
		// raised.
		if (bAddNewComponent) {
			if (Component.isComponentNameUnique(db, cn, sName)) {
				int iComponentId = Component.addNew(db, cn, iCurrentUserId, sName, I18nUtils.replace(L10n.getResourceString(l, "105"), sName), null, true);
				// Sends new issues of the new component to the first default milestone.
				Component.updateComponentDefaultMilestone(db, cn, l, iCurrentUserId, iComponentId, firstMilestoneId, null);
			}
		}

		return projectPlanId;
	}

	/**
	 * Deletes a plan and everything that refers to it. Does not commit.
	 */
	public static void deleteProjectPlan(IDatabase db, Connection cn, Integer iCurrentUserId, Integer iProjectPlanId) throws ApplicationException, SQLException {
		if ((db == null) || (cn == null)) {
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (iProjectPlanId == null) {
			throw new NullPointerException("iProjectPlanId must not be null.");
		}
		if (iCurrentUserId == null) {
			throw new NullPointerException("iCurrentUserId must not be null.");
		}
		// Order matters. Milestone snapshots are found through tblMilestones, so they must go
		// before the milestones are deleted below.
		deleteSnapshotEntriesForProject(db, cn, iProjectPlanId);
		Alert.deleteAlertSubscriptionsForAllMilestonesInAProject(db, cn, iProjectPlanId);
		// user schedule cache rows are found through the milestone issues, so remove them first
		deleteRowsFromCacheUserScheduleDatesTable(db, cn, iProjectPlanId);
		// remove issues from milestones
		removeAllMilestoneIssues(db, cn, iProjectPlanId);
		// cache name of project for event logging
		String sProjectPlanName = getObjectName(db, cn, iProjectPlanId);
		// Components pointing at this plan's milestones for new issues are cleared before the
		// milestones themselves are removed.
		updateMilestonesForNewIssues(db, cn, iProjectPlanId);
		// remove all milestones for project
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_DELETE_PROJECT_PLAN_MILESTONES, new Object[] { iProjectPlanId }, false);
		// remove allocations for project
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_DELETE_PROJECT_PLAN_ALLOCATIONS, new Object[] { iProjectPlanId }, false);
		// dereference project plan as alternative for other project plans
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_UNSET_ALTERNATIVE_PROJECT_PLANS, new Object[] { iProjectPlanId }, false);
		// Runs while the plan row still exists. getProjectPlanIssues, which this calls, throws
		// IllegalArgumentException for a plan that does not exist.
		deleteSchedulerCacheEntriesForProject(db, cn, iProjectPlanId);

		// remove project plan entry
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_DELETE_PROJECT_PLAN, new Object[] { iProjectPlanId }, SHOULD_LOG);
		// Flush filters that refer to this project
		UserProperties.removePrefixedUserPropertiesOfValueFromAllSessionsAndDatabase(db, cn, UserPropertiesRemover.USER_PROPERTIES_REMOVER, Constants.FILTER_PREFIXES, iProjectPlanId.toString());
		// Uses the name read before the plan row was deleted.
		Event.log(db, cn, iCurrentUserId, EventType.EVENT_PROJECT_PLAN_DELETED, iProjectPlanId, sProjectPlanName, null, null, null);
	}

	/**
	 * Removes the plan's row from the project dates cache and the user schedule rows for its
	 * issues. Does not commit.
	 */
	private static void deleteSchedulerCacheEntriesForProject(IDatabase db, Connection cn, Integer iProjectPlanId) throws SQLException, ApplicationException {
		// Remove cache entries for project
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_DELETE_ROW_FROM_TBL_CACHE_PROJECT_PLAN_DATES_TABLE, new Object[] { iProjectPlanId }, false);
		deleteRowsFromCacheUserScheduleDatesTable(db, cn, iProjectPlanId);
	}

	/**
	 * Clears MilestoneIdForNewIssues on every component that points at one of this plan's
	 * milestones.
	 */
	private static void updateMilestonesForNewIssues(IDatabase db, Connection cn, Integer iProjectPlanId) throws ApplicationException, SQLException {
		Vector vectorMilestoneIds = getMilestones(db, cn, iProjectPlanId);
		// Returning early avoids building "IN ()", which is not valid SQL.
		if (vectorMilestoneIds.size() == 0) {
			return;
		}
		// build up replacement string for list of milestones found
		String sListOfMilestoneIds = StringUtils.join(vectorMilestoneIds.toArray(), ',');
		// The list holds Integer values only, so the substituted text is digits and commas.
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, StringUtils.replace(SQL_UPDATE_NEW_ISSUES_MILESTONE_FOR_COMPONENT, "@MILESTONE_LIST@", sListOfMilestoneIds), null, false);
	}

	/**
	 * This method commits the change to the database before it returns.
	 * 
	 * @return the project plan id of the new duplicate.
	 */
	public static Integer duplicateProjectPlanWithCommit(IDatabase db, Connection cn, Locale l, Integer iCurrentUserId, Integer iProjectPlanIdToDuplicate) throws ApplicationException, SQLException {
		// Rules enforced below: an active source must not be an alternative, and an inactive
		// alternative must point at an active plan. Either violation raises -10000 before anything
		// is written.
		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (iProjectPlanIdToDuplicate == null) {
			throw new NullPointerException("iProjectPlanId must not be null.");
		}
		if (iCurrentUserId == null) {
			throw new NullPointerException("iCurrentUserId must not be null.");
		}

		// collect details of project plan to duplicate
		InMemoryResultSet dars = getProjectPlanInfo(db, cn, iProjectPlanIdToDuplicate);
		// Asserts only run with -ea. Without them a null Active value fails at the unboxing below.
		final Boolean isActiveSource = (Boolean) dars.getObject(0, "Active");
		assert isActiveSource != null;
		// check the project type
		final Integer projectPlanIdAlternativeForSource = (Integer) dars.getObject(0, "AlternativeForProjectPlanId");
		if (projectPlanIdAlternativeForSource != null) {
			if (isActiveSource.booleanValue()) {
				throw new ApplicationException(-10000, "Active project \"" + (String) dars.getObject(0, "Name") + "\" was found to have an alternative project id defined.");
			}
			else {
				InMemoryResultSet dars1 = getProjectPlanInfo(db, cn, projectPlanIdAlternativeForSource);
				Boolean isActiveAlternativeForSource = (Boolean) dars1.getObject(0, "Active");
				assert isActiveAlternativeForSource != null;
				if (!isActiveAlternativeForSource.booleanValue()) {
					throw new ApplicationException(-10000, "Inactive project \"" + (String) dars.getObject(0, "Name") + "\" was found to be  an alternative for inactive project \""
							+ (String) dars1.getObject(0, "Name") + "\".");
				}
			}
		}

		// define if the clone will be a duplicate of an active project, or an alternative

		final boolean cloneIsAlternative = !isActiveSource.booleanValue() && projectPlanIdAlternativeForSource == null;

		// The name is made unique against existing names before the 100-character limit is
		// checked.
		final String sDuplicateProjectPlanName = getAlternativeOrDuplicateProjectPlanName(db, cn, l, (String) dars.getObject(0, "Name"), cloneIsAlternative);
		// -12058 is raised when the generated name is longer than 100 characters, for example
		// after the pattern has been applied several times.
		if (sDuplicateProjectPlanName.length() > 100) {
			throw new ApplicationException(-12058);
		}

		// The clone is always inactive. For an active source it becomes an alternative for the
		// source. For an alternative source it points at the same active plan. For an inactive
		// standalone source the link is null.
		final int iDuplicateProjectPlanId = createProjectPlanInDatabase(db, cn, sDuplicateProjectPlanName, (Timestamp) dars.getObject(0, "StartDateTime"), Boolean.FALSE,
				isActiveSource.booleanValue() ? iProjectPlanIdToDuplicate : projectPlanIdAlternativeForSource);

		// now copy milestones
		InMemoryResultSet darsMilestones = getProjectPlanMilestones(db, cn, iProjectPlanIdToDuplicate);
		// Issue copies skip the schedule cache, which is rebuilt after the commit.
		createDuplicateMilestones(db, cn, iCurrentUserId, iDuplicateProjectPlanId, darsMilestones);

		Event.log(db, cn, iCurrentUserId, EventType.EVENT_PROJECT_PLAN_DUPLICATED, iProjectPlanIdToDuplicate, (String) dars.getObject(0, "Name"), null, null, null);

		// commit the changes we have made so far
		db.commit(cn);

		// The commit just above is required. This refresh begins with a rollback, which would
		// otherwise discard the duplicate.
		ProjectPlan.refreshScheduleCachesWithInitialRollbackAndFinalCommit(db, cn, Integer.valueOf(iDuplicateProjectPlanId));

		return Integer.valueOf(iDuplicateProjectPlanId);
	}

	/**
	 * @param iProjectPlanId
	 *            the id of the project plan from which to retrieve the start date
	 * @return the desired start date of the specified project plan
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public static final Timestamp getDesiredStartDateOfProjectPlan(IDatabase db, Connection cn, Integer iProjectPlanId) throws SQLException, ApplicationException {
		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (iProjectPlanId == null) {
			throw new NullPointerException("iProjectPlanId must not be null.");
		}
		InMemoryResultSet dars = getProjectPlanInfo(db, cn, iProjectPlanId);
		return (Timestamp) dars.getObject(0, "StartDateTime");
	}

	/**
	 * @return a mapping from milestone id (Integer) to count of issues (Number).
	 */
	public static HashMap<Integer, Number> getMilestoneIssueCount(IDatabase db, Connection cn, Integer iProjectPlanId) throws ApplicationException, SQLException {
		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (iProjectPlanId == null) {
			throw new NullPointerException("iProjectPlanId must not be null.");
		}
		if (!ProjectPlan.projectPlanExists(db, cn, iProjectPlanId)) {
			throw new IllegalArgumentException("iProjectPlanId must exist.");
		}

		QueryProcedure qp = new QueryProcedure(SQL_GET_COUNT_ISSUES_FOR_EACH_MILESTONE, 0);
		InMemoryResultSet dars;
		try {
			db.execute(cn, qp, new Object[] { iProjectPlanId });
			dars = qp.getInMemoryResultSet(db);
		}
		finally {
			qp.close();
		}

		HashMap<Integer, Number> hmMilestoneIdToIssueCount = new HashMap<Integer, Number>(dars.getCountRows());
		for (int i = 0; i < dars.getCountRows(); ++i) {
			// Result set columns are 1-based, so these read the MilestoneId and IssueCount
			// columns.
			hmMilestoneIdToIssueCount.put((Integer) dars.getObject(i, 0 + 1), (Number) dars.getObject(i, 1 + 1));
		}
		return hmMilestoneIdToIssueCount;
	}

	/**
	 * Throws IllegalArgumentException for an unknown plan. An issue in several milestones of the
	 * plan appears once per milestone. An empty list means the plan has no issues.
	 */
	public static ArrayList<Integer> getProjectPlanIssues(IDatabase db, Connection cn, Integer iProjectPlanId) throws ApplicationException, SQLException {
		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (iProjectPlanId == null) {
			throw new NullPointerException("iProjectPlanId must not be null.");
		}
		if (!ProjectPlan.projectPlanExists(db, cn, iProjectPlanId)) {
			throw new IllegalArgumentException("iProjectPlanId must exist.");
		}
		QueryProcedure qp = new QueryProcedure(SQL_GET_PROJECT_PLAN_ISSUES, 0);
		InMemoryResultSet dars;
		try {
			db.execute(cn, qp, new Object[] { iProjectPlanId });
			dars = qp.getInMemoryResultSet(db);
		}
		finally {
			qp.close();
		}

		ArrayList<Integer> al = new ArrayList<Integer>();

		for (int i = 0; i < dars.getCountRows(); ++i) {
			al.add((Integer) dars.getObject(i, 1));
		}

		return al;
	}

	/**
	 * Ids come back in ascending MilestoneOrder, so element 0 is the first milestone.
	 * updateProjectPlan relies on this. Throws IllegalArgumentException for an unknown plan.
	 */
	public static Vector<Integer> getMilestones(IDatabase db, Connection cn, Integer iProjectPlanId) throws ApplicationException, SQLException {
		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (iProjectPlanId == null) {
			throw new NullPointerException("iProjectPlanId must not be null.");
		}
		if (!ProjectPlan.projectPlanExists(db, cn, iProjectPlanId)) {
			throw new IllegalArgumentException("iProjectPlanId must exist.");
		}

		Vector<Integer> vectorMilestoneIds = new Vector<Integer>();
		QueryProcedure qp = new QueryProcedure(SQL_GET_MILESTONES_OF_PROJECT_PLAN, 0);
		try {
			db.execute(cn, qp, new Object[] { iProjectPlanId });
			InMemoryResultSet dars = qp.getInMemoryResultSet(db);
			for (int i = 0; i < dars.getCountRows(); ++i) {
				vectorMilestoneIds.add((Integer) dars.getObject(i, "MilestoneId"));
			}
		}
		finally {
			qp.close();
		}
		return vectorMilestoneIds;
	}

	/**
	 * Reads row 0 without a check, so the plan must exist.
	 */
	public static String getObjectName(IDatabase db, Connection cn, Integer iProjectPlanId) throws SQLException, ApplicationException {
		final InMemoryResultSet dars = getProjectPlanInfo(db, cn, iProjectPlanId);
		return (String) dars.getObject(0, "Name");
	}

	/**
	 * Returns null when no milestone of the plan is flagged as current.
	 */
	public static Integer getCurrentMilestoneForProjectPlan(IDatabase db, Connection cn, Integer iProjectPlanId) throws SQLException, ApplicationException {
		final InMemoryResultSet dars;
		dars = Utils.getInMemoryResultSet(db, cn, new Object[] { iProjectPlanId }, SQL_GET_CURRENT_MILESTONE_FOR_PROJECT_PLAN);
		if (dars.getCountRows() == 0) {
			return null;
		}
		else {
			return (Integer) dars.getObject(0, "MilestoneId");
		}
	}

	/**
	 * @param iCurrentUserId
	 *            the id of the current user who has initiated the delete
	 * @param iProjectPlanId
	 *            the id of the project containing the milestone to be deleted
	 * @param iMilestoneId
	 *            the id of the milestone to be deleted
	 * @throws ApplicationException
	 * @throws SQLException
	 */
	public static void deleteMilestone(IDatabase db, Connection cn, Integer iCurrentUserId, Integer iProjectPlanId, Integer iMilestoneId) throws ApplicationException, SQLException {
		// If the milestone being deleted is the current one, the milestone before it becomes
		// current, or none if it was the first. This must happen before the delete, because the
		// query reads the milestone's own row.
		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (iMilestoneId == null) {
			throw new NullPointerException("iMilestoneId must not be null.");
		}
		if (iCurrentUserId == null) {
			throw new NullPointerException("iCurrentUserId must not be null.");
		}
		Integer iCurrentMilestoneForProjectPlanId = getCurrentMilestoneForProjectPlan(db, cn, iProjectPlanId);
		if (iMilestoneId.equals(iCurrentMilestoneForProjectPlanId)) {
			// set the new current milestone to be the next milestone preceding the
			// current one
			final InMemoryResultSet dars = Utils.getInMemoryResultSet(db, cn, SQL_GET_PREVIOUS_CURRENT_MILESTONE, new Object[] { iMilestoneId, iMilestoneId },
					false);
			// no current milestone if there is no preceding milestone
			Integer iPreviousToMakeCurrent = (dars.getCountRows() == 0) ? null : (Integer) dars.getObject(0, "MilestoneId");
			updateCurrentMilestone(db, cn, iCurrentUserId, iProjectPlanId, iPreviousToMakeCurrent, iCurrentMilestoneForProjectPlanId, SHOULD_LOG);
		}
		Milestone.deleteMilestone(db, cn, iCurrentUserId, iMilestoneId);
	}

	/**
	 * @param iProjectPlanId
	 *            the id of the project plan to check the active status on
	 * @return true if the project plan is active
	 * @throws ApplicationException
	 * @throws SQLException
	 */
	public static boolean getProjectPlanActiveState(IDatabase db, Connection cn, Integer iProjectPlanId) throws ApplicationException, SQLException {
		// Raises IllegalArgumentException rather than returning false for an unknown plan.
		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn cannot be null.");
		}
		if (iProjectPlanId == null) {
			throw new NullPointerException("iProjectPlanId should not be null.");
		}
		if (!ProjectPlan.projectPlanExists(db, cn, iProjectPlanId)) {
			throw new IllegalArgumentException("iProjectPlanId must exist");
		}
		return ((Boolean) Utils.getRecordItem(db, cn, SQL_GET_PROJECT_PLAN_ACTIVE_STATE, new Object[] { iProjectPlanId }, "Active")).booleanValue();
	}

	/**
	 * @param iProjectPlanId
	 *            the id of the project plan to retrieve the details for
	 * @return the details of the project plan
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public static InMemoryResultSet getProjectPlanInfo(IDatabase db, Connection cn, Integer iProjectPlanId) throws SQLException, ApplicationException {
		// An unknown id yields an empty result set. Callers that read row 0 must already know that
		// the plan exists.
		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn cannot be null.");
		}
		if (iProjectPlanId == null) {
			throw new NullPointerException("iProjectPlanId should not be null.");
		}
		return Utils.getInMemoryResultSet(db, cn, SQL_GET_PROJECT_PLAN_DETAILS, new Object[] { iProjectPlanId }, SHOULD_LOG);
	}

	/**
	 * The milestone must exist; its plan id is looked up first.
	 */
	public static InMemoryResultSet getProjectPlanInfoGivenMilestoneId(IDatabase db, Connection cn, Integer iMilestoneId) throws SQLException, ApplicationException {
		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn cannot be null.");
		}
		if (iMilestoneId == null) {
			throw new NullPointerException("iMilestoneId should not be null.");
		}
		return getProjectPlanInfo(db, cn, Milestone.getMilestoneProjectPlanId(db, cn, iMilestoneId));
	}

	/**
	 * @param iProjectPlanId
	 *            the id of the project to retrieve the milestone count for
	 * @return the milestone count for the project
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public static int getProjectPlanMilestonesCount(IDatabase db, Connection cn, Integer iProjectPlanId) throws SQLException, ApplicationException {
		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (iProjectPlanId == null) {
			throw new NullPointerException("iProjectPlanId must not be null.");
		}
		int iCount = 0;
		QueryProcedure query = new QueryProcedure(SQL_GET_PROJECT_PLAN_MILESTONES_COUNT, 1);
		try {
			iCount = db.execute(cn, query, new Object[] { iProjectPlanId });
		}
		finally {
			query.close();
		}
		return iCount;
	}

	/**
	 * @return true if a project defined by iProjectPlanId exists.
	 * @throws ApplicationException
	 * @throws SQLException
	 */
	public static boolean projectPlanExists(IDatabase db, Connection cn, Integer iProjectPlanId) throws ApplicationException, SQLException {
		// A null id returns false without querying.
		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn must not be null.");
		}
		return iProjectPlanId != null && Utils.recordExists(db, cn, SQL_DOES_PROJECT_PLAN_EXIST, new Object[] { iProjectPlanId });
	}

	/**
	 * Refreshes the caches of every active or alternative plan and commits after each plan. Any
	 * uncommitted work of the caller is rolled back.
	 */
	public static void refreshScheduleCachesWithInitialRollbackAndFinalCommit(IDatabase db, Connection cn) throws SQLException, ApplicationException {
		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn must not be null.");
		}
		// note that these statements cannot be optimized to run as one statement
		// that iterates through the projects because we want to issue individual
		// commits in between each execution
		Timestamp tsScheduleCacheLastUpdateTime = DateUtils.getCurrentDateTimeAsTimestamp();
		// no parameters because we get all projects
		InMemoryResultSet dars = Utils.getInMemoryResultSet(db, cn, null, SQL_GET_ALL_ACTIVE_OR_ALTERNATIVE_PROJECT_PLAN_IDS);
		// roll back the changes we have made so far
		db.rollback(cn);
		// The ids were read before the rollback. A plan deleted in the meantime is skipped by the
		// existence check in the per-plan refresh.
		for (int i = 0; i < dars.getCountRows(); ++i) {
			refreshScheduleCachesWithInitialRollbackAndFinalCommit(db, cn, (Integer) dars.getObject(i, "ProjectPlanId"));
		}
		// record the time that the update started
		setLastUpdateTimeForScheduleCaches(tsScheduleCacheLastUpdateTime);
	}

	/**
	 * This method performs a commit on the specified connection before it returns
	 * 
	 * @param iProjectPlanId
	 *            the id of the project that needs caches updated for
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public static void refreshScheduleCachesWithInitialRollbackAndFinalCommit(IDatabase db, Connection cn, Integer iProjectPlanId) throws SQLException, ApplicationException {
		// Starting with a rollback discards anything the caller has not committed. Callers must
		// commit first, as duplicateProjectPlanWithCommit does.
		db.rollback(cn);
		// serialise with other updates of the scheduler date cache
		synchronized (SchedulerDateCacheUpdater.SCHEDULER_DATE_CACHE_UPDATER_EXCLUSION_LOCK) {
			// The lock serialises this with every other update of the scheduler date cache. Both
			// the schedule calculation and the writes happen while it is held.
			try {
				// check that this record exists
				if (!projectPlanExists(db, cn, iProjectPlanId)) {
					// project no longer exists
					return;
				}
				// calculate the schedule for the project
				Scheduler scheduler = SchedulerFactory.getScheduleForProjectPlan(db, cn, iProjectPlanId);
				// discard any changes made while calculating the schedule
				cn.rollback();
				// Checked again after the rollback, because the plan may have been deleted and
				// committed elsewhere while the schedule was being calculated.
				if (!projectPlanExists(db, cn, iProjectPlanId)) {
					// project no longer exists
					return;
				}
				// Both caches are written in one transaction, so the commit below publishes them
				// together.
				refreshProjectScheduleCache(db, cn, scheduler);
				refreshUserScheduleCache(db, cn, scheduler);
				// The rollback in finally runs after this commit too. It has nothing left to undo
				// then, but it does close the transaction after an early return or an exception.
				db.commit(cn);
			}
			finally {
				// make sure we don't return with open transactions on the db or cn in
				// case of unexpected conditions such as deadlocks or lock timeouts
				db.rollback(cn);
			}
		}
	}

	/**
	 * This method does not commit changes
	 * 
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public static void deleteUserScheduleCacheEntries(IDatabase db, Connection cn, Integer iProjectPlanId) throws SQLException, ApplicationException {
		// Does not commit. Throws IllegalArgumentException for an unknown plan, through
		// getProjectPlanIssues.
		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (iProjectPlanId == null) {
			throw new NullPointerException("iProjectPlan must not be null.");
		}
		deleteRowsFromCacheUserScheduleDatesTable(db, cn, iProjectPlanId);
	}

	/**
	 * This method does not commit changes.
	 * 
	 * @param scheduler
	 *            the Scheduler instance to update cache entries for
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	private static void refreshUserScheduleCache(IDatabase db, Connection cn, Scheduler scheduler) throws SQLException, ApplicationException {
		// Rebuilds the user schedule rows of the scheduler's plan. Old rows are always deleted,
		// but new ones are only written for an active plan.
		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (scheduler == null) {
			throw new NullPointerException("scheduler must not be null.");
		}
		deleteRowsFromCacheUserScheduleDatesTable(db, cn, scheduler.getProjectInfo().getProjectPlanId());
		// note that we only populate the rows for active projects, since if the
		// project is inactive, the user schedule cache will never be read
		// because it's only valid for the active project
		if (!isProjectPlanActive(db, cn, scheduler.getProjectInfo().getProjectPlanId())) {
			return;
		}

		// One cache row per user of each active issue in each milestone, collected first and then
		// inserted in one batch.
		ProjectInfo projectInfo = scheduler.getProjectInfo();

		ArrayList<Object[]> ar = new ArrayList<Object[]>();
		for (int iMilestoneCounter = 0; iMilestoneCounter < projectInfo.getMilestoneCount(); ++iMilestoneCounter) {
			MilestoneInfo mi = projectInfo.getMilestone(iMilestoneCounter);
			Integer iMilestoneId = mi.getMilestoneId();
			int iMilestoneIssueCount = mi.getCountOfIssuesInvolvedInMilestone();
			// populate user schedule cache
			// iterate through all issues in the project
			if (iMilestoneIssueCount != 0) {
				for (int i = 0; i < mi.getIssueIds().length; i += 1) {
					IssueInfo ii = mi.getIssue(i);
					// check if the issue is inactive - there's no point us pushing
					// out to the schedule cache any details for an inactive task
					if (!ii.isActive()) {
						continue;
					}
					// for each issue, iterate through the users involved in it, and on
					// the milestone it is in
					for (int iIssueUsersCount = 0; iIssueUsersCount < ii.getCountOfUsersInvolvedInIssue(); ++iIssueUsersCount) {
						Timestamp tsActualOrExpectedStartDate = null;
						try {
							// The expected start date is asked for per user, because each user of
							// an issue can be scheduled differently.
							tsActualOrExpectedStartDate = scheduler.getIssueExpectedStartDate(ii.getIssueId(), iMilestoneId, ii.getUser(iIssueUsersCount), false);
						}
						catch (ApplicationException e) {
							// Only the errors -13000 and -13001 are tolerated; the row is then
							// stored with a null date. Any other ApplicationException ends the
							// refresh.
							if (-13000 != e.getErrorCode() && -13001 != e.getErrorCode()) {
								throw e;
							}
							// suitable date can't be worked out so it remains null
						}
						ar.add(new Object[] { ii.getUser(iIssueUsersCount), ii.getIssueId(), tsActualOrExpectedStartDate });
					}
				}
			}
		}
		// run the update statement with the data obtained
		UpdateProcedure up = new UpdateProcedure(SQL_UPDATE_USER_SCHEDULE_DATES_CACHE, false);
		try {
			// The rows were deleted above, so this batch cannot add a second row for the same user
			// and issue of this plan.
			db.executeBatch(cn, up, ar.toArray(new Object[ar.size()][]));
		}
		finally {
			up.close();
		}
	}

	/**
	 * Does not commit. Only cache rows for issues that are currently in the plan's milestones are
	 * removed, so this must run before issues are taken out of the plan.
	 */
	private static void deleteRowsFromCacheUserScheduleDatesTable(IDatabase db, Connection cn, Integer iProjectPlanId) throws ApplicationException, SQLException {
		// get a list of issues for this project to restrict the scope for the
		// following delete statement
		ArrayList<Integer> arlProjectIssuesId = getProjectPlanIssues(db, cn, iProjectPlanId);
		// Returning early avoids building "IN ()", which is not valid SQL.
		if (arlProjectIssuesId.isEmpty()) {
			// if the project contains no issues - there will be no scheduler cache
			// entries for the project to remove
			return;
		}
		// Integer ids only, so the substituted list is digits and commas. Duplicate ids are
		// harmless inside IN.
		String sListOfProjectIssues = StringUtils.join(arlProjectIssuesId.toArray(), ',');
		// remove any existing user schedule date cache entries for selected project
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, StringUtils.replace(SQL_DELETE_ROWS_FROM_USER_SCHEDULE_DATES_CACHE, "@LIST_OF_PROJECT_PLAN_ISSUES@", sListOfProjectIssues), null,
				false);
	}

	/**
	 * This method does not commit changes.
	 * 
	 * @param scheduler
	 *            the Scheduler instance to update cache entries for
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	private static void refreshProjectScheduleCache(IDatabase db, Connection cn, Scheduler scheduler) throws SQLException, ApplicationException {
		// Always deletes the plan's row, then writes a new one only for active or alternative
		// plans. Any other plan is left with no row.
		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (scheduler == null) {
			throw new NullPointerException("scheduler must not be null.");
		}
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_DELETE_ROW_FROM_TBL_CACHE_PROJECT_PLAN_DATES_TABLE, new Object[] { scheduler.getProjectInfo().getProjectPlanId() }, false);
		// insert a row into the project schedule date cache table for the
		// selected project, but only if the project is active or an
		// alternative, because that's the only case we will need the cache
		if (isProjectPlanActiveOrAnAlternative(db, cn, scheduler.getProjectInfo().getProjectPlanId())) {
			// Argument false gives the expected dates and true gives the planned dates, matching
			// the column order of the insert.
			Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_INSERT_ROW_INTO_TBL_CACHE_PROJECT_PLAN_DATES_TABLE, new Object[] { scheduler.getProjectInfo().getProjectPlanId(),
					scheduler.getActualOrScheduledStartDateForProject(false), scheduler.getActualOrScheduledEndDateForProject(false),
					scheduler.getActualOrScheduledStartDateForProject(true), scheduler.getActualOrScheduledEndDateForProject(true), scheduler.doesProjectHaveUnassignedTasks() }, false);
		}
	}

	/**
	 * Returns true if the specified project plan is active or an alternative for another project plan
	 * 
	 * @param iProjectPlanId
	 *            the id of the project plan to check the above conditions for
	 * @return true if the specified project plan is active or an alternative for another project plan
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public static boolean isProjectPlanActiveOrAnAlternative(IDatabase db, Connection cn, Integer iProjectPlanId) throws SQLException, ApplicationException {
		// A null or unknown id returns false.
		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn must not be null.");
		}
		return Utils.recordExists(db, cn, SQL_GET_ACTIVE_OR_ALTERNATIVE_PROJECT_PLAN, new Object[] { iProjectPlanId });
	}

	/**
	 * Returns true if the specified project plan is active
	 * 
	 * @param iProjectPlanId
	 *            the id of the project plan to check the above conditions for
	 * @return true if the specified project plan is active.
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public static boolean isProjectPlanActive(IDatabase db, Connection cn, Integer iProjectPlanId) throws SQLException, ApplicationException {
		// A null or unknown id returns false.
		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn must not be null.");
		}
		return Utils.recordExists(db, cn, SQL_GET_ACTIVE_PROJECT_PLAN, new Object[] { iProjectPlanId });
	}

	/**
	 * Removes the issue links of every milestone in the plan, one delete per milestone. The
	 * milestones themselves are kept.
	 */
	public static void removeAllMilestoneIssues(IDatabase db, Connection cn, Integer iProjectPlanId) throws ApplicationException, SQLException {
		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (iProjectPlanId == null) {
			throw new NullPointerException("iProjectPlanId must not be null.");
		}
		InMemoryResultSet dars = getProjectPlanMilestones(db, cn, iProjectPlanId);
		UpdateProcedure up = new UpdateProcedure(SQL_REMOVE_MILESTONE_ISSUES, false);
		try {
			for (int iMilestoneCounter = 0; iMilestoneCounter < dars.getCountRows(); iMilestoneCounter += 1) {
				db.execute(cn, up, new Object[] { dars.getObject(iMilestoneCounter, "MilestoneId") });
			}
		}
		finally {
			up.close();
		}
	}

	/**
	 * Marks the given milestone and all milestones before it as current, and all later milestones as not current.
	 * 
	 * @param iCurrentMilestoneId
	 *            the milestone to make current, or null to make no milestone current
	 * @param iPreviousCurrentMilestoneId
	 *            the milestone that was current before, used for event logging
	 * @param bShouldLogEvents
	 *            whether to log the change as an event
	 * @throws ApplicationException
	 * @throws SQLException
	 */
	public static void updateCurrentMilestone(IDatabase db, Connection cn, Integer iCurrentUserId, Integer iProjectPlanId, Integer iCurrentMilestoneId, Integer iPreviousCurrentMilestoneId,
			boolean bShouldLogEvents) throws ApplicationException, SQLException {
		// Does not commit. Filters referring to the plan are flushed even when event logging is
		// off.
		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (iProjectPlanId == null) {
			throw new NullPointerException("iProjectPlanId must not be null.");
		}
		// -11044 is raised before any row changes, so an unknown milestone leaves the flags as
		// they were.
		if (iCurrentMilestoneId != null) {
			// check that the milestone exists
			if (!Milestone.milestoneExists(db, cn, iCurrentMilestoneId)) {
				throw new ApplicationException(-11044);
			}
		}
		if (iCurrentMilestoneId == null) {
			// no current milestone - mark all milestones as not current
			Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_MAKE_ALL_MILESTONES_NOT_CURRENT, new Object[] { iProjectPlanId }, false);
		}
		else {
			// With orders 1, 2 and 3 and the milestone at order 2, the milestones at orders 1 and
			// 2 become current and the one at order 3 does not.
			Integer iCurrentMilestoneOrder = (Integer) Milestone.getMilestoneInfo(db, cn, iCurrentMilestoneId).getObject(0, "MilestoneOrder");
			Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_MAKE_MILESTONES_CURRENT_IF_EQUAL_OR_BEFORE_A_MILESTONE_ORDER, new Object[] { iProjectPlanId, iCurrentMilestoneOrder }, false);
			Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_MAKE_MILESTONES_NOT_CURRENT_IF_AFTER_A_MILESTONE_ORDER, new Object[] { iProjectPlanId, iCurrentMilestoneOrder }, false);
		}
		// remove any filters containing this project
		UserProperties.removePrefixedUserPropertiesOfValueFromAllSessionsAndDatabase(db, cn, UserPropertiesRemover.USER_PROPERTIES_REMOVER, Constants.FILTER_PREFIXES, iProjectPlanId.toString());
		// Milestone names are read here, so both milestones must still exist when logging is on.
		if (bShouldLogEvents) {
			Event.logIfChanged(
					db,
					cn,
					iCurrentUserId,
					EventType.EVENT_PROJECT_CURRENT_MILESTONE_MODIFIED,
					iProjectPlanId,
					getObjectName(db, cn, iProjectPlanId),
					"CurrentMilestoneId",
					(iCurrentMilestoneId == null ? null : Milestone.getObjectName(db, cn, iCurrentMilestoneId)),
					(iPreviousCurrentMilestoneId == null ? null : Milestone.getObjectName(db, cn, iPreviousCurrentMilestoneId)));
		}
	}

	/**
	 * Returns a set of issue ids that would be in conflict if the specified project plan id were to be made active, i.e. issues that are also in other active
	 * project plans that the project is not an alternative for.
	 * 
	 * @return the set of conflicting issue ids
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public static Set<Integer> getSubsetOfIssuesThatWouldBeInConflictIfProjectWereMadeActive(IDatabase db, Connection cn, Integer iProjectPlanId) throws SQLException, ApplicationException {
		// Returns an empty set when there is no conflict. Issues shared with the plan this one is
		// an alternative for are not counted as conflicts.
		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (iProjectPlanId == null) {
			throw new NullPointerException("iProjectPlanId must not be null");
		}
		Set<Integer> setIssuesIds = new HashSet<Integer>();
		QueryProcedure qp = new QueryProcedure(SQL_GET_ISSUES_THAT_ARE_ALSO_IN_ACTIVE_PROJECTS_APART_FROM_THOSE_THAT_ARE_AN_ALTERNATIVE, 0);
		try {
			db.execute(cn, qp, new Object[] { iProjectPlanId, iProjectPlanId, iProjectPlanId });
			ResultSetRowWalker rsrw = qp.getResultSetRowWalker(db);
			while (rsrw.next()) {
				setIssuesIds.add((Integer) rsrw.getObject("IssueId"));
			}
		}
		finally {
			qp.close();
		}
		return setIssuesIds;
	}

	/**
	 * Updates a project plan. Each new value is followed by the value originally shown in the form, which is checked against the database.
	 * 
	 * @throws ApplicationException
	 * @throws SQLException
	 */
	public static void updateProjectPlan(IDatabase db, Connection cn, Integer iCurrentUserId, Integer iProjectPlanId, String sNewName, String sOriginalName, Timestamp tsNewStartDateTime,
			Timestamp tsOriginalStartDateTime, Boolean bNewActive, Boolean bOriginalActive, Integer iNewCurrentMilestoneId, Integer iOriginalCurrentMilestoneId,
			Integer iNewAlternativeProjectPlanId, Integer iOriginalAlternativeProjectPlanId) throws ApplicationException, SQLException {
		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (iProjectPlanId == null) {
			throw new NullPointerException("iProjectPlanId must not be null.");
		}
		// The keys must match column names of SQL_GET_PROJECT_PLAN_DETAILS, because this map is
		// what the integrity check compares with the plan's row.
		HashMap<String, Object> hmOriginalFormData = new HashMap<String, Object>();
		hmOriginalFormData.put("Name", sOriginalName);
		hmOriginalFormData.put("StartDateTime", tsOriginalStartDateTime);
		hmOriginalFormData.put("Active", bOriginalActive);
		hmOriginalFormData.put("AlternativeForProjectPlanId", iOriginalAlternativeProjectPlanId);
		// make sure that original form data matches database
		Utils.checkIntegrityOfOriginalFormDataAgainstDatabase(db, cn, SQL_GET_PROJECT_PLAN_DETAILS, new Object[] { iProjectPlanId }, hmOriginalFormData);
		// ensure that a changed name is unique
		if (sNewName != null && !StringUtils.equalsIgnoreCase(sNewName, sOriginalName)
				&& Utils.recordExists(db, cn, SQL_CHECK_PROJECT_PLAN_NAME_IS_UNIQUE, new Object[] { sNewName })) {
			throw new ApplicationException(-11002);
		}

		// Check that we are not trying to leave the database in a state where
		// the same issues appear in two active projects, without one of them
		// being marked as an alternative to the other project.
		if (Boolean.TRUE.equals(bNewActive) && Boolean.FALSE.equals(bOriginalActive) && Utils.recordExists(db, cn, SQL_GET_ISSUES_THAT_ARE_ALSO_IN_ACTIVE_PROJECTS_APART_FROM_THOSE_THAT_ARE_AN_ALTERNATIVE, new Object[] { iProjectPlanId, iProjectPlanId, iProjectPlanId })) {
			// -12054 prevents a change that would leave issues in two active plans where neither
			// plan is an alternative for the other.
			throw new ApplicationException(-12054);
		}

		// remove the alternative id if the project is marked as active
		if (bNewActive.booleanValue()) {
			iNewAlternativeProjectPlanId = null;
		}

		if (!ObjectUtils.equals(iNewCurrentMilestoneId, iOriginalCurrentMilestoneId)) {
			updateCurrentMilestone(db, cn, iCurrentUserId, iProjectPlanId, iNewCurrentMilestoneId, iOriginalCurrentMilestoneId, SHOULD_LOG);
		}

		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_UPDATE_PROJECT_PLAN, new Object[] { sNewName, tsNewStartDateTime, bNewActive,
				iNewAlternativeProjectPlanId, iProjectPlanId }, SHOULD_LOG);

		// clear existing allocations when the project activity state changes
		// from active to inactive
		if ((Boolean.FALSE.equals(bNewActive)) && (Boolean.TRUE.equals(bOriginalActive))) {
			// make sure that no projects are still marked as alternatives for
			// the project plan that's being made inactive
			Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_UNSET_ALTERNATIVE_PROJECT_PLANS, new Object[] { iProjectPlanId }, false);
			if (Utils.recordExists(db, cn, SQL_SELECT_USER_ALLOCATED_TO_PROJECT, new Object[] { iProjectPlanId })) {
				Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_DELETE_PROJECT_PLAN_ALLOCATION, new Object[] { iProjectPlanId }, false);
				Event.log(db, cn, iCurrentUserId, EventType.EVENT_ALL_USERS_ALLOCATION_TIME_FOR_PROJECT_CLEARED, iProjectPlanId, sNewName, null, null, null);
			}
		}

		// an inactive alternative is being made active: the project it was an
		// alternative for becomes inactive and an alternative for this project
		if ((Boolean.TRUE.equals(bNewActive)) && (Boolean.FALSE.equals(bOriginalActive)) && (iOriginalAlternativeProjectPlanId != null)) {
			// Order matters. The other plan's cache rows go before it is marked inactive. The
			// "ProjectPlanId <> ?" in the re-pointing statement stops this plan from becoming an
			// alternative for itself.
			HashMap<String, Object> hm = new HashMap<String, Object>();
			hm.put("Active", Boolean.TRUE);
			// make sure the project this was an alternative for is still active
			Utils.checkIntegrityOfOriginalFormDataAgainstDatabase(db, cn, SQL_GET_PROJECT_PLAN_ACTIVE_STATE, new Object[] { iOriginalAlternativeProjectPlanId }, hm);
			// remove any schedule cache table entries connected with project plan
			// id that we will soon mark as inactive
			deleteSchedulerCacheEntriesForProject(db, cn, iOriginalAlternativeProjectPlanId);
			// fetch info on the project being made inactive
			InMemoryResultSet dars = getProjectPlanInfo(db, cn, iOriginalAlternativeProjectPlanId);
			// mark it as inactive and as an alternative for this project
			Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_UPDATE_PROJECT_PLAN, new Object[] { dars.getObject(0, "Name"),
					dars.getObject(0, "StartDateTime"), Boolean.FALSE, iProjectPlanId, iOriginalAlternativeProjectPlanId }, SHOULD_LOG);
			// now that it is inactive, we need to remove any filters set for
			// that project
			UserProperties.removePrefixedUserPropertiesOfValueFromAllSessionsAndDatabase(db, cn, UserPropertiesRemover.USER_PROPERTIES_REMOVER, Constants.FILTER_PREFIXES, iOriginalAlternativeProjectPlanId
					.toString());
			// other projects that were alternatives for the project made
			// inactive become alternatives for this project
			Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_UPDATE_ALTERNATIVE_PROJECT_PLAN_RELATIONSHIP_WHERE_PROJECTS_ARE_ALTERNATIVES_FOR_A_PROJECT, new Object[] { iProjectPlanId,
					iOriginalAlternativeProjectPlanId, iProjectPlanId }, false);
			// move the user allocations over from the project made inactive to
			// this project
			Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_MOVE_USER_ALLOCATION_FROM_PROJECT_TO_PROJECT, new Object[] { iProjectPlanId, iOriginalAlternativeProjectPlanId }, false);
		}
		// if the status changes from active to inactive, the schedule cache
		// entries of the project are removed
		boolean bIsTransitioningToInactiveState = !bNewActive.booleanValue() && bOriginalActive.booleanValue();
		if (bIsTransitioningToInactiveState) {
			deleteSchedulerCacheEntriesForProject(db, cn, iProjectPlanId);
		}
		// when the status changes to inactive, or the current milestone is
		// changed, flush filters that refer to this project
		boolean bIsCurrentMilestoneUnchangedOrBothNull = (iOriginalCurrentMilestoneId == null && iNewCurrentMilestoneId == null) || (iOriginalCurrentMilestoneId != null && iOriginalCurrentMilestoneId.equals(iNewCurrentMilestoneId));
		boolean bIsChange = bIsTransitioningToInactiveState || !bIsCurrentMilestoneUnchangedOrBothNull;
		if (bIsChange) {
			UserProperties.removePrefixedUserPropertiesOfValueFromAllSessionsAndDatabase(db, cn, UserPropertiesRemover.USER_PROPERTIES_REMOVER, Constants.FILTER_PREFIXES, iProjectPlanId.toString());
		}
		Event.logIfChanged(db, cn, iCurrentUserId, EventType.EVENT_PROJECT_PLAN_MODIFIED, iProjectPlanId, sNewName, "Name", sNewName,
				sOriginalName);
		Event.logIfChanged(db, cn, iCurrentUserId, EventType.EVENT_PROJECT_PLAN_MODIFIED, iProjectPlanId, sNewName, "StartDateTime", tsNewStartDateTime,
				tsOriginalStartDateTime);
		Event.logIfChanged(db, cn, iCurrentUserId, EventType.EVENT_PROJECT_PLAN_MODIFIED, iProjectPlanId, sNewName, "Active",
				bNewActive, bOriginalActive);
		Event.logIfChanged(db, cn, iCurrentUserId, EventType.EVENT_PROJECT_PLAN_MODIFIED, iProjectPlanId, sNewName, "CurrentMilestoneId", iNewCurrentMilestoneId,
				iOriginalCurrentMilestoneId);
		Event.logIfChanged(db, cn, iCurrentUserId, EventType.EVENT_PROJECT_PLAN_ALTERNATIVE_MODIFIED, iProjectPlanId, sNewName, null,
				(iNewAlternativeProjectPlanId == null ? null : getObjectName(db, cn, iNewAlternativeProjectPlanId)),
				(iOriginalAlternativeProjectPlanId == null ? null : getObjectName(db, cn, iOriginalAlternativeProjectPlanId)));

		final boolean switchedFromInactiveToActive = bNewActive.booleanValue() && !bOriginalActive.booleanValue();
		final Vector vecMilestones = getMilestones(db, cn, iProjectPlanId);
		final boolean hasMilestones = !vecMilestones.isEmpty();
		final boolean hasCurrentMilestone = getCurrentMilestoneForProjectPlan(db, cn, iProjectPlanId) != null;
		// if made active, and we have milestones, and there is no current
		// milestone set, then set the first milestone as current
		if (switchedFromInactiveToActive && hasMilestones && !hasCurrentMilestone) {
			// getMilestones is sorted by MilestoneOrder, so this is the first milestone.
			final Integer iMilestoneToMakeCurrent = (Integer) vecMilestones.get(0);
			updateCurrentMilestone(db, cn, iCurrentUserId, iProjectPlanId, iMilestoneToMakeCurrent, iNewCurrentMilestoneId, SHOULD_LOG);
		}
	}

	/**
	 * Copies milestones from an existing project plan into an existing project plan
	 * 
	 * @throws ApplicationException
	 * @throws SQLException
	 */
	private static void createDuplicateMilestones(IDatabase db, Connection cn, Integer iCurrentUserId, int iTargetProjectId, InMemoryResultSet darsExistingProjectPlanMilestones)
			throws ApplicationException, SQLException {
		// Source rows arrive in ascending MilestoneOrder, so milestones are added in the source's
		// order. Issues are added without refreshing the schedule cache; the caller rebuilds it.
		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (iCurrentUserId == null) {
			throw new NullPointerException("iCurrentUserId must not be null.");
		}
		if (darsExistingProjectPlanMilestones == null) {
			throw new NullPointerException("darsExistingProjectPlanMilestones must not be null.");
		}
		for (int iMilestoneRow = 0; iMilestoneRow < darsExistingProjectPlanMilestones.getCountRows(); iMilestoneRow += 1) {
			int iNewMilestoneId = Milestone.addNew(db, cn, iCurrentUserId, (String) darsExistingProjectPlanMilestones.getObject(iMilestoneRow, "Name"),
					(Timestamp) darsExistingProjectPlanMilestones.getObject(iMilestoneRow, "DesiredCompletionDateTime"), iTargetProjectId, (Boolean) darsExistingProjectPlanMilestones
							.getObject(iMilestoneRow, "UsersBeginTogether"));
			Set<Integer> setExistingIssueIdsForMilestone = Milestone.getIssueIdsOfMilestoneAsSet(db, cn, (Integer) darsExistingProjectPlanMilestones.getObject(iMilestoneRow, "MilestoneId"));
			Milestone.addIssuesToMilestoneRemovingConflictsWithoutUpdatingScheduleCache(db, cn, iCurrentUserId, iNewMilestoneId, 100, setExistingIssueIdsForMilestone);
		}
	}

	/**
	 * Inserts the row and returns its generated id. Name uniqueness is not checked here; callers
	 * do that. Does not commit.
	 */
	public static int createProjectPlanInDatabase(IDatabase db, Connection cn, String sName, Timestamp timestampStartDate, Boolean bActive, Integer iAlternativeProjectPlanId) throws SQLException,
			ApplicationException {
		if (db == null) {
			throw new NullPointerException("cn cannot be null.");
		}
		if (cn == null) {
			throw new NullPointerException("db cannot be null.");
		}
		if (sName == null) {
			throw new NullPointerException("sName must not be null.");
		}
		if (sName.length() == 0) {
			throw new IllegalArgumentException("sName must not be an empty string.");
		}
		if (timestampStartDate == null) {
			throw new NullPointerException("timestampStartDate must not be null.");
		}
		return Utils.executeUpdateProcedureAndReturnIdentity(db, cn, SQL_INSERT_PROJECT_PLAN, new Object[] { sName, timestampStartDate, bActive, iAlternativeProjectPlanId });
	}

	/**
	 * Applies the localised pattern to the name, then again to the result, until the name is not
	 * already taken. With pattern P, name N is tried as P(N), then P(P(N)), and so on.
	 */
	private static String getAlternativeOrDuplicateProjectPlanName(IDatabase db, Connection cn, Locale l, String sProjectPlanName, boolean bIsAlternativeRequest) throws ApplicationException, SQLException {
		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (l == null) {
			throw new NullPointerException("locale must not be null.");
		}
		if (sProjectPlanName == null || sProjectPlanName.length() == 0) {
			throw new NullPointerException("sProjectPlanName must not be null or an empty string.");
		}
		String sPair = null;
		String sDuplicateOrCopyOfPattern;
		HashMap hmProjectNames = getProjectPlanNames(db, cn);
		// generate the new project plan name by applying the pattern to the
		// name, and apply it again while the result clashes with an existing
		// project plan name
		if (bIsAlternativeRequest) {
			sDuplicateOrCopyOfPattern = L10n.getResourceString(l, "101");
		}
		else {
			sDuplicateOrCopyOfPattern = L10n.getResourceString(l, "100");
		}
		sPair = I18nUtils.replace(sDuplicateOrCopyOfPattern, sProjectPlanName);
		// The lookup is an exact, case-sensitive match on the existing names.
		while (hmProjectNames.containsKey(sPair)) {
			sPair = I18nUtils.replace(sDuplicateOrCopyOfPattern, sPair);
		}
		return sPair;
	}

	/**
	 * A HashMap used as a set. The names are the keys and every value is null.
	 */
	private static HashMap<String, Object> getProjectPlanNames(IDatabase db, Connection cn) throws SQLException, ApplicationException {
		String sName;
		HashMap<String, Object> hmProjectNames = new HashMap<String, Object>();
		QueryProcedure qp = new QueryProcedure(SQL_GET_PROJECT_PLAN_NAMES, 0);
		try {
			db.execute(cn, qp);
			InMemoryResultSet dars = qp.getInMemoryResultSet(db);
			for (int i = 0; i < dars.getCountRows(); i += 1) {
				sName = (String) dars.getObject(i, "Name");
				hmProjectNames.put(sName, null);
			}
		}
		finally {
			qp.close();
		}
		return hmProjectNames;
	}

	/**
	 * Rows are in ascending MilestoneOrder and carry the columns that createDuplicateMilestones
	 * reads.
	 */
	private static InMemoryResultSet getProjectPlanMilestones(IDatabase db, Connection cn, Integer iProjectPlanId) throws ApplicationException, SQLException {
		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (iProjectPlanId == null) {
			throw new NullPointerException("iProjectPlanId must not be null.");
		}
		InMemoryResultSet darsProjectPlanMilestones = null;
		QueryProcedure qp = new QueryProcedure(SQL_GET_PROJECT_PLAN_MILESTONES, 0);
		try {
			db.execute(cn, qp, new Object[] { iProjectPlanId });
			darsProjectPlanMilestones = qp.getInMemoryResultSet(db);
		}
		finally {
			qp.close();
		}

		return darsProjectPlanMilestones;
	}

	/**
	 * The caller binds the plan id to all three parameters and closes the procedure.
	 */
	public static QueryProcedure getQueryProcedureForProjectPlanMilestonesScheduleInfo(IDatabase db, Connection cn) {
		return new QueryProcedure(SQL_GET_PROJECT_PLAN_MILESTONES_SCHEDULE_INFO, 0);
	}

	/**
	 * Returns a query procedure listing project plans together with their schedule information.
	 * 
	 * @return a query procedure for the purpose of getting information on all projects.
	 */
	public static QueryProcedure getQueryProcedureForProjectPlanListScheduleInfo(IDatabase db, Connection cn) {
		// The caller binds the parameters and closes the procedure.
		return new QueryProcedure(SQL_GET_PROJECT_PLANS, 0);
	}

	/**
	 * Returns the desired completion date of the last milestone, or null when the plan has no
	 * milestones.
	 */
	public static Timestamp getProjectPlanDesiredEndDate(IDatabase db, Connection cn, Integer iProjectPlanId) throws SQLException, ApplicationException {
		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (iProjectPlanId == null) {
			throw new NullPointerException("iProjectPlanId must not be null.");
		}
		final InMemoryResultSet dars;
		final QueryProcedure qp = new QueryProcedure(SQL_GET_DESIRED_COMPLETION_DATE_OF_PROJECT_PLAN, 0);
		try {
			db.execute(cn, qp, new Object[] { iProjectPlanId });
			dars = qp.getInMemoryResultSet(db);
		}
		finally {
			qp.close();
		}
		if (dars.getCountRows() <= 0) {
			return null;
		}
		return (Timestamp) dars.getObject(0, "DesiredCompletionDateTime");
	}

	/**
	 * @return an in memory result set with one row containing a column TotalIssuesInactive and a column named TotalIssues representing the totals for the given project.
	 * @throws ApplicationException
	 * @throws SQLException
	 */
	public static InMemoryResultSet getTotalCompletedIssuesAndIssueTotalForProject(IDatabase db, Connection cn, Integer iProjectPlanId) throws ApplicationException, SQLException {
		// These asserts only run with -ea; without them a null is passed straight to the query.
		assert db != null;
		assert cn != null;
		assert iProjectPlanId != null;
		return Utils.getInMemoryResultSet(db, cn, SQL_GET_TOTAL_COMPLETED_ISSUES_AND_ISSUE_TOTAL_FOR_PROJECT, new Object[] { iProjectPlanId }, SHOULD_LOG);
	}

	/**
	 * Writes one snapshot row per active or alternative plan for the given day. Does not commit.
	 */
	public static void updateProjectSnapshots(IDatabase db, Connection cn, Timestamp tsTodaysDateStartOfDay) throws ApplicationException, SQLException {

		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (!DateUtils.isSetToStartOfDayUTCOrNull(tsTodaysDateStartOfDay)) {
			throw new IllegalArgumentException("tsTodaysDateStartOfDay time should be set to the start of the day.");
		}

		// If any project already has a row for this day, nothing is written, so the method runs at
		// most once per day unless that day is deleted first.
		boolean snapshotExistsForDate = Utils.recordExists(db, cn, SQL_DOES_SNAPSHOT_EXIST_FOR_DATE, new Object[] { tsTodaysDateStartOfDay });
		if (snapshotExistsForDate) {
			return;
		}

		// iterate through each active or alternative project and collect the
		// project snapshot rows for it
		ArrayList<Object[]> arRows = new ArrayList<Object[]>();
		QueryProcedure qp = new QueryProcedure(SQL_GET_DATA_FOR_PROJECT_SNAPSHOT_TABLE, 0);
		try {
			// Only the value "2" for this property counts as two decimal places; any other value
			// is passed as false.
			final boolean bMonetaryAmountHasTwoDecimalPlaces = GlobalProperty.getGlobalPropertyCached(db, cn, "CurrencyAccuracy").equals("2");
			final Double dMonetaryAmountHourlyCostDivisor = Double.valueOf(100.0);
			// The same divisor fills all three parameters. With a HourlyCost of 2500 and 7200
			// seconds of work, the cost is 2 × 25.0 = 50.0.
			db.execute(cn, qp, new Object[] { dMonetaryAmountHourlyCostDivisor, dMonetaryAmountHourlyCostDivisor, dMonetaryAmountHourlyCostDivisor });
			ResultSetRowWalker rsrw = qp.getResultSetRowWalker(db);
			while (rsrw.next()) {
				final Integer iProjectId = (Integer) rsrw.getObject("ProjectPlanId");
				final Long lWorkPlanned = Long.valueOf(((Number) rsrw.getObject("WorkPlanned")).longValue());
				final Timestamp tsProjectStartDate = (Timestamp) rsrw.getObject("StartDateTime");
				final Long lWorkDone = Long.valueOf(((Number) rsrw.getObject("WorkDone")).longValue());
				final Long lWorkRemaining = Long.valueOf(((Number) rsrw.getObject("WorkRemaining")).longValue());
				final Long iWorkPlannedCost = XMLGeneratorUtils.getLongRepresentationOfCurrency((Double) rsrw.getObject("WorkPlannedCost"), bMonetaryAmountHasTwoDecimalPlaces);
				final Long iWorkDoneCost = XMLGeneratorUtils.getLongRepresentationOfCurrency((Double) rsrw.getObject("WorkDoneCost"), bMonetaryAmountHasTwoDecimalPlaces);
				final Long iWorkRemainingCost = XMLGeneratorUtils.getLongRepresentationOfCurrency((Double) rsrw.getObject("WorkRemainingCost"), bMonetaryAmountHasTwoDecimalPlaces);
				// A scheduler is built for each plan while the result set is still open, so this
				// loop holds the query cursor for the whole calculation.
				final Scheduler projectSchedule = SchedulerFactory.getScheduleForProjectPlan(db, cn, iProjectId);
				final boolean bHasUnassignedWorkRemaining = projectSchedule.doesProjectHaveUnassignedTasks();
				final Timestamp tsActualOrExpectedEndDate = projectSchedule.getActualOrScheduledEndDateForProject(false);
				final Timestamp tsActualOrExpectedStartDate = projectSchedule.getActualOrScheduledStartDateForProject(false);
				final Timestamp tsPlannedCompletionDate = projectSchedule.getActualOrScheduledEndDateForProject(true);
				// Element order must follow the column list of SQL_UPDATE_PROJECT_SNAPSHOT_TABLE.
				arRows.add(new Object[] { iProjectId, tsTodaysDateStartOfDay, lWorkPlanned, lWorkDone, lWorkRemaining, iWorkPlannedCost, iWorkDoneCost,
						iWorkRemainingCost, tsPlannedCompletionDate, tsActualOrExpectedStartDate, tsActualOrExpectedEndDate, Boolean.valueOf(bHasUnassignedWorkRemaining), tsProjectStartDate });
			}
		}
		finally {
			qp.close();
		}
		UpdateProcedure up = new UpdateProcedure(SQL_UPDATE_PROJECT_SNAPSHOT_TABLE, false);
		try {
			// A failure here is printed and passed on to the caller.
			db.executeBatch(cn, up, arRows.toArray(new Object[arRows.size()][]));
		}
		catch (Exception e) {
			// log and rethrow
			e.printStackTrace();
			throw e;
		}
		finally {
			up.close();
		}
	}

	/**
	 * Must run while the plan's milestones still exist, because milestone snapshots are found
	 * through tblMilestones. Does not commit.
	 */
	public static void deleteSnapshotEntriesForProject(IDatabase db, Connection cn, Integer iProjectId) throws SQLException, ApplicationException {
		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (iProjectId == null) {
			throw new NullPointerException("iProjectId must not be null.");
		}
		// remove milestone entries for project
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_DELETE_MILESTONE_SNAPSHOT_ENTRIES_FOR_PROJECT, new Object[] { iProjectId }, false);
		// remove project entries
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_DELETE_PROJECT_SNAPSHOT_ENTRIES_FOR_PROJECT, new Object[] { iProjectId }, false);
	}

	/**
	 * @param tsDay
	 *            Must be the start of some day. i.e. set hour, minute, second and millisecond to 0.
	 * @return a result set
	 * @throws ApplicationException
	 * @throws SQLException
	 */
	public static InMemoryResultSet getBaselineDetails(IDatabase db, Connection cn, Integer iProjectId, Timestamp tsDay) throws ApplicationException, SQLException {
		// tsDay is matched by equality against stored snapshot days; any time of day other than
		// midnight matches nothing.
		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (iProjectId == null) {
			throw new NullPointerException("iProjectId must not be null.");
		}
		if (tsDay == null) {
			throw new NullPointerException("tsDay must not be null.");
		}
		return Utils.getInMemoryResultSet(db, cn, SQL_GET_BASELINE_DETAILS, new Object[] { iProjectId, tsDay }, false);
	}

	/**
	 * Stores a clone, so later changes to the caller's Timestamp do not alter the recorded time.
	 */
	private static synchronized void setLastUpdateTimeForScheduleCaches(Timestamp ts) {
		if (ts == null) {
			throw new NullPointerException("ts must not be null.");
		}
		m_tsScheduleCachesLastUpdateTime = (Timestamp) ts.clone();
	}

	public static synchronized Timestamp getLastUpdateTimeForScheduleCaches() {
		return m_tsScheduleCachesLastUpdateTime;
	}

	/**
	 * Returns a set of project plan ids for active project plans that contain issues in the specified client-supplied setIssuesIds set. This causes no commits to be made.
	 * 
	 * @param setIssueIds
	 *            the set of issue ids to get the set of project plan ids for.
	 * @return a set of project plan ids for active project plans that contain an issue id in the setIssuesIds set.
	 */
	private static Set<Integer> getSetOfActiveProjectPlanIdsForGivenSetOfIssueIds(IDatabase db, Connection cn, Set<Integer> setIssueIds) throws SQLException, ApplicationException {
		// Returns an empty set without querying when no issue ids are given. Each plan appears at
		// most once.
		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (setIssueIds == null) {
			throw new NullPointerException("setIssuesIds must not be null.");
		}
		Set<Integer> setProjectPlanIdsToUpdateCache = new HashSet<Integer>();
		if (setIssueIds.isEmpty()) {
			return setProjectPlanIdsToUpdateCache;
		}
		// One "?" placeholder per issue id, bound in the set's iteration order.
		QueryProcedure qp = new QueryProcedure(I18nUtils.replace(SQL_SELECT_SET_OF_ACTIVE_PROJECT_PLAN_IDS_FOR_A_SET_OF_ISSUE_IDS, DbUtils.getSQLPreparedStatementParameterPlaceholders(setIssueIds.size())), 0);
		try {
			db.execute(cn, qp, setIssueIds.toArray());
			ResultSetRowWalker rsrw = qp.getResultSetRowWalker(db);
			// add all matching project plan ids to a set
			while (rsrw.next()) {
				setProjectPlanIdsToUpdateCache.add((Integer) rsrw.getObject("ProjectPlanId"));
			}
		}
		finally {
			qp.close();
		}
		return setProjectPlanIdsToUpdateCache;
	}

	/**
	 * Removes the issues from all active project plans. This method does not commit changes. The cache is left out of date. The cache will need refreshing
	 * separately on each of the project plan ids returned.
	 * 
	 * @param setIssueIdsToRemove
	 *            the set of issue ids that should be removed from all active project plans
	 * @return the set of all active project plan ids for projects that contained the issues that have been removed, or null if the set is empty.
	 */
	public static Set<Integer> removeSetOfIssuesFromActiveProjectsLeavingScheduleCacheOutOfDate(IDatabase db, Connection cn, Set<Integer> setIssueIdsToRemove) throws SQLException, ApplicationException {
		// Returns null, not an empty set, when no issue ids are given. Callers must check for
		// null.
		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (setIssueIdsToRemove == null) {
			throw new NullPointerException("setIssuesToRemove must not be null.");
		}
		if (setIssueIdsToRemove.isEmpty()) {
			return null;
		}
		// The affected plans are found before the issues are removed, because afterwards the query
		// would no longer find them.
		final Set<Integer> setProjectPlanIdsToUpdateCache = getSetOfActiveProjectPlanIdsForGivenSetOfIssueIds(db, cn, setIssueIdsToRemove);
		// Cache rows are deleted before the removal. They are found through the plan's milestone
		// issues, which would no longer include the removed issues afterwards.
		for (Integer iProjectPlanIdToUpdate : setProjectPlanIdsToUpdateCache) {
			deleteUserScheduleCacheEntries(db, cn, iProjectPlanIdToUpdate);
		}
		final String sSql = I18nUtils.replace(SQL_REMOVE_SET_OF_ISSUES_FROM_ALL_ACTIVE_PROJECTS, DbUtils.getSQLPreparedStatementParameterPlaceholders(setIssueIdsToRemove.size()));
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, sSql, setIssueIdsToRemove.toArray(), false);
		return setProjectPlanIdsToUpdateCache;
	}

	/**
	 * Remove a set of issues from a project
	 * 
	 * @param iTargetProjectPlanId
	 *            the id of the project to remove issues from.
	 * @param setIssueIdsToRemove
	 *            the set of issues to remove from the specified project id
	 * @return false if the set of issues is empty
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public static boolean removeSetOfIssuesFromProjectPossiblyLeavingScheduleCacheOutOfDate(IDatabase db, Connection cn, Integer iTargetProjectPlanId, Set<Integer> setIssueIdsToRemove)
			throws SQLException, ApplicationException {
		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (setIssueIdsToRemove == null) {
			throw new NullPointerException("setIssuesToRemove must not be null.");
		}
		if (iTargetProjectPlanId == null) {
			throw new NullPointerException("iProjectPlanId must not be null.");
		}
		// Returns false without touching anything on an empty set. Otherwise the cache rows go
		// first, while the issues are still in the plan and can be found.
		if (setIssueIdsToRemove.isEmpty()) {
			return false;
		}
		// remove cache
		deleteUserScheduleCacheEntries(db, cn, iTargetProjectPlanId);
		final String sSql = I18nUtils.replace(SQL_REMOVE_SET_OF_ISSUES_FROM_PROJECT, DbUtils.getSQLPreparedStatementParameterPlaceholders(setIssueIdsToRemove.size()));
		// append project plan id
		final Object[] setIssuesIdsPlusProjectPlanId = setIssueIdsToRemove.toArray(new Object[setIssueIdsToRemove.size() + 1]);
		// toArray filled the first slots with the issue ids. The extra last slot takes the plan
		// id, matching the trailing "?" of the statement.
		setIssuesIdsPlusProjectPlanId[setIssueIdsToRemove.size()] = iTargetProjectPlanId;
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, sSql, setIssuesIdsPlusProjectPlanId, false);
		return true;
	}

	/**
	 * Deletes each milestone through Milestone.deleteMilestone. The current milestone flag is not
	 * reassigned here. Throws IllegalArgumentException for an unknown plan.
	 */
	public static void deleteAllMilestones(IDatabase db, Connection cn, Integer iCurrentUserId, Integer iProjectPlanId) throws SQLException, ApplicationException {
		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (iProjectPlanId == null) {
			throw new NullPointerException("iProjectPlanId must not be null.");
		}
		// get the milestones of the project plan
		final Vector<Integer> vecMilestoneIds = getMilestones(db, cn, iProjectPlanId);
		// remove each milestone
		for (Integer iMilestoneId : vecMilestoneIds) {
			Milestone.deleteMilestone(db, cn, iCurrentUserId, iMilestoneId);
		}
	}

	/**
	 * Deletes the project snapshot entries of all projects for a given day
	 * 
	 * @param tsDayDateTime
	 *            the day date for which the snapshot records should be deleted
	 * @throws SQLException
	 * @throws ApplicationException
	 */
	public static void deleteSnapshotEntriesForDay(IDatabase db, Connection cn, Timestamp tsDayDateTime) throws SQLException, ApplicationException {
		// Clears the snapshot rows of all projects for that day, which lets updateProjectSnapshots
		// write the day again.
		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (tsDayDateTime == null) {
			throw new NullPointerException("tsDayDateTime must not be null.");
		}
		// remove project entries
		Utils.executeUpdateProcedureAndReturnRowCount(db, cn, SQL_DELETE_SNAPSHOT_ENTRIES_FOR_DAY, new Object[] { tsDayDateTime }, false);
	}

	/**
	 * Determine whether or not there are any components which have this project's milestones set as the milestone to use for the creation of new issues.
	 * 
	 * @param iProjectPlanId
	 *            the id of the project to check for component new issue milestone destinations
	 * @return true if there are any clashes.
	 * @throws ApplicationException
	 * @throws SQLException
	 */
	public static boolean areNewIssuesAddedToMilestonesOfProject(IDatabase db, Connection cn, Integer iProjectPlanId) throws ApplicationException, SQLException {
		// True when at least one component sends new issues to a milestone of this plan.
		if (db == null || cn == null) {
			throw new NullPointerException("db and/or cn must not be null.");
		}
		if (iProjectPlanId == null) {
			throw new NullPointerException("iProjectPlanId must not be null.");
		}
		return Utils.getInMemoryResultSet(db, cn, new Object[] { iProjectPlanId }, SQL_GET_IDS_OF_COMPONENTS_THAT_HAVE_MILESTONES_OF_A_PROJECT_AS_DESTINATION_FOR_NEW_ISSUES).getCountRows() != 0;
	}
}
